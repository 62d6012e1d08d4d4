/*
 * Robolectric tests of the app's library screens: playing videos through either floating player
 * service or PlayerActivity fills the history tab, the player menus add favourites and playlist
 * entries, and an "action.it.remove.file" broadcast clears a cached file. Each test starts
 * MainActivityFloating through startMain, then alternates an action with settle so background
 * loads post their results before the tabs are read. List rows are reordered, swiped and clicked
 * through the RecyclerView's own ItemTouchHelper callback. Contents are compared as
 * space-separated id strings built by ids, and the store is checked again through fresh VideoDao
 * and PlaylistStore instances.
 */
package com.player.tubevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.player.tubevideo.object.VideoObject;
import com.player.tubevideo.ytubedata.ServicePlayerFloating;
import com.player.tubevideo.ytubedata.ServicePlayerFloatingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.FavoriteFragment;
import unnamed.HistoryFragment;
import unnamed.MyMusicFragment;
import unnamed.PlaylistEntity;
import unnamed.PlaylistStore;
import unnamed.VideoAdapter;
import unnamed.VideoDao;

/** History, favourites, playlists and cached files. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * The Robolectric application for the current test; its shared preferences, files directory
     * and recorded broadcasts are what the tests set and inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each screen and service created later reads these settings:
     * drawing overlays is allowed for the floating players, and the server preference names a
     * loopback port so requests stay on this machine.
     */
    @Before
    public void pointAtLoopback() {
        ShadowSettings.setCanDrawOverlays(true);
        // commit writes synchronously, so the value is stored before any activity in the test
        // reads it.
        app.getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit()
                .putString(AppPreferences.KEY_SERVER_URL, "http://127.0.0.1:8089/").commit();
    }

    /**
     * Builds one VideoObject per id with a title and thumbnail derived from that id; for example
     * videos("a") gives title "Title a" and a thumbnail ending in "a.jpg", which the playlist test
     * later expects as the playlist image.
     */
    private static ArrayList<VideoObject> videos(String... ids) {
        ArrayList<VideoObject> list = new ArrayList<>();
        for (String id : ids) {
            VideoObject video = new VideoObject();
            video.setVideoId(id);
            video.setTitle("Title " + id);
            video.setThumbnailUrl("http://127.0.0.1/" + id + ".jpg");
            list.add(video);
        }
        return list;
    }

    // Background loads (BackgroundTask threads) post back to the main looper.
    private static void settle() throws InterruptedException {
        // Ten rounds of a 50 ms real sleep followed by draining the main looper, about half a
        // second in all; a load slower than that would leave the assertions reading the old list.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private MainActivityFloating startMain() throws InterruptedException {
        // setup() runs the activity through create, start and resume and makes it visible; settle
        // then lets the tabs' first loads land.
        MainActivityFloating main = Robolectric.buildActivity(MainActivityFloating.class).setup().get();
        settle();
        return main;
    }

    /**
     * Returns the first fragment of the requested class held by the activity's fragment manager,
     * and fails the test with an AssertionError if that tab was never added.
     */
    private static <T extends Fragment> T tab(MainActivityFloating main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    private static RecyclerView rows(Fragment tab) {
        // Measures and lays out the list at a fixed 720 by 1280 pixels on every call, so view
        // holders exist for findViewHolderForAdapterPosition, which returns null for rows not laid
        // out; calling it again after a data change binds the new rows.
        RecyclerView rv = (RecyclerView) tab.getView().findViewById(R.id.card_recycler_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        return rv;
    }

    /**
     * Joins ids with single spaces in list order: an empty list gives "" and ["b","a"] gives "b
     * a", so one string check covers both content and order.
     */
    private static String ids(List<VideoObject> list) {
        StringBuilder s = new StringBuilder();
        for (VideoObject v : list) {
            s.append(s.length() > 0 ? " " : "").append(v.getVideoId());
        }
        return s.toString();
    }

    private static String ids(RecyclerView rv) {
        // Reads the adapter's item list rather than the views, so rows outside the 1280-pixel
        // viewport are counted too.
        return ids(((VideoAdapter) rv.getAdapter()).getItems());
    }

    // The list's own ItemTouchHelper callback, as a finished gesture calls it.
    private static ItemTouchHelper.Callback gestures(RecyclerView rv) {
        // ItemTouchHelper attaches itself as an item decoration, so the first decoration is taken
        // to be the helper and its private mCallback is read; tests then call onMove and onSwiped
        // directly, as a finished drag or swipe would.
        return ReflectionHelpers.getField(rv.getItemDecorationAt(0), "mCallback");
    }

    private static View floatingWindow(Class<?> playerClass) {
        // Scans the views Robolectric recorded as added to the window manager and returns the
        // first that contains btn_add_playlist when asked for ServicePlayerFloating, or
        // button_more for any other class.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(playerClass == ServicePlayerFloating.class ? R.id.btn_add_playlist : R.id.button_more) != null) {
                return v;
            }
        }
        throw new AssertionError("no floating window");
    }

    private Intent lastPlayIntent() {
        // Walks the recorded broadcasts from newest to oldest, so the play sent by the latest
        // click is returned, not an earlier one from the same test.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("action.it.item.listview.clicked".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("nothing played");
    }

    /**
     * Plays through three paths, checking the history tab after each, then drags, swipes and
     * clicks its rows.
     */
    @Test
    public void everyPlayerFillsHistoryNewestFirstAndTheTabSwipesDragsAndPlays() throws Exception {
        MainActivityFloating main = startMain();
        HistoryFragment history = tab(main, HistoryFragment.class);

        // Only the service's create step runs here; it is destroyed before the web-view service is
        // created, so a single player is alive for each play.
        ServiceController<ServicePlayerFloating> floating = Robolectric.buildService(ServicePlayerFloating.class).create();
        AppUtils.playVideo(main, videos("a", "b"), 0);
        settle();
        // Playing position 0 of ["a","b"] records only the played video, not the whole queue.
        assertEquals("a", ids(rows(history)));
        floating.destroy();

        Robolectric.buildService(ServicePlayerFloatingWebView.class).create();
        AppUtils.playVideo(main, videos("a", "b"), 1);
        settle();
        // Playing position 1 puts "b" ahead of the earlier "a", because history is listed newest
        // first.
        assertEquals("b a", ids(rows(history)));

        // PlayerActivity receives the queue as "videoLists" and the index as "videoPosition";
        // position 1 of ["b","a"] plays "a", which moves to the front without a second row, giving
        // "a b".
        Intent open = new Intent(app, PlayerActivity.class)
                .putParcelableArrayListExtra("videoLists", videos("b", "a")).putExtra("videoPosition", 1);
        Robolectric.buildActivity(PlayerActivity.class, open).setup();
        settle();
        RecyclerView rv = rows(history);
        assertEquals("a b", ids(rv));

        // onMove with the holders at positions 0 and 1 acts like dragging the first row onto the
        // second, turning "a b" into "b a".
        gestures(rv).onMove(rv, rv.findViewHolderForAdapterPosition(0), rv.findViewHolderForAdapterPosition(1));
        assertEquals("b a", ids(rv));
        // Swiping the first row ("b") to END removes it from the adapter, and the check against a
        // fresh VideoDao shows the deletion reached the stored history too.
        gestures(rv).onSwiped(rv.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);
        assertEquals("a", ids(rv));
        assertEquals("a", ids(new VideoDao(app).getHistory()));

        // rows lays the list out again after the removal before its first holder is clicked; the
        // broadcast must carry the tab's list, here only "a", and the clicked index 0.
        rows(history).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent play = lastPlayIntent();
        assertEquals("a", ids(play.<VideoObject>getParcelableArrayListExtra("videoLists")));
        assertEquals(0, play.getIntExtra("videoPosition", -1));
    }

    /**
     * Marks the playing video as a favourite from the web-view player's menu, replays it from the
     * Favorite tab, then swipes it out.
     */
    @Test
    public void favoriteFromThePlayerMenuStaysThroughReplaysAndSwipesOutOfFavoritesOnly() throws Exception {
        MainActivityFloating main = startMain();
        FavoriteFragment favorites = tab(main, FavoriteFragment.class);
        Robolectric.buildService(ServicePlayerFloatingWebView.class).create();
        AppUtils.playVideo(main, videos("a", "b"), 0);
        settle();

        // button_more opens a popup whose content is a ListView; clicking its item 0 adds the
        // playing video "a" to favourites.
        floatingWindow(ServicePlayerFloatingWebView.class).findViewById(R.id.button_more).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        settle();
        RecyclerView rv = rows(favorites);
        assertEquals("a", ids(rv));

        // Replaying a favourite must neither drop it nor add a copy: the play carries only "a",
        // and both the relaid list and the stored favourites still read "a".
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        assertEquals("a", ids(lastPlayIntent().<VideoObject>getParcelableArrayListExtra("videoLists")));
        rv = rows(favorites);
        assertEquals("a", ids(rv));
        assertEquals("a", ids(new VideoDao(app).getFavorites()));

        // A START swipe in this tab removes only the favourite mark: favourites become empty in
        // the list and the store while "a" stays in history, unlike the history tab, where a swipe
        // deletes the history row.
        gestures(rv).onSwiped(rv.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        assertEquals("", ids(rv));
        assertEquals("", ids(new VideoDao(app).getFavorites()));
        assertEquals("a", ids(new VideoDao(app).getHistory()));
    }

    /**
     * Checks the default playlist, adds the playing video to it from the native player, and opens
     * the playlist to play from it.
     */
    @Test
    public void addToPlaylistFromThePlayerAndOpenThePlaylist() throws Exception {
        MainActivityFloating main = startMain();
        // On a fresh start the Playlists tab's listview2 already holds exactly one entry, "My
        // playlist".
        ListView playlists = (ListView) tab(main, MyMusicFragment.class).getView().findViewById(R.id.listview2);
        assertEquals(1, playlists.getAdapter().getCount());
        assertEquals("My playlist", ((PlaylistEntity) playlists.getAdapter().getItem(0)).getName());

        Robolectric.buildService(ServicePlayerFloating.class).create();
        AppUtils.playVideo(main, videos("a"), 0);
        settle();
        // btn_add_playlist opens an AlertDialog that lists playlists by name; choosing item 0 adds
        // the playing video "a".
        floatingWindow(ServicePlayerFloating.class).findViewById(R.id.btn_add_playlist).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("My playlist", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        settle();
        // The adapter item is read again after settle, so the reloaded entry is checked: count 1,
        // and its image taken from the added video's thumbnail URL.
        PlaylistEntity mine = (PlaylistEntity) playlists.getAdapter().getItem(0);
        assertEquals(1, mine.getCount());
        assertEquals("http://127.0.0.1/a.jpg", mine.getImage());

        // Robolectric records started activities instead of launching them, so the test builds
        // VideoByPlaylistIdActivity itself from the recorded intent.
        playlists.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        VideoByPlaylistIdActivity list = Robolectric.buildActivity(VideoByPlaylistIdActivity.class, open).setup().get();
        settle();
        assertEquals("My playlist", list.getTitle().toString());
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.card_recycler_view);
        assertEquals("a", ids(rv));
        // Measuring and laying out gives this list bounds, so the holder for position 0 exists to
        // be clicked.
        rv.measure(0, 0);
        rv.layout(0, 0, 720, 1280);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("a", ids(lastPlayIntent().<VideoObject>getParcelableArrayListExtra("videoLists")));
    }

    /**
     * Runs the same removal scenario on both main screens in turn, each with its own cached file
     * and stored row marked with local status 1.
     */
    @Test
    public void removeFileBroadcastDeletesTheCachedFileOnBothMainScreens() throws Exception {
        VideoDao dao = new VideoDao(app);
        Class<?>[] screens = {MainActivityFloating.class, MainActivityFloatingWebview.class};
        for (Class<?> screen : screens) {
            // Naming the file after the screen's simple class name gives each pass its own file
            // and video id.
            File file = new File(app.getFilesDir(), screen.getSimpleName() + ".mp4");
            assertTrue(file.createNewFile());
            VideoObject video = videos(screen.getSimpleName()).get(0);
            video.setLocalPath(file.getPath());
            video.setLocalStatus(1);
            dao.insert(video);
            ActivityController<? extends Activity> main = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
            settle();
            // Broadcasts recorded while the screen started are cleared, so the later scan sees
            // only what followed the removal.
            shadowOf(app).clearBroadcastIntents();

            // The extra is a new VideoObject with the same id but no local path, carrying only the
            // id, title and thumbnail.
            app.sendBroadcast(new Intent("action.it.remove.file").putExtra("videoObject", videos(video.getVideoId()).get(0)));
            settle();
            // After removal the file is gone, while the stored row remains with status 0 and an
            // empty local path.
            assertFalse(file.exists());
            assertEquals(0, dao.getVideo(video.getVideoId()).getLocalStatus());
            assertEquals("", dao.getVideo(video.getVideoId()).getLocalPath());
            // Passes if at least one "action.it.remove.file.sus" broadcast was sent after the
            // clear.
            boolean redrawn = false;
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                redrawn |= "action.it.remove.file.sus".equals(sent.getAction());
            }
            assertTrue(redrawn);
            main.pause().stop().destroy();
        }
    }

    /**
     * Checks the store's ordering and deletion rules directly through VideoDao, VideoAdapter and
     * PlaylistStore.
     */
    @Test
    public void storeRules() throws Exception {
        VideoDao dao = new VideoDao(app);
        ArrayList<VideoObject> v = videos("a", "b");
        // "a" gets historyOrder 0 and "b" gets 1; raising "a" to 2 and updating yields history "a
        // b", so a higher order sorts first.
        for (int i = 0; i < 2; i++) {
            v.get(i).setHistoryOrder(i);
            dao.insert(v.get(i));
        }
        // The favourite is added before the update, and the update leaves it in place.
        dao.addFavorite(v.get(0));
        v.get(0).setHistoryOrder(2);
        dao.update(v.get(0));
        assertEquals("a b", ids(dao.getHistory()));
        assertEquals("a", ids(dao.getFavorites()));

        // The second argument of setItems decides what removeItem does to the store: with -1,
        // removing "a" drops only its favourite and history stays "a b"; with -2, removing "a"
        // deletes it from history while its favourite survives; with 0, removing the first item
        // leaves the stored history "b" unchanged.
        VideoAdapter adapter = new VideoAdapter(app);
        adapter.setItems(dao.getFavorites(), -1);
        adapter.removeItem(0);
        assertEquals("", ids(dao.getFavorites()));
        assertEquals("a b", ids(dao.getHistory()));
        dao.addFavorite(v.get(0));
        adapter.setItems(dao.getHistory(), -2);
        adapter.removeItem(0);
        assertEquals("b", ids(dao.getHistory()));
        assertEquals("a", ids(dao.getFavorites()));
        adapter.setItems(dao.getHistory(), 0);
        adapter.removeItem(0);
        assertEquals("b", ids(dao.getHistory()));

        // Two launches of the main screen still leave exactly one "My playlist", so the default
        // playlist is not created a second time.
        startMain();
        startMain();
        ArrayList<PlaylistEntity> playlists = new PlaylistStore(app).getPlaylists();
        assertEquals(1, playlists.size());
        assertEquals("My playlist", playlists.get(0).getName());
    }
}
