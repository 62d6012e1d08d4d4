/*
 * Runs a video search screen: a keyword typed or picked from suggestions is sent to a repository
 * on a background task, and the results fill a RecyclerView that pages in more results as the user
 * scrolls near its end. The search, the paging step and the scroll listener share the videos list,
 * the loadTask field and the loadingMore flag; each new task cancels the previous one before it
 * starts. A broadcast receiver, registered in onCreate and unregistered in onDestroy, lets other
 * components refresh the rows, recolor the status bar, toggle fullscreen or the orientation lock,
 * open the sleep timer or close the screen. After a non-empty search, when the ad preferences
 * allow it, an ad from one of two networks is shown two seconds later, unless the stored ad-shown
 * flag is already set.
 */
package com.player.tubevideo;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.player.tubevideo.object.VideoObject;
import com.player.tubevideo.utils.HardwareReceiver;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.lang.reflect.Field;
import java.util.ArrayList;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import unnamed.SuggestionAdapter;
import unnamed.VideoAdapter;
import unnamed.SleepTimerDialogFragment;
import unnamed.BackgroundTask;
import unnamed.UserHelper;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.GenreRepository;

/**
 * Implements the hardware listener so home-key presses reach onHomePressed and onHomeLongPressed;
 * that receiver is created once in onCreate and released in onDestroy.
 */
public class SearchActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener {
    InputMethodManager inputMethodManager;
    HardwareReceiver hardwareReceiver;

    /**
     * Dispatches on the intent's action string; every action handled here must also be added in
     * registerActionReceiver, or it is never delivered.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.it.reload.bookmark")) {
                // Bookmark, download and file-removal events only redraw the existing rows; the
                // list itself is not reloaded.
                adapter.notifyDataSetChanged();
            } else if (action.equals("action.it.download.video.success")) {

                adapter.notifyDataSetChanged();
            } else if (action.equals("action.it.remove.file.sus")) {
                adapter.notifyDataSetChanged();
            } else if ("action.it.change.statusbar.color".equals(action)) {
                updateStatusBarColor(settings.isDarkStatusBar());
            }else if("action.it.timer.showdialog.sleep".equals(action)){
                showSleepDialog();
            }else if("action.it.is.screen".equals(action)){
                // The flag is stored, not only applied, so that onConfigurationChanged can reapply
                // it after a rotation.
                fullScreen=intent.getBooleanExtra("isScreen",false);
                applyFullScreen();
            }else if("action.it.change.view".equals(action)){
                boolean change= intent.getBooleanExtra("change",false);
                if(change){
                    // resetViewAfterDelay broadcasts this same action again with change false,
                    // which this branch ignores, so the echo does not start another delay.
                    resetViewAfterDelay(2000);
                }
            }else if("action.it.INTENT_LOCK_SCREEN".equals(action)){
                // Each lock-screen broadcast flips the state: an unlocked screen is locked to its
                // current orientation, a locked one is released.
                if(!orientationLocked){
                    lockOrientation();
                }
                else{
                    unlockOrientation();
                }
            }else if("action.it.notification.close".equals(action)){
                finish();
            }

        }
    };
    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    private GenreRepository videoLoader;
    Context context;
    private ArrayList<VideoObject> videos;
    private ProgressBar progressBar;
    /**
     * Guard for the scroll listener: true while a search or a page load is running, and left true
     * after an empty page so no further page is asked for.
     */
    private boolean loadingMore;
    private int lastVisiblePosition;
    private int itemCount;
    /**
     * With 20 items loaded, paging starts once the last visible position reaches 15, because 20 <=
     * 15 + 5.
     */
    private int prefetchThreshold = 5;
    private AppPreferences settings;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    MenuItem musicOnlyItem;
    /**
     * Single running task for both searches and page loads; whichever starts next cancels it
     * first.
     */
    public BackgroundTask loadTask;

