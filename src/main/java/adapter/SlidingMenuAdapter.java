package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import api.RequestNotification;
import api.StreamManager;
import api.UserApiManager;
import api.UserNotificationManager;

import com.applidium.shutterbug.FetchableImageView;
import com.evbenor.ui.R;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import model.User;

import notifications.StreamNotifications;
import notifications.UserNotifications;
import notifications.UserNotificationsNotifications;

import session.SessionManager;

import utilities.ObservingService;

/**
 * Side-menu adapter built from two parallel arrays, _text and _icons. getView indexes both by
 * position, so they must always have the same length and order. It observes user-view, stream
 * new-count and new-notification requests to refresh the account row and the badges.
 */
public class SlidingMenuAdapter extends BaseAdapter implements Observer {
	
	private Context _context;
	private Typeface _font;
	private int[] _text = null;
	private int[] _icons = null;
	private int _newCount;
	private LayoutInflater _inflater;
	private int _newNotificationCount;
	private Bitmap _mask;
	private SessionManager _session;

	public SlidingMenuAdapter(Context context) {
		_inflater = LayoutInflater.from(context);
		_context = context;
		_font = Typeface.createFromAsset(_context.getAssets(), "OpenSans-Regular.ttf");
		_session = new SessionManager(_context);
		_newCount = 0;
		_newNotificationCount = 0;
				
        Bitmap bm = BitmapFactory.decodeResource(_context.getResources(), R.drawable.account_circle_mask);
        // setPixels needs a mutable bitmap, hence the mutable copy of the decoded mask.
        _mask = bm.copy(bm.getConfig(), true);    
        // recolour the mask's dark gray pixels
        int[] allpixels = new int[_mask.getHeight()*_mask.getWidth()];
        _mask.getPixels(allpixels, 0, _mask.getWidth(), 0, 0, _mask.getWidth(), _mask.getHeight());
        // Only pixels exactly equal to opaque #444444 (0xFF444444) are replaced. Edge pixels with
        // any other value or alpha keep their colour.
        for(int i = 0; i < (_mask.getHeight()*_mask.getWidth()); i++){
            if(allpixels[i] == Color.parseColor("#444444")){
                allpixels[i] = Color.parseColor(_context.getResources().getString(R.color.d_light_gray));
            }
        }
        _mask.setPixels(allpixels, 0, _mask.getWidth(), 0, 0, _mask.getWidth(), _mask.getHeight());

        // Registered here so that a user fetch started from the account row in getView can trigger
        // a redraw.
        _registerObservers();
	}
	
	/**
	 * Must run before the adapter is shown, because _text and _icons start as null. When logged
	 * in, each observer is added before its request is sent, so a reply can't arrive unobserved.
	 * When logged out, both counts are reset so no old badge is drawn.
	 */
	public void setSelectedServices() {
		if ((_session.isLoggedIn()) == true) {
			ObservingService.getInstance().addObserver(StreamNotifications.streamNewCountCompleteNotification, this);
			StreamManager streamManager = new StreamManager(_context);
			streamManager.getNewCount();
			
			ObservingService.getInstance().addObserver(UserNotificationsNotifications.userNewNotificationsCompleteNotification, this);
			UserNotificationManager notificationManager = new UserNotificationManager(_context);
			notificationManager.getNew();
		} else {
			_newCount = 0;
			_newNotificationCount = 0;
		}

		if ((_session.isLoggedIn()) == true) {
			// Order matters: getView treats position 0 as the account row, badges position 1 with
			// _newCount and position 2 with _newNotificationCount.
			_text = new int[] {
				R.string.my_account_menu_item,
				R.string.inbox_menu_item,
				R.string.notifications_menu_item,
				R.string.empty_menu_item,
				R.string.hourlies_on_side,
				R.string.search_menu_item,
				R.string.post_job_menu_item,
				R.string.empty_menu_item,
				R.string.jobs_on_side,
				R.string.search_jobs_menu_item,
				R.string.post_hourlie_menu_item,
				R.string.empty_menu_item,
				R.string.how_it_works_menu_item,
				R.string.rate_our_app
				};
		
			// Holds one icon per text entry. For header rows (empty_menu_item) the icon only picks
			// the header label: hourlie_icon2 gives buy, job_icon gives sell, -1 gives blank. -1
			// never reaches getDrawable, because header rows skip the icon step.
			_icons = new int[] {
					R.drawable.profile_icon,
					R.drawable.inbox_side_icon,
					R.drawable.side_icon_notification,
					R.drawable.hourlie_icon2,
					R.drawable.hourlie_icon2,
					R.drawable.search_icon,
					R.drawable.post_job_icon,
					R.drawable.job_icon,
					R.drawable.job_icon,
					R.drawable.search_icon,
					R.drawable.post_job_icon,
					-1,
					R.drawable.how_works_icon,
					R.drawable.rate_icon_white
				};
		} else {
			// Without login, positions 1 and 2 are never badged, and position 0 stays a normal
			// row, since the account row needs a session.
			_text = new int[] {
					R.string.login_signup_menu_item,
					R.string.empty_menu_item,
					R.string.hourlies_on_side,
					R.string.search_menu_item,
					R.string.post_job_menu_item,
					R.string.empty_menu_item,
					R.string.jobs_on_side,
					R.string.search_jobs_menu_item,
					R.string.post_hourlie_menu_item,
					R.string.empty_menu_item,
					R.string.how_it_works_menu_item,
					R.string.rate_our_app
					};
			
					
			_icons = new int[] {
					R.drawable.profile_icon,
					R.drawable.hourlie_icon2,
					R.drawable.hourlie_icon2,
					R.drawable.search_icon,
					R.drawable.post_job_icon,
					R.drawable.job_icon,
					R.drawable.job_icon,
					R.drawable.search_icon,
					R.drawable.post_job_icon,
					-1,
					R.drawable.how_works_icon,
					R.drawable.rate_icon_white
			};
		}
	}
	
