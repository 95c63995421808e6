/*
 * Builds a search start list: up to four saved searches first, then a fixed set of popular terms
 * shuffled once when the adapter is made. getItem and getView map a position below the saved count
 * to a saved search and any later position to a popular term offset by that count. addSavedSearch
 * stores a new term or raises its count, then reloads the saved searches and refreshes. The first
 * row of each section shows a header, and the "recent" header's remove button clears every saved
 * search.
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

import model.SavedSearch;

public class SearchStartAdapter extends BaseAdapter {

	private Context _context;
	private LayoutInflater _inflater;
	/**
	 * Shuffled once in the constructor; the order then stays fixed for this adapter's life.
	 */
	private List<String> _popularSearches = new ArrayList<String> ();
	/**
	 * Reloaded through getAll(4) after every add or clear, so it holds the rows that call returns
	 * for a limit of 4.
	 */
	private List<SavedSearch> _items = new ArrayList<SavedSearch> ();
	private Typeface _font;
	
	public SearchStartAdapter(Context context) {
		_context = context;
		_inflater = LayoutInflater.from(_context);
		_font = Typeface.createFromAsset(_context.getAssets(), "OpenSans-Regular.ttf");
		this._buildPopularSearches ();
	}
	
	/**
	 * Called from the constructor; calling it again would append a second copy of each popular
	 * term.
	 */
	protected void _buildPopularSearches () {
		this._items = new SavedSearch (_context).getAll (4);
		
		this._popularSearches.add("Data entry"															 );
		this._popularSearches.add("Proofreading"														 );
		this._popularSearches.add("Virtual assistant"													 );
		this._popularSearches.add("Admin support"														 );
		this._popularSearches.add("Bookkeeping"															 );
		this._popularSearches.add("Accounting"															 );
		this._popularSearches.add("IT Support"															 );
		this._popularSearches.add("Tax return"															 );
		this._popularSearches.add("Legal work"															 );
		this._popularSearches.add("Market Research"														 );
		this._popularSearches.add("Facebook marketing"													 );
		this._popularSearches.add("Twitter marketing"													 );
		this._popularSearches.add("Social bookmarking"													 );
		this._popularSearches.add("Social media management"												 );
		this._popularSearches.add("SEO"																	 );
		this._popularSearches.add("SEM"																	 );
		this._popularSearches.add("Back links"															 );
		this._popularSearches.add("Web analytics"														 );
		this._popularSearches.add("Website traffic"														 );
		this._popularSearches.add("Online marketing"													 );
		this._popularSearches.add("Press release"														 );
		this._popularSearches.add("Telesales"															 );
		this._popularSearches.add("Telemarketing"														 );
		this._popularSearches.add("Email marketing"														 );
		this._popularSearches.add("Marketing strategy"													 );
		this._popularSearches.add("Cold calls"															 );
		this._popularSearches.add("Internet research"													 );
		this._popularSearches.add("iPhone app"															 );
		this._popularSearches.add("Android app"															 );
		this._popularSearches.add("Mobile website"														 );
		this._popularSearches.add("Responsive design"													 );
		this._popularSearches.add("Wordpress"															 );
		this._popularSearches.add("PSD to HTML"															 );
		this._popularSearches.add("Magento"																 );
		this._popularSearches.add("eCommerce website"													 );
		this._popularSearches.add("blog development"													 );
		this._popularSearches.add("HTML CSS"															 );
		this._popularSearches.add("PHP"																	 );
		this._popularSearches.add("Website testing"														 );
		this._popularSearches.add("3D Design"															 );
		this._popularSearches.add("Animation"															 );
		this._popularSearches.add("Brochure flyer leaflet"												 );
		this._popularSearches.add("Business Card"														 );
		this._popularSearches.add("Social media design"													 );
		this._popularSearches.add("T-shirt design"														 );
		this._popularSearches.add("Illustration"														 );
		this._popularSearches.add("Logo Design"															 );
		this._popularSearches.add("CAD"																	 );
		this._popularSearches.add("Website Design"														 );
		this._popularSearches.add("Infographic"															 );
		this._popularSearches.add("Cartoon"																 );
		this._popularSearches.add("Banner design"														 );
		this._popularSearches.add("Image processing"													 );
		this._popularSearches.add("CRM"																	 );
		this._popularSearches.add("English"																 );
		this._popularSearches.add("Blog writing"														 );
		this._popularSearches.add("Website content"														 );
		this._popularSearches.add("Copywriting"															 );
		
		// A nanoTime seed gives each new adapter, e.g. after the screen is rebuilt, a different
		// order.
		long seed = System.nanoTime ();
		
		Collections.shuffle(this._popularSearches, new Random(seed));
	}
	
	public void addSavedSearch (String term) {
		SavedSearch savedSearch = new SavedSearch (this._context);
		savedSearch.setSearchTerm(term);
		
		// The term is set before load so the stored record for that term is looked up; isClear
		// then means none was found.
		savedSearch.load ();
		
		if (savedSearch.isClear()) {
			// The term is set again before add so the new record carries it. Searching "SEO" twice
			// stores count 1, then raises it to 2.
			savedSearch.setSearchTerm(term);
			savedSearch.setSearchCount(1);
			savedSearch.add ();
		} else {
			savedSearch.setSearchCount(savedSearch.getSearchCount() + 1);
			savedSearch.update ();
		}
		
		// Reloaded so the new or raised term can enter the saved rows shown.
		this._items = new SavedSearch (this._context).getAll (4);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Saved rows come first; with 3 saved searches and the 58 popular terms, this gives 61
		// rows.
		return this._items.size() + this._popularSearches.size();
	}

	@Override
	public String getItem(int position) {
		int savedSearchCount = this._items.size ();
		String term = null;
		
		// With 3 saved searches, position 2 is the last saved term and position 3 is popular term
		// 0.
		if (position < savedSearchCount) {
			SavedSearch obj = this._items.get(position);
			term = obj.getSearchTerm();
		} else {
			term = this._popularSearches.get(position - savedSearchCount);
		}
		
		return term;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when saved searches are added or cleared.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowview = convertView;
		ViewHolder holder = null;
		
		if(rowview == null) {
			rowview = _inflater.inflate(R.layout.hourlie_search_start_item, null);
			holder = new ViewHolder();
			
			holder.term = (TextView) rowview.findViewById(R.id.termTextView);
			holder.term.setTypeface(_font);
			
			holder.sectionHeader = rowview.findViewById(R.id.sectionLayout);
			holder.sectionHeader.setVisibility(View.GONE);
			
			holder.header = (TextView) rowview.findViewById(R.id.headerTextView);
			holder.header.setTypeface(_font);
			
			holder.remove = (TextView) rowview.findViewById(R.id.removeTextView);
			holder.remove.setVisibility(View.INVISIBLE);
			
			// Attached only when a row is inflated; it reads the _items field, not this row's
			// item, so any row's button clears every saved search.
			holder.remove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new SavedSearch (_context).removeAll ();
					_items = new SavedSearch (_context).getAll (4);
					notifyDataSetChanged ();
				}
			});
			
			rowview.setTag(holder);
		} else {
			holder = (ViewHolder) rowview.getTag();
		}
		
		// Reset first because a recycled row may have been a "recent" header row that showed the
		// button.
		holder.remove.setVisibility(View.INVISIBLE);
		int savedSearchCount = this._items.size ();
		String term = null;
		
		if (position < savedSearchCount) {
			SavedSearch obj = this._items.get(position);
			term = obj.getSearchTerm();
			
			// Only position 0 gets the "RECENT SEARCHES" header and the visible remove button.
			if (position <= 0) {
				holder.sectionHeader.setVisibility(View.VISIBLE);
				holder.header.setText("RECENT SEARCHES");
				holder.remove.setVisibility(View.VISIBLE);
			} else {
				holder.sectionHeader.setVisibility(View.GONE);
			}
		} else {
			// True only for the first popular row, where position equals the saved count; with no
			// saved searches that is position 0, so the list opens with "POPULAR SEARCHES".
			if (position-  savedSearchCount <= 0) {
				holder.sectionHeader.setVisibility(View.VISIBLE);
				holder.header.setText("POPULAR SEARCHES");
			} else {
				holder.sectionHeader.setVisibility(View.GONE);
			}
			
			term = this._popularSearches.get(position - savedSearchCount);
		}
		
		holder.term.setText(term);
		
		return rowview;
	}
	
	/**
	 * Kept as the row's tag so that recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		View sectionHeader;
        TextView header;
        TextView remove;
        TextView term;
	}

}
