/*
 * Reads and writes the "videos" table of the database from AppDatabase, with one row per video
 * holding its details, a history_order and a favorite mark. History is the rows whose
 * history_order is 0 or more, and favourites are the rows whose favorite is above 0. Removal from
 * either list only resets that one column, so the row stays for the other list and for playlists.
 * All detail writes go through values, which leaves out both marks, and query is the single place
 * where rows become VideoObjects.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.player.tubevideo.object.VideoObject;

import java.util.ArrayList;

/**
 * Stored videos: history, favourites and the cached file. insert and update write the history
 * order but never the favourite mark, so a player's update keeps a favourite.
 */
public class VideoDao {

	private AppDatabase database;

	public VideoDao(Context context) {
		database = AppDatabase.get(context);
	}

	public boolean exists(String videoId) {
		Cursor cursor = database.getReadableDatabase().rawQuery(
				"SELECT video_id FROM videos WHERE video_id = ?", new String[] { videoId });
		// Any row counts; only its existence is checked.
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	// null when the video is not stored
	public VideoObject getVideo(String videoId) {
		ArrayList<VideoObject> videos = query("SELECT * FROM videos WHERE video_id = ?", videoId);
		return videos.isEmpty() ? null : videos.get(0);
	}

	public void insert(VideoObject video) {
		ContentValues values = values(video);
		// history_order is added here rather than in values, so keep can store a row without it.
		values.put("history_order", video.getHistoryOrder());
		database.getWritableDatabase().insert("videos", null, values);
	}

	public void update(VideoObject video) {
		ContentValues values = values(video);
		values.put("history_order", video.getHistoryOrder());
		// Rows are matched by video_id; for a video not yet stored, no row matches and nothing is
		// written.
		database.getWritableDatabase().update("videos", values, "video_id = ?",
				new String[] { video.getVideoId() });
	}

	// Stores the video when absent (out of history) and marks it a favourite.
	public void addFavorite(VideoObject video) {
		keep(video);
		ContentValues values = new ContentValues();
		// The mark is the time in milliseconds, so it is always above 0 and ordering by it
		// descending puts the newest favourite first.
		values.put("favorite", System.currentTimeMillis());
		database.getWritableDatabase().update("videos", values, "video_id = ?",
				new String[] { video.getVideoId() });
	}

	public void removeFavorite(String videoId) {
		ContentValues values = new ContentValues();
		// 0 fails the favorite > 0 test, so the video drops out of getFavorites but keeps its row.
		values.put("favorite", 0);
		database.getWritableDatabase().update("videos", values, "video_id = ?", new String[] { videoId });
	}

	public void removeFromHistory(String videoId) {
		ContentValues values = new ContentValues();
		// -1 fails the history_order >= 0 test, so the video drops out of getHistory but keeps its
		// row, its favourite mark and its playlist links.
		values.put("history_order", -1);
		database.getWritableDatabase().update("videos", values, "video_id = ?", new String[] { videoId });
	}

	// newest favourite first
	public ArrayList<VideoObject> getFavorites() {
		return query("SELECT * FROM videos WHERE favorite > 0 ORDER BY favorite DESC");
	}

	// newest history order first
	public ArrayList<VideoObject> getHistory() {
		return query("SELECT * FROM videos WHERE history_order >= 0 ORDER BY history_order DESC");
	}

	// Inserts the video without history order or favourite mark unless it is stored already.
	void keep(VideoObject video) {
		// An existing row is left as it is, so details stored earlier are not overwritten.
		database.getWritableDatabase().insertWithOnConflict("videos", null, values(video),
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Each SQL string must select every column read below, as the v.* in PlaylistStore does, and
	 * args bind in order to the ? marks. The favorite column is not read back.
	 */
	ArrayList<VideoObject> query(String sql, String... args) {
		ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
		Cursor cursor = database.getReadableDatabase().rawQuery(sql, args);
		while (cursor.moveToNext()) {
			VideoObject video = new VideoObject();
			video.setVideoId(cursor.getString(cursor.getColumnIndex("video_id")));
			video.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			video.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
			video.setChannelTitle(cursor.getString(cursor.getColumnIndex("channel_title")));
			video.setChannelThumbnailUrl(cursor.getString(cursor.getColumnIndex("channel_thumbnail_url")));
			video.setViewCount(cursor.getLong(cursor.getColumnIndex("view_count")));
			video.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
			video.setPublishedAt(cursor.getString(cursor.getColumnIndex("published_at")));
			video.setLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));
			video.setLocalStatus(cursor.getInt(cursor.getColumnIndex("local_status")));
			video.setHistoryOrder(cursor.getInt(cursor.getColumnIndex("history_order")));
			videos.add(video);
		}
		cursor.close();
		return videos;
	}

	private ContentValues values(VideoObject video) {
		// Shared by insert, update and keep; history_order and favorite are left for the callers
		// to add.
		ContentValues values = new ContentValues();
		values.put("video_id", video.getVideoId());
		values.put("title", video.getTitle());
		values.put("thumbnail_url", video.getThumbnailUrl());
		values.put("channel_title", video.getChannelTitle());
		values.put("channel_thumbnail_url", video.getChannelThumbnailUrl());
		values.put("view_count", video.getViewCount());
		values.put("duration", video.getDuration());
		values.put("published_at", video.getPublishedAt());
		values.put("local_path", video.getLocalPath());
		values.put("local_status", video.getLocalStatus());
		return values;
	}
}
