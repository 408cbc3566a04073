// The heart-rate belt service (service/RatebeltService) as the application and the screens bind it.
package com.melvira.emphealth;

import com.melvira.emphealth.IRatebeltCallback;

interface IRatebeltService {
    boolean setup(String name, String bssid);
    void ensureConnected();
    void aerobics(int min, int max, boolean play);
    void logined(long userId, String token);
    int isConnected();
    String lastError();
    long lastConnected();
    int heartbeat();
    int battery();
    void registerCallback(IRatebeltCallback cb);
    void unregisterCallback(IRatebeltCallback cb);
}
