/*
 * Hosts the app's main screen: a five-page ViewPager whose pages are driven both by swipes and by
 * a row of bottom tab layouts, with selectTab keeping the pager, tab highlight and title in step.
 * A private broadcast receiver lets services and other screens ask this activity to delete a
 * downloaded file, show a toast, toggle fullscreen or orientation lock, open the sleep timer,
 * recolour the status bar, or close. onCreate also gets overlay permission, then starts
 * ServiceFloating and, 1.5 s later, ServicePlayerFloating. Interstitial ads from StartApp or
 * Facebook are shown at startup, on the first Genres visit or on exit, depending on stored
 * preferences. The adShown flag is shared so that at most one of the startup and Genres ads
 * appears per activity instance.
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

import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import unnamed.VideoDao;
import unnamed.SleepTimerDialogFragment;
import unnamed.AppPromoDialogFragment;
import unnamed.FavoriteFragment;
import unnamed.GenresFragment;
import unnamed.HistoryFragment;
import unnamed.MyMusicFragment;
import unnamed.BaseFragment;
import unnamed.HomeFragment;
import unnamed.FragmentTabsAdapter;
import unnamed.BackgroundTask;
import unnamed.AppPreferences;
import unnamed.AppUtils;

/**
 * Registered as the click listener for all five bottom tab layouts, so onClick has to tell them
 * apart by view id.
 */
@TargetApi(Build.VERSION_CODES.M)
public class MainActivityFloating extends AppCompatActivity implements View.OnClickListener {

	private ViewPager viewPager;
	private FragmentTabsAdapter pagerAdapter;
	/**
	 * Holds the pages in tab order; the same index addresses this list, the titles array and the
	 * tab-index fields below.
	 */
	private List<BaseFragment> fragments;
	private HomeFragment topFragment;
	
	private GenresFragment genresFragment;
	private MyMusicFragment myMusicFragment;
	private FavoriteFragment favoriteFragment;
	private HistoryFragment historyFragment;
	
	private ImageView topIcon;
	private ImageView genresIcon;
	private ImageView myMusicIcon;
	private ImageView favoriteIcon;
	private ImageView historyIcon;
	
	private TextView topText;
	private TextView genresText;
	private TextView myMusicText;
	private TextView favoriteText;
	private TextView historyText;
	
	private LinearLayout topLayout;
	private LinearLayout genresLayout;
	private LinearLayout myMusicLayout;
	private LinearLayout favoriteLayout;
	private LinearLayout historyLayout;
	
	Context context;
	AppPreferences prefs;
	VideoDao videoDao;
	InterstitialAd interstitialAd;
	private StartAppAd startAppAd;
	/**
	 * Set once a startup or Genres-tab ad has been shown and never cleared, so those two paths
	 * together show at most one ad while this instance lives.
	 */
	private boolean adShown = false;
	
	/**
	 * Pager positions of each tab; they must match the order in which setupViewPager adds
	 * fragments and the order of titles.
	 */
	int tabTop = 0;
	int tabGenres = 1;
	int tabMyMusic = 2;
	int tabFavorite = 3;
	int tabHistory = 4;
	
	/**
	 * Toolbar titles indexed by pager position, so there must be one entry per fragment.
	 */
	private String[] titles = new String[] {"Top Music", "Genres", "Playlists", "Favorite", "History"};
	
