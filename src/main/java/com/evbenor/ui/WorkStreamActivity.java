/*
 * Shows the messages of one stream in a pull-to-refresh list and lets the user act on them: send a
 * quick reply with an optional photo, request, cancel, decline or pay a deposit, leave or answer
 * feedback, and open the linked hourlie or job. Each action hands the network work to a manager
 * object and returns at once; the result comes back later through update(), which the activity
 * receives as an Observer registered with ObservingService in onCreate and removed in onDestroy. A
 * full load is a chain: getStreamPageCount, then viewStream on the count result, then
 * retrieveStreamMessagesForPage on the view result, and the list result is merged into
 * _streamMessageIds, the list the adapter shows. Most operations share the single progress dialog
 * in _dialog, which their completion branches dismiss, and _fromMessage tells the next list result
 * whether to scroll to the newest row.
 */
package com.evbenor.ui;

import adapter.StreamViewAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import api.DepositManager;
import api.FeedbackApiManager;
import api.HourlieManager;
import api.JobManager;
import api.PaymentManager;
import api.RequestNotification;
import api.StreamManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import config.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import model.Hourlie;
import model.Job;
import model.Stream;
import model.StreamMessage;
import model.User;

import notifications.AppNotifications;
import notifications.DepositNotifications;
import notifications.FeedbackNotifications;
import notifications.HourlieNotifications;
import notifications.InvoiceNotifications;
import notifications.JobNotifications;
import notifications.PaymentNotifications;
import notifications.ProposalNotifications;
import notifications.StreamNotifications;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.PictureUtilities;
import utilities.Utilities;

/**
 * One screen acts as Observer for manager results, as item-click, touch and refresh listener for
 * the list, and as click listener for the title. The touch listener only records where the finger
 * was, so onItemClick can split each row into a left and a right tap zone.
 */
public class WorkStreamActivity extends SherlockActivity implements Observer, OnItemClickListener, OnTouchListener, OnRefreshListener<ListView>, OnClickListener {
	
	/**
	 * Static, so every instance of this activity shares it; each onCreate that gets past the
	 * network check replaces it with its own list view.
	 */
	private static ListView _listView;
	private PullToRefreshListView _pullToRefreshListView;
	/**
	 * Message ids in display order, oldest first; older pages are inserted at the front. The same
	 * list object is handed to the adapter through setList after each change.
	 */
	private ArrayList<Integer> _streamMessageIds;
	private StreamViewAdapter _adapter;
	/**
	 * The one progress dialog that whichever operation started last has replaced; completion and
	 * failure branches in update() dismiss it, and the hourlie and job branches only open their
	 * screen while it is still showing.
	 */
	private ProgressDialog _dialog;
	/**
	 * Separate from _dialog so that a checkout in progress keeps its own Cancel button and is not
	 * dismissed by other results.
	 */
	private ProgressDialog _paymentDialog;
	/**
	 * Read from the "streamId" intent extra; it keys every manager request and every Stream load
	 * on this screen.
	 */
	private Integer _streamId;
	private String _replyMessage = "";	
	/**
	 * Holds the last text typed into the deposit, feedback or feedback-reply dialog; for the
	 * deposit dialog it carries the amount as text.
	 */
	private String _feedbackText = "";
	private Context _context;
	private Menu _menu;
	/**
	 * Set from the count result and passed as the page number to fetch, so the first load asks for
	 * the page whose number equals the count. onRefresh treats a count of 1 as having no older
	 * page.
	 */
	private Integer _pageCount;
	/**
	 * Link to the page of older messages, taken from each list result; a null value or the text
	 * "null" means there is none to pull.
	 */
	private String _previousUrl;
	private PaymentManager _paymentManager;
	private ProgressBar _progress;
	/**
	 * X coordinate of the last touch on the list, written by onTouch just before the click that
	 * onItemClick receives.
	 */
	private int _touchX = 0;
	private SessionManager _session;
	/**
	 * When true, the next list result scrolls to the last row; every list result resets it to
	 * false, so pulling older pages does not jump to the bottom.
	 */
	private boolean _fromMessage = true;
	private boolean _allowsProposal;
	private boolean _allowsInvoice;
	private boolean _allowsDepositRequest;
	/**
	 * Value of the "pop" extra; when true, going back opens HomeActivity first.
	 */
	private Boolean _pops;
	/**
	 * Chooses what tapping the title opens; set once in onCreate from the stream's hourlie and job
	 * ids.
	 */
	private int _entityMode = STREAM_NO_MODE;
	/**
	 * Set by the payment dialog's Cancel button and cleared when a checkout starts; while it is
	 * set, checkout results that arrive later are skipped in update().
	 */
	private boolean _paymentCancelled = false;
	/**
	 * File URI the camera was told to write to; it is set before the camera starts and cleared
	 * after a send succeeds or the attachment is removed.
	 */
	private Uri _imageURI;
	/**
	 * File path of a gallery image looked up through MediaStore; a quick reply uses it in
	 * preference to _imageURI.
	 */
	private String _chosenImagePath = null;
	
	/**
	 * Request codes for the gallery pick and camera capture; they differ from the 333, 4367, 7685
	 * and 2378 codes used for the other screens so onActivityResult can tell the results apart.
	 */
	private static final int STREAM_RESULT_FROM_LOAD_IMAGE = 3;
	private static final int STREAM_REQUEST_CODE_CAPTURE_IMAGE = 103;
	
	/**
	 * Modes for _entityMode: no linked entity, a job, or an hourlie.
	 */
	private static final int STREAM_NO_MODE = 0;
	private static final int STREAM_JOB_MODE = 1;
	private static final int STREAM_HOULRIE_MODE = 2;

