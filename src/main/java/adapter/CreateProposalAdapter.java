package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbenor.ui.CreateProposalActivity;
import com.evbenor.ui.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.Job;

import utilities.Utilities;

/**
 * Edits up to MAX_ITEMS proposal lines, each a description plus a price. The list always holds at
 * least one item.
 */
@SuppressLint("NewApi")
public class CreateProposalAdapter extends BaseAdapter implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {
    /**
     * incrementCount adds no items beyond this.
     */
    public static final int MAX_ITEMS = 2;
    public enum ProposalMode { FIXED, HOUR }

    /**
     * The minimum description length that validate accepts. Nine characters fails and ten passes.
     */
    private static final int _validCharacters = 10;

    private Context _context;
    private LayoutInflater _inflater;
    private ArrayList<ProposalAdapterItem> _items;
    private String _currency;
    private Integer _jobId;

    public class ProposalAdapterItem {
        private String _description = "";
        private String _price = "";
        private boolean _priceValid = true;
        private boolean _descriptionValid = true;

        public void setDescription(String description) {
            _description = description;
        }

        public String getDescription() {
            return _description;
        }

        public void setPrice(String price) {
            _price = price;
        }

        public String getPrice() {
            return _price;
        }

        public void setPriceValid(boolean valid) { _priceValid = valid; }

        public boolean isPriceValid() { return _priceValid; }

        public void setDescriptionValid(boolean valid) { _descriptionValid = valid; }

        public boolean isDescriptionValid() { return _descriptionValid; }

        public String toString() {
            return "[" + _description + ", " + _price + ", " + _descriptionValid + "]";
        }
    }

    /**
     * Leaves every field null, including the item list.
     */
    private CreateProposalAdapter(Context context) {
    }

    /**
     * Loads the job to read its currency. Setting the job id also makes _fillPrice use the job's
     * price.
     */
    public CreateProposalAdapter(Context context, Integer jobid) {
        _items = new ArrayList<ProposalAdapterItem>();
        _items.add(new ProposalAdapterItem());
        _jobId = jobid;
        _context = context;
        _inflater = LayoutInflater.from(context);
        Job j = new Job(context, _jobId);
        j.load();
        _currency = j.getJobCurrency();
    }

    /**
     * No job id is set here, so new rows get a default price of 50.
     */
    public CreateProposalAdapter(Context context, String currency) {
        _items = new ArrayList<ProposalAdapterItem>();
        _items.add(new ProposalAdapterItem());
        _context = context;
        _inflater = LayoutInflater.from(context);
        _currency = currency;
    }

    public ArrayList<ProposalAdapterItem> getItems() {
        return _items;
    }

    /**
     * Adds up the first run of digits in each price, with an optional leading minus. For example,
     * "12.50" counts as 12, "abc" as 0 and "-5" as -5. A digit run too long for an int makes
     * parseInt throw NumberFormatException.
     */
    public Integer getTotal() {
        Pattern p = Pattern.compile("-?\\d+");
        int count = _items.size();
        int price = 0;
        Matcher m;
        for ( int i = 0; i < count; i++ ) {
            ProposalAdapterItem item = _items.get(i);
            m = p.matcher(item.getPrice());
            price += (m.find()) ? Integer.parseInt(m.group()) : 0;
        }
        return price;
    }

    /**
     * Copies the typed text into the items before the redraw. getView resets descriptions from the
     * items, so unsaved edits would otherwise be lost.
     */
    public void incrementCount() {
        if ( _items.size() < CreateProposalAdapter.MAX_ITEMS ) {
            _assignItemsFromView();
            _items.add(new ProposalAdapterItem());
            this.notifyDataSetChanged();
        }
    }

    /**
     * Removing the only item leaves one blank item rather than an empty list.
     */
    protected void decrementCount(int position) {
        if ( _items.size() > 1 ) {
            // Text is saved before the removal, while child i still lines up with item i.
            _assignItemsFromView();
            _items.remove(position);
        }
        else {
            _items.clear();
            _items.add(new ProposalAdapterItem());
        }
        this.notifyDataSetChanged();
    }

