/*
 * Shows job categories as rows of a name and a count, using one regular font for both. Recycled
 * rows run a Quickening row animation before being bound, while freshly inflated rows are not
 * animated.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import animation.Quickening;

import com.evbenor.ui.R;

import java.util.ArrayList;

import model.JobCategory;

public class JobCategoryAdapter extends BaseAdapter {
	    private LayoutInflater _inflater;
	    private ArrayList<JobCategory> _data;
	    private Typeface _font;
	    public JobCategoryAdapter(Context context, ArrayList<JobCategory> data) {
	        _inflater=LayoutInflater.from(context);
	        _data=data;
	        _font = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
	    }
	    

	    
	   public int getCount() throws IndexOutOfBoundsException  {
	       return _data.size();
	   }

	   /**
	    * Unlike getItem, this checks the range and throws for any position below 0 or at or past
	    * the count.
	    */
	   public long getItemId(int position) throws IndexOutOfBoundsException  {
	        if (position >= getCount() || position < 0) {
	            throw new IndexOutOfBoundsException();
	        }
	        return position;
	    }
	   @Override
	    public int getViewTypeCount() {
	        return 1;
	    }
	   
	   public View getView(int position, View convertView, ViewGroup parent) {
		   	// getItem returns the category from the list, so a position outside the list throws
		   	// from ArrayList.get.
		   	JobCategory jobcategory = (JobCategory) getItem(position);
		    View rowview = convertView;
	        if (rowview == null) {
	            rowview = _inflater.inflate(R.layout.list_item, null);
	            ViewHolder viewHolder = new ViewHolder();
	            viewHolder.nameLabel = (TextView) rowview.findViewById(R.id.name);
	            viewHolder.countLabel = (TextView) rowview.findViewById(R.id.count);
	            
	            viewHolder.nameLabel.setTypeface(_font);
	            viewHolder.countLabel.setTypeface(_font);
	            rowview.setTag(viewHolder);	
	            
	        }else{
	        	// Animate the ListView Row
	        	Quickening q = new Quickening();
	        	// Only recycled rows reach this branch, so the first screen of rows is drawn
	        	// without animation.
	        	q.animateListViewRow(rowview);
	        	
	        }
	        
	        ViewHolder holder = (ViewHolder) rowview.getTag();
	        
	        
	        holder.nameLabel.setText(jobcategory.getName());
	        // Concatenating with an empty string passes text, so the CharSequence form of setText
	        // is used rather than the int form.
	        holder.countLabel.setText("" + jobcategory.getCount());
	        
	        return rowview;
	   }   
	   
	   public Object getItem(int position) {
	        return _data.get(position);
	    }

	   
	static class ViewHolder {
		TextView nameLabel;
		TextView countLabel;
	}

	
}
