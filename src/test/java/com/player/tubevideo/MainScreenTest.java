/*
 * Checks that MainActivityFloating opens titled Top Music with its five bottom labels in the
 * expected order, and that clicking the Genres bottom item moves the ViewPager to page 1 and
 * changes the action bar title to Genres.
 */
package com.player.tubevideo;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.AppPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenOpensOnTopMusicAndSwitchesToGenres() {
        // Overlay permission and a loopback server preference are set before the activity is
        // built, so its startup reads them.
        ShadowSettings.setCanDrawOverlays(true);
        RuntimeEnvironment.getApplication().getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit()
                .putString(AppPreferences.KEY_SERVER_URL, "http://127.0.0.1:8089/").commit();
        MainActivityFloating activity = Robolectric.buildActivity(MainActivityFloating.class).setup().get();
        assertEquals("Top Music", activity.getSupportActionBar().getTitle().toString());
        // tabs[i] and names[i] pair up by index, so both arrays must stay in the same order.
        int[] tabs = {R.id.txt_bottom_top, R.id.txt_bottom_genres, R.id.txt_bottom_mymusic,
                R.id.txt_bottom_favorite, R.id.txt_bottom_history};
        String[] names = {"Top Music", "Genres", "Playlists", "Favorite", "History"};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(names[i], ((TextView) activity.findViewById(tabs[i])).getText().toString());
        }

        activity.findViewById(R.id.ll_bottom_genres).performClick();
        // Idling the main looper runs whatever the click queued before the page and title are
        // checked.
        ShadowLooper.idleMainLooper();

        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Genres", activity.getSupportActionBar().getTitle().toString());
    }
}
