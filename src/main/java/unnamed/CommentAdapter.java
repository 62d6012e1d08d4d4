/*
 * Drives a comment list. setComments replaces the list and redraws everything, while addComments
 * appends a page and notifies only the inserted range. A null entry is rendered from item_loading
 * and left unbound. Both row types use the bare SimpleHolder, so binding looks the author and text
 * views up each time.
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
 * Rows of comments: author and text (plain: GenreRepository has turned the HTML into text). A null
 * item is the loading row; the list is kept by reference, so the caller adds and removes that null
 * on its own list.
 */
public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_COMMENT = 0;
    private static final int TYPE_LOADING = 1;

    private Context context;
    private ArrayList<YoutubeComment> comments = new ArrayList<>();

    public CommentAdapter(Context context) {
        this.context = context;
    }

    public void setComments(ArrayList<YoutubeComment> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    public void addComments(ArrayList<YoutubeComment> more) {
        // start is the old size, so exactly the appended rows are notified: 25 rows plus 20 more
        // notifies 20 rows starting at 25.
        int start = comments.size();
        comments.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    @Override
    public int getItemViewType(int position) {
        // The view type follows the list content, with null as the loading marker, not a separate
        // flag.
        return comments.get(position) == null ? TYPE_LOADING : TYPE_COMMENT;
    }

    @Override
    public int getItemCount() {
        return comments == null ? 0 : comments.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Both row types share SimpleHolder; only the inflated layout differs.
        if (viewType == TYPE_LOADING) {
            return new SimpleHolder(inflater.inflate(R.layout.item_loading, parent, false));
        }
        return new SimpleHolder(inflater.inflate(R.layout.item_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        YoutubeComment comment = comments.get(position);
        // The loading row has nothing to bind.
        if (comment == null) {
            return;
        }
        // The views are found on every bind because SimpleHolder keeps no references to them.
        TextView userText = (TextView) holder.itemView.findViewById(R.id.txt_author);
        TextView commentText = (TextView) holder.itemView.findViewById(R.id.txt_comment);
        userText.setText(comment.getUserName());
        commentText.setText(comment.getComment());
    }

    static class SimpleHolder extends RecyclerView.ViewHolder {
        SimpleHolder(View view) {
            super(view);
        }
    }
}
