/*
 * Feeds a list view with hourlie rows. The adapter holds only hourlie ids; each getView call loads
 * the Hourlie and its owner User, fills a recycled ViewHolder, and reads the currency from the
 * session again. When a row's user is not stored yet, it asks UserApiManager for that user once,
 * and the user notifications wired up in registerObservers call notifyDataSetChanged so the row is
 * bound again. Showing the last row asks HourlieListActivity for the next page, guarded by the
 * downloading flag. Each share button carries its hourlie id as a tag and opens a send chooser.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import api.RequestNotification;
import api.UserApiManager;

import com.applidium.shutterbug.FetchableImageView;
import com.evbenor.ui.HourlieListActivity;
import com.evbenor.ui.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import model.Hourlie;
import model.User;

import notifications.UserNotifications;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.ObservingService;

public class HourlieListAdapter extends BaseAdapter implements Observer, View.OnClickListener{
	private Context _context;
	private LayoutInflater _inflater;
	/**
	 * Hourlie ids in display order. The row position indexes this list and each id is loaded on
	 * demand in getView.
	 */
	private ArrayList<Integer> _hourliesList;
	/**
	 * User ids already requested from the API and not yet seen loaded. This keeps each missing
	 * user to one request even though getView runs many times per row.
	 */
	private ArrayList<Integer> _managedUserIds;
	private SessionManager _session;
	private String _currency;
	/**
	 * Set true once the last row has asked for the next page. The caller must call
	 * setDownloading(false) after that page arrives, or no further page is requested.
	 */
	private boolean _downloading;
	/**
	 * While true, missing users are not requested, so a fast scroll does not start a request for
	 * every row it passes.
	 */
	private Boolean _scrolling;
	private Typeface _font;
	private Typeface _altFont;
	public HourlieListAdapter(Context context){
		_context = context;
		_inflater = LayoutInflater.from(context);
		_session = new SessionManager(_context);
		_currency = _session.getCurrency();
		_hourliesList = new ArrayList<Integer>();
		_managedUserIds = new ArrayList<Integer>();
		_downloading = false;
		_scrolling = false;
		_font = Typeface.createFromAsset(_context.getAssets(), "OpenSans-Bold.ttf");
		_altFont = Typeface.createFromAsset(_context.getAssets(), "OpenSans-Regular.ttf");
	}
	public void setDownloading(boolean value){
		_downloading = value;
	}
	/**
	 * Empties the id list in place. Because setList stores the caller's list by reference, the
	 * caller's list is emptied too.
	 */
	public void clear() {
		_hourliesList.clear();
		_managedUserIds.clear();
		notifyDataSetChanged();
	}
	/**
	 * Stores the reference without calling notifyDataSetChanged, so the caller must notify for the
	 * view to change.
	 */
	public void setList(ArrayList<Integer> list){
		_hourliesList = list;
	}
	public void setScrolling(Boolean value){
		_scrolling = value;
	}
	@Override
	public int getCount() {
		return _hourliesList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the hourlie id; callers needing the id must read it
		// from the list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available, so the layout is inflated, its
		// views are cached in a ViewHolder, and the fonts and click listener are set once per row
		// view.
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.hourlie_list_item, null);
			holder = new ViewHolder();
		
			holder.image = (FetchableImageView) convertView.findViewById(R.id.image);
			holder.play = (ImageView)convertView.findViewById(R.id.playBtn);
			holder.description = (TextView) convertView.findViewById(R.id.icon_text);
			holder.userImageView = (FetchableImageView)convertView.findViewById(R.id.userImage);
			holder.userName = (TextView) convertView.findViewById(R.id.serviceTextView);
			holder.userFlag = (ImageView) convertView.findViewById(R.id.userFlag);
			holder.textRating = (TextView) convertView.findViewById(R.id.textViewRating);
			holder.textRatingView = convertView.findViewById(R.id.imageViewRating);
			holder.textSold = (TextView) convertView.findViewById(R.id.textViewSold);
			holder.textSoldView = convertView.findViewById(R.id.imageViewSold);
			holder.textDelivery = (TextView) convertView.findViewById(R.id.textViewDelivery);
			holder.textDeliveryView = convertView.findViewById(R.id.imageViewDelivery);
			holder.buttonShare = (ImageView) convertView.findViewById(R.id.buttonShare);
			holder.featureRibbon = (ImageView) convertView.findViewById(R.id.imageViewFeature);
			holder.buttonShare.setOnClickListener(this);
			holder.description.setTypeface(_font);
			holder.userName.setTypeface(_altFont);
			holder.textRating.setTypeface(_font);
			holder.textSold.setTypeface(_font);
			holder.textDelivery.setTypeface(_font);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		_currency = _session.getCurrency();//refresh the currency in case it were changed in settings
		
		// The hourlie and its user are rebuilt from ids on every bind, so each row shows whatever
		// is stored at the time it is drawn.
		Integer hourlieId = _hourliesList.get(position);
		Hourlie hourlie = new Hourlie(_context,hourlieId);
		hourlie.load();
		Integer userid = hourlie.getMemberId();
		User user = new User(_context,userid);
		user.load();
		
		// Delivery
		holder.textDelivery.setText(hourlie.getDeliveryDays().toString() + (hourlie.getDeliveryDays() <= 1 ? " day" : " days"));		
		
		// A user that loaded and is not clear is shown in full; otherwise the row gets
		// placeholders and possibly a request.
		if(null != user && !user.isClear()){
			// Shows the first name plus the last-name initial and a dot; an empty last name leaves
			// only the first name.
			holder.userName.setText(user.getFirstName() + (user.getLastName().length() == 0 ? "" : " " + user.getLastName().substring(0,1)+"."));
			try {
				holder.userImageView.setImage(user.getPhoto(),_context.getApplicationContext().getResources().getDrawable(R.drawable.default_contact));
				// The flag comes from an asset named by the lower-cased country code; a missing
				// asset throws IOException and the flag is hidden.
				holder.userFlag.setImageDrawable(_loadFlag("flags/" + user.getCountryCode().toLowerCase() + ".png"));
				// The flag is shown only for names under 12 characters, so it is not drawn next to
				// a long name.
				if(holder.userName.getText().length()<12)
					holder.userFlag.setVisibility(View.VISIBLE);
				else
					holder.userFlag.setVisibility(View.INVISIBLE);
			} catch (IOException e) {
				holder.userFlag.setVisibility(View.INVISIBLE);
			}
			// userid is an Integer, so this calls remove(Object) and drops the id by value, not by
			// index, letting a later failure trigger a new request.
			_managedUserIds.remove(userid);
		}else{
			// request the user once unless the list is scrolling
			if(!_managedUserIds.contains(userid) && !_scrolling){
				// The reply comes back through the observers registered in registerObservers,
				// which refresh the list.
				UserApiManager um = new UserApiManager(_context);
				um.getUser(userid);
				_managedUserIds.add(userid);
			}
			holder.userName.setText("-");
			try {
				holder.userImageView.setImageDrawable(_context.getResources().getDrawable(R.drawable.default_contact));
				holder.userFlag.setImageDrawable(_loadFlag("flags/gr.png"));
				holder.userFlag.setVisibility(View.INVISIBLE);
			} catch (IOException e1) {}
		}
		// Only hourlies with an empty quote get their thumbnail; quote hourlies show a fixed image
		// with an empty URL.
		if(hourlie.getQuote().equals("")){
			holder.image.setImage(hourlie.getThumbURL(),_context.getResources().getDrawable(R.drawable.pphdefaultimage));
		}else{
			holder.image.setImage("",_context.getResources().getDrawable(R.drawable.quotethumb));
		}
		holder.featureRibbon.setVisibility((hourlie.getFeatured().intValue() == 0?View.INVISIBLE:View.VISIBLE));
		holder.description.setText("I can " + hourlie.getTitle() + " for " + hourlie.getPriceString(_currency));
		// Ratings are scaled by 100 for display; a rating of 0.87 gives 87.0, shown as "87%" after
		// intValue.
		Float rh = (hourlie.getHourlieRating())*100;
		Float ru = (user.getRating())*100;
		holder.textRating.setVisibility(View.VISIBLE);
		holder.textRatingView.setVisibility(View.VISIBLE);
		
		// The hourlie's own rating wins. The user's rating is the fallback, and if both are 0 or
		// below, the rating text and its icon are removed.
		if (rh>0) {
			holder.textRating.setText(String.format("%d%%", rh.intValue()));
		} else if (ru>0) {
			holder.textRating.setText(String.format("%d%%", ru.intValue()));
		} else {
			holder.textRating.setText("-");
			holder.textRating.setVisibility(View.GONE);
			holder.textRatingView.setVisibility(View.GONE);
		}

		// A sold count of 0 or less clears the text and hides the icon.
		if (hourlie.getSales()>0) {
			holder.textSold.setVisibility(View.VISIBLE);
			holder.textSoldView.setVisibility(View.VISIBLE);
			holder.textSold.setText(hourlie.getSales().toString());
		} else {
			holder.textSold.setText("");
			holder.textSoldView.setVisibility(View.GONE);
		}
		
		if(hourlie.hasVideo()==1){
			holder.play.setVisibility(View.VISIBLE);			
		}else{
			holder.play.setVisibility(View.GONE);
		}
		
		// load the next page when the last row is shown
		if (position == _hourliesList.size() - 1
				&& !_downloading && _context instanceof HourlieListActivity) {
			// _downloading is set right after the request, so showing the last row again before
			// the page arrives does not ask twice.
			HourlieListActivity activity = (HourlieListActivity)_context;
			activity.getNextHourlies();
			_downloading = true;
					
		}
		// The tag is read back by onClick to know which hourlie to share.
		holder.buttonShare.setTag(hourlieId);
		return convertView;
	}
	
	/**
	 * Must be paired with removeObservers, or the shared ObservingService keeps a reference to
	 * this adapter.
	 */
	public void registerObservers(){
		ObservingService.getInstance().addObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userViewFailedNotification, this);
	}
	public void removeObservers(){
		ObservingService.getInstance().removeObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userViewFailedNotification, this);
	}
	@Override
	public void update(Observable observable, Object data) {
		RequestNotification notification = (RequestNotification) data;
		notification.getRequestName().equals(UserNotifications.userViewCompleteNotification);
		// Complete and failed notifications both redraw the list. After a failure the id stays in
		// _managedUserIds, so no new request is made.
		notifyDataSetChanged();
	}

	/**
	 * Reads a drawable from the app assets and closes the stream in finally, even when decoding
	 * throws.
	 */
	private Drawable _loadFlag(String path) throws IOException {
		InputStream in = _context.getAssets().open(path);
		try {
			return Drawable.createFromStream(in, null);
		} finally {
			in.close();
		}
	}

	public static class ViewHolder {
		FetchableImageView image;
		ImageView play;
		ImageView buttonShare;
		TextView description;
		ImageView featureRibbon;
		FetchableImageView userImageView;
		TextView userName;
		ImageView userFlag;
		TextView textRating;
		View textRatingView;
		TextView textSold;
		View textSoldView;
		TextView textDelivery;
		View textDeliveryView;

	}
	
	@Override
	public void onClick(View v) {
		try {
			ImageView b = (ImageView)v;
			Integer id = (Integer)b.getTag();
			// A null or 0 tag means no hourlie was bound to this button, so nothing is shared.
			if (id != null && id != 0) {
				_shareHourlie(id);
			}			
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Shares only when both the hourlie and its owner load non-clear; the same text is used as
	 * subject and body.
	 */
	private void _shareHourlie(Integer hourlieid) {
		Hourlie hourlie = new Hourlie(_context, hourlieid);
		hourlie.load();
		if ( !hourlie.isClear() ) {
			User user = new User(_context, hourlie.getMemberId());
			user.load();
			if ( !user.isClear() ) {
					// analytics
					AnalyticsTracker.getInstance().trackEvent("share_hourlie_action", "share_hourlie", "");
					
					String hourlieurl = "http://www.peopleperhour.com/hourlie/link/" + hourlieid;
					String text = "Check out " + user.getFirstName() + "'s  #freelance Job @PeoplePerHour! " + hourlieurl + " " + hourlie.getTitle();
					
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		            shareIntent.setType("text/plain");
		            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, text);
		            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		             
		            _context.startActivity(Intent.createChooser(shareIntent, "Share via"));
			}
		}
	}	
}
