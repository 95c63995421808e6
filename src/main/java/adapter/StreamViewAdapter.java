/*
 * Turns one stream's message ids into list rows, with each row's layout and text chosen from the
 * message's type, event and state. getView loads the StreamMessage for a position and works out
 * whether the row gets a tap arrow and which hint text to append. It then inflates a layout,
 * records the views it found in a ViewHolder, and fills those views in a second pass keyed on the
 * same type and event tests. When a user, invoice or proposal is not available locally, the row
 * shows a placeholder and the matching API manager is asked to fetch it. registerObservers
 * subscribes the adapter to download notifications so update can call notifyDataSetChanged and
 * rebuild the rows with the fetched data, and removeObservers undoes that subscription.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import api.InvoiceManager;
import api.ProposalManager;
import api.RequestNotification;
import api.UserApiManager;

import com.applidium.shutterbug.FetchableImageView;
import com.evbenor.ui.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import model.Invoice;
import model.Proposal;
import model.Stream;
import model.StreamMessage;
import model.User;

import notifications.InvoiceNotifications;
import notifications.ProposalNotifications;
import notifications.UserNotifications;

import utilities.ObservingService;
import utilities.Utilities;

/**
 * List adapter over the message ids of a single stream, and also an Observer so that download
 * completions can trigger a redraw. The DefaultLocale lint suppression covers the toUpperCase
 * calls below, which format state labels without an explicit Locale.
 */
@SuppressLint("DefaultLocale")
public class StreamViewAdapter extends BaseAdapter implements Observer {
	/**
	 * Message ids in display order. getCount, getItem, remove and getView all index into this
	 * list, and setList replaces it outright.
	 */
	private ArrayList<Integer> _streamIds;
	/**
	 * Inflater built from the constructor's context and used to create a new row view on every
	 * getView call.
	 */
	private LayoutInflater _inflater;
	/**
	 * Context passed to every model load and API manager, and used to fetch drawables from
	 * resources.
	 */
	private Context _context;
	/**
	 * Id of the stream whose messages are listed. It is used once in the constructor for the
	 * currency and again in each getView for the seller flag.
	 */
	private Integer _streamId;
	/**
	 * User ids for which a UserApiManager fetch has already been started. It lets a missing user's
	 * details be requested at most once for the adapter's life, even though getView runs again for
	 * each of that user's rows on every redraw. An id is added before any result is known and is
	 * never removed.
	 */
	private ArrayList<Integer> _managedUserIds;
	/**
	 * Currency symbol worked out once in the constructor from the stream's currency. It is
	 * prefixed to every amount label that getView writes.
	 */
	private String _streamCurrencySymbol;
	
	/**
	 * The id list starts empty, so getCount returns 0 until setList supplies ids. The stream is
	 * loaded here only to cache its currency symbol.
	 */
	public StreamViewAdapter(Context context, Integer streamId) {
		
			_context = context;
			_inflater = LayoutInflater.from(context);
			_streamIds = new ArrayList<Integer>();
			_streamId = streamId;
			_managedUserIds = new ArrayList<Integer>();
			
			// This Stream object is dropped once its currency has been read. getView loads a fresh
			// Stream on each call when it needs the seller flag.
			Stream s = new Stream(_context, _streamId);
			s.load();
			_streamCurrencySymbol = Utilities.getCurrencySymbol(s.getCurrency());
	}
	
	/**
	 * Keeps the caller's list object itself, so later changes the caller makes to that list are
	 * seen by getCount and getView. Nothing is notified here, so the list only redraws when
	 * notifyDataSetChanged is called, by the caller or by update.
	 */
	public void setList(ArrayList<Integer> stream) {
		_streamIds = stream;
	}
	
	@Override
	public int getCount() {
		return _streamIds.size();
	}
	
	@Override
	public Integer getItem(int position) {
		// Returns the message id at that position, not the loaded message. A position outside the
		// list makes ArrayList throw IndexOutOfBoundsException.
		return _streamIds.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The row id is the position itself, so a given message's id changes whenever entries
		// before it are added or removed.
		return position;
	}
	
	public void remove(int position) {
		// get returns an Integer, so this calls remove(Object) and deletes the first entry equal
		// to that id, not necessarily the entry at position. For example, with ids [7, 3, 7],
		// remove(2) reads 7 and removes index 0, leaving [3, 7]. The adapter is not notified of
		// the change.
		_streamIds.remove(_streamIds.get(position));
	}
	
