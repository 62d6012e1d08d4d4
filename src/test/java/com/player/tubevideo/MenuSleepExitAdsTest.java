/*
 * Robolectric tests of the main screen's menu, the sleep-timer dialog and its countdown, back and
 * exit handling, interstitial ads and the promo dialog for another app. Each test writes settings
 * into the app's shared preferences, then builds a floating player service through create and
 * startCommand, a main or search activity, or both. Views are found either among the windows a
 * service added to the window manager (inPlayer) or inside dialog fragments looked up by tag
 * (dialog, waitForDialog). Time is advanced by idling the main looper over a set span, or by real
 * sleeps between idles where the app works on other threads, and started activities and broadcasts
 * are read back from the application's shadow.
 */
package com.player.tubevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.player.tubevideo.utils.CircularSeekBar;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import unnamed.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class MenuSleepExitAdsTest {

    /**
     * Store page prefix; the tests append a package name to build the share text and the rate and
     * promo links they expect.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    private Application app;
    private AppPreferences prefs;

    /**
     * Runs before each test: allows overlays, points the server preference at loopback, and wraps
     * the same preferences in AppPreferences for reading values back.
     */
    @Before
    public void pointAtThisMachine() {
        ShadowSettings.setCanDrawOverlays(true);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit()
                .putString(AppPreferences.KEY_SERVER_URL, "http://127.0.0.1:8089/").commit();
        prefs = new AppPreferences(app);
    }

    private void setting(String key, int value) {
        // commit writes synchronously, so the int is stored before the screen or service built
        // next reads it; used for ad mode, ad network and search-ad count.
        app.getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit().putInt(key, value).commit();
    }

    private MainActivityFloating main() {
        return Robolectric.buildActivity(MainActivityFloating.class).setup().get();
    }

    private <T extends Service> T player(Class<T> type) {
        // Calls startCommand with flags 0 and start id 1, so the service is both created and
        // started, and returns the service instance.
        return Robolectric.buildService(type).create().startCommand(0, 1).get();
    }

    /** Waits for the app's background threads (BackgroundTask) and runs what they post. */
    private void waitAndIdle(long ms) throws InterruptedException {
        // ms is covered in whole 100 ms steps, each a real sleep followed by draining the main
        // looper; for example 2500 gives 25 rounds.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    private Intent started() {
        // Each call removes and returns the oldest recorded activity start not yet read, or null
        // when none remains, so a lone call discards starts a test does not check.
        return shadowOf(app).getNextStartedActivity();
    }

    private View inPlayer(Service player, int id) {
        // Searches every view the player added to its window manager and returns the first match
        // for the id, or null when no window holds it.
        WindowManager wm = (WindowManager) player.getSystemService(Service.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(id) != null) return view.findViewById(id);
        }
        return null;
    }

    private Dialog dialog(AppCompatActivity activity, String tag) {
        // Gives null both when no fragment has the tag and when the fragment's dialog has not been
        // created yet.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    private Object startAppAd(Object screen) {
        // Reads the screen's private startAppAd field by reflection; the ad tests treat null as no
        // such ad requested yet.
        return ReflectionHelpers.getField(screen, "startAppAd");
    }

    /**
     * The player is started before the main screen, so choosing a floating size has a running
     * window to resize; the first started() call discards launches made during setup.
     */
    @Test
    public void menuOpensSearchSharesRatesSleepAndResizesTheRunningPlayer() {
        ServicePlayerFloating player = player(ServicePlayerFloating.class);
        MainActivityFloating activity = main();
        started();

        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), started().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share starts a chooser whose EXTRA_INTENT is an ACTION_SEND with this app's store page
        // as its text; rate opens that same page as data.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(STORE + "com.player.tubevideo", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(STORE + "com.player.tubevideo", started().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_sleep);
        ShadowLooper.idleMainLooper();
        assertNotNull(dialog(activity, "datetimes"));

        // The size dialog lists four choices; picking index 3 stores 3 and sets the running
        // player's root layout width to floating_drag_width_large.
        shadowOf(activity).clickMenuItem(R.id.action_floating_size);
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, sizes.getListView().getCount());
        shadowOf(sizes).clickOnItem(3);
        ShadowLooper.idleMainLooper();
        assertEquals(3, prefs.getFloatingSize());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.floating_drag_width_large),
                inPlayer(player, R.id.layout_root_player).getLayoutParams().width);
    }

    @Test
    public void playersSleepButtonOpensTheDialogWhoseBarSwitchAndCountdownWork() {
        // A stored ten-minute timer (600000 ms) is shown as "10:00" and as the ring's progress,
        // which is kept in milliseconds.
        prefs.setSleepTimer(10 * 60 * 1000);
        ServicePlayerFloating player = player(ServicePlayerFloating.class);
        MainActivityFloating activity = main();
        inPlayer(player, R.id.btn_sleep).performClick();
        ShadowLooper.idleMainLooper();
        // Five tab fragments plus one dialog: a single tap on the player's sleep button adds
        // exactly one dialog fragment.
        assertEquals(5 + 1, activity.getSupportFragmentManager().getFragments().size()); // tabs, one dialog
        Dialog dialog = dialog(activity, "datetimes");
        CircularSeekBar bar = (CircularSeekBar) dialog.findViewById(R.id.seek_timer);
        TextView minutes = (TextView) dialog.findViewById(R.id.txt_minute);
        assertEquals("10:00", minutes.getText().toString());
        assertEquals(600000, bar.getProgress());

        // A touch on the ring's right side is a quarter turn: 30 of the 120 minutes.
        float x = bar.getWidth() - 12, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The touch is written straight to preferences, so the text and the stored timer both read
        // 30 minutes, 1800000 ms.
        assertEquals("30:00", minutes.getText().toString());
        assertEquals(1800000, prefs.getSleepTimer());

        Switch on = (Switch) dialog.findViewById(R.id.switch_time);
        // Turning the switch on starts the countdown: after 3 s of looper time the timer is down
        // by 3000 ms to 1797000, shown as "29:57" in the text and on the ring.
        on.performClick();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.isSleepTimerEnabled());
        assertEquals(1800000 - 3000, prefs.getSleepTimer());
        assertEquals(1800000 - 3000, bar.getProgress());
        assertEquals("29:57", minutes.getText().toString());

        // Turning it off stops the countdown: a further 5 s of looper time leaves the stored value
        // at 1797000.
        on.performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(prefs.isSleepTimerEnabled());
        assertEquals(1800000 - 3000, prefs.getSleepTimer());
    }

    @Test
    public void theSearchScreenOpensOneSleepDialogForThePlayersButton() {
        ServicePlayerFloating player = player(ServicePlayerFloating.class);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        inPlayer(player, R.id.btn_sleep).performClick();
        ShadowLooper.idleMainLooper();
        int dialogs = 0;
        // Counts fragments tagged "datetimes" among all of the search screen's fragments, so a
        // second dialog would make the count 2.
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            dialogs += "datetimes".equals(fragment.getTag()) ? 1 : 0;
        }
        assertEquals(1, dialogs);
    }

    @Test
    public void sleepTimeUpClosesEitherPlayerAndSwitchesTheTimerOff() throws Exception {
        // For each player type: a 1500 ms timer is enabled and the start broadcast sent; 1 s of
        // looper time leaves 500 ms, and about 2 s of real waiting lets it run out, switching the
        // timer off and stopping the service.
        for (Class<? extends Service> type : Arrays.asList(ServicePlayerFloating.class, ServicePlayerFloatingWebView.class)) {
            prefs.setSleepTimer(1500);
            prefs.setSleepTimerEnabled(true);
            ServiceController<? extends Service> player = Robolectric.buildService(type).create().startCommand(0, 1);
            app.sendBroadcast(new Intent("action.it.change.statusbar.timer.start"));
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(500, prefs.getSleepTimer());

            waitAndIdle(2000);
            assertFalse(prefs.isSleepTimerEnabled());
            assertTrue(shadowOf(player.get()).isStoppedBySelf());
            // Each player is destroyed before the next pass, so only one service runs the
            // countdown at a time.
            player.destroy();
        }
    }

    @Test
    public void backReturnsThePlayerToFloatingElseRateDialogWithOkAndExit() {
        player(ServicePlayerFloating.class);
        MainActivityFloating activity = main();
        // With view mode 1 the first back press only resets the mode to 0 and shows no dialog.
        prefs.setViewMode(1);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, prefs.getViewMode());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The next back press shows the "Rate for us" dialog; its negative button opens this app's
        // store page and leaves the activity running.
        activity.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate for us", shadowOf(rate).getTitle().toString());
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(STORE + "com.player.tubevideo", started().getDataString());
        assertFalse(activity.isFinishing());

        // The positive button finishes the activity, with no interstitial requested while exit ads
        // are not enabled.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertNull(activity.interstitialAd);

        // With the settings asking for an exit ad, Exit asks the network (which has none) and closes.
        setting(AppPreferences.KEY_EXIT_AD_MODE, 1);
        // With exit ad mode 1 and ad network 1, a further back press and positive click leave
        // interstitialAd set.
        setting(AppPreferences.KEY_AD_NETWORK, 1);
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.interstitialAd);
    }

    @Test
    public void adsAtStartAndAfterSearchAskTheConfiguredNetworkAndTheAppGoesOn() throws Exception {
        // With ad show mode 1, no startAppAd exists right after setup, one exists after about 3.5
        // s, and interstitialAd stays null.
        setting(AppPreferences.KEY_AD_SHOW_MODE, 1);
        MainActivityFloating activity = main();
        assertNull(startAppAd(activity));
        waitAndIdle(3500);
        assertNotNull(startAppAd(activity));
        assertNull(activity.interstitialAd);

        // A search-ad count of 1 with network 1: submitting a query (setQuery with true submits
        // it) leads within about 2.5 s to adShown 1, both ad fields set, and the search screen
        // still open.
        setting(AppPreferences.KEY_SEARCH_AD_COUNT, 1);
        setting(AppPreferences.KEY_AD_NETWORK, 1);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((SearchView) ReflectionHelpers.getField(search, "searchView")).setQuery("piano", true);
        waitAndIdle(2500);
        assertEquals(1, prefs.getAdShown());
        assertNotNull(search.interstitialAd);
        assertNotNull(startAppAd(search));
        assertFalse(search.isFinishing());
    }

    @Test
    public void facebooksMissingAdFallsBackToStartApp() {
        // Ad show mode 2 with network 1: clicking the Genres tab sets interstitialAd at once,
        // while startAppAd appears only after the looper runs.
        setting(AppPreferences.KEY_AD_SHOW_MODE, 2);
        setting(AppPreferences.KEY_AD_NETWORK, 1);
        MainActivityFloating activity = main();
        activity.findViewById(R.id.ll_bottom_genres).performClick();
        assertNotNull(activity.interstitialAd);
        assertNull(startAppAd(activity));
        ShadowLooper.idleMainLooper();
        assertNotNull(startAppAd(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withAdsRemovedTheGenresTabShowsNoAdOnEitherMainScreen() {
        setting(AppPreferences.KEY_AD_SHOW_MODE, 2);
        setting(AppPreferences.KEY_AD_NETWORK, 1);
        // KEY_AD_FREE set to true outweighs the same ad settings: clicking Genres leaves
        // interstitialAd null on both main screens.
        app.getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit().putBoolean(AppPreferences.KEY_AD_FREE, true).commit();
        MainActivityFloatingWebview web = Robolectric.buildActivity(MainActivityFloatingWebview.class).setup().get();
        web.findViewById(R.id.ll_bottom_genres).performClick();
        assertNull(web.interstitialAd);
        MainActivityFloating activity = main();
        activity.findViewById(R.id.ll_bottom_genres).performClick();
        assertNull(activity.interstitialAd);
    }

    @Test
    public void versionExtraShowsTheNewAppWhoseOkOpensItsStorePageAndEndsTheApp() {
        // The extra is split on semicolons into a flag, a package, an app name, a description and
        // an icon location; flag 1 makes the screen show the "dialogupdates" dialog with the name,
        // the description and a loaded icon.
        Intent intent = new Intent(app, MainActivityFloating.class).putExtra("strVersionApp",
                "1;com.example.other;Other App;Try it;http://127.0.0.1:8089/icon.png");
        MainActivityFloating activity = Robolectric.buildActivity(MainActivityFloating.class, intent).setup().get();
        Dialog promo = waitForDialog(activity, "dialogupdates");
        assertEquals("Other App", ((TextView) promo.findViewById(R.id.tv_appName)).getText().toString());
        assertEquals("Try it", ((TextView) promo.findViewById(R.id.tv_description)).getText().toString());
        assertNotNull(((ImageView) promo.findViewById(R.id.image_thumbnail)).getDrawable());
        // Discards launches made so far, so the next started() returns the store page opened by
        // OK.
        started();

        // The app's own receiver would end this JVM on action.ACTION_FORCE: take it off first.
        activity.unregisterReceiver(ReflectionHelpers.<BroadcastReceiver>getField(activity, "actionReceiver"));
        ((android.support.v7.app.AlertDialog) promo).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK opens the promoted package's store page and sends an "action.ACTION_FORCE" broadcast.
        assertEquals(STORE + "com.example.other", started().getDataString());
        boolean force = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            force |= "action.ACTION_FORCE".equals(sent.getAction());
        }
        assertTrue(force);
    }

    /**
     * Flag 0 shows no promo after half a second; flag 2 does, and the dialog is still filled after
     * the activity is recreated.
     */
    @Test
    public void onlyAVersionFlagOtherThanZeroShowsTheDialogOnEitherMainScreen() throws Exception {
        Intent intent = new Intent(app, MainActivityFloatingWebview.class).putExtra("strVersionApp",
                "0;com.example.other;Other App;Try it;http://127.0.0.1:8089/icon.png");
        MainActivityFloatingWebview none = Robolectric.buildActivity(MainActivityFloatingWebview.class, intent).setup().get();
        waitAndIdle(500);
        assertNull(dialog(none, "dialogupdates"));

        // putExtra replaces the earlier value on the same Intent, so only the flag changes for the
        // second screen.
        intent.putExtra("strVersionApp", "2;com.example.other;Other App;Try it;http://127.0.0.1:8089/icon.png");
        ActivityController<MainActivityFloatingWebview> controller = Robolectric.buildActivity(MainActivityFloatingWebview.class, intent).setup();
        Dialog promo = waitForDialog(controller.get(), "dialogupdates");
        assertEquals("Other App", ((TextView) promo.findViewById(R.id.tv_appName)).getText().toString());
        assertEquals("Try it", ((TextView) promo.findViewById(R.id.tv_description)).getText().toString());
        // turned: the framework makes the dialog again
        promo = dialog(controller.recreate().get(), "dialogupdates");
        assertEquals("Other App", ((TextView) promo.findViewById(R.id.tv_appName)).getText().toString());
    }

    /**
     * Polls up to 50 times, 50 ms apart with looper idling, about 2.5 s in all, stopping as soon
     * as the tagged dialog exists, and returns it or null once time runs out.
     */
    private Dialog waitForDialog(AppCompatActivity activity, String tag) {
        for (int i = 0; i < 50 && dialog(activity, tag) == null; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
        }
        return dialog(activity, tag);
    }
}
