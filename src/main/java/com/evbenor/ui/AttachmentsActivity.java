/*
 * Shows the attachments of a job, a stream message or a user's portfolio, chosen by the launching
 * intent's extras, and opens the URL of a tapped item in an external viewer. onCreate builds the
 * AttachmentsAdapter in one of three modes, and onItemClick asks the adapter for its mode to learn
 * which model type each row holds.
 */
package com.evbenor.ui;

import adapter.AttachmentsAdapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import model.JobAttachment;
import model.StreamMessageAttachment;
import model.UserPortfolioItem;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;

/**
 * The Class : AttachmentsActivity.java.
 */
public class AttachmentsActivity extends SherlockActivity implements AdapterView.OnItemClickListener {

	private Integer _jobId;
	private Integer _streamMessageId;
	private Integer _userId;
	private ListView _listView;
	private AttachmentsAdapter _adapter;

	/**
	 * Tells the adapter and the click handler which model class the rows hold.
	 */
	public enum AttachmentMode {
		ATT_JOB, ATT_STREAM, ATT_USER
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attachments);

		// get the action bar
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Attachments");
		actionBar.setDisplayHomeAsUpEnabled(true);

		_jobId = (Integer) getIntent().getExtras().get("jobId");
		_streamMessageId = (Integer) getIntent().getExtras().get("streamMessageId");
		_userId = (Integer) getIntent().getExtras().get("userId");

		// Extras are checked in the order jobId, streamMessageId, userId and the first one present
		// wins; the job adapter is built without a mode argument.
		if (_jobId != null) {
			_adapter = new AttachmentsAdapter(this, _jobId);
		} else if (_streamMessageId != null) {
			_adapter = new AttachmentsAdapter(this, _streamMessageId, AttachmentMode.ATT_STREAM);
		} else if (_userId != null) {
			_adapter = new AttachmentsAdapter(this, _userId, AttachmentMode.ATT_USER);
			// Only the portfolio mode logs this extra page view; every mode logs the attachment
			// page below.
			AnalyticsTracker.getInstance().trackPageView("android_app_user_portfolio_page");
		}

		_listView = (ListView) findViewById(R.id.attachmentListView);
		_listView.setOnItemClickListener(this);
		_listView.setAdapter(_adapter);

		// tracker
		AnalyticsTracker.getInstance().trackPageView("android_app_attachment_page");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar home button works the same as the back button.
			case android.R.id.home:
				// app icon in action bar clicked; go back
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// When offline, a tap only shows a toast and opens nothing.
		if (!NetworkManager.getInstance().isNetworkAvailable(this)) {
			// no network connections
			Toast.makeText(this, "You are not connected to the Internet", Toast.LENGTH_SHORT).show();
		} else {
			String url;
			// Any mode other than job or user is read as a stream attachment.
			if (_adapter.getMode() == AttachmentMode.ATT_JOB) {
				JobAttachment att = (JobAttachment) _adapter.getItem(position);
				url = att.getUrl();
			} else if (_adapter.getMode() == AttachmentMode.ATT_USER) {
				UserPortfolioItem att = (UserPortfolioItem) _adapter.getItem(position);
				url = att.getItemUrl();
			} else {
				StreamMessageAttachment att = (StreamMessageAttachment) _adapter.getItem(position);
				url = att.getAttachemntUrl();
			}

			// A null URL makes the tap do nothing; otherwise the system picks an app to view the
			// link.
			if (url != null) {
				// open the attachment in a viewer
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		}
	}
}
