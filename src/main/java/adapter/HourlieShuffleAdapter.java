/*
 * Binds hourlie ids to grid cells showing thumbnail, title, price and a video badge. Each cell is
 * animated in or out by Quickening, depending on the mode set by setMode, but only while
 * setScrolling has not marked the grid as scrolling.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import animation.Quickening;

import com.applidium.shutterbug.FetchableImageView;
import com.evbenor.ui.R;

import java.util.ArrayList;

import model.Hourlie;

import session.SessionManager;

public class HourlieShuffleAdapter extends BaseAdapter{
	public static enum ShuffleMode{
		SHUFFLE_IN,
		SHUFFLE_OUT
	}
	private Context _context;
	private LayoutInflater _inflater;
	/**
	 * Static, so every instance shares one list, and each new adapter's constructor replaces it
	 * for the others.
	 */
	private static ArrayList<Integer> _hourliesList;
	private ShuffleMode _mode;
	private Boolean _scrolling;
	private SessionManager _session;
	private String _currency;
	private Typeface _font;
	public HourlieShuffleAdapter(Context context){
		_context = context;
		_inflater = LayoutInflater.from(context);
		_hourliesList = new ArrayList<Integer>();
		// New adapters start in SHUFFLE_IN, so cells animate in until setMode is called.
		_mode = ShuffleMode.SHUFFLE_IN;
		_scrolling = false;
		_session = new SessionManager(_context);
		_currency = _session.getCurrency();
		_font = Typeface.createFromAsset(_context.getAssets(), "OpenSans-ExtraBold.ttf");
	}
	public void setList(ArrayList<Integer> list){
		_hourliesList = list;
	}
	public void setScrolling(Boolean value){
		_scrolling = value;
	}
	/**
	 * Takes effect on the next getView call, so the caller must trigger a redraw for visible cells
	 * to animate out.
	 */
	public void setMode(ShuffleMode mode){
		_mode = mode;
	}
	@Override
	public int getCount() {
		return _hourliesList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.hourlie_grid_item, null);
			holder = new ViewHolder();
		
			holder.image = (FetchableImageView) convertView.findViewById(R.id.image);
			holder.play = (ImageView)convertView.findViewById(R.id.playBtn);
			holder.description = (TextView) convertView.findViewById(R.id.icon_text);
			holder.price = (TextView) convertView.findViewById(R.id.price_text);
			holder.description.setTypeface(_font);
			holder.price.setTypeface(_font);

			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Integer hourlieId = _hourliesList.get(position);
		Hourlie hourlie = new Hourlie(_context,hourlieId);
		hourlie.load();

		// The currency is read only once in the constructor, so a later change in settings appears
		// only in a new adapter.
		holder.image.setImage(hourlie.getThumbURL(),_context.getResources().getDrawable(R.drawable.pphdefaultimage));
		holder.description.setText("I can " + hourlie.getTitle());
		holder.price.setText(hourlie.getPriceString(_currency));
		if(hourlie.hasVideo()==1){
			holder.play.setVisibility(View.VISIBLE);			
		}else{
			holder.play.setVisibility(View.GONE);
		}
		
		// animate the cell only while the grid is not scrolling
		if(_mode == ShuffleMode.SHUFFLE_IN){
			// The animation runs on every bind, including rebinds of recycled cells, whenever the
			// grid is not scrolling.
			if(_scrolling.equals(false)){
				Quickening q = new Quickening();
				q.shuffleIn(convertView);
			}
		}else if(_mode == ShuffleMode.SHUFFLE_OUT){
			if(_scrolling.equals(false)){
				Quickening q = new Quickening();
				q.shuffleOut(convertView);
			}
		}
		return convertView;
	}

	public static class ViewHolder {
		FetchableImageView image;
		ImageView play;
		TextView description;
		TextView price;
	}
}
