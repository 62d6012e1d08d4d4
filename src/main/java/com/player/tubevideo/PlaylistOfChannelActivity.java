/*
 * Lists the playlists of one channel, named by the launch intent, in a RecyclerView. A background
 * task loads a first batch, and further pages load when scrolling nears the end of the list.
 * Tapping a playlist opens VideoGenresActivity with its id and name. A broadcast receiver,
 * registered once and kept until onDestroy, handles app actions: status bar color, the sleep timer
 * dialog, fullscreen, a delayed view refresh, orientation lock and closing. A HardwareReceiver
 * reports home key presses. The paused flag follows the lifecycle and holds back the sleep dialog
 * while the screen is not resumed.
 */
package com.player.tubevideo;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.player.tubevideo.utils.HardwareReceiver;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.BackgroundTask;
import android.support.v4.content.ContextCompat;
import unnamed.GenreRepository;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistItem;
import unnamed.SleepTimerDialogFragment;
import unnamed.UserHelper;
import unnamed.VideoInfoHolder;

public class PlaylistOfChannelActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener {

    Context context;
    AppPreferences prefs;
    HardwareReceiver hardwareReceiver;
    BackgroundTask loadTask;
    private VideoInfoHolder channelInfo;
    private PlaylistAdapter adapter;
    private GenreRepository database;
    private ArrayList<PlaylistItem> playlists;

