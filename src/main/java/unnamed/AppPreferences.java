/*
 * Gives typed access to one private SharedPreferences file. Each getter reads one key constant
 * with a fixed default, and every write goes through putInt or putBoolean. All instances, whatever
 * Context builds them, read the same file, so a value written through one is seen by all. Some
 * values change type on the way out, and the server address takes its default from a string
 * resource.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.player.tubevideo.R;

/**
 * The app's settings and player state, one SharedPreferences key each. Values no code sets
 * (modes, ad settings, the data API key, the server address) keep their defaults unless written
 * to the same file from outside.
 */
public class AppPreferences {

	/**
	 * Renaming this file or any key string leaves the values already stored under the old name
	 * unread, and the defaults apply again.
	 */
	public static final String PREFS_NAME = "app_settings";

	public static final String KEY_MAIN_RUNNING = "main_activity_running";
	public static final String KEY_FLOATING_SHOWING = "floating_showing";
	public static final String KEY_FULL_SCREEN = "full_screen";
	public static final String KEY_VIEW_MODE = "view_mode";
	public static final String KEY_REPEAT_MODE = "repeat_mode";
	public static final String KEY_SHUFFLE = "shuffle";
	public static final String KEY_FLOATING_SIZE = "floating_size";
	public static final String KEY_SLEEP_TIMER_ENABLED = "sleep_timer_enabled";
	public static final String KEY_SLEEP_TIMER = "sleep_timer";
	public static final String KEY_HISTORY_ORDER = "history_order";
	public static final String KEY_CACHE_MODE = "cache_mode";
	public static final String KEY_HOME_KEY_MODE = "home_key_mode";
	public static final String KEY_HOME_PRESSED = "home_pressed";
	public static final String KEY_SHOW_MESSAGES = "show_messages";
	public static final String KEY_AD_FREE = "ad_free";
	public static final String KEY_AD_SHOW_MODE = "ad_show_mode";
	public static final String KEY_AD_NETWORK = "ad_network";
	public static final String KEY_FACEBOOK_PLACEMENT_ID = "facebook_placement_id";
	public static final String KEY_EXIT_AD_MODE = "exit_ad_mode";
	public static final String KEY_SEARCH_AD_COUNT = "search_ad_count";
	public static final String KEY_AD_SHOWN = "ad_shown";
	public static final String KEY_MUSIC_ONLY = "music_only";
	public static final String KEY_SCREEN_OFF_MODE = "screen_off_mode";
	public static final String KEY_OOPS_DIALOG_DISABLED = "oops_dialog_disabled";
	public static final String KEY_COMMENT_ORDER = "comment_order";
	public static final String KEY_POPUP_MODE = "popup_mode";
	public static final String KEY_NEXT_PLAYLIST_ID = "next_playlist_id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_SERVER_URL = "server_url";

	/**
	 * Kept only for the string resource that getServerUrl falls back to.
	 */
	private Context context;
	private SharedPreferences prefs;

