/*
 * Feeds a search-start list with two sections. Up to four saved searches come first, followed by a
 * fixed list of popular terms that is shuffled once when the adapter is built. getItem and getView
 * both split positions at the number of saved searches. The first row of each section shows its
 * header, and the first saved row also shows a remove control that deletes all saved searches.
 * addSavedSearch raises or creates a term's count, re-reads the saved list and refreshes the view.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evbenor.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import model.SavedJobSearch;

public class JobSearchStartAdapter extends BaseAdapter {
		
	private Context _context;
	private LayoutInflater _inflater;

	private List<String> _popularSearches;
	/**
	 * The saved searches take the first positions. This list is replaced as a whole, never edited
	 * in place.
	 */
	private List<SavedJobSearch> _items;

	private Typeface _font;
	
	public JobSearchStartAdapter(Context context) {
		super();
		
		_popularSearches = new ArrayList<String>();
		_items = new ArrayList<SavedJobSearch>();
		
		_context = context;
		
		_inflater = LayoutInflater.from(_context);
		
		// The font is loaded from the app assets once per adapter and applied to the term and
		// header of each inflated row.
		_font = Typeface.createFromAsset(_context.getAssets(), "OpenSans-Regular.ttf");
		
		_buildPopularSearches();
	}
	
	protected void _buildPopularSearches() {
		
		// get up to four saved searches
		_items = new SavedJobSearch(_context).getAll(4);
		
		_popularSearches.add("Data entry");
		_popularSearches.add("Proofreading");
		_popularSearches.add("Virtual assistant");
		_popularSearches.add("Admin support");
		_popularSearches.add("Bookkeeping");
		_popularSearches.add("Accounting");
		_popularSearches.add("IT Support");
		_popularSearches.add("Tax return");
		_popularSearches.add("Legal work");
		_popularSearches.add("Market Research");
		_popularSearches.add("Facebook marketing");
		_popularSearches.add("Twitter marketing");
		_popularSearches.add("Social bookmarking");
		_popularSearches.add("Social media management");
		_popularSearches.add("SEO");
		_popularSearches.add("SEM");
		_popularSearches.add("Back links");
		_popularSearches.add("Web analytics");
		_popularSearches.add("Website traffic");
		_popularSearches.add("Online marketing");
		_popularSearches.add("Press release");
		_popularSearches.add("Telesales");
		_popularSearches.add("Telemarketing");
		_popularSearches.add("Email marketing");
		_popularSearches.add("Marketing strategy");
		_popularSearches.add("Cold calls");
		_popularSearches.add("Internet research");
		_popularSearches.add("iPhone app");
		_popularSearches.add("Android app");
		_popularSearches.add("Mobile website");
		_popularSearches.add("Responsive design");
		_popularSearches.add("Wordpress");
		_popularSearches.add("PSD to HTML");
		_popularSearches.add("Magento");
		_popularSearches.add("eCommerce website");
		_popularSearches.add("blog development");
		_popularSearches.add("HTML CSS");
		_popularSearches.add("PHP");
		_popularSearches.add("Website testing");
		_popularSearches.add("3D Design");
		_popularSearches.add("Animation");
		_popularSearches.add("Brochure flyer leaflet");
		_popularSearches.add("Business Card");
		_popularSearches.add("Social media design");
		_popularSearches.add("T-shirt design");
		_popularSearches.add("Illustration");
		_popularSearches.add("Logo Design");
		_popularSearches.add("CAD");
		_popularSearches.add("Website Design");
		_popularSearches.add("Infographic");
		_popularSearches.add("Cartoon");
		_popularSearches.add("Banner design");
		_popularSearches.add("Image processing");
		_popularSearches.add("CRM");
		_popularSearches.add("English");
		_popularSearches.add("Blog writing");
		_popularSearches.add("Website content");
		_popularSearches.add("Copywriting");
		
		long seed = System.nanoTime();
		// A fresh time-based seed gives each adapter its own order. That order then stays fixed,
		// so getItem and getView agree on which term sits at each position.
		Collections.shuffle(_popularSearches, new Random(seed));
		
	}
	
	public void addSavedSearch(String term) {
		
		SavedJobSearch saved = new SavedJobSearch(_context);
		saved.setSearchTerm(term);
		saved.load();
		
		// The term is set before load so the lookup is made by term.
		if (saved.isClear()) {
			// search was not found, add a new instance
			saved.setSearchTerm(term);
			// A new term starts with a count of 1.
			saved.setSearchCount(1);
			saved.add();
		} else {
			// An existing term's count goes up by one, for example from 2 to 3.
			saved.setSearchCount( saved.getSearchCount() + 1 );
			saved.update();
		}
		
		// set items
		_items = new SavedJobSearch(_context).getAll(4);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// With 3 saved searches and the 58 popular terms, the count is 61.
		return _items.size() + _popularSearches.size();
	}

	@Override
	public String getItem(int position) {
		
		// Positions below the number of saved searches are saved searches, and the rest map into
		// the popular list. For example, with offset 3, position 5 gives popular index 2.
		int offset = _items.size();
		
		String term;
		
		if (position < offset) {
			// a saved search
			SavedJobSearch savedSearch = _items.get(position);
			term = savedSearch.getSearchTerm();
		} else {
			// a popular search
			term = _popularSearches.get(position - offset);
		}

		return term;
	}

	@Override
	public long getItemId(int position) {

		// The position itself serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.hourlie_search_start_item, null);
			
			holder = new ViewHolder();
			
			holder.term = (TextView)convertView.findViewById(R.id.termTextView);
			holder.term.setTypeface(_font);
			
			holder.sectionHeader = convertView.findViewById(R.id.sectionLayout);
			// The header and the remove control start hidden. Only the first row of a section
			// turns them on.
			holder.sectionHeader.setVisibility(TextView.GONE);
			
			holder.header = (TextView)convertView.findViewById(R.id.headerTextView);
			holder.header.setTypeface(_font);
			
			holder.remove = (TextView)convertView.findViewById(R.id.removeTextView);
			holder.remove.setVisibility(TextView.INVISIBLE);
			// The listener is attached once per inflated view. It clears every saved search
			// regardless of row, then reloads the list and refreshes.
			holder.remove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// clear saved searches
					new SavedJobSearch(_context).removeAll();
					_items = new SavedJobSearch(_context).getAll(4);
					notifyDataSetChanged();
				}
				
			});
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// Remove is reset on each bind because a recycled view may come from the first saved row,
		// where it was made visible.
		holder.remove.setVisibility(TextView.INVISIBLE);
		
		int offset = _items.size();
		
		// check type of item
		String term;
		if (position < offset) {
			SavedJobSearch savedSearch = _items.get(position);
			term = savedSearch.getSearchTerm();
			// For saved rows, this is true only at position 0.
			if (position <= 0) {
				holder.sectionHeader.setVisibility(TextView.VISIBLE);
				holder.header.setText("RECENT SEARCHES");
				holder.remove.setVisibility(TextView.VISIBLE);
			} else {
				holder.sectionHeader.setVisibility(TextView.GONE);
			}
		} else {
			// The first popular row is at position == offset. When there are no saved searches,
			// that is position 0.
			if ((position - offset) <= 0) {
				holder.sectionHeader.setVisibility(TextView.VISIBLE);
				holder.header.setText("POPULAR SEARCHES");
			} else {
				holder.sectionHeader.setVisibility(TextView.GONE);
			}
			term = _popularSearches.get(position - offset);
		}
	
		holder.term.setText(term);
		
		return convertView;
	}
	
	public static class ViewHolder {
		TextView term;
		View sectionHeader;
		TextView header;
		TextView remove;
	}
	
}
