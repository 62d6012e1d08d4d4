/*
 * Static helpers the players call to put a video into a playlist or into the favourites. Both
 * write through the stores, PlaylistStore or VideoDao, and then send a broadcast so that screens
 * showing those lists can reload.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.player.tubevideo.object.VideoObject;

import java.util.ArrayList;

/**
 * The players' "Add to Playlist" and "Add to Favorite" actions.
 */
public class VideoActionHelper {

	// Lists the user's playlists in a dialog; the video joins the one tapped. Called from the
	// services, so the dialog takes an overlay window type.
	public static void addToPlaylist(final Context context, final VideoObject video) {
		final PlaylistStore store = new PlaylistStore(context);
		// Playlists are read on the calling thread before the dialog opens. names[i] lines up with
		// playlists index i, which the click handler relies on.
		final ArrayList<PlaylistEntity> playlists = store.getPlaylists();
		String[] names = new String[playlists.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = playlists.get(i).getName();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle("Add to Playlist");
		builder.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the tapped name, so it picks the playlist at the same
				// index.
				store.addVideo(playlists.get(which).getPlaylistId(), video);
				context.sendBroadcast(new Intent("action.it.refesh.my.playlist"));
			}
		});
		builder.setNegativeButton("Cancel", null);
		AlertDialog dialog = builder.create();
		// From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases take
		// TYPE_PHONE. Either way the overlay permission is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
		}
		dialog.show();
	}

	public static void addToFavorite(Context context, VideoObject video) {
		// The video is stored if absent and then marked before the broadcast, so a screen that
		// reloads finds it.
		new VideoDao(context).addFavorite(video);
		context.sendBroadcast(new Intent("action.it.reload.bookmark"));
	}
}
