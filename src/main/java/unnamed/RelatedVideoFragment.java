/*
 * Shows videos related to the current one and pages in more as the user nears the end of the list.
 * setCurrentVideo triggers loadRelated only for a new video id; loadRelated replaces the whole
 * list, while scrolling near the end appends a null loading row and calls loadMore, which swaps
 * that row for the next page. Both loads run on BackgroundTask threads through the shared loadTask
 * field and flip loadingMore, which gates new page requests. A receiver registered in setupViews
 * redraws rows on bookmark, download and file-removal broadcasts until onDestroy unregisters it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.player.tubevideo.R;
import com.player.tubevideo.object.VideoObject;

import java.util.ArrayList;

public class RelatedVideoFragment extends BaseFragment {
	private ArrayList<VideoObject> videos;
	private VideoAdapter adapter;
	private RecyclerView recyclerView;
	private boolean loadingMore;
	/**
	 * threshold is the distance in rows from the end that starts a page load; lastVisible and
	 * totalCount are refreshed on every scroll event.
	 */
	private int threshold = 5, lastVisible, totalCount;
	private GenreRepository dao;

	@Override
	protected void setupViews(View rootView) {
		dao = new GenreRepository(activity);
		adapter = new VideoAdapter(activity);
		videos = new ArrayList<>();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				totalCount = layoutManager.getItemCount();
				lastVisible = layoutManager.findLastVisibleItemPosition();
				// Loading starts when the last visible row is within threshold rows of the end.
				// With 20 items and threshold 5, that is once row 15 shows. loadingMore blocks
				// further placeholders until loadMore (or a loadRelated) finishes.
				if (!loadingMore && (totalCount <= (lastVisible + threshold) )) {
					// a null item stands for the loading row until more videos arrive
					videos.add(null);
					adapter.notifyItemInserted(videos.size() - 1);
					loadingMore = true;
					loadMore();
				}
			}
		});
        adapter.setOnItemClickListener(new VideoAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Plays from the tapped position within this fragment's current videos list.
				AppUtils.playVideo(activity, videos, position);
			}
		});
        recyclerView.setAdapter(adapter);
        registerReceivers();
	}
	@Override
	protected int getLayoutId() {
		return R.layout.video_fragment;
	}
	private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("action.it.reload.bookmark")){
				adapter.notifyDataSetChanged();
			}
			else if(action.equals("action.it.download.video.success")){
				adapter.notifyDataSetChanged();
			}
			else if (action.equals("action.it.remove.file.sus")) {
				adapter.notifyDataSetChanged();
			}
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
		// Unregister errors, such as when setupViews never ran, are printed so super.onDestroy
		// still runs.
		try {
			getActivity().unregisterReceiver(reloadReceiver);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}
	BackgroundTask loadTask;
	VideoObject currentVideo = new VideoObject();
	public void setCurrentVideo(VideoObject video) {
		// Setting the same video again does nothing, so no duplicate request is made.
		if(!currentVideo.getVideoId().equals(video.getVideoId())){
			currentVideo = video;
			loadRelated(currentVideo);
		}
	}
	public void loadRelated(final VideoObject video){
		// loadRelated and loadMore share loadTask, so this cancels a page still loading, and a
		// cancelled task skips onPostExecute. No page loads until the new list is shown.
		if(loadTask != null){
			loadTask.cancel();
		}
		loadingMore = true;
		loadTask = new BackgroundTask(activity) {
			ArrayList<VideoObject> results = new ArrayList<>();
			@Override
			protected void doInBackground() {
				results = dao.getRelatedVideos(UserHelper.getCurrentUserId(activity), video.getVideoId());
			}
			@Override
			public void onPostExecute() {
				super.onPostExecute();
				// The fetched list replaces videos entirely, on the UI thread.
				videos = results;
				adapter.setVideos(videos);
				loadingMore = false;
			}
		};
		loadTask.start();
	}
	public void loadMore(){
		// Cancelling the previous task means only the newest load updates the list.
		if(loadTask != null){
			loadTask.cancel();
		}
		loadTask = new BackgroundTask(activity) {
			ArrayList<VideoObject> results = new ArrayList<>();
			@Override
			protected void doInBackground() {
				results = dao.getMoreVideos(UserHelper.getCurrentUserId(activity));
			}
			@Override
			public void onPostExecute() {
				super.onPostExecute();
				// Removes the null loading row from the end before appending; with 20 videos plus
				// that row, the row at index 20 is removed and notifyItemRemoved(20) matches it.
				videos.remove(videos.size() - 1);
				adapter.notifyItemRemoved(videos.size());
				// The new page is appended after the existing rows, and loadingMore is cleared so
				// the next scroll near the end can request another page.
				adapter.addVideos(results);
				loadingMore = false;
			}
		};
		loadTask.start();
	}
}
