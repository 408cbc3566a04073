// The heart-rate belt service's events to its clients (BeltMeasureFragment, RestrateActivity, DeviceActivity).
package com.melvira.emphealth;

oneway interface IRatebeltCallback {
    void onConnectChanged(int state, String reason);
    void onDeviceChanged(int heartrate, int battery);
}
