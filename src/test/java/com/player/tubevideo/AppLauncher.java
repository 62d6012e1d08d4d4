/*
 * A Robolectric test method that opens one activity on a simulated 360x640dp screen, runs its main
 * looper for 40 rounds, then saves the screen as a PNG and prints the visible texts. Before the
 * activity is built, it starts a local DataServer and writes its URL into AppPreferences, so every
 * request the app makes goes there. Services the app asks for are created on each pass of the wait
 * loop. System properties choose the activity, the playlist, the position and the output file.
 */
package com.player.tubevideo;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dataserver.DataServer;
import org.junit.Test;
import unnamed.AppPreferences;
import unnamed.GenreRepository;
import unnamed.UserHelper;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would (build/start runs it): the activity named by -Dactivity (default the
 * launcher activity; with -Dplaylist, given that playlist's videos and -Dposition), with the overlay
 * permission granted, and the services it asks for, against the
 * data server stand-in (stubs/server), which it starts on a free port of 127.0.0.1. After a few
 * seconds it writes a picture of the screen and prints the texts on it. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The name is a simple class name inside com.player.tubevideo; asSubclass fails early if
        // that class is not an Activity.
        String name = System.getProperty("activity", "MainActivityFloating");
        Class<? extends Activity> activityClass =
                Class.forName("com.player.tubevideo." + name).asSubclass(Activity.class);
        // Lets overlay windows, such as the players' dialogs, open without a permission prompt.
        ShadowSettings.setCanDrawOverlays(true);
        // The data server setting points at the stand-in on this machine, never at the real service.
        DataServer server = DataServer.start(0);
        System.out.println("Data server stand-in: " + server.url());
        // commit writes synchronously, so the URL is in place before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit()
                .putString(AppPreferences.KEY_SERVER_URL, server.url()).commit();
        // With -Dplaylist, the activity gets that playlist's videos, as VideoGenresActivity loads them.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, activityClass);
        String playlistId = System.getProperty("playlist", "");
        if (!playlistId.isEmpty()) {
            // The list comes from the app's own repository using the current user's id; an empty
            // -Dplaylist leaves the intent plain.
            intent.putParcelableArrayListExtra("videoLists",
                    new GenreRepository(context).getPlaylistVideos(playlistId, UserHelper.getCurrentUserId(context)));
            // -Dposition must be an integer and defaults to the first video.
            intent.putExtra("videoPosition", Integer.parseInt(System.getProperty("position", "0")));
        }
        // setup runs create, start, resume and visible, so the window exists to be drawn.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Each of the 40 rounds is a 100 ms sleep plus 100 ms of main-looper time, giving
        // background work and posted messages time to finish. Each round starts at most one
        // requested service, so services asked for later are still picked up.
        for (int i = 0; i < 40; i++) {
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                Class<? extends Service> serviceClass =
                        Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                // startCommand with flags 0 and start id 1 delivers the intent as a first start.
                Robolectric.buildService(serviceClass, service).create().startCommand(0, 1);
            }
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // -Dscreen overrides the path; by default the file is named after the activity and written
        // under target.
        File file = new File(System.getProperty("screen", "target/screen-" + name + ".png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + file);
        System.out.println("Texts on screen:");
        printTexts(root);
        // The server stops only after the picture and the texts are done.
        server.stop();
    }

    private void printTexts(View view) {
        // A view with no visible part on screen is skipped together with its whole subtree.
        if (!view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are left out, and each printed line is indented by two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // The walk is depth-first, so texts print in view-tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
