/*
 * Keeps a non-touchable overlay window holding the delete zone on screen for the service's
 * lifetime and drives it from broadcasts. onCreate adds the hidden view and registers the
 * receiver, the receiver only toggles visibility and swaps the target's background, and onDestroy
 * undoes both.
 */
package com.player.tubevideo.ytubedata;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.player.tubevideo.R;

/**
 * The delete zone: a target at the bottom of the screen, shown while a floating player is dragged
 * and marked while the player is over it. The players drive it with broadcasts.
 */
public class ServiceFloating extends Service {

	/**
	 * Set in onCreate before the receiver is registered, so the receiver never sees them null.
	 */
	private WindowManager windowManager;
	private View zoneView;
	private View targetView;

	/**
	 * Hiding resets the target to normal first, so the next show never starts marked; move and
	 * remove swap only the background and leave visibility alone.
	 */
	private BroadcastReceiver zoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action.it.show.delete.fl".equals(action)) {
				zoneView.setVisibility(View.VISIBLE);
			} else if ("action.it.hidden.delete.fl".equals(action)) {
				targetView.setBackgroundResource(R.drawable.delete_zone_normal);
				zoneView.setVisibility(View.GONE);
			} else if ("action.it.move.to.fl".equals(action)) {
				targetView.setBackgroundResource(R.drawable.delete_zone_active);
			} else if ("action.it.remove.to.fl".equals(action)) {
				targetView.setBackgroundResource(R.drawable.delete_zone_normal);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Overlay windows need TYPE_APPLICATION_OVERLAY from Android O on; earlier versions use
		// TYPE_PHONE.
		int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
		// The zone never takes touches or keys: the drag stays with the player's window.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, type,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// Inflated with no parent, so the window's WRAP_CONTENT params size it when it is added.
		zoneView = LayoutInflater.from(this).inflate(R.layout.view_delete_zone, null);
		targetView = zoneView.findViewById(R.id.delete_zone_target);
		zoneView.setVisibility(View.GONE);
		windowManager.addView(zoneView, params);

		IntentFilter filter = new IntentFilter();
		filter.addAction("action.it.show.delete.fl");
		filter.addAction("action.it.hidden.delete.fl");
		filter.addAction("action.it.move.to.fl");
		filter.addAction("action.it.remove.to.fl");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(zoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(zoneReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The receiver is removed first, so no late broadcast reaches the view after it leaves the
		// window.
		unregisterReceiver(zoneReceiver);
		windowManager.removeView(zoneView);
		super.onDestroy();
	}
}
