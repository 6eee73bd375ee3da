package com.calnefen.rydrawing.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calnefen.rydrawing.support.event.SupportRedPointEvent;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.data.model.RxBus;

/**
 * Hears the customer-support broadcasts (SupportUtils.ACTION): a new message (MSG_NEW, from the
 * support page's script) leaves a message unread, a refresh (MSG_REFRESH, sent when the support
 * page opens) marks the messages seen. Each is passed on to the support red dot as a
 * SupportRedPointEvent on RxBus with the same mode (1 shows the dot, 2 hides it).
 */
public class SupportBroadcastReceiver extends BroadcastReceiver {

    /**
     * The receivers registered through SupportUtils and not yet unregistered.
     */
    private static final Set<BroadcastReceiver> REGISTERED = ConcurrentHashMap.newKeySet();

    private static volatile boolean unread;

    public static boolean isRegistered() {
        return !REGISTERED.isEmpty();
    }

    static void setRegistered(BroadcastReceiver receiver, boolean registered) {
        if (registered) {
            REGISTERED.add(receiver);
        } else {
            REGISTERED.remove(receiver);
        }
    }

    public static boolean hasUnread() {
        return unread;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int msg = intent.getIntExtra(SupportUtils.EXTRA_MSG_KEY, 0);
        if (msg == SupportUtils.MSG_NEW) {
            unread = true;
        } else if (msg == SupportUtils.MSG_REFRESH) {
            unread = false;
        } else {
            return;
        }
        SupportRedPointEvent event = new SupportRedPointEvent();
        event.mode = msg;
        RxBus.getInstance().post(event);
    }
}