    /**
     * Reads the visible child views by index. This assumes child i shows item i, which holds only
     * while every row is on screen from the top. With any other context this method does nothing.
     */
    protected void _assignItemsFromView() {
        if ( _context instanceof CreateProposalActivity ) {
            CreateProposalActivity activity = (CreateProposalActivity) _context;
            int count = _items.size();
            for ( int i = 0; i < count; i++ ) {
                View view = activity.getItemsListView().getChildAt(i);
                EditText edit = ((EditText) view.findViewById(R.id.descriptionEditText));
                EditText price = ((EditText) view.findViewById(R.id.priceEditText));
                ProposalAdapterItem item = _items.get(i);
                item.setDescription(edit.getText().toString());
                item.setPrice(price.getText().toString());
                _items.set(i, item);
            }
        }
    }

    public int getCount() {
        return _items.size();
    }

    public Object getItem(int position) {
        return _items.get(position);
    }

    /**
     * Every item reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    private static class ViewHolder {
        public View frame;
        public Button removeButton;
        public EditText price;
        public EditText descriptionEdit;
        public TextView currency;
        public View priceFrame;
    }

    /**
     * Listeners and the default price are set only when a row is inflated. A recycled row shows
     * the item's price, and the description and outlines are rebound from the item each time.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowview = convertView;
        int sdk = Build.VERSION.SDK_INT;
        if (rowview == null) {
            rowview = this._inflater.inflate(R.layout.create_proposal_list_item, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.removeButton = (Button) rowview.findViewById(R.id.removeItemButton);
            viewHolder.price = (EditText) rowview.findViewById(R.id.priceEditText);
            viewHolder.currency = (TextView) rowview.findViewById(R.id.priceCurrencyTextView);
            viewHolder.descriptionEdit = (EditText) rowview.findViewById(R.id.descriptionEditText);
            viewHolder.frame = (FrameLayout) rowview.findViewById(R.id.itemFrameLayout);
            viewHolder.priceFrame = (RelativeLayout) rowview.findViewById(R.id.priceEditLayout);
            rowview.setTag(viewHolder);
            viewHolder.removeButton.setVisibility(View.GONE);
            _fillPrice(viewHolder.price, viewHolder.currency);
            viewHolder.removeButton.setOnClickListener(this);
            viewHolder.descriptionEdit.setOnFocusChangeListener(this);
            final View v = viewHolder.priceFrame;
            viewHolder.price.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Typing a nonzero number restores the normal price outline. Clearing the
                    // field or typing 0 leaves the outline unchanged.
                    if ( s.toString().length() > 0 && Utilities.isNumeric(s.toString()) ) {
                        if ( Integer.valueOf(s.toString()) != 0 ) {
                            v.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.post_job_frame_outline));
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void afterTextChanged(Editable s) { }
            });
        }
        ProposalAdapterItem item = _items.get(position);
        ViewHolder holder = (ViewHolder) rowview.getTag();
        holder.descriptionEdit.setText(item.getDescription());
        if ( convertView != null || item.getPrice().length() > 0 ) {
            holder.price.setText(item.getPrice());
        }
        if ( item.isDescriptionValid() ) {
            // setBackground needs API 16. Older versions use setBackgroundDrawable.
            if ( sdk < 16 ) {
                holder.frame.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.post_job_frame_outline));
            } else {
                holder.frame.setBackground(_context.getResources().getDrawable(R.drawable.post_job_frame_outline));
            }
        }
        else {
            if ( sdk < 16 ) {
                holder.frame.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
            } else {
                holder.frame.setBackground(_context.getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
            }
        }
        if ( item.isPriceValid() ) {
            if (sdk < 16) {
                holder.priceFrame.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.post_job_frame_outline));
            } else {
                holder.priceFrame.setBackground(_context.getResources().getDrawable(R.drawable.post_job_frame_outline));
            }
        } else {
            if ( sdk < 16 ) {
                holder.priceFrame.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
            } else {
                holder.priceFrame.setBackground(_context.getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
            }
        }
        return rowview;
    }

    /**
     * Without a job id the price is 50. With one, the job price in this currency is rounded, so
     * 49.6 becomes 50. A result of 0 or below also falls back to "50".
     */
    protected void _fillPrice(EditText priceEditText, TextView currencyTextView) {
        String symbol = Utilities.getCurrencySymbol(_currency);
        int price = 50;
        if ( _jobId != null ) {
            Job j = new Job(_context, _jobId);
            j.load();
            price = Math.round(j.getPriceForCurrency(_currency).floatValue());
        }
        priceEditText.setText( ( price > 0 ) ? String.valueOf(price) : "50");
        currencyTextView.setText(symbol);
    }

