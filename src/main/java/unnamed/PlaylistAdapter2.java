/*
 * Binds a caller-held list of PlaylistEntity objects to ListView rows. setItems replaces the list
 * and asks the view to redraw. getCount, getItem and getView then read that same list by position,
 * and getView reuses a row view whenever the ListView hands one back.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.tubevideo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The user's own playlists in a ListView: image, name and video count.
 */
public class PlaylistAdapter2 extends BaseAdapter {

    private Context context;
    private ArrayList<PlaylistEntity> items = new ArrayList<>();

    public PlaylistAdapter2(Context context) {
        this.context = context;
    }

    /**
     * The list is kept by reference, not copied, so the caller's later changes to it show after
     * another notifyDataSetChanged.
     */
    public void setItems(ArrayList<PlaylistEntity> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public ArrayList<PlaylistEntity> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView draws no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when rows shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating only when no recycled view is given keeps scrolling from building a new layout
        // per row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_playlist, parent, false);
        }
        PlaylistEntity playlist = items.get(position);
        ImageView thumb = (ImageView) convertView.findViewById(R.id.img_thumb);
        TextView nameText = (TextView) convertView.findViewById(R.id.txt_name);
        TextView countText = (TextView) convertView.findViewById(R.id.txt_count);
        nameText.setText(playlist.getName());
        countText.setText(playlist.getCount() + " videos");
        // An empty or null image path goes straight to the bundled drawable, because Picasso
        // rejects an empty path.
        if (TextUtils.isEmpty(playlist.getImage())) {
            thumb.setImageResource(R.drawable.item_video_img_thumb);
        } else {
            // The same drawable shows while loading and after a failed load, so a row never looks
            // blank.
            Picasso.with(context).load(playlist.getImage()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(thumb);
        }
        return convertView;
    }
}
