/*
 * Sends and receives support-message broadcasts on a single action string. Each broadcast carries
 * MSG_NEW or MSG_REFRESH under EXTRA_MSG_KEY. The register and unregister helpers log any
 * exception instead of throwing, and they record the receiver's state through
 * SupportBroadcastReceiver.setRegistered.
 */
package com.calnefen.rydrawing.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calnefen.rydrawing.utils.LogUtils;

public final class SupportUtils {

    public static final int MSG_REFRESH = 2;

    public static final String ACTION = "com.calnefen.support.aciton";

    public static final int MSG_NEW = 1;

    /**
     * message key
     */
    public static final String EXTRA_MSG_KEY = "m_k";

    public static final String TAG = "SupportUtils";

    private SupportUtils() {
    }

    /**
     * register support receiver
     *
     * @param context  context
     * @param receiver support receiver
     */
    public static void registerSupportReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.registerReceiver(receiver, new IntentFilter(ACTION));
            // Placed after registerReceiver, so the flag is set only when registration did not
            // throw.
            SupportBroadcastReceiver.setRegistered(receiver, true);
        } catch (Exception e) {
            LogUtils.error(TAG, e.getMessage());
        }
    }

    /**
     * send refresh msg broadcast
     *
     * @param context context
     */
    public static void sendRefreshBroadcast(Context context) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_MSG_KEY, MSG_REFRESH);
        context.sendBroadcast(intent);
    }

    /**
     * send new msg broadcast
     *
     * @param context context
     */
    public static void sendNewMessageBroadcast(Context context) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_MSG_KEY, MSG_NEW);
        context.sendBroadcast(intent);
        LogUtils.info(TAG, "HAS SEND NEW SUPPORT MESSAGE BROADCAST");
    }

    /**
     * unregister support receiver
     *
     * @param context  context
     * @param receiver support receiver
     */
    public static void unregisterSupportReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
            // Unregistering a receiver that is not registered throws, in which case the error is
            // logged and the flag stays unchanged.
            SupportBroadcastReceiver.setRegistered(receiver, false);
        } catch (Exception e) {
            LogUtils.error(TAG, e.getMessage());
        }
    }
}
