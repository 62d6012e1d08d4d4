/*
 * Adapts one BroadcastReceiver to a two-method listener. register() and unregister() must be
 * paired on the context given to the constructor. The listener is read on every broadcast, so it
 * can be set or replaced at any time.
 */
package com.player.tubevideo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Watches the home key through the system's close-dialogs broadcast: reason "homekey" is a home
 * press, reason "recentapps" a long press (the recent apps screen).
 */
public class HardwareReceiver {

    public interface HardwareListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    private final Context context;
    private HardwareListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // Broadcasts that arrive before a listener is set, or that carry no reason, are
            // dropped, and reasons other than the two are ignored.
            if (listener == null || reason == null) {
                return;
            }
            if (reason.equals("homekey")) {
                listener.onHomePressed();
            } else if (reason.equals("recentapps")) {
                listener.onHomeLongPressed();
            }
        }
    };

    public HardwareReceiver(Context context) {
        this.context = context;
    }

    public void setListener(HardwareListener listener) {
        this.listener = listener;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // The system's own broadcasts still reach a receiver that is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        // Android throws IllegalArgumentException when the receiver is not registered, so call
        // this only after register().
        context.unregisterReceiver(receiver);
    }
}
