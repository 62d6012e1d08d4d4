/*
 * Exercises the floating web player service under Robolectric: a local data server backs the lists
 * and details, the main activity starts first, and the service's overlay window is found among the
 * views held by the WindowManager. The test plays the page's part itself, calling the
 * PlayerJavaInterface bridge by reflection and reading the javascript: URLs the window loads into
 * its WebView. Taps, touches, seek bar moves and broadcasts drive the window, and the checks look
 * at preferences, notification 1, started activities and stopped services. Background work is
 * awaited with settle(), while steps that only touch the UI just idle the main looper.
 */
package com.player.tubevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.player.tubevideo.object.VideoObject;
import com.player.tubevideo.ytubedata.ServiceFloating;
import com.player.tubevideo.ytubedata.ServicePlayerFloatingWebView;

import dataserver.DataServer;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.HandlerTask;
import unnamed.BackgroundTask;
import unnamed.HomeFragment;
import unnamed.PlaylistStore;
import unnamed.WebviewVideoNotification;

/** The web floating player, started from MainActivityFloatingWebview; the test stands in for its page. */
@RunWith(RobolectricTestRunner.class)
public class WebPlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * prefs reads the same shared preferences the service writes, so repeat, shuffle, view mode
     * and history order can be checked directly.
     */
    private final AppPreferences prefs = new AppPreferences(app);
    private DataServer server;
    private MainActivityFloatingWebview main;
    private View window;
    private ShadowWebView page;
    private ServicePlayerFloatingWebView player;

    @Before
    public void startApp() throws Exception {
        server = DataServer.start(0);
        app.getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit()
                .putString(AppPreferences.KEY_SERVER_URL, server.url()).commit();
        // Settings.canDrawOverlays reports true from here on, before the activity and the service
        // are created.
        ShadowSettings.setCanDrawOverlays(true);
        main = Robolectric.buildActivity(MainActivityFloatingWebview.class).setup().get();
        settle();
        // The service is created and started with flags 0 and start id 1; its window is then found
        // by a view that only it contains.
        player = Robolectric.buildService(ServicePlayerFloatingWebView.class).create().startCommand(0, 1).get();
        window = windowWith(R.id.button_more);
        // The shadow exposes what was loaded into the WebView and the JavaScript interface
        // registered on it.
        page = shadowOf((WebView) window.findViewById(R.id.webView));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aTappedVideoPlaysInTheWindowFollowsThePageAndTheNotificationClosesIt() throws Exception {
        View home = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            home = f instanceof HomeFragment ? f.getView() : home;
        }
        RecyclerView rows = (RecyclerView) home.findViewById(R.id.card_recycler_view);
        // Row 1 of the home list holds a strip of videos in layout_videos; child 1 is tapped first
        // and child 2 later.
        ViewGroup strip = (ViewGroup) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layout_videos);
        strip.getChildAt(1).performClick();
        settle();
        assertEquals(View.VISIBLE, window.getVisibility());
        // The page is loaded once from HTML data, with the server address as base; that HTML
        // defines loadVideo for the later javascript: calls.
        ShadowWebView.LoadDataWithBaseURL loaded = page.getLastLoadDataWithBaseURL();
        assertEquals(server.url(), loaded.baseUrl);
        assertTrue(loaded.data.contains("function loadVideo(id)"));
        notification("Festival Drop Live");

        // The tapped video vid00000031 is only sent once the page reports ready.
        fromPage("onPlayerReady");
        assertEquals("javascript:loadVideo(\"vid00000031\");", page.getLastLoadedUrl());
        strip.getChildAt(2).performClick();
        settle();
        assertEquals("javascript:loadVideo(\"vid00000015\");", page.getLastLoadedUrl());
        // A second tap only sends loadVideo; the unchanged HTML load record shows the page was not
        // loaded again.
        assertSame(loaded, page.getLastLoadDataWithBaseURL());

        // State 1 shows the pause drawable and hides the progress bar; state 3 shows the progress
        // bar again.
        fromPage("onPlayerStateChanged", 1);
        assertEquals(R.drawable.selector_controller_pause, background(R.id.bt_pause_play));
        assertEquals(View.GONE, window.findViewById(R.id.progressBarPlayer).getVisibility());
        fromPage("onPlayerStateChanged", 3);
        assertEquals(View.VISIBLE, window.findViewById(R.id.progressBarPlayer).getVisibility());
        // Times come in seconds and the seek bar works in milliseconds: 65 of 245 gives progress
        // 65000 of 245000, elapsed 1:05, and remaining 245 − 65 = 180 s, shown as - 3:00.
        fromPage("onCurrentTimeChanged", 65L, 245L);
        SeekBar bar = (SeekBar) window.findViewById(R.id.seekbar_player);
        assertEquals(245000, bar.getMax());
        assertEquals(65000, bar.getProgress());
        assertEquals("1:05", text(window, R.id.tv_current_time_play));
        assertEquals("- 3:00", text(window, R.id.tv_total_time_play));
        // State 0 shows the play drawable and sends the next queued id, vid00000011, to the page.
        fromPage("onPlayerStateChanged", 0);
        assertEquals(R.drawable.selector_controller_play, background(R.id.bt_pause_play));
        assertEquals("javascript:loadVideo(\"vid00000011\");", page.getLastLoadedUrl());

        // The notification takes the new video's title; its close button is reached by inflating
        // the RemoteViews into a throwaway FrameLayout.
        Notification shown = notification("Electric Storm (Official Video)");
        View close = shown.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.btnClose);
        close.performClick();
        settle();
        // Closing hides the window, cancels notification 1, finishes the main activity and stops
        // the player service.
        assertEquals(View.GONE, window.getVisibility());
        assertNull(shadowOf(manager()).getNotification(1));
        assertTrue(main.isFinishing());
        boolean stopped = false;
        // Every stopped-service intent is drained, because other services may have been stopped as
        // well.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped |= ServicePlayerFloatingWebView.class.getName().equals(intent.getComponent().getClassName());
        }
        assertTrue(stopped);
    }

    // The notification keeps the video asked for last, though an earlier video's picture comes later.
    @Test
    public void aSlowerPictureOfAnEarlierVideoLeavesTheLatestNotification() throws Exception {
        // A loopback socket with a backlog of 1 that sends nothing, so the first video's picture
        // request waits while the second notification is posted.
        ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        VideoObject first = new VideoObject(), second = new VideoObject();
        first.setTitle("First");
        first.setThumbnailUrl("http://127.0.0.1:" + slow.getLocalPort() + "/");
        second.setTitle("Second");
        WebviewVideoNotification notification = new WebviewVideoNotification(app);
        notification.showNotification(first, false);
        notification.showNotification(second, false);
        notification("Second");
        // Accepting and closing the connection lets the first picture request end only now, after
        // Second is already shown.
        slow.accept().close();
        slow.close();
        // The 500 ms sleep gives that late result time to reach the notification before the title
        // is checked.
        Thread.sleep(500);
        assertEquals("Second", shadowOf(manager()).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void controlsDriveThePageTheVolumeAndTheScreen() throws Exception {
        // With queue a, b, c at index 0, state 1 puts the button in its playing state, so the
        // first click sends pauseVideo.
        playReady(0, "a", "b", "c");
        fromPage("onPlayerStateChanged", 1);
        click(R.id.bt_pause_play);
        assertEquals("javascript:pauseVideo();", page.getLastLoadedUrl());
        // State 2 flips the button back, so the second play button sends playVideo; with repeat
        // mode 0, next goes from a to b and back returns to a.
        fromPage("onPlayerStateChanged", 2);
        click(R.id.bt_pause_play2);
        assertEquals("javascript:playVideo();", page.getLastLoadedUrl());
        click(R.id.bt_next_play);
        assertEquals("javascript:loadVideo(\"b\");", page.getLastLoadedUrl());
        click(R.id.bt_back_play2);
        assertEquals("javascript:loadVideo(\"a\");", page.getLastLoadedUrl());

        // Each repeat tap advances the mode from 0 to 1 to 2, and both repeat buttons show the
        // same drawable.
        click(R.id.bt_repeat);
        assertEquals(1, prefs.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_selected_one, background(R.id.bt_repeat2));
        click(R.id.bt_repeat2);
        assertEquals(2, prefs.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_selected, background(R.id.bt_repeat));
        // In mode 2 the queue wraps: back from a gives c, and next from c gives a.
        click(R.id.bt_back_play);
        assertEquals("javascript:loadVideo(\"c\");", page.getLastLoadedUrl());
        click(R.id.bt_next_play2);
        assertEquals("javascript:loadVideo(\"a\");", page.getLastLoadedUrl());
        click(R.id.bt_shuffle);
        assertTrue(prefs.isShuffle());
        assertTrue(window.findViewById(R.id.bt_shuffle2).isSelected());

        fromPage("onCurrentTimeChanged", 10L, 200L);
        SeekBar bar = (SeekBar) window.findViewById(R.id.seekbar_player);
        // The bar is in milliseconds and seekTo takes whole seconds, so 42000 becomes seekTo(42);
        // it is sent only when the touch ends.
        bar.setProgress(42000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("javascript:seekTo(42)", page.getLastLoadedUrl());
        // The quality button switches its text to HD and sends setQuality with a numeric level and
        // true.
        click(R.id.bt_quality);
        assertEquals("HD", text(window, R.id.bt_quality));
        assertTrue(page.getLastLoadedUrl().matches("javascript:setQuality\\(\"\\d+\", true\\);"));
        ((SeekBar) window.findViewById(R.id.seekbar_volume)).setProgress(7);
        // The volume bar sets the music stream volume directly, so progress 7 reads back as volume
        // 7.
        assertEquals(7, ((AudioManager) app.getSystemService(AudioManager.class)).getStreamVolume(AudioManager.STREAM_MUSIC));

        // Broadcasts are cleared first so that the lock broadcast is the first one recorded.
        shadowOf(app).clearBroadcastIntents();
        // The lock button toggles: the first tap locks and broadcasts the lock action, and the
        // second unlocks.
        click(R.id.button_lock);
        assertEquals(R.drawable.selector_lock_on, background(R.id.image_lock));
        assertEquals("action.it.INTENT_LOCK_SCREEN", shadowOf(app).getBroadcastIntents().get(0).getAction());
        click(R.id.button_lock);
        assertEquals(R.drawable.selector_lock_off, background(R.id.image_lock));

        View touch = window.findViewById(R.id.viewTouch);
        // A quick down and up at one point counts as a tap, which gives view mode 1, the full
        // display width and a dark status bar.
        touch(touch, MotionEvent.ACTION_DOWN, 10, 10);
        touch(touch, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(1, prefs.getViewMode());
        assertTrue(prefs.isDarkStatusBar());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, window.getLayoutParams().width);
        // The full-screen button asks the main activity for landscape; buton_back returns to mode
        // 0 and a wrap-content width.
        click(R.id.bt_full);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        click(R.id.buton_back);
        assertEquals(0, prefs.getViewMode());
        assertFalse(prefs.isDarkStatusBar());
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, window.getLayoutParams().width);
    }

    @Test
    public void tabsListTheQueueShowTheVideosDetailsAndPageItsComments() throws Exception {
        // The data server holds details, comments and channel data for these ids.
        playReady(0, "Lab8Kd2Qp1x", "LabR3t7Wm9z", "LabZ5n0Hq4c");
        ListView related = (ListView) window.findViewById(R.id.listview_related);
        // The related list shows the queue itself, three rows titled as videos() named them.
        assertEquals(3, related.getAdapter().getCount());
        assertEquals("Title LabR3t7Wm9z", text(related.getAdapter().getView(1, null, related), R.id.txt_name));

        RadioGroup tabs = (RadioGroup) window.findViewById(R.id.segment_text);
        // Checking the info tab shows its container and hides the related one; counts come from
        // the server and are formatted with grouping commas.
        tabs.check(R.id.rb_info);
        assertEquals(View.VISIBLE, window.findViewById(R.id.containerInfo).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.containerRelated).getVisibility());
        assertEquals("Views : 1,840,000", text(window, R.id.tvViews));
        assertEquals("52,000", text(window, R.id.tvLikes));
        assertEquals("Sound Lab", text(window, R.id.tvChannel));
        assertEquals("385,000 subscribers", text(window, R.id.tvSubscribed));
        assertEquals("Cones, magnets and moving air, slowed down.", text(window, R.id.tvInfomation));
        assertEquals("20/05/2024", text(window, R.id.tvDateAdded));

        tabs.check(R.id.rb_comment);
        // comments() lays the list out so view holders exist; the first page holds 25 comments.
        RecyclerView comments = comments();
        assertEquals(25, comments.getAdapter().getItemCount());
        assertEquals("Mira", text(comments.findViewHolderForAdapterPosition(0).itemView, R.id.txt_author));
        // Scrolling to the end loads the next page, 5 more, for a total of 30.
        comments.scrollBy(0, 100000);
        settle();
        assertEquals(30, comments.getAdapter().getItemCount());

        // Tapping queue row 2 plays LabZ5n0Hq4c and refreshes both info and comments; that video
        // has no comments, so the empty message is shown.
        related.performItemClick(null, 2, 2);
        settle();
        assertEquals("javascript:loadVideo(\"LabZ5n0Hq4c\");", page.getLastLoadedUrl());
        assertEquals("No comment for this video", text(window, R.id.tvNoComment));
        assertEquals("Sound Lab", text(window, R.id.tvChannel));
        assertEquals("Views : 96,000", text(window, R.id.tvViews));
    }

    @Test
    public void moreMenuAddsToAPlaylistAndSharesTheVideosAddress() throws Exception {
        // With queue a, b at index 1, b is the current video.
        playReady(1, "a", "b");
        // Menu row 1 opens the playlist picker; choosing its first, existing playlist stores b in
        // it.
        menu(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("My playlist", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        PlaylistStore store = new PlaylistStore(app);
        assertEquals("b", store.getVideos(store.getPlaylists().get(0).getPlaylistId()).get(0).getVideoId());

        // Menu row 2 starts a chooser that wraps an ACTION_SEND whose text ends with b's watch
        // address.
        menu(2);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.youtube.com/watch?v=b"));
    }

    @Test
    public void dragMovesTheWindowTheDeleteZoneAndTheHomeKeyCloseIt() throws Exception {
        // ServiceFloating adds the window holding the delete zone, found the same way as the
        // player window.
        Robolectric.buildService(ServiceFloating.class).create();
        View zone = windowWith(R.id.delete_zone_target);
        playReady(0, "a");
        View touch = window.findViewById(R.id.viewTouch);
        // Pressing on the touch view shows the delete zone.
        touch(touch, MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(View.VISIBLE, zone.getVisibility());
        Thread.sleep(250); // longer than a tap, which would open full screen
        // The window moves by the finger's offset: going from 100,100 to 130,150 places it at x
        // 30, y 50.
        touch(touch, MotionEvent.ACTION_MOVE, 130, 150);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) window.getLayoutParams()).type);
        assertEquals(30, ((WindowManager.LayoutParams) window.getLayoutParams()).x);
        assertEquals(50, ((WindowManager.LayoutParams) window.getLayoutParams()).y);
        assertEquals(R.drawable.delete_zone_normal, shadowOf(zone.findViewById(R.id.delete_zone_target).getBackground()).getCreatedFromResId());
        // Moving far down over the zone gives it the active drawable; lifting there hides both
        // windows and resets view mode to 0.
        touch(touch, MotionEvent.ACTION_MOVE, 100, 5000);
        assertEquals(R.drawable.delete_zone_active, shadowOf(zone.findViewById(R.id.delete_zone_target).getBackground()).getCreatedFromResId());
        touch(touch, MotionEvent.ACTION_UP, 100, 5000);
        assertEquals(View.GONE, zone.getVisibility());
        assertEquals(View.GONE, window.getVisibility());
        assertEquals(0, prefs.getViewMode());

        // Playing again shows the window, and a close-system-dialogs broadcast with reason homekey
        // hides it.
        playReady(0, "a");
        assertEquals(View.VISIBLE, window.getVisibility());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        settle();
        assertEquals(View.GONE, window.getVisibility());
    }

    @Test
    public void theEndedStatePlaysNextAsTheRepeatModeSays() throws Exception {
        playReady(1, "a", "b");
        // played is the history order before the ends; each video that an end starts adds one.
        int played = prefs.getHistoryOrder();
        // With mode 0 and b last in the queue, the end starts nothing and the count stays.
        fromPage("onPlayerStateChanged", 0);
        assertEquals(played, prefs.getHistoryOrder());
        // Mode 1 replays b; mode 2 then wraps to a.
        prefs.setRepeatMode(1);
        fromPage("onPlayerStateChanged", 0);
        assertEquals(played + 1, prefs.getHistoryOrder());
        assertEquals("javascript:loadVideo(\"b\");", page.getLastLoadedUrl());
        prefs.setRepeatMode(2);
        fromPage("onPlayerStateChanged", 0);
        assertEquals("javascript:loadVideo(\"a\");", page.getLastLoadedUrl());
        prefs.setRepeatMode(0);
        // With shuffle on, each of the four ends starts a video, so the total rises by 1 + 1 + 4 =
        // 6.
        prefs.setShuffle(true);
        for (int i = 0; i < 4; i++) {
            fromPage("onPlayerStateChanged", 0);
        }
        assertEquals(played + 6, prefs.getHistoryOrder());
    }

    @Test
    public void commentPagingEndsAtTheLastPageAndAShortListHasNoLoadingRow() throws Exception {
        playReady(0, "Lab8Kd2Qp1x", "LabR3t7Wm9z");
        ((RadioGroup) window.findViewById(R.id.segment_text)).check(R.id.rb_comment);
        RecyclerView comments = comments();
        // Two scrolls ask for a page twice; the second finds no more, so the count stays at 30.
        comments.scrollBy(0, 100000);
        settle();
        comments.scrollBy(0, 100000);
        settle();
        assertEquals(30, comments.getAdapter().getItemCount());

        // The next video has three comments: no loading row is appended, so the count is exactly 3
        // and the empty message stays blank.
        click(R.id.bt_next_play);
        settle();
        // The list is fetched and laid out again after the switch.
        comments = comments();
        settle();
        assertEquals(3, comments.getAdapter().getItemCount());
        assertEquals("", text(window, R.id.tvNoComment));
    }

    @Test
    public void theBridgeDropsTimesUntilThePageHasTheCurrentVideo() throws Exception {
        // The queue is sent but the page never reports ready, so onCurrentTimeChanged is dropped
        // and the time keeps its 00:00 text.
        AppUtils.playVideo(main, videos("a", "b"), 0);
        settle();
        SeekBar bar = (SeekBar) window.findViewById(R.id.seekbar_player);
        fromPage("onCurrentTimeChanged", 30L, 200L);
        assertEquals(0, bar.getProgress());
        assertEquals("00:00", text(window, R.id.tv_current_time_play));
        // Once the page is ready, 30 of 200 s gives progress 30000 and the text 0:30.
        fromPage("onPlayerReady");
        fromPage("onCurrentTimeChanged", 30L, 200L);
        assertEquals(30000, bar.getProgress());
        assertEquals("0:30", text(window, R.id.tv_current_time_play));
    }

    @Test
    public void aBindAfterCreateAddsNoSecondWindow() {
        // Binding a service that was already created and started must reuse its window, leaving
        // exactly one window with button_more.
        player.onBind(new Intent(app, ServicePlayerFloatingWebView.class));
        int windows = 0;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            windows += v.findViewById(R.id.button_more) != null ? 1 : 0;
        }
        assertEquals(1, windows);
    }

    @Test
    public void thePageOpensItsOwnHostAndHandsOtherLinksToTheSystem() {
        WebView web = (WebView) window.findViewById(R.id.webView);
        // A URL on the server's own host is loaded in the WebView and reported as handled.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "player"));
        assertEquals(server.url() + "player", page.getLastLoadedUrl());
        // A link on another host leaves the WebView on its last URL and is sent out as an
        // ACTION_VIEW intent.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/news"));
        assertEquals(server.url() + "player", page.getLastLoadedUrl());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/news", view.getDataString());
    }

    // The details of the first video come only after the second one is shown.
    @Test
    public void detailsThatComeAfterASkipLeaveTheNewVideo() throws Exception {
        final CountDownLatch gate = new CountDownLatch(1);
        // slowFor gets the server, the first video's details path and gate; gate stays closed
        // until after the skip.
        HttpServer slow = FloatingPlayerTest.slowFor(server, "videos?part=snippet,statistics&id=Lab8Kd2Qp1x", gate);
        AppUtils.playVideo(main, videos("Lab8Kd2Qp1x", "LabR3t7Wm9z"), 0);
        // Only the looper is idled, not settle(), so the first details request is still pending
        // when next is clicked.
        ShadowLooper.idleMainLooper();
        click(R.id.bt_next_play);
        // Waits up to 300 rounds of 10 ms for the second video's name to appear.
        for (int i = 0; i < 300 && text(window, R.id.tvNameVideo).isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Opening the gate lets the first video's details arrive last; the name must still show
        // the second video.
        gate.countDown();
        settle();
        slow.stop(0);
        assertEquals("Title LabR3t7Wm9z", text(window, R.id.tvNameVideo));
    }

    private void playReady(int position, String... ids) throws Exception {
        // Settling between the steps lets the queue reach the window before the page reports
        // ready, then lets the load that the ready call starts finish.
        AppUtils.playVideo(main, videos(ids), position);
        settle();
        fromPage("onPlayerReady");
        settle();
    }

    private static ArrayList<VideoObject> videos(String... ids) {
        ArrayList<VideoObject> list = new ArrayList<>();
        for (String id : ids) {
            VideoObject video = new VideoObject();
            video.setVideoId(id);
            // Titles are Title plus the id, which is what the related rows and the name view are
            // checked against.
            video.setTitle("Title " + id);
            list.add(video);
        }
        return list;
    }

    // The page's call into the PlayerJavaInterface bridge.
    private void fromPage(String name, Object... args) throws Exception {
        Object bridge = page.getJavascriptInterface("PlayerJavaInterface");
        // getMethods includes inherited public methods, and every method with the name is invoked;
        // boxed arguments must unbox to the parameter types, so 65L meets a long and 1 an int.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
        // Idling afterwards runs any UI work the call posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        window.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void menu(int position) {
        // The popup is the latest one the app showed; its content is a ListView clicked by
        // position.
        click(R.id.button_more);
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime with no meta state, so the drag
        // test's sleep shows up as real elapsed time between events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private int background(int id) {
        // getCreatedFromResId gives the drawable resource a background was inflated from, which
        // identifies icons without comparing images.
        return shadowOf(window.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private RecyclerView comments() {
        RecyclerView list = (RecyclerView) window.findViewById(R.id.recycler_viewComment);
        // A fixed 720 by 600 measure and layout makes view holders exist and gives scrollBy a
        // height to move within.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 600);
        return list;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(NotificationManager.class);
    }

    // The notification, once its thread has posted the given title.
    private Notification notification(String title) throws InterruptedException {
        // Polls notification 1 up to 100 times, 20 ms apart, about two seconds, because it is
        // posted from another thread.
        for (int i = 0; i < 100; i++) {
            Notification n = shadowOf(manager()).getNotification(1);
            if (n != null && title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no notification " + title);
    }

    private static View windowWith(int id) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        // Searches every view added to the WindowManager for one containing the id, and fails if
        // none does.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(id) != null) {
                return v;
            }
        }
        throw new AssertionError("no window");
    }

    // Idles the main looper until no background task is left running.
    private static void settle() throws InterruptedException {
        // Up to 300 rounds of a 10 ms idle and a 10 ms sleep; live BackgroundTask and HandlerTask
        // threads count as busy, and the method fails if they outlast the rounds.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= (thread instanceof BackgroundTask || thread instanceof HandlerTask) && thread.isAlive();
            }
            if (!busy) {
                // One more idle delivers results posted just before the last task ended.
                ShadowLooper.idleMainLooper();
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("background work still running");
    }
}
