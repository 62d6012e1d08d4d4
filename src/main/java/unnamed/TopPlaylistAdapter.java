/*
 * Feeds a RecyclerView with one row per PlaylistArrayVideoObject, each built as a name label over
 * a LinearLayout holding one inflated child view per video. Playlists are only ever appended,
 * through addPlaylist. Each video view gets its own click handler, which hands the video's index
 * and the whole video list to the listener from setOnItemClickListener.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.player.tubevideo.R;
import com.player.tubevideo.object.PlaylistArrayVideoObject;
import com.player.tubevideo.object.VideoObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * A row per top playlist: its name over a sideways strip of its videos. A tap on a video reports
 * the video's position in that playlist together with the playlist's videos.
 */
public class TopPlaylistAdapter extends RecyclerView.Adapter<TopPlaylistAdapter.PlaylistHolder> {

    public interface OnPlaylistClickListener {
        /**
         * position is the video's index within the videos list passed with it, not the row
         * position.
         */
        void onItemClick(View view, int position, ArrayList<VideoObject> videos);
    }

    private Context context;
    private ArrayList<PlaylistArrayVideoObject> playlists = new ArrayList<>();
    private OnPlaylistClickListener listener;

    public TopPlaylistAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnPlaylistClickListener listener) {
        this.listener = listener;
    }

    // HomeFragment's list has a fixed size but sits in a scroll view that takes its full height:
    // only a whole change measures it again, so that the new row shows.
    public void addPlaylist(PlaylistArrayVideoObject playlist) {
        playlists.add(playlist);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public PlaylistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaylistHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top_playlist, parent, false));
    }

    @Override
    public void onBindViewHolder(PlaylistHolder holder, int position) {
        PlaylistArrayVideoObject playlist = playlists.get(position);
        final ArrayList<VideoObject> videos = playlist.getVideos();
        holder.nameText.setText(playlist.getName());
        // A recycled holder still holds the previous playlist's video views, so they are cleared
        // before this playlist's views are added.
        holder.videoStrip.removeAllViews();
        // A playlist without a video list keeps its name and shows an empty strip.
        if (videos == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < videos.size(); i++) {
            VideoObject video = videos.get(i);
            // Passing the strip as parent with attach set to false gives the child its layout
            // params without adding it twice.
            View videoView = inflater.inflate(R.layout.item_top_video, holder.videoStrip, false);
            ImageView thumb = (ImageView) videoView.findViewById(R.id.img_thumb);
            TextView titleText = (TextView) videoView.findViewById(R.id.txt_name);
            titleText.setText(video.getTitle());
            // An empty thumbnail URL uses the bundled drawable, since Picasso rejects an empty
            // path.
            if (TextUtils.isEmpty(video.getThumbnailUrl())) {
                thumb.setImageResource(R.drawable.item_video_img_thumb);
            } else {
                Picasso.with(context).load(video.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(thumb);
            }
            // A final copy of i lets each click handler capture its own index.
            final int videoPosition = i;
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at tap time, so one set after binding still gets the
                    // click; with no listener the tap does nothing.
                    if (listener != null) {
                        listener.onItemClick(view, videoPosition, videos);
                    }
                }
            });
            holder.videoStrip.addView(videoView);
        }
    }

    /**
     * Holds the row's name label and strip, looked up once per inflated row.
     */
    static class PlaylistHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        LinearLayout videoStrip;

        PlaylistHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.txt_name);
            videoStrip = (LinearLayout) view.findViewById(R.id.layout_videos);
        }
    }
}
