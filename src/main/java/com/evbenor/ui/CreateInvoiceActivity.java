package com.evbenor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import api.InvoiceManager;
import api.RequestNotification;
import api.StreamManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import model.Stream;

import notifications.InvoiceNotifications;
import notifications.StreamNotifications;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.ObservingService;
import utilities.Utilities;

public class CreateInvoiceActivity extends SherlockActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, Observer
{	
	// Constants
	static final int START_DATE_DIALOG_ID = 999;
	static final int END_DATE_DIALOG_ID = 666;
	/**
	 * Number of spinners whose first selection event is skipped by onItemSelected. It must equal
	 * the number of spinners that get this activity as listener in _fillSpinners, or a real choice
	 * will be dropped or a load event will be treated as one.
	 */
	private static final Integer _totalAdapters = 2;
	private static final Integer _minDescriptionChars = 10;
	
	// Spinner Adapters
	private ArrayAdapter<CharSequence> _unitAdapter;
	private ArrayAdapter <Integer> _quantityAdapter;
	
	// Class variables
	private ProgressDialog _progress;
	private Context _context = null;
	private Integer _streamId = null;
	private SessionManager _session = null;
	private String _currency = null;
	
	// Selected field variables
	private Integer _selectedPrice = 0;
	private String _selectedDescription = null;
	private Float _selectedVat = 0.0f;
	private String _selectedUnit = "fixed";
	private Integer _selectedQuantity = 1;
	private String _selectedStartDate = null;
	private String _selectedEndDate = null;
	
	// Counts the selection events fired while the spinners are first loaded
	private int _initialAdapterLoad = 0;
	
	// Count how many characters are entered in the description textView
	private Integer _descriptionChars = 0;
	
	// Has the user passed the minimum amount of characters for description
	private boolean _descriptionCharsPassed = false;
	
	// Toast flag for the alert window
	private Boolean _oneOffToast = true;
	
