/*
 * Runs a video player inside an overlay window drawn over other apps, and switches that window
 * between a small draggable box and a full-screen layout. Broadcasts reach actionReceiver, and a
 * list-item click hands over videoList and a position to playIndex, which calls loadCurrentVideo.
 * loadCurrentVideo builds a fresh MediaPlayer and feeds it a cached file or a stored URL, or it
 * starts a background link loader whose result calls loadCurrentVideo again. MediaPlayer callbacks
 * move playerState, and that state gates play, pause, seek, the duration and the position. A
 * one-second tick keeps the seek bar current while playback runs. Play, pause and seek each run on
 * a short worker thread that locks playerLock, so they cannot touch a player that releasePlayer is
 * freeing, and uiHandler times out the controls and the loading icon.
 */
package com.player.tubevideo.ytubedata;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.player.tubevideo.MainActivityFloating;
import com.player.tubevideo.R;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.player.tubevideo.object.VideoObject;
import com.player.tubevideo.utils.HardwareReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.HandlerTask;
import unnamed.PlayingListAdapter;
import unnamed.VideoActionHelper;
import unnamed.TimeFormatter;
import unnamed.VideoDao;
import unnamed.VideoDownloader;
import unnamed.VideoNotification;
import unnamed.VideoQuality.Quality;
import unnamed.WeakHandler;

/**
 * The service is its own listener for every MediaPlayer callback, the surface, clicks, touches,
 * the seek bar and hardware key events, so all of that state lives in these fields.
 */