    private ProgressBar progressBar;
    /**
     * True while a next-page task runs and its null row sits at the end of playlists; the scroll
     * listener starts no new page meanwhile.
     */
    private boolean loading;
    private int totalItems;
    private int lastVisibleItem;
    /**
     * Number of rows from the end at which the next page is requested.
     */
    private int threshold = 5;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_of_playlistid_activity);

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
        loadChannelInfo();
        // loadChannelInfo keeps the channel name in id and the channel id in thumbnail, so the
        // title is the name, set only when the extra was present.
        if (channelInfo.getId() != null)
            setTitle(channelInfo.getId());

        prefs = new AppPreferences(context);
        database = new GenreRepository(context);
        adapter = new PlaylistAdapter(context);
        playlists = new ArrayList<>();
        initHardwareReceiver();

        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItems = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // Example: with 30 items and last visible position 25, 30 <= 25 + 5 holds and a
                // page is requested; at position 24 it is not.
                if (!loading && totalItems <= (lastVisibleItem + threshold)) {
                    loadMorePlaylists();
                }

            }
        });

        adapter.setOnItemClickListener(new PlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The position indexes the adapter's own item list.
                PlaylistItem playlistItem = adapter.getItems().get(position);
                openPlaylist(playlistItem);

            }
        });

        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        registerActionReceiver();
        // Runs last because loadPlaylists uses progressBar, adapter and channelInfo, all set
        // above.
        loadPlaylists();

    }

    private void initHardwareReceiver() {
        // The null check keeps a second call from registering again; onDestroy unregisters the
        // receiver and nulls the field.
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setStatusBarColor(boolean darkStatusBar) {
        // Both branches set the same window flags and differ only in the status bar color: black
        // when dark is requested, the primary dark color otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (darkStatusBar) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
            } else {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }

        }
    }

    private VideoInfoHolder loadChannelInfo() {
        channelInfo = new VideoInfoHolder();

        Bundle parameters = getIntent().getExtras();
        if (parameters != null) {

            String channelId = parameters.getString("channelId");
            String channelName = parameters.getString("channelName");

            // The channel id goes into thumbnail and the name into id; loadPlaylists later reads
            // getThumbnail() as the channel id.
            channelInfo.setThumbnail(channelId);
            channelInfo.setId(channelName);
        }
        return channelInfo;
    }

    protected void openPlaylist(PlaylistItem item) {
        Intent intent = new Intent(this, VideoGenresActivity.class);
        intent.putExtra("playlistId", item.getPlaylistId());
        intent.putExtra("playlistName", item.getDisplayName());

        startActivity(intent);
    }

    private void loadPlaylists() {
        // Any earlier task is cancelled before a new one replaces it in loadTask.
        if (loadTask != null)
            loadTask.cancel();

        progressBar.setVisibility(View.VISIBLE);
        // Starts from an empty list and clears loading so scrolling can page again after this
        // reload.
        playlists = new ArrayList<>();
        loading = false;

        loadTask = new BackgroundTask(PlaylistOfChannelActivity.this) {
            @Override
            protected void doInBackground() {
                playlists = database.getChannelPlaylists(channelInfo.getThumbnail(), UserHelper.getCurrentUserId(context));
                // Stops after the first fetch if it returned exactly 20 items or already covers
                // all results. Otherwise pulls at most 10 more pages until there are at least 20.
                // For example, a first page of 5 and pages of 5 take three more fetches to reach
                // 20. A page of 10 after 15 items gives 25, since only the count before each fetch
                // is checked.
                if (playlists.size() == 20 || playlists.size() >= database.getTotalResults()) {
                    return;
                }
                for (int i = 0; i < 10; i++) {
                    if (playlists.size() >= 20) {
                        break;
                    }
                    ArrayList<PlaylistItem> morePlaylists = database.loadNextPage(UserHelper.getCurrentUserId(context));
                    playlists.addAll(morePlaylists);
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                adapter.setItems(playlists);
            }
        };
        loadTask.start();
    }

    private void loadMorePlaylists() {
        if (database == null) {
            return;
        }
        long totalResults = database.getTotalResults();
        // Pages only when more results exist than are shown and at least 20 are shown. For
        // example, a total of 50 with 40 shown loads; 40 of 40, or 12 shown, does not.
        if (totalResults <= adapter.getItemCount() || 20 > adapter.getItemCount()) {
            return;
        }
        if (loadTask != null)
            loadTask.cancel();

        // A null entry is appended and announced at the last index. onPostExecute removes it, and
        // after the removal size() equals that old index, so the removal is announced at the same
        // position before the new items are added.
        playlists.add(null);
        adapter.notifyItemInserted(playlists.size() - 1);
        loading = true;

        loadTask = new BackgroundTask(PlaylistOfChannelActivity.this) {
            // Starts empty until doInBackground replaces it with the fetched page.
            ArrayList<PlaylistItem> moreItems = new ArrayList<PlaylistItem>();

            @Override
            protected void doInBackground() {
                moreItems = database.loadNextPage(UserHelper.getCurrentUserId(context));

            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loading = false;
                playlists.remove(playlists.size() - 1);

                adapter.notifyItemRemoved(playlists.size());
                adapter.addItems(moreItems);
            }
        };
        loadTask.start();
    }

    @Override
    public void onBackPressed() {
        // A positive view mode broadcasts a request to show the floating view with that mode and
        // leaves the activity open; zero or less closes it.
        if (prefs.getViewMode() > 0) {
            Intent intent = new Intent("action.it.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", prefs.getViewMode());
            sendBroadcast(intent);
        } else
            finish();
    }

    /**
     * registerActionReceiver runs from both onCreate and onResume; this flag lets only the first
     * call register.
     */
    private boolean receiverRegistered = false;

    private void registerActionReceiver() {
        // the same receiver registered twice would get every broadcast twice
        if (receiverRegistered) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.it.change.statusbar.color");
        intentFilter.addAction("action.it.timer.showdialog.sleep");
        intentFilter.addAction("action.it.is.screen");
        intentFilter.addAction("action.it.change.view");
        intentFilter.addAction("action.it.INTENT_LOCK_SCREEN");
        intentFilter.addAction("action.it.notification.close");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, intentFilter);
        }
        receiverRegistered = true;
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("action.it.change.statusbar.color".equals(action)) {

                setStatusBarColor(prefs.isDarkStatusBar());

            } else if ("action.it.timer.showdialog.sleep".equals(action)) {
                showSleepDialog();
            } else if ("action.it.is.screen".equals(action)) {
                // A missing extra means false. The landscape check in applyFullscreen decides
                // whether the flag takes effect.
                fullscreen = intent.getBooleanExtra("isScreen", false);
                applyFullscreen();
            } else if ("action.it.change.view".equals(action)) {
                boolean change = intent.getBooleanExtra("change", false);

                if (change) {
                    // Two seconds later, delayThenRefresh sends this same action with
                    // change=false; this receiver gets it too, but false schedules nothing, so
                    // there is no loop.
                    delayThenRefresh(2000);
                }
            } else if ("action.it.INTENT_LOCK_SCREEN".equals(action)) {

                // Each lock-screen broadcast toggles between locking the current orientation and
                // following the sensor again.
                if (!locked) {
                    lockOrientation();
                } else
                    unlockOrientation();

            } else if ("action.it.notification.close".equals(action)) {
                finish();
            }

        }
    };

    @Override
    public void onDestroy() {

        // Unregisters the action receiver and the hardware receiver before the superclass
        // teardown.
        unregisterReceiver(actionReceiver);

        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }

        super.onDestroy();
    }

    private void showSleepDialog() {
        // The sleep dialog is shown only between onResume and onPause; broadcasts received while
        // paused or stopped are ignored.
        if (!paused) {
            final SleepTimerDialogFragment dialog = new SleepTimerDialogFragment();
            dialog.show(getSupportFragmentManager(), "datetimes");
        }
    }

    //theo doi trang thai khi resume va pause
    public boolean paused = false;

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

        // Safe to call on every resume, because the registered flag stops a second registration.
        registerActionReceiver();

    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }

    private boolean fullscreen = false;
    private boolean locked = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyFullscreen();
    }

    private void applyFullscreen() {
        // Fullscreen applies only in landscape; in portrait the flag is cleared even when
        // fullscreen is requested. onConfigurationChanged calls this again after each rotation.
        if (fullscreen) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void lockOrientation() {
        if (!locked) {
            int currentOrientation = getResources().getConfiguration().orientation;
            // Combines display rotation with the configuration orientation to pick the exact fixed
            // orientation. For example, rotation 270 in landscape gives REVERSE_LANDSCAPE, and
            // rotation 0 in portrait gives PORTRAIT.
            int rotation = getWindowManager().getDefaultDisplay().getOrientation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }

            // Set even when no branch matched, so the next lock broadcast calls unlockOrientation.
            locked = true;
        }
    }

    private void unlockOrientation() {
        // SENSOR lets the sensor choose the orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        locked = false;
    }

    private void delayThenRefresh(final int duration) {

        new BackgroundTask(PlaylistOfChannelActivity.this) {
            @Override
            protected void doInBackground() {

                try {
                    // The wait happens in doInBackground; only onPostExecute sends the follow-up
                    // broadcast.
                    Thread.sleep(duration);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                Intent intent = new Intent("action.it.change.view");
                intent.putExtra("change", false);
                sendBroadcast(intent);
            }
        }.start();
    }

    @Override
    public void onHomeLongPressed() {

    }

    @Override
    public void onHomePressed() {
        // Closes the screen on the home key only when the preference value is positive.
        if (prefs.getHomeKeyMode() > 0) {
            finish();
        }
    }
}
