/*
 * Shows an ongoing notification for a video that carries its thumbnail and its title, or an error
 * message. A tap opens MainActivityFloatingWebview, and a close control broadcasts
 * "action.it.notification.close". showNotification downloads the thumbnail on a new thread, then
 * builds the notification with notifyRemoteViews or notifyCompat depending on the API level.
 * latestCall, guarded by this instance's lock, lets only the newest showNotification or cancel
 * decide what is shown. A thumbnail that arrives late therefore can't bring back a notification
 * that has been replaced or cancelled.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.player.tubevideo.MainActivityFloatingWebview;
import com.player.tubevideo.R;
import com.player.tubevideo.object.VideoObject;

public class WebviewVideoNotification {
	/**
	 * One shared id, so each post replaces the notification this class showed before and cancel
	 * removes it.
	 */
	private static int notificationId = 1;
	private NotificationManager notificationManager;
	private Context context;
	private Bitmap largeIcon;
	/**
	 * Becomes true in showNotification; this class never resets it.
	 */
	public static boolean showing = false;
	// Counts the calls of showNotification and cancel; a thread posts only for the latest call.
	private int latestCall;

	public WebviewVideoNotification(Context context) {
		this.context = context.getApplicationContext();
		notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		largeIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher);
	}

	public void showNotification(final VideoObject video, final boolean error) {
		showing = true;
		final int call;
		synchronized (this) {
			// The call's number is fixed under the lock before the thread starts, so cancel or a
			// newer call made meanwhile makes it stale.
			call = ++latestCall;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The download blocks, so it runs off the caller's thread.
				Bitmap icon = BitmapDownloader.downloadBitmap(video.getThumbnailUrl());
				// Falls back to the launcher icon, decoded once in the constructor, when the
				// thumbnail can't be fetched.
				if (icon == null)
					icon = largeIcon;

				// API 16 and above get the custom layout. Older versions get the standard layout
				// with a close action. A later call (a newer video, or cancel) wins over this one.
				synchronized (WebviewVideoNotification.this) {
					if (call != latestCall)
						return;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						notifyRemoteViews(video, icon, error);
					else
						notifyCompat(video, icon, error);
				}

			}
		}).start();

	}

	public void notifyCompat(VideoObject video, Bitmap bitmap, boolean error) {
		String title;
		// An error shows the oops_message string as the title, in place of the video's title.
		if (error)
			title = context.getResources().getString(R.string.oops_message);
		else
			title = video.getTitle();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_24px).setTicker(title)
				.setContentTitle(title).setLargeIcon(bitmap)
				.setPriority(Notification.PRIORITY_MAX);

		Intent myIntent = new Intent(context,
				MainActivityFloatingWebview.class);
		myIntent.setAction(Intent.ACTION_MAIN);
		myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 100 and FLAG_UPDATE_CURRENT keep one pending intent for the launch, updated
		// on each post.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 100,
				myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.addAction(
				R.drawable.abc_ic_clear_mtrl_alpha,
				"",
				PendingIntent.getBroadcast(
						context,
						1,
						new Intent("action.it.notification.close"),
						PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.build();
		// Marked ongoing so a swipe can't dismiss it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(notificationId, notification);
	}

	public void notifyRemoteViews(VideoObject video, Bitmap bitmap, boolean error) {
		String title;
		if (error)
			title = context.getResources().getString(R.string.oops_message);
		else
			title = video.getTitle();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_24px).setTicker(title).setLargeIcon(bitmap)
				.setContentTitle(title)
				.setAutoCancel(false).setPriority(Notification.PRIORITY_MAX);

		Intent myIntent = new Intent(context,
				MainActivityFloatingWebview.class);
		myIntent.setAction(Intent.ACTION_MAIN);
		myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 100,
				myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent cancel = new Intent("action.it.notification.close");

		PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(context,
				1, cancel, PendingIntent.FLAG_UPDATE_CURRENT);
		// The custom layout's close button sends the same close broadcast that the compat action
		// sends.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.notification);
		if (bitmap != null)
			remoteViews.setImageViewBitmap(R.id.imageView1, bitmap);
		remoteViews.setTextViewText(R.id.tvTitle, title);
		remoteViews.setOnClickPendingIntent(R.id.btnClose, pendingCancelIntent);

		builder.setContentIntent(pendingIntent);

		Notification notification = builder.build();
		// Assigned after build, so the custom layout replaces the default content view.
		notification.contentView = remoteViews;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(notificationId, notification);
	}

	public synchronized void cancel() {
		// Makes any pending thumbnail thread's call stale, so it won't post again after this
		// cancel.
		latestCall++;
		notificationManager.cancel(notificationId);
	}
}
