/*
 * Shows the favorite videos in a vertical RecyclerView. They are loaded from VideoDao on a
 * BackgroundTask and passed to the adapter with the favorites tag. Tapping a row plays the
 * adapter's list from that position, and an ItemTouchHelper with SwipeDragCallback handles swiping
 * and dragging rows. A broadcast receiver registered on the activity reloads the list on the
 * bookmark-reload action. On download-success or file-removed it only redraws the rows. The
 * receiver is unregistered in onDestroy.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ProgressBar;

import com.player.tubevideo.R;
import com.player.tubevideo.object.VideoObject;

import java.util.ArrayList;

public class FavoriteFragment extends BaseFragment {

    /**
     * Holds the running load, so the next load can cancel it.
     */
    BackgroundTask loader;
    private VideoAdapter adapter;
    private RecyclerView recyclerView;
    private VideoDao repository;
    private ProgressBar progressBar;
    private ArrayList<VideoObject> videos;
    private ItemTouchHelper touchHelper;


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("action.it.reload.bookmark")) {
               loadBookmarks();
            } else if (action.equals("action.it.download.video.success")) {
                // notifyDataSetChanged redraws the rows with the items already held, without
                // querying the database again.
                adapter.notifyDataSetChanged();
            } else if (action.equals("action.it.remove.file.sus")) {

                adapter.notifyDataSetChanged();

            }
        }
    };
    @Override
    protected void setupViews(View view) {

        adapter = new VideoAdapter(activity);
        repository = new VideoDao(activity);
        videos = new ArrayList<VideoObject>();

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setOnItemClickListener(new VideoAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                // The adapter's current items are passed, so the position matches the list on
                // screen.
                AppUtils.playVideo(activity, adapter.getItems(), position);

            }
        });
        recyclerView.setAdapter(adapter);
        SwipeDragCallback callback = new SwipeDragCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        // The receiver is registered only after the adapter exists, because every action it
        // handles calls the adapter.
        registerReceivers();
        refresh();
    }
    public void refresh() {
        loadBookmarks();
    }
    @Override
    protected int getLayoutId() {
        return R.layout.recycleview_layout;
    }
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.it.reload.bookmark");
        filter.addAction("action.it.download.video.success");
        filter.addAction("action.it.remove.file.sus");
        getActivity().registerReceiver(receiver, filter);
    }
    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // caught and printed and onDestroy still finishes.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void loadBookmarks() {
        // Any earlier load is cancelled before a new one starts, so loader always refers to the
        // latest task.
        if (loader != null) {
            loader.cancel();
        }

        progressBar.setVisibility(View.VISIBLE);
        loader = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                // This only fills videos. The adapter and progress bar are updated in
                // onPostExecute.
                videos = repository.getFavorites();
            }
            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // Replaces the adapter's items with the loaded list and hides the progress bar
                // that loadBookmarks showed at the start.
                adapter.setItems(videos, VideoAdapter.TAG_FAVORITES);
                progressBar.setVisibility(View.GONE);
            }
        };
        loader.start();
    }
}
