// Stand-in for the market app's billing service, where nothing is paid for.
package com.brabelia.market

import android.app.PendingIntent
import android.os.Bundle
import com.android.vending.billing.IInAppBillingService

open class UnpaidMarket : IInAppBillingService.Stub() {
    protected open val owned = mapOf<String, String>()
    protected open val purchaseScreen: PendingIntent? = null

    override fun isBillingSupported(apiVersion: Int, packageName: String?, type: String?) = 0

    override fun getSkuDetails(apiVersion: Int, packageName: String?, type: String?, skusBundle: Bundle) = Bundle().apply {
        putStringArrayList("DETAILS_LIST", ArrayList(skusBundle.getStringArrayList("ITEM_ID_LIST")!!.map { """{"productId":"$it","type":"$type"}""" }))
    }

    override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?, developerPayload: String?) =
        Bundle().apply { putInt("RESPONSE_CODE", if (purchaseScreen == null) 1 else 0); putParcelable("BUY_INTENT", purchaseScreen) }

    /**
     * Ignores continuationToken and sets no RESPONSE_CODE, so the helper reads 0 and stops after
     * one page; the real billing service reports its code.
     */
    override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?) = Bundle().apply {
        putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(owned.keys))
        putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(owned.values))
    }

    override fun consumePurchase(apiVersion: Int, packageName: String?, purchaseToken: String?) =
        if (owned.keys.any { "\"purchaseToken\":\"$purchaseToken\"" in it }) 0 else 8
}
