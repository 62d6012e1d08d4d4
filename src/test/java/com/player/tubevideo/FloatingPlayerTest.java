/*
 * Drives the floating player service the way the app does: the main screen is set up,
 * ServiceFloating and ServicePlayerFloating are started, and AppUtils.playVideo hands a list to
 * the player, which fetches stream links from a DataServer and plays them through Robolectric's
 * MediaPlayer shadow. Tests read the service's private fields by name (floatingView, mediaPlayer,
 * windowParams) and inspect views, notifications, broadcasts, dialogs and overlay windows. settle
 * interleaves real sleeps with looper time so the link loader, downloader and player threads can
 * finish. Some tests put a slow HTTP server in front of the DataServer to make link answers arrive
 * late.
 */
package com.player.tubevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import com.player.tubevideo.object.VideoObject;
import com.player.tubevideo.ytubedata.ServiceFloating;
import com.player.tubevideo.ytubedata.ServicePlayerFloating;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import dataserver.DataServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.VideoDao;
import unnamed.VideoDownloader;
import unnamed.VideoNotification;

/** The floating player (ServicePlayerFloating) as the main screen starts it, against the stand-in's stream links. */
@RunWith(RobolectricTestRunner.class)
public class FloatingPlayerTest {

    /**
     * The same application instance serves preferences, broadcasts and system services in every
     * helper.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DataServer server;
    private HttpServer slow;
    /**
     * Kept so a test can destroy the main screen and then play from the application context.
     */
    private ActivityController<MainActivityFloating> screen;
    private MainActivityFloating main;
    /**
     * The running service instance, whose private fields the helpers read.
     */
    private ServicePlayerFloating player;
    /**
     * The stream links fetched for each id, so tests can compare them with the player's data
     * source.
     */
    private final Map<String, VideoObject> links = new HashMap<>();

