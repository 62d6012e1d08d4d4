/*
 * Base for the list fragments. onAttach stores the host activity in a field that subclasses use.
 * onCreateView restores any saved state first, then inflates the layout the subclass names and
 * passes the view to setupViews.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    protected Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // This runs before inflation, so subclasses already have their restored values when
            // setupViews runs.
            restoreState(savedInstanceState);
        }
        View view = inflater.inflate(getLayoutId(), container, false);
        setupViews(view);
        return view;
    }

    protected void restoreState(Bundle savedInstanceState) {
    }

    protected  abstract void setupViews(View view);

    protected abstract int getLayoutId();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
}
