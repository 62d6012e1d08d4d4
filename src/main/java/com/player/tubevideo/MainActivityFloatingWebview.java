/*
 * Runs the app's main screen: five bottom tabs drive a ViewPager of content fragments, and a
 * broadcast receiver lets services and other screens ask it to delete downloads, show toasts,
 * change fullscreen or orientation-lock state, open the sleep timer or close the app. At startup
 * it stops the older floating player, asks for overlay permission where needed, and once allowed
 * starts the floating service and, 1.5 s later, the web view player service. Interstitial ads from
 * StartApp or Facebook Audience Network are shown at startup, on the first Genres visit or on
 * exit, chosen by preference values. Shared state is kept in the AppPreferences instance and a few
 * flags (adShown, fullScreen, screenLocked, paused) that the receiver, lifecycle callbacks and tab
 * code all read and write.
 */
package com.player.tubevideo;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.player.tubevideo.object.VideoObject;
import com.player.tubevideo.ytubedata.ServiceFloating;
import com.player.tubevideo.ytubedata.ServicePlayerFloating;
import com.player.tubevideo.ytubedata.ServicePlayerFloatingWebView;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.AppPromoDialogFragment;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.BaseFragment;
import android.support.v4.content.ContextCompat;
import unnamed.FavoriteFragment;
import unnamed.FragmentTabsAdapter;
import unnamed.GenresFragment;
import unnamed.HistoryFragment;
import unnamed.HomeFragment;
import android.support.v4.view.MenuItemCompat;
import unnamed.MyMusicFragment;
import unnamed.SleepTimerDialogFragment;
import unnamed.VideoDao;

/**
 * Main activity for the floating web view player; it handles its own tab clicks, so every bottom
 * tab registers this activity as its click listener.
 */
