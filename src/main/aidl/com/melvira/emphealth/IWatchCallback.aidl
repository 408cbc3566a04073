// The watch service's events to its clients (service/WatchCallback and the watch screens).
package com.melvira.emphealth;

oneway interface IWatchCallback {
    void onPulseData(int pulseRate, int systolic, int diastolic);
    void onEcgRawData(in int[] datas);
    void onEcgData(int hr);
    void onPpgRawData(in int[] datas);
    void onSpo2Data(int spo2);
    void onStepData(int steps, int distance, int calorie);
    void onConnectChanged(int state, String reason);
    void onVersion(int fireware, int version, int battery, int showVersion1, int showVersion2, int showVersion3);
    void onGpsData(float longitude, float latitude, float altitude, float pressure);
}
