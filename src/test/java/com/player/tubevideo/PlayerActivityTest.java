/*
 * Drives PlayerActivity under Robolectric against a local data server, starting each test with a
 * three-video queue whose second entry plays. Each test then taps rows, pages lists, fires player
 * callbacks or changes the configuration, and checks the loaded video, the tabs, the pager and the
 * history. Private helpers reach into the activity by reflection for its player, fragments and
 * listeners. settle() must follow any step that starts background work, since results reach the
 * views only through the main looper after the BackgroundTask threads end.
 */
package com.player.tubevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.player.tubevideo.object.VideoObject;

import dataserver.DataServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppPreferences;
import unnamed.BackgroundTask;
import unnamed.RelatedVideoFragment;
import unnamed.VideoAdapter;
import unnamed.VideoDao;

/** PlayerActivity, started with three videos at position 1, on the player API stand-in and the data server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private DataServer server;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    @Before
    public void start() throws Exception {
        // Port 0 is passed on and the address is read back from server.url(), so no test depends
        // on a fixed port.
        server = DataServer.start(0);
        // The server address must be committed before the activity is built, because its first
        // loads run during setup(); commit() writes synchronously, unlike apply().
        RuntimeEnvironment.getApplication().getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit()
                .putString(AppPreferences.KEY_SERVER_URL, server.url()).commit();
        ArrayList<VideoObject> videos = new ArrayList<>();
        for (String id : new String[]{"vid00000001", "vid00000002", "vid00000003"}) {
            VideoObject video = new VideoObject();
            video.setVideoId(id);
            videos.add(video);
        }
        // The extras carry the queue and index 1, so the activity starts on vid00000002.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putParcelableArrayListExtra("videoLists", videos).putExtra("videoPosition", 1);
        // setup() takes the activity through create, start and resume, so views and player
        // callbacks exist before settle() waits for the first loads.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void playsTheVideoAtItsPositionMarkedInThePlayingTabAndWritesHistory() throws Exception {
        assertEquals("vid00000002", loaded());
        RecyclerView playing = list(0);
        assertEquals("vid00000001 vid00000002 vid00000003", ids(playing));
        // selectedPosition is private to the adapter and read by reflection; it must equal the
        // intent's index.
        assertEquals(1, field(playing.getAdapter(), "selectedPosition"));
        LinearLayoutManager layout = (LinearLayoutManager) playing.getLayoutManager();
        // The list must have scrolled so that row 1 lies between the first and last visible rows.
        assertTrue(layout.findFirstVisibleItemPosition() <= 1 && 1 <= layout.findLastVisibleItemPosition());
        // The first history entry must be the video just played.
        assertEquals("vid00000002", new VideoDao(activity).getHistory().get(0).getVideoId());
    }

    @Test
    public void relatedTabFillsPagesOnScrollAndATapPlaysTheRelatedVideo() throws Exception {
        pager().setCurrentItem(1);
        settle();
        RecyclerView related = list(1);
        // The first related page holds 20 items and leaves out the video now playing.
        assertEquals(20, related.getAdapter().getItemCount());
        assertFalse(ids(related).contains("vid00000002"));
        // Scrolling far past the end asks for the next page; 33 means 13 more items were appended.
        related.scrollBy(0, 100000);
        settle();
        assertEquals(33, related.getAdapter().getItemCount());
        // ids() writes a null item as the word null, so this catches any placeholder left behind
        // after the page arrives.
        assertFalse(ids(related).contains("null"));

        // The last visible row is tapped because it surely has a view holder after the scroll.
        int last = ((LinearLayoutManager) related.getLayoutManager()).findLastVisibleItemPosition();
        String tapped = ((VideoAdapter) related.getAdapter()).getItems().get(last).getVideoId();
        related.findViewHolderForAdapterPosition(last).itemView.performClick();
        settle();
        assertEquals(tapped, loaded());
        // A related tap brings the pager back to the playing tab, whose marked row carries the
        // tapped index.
        assertEquals(0, pager().getCurrentItem());
        assertEquals(last, field(list(0).getAdapter(), "selectedPosition"));
    }

    // A new current video, set while a page loads or while the list is scrolled, shows its own related videos, which page.
    @Test
    public void aNewCurrentVideoShowsItsRelatedVideosAndTheyPage() throws Exception {
        pager().setCurrentItem(1);
        settle();
        RelatedVideoFragment related = (RelatedVideoFragment) field(activity, "relatedFragment");
        RecyclerView list = list(1);
        list.scrollBy(0, 100000);
        // The current video changes while the scroll's page request may still be running; the list
        // must end up showing vid00000001's related videos, so that id is absent.
        related.setCurrentVideo(video("vid00000001"));
        settle();
        assertFalse(ids(list).contains("vid00000001"));
        // Scrolling up and then down again starts paging for the new video; more than 20 items
        // shows that a second page arrived.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        settle();
        assertTrue(list.getAdapter().getItemCount() > 20);

        // For vid00000035 the server yields exactly these five ids in this order, so paging adds
        // no repeats and no null row.
        related.setCurrentVideo(video("vid00000035"));
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        settle();
        assertEquals("vid00000036 vid00000038 vid00000037 vid00000039 vid00000040", ids(list));
    }

    private static VideoObject video(String id) {
        VideoObject video = new VideoObject();
        video.setVideoId(id);
        return video;
    }

    @Test
    public void aTapOnAPlayingRowPlaysItAndTheEndOfAVideoReplaysIt() throws Exception {
        list(0).findViewHolderForAdapterPosition(2).itemView.performClick();
        settle();
        assertEquals("vid00000003", loaded());
        assertEquals(2, field(list(0).getAdapter(), "selectedPosition"));

        // The history order rises by one for each video played, which lets the replay at the end
        // be counted.
        AppPreferences preferences = new AppPreferences(activity);
        int order = preferences.getHistoryOrder();
        // The pager is left on tab 1, and the listener is called directly, so the test can show
        // that the end of a video brings the pager back to tab 0 and replays the same id.
        pager().setCurrentItem(1);
        ((YouTubePlayer.PlayerStateChangeListener) field(activity, "stateListener")).onVideoEnded();
        settle();
        assertEquals("vid00000003", loaded());
        assertEquals(order + 1, preferences.getHistoryOrder());
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void landscapeIsFullScreenAndBackLeavesFullScreenBeforeClosing() throws Exception {
        // turn() delivers the new qualifiers to the same activity instance, so fullscreen follows
        // the orientation without a restart.
        turn("+land");
        assertTrue(fullScreen());
        turn("+port");
        assertFalse(fullScreen());

        turn("+land");
        // In landscape the first back press only leaves full screen; only the second finishes the
        // activity.
        activity.onBackPressed();
        settle();
        assertFalse(fullScreen());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRestoredPlayerIsKeptAndPlaysTheTappedRow() throws Exception {
        // The player field is cleared and the same player is handed back with wasRestored true;
        // the activity must take it again and still load tapped rows.
        Object player = field(activity, "youTubePlayer");
        Field kept = PlayerActivity.class.getDeclaredField("youTubePlayer");
        kept.setAccessible(true);
        kept.set(activity, null);
        activity.onInitializationSuccess((YouTubePlayer.Provider) field(activity, "playerFragment"), (YouTubePlayer) player, true);
        list(0).findViewHolderForAdapterPosition(2).itemView.performClick();
        settle();
        assertEquals("vid00000003", loaded());
    }

    @Test
    public void aFailedInitialisationIsToldToTheUser() throws Exception {
        // The toast must name the result, and the failure must not finish the activity.
        activity.onInitializationFailure((YouTubePlayer.Provider) field(activity, "playerFragment"),
                YouTubeInitializationResult.SERVICE_MISSING);
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SERVICE_MISSING"));
        assertFalse(activity.isFinishing());
    }

    private void turn(String qualifiers) throws Exception {
        // A leading plus in Robolectric qualifiers changes only the named qualifier and keeps the
        // rest.
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        settle();
    }

    private boolean fullScreen() {
        int flags = activity.getWindow().getAttributes().flags;
        // Exactly one of the two window flags may be set: FLAG_FULLSCREEN when fullscreen is true,
        // FLAG_FORCE_NOT_FULLSCREEN when it is false.
        assertEquals(activity.fullscreen, (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotEquals(activity.fullscreen, (flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
        return activity.fullscreen;
    }

    // The video the player was last asked to load.
    private String loaded() throws Exception {
        // The player object keeps the id of its last load in a videoId field, read here by
        // reflection.
        return (String) field(field(activity, "youTubePlayer"), "videoId");
    }

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    private RecyclerView list(int tab) {
        // The tab's fragment comes from the pager adapter, and its view must already exist, so
        // call this only after setup and settle().
        Object fragment = ((unnamed.FragmentTabsAdapter) pager().getAdapter()).getItem(tab);
        return (RecyclerView) ((unnamed.BaseFragment) fragment).getView().findViewById(R.id.card_recycler_view);
    }

    private static String ids(RecyclerView list) {
        StringBuilder ids = new StringBuilder();
        for (VideoObject video : ((VideoAdapter) list.getAdapter()).getItems()) {
            // Ids are joined by single spaces, so whole-list comparisons such as vid00000001
            // vid00000002 vid00000003 are exact.
            ids.append(ids.length() > 0 ? " " : "").append(video == null ? "null" : video.getVideoId());
        }
        return ids.toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // Runs the main looper until no BackgroundTask is left running.
    private static void settle() throws InterruptedException {
        // At most 300 rounds of a 10 ms idle and a 10 ms sleep; after that the method returns
        // without failing.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only live BackgroundTask threads count as busy; the server's own threads are
                // ignored.
                busy |= thread instanceof BackgroundTask && thread.isAlive();
            }
            if (!busy) {
                // One more idle runs whatever a task posted to the main looper just before it
                // ended.
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                return;
            }
            Thread.sleep(10);
        }
    }
}
