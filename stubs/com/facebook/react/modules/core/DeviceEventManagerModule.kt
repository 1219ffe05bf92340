// Stand-in for React Native.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
    fun interface RCTDeviceEventEmitter { fun emit(eventName: String, data: Any?) }
}
