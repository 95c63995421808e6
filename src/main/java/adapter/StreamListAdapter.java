/*
 * Shows conversation streams as list rows, each a Stream built from an id and filled by its
 * load(), along with the other participant's name, photo and country flag. When getView finds no
 * user data for a participant, it sends one UserApiManager request, shows placeholders and records
 * the id in _managedUserIds. After registerObservers, a user-view-complete notification makes
 * update() call notifyDataSetChanged, so rows are drawn again with the user data now present. The
 * list changes (addStreamIds, removeStreamId, clear) do not refresh the view themselves.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import api.RequestNotification;
import api.UserApiManager;

import com.applidium.shutterbug.FetchableImageView;
import com.evbenor.ui.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import model.Stream;
import model.User;

import notifications.UserNotifications;

import utilities.ObservingService;
import utilities.Utilities;

@SuppressLint("DefaultLocale")
public class StreamListAdapter extends BaseAdapter implements Observer {
	
	private LayoutInflater _inflater;
	private ArrayList<Stream> _objects = null;
	/**
	 * Participant ids whose user request has been sent but whose user data has not yet been shown;
	 * it keeps getView from sending a new request each time the row is redrawn.
	 */
	private ArrayList<Integer> _managedUserIds = null;
	private Context _context;
	/**
	 * Position of the highlighted row, or null when no row is highlighted.
	 */
	private Integer _actionIndex = null;
	/**
	 * While true, getView sends no user requests, so scrolling or animating past rows does not
	 * start network calls.
	 */
	private Boolean _viewAnimates;
	
	public StreamListAdapter(Context context) {
		this._context = context;
		this._managedUserIds = new ArrayList<Integer>();
		this._objects = new ArrayList<Stream>();
		this._inflater = LayoutInflater.from(this._context);
		this._viewAnimates = false;
	}
	
	public void setActionIndex(Integer index) {
		this._actionIndex = index;
	}
	
	public void addStreamIds(ArrayList<Integer> list) {
		this._addStreams(list);
	}
	 
	/**
	 * Removes only the first stream with this id. The break is needed because removing inside a
	 * for-each and then going on would throw ConcurrentModificationException.
	 */
	public synchronized void removeStreamId(Integer id) {
		for (Stream s : this._objects) {
			if (s.getId().equals(id)) {
				this._objects.remove(s);
				break;
			}
		}
	}
	
	public void viewAnimates(Boolean state) {
		this._viewAnimates = state;
	}
	
	/**
	 * Replaces both lists with new empty ones and resets the animation flag; the caller must
	 * refresh the view.
	 */
	public void clear() {
		this._managedUserIds = new ArrayList<Integer>();
		this._objects = new ArrayList<Stream>();
		this._viewAnimates = false;
	}
	
	/**
	 * Calls load() again on each stream in place, so every row gets current data, then refreshes
	 * the list.
	 */
	public void reload() {
		int count = this._objects.size();
		
		for(int i=0; i<count; i++){
			Stream s = this._objects.get(i);
			s.load();
			this._objects.set(i, s);
		}
		
		this.notifyDataSetChanged();
	}
	
	public Integer getId(int position) {
		Stream s = this._objects.get(position);
		return s.getId();
	}	
	
	public Stream getStream(int position) {
		return this._objects.get(position);
	}
	
	@Override
	public int getCount() {
		int count; 
			
		count = this._objects.size();
		
		return count;
	}
	
	@Override
	public Object getItem(int position) {
		// Any position outside 0..count-1 throws here; getStream and getId leave the bounds check
		// to ArrayList.
		if (position >= this.getCount() || position < 0) {
			throw new IndexOutOfBoundsException();
		}
		return this._objects.get((int)position);
	}
	
	@Override
	public long getItemId(int id) {
        // The item id is the position itself, not the stream id; use getId(position) for the
        // stream's id.
        return (long)id;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowview = convertView;
		// A layout is inflated only when no recycled view is passed in; its child views are found
		// once and kept in a ViewHolder stored as the row's tag.
		if (rowview == null) {
			rowview = this._inflater.inflate(R.layout.fragment_inbox_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.flag = (ImageView)rowview.findViewById(R.id.imageView3);
			viewHolder.userName = (TextView)rowview.findViewById(R.id.serviceTextView);
			viewHolder.title = (TextView)rowview.findViewById(R.id.textView3);
			viewHolder.description = (TextView)rowview.findViewById(R.id.textView4);
			viewHolder.createdDate = (TextView)rowview.findViewById(R.id.textView2); 
			viewHolder.userPhoto = (FetchableImageView)rowview.findViewById(R.id.imageView1);
			rowview.setTag(viewHolder);
		}
		
		ViewHolder holder = (ViewHolder)rowview.getTag();
		
		Stream s = this._objects.get(position);
		holder.title.setText("#"+s.getId()+" "+s.getTitle());
		holder.description.setText(s.getLastMessage());
		
		
		// A read time that is empty or the literal text "null" counts as not read: the message is
		// orange and the creation date is shown. Otherwise the message is black and the read date
		// is shown.
		if (s.getReadAt().equals("") || s.getReadAt().equals("null")) {
			holder.description.setTextColor(this._context.getResources().getColor(R.color.orange));
			holder.createdDate.setText(Utilities.getFormattedDate(s.getCreatedAt()));
		} else {
			holder.description.setTextColor(this._context.getResources().getColor(R.color.black));
			holder.createdDate.setText(Utilities.getFormattedDate(s.getReadAt()));
		}
		
		User user = new User(this._context, s.getParticipantId());
		user.load();
		
		// isClear() true means load() found no data for this participant, so placeholders are
		// shown until a user notification refreshes the list.
		if (user == null || user.isClear() == true) {
		
			// request each missing user only once, and not while the list animates
			if (this._managedUserIds.contains(s.getParticipantId()) == false && this._viewAnimates == false) {
				UserApiManager um = new UserApiManager(this._context);
				um.getUser(s.getParticipantId());
				
				this._managedUserIds.add(s.getParticipantId());			
			}
		
			
			holder.userName.setText("-");
			holder.flag.setVisibility(View.INVISIBLE);
			holder.userPhoto.setImageDrawable(this._context.getResources().getDrawable(R.drawable.default_contact));
			
		} else {
			String lastName = user.getLastName();
			// Shows the first name plus the last initial, so "Ann" and "Lee" give "Ann L."; an
			// empty last name gives just "Ann".
			holder.userName.setText(user.getFirstName()+(lastName.length() > 0 ? " "+lastName.substring(0, 1)+"." : ""));
			holder.userPhoto.setImage(user.getPhoto(), this._context.getResources().getDrawable(R.drawable.default_contact));
			
			// The country code is lowercased to find the asset, so "GB" gives flags/gb.png. If the
			// asset cannot be opened, the exception is ignored and inputStream stays null.
			final String filePath = user.getCountryCode().toLowerCase() + ".png";
			InputStream inputStream = null;
 		    
 			try {
 		        inputStream = _context.getResources().getAssets().open("flags/"+filePath);
 			} catch (IOException e) {
 		    	
 			} 
 			
 			holder.flag.setVisibility(View.VISIBLE);
 			Bitmap bmp = BitmapFactory.decodeStream(inputStream);
 			if (inputStream != null) {
 				try {
 					inputStream.close();
 				} catch (IOException e) {
 				}
 			}
 			holder.flag.setImageBitmap(bmp);
			
			// Drops the participant from the pending set once its user data has been drawn.
			this._managedUserIds.remove(s.getParticipantId());
		}
		
		// The action row gets a semi-transparent orange (alpha 100 of 255). Other rows are reset
		// to color 0, because a recycled view may still carry an earlier highlight.
		if (this._actionIndex != null && this._actionIndex.equals(position) == true) {
			rowview.setBackgroundColor(Color.argb(100, 255, 128, 0));
		} else {
			if (rowview.getBackground() != null && rowview.getBackground().equals(0) == false) {
				rowview.setBackgroundColor(0);
			}
		}
		
		
		return rowview;
	}
	
	/**
	 * Builds and loads one Stream for each id, in list order, and adds it to the end of the list;
	 * it does not refresh the view.
	 */
	protected void _addStreams(ArrayList<Integer> list) {
		for (int i=0; i<list.size(); i++) {
			Stream s = new Stream(this._context, list.get(i));
			s.load();
			this._objects.add(s);
		}
	}
    
    /**
     * Subscribes to both the complete and the failed user-view notifications; removeObservers
     * undoes exactly these two.
     */
    public void registerObservers() {
    	ObservingService.getInstance().addObserver(UserNotifications.userViewCompleteNotification, this);
    	ObservingService.getInstance().addObserver(UserNotifications.userViewFailedNotification, this);
    }
    
    public void removeObservers() {
    	ObservingService.getInstance().removeObserver(UserNotifications.userViewCompleteNotification, this);
    	ObservingService.getInstance().removeObserver(UserNotifications.userViewFailedNotification, this);
    }

	/**
	 * Only the complete notification refreshes the list; a failed notification changes nothing, so
	 * the participant stays in _managedUserIds.
	 */
	@Override
	public void update(Observable observable, Object data) {
		RequestNotification requestnotification = (RequestNotification)data;
        
        if (requestnotification.getRequestName().equals(UserNotifications.userViewCompleteNotification)) {
        	this.notifyDataSetChanged();
		}
	}
	
	private class ViewHolder {
		TextView title;
		TextView description;
		TextView userName;
		TextView createdDate;
		FetchableImageView userPhoto;
		ImageView flag;
	}

}