@TargetApi(Build.VERSION_CODES.M)
public class MainActivityFloatingWebview extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to this activity in onCreate and used as the context for toasts, dialogs and AppUtils
     * calls.
     */
    Context context;
    AppPreferences prefs;
    VideoDao database;
    InterstitialAd interstitialAd;
    private HomeFragment topFragment;
    private GenresFragment genresFragment;
    private MyMusicFragment myMusicFragment;
    private FavoriteFragment favoriteFragment;
    private HistoryFragment historyFragment;
    private List<BaseFragment> fragments;
    private ViewPager viewPager;
    private FragmentTabsAdapter pagerAdapter;
    private ImageView topIcon, genresIcon, myMusicIcon, favoriteIcon, historyIcon;
    private TextView topText, genresText, myMusicText, favoriteText, historyText;
    private LinearLayout topTab, genresTab, myMusicTab, favoriteTab, historyTab;
    /**
     * Set after an ad is attempted at startup or on the Genres tab, so each activity instance
     * attempts at most one of those two ads.
     */
    private boolean adShown = false;
    /**
     * Tab positions; they must match the order fragments are added in setupViewPager, the case
     * labels in selectTab and the order of tabTitles.
     */
    int tabTop = 0;
    int tabGenres = 1;
    int tabMyMusic = 2;
    int tabFavorite = 3;
    int tabHistory = 4;
    /**
     * Indexed by pager position in onPageSelected, so it needs one entry per fragment.
     */
    private String[] tabTitles = new String[]{"Top Music", "Genres", "Playlists", "Favorite", "History"};
    /**
     * Handles only the actions added in registerActionReceiver; a new action must be added in both
     * places or it is never delivered here.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Looks up the stored record by id and passes that to removeVideo, so the database row
            // is changed rather than the parceled copy; this needs the extra to be present.
            if ("action.it.remove.file".equals(action)) {
                VideoObject video = intent.getParcelableExtra("videoObject");
                removeVideo(database.getVideo(video.getVideoId()));

            } else if ("action.it.show.message".equals(action)) {
                String show = intent.getStringExtra("show");
                String name = intent.getStringExtra("name");
                showToast(show + " " + name);

            } else if ("action.it.send.feedback".equals(action) || "action.it.download.video.success".equals(action)) {

            }else if ("action.it.is.screen".equals(action)){
                // Stores the requested state before applying it, so onConfigurationChanged can
                // reapply it after a later rotation.
                fullScreen = intent.getBooleanExtra("isScreen", false);
                updateFullScreenFlags();
            }else if ("action.it.change.view".equals(action)){
                boolean change = intent.getBooleanExtra("change", false);
                // Only a true value schedules work; the delayed broadcast carries false, so when
                // it comes back to this receiver it does not schedule again and the loop stops
                // after one round.
                if (change) scheduleViewChange(2000);
            }else if ("action.it.INTENT_LOCK_SCREEN".equals(action)){
                // Toggles the lock: the first broadcast locks the current orientation, the next
                // one releases it.
                if (!screenLocked)
                    lockScreenOrientation();
                else unlockScreenOrientation();
            }else if ("action.it.timer.showdialog.sleep".equals(action)){
                showSleepDialog();
            }else if ("action.it.notification.close".equals(action)){
                try {
                    // Stops the player service before finishing; an exception from the stop is
                    // printed and finishing still happens.
                    stopService(new Intent(MainActivityFloatingWebview.this, ServicePlayerFloatingWebView.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }else if ("action.it.change.statusbar.color".equals(action)){
                applyStatusBarColor(prefs.isDarkStatusBar());
            }else if ("action.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN".equals(action)){
                // Releases the orientation only if the system auto-rotate setting is on; otherwise
                // the requested orientation stays as it is.
                if (AppUtils.isAutoRotateEnabled(context)){
                    unlockScreenOrientation();
                }
            }else if ("action.com.play.musicpopup.INTENT_CHANGE_FULL_SCREEN".equals(action)){
                boolean full = intent.getBooleanExtra("full", false);
                rotateScreen(full);
            }  else if ("action.ACTION_FORCE".equals(action)) {
                // Finishes the activity and then ends the whole process, so every running service
                // in it stops as well.
                finish();
                System.exit(0);
            }
        }
    };
    private boolean fullScreen = false;
    /**
     * True while lockScreenOrientation has fixed the orientation; rotateScreen refuses to rotate
     * while it is set.
     */
    private boolean screenLocked = false;
    private StartAppAd startAppAd;
    /**
     * Set in onPause and onStop and cleared in onResume; showSleepDialog checks it so no dialog
     * fragment is shown while the activity is not in the foreground.
     */
    public boolean paused = false;
    /**
     * Optional promo data passed in by the launching intent; read by showUpdateDialog.
     */
    private String versionInfo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = MainActivityFloatingWebview.this;
        prefs = new AppPreferences(this);
        database = new VideoDao(this);

        // Applies the saved status bar color before any content shows; the receiver reapplies it
        // when the preference changes.
        applyStatusBarColor(prefs.isDarkStatusBar());
        // Returns at once; any startup ad appears about 3 s later.
        runStartupAds();

        try {
            // Stops the other floating player service so it does not run alongside the web view
            // player started below.
            stopService(new Intent(this, ServicePlayerFloating.class));
        } catch (Exception e) {
            e.printStackTrace();
        }


        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Becomes null when the extras lack this key; showUpdateDialog uses TextUtils.isEmpty,
            // which treats null as empty.
            versionInfo = bundle.getString("strVersionApp");

        }

        // Views must be bound first, because setupViewPager calls selectTab(0), which sets the
        // selected state on these icons and texts.
        bindBottomViews();
        setupViewPager();
        // Paired with unregisterReceiver in onDestroy; registering here means broadcasts are
        // handled even while the activity is paused.
        registerActionReceiver();
        prefs.setAppRunning(true);

        // Before Android 6.0 the overlay permission is granted at install, so the services start
        // straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // ask for setting
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                // Request code 1234 is the one onActivityResult checks before retrying or starting
                // the services.
                startActivityForResult(intent, 1234);
            } else {
                startService(new Intent(this, ServiceFloating.class));
                startPlayerServiceDelayed();
            }
        } else {
            startService(new Intent(this, ServiceFloating.class));
            startPlayerServiceDelayed();
        }

        AppUtils.init(this);

        // Runs after the pager is set up; the dialog is posted to the UI thread and shows nothing
        // unless versionInfo is well formed.
        showUpdateDialog();

    }

    /**
     * Waits 3 s in doInBackground, then tries a startup ad only if ads are not disabled and the
     * show mode is 1. Network 0 uses StartApp and 1 uses Facebook; for any other network value no
     * ad is requested, but adShown is still set. For example, with ad show mode 1 and network 2,
     * nothing is shown and the Genres tab will not try an ad later either.
     */
    private void runStartupAds() {

        new BackgroundTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                if (!prefs.isAdFree() && prefs.getAdShowMode() == 1) {
                    if (prefs.getAdNetwork() == 0) {
                        showStartAppAd();
                    } else if (prefs.getAdNetwork() == 1) {
                        showInterstitialAd();
                    }
                    adShown = true;
                }

            }
        }.start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Repeats the overlay check after the settings screen closes; while permission is still
        // missing the settings screen opens again, so the user is sent back until they grant it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == 1234) {
                if (!Settings.canDrawOverlays(this)) {
                    // ask for setting
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 1234);
                } else {
                    startService(new Intent(this, ServiceFloating.class));
                    startPlayerServiceDelayed();
                }
            }
        }
    }

    /**
     * Runs on a new thread because it writes to the database. File deletion is started on yet
     * another thread, so the row update and the broadcast can happen before the file is actually
     * gone. The video must not be null.
     */
    public void removeVideo(final VideoObject video) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                removeFileAsync(video.getLocalPath());

                // Marks the record as not stored locally, with an empty path, so the app no longer
                // treats it as downloaded.
                video.setLocalStatus(0);
                video.setLocalPath("");
                database.update(video);

                // Tells listeners that the removal has finished.
                Intent intent = new Intent("action.it.remove.file.sus");
                sendBroadcast(intent);

            }
        }).start();
    }

    /**
     * Deletes the file on a background thread if it exists; a missing file is skipped, and the
     * return value of delete is ignored.
     */
    public void removeFileAsync(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }).start();
    }

    /**
     * Only Android 5.0 and later let an app set the status bar color, so older devices keep the
     * theme color. Both branches set the same window flags; the only difference is black versus
     * the theme's dark primary color.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor(boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (dark) {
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

    /**
     * Starts the web view player service 1.5 s after ServiceFloating; each caller starts
     * ServiceFloating just before calling this.
     */
    private void startPlayerServiceDelayed() {
        new BackgroundTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                startService(new Intent(MainActivityFloatingWebview.this, ServicePlayerFloatingWebView.class));
            }
        }.start();
    }

    @Override
    public void onClick(View view) {
        // Maps each bottom tab layout id to its pager position.
        switch (view.getId()) {
            case R.id.ll_bottom_top:
                selectTab(tabTop);
                break;
            case R.id.ll_bottom_genres:
                selectTab(tabGenres);
                break;
            case R.id.ll_bottom_mymusic:
                selectTab(tabMyMusic);
                break;
            case R.id.ll_bottom_favorite:
                selectTab(tabFavorite);
                break;
            case R.id.ll_bottom_history:
                selectTab(tabHistory);
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // Returning false from both callbacks blocks the search action view from expanding or
        // collapsing.
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return false;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Consumes the settings item without doing anything.
        if (id == R.id.action_settings) {

            return true;
        }
        if (id == R.id.action_search) {
            openSearch();
        } else if (id == R.id.action_sleep) {
            showSleepDialog();
        } else if (id == R.id.action_share) {
            // Shares a store listing link built from this app's package name; the Rate item opens
            // the same link.
            AppUtils.shareText(context, "https://play.google.com/store/apps/details?id=" + getPackageName());
        } else if (id == R.id.action_rate) {
            AppUtils.openUrl(context, "https://play.google.com/store/apps/details?id=" + getPackageName());
        } else if (id == R.id.action_floating_size) {
            AppUtils.showFloatingSizeDialog(context);
        } else {
            // Items not handled here go to the default handling, which reports them as not
            // consumed.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void openSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Caches the five tab layouts, icons and labels for selectTab; the ids must exist in
     * activity_main or the casts and listener calls fail.
     */
    private void bindBottomViews() {
        topTab = (LinearLayout) findViewById(R.id.ll_bottom_top);
        topTab.setOnClickListener(this);

        genresTab = (LinearLayout) findViewById(R.id.ll_bottom_genres);
        genresTab.setOnClickListener(this);

        myMusicTab = (LinearLayout) findViewById(R.id.ll_bottom_mymusic);
        myMusicTab.setOnClickListener(this);

        favoriteTab = (LinearLayout) findViewById(R.id.ll_bottom_favorite);
        favoriteTab.setOnClickListener(this);

        historyTab = (LinearLayout) findViewById(R.id.ll_bottom_history);
        historyTab.setOnClickListener(this);

        topIcon = (ImageView) findViewById(R.id.ic_bottom_top);
        genresIcon = (ImageView) findViewById(R.id.ic_bottom_genres);
        myMusicIcon = (ImageView) findViewById(R.id.ic_bottom_mymusic);
        favoriteIcon = (ImageView) findViewById(R.id.ic_bottom_favorite);
        historyIcon = (ImageView) findViewById(R.id.ic_bottom_history);

        topText = (TextView) findViewById(R.id.txt_bottom_top);
        genresText = (TextView) findViewById(R.id.txt_bottom_genres);
        myMusicText = (TextView) findViewById(R.id.txt_bottom_mymusic);
        favoriteText = (TextView) findViewById(R.id.txt_bottom_favorite);
        historyText = (TextView) findViewById(R.id.txt_bottom_history);
    }

    /**
     * Moves the pager, then marks exactly one icon and one label as selected for the given
     * position; a value outside 0 to 4 moves the pager but leaves the selection marks unchanged. A
     * tab click can run this twice, once directly and once through onPageSelected, and the adShown
     * check keeps the Genres ad from being requested twice.
     */
    private void selectTab(int position) {
        viewPager.setCurrentItem(position);
        switch (position) {
            case 0:
                topIcon.setSelected(true);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(false);

                topText.setSelected(true);
                genresText.setSelected(false);
                myMusicText.setSelected(false);
                favoriteText.setSelected(false);
                historyText.setSelected(false);
                break;
            case 1:
                // show ad genres
                if (!adShown) {
                    // Show mode 2 means an ad on the first Genres visit, tried only if no startup
                    // ad was attempted, with network 0 using StartApp and 1 using Facebook.
                    if (!prefs.isAdFree() && prefs.getAdShowMode() == 2) {
                        if (prefs.getAdNetwork() == 0) {
                            showStartAppAd();
                        } else if (prefs.getAdNetwork() == 1) {
                            showInterstitialAd();
                        }
                        adShown = true;
                    }
                }
                topIcon.setSelected(false);
                genresIcon.setSelected(true);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(false);

                topText.setSelected(false);
                genresText.setSelected(true);
                myMusicText.setSelected(false);
                favoriteText.setSelected(false);
                historyText.setSelected(false);
                break;
            case 2:
                topIcon.setSelected(false);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(true);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(false);

                topText.setSelected(false);
                genresText.setSelected(false);
                myMusicText.setSelected(true);
                favoriteText.setSelected(false);
                historyText.setSelected(false);
                break;
            case 3:
                topIcon.setSelected(false);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(true);
                historyIcon.setSelected(false);

                topText.setSelected(false);
                genresText.setSelected(false);
                myMusicText.setSelected(false);
                favoriteText.setSelected(true);
                historyText.setSelected(false);
                break;
            case 4:
                topIcon.setSelected(false);
                genresIcon.setSelected(false);
                myMusicIcon.setSelected(false);
                favoriteIcon.setSelected(false);
                historyIcon.setSelected(true);

                topText.setSelected(false);
                genresText.setSelected(false);
                myMusicText.setSelected(false);
                favoriteText.setSelected(false);
                historyText.setSelected(true);
                break;
            default:
                break;
        }

    }

    /**
     * Builds the five fragments in tab order and attaches them through FragmentTabsAdapter, then
     * selects position 0 so the title, pager and tab marks agree from the start.
     */
    private void setupViewPager() {

        setTitle(tabTitles[0]);
        fragments = new ArrayList<>();

        topFragment = new HomeFragment();
        genresFragment = new GenresFragment();
        myMusicFragment = new MyMusicFragment();
        favoriteFragment = new FavoriteFragment();
        historyFragment = new HistoryFragment();

        fragments.add(topFragment);
        fragments.add(genresFragment);
        fragments.add(myMusicFragment);
        fragments.add(favoriteFragment);
        fragments.add(historyFragment);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit equal to the page count keeps every fragment alive, so switching tabs does not
        // destroy or rebuild them.
        viewPager.setOffscreenPageLimit(fragments.size());
        pagerAdapter = new FragmentTabsAdapter(getSupportFragmentManager(), fragments, null);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        selectTab(0);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the bottom bar and the toolbar title in step when the user swipes between
                // pages instead of tapping a tab.
                selectTab(position);
                setTitle(tabTitles[position]);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Sleeps for the given number of milliseconds off the caller's path, then sends the change
     * view action with change set to false; any listener, this activity included, receives it.
     */
    private void scheduleViewChange(final int delay) {
        new BackgroundTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(delay);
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

    /**
     * Posts to the UI thread so it can be called from any thread. The toast appears only when the
     * show messages preference is above zero, and any exception while showing it is swallowed.
     */
    public void showToast(final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (prefs.getShowMessages() > 0) {
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){}
                }
            });
    }


    /**
     * The action list must match the branches in onReceive; an action listed here but not handled
     * there is received and ignored.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.it.send.feedback");
        filter.addAction("action.it.show.message");
        filter.addAction("action.it.remove.file");
        filter.addAction("action.it.download.video.success");
        filter.addAction("action.it.is.screen");
        filter.addAction("action.it.change.view");
        filter.addAction("action.it.INTENT_LOCK_SCREEN");
        filter.addAction("action.it.change.statusbar.color");
        filter.addAction("action.it.timer.showdialog.sleep");
        filter.addAction("action.it.notification.close");
        filter.addAction("action.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN");
        filter.addAction("action.com.play.musicpopup.INTENT_CHANGE_FULL_SCREEN");
        filter.addAction("action.ACTION_FORCE");
        // From API 33 the receiver is registered as not exported, and below it takes broadcasts
        // only from senders holding the app's signature permission, so broadcasts sent by other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter, getPackageName() + ".permission.BROADCAST", null);
        }
    }

    /**
     * Switches between portrait and landscape by requesting a fixed orientation. From landscape it
     * asks for portrait and then at once for unspecified, so the screen turns to portrait and
     * sensor or user rotation can take over again. While locked it only shows a toast.
     */
    protected void rotateScreen(final boolean full) {
        if (!screenLocked) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            Toast.makeText(context, "In lock screen mode", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the running flag and drops the receiver registered in onCreate; the receiver must
        // not be unregistered twice.
        prefs.setAppRunning(false);
        unregisterReceiver(actionReceiver);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the fullscreen flag because the right value depends on the new orientation.
        updateFullScreenFlags();
    }

    /**
     * The window is fullscreen only when fullScreen is true and the device is in landscape. For
     * example, with fullScreen true, turning to portrait clears the flag and turning back to
     * landscape sets it again; with fullScreen false the flag is always cleared.
     */
    private void updateFullScreenFlags() {
        if (fullScreen) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Fixes the orientation that is showing now. Display rotations 0 and 90 map to plain portrait
     * or landscape, and 180 and 270 to the reverse forms; for example, rotation 180 while in
     * portrait requests reverse portrait. screenLocked is set even when the orientation is neither
     * portrait nor landscape and nothing is requested.
     */
    private void lockScreenOrientation() {
        if (!screenLocked) {
            int currentOrientation = getResources().getConfiguration().orientation;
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
            screenLocked = true;
        }
    }

    private void unlockScreenOrientation() {
        // Unspecified hands orientation back to the system, undoing both lockScreenOrientation and
        // rotateScreen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        screenLocked = false;
    }

    @Override
    public void onBackPressed() {
        // With a floating view mode set, Back asks the floating service to show its view, passing
        // the mode, and the activity stays open.
        if (prefs.getViewMode() > 0) {
            Intent intent = new Intent("action.it.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", prefs.getViewMode());
            sendBroadcast(intent);
        } else if (prefs.isAdFree() && prefs.getPlayerState() > 0) {
            finish();
        } else if (prefs.isAdFree() && prefs.getPlayerState() <= 0) {
            sendBroadcast(new Intent("action.it.notification.close"));
        } else {
            // show dialog confirm exit...
            showExitDialog();
        }

    }

    /**
     * Exit clears the running flag, tries an exit ad and finishes; the other button cancels the
     * dialog and opens the app's store listing.
     */
    public void showExitDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle("Rate for us")
                .setMessage(context.getResources().getString(R.string.exit_app_000))
                .setCancelable(true)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.setAppRunning(false);
                        showExitAd();
                        finish();

                    }
                })
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        AppUtils.openUrl(context, "https://play.google.com/store/apps/details?id=" + getPackageName());

                    }
                });
        AlertDialog alert = dialogBuilder.create();
        alert.show();

    }

    /**
     * Shown only when ads are enabled and the exit ad mode is 1. StartApp is shown only if an ad
     * from an earlier call is already loaded; otherwise nothing appears. Facebook starts a new
     * load that shows the ad when it arrives.
     */
    private void showExitAd() {
        if (!prefs.isAdFree()) {
            if (prefs.getAdNetwork() == 0 && prefs.getExitAdMode() == 1) {
                if (startAppAd != null && startAppAd.isReady()) {
                    startAppAd.showAd();
                    startAppAd.loadAd();
                }
            } else if (prefs.getAdNetwork() == 1 && prefs.getExitAdMode() == 1) {
                showInterstitialAd();
            }
        }
    }

    /**
     * Skipped while paused, because showing a dialog fragment after the activity state is saved
     * throws.
     */
    private void showSleepDialog() {
        if (!paused) {
            SleepTimerDialogFragment dialogFragment = new SleepTimerDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "datetimes");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Sets the flag again here because onDestroy and the exit dialog clear it.
        prefs.setAppRunning(true);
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

    /**
     * Destroys any earlier interstitial, builds a new one from the trimmed placement id in
     * preferences and loads it. The ad is shown from onAdLoaded as soon as it arrives, and on a
     * load error StartApp is tried instead, so each call tries Facebook first and then StartApp.
     */
    public void showInterstitialAd() {
        if (interstitialAd != null) interstitialAd.destroy();

        interstitialAd = new InterstitialAd(this, prefs.getFacebookPlacementId().trim());
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Destroys the failed ad before falling back so it holds no resources.
                interstitialAd.destroy();
                // fall back to StartApp
                showStartAppAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Show the ad as soon as it is loaded
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });

        interstitialAd.loadAd();

    }

    /**
     * Initialises the StartApp SDK with the ids from string resources each time, and turns off its
     * splash and automatic interstitials so ads appear only when this activity asks. A ready ad is
     * shown straight away; otherwise one is loaded and shown from the callback. In both cases
     * another ad is loaded after showing, which is the ready ad that showExitAd checks for, and a
     * failed load shows nothing.
     */
    public void showStartAppAd() {
        StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id), getResources().getString(R.string.startapp_app_id));
        startAppAd = new StartAppAd(this);
        StartAppAd.disableSplash();
        StartAppAd.disableAutoInterstitial();
        if (!startAppAd.isReady()) {
            startAppAd.loadAd(new AdEventListener() {
                @Override
                public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                    startAppAd.showAd();
                    startAppAd.loadAd();
                }

                @Override
                public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                }
            });
        } else {
            startAppAd.showAd();
            startAppAd.loadAd();
        }
    }

    /**
     * versionInfo is semicolon separated: flag;package;appName;description;imageUrl. For example
     * "1;pkg;Name;Body;Image" shows the dialog, and a first field of "0" shows nothing. It needs
     * at least five fields and an integer first field; otherwise nothing is shown.
     */
    private void showUpdateDialog() {
        // show alert update..
        // On the UI thread, which the dialog needs; a malformed value shows nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!TextUtils.isEmpty(versionInfo)) {
                        // semicolon-separated fields, the first one is the show flag
                        String[] result = versionInfo.split(";");
                        int isShow = Integer.parseInt(result[0]);
                        String strPackage = result[1];
                        String strAppName = result[2];
                        String strDescription = result[3];
                        String strImageUrl = result[4];
                        if (isShow != 0) {
                            // The constructor takes the fields in a different order from the
                            // string: image, package, description, then name.
                            AppPromoDialogFragment dialogFragment = new AppPromoDialogFragment(strImageUrl, strPackage, strDescription, strAppName);
                            // Back and outside taps cannot dismiss it; only the dialog's own
                            // controls can.
                            dialogFragment.setCancelable(false);
                            dialogFragment.show(getSupportFragmentManager(), "dialogupdates");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


}