   /**
	* Gets the number of data representations
	*/
   @Override
	public int getCount() throws IndexOutOfBoundsException {
		// Requires setSelectedServices to have run; _text is null before that.
		return _text.length;
	}

   /**
	* Gets the data representation object (in this case a string resource id)
	*/
   @Override
	public Object getItem(int position) {
		// The item is the string resource id, boxed as an Integer.
		return _text[position];
	}

   /**
    * Gets the id of the item at a given position
    */
   @Override
   public long getItemId(int position) throws IndexOutOfBoundsException {
       // guard against moving out of range
       if (position >= getCount() || position < 0) {
           throw new IndexOutOfBoundsException();
       }
       return (long)position;
	}

   /**
	* Gets the view component for a given position
	*/
   @SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowview = convertView;
		ViewHolder viewHolder;
		if (rowview == null) {
			rowview = _inflater.inflate(R.layout.sliding_menu_row, null);
			viewHolder = new ViewHolder();
			viewHolder.iconView = (FetchableImageView)rowview.findViewById(R.id.slidingIconImageView);
			viewHolder.textView = (TextView)rowview.findViewById(R.id.slidingIconTextView);
			viewHolder.newView = (TextView)rowview.findViewById(R.id.newTextView);
			viewHolder.parentView = rowview.findViewById(R.id.side_row_parent);
			viewHolder.emptyView = rowview.findViewById(R.id.side_row_empty);
			viewHolder.headerTextView = (TextView)rowview.findViewById(R.id.sideHeaderTextView);
			viewHolder.accountView = rowview.findViewById(R.id.side_row_account);
			viewHolder.accountTextView = (TextView)rowview.findViewById(R.id.sideAccountTextView);
			viewHolder.titleTextView = (TextView)rowview.findViewById(R.id.sideTitleTextView);
			viewHolder.accountImageView = (FetchableImageView)rowview.findViewById(R.id.slidingAccountIconImageView);
			viewHolder.maskView = (ImageView)rowview.findViewById(R.id.maskImageView);
			
			rowview.setTag(viewHolder);
		}
		viewHolder = (ViewHolder) rowview.getTag();
		// Recycled rows may still show an earlier row's badge, so it is hidden first and re-shown
		// only where a count applies.
		viewHolder.newView.setVisibility(View.INVISIBLE);
		
