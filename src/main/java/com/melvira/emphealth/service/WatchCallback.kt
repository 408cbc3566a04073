/*
 * Supplies an IWatchCallback stub whose handlers for every watch event (pulse and blood pressure,
 * ECG, PPG, SpO2, steps, connection, version and battery, GPS) do nothing, so a subclass overrides
 * only the events it needs.
 */
package com.melvira.emphealth.service

import com.melvira.emphealth.IWatchCallback

/**
 * Open, and built on the AIDL Stub, so a subclass instance can be handed across the binder as the
 * callback.
 */
open class WatchCallback : IWatchCallback.Stub() {
    override fun onPulseData(pulseRate: Int, systolic: Int, diastolic: Int) {

    }
    override fun onEcgRawData(datas: IntArray) {

    }
    override fun onEcgData(hr: Int) {

    }
    override fun onPpgRawData(datas: IntArray) {

    }
    override fun onSpo2Data(spo2: Int) {

    }
    override fun onStepData(steps: Int, distance: Int, calorie: Int) {

    }
    override fun onConnectChanged(state: Int, reason: String?) {

    }
    override fun onVersion(fireware: Int, version: Int, battery: Int, showVersion1: Int, showVersion2: Int, showVersion3: Int) {

    }
    override fun onGpsData(longitude: Float, latitude: Float, altitude: Float, pressure: Float) {

    }
}
