/*
 * Keeps the gallery's page views in a list, in the order addView got them. The pager takes the
 * count from the list and attaches the view at a position to its container when that page is
 * needed. It detaches the view when the page is dropped.
 */
package adapter;

import java.util.ArrayList;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * The gallery's pages, in the order they are added; each page is its own view.
 */
public class HourlieGalleryPagerAdapter extends PagerAdapter {

	private ArrayList<View> _views = new ArrayList<View>();

	public void addView(View view) {
		_views.add(view);
	}

	@Override
	public int getCount() {
		return _views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = _views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The view itself is the page key that instantiateItem returns, so identity is enough to
		// match them.
		return view == object;
	}
}
