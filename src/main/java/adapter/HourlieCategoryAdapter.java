/*
 * Turns a caller-supplied list of hourlie categories into rows showing each category's name and
 * count, reusing recycled rows through a ViewHolder stored in the row tag. The list is held by
 * reference, not copied, so the caller's later changes show after notifyDataSetChanged.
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

import model.HourlieCategory;

public class HourlieCategoryAdapter extends BaseAdapter {
    private ArrayList<HourlieCategory> _data;
    private LayoutInflater _inflater;
    private Typeface _font;
    private Quickening _quickening;

    public HourlieCategoryAdapter(Context context, ArrayList<HourlieCategory> data) {
        _inflater = LayoutInflater.from(context);
        _quickening = new Quickening();
        _data = data;
        _font = Typeface.createFromAsset(context.getAssets(),"OpenSans-Regular.ttf");
    }

    /**
     * Returns the model's own id for the category at position, cast to int and boxed; getItemId,
     * by contrast, returns the position.
     */
    public Integer getId( int position ) {
        return (int) _data.get(position).getId();
    }

    @Override
    public int getCount() throws IndexOutOfBoundsException {
        return _data.size();
    }

    @Override
    public Object getItem(int position) {
        return _data.get(position);
    }

    private static class ViewHolder {
        TextView nameLabel;
        TextView countLabel;
    }

    @Override
    public long getItemId(int position) throws IndexOutOfBoundsException {
        // Positions outside 0..count-1 are rejected explicitly; for a list of 3, position 3 or -1
        // throws.
        if (position >= getCount() || position < 0) {
            throw new IndexOutOfBoundsException();
        }
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses list_item, so with one view type any recycled row can serve any position.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HourlieCategory hourliecategory = (HourlieCategory) getItem(position);
        View rowview = convertView;

        if (rowview == null) {
            rowview = _inflater.inflate(R.layout.list_item, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.nameLabel = (TextView) rowview.findViewById(R.id.name);
            viewHolder.countLabel = (TextView) rowview.findViewById(R.id.count);
            viewHolder.nameLabel.setTypeface(_font);
            viewHolder.countLabel.setTypeface(_font);
            rowview.setTag(viewHolder);
        } else {
            // Only recycled rows are passed to the Quickening animation; a freshly inflated row is
            // shown without it.
            _quickening.animateListViewRow(rowview);
        }
        ViewHolder holder = (ViewHolder) rowview.getTag();
        holder.nameLabel.setText(hourliecategory.getName());
        // Concatenating with an empty string hands setText text rather than a number.
        holder.countLabel.setText(""+hourliecategory.getCount());
        return rowview;
    }
}
