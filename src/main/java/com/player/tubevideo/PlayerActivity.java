/*
 * Plays a list of videos, passed in the launch intent, in an embedded YouTube player, with a
 * two-page tab pager below it for the play queue and for related videos. onCreate reads the list
 * and starting index, builds the tabs and starts player initialization. Once the player is ready,
 * onInitializationSuccess fills the queue page and loads the current video. Each playVideo call
 * also records the video in the history database under a rising order number kept in preferences,
 * then broadcasts a history refresh. Broadcasts from list screens either replace the queue or pick
 * a queue position, and fullscreen follows the player button, device orientation and the back key.
 */
package com.player.tubevideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.player.tubevideo.object.VideoObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.BaseFragment;
import unnamed.BookmarkFragment;
import unnamed.FragmentTabsAdapter;
import unnamed.RelatedVideoFragment;
import unnamed.UserHelper;
import unnamed.VideoDao;

public class PlayerActivity extends YouTubeFailureRecoveryActivity implements YouTubePlayer.OnFullscreenListener {

    Context context;

    ViewPager viewPager;
    FragmentTabsAdapter pagerAdapter;
    PagerSlidingTabStrip tabStrip;
    BookmarkFragment playingFragment;
    RelatedVideoFragment relatedFragment;

    List<BaseFragment> fragments;

    private VideoDao historyDatabase;

    private ArrayList<VideoObject> videoList;
    private AppPreferences preferences;
    private VideoObject currentVideo;
    private YouTubePlayer youTubePlayer;
    private YouTubePlayerFragment playerFragment;
    private StateListener stateListener;
    private PlaybackListener playbackListener;

    /**
     * Stays -1 until loadVideoList reads an index; the action receiver overwrites it later.
     */
    private int videoPosition = -1;

    /**
     * Indexed like the fragments list: title 0 labels the playing page, title 1 the related page.
     */
    private String tabTitles[] = {"PLAYING", "RELATED"};