	/**
	 * Dispatches on the intent action; an action only arrives here if registerActionReceiver also
	 * adds it to the filter.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if ("action.it.remove.file".equals(action)) {
				VideoObject video = data.getParcelableExtra("videoObject");
				// Looks up the stored record by id instead of using the parcelled copy, so
				// removeVideo changes and saves the record as videoDao returns it.
				removeVideo(videoDao.getVideo(video.getVideoId()));
			} else if ("action.it.show.message".equals(action)) {
				String message = data.getStringExtra("show");
				String title = data.getStringExtra("name");
				showToast(message + " " + title);
			} else if ("action.it.send.feedback".equals(action)) {
			} else if ("action.it.download.video.success".equals(action)) {
				
			} else if ("action.it.is.screen".equals(action)) {
				// The flag is kept so that later configuration changes can apply it again through
				// applyFullScreen.
				isFullScreen = data.getBooleanExtra("isScreen", false);
				applyFullScreen();
			} else if ("action.it.change.view".equals(action)) {
				boolean change = data.getBooleanExtra("change", false);
				if (change) {
					// The delayed broadcast reuses this action with change set to false, which
					// this branch ignores, so it cannot schedule itself again.
					scheduleViewChange(2000);
				}
			} else if ("action.it.INTENT_LOCK_SCREEN".equals(action)) {
				// Each lock-screen intent flips the state: the first locks the current
				// orientation, the next releases it.
				if (!isOrientationLocked) {
					lockOrientation();
				} else {
					unlockOrientation();
				}
			} else if ("action.it.timer.showdialog.sleep".equals(action)) {
				showSleepDialog();
			} else if ("action.it.notification.close".equals(action)) {
				try {
					// Stops the player service before finishing; a failed stop is only logged, so
					// finish still runs.
					stopService(new Intent(MainActivityFloating.this, ServicePlayerFloating.class));
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			} else if ("action.it.change.statusbar.color".equals(action)) {
				setStatusBarTheme(prefs.isDarkStatusBar());
			} else if ("action.ACTION_FORCE".equals(action)) {
				finish();
				System.exit(0);
			}
		}
	};
	
	/**
	 * Runs on a new thread. It hands the file to deleteLocalFile, sets the local status to 0 and
	 * the path to empty, saves the record, and then broadcasts the remove-success action for other
	 * listeners.
	 */
	public void removeVideo(final VideoObject video) {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				deleteLocalFile(video.getLocalPath());
				video.setLocalStatus(0);
				video.setLocalPath("");
				videoDao.update(video);
				sendBroadcast(new Intent("action.it.remove.file.sus"));
			}
		});
		thread.start();
	}
	
	/**
	 * Deletes on its own thread. A path that does not exist is skipped silently, and the result of
	 * delete is not checked.
	 */
	public void deleteLocalFile(final String path) {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
		});
		thread.start();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void setStatusBarTheme(boolean isDark){
		// setStatusBarColor needs API 21, so older devices keep their default bar. Both branches
		// set the same window flags, which the status-bar colour needs in order to show, and
		// differ only in the colour chosen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (isDark) {
				Window window = this.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

				//set new status bar color
				window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
			} else {
				Window window = this.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

				//set new status bar color
				window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        this.context = this;
		prefs = new AppPreferences(this);
        videoDao = new VideoDao(this);
        setStatusBarTheme(prefs.isDarkStatusBar());
		
        // Ad-free users skip the startup ad entirely.
        if (prefs.isAdFree() == false) {
        	showStartupAd();
        }
        try {
        	// Stops the WebView player service, so only the floating player started below plays.
        	stopService(new Intent(this, ServicePlayerFloatingWebView.class));
        } catch (Exception e) {
        	e.printStackTrace();
        }
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// Semicolon-separated promo data; checkForUpdate splits and parses it.
			versionApp = bundle.getString("strVersionApp");
		}
		
		bindBottomViews();
		setupViewPager();
		registerActionReceiver();
		
		prefs.setAppRunning(true);
		// From API 23 the floating services need overlay permission. Without it, the system
		// settings screen is opened with request code 1234, and the services start from
		// onActivityResult once the permission is granted. Older versions start them at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1234);
            } else {
            	startService(new Intent(this, ServiceFloating.class));
            	startPlayerDelayed();
            }
        } else {
        	startService(new Intent(this, ServiceFloating.class));
        	startPlayerDelayed();
        }
		AppUtils.init(this);
		checkForUpdate();
	}
	
	/**
	 * Waits 3000 ms, then shows an ad only when the show mode is 1. For example, mode 1 with
	 * network 1 loads a Facebook interstitial. A network value other than 0 or 1 shows nothing but
	 * still sets adShown.
	 */
	private void showStartupAd() {
		BackgroundTask task = new BackgroundTask(this) {
			
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				// ad network: 0 = StartApp, 1 = Facebook
				if (prefs.getAdShowMode() == 1) {
					if (prefs.getAdNetwork() == 0) {
						showStartAppAd();
					} else if (prefs.getAdNetwork() == 1) {
						showInterstitialAd();
					}
					adShown = true;
				}
			}
			
			@Override
			protected void doInBackground() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		task.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only request code 1234. If the user returns without granting overlay permission,
		// the settings screen opens again, so the services start only after the permission is
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (requestCode == 1234) {
				if (!Settings.canDrawOverlays(this)) {
	                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
	                        Uri.parse("package:" + getPackageName()));
	                startActivityForResult(intent, 1234);
	            } else {
	            	startService(new Intent(this, ServiceFloating.class));
	            	startPlayerDelayed();
	            }
			}
		}
	}
	
	/**
	 * Starts the player service 1500 ms after the call. Both callers start ServiceFloating just
	 * before calling this, so ServicePlayerFloating always starts after it.
	 */
	private void startPlayerDelayed() {
		BackgroundTask task = new BackgroundTask(this) {
			
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				startService(new Intent(MainActivityFloating.this, ServicePlayerFloating.class));
			}
			
			@Override
			protected void doInBackground() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		task.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		// Returning false from both callbacks tells the menu not to expand or collapse the search
		// item's action view.
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem arg0) {
				return false;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem arg0) {
				return false;
			}
		});
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
            // Settings is consumed here without opening anything.
            return true;
        } else if (id == R.id.action_search) {
        	openSearch();
        	return true;
        } else if (id == R.id.action_sleep) {
        	showSleepDialog();
        	return true;
        } else if (id == R.id.action_share) {
        	// Shares the store listing for this app's own package name.
        	AppUtils.shareText(context, "https://play.google.com/store/apps/details?id=" + getPackageName());
        	return true;
        } else if (id == R.id.action_rate) {
        	AppUtils.openUrl(context, "https://play.google.com/store/apps/details?id=" + getPackageName());
        	return true;
        } else if (id == R.id.action_floating_size) {
        	AppUtils.showFloatingSizeDialog(context);
        	return true;
        }

		return super.onOptionsItemSelected(item);
	}

	private void openSearch() {
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
	}

	/**
	 * Must run after setContentView and before setupViewPager, because selectTab(0) inside setup
	 * uses the icons and texts bound here.
	 */
	private void bindBottomViews() {
		topLayout = (LinearLayout) findViewById(R.id.ll_bottom_top);
		topLayout.setOnClickListener(this);
		
		genresLayout = (LinearLayout) findViewById(R.id.ll_bottom_genres);
		genresLayout.setOnClickListener(this);
		
		myMusicLayout = (LinearLayout) findViewById(R.id.ll_bottom_mymusic);
		myMusicLayout.setOnClickListener(this);
		
		favoriteLayout = (LinearLayout) findViewById(R.id.ll_bottom_favorite);
		favoriteLayout.setOnClickListener(this);
		
		historyLayout = (LinearLayout) findViewById(R.id.ll_bottom_history);
		historyLayout.setOnClickListener(this);
		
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
	 * Moves the pager, then marks exactly one icon and one text as selected. An index outside 0 to
	 * 4 only moves the pager. When a tap changes the page, onPageSelected calls this again with
	 * the same index; that second setCurrentItem changes nothing.
	 */
	private void selectTab(int index){
		viewPager.setCurrentItem(index);
		switch (index) {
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
				// Shows an ad on the first Genres visit only when the show mode is 2 and the user
				// is not ad-free. For example, with network 0 StartApp shows, adShown becomes
				// true, and later visits or the repeat call from onPageSelected show nothing.
				if (adShown == false && prefs.isAdFree() == false && prefs.getAdShowMode() == 2) {
					if (prefs.getAdNetwork() == 0) {
						showStartAppAd();
					} else if (prefs.getAdNetwork() == 1) {
						showInterstitialAd();
					}
					
					adShown = true;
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

	private void setupViewPager() {
		setTitle(titles[0]);
		fragments = new ArrayList<BaseFragment>();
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
        // A limit equal to the page count keeps all five fragments alive, so switching tabs never
        // recreates them.
        viewPager.setOffscreenPageLimit(fragments.size());
        
        pagerAdapter = new FragmentTabsAdapter(getSupportFragmentManager(), fragments, null);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // Selecting tab 0 before the listener is attached sets the initial highlight without going
        // through onPageSelected.
        selectTab(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
				// Swiping sets the title here. Tapping a tab also reaches this line, because
				// setCurrentItem in selectTab fires onPageSelected.
				setTitle(titles[position]);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
        
	}

	@Override
	public void onClick(View view) {
		// Maps each bottom layout id to its tab index. Clicks on any other view are ignored.
		switch (view.getId()) {
			case R.id.ll_bottom_top: {
				selectTab(tabTop);
				break;
			}
			case R.id.ll_bottom_genres: {
				selectTab(tabGenres);
				break;
			}
			case R.id.ll_bottom_mymusic: {
				selectTab(tabMyMusic);
				break;
			}
			case R.id.ll_bottom_favorite: {
				selectTab(tabFavorite);
				break;
			}
			case R.id.ll_bottom_history: {
				selectTab(tabHistory);
				break;
			}
			default:
				break;
		}
		
	}

	/**
	 * Waits delayMs, then broadcasts change-view with change set to false for other listeners. The
	 * receiver here ignores that value, so it cannot trigger itself again.
	 */
	private void scheduleViewChange(final int delayMs) {
		BackgroundTask task = new BackgroundTask(this) {
			
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				Intent intent = new Intent("action.it.change.view");
				intent.putExtra("change", false);
				sendBroadcast(intent);
			}
			
			@Override
			protected void doInBackground() {
				try {
					Thread.sleep(delayMs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		task.start();
	}
	
	/**
	 * Posts to the UI thread, so it can be called from the receiver or from worker threads.
	 * Nothing shows unless getShowMessages is above 0, and any failure while showing the toast is
	 * dropped.
	 */
	public void showToast(final String message) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (prefs.getShowMessages() > 0) {
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					
				}
			}
		});
	}
	
	private void registerActionReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.it.send.feedback");
		intentFilter.addAction("action.it.show.message");
		intentFilter.addAction("action.it.remove.file");
		intentFilter.addAction("action.it.download.video.success");
		intentFilter.addAction("action.it.is.screen");
		intentFilter.addAction("action.it.change.view");
		intentFilter.addAction("action.it.INTENT_LOCK_SCREEN");
		intentFilter.addAction("action.it.change.statusbar.color");
		intentFilter.addAction("action.it.timer.showdialog.sleep");
		intentFilter.addAction("action.it.notification.close");
		intentFilter.addAction("action.ACTION_FORCE");
		
		// Below API 33 only senders holding the app's signature permission reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// On API 33 and above, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from
			// this app.
			registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, intentFilter, getPackageName() + ".permission.BROADCAST", null);
		}
	}

	/**
	 * Unregisters the receiver added in onCreate and clears the running flag that onCreate and
	 * onResume set.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		prefs.setAppRunning(false);
		unregisterReceiver(actionReceiver);
	}

	/**
	 * Written only by the is-screen broadcast; it says whether the player wants fullscreen.
	 */
	private boolean isFullScreen = false;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyFullScreen();
	}

	/**
	 * Fullscreen is applied only when requested and in landscape. For example, with the flag true,
	 * rotating to portrait clears FLAG_FULLSCREEN, and rotating back to landscape sets it again
	 * through onConfigurationChanged.
	 */
	private void applyFullScreen() {
		if (isFullScreen) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
		        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    }else{
		        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    }
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * Toggled by lockOrientation and unlockOrientation; the lock-screen broadcast reads it to pick
	 * which to call.
	 */
	private boolean isOrientationLocked = false;
	@SuppressWarnings("deprecation")
	private void lockOrientation() {
		if (isOrientationLocked == false) {
			// Combines the display rotation with the configuration orientation to pin the screen
			// as it is now. For example, rotation 270 in landscape requests REVERSE_LANDSCAPE,
			// while rotation 90 in landscape requests LANDSCAPE.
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
	        // Set even when the orientation is neither portrait nor landscape and nothing was
	        // requested, so the next toggle calls unlockOrientation.
	        isOrientationLocked = true;
		}
	}

	private void unlockOrientation(){
        // Unlocking hands orientation to the sensor, whatever orientation was requested before the
        // lock.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        isOrientationLocked = false;
    }

	@Override
	public void onBackPressed() {
		// A view mode above 0 sends the mode in a float-show broadcast and keeps the activity
		// open. Otherwise, an ad-free user finishes when the player state is above 0, or
		// broadcasts notification-close when it is 0 or below; that broadcast makes the receiver
		// stop the player and finish. Users who are not ad-free get the rate dialog.
		if (prefs.getViewMode() > 0) {
			Intent intent = new Intent("action.it.INTENT_FLOAT_SHOW");
			intent.putExtra("showFloat", prefs.getViewMode());
			sendBroadcast(intent);
		} else {
			if (prefs.isAdFree() && prefs.getPlayerState() > 0) {
				finish();
			} else if (prefs.isAdFree() && prefs.getPlayerState() <= 0) {
				sendBroadcast(new Intent("action.it.notification.close"));
			} else {
				showRateDialog();
			}
		}
	}
	
	public void showRateDialog() {
		// Exit clears the running flag, offers the exit ad and finishes. Ok opens the store
		// listing. Because the dialog is cancelable, back or an outside tap dismisses it and the
		// activity stays.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		// set title
		alertDialogBuilder.setTitle("Rate for us");

		// set dialog message
		alertDialogBuilder
			.setMessage(context.getResources().getString(R.string.exit_app_000))
			.setCancelable(true)
			.setPositiveButton("Exit",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					prefs.setAppRunning(false);
					showAdOnExit();
					finish();
				}
			  })
			.setNegativeButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
					AppUtils.openUrl(context,
							"https://play.google.com/store/apps/details?id=" + getPackageName());
				}
			});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	private void showAdOnExit() {
		if (prefs.isAdFree() == false) {
			// The exit ad needs exit mode 1. On StartApp it shows only if an instance already
			// exists and has an ad ready, and then loads the next ad. On Facebook a new
			// interstitial is loaded.
			if (prefs.getAdNetwork() == 0 && prefs.getExitAdMode() == 1) {
				if (startAppAd != null) {
					if (startAppAd.isReady()) {
						startAppAd.showAd();
						startAppAd.loadAd();
					}
				}
			} else if (prefs.getAdNetwork() == 1 && prefs.getExitAdMode() == 1) {
				showInterstitialAd();
			}
		}
	}
	
	private void showSleepDialog() {
		// Skipped while paused or stopped, so the dialog fragment is never shown while the
		// activity is in the background.
		if (paused == false) {
			SleepTimerDialogFragment newFragment = new SleepTimerDialogFragment();
			newFragment.show(getSupportFragmentManager(), "datetimes");
		}
	}

	/**
	 * True between onPause or onStop and the next onResume; showSleepDialog checks it.
	 */
	public boolean paused = false;
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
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
	 * Destroys any previous interstitial before creating the next one. The ad shows as soon as it
	 * loads; if it fails, it is destroyed and StartApp is tried instead.
	 */
	public void showInterstitialAd() {
		if (interstitialAd != null) {
			interstitialAd.destroy();
		}
		// The placement id comes from preferences and is trimmed of surrounding whitespace.
		interstitialAd = new InterstitialAd(this, prefs.getFacebookPlacementId().trim());
			interstitialAd.setAdListener(new InterstitialAdListener() {
			
			@Override
			public void onLoggingImpression(Ad arg0) {
				
			}
			
			@Override
			public void onInterstitialDismissed(Ad arg0) {
				
			}
			
			@Override
			public void onInterstitialDisplayed(Ad arg0) {
				
			}
			
			@Override
			public void onError(Ad arg0, AdError arg1) {
				interstitialAd.destroy();
				showStartAppAd();
			}
			
			@Override
			public void onAdLoaded(Ad arg0) {
				interstitialAd.show();
			}
			
			@Override
			public void onAdClicked(Ad arg0) {
				
			}
		});
		interstitialAd.loadAd();
	}

	public void showStartAppAd() {
		// Initialises StartApp with the ids from resources and creates a fresh instance on every
		// call, with the splash and automatic interstitials turned off.
		StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id),
				getResources().getString(R.string.startapp_app_id));
		startAppAd = new StartAppAd(this);
		StartAppAd.disableSplash();
		StartAppAd.disableAutoInterstitial();
		// If no ad is ready, the ad is requested and shown when it arrives. After each showing
		// another ad is loaded, which showAdOnExit can later use if it is ready.
		if (!startAppAd.isReady()) {
			startAppAd.loadAd(new AdEventListener() {
				
				@Override
				public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad arg0) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}
				
				@Override
				public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad arg0) {
					
				}
			});
		} else {
			startAppAd.showAd();
			startAppAd.loadAd();
		}
	}
	
	/**
	 * Stays empty unless the launching intent supplies strVersionApp, in which case checkForUpdate
	 * does nothing.
	 */
	private String versionApp = "";
	private void checkForUpdate(){
		// On the UI thread, which the dialog needs; a malformed value shows nothing.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(!TextUtils.isEmpty(versionApp)){
						// Expects at least five fields: flag, package, app name, warning text and
						// image link. For example, "1;pkg;Name;Warn;img" shows the promo for pkg,
						// a first field of 0 suppresses it, and any fields after the fifth are
						// ignored.
						final String data [] = versionApp.split(";");
						int showDialog = Integer.parseInt(data[0]);
						final String strPackage = data[1];
						final String strAppName = data[2];
						final String strWarning = data[3];
						final String strImgLink = data[4];
						if(showDialog != 0){
							AppPromoDialogFragment newFragment = new AppPromoDialogFragment(strImgLink, strPackage, strWarning, strAppName);
							// The promo cannot be dismissed with back or an outside tap.
							newFragment.setCancelable(false);
							newFragment.show(getSupportFragmentManager(), "dialogupdates");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
