/*
 * Keeps the user's playlists in a "playlists" table and their members in "playlist_videos", joined
 * to the "videos" rows that VideoDao manages. addVideo first has VideoDao store the video so that
 * the join in getVideos can find it, then links it and recomputes the playlist's count and image.
 * getPlaylists reads playlists back in insertion order, with each row id set as autoId.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.player.tubevideo.object.VideoObject;

import java.util.ArrayList;

/**
 * The user's playlists and their videos, in the database VideoDao uses.
 */
public class PlaylistStore {

	private AppDatabase database;
	private VideoDao videoDao;

	public PlaylistStore(Context context) {
		database = AppDatabase.get(context);
		videoDao = new VideoDao(context);
	}

	public boolean hasPlaylist() {
		// LIMIT 1 reads at most one row; any row means at least one playlist exists.
		Cursor cursor = database.getReadableDatabase().rawQuery("SELECT _id FROM playlists LIMIT 1", null);
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	public void addPlaylist(PlaylistEntity playlist) {
		ContentValues values = new ContentValues();
		values.put("playlist_id", playlist.getPlaylistId());
		values.put("name", playlist.getName());
		values.put("image", playlist.getImage());
		values.put("count", playlist.getCount());
		// _id is left to the database, and getPlaylists reads it back as the auto id.
		database.getWritableDatabase().insert("playlists", null, values);
	}

	public ArrayList<PlaylistEntity> getPlaylists() {
		ArrayList<PlaylistEntity> playlists = new ArrayList<PlaylistEntity>();
		// Ordering by _id gives the playlists in the order they were inserted.
		Cursor cursor = database.getReadableDatabase().rawQuery("SELECT * FROM playlists ORDER BY _id", null);
		while (cursor.moveToNext()) {
			PlaylistEntity playlist = new PlaylistEntity(cursor.getInt(cursor.getColumnIndex("playlist_id")),
					cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("image")),
					cursor.getInt(cursor.getColumnIndex("count")));
			playlist.setAutoId(cursor.getInt(cursor.getColumnIndex("_id")));
			playlists.add(playlist);
		}
		cursor.close();
		return playlists;
	}

	// in the order they were added
	public ArrayList<VideoObject> getVideos(int playlistId) {
		// This is an inner join, so a link whose video has no row in videos is dropped from the
		// result.
		return videoDao.query("SELECT v.* FROM playlist_videos p JOIN videos v ON v.video_id = p.video_id"
				+ " WHERE p.playlist_id = ? ORDER BY p._id", String.valueOf(playlistId));
	}

	// A video already in the playlist is not added twice. The playlist takes the new count and
	// the video's image.
	public void addVideo(int playlistId, VideoObject video) {
		// The video is stored first so that the join in getVideos has a row to match.
		videoDao.keep(video);
		ContentValues values = new ContentValues();
		values.put("playlist_id", playlistId);
		values.put("video_id", video.getVideoId());
		SQLiteDatabase db = database.getWritableDatabase();
		db.insertWithOnConflict("playlist_videos", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		// The count is recounted from the links after the insert rather than incremented, so an
		// ignored duplicate leaves it unchanged: three links plus a repeat still give 3. The image
		// is overwritten even then.
		db.execSQL("UPDATE playlists SET image = ?, count = (SELECT COUNT(*) FROM playlist_videos WHERE playlist_id = ?)"
				+ " WHERE playlist_id = ?", new Object[] { video.getThumbnailUrl(), playlistId, playlistId });
	}
}
