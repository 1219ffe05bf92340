/*
 * Exposes an in-app billing helper to React Native JavaScript. Each operation comes in two forms:
 * one resolves or rejects a promise, and the other reports through a named device event with a
 * status field. connect must run first, because it creates the IabHelper in mHelper and every
 * later call dereferences it with !!, so calling them before connect or after close throws.
 * Loading owned items caches the Inventory in userInvo, and consume reads it to find the Purchase,
 * so a load must come before a consume. Purchase results come back through onActivityResult, and
 * results cross the bridge as Gson JSON strings.
 */
package com.brabelia

import android.app.Activity
import android.content.Intent
import android.util.Log

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.gson.Gson
import com.brabelia.util.IabHelper
import com.brabelia.util.Inventory
import com.brabelia.util.Purchase

class PersianMarketsIabModule : ReactContextBaseJavaModule, ActivityEventListener {
    /**
     * Null until connect and again after close; callbacks check it to tell that close ran while a
     * request was still pending.
     */
    var mHelper: IabHelper? = null
    var _reactContext: ReactApplicationContext
    var TAG = "PersianMarketsIab"
    /**
     * Inventory from the last successful owned-items load. It stays null until loadOwnedItems or
     * loadOwnedItemsWithEvent succeeds, and close does not clear it.
     */
    private var userInvo: Inventory? = null

    constructor(reactContext: ReactApplicationContext) : super(reactContext) {
        _reactContext = reactContext
        // Registering here routes the app's activity results to onActivityResult, which is where
        // purchase flows complete.
        reactContext.addActivityEventListener(this)
    }

