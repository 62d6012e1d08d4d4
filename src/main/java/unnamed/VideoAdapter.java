/*
 * Binds a list of VideoObject rows to a RecyclerView, with a null entry standing for the loading
 * row. It implements ItemActionListener so that a SwipeDragCallback can move and remove rows.
 * setItems or setVideos replace the list and tag, addVideos appends a page, and
 * setSelectedPosition highlights one row. removeItem deletes from the stored list named by the
 * tag, then from memory, then shifts the highlight so it stays on the same video.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.tubevideo.R;
import com.player.tubevideo.object.VideoObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Rows of videos: thumbnail, duration, title and channel. A null item is the loading row shown
 * while the next page is fetched. The list is kept by reference, so a caller that adds or removes
 * the null item on its own list only has to notify the adapter.
 * The tag given with setItems names the stored list the rows come from (-1 favourites, -2
 * history): a swiped row leaves that list in the database too.
 */
public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemActionListener {

    /**
     * These are tag values for setItems. Tag 0, set by setVideos, means the rows belong to no
     * stored list, so a swipe only removes them from the screen.
     */
    static final int TAG_FAVORITES = -1;
    static final int TAG_HISTORY = -2;

    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_LOADING = 1;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private Context context;
    private ArrayList<VideoObject> videos = new ArrayList<>();
    private int tag = 0;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedPosition = -1;
    private OnItemClickListener listener;

    public VideoAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<VideoObject> videos, int tag) {
        this.videos = videos;
        // Setting list and tag together keeps a swipe from deleting from the wrong stored list.
        this.tag = tag;
        notifyDataSetChanged();
    }

    public ArrayList<VideoObject> getItems() {
        return videos;
    }

    public void setVideos(ArrayList<VideoObject> videos) {
        setItems(videos, 0);
    }

    public void addVideos(ArrayList<VideoObject> more) {
        // Only the appended range is announced, so rows already shown keep their places and
        // animations: 20 rows plus 10 more announce positions 20 to 29. A loading null at the end
        // stays ahead of the new page unless the caller removes it first.
        int start = videos.size();
        videos.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    /**
     * The index of the video with this id, -1 when the list doesn't hold it.
     */
    public int getPosition(String videoId) {
        for (int i = 0; i < videos.size(); i++) {
            // The null check skips the loading row.
            if (videos.get(i) != null && videos.get(i).getVideoId().equals(videoId)) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // A full refresh redraws both the old and the new highlighted row.
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(int position) {
        // The id is read before the in-memory removal so the stored list can drop the same video.
        VideoObject video = videos.get(position);
        if (tag == TAG_FAVORITES) {
            new VideoDao(context).removeFavorite(video.getVideoId());
        } else if (tag == TAG_HISTORY) {
            new VideoDao(context).removeFromHistory(video.getVideoId());
        }
        videos.remove(position);
        // This keeps the highlight on the same video: with row 5 selected, removing row 2 moves it
        // to 4, and removing the selected row clears it.
        if (selectedPosition == position) {
            selectedPosition = -1;
        } else if (selectedPosition > position) {
            selectedPosition--;
        }
        notifyItemRemoved(position);
    }

    @Override
    public boolean moveItem(int sourcePosition, int dest) {
        // Removing first shifts later items down, so adding at dest then lands the item there:
        // moving 1 to 3 in [a,b,c,d] gives [a,c,d,b].
        videos.add(dest, videos.remove(sourcePosition));
        notifyItemMoved(sourcePosition, dest);
        // Always true, so ItemTouchHelper treats every drag step as done.
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry gets the loading layout, which lets one list hold both kinds of row.
        return videos.get(position) == null ? TYPE_LOADING : TYPE_VIDEO;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return videos == null ? 0 : videos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LOADING) {
            return new LoadingHolder(inflater.inflate(R.layout.item_loading, parent, false));
        }
        return new VideoHolder(inflater.inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Loading rows show a fixed layout and need no binding.
        if (!(viewHolder instanceof VideoHolder)) {
            return;
        }
        VideoHolder holder = (VideoHolder) viewHolder;
        VideoObject video = videos.get(position);
        holder.titleText.setText(video.getTitle());
        holder.channelText.setText(video.getChannelTitle());
        // A duration that is absent or cannot be parsed shows as empty text.
        holder.durationText.setText(TimeFormatter.formatDuration(video.getDuration()));
        if (TextUtils.isEmpty(video.getThumbnailUrl())) {
            holder.thumb.setImageResource(R.drawable.item_video_img_thumb);
        } else {
            Picasso.with(context).load(video.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(holder.thumb);
        }
        // The background is set on every bind, either way, so a recycled row never keeps another
        // row's highlight.
        holder.itemView.setBackgroundResource(position == selectedPosition
                ? R.drawable.psts_background_tab_selected : R.drawable.psts_background_tab);
    }

    class VideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumb;
        TextView titleText, channelText, durationText;

        VideoHolder(View view) {
            super(view);
            thumb = (ImageView) view.findViewById(R.id.img_thumb);
            titleText = (TextView) view.findViewById(R.id.txt_name);
            channelText = (TextView) view.findViewById(R.id.txt_author);
            durationText = (TextView) view.findViewById(R.id.txt_duration);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time because bound positions go stale after inserts,
            // moves and removals. NO_POSITION, which appears while a layout or removal is pending,
            // is ignored.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(view, position);
            }
        }
    }

    /**
     * This holder needs no fields because the loading layout is never bound.
     */
    static class LoadingHolder extends RecyclerView.ViewHolder {
        LoadingHolder(View view) {
            super(view);
        }
    }
}
