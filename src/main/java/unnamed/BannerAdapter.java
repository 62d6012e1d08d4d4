/*
 * A PagerAdapter for the banner carousel. setVideos swaps the list and notifies the pager. Because
 * getItemPosition always answers POSITION_NONE, the pager then destroys and rebuilds every page,
 * each inflated from item_banner with a title and a Picasso thumbnail. Taps go to the registered
 * OnBannerClickListener with the page position.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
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
 * Banner pages: a video's thumbnail with its title over it.
 */
public class BannerAdapter extends PagerAdapter {

    public interface OnBannerClickListener {
        void onItemClick(View view, int position);
    }

    private Context context;
    private ArrayList<VideoObject> videos = new ArrayList<>();
    private OnBannerClickListener listener;

    public BannerAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnBannerClickListener listener) {
        this.listener = listener;
    }

    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list passed to setVideos shows no pages.
        return videos == null ? 0 : videos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so an identity
        // comparison is enough.
        return view == object;
    }

    // Pages are rebuilt when the videos change.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.item_banner, container, false);
        VideoObject video = videos.get(position);
        ImageView thumb = (ImageView) page.findViewById(R.id.img_thumb);
        TextView titleText = (TextView) page.findViewById(R.id.txt_name);
        titleText.setText(video.getTitle());
        // With no URL the placeholder is set directly; otherwise Picasso shows it while loading
        // and again on failure.
        if (TextUtils.isEmpty(video.getThumbnailUrl())) {
            thumb.setImageResource(R.drawable.item_video_img_thumb);
        } else {
            Picasso.with(context).load(video.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(thumb);
        }
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so one set after the page was built is still
                // used.
                if (listener != null) {
                    // position is the one captured when the page was built; every data change
                    // rebuilds all pages, so it stays in step with the list.
                    listener.onItemClick(view, position);
                }
            }
        });
        // The page must be added to the container here; destroyItem later removes the same view.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
