/*
 * A ListView adapter for the floating player's queue. The player sets the list and the current
 * video id. Each row reuses convertView or inflates item_playing, and the current video's row gets
 * the selected tab background. setVideos and move work on the caller's own list object, since no
 * copy is made.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.player.tubevideo.R;
import com.player.tubevideo.object.VideoObject;

import java.util.ArrayList;

/**
 * The floating player's queue for the drag-sort list: a row per video title, the current video's
 * row marked. move reorders the list in place, so the player can take it back with getVideos.
 */
public class PlayingListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<VideoObject> videos = new ArrayList<>();
    /**
     * Empty at first, so no row is marked until setCurrentVideoId is called.
     */
    private String currentVideoId = "";

    public PlayingListAdapter(Context context) {
        this.context = context;
    }

    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    public void setCurrentVideoId(String videoId) {
        currentVideoId = videoId;
        notifyDataSetChanged();
    }

    /**
     * The index of the video with this id, 0 when the list doesn't hold it.
     */
    public int indexOf(String videoId) {
        // A linear scan where the first match wins if an id appears twice.
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).getVideoId().equals(videoId)) {
                return i;
            }
        }
        return 0;
    }

    public void move(int from, int to) {
        // Removes, then inserts at to: in [A,B,C,D], move(0,2) gives [B,C,D] and then [B,C,A,D],
        // so to indexes the shortened list.
        videos.add(to, videos.remove(from));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_playing, parent, false);
        }
        VideoObject video = videos.get(position);
        TextView titleText = (TextView) convertView.findViewById(R.id.txt_name);
        titleText.setText(video.getTitle());
        // The background is set on every call because a recycled view may still carry the other
        // state.
        convertView.setBackgroundResource(video.getVideoId().equals(currentVideoId)
                ? R.drawable.psts_background_tab_selected : R.drawable.psts_background_tab);
        return convertView;
    }
}
