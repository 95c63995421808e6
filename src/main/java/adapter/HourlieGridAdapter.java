package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.evbenor.ui.HourlieGridActivity;
import com.evbenor.ui.R;

import java.util.ArrayList;

import model.Hourlie;

import session.SessionManager;

public class HourlieGridAdapter extends BaseAdapter {
    private Context _context;
    private LayoutInflater _inflater;
    private SessionManager _session;
    private Typeface _font;
    private String _currency;
    /**
     * Guards against repeat requests while the last cell is rebound. It starts false and is
     * changed only by getView or setDownloading.
     */
    private boolean _downloading;
    public static class ViewHolder {
        FetchableImageView image;
        TextView description;
        TextView price;
        ImageView play;
    }
    private ArrayList<Integer> _hourliesList;
    public HourlieGridAdapter(Context context) {
        _context = context;
        _inflater = LayoutInflater.from(context);
        _session = new SessionManager(_context);
        _currency = _session.getCurrency();
        _hourliesList = new ArrayList<Integer>();
        _downloading = false;
        _font = Typeface.createFromAsset(_context.getAssets(), "OpenSans-ExtraBold.ttf");
    }

    public void setDownloading(boolean downloading) {
        _downloading = downloading;
    }

    public void setList(ArrayList<Integer> list) {
        // Stores the given list by reference; notifyDataSetChanged is needed afterwards for the
        // grid to pick up the new count.
        _hourliesList = list;
    }
    @Override
    public int getCount() {
        return _hourliesList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the hourlie or its id; the ids are read from the list
        // passed to setList.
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
            holder.play = (ImageView) convertView.findViewById(R.id.playBtn);
            holder.description = (TextView) convertView.findViewById(R.id.icon_text);
            holder.price = (TextView) convertView.findViewById(R.id.price_text);
            holder.description.setTypeface(_font);
            holder.price.setTypeface(_font);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The currency is re-read from the session on every bind, so a change appears as cells are
        // redrawn.
        _currency = _session.getCurrency();
        Integer hourlieId = _hourliesList.get(position);
        Hourlie hourlie = new Hourlie(_context, hourlieId);
        hourlie.load();
        // A hourlie with a non-empty quote shows the quotethumb drawable, with an empty URL,
        // instead of its own thumbnail.
        if ( hourlie.getQuote().equals("") ) {
            holder.image.setImage(hourlie.getThumbURL(), _context.getResources().getDrawable(R.drawable.pphdefaultimage));
        } else {
            holder.image.setImage("", _context.getResources().getDrawable(R.drawable.quotethumb));
        }
        holder.description.setText("I can " + hourlie.getTitle());
        holder.price.setText(hourlie.getPriceString(_currency));

        if(hourlie.hasVideo()==1){
            holder.play.setVisibility(View.VISIBLE);
        }else{
            holder.play.setVisibility(View.GONE);
        }

        // Example: with 12 ids, binding position 11 while _downloading is false calls
        // getNextHourlies once. Scrolling back to cell 11 does nothing more until the flag is
        // cleared.
        if ( position == _hourliesList.size() - 1 && !_downloading && _context instanceof HourlieGridActivity ) {
            HourlieGridActivity activity = (HourlieGridActivity) _context;
            activity.getNextHourlies();
            _downloading = true;
        }
        return convertView;
    }
}
