// The watch service (service/WatchService) as the application, the watch screens and LocationService bind it.
package com.melvira.emphealth;

import com.melvira.emphealth.IWatchCallback;

interface IWatchService {
    boolean setup(String name, String bssid);
    void ensureConnected();
    void enableEcg(boolean enable);
    void enableGps(boolean enable);
    void measureSpO2();
    void stopSpO2();
    void enablePpg(boolean enable);
    void setupGpsInterval(int interval);
    void logined(long userId, String token);
    int isConnected();
    String lastError();
    long lastConnected();
    void registerCallback(IWatchCallback cb);
    void unregisterCallback(IWatchCallback cb);
}
