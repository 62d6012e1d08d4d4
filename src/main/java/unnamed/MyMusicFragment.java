/*
 * Lists the user's playlists from PlaylistStore in a ListView and opens VideoByPlaylistIdActivity
 * for the tapped playlist. On setup it first makes sure at least one playlist exists, creating "My
 * playlist" with the next id from AppPreferences. It then registers a receiver and loads the list
 * on a BackgroundTask. Of the five actions registered, only the my-playlist refresh action leads
 * to a reload. The other branches are empty.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.player.tubevideo.R;
import com.player.tubevideo.VideoByPlaylistIdActivity;

import java.util.ArrayList;

public class MyMusicFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private PlaylistAdapter2 playlistAdapter;
    private ListView listView;
    private PlaylistStore playlistStore;
    private AppPreferences settings;
    private ArrayList<PlaylistEntity> playlists;
    /**
     * Set at the end of setupViews. refresh checks it, so a call that comes before the views exist
     * does nothing.
     */
    private boolean loaded;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals("action.it.refresh.history")){
            } else if (action.equals("action.it.refesh.my.playlist")) {
                refresh();
            }else if (action.equals("action.it.reload.bookmark")) {
            } else if (action.equals("action.it.download.video.success")) {
            } else if (action.equals("action.it.remove.file.sus")) {
            }
        }
    };


    @Override
    protected void setupViews(View view) {

        playlistStore = new PlaylistStore(activity);
        settings = new AppPreferences(activity);
        // This runs after playlistStore and settings are created and before the first load, so
        // that load already finds at least one playlist.
        ensureDefaultPlaylist();
        playlists = new ArrayList<PlaylistEntity>();
        playlistAdapter = new PlaylistAdapter2(activity);

        listView = (ListView) view.findViewById(R.id.listview2);
        listView.setAdapter(playlistAdapter);
        listView.setOnItemClickListener(this);
        registerReceivers();
        loaded = true;
        refresh();
    }

    private void ensureDefaultPlaylist() {
        if ( !playlistStore.hasPlaylist()) {
            // Uses the next id, stores the playlist, then advances the counter. With a next id of
            // 7, the playlist gets 7 and the stored counter becomes 8.
            PlaylistEntity playlist = new PlaylistEntity(settings.getNextPlaylistId(), "My playlist", "", 0);
            playlistStore.addPlaylist(playlist);
            settings.setNextPlaylistId(settings.getNextPlaylistId() + 1);
        }
    }
    public void refresh() {
        if(loaded) {
            // The list is emptied on screen before the load starts. updateListViewHeight runs
            // after each setItems call, here and in onPostExecute.
            playlists = new ArrayList<PlaylistEntity>();
            playlistAdapter.setItems(playlists);
            AppUtils.updateListViewHeight(listView);
            // The task is not kept in a field, unlike in the other list fragments, so a second
            // refresh does not cancel the first.
            BackgroundTask task = new BackgroundTask(activity) {
                @Override  protected void doInBackground() {
                    playlists = playlistStore.getPlaylists();
                }
                @Override protected void onPostExecute() {
                    super.onPostExecute();
                    playlistAdapter.setItems(playlists);
                    AppUtils.updateListViewHeight(listView);
                }
            };
            task.start();
        }

    }


    @Override
    protected int getLayoutId() {
        return R.layout.layout_my_music;
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.it.refresh.history");
        filter.addAction("action.it.refesh.my.playlist");
        filter.addAction("action.it.reload.bookmark");
        filter.addAction("action.it.download.video.success");
        filter.addAction("action.it.remove.file.sus");
        getActivity().registerReceiver(receiver, filter);
    }
    @Override
    public void onDestroy() {
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The switch is on the list's id, so only clicks from listview2 open a playlist.
        switch (parent.getId()){
            case R.id.listview2 :
                openPlaylist(position);
                break;

        }
    }

    private void openPlaylist(int position) {

        // The id and name are read from the adapter's items at the clicked position, so the
        // playlist opened is the row that was tapped.
        int playlistId = playlistAdapter.getItems().get(position).getPlaylistId();
        String playlistName = playlistAdapter.getItems().get(position).getName();

        Intent openList = new Intent(activity, VideoByPlaylistIdActivity.class);
        openList.putExtra("playlistId", playlistId);
        openList.putExtra("playlistName", playlistName);
        startActivity(openList);
    }
}
