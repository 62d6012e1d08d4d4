/*
 * Static helpers that the screens and players call directly. They build intents for sharing, for
 * opening links and for handing a video list to whichever player listens for the click broadcast.
 * They also check the device and network, do layout arithmetic, reformat dates and read assets. A
 * blocking request fills a video's stream links, and getDownloadUrl later picks one of them.
 * Nothing is kept between calls; loadVideoLinks and loadJsonFile both go through readText, which
 * drains and closes the stream it receives.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.player.tubevideo.object.VideoObject;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Helpers shared by the screens and the players.
 */
public class AppUtils {

	/** Where VideoDownloader caches videos. */
	public static final String CACHE_FOLDER = "PlayCacher";

	/** Plays videos from position: the running player (floating or full screen) takes the list. */
	public static void playVideo(Context context, ArrayList<VideoObject> videos, int position) {
		// The list and position travel as extras of a broadcast, not a started activity, so every
		// registered receiver gets them and nothing happens when none is registered.
		Intent intent = new Intent("action.it.item.listview.clicked");
		intent.putParcelableArrayListExtra("videoLists", videos);
		intent.putExtra("videoPosition", position);
		context.sendBroadcast(intent);
	}

	/**
	 * The activity argument is not used; this only makes sure the cache folder exists under
	 * external storage.
	 */
	public static void init(Activity activity) {
		createCacheFolder();
	}

	public static void createCacheFolder() {
		// mkdirs also creates missing parents and returns false without throwing when the folder
		// already exists, so repeated calls are harmless.
		new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).mkdirs();
	}

	public static void deleteFile(String path) {
		// The boolean result of delete is dropped, so a path with no file passes silently.
		new File(path).delete();
	}

	public static void shareText(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(intent, "Share");
		// NEW_TASK lets the chooser start from a context that is not an activity, such as a
		// service.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	public static void shareVideo(Context context, VideoObject video) {
		// The title goes on the first line and the watch link with the video id on the second.
		shareText(context, video.getTitle() + "\nhttps://www.youtube.com/watch?v=" + video.getVideoId());
	}

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static boolean isAutoRotateEnabled(Context context) {
		// The default 0 means a device without this setting counts as auto-rotate off.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no network, hence the null check before
		// isConnected.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isTablet(Context context) {
		// Masks the size bits out of screenLayout; LARGE and XLARGE both compare at or above
		// LARGE, so both count as tablets.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getStatusBarHeight(Context context) {
		// Looks up the platform's own dimension by name; an id of 0 means it was not found, and
		// the height is then 0.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/** The player keeps a 16:9 frame. */
	public static int getPlayerHeight(int width) {
		// Integer division truncates: a width of 1080 gives 1080 * 9 / 16 = 607 (607.5 floored).
		return width * 9 / 16;
	}

	/** "2016-05-01T10:00:00.000Z" gives "01/05/2016"; an unreadable date gives "". */
	public static String formatDate(String publishedAt) {
		try {
			// parse reads only the leading yyyy-MM-dd and ignores the time that follows, so the
			// whole timestamp string can be passed as is.
			return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(
					new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(publishedAt));
		} catch (ParseException e) {
			return "";
		}
	}

	/** Sizes the list to all its rows, for a ListView inside a scrolling view. */
	public static void updateListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height
			// whatever the list's width.
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows: three rows of 100 px with 2 px dividers give 300 + 2 * 2
		// = 304, and an empty adapter gives 0.
		params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/** The text of an asset file, "" if it cannot be read. */
	public static String loadJsonFile(String name, Context context) {
		try {
			// readText closes the asset stream itself.
			return readText(context.getAssets().open(name));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Fills the video's high and low stream links from the data server's "videolinks" answer
	 * ({"high": ..., "low": ...}; a video with no stream gets none, so its links stay empty). Runs
	 * the request on the calling thread. True when the server answered, false when it could not be
	 * asked or failed.
	 */
	public static boolean loadVideoLinks(Context context, VideoObject video) {
		try {
			// The server address is prefixed as is, so it must already end where "videolinks" can
			// follow; the id is URL-encoded.
			URL url = new URL(new AppPreferences(context).getServerUrl() + "videolinks?id="
					+ URLEncoder.encode(video.getVideoId(), "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				// Any status other than 200 returns false before the body is read; the finally
				// block still disconnects.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				JSONObject links = new JSONObject(readText(connection.getInputStream()));
				// optString gives "" for a missing key, so a video without streams ends up with
				// empty links, not null ones.
				video.setHighUrl(links.optString("high"));
				video.setLowUrl(links.optString("low"));
			} finally {
				connection.disconnect();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The link to cache: the high-quality stream, or the low one when there is no high one. */
	public static String getDownloadUrl(VideoObject video) {
		// TextUtils.isEmpty covers both null and "", so either one falls back to the low link.
		return TextUtils.isEmpty(video.getHighUrl()) ? video.getLowUrl() : video.getHighUrl();
	}

	/** Lets the user choose the floating player's size; the players resize on the broadcast. */
	public static void showFloatingSizeDialog(final Context context) {
		final AppPreferences prefs = new AppPreferences(context);
		String[] sizes = { "Small", "Default", "Medium", "Large" };
		new AlertDialog.Builder(context)
				.setTitle("Floating size")
				.setSingleChoiceItems(sizes, prefs.getFloatingSize(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.setFloatingSize(which);
						// The size is saved before the broadcast, so receivers that read the
						// preference get the new value.
						context.sendBroadcast(new Intent("action.music.ytfor.INTENT_PLAYER_SIZE_CHANGED"));
						dialog.dismiss();
					}
				}).show();
	}

	private static String readText(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Reads in 4 KB chunks until end of stream and decodes all the bytes at once, so a
		// multibyte UTF-8 character split across two chunks still decodes whole.
		byte[] buffer = new byte[4096];
		int count;
		while ((count = input.read(buffer)) != -1) {
			output.write(buffer, 0, count);
		}
		// Closing here means callers must not reuse the stream afterwards.
		input.close();
		return output.toString("UTF-8");
	}
}
