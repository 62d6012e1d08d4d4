/*
 * Opens the shared SQLite file through one helper per application context and creates three tables
 * on first use: videos keyed by video id, playlists, and playlist_videos, which links playlist ids
 * to video ids.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one database file that VideoDao and PlaylistStore share. A video row keeps its history
 * order (-1 when it was never played) and its favourite mark (0 when not a favourite, otherwise
 * the time it was marked).
 */
class AppDatabase extends SQLiteOpenHelper {

	private static AppDatabase instance;
	private Context context;

	// One per application (a test run starts a new application for each test).
	static synchronized AppDatabase get(Context context) {
		// A different application context replaces the cached helper; otherwise every caller gets
		// the same one.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new AppDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private AppDatabase(Context context) {
		super(context, "tubevideo.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// video_id is the primary key, so each video has one row no matter how many playlists hold
		// it.
		db.execSQL("CREATE TABLE videos (video_id TEXT PRIMARY KEY, title TEXT, thumbnail_url TEXT,"
				+ " channel_title TEXT, channel_thumbnail_url TEXT, view_count INTEGER, duration TEXT,"
				+ " published_at TEXT, local_path TEXT, local_status INTEGER,"
				+ " history_order INTEGER DEFAULT -1, favorite INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
				+ " name TEXT, image TEXT, count INTEGER)");
		// The UNIQUE pair keeps a video in a given playlist at most once; a second insert of the
		// same pair is rejected by the constraint.
		db.execSQL("CREATE TABLE playlist_videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
				+ " video_id TEXT, UNIQUE (playlist_id, video_id))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