	/**
	 * Called when the activity is first created.
	 */		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);

		// Sets the layout of the activity
		setContentView(R.layout.activity_create_invoice);
		
		// Sets up the title of the ActionBar
		ActionBar bar = getSupportActionBar();
		bar.setTitle("New Invoice");
		bar.setDisplayHomeAsUpEnabled(true);
		
		// Get the extras given
		_streamId = getIntent().getExtras().getInt("streamId");
		
		_session = new SessionManager(this);
		
		// Gets the current context of the application
		final Context context = this;
		this._context = context;
		
		// The stream is loaded before _setupView and _fillSpinners because both put the currency
		// symbol from _currency into their labels.
		Stream s = new Stream(_context, this._streamId);
		s.load();

		this._currency = s.getCurrency();
		
		// Registers the observer instances to be notified of actions
		_registerObservers();
		
		_setupView();
		
		// Addsa default fonts
		_assignFonts();
		
		// Fills the spinners with the data from the proper arrays
		_fillSpinners();
		
		// Assign the listeners to the action buttons 
		_assignListeners();
		
		// Adds textLisners on the text fileds
		_addTextListeners();
		
		// Track GA
		AnalyticsTracker.getInstance().trackPageView("android_app_create_invoice");
	
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	@Override
	public void onResume()
	{	
		super.onResume();
	}
		
	@Override
	public void onDestroy()
	{
		// The observing service is a singleton that keeps a reference to this activity. Removing
		// the observers before destruction stops notifications from reaching a finished activity.
		_removeObservers();
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	    protected Dialog onCreateDialog(int id) {		
		Button b;
		
	    // Any id other than START_DATE_DIALOG_ID is given the end date button. The switch below
	    // still returns null for ids that are neither.
	    if(id == START_DATE_DIALOG_ID)
	    	b = (Button)findViewById(R.id.startDateButton);
	    else
	    	b = (Button)findViewById(R.id.endDateButton);
	    
	    // Creates the date picker for the start or end date
	    final Button button = b;
	    // The listener compares this copy of the id to decide which selected date field to fill.
	    final int fid = id;
	    Calendar c = Calendar.getInstance();
	    DatePickerDialog.OnDateSetListener datePickerListener = 
		        new DatePickerDialog.OnDateSetListener()
		    	{
		            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
		            {
		            	// DatePicker months are zero based
		            	int month = selectedMonth + 1;
		            	// The button shows dd-MM-yyyy, but the stored value below is yyyy-MM-dd,
		            	// the pattern _validateDates parses. For example, selectedMonth 2 and day
		            	// 5 show "05-03-" on the button and store "-03-05".
		            	button.setText(new StringBuilder().append(String.format("%02d",selectedDay)).append("-")
		            			.append(String.format("%02d",month)).append("-").append(selectedYear));
		            	if (fid == START_DATE_DIALOG_ID)
		            	{
		            		_selectedStartDate = new StringBuilder().append(selectedYear).append("-").append(String.format("%02d",month))
		            				.append("-").append(String.format("%02d",selectedDay)).toString();
		            		View vs = findViewById(R.id.startRelativeLayout);
		            		// A newly picked date clears any invalid outline left by an earlier
		            		// failed send.
		            		vs.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
		            	}
		            	else
		            		if (fid == END_DATE_DIALOG_ID)
		            		{
		            			_selectedEndDate = new StringBuilder().append(selectedYear).append("-").append(String.format("%02d",month)).
		            					append("-").append(String.format("%02d",selectedDay)).toString();
		                		View vs = findViewById(R.id.endRelativeLayout);
		                		vs.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
		            		}
		            }	
		        };
		        
	    // Checks Build Version to use the limit the DatePickerDialog
	    DatePickerDialog dialog;
	    // showDialog calls onCreateDialog only once per id and reuses the dialog, so the picker
	    // opens on the date of its first creation.
	    dialog = new DatePickerDialog(this, datePickerListener, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	    
	    // Only run this if the phone is API 11 and up
	    if (Build.VERSION.SDK_INT >= 11)
	    {
	    	dialog.getDatePicker().setCalendarViewShown(false);
	    	// Future dates cannot be picked from API 11 on. Older versions have no maximum here,
	    	// so _validateDates rejects future dates for them instead.
	    	dialog.getDatePicker().setMaxDate(new GregorianCalendar().getTimeInMillis());
	    	// Blocks focus on the picker's inner fields, so dates are chosen only by scrolling and
	    	// are not typed.
	    	dialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
	    }
	    // Only the start and end date ids have a dialog
	    switch (id)
	    {
			case START_DATE_DIALOG_ID:
			break;
			
			case END_DATE_DIALOG_ID:
			break;
				
			default:
				dialog = null;
		}			
		// null for an unknown id, so showDialog creates no dialog for it.
		return dialog;
	}
		
	// Setups the view with custom data
	protected void _setupView()
	{
		TextView textview = (TextView) findViewById(R.id.invoiceAmountTextView);
		textview.setText("Amount (" + Utilities.getCurrencySymbol(_currency) + ")");
	}
	
	// Assign the button listeners
	protected void _assignListeners()
	{
		Button button = (Button) findViewById(R.id.sendButton);
		button.setOnClickListener(this);
		
		Button button1 = (Button) findViewById(R.id.startDateButton);
		button1.setOnClickListener(this);
		
		Button button2 = (Button) findViewById(R.id.endDateButton);
		button2.setOnClickListener(this);
	}
	
	/**
	 * Loads the font of for the UI Thread.
	 */
	protected void _assignFonts()
	{
		Typeface font = Typeface.createFromAsset(getAssets(), "Museo700-Regular.otf");
		
		TextView textview = (TextView)findViewById(R.id.descriptionTextView);
		textview.setTypeface(font);
		
		textview = (TextView)findViewById(R.id.quantityTextView);
		textview.setTypeface(font);
		
		textview = (TextView)findViewById(R.id.invoiceAmountTextView);
		textview.setTypeface(font);
		
		textview = (TextView)findViewById(R.id.startedTextView);
		textview.setTypeface(font);
		
		textview = (TextView)findViewById(R.id.endedTextView);
		textview.setTypeface(font);
		
		textview = (TextView)findViewById(R.id.vatTextView);
		textview.setTypeface(font);
		
		textview = (TextView)findViewById(R.id.invoiceTotalTextView);
		textview.setTypeface(font);
		
		textview = (TextView)findViewById(R.id.invoiceUnitTextView);
		textview.setTypeface(font);		
	}
	
	/**
	 * Sets up the Cost Breakdown Spinners
	 */
	
	protected void _fillSpinners()
	{	
		Spinner s = (Spinner) findViewById(R.id.invoiceUnitSpinner);
		
	    _unitAdapter = ArrayAdapter.createFromResource(this,
	            R.array.invoice_unit_spinner_array, R.layout.disabled_simple_row);
	    	    
	    _unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    s.setAdapter(_unitAdapter);
	    s.setOnItemSelectedListener(this);
	    
	    // Disables the spinner to prevent editing the unit. 
	    s.setEnabled(false);
	    
	    // Populate the Hours Spinner
	    List<Integer> list = new ArrayList<Integer>();
	    // Quantity choices run from 1 to 50. setSelection(0) below picks 1, which matches the
	    // initial _selectedQuantity.
	    for(int i = 1; i <= 50; i ++){
	        list.add(i);
	    }
	    
	    s = (Spinner) findViewById(R.id.quantitySpinner);
	    
	    _quantityAdapter = new ArrayAdapter<Integer>(this,
	            R.layout.disabled_simple_row, list);
	    	    
	    _quantityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    s.setAdapter(_quantityAdapter);
	    s.setOnItemSelectedListener(this);
	    s.setSelection(0);
	    
	    // Disables the spinner to prevent editing the quantity. 
	    s.setEnabled(false);
	    
	    // This preset only fills the total label. On send, _validateAmount reads the amount field
	    // again and overwrites _selectedPrice.
	    _selectedPrice = 50;
	    TextView t = (TextView) findViewById(R.id.totalValueTextView);
	    t.setText(Utilities.getCurrencySymbol(_currency) + String.valueOf(_selectedPrice));
	    
	    TextView vat = (TextView) findViewById(R.id.invoiceVatEditText);
	    // The VAT field starts at "0", so an untouched field passes _validateVat.
	    vat.setText("0");
	    _selectedVat = 0.0f;
	}
	
	/**
	 * Adds onTextChanged listeners to the different textEdits to perform actions
	 */
	protected void _addTextListeners()
	{
		// Text listener for description texts
		final EditText titleEdit = (EditText) findViewById(R.id.invoiceDescriptionEdit);
		titleEdit.addTextChangedListener(new TextWatcher() 
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Gets the description from the textedit field
				if(titleEdit.getEditableText() == s) 
				{
					_descriptionChars = titleEdit.getText().length();
					_selectedDescription = titleEdit.getText().toString();
					
					// If the user passes the minimum amount of characters we
					// trigger the validate description to be able to check.
					if(_descriptionChars > _minDescriptionChars && !_descriptionCharsPassed)
						_descriptionCharsPassed = true;
					
					if (_descriptionCharsPassed)
						_validateDescription();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		
		// Listens on the Amount edit text
		final EditText amountEdit = (EditText) findViewById(R.id.invoiceAmountEditText);
		final TextView tv = (TextView) findViewById(R.id.totalValueTextView);
		amountEdit.addTextChangedListener(new TextWatcher() 
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Updates the total with the entered amount
				if(amountEdit.getEditableText() == s) 
				{
					// Mirrors the raw text without parsing it, so the total shows whatever was
					// typed, including an empty or invalid amount.
					tv.setText(Utilities.getCurrencySymbol(_currency) + amountEdit.getText().toString());
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
	}
	
	// Perform client Side validations and Performs the request to create an invoice
	protected void _clientSideValidationsAndPost()
	{
		// Every validator runs even after one fails, so all invalid fields get marked in a single
		// send attempt.
		boolean validated = true;
		
		if (!_validateAmount())
			validated = false;
		
		if (!_validateVat())
			validated = false;
		
		// Validate the description
		if (!_validateDescription())
			validated = false;
		
		if (!_validateQuantity())
			validated = false;
		
		if (!_validateUnit())
			validated = false;
		
		if (!_validateDates())
			validated = false;
		
		// If all the data goes through then a new Invoice will be created
		if (validated)
		{
			Log.d("request values", "_selectedPrice: " + _selectedPrice + 
					"\n_selectedDescription: " + _selectedDescription +
					"\n_selectedVat: " + _selectedVat +
					"\n_selectedUnit: " + _selectedUnit + 
					"\n_selectedQuantity: " + _selectedQuantity + 
					"\n_selectedStartDate: " + _selectedStartDate + 
					"\n_selectedEndDate: " + _selectedEndDate);
			
			// The progress dialog shown below is dismissed in update() when one of the registered
			// notifications arrives.
			new InvoiceManager(this._context).createInvoice(_streamId, "Hi, please see my Invoice below", _selectedVat,	 
					_selectedUnit, _selectedDescription, _selectedPrice, _selectedPrice, _selectedQuantity, _selectedStartDate, _selectedEndDate);
			_progress = new ProgressDialog(this);
			_progress.setMessage("Sending Invoice...");
			_progress.setIndeterminate(true);
			_progress.setCancelable(true);
			_progress.show();
		}
		else
		{
			// Show a toast if the user has invalid data
			// Make sure alert can only be sent once
			if (_oneOffToast)
			{
				_oneOffToast = false;
				Toast toast = Toast.makeText(this, "Please make sure you have filled \nthe required fields", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
	
	
	// Inline validation for user after passing the minimum characters for the description
	protected boolean _validateDescription()
	{
		boolean validstatus = true;
		
		View v = findViewById(R.id.invoiceDescriptionLayout);
		
		// Fewer than 10 characters is invalid, and exactly 10 passes. This differs from the inline
		// trigger, which needs more than 10.
		if(_descriptionChars < _minDescriptionChars)
		{
			// Set background to invalid
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			validstatus = false;
		}
		else
		{
			// Set background to valid
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
		}
		return validstatus;
	}
	
	// Validates if the user has set a correct quantity of hours
	protected boolean _validateQuantity(){
		
		boolean validstatus = true;
		
		View v = findViewById(R.id.quantityRelativeLayout);
		// The spinner only offers 1 to 50, so this fails only if _selectedQuantity is set another
		// way.
		if(_selectedQuantity < 1)
		{
			// Set background to invalid
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			validstatus = false;
		}
		else
		{
			// Set background to valid
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
		}
		
		return validstatus;
	}
	
	// Validates if the user has set a unit
	protected boolean _validateUnit(){
		
		boolean validstatus = true;
		
		View v = findViewById(R.id.unitRelativeLayout);
		if(_selectedUnit == null)
		{
			// Set background to invalid
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			validstatus = false;
		}
		else
		{
			// Set background to valid
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
		}
		
		return validstatus;
	}

	// Validates if the user has set a VAT of at most 100
	protected boolean _validateVat(){
		
		boolean validstatus = true;
		Float vat = 0.0f;
		
		View v = findViewById(R.id.invoiceVatRelativeLayout);
		TextView t = (TextView) findViewById(R.id.invoiceVatEditText);
		String ts = t.getText().toString();
		try
		{
			// Empty text, or text that is not a number, throws here. A value above 100 is sent
			// through the same catch, so both cases leave _selectedVat null.
			vat = (float) Float.parseFloat(ts);
			if (vat > 100)
				throw new NumberFormatException();
			_selectedVat = vat;
		}
		catch(NumberFormatException nfe)
		{
			_selectedVat = null;
			// Show a toast to let the user know that the VAT is invalid
			Toast toast = Toast.makeText(this, "Please check the VAT amount you entered", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		if(_selectedVat == null)
		{
			// Set background to invalid
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			validstatus = false;
		}
		else
		{
			// Set background to valid
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
		}
		
		return validstatus;
	}
	
	// Validates if the user has set an amount of at most 99999
	protected boolean _validateAmount(){
		
		boolean validstatus = true;
		
		View v = findViewById(R.id.amountRelativeLayout);
		TextView t = (TextView) findViewById(R.id.invoiceAmountEditText);
		String ts = t.getText().toString();
		try
		{
			// parseInt rejects decimals and empty text. For example, "12.50" and "" fail, and
			// "99999" passes while "100000" is rejected by the bound below.
			_selectedPrice = (int) Integer.parseInt(ts);
			if (_selectedPrice > 99999)
				throw new NumberFormatException();
		}
		catch(NumberFormatException nfe)
		{
			// A null price marks the field invalid and also blocks the send in
			// _clientSideValidationsAndPost.
			_selectedPrice = null;
			// Show a toast to let the user know that the amount is invalid
			Toast toast = Toast.makeText(this, "Please check the amount you entered", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		if(_selectedPrice == null)
		{
			// Set background to invalid
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			validstatus = false;
		}
		else
		{
			// Set background to valid
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
		}
		
		return validstatus;
	}
	
	// Validates if the user has set both a start and and end dates
	@SuppressLint("SimpleDateFormat")
	protected boolean _validateDates()
	{	
		boolean validstatus = false;
		
		View vs = findViewById(R.id.startRelativeLayout);
		View ve = findViewById(R.id.endRelativeLayout);
		validstatus = true;
		// The dates stay null until a date is picked.
		if (_selectedStartDate == null || _selectedStartDate.equals(""))
		{
			// Set background to invalid
			validstatus = false;
			vs.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
		}
		else
			vs.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
			
		if (_selectedEndDate == null || _selectedEndDate.equals(""))
		{
			// Set background to invalid
			validstatus = false;
			ve.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
		}
		else
			ve.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
		
		if(validstatus)
		{
			Date startDate = null;
			Date endDate = null;
			SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd");
			try
			{
				// Both strings come from onDateSet in yyyy-MM-dd, the same pattern used here.
				startDate = sdf.parse(_selectedStartDate);
				endDate = sdf.parse(_selectedEndDate);
			}
			catch (ParseException pe)
			{} // This should never be thrown since the date was selected  from a DatePicker
			
			// Only run this if the phone version is lower than API 11
			if (Build.VERSION.SDK_INT < 11)
			{
				// A parsed date is midnight at the start of its day, so picking today is never
				// later than now and passes.
				if (startDate.getTime() > new Date().getTime())
				{
					vs.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
					validstatus = false;
				}
				else
					vs.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
				if (endDate.getTime() > new Date().getTime())
				{
					ve.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
					validstatus = false;
				}
				else
					ve.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
			}
			// The same start and end day is allowed, and only a start after the end fails.
			if (startDate.getTime() > endDate.getTime())
			{
				vs.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
				ve.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
				validstatus = false;
				
				// Show a toast to notify the user to check dates
				Toast toast = Toast.makeText(this, "Please make sure the start date is before the end date", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		
		return validstatus;
	}
	
	/**
	 * Called when a particular Button option is clicked on the screen.
	 *
	 * @param  {View} v View that was clicked
	 * @return     void
	 */	
	@Override
	public void onClick(View v) 
	{
		// The date buttons open their pickers without a login check. Only sending needs a session.
		if (v.getId() == R.id.startDateButton)
            showDialog(START_DATE_DIALOG_ID);
		else if(v.getId() == R.id.endDateButton)
			showDialog(END_DATE_DIALOG_ID);
		else if(v.getId() == R.id.sendButton)
		{
			// Need to be logged in to send invoices
			if (!_session.isLoggedIn())
			{
				Context context = _context;
				CharSequence text = "You need to be logged in to send an invoice";
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(context, text, duration);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				// The login screen opens without running any validation, so no field outlines
				// change on this path.
				Intent intent = new Intent(this,LoginActivity.class);
				intent.putExtra("actionOrigin", Boolean.TRUE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
			else
				_clientSideValidationsAndPost();	
		}
	}
	
	/**
	 * Fires when the user has selected an item from one of the drop down lists
	 *
	 * @param  {AdapterView<?>} Adapter for when the item is selected
	 * @param  {View} The current View object for the activity
	 * @param  {int} The position of the selected object in the adapter
	 * @param  {long} The id for the item selected
	 * @return     void
	 */	
	@Override
	public void onItemSelected(AdapterView<?> a, View v, int position, long id){
		
		// Do not allow any processes to be executed until the adapters are loaded
		if(_initialAdapterLoad < _totalAdapters)
			_initialAdapterLoad++;
		else
		{
			// Puts the selected value to a string
			String selection = a.getSelectedItem().toString();
			
			// Get selected item based on the adapter
			if(_quantityAdapter == a.getAdapter())
			{	
				// Spinner items are the Integers 1 to 50, so their text always parses back.
				_selectedQuantity = Integer.valueOf(selection);
				_validateQuantity();
				Log.d("_selectedQuantity", _selectedQuantity.toString());
			}
			else if(_unitAdapter == a.getAdapter())
			{
				// The label "per hour" is sent as "hour". Any other label is sent exactly as
				// shown.
				if (selection.equals("per hour"))
					selection = "hour";
				_selectedUnit = selection;
				_validateUnit();
				Log.d("_selectedUnit", _selectedUnit);
			}
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> a) {
	    // Do nothing.
	}
	
	// Show an alert to the user when his Invoice is sent
	protected void _showInvoiceSentAlert()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Congratulations!");
		alert.setMessage("You have succefully sent your Invoice!");
		
		alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() 
		{
		 public void onClick(DialogInterface dialog, int whichButton) 
		 {
			// Reload the Stream and show a progress dialog until it is complete
			StreamManager sm = new StreamManager(_context);
			// The stream view notifications, complete or failed, reach update(), which reloads the
			// stream and closes this activity.
			sm.viewStream(_streamId);
			_progress = new ProgressDialog(CreateInvoiceActivity.this);
			_progress.setMessage("Loading Stream...");
			_progress.setIndeterminate(true);
			_progress.setCancelable(true);
			_progress.show();
		    }
		});
		
		alert.show();
	}
	
	
	/**
	 * Registers the classes observer objects to be notify when an observable sends a notification
	 * 
	 * @param  none
	 * @return void
	 */
	protected void _registerObservers()
	{
		// Register for invoice and stream notifications
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceCreateCompleteNotification, this);
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceCreateFailedNotification, this);
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceCreateBadNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewFailedNotification, this);
	}

	/**
	 * Removes the classes observer objects to be notify when an observable sends a notification
	 * 
	 * @param  none
	 * @return void
	 */
	protected void _removeObservers()
	{
		// Unregister from invoice and stream notifications
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceCreateCompleteNotification, this);
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceCreateFailedNotification, this);
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceCreateBadNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamViewCompleteNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamViewFailedNotification, this);
	}
	
	
	/**
	 * Updates the activity based on the observer notification sent
	 * 
	 * @param  {Observable} the observable that send the notification
	 * @param 	{Object} the data for the notification event
	 * @return {void}
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Cast the data object to an RequestNotification type
		RequestNotification eventinfo = (RequestNotification)data;

		// Gets the name of the request that sent the notification
		String requestname = eventinfo.getRequestName();
		
		// Close the dialog if is open on a notification
		_progress.dismiss();
		
		if(requestname.equals(InvoiceNotifications.invoiceCreateCompleteNotification))
		{
			// The stream id from the response replaces the one from the intent and is used for the
			// later stream reload.
			_streamId = (Integer) eventinfo.getValues().get("streamId");
			// Track Event
			AnalyticsTracker.getInstance().trackEvent("create_invoice_action", "create_invoice", "Stream Id: " + _streamId);
			_showInvoiceSentAlert();
		}
		else if(requestname.equals(InvoiceNotifications.invoiceCreateFailedNotification))
		{
			runOnUiThread(new Runnable() 
			{
			    public void run()
			    {
			    	Context context = _context;
					CharSequence text = "We weren't able to send your Invoice \n Please try again soon...";
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text, duration);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
			    }
			});
		}
		else if(requestname.equals(InvoiceNotifications.invoiceCreateBadNotification))
		{
			String error = (String) eventinfo.getValues().get("error");
			if (error != null)
			{
					// Brackets and quotes become spaces, so ["Amount too low"] is shown as the
					// plain message padded with spaces.
					error = error.replace("[", " ").replace("]", " ").replace("\"", " ");
					Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
			}
		}
		else if(requestname.equals(StreamNotifications.streamViewCompleteNotification) || requestname.equals(StreamNotifications.streamViewFailedNotification))
		{
			// First lets update the Stream so it has the latest data
			Stream s = new Stream(this,_streamId);
			s.load();
			
			setResult(2378);
			finish();
		}
	}
}