	/**
	 * Builds one row in two passes. The first pass chooses a layout from type, event and state,
	 * inflates it and records its views in a ViewHolder. The second pass sets the date and fills
	 * the title, description, amount, rating and images using the same tests. Each call inflates a
	 * new view and may load the message, the stream and a user, invoice or proposal from the model
	 * layer.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		// This first holder is replaced in every type branch below, because each branch creates
		// its own ViewHolder for the layout it inflates.
		ViewHolder holder = new ViewHolder();
		
		Integer id = _streamIds.get(position);
		// Every field of the message is read once up front, and both the layout pass and the
		// binding pass reuse these locals.
		StreamMessage message = new StreamMessage(_context, id);
		message.load();
		
		Integer userid = message .getAuthorId();
		String type = message.getStreamMessageType();
		String event = message.getStreamMessageEvent();
		String text = message.getStreamMessageText();
		String title = message.getStreamMessageTitle();
		String comment = message.messageComment();
		String created_at = message.getStreamMessageCreatedAt();
		Integer issystem = message.messageIsSystem();
		Float amount = message.messageDataAmount();
		String state = message.messageDataState();
		Integer rating = message.messageDataRating();
		Integer allows = message.messageDataAllowsFeedback();
		Integer dataid = message.messageDataId();
		// Becomes true only for feedback rows whose reply flag is 1. The feedback branch of the
		// binding pass uses it instead of showArrow to show or hide its arrow.
		boolean allowsreply = false;
		
		//determine if to include arrow
		
		boolean showArrow = false;
		
		// A row gets an arrow in any of five cases: a non-system invoice, a non-system proposal,
		// any proposal whose event is hourlie, a system invoice that allows feedback, or a
		// non-system deposit request that is still pending. For example, a system invoice with
		// allows 1 matches the fourth clause, while the same invoice with allows 0 matches none
		// and gets no arrow.
		if((type.equals("invoice") && issystem.equals(0)) || 
				(type.equals("proposal") && issystem.equals(0)) || 
				(type.equals("proposal") && event.equals("hourlie")) || 
				(type.equals("invoice") && issystem.equals(1) && allows==1) || 
				(type.equals("deposit_request") && issystem.equals(0) && state.equals("pending"))) {
			showArrow = true;
		}
		
		// A fresh Stream is loaded for each row only so that its seller flag can pick the deposit
		// hint below.
		Stream s = new Stream(_context, _streamId);
		s.load();
		
		// For a pending, non-system deposit request, the hint appended to the comment depends on
		// getSeller. A value of 1 gives the cancel wording, 0 gives the accept or decline wording,
		// and any other value adds nothing. Deposit rows created in state pending later show the
		// comment as their description, so the hint appears under the request.
		if (type.equals("deposit_request") && issystem.equals(0) && state.equals("pending") && s.getSeller() == 1)
			comment += "\n\n¥ Please tap here if you wish to cancel your request";
		else if (type.equals("deposit_request") && issystem.equals(0) && state.equals("pending") && s.getSeller() == 0)
			comment += "\n\n¥ Please tap here if you wish to accept or decline this request";


		// A system invoice that allows feedback gets its hint on text rather than on comment. The
		// invoice binding shows text for the accepted, cancelled, declined and approved events,
		// and shows comment for created and unknown events.
		if (type.equals("invoice") && issystem.equals(1) && allows==1) {
			text += "\n\n¥ Please tap here to leave your feedback";
		}
		
		// A feedback row that allows a reply records this in allowsreply and appends a reply hint
		// to the comment, which the binding pass shows as the description.
		if (type.equals("feedback")) {
			if (message.messageDataAllowsReply()==1) {
				allowsreply = true;
				comment+="\n\n¥ You can reply by tapping tap here";
			}
		}

		// Message rows use their own layout with only a date, a title and a user photo.
		// Description stays null, and the message binding never reads it.
		if (type.equals("message")) { 
			// Because the parent is null, the layout's root layout parameters are not resolved
			// against the list. Every branch below inflates in the same way.
			view = _inflater.inflate(R.layout.stream_cell_message, null);
			holder = new ViewHolder();
			holder.date = ((TextView) view.findViewById(R.id.txtViewDate));
			holder.title = ((TextView) view.findViewById(R.id.txtViewMsg));
			holder.userPhoto = (FetchableImageView) view.findViewById(R.id.imageView1);

		} else if (type.equals("invoice")) {
			// Invoice rows choose a layout by event, and for the created event also by state. For
			// created rows in the cancelled, declined and deleted states, imageView1 is switched
			// to the declined icon, and pending rows show the default contact image. In the
			// cancelled, accepted, declined, pending and deleted branches, colorView is hidden and
			// imageView4 becomes mView2, whose visibility follows showArrow.
			if (event.equals("created")) {
				if (state.equals("cancelled")) {
					view = _inflater.inflate(R.layout.stream_cell_proposal, null);
					holder = new ViewHolder();
					holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));
					holder.statusImage.setImageResource(R.drawable.stream_declined_icon);

					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.mView = view.findViewById(R.id.colorView);
					holder.mView2 = ((ImageView) view.findViewById(R.id.imageView4));	
					holder.mView.setVisibility(View.GONE);
					if(showArrow) {
						holder.mView2.setVisibility(View.VISIBLE);
					}
					else {
						holder.mView2.setVisibility(View.INVISIBLE);
					}
				}
				else if (state.equals("accepted")) {
					view = _inflater.inflate(R.layout.stream_cell_proposal, null);
					holder = new ViewHolder();
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.mView = view.findViewById(R.id.colorView);
					holder.mView2 = ((ImageView) view.findViewById(R.id.imageView4));
					holder.mView.setVisibility(View.GONE);
					holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));

					if(showArrow) {
						holder.mView2.setVisibility(View.VISIBLE);
					}
					else {
						holder.mView2.setVisibility(View.INVISIBLE);
					}
				}
				else if (state.equals("declined")) {
					view = _inflater.inflate(R.layout.stream_cell_proposal, null);
					holder = new ViewHolder();
					holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));
					holder.statusImage.setImageResource(R.drawable.stream_declined_icon);


					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.mView = view.findViewById(R.id.colorView);
					holder.mView2 = ((ImageView) view.findViewById(R.id.imageView4));
					holder.mView.setVisibility(View.GONE);
					if(showArrow) {
						holder.mView2.setVisibility(View.VISIBLE);
					}
					else {
						holder.mView2.setVisibility(View.INVISIBLE);
					}
				}
				else if (state.equals("approved")) {
					// Approved created invoices skip colorView and use imageView4 directly as
					// mView for the arrow.
					view = _inflater.inflate(R.layout.stream_cell_proposal, null);
					holder = new ViewHolder();
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.mView = ((ImageView) view.findViewById(R.id.imageView4));	
					holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));

					if(showArrow) {
						holder.mView.setVisibility(View.VISIBLE);
					}
					else {
						holder.mView.setVisibility(View.INVISIBLE);
					}
				}
				else if (state.equals("pending")) {
					view = _inflater.inflate(R.layout.stream_cell_proposal, null);
					holder= new ViewHolder();
					holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));
					holder.statusImage.setImageResource(R.drawable.default_contact);

					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.mView = view.findViewById(R.id.colorView);
					holder.mView.setVisibility(View.GONE);
					holder.mView2 = ((ImageView) view.findViewById(R.id.imageView4));	
					if(showArrow) {
						holder.mView2.setVisibility(View.VISIBLE);
					}
					else {
						holder.mView2.setVisibility(View.INVISIBLE);
					}
				} else if (state.equals("deleted")) {
					view = _inflater.inflate(R.layout.stream_cell_proposal, null);
					holder= new ViewHolder();
					holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));
					holder.statusImage.setImageResource(R.drawable.stream_declined_icon);

					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.mView = view.findViewById(R.id.colorView);
					holder.mView.setVisibility(View.GONE);
					holder.mView2 = ((ImageView) view.findViewById(R.id.imageView4));	
					if(showArrow) {
						holder.mView2.setVisibility(View.VISIBLE);
					}
					else {
						holder.mView2.setVisibility(View.INVISIBLE);
					}
				} else {
					// A created invoice in any state not named above gets the plain invoice cell,
					// with the arrow at imageView4.
					view = _inflater.inflate(R.layout.stream_cell_invoice, null);
					holder = new ViewHolder();
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.mView = ((ImageView) view.findViewById(R.id.imageView4));
					holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));


					if(showArrow) {
						holder.mView.setVisibility(View.VISIBLE);
					}
					else {
						holder.mView.setVisibility(View.INVISIBLE);
					}
				}
			}
			else if (event.equals("cancelled") || event.equals("declined")) {
				// Cancelled and declined invoice events share the rejected cell. No arrow view is
				// looked up there, so showArrow has no effect on these rows.
				view = _inflater.inflate(R.layout.stream_cell_refund_rejected, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));


			}
			else if (event.equals("accepted")) {
				// The accepted, approved and deleted invoice events all use the proposal cell with
				// imageView4 as the arrow. Any other event falls back to the invoice cell.
				view = _inflater.inflate(R.layout.stream_cell_proposal, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.mView = ((ImageView) view.findViewById(R.id.imageView4));	
				holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));

				if(showArrow) {
					holder.mView.setVisibility(View.VISIBLE);
				}
				else {
					holder.mView.setVisibility(View.INVISIBLE);
				}
			}
			else if (event.equals("approved")) {
				view = _inflater.inflate(R.layout.stream_cell_proposal, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.mView = ((ImageView) view.findViewById(R.id.imageView4));
				holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));


				if(showArrow) {
					holder.mView.setVisibility(View.VISIBLE);
				}
				else {
					holder.mView.setVisibility(View.INVISIBLE);
				}
			}
			else if (event.equals("deleted")) {
				view = _inflater.inflate(R.layout.stream_cell_proposal, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.mView = ((ImageView) view.findViewById(R.id.imageView4));
				holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));


				if(showArrow) {
					holder.mView.setVisibility(View.VISIBLE);
				}
				else {
					holder.mView.setVisibility(View.INVISIBLE);
				}
			} else{
				view = _inflater.inflate(R.layout.stream_cell_invoice, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.mView = ((ImageView) view.findViewById(R.id.imageView4));
				holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));


				if(showArrow) {
					holder.mView.setVisibility(View.VISIBLE);
				}
				else {
					holder.mView.setVisibility(View.INVISIBLE);
				}
			}


		} else if (type.equals("proposal")) { 
			if (event.equals("created")) {
				// Among created proposals, the cancelled state uses its own cell with the arrow at
				// imageView3. Accepted and declined hide colorView and keep the arrow in mView2
				// (imageView4 and imageView3 respectively), while any unlisted state uses the
				// proposal cell with the arrow at imageView4.
				if (state.equals("cancelled")) {
					view = _inflater.inflate(R.layout.stream_cell_proposal_cancelled, null);
					holder = new ViewHolder();
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.mView = ((ImageView) view.findViewById(R.id.imageView3));
					holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));


					if(showArrow) {
						holder.mView.setVisibility(View.VISIBLE);
					}
					else {
						holder.mView.setVisibility(View.INVISIBLE);
					}
				}
				else if (state.equals("accepted")) {
					view = _inflater.inflate(R.layout.stream_cell_proposal, null);
					holder = new ViewHolder();
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.mView = view.findViewById(R.id.colorView);
					holder.mView.setVisibility(View.GONE);
					holder.mView2 = ((ImageView) view.findViewById(R.id.imageView4));
					holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));


					if(showArrow) {
						holder.mView2.setVisibility(View.VISIBLE);
					}
					else {
						holder.mView2.setVisibility(View.INVISIBLE);
					}
				}
				else if (state.equals("declined")) {
					view = _inflater.inflate(R.layout.stream_cell_proposal_declined, null);
					holder = new ViewHolder();
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.mView = view.findViewById(R.id.colorView);
					holder.mView.setVisibility(View.GONE);
					holder.mView2 = ((ImageView) view.findViewById(R.id.imageView3));
					holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));


					if(showArrow) {
						holder.mView2.setVisibility(View.VISIBLE);
					}
					else {
						holder.mView2.setVisibility(View.INVISIBLE);
					}
				}
				else if (state.equals("pending")) {
					// Pending created proposals use the generic stream cell, with the default
					// contact image in imageView1.
					view = _inflater.inflate(R.layout.stream_cell, null);
					holder= new ViewHolder();
					holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));
					holder.statusImage.setImageResource(R.drawable.default_contact);

					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.mView2 = ((ImageView) view.findViewById(R.id.imageView3));
					// findViewById returns null when the inflated layout has no imageView3, so the
					// arrow's visibility is changed only when the view exists.
					if(holder.mView2 != null && showArrow) {
						holder.mView2.setVisibility(View.VISIBLE);
					}
					else if(holder.mView2 != null){
						holder.mView2.setVisibility(View.INVISIBLE);
					}
				} else {
					view = _inflater.inflate(R.layout.stream_cell_proposal, null);
					holder = new ViewHolder();
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.mView = ((ImageView) view.findViewById(R.id.imageView4));
					holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));


					if(showArrow) {
						holder.mView.setVisibility(View.VISIBLE);
					}
					else {
						holder.mView.setVisibility(View.INVISIBLE);
					}
				}
			}
			else if(event.equals("cancelled")) {

				// A cancelled proposal event uses the refund cell, which has no arrow lookup.
				view = _inflater.inflate(R.layout.stream_cell_refund, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));


			}
			else if (event.equals("declined")) {
				// The declined and rejected_from_job_cancel events share the declined proposal
				// cell, with the arrow at imageView3. Accepted and any unlisted event use the
				// standard proposal cell.
				view = _inflater.inflate(R.layout.stream_cell_proposal_declined, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.mView = ((ImageView) view.findViewById(R.id.imageView3));
				holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));


				if(showArrow) {
					holder.mView.setVisibility(View.VISIBLE);
				}
				else {
					holder.mView.setVisibility(View.INVISIBLE);
				}
			}
			else if (event.equals("rejected_from_job_cancel")) {
				view = _inflater.inflate(R.layout.stream_cell_proposal_declined, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.mView = ((ImageView) view.findViewById(R.id.imageView3));
				holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));


				if(showArrow) {
					holder.mView.setVisibility(View.VISIBLE);
				}
				else {
					holder.mView.setVisibility(View.INVISIBLE);
				}
			}
			else if (event.equals("accepted")) {
				view = _inflater.inflate(R.layout.stream_cell_proposal, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.mView = ((ImageView) view.findViewById(R.id.imageView4));
				holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));


				if(showArrow) {
					holder.mView.setVisibility(View.VISIBLE);
				}
				else {
					holder.mView.setVisibility(View.INVISIBLE);
				}
			}
			else {
				view = _inflater.inflate(R.layout.stream_cell_proposal, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.mView = ((ImageView) view.findViewById(R.id.imageView4));
				holder.statusImage= ((ImageView) view.findViewById(R.id.imageView1));


				if(showArrow) {
					holder.mView.setVisibility(View.VISIBLE);
				}
				else {
					holder.mView.setVisibility(View.INVISIBLE);
				}
			}


		} else if (type.equals("refund_request")) {
			if (event.equals("created")) {
				if (state.equals("cancelled")) {
					// Created refund requests get an amount cell chosen by state. accepted shares
					// the approved cell, and any unlisted state gets the pending cell. Only these
					// created rows look up textView6 and textView5, which the binding pass fills.
					view = _inflater.inflate(R.layout.stream_cell_refund_cancelled, null);
					holder = new ViewHolder();
					holder.amount = ((TextView) view.findViewById(R.id.textView6));
					holder.state = ((TextView) view.findViewById(R.id.textView5));
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
				}
				else if (state.equals("declined")) {
					view = _inflater.inflate(R.layout.stream_cell_declined, null);
					holder = new ViewHolder();
					holder.amount = ((TextView) view.findViewById(R.id.textView6));
					holder.state = ((TextView) view.findViewById(R.id.textView5));
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
				}
				else if (state.equals("approved")) {
					view = _inflater.inflate(R.layout.stream_cell_approved, null);
					holder = new ViewHolder();
					holder.amount = ((TextView) view.findViewById(R.id.textView6));
					holder.state = ((TextView) view.findViewById(R.id.textView5));
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
				}
				else if (state.equals("pending")) {
					view = _inflater.inflate(R.layout.stream_cell_pending, null);
					holder = new ViewHolder();
					holder.amount = ((TextView) view.findViewById(R.id.textView6));
					holder.state = ((TextView) view.findViewById(R.id.textView5));
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
				}
				else if (state.equals("accepted")) {
					view = _inflater.inflate(R.layout.stream_cell_approved, null);
					holder = new ViewHolder();
					holder.amount = ((TextView) view.findViewById(R.id.textView6));
					holder.state = ((TextView) view.findViewById(R.id.textView5));
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
				}
				else {
					view = _inflater.inflate(R.layout.stream_cell_pending, null);
					holder = new ViewHolder();
					holder.amount = ((TextView) view.findViewById(R.id.textView6));
					holder.state = ((TextView) view.findViewById(R.id.textView5));
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
				}
			}
			else if(event.equals("cancelled")) {
				// Refund events after creation use cells without amount fields. cancelled uses the
				// refund cell and rejected uses the rejected cell.
				view = _inflater.inflate(R.layout.stream_cell_refund, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));

			}
			else if (event.equals("rejected")) {
				view = _inflater.inflate(R.layout.stream_cell_refund_rejected, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
			}
			else if (event.equals("declined")) {
				// For a declined event, an approved state still gets the invoice cell with an
				// arrow, and every other state gets the rejected cell.
				if (state.equals("approved")) {
					view = _inflater.inflate(R.layout.stream_cell_invoice, null);
					holder = new ViewHolder();
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.mView = ((ImageView) view.findViewById(R.id.imageView4));
					if(showArrow) {
						holder.mView.setVisibility(View.VISIBLE);
					}
					else {
						holder.mView.setVisibility(View.INVISIBLE);
					}
				}
				else {
					view = _inflater.inflate(R.layout.stream_cell_refund_rejected, null);
					holder = new ViewHolder();
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
				}

			}
			else if (event.equals("accepted")) {
				// Accepted and approved refund events both get the invoice cell, with visibility
				// of imageView4 following showArrow.
				view = _inflater.inflate(R.layout.stream_cell_invoice, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.mView = ((ImageView) view.findViewById(R.id.imageView4));

				if(showArrow) {
					holder.mView.setVisibility(View.VISIBLE);
				}
				else {
					holder.mView.setVisibility(View.INVISIBLE);
				}
			}
			else if (event.equals("approved")) {
				view = _inflater.inflate(R.layout.stream_cell_invoice, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.mView = ((ImageView) view.findViewById(R.id.imageView4));

				if(showArrow) {
					holder.mView.setVisibility(View.VISIBLE);
				}
				else {
					holder.mView.setVisibility(View.INVISIBLE);
				}
			}
			else if (state.equals("declined")) {
				view = _inflater.inflate(R.layout.stream_cell_refund_rejected, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));

			}
			else if (state.equals("approved")) {
				view = _inflater.inflate(R.layout.stream_cell_invoice, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.mView = ((ImageView) view.findViewById(R.id.imageView4));

				if(showArrow) {
					holder.mView.setVisibility(View.VISIBLE);
				}
				else {
					holder.mView.setVisibility(View.INVISIBLE);
				}
			} 

			else {
				view = _inflater.inflate(R.layout.stream_cell_declined, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));


			}   

		} else if (type.equals("deposit_request")) {
			if (event.equals("created")) {
				if (state.equals("pending")) {
					// Every deposit request branch looks up imageView1 as the FetchableImageView
					// userPhoto, so the binding pass can show the attachment icon there. Among
					// created rows, only the pending state looks up an arrow.
					view = _inflater.inflate(R.layout.stream_cell_pending, null);
					holder = new ViewHolder();
					holder.amount = ((TextView) view.findViewById(R.id.textView6));
					holder.state = ((TextView) view.findViewById(R.id.textView5));
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.mView = ((ImageView) view.findViewById(R.id.imageView4));
					holder.userPhoto = (FetchableImageView) view.findViewById(R.id.imageView1);

					if(showArrow) {
						holder.mView.setVisibility(View.VISIBLE);
					}
					else {
						holder.mView.setVisibility(View.INVISIBLE);
					}
				}
				else if (state.equals("cancelled")) {
					// Cancelled and unlisted created states share the refund-cancelled cell, and
					// accepted uses the approved cell.
					view = _inflater.inflate(R.layout.stream_cell_refund_cancelled, null);
					holder = new ViewHolder();
					holder.amount = ((TextView) view.findViewById(R.id.textView6));
					holder.state = ((TextView) view.findViewById(R.id.textView5));
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.userPhoto = (FetchableImageView) view.findViewById(R.id.imageView1);

				}
				else if (state.equals("accepted")) {
					view = _inflater.inflate(R.layout.stream_cell_approved, null);
					holder = new ViewHolder();
					holder.amount = ((TextView) view.findViewById(R.id.textView6));
					holder.state = ((TextView) view.findViewById(R.id.textView5));
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.userPhoto = (FetchableImageView) view.findViewById(R.id.imageView1);

				}
				else if (state.equals("declined")) {
					view = _inflater.inflate(R.layout.stream_cell_declined, null);
					holder = new ViewHolder();
					holder.amount = ((TextView) view.findViewById(R.id.textView6));
					holder.state = ((TextView) view.findViewById(R.id.textView5));
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.userPhoto = (FetchableImageView) view.findViewById(R.id.imageView1);
				} 
				else {
					view = _inflater.inflate(R.layout.stream_cell_refund_cancelled, null);
					holder = new ViewHolder();
					holder.amount = ((TextView) view.findViewById(R.id.textView6));
					holder.state = ((TextView) view.findViewById(R.id.textView5));
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
					holder.userPhoto = (FetchableImageView) view.findViewById(R.id.imageView1);
				}
			}
			else if (event.equals("cancelled")) {
				// Deposit events after creation: cancelled and rejected use cells with no arrow,
				// declined has its arrow at imageView3, accepted has it at imageView4, and any
				// unlisted event gets the declined cell.
				view = _inflater.inflate(R.layout.stream_cell_refund, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.userPhoto = (FetchableImageView) view.findViewById(R.id.imageView1);
			}
			else if (event.equals("rejected")) {
				view = _inflater.inflate(R.layout.stream_cell_refund_rejected, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.userPhoto = (FetchableImageView) view.findViewById(R.id.imageView1);
			}
			else if (event.equals("declined")) {
				view = _inflater.inflate(R.layout.stream_cell_proposal_declined, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.mView = ((ImageView) view.findViewById(R.id.imageView3));
				holder.userPhoto = (FetchableImageView) view.findViewById(R.id.imageView1);

				if(showArrow) {
					holder.mView.setVisibility(View.VISIBLE);
				}
				else {
					holder.mView.setVisibility(View.INVISIBLE);
				}
			}
			else if (event.equals("accepted")) {
				view = _inflater.inflate(R.layout.stream_cell_invoice, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.mView = ((ImageView) view.findViewById(R.id.imageView4));
				holder.userPhoto = (FetchableImageView) view.findViewById(R.id.imageView1);
				if(showArrow) {
					holder.mView.setVisibility(View.VISIBLE);
				}
				else {
					holder.mView.setVisibility(View.INVISIBLE);
				}
			}
			else {
				view = _inflater.inflate(R.layout.stream_cell_declined, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.userPhoto = (FetchableImageView) view.findViewById(R.id.imageView1);
			}
		} else if (type.equals("feedback")) {
			// Feedback rows add a rating bar and a reply area. imageView4 becomes mView2, which
			// the binding pass shows from allowsreply rather than from showArrow.
			view = _inflater.inflate(R.layout.stream_cell_feedback, null);
			holder = new ViewHolder();
			holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
			holder.title = ((TextView) view.findViewById(R.id.textView3));
			holder.description = ((TextView) view.findViewById(R.id.textView4));
			holder.rating = (RatingBar) view.findViewById(R.id.ratingBar1);
			holder.replyView = view.findViewById(R.id.feedbackReplyLayout);
			holder.replyText = (TextView) view.findViewById(R.id.replyTextView);
			holder.mView2 = ((ImageView) view.findViewById(R.id.imageView4));

		} else if (type.equals("credit_note")) {
			if (event.equals("created")) {
				if (state.equals("cancelled")) {
					// Credit notes follow the refund pattern. Created rows pick an amount cell by
					// state, with accepted and approved treated alike, and later events pick a
					// cell by event.
					view = _inflater.inflate(R.layout.stream_cell_refund_cancelled, null);
					holder = new ViewHolder();
					holder.amount = ((TextView) view.findViewById(R.id.textView6));
					holder.state = ((TextView) view.findViewById(R.id.textView5));
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
				}
				else if (state.equals("accepted") || state.equals("approved")) {
					view = _inflater.inflate(R.layout.stream_cell_approved, null);
					holder = new ViewHolder();
					holder.amount = ((TextView) view.findViewById(R.id.textView6));
					holder.state = ((TextView) view.findViewById(R.id.textView5));
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
				}
				else if (state.equals("declined")) {
					view = _inflater.inflate(R.layout.stream_cell_declined, null);
					holder = new ViewHolder();
					holder.amount = ((TextView) view.findViewById(R.id.textView6));
					holder.state = ((TextView) view.findViewById(R.id.textView5));
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
				} 
				else {
					// Pending, and any state not named above, shows the pending cell.
					view = _inflater.inflate(R.layout.stream_cell_pending, null);
					holder = new ViewHolder();
					holder.amount = ((TextView) view.findViewById(R.id.textView6));
					holder.state = ((TextView) view.findViewById(R.id.textView5));
					holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
					holder.title = ((TextView) view.findViewById(R.id.textView3));
					holder.description = ((TextView) view.findViewById(R.id.textView4));
				}
			} else if(event.equals("cancelled")) {
				// Credit note events after creation: cancelled uses the refund cell and rejected
				// the rejected cell, with no arrow. Declined has its arrow at imageView3, and
				// accepted or approved have it at imageView4.
				view = _inflater.inflate(R.layout.stream_cell_refund, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
			} else if (event.equals("rejected")) {
				view = _inflater.inflate(R.layout.stream_cell_refund_rejected, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
			} else if (event.equals("declined")) {
				view = _inflater.inflate(R.layout.stream_cell_proposal_declined, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.mView = ((ImageView) view.findViewById(R.id.imageView3));
				if(showArrow) {
					holder.mView.setVisibility(View.VISIBLE);
				}
				else {
					holder.mView.setVisibility(View.INVISIBLE);
				}
			} else if (event.equals("accepted") || event.equals("approved")) {
				view = _inflater.inflate(R.layout.stream_cell_invoice, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
				holder.mView = ((ImageView) view.findViewById(R.id.imageView4));

				if(showArrow) {
					holder.mView.setVisibility(View.VISIBLE);
				}
				else {
					holder.mView.setVisibility(View.INVISIBLE);
				}
			}
			else {
				// Any unlisted credit note event gets the declined cell without an arrow.
				view = _inflater.inflate(R.layout.stream_cell_declined, null);
				holder = new ViewHolder();
				holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
				holder.title = ((TextView) view.findViewById(R.id.textView3));
				holder.description = ((TextView) view.findViewById(R.id.textView4));
			} 
		}
		else {
			// Any type not named above gets the invoice cell, and the final binding branch shows
			// its title and text there.
			view = _inflater.inflate(R.layout.stream_cell_invoice, null);
			holder = new ViewHolder();
			holder.date = ((TextView) view.findViewById(R.id.serviceTextView));
			holder.title = ((TextView) view.findViewById(R.id.textView3));
			holder.description = ((TextView) view.findViewById(R.id.textView4));
			holder.mView = ((ImageView) view.findViewById(R.id.imageView4));

			if(showArrow) {
				holder.mView.setVisibility(View.VISIBLE);
			}
			else {
				holder.mView.setVisibility(View.INVISIBLE);
			}
		}
		// The holder is attached as the view's tag. Every type branch above assigns date and
		// title, so setting the date here and a title below works for every row.
		view.setTag(holder);	
		// The raw created_at string is turned into display form by Utilities for every row type.
		holder.date.setText(Utilities.getFormattedDate(created_at));

		if (type.equals("message")) {
			
			// System messages show their own title. User messages show the comment as the title
			// and, when an author id is present, a photo chosen below.
			if (issystem == 1) {
				holder.title.setText(title);
			}
			else {
				
					holder.title.setText(comment);
					
					if (userid != null) {
						
						try {
							User user = new User(_context, userid);
							user.load();

							// When isClear is false, the locally loaded user supplies the photo.
							// Otherwise the row shows a placeholder while the user is fetched.
							if (!user.isClear()) {
								
								// A message with attachments shows the attachment icon in place of
								// the author's photo, whether or not the user is loaded.
								if (message.messageHasAttachments() == 1) {
									holder.userPhoto.setImageDrawable(_context.getResources().getDrawable(R.drawable.attachment_streams));
								}
								else {
									holder.userPhoto.setImage(user.getPhoto());
								}
							}
							else {						
								// Because of _managedUserIds, a missing user is fetched only once.
								// Its userViewCompleteNotification makes update refresh the list,
								// so the next getView for that row can take the loaded branch
								// above.
								if (!_managedUserIds.contains(userid)) {
									UserApiManager um = new UserApiManager(_context);
									um.getUser(userid);
									_managedUserIds.add(userid);
								}
								if (message.messageHasAttachments() == 1) {
									holder.userPhoto.setImageDrawable(_context.getResources().getDrawable(R.drawable.attachment_streams));
								}
								else {
									holder.userPhoto.setImageDrawable(_context.getResources().getDrawable(R.drawable.default_contact));
								}
							}
						} catch (Exception e) {
							// Any exception while loading or fetching the user leaves this row
							// with the default contact image, so one bad user record does not stop
							// the whole list from drawing.
							holder.userPhoto.setImageDrawable(_context.getResources().getDrawable(R.drawable.default_contact));
						}

					}

				
			}
		

		} else if (type.equals("refund_request")) {
			if (event.equals("created")) {
				if (state.equals("cancelled")) {
					// For created refunds, the view held as amount (textView6) gets the state in
					// capitals, and the view held as state (textView5) gets the symbol plus the
					// amount rounded to a whole number. Math.round on a float returns an int, so
					// 49.5 shows as 50 and 49.4 shows as 49. A created refund in any state outside
					// these five gets no title or description here.
					holder.title.setText("Refund");
					holder.description.setText(comment);
					holder.amount.setText(state.toUpperCase());
					holder.state.setText(_streamCurrencySymbol + Math.round(amount));
				}
				else if (state.equals("declined")) {
					holder.title.setText("Refund");
					holder.description.setText(comment);
					holder.amount.setText(state.toUpperCase());
					holder.state.setText(_streamCurrencySymbol + Math.round(amount));
				}
				else if (state.equals("approved")) {
					holder.title.setText("Refund");
					holder.description.setText(comment);
					holder.amount.setText(state.toUpperCase());
					holder.state.setText(_streamCurrencySymbol + Math.round(amount));
				}
				else if (state.equals("accepted")) {
					holder.title.setText("Refund");
					holder.description.setText(comment);
					holder.amount.setText(state.toUpperCase());
					holder.state.setText(_streamCurrencySymbol + Math.round(amount));
				}
				else if (state.equals("pending")) {
					holder.title.setText("Refund");
					holder.description.setText(comment);
					holder.amount.setText(state.toUpperCase());
					holder.state.setText(_streamCurrencySymbol + Math.round(amount));
				}
			}
			else if (event.equals("cancelled")) {
				// Refund events after creation show the supplied title. The description is comment
				// for cancelled, text for approved and accepted, and comment for unlisted events.
				holder.title.setText(title);
				holder.description.setText(comment);
			}
			else if (event.equals("approved")) {
				holder.title.setText(title);
				holder.description.setText(text);
			}
			else if (event.equals("accepted")) {
				holder.title.setText(title);
				holder.description.setText(text);
			}
			else if (event.equals("cancelled")) {
				holder.title.setText(title);
				holder.description.setText(comment);
			}
			else if (state.equals("declined")) {
				// This branch tests state after all the event tests have failed, so a declined
				// state under an unlisted event shows text.
				holder.title.setText(title);
				holder.description.setText(text);
			}
			else {
				holder.title.setText(title);
				holder.description.setText(comment);
			}
		}  else if (type.equalsIgnoreCase("deposit_request")){
			if (event.equals("created")) {
				if (state.equals("pending")) {
					// Deposit types are matched ignoring case in this pass. Created rows show a
					// fixed title, the comment with any seller hint added earlier, the state in
					// capitals and the rounded amount, laid out as for refunds.
					holder.title.setText("Deposit Request");
					holder.description.setText(comment);
					holder.amount.setText(state.toUpperCase());
					holder.state.setText(_streamCurrencySymbol + Math.round(amount));
				}
				else if (state.equals("cancelled")) {
					holder.title.setText("Deposit Request");
					holder.description.setText(comment);
					holder.amount.setText(state.toUpperCase());
					holder.state.setText(_streamCurrencySymbol  + Math.round(amount));
				}
				else if (state.equals("accepted")) {
					holder.title.setText("Deposit Request");
					holder.description.setText(comment);
					holder.amount.setText(state.toUpperCase());
					holder.state.setText(_streamCurrencySymbol  + Math.round(amount));
				}
				else if (state.equals("declined")) {
					holder.title.setText("Deposit Request");
					holder.description.setText(comment);
					holder.amount.setText(state.toUpperCase());
					holder.state.setText(_streamCurrencySymbol + Math.round(amount));
				}
			}
			else if (event.equals("cancelled")) {
				// Deposit events after creation show the supplied title and text, so any hint
				// added to the comment is not visible on these rows.
				holder.title.setText(title);
				holder.description.setText(text);
			}
			else if (event.equals("accepted")) {
				holder.title.setText(title);
				holder.description.setText(text);
			}

			else {
				holder.title.setText(title);
				holder.description.setText(text);
			}

			// With attachments, the deposit row's userPhoto shows the attachment icon. Otherwise
			// the image inflated with the layout is left unchanged.
			if(message.messageHasAttachments() == 1) {
				holder.userPhoto.setImageDrawable(_context.getResources().getDrawable(R.drawable.attachment_streams));
			}
		} else if (type.equals("feedback")) {
			holder.title.setText(title);
			holder.description.setText(comment);

			// The Integer rating is converted through its string form, so 4 becomes 4.0 and fills
			// four of the five stars set next.
			float ratingStarts= Float.valueOf(rating.toString().trim());
			holder.rating.setNumStars(5);
			holder.rating.setRating(ratingStarts);

			// An empty reply string hides the reply area. Any other reply is shown as text under
			// the feedback.
			if(message.messageDataReply().equals("")){
				holder.replyView.setVisibility(View.GONE);
			}else{
				holder.replyView.setVisibility(View.VISIBLE);
				holder.replyText.setText(message.messageDataReply());

			}
			// The feedback arrow follows allowsreply, which was set earlier from
			// messageDataAllowsReply, not showArrow.
			if(allowsreply) {
				holder.mView2.setVisibility(View.VISIBLE);
			}
			else {
				holder.mView2.setVisibility(View.INVISIBLE);
			}
		} else if (type.equalsIgnoreCase("invoice")) {
			if (event.equals("created")) {
				// Created invoices show a fixed title with the comment. The accepted, cancelled,
				// declined and approved events show the supplied title and text, and an unlisted
				// event shows the title with the comment.
				if (state.equals("approved")) {
					holder.title.setText("Invoice");
					holder.description.setText(comment);
				}
				else if (state.equals("pending")) {

					// A pending invoice is loaded by the message's data id. While isClear is true,
					// the title stays generic and getInvoice is requested.
					// invoiceDownloadCompleteNotification then reaches update, and the redraw
					// shows the invoice reference instead. No record of requested invoices is
					// kept, so each redraw while the invoice is still clear issues getInvoice
					// again.
					Invoice i = new Invoice(_context, dataid);
					i.load();

					if (i.isClear()) {
						holder.title.setText("New Invoice");
						InvoiceManager im = new InvoiceManager(_context);
						im.getInvoice(dataid);
					}
					else {
						holder.title.setText("New Invoice - #" + i.getReference());
					}
					holder.description.setText(comment);
					// Only pending invoices are set to bold. Every row is a new view, so other
					// rows keep the layout's own typeface.
					holder.title.setTypeface(Typeface.DEFAULT_BOLD);
				}
				else {
					holder.title.setText("Invoice");
					holder.description.setText(comment);
				}
			}
			else if (event.equals("accepted")) {
				holder.title.setText(title);
				holder.description.setText(text);
			}
			else if (event.equalsIgnoreCase("cancelled") || event.equals("declined")) {
				holder.title.setText(title);
				holder.description.setText(text);
			}
			
			else if (event.equalsIgnoreCase("approved")) {
				holder.title.setText(title);
				holder.description.setText(text);
			}
			else {
				holder.title.setText(title);
				holder.description.setText(comment);
			}

			// statusImage is imageView1. With attachments it shows the attachment icon, which
			// replaces any state icon set in the layout pass, such as the declined icon on a
			// cancelled invoice.
			if(message.messageHasAttachments() == 1) {
				holder.statusImage.setImageDrawable(_context.getResources().getDrawable(R.drawable.attachment_streams));
			}
		} else if (type.equals("proposal")) {
			// A proposal counts as pending either as a created event with state pending or as a
			// pending event. It is then loaded by the message's data id. A clear record shows a
			// generic bold title and starts getProposal, and a loaded one shows its id.
			if (event.equals("created")) {
				if (state.equals("pending")) {

					Proposal p = new Proposal (_context, dataid);
					p.load();

					if (p.isClear()) {

						holder.title.setText("New Proposal");
						ProposalManager im = new ProposalManager(_context);
						im.getProposal(dataid);
					}
					else {

						holder.title.setText("New Proposal - ID " + p.getId());
					}
					holder.description.setText(comment);
					holder.title.setTypeface(Typeface.DEFAULT_BOLD);

				}
				else {
					holder.title.setText("Proposal");
					holder.description.setText(comment);
				}
			}
			else if (event.equals("hourlie")) {
				// Hourlie proposals show their supplied title and text, and the third showArrow
				// clause always gives them an arrow.
				holder.title.setText(title);
				holder.description.setText(text);
			}
			else if (event.equals("pending")) {

				Proposal p = new Proposal (_context, dataid);
				p.load();

				if (p.isClear()) {

					holder.title.setText("New Proposal");
					ProposalManager im = new ProposalManager(_context);
					im.getProposal(dataid);
				}
				else {

					holder.title.setText("New Proposal - ID " + p.getId());
				}
				holder.description.setText(comment);
				holder.title.setTypeface(Typeface.DEFAULT_BOLD);

			}
			else if (event.equals("cancelled")) {
				// A cancelled event sets the description to text only when the state is also
				// cancelled. Otherwise only the title is set, and the description keeps whatever
				// the refund cell inflated with.
				if (state.equals("cancelled")) {
					holder.title.setText(title);
					holder.description.setText(text);
				}
				else {
					holder.title.setText(title);
				}
			}
			else if (event.equals("accepted")) {
				// The accepted, rejected_from_job_cancel and declined events all show the supplied
				// title and text, and any unlisted event shows a fixed title with the comment.
				holder.title.setText(title);
				holder.description.setText(text);
			}
			else if (event.equals("rejected_from_job_cancel")) {
				holder.title.setText(title);
				holder.description.setText(text);
			}
			else if (event.equals("declined")) {
				holder.title.setText(title);
				holder.description.setText(text);
			}
			else {
				holder.title.setText("Proposal");
				holder.description.setText(comment);
			}

			if(message.messageHasAttachments() == 1) {
				holder.statusImage.setImageDrawable(_context.getResources().getDrawable(R.drawable.attachment_streams));
			}
		} else if (type.equals("credit_note")) {
			if (event.equals("created")) {
				if (state.equals("pending")) {

					// A pending created credit note runs through the same Proposal load-or-fetch
					// path as a pending proposal, keyed by the message's data id and refreshed by
					// proposalDownloadCompleteNotification.
					Proposal p = new Proposal (_context, dataid);
					p.load();

					if (p.isClear()) {

						holder.title.setText("New Proposal");
						ProposalManager im = new ProposalManager(_context);
						im.getProposal(dataid);
					}
					else {

						holder.title.setText("New Proposal - ID " + p.getId());
					}
					holder.description.setText(comment);
					holder.title.setTypeface(Typeface.DEFAULT_BOLD);

				}
				else if (state.equals("approved") || state.equals("accepted")) {
					holder.title.setText("Refund");
					holder.description.setText(comment);
					// Unlike refunds, the label here is the fixed word APPROVED for both the
					// approved and accepted states, followed by the rounded amount.
					holder.amount.setText("APPROVED");
					holder.state.setText(_streamCurrencySymbol + Math.round(amount));
				}
				else {
					// Any other created state shows only a fixed title and the comment, leaving
					// the amount fields as inflated.
					holder.title.setText("Refund");
					holder.description.setText(comment);
				}
			}
			else if (event.equals("hourlie")) {
				// The remaining credit note events match the proposal binding case for case, with
				// accepted and approved treated alike.
				holder.title.setText(title);
				holder.description.setText(text);
			}
			else if (event.equals("pending")) {

				Proposal p = new Proposal (_context, dataid);
				p.load();

				if (p.isClear()) {

					holder.title.setText("New Proposal");
					ProposalManager im = new ProposalManager(_context);
					im.getProposal(dataid);
				}
				else {

					holder.title.setText("New Proposal - ID " + p.getId());
				}
				holder.description.setText(comment);
				holder.title.setTypeface(Typeface.DEFAULT_BOLD);

			}
			else if (event.equals("cancelled")) {
				if (state.equals("cancelled")) {
					holder.title.setText(title);
					holder.description.setText(text);
				}
				else {
					holder.title.setText(title);
				}
			}
			else if (event.equals("accepted") || event.equals("approved")) {
				holder.title.setText(title);
				holder.description.setText(text);
			}
			else if (event.equals("rejected_from_job_cancel")) {
				holder.title.setText(title);
				holder.description.setText(text);
			}
			else if (event.equals("declined")) {
				holder.title.setText(title);
				holder.description.setText(text);
			}
			else {
				holder.title.setText("Proposal");
				holder.description.setText(comment);
			}
		}
		else {
			// Unknown types show the supplied title and text in the invoice cell chosen in the
			// layout pass.
			holder.title.setText(title);
			holder.description.setText(text);
		}

		// The returned view is new on each call and carries its holder as the tag.
		return view;
	}

	/**
	 * Subscribes this adapter to four notification names on the shared ObservingService, so that
	 * completions of fetches started in getView reach update. It is paired with removeObservers.
	 */
	public void registerObservers() {
		ObservingService.getInstance().addObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userViewFailedNotification, this);
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalDownloadCompleteNotification, this);
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceDownloadCompleteNotification, this);
	}

	/**
	 * Takes off exactly the four subscriptions added by registerObservers. After this, fetch
	 * completions no longer redraw the list.
	 */
	public void removeObservers() {

		ObservingService.getInstance().removeObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userViewFailedNotification, this);
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalDownloadCompleteNotification, this);
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceDownloadCompleteNotification, this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// data is cast to RequestNotification, and any other object makes the cast throw
		// ClassCastException.
		RequestNotification requestnotification = (RequestNotification)data;
		String requestname = requestnotification.getRequestName();
		// Only the user, proposal and invoice completion names refresh the list.
		// userViewFailedNotification is received but causes no redraw, so that user's rows keep
		// their placeholder photo. notifyDataSetChanged makes the list call getView again, which
		// reloads the models and can then show the downloaded records.
		if (requestname.equals(UserNotifications.userViewCompleteNotification) ||
				requestname .equals(ProposalNotifications.proposalDownloadCompleteNotification) ||
				requestname .equals(InvoiceNotifications.invoiceDownloadCompleteNotification)) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Views found in one row's inflated layout. Each layout branch fills only the fields it looks
	 * up, and the rest stay null. The binding pass reaches the same fields by repeating the layout
	 * pass's type, event and state tests.
	 */
	static class ViewHolder {
		TextView title;
		TextView date;
		TextView description;
		TextView amount;
		TextView state;
		RatingBar rating;
		/**
		 * Holds colorView in branches that hide it, and otherwise holds the arrow image whose
		 * visibility follows showArrow.
		 */
		View mView;
		/**
		 * The arrow image in branches where mView holds colorView, and the feedback arrow driven
		 * by allowsreply.
		 */
		View mView2;
		View replyView;
		TextView replyText;
		ImageView statusImage;
		FetchableImageView userPhoto;
	}
}
