/*
 * Shows one list of videos and extends it as the user scrolls. onCreate wires the toolbar, the
 * adapter and a scroll listener, then loadVideos fetches the first page through fetchVideos. When
 * the list nears its end, the listener appends a null loading row and loadMoreVideos fetches the
 * next page through fetchMoreVideos. The loadingMore flag is the shared state that keeps scroll
 * requests to one at a time and stops them after an empty page. Subclasses change the source by
 * overriding the two fetch hooks; a receiver for sleep-timer and close broadcasts lives from
 * onCreate to onDestroy.
 */
package com.player.tubevideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.player.tubevideo.object.VideoObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.GenreRepository;
import unnamed.SleepTimerDialogFragment;
import unnamed.UserHelper;
import unnamed.VideoAdapter;

/**
 * The videos of a server playlist (extras "playlistId", "playlistName"), loaded off the main
 * thread and paged as the list is scrolled. A tap plays the list from the tapped video.
 */
public class VideoGenresActivity extends AppCompatActivity {

    Context context;
    AppPreferences prefs;
    /**
     * The most recent task, either the first page or a next page; onDestroy cancels whichever one
     * this holds.
     */
    BackgroundTask loadTask;
    private VideoAdapter adapter;
    private GenreRepository database;
    private ArrayList<VideoObject> videos;
    private ProgressBar progressBar;
    /**
     * True while a page is being fetched, before the first page has been shown, and after a page
     * came back empty; the scroll listener asks for nothing while it is true.
     */
    private boolean loadingMore;
    /**
     * Rows from the end at which the next page is asked for: with 20 rows and row 15 the last
     * visible, 20 <= 15 + 5 starts a request.
     */
    private int threshold = 5;
    /**
     * Set by onPause and cleared by onResume; the receiver reads it before showing the sleep
     * dialog.
     */
    public boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        context = this;
        setTitle(getIntent().getStringExtra("playlistName"));

        prefs = new AppPreferences(context);
        database = new GenreRepository(context);
        adapter = new VideoAdapter(context);
        videos = new ArrayList<>();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The next page is asked for once the last visible row is within threshold rows
                // of the end; a null row shows the loading until it arrives.
                if (!loadingMore && layoutManager.getItemCount() <= layoutManager.findLastVisibleItemPosition() + threshold) {
                    videos.add(null);
                    adapter.notifyItemInserted(videos.size() - 1);
                    loadingMore = true;
                    loadMoreVideos();
                }
            }
        });
        adapter.setOnItemClickListener(new VideoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AppUtils.playVideo(context, adapter.getItems(), position);
            }
        });
        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The receiver is registered before the first load starts, and onDestroy unregisters it.
        registerActionReceiver();
        loadVideos();
    }

    /**
     * Shows the progress bar and replaces any earlier task; on completion it hands the fetched
     * list to the adapter and turns paging back on.
     */
    private void loadVideos() {
        if (loadTask != null)
            loadTask.cancel();

        progressBar.setVisibility(View.VISIBLE);
        // The scroll listener stays off until the first page is shown.
        loadingMore = true;
        loadTask = new BackgroundTask(VideoGenresActivity.this) {
            @Override
            protected void doInBackground() {
                // The hook's result replaces the videos field, so the null rows and pages added
                // later go onto this list.
                videos = fetchVideos();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                adapter.setVideos(videos);
                loadingMore = false;
            }
        };
        loadTask.start();
    }

    /**
     * Called only from the scroll listener after the null row was appended and loadingMore set, so
     * the removal in onPostExecute finds that row last.
     */
    private void loadMoreVideos() {
        loadTask = new BackgroundTask(VideoGenresActivity.this) {
            ArrayList<VideoObject> moreVideos = new ArrayList<>();

            @Override
            protected void doInBackground() {
                moreVideos = fetchMoreVideos();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // The null loading row is the last item.
                videos.remove(videos.size() - 1);
                // The size after removal is the index the null row had: with 21 items and the null
                // last, removal leaves 20, and row 20 is reported gone.
                adapter.notifyItemRemoved(videos.size());
                // An empty page still removes the loading row but leaves the flag true, which ends
                // all further requests; a non-empty page turns the scroll listener back on.
                adapter.addVideos(moreVideos);
                // After the last page nothing more is asked for.
                loadingMore = moreVideos.isEmpty();
            }
        };
        loadTask.start();
    }

    /**
     * Default first-page source: GenreRepository, given the String extra playlistId and the
     * current user id. It runs inside doInBackground, and VideoByPlaylistIdActivity overrides it.
     */
    protected ArrayList<VideoObject> fetchVideos() {
        return database.getPlaylistVideos(getIntent().getStringExtra("playlistId"), UserHelper.getCurrentUserId(context));
    }

    /**
     * Default next-page source; it is passed only the user id, with no playlist or offset, so
     * GenreRepository decides which page comes next.
     */
    protected ArrayList<VideoObject> fetchMoreVideos() {
        return database.getMoreVideos(UserHelper.getCurrentUserId(context));
    }

    @Override
    public void onBackPressed() {
        // While the player is shown in full, back hands it back to the floating window instead.
        if (prefs.getViewMode() > 0) {
            Intent intent = new Intent("action.it.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", prefs.getViewMode());
            sendBroadcast(intent);
        } else
            finish();
    }

    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.it.timer.showdialog.sleep");
        intentFilter.addAction("action.it.notification.close");
        // From TIRAMISU on, the receiver is registered as not exported, so broadcasts with these
        // actions from other apps don't reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, intentFilter);
        }
    }

    /**
     * The sleep action shows SleepTimerDialogFragment under tag "datetimes" unless the activity is
     * paused; the close action finishes the activity.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.it.timer.showdialog.sleep".equals(action)) {
                // A fragment dialog can't be shown after the state is saved.
                if (!paused) {
                    new SleepTimerDialogFragment().show(getSupportFragmentManager(), "datetimes");
                }
            } else if ("action.it.notification.close".equals(action)) {
                finish();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; the pending load task is cancelled too before
        // the activity goes away.
        unregisterReceiver(actionReceiver);
        if (loadTask != null)
            loadTask.cancel();
        super.onDestroy();
    }
}
