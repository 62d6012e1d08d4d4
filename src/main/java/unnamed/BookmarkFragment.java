/*
 * Shows a list of videos set by a caller and reports taps by broadcast instead of playing them
 * itself. setupViews builds the adapter and RecyclerView, then registers a receiver that redraws
 * rows on bookmark, download and file-removal broadcasts; onDestroy unregisters it. showVideo
 * marks a video as selected and scrolls to it, looking it up by id through the adapter.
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

public class BookmarkFragment extends BaseFragment{
	private ArrayList<VideoObject> videos;
	private VideoAdapter adapter;
	private RecyclerView recyclerView;
	
	@Override
	protected void setupViews(View rootView) {
		adapter = new VideoAdapter(activity);
		videos = new ArrayList<>();		
		recyclerView = (RecyclerView) rootView.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);       
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setOnItemClickListener(new VideoAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The tapped row's index goes out as videoPosition in a broadcast; this fragment
				// does not handle that action itself.
				Intent intent = new Intent("action.it.play.this.position");
				intent.putExtra("videoPosition", position);
				activity.sendBroadcast(intent);
			}
		});
        recyclerView.setAdapter(adapter);
        registerReceivers();
	}
	@Override
	protected int getLayoutId() {
		return R.layout.video_fragment;
	}
	private BroadcastReceiver bookmarkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every listed action only redraws rows from the adapter's current data; the list
			// itself is not reloaded here.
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
		getActivity().registerReceiver(bookmarkReceiver, filter);
	}
	@Override
	public void onDestroy() {
		// Errors from unregistering, such as a receiver that was never registered because
		// setupViews did not run, are printed so super.onDestroy still runs.
		try {
			getActivity().unregisterReceiver(bookmarkReceiver);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}
	public void setVideos(ArrayList<VideoObject> videos){
		this.videos = videos;
		adapter.setVideos(this.videos);
	}
	public int findPosition(String videoId){
		return adapter.getPosition(videoId);
	}
	public void showVideo(VideoObject video) {
		int pos = findPosition(video.getVideoId());
		adapter.setSelectedPosition(pos);
		scrollToVideo(video.getVideoId());
	}
	public void scrollToVideo(final String videoId){
		// Posting runs the scroll after pending layout, and the position is looked up when the
		// runnable runs rather than when it is posted.
		recyclerView.post(new Runnable(){
            @Override
            public void run() {
            	recyclerView.smoothScrollToPosition(findPosition(videoId));
            }
        });
	}
	public VideoObject getVideo(int pos){
		return adapter.getItems().get(pos);
	}
}
