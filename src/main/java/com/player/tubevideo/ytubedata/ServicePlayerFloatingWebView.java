/*
 * Shows a web-based video player inside a WebView that sits in a system overlay window owned by
 * this service, and switches that window between a small draggable box and a full-screen layout.
 * Control arrives from three places: broadcast intents handled by actionReceiver, clicks and
 * touches on the overlay, and page callbacks through JavaScriptBridge, which are posted to
 * playerHandler or uiHandler so that views are changed on the main thread. The playlist is held in
 * videoList and currentIndex, and playIndex is the one path that changes the current video,
 * refreshes history, info, comments and notification, and asks the page to load it. The page must
 * report ready before a video can be loaded, so the first video is started by the
 * MSG_PLAYER_LOADED message rather than by playIndex. View mode, full-screen state, repeat,
 * shuffle and similar settings are read from and written to AppPreferences, which other components
 * also read.
 */
package com.player.tubevideo.ytubedata;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.player.tubevideo.MainActivityFloatingWebview;
import com.player.tubevideo.R;
import com.player.tubevideo.object.VideoObject;
import com.player.tubevideo.utils.HardwareReceiver;
import com.player.tubevideo.utils.SegmentedRadioGroup;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import unnamed.VideoDao;
import unnamed.YoutubeComment;
import unnamed.HandlerTask;
import unnamed.AppPreferences;
import unnamed.TimeFormatter;
import unnamed.AppUtils;
import unnamed.GenreRepository;
import unnamed.WebviewVideoNotification;
import unnamed.WeakHandler;
import unnamed.CommentAdapter;
import unnamed.VideoActionHelper;

/**
 * The service is its own listener for clicks, touches, the tab radio group, both seek bars and
 * hardware keys, so each callback tells its views apart by id or by the group object.
 */
