/*
 * Lets the user choose category, country, sort and price-range filters for a search and hands them
 * back to the activity that started it. onCreate reads the current choices from the intent extras,
 * `_setupData` builds lookup maps from cached categories, fixed sort names, currency-labelled
 * price ranges and country names, and `_setupView` checks each incoming value against those maps
 * and shows its display name. Each filter row opens a PopupWindow list whose rows carry the
 * underlying key as a view tag; picking a row stores that key in a field and updates the label.
 * Apply returns the fields as extras with RESULT_OK. Clear resets them while the screen stays
 * open. Back and Up leave without setting a result.
 */
package com.evbenor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import animation.Quickening;

import api.HourlieCategoryManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.HourlieCategory;

import session.SessionManager;

import support.CountryLoader;

import utilities.Utilities;

/**
 * This is a custom activity that populates and presents 
 *   a list of filters for searching hourlies configurable by 
 *   the user
 */
public class HourlieSearchFiltersActivity extends SherlockActivity {

    /**
     * Values of 0 or below count as no category chosen: `_setupView` only looks up values above 0,
     * and onCreate starts it at 0.
     */
    private Integer _categoryId; // the id of the category to filter
    private String _sortValue;   // the sort by which to filter
    /**
     * Null means no price filter; a valid value is one of the keys 0 to 4 of
     * `_priceIndexToRanges`.
     */
    private Integer _priceIndex; // the price range by which to filter
    /**
     * Key into `_countryCodeToName`; null means no country filter.
     */
    private String _countryCode; // the country code by which present results
    private String _term;        // search term
    /**
     * Categories read from the local store in `_setupData`, reused by `_popupWindowCategories` to
     * rebuild the popup list.
     */
    private ArrayList<HourlieCategory> _categories;
    private HashMap<String, Integer> _nameToId; // category name to id
    private HashMap<Integer, String> _priceIndexToRanges; // price indices to human readable price ranges
    private HashMap<String, String> _sortToSortName; // sort values to sort names
    private HashMap<String, String> _countryCodeToName; // country codes to full names

    /**
     * Regular font loaded once in onCreate and applied to every popup row by the four adapters.
     */
    private Typeface _typeFace;

    /**
     * Held so the anonymous adapters can pass a Context to setTextAppearance.
     */
    private Context _context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before `_setupView` calls findViewById, or every lookup there
        // returns null.
        setContentView(R.layout.activity_hourlie_search_filters);
        
