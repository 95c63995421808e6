/*
 * Lets a user compose and send a proposal either for a job or for an existing stream, with an
 * optional photo from the camera or gallery. onCreate picks the entity mode from the intent
 * extras, then builds the item list, fonts and deposit field, and subscribes to ObservingService
 * notifications. Sending validates the deposit and the adapter's items, then hands everything to
 * ProposalManager and shows a progress dialog. The result arrives asynchronously through update(),
 * which dismisses the dialog, reports errors, or on success asks StreamManager to load the new
 * stream and then either opens it or returns to the caller.
 */
package com.evbenor.ui;

import adapter.CreateProposalAdapter;
import adapter.CreateProposalAdapter.ProposalMode;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ProposalManager;
import api.RequestNotification;
import api.StreamManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import model.Job;
import model.Stream;

import notifications.AppNotifications;
import notifications.ProposalNotifications;
import notifications.StreamNotifications;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.PictureUtilities;
import utilities.Utilities;

public class CreateProposalActivity extends SherlockActivity implements
		View.OnClickListener, Observer {

	/**
	 * Chooses the target of the proposal: MODE_JOB when a non-zero job id was passed in, otherwise
	 * MODE_STREAM, which uses the stream id extra instead.
	 */
	public enum EntityMode {
		MODE_JOB, MODE_STREAM, 
	}
	
	/**
	 * Request code for the gallery picker; onActivityResult matches it to route the result to the
	 * Intent overload of _assignChosenImage.
	 */
	private static final int									PROPOSAL_RESULT_FROM_LOAD_IMAGE = 3;
	/**
	 * Request code for the camera capture; its result is read from the file URI stored in
	 * _imageURI before the camera was launched.
	 */
	private static final int 								PROPOSAL_REQUEST_CODE_CAPTURE_IMAGE = 103;
	
	
	private Context 										_context;
	/**
	 * Job to propose on; getInt yields 0 when the extra is absent, and 0 selects stream mode.
	 */
	private Integer 										_jobId;
	private ListView 										_listView;
	private View 											_footerView;
	/**
	 * FIXED proposals get a footer with a running total and an add-item button; HOUR proposals
	 * have no footer, so _footerView stays null.
	 */
	private ProposalMode 									_mode;
	private CreateProposalAdapter 							_adapter;
	/**
	 * Gates the "fill the required fields" toast; it is cleared once the toast has been shown so
	 * the message appears at most once.
	 */
	private boolean 										_oneOffToast;
	private String 											_currency;
	/**
	 * Reused for both the send progress and the later "Loading Stream..." dialog; update()
	 * dismisses whichever one is current.
	 */
	private ProgressDialog 									_proposalPostProgress;
	/**
	 * Stream created by a successful post, read from the completion notification and used to load
	 * and open that stream.
	 */
	private Integer 										_streamId;
	/**
	 * Stream the proposal targets when in stream mode, taken from the launching intent.
	 */
	private Integer 										_streamIdForProposal;
	private EntityMode 										_entityMode;
	/**
	 * File path of a gallery pick; when set it takes precedence over _imageURI as the upload path.
	 */
	private String 											_chosenImagePath = null;
	/**
	 * File URI the camera is asked to write to; set before the capture intent starts, so it can
	 * exist even when no photo was taken.
	 */
	private Uri 											_imageURI;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_proposal);
		AnalyticsTracker.getInstance().trackPageView("android_app_create_proposal_page");
		_context = this;
		
		// getInt returns a primitive, so the boxed value is never null; absence shows up as 0.
		_jobId = (Integer) getIntent().getExtras().getInt("jobId");
		_streamIdForProposal = (Integer) getIntent().getExtras().getInt("streamId");
			
		if (null != _jobId && _jobId != 0) 
			_entityMode = EntityMode.MODE_JOB;
		else
			_entityMode = EntityMode.MODE_STREAM;

		ActionBar bar = getSupportActionBar();
		bar.setTitle("New Proposal");
		bar.setDisplayHomeAsUpEnabled(true);
		
		
		// _setupView must run before _fillDeposit because it sets _currency, which the deposit
		// label and price lookup depend on.
		_setupView();
		_assignFonts();
		_fillDeposit();
		
		ImageButton attachBtn = (ImageButton)this.findViewById(R.id.proposalAttachmentButton);
		
		attachBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_showImageDialog();
			}
		});
		
		// Paired with _removeObservers in onDestroy so the singleton service does not keep
		// notifying a destroyed activity.
		_registerObservers();
		
		overridePendingTransition(
				R.anim.push_right_in,
				R.anim.push_right_out);
	}

	@Override
	public void onBackPressed() {
		// The transition is overridden before the activity finishes so the exit slides the
		// opposite way to the entry animation.
		overridePendingTransition(
				R.anim.push_left_in,
				R.anim.push_left_out);
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {

		_removeObservers();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Routed through onBackPressed so the up button gets the same exit animation as the
			// back key.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Gallery results with no data, such as a cancelled pick, are ignored and leave any
		// earlier attachment as it was.
		if (requestCode == PROPOSAL_RESULT_FROM_LOAD_IMAGE && data != null) {
			_assignChosenImage(data);
	    }
		// camera image captured
		else if (requestCode == PROPOSAL_REQUEST_CODE_CAPTURE_IMAGE){
			try {
				// On success the camera wrote to _imageURI. On cancel the URI set before launch
				// must be dropped: with no gallery path the attachment is cleared entirely,
				// otherwise only the unused camera URI is discarded and the gallery pick stays.
				if (resultCode == RESULT_OK)
					_assignChosenImage(_imageURI);
				else if (_chosenImagePath == null)
					_assignChosenImage((Uri) null);
				else
					_imageURI = null;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	
    }
	

	
	public ListView getItemsListView() {
		return _listView;
	}
	
	protected void _setupView() {

		String title = null;
		String currency = null;

		// Job mode loads the job to get the billing unit, currency and title; the unit "fixed"
		// maps to FIXED and any other value to HOUR.
		if (_entityMode == EntityMode.MODE_JOB) {
			Job j = new Job(this, _jobId);
			j.load();

			_mode = j.getJobUnit().equals("fixed") ? ProposalMode.FIXED
					: ProposalMode.HOUR;
			currency = j.getJobCurrency();

			_adapter = new CreateProposalAdapter(this, _jobId);
			_currency = currency;
			title = j.getJobTitle();
		} 
		else if (_entityMode == EntityMode.MODE_STREAM) {
			Stream s = new Stream(this, _streamIdForProposal);
			s.load();
			_mode = ProposalMode.FIXED;
			_currency = s.getCurrency();
			_adapter = new CreateProposalAdapter(this, _currency);
			title = s.getTitle();
		}

		_listView = (ListView) findViewById(R.id.makeProposalListView);
		// The footer is added before setAdapter because older ListView versions only accept
		// footers added before an adapter is set.
		_createListViewFooter();

		_listView.setAdapter(_adapter);

	
		TextView titleview = (TextView) findViewById(R.id.proposalTitleTextView);
		titleview.setText(title);

		Button proposal = (Button) findViewById(R.id.sendProposalButton);
		proposal.setOnClickListener(this);
	}

	/**
	 * Builds the total and add-item footer for fixed proposals only, and returns early if a footer
	 * is already attached so repeated calls never add a second one.
	 */
	protected void _createListViewFooter() {
		
		if (_mode == ProposalMode.FIXED) {
			
			if (_listView.getFooterViewsCount() != 0)
				return;
			
			Typeface openfont = Typeface.createFromAsset(getAssets(),
					"OpenSans-Regular.ttf");
	
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_footerView = inflater.inflate(R.layout.create_proposal_list_footer, null, false);
			_listView.addFooterView(_footerView);
	
			TextView textview = (TextView) _footerView.findViewById(R.id.totalLabelTextView);
			textview.setTypeface(openfont);
	
			TextView textview1 = (TextView) _footerView.findViewById(R.id.totalTextView);
			textview1.setTypeface(openfont);
	
			Button button = (Button) _footerView.findViewById(R.id.addItemButton);
			button.setTypeface(openfont);
			button.setOnClickListener(this);
		}
	}

	protected void _assignFonts() {
		Typeface museofont = Typeface.createFromAsset(getAssets(), "Museo700-Regular.otf");
		Typeface openfont = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");

		TextView title = (TextView) findViewById(R.id.proposalTitleTextView);
		title.setTypeface(museofont);

		TextView deposit = (TextView) findViewById(R.id.depositLabelTextView);
		deposit.setTypeface(openfont);

		EditText depositvalue = (EditText) findViewById(R.id.depositEditText);
		depositvalue.setTypeface(openfont);

	}

	/**
	 * Fills the deposit field and its currency label. Stream mode always starts at 50. Job mode
	 * uses the job's price in this currency, rounded, so 49.6 becomes 50, and a price of 0 or less
	 * falls back to "50".
	 */
	protected void _fillDeposit() {
		String symbol = Utilities.getCurrencySymbol(_currency);
		int price = 50;
		if (_entityMode == EntityMode.MODE_JOB) {
			Job j = new Job(_context, _jobId);
			j.load();
			price = Math.round(j.getPriceForCurrency(_currency).floatValue());
		}
		
		TextView depositlabel = (TextView) findViewById(R.id.depositLabelTextView);
		depositlabel.setText("Deposit ("+ symbol + ")");
		
		final EditText deposit = (EditText) findViewById(R.id.depositEditText);
		
		deposit.setText(price <= 0 ? "50" : String.valueOf(price));
		deposit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only reacts when the change is to this field's own text. It restores the normal
				// outline once the value is a non-zero number, but never marks the field invalid
				// while typing; that happens only in _validateClientSide.
				if (deposit.getEditableText() == s) {

					if (s.toString().length() > 0
							&& Utilities.isNumeric(s.toString())
							&& Integer.valueOf(deposit.getText().toString()) != 0)
						findViewById(R.id.frameLayout1).setBackgroundDrawable(
								_context.getResources().getDrawable(
										R.drawable.post_job_frame_outline));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Starts the upload and shows progress. Attachments get a cancelable horizontal bar that
	 * uploadProgressNotification updates, and cancelling aborts the ProposalManager request.
	 * Without an attachment the dialog is indeterminate and cannot be cancelled. The deposit is
	 * parsed with Integer.valueOf, so _validateClientSide must have accepted it first.
	 */
	protected void _makeProposalRequest() {

		final EditText deposit = (EditText) findViewById(R.id.depositEditText);
		
		String path = null;
		_proposalPostProgress = new ProgressDialog(this);
		final ProposalManager pm = new ProposalManager(_context);
		
		// A gallery path wins over a camera URI when both are set.
		if (_chosenImagePath != null) 
		{
			path = _chosenImagePath;
			_proposalPostProgress.setIndeterminate(false);
			_proposalPostProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_proposalPostProgress.setCancelable(true);
		} 
		else if (_imageURI != null) 
		{
			path = _imageURI.getPath();
			_proposalPostProgress.setIndeterminate(false);
			_proposalPostProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_proposalPostProgress.setCancelable(true);
		}
		else{
			_proposalPostProgress.setIndeterminate(true);
			_proposalPostProgress.setCancelable(false);
		}
	
		if (_entityMode == EntityMode.MODE_JOB)
		{
			Job j = new Job(this, _jobId);
			j.load();
			
			final EditText title = (EditText) findViewById(R.id.titleEditText);
	
			// Job proposals send the job's unit, the job id and the job owner's user id.
			pm.createProposal(_mode == ProposalMode.HOUR ? "hour" : "fixed",
					"job", 
					this._jobId, 
					j.getUserId(),
					title.getText().toString(), 
					_adapter.getItems(), 
					Integer.valueOf(deposit.getText().toString()),
					path);
		}
		else if (_entityMode == EntityMode.MODE_STREAM)
		{
			final EditText title = (EditText) findViewById(R.id.titleEditText);
			
			// Stream proposals are always fixed and send 0 in place of a recipient user id.
			pm.createProposal("fixed", 
					"stream", 
					this._streamIdForProposal,
					0, 
					title.getText().toString(), 
					_adapter.getItems(), 
					Integer.valueOf(deposit.getText().toString()),
					path);
		}

		_proposalPostProgress.setMessage("Sending Proposal...");
		_proposalPostProgress.show();
		_proposalPostProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pm.abort();	
			}
		});

	}

	/**
	 * Both checks are computed before combining so the adapter's validation always runs alongside
	 * the deposit check. Non-numeric input counts as zero, so "abc" and "0" both fail, and an
	 * empty field fails the length test. The deposit frame is outlined as invalid or normal to
	 * match.
	 */
	protected boolean _validateClientSide() {

		EditText deposit = (EditText) findViewById(R.id.depositEditText);
		
		boolean adaptervalid = _adapter.validate();
		boolean iszero = Utilities.isNumeric(deposit.getText().toString()) ? Integer.valueOf(deposit.getText().toString()) == 0 : true;
		boolean depositvalid = (deposit.getText().toString().length() > 0
				&& Utilities.isNumeric(deposit.getText().toString()) && !iszero);
		if (!depositvalid)
			findViewById(R.id.frameLayout1).setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
		else
			findViewById(R.id.frameLayout1).setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.post_job_frame_outline));

		return adaptervalid && depositvalid;
	}
	
	/**
	 * Only fixed proposals have a footer to write the total into.
	 */
	protected void _showTotal() {
		if (_mode == ProposalMode.FIXED) {
			TextView total = (TextView) _footerView.findViewById(R.id.totalTextView);
			total.setText(_adapter.getTotal().toString());
		}
	}
	
	/**
	 * Shows the footer and hides the add-item button once the adapter holds two or more items,
	 * which caps the list at two through the UI.
	 */
	public void showFooterView() {
		if (_mode == ProposalMode.FIXED) {
			this._footerView.setVisibility(View.VISIBLE);
			View button = _footerView.findViewById(R.id.addItemButton);
			if (this._adapter.getCount() >= 2)
				button.setVisibility(View.INVISIBLE);
			else
				button.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.addItemButton) {
			// After incrementCount, if getCount reaches 2 the add button becomes invisible, so a
			// list growing from one item to two stops offering more.
			_adapter.incrementCount();
			View button = _footerView.findViewById(R.id.addItemButton);
			if (this._adapter.getCount() >= 2)
				button.setVisibility(View.INVISIBLE);
			else
				button.setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.sendProposalButton) {
			// Connectivity is checked first, so validation and the request are skipped entirely
			// when offline.
			if (!NetworkManager.getInstance().isNetworkAvailable(
					getApplicationContext()))
				Toast.makeText(getApplicationContext(),
						"You are not connected to the Internet",
						Toast.LENGTH_SHORT).show();
			else {
				if (_validateClientSide())
					_makeProposalRequest();
				else {
					if (_oneOffToast) {
						_oneOffToast = false;
						Toast toast = Toast.makeText(this, "Please make sure you have filled \nthe required fields", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			}
		}
	}

	/**
	 * Subscribes to post results, stream-load results and upload progress; the same six names must
	 * be kept in step with _removeObservers.
	 */
	protected void _registerObservers() {
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalPostedCompleteNotification, this);
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalPostedFailedNotification, this);
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalPostedBadNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewFailedNotification, this);
		ObservingService.getInstance().addObserver(AppNotifications.uploadProgressNotification, this);
	}

	protected void _removeObservers() {
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalPostedCompleteNotification, this);
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalPostedFailedNotification, this);
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalPostedBadNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamViewCompleteNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamViewFailedNotification, this);
		ObservingService.getInstance().removeObserver(AppNotifications.uploadProgressNotification, this);
	}

	/**
	 * Receives every subscribed notification and branches on its request name. Any notification
	 * other than upload progress first dismisses the current progress dialog, which covers both
	 * the send dialog and the later "Loading Stream..." dialog.
	 */
	@Override
	public void update(Observable observable, Object data) {
		
		RequestNotification requestnotification = (RequestNotification) data;
		String requestname = requestnotification.getRequestName();
		
		if (!requestnotification.getRequestName().equals(AppNotifications.uploadProgressNotification)) 
			_proposalPostProgress.dismiss();
		
		if (requestname.equals(ProposalNotifications.proposalPostedCompleteNotification)) {
			
			// The attachment state is captured before it is cleared so the analytics event can
			// tell plain proposals from ones with an attachment.
			boolean hadAttachment = _imageURI != null || _chosenImagePath != null;
			((ImageButton)findViewById(R.id.proposalAttachmentButton)).setImageResource(R.drawable.attachment_reply);
			_imageURI = null;
			_chosenImagePath = null;
			
			// The stream id from the response is stored for the alert's OK button and the later
			// streamViewComplete branch.
			_streamId = (Integer) requestnotification.getValues().get("streamId");
			AnalyticsTracker.getInstance().trackEvent("create_proposal_action", "create_proposal", !hadAttachment ? "message" : "attachment");
			_showProposalSentAlert();

		} else if (requestname
				.equals(ProposalNotifications.proposalPostedFailedNotification)) {

			// The failure toast is posted to the UI thread, so this branch works even if the
			// notification arrives on another thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast
							.makeText(_context,
									"We weren't able to send your Proposal \n Please try again soon...",
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			});

		} else if (requestname.equals(ProposalNotifications.proposalPostedBadNotification)) {
			// Square brackets and double quotes in the server's error text are replaced with
			// spaces, so ["Too short"] is shown as the words Too short padded with spaces.
			String error = (String) requestnotification.getValues().get("error");
			error = error.replace("[", " ");
			error = error.replace("]", " ");
			error = error.replace("\"", " ");
			Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		
		else if (requestname
				.equals(StreamNotifications.streamViewCompleteNotification)) {

			// Reloads the stream named in the post response. If it has content, job mode opens it
			// in WorkStreamActivity and stream mode sets a result code for the caller; either way
			// this activity finishes. Otherwise the user is only told where to find the proposal.
			Stream s = new Stream(this, _streamId);
			s.load();

			if (!s.isClear()) {
				if (_entityMode == EntityMode.MODE_JOB)
				{
					Intent intent = new Intent(this, WorkStreamActivity.class);
					intent.putExtra("streamId", this._streamId);
					startActivity(intent);
				}
				else if (_entityMode == EntityMode.MODE_STREAM)
				{
					this.setResult(7685);
				}
				finish();
			}

			else {
				Toast toast = Toast.makeText(
						this,
						"You can now view the progress of your Proposal in you streams...",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		} else if (requestname
				.equals(StreamNotifications.streamViewFailedNotification)) {
			Toast toast = Toast
					.makeText(
							this,
							"You can now view the progress of your Proposal in you streams...",
							Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if (requestnotification.getRequestName().equals(
				AppNotifications.uploadProgressNotification)) {

			// Progress is applied on the UI thread and only to a showing, determinate dialog, so
			// the indeterminate dialogs for text-only sends and stream loading are never changed.
			final Integer progress = (Integer) requestnotification.getValues()
					.get("progress");
			Log.d("progress", progress + "%");

			runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					if (_proposalPostProgress != null
							&& _proposalPostProgress.isShowing()
							&& !_proposalPostProgress.isIndeterminate()) 
					{
						_proposalPostProgress.setProgress(progress);
					}
				}
			});

		}

	}

	/**
	 * The alert cannot be dismissed without OK. Pressing OK requests the new stream and shows a
	 * cancelable loading dialog, and update() continues the flow when the stream notification
	 * arrives.
	 */
	public void _showProposalSentAlert() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Congratulations!");
		alert.setMessage("You have succefully sent your Proposal!");
		alert.setCancelable(false);

		alert.setNegativeButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						StreamManager sm = new StreamManager(_context);
						sm.viewStream(_streamId);

						_proposalPostProgress = new ProgressDialog((Context) CreateProposalActivity.this);
						_proposalPostProgress.setMessage("Loading Stream...");
						_proposalPostProgress.setIndeterminate(true);
						_proposalPostProgress.setCancelable(true);
						_proposalPostProgress.show();
						return;
					}
				});
		alert.show();
	}

	
	
	/**
	 * Returns a fixed subfolder on external storage, or null when storage is not mounted or the
	 * folder cannot be created. mkdirs returns false both on failure and when the folder already
	 * exists, so existence is checked before giving up.
	 */
	private File getAlbumDir() {
	    File storageDir = null;

	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        storageDir = new File (Environment.getExternalStorageDirectory()+ "/dcim/PPH");
	        if (storageDir != null) {
	            if (! storageDir.mkdirs()) {
	                if (! storageDir.exists()){
	                    storageDir = null;
	                }
	            }
	        }
	    }
	    return storageDir;
	}
	
	/**
	 * Builds the attach dialog. Capture is hidden unless a camera, an app handling the capture
	 * intent and mounted storage are all present. Remove is shown only when a gallery path or
	 * camera URI is currently set.
	 */
	protected void _showImageDialog() {
		
		final Boolean sdpresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		final Dialog dialog = new Dialog(CreateProposalActivity.this);
		dialog.setContentView(R.layout.dialog_image);
		dialog.setCancelable(true);
		dialog.setTitle("Capture or Select a photo");
       
		Button capture = (Button)dialog.findViewById(R.id.capture);
		if (!PictureUtilities.isCameraAvailable(getApplicationContext()) || !PictureUtilities.isCaptureImageIntentAvailable(getApplicationContext()) || sdpresent == false){
			capture.setVisibility(View.GONE);
			dialog.setTitle("Select a photo");
		}
		else {
			dialog.setTitle("Capture or Select a photo");
			capture.setOnClickListener(new View.OnClickListener() {

				@SuppressLint("SimpleDateFormat")
				@Override
				public void onClick(View v) {

					try {
						Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						 
						// The file name combines "IMG_" with the time in yyyyMMdd_HHmmss form, so
						// captures made in different seconds do not overwrite each other.
						String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
						String path = getAlbumDir().getAbsolutePath() + File.separator + "IMG_" + timestamp + "_" + ".jpg";
						
						File imagefile = new File(path);
						// _imageURI is stored before launch because the camera writes to this file
						// and onActivityResult reads it back from the field, not from the result
						// intent.
						_imageURI = Uri.fromFile(imagefile);
						
						i.putExtra(MediaStore.EXTRA_OUTPUT, _imageURI);
						
						startActivityForResult(i, PROPOSAL_REQUEST_CODE_CAPTURE_IMAGE);
						dialog.cancel();
					} catch (ActivityNotFoundException ex) {
						Toast toast = Toast
								.makeText(_context,
										"Your device doesn't support image capture",
										Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			});	
		}
		
		Button photo = (Button)dialog.findViewById(R.id.select);
		photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, PROPOSAL_RESULT_FROM_LOAD_IMAGE);
				dialog.cancel();
			}
		});
		
		
		Button button = (Button)dialog.findViewById(R.id.close);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		Button removebutton = (Button)dialog.findViewById(R.id.remove);
		removebutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// The Intent overload with null clears both the gallery path and the camera URI
				// and resets the icon.
				_assignChosenImage((Intent)null);
			}
		});
		
		if (_chosenImagePath == null && _imageURI == null)
			removebutton.setVisibility(View.GONE);
		else
			removebutton.setVisibility(View.VISIBLE);
		
		dialog.show();
	}
	
	/**
	 * Handles camera results. A null URI clears only the camera URI and leaves any gallery path in
	 * place. A non-null URI just confirms the attachment to the user and switches the icon; it
	 * does not store the URI, which is already held in _imageURI.
	 */
	public void _assignChosenImage(Uri uri) throws FileNotFoundException, IOException{
        ImageButton attachBtn = (ImageButton)this.findViewById(R.id.proposalAttachmentButton);
        
        if (uri == null){
        	_imageURI = null;
        	attachBtn.setImageResource(R.drawable.attachment_reply);
        }
        else
        {
		
			Toast toast = Toast.makeText(getApplicationContext(), "Your attachment will be sent along with your proposal", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			attachBtn.setImageResource(R.drawable.attachment_gallery);
			attachBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
	}
	
	
	/**
	 * Handles gallery results by resolving the picked content URI to a file path through the
	 * MediaStore DATA column. The confirmation toast is shown before the lookup, and when no path
	 * can be read the method returns without changing the stored path or the icon. The cursor is
	 * closed in finally so it is released even if reading fails.
	 */
	public void _assignChosenImage(Intent data){
		ImageButton attachBtn = (ImageButton)this.findViewById(R.id.proposalAttachmentButton);
		
		if (data == null){
			_chosenImagePath = null;
			_imageURI = null;
			attachBtn.setImageResource(R.drawable.attachment_reply);
		}
		else
		{
			Toast toast = Toast.makeText(getApplicationContext(), "Your attachment will be sent along with your proposal", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
	
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
	
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			String picturePath = null;
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
	
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if (columnIndex >= 0)
							picturePath = cursor.getString(columnIndex);
					}
				} finally {
					cursor.close();
				}
			}
			if (picturePath == null)
				return;
			
			_chosenImagePath = picturePath;
			
			attachBtn.setImageResource(R.drawable.attachment_gallery);
			attachBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}
}
