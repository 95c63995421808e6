/*
 * Shows the job templates supplied by JobTemplateAdapter and returns the one the user taps. A tap
 * stores the template id, logs a page view and an event carrying the template title, then
 * finishes. finish() always sets RESULT_OK with a "templateId" extra, which stays null when the
 * user leaves by back or by the home button.
 */
package com.evbenor.ui;

import adapter.JobTemplateAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import model.TemplateJob;

import utilities.AnalyticsTracker;

public class PostJobSimpleTemplateActivity extends SherlockActivity implements AdapterView.OnItemClickListener
{
	private JobTemplateAdapter _adapter;
	private Integer _id;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.activity_post_job_simple_templates);

	    // Reset to null so that leaving without a selection returns a null "templateId".
	    _id = null;
	    
	    //set up our action bar
	    final ActionBar bar = getSupportActionBar();
	    bar.setTitle("Templates");
	    bar.setDisplayHomeAsUpEnabled(true);
	    
	    //set up our adapter
	    _adapter = new JobTemplateAdapter(this);
	   
	    final ListView listView = (ListView)findViewById(R.id.listView);
	    listView.setAdapter(_adapter);
	    listView.setOnItemClickListener(this);
	    
	    this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Plays the push-left animation on exit, paired with the push-right one applied in
		// onCreate.
		this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		//load the template
		TemplateJob template = _adapter.getItem(position);
		_id = template.getId();

		AnalyticsTracker.getInstance().trackPageView("android_app_template_selected_page");
		AnalyticsTracker.getInstance().trackEvent("android_app_template_selected_action", "android_app_template_selected_action", template.getTitle());

		finish();
	}

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
       switch(item.getItemId())
       {
	       case android.R.id.home:
	           // app icon in action bar clicked; go home
	           this.onBackPressed();
	           return true;
	       default:
	           return super.onOptionsItemSelected(item);
       }
   }
	
	/**
	 * Builds a long toast from the toast_layout view, places it at the top centre and writes the
	 * text into its title view.
	 */
	protected void showToast(String text)
	{
		Toast toast = new Toast(this.getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		View toastView = ((LayoutInflater)this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_layout, null);
		toast.setView(toastView);
    TextView textTitle = (TextView)toastView.findViewById(R.id.title);
    textTitle.setText(text);
    toast.show();
	}

	@Override
	public void finish()
	{
		Intent intent = new Intent();
		intent.putExtra("templateId", _id);
		this.setResult(Activity.RESULT_OK, intent);
		super.finish();
	}
}
