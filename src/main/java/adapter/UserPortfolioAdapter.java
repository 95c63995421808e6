/*
 * Supplies a grid with square thumbnail cells for one user's portfolio items, which are loaded
 * once in the constructor from UserPortfolioItem.getAll. getView inflates a cell only when no
 * recycled view is passed in. It sizes that cell and caches its child views in a ViewHolder stored
 * as the view's tag. A recycled cell only gets its image replaced.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.applidium.shutterbug.FetchableImageView;
import com.evbenor.ui.R;

import java.util.ArrayList;
import java.util.List;

import model.UserPortfolioItem;

public class UserPortfolioAdapter extends BaseAdapter {

    private LayoutInflater _inflater;
    private List<UserPortfolioItem> _items = new ArrayList<UserPortfolioItem>();
    private Context _context;
    private int _widthInPixels;

    public UserPortfolioAdapter(Context context, Integer userId) {
        _context = context;
        _inflater = LayoutInflater.from(context);
        // The list is fetched only here, and nothing in this class reloads it, so later changes
        // show up only in a new adapter.
        _items=new UserPortfolioItem(_context).getAll(userId);
        // Default width used until setWidth is called.
        _widthInPixels = 600;
    }

    /**
     * This takes effect only for cells inflated afterwards, because recycled cells keep the size
     * computed when they were first built.
     */
    public void setWidth(int widthInPixels) {
        _widthInPixels = widthInPixels;
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Object getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserPortfolioItem item = _items.get(position);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.user_portfolio_grid_item, null);
            holder = new ViewHolder();
            holder.image = (FetchableImageView) convertView.findViewById(R.id.imagePortfolioItem);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.imageLayout);
            ViewGroup.LayoutParams params = holder.layout.getLayoutParams();
            // Three columns share the width minus 10 px. The default 600 gives (600 - 10) / 3 =
            // 196 px per side, and integer division drops any remainder.
            params.width = (_widthInPixels - 10) / 3;
            params.height = (_widthInPixels - 10) / 3;
            holder.layout.setLayoutParams(params);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // This runs for new and recycled cells alike, replacing the image with the item's
        // thumbnail URL and the default drawable.
        holder.image.setImage(item.getThumbUrl(), _context.getResources().getDrawable(R.drawable.pphdefaultimage));
        return convertView;
    }

    public static class ViewHolder {
        FetchableImageView image;
        RelativeLayout layout;
    }
}
