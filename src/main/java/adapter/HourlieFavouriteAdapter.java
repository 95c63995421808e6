/*
 * Shows favourite hourlies as rows built from a list of hourlie ids. Each time a row is bound, the
 * Hourlie model is loaded by id and its thumbnail, title, price and video marker are filled in.
 * Binding the last row while no download is flagged asks a HourlieGridActivity host for more
 * hourlies and sets the flag, which stays set until the caller clears it with setDownloading. Each
 * row's delete button stars the hourlie through HourlieManager, removes its favourite record and
 * drops the id from the list.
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

import api.HourlieManager;

import com.applidium.shutterbug.FetchableImageView;
import com.evbenor.ui.HourlieGridActivity;
import com.evbenor.ui.R;

import java.util.ArrayList;

import model.Hourlie;
import model.HourlieFavourite;

import session.SessionManager;

public class HourlieFavouriteAdapter extends BaseAdapter {
    private Context _context;
    private LayoutInflater _inflater;
    private SessionManager _session;
    private Typeface _font;
    /**
     * Read from the session only once, in the constructor, so a currency change shows only in a
     * new adapter.
     */
    private String _currency;
    private boolean _downloading;
    public static class ViewHolder {
        FetchableImageView image;
        TextView description;
        TextView price;
        ImageView play;
        ImageView delete;
    }
    /**
     * Ids are kept in display order. getItem and getItemId return the position, not the id from
     * this list.
     */
    private ArrayList<Integer> _hourliesList;
    public HourlieFavouriteAdapter(Context context) {
        _context = context;
        _inflater = LayoutInflater.from(context);
        _session = new SessionManager(_context);
        _currency = _session.getCurrency();
        _hourliesList = new ArrayList<Integer>();
        _font = Typeface.createFromAsset(_context.getAssets(), "OpenSans-ExtraBold.ttf");
    }

    public void setList(ArrayList<Integer> list) {
        // Keeps the caller's list itself rather than a copy, so removals made by the delete
        // handler change that list too.
        _hourliesList = list;
    }

    public void setDownloading(boolean downloading) {
        _downloading = downloading;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.hourlie_favourite_item, null);

            holder = new ViewHolder();
            holder.image = (FetchableImageView) convertView.findViewById(R.id.image);
            holder.play = (ImageView) convertView.findViewById(R.id.playBtn);
            holder.description = (TextView) convertView.findViewById(R.id.icon_text);
            holder.price = (TextView) convertView.findViewById(R.id.price_text);
            holder.delete = (ImageView) convertView.findViewById(R.id.deleteBtn);
            holder.description.setTypeface(_font);
            holder.price.setTypeface(_font);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        Integer hourlieId = _hourliesList.get(position);
        Hourlie hourlie = new Hourlie(_context, hourlieId);
        hourlie.load();
        holder.image.setImage(hourlie.getThumbURL(), _context.getResources().getDrawable(R.drawable.pphdefaultimage));
        holder.description.setText("I can " + hourlie.getTitle());
        holder.price.setText(hourlie.getPriceString(_currency));

        // Both branches set visibility so a recycled row does not keep the play icon of the
        // hourlie it showed before.
        if(hourlie.hasVideo()==1){
            holder.play.setVisibility(View.VISIBLE);
        }else{
            holder.play.setVisibility(View.GONE);
        }
        // Example: with 20 ids, binding position 19 triggers the fetch once, and later binds of
        // position 19 skip it until setDownloading(false) is called.
        if ( position == _hourliesList.size() - 1 && !_downloading && _context instanceof HourlieGridActivity ) {
            HourlieGridActivity activity = (HourlieGridActivity) _context;
            activity.getNextHourlies();
            _downloading = true;
        }
        // The listener is replaced on every bind, so the final position it captures is the one
        // this row shows now. After a removal, notifyDataSetChanged rebinds the rows and refreshes
        // the captured positions.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer id =_hourliesList.get(position);
                HourlieManager m = new HourlieManager(_context);
                m.starHourlie(id);
                HourlieFavourite f = new HourlieFavourite(_context, id);
                f.remove();
                _hourliesList.remove(position);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
