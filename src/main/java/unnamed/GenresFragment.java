/*
 * Shows genres in a grid, three columns on phones and four on tablets. They are loaded from
 * GenreRepository on a BackgroundTask. Tapping a cell starts PlaylistOfChannelActivity with two
 * extras taken from the tapped VideoInfoHolder. The loaded flag is set only at the end of
 * setupViews, so loadGenres does nothing if it is called before the views and repository exist.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.player.tubevideo.PlaylistOfChannelActivity;
import com.player.tubevideo.R;

import java.util.ArrayList;

public class GenresFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private ChannelAdapter adapter;
    BackgroundTask loader;
    private GenreRepository genreRepository;
    private ArrayList<VideoInfoHolder> genres;
    /**
     * Stays false until setupViews has created the adapter and repository. loadGenres checks it
     * before touching either.
     */
    private boolean loaded;


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

        }
    };


    @Override
    protected void setupViews(View view) {

        genreRepository = new GenreRepository(activity);
        adapter = new ChannelAdapter(activity);
        genres = new ArrayList<VideoInfoHolder>();

        recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);

        // The default is 3 columns, raised to 4 when AppUtils.isTablet reports a tablet.
        int column = 3;
        if(AppUtils.isTablet(activity)){
            column = 4;
        }
        GridLayoutManager layoutManager = new GridLayoutManager(activity, column );
        recyclerView.setLayoutManager(layoutManager);
        adapter.setOnItemClickListener(new ChannelAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                // The item is read from the adapter's current list, so the position refers to the
                // cell the user tapped.
                openChannel(adapter.getItems().get(position));
            }
        });
        recyclerView.setAdapter(adapter);
        registerReceivers();
        // Set before the first load. If it were set after, that first call to loadGenres would be
        // skipped.
        loaded = true;
        loadGenres();
    }

    protected void openChannel(VideoInfoHolder channel) {

        Intent openChannel = new Intent(getActivity(), PlaylistOfChannelActivity.class);
        openChannel.putExtra("channelId", channel.getThumbnail());
        openChannel.putExtra("channelName", channel.getId());
        getActivity().startActivity(openChannel);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_genres;
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        getActivity().registerReceiver(receiver, filter);
    }
    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // caught and printed before super.onDestroy runs.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void loadGenres() {
        if(loaded) {
            if (loader != null) {
                // Any earlier load is cancelled before the new task replaces it in loader.
                loader.cancel();
            }

            // genres is reset here and filled in doInBackground. The adapter keeps showing its old
            // items until onPostExecute calls setItems.
            genres = new ArrayList<VideoInfoHolder>();
            loader = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    genres = genreRepository.getGenres();
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    adapter.setItems(genres);
                }
            };
            loader.start();
        }
    }
}
