/*
 * Shows one job's details page as a fragment. It reads the job from local storage by `_jobId`,
 * fills the layout with title, dates, price, poster and attachments, and sends clicks to the
 * proposal, attachments or poster profile screens. When the stored job, its favourite state or its
 * poster is empty, it asks the server through the api managers. It then waits for replies from the
 * `ObservingService` singleton, handled in `update`, which re-reads local storage and refreshes
 * the menu or the poster section. Job observers are registered in `onCreateView` and removed, with
 * the user observers, in `onDestroy`. The host activity must be a `JobActivity`, since several
 * methods cast to it.
 */
package com.evbenor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import api.JobManager;
import api.RequestNotification;
import api.UserApiManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.applidium.shutterbug.FetchableImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import model.Job;
import model.JobFavourite;
import model.User;

import notifications.JobNotifications;
import notifications.UserNotifications;

import session.SessionManager;

import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.Utilities;

/**
 * The fragment is both the observer and the click listener for its own views, so `update` and
 * `onClick` must tell events apart by notification name or by view identity.
 */
public class JobFragment extends SherlockFragment 
	implements Observer,
	View.OnClickListener
{
	/**
	 * Id of the displayed job; it is 0 until `setJobId` is called or saved state restores it, and
	 * the whole page is read from it in `onCreateView`.
	 */
	private Integer _jobId=0;
	/**
	 * Poster's id, filled in by `_setUser`; 0 means no poster has been read yet, and `onClick`
	 * then ignores taps on the poster.
	 */
	private Integer _userId=0;
	/**
	 * Root view kept after inflation so `_setUser` and `onClick` can look up child views later; it
	 * is null until `_getView` runs.
	 */
	private View _view=null;
	/**
	 * Last starred state sent to the activity menu; it becomes true only for a logged-in user with
	 * an active stored favourite.
	 */
	private Boolean _starred=false;
	/**
	 * Last published state sent to the activity menu; it becomes true only for a logged-in user
	 * when the stored job has published equal to 1.
	 */
	private Boolean _published=false;
	private SessionManager _session;
	private String _currency;
	
	/**
	 * Only stores the id and reloads nothing, so it must be called before the fragment builds its
	 * view.
	 */
	public void setJobId(Integer jobId) {
		this._jobId=jobId;
	}
	
	public Integer getJobId() {
		return _jobId;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	// After re-creation the id comes back from the "jobId" key written by
    	// `onSaveInstanceState`, replacing the value set by `setJobId`.
    	if (savedInstanceState!=null) {
    		this._jobId=savedInstanceState.getInt("jobId");
    	}
    	
    	_session=new SessionManager(getActivity());
    	_currency=_session.getCurrency();
    	// Observers are registered before the two checks below, so notifications for the server
    	// requests those checks may start reach `update`.
    	_registerJobObservers();   	 
    	// Both checks use only local storage and the host activity, not this fragment's views, so
    	// they can run before `_getView`.
    	checkJobStarredByMe(_jobId);
    	checkJobPublished(_jobId);
    	
        return _getView(inflater, container);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Saves the id under the same key that `onCreateView` reads back.
    	outState.putInt("jobId", _jobId);
    }
    
    @Override
    public void onDestroy() {
    	// Both sets are removed so the `ObservingService` stops calling `update` on this destroyed
    	// fragment.
    	_removeJobObservers();
    	_removeUserObservers();
    	super.onDestroy();
    }
	
    /**
     * Builds the page from the locally stored job at once, without waiting for any server request
     * started by `checkJobPublished`.
     */
    protected View _getView(LayoutInflater inflater, ViewGroup container) {
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),"Museo700-Regular.otf");
		Typeface descriptionfont = Typeface.createFromAsset(getActivity().getAssets(),"OpenSans-Regular.ttf");
		Typeface boldfont = Typeface.createFromAsset(getActivity().getAssets(),"OpenSans-Bold.ttf");
		
		Job job=new Job(getActivity(),_jobId);
		job.load();
		
        // Inflate the job page layout.
        View view = inflater.inflate(R.layout.activity_job, container, false);
        // Stored before `_setUser` runs near the end of this method, because `_setUser` finds its
        // views through `_view`.
        _view=view;
        
        TextView title=(TextView) view.findViewById(R.id.jobPageTitleTextView);
        title.setText(job.getJobTitle());
        title.setTypeface(font);
        
        TextView urgent=(TextView) view.findViewById(R.id.jobPageUrgentextView);
        urgent.setTypeface(descriptionfont);
        if (job.getjobIsUrgent()==1) {
			urgent.setVisibility(TextView.VISIBLE);        		
        } else {
			urgent.setVisibility(TextView.GONE);
        }

        TextView createddate=(TextView) view.findViewById(R.id.jobPageDateTextView);
        createddate.setText(Utilities.getFormattedDate(job.getJobCreatedAt()));
        createddate.setTypeface(descriptionfont);
        
        TextView location=(TextView) view.findViewById(R.id.jobPageLocationTextView);
        location.setText(job.getJobLocation());
        location.setTypeface(descriptionfont);

        TextView proposals=(TextView) view.findViewById(R.id.jobPageProposalsTextView);
        String proposalstext;
        Integer received=job.getJobProposalsReceived();
        // Picks the wording by count: 0 gives "No proposals", 1 gives "1 proposal", and 5 gives "5
        // proposals".
        if (received==0) {
        	proposalstext="No proposals";
        } else if (received==1) {
        	proposalstext=received+" proposal";
        } else {
        	proposalstext=received+" proposals";
        }
        proposals.setText(proposalstext);
        proposals.setTypeface(descriptionfont);
        
        TextView description=(TextView) view.findViewById(R.id.jobPageDescriptionTextView);
        description.setTypeface(font);
        description.setTypeface(descriptionfont);
        
        TextView descriptiontitle=(TextView) view.findViewById(R.id.jobPageDescriptionTitleTextView);
        descriptiontitle.setText(job.getJobDescription());
    	descriptiontitle.setTypeface(descriptionfont);
        
        _currency=_session.getCurrency();
        TextView price=(TextView) view.findViewById(R.id.jobPagePriceTextView);
        // The price is converted to the session currency and rounded to a whole number; for
        // example, 12.6 per hour shows as the currency symbol plus "13/hr".
        float roundedprice=Math.round(job.getPriceForCurrency(_currency).floatValue());
        price.setText(Utilities.getCurrencySymbol(_currency)+(int)roundedprice+
        		((job.getJobUnit().equals("hour") ) ? "/hr" : ""
        		));
        price.setTextSize(getResources().getDimension(R.dimen.budget_specified_text_size));
        
        TextView originalprice=(TextView) view.findViewById(R.id.originalPriceTextView);
        // The same price in the job's own currency, shown in brackets, for example "(approx." plus
        // the symbol and "20)".
        float originalroundedprice=Math.round(job.getPriceForCurrency(job.getJobCurrency()).floatValue());
        originalprice.setText(
        		"(approx."
        		+ Utilities.getCurrencySymbol(job.getJobCurrency())+(int)originalroundedprice+
        		((job.getJobUnit().equals("hour") ) ? "/hr" : "")+
        		")"
        		);
        // A price that rounds to 0, such as 0.4, counts as no budget, so the text and its size are
        // replaced.
        if ((int)roundedprice==0) {
        	price.setText("budget not specified");
            price.setTextSize(getResources().getDimension(R.dimen.budget_not_specified_text_size));        	
        }
        // The bracketed original is shown only when the display currency differs from the job's
        // currency and a budget exists.
        if (
    		_currency.equals(job.getJobCurrency()) // display currency is the original
    		|| (int)roundedprice==0                // no converted price
        ) {
        	originalprice.setVisibility(View.GONE);
        }
        price.setTypeface(boldfont);
        originalprice.setTypeface(boldfont);
        
        TextView days=(TextView) view.findViewById(R.id.endInDaysValueTextView);
        Integer daysleft=Utilities.daysBetweenNowAndDate(job.getJobEndsAt());
        // When no days are left the label reads "Over" instead of a number.
        if (daysleft==0) {
        	days.setText("Over");
        } else {
        	days.setText(daysleft.toString());	
        }
        days.setTypeface(boldfont);
        
        TextView attach=(TextView) view.findViewById(R.id.attachTextView);
        attach.setTypeface(descriptionfont);

        View attachmentview=view.findViewById(R.id.attachmentsLayout);
        // The layout is made `INVISIBLE` rather than `GONE`, so it keeps its space. Its click
        // listener is set only when the job has attachments, so `onClick` reaches the attachments
        // branch only then.
        if (job.getJobHasAttachments()==1) {
        	attachmentview.setVisibility(View.VISIBLE);
            attachmentview.setOnClickListener(this);
        } else {
        	attachmentview.setVisibility(View.INVISIBLE);
        }
        
        // the user
        _setUser();
        
        // Add a click listener to the proposal button.
        Button proposalbutton = (Button) view.findViewById(R.id.buttonMakeProposal);
        proposalbutton.setOnClickListener(this);
        
        View posterView = view.findViewById(R.id.jobPosterLayout);
		// Taps here fall through to the last branch of `onClick`, which opens the poster's
		// profile.
		posterView.setOnClickListener(this);
        
        // A logged-in user viewing their own job gets no proposal button.
        if (_session.isLoggedIn()) {
        	HashMap<String,String> user=new SessionManager(getActivity()).getUserDetails();
			Integer id=Integer.parseInt(user.get("userId"));
			if ( 
					id!=null
				&& id.equals(job.getUserId())
				) {
			        View proposallayout=view.findViewById(R.id.proposalButtonLayout);
					proposallayout.setVisibility(View.GONE);
			}
        }
        
        // The host activity can hide both the proposal button and the poster section, whatever the
        // login state.
        if (((JobActivity) getActivity()).hides()) {
	        View proposallayout=view.findViewById(R.id.proposalButtonLayout);
			proposallayout.setVisibility(View.GONE);
			posterView.setVisibility(View.GONE);
        }
        
        return view;  	
    }	
	
    /**
     * Ignores ids other than the current job. If the job isn't stored locally, it requests it from
     * the server and leaves `_published` false, but still reports a status to the menu.
     */
    public void checkJobPublished(Integer jobid) {
    	if (jobid.equals(_jobId)) {
    		_published=false;
    		Job job=new Job(getActivity(),_jobId);
    		job.load();
    		if ( job.isClear() ) {
    			JobManager jm=new JobManager(getActivity());
    			jm.getJob(_jobId);
    		} else {
		    	final SessionManager loginSession=new SessionManager(getActivity());
		    	if ( loginSession.isLoggedIn() ) {
		    		_published=(job.getJobPublished()==1);
		    	}
    		}
    		/*
    		* get an JobStatusId 
    		* if not in [JobStatusExpired, JobStatusUnderModeration,
    		* JobStatusCancelled, JobStatusAwarded, JobStatusCompleted,
    		* JobStatusRejected, JobStatusArchived, JobStatusRemoved
    		* ] then show
    		* */
    		Boolean show=true;
    		// `show` is false for any of the eight listed statuses; for example, an awarded job
    		// keeps its page but the menu gets `show` set to false.
    		int status=job.getJobStatusId();
    		if (
    				   status==JobManager.JobStatusExpired
    				|| status==JobManager.JobStatusUnderModeration
    				|| status==JobManager.JobStatusCancelled
    				|| status==JobManager.JobStatusAwarded
    				|| status==JobManager.JobStatusCompleted
    				|| status==JobManager.JobStatusRejected
    				|| status==JobManager.JobStatusArchived
    				|| status==JobManager.JobStatusRemoved
    			)
    			{
    			show=false;
    		}
    		JobActivity activity=(JobActivity) getActivity();
    		// Passes the job id with both flags to the host activity's menu update.
    		activity.invalidateOptionsMenuForPublished(_jobId,_published,show);
    	}  	
   }
   
   
    /**
     * Ignores other job ids. With no stored favourite it asks the server, whose reply arrives in
     * `update` as `jobIsStarredCompleteNotification`; otherwise it reads the stored active flag.
     */
    public void checkJobStarredByMe(Integer jobid) {
    	if (jobid.equals(_jobId)) {
    		_starred=false;
    		JobFavourite favourite=new JobFavourite(getActivity(),_jobId);
    		favourite.load();
    		if ( favourite.isClear() ) {
    			JobManager jm=new JobManager(getActivity());
    			jm.getJobStarred(_jobId);
    		} else {
		    	final SessionManager loginSession=new SessionManager(getActivity());
		    	if ( loginSession.isLoggedIn() ) {
		    		_starred=(favourite.getIsActive()==1);
		    	}
    		}
    		JobActivity activity=(JobActivity) getActivity();
    		activity.invalidateOptionsMenuForStars(_jobId,_starred);
    	}
    }
    
    
    /**
     * Registered by `_setUser` only while the poster is missing locally, and removed in `update`
     * once that poster's data arrives.
     */
    protected void _registerUserObservers() {
        ObservingService.getInstance().addObserver(
                UserNotifications.userViewCompleteNotification, this);
        ObservingService.getInstance().addObserver(
                UserNotifications.userViewFailedNotification, this);
    }

    protected void _removeUserObservers() {
        ObservingService.getInstance().removeObserver(
        		UserNotifications.userViewCompleteNotification, this);
        ObservingService.getInstance().removeObserver(
        		UserNotifications.userViewFailedNotification, this);
    }

    /**
     * These three job notifications are the only ones `update` handles for jobs; published state
     * has no observer here.
     */
    protected void _registerJobObservers() {
        ObservingService.getInstance().addObserver(
        		JobNotifications.jobStarredCompleteNotification, this);
        ObservingService.getInstance().addObserver(
        		JobNotifications.jobStarredFailNotification, this);
        ObservingService.getInstance().addObserver(
        		JobNotifications.jobIsStarredCompleteNotification, this);
    }

    protected void _removeJobObservers() {
        ObservingService.getInstance().removeObserver(
        		JobNotifications.jobStarredCompleteNotification, this);
        ObservingService.getInstance().removeObserver(
        		JobNotifications.jobStarredFailNotification, this);
        ObservingService.getInstance().removeObserver(
        		JobNotifications.jobIsStarredCompleteNotification, this);
    }

	@Override
	public void update(Observable observable, Object data) {
        // Every notification is expected to carry a `RequestNotification`. Failure notifications
        // are registered but have no branch below, so they change nothing.
        RequestNotification requestnotification = (RequestNotification) data;
        if (requestnotification.getRequestName().equals(
                        UserNotifications.userViewCompleteNotification)) {
            Integer userid=(Integer)requestnotification.getValues().get("userId");
            Log.d("userid",userid.toString());
            // Replies for other users are ignored. Observers are removed before `_setUser`, which
            // registers them again if the user is still missing.
            if (userid.equals(_userId)) {
            	_removeUserObservers();
            	_setUser();
            }
        } else if (requestnotification.getRequestName().equals(
        				JobNotifications.jobStarredCompleteNotification)) {
            Integer jobid=(Integer)requestnotification.getValues().get("jobId");
            // The job id may be absent from the values, so it is checked for null before being
            // compared.
            if (jobid!=null && jobid.equals(_jobId)) {
            	JobFavourite favourite=new JobFavourite(getActivity(),_jobId);
            	favourite.load();
            	// The starred state is re-read from local storage rather than taken from the
            	// notification values.
            	_starred=(favourite.getIsActive()==1); 
                Log.d("jobid",jobid.toString()+", "+_starred.toString());
            	
        		JobActivity activity=(JobActivity) getActivity();
        		activity.invalidateOptionsMenuForStars(_jobId,_starred);            	
            }
        } else if (requestnotification.getRequestName().equals(
				JobNotifications.jobIsStarredCompleteNotification)) {
        	// The id comes from the notification, but the favourite is read for `_jobId`;
        	// `checkJobStarredByMe` then does nothing unless the two match.
        	Integer jobid=(Integer)requestnotification.getValues().get("jobId");
        	JobFavourite favourite=new JobFavourite(getActivity(),_jobId);
        	favourite.load();
        	// checkJobStarredByMe ignores ids of other jobs. With no favourite stored the job isn't
        	// starred by me, as already shown, and checking again would ask the server without end.
        	if (!favourite.isClear()) {
        		checkJobStarredByMe(jobid);
        	}
        }	}
	   
   /**
    * Reports network availability through the `NetworkManager` singleton for the host activity's
    * context.
    */
   protected boolean _isOnline() {
		return NetworkManager.getInstance().isNetworkAvailable(getActivity());
	}
 
   /**
    * Needs `_view` to be set, so it must run only after `_getView` has inflated the layout. It
    * also sets `_userId` from the stored job.
    */
   @SuppressLint("DefaultLocale")
