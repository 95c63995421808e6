/*
 * Shows hourlie ids as rows with a thumbnail, a title and a publish toggle, and asks the host
 * activity for more rows when the last one is bound. Each bind builds a Hourlie from the id and
 * calls load() on it, so the data is read again for every row shown. setList and setDownloading
 * are how the owner replaces the ids and clears the paging flag.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import api.HourlieManager;

import com.applidium.shutterbug.FetchableImageView;
import com.evbenor.ui.HourlieGridActivity;
import com.evbenor.ui.R;

import java.util.ArrayList;

import model.Hourlie;

public class MyHourliesAdapter extends BaseAdapter {

	private Context _context;
	private LayoutInflater _inflater;
	private ArrayList<Integer> _hourliesIds;
	private Typeface _font;
	/**
	 * Set when a next-page request is made from getView. It stays true until the owner calls
	 * setDownloading(false), which stops repeat requests while the last row is rebound.
	 */
	private boolean _downloading;
	
	public static class ViewHolder {
		FetchableImageView image;
		TextView title;
		ToggleButton button;
	}
	
	public MyHourliesAdapter(Context context) {
		_context = context;
		_inflater = LayoutInflater.from(_context);
		_hourliesIds = new ArrayList<Integer>();
		_font = Typeface.createFromAsset(_context.getAssets(), "OpenSans-Regular.ttf");
	}
	
	/**
	 * Stores the caller's list itself, so later changes to it are seen on the next getCount or
	 * getView.
	 */
	public void setList(ArrayList<Integer> list) {
		_hourliesIds = list;
	}
	
	public void setDownloading(boolean downloading) {
		_downloading = downloading;
	}
	

	@Override
	public int getCount() {
		return _hourliesIds.size();
	}

	@Override
	public Object getItem(int position) {
		return _hourliesIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return (int) _hourliesIds.get(position);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
	
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.activity_posted_hourlies_item, null);
			holder = new ViewHolder();
			holder.image = (FetchableImageView) convertView.findViewById(R.id.imageView);
			
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.button = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
			
			// Set the title font
			holder.title.setTypeface(_font);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Integer hourlieId = _hourliesIds.get(position);
		final Hourlie hourlie = new Hourlie(_context, hourlieId);
		hourlie.load();
		holder.image.setImage(hourlie.getThumbURL(), _context.getResources().getDrawable(R.drawable.pphdefaultimage));
		
		holder.title.setText("I can " + hourlie.getTitle());
		
		// Re-enabled on every bind because a click disables the button and the view may be
		// recycled for another row.
		holder.button.setEnabled(true);
		if (hourlie.getHourliePublished() == 1) {
			holder.button.setChecked(true);
		} else {
			holder.button.setChecked(false);
		}
		
		
		holder.button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ToggleButton button = (ToggleButton) v;
				button.setEnabled(false);
				// Reads the id at click time from the current list, using the captured position.
				Integer id = _hourliesIds.get(position);
				new HourlieManager(_context).pauseHourlie(id);
			}
			
		});
		
		
		// Before releasing last cell, download more hourlies
		if ((position == _hourliesIds.size() - 1) && !_downloading) {
			
			// With any other context no request is made and the flag stays false.
			if (_context instanceof HourlieGridActivity) {
				HourlieGridActivity activity = (HourlieGridActivity) _context;
				activity.getNextHourlies();
				_downloading = true;
			}
			
		}
		
		
		
		
		return convertView;
	}
	
	
	
	

}
