/*
 * Tests the React module against PaidMarket, a billing stub owning one purchase signed with a key
 * pair made for the run, so signature checks pass only for data signed here. The init block
 * connects with the matching public key before every test. Each expect runs one module call and
 * checks the first promise outcome or event it logs.
 */
package com.brabelia

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.util.Base64
import com.brabelia.market.UnpaidMarket
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment.getApplication
import java.security.*

class PersianMarketsIabModuleTest : Host(PaidMarket) {
    companion object PaidMarket : UnpaidMarket() {
        private val keys = KeyPairGenerator.getInstance("RSA").genKeyPair()
        val key: String = Base64.encodeToString(keys.public.encoded, 0)
        const val GOLD = """{"productId":"gold","purchaseToken":"t"}"""
        override val owned get() = mapOf(GOLD to sign(GOLD))
        /**
         * A non-null screen makes getBuyIntent answer 0, so the helper goes on to start it.
         */
        override val purchaseScreen get() = PendingIntent.getActivity(getApplication(), 0, Intent(), PendingIntent.FLAG_IMMUTABLE)

        fun sign(data: String): String = Base64.encodeToString(Signature.getInstance("SHA1withRSA")
            .apply { initSign(keys.private); update(data.toByteArray()) }.sign(), 0)
    }

    init {
        assertTrue(module.getName() == "PersianMarketsIab")
        expect("resolved {\"response\":0") { module.connect("myket", key, this) }
    }

    private fun expect(prefix: String, call: () -> Unit) = answer(call).let { assertTrue(it, it.startsWith(prefix)) }
    // Stands in for the market screen's answer to request code 7: the data is always GOLD, signed
    // over signed, so any other text fails verification.
    private fun screen(resultCode: Int, signed: String) = context.onActivityResult(7, resultCode,
        Intent().putExtra("INAPP_PURCHASE_DATA", GOLD).putExtra("INAPP_DATA_SIGNATURE", sign(signed)))

    @Test
    fun connectRejectsUnknownOrUnboundMarket() {
        expect("rejected") { module.connect("playstore", "", this) }
        // Once the first market's action cannot bind, bindService returns false and connect
        // rejects.
        application.declareActionUnbindable("ir.cafebazaar.pardakht.InAppBillingService.BIND")
        expect("rejected") { module.connect("bazaar", "", this) }
    }

    @Test
    fun loadInventory() = expect("resolved {\"skuMap\":{\"gem\":{\"productId\":\"gem\",\"type\":\"inapp\"}}") {
        module.loadInventory(ReadableArray(listOf("gem")), this)
    }

    @Test
    fun purchaseCompletesOnTheMarketScreensResult() {
        // A forged signature makes purchase return null, giving response 6.
        expect("rejected") { module.purchase("gold", 7, "", this); screen(Activity.RESULT_OK, "forged") }
        expect("resolved {\"productId\":\"gold\"") { module.purchase("gold", 7, "", this); screen(Activity.RESULT_OK, GOLD) }
        // Cancelling gives response 1, reported as an error event.
        expect("market_purchase {Error=") { module.purchaseWithEvent("gold", 7, ""); screen(Activity.RESULT_CANCELED, "") }
        // No purchase waits on request code 9, and the expected entry is a warning event.
        expect("PersianMarketsIab {Warning=") { context.onActivityResult(9, Activity.RESULT_OK, null) }
    }

    @Test
    fun ownedItemsAndConsume() {
        expect("rejected inventory not loaded!") { module.consume("gold", this) }
        expect("market_loadOwnedItems {LoadOwnedItem=[\"gold\"]") { module.loadOwnedItemsWithEvent() }
        expect("resolved [\"gold\"]") { module.loadOwnedItems(this) }
        expect("rejected user did not purchase item") { module.consume("gem", this) }
        expect("resolved {\"productId\":\"gold\"") { module.consume("gold", this) }
        expect("market_consume {SuccessfulConsume={") { module.consumeWithEvent("gold") }
    }

    @Test
    fun close() {
        expect("resolved true") { module.close(this) }
        // Only the binding made in init exists, and close undoes it.
        assertTrue(application.unboundServiceConnections.size == 1)
    }
}