@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
public class ServicePlayerFloatingWebView extends Service implements View.OnClickListener, View.OnTouchListener,
		RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, HardwareReceiver.HardwareListener {
	private WindowManager windowManager;
	private LayoutInflater layoutInflater;
	// floatingRoot is the single view added to the WindowManager; playerRoot inside it is the part
	// resized between the drag size and MATCH_PARENT by updateLayout.
	private LinearLayout floatingRoot, playerRoot;
	private RelativeLayout containerPlayer, topPlayerLayout, centerPlayerLayout, bottomPlayerLayout,
			controlBottomLayout;
	private LinearLayout volumeLayout;
	private RelativeLayout backButton, moreButton;
	private Button playPauseButton, playPauseButton2, shuffleButton, repeatButton, shuffleButton2,
			repeatButton2, qualityButton;
	private RelativeLayout lockButton;
	private ImageView lockImage;
	private RelativeLayout fullButton;
	private ImageView fullImage;
	private SeekBar volumeSeekBar, playerSeekBar;
	private TextView currentTimeText, totalTimeText;
	private WebView webView;
	private View touchView;
	private ProgressBar loadingProgress;
	private ImageView youtubeLogo;
	private SegmentedRadioGroup segmentGroup;
	private ListView relatedList;
	private RelatedAdapter relatedAdapter;
	private ProgressBar relatedProgress;
	private ScrollView infoScroll;
	private TextView nameText, viewsText, likesText, dislikesText, channelText, subscribedText, infoText,
			categoryText, dateText;
	private TextView titleText;
	private ProgressBar infoProgress;
	private RecyclerView commentList;
	private CommentAdapter commentAdapter;
	private ProgressBar commentProgress;
	private TextView noCommentText;
	private AudioManager audioManager;
	private Context context;
	private boolean skipping = false, fullScreen = false;
	// dragWidth and dragHeight are the small window's pixel size; they start from the default
	// dimensions in bindPlayerViews and are replaced by updateSizeFromPrefs each time the normal
	// layout is applied.
	int dragWidth = 0, dragHeight = 0, screenHeight = 0, screenWidth = 0;
	HardwareReceiver hardwareReceiver;
	private LocalBinder binder = new LocalBinder();
	// ready becomes true at the end of view creation and guards onBind and onConfigurationChanged;
	// playing mirrors the last state applied by updatePlayButtons and decides what togglePlayPause
	// does.
	private boolean ready = false, playing = false;
	private AppPreferences prefs;
	// Set only by the page through onPlayerReady; while false, reloadCurrentVideo does nothing and
	// the item-click broadcast reloads the player page.
	private boolean playerReady = false;
	private WebviewVideoNotification notification;
	View blackView;
	private boolean screenLocked = false;
	private ImageView thumbImage, circularImage;
	View relatedView;
	View infoView;
	View commentView;
	private VideoDao videoDao;
	// onTouch reassigns touchParams to windowParams on every event, so both names point at one
	// object and dragging moves windowParams itself.
	WindowManager.LayoutParams windowParams, touchParams = windowParams;
	DisplayMetrics displayMetrics;
	int touchStartX, touchStartY;
	float touchStartRawX, touchStartRawY;
	private long touchDownTime;
	// A press released within 200 ms of ACTION_DOWN counts as a tap, whatever distance the finger
	// moved.
	private static int tapTimeout = 200;
	// Set while a drag holds the window at its lowest allowed position; an ACTION_UP with it set
	// closes the player.
	boolean nearBottom = false;
	private boolean landscape = false;
	// All app and screen broadcasts arrive here on the main thread; the action list must match the
	// filter built in registerReceivers or the branch is never reached.
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		public void onReceive(Context aContext, Intent intent) {
			String action = intent.getAction();
			// This sequence starts a new playlist: the window is shown, the list is replaced, then
			// playIndex selects the video and updateLayout sizes the window.
			if ("action.it.item.listview.clicked".equals(action)) {
				if (prefs.isMainActivityRunning()) {
					prefs.setFloatingShowing(true);
				}
				if (!playerReady) {
					// The page loads asynchronously, so playIndex below cannot yet send the video
					// to the page; it is loaded later, when onPlayerReady posts MSG_PLAYER_LOADED
					// and loadCurrentVideo runs.
					loadPlayerPage();
				}
				if (appContext() != null) {
					floatingRoot.setVisibility(View.VISIBLE);
					// The related adapter is given this same list object, so a row position in the
					// related tab is always the matching index into videoList.
					videoList = intent.getParcelableArrayListExtra("videoLists");
					int position = intent.getIntExtra("videoPosition", 0);
					setRelatedVideos(videoList);
					playIndex(position);
					updateLayout();
				}
			} else if ("action.it.update.seekbar".equals(action)) {
				int currentProgress = intent.getIntExtra("percen", 0);
				// Two sources can fill the secondary progress and only one is used:
				// "update.seekbar" when cache mode is 1, buffering updates in every other mode;
				// zero percent is ignored by both.
				if (currentProgress > 0 && prefs.getCacheMode() == 1) {
					setSecondaryProgress(currentProgress);
				}
			} else if ("action.it.media.buffering.updated".equals(action)) {
				int currentBuffering = intent.getIntExtra("percen", 0);
				if (currentBuffering > 0 && prefs.getCacheMode() != 1) {
					setSecondaryProgress(currentBuffering);
				}
			} else if ("action.it.INTENT_FLOAT_SHOW".equals(action)) {
				// Only acts when the stored view mode is above modeNormal; in landscape with
				// auto-rotate off it asks for full screen again instead of leaving it.
				if (prefs.getViewMode() > modeNormal) {
					if (appContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (AppUtils.isAutoRotateEnabled(getApplicationContext())) {
							prefs.setViewMode(modeNormal);
							fullScreen = false;
							prefs.setFullScreen(false);
							sendBroadcast(new Intent("action.it.change.statusbar.color"));
							sendBroadcast(new Intent("action.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN"));
							updateLayout();
						} else {
							sendFullScreen(true);
						}
					} else {
						prefs.setViewMode(modeNormal);
						fullScreen = false;
						prefs.setFullScreen(false);
						sendBroadcast(new Intent("action.it.change.statusbar.color"));
						updateLayout();
					}
				}
			} else if ("action.it.play.next.video".equals(action)) {
				playNext();
			} else if ("action.it.play.back.video".equals(action)) {
				playPrevious();
			} else if ("action.it.notification.play.pause".equals(action)) {
				togglePlayPause();
			} else if ("action.it.notification.close".equals(action)) {
				// Passing whether the main activity runs means the window is only hidden while
				// that activity exists and the whole service stops otherwise.
				closePlayer(prefs.isMainActivityRunning());
			} else if (action.equals("android.intent.action.SCREEN_ON")) {
				// Clearing screenOff makes updateNotification go back to the normal notification
				// variant.
				screenOff = false;
			} else if (action.equals("android.intent.action.SCREEN_OFF")) {
				onScreenOff();
			} else if ("action.it.show.message".equals(action)) {
				String show = intent.getStringExtra("show");
				String name = intent.getStringExtra("name");
				showToast(show + " " + name);
			} else if ("action.it.media.waiting.for.loading".equals(action)) {
				loadingProgress.setVisibility(View.VISIBLE);
			} else if ("action.com.play.musicpopup.INTENT_VOLUME_CHANGE".equals(action)) {
				int progress = intent.getIntExtra("volume", 0);
				volumeSeekBar.setProgress(progress);
			} else if ("action.it.play.this.position".equals(action)) {
				// Sent by a related-list row click; the position is used directly as an index into
				// videoList.
				currentIndex = intent.getIntExtra("videoPosition", 0);
				playIndex(currentIndex);
			} else if (action.equals("a.action.it.sleep.end")) {
				onSleepEnd();
			} else if (action.equals("action.it.change.statusbar.timer.start")) {
				startSleepTimer();
			} else if ("action.music.ytfor.INTENT_PLAYER_SIZE_CHANGED".equals(action)) {
				updateLayout();
			}
		}
	};
	// Values written through prefs.setViewMode; updateLayout stores modeFull or modeNormal
	// according to fullScreen each time it runs.
	private int modeNormal = 0, modeFull = 1;
	private ArrayList<VideoObject> videoList = new ArrayList<VideoObject>();
	private int currentIndex = 0;
	private Random random = new Random();
	private VideoObject currentVideo = new VideoObject();
	private String currentVideoId = null;
	private boolean hdQuality = false;
	public boolean loaded = false;
	// Total length in milliseconds, 1000 until the page first reports times; it is the seek bar
	// maximum and the base for the remaining time and the secondary progress.
	private int totalDuration = 1000;
	// thumbShowing is true from showYoutubeLogo until MSG_HIDE_LOGO fires and keeps
	// togglePlayPause from changing the logo's visibility meanwhile; controlsVisible decides
	// whether a full-screen tap shows or hides the controls.
	private boolean thumbShowing = false, controlsVisible = true;
	private int controlsTimeout = 5000;
	private final Handler uiHandler = new UiHandler(this);
	// JavascriptInterface methods are called on a WebView thread, not the main thread, so the
	// bridge packs its data into a Message and this handler, created on the main thread with the
	// service, applies it to the views.
	final Handler playerHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Bundle bundle = message.getData();
			// The message kind travels in the bundle under "message1", not in Message.what, so a
			// sender must use sendPlayerMessage or fill the same keys.
			int what = bundle.getInt("message1");
			switch (what) {
			// Kind 7 carries the page's player state number in "state"; each state only sets
			// buttons, the spinner and the notification, and only state 0 changes the video.
			case 7:
				int playerState = bundle.getInt("state");
				switch (playerState) {
				case -1:
					updatePlayButtons(false);
					loadingProgress.setVisibility(View.VISIBLE);
					break;
				case 0:
					updatePlayButtons(false);
					// playNext applies repeat and shuffle, so when the page reports state 0 the
					// playlist advances, replays or wraps with no user action.
					playNext();
					break;
				case 1:// on playing
					updatePlayButtons(true);
					loadingProgress.setVisibility(View.GONE);
					updateNotification();
					break;
				case 2:// on paused
					updatePlayButtons(false);
					loadingProgress.setVisibility(View.VISIBLE);
					updateNotification();
					break;
				case 3:
					loadingProgress.setVisibility(View.VISIBLE);
					break;
				case 5:
					updatePlayButtons(false);
					break;
				default:
					break;
				}
				break;
			// Kind 8 carries the current time in "state" and the total in "totaltime", both
			// already in milliseconds; the seek bar maximum is refreshed on every update.
			case 8:
				int currentTime = bundle.getInt("state");
				totalDuration = bundle.getInt("totaltime");
				playerSeekBar.setMax(totalDuration);
				updateProgress(currentTime);
				break;
			default:
				break;
			}
		}
	};
	// Tab numbers used by showTab and updateTabSelection; they are only compared, never used as
	// indices.
	private int tabRelated = 0, tabInfo = 1, tabComment = 2;
	private int selectedTab = tabRelated;
	// The parser reads the first ten characters of the publish date, and the formatter writes the
	// day-first form shown in the info tab.
	private SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyy");
	private GenreRepository genreRepository;
	// Filled by the comment list's scroll listener and compared with loadThreshold to decide when
	// to fetch another page.
	private int lastVisiblePosition, totalItemCount;
	ArrayList<YoutubeComment> comments;
	// True from the moment the loading row is added until a page of comments arrives; while true,
	// scrolling adds no second loading row.
	private boolean commentLoading;
	private int loadThreshold = 5;
	HandlerTask commentTask;
	// playPending is set once a video has been requested and cleared by closePlayer, and
	// updateNotification does nothing while it is false; screenOff picks the screen-off
	// notification variant.
	private boolean playPending = false, screenOff = false;
	PopupWindow popupWindow;
	// Runs the once-a-second sleep countdown on the main thread; onDestroy and startSleepTimer
	// clear every callback on it.
	final Handler timerHandler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// onCreate has already initialised the service, so a bind adds no second window.
		if (!ready) {
			initialize();
		}
		return binder;
	}

	public Context appContext() {
		return getApplicationContext();
	}

	// The order matters: helpers such as prefs must exist before the views are built, views must
	// exist before the receiver can deliver broadcasts that touch them, and the volume seek bar
	// exists only after createFloatingView.
	private void initialize() {
		context = getApplicationContext();
		createHelpers();
		createFloatingView();
		registerReceivers();
		ready = true;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The bar's range is the music stream's own range, so a progress value is a stream volume
		// index and onProgressChanged can write it back unchanged.
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setKeyProgressIncrement(1);
		volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	private void createHelpers() {
		notification = new WebviewVideoNotification(this);
		prefs = new AppPreferences(this);
		videoDao = new VideoDao(this);
		initHardwareReceiver();
	}

	// The null check keeps a repeated call from creating and registering a second hardware
	// receiver.
	private void initHardwareReceiver() {
		if (hardwareReceiver == null) {
			hardwareReceiver = new HardwareReceiver(this);
			hardwareReceiver.setListener(this);
			hardwareReceiver.register();
		}
	}

	// Writes into the shared windowParams, so the window also keeps any x and y left from dragging
	// or closePlayer.
	private void setWindowSize(int width, int height) {
		windowParams.width = width;
		windowParams.height = height;
		windowManager.updateViewLayout(floatingRoot, windowParams);
	}

	private void createFloatingView() {
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The overlay type depends on the SDK level; FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL
		// let touches outside the window reach the apps below and keep key focus away from the
		// overlay.
		windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
						? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		floatingRoot = (LinearLayout) layoutInflater.inflate(R.layout.view_floating_webview, null);
		//load player view
		playerRoot = (LinearLayout) floatingRoot.findViewById(R.id.layout_root_player);
		playerRoot.setOnClickListener(this);
		// The window is added hidden and only becomes visible when a playlist is delivered by the
		// item-click broadcast.
		floatingRoot.setVisibility(View.GONE);
		windowManager.addView(floatingRoot, windowParams);
		bindPlayerViews(floatingRoot);
		initTabs(floatingRoot);
	}

	// bind all views of player
	private void bindPlayerViews(View rootView) {
		// view_black covers the player until the page reports ready, when UiHandler hides it.
		blackView = rootView.findViewById(R.id.view_black);
		containerPlayer = (RelativeLayout) rootView.findViewById(R.id.containerPlayer);
		youtubeLogo = (ImageView) rootView.findViewById(R.id.img_youtube_logo);
		loadingProgress = (ProgressBar) rootView.findViewById(R.id.progressBarPlayer);
		loadingProgress.setVisibility(View.VISIBLE);
		youtubeLogo.setOnClickListener(this);
		volumeLayout = (LinearLayout) rootView.findViewById(R.id.layout_volume);
		controlBottomLayout = (RelativeLayout) rootView.findViewById(R.id.layout_player_control_bottom);
		topPlayerLayout = (RelativeLayout) rootView.findViewById(R.id.layout_top_player);
		centerPlayerLayout = (RelativeLayout) rootView.findViewById(R.id.layout_center_player);
		bottomPlayerLayout = (RelativeLayout) rootView.findViewById(R.id.layout_bottom_player);
		// All three control bars start hidden; showControls and updateLayout decide when they
		// appear.
		topPlayerLayout.setVisibility(View.GONE);
		centerPlayerLayout.setVisibility(View.GONE);
		bottomPlayerLayout.setVisibility(View.GONE);
		backButton = (RelativeLayout) rootView.findViewById(R.id.buton_back);
		moreButton = (RelativeLayout) rootView.findViewById(R.id.button_more);
		playPauseButton = (Button) rootView.findViewById(R.id.bt_pause_play);
		playPauseButton2 = (Button) rootView.findViewById(R.id.bt_pause_play2);
		lockButton = (RelativeLayout) rootView.findViewById(R.id.button_lock);
		lockImage = (ImageView) rootView.findViewById(R.id.image_lock);
		fullImage = (ImageView) rootView.findViewById(R.id.img_full);
		repeatButton = (Button) rootView.findViewById(R.id.bt_repeat);
		repeatButton2 = (Button) rootView.findViewById(R.id.bt_repeat2);
		shuffleButton = (Button) rootView.findViewById(R.id.bt_shuffle);
		shuffleButton2 = (Button) rootView.findViewById(R.id.bt_shuffle2);
		fullButton = (RelativeLayout) rootView.findViewById(R.id.bt_full);
		qualityButton = (Button) rootView.findViewById(R.id.bt_quality);
		backButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		repeatButton.setOnClickListener(this);
		repeatButton2.setOnClickListener(this);
		shuffleButton.setOnClickListener(this);
		shuffleButton2.setOnClickListener(this);
		fullButton.setOnClickListener(this);
		qualityButton.setOnClickListener(this);
		rootView.findViewById(R.id.bt_back_play).setOnClickListener(this);
		rootView.findViewById(R.id.bt_next_play).setOnClickListener(this);
		rootView.findViewById(R.id.bt_back_play2).setOnClickListener(this);
		rootView.findViewById(R.id.bt_next_play2).setOnClickListener(this);
		playPauseButton.setOnClickListener(this);
		playPauseButton2.setOnClickListener(this);
		lockButton.setOnClickListener(this);

		// bind seek bars
		playerSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_player);
		playerSeekBar.setOnSeekBarChangeListener(this);
		volumeSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_volume);
		volumeSeekBar.setOnSeekBarChangeListener(this);
		currentTimeText = (TextView) rootView.findViewById(R.id.tv_current_time_play);
		totalTimeText = (TextView) rootView.findViewById(R.id.tv_total_time_play);
		titleText = (TextView) rootView.findViewById(R.id.tv_title_play);
		// Default drag size, used until updateLayout applies the size stored in prefs.
		dragWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
		dragHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);
		initWebView(rootView);
		initPopup();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initWebView(View rootView) {

		touchView = rootView.findViewById(R.id.viewTouch);
		webView = (WebView) rootView.findViewById(R.id.webView);

		WebSettings settings = webView.getSettings();
		// The player page is driven entirely by JavaScript, and the Java side only talks to it
		// through javascript: URLs and the bridge below.
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Lets the page start playback from a javascript: call without a user tap inside the
			// WebView.
			settings.setMediaPlaybackRequiresUserGesture(false);
		}
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		settings.setPluginState(WebSettings.PluginState.ON);
		webView.setWebViewClient(new PlayerWebClient());
		// The page reaches Java through the object name "PlayerJavaInterface"; only methods marked
		// @JavascriptInterface are callable from it.
		webView.addJavascriptInterface(new JavaScriptBridge(this), "PlayerJavaInterface");
		webView.setWebChromeClient(new PlayerChromeClient());
		touchView.setOnClickListener(this);
		touchView.setOnTouchListener(this);
	}

	private void loadPlayerPage() {
		// The HTML is loaded with the server URL from prefs as its base, so the page's relative
		// requests and its origin resolve against that server, the same host
		// shouldOverrideUrlLoading keeps inside the WebView.
		webView.loadDataWithBaseURL(prefs.getServerUrl(), readPlayerHtml(), "text/html", "utf-8", null);
	}

	// Reads the raw player resource as UTF-8; if reading fails the exception is printed and
	// whatever was read so far is discarded, leaving the initial empty string.
	private String readPlayerHtml() {
		String data = "";
		BufferedReader buffReader;
		try {
			InputStream inputStream = getResources().openRawResource(R.raw.player);
			buffReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = buffReader.readLine()) != null) {
				// readLine strips line endings, so each line gets "\n" back; this keeps line-based
				// script in the page intact.
				builder.append(line).append("\n");

			}
			inputStream.close();
			data = builder.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

	// Both play/pause buttons always get the same icon, and the playing flag changes with them so
	// togglePlayPause acts on what the icon shows.
	private void updatePlayButtons(boolean playing) {
		if (!playing) {
			playPauseButton.setBackgroundResource(R.drawable.selector_controller_play);
			playPauseButton2.setBackgroundResource(R.drawable.selector_controller_play);
			this.playing = false;
		} else {
			playPauseButton.setBackgroundResource(R.drawable.selector_controller_pause);
			playPauseButton2.setBackgroundResource(R.drawable.selector_controller_pause);
			this.playing = true;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialising here creates the overlay as soon as the service starts, whether it was
		// started or bound.
		initialize();
	}

	private void openMainActivity() {
		// The flags allow starting an activity from a service context, and SINGLE_TOP reuses an
		// instance already on top; nothing starts while prefs says the activity runs.
		if (!prefs.isMainActivityRunning()) {
			Intent intent = new Intent(this, MainActivityFloatingWebview.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Leaves full screen before opening the video elsewhere, so the overlay shrinks back to
		// the small window.
		case R.id.img_youtube_logo:
			prefs.setViewMode(modeNormal);
			fullScreen = false;
			prefs.setFullScreen(false);
			sendBroadcast(new Intent("action.it.change.statusbar.color"));
			updateLayout();
			openInYoutube();
			break;
		case R.id.bt_quality:
			// The button shows the quality just chosen, and setQuality sends it to the page at
			// once.
			if (hdQuality) {
				qualityButton.setText("SD");
				hdQuality = false;
			} else {
				qualityButton.setText("HD");
				hdQuality = true;
			}
			setQuality(hdQuality);
			break;
		case R.id.bt_full:
			// In landscape with auto-rotate on, full screen ends locally and a broadcast asks for
			// the rotation to be undone; with auto-rotate off, or in portrait, the choice is sent
			// to the rest of the app as a full-screen request.
			if (appContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (AppUtils.isAutoRotateEnabled(this)) {
					prefs.setViewMode(modeNormal);
					fullScreen = false;
					sendBroadcast(new Intent("action.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN"));
					updateLayout();
				} else {
					sendFullScreen(true);
				}
			} else {
				sendFullScreen(false);
			}
			break;
		case R.id.bt_shuffle:
		case R.id.bt_shuffle2:
			// Tapping shuffle or repeat postpones auto-hiding to 3000 ms from now so the controls
			// stay up while the icon changes.
			uiHandler.removeMessages(UiHandler.MSG_HIDE_CONTROLS);
			uiHandler.sendEmptyMessageDelayed(UiHandler.MSG_HIDE_CONTROLS, 3000);
			toggleShuffle();
			break;
		case R.id.bt_back_play:
		case R.id.bt_back_play2:
			playPrevious();
			break;
		case R.id.bt_pause_play:
		case R.id.bt_pause_play2:
			togglePlayPause();
			break;
		case R.id.bt_next_play:
		case R.id.bt_next_play2:
			playNext();
			break;
		case R.id.bt_repeat:
		case R.id.bt_repeat2:
			uiHandler.removeMessages(UiHandler.MSG_HIDE_CONTROLS);
			uiHandler.sendEmptyMessageDelayed(UiHandler.MSG_HIDE_CONTROLS, 3000);
			toggleRepeat();
			break;
		// Same logic as the "INTENT_FLOAT_SHOW" branch of actionReceiver, so a back tap and that
		// broadcast leave the same state.
		case R.id.buton_back:
			if (appContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (AppUtils.isAutoRotateEnabled(this)) {
					prefs.setViewMode(modeNormal);
					fullScreen = false;
					prefs.setFullScreen(false);
					sendBroadcast(new Intent("action.it.change.statusbar.color"));
					sendBroadcast(new Intent("action.com.play.musicpopup.INTENT_BACK_ROTATE_SCREEN"));
					updateLayout();
				} else {
					sendFullScreen(true);
				}
			} else {
				prefs.setViewMode(modeNormal);
				fullScreen = false;
				prefs.setFullScreen(false);
				sendBroadcast(new Intent("action.it.change.statusbar.color"));
				updateLayout();
			}
			break;
		case R.id.button_lock:
			// The lock broadcast is sent on every tap; the local flag only tracks which lock icon
			// to show.
			sendBroadcast(new Intent("action.it.INTENT_LOCK_SCREEN"));
			if (!screenLocked) {
				screenLocked = true;
				lockImage.setBackgroundResource(R.drawable.selector_lock_on);
			} else {
				screenLocked = false;
				lockImage.setBackgroundResource(R.drawable.selector_lock_off);
			}
			break;
		case R.id.button_more:
			uiHandler.removeMessages(UiHandler.MSG_HIDE_CONTROLS);
			uiHandler.sendEmptyMessageDelayed(UiHandler.MSG_HIDE_CONTROLS, 3000);
			showMoreMenu(v);
			break;
		default:
			break;
		}
	}

	private void updateLockButton() {
		if (!screenLocked) {
			lockImage.setBackgroundResource(R.drawable.selector_lock_off);
		} else {
			lockImage.setBackgroundResource(R.drawable.selector_lock_on);
		}
	}

	// Full-screen requests are broadcast for another component to act on; this method changes no
	// local state.
	private void sendFullScreen(boolean full) {
		Intent intent = new Intent("action.com.play.musicpopup.INTENT_CHANGE_FULL_SCREEN");
		intent.putExtra("full", full);
		sendBroadcast(intent);
	}

	private void openInYoutube() {
		// Uses the vnd.youtube scheme with the id also passed as the "VIDEO_ID" extra; nothing
		// happens when the playlist is empty.
		if (videoList.size() > 0) {
			String videoId = getCurrentVideo().getVideoId();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
			intent.putExtra("VIDEO_ID", videoId);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	private void playPrevious() {
		playPreviousVideo();
	}

	private void playNext() {
		playNextVideo();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the volume bar acts while moving; the position bar seeks once, in
		// onStopTrackingTouch, so dragging does not flood the page with seek calls.
		switch (seekBar.getId()) {
		case R.id.seekbar_volume:
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			break;
		default:
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.seekbar_player:

			break;
		default:
			break;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.seekbar_player:
			// The time label and seek are set from the bar value in milliseconds, and the spinner
			// stays up until the page reports playing again.
			currentTimeText.setText(TimeFormatter.format(seekBar.getProgress()));
			seekToMillis(seekBar.getProgress());
			playerSeekBar.setProgress(seekBar.getProgress());
			loadingProgress.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		touchParams = windowParams;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The start time, window position and raw finger position are recorded here;
			// ACTION_MOVE adds the finger's offset to the window's start position.
			touchDownTime = System.currentTimeMillis();
			if (!fullScreen) {
				// Outside full screen a drag shows the delete target; ACTION_UP hides it again.
				sendBroadcast(new Intent("action.it.show.delete.fl"));
			}
			touchStartX = touchParams.x;
			touchStartY = touchParams.y;
			touchStartRawX = event.getRawX();
			touchStartRawY = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			if (!fullScreen) {
				sendBroadcast(new Intent("action.it.hidden.delete.fl"));
				if (nearBottom) {
					closePlayer(prefs.isMainActivityRunning());
					nearBottom = false;
				}
			}
			if (!fullScreen) {
				// A short press in the small window enters full screen and opens the main activity
				// if it is not running; in full screen every release toggles the controls instead.
				if (System.currentTimeMillis() - touchDownTime < tapTimeout) {
					fullScreen = true;
					prefs.setFullScreen(true);
					sendBroadcast(new Intent("action.it.change.statusbar.color"));
					updateLayout();
					openMainActivity();
				}
			} else {
				if (!controlsVisible) {
					showControls();
				} else {
					hideControls();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Example: the window starts at y 100 and the finger moves from raw y 500 to 650, so
			// the new y is 100 + 150 = 250.
			touchParams.x = touchStartX + (int) (event.getRawX() - touchStartRawX);
			touchParams.y = touchStartY + (int) (event.getRawY() - touchStartRawY);
			// Example: on a 1920-pixel-high screen with a 300-pixel view, maxY is 960 - 150 = 810,
			// and y is clamped there.
			int maxY = displayMetrics.heightPixels / 2 - view.getHeight() / 2;
			if (touchParams.y >= maxY) {
				touchParams.y = maxY;
				if (!fullScreen) {
					sendBroadcast(new Intent("action.it.move.to.fl"));
					nearBottom = true;
				}
			} else if (touchParams.y < maxY - 50) {
				if (!fullScreen) {
					sendBroadcast(new Intent("action.it.remove.to.fl"));
					nearBottom = false;
				}
			}
			windowManager.updateViewLayout(floatingRoot, touchParams);
			break;
		default:
			break;
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling still runs
		// after this.
		return false;
	}

	// hideOnly true keeps the service and its window alive but hidden; false stops the whole
	// service. Either way the page is told to stop and the notification is removed.
	private void closePlayer(boolean hideOnly) {
		playPending = false;
		stopPlayback();
		// The window is recentred at 0,0 with centre gravity, so the next time it is shown it does
		// not reappear where it was last dragged.
		windowParams.gravity = Gravity.CENTER;
		windowParams.x = 0;
		windowParams.y = 0;
		windowManager.updateViewLayout(floatingRoot, windowParams);
		prefs.setFullScreen(false);
		if (hideOnly) {
			floatingRoot.setVisibility(View.GONE);
		} else {
			stopPlayerService();
		}
		prefs.setFloatingShowing(false);
		cancelNotification();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Configuration changes can arrive before the views exist, and updateLayout needs them, so
		// it runs only once initialisation has finished.
		if (ready) {
			updateLayout();
		}
	}

	private void sendScreenState(boolean isFull) {
		Intent intent = new Intent("action.it.is.screen");
		intent.putExtra("isScreen", isFull);
		sendBroadcast(intent);
	}

	// Recomputes everything from fullScreen and the current orientation; callers change fullScreen
	// and prefs first and then call this. The screen size is read fresh each time so rotation is
	// picked up.
	private void updateLayout() {
		displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		final LinearLayout.LayoutParams playerRootParams = (LinearLayout.LayoutParams) playerRoot.getLayoutParams();
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;
		// Other components are told whether the player is full screen before the window changes
		// size.
		sendScreenState(fullScreen);
		if (fullScreen) {
			try {
				showControls();
				controlBottomLayout.setVisibility(View.VISIBLE);
				centerPlayerLayout.setVisibility(View.GONE);
				fullImage.setBackgroundResource(R.drawable.ic_full_back);
				volumeLayout.setVisibility(View.VISIBLE);
				playerRootParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				playerRootParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				playerRootParams.setMargins(0, 0, 0, 0);

				prefs.setViewMode(modeFull);
				// Landscape full screen fills the whole display and hides controls after 5000 ms;
				// portrait full screen keeps the status bar, shows the centre controls and gives
				// the video a height from AppUtils.getPlayerHeight for the screen width.
				if (appContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					landscape = true;
					setWindowSize(screenWidth, screenHeight);
					uiHandler.removeMessages(UiHandler.MSG_HIDE_CONTROLS);
					uiHandler.sendEmptyMessageDelayed(UiHandler.MSG_HIDE_CONTROLS, 5000);
					ViewGroup.LayoutParams params = containerPlayer.getLayoutParams();
					params.height = ViewGroup.LayoutParams.MATCH_PARENT;
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					containerPlayer.setLayoutParams(params);
				} else {
					landscape = false;
					controlBottomLayout.setVisibility(View.GONE);
					centerPlayerLayout.setVisibility(View.VISIBLE);
					volumeLayout.setVisibility(View.GONE);
					fullImage.setBackgroundResource(R.drawable.ic_full_none);
					setWindowSize(screenWidth, screenHeight - AppUtils.getStatusBarHeight(appContext()));
					ViewGroup.LayoutParams params = containerPlayer.getLayoutParams();
					params.height = AppUtils.getPlayerHeight(screenWidth);
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					containerPlayer.setLayoutParams(params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			prefs.setViewMode(modeNormal);
			// Back to the small window: it wraps its content, controls are hidden and their timer
			// cleared, and playerRoot takes the drag size chosen in prefs.
			setWindowSize(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			controlsVisible = false;
			uiHandler.removeMessages(UiHandler.MSG_HIDE_CONTROLS);
			topPlayerLayout.setVisibility(View.GONE);
			centerPlayerLayout.setVisibility(View.GONE);
			bottomPlayerLayout.setVisibility(View.GONE);
			ViewGroup.LayoutParams params = containerPlayer.getLayoutParams();
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			containerPlayer.setLayoutParams(params);
			updateSizeFromPrefs();
			playerRoot.setLayoutParams(new LinearLayout.LayoutParams(dragWidth, dragHeight));
		}
	}

	private void updateSizeFromPrefs() {
		// Stored sizes 0 to 3 choose small, default, medium and large dimensions; any other value
		// keeps the previous dragWidth and dragHeight.
		if (prefs.getFloatingSize() == 0) {
			dragWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_small);
			dragHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_small);
		} else if (prefs.getFloatingSize() == 1) {
			dragWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
			dragHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);
		} else if (prefs.getFloatingSize() == 2) {
			dragWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_medium);
			dragHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_medium);
		} else if (prefs.getFloatingSize() == 3) {
			dragWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_large);
			dragHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_large);
		}
	}

	public void showToast(String message) {
		// Toasts appear only when the show-messages preference is above zero.
		if (prefs.getShowMessages() > 0) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	private void showOopsDialog() {
		if (!prefs.isOopsDialogDisabled()) {
			// dialogShowing stops a second dialog from stacking on the first; the dialog cannot be
			// cancelled, so only its two buttons run and both clear the flag.
			if (!dialogShowing) {
				dialogShowing = true;
				AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));

				dialog.setTitle("Oops");
				dialog.setCancelable(false);
				dialog.setMessage(getResources().getString(R.string.oops_message));

				dialog.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.setOopsDialogDisabled(true);
						dialogShowing = false;
					}
				});
				dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialogShowing = false;
					}
				});
				AlertDialog alertDialog = dialog.create();
				// A service has no activity window, so the dialog gets an overlay window type
				// chosen by SDK level to be allowed on screen.
				alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
						? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
				alertDialog.show();
			}
		}
	}
	private boolean dialogShowing = false;

	private void onScreenOff() {
		// With screen-off mode at or below zero, turning the screen off while playing pauses the
		// video, shows the dialog and switches the notification to its screen-off variant.
		if (prefs.getScreenOffMode() <= 0) {
			if (playing) {
				screenOff = true;
				showOopsDialog();
				pauseVideoJs();
				updateNotification();
			}
		}
	}

	public void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.it.media.ready");
		filter.addAction("action.it.media.waiting.for.loading");
		filter.addAction("action.it.update.seekbar");
		filter.addAction("action.it.media.buffering.updated");
		filter.addAction("action.it.download.video.success");
		filter.addAction("action.it.string.repond.null");
		filter.addAction("action.it.item.listview.clicked");
		filter.addAction("action.it.INTENT_FLOAT_SHOW");
		filter.addAction("action.it.remove.file.sus");
		filter.addAction("action.it.play.next.video");
		filter.addAction("action.it.play.back.video");
		filter.addAction("action.it.notification.play.pause");
		filter.addAction("action.it.notification.close");
		filter.addAction("action.it.show.message");
		filter.addAction("action.com.play.musicpopup.INTENT_VOLUME_CHANGE");
		filter.addAction("action.it.play.this.position");
		filter.addAction("a.action.it.sleep.end");
		filter.addAction("action.it.change.statusbar.timer.start");
		filter.addAction("action.music.ytfor.INTENT_PLAYER_SIZE_CHANGED");
		filter.addAction("android.intent.action.SCREEN_ON");
		filter.addAction("android.intent.action.SCREEN_OFF");
		// Unregistered in onDestroy; the filter also lists actions that have no branch in
		// actionReceiver, and those are received and ignored.
		registerReceiver(actionReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// closePlayer runs first while the views and prefs still exist; the receiver is then
		// removed, and the window view is taken off the WindowManager.
		closePlayer(false);
		try {
			if (actionReceiver != null) {
				unregisterReceiver(actionReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (floatingRoot != null) {
			windowManager.removeView(floatingRoot);
		}
		// The companion ServiceFloating is stopped together with this service.
		stopService(new Intent(this, ServiceFloating.class));
		prefs.setFloatingShowing(false);
		cancelNotification();
		// hardwareReceiver is set to null so initHardwareReceiver would register a new one on a
		// later initialisation.
		hardwareReceiver.unregister();
		hardwareReceiver = null;
		timerHandler.removeCallbacksAndMessages(null);
	}

	public void stopPlayerService() {
		releasePlayer();
		stopSelf();
	}

	public void stopPlayback() {
		releasePlayer();
	}

	private void reloadCurrentVideo() {
		// Before the page reports ready, nothing is sent; the video is then loaded by
		// MSG_PLAYER_LOADED instead. Otherwise the page stops the old video and loads the current
		// one.
		if (playerReady) {
			releasePlayer();
			if (currentVideo != null) {
				loadVideo(currentVideo.getVideoId());
			}
		}
	}

	public void loadVideo(String videoId) {
		// currentVideoId records the id last sent to the page, and onCurrentTimeChanged ignores
		// time updates for any other video.
		currentVideoId = videoId;
		webView.loadUrl(String.format(Locale.US, "javascript:loadVideo(%s);", toJsStringLiteral(videoId)));
	}

	private static String toJsStringLiteral(String value) {
		String text = String.valueOf(value);
		StringBuilder builder = new StringBuilder(text.length() + 2);
		builder.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
				builder.append(c);
			} else {
				builder.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		builder.append('"');
		return builder.toString();
	}

	public void playVideoJs() {
		webView.loadUrl("javascript:playVideo();");
	}

	public void pauseVideoJs() {
		webView.loadUrl("javascript:pauseVideo();");
	}

	public void stopVideoJs() {
		webView.loadUrl("javascript:stopVideo();");
	}

	// The position is in whole seconds; callers holding milliseconds go through seekToMillis.
	public void seekTo(int position) {
		webView.loadUrl(String.format(Locale.US, "javascript:seekTo(%d)", position));
	}

	public void setQuality(boolean hd) {
		displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		int width = displayMetrics.widthPixels;
		// The width is sent as a quoted string and hd as a JavaScript boolean; with a
		// 1080-pixel-wide screen and HD on, the call is setQuality("1080", true).
		webView.loadUrl(String.format(Locale.US, "javascript:setQuality(\"%s\", %b);", width, hd));
	}

	private void updateQualityText() {
		if (hdQuality) {
			qualityButton.setText("HD");
		} else {
			qualityButton.setText("SD");
		}
	}

	public void togglePlayPause() {
		// The call to the page is sent before any state changes; the playing flag and the icons
		// change only when the page reports its new state through playerHandler.
		if (playing) {
			pauseVideoJs();
			if (!thumbShowing) {
				youtubeLogo.setVisibility(View.VISIBLE);
			}
		} else {
			playVideoJs();
			if (!thumbShowing) {
				youtubeLogo.setVisibility(View.GONE);
			}
		}
	}

	public void releasePlayer() {
		stopVideoJs();
	}

	public void seekToMillis(int timeMillis) {
		// Integer division drops the milliseconds: 95500 ms seeks to second 95.
		seekTo(timeMillis / 1000);
	}

	public void playIndex(int index) {
		// Index -1 and index videoList.size() are the two out-of-range values this method handles;
		// outside repeat mode 2 they do nothing and the current video stays as it was.
		skipping = false;
		if (index < 0) {
			// With repeat all, going back from the first video wraps to the last one
			if (prefs.getRepeatMode() == 2) {
				currentIndex = videoList.size() - 1;
				playIndex(currentIndex);
			}
		} else if (index == videoList.size()) {
			// With repeat all, the video after the last one is the first one
			if (prefs.getRepeatMode() == 2) {
				currentIndex = 0;
				playIndex(currentIndex);
			}
		} else {
			// Example with five videos: index 3 plays the fourth; playNext from index 4 asks for
			// 5, which wraps to 0 in repeat mode 2 and does nothing otherwise.
			currentVideo = videoList.get(index);
			currentIndex = index;
			prepareCurrent();
			// reloadCurrentVideo comes after prepareCurrent so the page is only asked for the
			// video once history, info and comments have been set up for it.
			reloadCurrentVideo();
			playPending = true; // Remember to play the video
			updateNotification();
		}
	}

	private void prepareCurrent() {
		// History is saved first, then the related row is highlighted, then info and comments are
		// fetched; each step reads currentVideo as it is at that moment.
		saveHistory();
		highlightVideo(currentVideo);
		loadVideoInfo();
		onVideoChanged(currentVideo.getVideoId());
		resetPlayerUi();
		showYoutubeLogo();
		updateQualityText();
		updateRepeatShuffleUi();
		updateLockButton();
		// In landscape the controls hide after controlsTimeout; in portrait any pending hide is
		// cancelled, so they stay until a tap hides them.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			uiHandler.removeMessages(UiHandler.MSG_HIDE_CONTROLS);
			uiHandler.sendEmptyMessageDelayed(UiHandler.MSG_HIDE_CONTROLS, controlsTimeout);
		} else {
			uiHandler.removeMessages(UiHandler.MSG_HIDE_CONTROLS);
		}
	}

	private void resetPlayerUi() {
		titleText.setText(currentVideo.getTitle() + "");
		currentTimeText.setText("00:00");
		totalTimeText.setText("00:00");
		playerSeekBar.setProgress(0);
		playPauseButton.setBackgroundResource(R.drawable.selector_controller_play);
		playPauseButton2.setBackgroundResource(R.drawable.selector_controller_play);
	}

	// Records the current video in the history database
	public void saveHistory() {
		// Each play stamps the video with the next history order number and then increments it, so
		// later plays always sort after earlier ones; a video already stored is updated rather
		// than stored twice.
		getCurrentVideo().setHistoryOrder(prefs.getHistoryOrder());
		if (videoDao.exists(getCurrentVideo().getVideoId())) {
			videoDao.update(getCurrentVideo());
		} else {
			videoDao.insert(getCurrentVideo());
		}

		prefs.setHistoryOrder(prefs.getHistoryOrder() + 1);
		sendBroadcast(new Intent("action.it.refresh.history"));
	}

	public void playNextVideo() {
		// Repeat mode 1 takes priority and replays the same index; otherwise shuffle picks any
		// index in 0..size-1, which can be the current one, and plain mode moves forward by one.
		if (videoList != null && videoList.size() > 0) {
			if (prefs.getRepeatMode() == 1) {
				playIndex(currentIndex);
			} else {
				if (prefs.isShuffle()) {
					currentIndex = random.nextInt(videoList.size());
					playIndex(currentIndex);
				} else {
					playIndex(currentIndex + 1);
				}
			}
		}
	}

	public void playPreviousVideo() {
		if (videoList != null && videoList.size() > 0) {
			// Going back ignores repeat mode 1: shuffle picks a random index and plain mode steps
			// back by one, which playIndex wraps only in repeat mode 2.
			if (prefs.isShuffle()) {
				currentIndex = random.nextInt(videoList.size());
				playIndex(currentIndex);
			} else {
				playIndex(currentIndex - 1);
			}
		}
	}

	// Bridge object exposed to the page; its callbacks touch service fields directly, and view
	// changes are posted as messages rather than made here.
	class JavaScriptBridge {
		private ServicePlayerFloatingWebView service;

		public JavaScriptBridge(ServicePlayerFloatingWebView service) {
			this.service = service;
		}

		@JavascriptInterface
		public boolean isPreKitKat() {
			return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
		}

		@JavascriptInterface
		public void onCurrentTimeChanged(long currentTime, long totalTime) {
			// Updates for a video other than the one last sent to the page are dropped, and so is
			// a time of zero.
			if (currentVideo.getVideoId().equals(currentVideoId)) {
				if (currentTime > 0) {
					// The page's times are multiplied by 1000 into milliseconds, the inverse of
					// seekToMillis; for example 42 and 180 become 42000 and 180000.
					sendPlayerMessage(8, (int) currentTime * 1000, (int) totalTime * 1000);
				}
			}
		}

		@JavascriptInterface
		public void onPlayerReady() {
			// playerReady is set before the message is posted, so by the time loadCurrentVideo
			// runs, reloadCurrentVideo would also reach the page.
			playerReady = true;
			uiHandler.sendEmptyMessage(UiHandler.MSG_PLAYER_LOADED);
		}

		@JavascriptInterface
		public void onPlayerStateChanged(int state) {
			// Every state the page reports goes to playerHandler as kind 7, where it sets buttons,
			// spinner, notification and auto-advance.
			sendPlayerMessage(7, state, 0);
		}

		@JavascriptInterface
		public void onSizeScreen(int width, int height) {
		}

		@JavascriptInterface
		public void onPlayerError(String error) {

		}

	}

	class PlayerChromeClient extends WebChromeClient {
		@Override
		public Bitmap getDefaultVideoPoster() {
			Bitmap result = null;
			try {
				// Any exception from the default poster is swallowed, and a null result is
				// replaced by a 2 by 1 bitmap, so the WebView always gets a non-null poster.
				result = super.getDefaultVideoPoster();
			} catch (Exception e) {

			}
			if (result == null) {
				result = Bitmap.createBitmap(2, 1, Bitmap.Config.RGB_565);
			}
			return result;
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
		}

	}

	public class PlayerWebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
		}

		// Only the player page's own host opens here, where the page's bridge is; other links go
		// to the system.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Host comparison uses TextUtils.equals, so two null hosts also count as equal;
			// anything else is handed to the system.
			if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(prefs.getServerUrl()).getHost())) {
				view.loadUrl(url);
			} else {
				try {
					// ActivityNotFoundException is caught when no installed app can open the link,
					// and the click is then dropped.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Returning true in both branches means the WebView never follows a navigation by
			// itself; same-host URLs are loaded explicitly above.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

	}

	public VideoObject getCurrentVideo() {
		// Never returns null: when the playlist is empty or currentIndex is past its end, a new
		// empty VideoObject is returned instead of currentVideo.
		return videoList != null && videoList.size() > 0 && currentIndex < videoList.size() ? currentVideo : new VideoObject();
	}

	private void setSecondaryProgress(int currentProgress) {
		// The percentage is applied to the total length in milliseconds: with totalDuration 200000
		// and 40 percent, the secondary progress is 80000.
		int secondaryProgress = totalDuration * currentProgress / 100;
		playerSeekBar.setSecondaryProgress(secondaryProgress);
	}

	// The binder carries no methods; binding only triggers onBind's initialisation and gives
	// clients a connection.
	public class LocalBinder extends Binder {
	}

	// Handle player behaviors
	private void showYoutubeLogo() {
		// The logo stays up for 4000 ms after each video change; rescheduling cancels any earlier
		// hide so only the latest change counts.
		thumbShowing = true;
		youtubeLogo.setVisibility(View.VISIBLE);
		uiHandler.removeMessages(UiHandler.MSG_HIDE_LOGO);
		uiHandler.sendEmptyMessageDelayed(UiHandler.MSG_HIDE_LOGO, 4000);
	}

	private void hideYoutubeLogo() {
		youtubeLogo.setVisibility(View.GONE);
	}

	public void hideControls() {
		// controlsVisible is cleared first so the next full-screen tap shows the controls; an open
		// more-menu popup is closed with them.
		controlsVisible = false;
		bottomPlayerLayout.setVisibility(View.GONE);
		Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_top_to_bottom);
		slideOut.setDuration(300);
		bottomPlayerLayout.setAnimation(slideOut);
		bottomPlayerLayout.animate();
		topPlayerLayout.setVisibility(View.GONE);
		Animation slideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_to_top);
		slideOutTop.setDuration(300);
		topPlayerLayout.setAnimation(slideOutTop);
		topPlayerLayout.animate();
		centerPlayerLayout.setVisibility(View.GONE);
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	}

	public void showControls() {
		controlsVisible = true;
		bottomPlayerLayout.setVisibility(View.VISIBLE);
		Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_to_top);
		slideIn.setDuration(300);
		bottomPlayerLayout.setAnimation(slideIn);
		bottomPlayerLayout.animate();
		slideIn.start();
		topPlayerLayout.setVisibility(View.VISIBLE);
		Animation slideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top_to_bottom);
		slideInTop.setDuration(300);
		topPlayerLayout.setAnimation(slideInTop);
		topPlayerLayout.animate();
		slideInTop.start();
		// The centre controls appear only in portrait full screen; landscape keeps just the top
		// and bottom bars.
		if (!landscape) {
			centerPlayerLayout.setVisibility(View.VISIBLE);
		}
		// Every time the controls are shown, the auto-hide is restarted from zero.
		uiHandler.removeMessages(UiHandler.MSG_HIDE_CONTROLS);
		uiHandler.sendEmptyMessageDelayed(UiHandler.MSG_HIDE_CONTROLS, controlsTimeout);
	}

	private void loadCurrentVideo() {
		if (getCurrentVideo() != null) {
			// Only a video with a non-empty id is sent to the page, so an empty playlist loads
			// nothing.
			if (!TextUtils.isEmpty(getCurrentVideo().getVideoId())) {
				loadVideo(getCurrentVideo().getVideoId());
			}
		}
	}

	public void sendPlayerMessage(int what, int state, int timeMillis) {
		// Packs the kind and two ints into a bundle for playerHandler; the third value is stored
		// under "totaltime" whatever the kind.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("message1", what);
		bundle.putInt("state", state);
		bundle.putInt("totaltime", timeMillis);
		msg.setData(bundle);
		playerHandler.sendMessage(msg);
	}

	private void updateProgress(int currentTime) {
		currentTimeText.setText(TimeFormatter.format(currentTime));
		// Example: totalDuration 180000 and currentTime 60000 leave 120000, shown with a leading
		// "- "; at or past the end the remaining time is shown without the minus sign.
		int remain = totalDuration - currentTime;
		String remaining = "" + TimeFormatter.format(remain);
		if (remain > 0) {
			remaining = "- " + remaining;
		}
		totalTimeText.setText(remaining);
		playerSeekBar.setProgress(currentTime);
	}

	private void initTabs(View rootView) {
		relatedView = rootView.findViewById(R.id.containerRelated);
		infoView = rootView.findViewById(R.id.containerInfo);
		commentView = rootView.findViewById(R.id.containerComment);

		segmentGroup = (SegmentedRadioGroup) rootView.findViewById(R.id.segment_text);
		segmentGroup.setOnCheckedChangeListener(this);
		// The radio button for selectedTab is checked here, and the listener set just before then
		// shows the matching tab container.
		updateTabSelection();
		// genreRepository must exist before the three tab initialisers, since the info and comment
		// tabs start loading at once.
		genreRepository = new GenreRepository(context);
		initRelatedTab(rootView);
		initInfomationTab(rootView);
		initCommentTab(rootView);
	}

	private void showTab(int position) {
		// Exactly one of the three containers is visible afterwards; an unknown position leaves
		// them as they were.
		if (position == tabRelated) {
			relatedView.setVisibility(View.VISIBLE);
			infoView.setVisibility(View.GONE);
			commentView.setVisibility(View.GONE);
		} else if (position == tabInfo) {
			relatedView.setVisibility(View.GONE);
			infoView.setVisibility(View.VISIBLE);
			commentView.setVisibility(View.GONE);
		} else if (position == tabComment) {
			relatedView.setVisibility(View.GONE);
			infoView.setVisibility(View.GONE);
			commentView.setVisibility(View.VISIBLE);
		}
	}

	private void updateTabSelection() {
		if (selectedTab == tabRelated) {
			segmentGroup.check(R.id.rb_related);
		} else if (selectedTab == tabInfo) {
			segmentGroup.check(R.id.rb_info);
		} else if (selectedTab == tabComment) {
			segmentGroup.check(R.id.rb_comment);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the tab group is handled; the check on the group object keeps any other radio group
		// from switching tabs.
		if (group == segmentGroup) {
			if (checkedId == R.id.rb_related) {
				showTab(tabRelated);
			} else if (checkedId == R.id.rb_info) {
				showTab(tabInfo);
			} else if (checkedId == R.id.rb_comment) {
				showTab(tabComment);
			}
		}
	}

	private void initRelatedTab(View view) {
		relatedList = (ListView) view.findViewById(R.id.listview_related);
		relatedProgress = (ProgressBar) view.findViewById(R.id.progressBarRelated);
		relatedAdapter = new RelatedAdapter(context);
		relatedList.setAdapter(relatedAdapter);
		relatedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The click goes out as a broadcast rather than a direct call, so it takes the same
			// "play.this.position" path as the rest of the app.
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
				Intent intent = new Intent("action.it.play.this.position");
				intent.putExtra("videoPosition", pos);
				context.sendBroadcast(intent);
			}
		});
	}

	private void setRelatedVideos(ArrayList<VideoObject> videos) {
		// Given a non-empty list, the spinner is hidden; an empty list keeps the spinner up.
		relatedAdapter.setVideos(videos);
		if (videos.size() > 0) {
			relatedProgress.setVisibility(View.GONE);
		} else {
			relatedProgress.setVisibility(View.VISIBLE);
		}
	}

	public int indexOfVideo(String videoId) {
		return relatedAdapter.indexOf(videoId);
	}

	public void highlightVideo(VideoObject video) {
		// indexOf returns 0 for an unknown id, so a video missing from the list highlights and
		// scrolls to the first row.
		relatedAdapter.setSelected(indexOfVideo(video.getVideoId()));
		scrollRelatedTo(video.getVideoId());
	}

	public void scrollRelatedTo(final String videoId) {
		// Posting waits for the list to lay out the new selection before scrolling to it.
		relatedList.post(new Runnable() {
			@Override
			public void run() {
				relatedList.smoothScrollToPosition(indexOfVideo(videoId));
			}
		});
	}

	public void initInfomationTab(View view) {
		initInfoViews(view);
	}

	private void initInfoViews(View view) {
		infoScroll = (ScrollView) view.findViewById(R.id.scrollView);
		// The details area stays hidden, and the info spinner off, until the first details arrive.
		infoScroll.setVisibility(View.GONE);
		nameText = (TextView) view.findViewById(R.id.tvNameVideo);
		viewsText = (TextView) view.findViewById(R.id.tvViews);
		likesText = (TextView) view.findViewById(R.id.tvLikes);
		dislikesText = (TextView) view.findViewById(R.id.tvDislikes);
		channelText = (TextView) view.findViewById(R.id.tvChannel);
		subscribedText = (TextView) view.findViewById(R.id.tvSubscribed);
		infoText = (TextView) view.findViewById(R.id.tvInfomation);
		categoryText = (TextView) view.findViewById(R.id.tvCategory);
		dateText = (TextView) view.findViewById(R.id.tvDateAdded);
		thumbImage = (ImageView) view.findViewById(R.id.imgThumb);
		circularImage = (ImageView) view.findViewById(R.id.circularImageView);
		infoProgress = (ProgressBar) view.findViewById(R.id.progressBarInfo);
		infoProgress.setVisibility(View.GONE);
		loadVideoInfo();
	}

	public void loadVideoInfo() {
		if (currentVideo != null) {
			// Only ids longer than three characters are fetched; a shorter id leaves the info tab
			// as it was.
			if (currentVideo.getVideoId().length() > 3) {
				infoProgress.setVisibility(View.VISIBLE);
				infoScroll.setVisibility(View.GONE);
				// The details replace the current video only if it is still the one they were asked for.
				final VideoObject video = currentVideo;
				new HandlerTask(context) {
					private VideoObject details;

					@Override
					protected void doInBackground() {
						details = genreRepository.loadVideoDetails(context, video);
					}

					@Override
					protected void onPostExecute() {
						super.onPostExecute();
						if (details != null && video == currentVideo) {
							// The fetched details replace currentVideo, so later reads, such as
							// sharing or adding to favourites, see the detailed object.
							currentVideo = details;
							infoProgress.setVisibility(View.GONE);
							bindVideoInfo(currentVideo);
						}
					}
				}.start();
			}
		}
	}

	private void bindVideoInfo(VideoObject video) {
		if (!TextUtils.isEmpty(video.getVideoId())) {
			// The thumbnail URL is taken from currentVideo, while every other field comes from the
			// argument.
			String thumb = currentVideo.getThumbnailUrl();
			infoProgress.setVisibility(View.GONE);
			infoScroll.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(thumb)) {
				Picasso.with(context).load(thumb).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(thumbImage);
			}
			if (!TextUtils.isEmpty(video.getChannelThumbnailUrl())) {
				Picasso.with(context).load(video.getChannelThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(circularImage);
			}
			nameText.setText(video.getTitle() + "");
			viewsText.setText("Views : " + TimeFormatter.formatCount(video.getViewCount()));
			likesText.setText(TimeFormatter.formatCount(video.getLikeCount()) + "");
			dislikesText.setText(TimeFormatter.formatCount(video.getDislikeCount()) + "");
			channelText.setText(video.getChannelTitle() + "");
			subscribedText.setText(TimeFormatter.formatCount(video.getSubscriberCount()) + " subscribers");
			infoText.setText(video.getDescription() + "");
			Date date;
			String dateAdded = "";
			try {
				// Parsing stops after the date part, so "2019-03-07T10:00:00Z" is read as 7 March
				// 2019 and shown as 07/03/2019; on a ParseException the date label is empty.
				date = dateParser.parse(video.getPublishedAt());
				dateAdded = dateFormatter.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateText.setText(dateAdded + "");
		}
	}

	public void initCommentTab(View view) {
		// The list is set before the views exist, so the scroll listener always has a list to add
		// the loading row to.
		comments = new ArrayList<>();
		initCommentViews(view);
		loadComments();
	}

	private void initCommentViews(View view) {
		commentAdapter = new CommentAdapter(context);
		commentProgress = (ProgressBar) view.findViewById(R.id.progressBarComment);
		noCommentText = (TextView) view.findViewById(R.id.tvNoComment);
		noCommentText.setText("");
		commentList = (RecyclerView) view.findViewById(R.id.recycler_viewComment);
		// setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
		// so it can skip some relayouts.
		commentList.setHasFixedSize(true);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		commentList.setLayoutManager(layoutManager);
		commentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				totalItemCount = layoutManager.getItemCount();
				lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
				// Example: with 25 items and the last visible at position 20, 25 <= 20 + 5, so one
				// loading row is added and the next page requested.
				if (!commentLoading && totalItemCount <= (lastVisiblePosition + loadThreshold)) {
					// End has been reached: add a null loading cell and fetch more
					comments.add(null);
					commentAdapter.notifyItemInserted(comments.size() - 1);
					commentLoading = true;
					loadMoreComments();
				}
			}
		});
		commentList.setAdapter(commentAdapter);
	}

	public void onVideoChanged(String videoId) {
		loadComments();
	}

	public void loadComments() {
		// A new list is created at once, and a fresh request is made only for ids longer than
		// three characters.
		comments = new ArrayList<>();
		if (currentVideo != null) {
			if (currentVideo.getVideoId().length() > 3) {
				commentProgress.setVisibility(View.VISIBLE);
				commentLoading = false;
				// Any running comment request is cancelled so that comments for an earlier video
				// cannot replace these.
				if (commentTask != null) {
					commentTask.cancel();
				}
				commentTask = new HandlerTask(context) {
					private ArrayList<YoutubeComment> loaded;

					@Override
					protected void doInBackground() {
						// The video id is read when the fetch runs, so it follows currentVideo at
						// that time.
						loaded = genreRepository.getComments(currentVideo.getVideoId(), prefs.getCommentOrder());
					}

					@Override
					protected void onPostExecute() {
						super.onPostExecute();
						comments = loaded;
						commentAdapter.setComments(comments);
						commentProgress.setVisibility(View.GONE);
						if (comments.size() > 0) {
							noCommentText.setText("");
						} else {
							noCommentText.setText("No comment for this video");
						}
					}
				};
				commentTask.start();
			}
		}
	}

	public void loadMoreComments() {
		if (genreRepository != null) {
			// More comments are fetched only when the adapter holds at least 24 items, that is, a
			// full first page; below that the loading row is removed and commentLoading stays
			// true, so scrolling asks for nothing more until loadComments resets it.
			if (25L - 1L <= commentAdapter.getItemCount()) {
				if (commentTask != null) {
					commentTask.cancel();
				}
				commentTask = new HandlerTask(context) {
					private ArrayList<YoutubeComment> newComments = new ArrayList<>();

					@Override
					protected void doInBackground() {
						newComments = genreRepository.loadNextComments();
					}

					@Override
					protected void onPostExecute() {
						super.onPostExecute();
						// The last entry is the null loading row added by the scroll listener; it
						// is removed before the new page is added so the row never stays in the
						// list.
						comments.remove(comments.size() - 1);
						commentAdapter.notifyItemRemoved(comments.size());
						commentAdapter.addComments(newComments);
						commentLoading = false;
					}
				};
				commentTask.start();
			} else {
				// Fewer than a full first page: there is no next one, so the loading row goes
				comments.remove(comments.size() - 1);
				commentAdapter.notifyItemRemoved(comments.size());
			}
		}
	}

	public void initPopup() {
		// Built once, reused for every more-menu, and dismissed by hideControls.
		popupWindow = buildPopup();
	}

	public PopupWindow buildPopup() {
		PopupWindow window = new PopupWindow(this);
		displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		window.setFocusable(true);
		window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult));
		// The popup is half the screen wide and as tall as its content.
		window.setWidth(displayMetrics.widthPixels / 2);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		return window;
	}

	private ArrayAdapter<String> createMenuAdapter(String[] menuItems) {
		// getView builds a new TextView every time and ignores convertView; the tag holds the row
		// position.
		return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menuItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				String item = getItem(position);
				TextView itemView = new TextView(ServicePlayerFloatingWebView.this);
				itemView.setText(item);
				itemView.setTag(position);
				itemView.setTextSize(16);
				itemView.setPadding(20, 30, 20, 30);
				itemView.setTextColor(Color.BLACK);

				return itemView;
			}
		};
	}

	private void showMoreMenu(final View anchor) {
		// Opening the menu restarts the auto-hide, and hideControls closes the popup when that
		// timer fires.
		uiHandler.removeMessages(UiHandler.MSG_HIDE_CONTROLS);
		uiHandler.sendEmptyMessageDelayed(UiHandler.MSG_HIDE_CONTROLS, controlsTimeout);
		String[] menuItems = new String[] { "Add to Favorite", "Add to Playlist", "Share Video" };
		ListView listView = new ListView(this);
		listView.setDrawSelectorOnTop(true);
		listView.setDivider(context.getResources().getDrawable(R.color.listview_divider));
		listView.setDividerHeight(0);
		listView.setAdapter(createMenuAdapter(menuItems));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					VideoActionHelper.addToFavorite(context, currentVideo);
					break;
				case 1:
					VideoActionHelper.addToPlaylist(context, currentVideo);
					break;
				case 2:
					// Sharing first drops to the small window, the same steps as the back button
					// in portrait.
					prefs.setViewMode(modeNormal);
					fullScreen = false;
					prefs.setFullScreen(false);
					sendBroadcast(new Intent("action.it.change.statusbar.color"));
					updateLayout();
					AppUtils.shareVideo(context, currentVideo);
					break;
				default:
					break;
				}
				popupWindow.dismiss();
			}
		});
		popupWindow.setContentView(listView);
		popupWindow.update();
		popupWindow.showAsDropDown(anchor, -5, 0);
	}

	public void cancelNotification() {
		notification.cancel();
	}

	public void showCurrentNotification() {
		notification.showNotification(getCurrentVideo(), true);
	}

	public void updateNotification() {
		// Nothing is shown while no video is pending; otherwise the screen-off state selects the
		// variant passed to showNotification.
		if (playPending) {
			if (!screenOff) {
				notification.showNotification(getCurrentVideo(), false);
			} else {
				showCurrentNotification();
			}
		}
	}

	@Override
	public void onHomeLongPressed() {
	}

	@Override
	public void onHomePressed() {
		// Both home-key modes leave full screen; mode 0 or below also closes the player, which
		// only hides it while the main activity runs.
		if (prefs.getHomeKeyMode() <= 0) {
			prefs.setHomePressed(true);
			prefs.setViewMode(modeNormal);
			fullScreen = false;
			prefs.setFullScreen(false);
			sendBroadcast(new Intent("action.it.change.statusbar.color"));
			updateLayout();
			closePlayer(prefs.isMainActivityRunning());
		} else {
			prefs.setHomePressed(true);
			prefs.setViewMode(modeNormal);
			fullScreen = false;
			prefs.setFullScreen(false);
			sendBroadcast(new Intent("action.it.change.statusbar.color"));
			updateLayout();
		}
		// The home-pressed flag in prefs is true only during this handler and always ends false.
		prefs.setHomePressed(false);
	}

	private void toggleRepeat() {
		// Cycles repeat through 0 to 1 to 2 and back to 0; any stored value other than 1 or 2
		// moves to 1.
		if (prefs.getRepeatMode() == 2) {
			prefs.setRepeatMode(0);
		} else if (prefs.getRepeatMode() == 1) {
			prefs.setRepeatMode(2);
		} else {
			prefs.setRepeatMode(1);
		}
		updateRepeatShuffleUi();
	}

	private void toggleShuffle() {
		if (prefs.isShuffle()) {
			prefs.setShuffle(false);
		} else {
			prefs.setShuffle(true);
		}
		updateRepeatShuffleUi();
	}

	private void updateRepeatShuffleUi() {
		// Both copies of each button always show the same state, read back from prefs rather than
		// a local field.
		if (prefs.isShuffle()) {
			shuffleButton.setSelected(true);
			shuffleButton2.setSelected(true);
		} else {
			shuffleButton.setSelected(false);
			shuffleButton2.setSelected(false);
		}
		if (prefs.getRepeatMode() == 2) {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat_selected);
			repeatButton2.setBackgroundResource(R.drawable.ic_repeat_selected);
		} else if (prefs.getRepeatMode() == 1) {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat_selected_one);
			repeatButton2.setBackgroundResource(R.drawable.ic_repeat_selected_one);
		} else {
			repeatButton.setBackgroundResource(R.drawable.ic_repeat);
			repeatButton2.setBackgroundResource(R.drawable.ic_repeat);
		}
	}

	// Holds its service through WeakHandler, and messages that arrive when getReference returns
	// null are dropped.
	static class UiHandler extends WeakHandler<ServicePlayerFloatingWebView> {
		public static final int MSG_HIDE_CONTROLS = 1;
		public static final int MSG_HIDE_LOGO = 2;
		public static final int MSG_PLAY_NEXT = 4;
		public static final int MSG_SHOW_VIDEO_ERROR = 6;
		public static final int MSG_PLAYER_LOADED = 9;

		public UiHandler(ServicePlayerFloatingWebView owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message message) {
			ServicePlayerFloatingWebView service = getReference();
			if (service != null) {
				switch (message.what) {
				case MSG_PLAYER_LOADED:
					// The black cover is removed and the current video is sent to the page; this
					// is the step that plays a video chosen before the page was ready.
					service.blackView.setVisibility(View.GONE);
					service.loadCurrentVideo();
					break;
				case MSG_HIDE_CONTROLS:
					service.hideControls();
					break;
				case MSG_HIDE_LOGO:
					service.hideYoutubeLogo();
					// Clearing thumbShowing lets togglePlayPause control the logo again.
					service.thumbShowing = false;
					break;
				case MSG_PLAY_NEXT:
					service.playNext();
					break;
				case MSG_SHOW_VIDEO_ERROR:
					Toast.makeText(service.context, "Video error. Player will auto play next video!", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		}
	}

	// Adapter for the related tab; it holds the same list object as videoList, so its positions
	// are playlist indices.
	public class RelatedAdapter extends BaseAdapter {
		private ArrayList<VideoObject> videos;
		/**
		 * Row highlighted as playing; -1 before any video is chosen, so no row is highlighted.
		 */
		private int selectedPosition = -1;
		Context context;

		class ViewHolder {
			ImageView thumb;
			View optionButton;
			TextView nameText, authorText, dateText, viewsText, durationText, cacheText;
			RelativeLayout rootItem;

			private ViewHolder() {
			}
		}

		public RelatedAdapter(Context context) {
			this.context = context;
		}

		/**
		 * @return the videos
		 */
		public ArrayList<VideoObject> getVideos() {
			return videos;
		}

		/**
		 * @param videos
		 *          the videos to set
		 */
		public void setVideos(ArrayList<VideoObject> videos) {
			this.videos = videos;
			this.notifyDataSetChanged();
		}

		public void setSelected(int position) {
			selectedPosition = position;
			this.notifyDataSetChanged();
		}

		public int indexOf(String videoId) {
			// Returns the first matching position and 0 when there is no match, so callers cannot
			// tell "first row" from "not found".
			if (getVideos().size() > 0) {
				for (int i = 0; i < getVideos().size(); i++) {
					if (getVideos().get(i).getVideoId().equals(videoId)) {
						return i;
					}
				}
			}
			return 0;
		}

		@Override
		public int getCount() {
			return getVideos() == null ? 0 : getVideos().size();
		}

		@Override
		public Object getItem(int position) {
			return getVideos().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			// A new row gets a ViewHolder stored in its tag, and reused rows take theirs back from
			// the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_video_related, null);
				holder = new ViewHolder();
				holder.thumb = (ImageView) convertView.findViewById(R.id.img_thumb);
				holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
				holder.authorText = (TextView) convertView.findViewById(R.id.txt_author);
				holder.viewsText = (TextView) convertView.findViewById(R.id.txt_view);
				holder.durationText = (TextView) convertView.findViewById(R.id.txt_duration);
				holder.cacheText = (TextView) convertView.findViewById(R.id.txt_cache);
				holder.dateText = (TextView) convertView.findViewById(R.id.txt_date);
				holder.optionButton = convertView.findViewById(R.id.btn_option);
				holder.rootItem = (RelativeLayout) convertView.findViewById(R.id.rootItem);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (getVideos() != null) {
				if (getVideos().size() > 0) {
					final VideoObject video = getVideos().get(position);
					holder.nameText.setText(video.getTitle());
					holder.authorText.setText(video.getChannelTitle());
					holder.dateText.setText(AppUtils.formatDate(video.getPublishedAt()));
					holder.viewsText.setText(TimeFormatter.formatCount(video.getViewCount()) + " views");
					holder.durationText.setText(TimeFormatter.formatDuration(video.getDuration()));
					try {
						Picasso.with(context).load(video.getThumbnailUrl()).error(R.drawable.item_video_img_thumb).placeholder(R.drawable.item_video_img_thumb).into(holder.thumb);
					} catch (Exception e) {
						e.printStackTrace();
					}
					holder.cacheText.setText("");
					// Because rows are recycled, both branches set a background so a reused row
					// never keeps the old highlight.
					if (selectedPosition == position) {
						holder.rootItem.setBackgroundResource(R.drawable.psts_background_tab_selected);
					} else {
						holder.rootItem.setBackgroundResource(R.drawable.psts_background_tab);
					}
					// A new listener is set on every bind, so the option button always acts on the
					// video now shown in that row.
					holder.optionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showItemMenu(view, video);
						}
					});
				}
			}

			return convertView;
		}

		private void showItemMenu(final View anchor, final VideoObject video) {
			String[] menuItems = new String[] { "Add to favorite", "Add to Playlist", "Share" };
			// Each row menu gets its own popup, half the screen wide, so it never shares the
			// more-menu's popup.
			displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
			final PopupWindow popup = new PopupWindow(context);
			popup.setFocusable(true);
			popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult));
			popup.setWidth(displayMetrics.widthPixels / 2);
			popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			ListView listView = new ListView(context);
			listView.setDrawSelectorOnTop(true);
			listView.setDivider(new ColorDrawable(R.color.listview_divider));
			listView.setDividerHeight(0);
			listView.setAdapter(createMenuAdapter(menuItems));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					switch (position) {
					case 0:
						VideoActionHelper.addToFavorite(context, video);
						break;
					case 1:
						VideoActionHelper.addToPlaylist(context, video);
						break;
					case 2:
						prefs.setViewMode(modeNormal);
						fullScreen = false;
						prefs.setFullScreen(false);
						sendBroadcast(new Intent("action.it.change.statusbar.color"));
						updateLayout();
						AppUtils.shareVideo(context, video);
						break;
					default:
						break;
					}
					popup.dismiss();
				}
			});
			popup.setContentView(listView);
			popup.update();
			popup.showAsDropDown(anchor, -5, 0);
		}
	}

	// Sleeps on its own thread for the whole delay; cancelling only sets a flag, which is checked
	// when the sleep ends.
	class SleepTimerTask implements Runnable {
		private boolean cancelled = false;
		private long millis;

		public SleepTimerTask(long millis) {
			this.millis = millis;
		}

		public void setCancelled(boolean cancelled) {
			this.cancelled = cancelled;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Closing happens through the "notification.close" broadcast, so the receiver closes
			// the player on the main thread; the timer preference is then switched off.
			if (!cancelled) {
				if (prefs.isSleepTimerEnabled()) {
					sendBroadcast(new Intent("action.it.notification.close"));
					prefs.setSleepTimerEnabled(false);
				}
			}
		}
	}
	SleepTimerTask sleepTimerTask;
	private Thread sleepThread;
	private boolean timerActive = false;

	public void onSleepEnd() {
		// The timer thread keeps sleeping; with the flag set it does nothing when it wakes, and
		// timerActive false stops the countdown at its next tick.
		if (sleepTimerTask != null) {
			sleepTimerTask.setCancelled(true);
			sleepTimerTask = null;
			timerActive = false;
		}
	}

	private void startSleepTimer() {
		// Any earlier timer is cancelled and its countdown removed first, so only one timer counts
		// down.
		if (sleepTimerTask != null) {
			sleepTimerTask.setCancelled(true);
			sleepTimerTask = null;
		}
		timerHandler.removeCallbacksAndMessages(null);

		timerActive = true;
		showSleepToast();
		int duration = prefs.getSleepTimer();
		// The delay is the stored timer in milliseconds; 1000 or less starts no close thread,
		// though the toast and countdown still run.
		if (duration > 1000) {
			sleepTimerTask = new SleepTimerTask(duration);
			sleepThread = new Thread(sleepTimerTask);
			sleepThread.start();
		}
	}

	int remainingTime = 0;

	public int minutesFromMillis(int duration) {
		// Integer division drops partial minutes: 90000 ms gives 1.
		return duration / (60 * 1000);
	}

	private void showSleepToast() {
		remainingTime = prefs.getSleepTimer();
		Toast.makeText(getApplicationContext(), "The app will auto close in about " + minutesFromMillis(remainingTime) + " minutes from now!", Toast.LENGTH_SHORT)
				.show();
		// Ticks every 1000 ms while timerActive, subtracting a second and saving the rest; after
		// timerActive turns false it saves once more and stops.
		timerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (timerActive) {
					remainingTime = remainingTime - 1000;
					saveTimer(remainingTime);
					timerHandler.postDelayed(this, 1000);
				} else {
					timerHandler.removeCallbacks(this);
					saveTimer(remainingTime);
				}
			}
		}, 1000);
	}

	private void saveTimer(int duration) {
		// Only positive values are stored and broadcast, so the stored timer never goes to zero or
		// below even as the countdown keeps ticking.
		if (duration > 0) {
			prefs.setSleepTimer(duration);
			Intent intent = new Intent("action.it.timer.sender");
			intent.putExtra("timer", duration);
			sendBroadcast(intent);
		}
	}
}