		if (_text[position] != R.string.empty_menu_item) {
			viewHolder.parentView.setVisibility(View.VISIBLE);
			viewHolder.emptyView.setVisibility(View.GONE);
			viewHolder.accountView.setVisibility(View.GONE);
			viewHolder.iconView.setImageDrawable(_context.getResources().getDrawable(_icons[position]));
			viewHolder.textView.setText(_text[position]);
			viewHolder.textView.setTypeface(_font);
			viewHolder.parentView.setBackgroundColor(_context.getResources().getColor(R.color.black));

			
			if (_session.isLoggedIn() == true && position == 1) {
				if (_newCount > 0) {
					viewHolder.newView.setText(Integer.valueOf(_newCount).toString());
					viewHolder.newView.setVisibility(View.VISIBLE);
				}
			} else if (_session.isLoggedIn() == true && position == 2) {
				if (_newNotificationCount > 0) {
					viewHolder.newView.setText(Integer.valueOf(_newNotificationCount).toString());
					viewHolder.newView.setVisibility(View.VISIBLE);
				}
			}
			
			
			try {
				if (position == 0 && _session.isLoggedIn() == true) {
					viewHolder.parentView.setVisibility(View.GONE);
					viewHolder.accountView.setVisibility(View.VISIBLE);
					
					viewHolder.maskView.setImageBitmap(_mask);

					
					HashMap<String,String> details = _session.getUserDetails();					
					
					// A missing or non-numeric "userId" throws here. The catch below logs it and
					// leaves the account row unfilled.
					Integer uid = Integer.valueOf(details.get("userId"));
					User user = new User(_context, uid);
					user.load();
					
					// No stored user yet: fetch it. userViewCompleteNotification then calls
					// notifyDataSetChanged, which rebinds this row with the loaded data.
					if (user.isClear()) {
						UserApiManager um = new UserApiManager(_context);
						um.getUser(uid);
					} else {
						String imagePath = user.getPhoto();
						viewHolder.accountImageView.setImage(imagePath, _context.getResources().getDrawable(R.drawable.default_contact));
						// Shows e.g. "Jane D.". An empty last name throws in substring and is
						// caught below.
						viewHolder.accountTextView.setText(user.getFirstName()+" "+user.getLastName().substring(0, 1)+".");
						viewHolder.titleTextView.setText(user.getTitle());
						viewHolder.accountTextView.setTypeface(_font);
						viewHolder.titleTextView.setTypeface(_font);
						
						// Once the account row is filled, further user-view notifications are not
						// needed.
						_removeObservers();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			viewHolder.headerTextView.setTypeface(_font);
			viewHolder.parentView.setVisibility(View.GONE);
			viewHolder.emptyView.setVisibility(View.VISIBLE);
			viewHolder.accountView.setVisibility(View.GONE);
			
			// For header rows the icon chooses the section label.
			if (_icons[position] == R.drawable.hourlie_icon2) {
				viewHolder.headerTextView.setText(R.string.buy_services_menu_item);
			} else if (_icons[position] == R.drawable.job_icon) {
				viewHolder.headerTextView.setText(R.string.sell_services_menu_item);
			} else {
				viewHolder.headerTextView.setText(R.string.empty);
			}
			
		}

		// setBackground exists only from API 16 (JELLY_BEAN). Older versions use
		// setBackgroundDrawable, and @SuppressLint("NewApi") on getView covers this branch.
		if (_text[position] == R.string.empty_menu_item) {
			// empty item
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				viewHolder.emptyView.setBackgroundDrawable(new ColorDrawable(Color.parseColor(_context.getResources().getString(R.color.ddd_gray))));
			} else {
				viewHolder.emptyView.setBackground(new ColorDrawable(Color.parseColor(_context.getResources().getString(R.color.ddd_gray))));
			}
			
		} else {
			// item from the menu
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {				
		        viewHolder.parentView.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.main_list_selector_black));
		        viewHolder.accountView.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.main_list_selector_grey));
			} else {
		        viewHolder.parentView.setBackground(_context.getResources().getDrawable(R.drawable.main_list_selector_black));
		        viewHolder.accountView.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.main_list_selector_grey));
			}		
		
		}
		
		return rowview;
	}
	
    private void _registerObservers() {
    	ObservingService.getInstance().addObserver(UserNotifications.userViewCompleteNotification, this);
    	ObservingService.getInstance().addObserver(UserNotifications.userViewFailedNotification, this);
    }
    
    private void _removeObservers() {
    	ObservingService.getInstance().removeObserver(UserNotifications.userViewCompleteNotification, this);
    	ObservingService.getInstance().removeObserver(UserNotifications.userViewFailedNotification, this);
    }

	@Override
	public void update(Observable observable, Object data) {
		RequestNotification requestnotification = (RequestNotification)data;
        
        // Redraws only when the fetched user is the logged-in one. The user-view observers are
        // removed either way.
        if (requestnotification.getRequestName().equals(UserNotifications.userViewCompleteNotification)) {
        	HashMap<String, Object> values = requestnotification.getValues();
        	Integer userid = (Integer)values.get("userId");
        	if (_session.isLoggedIn() == true) {
        		HashMap<String,String> details = _session.getUserDetails();
        		Integer uid = Integer.valueOf(details.get("userId"));
        		if (userid.equals(uid) == true) {
        			notifyDataSetChanged();
        		}
        	}
        	
			this._removeObservers();
		} else if (requestnotification.getRequestName().equals(StreamNotifications.streamNewCountCompleteNotification)) {
        	HashMap<String,Object> values = requestnotification.getValues();
        	// Each "newCount" reply is unboxed from Integer; a missing value throws. The observer
        	// is removed so each setSelectedServices call takes one reply.
        	_newCount = (Integer)values.get("newCount");
        	ObservingService.getInstance().removeObserver(StreamNotifications.streamNewCountCompleteNotification, this);
			notifyDataSetChanged();
		} else if (requestnotification.getRequestName().equals(UserNotificationsNotifications.userNewNotificationsCompleteNotification)) {
        	HashMap<String,Object> values = requestnotification.getValues();
        	_newNotificationCount = (Integer)values.get("newCount");
			ObservingService.getInstance().removeObserver(UserNotificationsNotifications.userNewNotificationsCompleteNotification, this);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Caches child views so findViewById runs only when a row is inflated.
	 */
	private static class ViewHolder {
		TextView textView;
		FetchableImageView iconView;
		TextView newView;
		View parentView;
		View emptyView;
		TextView headerTextView;
		View accountView;
		FetchableImageView accountImageView;
		TextView accountTextView;
		TextView titleTextView;
		ImageView maskView;
	}
}