protected void _setUser() {
		Typeface descriptionfont = Typeface.createFromAsset(getActivity().getAssets(),"OpenSans-Regular.ttf");

		Job job=new Job(getActivity(),_jobId);
	    job.load();
	    this._userId=job.getUserId();
	    
	    User user=new User(getActivity(), this._userId);
	    user.load();

	    TextView name=(TextView) _view.findViewById(R.id.posterNameTextView);
        TextView occupation=(TextView) _view.findViewById(R.id.occupationTextView);
	    FetchableImageView face=(FetchableImageView) _view.findViewById(R.id.posterImageView);
		ImageView flag=(ImageView) _view.findViewById(R.id.flagImageView);
		
        name.setTypeface(descriptionfont);
        occupation.setTypeface(descriptionfont);
        
        // A missing poster gets placeholders and a server request. When the reply arrives,
        // `update` calls this method again to fill in the real data.
        if (user.isClear()) {
        	name.setText("-");
        	occupation.setText("-");
        	face.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_contact));
        	flag.setVisibility(View.INVISIBLE);
           	_registerUserObservers();
        	(new UserApiManager(getActivity())).getUser(_userId);
        } else {
            // Shows the first name plus the initial of the last name, for example "Sam L."; an
            // empty last name shows the first name alone.
            name.setText(user.getFirstName()+(user.getLastName().length() == 0 ? "" : " "+user.getLastName().substring(0,1)+"."));
            occupation.setText(user.getTitle());
            face.setImage(user.getPhoto());
            flag.setVisibility(View.VISIBLE);
            try {
				// The flag asset path comes from the lower-cased country code, so "FR" becomes
				// "flags/fr.png". A missing asset throws `IOException`, which hides the flag.
				InputStream flagStream = getActivity().getResources()
								.getAssets()
								.open("flags/"+user.getCountryCode().toLowerCase()+".png");
				flag.setImageBitmap(BitmapFactory.decodeStream(flagStream));
				flagStream.close();
			} catch (IOException e) {
				flag.setVisibility(View.INVISIBLE);
			}
        }
	}

	@Override
	public void onClick(View view) {
		
		// Views are told apart by identity against lookups in `_view`, since this one listener
		// serves three views.
		if (view==_view.findViewById(R.id.buttonMakeProposal)) {
			// Checks run in this order: network first, then login, then expiry, then ownership.
			if ( !NetworkManager.getInstance().isNetworkAvailable(getActivity()) ) {
				Toast toast=Toast.makeText(getActivity(),
					"You are not connected to the Internet",
					Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if ( _session.isLoggedIn() ) {
				HashMap<String,String> user=new SessionManager(getActivity()).getUserDetails();
				Integer id=Integer.parseInt(user.get("userId"));
				Job job=new Job(getActivity(),_jobId);
				job.load();
				Integer daysleft=Utilities.daysBetweenNowAndDate(job.getJobEndsAt());
				// An expired job is refused before checking whether the user posted it.
				if (daysleft==0) {
					Toast toast=Toast.makeText(getActivity(),"This job has expired",Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else if ( 
						id!=null
					&& id.equals(job.getUserId())
					) {
					Toast toast=Toast.makeText(getActivity(),
						"You can't make a proposal for a Job you've posted",
						Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// The proposal screen gets the job id under "jobId".
					Intent i=new Intent(getActivity(),CreateProposalActivity.class);
					i.putExtra("jobId",_jobId);
					startActivity(i);
				}
			} else if ( !_session.isLoggedIn() ) {
				Toast toast=Toast.makeText(getActivity(),
					"Please log in to make a Proposal",
					Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// take to sign in
				Intent intent=new Intent(getActivity(),LoginActivity.class);
				// "actionOrigin" is set to true for the login screen, along with a flag that opens
				// it without animation.
				intent.putExtra("actionOrigin", Boolean.TRUE);
			    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			} 
		} else if (view==_view.findViewById(R.id.attachmentsLayout)) {
			// Reached only when the attachments layout got its listener, which happens only when
			// the job has attachments.
			Intent i=new Intent(getActivity(),AttachmentsActivity.class);
			i.putExtra("jobId",_jobId);
			startActivity(i);
		} else {
			// Only the poster layout reaches this branch; while `_userId` is still 0 the tap does
			// nothing.
			if (_userId!=0) {	// user loaded
				Intent i=new Intent(getActivity(),FreelancerProfileActivity.class);
				i.putExtra("userId",_userId);
				startActivity(i);
			}
		}
	}

}