    @Before
    public void startAsTheAppDoes() throws Exception {
        server = DataServer.start(0);
        app.getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit()
                .putString(AppPreferences.KEY_SERVER_URL, server.url()).commit();
        ShadowSettings.setCanDrawOverlays(true);
        // A real player reports the video's size once it has read the stream.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
                // Sets the shadow's private videoHeight field to 360 on every MediaPlayer created
                // during the test.
                ReflectionHelpers.setField(shadow, "videoHeight", 360);
            }
        });
        // The main screen is set up before both services start, as the app runs them.
        screen = Robolectric.buildActivity(MainActivityFloating.class).setup();
        main = screen.get();
        Robolectric.buildService(ServiceFloating.class).create().startCommand(0, 1);
        player = Robolectric.buildService(ServicePlayerFloating.class).create().startCommand(0, 1).get();
    }

    @After
    public void stopServer() {
        server.stop();
        // Only tests that held back answers created a slow server.
        if (slow != null) {
            slow.stop(0);
        }
    }

    // Videos of the stand-in's data set; the player gets their stream links from the stand-in,
    // whose media the player (Robolectric's) is told about: 10 s long, ready 100 ms after asked.
    private ArrayList<VideoObject> videos(String... ids) {
        ArrayList<VideoObject> list = new ArrayList<>();
        for (String id : ids) {
            VideoObject video = new VideoObject();
            video.setVideoId(id);
            video.setTitle("Title " + id);
            list.add(video);
            VideoObject links = new VideoObject();
            links.setVideoId(id);
            // AppUtils.loadVideoLinks fetches the high and low links into a separate VideoObject,
            // so the list handed to the player carries no links of its own.
            AppUtils.loadVideoLinks(app, links);
            this.links.put(id, links);
            for (String url : new String[] {links.getHighUrl(), links.getLowUrl()}) {
                // Every link is registered with the shadow player as media 10000 ms long that is
                // ready 100 ms after it is asked for.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 100));
            }
        }
        return list;
    }

    // Lets the loader, downloader and player threads run, and the main looper's clock advance.
    private static void settle() throws InterruptedException {
        // Ten rounds of a 50 ms sleep and 50 ms of looper time, about half a second of both.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    private <T> T field(String name) {
        // Reads the service's private field by name through reflection, so renaming that field
        // breaks these tests only at run time.
        return ReflectionHelpers.getField(player, name);
    }

    private View view(int id) {
        // Views are looked up inside the window's root view, not the main activity.
        return this.<View>field("floatingView").findViewById(id);
    }

    private MediaPlayer media() {
        return field("mediaPlayer");
    }

    private int sent(String action) {
        // Counts every broadcast sent so far with the given action.
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void tappedVideoShowsTheWindowLoadsItsStreamAndPlaysAndTheNotificationClosesIt() throws Exception {
        AppUtils.playVideo(main, videos("vid00000001", "vid00000002"), 0);
        settle();
        assertEquals(View.VISIBLE, this.<View>field("floatingView").getVisibility());
        assertEquals("Title vid00000001", ((TextView) view(R.id.txtTitle)).getText().toString());
        assertTrue(media().isPlaying());
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        // The player's notification is posted with id 1.
        Notification notification = shadowOf(nm).getNotification(1);
        // apply inflates the notification's RemoteViews into real views, so its close button can
        // be clicked.
        View shown = notification.contentView.apply(app, null);
        assertEquals("Title vid00000001", ((TextView) shown.findViewById(R.id.tvTitle)).getText().toString());

        // Closing from the notification hides the window, releases the player (the field becomes
        // null), cancels the notification and finishes the main screen.
        shown.findViewById(R.id.btnClose).performClick();
        settle();
        assertEquals(View.GONE, this.<View>field("floatingView").getVisibility());
        assertNull(media());
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(main.isFinishing());
    }

    private String title() {
        return ((TextView) view(R.id.txtTitle)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        view(id).performClick();
        settle();
    }

    private static int icon(View view) {
        // Gives the resource id the view's background was created from, so icons are compared with
        // drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void controlsPlayPauseSkipWithWrappingRepeatShuffleSeekAndThePlaylistPanel() throws Exception {
        AppUtils.playVideo(main, videos("vid00000001", "vid00000002", "vid00000003"), 0);
        settle();
        click(R.id.btPlayPause);
        assertFalse(media().isPlaying());
        click(R.id.btPlayPause);
        assertTrue(media().isPlaying());

        // Back from the first of three wraps to the third, and next from the third wraps to the
        // first and keeps playing.
        click(R.id.btBack);
        assertEquals("Title vid00000003", title());
        click(R.id.btNext);
        assertEquals("Title vid00000001", title());
        assertTrue(media().isPlaying());

        // The repeat button goes through three icons on three clicks and ends on the normal one.
        click(R.id.btRepeat);
        assertEquals(R.drawable.ic_repeat_one_focus, icon(view(R.id.btRepeat)));
        click(R.id.btRepeat);
        assertEquals(R.drawable.ic_repeat_focus, icon(view(R.id.btRepeat)));
        click(R.id.btRepeat);
        assertEquals(R.drawable.ic_repeat_normal, icon(view(R.id.btRepeat)));
        click(R.id.btRandom);
        assertTrue(view(R.id.btRandom).isSelected());
        click(R.id.btRandom);
        assertFalse(view(R.id.btRandom).isSelected());

        SeekBar bar = (SeekBar) view(R.id.sbPlayer);
        // The bar's maximum equals the 10000 ms duration registered for the media.
        assertEquals(10000, bar.getMax());
        // The service's seek listener is driven as a drag would: start tracking, set the progress,
        // stop tracking.
        player.onStartTrackingTouch(bar);
        bar.setProgress(6000);
        player.onStopTrackingTouch(bar);
        settle();
        // The check is at least 6000 because playback goes on after the seek; the message shows
        // the position if it fails.
        assertTrue("" + media().getCurrentPosition(), media().getCurrentPosition() >= 6000);

        click(R.id.btListVideo);
        ListView list = (ListView) view(R.id.lvListVideos);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getCount());
        // Clicking row 1 of the playlist panel plays the second video.
        list.performItemClick(null, 1, 1);
        settle();
        assertEquals("Title vid00000002", title());
        // Dropping index 0 at index 2 turns [1, 2, 3] into [2, 3, 1]; the playing vid00000002 is
        // now first, so next plays vid00000003.
        ReflectionHelpers.<DragSortListView.DropListener>getField(list, "mDropListener").drop(0, 2);
        assertEquals("vid00000002 vid00000003 vid00000001", ids(player.getVideoList()));
        click(R.id.btNext);
        assertEquals("Title vid00000003", title());
    }

    private static String ids(List<VideoObject> list) {
        StringBuilder s = new StringBuilder();
        for (VideoObject v : list) {
            s.append(s.length() > 0 ? " " : "").append(v.getVideoId());
        }
        return s.toString();
    }

    private void touch(int action, int y) {
        // A synthetic event at x 100 and the given y, with zero times and no meta state, sent to
        // the surface view; the looper then runs anything it posted.
        view(R.id.surfaceView).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private View deleteZone() {
        // Searches all views added through the WindowManager for the one holding the delete-zone
        // target.
        WindowManager wm = (WindowManager) app.getSystemService(WindowManager.class);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.id.delete_zone_target) != null) {
                return v;
            }
        }
        throw new AssertionError("no delete zone");
    }

    private int statusBar() {
        // The status-bar colour tells full screen (black) from floating.
        return main.getWindow().getStatusBarColor();
    }

    @Test
    public void tapGoesFullScreenBackReturnsDragMovesAndTheDeleteZoneHidesThePlayer() throws Exception {
        AppUtils.playVideo(main, videos("vid00000001"), 0);
        settle();
        // The floating colour is kept so the return from full screen can be compared with it.
        int floatingBar = statusBar();
        // Down and up at the same point with no delay count as a tap and switch to full screen:
        // view mode 1, black status bar and the full-screen top bar shown.
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 100);
        settle();
        assertEquals(1, new AppPreferences(app).getViewMode());
        assertEquals(main.getResources().getColor(R.color.black), statusBar());
        assertEquals(View.VISIBLE, view(R.id.layout_top2).getVisibility());
        // btBackMain returns to view mode 0 and restores the floating colour.
        click(R.id.btBackMain);
        assertEquals(0, new AppPreferences(app).getViewMode());
        assertEquals(floatingBar, statusBar());

        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 100);
        settle();
        // A back press in full screen does the same as btBackMain.
        main.onBackPressed();
        settle();
        assertEquals(0, new AppPreferences(app).getViewMode());
        assertEquals(floatingBar, statusBar());

        WindowManager.LayoutParams params = field("windowParams");
        // The window is added as an application overlay.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        touch(MotionEvent.ACTION_DOWN, 100);
        // A press alone shows the delete zone.
        assertEquals(View.VISIBLE, deleteZone().getVisibility());
        // The window follows the finger: moving from y 100 to 130 puts its y at 30.
        touch(MotionEvent.ACTION_MOVE, 130);
        assertEquals(30, params.y);
        // 5000 px lies past the zone's threshold on any screen size, so the target's icon turns
        // active.
        touch(MotionEvent.ACTION_MOVE, 5000);
        settle();
        assertEquals(R.drawable.delete_zone_active, icon(deleteZone().findViewById(R.id.delete_zone_target)));
        // Releasing over the active zone hides the zone and the window, releases the player and
        // leaves view mode 0.
        touch(MotionEvent.ACTION_UP, 5000);
        settle();
        assertEquals(View.GONE, deleteZone().getVisibility());
        assertEquals(View.GONE, this.<View>field("floatingView").getVisibility());
        assertNull(media());
        assertEquals(0, new AppPreferences(app).getViewMode());

        // With the main screen destroyed, a tap in the window is expected to start
        // MainActivityFloating rather than switch views in place.
        screen.pause().stop().destroy();
        AppUtils.playVideo(app, videos("vid00000002"), 0);
        settle();
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals(MainActivityFloating.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cacheModeOneDownloadsWhilePlayingAndTheNextPlayUsesTheFile() throws Exception {
        // Cache mode 1 is committed before the video is played.
        app.getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit().putInt(AppPreferences.KEY_CACHE_MODE, 1).commit();
        // The file the cached copy is expected at, registered as playable media so the player can
        // open it.
        String file = new File(Environment.getExternalStorageDirectory(), AppUtils.CACHE_FOLDER + "/vid00000001.mp4").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(10000, 100));
        ArrayList<VideoObject> list = videos("vid00000001", "vid00000002");
        AppUtils.playVideo(main, list, 0);
        // Two settles, about a second, give the download time to finish.
        settle();
        settle();
        assertEquals(65536, new File(file).length());
        // A toast, a VideoDao record with status 1 and the file's path, and a player whose data
        // source is now that file.
        assertEquals("Cached Title vid00000001", ShadowToast.getTextOfLatestToast());
        VideoObject stored = new VideoDao(app).getVideo("vid00000001");
        assertEquals(1, stored.getLocalStatus());
        assertEquals(file, stored.getLocalPath());
        assertEquals(DataSource.toDataSource(file), shadowOf(media()).getDataSource());
        assertTrue(media().isPlaying());

        // Going next and back replays the first video from the file, and the bar's secondary
        // progress is full, equal to the 10000 max.
        click(R.id.btNext);
        click(R.id.btBack);
        assertEquals(DataSource.toDataSource(file), shadowOf(media()).getDataSource());
        assertTrue(media().isPlaying());
        assertEquals(10000, ((SeekBar) view(R.id.sbPlayer)).getSecondaryProgress());
    }

    private void tap() throws InterruptedException {
        // Down and up with no delay count as a tap, which switches the view mode.
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 100);
        settle();
    }

    @Test
    public void screenOffHomeKeySleepAndLockButtons() throws Exception {
        AppUtils.playVideo(main, videos("vid00000001"), 0);
        settle();
        // Lock fixes the portrait orientation and shows the locked icon on the second lock button;
        // that second button brings back sensor orientation.
        click(R.id.btn_lock);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(R.drawable.icon_selector_ic_lock_on, icon(view(R.id.btn_lock2)));
        click(R.id.btn_lock2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
        // Each sleep button broadcasts the sleep-dialog action once, two in all.
        click(R.id.btn_sleep);
        click(R.id.btn_sleep2);
        assertEquals(2, sent("action.it.timer.showdialog.sleep"));

        // Two screen-off broadcasts pause playback but may show the oops dialog only once.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        assertFalse(media().isPlaying());
        int oops = 0;
        // Counts shown dialogs whose message is the oops text.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            oops += message != null && message.getText().toString().equals(app.getString(R.string.oops_message)) ? 1 : 0;
        }
        assertEquals(1, oops);
        // The dialog is drawn as an overlay window.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ShadowDialog.getLatestDialog().getWindow().getAttributes().type);

        // Home-key mode 1 sends a full-screen player back to floating and keeps it visible; mode 0
        // hides the window; both leave view mode 0.
        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        app.getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit().putInt(AppPreferences.KEY_HOME_KEY_MODE, 1).commit();
        tap();
        app.sendBroadcast(home);
        settle();
        assertEquals(0, new AppPreferences(app).getViewMode());
        assertEquals(View.VISIBLE, this.<View>field("floatingView").getVisibility());
        app.getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit().putInt(AppPreferences.KEY_HOME_KEY_MODE, 0).commit();
        tap();
        app.sendBroadcast(home);
        settle();
        assertEquals(0, new AppPreferences(app).getViewMode());
        assertEquals(View.GONE, this.<View>field("floatingView").getVisibility());
        // A press leaves the setting as it was: the next video is hidden too.
        AppUtils.playVideo(main, videos("vid00000002"), 0);
        settle();
        // With mode 0 still set, the home key hides the next video's window as well.
        app.sendBroadcast(home);
        settle();
        assertEquals(View.GONE, this.<View>field("floatingView").getVisibility());
    }

    @Test
    public void aVideoWithNoStreamLinkAsksForFeedbackAfterTheRetries() throws Exception {
        // The id unknown gets no links from the server, so after the retries one feedback
        // broadcast is sent, no player is made, the title still shows, and play/pause creates
        // nothing.
        AppUtils.playVideo(main, videos("unknown"), 0);
        settle();
        assertEquals(1, sent("action.it.send.feedback"));
        assertNull(media());
        assertEquals("Title unknown", title());
        click(R.id.btPlayPause);
        assertNull(media());
    }

    // Links that come without a signature are fetched again three times, then feedback is asked.
    @Test
    public void unsignedLinksAreFetchedAgainThreeTimes() throws Exception {
        // Counts only requests for the /videolinks path.
        final AtomicInteger asked = new AtomicInteger();
        HttpServer unsigned = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        unsigned.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                asked.addAndGet(exchange.getRequestURI().getPath().equals("/videolinks") ? 1 : 0);
                // The answer carries the high and low links and nothing else.
                byte[] body = "{\"high\":\"http://127.0.0.1:9/high\",\"low\":\"http://127.0.0.1:9/low\"}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        unsigned.start();
        // videos() runs while the setting still names the DataServer; only afterwards is the
        // setting pointed at the counting server.
        ArrayList<VideoObject> list = videos("vid00000001");
        app.getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit()
                .putString(AppPreferences.KEY_SERVER_URL, "http://127.0.0.1:" + unsigned.getAddress().getPort() + "/").commit();
        AppUtils.playVideo(main, list, 0);
        settle();
        unsigned.stop(0);
        // Five link requests are expected in all, followed by one feedback broadcast and no
        // player.
        assertEquals(5, asked.get());
        assertEquals(1, sent("action.it.send.feedback"));
        assertNull(media());
    }

    @Test
    public void playerTypeOnePlaysTheHighLinkAnyOtherTheLowOne() throws Exception {
        ArrayList<VideoObject> list = videos("vid00000001", "vid00000002");
        // Player type 0 plays the low link; after switching to 1, the next video plays its high
        // link.
        player.setPlayerType(0);
        AppUtils.playVideo(main, list, 0);
        settle();
        assertEquals(DataSource.toDataSource(links.get("vid00000001").getLowUrl()), shadowOf(media()).getDataSource());
        player.setPlayerType(1);
        click(R.id.btNext);
        assertEquals(DataSource.toDataSource(links.get("vid00000002").getHighUrl()), shadowOf(media()).getDataSource());
        assertTrue(media().isPlaying());
    }

    @Test
    public void completionFollowsRepeatAndShuffle() throws Exception {
        ArrayList<VideoObject> list = videos("vid00000001", "vid00000002");
        AppPreferences prefs = new AppPreferences(app);
        // With repeat mode 1 and shuffle off, the player loops the video.
        prefs.setRepeatMode(1);
        AppUtils.playVideo(main, list, 0);
        settle();
        assertTrue(media().isLooping());

        // With shuffle on it does not loop; 10 s of looper time, the media's length, ends it, and
        // a new playing MediaPlayer replaces the first.
        prefs.setShuffle(true);
        AppUtils.playVideo(main, list, 1);
        settle();
        MediaPlayer first = media();
        assertFalse(first.isLooping());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        settle();
        assertEquals("Title vid00000002", title());
        assertTrue(media() != first && media().isPlaying());

        prefs.setShuffle(false);
        // Repeat mode 2 without shuffle, starting from the last of two, wraps to the first on
        // completion.
        prefs.setRepeatMode(2);
        AppUtils.playVideo(main, list, 1);
        settle();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        settle();
        assertEquals("Title vid00000001", title());
        assertTrue(media().isPlaying());
    }

    @Test
    public void aBindAfterCreateAddsNoSecondWindow() {
        // A bind after create must leave exactly one overlay view holding a surface view.
        player.onBind(new Intent(app, ServicePlayerFloating.class));
        int windows = 0;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            windows += v.findViewById(R.id.surfaceView) != null ? 1 : 0;
        }
        assertEquals(1, windows);
    }

    // A stand-in whose stream links of the given video come only once the returned latch opens.
    private CountDownLatch slowLinksOf(final String id) throws Exception {
        // The latch stays closed until the test counts it down.
        final CountDownLatch gate = new CountDownLatch(1);
        // Kept in the field so stopServer stops it.
        slow = slowFor(server, "videolinks?id=" + id, gate);
        return gate;
    }

    // The data server behind a server that holds each request holding the given text until the
    // latch opens; the app's server setting points at it.
    static HttpServer slowFor(final DataServer server, final String held, final CountDownLatch gate) throws Exception {
        // Listens on a free loopback port.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Matches anywhere in the request URI, query included.
                if (exchange.getRequestURI().toString().contains(held)) {
                    try {
                        // Waits at most 5 s, so a held request goes on even if the latch is never
                        // opened; an interrupt is ignored.
                        gate.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                // Every request, held or not, is then answered by the DataServer itself, so
                // answers are unchanged.
                server.handle(exchange);
            }
        });
        // A cached thread pool lets other requests go through while one is held; without an
        // executor, HttpServer handles requests on its single dispatcher thread.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        // Also points the app's server setting at this server, so calls made after this go through
        // the hold.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit()
                .putString(AppPreferences.KEY_SERVER_URL, "http://127.0.0.1:" + slow.getAddress().getPort() + "/").commit();
        return slow;
    }

    @Test
    public void linksThatComeAfterTheVideoChangedDoNotRestartTheNewOne() throws Exception {
        ArrayList<VideoObject> list = videos("vid00000001", "vid00000002");
        // The first video's links are held, so next plays the second before they arrive; the late
        // answer must leave that same MediaPlayer in place.
        CountDownLatch gate = slowLinksOf("vid00000001");
        AppUtils.playVideo(main, list, 0);
        settle();
        click(R.id.btNext);
        MediaPlayer second = media();
        assertTrue(second.isPlaying());
        gate.countDown();
        settle();
        assertSame(second, media());
    }

    @Test
    public void linksThatComeAfterTheCloseLoadNoPlayer() throws Exception {
        ArrayList<VideoObject> list = videos("vid00000001");
        CountDownLatch gate = slowLinksOf("vid00000001");
        AppUtils.playVideo(main, list, 0);
        settle();
        // The close broadcast comes before the held links, which must then create no player.
        app.sendBroadcast(new Intent("action.it.notification.close"));
        settle();
        gate.countDown();
        settle();
        assertNull(media());
    }

    // The notification keeps the video asked for last, though an earlier video's picture comes later.
    @Test
    public void aSlowerPictureOfAnEarlierVideoLeavesTheLatestNotification() throws Exception {
        // A backlog-1 socket that never answers until the test accepts and closes, so the first
        // video's picture load waits while the second video's notification is posted.
        ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ArrayList<VideoObject> list = videos("vid00000001", "vid00000002");
        list.get(0).setThumbnailUrl("http://127.0.0.1:" + slow.getLocalPort() + "/");
        VideoNotification notification = new VideoNotification(app);
        notification.showNotification(list.get(0), false);
        notification.showNotification(list.get(1), false);
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        // Waits up to 100 rounds of 20 ms for notification 1 to appear.
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(1) == null; i++) {
            Thread.sleep(20);
        }
        // Accepting and closing the connection ends the first picture load late; half a second
        // later the notification must still show the second title.
        slow.accept().close();
        slow.close();
        Thread.sleep(500);
        assertEquals("Title vid00000002", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    // A video without links ends the downloader's thread.
    @Test
    public void theDownloaderEndsOnAVideoWithoutLinks() throws Exception {
        // The downloader is a single shared thread; an empty VideoObject has no links, and after
        // waiting up to 2 s the thread must have ended.
        VideoDownloader downloader = VideoDownloader.getInstance(app);
        downloader.enqueue(new VideoObject());
        downloader.join(2000);
        assertFalse(downloader.isAlive());
    }

    // The zone is reached at half the screen less half the window, and left only 5 px above it.
    @Test
    public void deleteZoneThreshold() throws Exception {
        AppUtils.playVideo(main, videos("vid00000001"), 0);
        settle();
        // For example, with a display 800 px high and a 200 px surface, limit = 400 - 100 = 300.
        int limit = app.getResources().getDisplayMetrics().heightPixels / 2 - view(R.id.surfaceView).getHeight() / 2;
        View target = deleteZone().findViewById(R.id.delete_zone_target);
        WindowManager.LayoutParams params = field("windowParams");
        touch(MotionEvent.ACTION_DOWN, 100);
        // One pixel short of the limit leaves the target normal.
        touch(MotionEvent.ACTION_MOVE, 100 + limit - 1);
        assertEquals(R.drawable.delete_zone_normal, icon(target));
        // Moving 40 px past the limit keeps the window's y at the limit and turns the target
        // active.
        touch(MotionEvent.ACTION_MOVE, 100 + limit + 40);
        assertEquals(limit, params.y);
        assertEquals(R.drawable.delete_zone_active, icon(target));
        // Moving 5 px back above the limit keeps it active; 6 px turns it normal again.
        touch(MotionEvent.ACTION_MOVE, 100 + limit - 5);
        assertEquals(R.drawable.delete_zone_active, icon(target));
        touch(MotionEvent.ACTION_MOVE, 100 + limit - 6);
        assertEquals(R.drawable.delete_zone_normal, icon(target));
        Thread.sleep(250); // held longer than a tap
        // A long press released outside the zone is not a tap, so the window stays floating,
        // visible and playing.
        touch(MotionEvent.ACTION_UP, 100 + limit - 6);
        settle();
        assertEquals(0, new AppPreferences(app).getViewMode());
        assertEquals(View.VISIBLE, this.<View>field("floatingView").getVisibility());
        assertTrue(media().isPlaying());
    }
}
