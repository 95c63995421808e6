/*
 * Shows the reviews for either a freelancer or an hourlie, chosen by the launching intent's
 * "forUsers" extra. onCreate loads the header data through _populateView, asks FeedbackApiManager
 * for the first page of reviews, and registers this activity and the adapter with
 * ObservingService. The result comes back as a notification to update, which hands the review ids
 * to _populateListView. Scrolling to the end of the list calls _getNextReviews, which requests the
 * following page. onDestroy removes the same registrations.
 */
package com.evbenor.ui;

import adapter.ReviewListAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import api.FeedbackApiManager;
import api.RequestNotification;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import model.Hourlie;
import model.User;

import notifications.FeedbackNotifications;

import utilities.AnalyticsTracker;
import utilities.ObservingService;

public class ReviewsActivity extends SherlockActivity implements Observer, AbsListView.OnScrollListener {

    private ReviewListAdapter _adapter;
    private FeedbackApiManager _manager;
    private View _footerView;
    /**
     * Total item count, footer included, when the last page was requested; onScroll compares
     * against it so that reaching the end of the same list asks for the next page only once.
     */
    private Integer _prevItemCount = 0;

    /**
     * Set once in onCreate; every later method branches on it, and _registerObservers and
     * _removeObservers must take the same branch so their notification names pair up.
     */
    private Boolean _forUsers;
    private Integer _hourlieId;
    private Integer _userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_reviews);
	ActionBar actionBar = getSupportActionBar();
	actionBar.setTitle("Reviews");
	actionBar.setDisplayHomeAsUpEnabled(true);

	_forUsers = false;
	// The launching intent must carry extras; a missing "forUsers" key reads as false, which
	// selects the hourlie mode.
	_forUsers = getIntent().getExtras().getBoolean("forUsers");

	if (_forUsers.equals(true)) {
	    // Track page view for freelancer user reviews
	    AnalyticsTracker.getInstance().trackPageView("android_app_user_reviews");
	} else {
	    // Track page view for hourlie reviews
	    AnalyticsTracker.getInstance().trackPageView("android_app_hourlie_reviews");
	}

	// Only one of these ids is used, depending on _forUsers; an absent key reads as 0.
	_hourlieId = getIntent().getExtras().getInt("hourlieId");
	_userId = getIntent().getExtras().getInt("userId");

	// _populateView creates _adapter, so it has to run before _registerObservers, which calls into
	// the adapter.
	_populateView();

	_manager = new FeedbackApiManager(this);
	if (_forUsers.equals(true)) {
	    _manager.getReviewsForUser(_userId);
	} else {
	    _manager.getReviewsForHourlie(_hourlieId);
	}
	_registerObservers();

	overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onResume() {
	super.onResume();
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Removes the registrations made in onCreate, using the same _forUsers branch to pick the same
     * notification names.
     */
    public void onDestroy() {
	_removeObservers();
	super.onDestroy();
    }

    /**
     * Fills the header and builds the list adapter by loading a User record (user mode) or an
     * Hourlie and then its owner's User record (hourlie mode) through load().
     */
    protected void _populateView() {

	User u;
	Hourlie h;
	String freelancer = "";
	String title = "";
	String rating = "";
	String reviewCount = "";

	ActionBar actionBar = getSupportActionBar();

	if (_forUsers.equals(true)) {
	    u = new User(this, _userId);
	    u.load();
	    // The name is shown as the first name plus the last name's initial, e.g. last name "Lee"
	    // gives "L.". An empty last name shows the first name alone.
	    freelancer = u.getFirstName() + (u.getLastName().length() == 0 ? "" : " " + u.getLastName().substring(0, 1) + ".");
	    // The rating is scaled to a whole percentage, e.g. 0.873 becomes Math.round(87.3) = 87,
	    // shown as "87%".
	    rating = Math.round(u.getRating().floatValue() * 100) + "%";
	    reviewCount = u.getReviewCount().toString();

	    TextView titleView = (TextView) findViewById(R.id.reviewTitleTextView);
	    TextView ratingView = (TextView) findViewById(R.id.reviewRatingTextView);
	    titleView.setText(freelancer);

	    if (reviewCount != null) {
		actionBar.setTitle("Reviews (" + reviewCount + ")");
	    } else {
		actionBar.setTitle("Reviews");
	    }

	    ratingView.setText(rating);

	    // setup listview
	    ListView listView = (ListView) findViewById(R.id.listView);
	    listView.setOnScrollListener(this);
	    listView.setDivider(null);
	    listView.setDividerHeight(0);

	    _adapter = new ReviewListAdapter(listView.getContext(), true);
	    _adapter.setFreelancerName(freelancer);

	} else {

	    h = new Hourlie(this, _hourlieId);
	    h.load();
	    // In hourlie mode the freelancer is the hourlie's member, loaded as a second record.
	    u = new User(this, h.getMemberId());
	    u.load();
	    freelancer = u.getFirstName() + (u.getLastName().length() == 0 ? "" : " " + u.getLastName().substring(0, 1) + ".");
	    title = h.getTitle();
	    rating = Math.round(h.getHourlieRating().floatValue() * 100) + "%";
	    reviewCount = h.getHourlieReviewCount().toString();

	    TextView titleView = (TextView) findViewById(R.id.reviewTitleTextView);
	    TextView ratingView = (TextView) findViewById(R.id.reviewRatingTextView);
	    // In hourlie mode the header shows the hourlie's title, not the freelancer's name.
	    titleView.setText(title);
	    if (reviewCount != null) {
		actionBar.setTitle("Reviews (" + reviewCount + ")");
	    } else {
		actionBar.setTitle("Reviews");
	    }

	    ratingView.setText(rating);

	    // setup listview
	    ListView listView = (ListView) findViewById(R.id.listView);
	    listView.setOnScrollListener(this);
	    listView.setDivider(null);
	    listView.setDividerHeight(0);

	    _adapter = new ReviewListAdapter(listView.getContext());
	    _adapter.setFreelancerName(freelancer);

	}
    }

    protected void _registerObservers() {

	_adapter.registerObservers();

	if (_forUsers.equals(true)) {
	    ObservingService.getInstance().addObserver(FeedbackNotifications.userReviewsCompleteNotification, this);
	    ObservingService.getInstance().addObserver(FeedbackNotifications.userReviewsFailedNotification, this);
	} else {
	    ObservingService.getInstance().addObserver(FeedbackNotifications.hourlieReviewsCompleteNotification, this);
	    ObservingService.getInstance().addObserver(FeedbackNotifications.hourlieReviewsFailedNotification, this);
	}
    }

    protected void _removeObservers() {

	_adapter.removeObservers();

	if (_forUsers.equals(true)) {
	    ObservingService.getInstance().removeObserver(FeedbackNotifications.userReviewsCompleteNotification, this);
	    ObservingService.getInstance().removeObserver(FeedbackNotifications.userReviewsFailedNotification, this);
	} else {
	    ObservingService.getInstance().removeObserver(FeedbackNotifications.hourlieReviewsCompleteNotification,
		    this);
	    ObservingService.getInstance().removeObserver(FeedbackNotifications.hourlieReviewsFailedNotification, this);
	}
    }

    /**
     * Receives both the complete and the failed notification of the active mode; only a complete
     * one carries review ids under "currentList", and either kind hides the progress bar.
     */
    public void update(Observable observable, Object data) {

	RequestNotification response = (RequestNotification) data;
	if (response.getRequestName().equals(FeedbackNotifications.hourlieReviewsCompleteNotification)
		|| response.getRequestName().equals(FeedbackNotifications.userReviewsCompleteNotification)) {

	    @SuppressWarnings("unchecked")
	    ArrayList<Integer> list = (ArrayList<Integer>) response.getValues().get("currentList");

	    _populateListView(list);
	}
	findViewById(R.id.reviewsProgressBar).setVisibility(View.INVISIBLE);
    }

    /**
     * The footer is added once, before the adapter is first set, as older ListView versions
     * require; later pages append their ids to the same adapter and only notify it.
     */
    protected void _populateListView(ArrayList<Integer> list) {

	ListView listView = (ListView) findViewById(R.id.listView);

	if (listView.getFooterViewsCount() == 0) {
	    LayoutInflater inflater = LayoutInflater.from(listView.getContext());
	    _footerView = inflater.inflate(R.layout.list_view_footer, null, false);
	    listView.addFooterView(_footerView);
	}

	_adapter.addReviewIds(list);
	if (listView.getAdapter() == null) {
	    listView.setAdapter(_adapter);
	} else {
	    _adapter.notifyDataSetChanged();
	}
    }

    /**
     * Each page uses a new FeedbackApiManager carrying the previous manager's next URL; null or
     * the literal text "null" means there are no more pages, so the footer is hidden instead.
     */
    protected void _getNextReviews() {

	String next = _manager.getNextUrl();

	if ((next != null) && (!next.equals("null"))) {
	    _manager = new FeedbackApiManager(this);
	    _manager.setNextUrl(next);

	    if (_forUsers.equals(true)) {
		_manager.getNextUserReviews();
	    } else {
		_manager.getNextReviews();
	    }
	} else {
	    _footerView.setVisibility(View.INVISIBLE);
	}
    }

    /**
     * With 20 reviews plus the footer, 21 items: first visible 15 and 6 visible gives 21, not
     * below 21, and 21 differs from the stored 0, so 21 is stored and the next page is requested;
     * further scroll events at 21 items return early.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	if ((view.getAdapter() == null) ||
	((firstVisibleItem + visibleItemCount) < totalItemCount) || (totalItemCount == _prevItemCount)) {
	    return;
	}

	_prevItemCount = totalItemCount;
	_getNextReviews();

    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
	// do nothing
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case android.R.id.home:
	    // app icon in action bar clicked; go back
	    onBackPressed();
	    return true;
	default:
	    return super.onOptionsItemSelected(item);
	}
    }
}
