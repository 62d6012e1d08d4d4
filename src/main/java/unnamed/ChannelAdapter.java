/*
 * A RecyclerView adapter for the genre grid. setItems replaces the list by reference and redraws
 * it. Each cell inflates item_channel and shows only the genre name. A tap reports the holder's
 * current adapter position, which the caller uses to look the genre up in getItems.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.player.tubevideo.R;

import java.util.ArrayList;

/**
 * Grid cells of genres. A genre keeps its name in id (and its channel id in thumbnail), so a cell
 * shows getId().
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private Context context;
    private ArrayList<VideoInfoHolder> items = new ArrayList<>();
    private OnItemClickListener listener;

    public ChannelAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<VideoInfoHolder> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public ArrayList<VideoInfoHolder> getItems() {
        // Returns the list it was given, not a copy, so changes by the caller show after a notify.
        return items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChannelHolder(LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false));
    }

    @Override
    public void onBindViewHolder(ChannelHolder holder, int position) {
        // getId holds the genre name, as GenreRepository.getGenres fills it.
        holder.nameText.setText(items.get(position).getId());
    }

    class ChannelHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;

        ChannelHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.txt_name);
            // The holder itself is the click listener, set once when the view is created instead
            // of on every bind.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Read at click time: it is NO_POSITION while a row is being removed or layout is
            // pending, and such taps are dropped.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(view, position);
            }
        }
    }
}
