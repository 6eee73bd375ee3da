/*
 * After the parent's startup, sets debug mode from the installed app's debuggable flag, then calls
 * initServices.
 */
package app.config2;

import android.content.pm.ApplicationInfo;

import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.utils.AppConfig;

public class BaseApplication extends DrawingApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.setDebugMode((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        initServices("");
    }
}
