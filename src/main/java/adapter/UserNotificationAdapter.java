/*
 * Lists the user's notifications, filled by reload() with one loaded UserNotification for each id
 * that UserNotification.getAll() returns. Each row gets an icon chosen from the type string, bold
 * text while the notification is unread, and an arrow with a selectable background when the
 * notification points to an entity. The first time an unread notification is drawn, a read request
 * is sent through UserNotificationManager and its id is kept in _flippedIds so the request is not
 * repeated. setScrolling switches on an animation for recycled rows.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import animation.Quickening;

import api.UserNotificationManager;

import com.evbenor.ui.R;

import java.util.ArrayList;
import java.util.List;

import model.UserNotification;

import utilities.Utilities;

public class UserNotificationAdapter extends BaseAdapter {
	
	private List<UserNotification> _notifications = new ArrayList<UserNotification>();
	/**
	 * Ids already sent as read; the list is never cleared, so it also holds across reloads.
	 */
	private List<Integer> _flippedIds = new ArrayList<Integer>();
	private Boolean _scrolling = false;
	private LayoutInflater _inflater;
	private Context _context;
	
	public UserNotificationAdapter(Context context) {
		this._context = context;
		this._inflater = LayoutInflater.from(this._context);
	}
	
	public void setScrolling(Boolean scrolling) {
		this._scrolling = scrolling;
	}
	
	/**
	 * Adds to the list already held without clearing it first and without refreshing the view, so
	 * calling it twice lists each notification twice.
	 */
	public void reload() {
		UserNotification notification = new UserNotification(this._context);
		List<Integer> ids = notification.getAll();
		for(Integer id : ids){
			notification = new UserNotification(this._context, id);
			notification.load();
			this._notifications.add(notification);
		}
	}

	@Override
	public int getCount() {
		return this._notifications.size();
	}

	@Override
	public Object getItem(int position) {
		return this._notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		UserNotification n = this._notifications.get(position);
		return n.getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserNotification n = this._notifications.get(position);
		
		Integer id = n.getId();
		String text = n.getMessage();
		String created = n.getCreationDate();
		String type = n.getType();
		Integer read = n.getRead();
		String entitytype = n.getEntityType();
		
		final ViewHolder holder;
		
		if (convertView == null) {
			convertView = this._inflater.inflate(R.layout.activity_notification_item, null);
			holder = new ViewHolder();
			holder.layout = convertView.findViewById(R.id.notificationParent);
			holder.title = (TextView)convertView.findViewById(R.id.notification);
			holder.created = (TextView)convertView.findViewById(R.id.date);
			holder.icon = (ImageView)convertView.findViewById(R.id.imageView);
			holder.arrow = (ImageView)convertView.findViewById(R.id.notificationArrow);
			convertView.setTag(holder);
		} else {
			// Only recycled rows are animated, and only while the list is scrolling.
			if (this._scrolling.equals(true)) {
				Quickening quickening = new Quickening();
				quickening.animateListViewRow(convertView);
			}
			holder = (ViewHolder)convertView.getTag();
		}
		
		// An empty entity type means there is nothing to open: the arrow is hidden and the
		// background is transparent. setBackground exists only from API 16 (Jelly Bean), so older
		// devices use setBackgroundDrawable.
		if (entitytype.equals("") == true) {
			holder.arrow.setVisibility(View.INVISIBLE);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				holder.layout.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			} else {
				holder.layout.setBackground(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			}
		} else {
			holder.arrow.setVisibility(View.VISIBLE);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {				
		        holder.layout.setBackgroundDrawable(this._context.getResources().getDrawable(R.drawable.main_list_selector));
			} else {
		        holder.layout.setBackground(this._context.getResources().getDrawable(R.drawable.main_list_selector));
			}		
		}

		
		// A read value of 0 means unread and gives bold text.
		if (read == 0) {
			holder.title.setTypeface(null, Typeface.BOLD);  
		} else {
			holder.title.setTypeface(null, Typeface.NORMAL);  
		}
		
		holder.title.setText(text);
		
		holder.created.setText(Utilities.getFormattedDate(created));		
		
		// Check order matters: "star_" is checked first, then the exact
		// "hourlie_delivery_reminder", before the broader "hourlie_" match that would also cover
		// it. For example, "hourlie_delivery_reminder" gets the reminder icon and "hourlie_new"
		// gets the hourlie icon.
		if (type.toLowerCase().contains("star_".toLowerCase())) {
			holder.icon.setImageResource(R.drawable.iconnotifications_star);
		} else if (type.equals("hourlie_delivery_reminder")){
			holder.icon.setImageResource(R.drawable.iconnotifications_reminder);
		} else if (type.toLowerCase().contains("hourlie_".toLowerCase())) {
			holder.icon.setImageResource(R.drawable.iconnotifications_hourlie);
		} else {
			holder.icon.setImageResource(R.drawable.iconnotifications_notification);
		}
		
		// mark unread notifications as read once
		if (read == 0 && this._flippedIds.contains(id) == false) {
			// The local read value stays 0, so the row stays bold until the notification is loaded
			// again.
			this._flippedIds.add(id);
			UserNotificationManager um = new UserNotificationManager(this._context);
			um.readNotification(id);
		}
		
		return convertView;
	}	

	
	public class ViewHolder {
		TextView title;
		TextView created;
		ImageView icon;
		ImageView arrow;
		View layout;
	}

}
