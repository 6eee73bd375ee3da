/*
 * Small replacement of Android-skin-support's SkinCompatManager (skin.support, not served), with the
 * members the app calls. The library loads a skin package (an APK of resources, here named
 * "young.skin", from the app's assets by strategy 0) and swaps the views' resources for its own;
 * the project ships no skin package, so this replacement keeps which skin is in force (kept in the
 * app's preferences under "skin.support.current") and tells the listener as the library does, and
 * the screens keep their own resources.
 */
package skin.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calnefen.rydrawing.base.AppGlobals;

public class SkinCompatManager {

    /** Strategy 0: the skin package lies in the app's assets. */
    public static final int SKIN_LOADER_STRATEGY_ASSETS = 0;

    private static final String PREFS = "skin.support";
    private static final String KEY_CURRENT = "skin.support.current";
    private static volatile SkinCompatManager instance;

    /** How a load ends, on the main thread. */
    public interface SkinLoaderListener {
        void onStart();

        void onSuccess();

        void onFailed(String errMsg);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static SkinCompatManager getInstance() {
        if (instance == null) {
            synchronized (SkinCompatManager.class) {
                if (instance == null) {
                    instance = new SkinCompatManager();
                }
            }
        }
        return instance;
    }

    /** Makes the named skin the one in force. */
    public void loadSkin(final String skinName, final SkinLoaderListener listener, int strategy) {
        if (listener != null) {
            listener.onStart();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (skinName == null || skinName.isEmpty()) {
                    if (listener != null) {
                        listener.onFailed("no skin name");
                    }
                    return;
                }
                prefs().edit().putString(KEY_CURRENT, skinName).apply();
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
    }

    /** Back to the app's own resources. */
    public void restoreDefaultTheme() {
        prefs().edit().remove(KEY_CURRENT).apply();
    }

    /** The skin in force, "" for the app's own. */
    public String getCurSkinName() {
        return prefs().getString(KEY_CURRENT, "");
    }

    private android.content.SharedPreferences prefs() {
        return AppGlobals.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
