/*
 * Backs a ListView of jobs given by id. addJobIds stores the ids and loads one Job per id into a
 * parallel list, and getView draws each row from the Job at the same position. A row shows the
 * poster's name, photo and flag, the urgency, the price in the session currency and the creation
 * date, plus a colored status label when setForMyJobs(true) is set. When a poster is not loaded,
 * getView asks UserApiManager for it and notes the id in _managedUserIds. After registerObservers,
 * update reloads the jobs on a job notification and redraws the list on every notification;
 * removeObservers drops the same four registrations.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import animation.Quickening;

import api.JobManager;
import api.RequestNotification;
import api.UserApiManager;

import com.applidium.shutterbug.FetchableImageView;
import com.evbenor.ui.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import model.Job;
import model.User;

import notifications.JobNotifications;
import notifications.UserNotifications;

import session.SessionManager;

import utilities.ObservingService;
import utilities.Utilities;

public class JobListAdapter extends BaseAdapter implements Observer {

	private Context _context;
	private LayoutInflater _inflater;
	/**
	 * _jobIds and _jobs are kept parallel. getCount reads _jobIds, while getView indexes _jobs.
	 * They keep the same length and order because addJobIds appends to both and _reloadJobs
	 * rebuilds _jobs from _jobIds.
	 */
	private ArrayList<Integer> _jobIds;
	private ArrayList<Job> _jobs;
	/**
	 * Holds the ids of posters whose fetch has been requested. While this list is non-empty,
	 * recycled rows are not animated, and getView removes an id once that poster shows up loaded.
	 */
	private ArrayList<Integer> _managedUserIds;
	
	private Quickening _quickening;
	
	private String _currency;
	
	/**
	 * When true, recycled rows animate and getView starts no new user fetches.
	 */
	private Boolean _viewAnimates;
	private boolean _areMyJobs;
	
	public JobListAdapter(Context context) {
		super();
		
		_context = context;
		_jobIds = new ArrayList<Integer>();
		_jobs = new ArrayList<Job>();
		_managedUserIds = new ArrayList<Integer>();
		_inflater = LayoutInflater.from(_context);
		
		_viewAnimates = false;
		_areMyJobs = false;
		
		_quickening = new Quickening();
		
		// get session
		SessionManager session = new SessionManager(_context);
		// The currency is read only here. It is used for both the symbol and the price conversion
		// in every row.
		_currency = session.getCurrency();
	}
	
	public void addJobIds(ArrayList<Integer> ids) {
		
		_jobIds.addAll(ids);
		
		// Only the new ids are loaded, and they are appended, so _jobs keeps the order of _jobIds.
		_loadIncomingJobs(ids);
		
	}
	
	public void viewAnimates(Boolean state) {
		_viewAnimates = state;
	}
	
	public boolean areMyJobs() {
		return _areMyJobs;
	}
	
	public void setForMyJobs(boolean areMyJobs) {
		_areMyJobs = areMyJobs;
	}
	
	@Override
	public int getCount() throws IndexOutOfBoundsException{

		// Because the count comes from _jobIds, getView expects a Job in _jobs at every position
		// below it.
		return _jobIds.size();
	}

	@Override
	public Object getItem(int position) throws IndexOutOfBoundsException {

		if (position >= getCount() || position < 0) {
			throw new IndexOutOfBoundsException();
		}
		
		return _jobIds.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Every row reports the same id, 0.
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
	
		// There is a single row layout, so every recycled convertView was inflated here and
		// carries a ViewHolder tag.
		return 1;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowview = convertView;
		if (rowview == null) {
			rowview = _inflater.inflate(R.layout.job_list_item, null);
			
			// configure view holder for rowview
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.urgentLabel			= (TextView)rowview.findViewById(R.id.jobUrgentTextView);
			viewHolder.titleLabel 			= (TextView)rowview.findViewById(R.id.titleTextView);
			viewHolder.currencyLabel 		= (TextView)rowview.findViewById(R.id.jobCurrencyTextView);
			viewHolder.priceLabel 			= (TextView)rowview.findViewById(R.id.jobPriceTextView);
			viewHolder.userImageView 		= (FetchableImageView)rowview.findViewById(R.id.jobPosterImageView);
			viewHolder.userName 			= (TextView)rowview.findViewById(R.id.jobPosterNameTextView);
			viewHolder.userFlag				= (ImageView)rowview.findViewById(R.id.jobFlagImageView);
			viewHolder.jobDate 				= (TextView)rowview.findViewById(R.id.jobDateTextView);
			viewHolder.jobStatus			= (TextView)rowview.findViewById(R.id.jobStatusTextView);
			
			// store the holder with the view
			rowview.setTag(viewHolder);
			
		} else if(_viewAnimates && _managedUserIds.size() == 0) {
			// Animation only runs on recycled rows, when animation is on and no user fetch is
			// pending.
			_quickening.animateListViewRow(rowview);
		}
		
		// we've just avoided calling findViewById on resource heavy rowview for every ListView row
		ViewHolder holder = (ViewHolder)rowview.getTag();
        
		Job job = _jobs.get(position);
		
		// get user
		Integer userid = job.getUserId();
		// A fresh User is built and loaded on every bind. A poster that arrives later therefore
		// appears the next time this row is drawn.
		User user = new User(_context, userid);
		user.load();
        
		if (user == null || user.isClear()) {
			// A fetch is requested at most once per id while the id stays in _managedUserIds, and
			// never while animating. Once the id is removed after a successful load, a later miss
			// can request it again.
			if (!_managedUserIds.contains(userid) && !_viewAnimates) {
				UserApiManager um = new UserApiManager(_context);
				um.getUser(job.getUserId());
				_managedUserIds.add(userid);
			}
			// user not found, show a dash (-) in the user labels
			holder.userName.setText("-");
			// show default contact image
			try {
				// The flag drawable is set and then hidden, so a row with no poster shows no flag.
				holder.userImageView.setImageDrawable(_context.getResources().getDrawable(R.drawable.default_contact));
				InputStream flagStream = _context.getAssets().open("flags/gr.png");
				try {
					holder.userFlag.setImageDrawable(Drawable.createFromStream(flagStream, null));
				} finally {
					flagStream.close();
				}
				holder.userFlag.setVisibility(View.INVISIBLE);
			} catch (IOException e) { }// flag asset could not be opened, do nothing
		}
		else {
			String lastName = user.getLastName();
			// The name is shortened to first name plus initial, for example "Anna" and "Smith"
			// give "Anna S.". An empty last name gives just "Anna".
			holder.userName.setText(user.getFirstName() + (lastName.isEmpty() ? "" : " " + lastName.substring(0, 1) + "."));

			// load contact image
			try {
				// The default contact drawable is passed as the image to show for the photo.
				holder.userImageView.setImage(user.getPhoto(),
						 _context.getApplicationContext().getResources().getDrawable(R.drawable.default_contact)
						);
				// The asset path comes from the lowercased country code, e.g. "GR" gives
				// "flags/gr.png". If the open fails, the flag is hidden.
				InputStream flagStream = _context.getAssets().open("flags/"+user.getCountryCode().toLowerCase()+".png");
				try {
					holder.userFlag.setImageDrawable(Drawable.createFromStream(flagStream,null));
				} finally {
					flagStream.close();
				}
				holder.userFlag.setVisibility(View.VISIBLE);
			} catch (IOException e) {
				// flag asset could not be opened, hide the flag
				holder.userFlag.setVisibility(View.INVISIBLE);
			}
			
			// Once the poster is loaded the pending mark is cleared, and animation resumes when no
			// ids are left.
			_managedUserIds.remove(userid);

		}
        
		// check if the job is urgent
        if (job.getjobIsUrgent() == 1) {
        	holder.urgentLabel.setVisibility(View.VISIBLE);
        	// The leading spaces shift the title right while the urgent label is visible.
        	holder.titleLabel.setText("               " + job.getJobTitle());
        }
        else {
        	holder.urgentLabel.setVisibility(View.INVISIBLE);
        	holder.titleLabel.setText(job.getJobTitle());
        }        
        
        // set price
        holder.currencyLabel.setText(Utilities.getCurrencySymbol(_currency));
        // The price is rounded to the nearest whole unit. For example, 12.6 becomes 13 and shows
        // "13/hr" when the job unit is "hour".
        float price = Math.round(job.getPriceForCurrency(_currency));
        holder.priceLabel.setText( (int)price + (job.getJobUnit().equals("hour") ? "/hr" : "") );
        
        // This overrides the labels just set. A price that rounds to 0, such as 0.4, shows "-"
        // with no currency symbol.
        if ((int)price == 0) {
        	holder.currencyLabel.setText("");
        	holder.priceLabel.setText("-");
        }
   
        // set job status label
        if (_areMyJobs) {
        	// set job status label
            holder.jobStatus.setText(job.getJobStatus());
            holder.jobStatus.setVisibility(TextView.VISIBLE);
            
            // set status label background
			Integer statusid = job.getJobStatusId();
			
			// Status ids fall into four groups with their own backgrounds (pending, open,
			// completed, closed). Any other id gets the default background.
			if (statusid == JobManager.JobStatusUnderModeration) {
            	holder.jobStatus.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.job_status_pending));
			} else if (statusid == JobManager.JobStatusReceivingProposals || statusid == JobManager.JobStatusReceivedProposals || statusid == JobManager.JobStatusAcceptedProposals) {
				holder.jobStatus.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.job_status_open));
			} else if (statusid == JobManager.JobStatusCompleted || statusid == JobManager.JobStatusAwarded) {
				holder.jobStatus.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.job_status_completed));
			} else if (statusid == JobManager.JobStatusExpiredRecProposals || statusid == JobManager.JobStatusExpiredAccProposals || statusid == JobManager.JobStatusExpired) {
				holder.jobStatus.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.job_status_closed));
			} else {
				holder.jobStatus.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.job_status_default));
			}

        } else {
        	// The label is cleared and hidden so a recycled row does not keep another job's
        	// status.
        	holder.jobStatus.setText("");
        	holder.jobStatus.setVisibility(TextView.INVISIBLE);
        }

        // set job date
        holder.jobDate.setText(Utilities.getFormattedDate(job.getJobCreatedAt()));
        
		return rowview;
	}
	
	public void registerObservers() {
		// All four notifications go to update. Each registration is matched by a removal in
		// removeObservers.
		ObservingService.getInstance().addObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userViewFailedNotification, this);
		
		ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobFailNotification, this);
	}
	
	public void removeObservers() {
		ObservingService.getInstance().removeObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userViewFailedNotification, this);
		
		ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobFailNotification, this);
	}

	@Override
	public void update(Observable observable, Object data) {
		
		// Data is cast to RequestNotification. A user-complete notification only logs the id, and
		// a job notification reloads every Job. Failures fall through, but all cases end in
		// notifyDataSetChanged, which rebinds the rows and picks up any posters loaded since.
		RequestNotification notification = (RequestNotification)data;
		
		if (notification.getRequestName().equals(UserNotifications.userViewCompleteNotification)) {
			Log.d("userid", ((Integer)notification.getValues().get("userId")).toString());
		} else if (notification.getRequestName().equals(JobNotifications.jobManagerJobNotification)) {
			_reloadJobs();
		}

		notifyDataSetChanged();
	}
	
	// Class for caching the views in a row 
	static class ViewHolder {
		TextView urgentLabel;
		TextView titleLabel;
		TextView currencyLabel;
		TextView priceLabel;
		FetchableImageView userImageView;
		TextView userName;
		ImageView userFlag;
		TextView jobDate;
		TextView jobStatus;
	}
	
	/**
	 * Builds and loads one Job per id, in the given order, appending to _jobs.
	 */
	protected void _loadIncomingJobs(ArrayList<Integer> jobIds) {
		
		Iterator<Integer> i = jobIds.iterator();
		
		while(i.hasNext()) {
			Integer jobId = i.next();
			Job job = new Job(_context, jobId);
			job.load();
			_jobs.add(job);
		}

	}
	
	/**
	 * Discards the old Job objects and loads them again from every stored id, so refreshed data is
	 * shown and the order still matches _jobIds.
	 */
	protected void _reloadJobs() {
		
		_jobs.clear();
		
		Iterator<Integer> i = _jobIds.iterator();
		
		while(i.hasNext()) {
			Integer jobId = i.next();
			Job job = new Job(_context, jobId);
			job.load();
			_jobs.add(job);
		}
	}

}
