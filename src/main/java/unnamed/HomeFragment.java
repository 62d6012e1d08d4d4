/*
 * Builds a home screen with an auto-scrolling banner pager filled from one playlist and a list of
 * playlists named in top.json. setupViews creates the repositories, pager and list, marks the
 * fragment initialized, then starts two BackgroundTask threads: loadTopPlaylists reads top.json,
 * fetches each playlist's videos and hands each result to messageHandler, which appends it to
 * topAdapter; loadBanner fills bannerAdapter. Auto-scroll posts to autoScrollHandler every 3000 ms
 * only while the banner has pages; onResume or a finished banner load starts it, and onPause stops
 * it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.player.tubevideo.R;
import com.player.tubevideo.object.PlaylistArrayVideoObject;
import com.player.tubevideo.object.VideoObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class HomeFragment extends BaseFragment {
	private ArrayList<PlaylistArrayVideoObject> topPlaylists;
	private ArrayList<VideoObject> bannerVideos;
	private ArrayList<PlaylistItem> topList;

	private TopPlaylistAdapter topAdapter;
	private RecyclerView recyclerView;
	private ViewPager pager;
	private BannerAdapter bannerAdapter;
	private AppPreferences prefs;
	/**
	 * Two repository instances, one for the top-list thread and one for the banner thread, which
	 * can run at the same time.
	 */
	GenreRepository topDao;
	GenreRepository playlistDao;



	@Override
	protected void setupViews(View rootView) {
		topDao = new GenreRepository(activity);
		playlistDao = new GenreRepository(activity);

		prefs = new AppPreferences(activity);

		initPager(rootView);
		initRecyclerView(rootView);
		registerReceivers();
		// Set before the loads because loadBanner and startAutoScroll return early until it is
		// true.
		initialized = true;
		loadTopPlaylists();
		loadBanner();
	}
	private LinearLayout loadingView;
	@SuppressLint("NewApi")
	private void initRecyclerView(View rootView) {
		topAdapter = new TopPlaylistAdapter(activity);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.card_recycler_view);
		recyclerView.setHasFixedSize(true);
		recyclerView.setNestedScrollingEnabled(false);
		LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);

		recyclerView.setAdapter(topAdapter);

		loadingView = (LinearLayout) rootView.findViewById(R.id.layout_loading);

		topAdapter.setOnItemClickListener(new TopPlaylistAdapter.OnPlaylistClickListener() {
			@Override
			public void onItemClick(View view, int position,
					ArrayList<VideoObject> videos) {
				AppUtils.playVideo(activity, videos, position);
			}
		});
	}
	@Override
	protected int getLayoutId() {
		return R.layout.layout_top_video2;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Screen width changes with rotation, so the banner height is recomputed from the new
		// width.
		updateBannerHeight();
	}
	private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
		}
	};
	private void registerReceivers(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.it.reload.bookmark");
		filter.addAction("action.it.download.video.success");
		filter.addAction("action.it.remove.file.sus");
		getActivity().registerReceiver(reloadReceiver, filter);
	}
	@Override
	public void onDestroy() {
		try {
			getActivity().unregisterReceiver(reloadReceiver);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}
	private void initPager(View view){
		pager = (ViewPager) view.findViewById(R.id.viewpager);
		updateBannerHeight();
		bannerAdapter = new BannerAdapter(activity);
		pager.setAdapter(bannerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int position) {
				// Keeps currentPage in step with manual swipes so auto-scroll continues from the
				// page shown.
				currentPage = position;
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		bannerAdapter.setOnItemClickListener(new BannerAdapter.OnBannerClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// bannerVideos is read at click time, so a tap uses the latest loaded list.
				AppUtils.playVideo(activity, bannerVideos, position);
			}
		});
	}
	private void updateBannerHeight(){
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// New params are built on each call so the height always follows the current screen width.
		param.height = computeBannerHeight();
		pager.setLayoutParams(param);
	}
	BackgroundTask playlistTask;
	BackgroundTask topTask;
	private String playlistId = "PLFgquLnL59amEA53mO3KiIJRSNAzO-PRZ";
	public void loadBanner(){
		if(!initialized){
			return;
		}
		// Cancelling the previous banner load stops its onPostExecute from overwriting the adapter
		// with older results.
		if(playlistTask != null){
			playlistTask.cancel();
		}
		bannerVideos = new ArrayList<>();
		playlistTask = new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				// Runs on the worker thread and replaces bannerVideos wholesale; onPostExecute
				// reads it afterwards on the UI thread.
				bannerVideos = playlistDao.getPlaylistVideos(playlistId, UserHelper.getCurrentUserId(activity));
			}
			@Override
			public void onPostExecute() {
				super.onPostExecute();
				bannerAdapter.setVideos(bannerVideos);
				// Auto-scroll starts only when the banner has videos and the fragment is resumed;
				// otherwise onResume starts it.
				if(bannerVideos.size() > 0 && isResumed()){
					startAutoScroll();
				}
			}			
		};
		playlistTask.start();
	}
	// banner keeps a 1920x1080 aspect ratio
	private int computeBannerHeight(){
		// Multiplying before dividing keeps precision: a width of 1080 gives 1080*1080/1920 = 607,
		// while 1080/1920 first would give 0.
		return 1080 * AppUtils.getScreenWidth(activity) / 1920;
	}
	private int currentPage = 0;
	private Handler autoScrollHandler = new Handler();

	private void scheduleAutoScroll(){
		autoScrollHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// This runs every 3000 ms: it advances one page, and resets to 0 from the last page.
				int count = bannerAdapter.getCount();
				// With 3 pages the sequence is 0, 1, 2, 0; with one page it stays on 0.
				if(currentPage >= count - 1){
					currentPage = 0;
				}
				else {
					currentPage ++;
				}
				pager.setCurrentItem(currentPage, true);
				// Each run re-posts itself, so the chain continues until stopAutoScroll removes
				// the pending post.
				scheduleAutoScroll();
			}
		}, 3000);
	}
	private boolean autoScrolling = false;
	private boolean initialized;
	private void startAutoScroll(){
		// autoScrolling stops a second chain from starting, which would advance the page twice per
		// period.
		if(!autoScrolling && initialized && bannerAdapter.getCount() > 0){
			autoScrolling = true;
			scheduleAutoScroll();
		}
	}
	private void stopAutoScroll(){
		if(autoScrolling){
			// Passing null drops every pending post on this handler, which only ever holds the
			// scroll runnable.
			autoScrollHandler.removeCallbacksAndMessages(null);
			autoScrolling = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		startAutoScroll();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopAutoScroll();
	}


	private void loadTopPlaylists() {
		topList = new  ArrayList<>();
		topPlaylists = new ArrayList<>();

		topTask = new BackgroundTask(activity) {
			ArrayList<VideoObject> topVideos = new ArrayList<>();
			@Override
			protected void doInBackground() {
				try {
					// An empty result leaves the list empty; onPostExecute still runs and hides
					// the loading view.
					String jsonStr = AppUtils.loadJsonFile("top.json", activity);
					if (TextUtils.isEmpty(jsonStr)) {
						return;
					}
					JSONObject objects = new JSONObject(jsonStr);
					JSONArray jsonArr = objects.getJSONArray("top");
					// Each entry must have name, id and thumb; a missing key throws and ends
					// parsing before any playlist is sent.
					for (int i=0; i < jsonArr.length(); i++) {
						JSONObject categoryObject = jsonArr.getJSONObject(i);
						String playlistTitle = categoryObject.getString("name");
						String playlistId = categoryObject.getString("id");
						String thumbnail = categoryObject.getString("thumb");

						PlaylistItem item = new PlaylistItem();
						item.setPlaylistId(playlistId);
						item.setRawName(playlistTitle);
						item.setThumbnail(thumbnail);

						topList.add(item);
					}

					// Playlists are fetched one after another and each is sent as soon as its
					// videos arrive, so rows appear one by one.
					for (int index = 0; index < topList.size(); index++) {
						PlaylistItem playlistItem = topList.get(index);
						
						topVideos = topDao.getPlaylistVideos(playlistItem.getPlaylistId(),prefs.getUserId());
						
						sendPlaylist(1, 
								new PlaylistArrayVideoObject(playlistItem.getDisplayName(), 
										playlistItem.getPlaylistId(), 
										playlistItem.getThumbnail(), 
										topVideos)) ;
					}
				} catch (Exception e) {
					// A failure while fetching stops the remaining playlists; rows already sent
					// stay in the list.
					e.printStackTrace();
				}
			}
			@Override
			public void onPostExecute() {
				super.onPostExecute();
				// Runs after doInBackground whether it succeeded or not, unless the task was
				// cancelled.
				loadingView.setVisibility(View.GONE);
			}
		};
		topTask.start();


	}
	// delivers each loaded playlist to the adapter on the main thread
	final Handler messageHandler = new Handler() {
		// Only message type 1 carries a playlist; other types are ignored.
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int messageType = bundle.getInt("message");
			if (messageType == 1) {
				PlaylistArrayVideoObject arrayVideo = bundle.getParcelable("arrayVideo");
				topAdapter.addPlaylist(arrayVideo);
			}
		}
	};
	/**
	 * Callable from the worker thread: the playlist travels as a Parcelable in the Bundle and is
	 * added to topAdapter on messageHandler's thread.
	 */
	public void sendPlaylist(int messageType, PlaylistArrayVideoObject arrayVideo) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("message", messageType);
		bundle.putParcelable("arrayVideo", arrayVideo);
		message.setData(bundle);
		messageHandler.sendMessage(message);
	}
}
