/*
 * Hosts a payment page in a full-screen WebView and watches each URL it navigates to for cancel,
 * success or error paths. The launching intent supplies the start URL and four flags. On success,
 * the first flag that is set chooses which payment notification is posted through
 * ObservingService, and a stream id is read from the success URL's query. _handleRedirects records
 * the outcome in _success and _safeSuccess, the page-finished callback then closes the activity,
 * and finish() always hands _streamId and _success back to the caller.
 */
package com.evbenor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import api.RequestNotification;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.List;

import notifications.PaymentNotifications;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import utilities.ObservingService;

@SuppressLint("SetJavaScriptEnabled")
public class PaymentWebViewActivity extends SherlockActivity
{
	private ProgressDialog _dialog;
	private WebView _webView;
	private static final String _succesful = "payment/succeed";
	private static final String _error = "payment/error";
	private static final String _cancelled = "payment/canceled";

	private Integer _streamId;
	private boolean _success;
	/**
	 * Set once a cancel or success URL has been seen, so that the next completed page load closes
	 * the activity.
	 */
	private boolean _safeSuccess;
	/**
	 * On success these flags are tested in the order declared here, and only the first true one
	 * picks the notification that is posted.
	 */
	private boolean _acceptProposal;
	private boolean _releaseInvoice;
	private boolean _acceptInvoice;
	private boolean _acceptDeposit;
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.paypal_webview_activity);
	    
	    WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());

	    //hide the status bar for fullscreen if possible
	    if(Build.VERSION.SDK_INT >=14)
	    {
	    	View decorView = getWindow().getDecorView();
	    	int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
	    	decorView.setSystemUiVisibility(uiOptions);

	        // Hide the action bar
	        ActionBar actionBar = getSupportActionBar();
	        actionBar.hide();
	    }

	    
	    _safeSuccess = false;
	    _webView = (WebView)findViewById(R.id.webView);
	    _webView.setVisibility(View.INVISIBLE);
	    // The cache and the WebView databases are cleared before loading, so the payment page
	    // starts without content stored by earlier sessions.
	    _webView.clearCache(true);
		this.deleteDatabase("webview.db");
		this.deleteDatabase("webviewCache.db");
		
		Bundle bundle = this.getIntent().getExtras();
		String url = bundle.getString("url");
		_acceptProposal = bundle.getBoolean("acceptProposal");
		_releaseInvoice = bundle.getBoolean("releaseInvoice");
		_acceptInvoice = bundle.getBoolean("acceptInvoice");
		_acceptDeposit = bundle.getBoolean("acceptDeposit");

		_webView.setVisibility(View.VISIBLE);
	    if(url != null)
	    {
	    	_webView.getSettings().setJavaScriptEnabled(true);
	    	_webView.requestFocus(View.FOCUS_DOWN);

	    	_webView.setWebViewClient(new WebViewClient(){
	    		@Override
	    		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	    		{
	    			if(_dialog.isShowing())
	    			{
	    				_dialog.dismiss();
	    			}
	    			finish();    				
	    		}
	    		
	    		@Override
	    		public void onPageFinished(WebView view, String url)
	    		{
	    			if(_dialog.isShowing())
	    			{
	    				_dialog.dismiss();
	    			}
	    			
	    			if(_safeSuccess)
	    			{
	    				finish();
	    			}
	    		}
	    		
	    		@Override
	    		public void onPageStarted(WebView view, String url, Bitmap favicon)
	    		{
	    			// On API 10 and below the redirect check runs here instead of in
	    			// shouldOverrideUrlLoading. Its return value is ignored, so a matched URL
	    			// still loads.
	    			if(Build.VERSION.SDK_INT <= 10)
	    			{
	    				_handleRedirects(view, url);
	    			}
	    		}

	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url)
	        {
	        	// Returning true stops the WebView from loading the URL. The success path returns
	        	// false so its page is shown and onPageFinished can close the activity.
	        	if(Build.VERSION.SDK_INT > 10)
	        	{
		        	return _handleRedirects(view, url);
	        	}
	        	else
	        	{
	        		return false;
	        	}
	        }	
	    	});
	    	
	    	_webView.loadUrl(url);
			   	_dialog = new ProgressDialog(this);
			  	_dialog.setMessage("Contacting payment service...");
			  	_dialog.setCancelable(false);
			  	// Pressing Cancel marks the payment failed, halts loading and returns through
			  	// finish() with success set to false.
			  	_dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						//abort the payment and close
						dialog.dismiss();
						_success = false;
						_webView.stopLoading();
						finish();
					}
			   	});
			  	_dialog.show();
		}
   }
   
   @Override
   public void onBackPressed()
   {
	   if(Build.VERSION.SDK_INT < 14)
	   {
	   	this.finish();
	   }
	   if(_webView.isFocused() && _webView.canGoBack())
	   {
	   	_webView.goBack();
	   }
	   else
	   {
	   	super.onBackPressed();
	   	this.finish();
	   }
   }

	@Override
	public void finish()
	{
		Intent intent = new Intent();
		intent.putExtra("streamId", _streamId);
		intent.putExtra("success", _success);
		
		// The result is always RESULT_OK, so callers must read the "success" extra. "streamId"
		// stays null unless a success URL carried one.
		this.setResult(Activity.RESULT_OK, intent);
		super.finish();
	}
	
	/**
	 * Matching is by substring, tested in the order cancelled, succeed, error, so a URL that
	 * contains more than one marker takes the first branch that matches.
	 */
	protected boolean _handleRedirects(WebView view, String urlIn)
	{
		boolean flag = false;
		
		if(urlIn.contains(_cancelled))
		{
			_success = false;
			_safeSuccess = true;
			flag = true;
		}
		else if(urlIn.contains(_succesful))
		{
			if(_acceptProposal)
			{
				RequestNotification update = new RequestNotification();
				update.setRequestName(PaymentNotifications.checkoutProposalAcceptedPurchaseNotification);
				ObservingService.getInstance().postNotification(update);
			}
			else if(_releaseInvoice)
			{
				RequestNotification update = new RequestNotification();
				update.setRequestName(PaymentNotifications.invoiceReleasePurchaseNotification);
				ObservingService.getInstance().postNotification(update);
			}
			
			else if(_acceptInvoice)
			{
				final RequestNotification update = new RequestNotification();
				update.setRequestName(PaymentNotifications.invoiceAcceptPurchaseNotification);
				ObservingService.getInstance().postNotification(update);
			}
			
			else if(_acceptDeposit)
			{
				RequestNotification update = new RequestNotification();
				update.setRequestName(PaymentNotifications.checkoutDepositAcceptedPurchaseNotification);
				ObservingService.getInstance().postNotification(update);
			}
  		
			_success = true;
			try{
				URLDecoder.decode(urlIn, "UTF-8");

				URI uri = new URI(urlIn);
				// Example: ".../payment/succeed?extras[stream_id]=42" yields the pair
				// extras[stream_id]=42, so _streamId becomes 42. The name comparison ignores case.
				List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
				for(NameValuePair param : params)
				{
					if(param.getName().compareToIgnoreCase("extras[stream_id]") == 0)
					{
						_streamId = Integer.parseInt(param.getValue().toString());
					}
				}
			  _success = true;
			}
			catch(URISyntaxException e)
			{}
			catch(UnsupportedEncodingException e)
			{}
			_safeSuccess = true;
			
			//in case we get stuck
			_webView.setVisibility(View.GONE);
			flag = false;
		}
		
		else if(urlIn.contains(_error))
		{
			_success = false;
			// This path blocks the load and marks failure but does not set _safeSuccess, so
			// onPageFinished does not close the activity for it.
			flag = true;
		}
		
		return flag;
	}
}
