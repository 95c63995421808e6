/*
 * Shows reviews, each followed by its replies, and fills each row with the reviewing user's name,
 * title, flag and photo. _addReviewsAndReplies builds the flat list from review ids, as user
 * reviews or as Hourlie feedback, picked by the constructor flag. getView loads the review or
 * reply, its parent review and the user on every draw. A user not yet loaded is fetched once
 * through UserApiManager and tracked in _managedUserIds; once registerObservers has run, a
 * userViewCompleteNotification makes update redraw the list so that rows can show the fetched
 * user.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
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

import model.HourliFeedbackReply;
import model.HourlieFeedback;
import model.User;
import model.UserReview;
import model.UserReviewReply;

import notifications.UserNotifications;

import utilities.ObservingService;
import utilities.Utilities;

public class ReviewListAdapter extends BaseAdapter implements Observer {
	
	/**
	 * Holds views for both row kinds; the fields ending in 2 belong to the reply section, and
	 * getView only fills the fields that match the item's type.
	 */
	public class ViewHolder {
	    TextView name,created,comment,review,occupation;
	    TextView name2,created2,comment2,review2;
	    ImageView img,flag;
	    FetchableImageView image,image2;
	    RatingBar rateBar;
	    RelativeLayout replyLayout;
	    View feedbackLayout;
	}
	
	private Context _context;
	/**
	 * User ids whose fetch has been started but which have not yet been seen loaded; this stops
	 * every redraw of the same row from sending another request.
	 */
	private ArrayList<Integer> _managedUserIds;
	/**
	 * Mixed list of reviews and replies: each review is followed at once by its replies, in the
	 * order the ids were given.
	 */
	private ArrayList<Object> _objects;
	private LayoutInflater _inflater;
	/**
	 * Shown as the author of every reply row; stays empty unless setFreelancerName is called.
	 */
	private String _freelancerName = "";
	/**
	 * True makes _addReviewsAndReplies build UserReview and UserReviewReply items; false, the
	 * one-argument default, builds HourlieFeedback and HourliFeedbackReply items.
	 */
	private Boolean _forUsers;

	public ReviewListAdapter (Context context) {
		this._context = context;
		this._managedUserIds = new ArrayList<Integer>();
		this._objects = new ArrayList<Object>();
		_inflater = LayoutInflater.from(_context);
		_forUsers = false;
	}
	
	public ReviewListAdapter (Context context, Boolean forUsers) {
		this._context = context;
		this._managedUserIds = new ArrayList<Integer>();
		this._objects = new ArrayList<Object>();
		_inflater = LayoutInflater.from(_context);
		_forUsers = forUsers;
	}
	
	/**
	 * Appends to the list already held and does not clear it, so ids passed twice can show twice.
	 */
	public void addReviewIds (ArrayList<Integer> ids) {
		this._addReviewsAndReplies(ids);
	}
	
	public void setFreelancerName (String freelancerName) {
		this._freelancerName = freelancerName;
	}

	@Override
	public int getCount() {
		return this._objects.size();
	}

	@Override
	public Object getItem(int position) {
		if (position >= this.getCount() || position < 0) {
			throw new IndexOutOfBoundsException ();
		}
		return this._objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids can't tell rows apart.
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
	    return 1;
	}

	
	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Unlike getItem there is no bounds check here; a bad position throws from the list
		// itself.
		Object obj = this._objects.get(position);
		
		ViewHolder holder = null;
		View rowview = null;
		
		// Rows are always inflated: their layout depends on the item type, but only one view type is declared
		if(true)
        {
           rowview = _inflater.inflate(R.layout.review_list_item, null);
	        holder = new ViewHolder();
	    	// Reply rows bind both the parent review's views and the reply's "2" views; review
	    	// rows instead hide replyLayout and imageView1, so replyLayout stays null for reply
	    	// rows.
	    	if (obj instanceof HourliFeedbackReply || obj instanceof UserReviewReply) {
	    		holder.name = (TextView) rowview.findViewById(R.id.name);
	    		holder.created = (TextView) rowview.findViewById(R.id.date);
	    		holder.comment = (TextView) rowview.findViewById(R.id.review);
	    		holder.image = (FetchableImageView) rowview.findViewById(R.id.userPhoto);
	    		holder.rateBar = (RatingBar) rowview.findViewById(R.id.ratingBar);
	    		holder.flag = (ImageView) rowview.findViewById(R.id.flag);
	    		holder.occupation = (TextView) rowview.findViewById(R.id.occupation);
	    		
	    		holder.name2 = (TextView) rowview.findViewById(R.id.name2);
	    		holder.created2 = (TextView) rowview.findViewById(R.id.date2);
	    		holder.comment2 = (TextView) rowview.findViewById(R.id.review2);
	    		holder.image2 = (FetchableImageView) rowview.findViewById(R.id.userPhoto2);
	    		holder.feedbackLayout = rowview.findViewById(R.id.FeedbackLayout);
	    	}
	    	
	    	else if (obj instanceof HourlieFeedback || obj instanceof UserReview) {
	    		holder.name = (TextView) rowview.findViewById(R.id.name);
	    		holder.created = (TextView) rowview.findViewById(R.id.date);
	    		holder.comment = (TextView) rowview.findViewById(R.id.review);
	    		holder.image = (FetchableImageView) rowview.findViewById(R.id.userPhoto);
	    		holder.rateBar = (RatingBar) rowview.findViewById(R.id.ratingBar);
	    		holder.replyLayout = (RelativeLayout) rowview.findViewById(R.id.replyLayout);
	    		holder.replyLayout.setVisibility(View.GONE);
	    		holder.flag = (ImageView) rowview.findViewById(R.id.flag);
	    		holder.occupation = (TextView) rowview.findViewById(R.id.occupation);
	    		holder.img = (ImageView) rowview.findViewById(R.id.imageView1);
	    		holder.img.setVisibility(View.GONE);
	    	}
	    	
	    	rowview.setTag(holder);
        }
		
		holder = (ViewHolder) rowview.getTag();
	
		// Stays 0 if the item matches none of the four types, which sends it down the not-loaded
		// branch below.
		Integer userid = 0;
		
		if (obj instanceof HourlieFeedback){
			
			HourlieFeedback feedback = (HourlieFeedback) this._objects.get(position);
			// Loads again on every draw, so edits stored since the list was built show up.
			feedback.load();
			
			userid = feedback.getReviewUserId();
			
			holder.comment.setText(feedback.getReviewComment());
			holder.created.setText(Utilities.getFormattedDate(feedback.getReviewCreatedAt()));
			float ratingStarts = feedback.getReviewRating();
			holder.rateBar.setRating(ratingStarts);
		}
		
		else if (obj instanceof UserReview){
			
			UserReview review = (UserReview) this._objects.get(position);
			review.load();
			
			userid = review.getReviewUserId();
			
			holder.comment.setText(review.getReviewComment());
			holder.created.setText(Utilities.getFormattedDate(review.getReviewCreatedAt()));
			float ratingStarts = review.getReviewRating();
			holder.rateBar.setRating(ratingStarts);
		}
		
		else if (obj instanceof HourliFeedbackReply){
			HourliFeedbackReply feedbackReply = (HourliFeedbackReply) this._objects.get(position);
			feedbackReply.load();
			
			//Reply data
			holder.name2.setText(_freelancerName);
			holder.comment2.setText(feedbackReply.getComment());
			holder.created2.setText(Utilities.getFormattedDate(feedbackReply.getCreatedAt()));
			
			//Parent Review
			HourlieFeedback parentReview = new HourlieFeedback(_context, feedbackReply.getReviewParentId());
			parentReview.load();
			
			userid = parentReview.getReviewUserId();
			
			holder.comment.setText(parentReview.getReviewComment());
			holder.created.setText(Utilities.getFormattedDate(parentReview.getReviewCreatedAt()));
			float ratingStarts = parentReview.getReviewRating();
			holder.rateBar.setRating(ratingStarts);
			
			// Only Hourlie replies hide this layout; UserReviewReply rows keep it as inflated.
			holder.feedbackLayout.setVisibility(View.GONE);
		}
		
		else if (obj instanceof UserReviewReply){
			
			UserReviewReply userReply = (UserReviewReply) this._objects.get(position);
			userReply.load();
			
			//Reply data
			holder.name2.setText(_freelancerName);
			holder.comment2.setText(userReply.getComment());
			holder.created2.setText(Utilities.getFormattedDate(userReply.getCreatedAt()));
						
			//Parent Review
			UserReview parentReview = new UserReview(_context, userReply.getReviewParentId());
			parentReview.load();
			
			userid = parentReview.getReviewUserId();
			
			holder.comment.setText(parentReview.getReviewComment());
			holder.created.setText(Utilities.getFormattedDate(parentReview.getReviewCreatedAt()));
			float ratingStarts = parentReview.getReviewRating();
			holder.rateBar.setRating(ratingStarts);
		}
		
		User user = new User(this._context, userid);
		user.load();

		// A user counts as ready only when the id is non-zero and isClear is false after load.
		if(userid != 0 && user != null && !user.isClear()) {
			holder.name.setText(user.getFirstName());
			holder.occupation.setText(user.getTitle());
			
			InputStream ims = null;
			try {
				// The flag asset comes from the lower-cased country code, so "GB" opens
				// flags/gb.png; if opening fails, ims stays null and decodeStream returns null,
				// which clears the flag.
				ims = _context.getResources().getAssets().open("flags/"+user.getCountryCode().toLowerCase()+".png");
			} catch (IOException ex) {}
			
			holder.flag.setImageBitmap(BitmapFactory.decodeStream(ims));
			if (ims != null) {
				try {
					ims.close();
				} catch (IOException ex) {}
			}
			
			holder.image.setImage(user.getPhoto(), this._context.getResources().getDrawable(R.drawable.default_contact));
			// userid is an Integer, so this calls remove(Object) and drops the id by value, not by
			// index.
			this._managedUserIds.remove(userid);
			
		} else {
			// Starts a fetch only the first time an id is seen; the completion notification then
			// redraws the row, and the branch above clears the id.
			if (this._managedUserIds.contains(userid) == false) {
				UserApiManager um = new UserApiManager (this._context);
				um.getUser(userid);
				this._managedUserIds.add(userid);
			}
			
			// Placeholders stay until the user arrives and the list is redrawn.
			holder.name.setText("-");
			holder.occupation.setText("-");
		}
		
		return rowview;
	}
	
	/**
	 * For ids [5, 9] the list gains review 5, the replies of 5, review 9, then the replies of 9;
	 * replies come from getAll on a reply built with the review id.
	 */
	protected void _addReviewsAndReplies (ArrayList<Integer> reviewIds) {
		
		//User Reviews
		if (_forUsers.equals(true)){
			for(int i=0; i<reviewIds.size(); i++) {
				UserReview review = new UserReview(this._context, reviewIds.get(i));
				review.load();
				this._objects.add(review);
				Integer revId = reviewIds.get(i);
				UserReviewReply userReply = new UserReviewReply(this._context, revId);
				ArrayList<UserReviewReply> replies = userReply.getAll();
				for (int j=0; j<replies.size(); j++)
					this._objects.add(replies.get(j));
			}
		}
		
		//Hourlie Reviews
		else{
			for(int i=0; i<reviewIds.size(); i++) {
				HourlieFeedback feedback = new HourlieFeedback(this._context, reviewIds.get(i));
				feedback.load();
				// Only the Hourlie branch skips a feedback already held, as judged by contains and
				// thus equals; the user branch always adds.
				if (this._objects.contains(feedback) == false) {
					this._objects.add(feedback);
					Integer revId = reviewIds.get(i);
					HourliFeedbackReply hourliReply = new HourliFeedbackReply(this._context, revId);
					ArrayList<HourliFeedbackReply> replies = hourliReply.getAll();
					for (int j=0; j<replies.size(); j++)
						this._objects.add(replies.get(j));
				}
			}
		}
	}
	
	/**
	 * Must be matched by removeObservers; until then the service keeps a reference to this
	 * adapter.
	 */
	public void registerObservers () {
		ObservingService.getInstance().addObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userViewFailedNotification, this);
	}
	
	public void removeObservers () {
		ObservingService.getInstance().removeObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userViewFailedNotification, this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Both registered notifications arrive here, but only completion triggers a redraw; a
		// failed fetch leaves the "-" placeholders.
		RequestNotification request = (RequestNotification) data;
		
		if (request.getRequestName().equals(UserNotifications.userViewCompleteNotification)) {
			// Casts the "userId" value to Integer; another type would throw ClassCastException
			// here.
			Log.d("userid", ((Integer) request.getValues().get("userId")).toString());
			
			// Redraws every row, and getView then reloads each user from storage.
			this.notifyDataSetChanged();
		}
	}
}