    /**
     * Reads the views first, then checks every item without stopping at the first failure, so each
     * item's flags are updated. The redraw shows invalid outlines. Returns false if any item
     * failed.
     */
    public boolean validate() {
        _assignItemsFromView();
        boolean valid = true;
        int count = _items.size();
        for ( int i = 0; i < count; i++ ) {
            ProposalAdapterItem item = _items.get(i);
            if ( item.getDescription().length() < _validCharacters ) {
                item.setDescriptionValid(false);
                valid = false;
            } else {
                item.setDescriptionValid(true);
            }
            if ( item.getPrice().equals("") ) {
                item.setPriceValid(false);
                valid = false;
            } else {
                item.setPriceValid(true);
            }
            _items.set(i,item);
            Log.d("item", item.toString());
        }
        this.notifyDataSetChanged();
        return valid;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if ( _context instanceof CreateProposalActivity  ) {
            CreateProposalActivity activity = (CreateProposalActivity) _context;
            // The clicked button's parent row gives the position to remove.
            int position = activity.getItemsListView().getPositionForView((View) v.getParent());
            this.decrementCount(position);
            activity.showFooterView();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Called when the focus state of a view has changed.
     *
     * @param v        The view whose state has changed.
     * @param hasFocus The new focus state of v.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus clears the description error on all items. Only the focused field's parent
        // is redrawn now; other rows change on their next rebind.
        if ( _context instanceof CreateProposalActivity && hasFocus ) {
            _assignItemsFromView();
            int count = _items.size();
            for ( int i = 0; i < count; i++ ) {
                ProposalAdapterItem item = _items.get(i);
                item.setDescriptionValid(true);
                _items.set(i,item);
            }
            ((View)v.getParent()).setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.post_job_frame_outline));
        }
    }

    /**
     * This method is called to notify you that, somewhere within
     * <code>s</code>, the text has been changed.
     * It is legitimate to make further changes to <code>s</code> from
     * this callback, but be careful not to get yourself into an infinite
     * loop, because any changes you make will cause this method to be
     * called again recursively.
     * (You are not told where the change took place because other
     * afterTextChanged() methods may already have made other changes
     * and invalidated the offsets.  But if you need to know here,
     * you can use {@link android.text.Spannable#setSpan} in {@link #onTextChanged}
     * to mark your place and then look up from here where the span
     * ended up.
     *
     * @param s
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * This method is called to notify you that, within <code>s</code>,
     * the <code>count</code> characters beginning at <code>start</code>
     * are about to be replaced by new text with length <code>after</code>.
     * It is an error to attempt to make changes to <code>s</code> from
     * this callback.
     *
     * @param s
     * @param start
     * @param count
     * @param after
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * This method is called to notify you that, within <code>s</code>,
     * the <code>count</code> characters beginning at <code>start</code>
     * have just replaced old text that had length <code>before</code>.
     * It is an error to attempt to make changes to <code>s</code> from
     * this callback.
     *
     * @param s
     * @param start
     * @param before
     * @param count
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