	/**
	 * Builds the screen and starts the first load. Without a network connection it only shows a
	 * toast, and every field set in the else branch stays unset for the life of this instance.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workstream);
		AnalyticsTracker.getInstance().trackPageView("android_app_stream");
		
		ActionBar ac = this.getSupportActionBar();
		ac.setTitle("WorkStream");
		ac.setDisplayHomeAsUpEnabled(true);
		
		if(!isOnline()) {
			Toast.makeText(getApplicationContext(), "You are not connected to the Internet", Toast.LENGTH_LONG).show();
		} else {				
			_context = this;
			_session = new SessionManager(getApplicationContext());
			_session.checkLogin();
			_progress = (ProgressBar)findViewById(R.id.progressBar1);
			
			// Bundle.getInt and getBoolean give 0 and false when the key is absent.
			_streamId = this.getIntent().getExtras().getInt("streamId");
			_pops = this.getIntent().getExtras().getBoolean("pop");
			
			Stream s = new Stream(this, _streamId);
			s.load();
			
			TextView title = (TextView)findViewById(R.id.txtViewTitle);
			// Title format, for a stream with id 12, title Logo and escrow 50: "#12 - Logo -
			// Escrow: " followed by the currency symbol, a space and 50. The same string is
			// rebuilt when the view result arrives.
			title.setText("#" + s.getId() + " - " + s.getTitle() + " - Escrow: " + Utilities.getCurrencySymbol(s.getCurrency()) + " " + s.getEscrowAmount());
			
			View arrow = findViewById(R.id.arrowView);
			
			// Both ids at 0 means nothing is linked, so the arrow is hidden and the title gets no
			// click listener. When both are set, the hourlie id is checked first and wins.
			if(s.getHourlieId().equals(0) && s.getJobId().equals(0)){
				arrow.setVisibility(View.INVISIBLE);
			} else {
				if(!s.getHourlieId().equals(0)){
					arrow.setVisibility(View.VISIBLE);
					_entityMode = STREAM_HOULRIE_MODE;
				} else if(!s.getJobId().equals(0)){
					arrow.setVisibility(View.VISIBLE);
					_entityMode = STREAM_JOB_MODE;
				}
				
				title.setOnClickListener(this);
			}
			
			// Marks the stream as read when its read-at field is still empty.
			_readStream();
			
			_pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
			_pullToRefreshListView.setOnRefreshListener(this);
			
			// The pull-to-refresh widget wraps a plain ListView; the dividers, selector and
			// listeners go on that inner view.
			_listView = _pullToRefreshListView.getRefreshableView();		
			_listView.setDivider(null); 
			_listView.setDividerHeight(0);
			_listView.setSelector(getResources().getDrawable(R.drawable.main_list_selector));
			
			registerForContextMenu(_listView);
			
			// onTouch returns false, so recording the x position does not stop the list from
			// delivering the item click.
			_listView.setOnTouchListener(this);
			_listView.setOnItemClickListener(this);
			
			// The reply field acts as a button: tapping it opens the quick-reply dialog, and long
			// press and selection are turned off so no text is typed into it directly.
			EditText replyEdit = (EditText)findViewById(R.id.quickReplyEdit);
			replyEdit.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					_showContactDlg();
				}
			});
			
			replyEdit.setLongClickable(false);
			
			ImageButton attachBtn = (ImageButton)findViewById(R.id.attachmentButton);
			attachBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					_showImageDialog();
				}
			});
			
			// setTextIsSelectable only exists from API level 11, hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				replyEdit.setTextIsSelectable(false);
			}
			
			_streamMessageIds = new ArrayList<Integer>();
			// The adapter registers its own observers here and removes them in onDestroy.
			_adapter = new StreamViewAdapter(this, _streamId);
			_adapter.registerObservers();
			_listView.setAdapter(_adapter);
				
			// Observers are registered before the first request is sent, so its result cannot be
			// delivered before the activity is listening.
			_registerObservers();
			
			// Starts the count, then view, then page chain that update() carries on.
			StreamManager sm = new StreamManager(this);
			sm.getStreamPageCount(_streamId);
			
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}
	
	/**
	 * Starts a deposit checkout. The progress dialog ignores the back key, but its Cancel button
	 * sets _paymentCancelled and closes it; the request is not stopped, and update() skips its
	 * result while the flag is set. A successful result opens PaymentWebViewActivity with request
	 * code 333, and an OK result from there reloads the list in onActivityResult.
	 */
	protected void _connectToPayment(Integer id) {
		_paymentCancelled = false;
		_paymentDialog = new ProgressDialog(this);
		_paymentDialog.setMessage("Contacting payment service...");
		_paymentDialog.setCancelable(false);
		
		_paymentDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				_paymentCancelled = true;
				dialog.cancel();
			}
		});

		_paymentDialog.show();
		
		_paymentManager = new PaymentManager(_context);
		// The second argument names the payment provider used for the checkout.
		_paymentManager.checkOutDeposit(id, "adyen");
	}

	protected void _showAcceptDepositDialog(Integer id) {
		_connectToPayment(id);		
	}
		
	/**
	 * Offers approve, decline or do nothing for a pending deposit request addressed to this user.
	 * Decline sends the request and shows _dialog until a deposit-decline result arrives; approve
	 * goes straight to the payment checkout.
	 */
	private void _showApproveOrDeclineDepositDialog(final Integer id){
		final Dialog dialog = new Dialog(WorkStreamActivity.this);
		dialog.setContentView(R.layout.dialog_deposit_accept_decline);
		dialog.setCancelable(true);
		dialog.setTitle("Decline deposit request");
		
		Button buttonApprove = (Button)dialog.findViewById(R.id.depositApproveSubmitButton);
		Button button = (Button)dialog.findViewById(R.id.depositDeclineSubmitButton);		
		Button buttonCancel = (Button)dialog.findViewById(R.id.depositDoNothingDeclineButton);
		
		final Integer fid = id;

		button.setOnClickListener(new OnClickListener(){
			public void onClick(final View v){
				dialog.dismiss();
				
				// The progress dialog can be cancelled, but cancelling only hides it; the decline
				// request still completes and its result still reloads the list.
				DepositManager dm = new DepositManager(_context);
				dm.declineDeposit(fid, _streamId);
				
				_dialog = new ProgressDialog(_context);
				_dialog.setMessage("Declining deposit...");
				_dialog.setIndeterminate(true);
				_dialog.setCancelable(true);
				_dialog.show();
			}
		});
		
		buttonApprove.setOnClickListener(new OnClickListener(){
			public void onClick(final View v){
				dialog.dismiss();

				_showAcceptDepositDialog(fid);
			}
		});
		
		buttonCancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Lets the user withdraw a pending deposit request; the cancel request's result dismisses
	 * _dialog and reloads the list.
	 */
	private void _showCancelDepositDialog(final Integer id){
		final Dialog dialog = new Dialog(WorkStreamActivity.this);
		dialog.setContentView(R.layout.dialog_deposit_cancel);
		dialog.setCancelable(true);
		dialog.setTitle("Cancel deposit request");
		
		Button button = (Button)dialog.findViewById(R.id.depositCancelSubmitButton);		
		Button buttonCancel = (Button)dialog.findViewById(R.id.depositDoNothingCancelButton);
		
		final Integer fid = id;

		button.setOnClickListener(new OnClickListener(){
			public void onClick(final View v){
				dialog.dismiss();
				
				DepositManager dm = new DepositManager(_context);
				dm.cancelDeposit(fid, _streamId);
				
				_dialog = new ProgressDialog(_context);
				_dialog.setMessage("Cancelling deposit...");
				_dialog.setIndeterminate(true);
				_dialog.setCancelable(true);
				_dialog.show();
			}
		});
		
		buttonCancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Asks for a deposit amount in the stream's currency, whose symbol is put in the title. A
	 * blank entry closes the dialog and sends nothing.
	 */
	private void _showDepositRequestDialog(){
		final Dialog dialog = new Dialog(WorkStreamActivity.this);
		dialog.setContentView(R.layout.dialog_deposit_request);
		dialog.setCancelable(true);
		
		Stream s = new Stream(this, _streamId);
		s.load();
		
		dialog.setTitle("Request a deposit (" + Utilities.getCurrencySymbol(s.getCurrency()) + ")");
		
		final EditText editText = (EditText)dialog.findViewById(R.id.depositRequestEditText);
		Button button = (Button)dialog.findViewById(R.id.depositRequestSubmitButton);		
		Button buttonCancel = (Button)dialog.findViewById(R.id.depositRequestCancelButton);
		
		button.setOnClickListener(new OnClickListener(){
			public void onClick(final View v){
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

				dialog.dismiss();
				
				_feedbackText = editText.getText().toString();
				
				if(!_feedbackText.trim().equals("")){
					// isNumeric filters out text, yet parseInt can still fail for a number beyond
					// the int range: "3000000000" is above 2147483647, so the "too high" toast
					// shows and the method returns before any progress dialog.
					if(Utilities.isNumeric(_feedbackText)){
						Stream s = new Stream(_context, _streamId);
						s.load();
						
						// The deposit is addressed to the stream's other participant, with the
						// stream's job id.
						User u = new User(_context, s.getParticipantId());
						u.load();
						
						try {
							DepositManager dm = new DepositManager(_context);
							dm.createDeposit(u.getId(), _streamId, s.getJobId(), Integer.parseInt(_feedbackText));
						} catch (NumberFormatException e) {
							Toast toast = Toast.makeText((Activity)_context, "The amount you entered is too high", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							return;
						}
						
						_dialog = new ProgressDialog(_context);
						_dialog.setMessage("Sending request...");
						_dialog.setIndeterminate(true);
						_dialog.setCancelable(true);
						_dialog.show();
					} else {
						Toast toast = Toast.makeText((Activity)_context, "Please enter a number value only", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						// Also hides the list spinner, since no request is sent.
						_progress.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		
		buttonCancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
		
	/**
	 * Posts a reply to the feedback whose id the tapped message carries; a blank reply is dropped
	 * after the dialog closes.
	 */
	private void _showReplyToFeedbackDialog(Integer feedbackId){
		final Integer id = feedbackId;
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_reply_feedback);
		dialog.setCancelable(true);
		dialog.setTitle("Reply to feedback");
		
		final EditText editText = (EditText)dialog.findViewById(R.id.replyFeedbackEditText);
		Button button = (Button)dialog.findViewById(R.id.replyFeedbackSubmitButton);		
		Button buttonCancel = (Button)dialog.findViewById(R.id.replyFeedbackCancelButton);
		
		button.setOnClickListener(new OnClickListener(){
			public void onClick(final View v){
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			
				dialog.dismiss();
				
				_feedbackText = editText.getText().toString();
				
				if(!_feedbackText.trim().equals("")){
					FeedbackApiManager dm = new FeedbackApiManager(_context);
					dm.replyToFeedback(id, _feedbackText);
					
					_dialog = new ProgressDialog(_context);
					_dialog.setMessage("Sending feedback...");
					_dialog.setIndeterminate(true);
					_dialog.setCancelable(true);
					_dialog.show();
				}
			}
		});
		
		buttonCancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Leaves feedback for the stream's other participant against the invoice id taken from the
	 * tapped message, with the stream's job id and the chosen star rating.
	 */
	private void _showGiveFeedbackDialog(Integer invoiceId){
		final Integer id = invoiceId;
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_give_feedback);
		dialog.setCancelable(true);
		final Stream s = new Stream(this, _streamId);
		s.load();
		
		User u = new User(this, s.getParticipantId());
		u.load();
		
		// When the loaded user reports isClear(), the name is left out and the title is just
		// "Leave feedback ".
		dialog.setTitle("Leave feedback " + (u.isClear() ? "" : " for " + u.getFirstName()));
		
		final RatingBar ratingbar = (RatingBar)dialog.findViewById(R.id.userFeedbackRatingBar);		
		final EditText editText = (EditText)dialog.findViewById(R.id.userFeedbackEditText);
		
		Button button = (Button)dialog.findViewById(R.id.userFeedbackSubmitButton);
		button.setOnClickListener(new OnClickListener(){
			public void onClick(final View v){
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			
				dialog.dismiss();
				
				_feedbackText = editText.getText().toString();
				
				if(!_feedbackText.trim().equals("")){
					FeedbackApiManager dm = new FeedbackApiManager(_context);
					// The rating is cast to int, so any fraction is dropped: 4.5 stars would be
					// sent as 4.
					dm.postFeedback(s.getParticipantId(), s.getJobId(), id, _feedbackText, (int)ratingbar.getRating());
					
					_dialog = new ProgressDialog(_context);
					_dialog.setMessage("Sending feedback...");
					_dialog.setIndeterminate(true);
					_dialog.setCancelable(true);
					_dialog.show();
				}
			}
		});
		
		Button buttonCancel = (Button)dialog.findViewById(R.id.userFeedbackCancelButton);
		buttonCancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			
				dialog.dismiss();
			}
		});
		
		final TextView ratingtext = (TextView)dialog.findViewById(R.id.userFeedbackTextView);
		
		ratingbar.setOnRatingBarChangeListener(new OnRatingBarChangeListener(){

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Maps the whole-star rating to a label; 0, or any value outside 1 to 5, shows the
				// empty string.
				int r = (int)rating;
				
				switch(r) {
					case 1:
						ratingtext.setText(_context.getResources().getString(R.string.rating_very_bad));
						break;
					case 2:
						ratingtext.setText(_context.getResources().getString(R.string.rating_not_good));
						break;
					case 3:
						ratingtext.setText(_context.getResources().getString(R.string.rating_neutral));
						break;
					case 4:
						ratingtext.setText(_context.getResources().getString(R.string.rating_very_good));
						break;
					case 5:
						ratingtext.setText(_context.getResources().getString(R.string.rating_excellent));
						break;
					default:
						ratingtext.setText(_context.getResources().getString(R.string.empty));
						break;
				}
			}
			
		});
		
		dialog.show();
	}

	/**
	 * Opens the reply dialog, which ignores the back key so only its two buttons close it. On
	 * send, a gallery path is used first, then the camera file, then no attachment. With an
	 * attachment the progress dialog is horizontal and determinate, so upload-progress results can
	 * fill it; text alone gets an indeterminate one. A blank message closes the dialog and sends
	 * nothing, and any chosen attachment stays for the next reply.
	 */
	private void _showContactDlg() {
		final Dialog dialog = new Dialog(WorkStreamActivity.this);
		dialog.setContentView(R.layout.dialog_stream_reply);
		dialog.setCancelable(false);
		dialog.setTitle("Quick reply...");
		
		final EditText replyText = (EditText)dialog.findViewById(R.id.editText1);
		
		Button replyButton = (Button)dialog.findViewById(R.id.button1);
		
		replyButton.setOnClickListener(new OnClickListener(){
			public void onClick(final View v){
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(replyText.getWindowToken(), 0);
				
				dialog.dismiss();
				
				_replyMessage = replyText.getText().toString();
				
				if(!_replyMessage.trim().equals("")){
					_dialog = new ProgressDialog(_context);
				
					final StreamManager sm = new StreamManager(_context);
					
					if(_chosenImagePath != null){	
						sm.sendMessage(_streamId, _replyMessage, _chosenImagePath);
						_dialog.setIndeterminate(false);
						_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					} else if (_imageURI != null) {
						sm.sendMessage(_streamId, _replyMessage, _imageURI.getPath());
						_dialog.setIndeterminate(false);
						_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					} else {	
						sm.sendMessage(_streamId, _replyMessage, null);
						_dialog.setIndeterminate(true);					
					}
					
					_dialog.setMessage("Sending message...");
					_dialog.setCancelable(true);
					_dialog.show();
					// Cancelling the sending dialog calls abort() on the same StreamManager that
					// is sending.
					_dialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {	
							sm.abort();
						}
					});
				}
			}
		});

		Button buttonCancel = (Button)dialog.findViewById(R.id.button2);
		buttonCancel.setOnClickListener(new OnClickListener(){
			public void onClick(final View v){
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(replyText.getWindowToken(), 0);
				
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Asks the shared NetworkManager whether a network is available; onCreate skips all setup when
	 * it is not.
	 */
	public boolean isOnline() {
		NetworkManager nm = NetworkManager.getInstance();
		return nm.isNetworkAvailable(this);
	}
	
	/**
	 * Runs after every list result. It asks the stream which of proposal, invoice and deposit
	 * request are allowed, keeps the answers for onOptionsItemSelected, enables the matching menu
	 * items and shows the more and refresh items. It needs _menu, so onCreateOptionsMenu must
	 * already have run.
	 */
	protected void _assignAllowedActions(){
		StreamManager s = new StreamManager(_context);
		_allowsProposal = s.streamAllowsProposal(_streamId);
		_allowsInvoice =  s.streamAllowsInvoice(_streamId);
		_allowsDepositRequest = s.streamAllowsDeposit(_streamId);
		
		MenuItem more = _menu.findItem(R.id.more_action);
		more.setVisible(true);
		
		MenuItem refresh = _menu.findItem(R.id.refresh_action);
		refresh.setVisible(true);
		
		MenuItem i = _menu.findItem(R.id.make_stream_proposal_action);
		if(_allowsProposal){
			i.setEnabled(true);
		} else {
			i.setEnabled(false);
		}
		
		i = _menu.findItem(R.id.make_stream_invoice_action);
		if(_allowsInvoice){
			i.setEnabled(true);
		} else {
			i.setEnabled(false);
		}
		
		i = _menu.findItem(R.id.make_stream_deposit_action);
		if(_allowsDepositRequest){
			i.setEnabled(true);
		} else {
			i.setEnabled(false);
		}	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.stream_view_options_menu, menu);
		// Kept so that _assignAllowedActions and onActivityResult can change the items later.
		_menu = menu;
		return true;
	}
	
	/**
	 * Each time the menu is prepared, the more and refresh items are hidden again; only
	 * _assignAllowedActions makes them visible, after a list result.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		MenuItem more = menu.findItem(R.id.more_action);
		more.setVisible(false);
		
		MenuItem refresh = menu.findItem(R.id.refresh_action);
		refresh.setVisible(false);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Proposal and invoice screens are started for a result with codes 7685 and 2378; the
		// action flags are checked again here, so a disabled item that still gets selected only
		// shows a toast.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.make_stream_proposal_action:
				if(_allowsProposal){
					Intent i = new Intent(this, CreateProposalActivity.class);
					i.putExtra("streamId", _streamId);
					startActivityForResult(i, 7685);
				} else {
					Toast toast = Toast.makeText(this, "You aren't allowed to make a Proposal in this WorkStream", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;	
			case R.id.make_stream_invoice_action:
				if(_allowsInvoice){
					Intent i = new Intent(this, CreateInvoiceActivity.class);
					i.putExtra("streamId", _streamId);
					startActivityForResult(i, 2378);
				} else {
					Toast toast = Toast.makeText(this, "You aren't allowed to create an Invoice in this WorkStream", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			case R.id.make_stream_deposit_action:
				if(_allowsDepositRequest){
					_showDepositRequestDialog();
				} else {
					Toast toast = Toast.makeText(this, "You aren't allowed to make a Deposit Request in this WorkStream", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;	
			case R.id.refresh_action:
				if(_dialog != null){
					if(_dialog.isShowing()){
						_dialog.dismiss();
					}
				}
				
				// Clearing drops any older pages already pulled in, so the list restarts from the
				// single page the chain fetches; _fromMessage set to true then scrolls to the
				// newest row.
				_streamMessageIds.clear();
				_adapter.setList(_streamMessageIds);
				_adapter.notifyDataSetChanged();
				
				StreamManager s = new StreamManager(this);
				s.getStreamPageCount(_streamId);
				
				_progress.setVisibility(View.VISIBLE);
				_fromMessage = true;
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Restarts this screen with the same intent; the no-animation flag keeps the swap from showing
	 * a transition.
	 */
	public void reload() {
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		startActivity(intent);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	/**
	 * With "pop" true, HomeActivity is started and this activity finished; the default back
	 * handling and the left-push transition then run in every case.
	 */
	@Override
	public void onBackPressed() {
		if(_pops != null) {
			if(_pops.equals(true)) {
				Intent setIntent = new Intent(this, HomeActivity.class);
				setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivity(setIntent);
				finish();
			}
		}
		
		super.onBackPressed();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	@Override
	public void onDestroy() {
		// The adapter is null when onCreate stopped at the network check.
		if(_adapter != null) {
			_adapter.removeObservers();
		}
		_removeObservers();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// An OK result from the payment web view (333) or from an invoice or proposal screen
		// (4367) reloads the list from the start, as the refresh action does.
		if (resultCode == RESULT_OK) {
		    if(requestCode == 333 || requestCode == 4367) {
		    	if(_dialog != null){
					if(_dialog.isShowing()){
						_dialog.dismiss();
					}
				}
		    	
		    	_streamMessageIds.clear();
				_adapter.setList(_streamMessageIds);
				_adapter.notifyDataSetChanged();
				
				StreamManager s = new StreamManager(this);
				s.getStreamPageCount(_streamId);
				
				_progress.setVisibility(View.VISIBLE);
				_fromMessage = true;
		    }
		} else if(resultCode == 7685 || resultCode == 2378){
			MenuItem more = _menu.findItem(R.id.more_action);
			more.setVisible(false);
			
			MenuItem refresh = _menu.findItem(R.id.refresh_action);
			refresh.setVisible(false);
			
			_streamMessageIds.clear();
			_adapter.setList(_streamMessageIds);
			_adapter.notifyDataSetChanged();
    		
			StreamManager s = new StreamManager(this);
			s.getStreamPageCount(_streamId);
			
			_progress.setVisibility(View.VISIBLE);
			_fromMessage = true;
		}
		
		// A gallery pick has no data when the user backs out, so nothing changes then.
		if (requestCode == STREAM_RESULT_FROM_LOAD_IMAGE && data != null) {
			_assignChosenImage(data);
		} else if(requestCode == STREAM_REQUEST_CODE_CAPTURE_IMAGE) {
			try {
				// The camera was told to write to the file that _imageURI already names, so that
				// field is passed back in, or null when the capture did not complete.
				_assignChosenImage(resultCode == RESULT_OK ? _imageURI : null);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			};
		}
	}
	
	/**
	 * Marks the stream as read on the server when it is loaded and its read-at field is empty or
	 * holds the text "null"; a stream that reports isClear() is left alone.
	 */
	public void _readStream() {
		Stream s = new Stream(this, _streamId);
		s.load();
		
		if(!s.isClear()) {
			if(s.getReadAt().equals("") || s.getReadAt().equals("null")) {
				StreamManager stm = new StreamManager(this);
				stm.readStream(_streamId, false);
			}	
		}
	}
 	
	/**
	 * Subscribes this activity to every result name that update() handles. The list must match
	 * _removeObservers name for name, or a finished activity would keep receiving results.
	 */
	protected void _registerObservers() {
		ObservingService.getInstance().addObserver(StreamNotifications.streamMessageListCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamMessageListFailedNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamMessageCountCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamMessageCountFailedNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamSendMessageCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamSendMessageFailedNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamSendMessageBadNotification, this);
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalCancelCompleteNotification, this);
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalDeclineCompleteNotification, this);
		ObservingService.getInstance().addObserver(PaymentNotifications.checkoutProposalAcceptedPurchaseNotification, this);
		ObservingService.getInstance().addObserver(PaymentNotifications.checkoutDepositAcceptedPurchaseNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieDownloadCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieDownloadFailedNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobFailNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewFailedNotification, this);
		ObservingService.getInstance().addObserver(FeedbackNotifications.userPostedFeedbackCompleteNotification, this);
		ObservingService.getInstance().addObserver(FeedbackNotifications.userPostedFeedbackFailedNotification, this);
		ObservingService.getInstance().addObserver(FeedbackNotifications.userPostedFeedbackBadNotification, this);
		ObservingService.getInstance().addObserver(FeedbackNotifications.feedbackStreamReplyCompleteNotification, this);
		ObservingService.getInstance().addObserver(FeedbackNotifications.feedbackStreamReplyFailedNotification, this);
		ObservingService.getInstance().addObserver(FeedbackNotifications.feedbackStreamReplyBadNotification, this);
		ObservingService.getInstance().addObserver(DepositNotifications.depositCreateCompleteNotification, this);
		ObservingService.getInstance().addObserver(DepositNotifications.depositCreateFailedNotification, this);
		ObservingService.getInstance().addObserver(DepositNotifications.depositCreateBadNotification, this);
		ObservingService.getInstance().addObserver(DepositNotifications.depositCancelCompleteNotification, this);
		ObservingService.getInstance().addObserver(DepositNotifications.depositCancelFailedNotification, this);
		ObservingService.getInstance().addObserver(DepositNotifications.depositCancelBadNotification, this);
		ObservingService.getInstance().addObserver(DepositNotifications.depositDeclineCompleteNotification, this);
		ObservingService.getInstance().addObserver(DepositNotifications.depositDeclineFailedNotification, this);
		ObservingService.getInstance().addObserver(DepositNotifications.depositDeclineBadNotification, this);
		ObservingService.getInstance().addObserver(PaymentNotifications.checkoutDepositAcceptedCompleteNotification, this);
		ObservingService.getInstance().addObserver(PaymentNotifications.checkoutDepositAcceptedFailedNotification, this);
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceCancelCompleteNotification, this);
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceCancelFailedNotification, this);
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceDeclineCompleteNotification, this);
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceDeclineFailedNotification, this);
		ObservingService.getInstance().addObserver(PaymentNotifications.invoiceReleasePurchaseNotification, this);
		ObservingService.getInstance().addObserver(PaymentNotifications.invoiceReleaseCompleteNotification, this);
		ObservingService.getInstance().addObserver(PaymentNotifications.invoiceAcceptPurchaseNotification, this);
		ObservingService.getInstance().addObserver(AppNotifications.uploadProgressNotification, this);
	}
	
	/**
	 * Mirror of _registerObservers; called from onDestroy.
	 */
	protected void _removeObservers() {
		ObservingService.getInstance().removeObserver(StreamNotifications.streamMessageListCompleteNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamMessageListFailedNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamMessageCountCompleteNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamMessageCountFailedNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamSendMessageCompleteNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamSendMessageFailedNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamSendMessageBadNotification, this);
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalCancelCompleteNotification, this);
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalDeclineCompleteNotification, this);
		ObservingService.getInstance().removeObserver(PaymentNotifications.checkoutProposalAcceptedPurchaseNotification, this);
		ObservingService.getInstance().removeObserver(PaymentNotifications.checkoutDepositAcceptedPurchaseNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieDownloadCompleteNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieDownloadFailedNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobFailNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamViewCompleteNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamViewFailedNotification, this);
		ObservingService.getInstance().removeObserver(FeedbackNotifications.userPostedFeedbackCompleteNotification, this);
		ObservingService.getInstance().removeObserver(FeedbackNotifications.userPostedFeedbackFailedNotification, this);
		ObservingService.getInstance().removeObserver(FeedbackNotifications.userPostedFeedbackBadNotification, this);
		ObservingService.getInstance().removeObserver(FeedbackNotifications.feedbackStreamReplyCompleteNotification, this);
		ObservingService.getInstance().removeObserver(FeedbackNotifications.feedbackStreamReplyFailedNotification, this);
		ObservingService.getInstance().removeObserver(FeedbackNotifications.feedbackStreamReplyBadNotification, this);
		ObservingService.getInstance().removeObserver(DepositNotifications.depositCreateCompleteNotification, this);
		ObservingService.getInstance().removeObserver(DepositNotifications.depositCreateFailedNotification, this);
		ObservingService.getInstance().removeObserver(DepositNotifications.depositCreateBadNotification, this);
		ObservingService.getInstance().removeObserver(DepositNotifications.depositCancelCompleteNotification, this);
		ObservingService.getInstance().removeObserver(DepositNotifications.depositCancelFailedNotification, this);
		ObservingService.getInstance().removeObserver(DepositNotifications.depositCancelBadNotification, this);
		ObservingService.getInstance().removeObserver(DepositNotifications.depositDeclineCompleteNotification, this);
		ObservingService.getInstance().removeObserver(DepositNotifications.depositDeclineFailedNotification, this);
		ObservingService.getInstance().removeObserver(DepositNotifications.depositDeclineBadNotification, this);
		ObservingService.getInstance().removeObserver(PaymentNotifications.checkoutDepositAcceptedCompleteNotification, this);
		ObservingService.getInstance().removeObserver(PaymentNotifications.checkoutDepositAcceptedFailedNotification, this);
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceCancelCompleteNotification, this);
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceCancelFailedNotification, this);
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceDeclineCompleteNotification, this);
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceDeclineFailedNotification, this);
		ObservingService.getInstance().removeObserver(PaymentNotifications.invoiceReleasePurchaseNotification, this);
		ObservingService.getInstance().removeObserver(PaymentNotifications.invoiceReleaseCompleteNotification, this);
		ObservingService.getInstance().removeObserver(PaymentNotifications.invoiceAcceptPurchaseNotification, this);
		ObservingService.getInstance().removeObserver(AppNotifications.uploadProgressNotification, this);
	}

	/**
	 * Every result reaches this one method and is routed by its request name; the first matching
	 * branch wins. ObservingService delivers results from all screens, so a branch can run for a
	 * request this screen did not start.
	 */
	@Override
	public void update(Observable observable, Object data) {
		RequestNotification notification = (RequestNotification)data;		
		
		if(notification.getRequestName().equals(StreamNotifications.streamMessageListCompleteNotification)) {
			// Stops the pull animation whether this list came from the first load or from a pull
			// for older messages.
			_pullToRefreshListView.onRefreshComplete();

			ArrayList<Integer> list = (ArrayList<Integer>)notification.getValues().get("currentStreamMessageList");

			ArrayList<Integer> current = new ArrayList<Integer>();
			
			// Each id is kept only when it is new to the list and its message belongs to this
			// stream, which filters out results meant for other streams. With [10, 11] held and
			// [8, 9, 10] received, current becomes [8, 9] and the list [8, 9, 10, 11].
			for (Integer o : list) {
				StreamMessage message = new StreamMessage(this, o);
				message.load();
				
				if(!_streamMessageIds.contains(o) && _streamId.equals(message.getStreamId())) {
					current.add(o);
				}
			}
			
			// Incoming pages hold older messages, so they go in front of what is shown.
			_streamMessageIds.addAll(0, current);
			
			_previousUrl = (String)notification.getValues().get("previousUrl");
			
			_adapter.setList(_streamMessageIds);
			_adapter.notifyDataSetChanged();
			
			_progress.setVisibility(View.INVISIBLE);
			
			Log.d("_streamMessageIds", _streamMessageIds.toString());
			
			// Only a reset load scrolls to the newest row; after a pull for older messages the
			// position is left alone.
			if(_fromMessage){
				_listView.setSelection(_streamMessageIds.size() - 1);
			}
			
			_fromMessage = false;
			
			_assignAllowedActions();
		} else if(notification.getRequestName().equals(StreamNotifications.streamMessageCountCompleteNotification)) {
			// Second step of the load chain: remember the page count, then ask for the stream
			// view.
			_pageCount = (Integer)notification.getValues().get("pageCount");
			
			StreamManager s = new StreamManager(this);		
			s.viewStream(_streamId);
		} else if(notification.getRequestName().equals(StreamNotifications.streamViewCompleteNotification)) {
			// Third step: redraw the title, whose escrow amount may have changed, then fetch page
			// number _pageCount.
			Stream s = new Stream(this, _streamId);
			s.load();
			
			TextView title = (TextView)findViewById(R.id.txtViewTitle);
			title.setText("#" + s.getId() + " - " + s.getTitle() + " - Escrow: " + Utilities.getCurrencySymbol(s.getCurrency()) + " " + s.getEscrowAmount());
						
			StreamManager sm = new StreamManager(this);
			sm.retrieveStreamMessagesForPage(_streamId, _pageCount);
		} else if(notification.getRequestName().equals(StreamNotifications.streamMessageListFailedNotification) 
				|| notification.getRequestName().equals(StreamNotifications.streamMessageCountFailedNotification)
				|| notification.getRequestName().equals(StreamNotifications.streamViewFailedNotification)) {
			// A failure at any step ends the chain with a toast and hides the spinners.
			_pullToRefreshListView.onRefreshComplete();
			
			Toast toast = Toast.makeText(this, "Were couldn't retrieve your WorkStream", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			_progress.setVisibility(View.INVISIBLE);
		} else if(notification.getRequestName().equals(StreamNotifications.streamSendMessageCompleteNotification)){
			
			// Logged before the attachment fields are cleared below, so the label reflects whether
			// this message carried a photo.
			AnalyticsTracker.getInstance().trackEvent("stream_message", "stream_message_send", _imageURI == null && _chosenImagePath == null ? "message" : "attachment");
			
			
			// A sent attachment is used once: the icon goes back to plain and both attachment
			// fields are cleared.
			ImageButton attachBtn = (ImageButton)findViewById(R.id.attachmentButton);
			attachBtn.setImageResource(R.drawable.attachment_reply);
			
			_imageURI = null;
			_chosenImagePath = null;
						
			if(_dialog != null){
				if(_dialog.isShowing()){
					_dialog.dismiss();
				}
			}
			
			_streamMessageIds.clear();
			_adapter.setList(_streamMessageIds);
			_adapter.notifyDataSetChanged();
			
			StreamManager s = new StreamManager(this);
			s.getStreamPageCount(_streamId);
			
			_progress.setVisibility(View.VISIBLE);
			_fromMessage = true;
		} else if(notification.getRequestName().equals(StreamNotifications.streamSendMessageFailedNotification) 
				|| notification.getRequestName().equals(StreamNotifications.streamSendMessageBadNotification)){
			
			// The chosen attachment is kept, so the next reply tries it again.
			Toast toast = Toast.makeText(this, "Were weren't able to send your message, please try again later", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			if(_dialog.isShowing()){
				_dialog.dismiss();
			}
			
		} else if(notification.getRequestName().equals(ProposalNotifications.proposalCancelCompleteNotification)
				|| notification.getRequestName().equals(ProposalNotifications.proposalDeclineCompleteNotification) 
				|| notification.getRequestName().equals(PaymentNotifications.checkoutProposalAcceptedPurchaseNotification) 
				|| notification.getRequestName().equals(PaymentNotifications.invoiceReleasePurchaseNotification)
				|| notification.getRequestName().equals(PaymentNotifications.invoiceAcceptPurchaseNotification)
				|| notification.getRequestName().equals(PaymentNotifications.checkoutDepositAcceptedPurchaseNotification)){
			if(_dialog != null){
				if(_dialog.isShowing()){
					_dialog.dismiss();
				}
			}

			// After a proposal, invoice or deposit state change the list is emptied and the
			// spinner shown, but the reload chain starts 7500 ms later, so the list stays empty
			// until then.
			_progress.setVisibility(View.VISIBLE);
			
			_streamMessageIds.clear();
			_adapter.setList(_streamMessageIds);
			_adapter.notifyDataSetChanged();
			
			_fromMessage = true;
			
			// Proposal cancel and decline log no event; the other four names each log their own.
			if(notification.getRequestName().equals(PaymentNotifications.checkoutProposalAcceptedPurchaseNotification)){
				AnalyticsTracker.getInstance().trackEvent("proposal_accepted_action", "proposal_accepted", "Stream ID: " + _streamId);
			} else if(notification.getRequestName().equals(PaymentNotifications.invoiceAcceptPurchaseNotification)){
				AnalyticsTracker.getInstance().trackEvent("invoice_paid_action", "invoice_paid", "");
			} else if(notification.getRequestName().equals(PaymentNotifications.invoiceReleasePurchaseNotification)){
				AnalyticsTracker.getInstance().trackEvent("invoice_release_action", "invoice_release", "");
			} else if(notification.getRequestName().equals(PaymentNotifications.checkoutDepositAcceptedPurchaseNotification)) {
				AnalyticsTracker.getInstance().trackEvent("deposit_paid_action", "deposit_paid", "");
			}
			
			int duration = 7500;
			
			new Handler().postDelayed(new Runnable(){
				public void run(){
					StreamManager s = new StreamManager(_context);
					s.getStreamPageCount(_streamId);
				}
			}, duration);
		} else if(notification.getRequestName().equals(HourlieNotifications.hourlieDownloadCompleteNotification)){
			// Opens the gallery only while the loading dialog from tapping the title is still
			// showing; if the user cancelled it, the downloaded hourlie is not opened.
			if(_dialog != null){
				if(_dialog.isShowing()){
					_dialog.dismiss();
					
					
					Integer hid = (Integer)notification.getValues().get("hourlieId");
					
					Intent i = new Intent(this, HourlieGalleryActivity.class);
					
					i.putExtra("hourlieId", hid);
					i.putExtra("noBuy", Boolean.TRUE);
					i.putExtra("noUser", Boolean.TRUE);
					
					startActivity(i);
				}
			}
		} else if(notification.getRequestName().equals(HourlieNotifications.hourlieDownloadFailedNotification)){
			if(_dialog != null){
				if(_dialog.isShowing()){
					_dialog.dismiss();
				}
			}
		} else if(notification.getRequestName().equals(JobNotifications.jobManagerJobNotification)) {
			// Same rule as for hourlies: the job opens only while its loading dialog is still up.
			if(_dialog != null){
				if(_dialog.isShowing()){
					_dialog.dismiss();
					
					Integer jid = (Integer)notification.getValues().get("jobId");
					
					Intent i = new Intent(getApplicationContext(), JobActivity.class);
					i.putExtra("id", jid);
					i.putExtra("hides", true);
					
					startActivity(i);
				}
			}	
		} else if(notification.getRequestName().equals(JobNotifications.jobManagerJobFailNotification)){
			if(_dialog != null){
				if(_dialog.isShowing()){
					_dialog.dismiss();
				}
			}
		} else if(notification.getRequestName().equals(FeedbackNotifications.userPostedFeedbackCompleteNotification)
				|| notification.getRequestName().equals(FeedbackNotifications.feedbackStreamReplyCompleteNotification)
				|| notification.getRequestName().equals(DepositNotifications.depositCreateCompleteNotification)){
			// New feedback, a feedback reply or a new deposit request appears after an immediate
			// reload of the list.
			if(_dialog != null){
				if(_dialog.isShowing()){
					_dialog.dismiss();
				}
			}
			
			_streamMessageIds.clear();
			_adapter.setList(_streamMessageIds);
			_adapter.notifyDataSetChanged();
			
			StreamManager s = new StreamManager(this);
			s.getStreamPageCount(_streamId);
			
			_progress.setVisibility(View.VISIBLE);
			_fromMessage = true;
			
			if(notification.getRequestName().equals(DepositNotifications.depositCreateCompleteNotification)){
				AnalyticsTracker.getInstance().trackEvent("deposit_created_action", "deposit_created", "");
			} else {
				AnalyticsTracker.getInstance().trackEvent("stream_posted_feedback", "stream_feedback_post", "");
			}
		} else if(notification.getRequestName().equals(FeedbackNotifications.userPostedFeedbackFailedNotification)
				|| notification.getRequestName().equals(FeedbackNotifications.feedbackStreamReplyFailedNotification)){
			
			Toast toast = Toast.makeText(this, "Were weren't able to send your feedback, please try again later", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			if(_dialog.isShowing()){
				_dialog.dismiss();
			}
		} else if(notification.getRequestName().equals(DepositNotifications.depositCreateFailedNotification)){
			
			Toast toast = Toast.makeText(this, "Were weren't able to send your request, please try again later", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			if(_dialog.isShowing()){
				_dialog.dismiss();
			}
		} else if(notification.getRequestName().equals(DepositNotifications.depositCreateBadNotification)
				|| notification.getRequestName().equals(DepositNotifications.depositCancelBadNotification)
				|| notification.getRequestName().equals(FeedbackNotifications.userPostedFeedbackBadNotification)
				|| notification.getRequestName().equals(DepositNotifications.depositDeclineBadNotification)
				|| notification.getRequestName().equals(FeedbackNotifications.feedbackStreamReplyBadNotification)){

			// The server's error text is shown when present; with no text only the progress dialog
			// closes.
			String error = (String)notification.getValues().get("error");
			
			if(error != null){
				Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			
			if(_dialog.isShowing()){
				_dialog.dismiss();
			}
		} else if(notification.getRequestName().equals(DepositNotifications.depositCancelCompleteNotification)
				|| notification.getRequestName().equals(DepositNotifications.depositDeclineCompleteNotification)
				|| notification.getRequestName().equals(PaymentNotifications.invoiceReleaseCompleteNotification)){
			
			// Deposit cancel or decline and invoice release reload at once, with no delay.
			if(_dialog != null){
				if(_dialog.isShowing()){
					_dialog.dismiss();
				}
			}
			
			_streamMessageIds.clear();
			_adapter.setList(_streamMessageIds);
			_adapter.notifyDataSetChanged();

			StreamManager s = new StreamManager(this);
			s.getStreamPageCount(_streamId);
			
			_progress.setVisibility(View.VISIBLE);
			_fromMessage = true;
		} else if(notification.getRequestName().equals(DepositNotifications.depositCancelFailedNotification)){
			
			Toast toast = Toast.makeText(this, "Were weren't able to cancel your deposit, please try again later", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			if(_dialog.isShowing()){
				_dialog.dismiss();
			}
		} else if(notification.getRequestName().equals(DepositNotifications.depositDeclineFailedNotification)){
			
			Toast toast = Toast.makeText(this, "Were weren't able to decline this deposit, please try again later", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			if(_dialog.isShowing()){
				_dialog.dismiss();
			}
		} else if(!_paymentCancelled && notification.getRequestName().equals(PaymentNotifications.checkoutDepositAcceptedCompleteNotification)) {
				final String nextUrl = (String)notification.getValues().get("nextUrl");
				
				_paymentDialog.cancel();
				
				Intent intent = new Intent(this, PaymentWebViewActivity.class);
				intent.putExtra("url", nextUrl);
				intent.putExtra("acceptDeposit", Boolean.TRUE);
				startActivityForResult(intent, 333);
		} else if(!_paymentCancelled && notification.getRequestName().equals(PaymentNotifications.checkoutDepositAcceptedFailedNotification)) {
			_paymentDialog.cancel();
			
			Toast toast = Toast.makeText(this, "We're sorry but you can't complete this payment right now...", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if(notification.getRequestName().equals(InvoiceNotifications.invoiceCancelCompleteNotification) 
				|| notification.getRequestName().equals(InvoiceNotifications.invoiceDeclineCompleteNotification)) {
			// The reload is posted with a zero delay, so it runs after this update() call has
			// returned.
			if(_dialog != null){
				if(_dialog.isShowing()){
					_dialog.dismiss();
				}
			}
			
			_progress.setVisibility(View.VISIBLE);
			
			_streamMessageIds.clear();
			_adapter.setList(_streamMessageIds);
			_adapter.notifyDataSetChanged();
			
			_fromMessage = true;
			
			new Handler().postDelayed(new Runnable(){
				public void run(){
					StreamManager s = new StreamManager(_context);
					s.getStreamPageCount(_streamId);
				}
			}, 0);
		} else if(notification.getRequestName().equals(AppNotifications.uploadProgressNotification)) {
			// The percent is applied on the UI thread through runOnUiThread, whichever thread
			// delivers the result, and only to a determinate dialog: a value of 42 moves the bar
			// to 42 of the default maximum of 100.
			final Integer progress = (Integer)notification.getValues().get("progress");
			
			Log.d("progress", progress + "%");
			
			runOnUiThread(new Runnable(){
				@Override
		        public void run() {
		        	if(_dialog != null){
		        		if(_dialog.isShowing()){
		        			if(!_dialog.isIndeterminate()){
		        				_dialog.setProgress(progress);
		        			}	
		        		}
					}
		        }
		    });
		}
	}
	
	/**
	 * Only records the x position; returning false lets the list go on to fire the item click.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		_touchX = (int)event.getX();
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position - 1 allows for the header row that the pull-to-refresh list places above the
		// items.
		Integer messageid = (Integer)_adapter.getItem(position - 1);
		
		StreamMessage message = new StreamMessage(this, messageid);
		message.load();
		
		// Taps on the left side of a row open the author's profile or the attachments
		if(_touchX < Constants.TAP_X_COORD) {
			
			// With no attachments the left tap opens the author's profile; otherwise it opens the
			// attachment list for that message.
			if(message.messageHasAttachments() == 0) {
				Intent i = new Intent(this, FreelancerProfileActivity.class);
				
				i.putExtra("actionOrigin", Boolean.TRUE);
				i.putExtra("userId", message.getAuthorId());
				
				startActivity(i);
			} else {
				Intent i = new Intent(this, AttachmentsActivity.class);
				
				i.putExtra("streamMessageId", messageid);
				
				startActivity(i);
			}
			
			return;
		} else {
			// Right-side taps act on what the message carries; the checks run in order and the
			// first match wins. A message that matches none does nothing.
			Integer dataid = message.messageDataId();
			String type = message.getStreamMessageType();
			String event = message.getStreamMessageEvent();
			String state = message.messageDataState();
			Integer issystem = message.messageIsSystem();
			
			// Non-system invoices and proposals open their screens with request code 4367, so an
			// OK result there reloads this list.
			if(type.equals("invoice") && issystem.equals(0)) {
				Intent intent = new Intent(_context, WorkStreamInvoiceActivity.class);
				intent.putExtra("streamId", _streamId);
				intent.putExtra("messageId", messageid);
				intent.putExtra("invoiceId", dataid);
				startActivityForResult(intent, 4367);
			} else if(type.equals("proposal") && issystem.equals(0)){
				Intent intent = new Intent(_context, WorkStreamProposalActivity.class);
				intent.putExtra("proposalId", dataid);
				intent.putExtra("messageId", messageid);
				startActivityForResult(intent, 4367);
			} else if(event.equals("hourlie")){
				Intent intent = new Intent(_context, WorkStreamHourlieProposalActivity.class);
				intent.putExtra("streamId", _streamId);
				intent.putExtra("proposalId", dataid);
				startActivity(intent);
			} else if(type.equals("invoice") && issystem.equals(1) && message.messageDataAllowsFeedback() == 1){
				_showGiveFeedbackDialog(dataid);
			} else if(type.equals("feedback") && message.messageDataAllowsReply() == 1){
				_showReplyToFeedbackDialog(dataid);
			} else if(type.equals("deposit_request") && issystem.equals(0) && state.equals("pending")){
				Stream s = new Stream(this, _streamId);
				s.load();
				
				if(s.getSeller() ==  1){
					_showCancelDepositDialog(dataid);
				} else if(s.getSeller() == 0){
					_showApproveOrDeclineDepositDialog(dataid);
				}
			}
		}
	}

	/**
	 * Pulling down fetches the next older page through _previousUrl. When that link is the text
	 * "null" or there is one page in all, the pull ends with a "No more items to show" label;
	 * while _previousUrl is still null, before any list has arrived, nothing is done.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		
		if(_previousUrl != null){
			if(!_previousUrl.equals("null") && _pageCount != 1){
				StreamManager s = new StreamManager(this);
				s.retrieveStreamMessagesForUrl(_previousUrl, _streamId);
				
				refreshView.setLastUpdatedLabel(label);
			} else {
				refreshView.clearAnimation();
				refreshView.setLastUpdatedLabel("No more items to show");
				refreshView.onRefreshComplete();
			}
		}
	}

	/**
	 * Title taps open the linked hourlie or job at once when a local copy loads; otherwise a
	 * loading dialog shows while the manager fetches it, and the download result in update() opens
	 * the screen.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.txtViewTitle){
			Stream s = new Stream(this, _streamId);
			s.load();
			
			if(_entityMode == STREAM_HOULRIE_MODE){
				Hourlie h = new Hourlie(_context, s.getHourlieId());
				h.load();
				
				if(!h.isClear()){
					Intent i = new Intent(this, HourlieGalleryActivity.class);
					
					i.putExtra("hourlieId", h.getId());
					i.putExtra("noBuy", Boolean.TRUE);
					i.putExtra("noUser", Boolean.TRUE);
					
					startActivity(i);
				} else {
					_dialog = new ProgressDialog(_context);
					_dialog.setIndeterminate(true);
					_dialog.setCancelable(true);
					_dialog.setMessage("Loading hourlie...");
					_dialog.show();
					
					HourlieManager h_m = new HourlieManager(_context);
					h_m.getHourlie(s.getHourlieId());
				}
			} else if(_entityMode == STREAM_JOB_MODE){
				Job j = new Job(_context, s.getJobId());
				j.load();
				
				if(!j.isClear()){
					Intent i = new Intent(getApplicationContext(), JobActivity.class);
					i.putExtra("id", s.getJobId());
					i.putExtra("hides", true);
					
					startActivity(i);
				} else {
					_dialog = new ProgressDialog(_context);
					_dialog.setIndeterminate(true);
					_dialog.setCancelable(true);
					_dialog.setMessage("Loading job...");
					_dialog.show();
					
					JobManager j_m = new JobManager(_context);
					j_m.getJob(s.getJobId());
				}
			}
		}
	}

	/**
	 * Returns the photo folder under external storage, creating it if needed, or null when storage
	 * is not mounted or the folder can be neither created nor found. mkdirs also returns false for
	 * a folder that already exists, hence the exists check.
	 */
	private File getAlbumDir() {
		File storageDir = null;
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			storageDir = new File (
					    Environment.getExternalStorageDirectory()
					    + "/dcim/PPH"
					);

			if (storageDir != null) {
				if (! storageDir.mkdirs()) {
					if (! storageDir.exists()){
						return null;
					}
				}
			}
		}
		
		return storageDir;
	}
	
	/**
	 * Offers camera capture, gallery pick, close and, when a photo is already attached, remove.
	 * Capture is hidden when there is no camera, no app handles the capture intent, or external
	 * storage is not mounted.
	 */
	protected void _showImageDialog() {
		Boolean sdpresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		final Dialog dialog = new Dialog(WorkStreamActivity.this);
		dialog.setContentView(R.layout.dialog_image);
		dialog.setCancelable(true);
		dialog.setTitle("Capture or Select a photo");
		
		Button capture = (Button)dialog.findViewById(R.id.capture);
		
		if(!PictureUtilities.isCameraAvailable(getApplicationContext()) || !PictureUtilities.isCaptureImageIntentAvailable(getApplicationContext()) || !sdpresent) {
			capture.setVisibility(Button.GONE);
			dialog.setTitle("Select a photo");
		} else {
			dialog.setTitle("Capture or Select a photo");
			
			capture.setOnClickListener(new OnClickListener(){
				@SuppressLint("SimpleDateFormat")
				public void onClick(final View v){
					try {
						Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File path;
						String path_str;
						String name;
						
						// The file name is "IMG_" plus the time as yyyyMMdd_HHmmss plus "_.jpg";
						// _imageURI is set before the camera starts so onActivityResult can reuse
						// it.
						name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + ".jpg";
						path_str = getAlbumDir().getAbsolutePath() + File.separator + name;
						path = new File(path_str);
						_imageURI = Uri.fromFile(path);

						i.putExtra(MediaStore.EXTRA_OUTPUT, _imageURI);
						startActivityForResult(i, STREAM_REQUEST_CODE_CAPTURE_IMAGE);
						
						dialog.cancel();
					} catch (ActivityNotFoundException e) {
						Toast toast = Toast.makeText(_context, "Your device doesn't support image capture", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			});
		}
		
		Button photo = (Button)dialog.findViewById(R.id.select);

		photo.setOnClickListener(new OnClickListener(){
			public void onClick(final View v){
				// Opens the system picker over the external image store; the chosen item comes
				// back to onActivityResult as the intent's data.
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		
				startActivityForResult(i, STREAM_RESULT_FROM_LOAD_IMAGE);
				
				dialog.cancel();
			}
		});
		
		Button button = (Button)dialog.findViewById(R.id.close);

		button.setOnClickListener(new OnClickListener(){
			public void onClick(final View v) {
				dialog.cancel();
			}
		});
		
		final Button removebutton = (Button)dialog.findViewById(R.id.remove);
		removebutton.setOnClickListener(new OnClickListener(){
			public void onClick(final View v) {
				dialog.cancel();
				
				// Passing null to the Intent overload clears both the gallery path and the camera
				// URI.
				_assignChosenImage((Intent)null);
			}
		});
		
		if(_chosenImagePath == null && _imageURI == null) {
			removebutton.setVisibility(View.GONE);
		} else {
			removebutton.setVisibility(View.VISIBLE);
		}
		
		dialog.show();
	}
	
	/**
	 * Used for camera results. Null clears only the camera URI and resets the icon; a non-null URI
	 * is already stored in _imageURI, so only the toast and the icon change.
	 */
	public void _assignChosenImage(Uri uri) throws FileNotFoundException, IOException {
		ImageButton attachBtn = (ImageButton)findViewById(R.id.attachmentButton);
		
		if(uri == null) {
			_imageURI = null;
			attachBtn.setImageResource(R.drawable.attachment_reply);
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), "Your attachment will be sent along with your quick reply", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			attachBtn.setImageResource(R.drawable.attachment_gallery);	
			attachBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}

	/**
	 * Used for gallery results. Null clears both attachment fields. Otherwise the picked content
	 * URI is turned into a file path through the MediaStore data column; a camera URI chosen
	 * earlier is left in place, but the send prefers this path.
	 */
	public void _assignChosenImage(Intent data) {
		ImageButton attachBtn = (ImageButton)findViewById(R.id.attachmentButton);
		
		if(data == null) {
			_chosenImagePath = null;
			_imageURI = null;
			
			attachBtn.setImageResource(R.drawable.attachment_reply);
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), "Your attachment will be sent along with your quick reply", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			Uri selectedImage = data.getData();
	    
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			String path = null;
			// The path stays null when the query returns no cursor, no rows, or no data column.
			if(cursor != null) {
				try {
					if(cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if(columnIndex >= 0) {
							path = cursor.getString(columnIndex);
						}
					}
				} finally {
					// Closed in finally so the cursor is released even if reading the row throws.
					cursor.close();
				}
			}
			
			_chosenImagePath  = path;
			
			attachBtn.setImageResource(R.drawable.attachment_gallery);
			attachBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}
}