    /**
     * Index into sortOptions, passed to the repository search; 0 selects the first option.
     */
    public int sortOrder = 0;
    public CharSequence[] sortOptions = {"Relevance", "Publication date", "View Count"};
    /**
     * Last keyword searched; the music-only toggle and the sort dialog rerun it. While it is null,
     * those reruns search nothing.
     */
    private String query = null;
    /**
     * Counts each non-empty search.
     */
    private int searchCount = 0;
    private StartAppAd startAppAd;
    InterstitialAd interstitialAd;
    /**
     * True between onPause or onStop and the next onResume; while it is true, the sleep timer
     * dialog is not shown.
     */
    public boolean paused=false;
    private boolean fullScreen=false;
    private boolean orientationLocked=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        inputMethodManager=(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        context = this;
        settings = new AppPreferences(context);
        videoLoader = new GenreRepository(context);
        adapter = new VideoAdapter(context);
        videos = new ArrayList<VideoObject>();

        // Created before the list is set up; onDestroy unregisters it and clears the field.
        initHardwareReceiver();
        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                itemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // Both the item count and the last visible position come from the layout manager
                // on every scroll, so a short list that fits on screen pages as soon as it is
                // scrolled.
                if (!loadingMore && (itemCount <= (lastVisiblePosition + prefetchThreshold))) {
                    // A null entry is appended as the loading placeholder; loadMoreVideos removes
                    // the last entry when the page arrives, so the placeholder must stay last.
                    videos.add(null);
                    adapter.notifyItemInserted(videos.size() - 1);
                    loadingMore = true;
                    loadMoreVideos();
                }
            }
        });

        adapter.setOnItemClickListener(new VideoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The whole list and the tapped position are passed on, so playback is given the
                // entire result list along with the row that was tapped.
                AppUtils.playVideo(context, videos, position);
            }


        });
        recyclerView.setAdapter(adapter);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        // Registered after the adapter exists, because several receiver branches call it.
        registerActionReceiver();



    }
    private void initHardwareReceiver() {
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }
    @TargetApi(Build.VERSION_CODES.M)
    private void updateStatusBarColor(boolean appBlack) {
        // Below Lollipop the status bar is left as it is; above it, the dark preference selects
        // black, otherwise colorPrimaryDark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appBlack) {
                 Window window = this.getWindow();
                // clear FLAG_TRANSLUCENT_STATUS flag:
                 window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                 window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                 // finally change the color
                 window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));

            } else {
                // Get the window that holds status bar
                Window window = this.getWindow();
                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // finally change the color
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
        }
    }

    /**
     * Every action listed here must have a matching branch in actionReceiver.
     */
    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.it.reload.bookmark");
        intentFilter.addAction("action.it.download.video.success");
        intentFilter.addAction("action.it.remove.file.sus");
        intentFilter.addAction("action.it.change.statusbar.color");
        intentFilter.addAction("action.it.timer.showdialog.sleep");
        intentFilter.addAction("action.it.is.screen");
        intentFilter.addAction("action.it.change.view");
        intentFilter.addAction("action.it.INTENT_LOCK_SCREEN");
        intentFilter.addAction("action.it.notification.close");

        registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Pairs with registerActionReceiver in onCreate; the hardware field is nulled so
        // initHardwareReceiver would build a fresh receiver.
        unregisterReceiver(actionReceiver);
        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
        super.onDestroy();

    }


    // Setting up search menu icon
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu_main, menu);
        musicOnlyItem = menu.findItem(R.id.menu_music_only);
        // The checkbox starts from the stored preference, and onOptionsItemSelected keeps the two
        // in step.
        musicOnlyItem.setChecked(settings.isMusicOnly());
        searchMenuItem= menu.findItem(R.id.action_search);
        searchView = (SearchView)searchMenuItem.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Suggestions and search behaviour come from the searchable configuration declared for
        // this activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        AutoCompleteTextView autoCompleteTextView= (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        try {
            // Sets TextView's private cursor drawable field by reflection; any failure is only
            // printed, so the menu is still built.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(autoCompleteTextView, R.drawable.cursor_text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                searchView.clearFocus();
                // Stored before search runs; search also stores it, so both paths leave the same
                // keyword for later reruns.
                SearchActivity.this.query=query;
                search(query);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Returning false leaves text changes to the SearchView's default handling.
                return false;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search field acts like Back, and returning false keeps the field
                // from collapsing.
                onBackPressed();

                return false;
            }
        });
        final SuggestionAdapter suggestionAdapter=new SuggestionAdapter(this);
        searchView.setSuggestionsAdapter(suggestionAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }
            @Override
            public boolean onSuggestionClick(int position) {
                // Reads the "name" column of the tapped suggestion row, trimmed; with no cursor
                // nothing is searched, but the click is still consumed.
                Cursor cursor = suggestionAdapter.getCursor();
                if (cursor != null) {
                    cursor.moveToPosition(position);
                    String query=cursor.getString(cursor.getColumnIndex("name")).trim();

                    search(query);
                    // Passing false only shows the text; it does not submit it a second time.
                    searchView.setQuery(query, false);
                    searchView.clearFocus();
                }
                return true;
            }
        });
        // Expanded at once so the search field is open as soon as the screen appears.
        searchMenuItem.expandActionView();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        switch (item.getItemId()) {
            // Consumed with no action.
            case R.id.action_settings:

                break;
            case R.id.menu_music_only:
                // Toggles both the stored preference and the checkbox, then reruns the last
                // keyword with the new setting.
                if (musicOnlyItem.isChecked()) {
                    settings.setMusicOnly(false);
                    musicOnlyItem.setChecked(false);
                } else {
                    settings.setMusicOnly(true);
                    musicOnlyItem.setChecked(true);
                }
                search(query);
                break;
            case R.id.menu_sort_by:
                showSortDialog();
                break;
            default:

                // Any other id, such as the toolbar's up button, goes to the default handling.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

// 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle("Sort by");
        // The dialog opens on the current sortOrder; clicks here change only the radio selection.
        builder.setSingleChoiceItems(sortOptions, sortOrder, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The checked row is read only on Ok, so Cancel keeps the previous order.
                sortOrder = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                // Reruns the last keyword so the new order takes effect at once.
                search(query);
            }
        });
        builder.setNegativeButton("Cancel", null);

