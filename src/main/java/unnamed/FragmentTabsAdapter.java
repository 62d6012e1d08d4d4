/*
 * Serves pager pages straight from a fixed list of fragments, returning the same instance for an
 * index each time, with page titles taken from a parallel array.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class FragmentTabsAdapter extends FragmentStatePagerAdapter{
	private List<BaseFragment> fragments;
	private String[] titles = new String[]{};
	public FragmentTabsAdapter(FragmentManager fm,
            List<BaseFragment> fragments, String[] titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }
	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	@Override
	public int getCount() {
		return fragments.size();
	}
	@Override
	public CharSequence getPageTitle(int position) {
		// titles needs an entry for every fragment index, or this throws.
		return titles[position];
	}
}
