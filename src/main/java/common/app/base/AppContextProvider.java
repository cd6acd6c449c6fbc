/*
 * Static holder for the application instance that other helpers read; it stays null until
 * setApplication is called.
 */
package common.app.base;

import android.app.Application;

public class AppContextProvider {
    private static Application application;

    public static void setApplication(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
