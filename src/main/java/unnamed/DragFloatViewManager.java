/*
 * Supplies the floating view that a DragSortListView drags. onCreateFloatView copies the dragged
 * row into a bitmap and shows it in one ImageView that is reused from drag to drag.
 * onDestroyFloatView clears that view and recycles the bitmap. The bitmap field holds only the
 * current snapshot, so each create is paired with one destroy.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

public class DragFloatViewManager implements DragSortListView.FloatViewManager {

    private ListView listView;
    private Bitmap floatBitmap;
    private ImageView floatView;
    private int backgroundColor = Color.BLACK;

    public DragFloatViewManager(ListView listView) {
        this.listView = listView;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    @Override
    public View onCreateFloatView(final int position) {
        // This turns the adapter position into a child index. For position 5, with 1 header and
        // first visible position 3, the child is 5 + 1 - 3 = 3. A row scrolled off screen gives
        // null, and then no float view is made.
        View row = listView.getChildAt(position
                + listView.getHeaderViewsCount()
                - listView.getFirstVisiblePosition());

        if (row == null) {
            return null;
        }

        // The pressed state is cleared so the snapshot does not show the pressed highlight.
        row.setPressed(false);

        // Copy the drawing cache into a bitmap of its own
        row.setDrawingCacheEnabled(true);
        floatBitmap = Bitmap.createBitmap(row.getDrawingCache());
        // The cache can be turned off right away because floatBitmap no longer depends on it.
        row.setDrawingCacheEnabled(false);

        if (floatView == null) {
            floatView = new ImageView(listView.getContext());
        }
        floatView.setBackgroundColor(backgroundColor);
        floatView.setPadding(0, 0, 0, 0);
        floatView.setImageBitmap(floatBitmap);
        // The float view gets the row's width and height so it covers the row exactly.
        floatView.setLayoutParams(new ViewGroup.LayoutParams(row.getWidth(), row.getHeight()));

        return floatView;
    }

    @Override
    public void onDragFloatView(View view, Point point, Point point1) {
        // nothing to do while dragging
    }

    @Override
    public void onDestroyFloatView(View view) {
        ImageView iv = (ImageView)view;
        iv.setImageDrawable(null);

        floatBitmap.recycle();
        floatBitmap = null;
    }
}