    @ReactMethod
    fun connect(marketName: String, publicKey: String, promise: Promise) {
        // A new helper replaces any previous one without disposing it.
        mHelper = IabHelper(_reactContext, marketName, publicKey)
        mHelper!!.enableDebugLogging(false)
        try {
            // The promise settles inside the setup callback. On success the whole result object is
            // serialized, and a null helper at that point means close ran during setup.
            mHelper!!.startSetup { result ->
                if (result.isSuccess) {
                    val gson = Gson()
                    promise.resolve(gson.toJson(result))
                } else {
                    if (mHelper == null) {
                        promise.reject(TAG, "there no connection to cafe bazaar!")
                    } else {
                        promise.reject(TAG, "There is a problem in cafe bazaar setup")
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions raised while starting setup reject the promise and are also logged under
            // a separate tag.
            promise.reject(TAG, "there no connection to cafe bazaar!")
            Log.e("BazarOpenError", "Could not open bazar", e)
        }
    }

    @ReactMethod
    fun loadInventory(skuList: ReadableArray, promise: Promise) {
        // Copies the bridge array into a Java list; an empty array gives an empty list.
        val skus: MutableList<String> = ArrayList()
        for (i in 0 until skuList.size()) {
            skus.add(skuList.getString(i))
        }
        // The true flag and SKU list ask for item details along with ownership. The full Inventory
        // is serialized, but unlike loadOwnedItems it is not stored in userInvo.
        mHelper!!.queryInventoryAsync(true, skus) { result, inventory ->
            if (mHelper == null) {
                promise.reject(TAG, "there no connection to cafe bazaar!")
            } else {
                if (result.isFailure) {
                    promise.reject(TAG, "Failed to query inventory: " + result.message)
                } else {
                    val gson = Gson()
                    promise.resolve(gson.toJson(inventory))
                }
            }
        }
    }

    @ReactMethod
    fun loadOwnedItems(promise: Promise) {
        // Only the owned SKU names go back to JavaScript. The full inventory, including purchase
        // records, is kept in userInvo for consume.
        mHelper!!.queryInventoryAsync { result, inventory ->
            if (mHelper == null) {
                promise.reject(TAG, "there no connection to cafe bazaar!")
            } else {
                if (result.isFailure) {
                    promise.reject(TAG, result.message)
                } else {
                    userInvo = inventory
                    val gson = Gson()
                    promise.resolve(gson.toJson(inventory.allOwnedSkus))
                }
            }
        }
    }

    @ReactMethod
    fun loadOwnedItemsWithEvent() {
        // Same query as loadOwnedItems, but every outcome emits market_loadOwnedItems, with the
        // message or SKU list under LoadOwnedItem. The returns leave only the lambda.
        mHelper!!.queryInventoryAsync { result, inventory ->
            val map = Arguments.createMap()
            if (mHelper == null) {
                map.putString("LoadOwnedItem", "Disposed!")
                map.putString("status", "error")
                sendEvent("market_loadOwnedItems", map)
                return@queryInventoryAsync
            }
            if (result.isFailure) {
                map.putString("LoadOwnedItem", result.message)
                map.putString("status", "error")
                sendEvent("market_loadOwnedItems", map)
                return@queryInventoryAsync
            }
            userInvo = inventory
            val gson = Gson()
            map.putString("LoadOwnedItem", gson.toJson(inventory.allOwnedSkus))
            map.putString("status", "success")
            sendEvent("market_loadOwnedItems", map)
        }
    }

    @ReactMethod
    fun purchaseWithEvent(sku: String?, rcRequest: Int, payload: String?) {
        try {
            // The callback runs later, once the market activity returns through onActivityResult.
            // Every outcome emits market_purchase: a null helper puts text under PurchaseResult,
            // other errors under Error, and success puts the serialized Purchase under Details.
            mHelper!!.launchPurchaseFlow(currentActivity, sku, rcRequest, { result, purchase ->
                val map = Arguments.createMap()
                if (mHelper == null) {
                    map.putString("PurchaseResult", "Connection Error!")
                    map.putString("status", "error")
                    sendEvent("market_purchase", map)
                } else {
                    if (result.isFailure) {
                        map.putString("Error", result.message)
                        map.putString("status", "error")
                        sendEvent("market_purchase", map)
                    } else {
                        if (!verifyDeveloperPayload(purchase)) {
                            map.putString("Error", "could not verify developer payload")
                            map.putString("status", "error")
                            sendEvent("market_purchase", map)
                        } else {
                            val gson = Gson()
                            map.putString("Details", gson.toJson(purchase))
                            map.putString("status", "success")
                            sendEvent("market_purchase", map)
                        }
                    }
                }
            }, payload)
        } catch (e: Exception) {
            // Exceptions raised while launching the flow become an error event carrying the
            // exception message.
            val map = Arguments.createMap()
            map.putString("Error", e.message)
            map.putString("status", "error")
            sendEvent("market_purchase", map)
        }
    }

    @ReactMethod
    fun purchase(sku: String?, rcRequest: Int, payload: String?, promise: Promise) {
        try {
            // Promise form of purchaseWithEvent; the promise stays pending until the market
            // activity returns through onActivityResult.
            mHelper!!.launchPurchaseFlow(currentActivity, sku, rcRequest, { result, purchase ->
                if (mHelper == null) {
                    promise.reject(TAG, "Connection Error!")
                } else {
                    if (result.isFailure) {
                        promise.reject(TAG, result.message)
                    } else {
                        if (!verifyDeveloperPayload(purchase)) {
                            promise.reject(TAG, "could not verify developer payload")
                        } else {
                            val gson = Gson()
                            promise.resolve(gson.toJson(purchase))
                        }
                    }
                }
            }, payload)
        } catch (e: Exception) {
            promise.reject(TAG, e.message)
        }
    }

    // The payload is read but not checked; every purchase is accepted.
    fun verifyDeveloperPayload(p: Purchase): Boolean {
        val payload = p.developerPayload
        return true
    }

    private fun sendEvent(eventName: String, params: WritableMap) {
        _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    @ReactMethod
    fun consume(sku: String?, promise: Promise) {
        // The purchase is looked up in the cached inventory, not queried. An item bought after the
        // last owned-items load is therefore reported as not purchased until owned items are
        // reloaded.
        if (userInvo != null) {
            if (userInvo!!.hasPurchase(sku)) {
                // On success the consumed purchase is serialized. userInvo is not updated, so it
                // still lists the SKU as owned.
                mHelper!!.consumeAsync(userInvo!!.getPurchase(sku)
                ) { purchase, result ->
                    if (result.isSuccess) {
                        val gson = Gson()
                        promise.resolve(gson.toJson(purchase))
                    } else {
                        promise.reject(TAG, result.message)
                    }
                }
            } else {
                promise.reject(TAG, "user did not purchase item")
            }
        } else {
            promise.reject(TAG, "inventory not loaded!")
        }
    }

    @ReactMethod
    fun consumeWithEvent(sku: String?) {
        // Mirrors consume but reports every outcome, including the precondition failures, as a
        // market_consume event.
        if (userInvo != null) {
            if (userInvo!!.hasPurchase(sku)) {
                mHelper!!.consumeAsync(userInvo!!.getPurchase(sku)
                ) { purchase, result ->
                    val map = Arguments.createMap()
                    if (result.isSuccess) {
                        val gson = Gson()
                        map.putString("SuccessfulConsume", gson.toJson(purchase))
                        map.putString("status", "success")
                        sendEvent("market_consume", map)
                    } else {
                        map.putString("Error", result.message)
                        map.putString("status", "error")
                        sendEvent("market_consume", map)
                    }
                }
            } else {
                val map = Arguments.createMap()
                map.putString("Error", "user did not purchase item")
                map.putString("status", "error")
                sendEvent("market_consume", map)
            }
        } else {
            val map = Arguments.createMap()
            map.putString("Error", "inventory not loaded!")
            map.putString("status", "error")
            sendEvent("market_consume", map)
        }
    }

    /**
     * Listener signature without the activity; it does the same routing as the override below.
     */
    @Deprecated("")
    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        if (mHelper == null) return
        // handleActivityResult returns false when the result is not for the helper's pending
        // purchase request, and then a warning event named after TAG is emitted.
        if (!mHelper!!.handleActivityResult(requestCode, resultCode, intent)) {
            val map = Arguments.createMap()
            map.putString("Warning", "you need to use your activity to perfom billing")
            sendEvent(TAG, map)
        }
    }

    override fun onActivityResult(
        activity: Activity?,
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        // This receives every activity result of the host app, so an unrelated result also
        // produces the warning event.
        if (mHelper == null) return
        if (!mHelper!!.handleActivityResult(requestCode, resultCode, intent)) {
            val map = Arguments.createMap()
            map.putString("Warning", "you need to use your activity to perfom billing")
            sendEvent(TAG, map)
        }
    }

    @ReactMethod
    fun close(promise: Promise) {
        // Disposes only an existing helper and always resolves true, so a second close also
        // succeeds. After close, calls that need mHelper require connect again.
        if (mHelper != null) {
            mHelper!!.dispose()
            mHelper = null
        }
        promise.resolve(true)
    }

    override fun getName(): String {
        // The name JavaScript uses to reach this module through NativeModules.
        return "PersianMarketsIab"
    }

    override fun onNewIntent(intent: Intent?) {
    }
}