@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
public class ServicePlayerFloating extends Service implements
	MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback,
	android.view.View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, HardwareReceiver.HardwareListener {
	// An ACTION_UP that comes sooner than this many milliseconds after ACTION_DOWN counts as a
	// tap, and a tap turns the floating box into the full-screen player.
	private static int clickTimeout = 200;
	// Views
	private RelativeLayout playerRoot,surfaceLayout;
	
	public SurfaceView surfaceView;
	public SurfaceHolder surfaceHolder;
	private View spaceView;
	private TextView titleView, totalTimeView, currentTimeView;
	private SeekBar playerSeekBar;
	private Button nextButton, backButton, playPauseButton, listButton, repeatButton,
			randomButton;
	private ImageView backMainButton,lockButton,addPlaylistButton,secondSleepButton,sleepButton,secondLockButton,youtubeLogo;
	private ProgressBar loadingBar;
	private DragSortListView playlistView;
	private RelativeLayout floatingView, bottomLayout;
	
	private LinearLayout topLayout,secondTopLayout;
	private VideoNotification notificationController;

	// loaderThread is the link loader currently running; a loader compares this field with itself
	// before using its result, so clearing or replacing the field discards a loader's output.
	private Thread loaderThread,sleepThread;
	private VideoDao historyStore;
	private VideoDownloader downloadManager;
	
	// A cover drawn over the surface while a video loads; playIndex and hideFloating show it, and
	// the first progress tick below two seconds of playback removes it.
	View floatingBlackView;

	// Service
	private WindowManager windowManager;
	private LayoutInflater layoutInflater;

	// Floating and Window manager variables
	WindowManager.LayoutParams currentParams, windowParams;
	// Set at ACTION_DOWN and compared at ACTION_UP to tell a tap from a drag.
	private long touchDownTime;
	// True while the window fills the screen. Each change is mirrored into
	// preferences.setFullScreen so other components see the same mode.
	private boolean fullScreen = false;

	// dragStartX and dragStartY hold the window position at ACTION_DOWN. floatWidth and
	// floatHeight hold the floating box size that refreshLayout and updateSizeFromPreset fill in.
	// screenWidth and screenHeight hold the display size read by refreshLayout.
	int dragStartX, dragStartY, floatWidth = 0, floatHeight = 0,screenHeight=0,screenWidth=0;
	// Screen coordinates of the finger at ACTION_DOWN; every ACTION_MOVE measures its offset from
	// them.
	float rawTouchX, rawTouchY;
	// Filled by refreshLayout; ACTION_MOVE reads heightPixels from it to find the lower drag
	// limit.
	DisplayMetrics displayMetrics;
	// Features
	private MediaPlayer mediaPlayer;
	private AppPreferences preferences;
	private LocalBinder binder = new LocalBinder();
	// Stops initialize from running twice when both onCreate and onBind occur, and makes
	// onConfigurationChanged wait until the views exist.
	private boolean initialized = false;

	// After a drag in the playlist, the adapter's new order is copied back into the service.
	// currentIndex is then looked up again by the playing video's id, so the index follows that
	// video to whatever slot it now occupies.
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				playlistAdapter.move(from, to);
				setVideoList(playlistAdapter.getVideos(),
						playlistAdapter.indexOf(getCurrentVideo().getVideoId()));
			}
		}
	};

	// Sets the auto-scroll speed while an item is dragged. For a slope above 0.8 the speed is
	// count / 0.001, that is count × 1000, so 20 items give 20000. Below that the speed rises
	// linearly, so a slope of 0.5 gives 5.
	private DragSortListView.DragScrollProfile scrollProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float slope, long arg1) {
			return (slope > 0.8f) ? (playlistAdapter.getCount() / 0.001f)
					: (10.0f * slope);
		}
	};
	PlayingListAdapter playlistAdapter;
	// Makes the "Drag item" toast appear only the first time the playlist is opened in this
	// service instance.
	private boolean dragHintShown = false;
	// Tracks only which lock icon is shown; the lock itself belongs to whatever receives the lock
	// broadcast.
	private boolean locked = false;
	// True while a finger is on the seek bar. It lets onProgressChanged relabel the times only for
	// user drags, because the one-second tick updates the labels itself.
	private boolean seeking = false;
	HardwareReceiver hardwareReceiver;

	@Override
	public IBinder onBind(Intent arg0) {
		// onCreate has already initialised the service, so a bind adds no second window.
		if (!initialized) initialize();
		return binder;
	}

	public Context getContext() {
		return getApplicationContext();
	}

	// The receiver is registered last, after the window and views exist, because its handlers show
	// the window and update views as soon as a broadcast arrives.
	private void initialize() {
		initManagers();
		initFloatingWindow();
		registerActionReceiver();
		initialized = true;
	}

	private void initManagers() {
		notificationController = new VideoNotification(this);

		preferences = new AppPreferences(this);
		historyStore = new VideoDao(this);
		initHardwareReceiver();
	}

	// The null check means the hardware listener is created and registered once per service
	// instance, however often this runs.
	private void initHardwareReceiver() {
		if (hardwareReceiver == null) {
			hardwareReceiver = new HardwareReceiver(this);
			hardwareReceiver.setListener(this);
			hardwareReceiver.register();
		}
	}

	// Writes the size into the shared windowParams and pushes it to the window manager;
	// floatingView must already have been added, or updateViewLayout has no window to change.
	private void setFloatSize(int width, int height) {
		windowParams.width = width;
		windowParams.height = height;
		windowManager.updateViewLayout(floatingView, windowParams);
	}

	// The window is added while hidden (GONE), and the list-item-click broadcast is what later
	// makes it visible.
	private void initFloatingWindow() {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The overlay type (TYPE_PHONE before Android 8) draws above other apps. NOT_FOCUSABLE
		// keeps key input with the app underneath. NOT_TOUCH_MODAL lets touches outside the window
		// pass through.
		windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
						? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		floatingView = (RelativeLayout) layoutInflater.inflate(R.layout.view_floating_activity, null);
		playerRoot = (RelativeLayout) floatingView.findViewById(R.id.layout_root_player);
		
		floatingView.setVisibility(View.GONE);

		windowManager.addView(floatingView,windowParams);
		bindViews(floatingView);
	}

	// Finds every control, routes all button clicks to onClick and the surface's touches to
	// onTouch, and sets up the playlist so that a long press starts a drag, a drop reaches
	// dropListener and a tap plays that row through playIndex.
	private void bindViews(View view) {
		floatingBlackView = view.findViewById(R.id.view_black);
		
        surfaceLayout = (RelativeLayout) view.findViewById(R.id.layout_surface);
		spaceView = view.findViewById(R.id.view_space);
		titleView = (TextView) view.findViewById(R.id.txtTitle);
		youtubeLogo = (ImageView) view.findViewById(R.id.img_youtube_logo);
		spaceView.setVisibility(View.GONE);
		surfaceView = (SurfaceView) view.findViewById(R.id.surfaceView);
		surfaceView.setOnTouchListener(this);
		surfaceView.setOnClickListener(this);

		loadingBar = (ProgressBar) view.findViewById(R.id.pbLoading);
		loadingBar.setVisibility(View.GONE);
		playerSeekBar = (SeekBar) view.findViewById(R.id.sbPlayer);
		playerSeekBar.setOnSeekBarChangeListener(this);
		playerSeekBar.setSecondaryProgress(0);
		currentTimeView = (TextView) view.findViewById(R.id.tvCurrentTime);
		totalTimeView = (TextView) view.findViewById(R.id.tvTotalTime);
		currentTimeView.setText("00:00");
		totalTimeView.setText("00:00");

		nextButton = (Button) view.findViewById(R.id.btNext);
		backButton = (Button) view.findViewById(R.id.btBack);
		playPauseButton = (Button) view.findViewById(R.id.btPlayPause);
		repeatButton = (Button) view.findViewById(R.id.btRepeat);
		randomButton = (Button) view.findViewById(R.id.btRandom);
		lockButton = (ImageView) view.findViewById(R.id.btn_lock);
		secondLockButton = (ImageView) view.findViewById(R.id.btn_lock2);
		secondSleepButton = (ImageView) view.findViewById(R.id.btn_sleep2);
		sleepButton = (ImageView) view.findViewById(R.id.btn_sleep);
		addPlaylistButton = (ImageView) view.findViewById(R.id.btn_add_playlist);
		listButton = (Button) view.findViewById(R.id.btListVideo);
		backMainButton = (ImageView) view.findViewById(R.id.btBackMain);
		secondTopLayout = (LinearLayout) view.findViewById(R.id.layout_top2);
		backMainButton.setVisibility(View.VISIBLE);
		backMainButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		playPauseButton.setOnClickListener(this);
		repeatButton.setOnClickListener(this);
		randomButton.setOnClickListener(this);
		lockButton.setOnClickListener(this);
		secondLockButton.setOnClickListener(this);
		secondSleepButton.setOnClickListener(this);
		sleepButton.setOnClickListener(this);
		addPlaylistButton.setOnClickListener(this);
		listButton.setOnClickListener(this);
		youtubeLogo.setOnClickListener(this);
		bottomLayout = (RelativeLayout) view.findViewById(R.id.layout_bottom);
		topLayout = (LinearLayout) view.findViewById(R.id.layout_top);
		// This runs before refreshLayout has filled floatWidth, floatHeight and the screen fields,
		// so the sizes and margins it applies here are the fields' current values, zero on first
		// start.
		updateLayoutMargins(view);
			// Playlist view
		playlistView = (DragSortListView) view.findViewById(R.id.lvListVideos);

		// One controller serves both as the float view manager and as the list's touch listener,
		// so it sees the long press that begins a drag.
		DragSortController dragController = new DragSortController(
				playlistView);
		dragController.setSortEnabled(true);
		dragController.setDragInitMode(DragSortController.ON_LONG_PRESS);

		playlistView.setDragEnabled(true);
		playlistView.setFloatViewManager(dragController);
		playlistView.setOnTouchListener(dragController);
		playlistView.setDropListener(dropListener);
		playlistView.setDragScrollProfile(scrollProfile);
		playlistAdapter = new PlayingListAdapter(
				getContext());
		playlistView.setAdapter(playlistAdapter);
		playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				playIndex(position);
			}
		});
		playlistView.setVisibility(View.GONE);

	}

	// Opening the list refreshes the adapter from the service's videoList and highlights the
	// playing video. With an empty list the adapter keeps its previous contents. Closing delegates
	// to hidePlaylist.
	private void togglePlaylist() {
		if (playlistView.getVisibility() == View.GONE) {
			playlistView.setVisibility(View.VISIBLE);
			listButton.setSelected(true);
			Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_to_left);
			slide.setDuration(300);
			playlistView.setAnimation(slide);
			playlistView.animate();
			slide.start();
			if (getVideoList().size() > 0) {
				playlistAdapter.setVideos(getVideoList());
				playlistAdapter.setCurrentVideoId(getCurrentVideo().getVideoId());
			}
		}else{
			hidePlaylist();
		}
	}
	// Does nothing unless the list is visible, so it can be called freely before any action that
	// should close it.
	private void hidePlaylist(){
		if (playlistView.getVisibility() == View.VISIBLE) {
			listButton.setSelected(false);
			playlistView.setVisibility(View.GONE);
			Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_out_left_to_right);
			slide.setDuration(300);
			playlistView.setAnimation(slide);
			playlistView.animate();
			slide.start();
		}
	}

	// Sizes playerRoot to floatWidth by floatHeight and offsets it by screenWidth and screenHeight
	// as its left and top margins.
	private void updateLayoutMargins(View view) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerRoot.getLayoutParams();
		params.height = floatHeight;
		params.width = floatWidth;
		params.setMargins(screenWidth, screenHeight, 0, 0);
		playerRoot.setLayoutParams(params);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initialize();
	}

	// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context. SINGLE_TOP
	// avoids stacking a second copy if one is already on top. No activity is started when
	// preferences report it running.
	private void openMainActivity() {
		if (preferences.isMainActivityRunning()) {
		} else {
			Intent intent = new Intent(getApplicationContext(), MainActivityFloating.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			getApplicationContext().startActivity(intent);
		}
	}

	// Clicks are dispatched by view id. The logo and back buttons return to floating mode, and the
	// logo also opens the video externally. The lock and sleep buttons only broadcast and leave
	// the work to their receivers.
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_youtube_logo:
			hidePlaylist();
			preferences.setViewMode(defaultValue);
			preferences.setFullScreen(false);
			fullScreen = false;
			refreshLayout();
			openYoutubeVideo();
			break;
		case R.id.btBackMain:
			hidePlaylist();
			preferences.setViewMode(defaultValue);
			preferences.setFullScreen(false);
			sendBroadcast(new Intent("action.it.change.statusbar.color"));
			fullScreen = false;
			refreshLayout();
			break;
		case R.id.btListVideo:
			togglePlaylist();
			// Cancels the pending auto-hide of the controls (message 1), so they stay up while the
			// list is open.
			uiHandler.removeMessages(1);
			if (!dragHintShown) {
				AppUtils.showToast(getContext(),"Drag item to Change Order");
				dragHintShown = true;
			}
			break;
		case R.id.btn_lock:
		case R.id.btn_lock2:
			// The broadcast goes out on both lock and unlock; only the icon choice depends on the
			// locked flag.
			sendBroadcast(new Intent("action.it.INTENT_LOCK_SCREEN"));
			if(!locked){
				locked = true;
				lockButton.setBackgroundResource(R.drawable.icon_selector_ic_lock_on);
				secondLockButton.setBackgroundResource(R.drawable.icon_selector_ic_lock_on);
			}else{
				locked = false;
				lockButton.setBackgroundResource(R.drawable.icon_selector_ic_lock_off);
				secondLockButton.setBackgroundResource(R.drawable.icon_selector_ic_lock_off);
			}
			break;
		case R.id.btn_add_playlist:
			hidePlaylist();
			VideoActionHelper.addToPlaylist(getApplicationContext(), currentVideo);
			break;
		case R.id.btn_sleep:
		case R.id.btn_sleep2:
			sendBroadcast(new Intent("action.it.timer.showdialog.sleep"));
			break;
		case R.id.btRandom:
			toggleShuffle();
			break;
		case R.id.btBack:
			playPrevious();
			break;
		case R.id.btPlayPause:
			togglePlayPause();
			break;
		case R.id.btNext:
			playNext();
			break;
		case R.id.btRepeat:
			toggleRepeatMode();
			break;
		}
	}
	// Passes the current video id to whichever app handles the vnd.youtube scheme; with an empty
	// list nothing is started.
	private void openYoutubeVideo() {
		if(videoList.size()>0){
			String id = getCurrentVideo().getVideoId();
			Intent videoClient = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+id));
			videoClient.putExtra("VIDEO_ID", id);
			videoClient.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(videoClient);
		}
	}

	// Repeat modes: 0 = none, 1 = repeat one, 2 = repeat all
	private void toggleRepeatMode() {
		// The cycle runs 0 → 1 → 2 → 0, and any other stored value moves to 1. A new mode changes
		// looping only on the next player that loadCurrentVideo builds; onCompletion reads it each
		// time a video ends.
		if (preferences.getRepeatMode() == 2) {
			preferences.setRepeatMode(0);
		} else if (preferences.getRepeatMode() == 1) {
			preferences.setRepeatMode(2);
		} else {
			preferences.setRepeatMode(1);
		}
		updateControlIcons();
	}

	private void toggleShuffle() {
		if (preferences.isShuffle()) {
			preferences.setShuffle(false);
		} else {
			preferences.setShuffle(true);
		}
		updateControlIcons();
	}

	// Reads both settings back from preferences, so the icons match what is stored even after a
	// change made elsewhere.
	private void updateControlIcons() {
		if (preferences.isShuffle()) {
			randomButton.setSelected(true);
		} else {
			randomButton.setSelected(false);
		}

		if (preferences.getRepeatMode() == 2) {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat_focus);
		} else if (preferences.getRepeatMode() == 1) {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat_one_focus);
		} else {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat_normal);
		}
	}

	private void playPrevious() {
		skipToPrevious();
	}

	private void playNext() {
		skipToNext();
	}

	@Override
	public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
		// Programmatic setProgress calls also reach this method, but they change nothing because
		// seeking is false then.
		if (seeking) {
			updateTimeLabels(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
		seeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		seeking = false;
		updateTimeLabels(seekBar.getProgress());
		seekTo(seekBar.getProgress());
		playerSeekBar.setProgress(seekBar.getProgress());
		loadingBar.setVisibility(View.VISIBLE);
	}

	// The left label shows the position and the right label shows the remaining time. With a
	// duration of 185000 ms and progress of 65000 ms the right label reads "- " plus
	// format(120000). getDuration gives -1 when nothing is playable, so the remaining time is
	// negative and gets no prefix.
	private void updateTimeLabels(int progress) {
		currentTimeView.setText(TimeFormatter.format(progress));
		int time = getDuration() - progress;
		String remainingText = "";
		if (time > 0) {
			remainingText = "- " + TimeFormatter.format(time);
		} else {
			remainingText = TimeFormatter.format(time);
		}
		totalTimeView.setText(remainingText);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// currentParams is the same object as windowParams, so a drag edits the window's live
		// params.
		currentParams = windowParams;
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			touchDownTime = System.currentTimeMillis();
			if (!fullScreen) {
				// In floating mode, pressing broadcasts a request to show the delete target below
				// the window.
				sendBroadcast(new Intent("action.it.show.delete.fl"));
			}
			dragStartX = currentParams.x;
			dragStartY = currentParams.y;
			rawTouchX = event.getRawX();
			rawTouchY = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			if (!fullScreen) {
				sendBroadcast(new Intent("action.it.hidden.delete.fl"));
				// Lifting the finger while inside the delete zone hides the window, and also stops
				// the service when the main activity is not running.
				if (inDeleteZone) {
					hideFloating(preferences.isMainActivityRunning());
					inDeleteZone = false;
				}
			}
			// The check uses time alone, so a short press still counts as a tap even when the
			// window moved, for example a press from t to t+150 ms with the 200 ms limit.
			if (!fullScreen && (System.currentTimeMillis() - touchDownTime) < clickTimeout) {
				fullScreen = true;
				preferences.setFullScreen(true);
				sendBroadcast(new Intent("action.it.change.statusbar.color"));
				refreshLayout();
				openMainActivity();
			}
			// In landscape, each lift toggles the control bars.
			if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				if(!controlsVisible){
					showControlsAnimated();
				}else{
					hideControls();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The new position is the start position plus the finger's travel. Starting at y 100
			// with the finger pressed at raw y 500 and now at 650 gives y 250.
			currentParams.x = dragStartX + (int) (event.getRawX() - rawTouchX);
			currentParams.y = dragStartY + (int) (event.getRawY() - rawTouchY);
			// y is clamped at limitY, and reaching it enters the delete zone. The zone is left
			// only once y is more than 5 px above limitY, which stops small jitter from flipping
			// the state. With heightPixels 1920 and a view 400 high, limitY is 760 and the zone is
			// left below 755.
			final int limitY = displayMetrics.heightPixels / 2 - view.getHeight() / 2;
			if (currentParams.y >= limitY) {
				currentParams.y = limitY;
				if (!fullScreen) {
					sendBroadcast(new Intent("action.it.move.to.fl"));
					inDeleteZone = true;
				}
			} else if (currentParams.y < (limitY - 5) && !fullScreen) {
				sendBroadcast(new Intent("action.it.remove.to.fl"));
				inDeleteZone = false;
			}
			windowManager.updateViewLayout(floatingView, currentParams);
			break;
		default:
			break;
		}

		return false;
	}

	// Stops loading and the notification, then re-centres the window at 0,0. When slide is true
	// the window is only hidden; otherwise the player is released and the service stops itself.
	// stopDownloads has already released the player at this point.
	private void hideFloating(boolean slide) {
		
		floatingBlackView.setVisibility(View.VISIBLE);
		mediaLoaded = false;
		stopDownloads();
		hideNotification();
		windowParams.gravity = android.view.Gravity.CENTER;
		windowParams.x = 0;
		windowParams.y = 0;
		windowManager.updateViewLayout(floatingView, windowParams);
		preferences.setFullScreen(false);
		if (slide) {
			floatingView.setVisibility(View.GONE);
		} else {
			stopPlayerService();
		}
		preferences.setFloatingShowing(false);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (initialized) refreshLayout();
	}
	private void sendScreenState(boolean fullscreen){
		Intent intent = new Intent("action.it.is.screen");
		intent.putExtra("isScreen", fullscreen);
		sendBroadcast(intent);
	}
	// Reads the display size, broadcasts the mode, and lays out one of three cases. Full-screen
	// landscape fills the display and schedules the controls to hide after 5 s. Full-screen
	// portrait takes the display minus the status bar, sizes the surface by
	// AppUtils.getPlayerHeight(width) and keeps the controls up. Floating mode wraps content, with
	// playerRoot sized by the stored size preset.
	private void refreshLayout() {
		displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerRoot.getLayoutParams();

		// These defaults are the starting size; in floating mode updateSizeFromPreset may replace
		// them.
		floatWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
		floatHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;
		sendScreenState(fullScreen);
		if (fullScreen) {
			
			try {
				// Fullscreen view
				params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				params.setMargins(0, 0, 0, 0);
				preferences.setViewMode(fullScreenValue);
				if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setFloatSize(screenWidth, screenHeight );
					bottomLayout.setVisibility(View.VISIBLE);
					secondSleepButton.setVisibility(View.VISIBLE);
					secondLockButton.setVisibility(View.VISIBLE);
					listButton.setVisibility(View.GONE);
					uiHandler.removeMessages(1);
					uiHandler.sendEmptyMessageDelayed(1, 5000);
					spaceView.setVisibility(View.GONE);
					secondTopLayout.setVisibility(View.GONE);
					ViewGroup.LayoutParams layoutParams = surfaceLayout.getLayoutParams();
					layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
					layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					surfaceLayout.setLayoutParams(layoutParams);
				} else {
					secondSleepButton.setVisibility(View.GONE);
					listButton.setVisibility(View.VISIBLE);
					secondLockButton.setVisibility(View.GONE);
					showControls();
					setFloatSize(screenWidth, screenHeight
							- AppUtils.getStatusBarHeight(getContext()));
					secondTopLayout.setVisibility(View.VISIBLE);
					spaceView.setVisibility(View.VISIBLE);
					ViewGroup.LayoutParams layoutParams = surfaceLayout.getLayoutParams();
					layoutParams.height = AppUtils.getPlayerHeight(screenWidth);
					layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					surfaceLayout.setLayoutParams(layoutParams);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			preferences.setViewMode(defaultValue);
			// Floating view
			setFloatSize(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			spaceView.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			ViewGroup.LayoutParams layoutParams = surfaceLayout.getLayoutParams();
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			surfaceLayout.setLayoutParams(layoutParams);
			updateSizeFromPreset();
			// Fresh params carry no margins, so any offset applied by updateLayoutMargins is
			// dropped in floating mode.
			params = new RelativeLayout.LayoutParams(floatWidth, floatHeight);
			playerRoot.setLayoutParams(params);
		}

	}
	// Preset values 0 to 3 select the _small, plain, _medium and _large dimension pairs. Any other
	// value keeps the plain pair that refreshLayout loaded just before.
	private void updateSizeFromPreset() {
		if(preferences.getFloatingSize()==0){
		    floatWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_small);
		    floatHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_small);
		}else if(preferences.getFloatingSize()==1){
		    floatWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
		    floatHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);
		} else if (preferences.getFloatingSize() == 2) {
			floatWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_medium);
			floatHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_medium);
		}else if(preferences.getFloatingSize()==3){
		    floatWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_large);
		    floatHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_large);
		}
	}
	

	// Set during a floating-mode drag when the window reaches the bottom limit, and read and
	// cleared when the finger lifts.
	boolean inDeleteZone = false;

	// Each branch below handles one action from the filter in registerActionReceiver; actions
	// without a branch are ignored.
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Shows the window, replaces videoList with the list carried in the intent, plays the
			// given position (0 if absent) and then lays the window out.
			if ("action.it.item.listview.clicked".equals(action)) {
				if (preferences.isMainActivityRunning()) {
					preferences.setFloatingShowing(true);
				}
				if (getContext() != null) {
					
						floatingView.setVisibility(View.VISIBLE);
						videoList = intent.getParcelableArrayListExtra("videoLists");
						int position = intent.getIntExtra("videoPosition", 0);
						playIndex(position);
						refreshLayout();
				}
			}else if("action.it.media.ready".equals(action)){
				if(getContext()!=null){
					syncPlayback();
				}
			}else if("action.it.update.seekbar".equals(action)){
				int percen = intent.getIntExtra("percen", 0);
				if(percen>0 && preferences.getCacheMode()==1){
					setSecondaryProgressPercent(percen);
				}
			}else if("action.it.media.buffering.updated".equals(action)){
				int percen = intent.getIntExtra("percen", 0);
				if(percen>0 && preferences.getCacheMode()!=1){
					setSecondaryProgressPercent(percen);
				}
			}else if("action.it.notification.close".equals(action)){
				hideFloating(preferences.isMainActivityRunning());
			}else if ("action.it.INTENT_FLOAT_SHOW".equals(action)) {
				if(preferences.getViewMode()>defaultValue){
					hidePlaylist();
					preferences.setViewMode(defaultValue);
					fullScreen = false;
					preferences.setFullScreen(false);
					sendBroadcast(new Intent("action.it.change.statusbar.color"));
					refreshLayout();
				}
			}else if("action.it.string.repond.null".equals(action)){
			}else if("action.it.download.video.success".equals(action)){
				int currentPosition = getCurrentPosition();
				String urlLocal = intent.getStringExtra("urlLocal");
				currentVideo.setLocalPath(urlLocal);
				loadCurrentVideo();
				seekTo(currentPosition);
				cacheReady = true;
			} else if (action.equals("a.action.it.sleep.end")) {
				cancelSleepTimer();
			} else if (action.equals("action.it.change.statusbar.timer.start")) {
				startSleepTimer();
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				onScreenOff();
			}else if("action.music.ytfor.INTENT_PLAYER_SIZE_CHANGED".equals(action)){
				refreshLayout();
			}
		}
	};
	// Screen-off mode 0 or lower pauses a playable video, shows the dialog and refreshes the
	// notification. pausedByScreenOff stays set until the next play, and it changes which
	// notification variant updateNotification shows.
	private void onScreenOff() {
		if (preferences.getScreenOffMode() <= 0) {
			if (isPlayable()) {
				pausedByScreenOff = true;
				showOopsDialog();
				pausePlayback();
				updateNotification();
			}
		}
	}
	// Keeps a second dialog from stacking while one is already open; both buttons reset the flag.
	private boolean oopsDialogShowing = false;

	// A service has no activity window, so the dialog window is given an overlay type:
	// TYPE_APPLICATION_OVERLAY from Android 8, TYPE_SYSTEM_ERROR before it. The dialog is not
	// cancelable, so it closes only through its buttons.
	private void showOopsDialog() {
		if (!preferences.isOopsDialogDisabled() && !oopsDialogShowing) {
			oopsDialogShowing = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ServicePlayerFloating.this, R.style.AppTheme_MaterialDialogTheme);
			builder.setTitle("Oops");
			builder.setCancelable(false);
			builder.setMessage(getResources().getString(R.string.oops_message));
			builder.setNegativeButton("Don't show again",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							preferences.setOopsDialogDisabled(true);
							oopsDialogShowing = false;
						}
					});
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							oopsDialogShowing = false;
						}
					});

			AlertDialog dialog = builder.create();
			dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
			dialog.show();
		}
	}

	public void registerActionReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.it.item.listview.clicked");
		intentFilter.addAction("action.it.media.ready");
		intentFilter.addAction("action.it.update.seekbar");
		intentFilter.addAction("action.it.media.buffering.updated");
		intentFilter.addAction("action.it.change.view");
		intentFilter.addAction("action.it.INTENT_FLOAT_SHOW");
		intentFilter.addAction("action.it.notification.close");
		intentFilter.addAction("action.it.media.buffering.updated");
		intentFilter.addAction("action.it.download.video.success");
		intentFilter.addAction("action.it.string.repond.null");
		intentFilter.addAction("a.action.it.sleep.end");
		intentFilter.addAction("action.it.change.statusbar.timer.start");
		intentFilter.addAction("action.music.ytfor.INTENT_PLAYER_SIZE_CHANGED");
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// From Android 13 the receiver is registered as not exported, so other apps cannot deliver
		// these actions, while system broadcasts such as screen on and off still arrive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hideFloating(false);
		try {
			if (actionReceiver != null) {
				unregisterReceiver(actionReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (floatingView != null) {
			windowManager.removeView(floatingView);
		}
		stopService(new Intent(this,ServiceFloating.class));
		preferences.setFloatingShowing(false);
		sleepHandler.removeCallbacksAndMessages(null);
	}

	// Changes only the index; currentVideo keeps pointing at the video loaded before.
	public void setCurrentIndex(int index) {
		this.currentIndex = index;
	}

	public void stopPlayerService() {
		releasePlayer();
		stopSelf();
	}

	// The player is released, and the shared downloader and the loader are told to stop; the
	// loader is dropped, so its links load no player after the release.
	public void stopDownloads(){
		releasePlayer();
		downloadManager = VideoDownloader.getInstance(getApplicationContext());
		downloadManager.setRunning(false);
		if (loaderThread != null) {
			loaderThread.interrupt();
			loaderThread = null;
		}
	}
	// Any running loader is interrupted and the old player released before a new one is built.
	// There are three paths. A cached local file is prepared directly, a known URL is prepared
	// from the network, and without a URL resolveAndLoad fetches links and calls back here. Every
	// failure goes to onError with 0, 0, which sets ERROR and asks for feedback.
	private void loadCurrentVideo() {
		if (loaderThread != null) {
			loaderThread.interrupt();
		}
		releasePlayer();

		if (currentVideo != null) {

			if (TextUtils.isEmpty(currentVideo.getVideoId())) {
				onError(mediaPlayer, 0, 0);
				Toast.makeText(getApplicationContext(),
						"Link url is broken. Please, watch another video.",
						Toast.LENGTH_SHORT).show();
			} else {
				// Registering for surface callbacks lets surfaceCreated attach this player if the
				// surface appears only after this point.
				surfaceHolder = surfaceView.getHolder();
				surfaceHolder.addCallback(ServicePlayerFloating.this);

				mediaPlayer = new MediaPlayer();
				playerState = PlayerState.IDLE;
				// Looping is set only for repeat-one without shuffle. While a MediaPlayer loops it
				// does not call onCompletion, so repeat-one with shuffle instead replays through
				// onCompletion.
				if (preferences.getRepeatMode() == 1
						&& !preferences.isShuffle()) {
					mediaPlayer.setLooping(true);
				} else {
					mediaPlayer.setLooping(false);
				}
				mediaPlayer.setOnCompletionListener(ServicePlayerFloating.this);
				mediaPlayer.setOnBufferingUpdateListener(ServicePlayerFloating.this);
				mediaPlayer.setOnPreparedListener(ServicePlayerFloating.this);
				mediaPlayer.setOnErrorListener(ServicePlayerFloating.this);
				mediaPlayer.setOnInfoListener(ServicePlayerFloating.this);
				mediaPlayer.setOnSeekCompleteListener(ServicePlayerFloating.this);
				mediaPlayer.setOnVideoSizeChangedListener(ServicePlayerFloating.this);

				if (surfaceHolder != null) {
					try {
						mediaPlayer.setDisplay(surfaceHolder);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				try {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					String url = currentVideo.getLocalPath();
					if (preferences.getCacheMode() > 0
							&& url.contains("/PlayCacher/")
							&& isFileCached(url)) {
						mediaPlayer.setDataSource(url);
						mediaPlayer.prepareAsync();
					} else {
						String urlPlay = chooseVideoUrl();

						if (TextUtils.isEmpty(urlPlay)) {
							// This leaves the new player without a data source; the loader calls
							// loadCurrentVideo again once it has links.
							resolveAndLoad(currentVideo);
						} else {
							mediaPlayer.setDataSource(this, Uri.parse(urlPlay));
							mediaPlayer.prepareAsync();
						}
					}
					
					sendBroadcast(new Intent("action.it.media.waiting.for.loading"));
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
					onError(mediaPlayer, 0, 0);
				} catch (SecurityException ex) {
					ex.printStackTrace();
					onError(mediaPlayer, 0, 0);
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
					onError(mediaPlayer, 0, 0);
				} catch (Exception ex) {
					ex.printStackTrace();
					onError(mediaPlayer, 0, 0);
				}
			}
		}
	}

	public boolean isFileCached(String url) {
		File file = new File(url);
		return file.exists();
	}

	// The stream quality chooseVideoUrl tries first; it starts at High and chooseVideoUrl rewrites
	// it when it falls back.
	private Quality quality = Quality.High;
	private Random random = new Random();
	private ArrayList<VideoObject> videoList = new ArrayList<>();
	private int currentIndex = 0;
	private VideoObject currentVideo = new VideoObject();
	String fallbackText = "";

	// Tries the URL matching quality first, and if that is empty falls back by player type. Type 1
	// takes the high URL, or the low one when high is empty, and sets quality High. Any other type
	// takes the low URL and sets Low. For example, quality High with an empty high URL and type 1
	// returns the low URL and stays High. It returns "" when no URL exists.
	private String chooseVideoUrl() {
		String urlPlay = "";
		VideoObject video = getCurrentVideo();
		if (video != null) {
			urlPlay = getUrlForQuality(quality);
			if (TextUtils.isEmpty(urlPlay)) {
				if (getPlayerType() == 1) {
					if (TextUtils.isEmpty(video.getHighUrl())) {
						urlPlay = video.getLowUrl();
					} else {
						urlPlay = video.getHighUrl();
					}
					quality = Quality.High;
					setQuality(Quality.High);
				} else {
					if (TextUtils.isEmpty(video.getHighUrl())) {
						urlPlay = video.getLowUrl();
					} else {
						urlPlay = video.getLowUrl();
					}
					quality = Quality.Low;
					setQuality(Quality.Low);
				}
			}
		}

		return urlPlay;
	}

	private String getUrlForQuality(Quality quality) {
		String url = "";
		VideoObject video = getCurrentVideo();
		// The switch reads the field, not the parameter; the one caller passes the field, so the
		// two agree. Medium maps to the low URL.
		switch (this.quality) {

		case Low:
			url = video.getLowUrl();
			break;

		case Medium:
			url = video.getLowUrl();
			break;

		case High:
			url = video.getHighUrl();
			break;
		}
		return url;
	}

	// The links are fetched off the main thread; the rest runs on the main thread, where the
	// player lives, and only while this loader is still the current one (playIndex and
	// stopDownloads drop it). Player type 1 judges the high-quality URL, any other type
	// judges the low one. A URL without "signature" is re-fetched through fetchStreamUrl instead
	// of being played. If the links cannot be loaded, it re-fetches when the network is up.
	// Otherwise it parks the video with setPendingVideo and broadcasts
	// "action.it.string.repond.null".
	private void resolveAndLoad(final VideoObject video) {
		loaderThread = new HandlerTask(getApplicationContext()) {
			private boolean loaded;

			@Override
			protected void doInBackground() {
				loaded = AppUtils.loadVideoLinks(getApplicationContext(), video);
			}

			@Override
			protected void onPostExecute() {
				if (loaderThread != this) {
					return;
				}
				if (loaded) {
					// Clearing loaderThread before loadCurrentVideo keeps that call from
					// interrupting this loader; an interrupted loader keeps its reference.
					if (loaderThread != null && !loaderThread.isInterrupted()) {
						loaderThread = null;
					}
					if (getPlayerType() == 1) {
						if (!video.getHighUrl().contains("signature")) {
							fetchStreamUrl(video);
						} else {
							loadCurrentVideo();
							// In cache mode 1 the video is also queued for download; the
							// download-success broadcast later switches playback to the saved
							// file.
							if (preferences.getCacheMode() == 1) {
								downloadManager = VideoDownloader.getInstance(getApplicationContext());
								downloadManager.enqueue(video);
							}
						}
					} else {
						if (!video.getLowUrl().contains("signature")) {
							fetchStreamUrl(video);
						} else {
							loadCurrentVideo();
							if (preferences.getCacheMode() == 1) {
								downloadManager = VideoDownloader
										.getInstance(getApplicationContext());
								downloadManager.enqueue(video);
							}
						}
					}
				} else {
					if (loaderThread != null && !loaderThread.isInterrupted()) {
						loaderThread = null;
					}
					if(AppUtils.isNetworkAvailable(getApplicationContext())){
						fetchStreamUrl(video);
					}else{
						setPendingVideo(video);
						sendBroadcast(new Intent("action.it.string.repond.null"));
					}
				}
			}
		};
		loaderThread.start();
	}
	// Holds the last video whose links could not be loaded.
	private VideoObject pendingVideo = new VideoObject();
	
	public void setPendingVideo(VideoObject pendingVideo) {
		this.pendingVideo = pendingVideo;
	}
	// Counts repeated fetchStreamUrl passes that returned a URL without "signature". playIndex
	// resets it, and so does giving up. After resolveAndLoad hands off, fetchStreamUrl runs at
	// most four times: the counter reaches 4 on the fourth miss, which broadcasts a feedback
	// request.
	int retryCount = 0;
	// Releases the player, pauses the shared downloader and empties both URLs so the links are
	// loaded fresh. Unlike resolveAndLoad, a failed load here does not check the network; the
	// video is parked at once.
	private void fetchStreamUrl(final VideoObject video) {
		releasePlayer();
		downloadManager = VideoDownloader.getInstance(getApplicationContext());
		downloadManager.setRunning(false);
		video.setHighUrl("");
		video.setLowUrl("");
		loaderThread = new HandlerTask(getApplicationContext()) {
			private boolean loaded;

			@Override
			protected void doInBackground() {
				loaded = AppUtils.loadVideoLinks(getApplicationContext(), video);
			}

			@Override
			protected void onPostExecute() {
				if (loaderThread != this) {
					return;
				}
				if (loaded) {
					if (loaderThread != null && !loaderThread.isInterrupted()) {
						loaderThread = null;
					}
					if (getPlayerType() == 1) {
						if (!video.getHighUrl().contains("signature")) {
							retryCount ++;
							if(retryCount<=3){
								fetchStreamUrl(video);
							}else{
								sendBroadcast(new Intent("action.it.send.feedback"));
								retryCount = 0;
							}
						} else {
							loadCurrentVideo();
							if (preferences.getCacheMode() == 1) {
								downloadManager = VideoDownloader.getInstance(getApplicationContext());
								downloadManager.enqueue(video);
							}
						}
					} else {
						if (!video.getLowUrl().contains("signature")) {
							retryCount ++;
							if(retryCount<=3){
								fetchStreamUrl(video);
							}else{
								sendBroadcast(new Intent("action.it.send.feedback"));
								retryCount = 0;
							}
						} else {
							loadCurrentVideo();
							if (preferences.getCacheMode() == 1) {
								downloadManager = VideoDownloader
										.getInstance(getApplicationContext());
								downloadManager.enqueue(video);
							}
						}
					}
				} else {
					if (loaderThread != null && !loaderThread.isInterrupted()) {
						loaderThread = null;
					}
					setPendingVideo(video);
					sendBroadcast(new Intent("action.it.string.repond.null"));
				}
			}
		};
		loaderThread.start();
	}

	public enum PlayerState {
		IDLE, PREPARED, STARTED, PAUSED, STOP, END, ERROR, LOADING_MORE;
	}

	// Built on the thread that creates the service, so its ticks run on the main thread alongside
	// the views they update.
	private Handler progressHandler = new Handler();
	private boolean progressRunning = false;
	// Holds the latest seek target or ticked position; onMediaReady seeks back to it when it is
	// above zero, and playIndex resets it to 0.
	private int seekPosition = 0;
	private boolean cacheReady = false;
	// The state starts at END, so nothing counts as playable until a player has been prepared.
	private PlayerState playerState = PlayerState.END;
	private Object playerLock = new Object();

	// Each tick schedules the next one only while the state is STARTED or LOADING_MORE and
	// progressRunning is set, so pausing or seeking ends the chain by itself. The tick also
	// removes the black cover while the position is under 2000 ms.
	private void scheduleProgressUpdate() {
		progressHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getPlayerState() == PlayerState.STARTED || getPlayerState() == PlayerState.LOADING_MORE) {
					if (progressRunning) {
						seekPosition = getCurrentPosition();
						if (seekPosition < 2000) {
							hideBlackView();
						}
						scheduleProgressUpdate();
						updateProgress();
					}
				}

			}
		}, 1000);
	}

	private void startProgressUpdates() {
		// The flag keeps a second tick chain from starting alongside a running one.
		if (!progressRunning) {
			progressRunning = true;
			scheduleProgressUpdate();
		}
	}

	private void stopProgressUpdates() {
		progressHandler.removeCallbacksAndMessages(null);
		progressRunning = false;
	}
	private boolean pausedByScreenOff = false;
	// start() runs on a worker thread under playerLock. The state change, the tick start and the
	// notification happen at once on the caller's thread, before start() has run. The method
	// returns true whenever the player was playable, even if it was already playing.
	public boolean play() {
		boolean result = false;
		pausedByScreenOff = false;
		sendBroadcast(new Intent("action.it.screen.bright.on"));
		if (mediaPlayer != null && isPlayable()) {
			if (!mediaPlayer.isPlaying()) {
				// Capturing the instance lets the worker act only if no release or new load has
				// replaced mediaPlayer in the meantime.
				final MediaPlayer player = mediaPlayer;
				new Thread(new Runnable() {
					@Override
					public void run() {
						synchronized (playerLock) {
							if (player == mediaPlayer) player.start();
						}
						sendBroadcast(new Intent("action.it.media.controller.ui.reloaded"));
					}
				}).start();
			}
			playerState = PlayerState.STARTED;
			startProgressUpdates();
			updateNotification();
			result = true;
		}

		return result;
	}

	private void hideBlackView() {
		floatingBlackView.setVisibility(View.GONE);
	}

	// The state becomes PAUSED before the worker thread runs, so ticks and other callers see the
	// pause at once. The method returns false and changes nothing unless the state is STARTED or
	// LOADING_MORE.
	public boolean pause() {
		sendBroadcast(new Intent("action.it.screen.bright.off"));
		stopProgressUpdates();
		boolean result = false;
		if ((playerState == PlayerState.STARTED || playerState == PlayerState.LOADING_MORE) && mediaPlayer != null) {
			playerState = PlayerState.PAUSED;
			final MediaPlayer player = mediaPlayer;
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (playerLock) {
						if (player == mediaPlayer) player.pause();
					}
					sendBroadcast(new Intent("action.it.media.controller.ui.reloaded"));
				}
			}).start();
			updateNotification();
			result = true;
		}

		return result;
	}
	public void togglePlayPause() {
		// While the loading icon's 4-second timer is running, the logo is left as it is; otherwise
		// it shows when paused and hides when playing.
		if (mediaPlayer != null && isPlayable()) {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				pausePlayback();
				if(!loadingIndicatorOn)youtubeLogo.setVisibility(View.VISIBLE);
			} else {
				
				startPlayback();
				if(!loadingIndicatorOn)youtubeLogo.setVisibility(View.GONE);
			}
		}
	}
	// END is set only when a player existed. Progress ticks are stopped in either case.
	// The lock keeps a play, pause or seek thread from using the player while it is released.
	public void releasePlayer() {
		stopProgressUpdates();
		synchronized (playerLock) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
				playerState = PlayerState.END;
			}
		}
	}

	public void seekTo(final int position) {
		// Nothing happens unless the player is playable. The worker sets LOADING_MORE and stops
		// ticks, and onSeekComplete later restores STARTED and restarts them.
		if (mediaPlayer != null && isPlayable()) {
			seekPosition = position;
			final MediaPlayer player = mediaPlayer;
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (playerLock) {
						if (player == mediaPlayer) {
							playerState = PlayerState.LOADING_MORE;
							stopProgressUpdates();
							player.seekTo(position);
						}
					}
				}
			}).start();

		}
	}

	// Returns -1 without a player or outside the PAUSED, PREPARED, STARTED and LOADING_MORE
	// states, for example before onPrepared.
	public int getDuration() {
		int duration = -1;

		if ((playerState == PlayerState.PAUSED || playerState == PlayerState.PREPARED || playerState == PlayerState.STARTED || playerState == PlayerState.LOADING_MORE) && mediaPlayer != null) {
			duration = mediaPlayer.getDuration();
		}

		return duration;
	}

	// PREPARED is left out, so a freshly prepared player reports 0 until it starts.
	public int getCurrentPosition() {
		int position = 0;

		if ((playerState == PlayerState.PAUSED || playerState == PlayerState.STARTED || playerState == PlayerState.LOADING_MORE) && mediaPlayer != null) {
			position = mediaPlayer.getCurrentPosition();
		}

		return position;
	}


	// Shows the loading cover, resets retry and cache state, pauses the downloader and drops any
	// loader before choosing the video.
	public void playIndex(int index) {
		
		floatingBlackView.setVisibility(View.VISIBLE);
		loadAttempt = 0;
		cacheReady = false;
		retryCount = 0;
		downloadManager = VideoDownloader.getInstance(getApplicationContext());
		downloadManager.setRunning(false);
		// A loader that is already running is interrupted and dropped, so its links load nothing.
		if (loaderThread != null && !loaderThread.isInterrupted()) {
			loaderThread.interrupt();
			loaderThread = null;
		}
		
		// Indexes out of range wrap. With five videos, 6 and 5 both become 0 and -1 becomes 4, and
		// the call repeats with the wrapped index.
		if (index > videoList.size()) {
			currentIndex = 0;
			playIndex(currentIndex);
		} else if (index < 0) {
			currentIndex = videoList.size() - 1;
			playIndex(currentIndex);
		} else if (index == videoList.size()) {
			setCurrentIndex(0);
			playIndex(0);
		} else {
			currentVideo = videoList.get(index);
			currentIndex = index;
			// A stored history copy replaces the list entry, so its saved fields such as the local
			// path are what gets played.
			if (historyStore.exists(currentVideo.getVideoId())) {
				currentVideo = historyStore.getVideo(currentVideo.getVideoId());
			} 
			
			stopProgressUpdates();
            seekPosition = 0;
			// The state is reset to IDLE before loading, so nothing treats the old player as
			// playable while the new one prepares.
			playerState = PlayerState.IDLE;
			loadCurrentVideo();
			showLoadingIcon();
			updateUiForVideo(currentVideo);
			// Setting mediaLoaded is what lets updateNotification post anything.
			mediaLoaded = true;
			updateNotification();
			// play from local file!
			if (currentVideo.getLocalPath().contains(
					"/PlayCacher/")) {
				setPlayerType(1);
				sendBroadcast(new Intent("action.it.update.seekbar")
						.putExtra("percen", 100));
				sendBroadcast(new Intent("action.it.media.buffering.updated")
						.putExtra("percen", 100));
				cacheReady = true;
			}
		}

	}

	// In landscape the controls are scheduled to hide after 5 s, and in portrait any pending hide
	// is cancelled. The seek bar and labels are reset, the play is recorded in history and the row
	// is highlighted in the playlist.
	private void updateUiForVideo(VideoObject video) {
		if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			uiHandler.removeMessages(1);
			uiHandler.sendEmptyMessageDelayed(1, 5000);
		}else{
			uiHandler.removeMessages(1);
		}
		playerSeekBar.setSecondaryProgress(0);
		totalTimeView.setText("00:00");
		currentTimeView.setText("00:00");
		titleView.setText(video.getTitle());
		playerSeekBar.setProgress(0);
		recordPlay();
		loadingBar.setVisibility(View.VISIBLE);
		playPauseButton.setBackgroundResource(R.drawable.selector_ic_play);
		if (playlistAdapter != null) {
			playlistAdapter.setCurrentVideoId(currentVideo.getVideoId());
			scrollToCurrent();
		}
	}

	private void scrollToCurrent() {
	    // Posting defers the selection until the list has processed its pending layout.
	    playlistView.post(new Runnable() {
			@Override
			public void run() {
				playlistView.setSelection(currentIndex);
			}
		});
	}

	// The video takes the running counter from preferences as its history order, and the counter
	// moves up by one, so 41 gives the video 41 and stores 42. The entry is updated if known,
	// otherwise inserted, and history listeners are told to refresh.
	public void recordPlay() {
		currentVideo.setHistoryOrder(preferences.getHistoryOrder());
		preferences.setHistoryOrder(preferences.getHistoryOrder() + 1);
		if (historyStore.exists(currentVideo.getVideoId())) {
			historyStore.update(currentVideo);
		} else {
			historyStore.insert(currentVideo);
		}
		sendBroadcast(new Intent("action.it.refresh.history"));
	}

	// Shuffle picks a random index, which may be the current one. Otherwise the next index is
	// requested, and playIndex wraps past the end back to 0.
	public void skipToNext() {
		if (videoList != null) {
			if (videoList.size() > 0) {
				if (preferences.isShuffle()) {
					currentIndex = random.nextInt(videoList.size());
					playIndex(currentIndex);
				} else {
					playIndex(currentIndex + 1);
				}
			}
		}
	}

	// Mirrors skipToNext; in order mode index 0 goes to -1, which playIndex wraps to the last
	// video.
	public void skipToPrevious() {
		if (videoList != null) {
			if (videoList.size() > 0) {
				if (preferences.isShuffle()) {
					currentIndex = random.nextInt(videoList.size());
					playIndex(currentIndex);
				} else {
					playIndex(currentIndex - 1);
				}
			}
		}
	}

	public ArrayList<VideoObject> getVideoList() {
		return videoList;
	}

	// Replaces the list and index but not currentVideo; the next playIndex loads from the new
	// list.
	public void setVideoList(ArrayList<VideoObject> videoList, int currentIndex) {
		this.videoList = videoList;
		this.currentIndex = currentIndex;
	}

	// Returns a new empty VideoObject when the list is empty or the index is beyond its end, so
	// callers can read fields without a null check.
	public VideoObject getCurrentVideo() {
		if (videoList != null && videoList.size() > 0
				&& currentIndex < videoList.size()) {
			return currentVideo;
		}

		return new VideoObject();
	}

	private void notifySeekDone() {
		// notifyAll runs on a new thread, so the player callback that calls this does not block on
		// playerLock while a play, pause or seek thread holds it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (playerLock) {
					playerLock.notifyAll();
				}
			}
		}).start();
	}

	int loadAttempt = 0;
	public boolean isActive = false;

	public PlayerState getPlayerState() {
		return this.playerState;
	}

	public boolean isPlayable() {
		return this.playerState == PlayerState.PAUSED
				|| this.playerState == PlayerState.PREPARED
				|| this.playerState == PlayerState.STARTED
				|| this.playerState == PlayerState.LOADING_MORE;
	}

	// Repeat-one replays the same index. Every other mode broadcasts completion and moves on, so
	// in order mode the last video wraps to the first even without repeat-all.
	@Override
	public void onCompletion(MediaPlayer arg0) {
		playerState = PlayerState.STARTED;
		if (preferences.getRepeatMode() == 1) {
			playIndex(currentIndex);
		} else {
			sendBroadcast(new Intent("action.it.media.completed"));
			skipToNext();
		}
	}

	// Returning true tells MediaPlayer the error was handled, so onCompletion is not called
	// afterwards. On MEDIA_ERROR_IO for a video already in history it deletes the cached local
	// file; any other error asks for feedback.
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// ERROR makes isPlayable false, so play, pause and seek ignore this player until the next
		// load.
		playerState = PlayerState.ERROR;
		stopProgressUpdates();
		if (extra == MediaPlayer.MEDIA_ERROR_IO && historyStore.exists(getCurrentVideo().getVideoId())) {
			AppUtils.deleteFile(getCurrentVideo().getLocalPath());
		} else {
			sendBroadcast(new Intent("action.it.send.feedback"));
		}
		return true;
	}
	// Set from getDuration when playback starts and used to turn buffer percentages into seek bar
	// units; it is 1000 until the first start.
	private int durationMs = 1000;

	// Broadcasts media-ready, whose handler runs syncPlayback and starts the video, and restores a
	// saved position above zero. onPrepared calls it when the video height is already known;
	// otherwise onVideoSizeChanged calls it while the state is still PREPARED.
	private void onMediaReady() {
		sendBroadcast(new Intent("action.it.media.ready"));
		if (seekPosition > 0) {
			mediaPlayer.seekTo(seekPosition);
			
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (playerState == PlayerState.PREPARED) {
			onMediaReady();
		}
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		playerState = PlayerState.PREPARED;
		if (mediaPlayer.getVideoHeight() > 0) {
			onMediaReady();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
		// Only 1 to 99 percent are forwarded; the receiver uses them only when cache mode is not
		// 1.
		if(percent>0 && percent<100){
			Intent intent = new Intent("action.it.media.buffering.updated");
			intent.putExtra("percen", percent);
			sendBroadcast(intent);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer arg0) {
		sendBroadcast(new Intent("action.it.media.ready"));
		playerState = PlayerState.STARTED;
		startProgressUpdates();
		notifySeekDone();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Buffering start marks LOADING_MORE, which still counts as playable and keeps ticks
		// alive; buffering end returns to STARTED.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			sendBroadcast(new Intent("action.it.media.waiting.for.loading"));
			playerState = PlayerState.LOADING_MORE;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			sendBroadcast(new Intent("action.it.media.ready"));
			playerState = PlayerState.STARTED;
			notifySeekDone();
		}
		return true;
	}

	public void setQuality(Quality quality) {
		if (this.quality != quality) {
			this.quality = quality;
		}
	}

	// Decides which URL the loaders check for "signature" and which URL chooseVideoUrl falls back
	// to. Type 1 uses the high URL, and playIndex sets type 1 for cached files.
	private int playerType = 1;
	// View-mode values stored in preferences: 0 for floating, 1 for full screen.
	private static final int defaultValue = 0;
	private static final int fullScreenValue = 1;

	public int getPlayerType() {
		return playerType;
	}

	public void setPlayerType(int playerType) {
		this.playerType = playerType;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Attaches the current player if the surface appears after loadCurrentVideo has run.
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onHomeLongPressed() {
	}
	@Override
	public void onHomePressed() {
		// Home-key mode 0 or lower collapses to floating and then hides the window. Any other mode
		// only collapses, and playback continues in the floating box.
		if(preferences.getHomeKeyMode()<=0){
			preferences.setHomePressed(true);
			preferences.setViewMode(defaultValue);
			fullScreen = false;
			preferences.setFullScreen(false);
			sendBroadcast(new Intent("action.it.change.statusbar.color"));
			refreshLayout();
			hideFloating(preferences.isMainActivityRunning());
		}else{
			preferences.setHomePressed(true);
			preferences.setViewMode(defaultValue);
			fullScreen = false;
			preferences.setFullScreen(false);
			sendBroadcast(new Intent("action.it.change.statusbar.color"));
			refreshLayout();
		}
		
	}

	// A PAUSED player stays paused and only has the paused UI applied again; any other playable
	// state starts playing.
	private void syncPlayback() {
		if (isPlayable()) {
			if (getPlayerState() == PlayerState.PAUSED) {
				pausePlayback();
			} else {
				startPlayback();
			}
		} 
	}
	// The seek bar maximum and durationMs come from the duration at this moment, which is valid
	// because isPlayable has just been checked.
	protected void startPlayback() {
		if (isPlayable()) {
			play();
			playerSeekBar.setMax(getDuration());
			durationMs = getDuration();
			loadingBar.setVisibility(View.GONE);
			playPauseButton.setBackgroundResource(R.drawable.selector_ic_pause);
		}
	}
	protected void pausePlayback() {
		if (isPlayable()) {
			pause();
			loadingBar.setVisibility(View.VISIBLE);
			playPauseButton.setBackgroundResource(R.drawable.selector_ic_play);
		}
	}
	private void updateProgress() {
		if (mediaPlayer != null && isPlayable()) {
			updateTimeLabels(getCurrentPosition());
			playerSeekBar.setProgress(getCurrentPosition());
		}
	}
	// The percentage is taken of durationMs in seek bar units, so a duration of 200000 ms at 30
	// percent gives 60000.
	private void setSecondaryProgressPercent(int percent) {
		int bufferAmount = (durationMs * percent) / 100;
		playerSeekBar.setSecondaryProgress(bufferAmount);
	}
	public void hideControls() {
		controlsVisible= false;
		bottomLayout.setVisibility(View.GONE);
		Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_out_top_to_bottom);
		slide.setDuration(300);
		bottomLayout.setAnimation(slide);
		bottomLayout.animate();
		
		topLayout.setVisibility(View.GONE);
		Animation slide2 = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_to_top);
		slide2.setDuration(300);
		topLayout.setAnimation(slide2);
		topLayout.animate();
	}
	// Cancels any pending auto-hide, so controls shown here stay up until something hides them.
	public void showControls() {
		controlsVisible = true;
		uiHandler.removeMessages(1);
		bottomLayout.setVisibility(View.VISIBLE);
		topLayout.setVisibility(View.VISIBLE);
	}
	// After the slide-in, the auto-hide (message 1) is rescheduled for 5 s.
	public void showControlsAnimated() {
		controlsVisible = true;
		bottomLayout.setVisibility(View.VISIBLE);
		Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_to_top);
		slide.setDuration(300);
		bottomLayout.setAnimation(slide);
		bottomLayout.animate();
		slide.start();
		topLayout.setVisibility(View.VISIBLE);
		Animation slide2 = AnimationUtils.loadAnimation(this, R.anim.slide_in_top_to_bottom);
		slide2.setDuration(300);
		topLayout.setAnimation(slide2);
		topLayout.animate();
		slide2.start();
		uiHandler.removeMessages(1);
		uiHandler.sendEmptyMessageDelayed(1, 5000);
	}
	private boolean controlsVisible = true;
	private boolean loadingIndicatorOn = false;
	// Shows the logo as a loading sign and schedules message 2 to hide it after 4 s. Until then,
	// togglePlayPause leaves the logo alone.
	private void showLoadingIcon() {
		loadingIndicatorOn = true;
		youtubeLogo.setVisibility(View.VISIBLE);
		uiHandler.removeMessages(2);
		uiHandler.sendEmptyMessageDelayed(2, 4000);
	}

	private void hideLoadingIcon() {
		youtubeLogo.setVisibility(View.GONE);
	}
	private final Handler uiHandler = new PlayerHandler(this);

	public class LocalBinder extends Binder {
	}

	// Message 1 hides the player controls, message 2 hides the loading icon
	static class PlayerHandler extends WeakHandler<ServicePlayerFloating> {

		public PlayerHandler(ServicePlayerFloating owner) {
			super(owner);
		}
		@Override
		public void handleMessage(Message msg) {
			// If the service is no longer reachable through getReference, the message is dropped.
			ServicePlayerFloating player = getReference();
			
			if (player != null) {
				switch (msg.what) {
				case 2:
					player.hideLoadingIcon();
					player.loadingIndicatorOn = false;
					break;
				case 1:
					player.hideControls();	
					break;
			}
			}
		}
	};
	final Handler sleepHandler = new Handler();
	private boolean sleepTimerActive = false;
	int sleepRemainingMs=0;
	SleepTimerTask sleepTimer;
	// Marks the sleeping task stopped so that it does nothing when it wakes. Clearing
	// sleepTimerActive makes the countdown save its last value once and stop. Nothing changes if
	// no task exists.
	public void cancelSleepTimer() {
		if (sleepTimer != null) {
			sleepTimer.setStopped(true);
			sleepTimer = null;
			sleepTimerActive = false;
		}
	}
	// Replaces any earlier task and countdown, then starts a new countdown from the stored time.
	// Only a time above 1000 ms starts a thread that sleeps that long; 30 minutes is 1,800,000 ms.
	private void startSleepTimer() {
		if (sleepTimer != null) {
			sleepTimer.setStopped(true);
			sleepTimer = null;
		}
		sleepHandler.removeCallbacksAndMessages(null);
		sleepTimerActive = true;
		showSleepToast();
		int time = preferences.getSleepTimer();
		if (time > 1000) {
			sleepTimer = new SleepTimerTask(time);
			sleepThread = new Thread(sleepTimer);
			sleepThread.start();
		}
	}
	// Integer division rounds down, so 150000 ms gives 2.
	public int toMinutes(int time){
		return time/60000;
	}
	// After the toast, the countdown subtracts 1000 each second and writes the rest back to
	// preferences and listeners. 1,800,000 becomes 1,797,000 after three ticks.
	private void showSleepToast() {
		sleepRemainingMs = preferences.getSleepTimer();
		Toast.makeText(
				getApplicationContext(),
				"The app will auto close in about "
						+ toMinutes(sleepRemainingMs) + " minutes from now!",
				Toast.LENGTH_SHORT).show();
		sleepHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (sleepTimerActive) {
					sleepRemainingMs -= 1000;
					saveSleepTimer(sleepRemainingMs);
					sleepHandler.postDelayed(this, 1000);
				}else {
					sleepHandler.removeCallbacks(this);
					saveSleepTimer(sleepRemainingMs);
				}
			}
		}, 1000);
	}

	// Values of zero or less are neither stored nor broadcast, so the stored time stops at the
	// last positive value.
	private void saveSleepTimer(int time) {
		if (time > 0) {
			preferences.setSleepTimer(time);
			Intent intent = new Intent("action.it.timer.sender");
			intent.putExtra("timer", time);
			sendBroadcast(intent);
		}
	}


	class SleepTimerTask implements Runnable {
		private long sleepMillis;

		private boolean stopped = false;

		public SleepTimerTask(long millis) {
			this.sleepMillis = millis;
		}

		public void setStopped(boolean stopped) {
			this.stopped = stopped;
		}

		/**
		 * An interrupt only ends the sleep early; the checks below still run. The close broadcast
		 * goes out only if the task was not stopped and the sleep timer is still enabled, and the
		 * timer is then turned off.
		 */
		public void run() {
			try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!stopped && preferences.isSleepTimerEnabled()) {
				sendBroadcast(new Intent("action.it.notification.close"));
				preferences.setSleepTimerEnabled(false);
			}
		}

	}
	public void hideNotification() {
		notificationController.cancel();
	}

	public void showNotification() {
		notificationController.showNotification(getCurrentVideo(), true);
	}
	public void updateNotification() {
		// Nothing is posted until playIndex sets mediaLoaded. A screen-off pause passes true;
		// every other case passes false.
		if (mediaLoaded) {
			if (pausedByScreenOff) {
				showNotification();
			} else {
				if (getPlayerState() == PlayerState.STARTED || getPlayerState() == PlayerState.LOADING_MORE) {
					notificationController.showNotification(getCurrentVideo(), false);
				} else {
					notificationController.showNotification(getCurrentVideo(), false);
				}
			}
		}
	}
	// Set by playIndex and cleared by hideFloating; it gates every notification update.
	private boolean mediaLoaded = false;
}