	public AppPreferences(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * apply() updates the in-memory values at once and writes to disk in the background, so a read
	 * right after sees the new value, but a crash before the write can lose it.
	 */
	private void putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	private void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public boolean isMainActivityRunning() {
		return prefs.getBoolean(KEY_MAIN_RUNNING, false);
	}

	/**
	 * Writes the same key that isMainActivityRunning reads, even though the two method names
	 * differ.
	 */
	public void setAppRunning(boolean running) {
		putBoolean(KEY_MAIN_RUNNING, running);
	}

	/** 1 while the floating player is shown, 0 otherwise. */
	public int getPlayerState() {
		// Stored as a boolean and turned into 1 or 0 here; setFloatingShowing writes it.
		return prefs.getBoolean(KEY_FLOATING_SHOWING, false) ? 1 : 0;
	}

	public void setFloatingShowing(boolean showing) {
		putBoolean(KEY_FLOATING_SHOWING, showing);
	}

	/** The player is full screen, so the screens use a dark status bar. */
	public boolean isDarkStatusBar() {
		// Reads the key that setFullScreen writes, so full screen and a dark status bar are one
		// flag.
		return prefs.getBoolean(KEY_FULL_SCREEN, false);
	}

	public void setFullScreen(boolean fullScreen) {
		putBoolean(KEY_FULL_SCREEN, fullScreen);
	}

	/** 0 floating, 1 full. */
	public int getViewMode() {
		// VideoGenresActivity.onBackPressed treats every value above 0 the same way.
		return prefs.getInt(KEY_VIEW_MODE, 0);
	}

	public void setViewMode(int mode) {
		putInt(KEY_VIEW_MODE, mode);
	}

	/** 0 off, 1 one, 2 all. */
	public int getRepeatMode() {
		return prefs.getInt(KEY_REPEAT_MODE, 0);
	}

	public void setRepeatMode(int mode) {
		putInt(KEY_REPEAT_MODE, mode);
	}

	public boolean isShuffle() {
		return prefs.getBoolean(KEY_SHUFFLE, false);
	}

	public void setShuffle(boolean shuffle) {
		putBoolean(KEY_SHUFFLE, shuffle);
	}

	/** 0 to 3, small to full width. */
	public int getFloatingSize() {
		// Defaults to 1 rather than 0 when never set.
		return prefs.getInt(KEY_FLOATING_SIZE, 1);
	}

	public void setFloatingSize(int size) {
		putInt(KEY_FLOATING_SIZE, size);
	}

	public boolean isSleepTimerEnabled() {
		return prefs.getBoolean(KEY_SLEEP_TIMER_ENABLED, false);
	}

	public void setSleepTimerEnabled(boolean enabled) {
		putBoolean(KEY_SLEEP_TIMER_ENABLED, enabled);
	}

	/** Sleep time left, in ms. */
	public int getSleepTimer() {
		// An int of milliseconds reaches about 24.8 days at most.
		return prefs.getInt(KEY_SLEEP_TIMER, 0);
	}

	public void setSleepTimer(int ms) {
		putInt(KEY_SLEEP_TIMER, ms);
	}

	/** The counter that orders the history. */
	public int getHistoryOrder() {
		// Stored as given; nothing in this class increments it.
		return prefs.getInt(KEY_HISTORY_ORDER, 0);
	}

	public void setHistoryOrder(int order) {
		putInt(KEY_HISTORY_ORDER, order);
	}

	/** 1: played videos are downloaded to the cache. */
	public int getCacheMode() {
		return prefs.getInt(KEY_CACHE_MODE, 0);
	}

	public int getHomeKeyMode() {
		return prefs.getInt(KEY_HOME_KEY_MODE, 0);
	}

	public void setHomePressed(boolean pressed) {
		putBoolean(KEY_HOME_PRESSED, pressed);
	}

	public int getShowMessages() {
		// Defaults to 1, unlike the other int modes here.
		return prefs.getInt(KEY_SHOW_MESSAGES, 1);
	}

	/** A purchase: nothing in the app sets it. */
	public boolean isAdFree() {
		return prefs.getBoolean(KEY_AD_FREE, false);
	}

	/** 1 at start, 2 on the Genres tab. */
	public int getAdShowMode() {
		return prefs.getInt(KEY_AD_SHOW_MODE, 0);
	}

	/** 0 StartApp, 1 Facebook. */
	public int getAdNetwork() {
		return prefs.getInt(KEY_AD_NETWORK, 0);
	}

	public String getFacebookPlacementId() {
		// Returns an empty string when unset, as getUserId does.
		return prefs.getString(KEY_FACEBOOK_PLACEMENT_ID, "");
	}

	public int getExitAdMode() {
		return prefs.getInt(KEY_EXIT_AD_MODE, 0);
	}

	public int getSearchAdCount() {
		return prefs.getInt(KEY_SEARCH_AD_COUNT, 0);
	}

	public int getAdShown() {
		return prefs.getInt(KEY_AD_SHOWN, 0);
	}

	public void setAdShown(int shown) {
		putInt(KEY_AD_SHOWN, shown);
	}

	public boolean isMusicOnly() {
		return prefs.getBoolean(KEY_MUSIC_ONLY, false);
	}

	public void setMusicOnly(boolean musicOnly) {
		putBoolean(KEY_MUSIC_ONLY, musicOnly);
	}

	public int getScreenOffMode() {
		return prefs.getInt(KEY_SCREEN_OFF_MODE, 0);
	}

	public boolean isOopsDialogDisabled() {
		return prefs.getBoolean(KEY_OOPS_DIALOG_DISABLED, false);
	}

	public void setOopsDialogDisabled(boolean disabled) {
		putBoolean(KEY_OOPS_DIALOG_DISABLED, disabled);
	}

	/** 0 relevance, 1 time. */
	public int getCommentOrder() {
		return prefs.getInt(KEY_COMMENT_ORDER, 0);
	}

	public int getPopupMode() {
		return prefs.getInt(KEY_POPUP_MODE, 0);
	}

	public int getNextPlaylistId() {
		return prefs.getInt(KEY_NEXT_PLAYLIST_ID, 0);
	}

	/**
	 * Stored as given; this class never advances it.
	 */
	public void setNextPlaylistId(int id) {
		putInt(KEY_NEXT_PLAYLIST_ID, id);
	}

	/** The data API key. */
	public String getUserId() {
		return prefs.getString(KEY_USER_ID, "");
	}

	/** The data server's address, ending in "/". */
	public String getServerUrl() {
		// When no address is stored, the default comes from R.string.server_url, resolved through
		// the Context kept from the constructor.
		return prefs.getString(KEY_SERVER_URL, context.getString(R.string.server_url));
	}
}
