/*
 * Shows the inbox as six stream lists, with action-bar tabs over a view pager. Two listeners keep
 * tab and page together: a page swipe selects the matching tab, and a tab selection moves the
 * pager. The "viaHome" extra decides whether back starts HomeActivity again before leaving.
 */
package com.evbenor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * The inbox: the six stream lists as action-bar tabs over a pager, in StreamManager.STREAM_*
 * order, so tab, page and list index are the same number.
 */
public class StreamActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener {

	/**
	 * Tab text, pager count and the getItem switch all use this order. Adding a title means adding
	 * a case there too.
	 */
	private static final String[] _titles = { "All", "Discussion", "Pending", "In progress", "Starred", "Archived" };
	private ViewPager _viewPager;
	private Boolean _viaHome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stream);

		// A missing "viaHome" extra reads as false.
		_viaHome = getIntent().getBooleanExtra("viaHome", false);

		_viewPager = (ViewPager) findViewById(R.id.streamViewPager);
		// FragmentPagerAdapter calls getItem only for a position whose fragment is not already
		// held by the fragment manager, so each list is created once.
		_viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0: return new StreamListAllFragment();
				case 1: return new StreamListDiscussionFragment();
				case 2: return new StreamListPendingFragment();
				case 3: return new StreamListProgressFragment();
				case 4: return new StreamListStarredFragment();
				// The default covers position 5 and anything beyond, so only six positions give
				// distinct lists.
				default: return new StreamListArchivedFragment();
				}
			}

			@Override
			public int getCount() {
				return _titles.length;
			}
		});
		// A swipe selects the matching tab, so the highlighted tab follows the page.
		_viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				getSupportActionBar().setSelectedNavigationItem(position);
			}
		});

		// The pager is set up before the tabs are added, since onTabSelected reads _viewPager.
		ActionBar ab = getSupportActionBar();
		ab.setTitle("Inbox");
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (String title : _titles) {
			ab.addTab(ab.newTab().setText(title).setTabListener(this));
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// A tab's position is also its page index, because the tabs are added in _titles order.
		_viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow acts exactly like the back key, including the viaHome handling.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * HomeActivity finishes after its menu opens this screen, so with viaHome back starts it again.
	 */
	@Override
	public void onBackPressed() {
		if (_viaHome) {
			Intent setIntent = new Intent(this, HomeActivity.class);
			setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(setIntent);
			finish();
		}
		super.onBackPressed();
	}
}
