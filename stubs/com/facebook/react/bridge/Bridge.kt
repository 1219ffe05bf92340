// Stand-in for React Native, and its host's side for example/ and the tests.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

annotation class ReactMethod

interface NativeModule { fun getName(): String }

interface ActivityEventListener {
    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, intent: Intent?)
    fun onNewIntent(intent: Intent?)
}

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
}

class ReadableArray(private val items: List<String>) {
    fun size() = items.size
    fun getString(index: Int) = items[index]
}

class WritableMap : LinkedHashMap<String, String?>() {
    fun putString(key: String, value: String?) = put(key, value)
}

object Arguments { fun createMap() = WritableMap() }

class ReactApplicationContext(base: Context, val currentActivity: Activity?, private val emitter: RCTDeviceEventEmitter) :
    ContextWrapper(base) {
    private val listeners = mutableListOf<ActivityEventListener>()

    fun addActivityEventListener(listener: ActivityEventListener) = listeners.add(listener)
    /**
     * Casts the emitter given to the constructor to whatever type is asked for, unlike React
     * Native, where getJSModule returns a proxy for the named JavaScript module.
     */
    fun <T> getJSModule(type: Class<T>): T = type.cast(emitter)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        listeners.forEach { it.onActivityResult(currentActivity, requestCode, resultCode, data) }
}

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
    protected val currentActivity get() = reactContext.currentActivity
}