// 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    private void search(final String keyword) {
        // Stored even when empty or null, in which case later reruns from the menu or sort dialog
        // also search nothing.
        query = keyword;
        if (!TextUtils.isEmpty(keyword)) {
            // Null and empty keywords skip everything below: no count, no ad, no request.
            searchCount++;
            // An ad is scheduled only while ads are not removed and the search ad count preference
            // is above zero.
            if(!settings.isAdFree() && settings.getSearchAdCount()>0){
                scheduleAdDisplay();// Schedule an ad when search ads are enabled

            }
            // Any running search or page load is cancelled before the new search starts.
            if (loadTask != null) {
                loadTask.cancel();
            }
            // searchView is assigned in onCreateOptionsMenu, and every caller of search runs from
            // the menu, so it is set by the time this runs.
            hideKeyboard();
            // A new list replaces the old one, so a later page's placeholder is added to the new
            // results.
            videos = new ArrayList<>();
            progressBar.setVisibility(View.VISIBLE);
            // The old list stays on screen until the results come: scrolling it pages nothing.
            loadingMore = true;
            loadTask = new BackgroundTask(this) {

                @Override
                protected void doInBackground() {
                    // Runs off the UI thread; the keyword, the current user id and the current
                    // sortOrder are sent together, and the result replaces videos.
                    videos = videoLoader.search(keyword, UserHelper.getCurrentUserId(context), sortOrder);
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    // Clearing the flag here is what lets scrolling page again after a search.
                    loadingMore = false;
                    progressBar.setVisibility(View.GONE);
                    adapter.setVideos(videos);
                }
            };
            loadTask.start();

        }
    }

    /**
     * The page request carries no keyword, only the request key. Any running task is cancelled
     * first; a search still in progress holds loadingMore, so none is started then.
     */
    private void loadMoreVideos() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new BackgroundTask(this) {
            // Starts empty so the field has a value before the background call returns.
            ArrayList<VideoObject> moreVideos = new ArrayList<>();

            @Override
            protected void doInBackground() {
                // Unlike search, no keyword or sort order is passed here.
                moreVideos = videoLoader.getMoreVideos(UserHelper.getCurrentUserId(context));

            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // After the last page nothing more is asked for: each new layout at the end of the list
                // would ask again.
                loadingMore = moreVideos.isEmpty();
                // Removes the null placeholder added by the scroll listener. With 21 entries, the
                // placeholder is at 20; after removal the size is 20, which is exactly the index
                // reported as removed.
                videos.remove(videos.size() - 1);

                adapter.notifyItemRemoved(videos.size());
                adapter.addVideos(moreVideos);
            }
        };
        loadTask.start();
    }
    private void hideKeyboard(){
        // Hides the soft keyboard for the window that holds the search field.
        inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The back key is routed through onBackPressed and consumed, so float mode applies to the
        // key as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // With a view mode above zero, the mode is broadcast to show the floating view and this
        // screen stays open; otherwise the screen closes.
        if (settings.getViewMode() > 0) {
            Intent intent=new Intent("action.it.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat",settings.getViewMode());
            sendBroadcast(intent);

        } else {
            finish();
        }

    }

    @Override
    public void onHomeLongPressed() {

    }


    @Override
    public void onHomePressed() {
        // The home key closes this screen only when the preference is above zero.
        if(settings.getHomeKeyMode()>0){

            finish();
        }
    }
    public void showInterstitialAd(){
        // The previous interstitial is destroyed before a new one replaces it.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        // The placement id comes from the stored preferences and is trimmed before use.
        interstitialAd = new InterstitialAd(this, settings.getFacebookPlacementId().trim());

        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                interstitialAd.destroy();
                // On a load error the StartApp network is used instead.
                showStartAppAd();

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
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

        // Only starts loading; display happens in onAdLoaded.
        interstitialAd.loadAd();
    }

    public void showStartAppAd(){
        // The SDK is initialised with ids from string resources on every call.
        StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id), getResources().getString(R.string.startapp_app_id));
        startAppAd = new StartAppAd(this);
        // If no ad is ready, one is loaded and shown on arrival; after each display the next ad is
        // loaded. On a failed load nothing is shown.
        if(!startAppAd.isReady()){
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
        }
        else{
            startAppAd.showAd();
            startAppAd.loadAd();
        }
    }
    private void scheduleAdDisplay() {
        // Waits 2000 ms off the UI thread, then decides on the UI thread whether to show an ad.
        BackgroundTask task=new BackgroundTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // The flag is set before showing, so only the first eligible search shows an ad; a
                // network value other than 0 or 1 sets the flag and shows nothing.
                if(settings.getAdShown()==0){
                    settings.setAdShown(1);//Make sure it will not display again

                    if(settings.getAdNetwork()==0){
                        showStartAppAd();// Start App ad

                    }
                    else if(settings.getAdNetwork()==1){
                        showInterstitialAd();// Facebook Audience Network ad
                    }



                }


            }
        };

        task.start();
    }
    private void showSleepDialog(){

        // Not shown while the screen is paused or stopped; the fragment is added under the tag
        // "datetimes".
        if(!paused){
            SleepTimerDialogFragment dialogFragment=new SleepTimerDialogFragment();
            dialogFragment.show(getSupportFragmentManager(),"datetimes");
        }



    }
    @Override
    protected void onResume(){
        super.onResume();

        // Clears the flag so the sleep timer dialog can be shown again.
        paused=false;
    }
    @Override
    protected void onPause(){
        super.onPause();

        // Set on pause as well as on stop, so a partly hidden screen also refuses the dialog.
        paused=true;
    }
    @Override
    protected void onStop(){
        super.onStop();

        paused=true;

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fullscreen depends on orientation, so it is reapplied after each configuration change.
        applyFullScreen();

    }
    private void applyFullScreen() {
        // Fullscreen is set only when the flag is on and the screen is landscape; turning to
        // portrait with the flag on clears it.
        if (fullScreen) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    private void lockOrientation(){
        if(!orientationLocked){
            // Rotations 0 and 90 keep the plain orientation, and 180 and 270 use the reverse one;
            // for example, landscape at rotation 270 locks to reverse landscape.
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
            // Set even if no orientation branch matched, so the next toggle calls
            // unlockOrientation.
            orientationLocked=true;
        }

    }
    private void unlockOrientation(){
        // Returns control to the sensor and clears the flag, so the next lock broadcast locks
        // again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        orientationLocked=false;

    }
    private void resetViewAfterDelay(final int delay) {
        // Sleeps for the given delay off the UI thread, then broadcasts the change action with
        // false, which actionReceiver ignores.
        new  BackgroundTask(this){
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(delay);

                }
                catch (Exception e){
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
}
