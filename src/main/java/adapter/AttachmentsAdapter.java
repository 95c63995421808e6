/*
 * Supplies list rows naming attachments of one of three kinds (job attachments, user portfolio
 * items or stream message attachments), loaded once in the constructor from the model class for
 * the given id. The mode chosen there decides which single list is filled. getCount, getItem and
 * getView branch on that same mode, so the other two lists stay empty and are never read. Each row
 * shows only the item's name, in the OpenSans font.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evbenor.ui.AttachmentsActivity;
import com.evbenor.ui.R;

import java.util.ArrayList;
import java.util.List;

import model.JobAttachment;
import model.StreamMessageAttachment;
import model.UserPortfolioItem;

public class AttachmentsAdapter extends BaseAdapter {
    /**
     * Each list starts empty, so getCount returns 0 rather than failing when the mode loads a
     * different list or matches none of the three branches.
     */
    private List<JobAttachment> _attachments = new ArrayList<JobAttachment>();
    private List<UserPortfolioItem> _items = new ArrayList<UserPortfolioItem>();
    private List<StreamMessageAttachment> _streamattachments = new ArrayList<StreamMessageAttachment>();

    private AttachmentsActivity.AttachmentMode _mode;
    private LayoutInflater _inflater;
    private Context _context;
    private Typeface _font;

    public AttachmentsAdapter(Context context, Integer id) {
        _context = context;
        _inflater = LayoutInflater.from(context);
        // The font is loaded from assets once per adapter and applied only to newly inflated rows.
        _font = Typeface.createFromAsset(_context.getAssets(), "OpenSans-Regular.ttf");
        // This defaults to job attachments, the same as passing ATT_JOB to the three-argument
        // constructor.
        _attachments = new JobAttachment(_context).getAll(id);
        _mode = AttachmentsActivity.AttachmentMode.ATT_JOB;
    }

    public AttachmentsAdapter(Context context, Integer id, AttachmentsActivity.AttachmentMode mode) {
        _context = context;
        _inflater = LayoutInflater.from(context);
        _font = Typeface.createFromAsset(_context.getAssets(), "OpenSans-Regular.ttf");
        _mode = mode;
        // A mode outside the three branches loads nothing. getCount then falls through to the
        // empty stream list and reports 0 rows.
        if ( _mode == AttachmentsActivity.AttachmentMode.ATT_JOB ) {
            _attachments = new JobAttachment(_context).getAll(id);
        } else if ( _mode == AttachmentsActivity.AttachmentMode.ATT_USER ) {
            _items = new UserPortfolioItem(_context).getAll(id);
        } else if  ( _mode == AttachmentsActivity.AttachmentMode.ATT_STREAM ) {
            _streamattachments = new StreamMessageAttachment(_context).getAll(id);
        }
    }

    public AttachmentsActivity.AttachmentMode getMode() {
        return _mode;
    }

    @Override
    public int getCount() {
        // Any mode other than ATT_JOB or ATT_USER counts the stream list, matching the else branch
        // in getItem and getView.
        return (_mode == AttachmentsActivity.AttachmentMode.ATT_JOB) ? _attachments.size() : ((_mode == AttachmentsActivity.AttachmentMode.ATT_USER) ? _items.size() : _streamattachments.size());
    }

    @Override
    public Object getItem(int position) {
        return
            (_mode == AttachmentsActivity.AttachmentMode.ATT_JOB) ?
                    _attachments.get(position) :
                ( (_mode == AttachmentsActivity.AttachmentMode.ATT_USER) ?
                        _items.get(position) :
                        _streamattachments.get(position) );
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    public static class ViewHolder {
        TextView name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String text;
        if (_mode == AttachmentsActivity.AttachmentMode.ATT_JOB) {
            JobAttachment attachment = _attachments.get(position);
            text = attachment.getName();
        } else if (_mode == AttachmentsActivity.AttachmentMode.ATT_USER) {
            UserPortfolioItem item = _items.get(position);
            text = item.getItemName();
        } else {
            StreamMessageAttachment attachment = _streamattachments.get(position);
            text = attachment.getAttachmentName();
        }
        ViewHolder holder;
        // Only a newly inflated row looks up its TextView and sets the font. A recycled row reuses
        // the holder stored in its tag. The text is reset on every call because a recycled row may
        // have shown another item.
        if (convertView == null) {
            // With a null parent, the layout params on the root of attachment_item are not
            // applied.
            convertView = _inflater.inflate(R.layout.attachment_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.attachmentTextView);
            holder.name.setTypeface(_font);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(text);
        return convertView;
    }
}
