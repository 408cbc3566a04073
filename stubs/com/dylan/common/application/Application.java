// Replacement for the author's helper library com.dylan.common: the base of the app's Application, which keeps the toast gravity and a handle to the running application.
package com.dylan.common.application;

public class Application extends android.app.Application {
    private static Application application;
    private static int toastGravity = 0;

    public static Application getApplication() {
        return application;
    }

    /** The gravity that the library's toasts take; 0 leaves the system's placement. */
    public static int getToastGravity() {
        return toastGravity;
    }

    public void setToastGravity(int gravity) {
        toastGravity = gravity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }
}