    /**
     * Mirrors the last value applied by setFullscreen while a player existed; onBackPressed reads
     * it to decide between leaving fullscreen and closing.
     */
    public boolean fullscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);

        context = this;
        preferences = new AppPreferences(context);

        videoList = new ArrayList<>();
        historyDatabase = new VideoDao(PlayerActivity.this);

        // loadVideoList also sets currentVideo and videoPosition, and it must run before
        // initPlayer because onInitializationSuccess reads both videoList and currentVideo.
        videoList = loadVideoList();

        setupTabs();
        initPlayer();

        registerActionReceiver();
    }

    private void setupTabs() {
        fragments = new ArrayList<>();
        playingFragment = new BookmarkFragment();
        relatedFragment = new RelatedVideoFragment();

        fragments.add(playingFragment);
        fragments.add(relatedFragment);

        viewPager = (ViewPager) findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab);

        pagerAdapter = new FragmentTabsAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // The limit equals the fragment count (2), so the pager keeps both pages retained even
        // while off screen; the player callbacks can then update either page.
        viewPager.setOffscreenPageLimit(fragments.size());

        tabStrip.setViewPager(viewPager);
        tabStrip.setShouldExpand(true);
        tabStrip.setIndicatorHeight(7);
        tabStrip.setUnderlineHeight(1);
        tabStrip.setUnderlineColor(Color.GRAY);
        tabStrip.setTextColor(Color.WHITE);
        tabStrip.setDividerColor(Color.WHITE);
        tabStrip.setIndicatorColor(Color.WHITE);
        tabStrip.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    private ArrayList<VideoObject> loadVideoList() {

        Bundle parameters = getIntent().getExtras();

        if (parameters != null) {

            if (parameters != null && parameters.containsKey("videoLists")) {

                // With a list but no position extra, playback starts at index 0. Without any list
                // extra, videoList stays the empty list from onCreate and currentVideo stays null,
                // so the later playVideo call does nothing.
                videoList = parameters.getParcelableArrayList("videoLists");

                if(parameters != null && parameters.containsKey("videoPosition"))
                    videoPosition = parameters.getInt("videoPosition");
                else videoPosition = 0;

                currentVideo = videoList.get(videoPosition);

            }

        }

        return videoList;

    }

    private void initPlayer() {

        playerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_player_fragment);
        try {
            // Initialization finishes later, through onInitializationSuccess or the base class's
            // failure path. Until then youTubePlayer is null, so playVideo and setFullscreen
            // change nothing. Any exception thrown here is printed and not rethrown.
            playerFragment.initialize(UserHelper.getCurrentUserId(this), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stateListener = new StateListener();
        playbackListener = new PlaybackListener();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        youTubePlayer = player;

        youTubePlayer.addFullscreenControlFlag(8);
        // The player's fullscreen button now reaches onFullscreen, so the window flags change
        // together with the player.
        youTubePlayer.setOnFullscreenListener(this);
        youTubePlayer.setPlayerStateChangeListener(stateListener);
        youTubePlayer.setPlaybackEventListener(playbackListener);
        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

        // A restored player is kept and configured, but goes on with its own video: none is
        // started here.
        if (!wasRestored) {
            updatePlayingList(videoList);
            playVideo(currentVideo);

        }
    }

    private void updatePlayingList(ArrayList<VideoObject> listObjects) {
        // An empty list leaves the playing page with whatever videos it already showed.
        if (listObjects.size() > 0 && playingFragment != null) {
            playingFragment.setVideos(listObjects);
        }
    }

    private void updateRelatedList(VideoObject currentVideo) {
        if (relatedFragment != null && currentVideo != null) {
            relatedFragment.setCurrentVideo(currentVideo);
        }
    }


    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return playerFragment;
    }

    /**
     * Order of steps: remember the video, load it in the player, write history, then switch to the
     * playing page and show it there. If the player is not ready or the video is null, none of
     * these happen.
     */
    public void playVideo(VideoObject currentVideo) {
        if (youTubePlayer != null && currentVideo != null) {
            this.currentVideo = currentVideo;
            youTubePlayer.loadVideo(currentVideo.getVideoId());
            // Runs on every call, including the replay from onVideoEnded, so each play consumes a
            // new history order number.
            addToHistory(currentVideo);

            viewPager.setCurrentItem(0);
            playingFragment.showVideo(currentVideo);
        }
    }

    public void resetPlayback() {

    }

    @Override
    public void onFullscreen(boolean fullscreen) {
        setFullscreen(fullscreen);
    }

    /**
     * Each branch adds one window flag of the pair FULLSCREEN / FORCE_NOT_FULLSCREEN and clears
     * the other, so only one of them is set at a time. Without a player, neither the field nor the
     * window changes.
     */
    private void setFullscreen(boolean fullscreen) {
        if (youTubePlayer != null) {
            this.fullscreen = fullscreen;
            youTubePlayer.setFullscreen(fullscreen);

            if (fullscreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Landscape enters fullscreen; any other orientation value, portrait or undefined, leaves
        // it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreen(true);
        } else {
            setFullscreen(false);
        }

    }

    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.it.item.listview.clicked");
        intentFilter.addAction("action.it.play.this.position");

        // From API 33, registration takes an export flag; RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, intentFilter);
        }
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equals("action.it.item.listview.clicked")) {
                ArrayList<VideoObject> receivedList = intent.getParcelableArrayListExtra("videoLists");
                int receivedPosition = intent.getIntExtra("videoPosition", 0);

                // Drops broadcasts without a list or with a position outside 0..size-1; for
                // example, a list of 3 with position 3 is ignored and the current queue is kept.
                if (receivedList == null || receivedPosition < 0 || receivedPosition >= receivedList.size()) {
                    return;
                }

                videoList = receivedList;
                videoPosition = receivedPosition;

                if (videoList.size() > 0) {
                    updatePlayingList(videoList);
                    playVideo(videoList.get(videoPosition));
                }

            } else if (action.equals("action.it.play.this.position")) {

                // This position indexes the playing page's list, not videoList; a missing extra
                // means 0.
                videoPosition = intent.getIntExtra("videoPosition", 0);

                if (playingFragment != null) {
                    currentVideo = playingFragment.getVideo(videoPosition);
                    playVideo(currentVideo);
                }

            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration made in onCreate.
        unregisterReceiver(actionReceiver);
    }

    @Override
    public void onBackPressed() {

        // The first back press while fullscreen only leaves fullscreen; the next one closes the
        // activity.
        if (fullscreen && youTubePlayer != null) {
            setFullscreen(false);
        } else {
            finish();
        }
    }

    public void addToHistory(VideoObject videoObject) {

        // Reads the counter from preferences, then stores it plus one, so calls number videos in
        // sequence: a stored 7 gives this video 7 and leaves 8. A video already in the database,
        // matched by video id, is updated with the new order instead of being inserted again.
        videoObject.setHistoryOrder(preferences.getHistoryOrder());
        preferences.setHistoryOrder(preferences.getHistoryOrder() + 1);

        if (historyDatabase.exists(videoObject.getVideoId())) {

            historyDatabase.update(videoObject);
        } else {
            historyDatabase.insert(videoObject);
        }
        //send 1 tin hieu update
        sendBroadcast(new Intent("action.it.refresh.history"));
    }

    /**
     * On loading, refreshes the related page for currentVideo. When a video ends, plays
     * currentVideo again through playVideo, so the same video restarts and is written to history
     * once more.
     */
    final class StateListener implements YouTubePlayer.PlayerStateChangeListener {

        @Override
        public void onLoading() {
            updateRelatedList(currentVideo);
        }

        @Override
        public void onLoaded(String s) {

        }

        @Override
        public void onAdStarted() {

        }

        @Override
        public void onVideoStarted() {

        }

        @Override
        public void onVideoEnded() {

            resetPlayback();
            playVideo(currentVideo);

        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {

        }
    }

    /**
     * Every playback callback is empty; the listener is registered but reacts to nothing.
     */
    final class PlaybackListener implements YouTubePlayer.PlaybackEventListener {

        @Override
        public void onBuffering(boolean b) {

        }

        @Override
        public void onPlaying() {

        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onStopped() {

        }

        @Override
        public void onSeekTo(int i) {

        }
    }


}