        // Default that `_finishWithResult` still sends back, because its check accepts 0.
        this._categoryId = 0;
        // Extras are null when the activity is started without any, so every field keeps its
        // default.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("categoryId")) {
                this._categoryId = b.getInt("categoryId");
            }
            if (b.containsKey("sort")) {
                this._sortValue = b.getString("sort");
            }
            if (b.containsKey("priceIndex")) {
                this._priceIndex = b.getInt("priceIndex");
            }
            if (b.containsKey("countryCode")) {
                this._countryCode = b.getString("countryCode");
            }
            if (b.containsKey("term")) {
                this._term = b.getString("term");
            }
        }

        // Set up the action bar
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        this._typeFace = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");

        // Display term
        String title;
        // For example, a term of "plumber" gives the title "Filters - plumber".
        if (this._term != null) {
            title = "Filters - " + this._term;
        }
        else {
            title = "Filters";
        }
        mActionBar.setTitle(title);
        this._context = this;
        // Created here, before `_setupData`, which fills it from the categories.
        this._nameToId = new HashMap<String, Integer>();
        // Order matters: `_setupView` reads the maps built by `_setupData` to validate and label
        // the incoming values.
        this._setupData();
        this._setupView();

        // Set Custom Animation
        this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Set up data
     */
    @SuppressLint("UseSparseArrays")
    private void _setupData() {
        HourlieCategory cat = new HourlieCategory(this);
        this._categories = cat.getAll();
        // With no stored categories, it only asks HourlieCategoryManager for them. The sort, price
        // and country maps stay null, so the popups that check for null return nothing and those
        // rows do not open.
        if (this._categories == null || this._categories.size() == 0) {
            HourlieCategoryManager manager = new HourlieCategoryManager(this);
            manager.getCategories();
        }
        else {
            ArrayList<String> categoryNames = new ArrayList<String>();
            for (HourlieCategory category : this._categories) {
                // The "All" entry is left out of both the list and the map, so it can never be
                // picked; no category is expressed as id 0 instead.
                if (!category.getName().equals("All")) {
                    categoryNames.add(category.getName());
                    this._nameToId.put(category.getName(), (int) category.getId());
                }
            }
            // Keys are the values sent back under "sort"; values are the labels shown.
            // sortsAdapter maps a label back to its key.
            this._sortToSortName = new HashMap<String, String>();
            this._sortToSortName.put("top-picks", "Top Picks");
            this._sortToSortName.put("most-popular", "Most Popular");
            this._sortToSortName.put("latest", "Latest");
            this._sortToSortName.put("with-videos", "With Video");


            // Get user currency preference, and set price range labels accordingly
            SessionManager session = new SessionManager(this);
            String currency = Utilities.getCurrencySymbol(session.getCurrency());
            // Keys 0 to 4 are the indices returned under "priceIndex". For example, if the symbol
            // is "$", index 2 is labelled "$45 to $90". The SparseArray lint warning for these
            // Integer keys is silenced on the method.
            this._priceIndexToRanges = new HashMap<Integer, String>();
            this._priceIndexToRanges.put(0, "under " + currency + "30");
            this._priceIndexToRanges.put(1, currency + "30 to " + currency + "45");
            this._priceIndexToRanges.put(2, currency + "45 to " + currency + "90");
            this._priceIndexToRanges.put(3, currency + "90 to " + currency + "150 ");
            this._priceIndexToRanges.put(4, "over " + currency + "150");

            // country codes to country names
            CountryLoader loader = CountryLoader.getInstance();
            this._countryCodeToName = loader.getMap(); 
        }
    }

    private void _setupView() {

        // fonts
        Typeface regularfont = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        Typeface semifont = Typeface.createFromAsset(getAssets(), "OpenSans-Semibold.ttf");

        TextView labelView = (TextView) this.findViewById(R.id.filterCategoryTextView);
        labelView.setTypeface(regularfont);

        TextView valueView = (TextView) this.findViewById(R.id.filterCategoryValueTextView);
        valueView.setTypeface(semifont);

        labelView = (TextView) this.findViewById(R.id.filterCountryTextView);
        labelView.setTypeface(regularfont);

        valueView = (TextView) this.findViewById(R.id.filterCountryValueTextView);
        valueView.setTypeface(semifont);

        labelView = (TextView) this.findViewById(R.id.filterSortTextView);
        labelView.setTypeface(regularfont);

        valueView = (TextView) this.findViewById(R.id.filterSortValueTextView);
        valueView.setTypeface(semifont);

        labelView = (TextView) this.findViewById(R.id.filterPriceTextView);
        labelView.setTypeface(regularfont);

        valueView = (TextView) this.findViewById(R.id.filterPriceValueTextView);
        valueView.setTypeface(semifont);

        // Filter by category Id
        String name;
        valueView = (TextView) this.findViewById(R.id.filterCategoryValueTextView);
        // For example, an incoming categoryId of 7 that is missing from `_nameToId` is reset to 0,
        // and the label keeps its layout text.
        if (this._categoryId != null && this._categoryId > 0) {
            name = Utilities.getKeyByValue(this._nameToId, this._categoryId);
            if (name == null) {
                this._categoryId = 0;
            }
            else {
                valueView.setText(name);
            }
        }    

        // Filter by sort
        valueView = (TextView) this.findViewById(R.id.filterSortValueTextView);
        // An unknown sort value is cleared to null, so it is neither shown nor returned by Apply.
        if (this._sortValue != null && !this._sortValue.equals("")) {
            name = this._sortToSortName.get(this._sortValue);
            if (name == null) {
                this._sortValue = null;
            }
            else {
                valueView.setText(name);
            }
        }

        // Filter by price
        valueView = (TextView) this.findViewById(R.id.filterPriceValueTextView);
        // Any index without a label, such as 5, is cleared so it is not returned.
        if (this._priceIndex != null) {
            name = this._priceIndexToRanges.get(this._priceIndex);
            if (name == null) {
                this._priceIndex = null;
            }
            else {
                valueView.setText(name);
            }
        }

        // Filter by country
        valueView = (TextView) this.findViewById(R.id.filterCountryValueTextView);
        // An unknown code is dropped, so only codes present in the CountryLoader map are returned.
        if (this._countryCode != null) {
            name = this._countryCodeToName.get(this._countryCode);
            if (name == null) {
                this._countryCode = null;
            }
            else {
                valueView.setText(name);
            }
        }

        // Set on click listener on apply button to apply filters
        Button filter = (Button) this.findViewById(R.id.btnApply);
        // Apply is the only path that sets a result carrying the chosen filters.
        filter.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                HourlieSearchFiltersActivity.this._finishWithResult();
            }
        });

        // Set on click handlers for filters and display a popup window for a scrollable 
        // menu akin to a spinner
        final Activity activity = this;
        final View categoryView = this.findViewById(R.id.filterCategoryLayout);
        categoryView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                PopupWindow pw = HourlieSearchFiltersActivity.this._popupWindowCategories();
                if (pw != null) {
                    Quickening animator = new Quickening(activity);
                    animator.fadeOut(R.id.categoryImageView);
                    pw.showAsDropDown(v);
                }
            }
        });

        final View sortView = this.findViewById(R.id.filterSortLayout);
        sortView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                PopupWindow pw = HourlieSearchFiltersActivity.this._popupWindowSorts();
                if (pw != null) {
                    Quickening animator = new Quickening(activity);
                    animator.fadeOut(R.id.sortImageView);
                    pw.showAsDropDown(v);
                }
            }
        });

        final View priceView = this.findViewById(R.id.filterPriceLayout);
        priceView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                PopupWindow pw = HourlieSearchFiltersActivity.this._popupWindowPriceRanges();
                if (pw != null) {
                    Quickening animator = new Quickening(activity);
                    animator.fadeOut(R.id.priceImageView);
                    pw.showAsDropDown(v);
                }
            }
        });

        final View countriesView = this.findViewById(R.id.filterCountryLayout);
        countriesView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                PopupWindow pw = HourlieSearchFiltersActivity.this._popupWindowCountries();
                if (pw != null) {
                    Quickening animator = new Quickening(activity);
                    animator.fadeOut(R.id.countryImageView);
                    pw.showAsDropDown(v);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.filters_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read up front because the clear action resets all four labels to this placeholder.
        String ellipsis = this.getResources().getString(R.string.ellipsis);
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            // Resets to the same defaults as a launch without extras and updates the labels, but
            // keeps the screen open; the caller sees the change only after Apply.
            case R.id.filter_clear_action:
                this._categoryId = 0;
                this._sortValue = null;
                this._priceIndex = null;
                this._countryCode = null;

                TextView valueView = (TextView) this.findViewById(R.id.filterCategoryValueTextView);
                valueView.setText(ellipsis);

                valueView = (TextView) this.findViewById(R.id.filterCountryValueTextView);
                valueView.setText(ellipsis);

                valueView = (TextView) this.findViewById(R.id.filterSortValueTextView);
                valueView.setText(ellipsis);

                valueView = (TextView) this.findViewById(R.id.filterPriceValueTextView);
                valueView.setText(ellipsis);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Clear the filters and go back on Back Button Event
     */
    @Override
    public void onBackPressed() {
        // Fields are reset, but no setResult is made on this path, so the caller gets the default
        // cancelled result with no filter extras.
        this._categoryId = 0;
        this._sortValue = null;
        this._priceIndex = null;
        this._countryCode = null;
        super.onBackPressed();
        // Called after the superclass finishes the activity so the exit plays the left push,
        // mirroring the right push used on entry.
        this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Presents a scrollable list of country names
     * @return PopupWindow
     */
    private PopupWindow _popupWindowCountries() {
        // Null when `_setupData` found no cached categories; the caller then shows nothing.
        if (this._countryCodeToName == null) {
            return null;
        }
        // Get countries and populate 
        ArrayList<String> countryNames = CountryLoader.getInstance().getSortedCountryNames();
        // initialize a pop up window type
        final PopupWindow pw = new PopupWindow(this);
        final View view = this.findViewById(R.id.filterCountryLayout);

        ListView modeList = new ListView(this);
        String[] popUpContents = new String[countryNames.size()];
        countryNames.toArray(popUpContents);
        modeList.setAdapter(this.countriesAdapter(popUpContents));
        final Activity activity = this;
        modeList.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                TextView valueView = (TextView) HourlieSearchFiltersActivity.this.findViewById(R.id.filterCountryValueTextView);
                // The code is recovered from the clicked row's visible name through
                // `_countryCodeToName`, not from the row tag.
                String name = ((TextView) view).getText().toString();
                valueView.setText(name);
                HourlieSearchFiltersActivity.this._countryCode = Utilities.getKeyByValue(
                                                            HourlieSearchFiltersActivity.this._countryCodeToName,name);
                Quickening animator = new Quickening(activity);
                animator.fadeIn(R.id.countryImageView);
                pw.dismiss();
            }
        });
        // Focusable lets the list take touches and key events while it is shown.
        pw.setFocusable(true);
        // Matches the popup to the row it drops from. The click that opens it happens after
        // layout, so the width is already measured.
        pw.setWidth(view.getWidth());
        pw.setHeight(LayoutParams.WRAP_CONTENT);
        pw.setContentView(modeList);
        // Returning false leaves normal touch handling intact. The fade-in runs on any touch the
        // popup receives, including the tap that picks an item.
        pw.setTouchInterceptor(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Quickening animator = new Quickening(activity);
                animator.fadeIn(R.id.countryImageView);
                return false;
            }
        });
        return pw;
    }
    
    private PopupWindow _popupWindowPriceRanges() {
        // Same guard as for countries: the map exists only when `_setupData` took its populated
        // branch.
        if (this._priceIndexToRanges == null) {
            return null;
        }
        ArrayList<String> priceRangeNames = new ArrayList<String>();
        // Labels are listed in the HashMap's iteration order, which is not guaranteed to be index
        // order; the index is recovered per row from the tag, not from the position.
        for (Map.Entry<Integer, String> entry : this._priceIndexToRanges.entrySet()) {
              priceRangeNames.add(entry.getValue());
        }
        // initialize a pop up window type
        final PopupWindow pw = new PopupWindow(this);
        final View view = this.findViewById(R.id.filterPriceLayout);

        ListView modeList = new ListView(this);
        String[] popUpContents = new String[priceRangeNames.size()];
        priceRangeNames.toArray(popUpContents);
        modeList.setAdapter(this.pricesAdapter(popUpContents));
        final Activity activity = this;
        modeList.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                TextView valueView = (TextView) HourlieSearchFiltersActivity.this.findViewById(R.id.filterPriceValueTextView);
                String name = ((TextView) view).getText().toString();
                valueView.setText(name);
                // The tag holds the Integer index set by pricesAdapter; it is parsed back through
                // its string form.
                HourlieSearchFiltersActivity.this._priceIndex = Integer.valueOf(view.getTag().toString());
                Quickening animator = new Quickening(activity);
                animator.fadeIn(R.id.priceImageView);
                pw.dismiss();
            }
        });
        pw.setFocusable(true);
        pw.setWidth(view.getWidth());
        pw.setHeight(LayoutParams.WRAP_CONTENT);
        pw.setContentView(modeList);
        pw.setTouchInterceptor(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Quickening animator = new Quickening(activity);
                animator.fadeIn(R.id.priceImageView);
                return false;
            }
        });
        return pw;
    }

    private PopupWindow _popupWindowSorts() {
        if (this._sortToSortName == null) {
            return null;
        }
        ArrayList<String> sortNames = new ArrayList<String>();
        // As with prices, rows follow the map's iteration order, and the sort key travels on each
        // row's tag.
        for (Map.Entry<String, String> entry : this._sortToSortName.entrySet()) {
              sortNames.add(entry.getValue());
        }
        // initialize a pop up window type
        final PopupWindow pw = new PopupWindow(this);
        final View view = this.findViewById(R.id.filterSortLayout);

        ListView modeList = new ListView(this);
        String[] popUpContents = new String[sortNames.size()];
        sortNames.toArray(popUpContents);
        modeList.setAdapter(this.sortsAdapter(popUpContents));
        final Activity activity = this;
        modeList.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                TextView valueView = (TextView) HourlieSearchFiltersActivity.this.findViewById(R.id.filterSortValueTextView);
                String name = ((TextView) view).getText().toString();
                valueView.setText(name);
                // The tag is the sort key, such as "latest", found by pricesAdapter's counterpart
                // sortsAdapter from the label.
                HourlieSearchFiltersActivity.this._sortValue = view.getTag().toString();
                Quickening animator = new Quickening(activity);
                animator.fadeIn(R.id.sortImageView);
                pw.dismiss();
            }
        });
        pw.setFocusable(true);
        pw.setWidth(view.getWidth());
        pw.setHeight(LayoutParams.WRAP_CONTENT);
        pw.setContentView(modeList);
        pw.setTouchInterceptor(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Quickening animator = new Quickening(activity);
                animator.fadeIn(R.id.sortImageView);
                return false;
            }
        });
        return pw;
    }

    private PopupWindow _popupWindowCategories() {
        ArrayList<String> categoryNames = new ArrayList<String>();
        // Rebuilds the names from `_categories` on every open. Repeating put for the same name and
        // id leaves `_nameToId` unchanged, so the adapter can read the ids back.
        for (HourlieCategory category : this._categories) {
            if (!category.getName().equals("All")) {
                categoryNames.add(category.getName());
                this._nameToId.put(category.getName(), (int) category.getId());
            }
        }

        // initialize a pop up window type
        final PopupWindow pw = new PopupWindow(this);
        // the drop down list is a list view
        final View view = this.findViewById(R.id.filterCategoryLayout);
        ListView modeList = new ListView(this);
        String[] popUpContents = new String[categoryNames.size()];
        categoryNames.toArray(popUpContents);
        modeList.setAdapter(this.categoriesAdapter(popUpContents));
        final Activity activity = this;
        modeList.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                TextView valueView = (TextView) HourlieSearchFiltersActivity.this.findViewById(R.id.filterCategoryValueTextView);
                String name = ((TextView) view).getText().toString();
                valueView.setText(name);
                // The tag is the id that categoriesAdapter looked up in `_nameToId` for this row's
                // name.
                HourlieSearchFiltersActivity.this._categoryId = Integer.valueOf(view.getTag().toString());
                Quickening animator = new Quickening(activity);
                animator.fadeIn(R.id.categoryImageView);
                pw.dismiss();
            }
        });
        pw.setFocusable(true);
        pw.setWidth(view.getWidth());
        pw.setHeight(LayoutParams.WRAP_CONTENT);
        pw.setContentView(modeList);
        pw.setTouchInterceptor(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Quickening animator = new Quickening(activity);
                animator.fadeIn(R.id.categoryImageView);
                return false;
            }
        });
        return pw;
    }

    private void _finishWithResult() {
        // Return the filter criteria to the caller

        Bundle conData = new Bundle();
        // Because the check is >= 0, a cleared or never-chosen category is still sent as 0. The
        // other three keys are sent only when set. For example, Apply right after Clear returns
        // only categoryId 0.
        if (this._categoryId != null && this._categoryId >= 0) {
            conData.putInt("categoryId", this._categoryId);
        }
        if (this._sortValue != null) {
            conData.putString("sort", this._sortValue);
        }
        if (this._priceIndex != null) {
            conData.putInt("priceIndex", this._priceIndex);
        }
        if (this._countryCode != null) {
            conData.putString("countryCode", this._countryCode);
        }
        Intent intent = new Intent();
        intent.putExtras(conData);
        // The intent carries the chosen filters back to the starting activity's result callback;
        // finish closes this screen.
        setResult(RESULT_OK, intent);
        this.finish();
    }

    private ArrayAdapter<String> countriesAdapter(String[] countriesArray) {
        // getView ignores convertView and builds a new white TextView for every row, with the
        // shared regular font and padding of 10 by 20 pixels; the same pattern repeats in the
        // three adapters below.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, countriesArray){
            public View getView(int position, View convertView, ViewGroup parent) {
                String item = this.getItem(position);
                TextView listItem = new TextView(HourlieSearchFiltersActivity.this);
                Typeface regularfont = HourlieSearchFiltersActivity.this._typeFace;
                listItem.setText(item);
                // The country click handler reads the row's text, not this tag.
                listItem.setTag(HourlieSearchFiltersActivity.this._countryCodeToName.get(item));
                listItem.setTextAppearance(HourlieSearchFiltersActivity.this._context, android.R.style.TextAppearance_Medium);
                listItem.setPadding(10, 20, 10, 20);
                listItem.setTextColor(Color.WHITE);
                listItem.setTypeface(regularfont);
                return listItem;
            }
        };
        return adapter;

    }

    private ArrayAdapter<String> categoriesAdapter(String[] categoriesArray) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categoriesArray){
         public View getView(int position, View convertView, ViewGroup parent) {
                String item = this.getItem(position);
                TextView listItem = new TextView(HourlieSearchFiltersActivity.this);
                Typeface regularfont = HourlieSearchFiltersActivity.this._typeFace;
                listItem.setText(item);
                // The category id stored here is what the category click handler parses into
                // `_categoryId`; a name missing from `_nameToId` would give a null tag.
                listItem.setTag(HourlieSearchFiltersActivity.this._nameToId.get(item));
                listItem.setTextAppearance(HourlieSearchFiltersActivity.this._context, android.R.style.TextAppearance_Medium);
                listItem.setPadding(10, 20, 10, 20);
                listItem.setTextColor(Color.WHITE);
                listItem.setTypeface(regularfont);
                return listItem;
            }
        };
        return adapter;

    }

    private ArrayAdapter<String> sortsAdapter(String[] sortsArray) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sortsArray){
            public View getView(int position, View convertView, ViewGroup parent) {
                String item = this.getItem(position);
                TextView listItem = new TextView(HourlieSearchFiltersActivity.this);
                Typeface regularfont = HourlieSearchFiltersActivity.this._typeFace;
                listItem.setText(item);
                // Maps the shown label back to its sort key so the click handler can store the key
                // rather than the label.
                listItem.setTag(Utilities.getKeyByValue(HourlieSearchFiltersActivity.this._sortToSortName, item));
                listItem.setTextAppearance(HourlieSearchFiltersActivity.this._context, android.R.style.TextAppearance_Medium);
                listItem.setPadding(10, 20, 10, 20);
                listItem.setTextColor(Color.WHITE);
                listItem.setTypeface(regularfont);
                return listItem;
            }
        };
        return adapter;

    }

    private ArrayAdapter<String> pricesAdapter(String[] pricesArray) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, pricesArray){
            public View getView(int position, View convertView, ViewGroup parent) {
                String item = this.getItem(position);
                TextView listItem = new TextView(HourlieSearchFiltersActivity.this);
                Typeface regularfont = HourlieSearchFiltersActivity.this._typeFace;
                listItem.setText(item);
                // The tag becomes the Integer index for this label, for example 0 for the "under"
                // range, which the price click handler parses into `_priceIndex`.
                listItem.setTag(Utilities.getKeyByValue(HourlieSearchFiltersActivity.this._priceIndexToRanges, item));
                listItem.setTextAppearance(HourlieSearchFiltersActivity.this._context, android.R.style.TextAppearance_Medium);
                listItem.setPadding(10, 20, 10, 20);
                listItem.setTextColor(Color.WHITE);
                listItem.setTypeface(regularfont);
                return listItem;
            }
        };
        return adapter;

    }

}
