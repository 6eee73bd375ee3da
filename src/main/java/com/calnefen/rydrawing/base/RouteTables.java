package com.calnefen.rydrawing.base;

import com.alibaba.android.arouter.core.LogisticsCenter;

import java.lang.reflect.Method;

/**
 * Hands ARouter the route tables that its annotation processor made for this app (module "app")
 * and the ones arouter-api brings, the way ARouter's register plugin does in a Gradle build
 * (LogisticsCenter.register for each table). Without it ARouter looks for the tables by scanning
 * the installed APK's dex files, which a Maven build run on the JVM does not have.
 */
final class RouteTables {

    private static final String[] TABLES = {
            "com.alibaba.android.arouter.routes.ARouter$$Root$$arouterapi",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$arouterapi",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$app",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$app",
    };

    private RouteTables() {
    }

    /**
     * Call before ARouter.init. The app has no interceptors, so the processor makes no
     * interceptor table.
     */
    static void register() {
        try {
            Method register = LogisticsCenter.class.getDeclaredMethod("register", String.class);
            register.setAccessible(true);
            for (String table : TABLES) {
                register.invoke(null, table);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ARouter route tables not registered", e);
        }
    }
}
