/*
 * A RecyclerView adapter for a channel's playlists. setItems replaces the list and redraws it,
 * while addItems appends a page and notifies only the new range. A null entry is shown as an
 * unbound loading row through LoadingHolder. Playlist rows bind a name, a count and a Picasso
 * thumbnail, and a tap reports the current adapter position to the listener.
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Rows of a channel's playlists: thumbnail, name and video count. A null item is the loading row;
 * the list is kept by reference, so the caller adds and removes that null on its own list.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_PLAYLIST = 0;
    private static final int TYPE_LOADING = 1;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private Context context;
    private ArrayList<PlaylistItem> items = new ArrayList<>();
    private OnItemClickListener listener;

    public PlaylistAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<PlaylistItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public ArrayList<PlaylistItem> getItems() {
        // Returns the adapter's own list, so the caller can add or remove the loading null on it
        // and notify.
        return items;
    }

    public void addItems(ArrayList<PlaylistItem> more) {
        // start is the old size: 20 rows plus 20 more notifies 20 rows starting at 20.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    @Override
    public int getItemViewType(int position) {
        // null is the loading marker, so the view type follows the list content.
        return items.get(position) == null ? TYPE_LOADING : TYPE_PLAYLIST;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context, while Picasso below uses the stored context.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LOADING) {
            return new LoadingHolder(inflater.inflate(R.layout.item_loading, parent, false));
        }
        return new PlaylistHolder(inflater.inflate(R.layout.item_playlist, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Loading rows are LoadingHolder and have nothing to bind.
        if (!(viewHolder instanceof PlaylistHolder)) {
            return;
        }
        PlaylistHolder holder = (PlaylistHolder) viewHolder;
        PlaylistItem item = items.get(position);
        // Shows getDisplayName, not the raw title GenreRepository stored with setRawName.
        holder.nameText.setText(item.getDisplayName());
        // A count of 12 shows "12 videos".
        holder.countText.setText(item.getCount() + " videos");
        // With no thumbnail the placeholder is set directly; otherwise Picasso shows it while
        // loading and on failure.
        if (TextUtils.isEmpty(item.getThumbnail())) {
            holder.thumb.setImageResource(R.drawable.item_video_img_thumb);
        } else {
            Picasso.with(context).load(item.getThumbnail()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(holder.thumb);
        }
    }

    class PlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumb;
        TextView nameText, countText;

        PlaylistHolder(View view) {
            super(view);
            thumb = (ImageView) view.findViewById(R.id.img_thumb);
            nameText = (TextView) view.findViewById(R.id.txt_name);
            countText = (TextView) view.findViewById(R.id.txt_count);
            // The holder is the click listener, set once per created view.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Read at click time; NO_POSITION during a removal or a pending layout, and such taps
            // are dropped.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(view, position);
            }
        }
    }

    static class LoadingHolder extends RecyclerView.ViewHolder {
        LoadingHolder(View view) {
            super(view);
        }
    }
}
