// Example host under Robolectric: plays React Native and the market, calls each job.
package com.brabelia

import android.app.Activity
import android.content.ComponentName
import android.os.IBinder
import android.os.Looper.getMainLooper
import com.brabelia.market.UnpaidMarket
import com.facebook.react.bridge.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

/**
 * Open and taking the billing binder, so ExampleHost and the tests share this setup with different
 * market stubs.
 */
@RunWith(RobolectricTestRunner::class)
open class Host(market: IBinder) : Promise {
    val application = shadowOf(getApplication()).apply {
        // Registers the binder with the shadow application, so the helper's bindService calls
        // connect to it for whichever market name is used.
        setComponentNameAndServiceForBindService(ComponentName("market", "billing"), market)
    }
    val log = mutableListOf<String>()
    /**
     * Module events go into the same log as promise outcomes, so answer returns whichever comes
     * first.
     */
    val context = ReactApplicationContext(getApplication(), Activity()) { name, data -> log += "$name $data" }
    val module = PersianMarketsIabPackage().createNativeModules(context)[0] as PersianMarketsIabModule

    override fun resolve(value: Any?) { log += "resolved $value" }
    override fun reject(code: String, message: String?) { log += "rejected $message" }

    fun answer(call: () -> Unit) = log.run {
        clear()
        call()
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper where results are
        // posted; if nothing is logged by then, first() throws.
        repeat(500) { if (isEmpty()) { shadowOf(getMainLooper()).idle(); Thread.sleep(10) } }
        first()
    }
}

/**
 * UnpaidMarket owns nothing and returns response 1 from getBuyIntent, so no purchase screen opens.
 */
class ExampleHost : Host(UnpaidMarket()) {
    @Test
    fun run() = listOf<() -> Unit>(
        { module.connect("bazaar", "MARKET_PUBLIC_KEY", this) },
        { module.loadInventory(ReadableArray(listOf("gold", "gem")), this) },
        { module.loadOwnedItems(this) },
        { module.loadOwnedItemsWithEvent() },
        { module.purchase("gold", 1001, "payload", this) },
        { module.purchaseWithEvent("gold", 1001, "payload") },
        { module.consume("gold", this) },
        { module.consumeWithEvent("gold") },
        { module.close(this) },
    ).forEach { println(answer(it)) }
}
