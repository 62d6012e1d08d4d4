/*
 * Each test starts a DataServer on a free port, writes its address into the app's server setting
 * and grants overlay drawing, so every screen built here loads its data from that server. A test
 * builds a screen, clicks, scrolls or picks menu items, then calls settle, which runs the main
 * looper until no BackgroundTask thread is alive, before it checks adapter counts, texts and the
 * last broadcast. The helpers share this order: fragment finds a shown fragment, open builds
 * whichever activity the last tap started, assertPlayed reads the last broadcast, and scrolled
 * fires a RecyclerView's scroll callback without moving it.
 */
package com.player.tubevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.tubevideo.object.VideoObject;

import androidx.test.platform.app.InstrumentationRegistry;

import dataserver.DataServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import unnamed.AppPreferences;
import unnamed.BackgroundTask;
import unnamed.GenresFragment;
import unnamed.HomeFragment;

/** The jobs of Top, Genres, a channel's playlists, a playlist's videos and Search, against the data server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowseAndSearchTest {

    /**
     * Started fresh before each test and stopped after it, so no test sees another's server.
     */
    private DataServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() then gives the address that is written to
        // the preferences.
        server = DataServer.start(0);
        // commit writes synchronously, unlike apply, so the setting is in place before any
        // activity or repository reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit()
                .putString(AppPreferences.KEY_SERVER_URL, server.url()).commit();
        // Reports the overlay permission as granted for any screen or service that checks it.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void topTabPagesTheBannerAndPlaysATopPlaylistFromTheTappedVideo() throws Exception {
        // setup() runs create, start, resume and visible, so the home fragment's views exist when
        // settle returns.
        MainActivityFloating activity = Robolectric.buildActivity(MainActivityFloating.class).setup().get();
        settle();
        View home = fragment(activity, HomeFragment.class).getView();
        ViewPager banner = (ViewPager) home.findViewById(R.id.viewpager);
        // The banner's adapter holds five pages of the server's data set.
        assertEquals(5, banner.getAdapter().getCount());
        int page = banner.getCurrentItem();
        // Advancing only the looper's clock by three seconds must turn the banner by exactly one
        // page; more or fewer turns fail the next assertion.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(page + 1, banner.getCurrentItem());

        RecyclerView rows = (RecyclerView) home.findViewById(R.id.card_recycler_view);
        assertEquals(3, rows.getAdapter().getItemCount());
        // the first row's picture comes from the server (160 wide; the placeholder is 64)
        ImageView thumb = (ImageView) ((ViewGroup) rows.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.layout_videos)).getChildAt(0).findViewById(R.id.img_thumb);
        // The picture loads on another thread, so each of up to 300 rounds sleeps 10 ms of real
        // time and then runs 10 ms of looper time to deliver the bitmap; the loop stops once the
        // bitmap is 160 wide.
        for (int i = 0; i < 300 && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() != 160; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(160, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        // The second row holds ten videos; tapping child 1 must broadcast all ten with position 1.
        View newReleases = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("New Releases", text(newReleases, R.id.txt_name));
        ViewGroup strip = (ViewGroup) newReleases.findViewById(R.id.layout_videos);
        assertEquals(10, strip.getChildCount());
        assertEquals("Festival Drop Live", text(strip.getChildAt(1), R.id.txt_name));
        strip.getChildAt(1).performClick();
        // Checks the last broadcast: position 1, a list of 10 videos, and item 1 of that list is
        // the tapped video.
        assertPlayed(1, 10, "vid00000031");
    }

    @Test
    public void backOnTheTopTabThePageShowsItsBannerFirst() throws Exception {
        // Touch mode is set before the activity is built, so the tab switches run under the same
        // focus rules as on a touch device.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as on a phone
        MainActivityFloating activity = Robolectric.buildActivity(MainActivityFloating.class).setup().get();
        settle();
        activity.findViewById(R.id.ll_bottom_genres).performClick();
        settle();
        activity.findViewById(R.id.ll_bottom_top).performClick();
        settle();
        // A scroll of 0 means the home fragment's root view is back at its top, where the banner
        // is.
        assertEquals(0, fragment(activity, HomeFragment.class).getView().getScrollY());
    }

    @Test
    public void aBannerLoadedWhileTheScreenIsPausedPagesOnlyOnceItResumes() throws Exception {
        // The controller is kept so the test can pause and resume the activity later.
        ActivityController<MainActivityFloating> controller = Robolectric.buildActivity(MainActivityFloating.class).setup();
        settle();
        HomeFragment home = (HomeFragment) fragment(controller.get(), HomeFragment.class);
        ViewPager banner = (ViewPager) home.getView().findViewById(R.id.viewpager);
        // The activity is paused before loadBanner, so the banner gets its pages while the screen
        // is not resumed.
        controller.pause();
        home.loadBanner();
        settle();
        int page = banner.getCurrentItem();
        // Seven seconds, more than twice the three that turn a resumed banner once, must leave the
        // page unchanged while paused.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(page, banner.getCurrentItem());
        controller.resume();
        // After resume, the same three seconds of looper time give exactly one turn.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(page + 1, banner.getCurrentItem());
    }

    @Test
    public void genreOpensItsChannelsPlaylistsAndScrollingLoadsTheNextPage() throws Exception {
        MainActivityFloating activity = Robolectric.buildActivity(MainActivityFloating.class).setup().get();
        // The tab is clicked before any settle, so the one settle that follows waits for both the
        // home load and the genre load.
        activity.findViewById(R.id.ll_bottom_genres).performClick();
        settle();
        RecyclerView grid = (RecyclerView) fragment(activity, GenresFragment.class).getView().findViewById(R.id.card_recycler_view);
        assertEquals(6, grid.getAdapter().getItemCount());
        assertEquals("Pop", text(grid.findViewHolderForAdapterPosition(0).itemView, R.id.txt_name));
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();

        // open checks that the tap started PlaylistOfChannelActivity and builds it from that very
        // intent, so the genre's extras reach it.
        PlaylistOfChannelActivity channel = open(activity, PlaylistOfChannelActivity.class);
        assertEquals("Pop", channel.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) channel.findViewById(R.id.card_recycler_view);
        // The first page shows 20 of this channel's 23 playlists.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Pop Hits 2025", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.txt_name));
        assertEquals("3 videos", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.txt_count));
        // Scrolling by 100000 px reaches the end of the list whatever its length, which must fetch
        // the next page: 20 + 3 = 23.
        list.scrollBy(0, 100000);
        settle();
        assertEquals(23, list.getAdapter().getItemCount());
        // A second scroll to the end must add nothing once all 23 are in, so the list gets no
        // empty or repeated page.
        list.scrollBy(0, 100000);
        settle();
        assertEquals(23, list.getAdapter().getItemCount());
        assertEquals("Pop Classics & Gold", text(list.findViewHolderForAdapterPosition(22).itemView, R.id.txt_name));
    }

    @Test
    public void playlistOpensItsVideosUnderItsNameAndATapPlaysThem() throws Exception {
        // The channel screen is built directly with channelId and channelName extras and only
        // created, not started, so its list exists while the first page is still loading.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaylistOfChannelActivity.class)
                .putExtra("channelId", "UCjazz").putExtra("channelName", "Jazz");
        ActivityController<PlaylistOfChannelActivity> created = Robolectric.buildActivity(PlaylistOfChannelActivity.class, intent).create();
        PlaylistOfChannelActivity channel = created.get();
        RecyclerView playlists = (RecyclerView) channel.findViewById(R.id.card_recycler_view);
        // The test then expects just this channel's two playlists and a hidden progress bar, so a
        // scroll during the first load must neither add a page nor leave the spinner visible.
        scrolled(playlists); // while the first page loads
        created.start().resume().visible();
        settle();
        assertEquals(View.GONE, channel.findViewById(R.id.progressBar).getVisibility());
        assertEquals(2, playlists.getAdapter().getItemCount());
        playlists.findViewHolderForAdapterPosition(1).itemView.performClick();

        // Tapping playlist 1 opens VideoGenresActivity, whose title is that playlist's name.
        VideoGenresActivity videos = open(channel, VideoGenresActivity.class);
        assertEquals("Late Night Jazz", videos.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) videos.findViewById(R.id.card_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Late Night Jazz Piano", text(row, R.id.txt_name));
        assertEquals("Jazz Lounge", text(row, R.id.txt_author));
        // The duration is shown as hours, minutes and seconds.
        assertEquals("1:02:15", text(row, R.id.txt_duration));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Position 1 of the playlist's two videos is the one sent to the player.
        assertPlayed(1, 2, "vid00000018");
    }

    @Test
    public void searchSuggestsPagesSortsAndFiltersToMusic() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.card_recycler_view);
        // Music only before any query re-runs the empty query: nothing loads.
        shadowOf(activity).clickMenuItem(R.id.menu_music_only);
        settle();
        assertEquals(0, list.getAdapter().getItemCount());
        // A second click turns music only off again, so the searches below start unfiltered.
        shadowOf(activity).clickMenuItem(R.id.menu_music_only);

        // The SearchView is the action view of the toolbar menu's action_search item.
        SearchView searchView = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // setQuery with submit false only types the text; suggestions load in the background, so
        // the loop settles up to 100 times until the suggestions adapter has rows.
        searchView.setQuery("summer l", false);
        for (int i = 0; i < 100 && searchView.getSuggestionsAdapter().getCount() == 0; i++) {
            settle();
        }
        assertEquals(3, searchView.getSuggestionsAdapter().getCount());

        // submit true runs the search itself, whose first page holds 20 results.
        searchView.setQuery("official", true);
        settle();
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("vid00000004", videoAt(list, 0));
        // Scrolling to the end loads the next page, which brings the total to 21.
        list.scrollBy(0, 100000);
        settle();
        assertEquals(21, list.getAdapter().getItemCount());

        // The sort dialog is a single-choice list; checking item 1 and pressing the positive
        // button picks the second order.
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        sort.getListView().setItemChecked(1, true);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One idle lets the button's handler start the new search before the scroll callback is
        // fired on the old list.
        ShadowLooper.idleMainLooper();
        scrolled(list); // the old list, at its end, while the sorted search loads
        settle();
        // The sorted search replaces the 21 old rows with its own first 20, and the scroll fired
        // on the old list added no page.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("vid00000032", videoAt(list, 0));

        // Music only now filters the sorted search: 19 rows, the same first video, and neither of
        // the two excluded ids anywhere in the list.
        shadowOf(activity).clickMenuItem(R.id.menu_music_only);
        settle();
        assertEquals(19, list.getAdapter().getItemCount());
        assertEquals("vid00000032", videoAt(list, 0));
        for (int i = 0; i < 19; i++) {
            assertFalse(videoAt(list, i).equals("vid00000037") || videoAt(list, i).equals("vid00000039"));
        }

        // A query with no match empties the list and must still hide the progress bar.
        searchView.setQuery("zzzz", true);
        settle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    // The callback a list gives its scroll listeners when it scrolls or lays out.
    private static void scrolled(RecyclerView list) throws Exception {
        // dispatchOnScrolled is not public, so it is looked up and opened by reflection; calling
        // it with 0, 0 runs the scroll listeners without moving the list.
        Method dispatch = RecyclerView.class.getDeclaredMethod("dispatchOnScrolled", int.class, int.class);
        dispatch.setAccessible(true);
        dispatch.invoke(list, 0, 0);
    }

    private static String videoAt(RecyclerView list, int position) {
        // Casts the adapter to unnamed.VideoAdapter, so this works only on lists that use that
        // adapter; any other adapter throws ClassCastException.
        return ((unnamed.VideoAdapter) list.getAdapter()).getItems().get(position).getVideoId();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Fragment fragment(AppCompatActivity activity, Class<?> type) {
        // Returns the first fragment of the given type in the support fragment manager and fails
        // the test if none is shown.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError(type + " not shown");
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
        // getNextStartedActivity takes the next started intent off Robolectric's queue, so each
        // call sees a newer start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Built from that intent so its extras reach the new screen; settle then waits for that
        // screen's own loads.
        T activity = Robolectric.buildActivity(type, next).setup().get();
        settle();
        return activity;
    }

    private static void assertPlayed(int position, int count, String videoId) {
        // Only the last broadcast sent through the application is checked, so it must come from
        // the most recent tap.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent played = sent.get(sent.size() - 1);
        assertEquals("action.it.item.listview.clicked", played.getAction());
        // The default of -1 makes a missing position extra fail the check.
        assertEquals(position, played.getIntExtra("videoPosition", -1));
        ArrayList<VideoObject> videos = played.getParcelableArrayListExtra("videoLists");
        assertEquals(count, videos.size());
        assertEquals(videoId, videos.get(position).getVideoId());
    }

    // Runs the main looper until no BackgroundTask is left running.
    private static void settle() throws InterruptedException {
        // Up to 300 rounds, each running 10 ms of looper time and sleeping 10 ms of real time,
        // about three seconds in all.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            boolean busy = false;
            // Scans every live thread for a BackgroundTask that has not ended yet.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= thread instanceof BackgroundTask && thread.isAlive();
            }
            if (!busy) {
                // One more idle after the threads end delivers whatever they posted to the main
                // looper before the test checks the screen.
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                return;
            }
            Thread.sleep(10);
        }
        // Fails the test if background work is still running after all 300 rounds.
        assertTrue("background work still running", false);
    }
}
