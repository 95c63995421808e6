/*
 * Builds a fixed catalogue of job templates and exposes it to an Android list view as one flat
 * list. The constructor calls _buildTemplates, which calls removeAll through a throwaway
 * TemplateJob, then creates nineteen templates, calls add() on each and files them by category in
 * a sorted map. getCount, getItem and getView all read that map by flattening it in key order, so
 * rows come out grouped by category in alphabetical order of the category names. Only the first
 * template built for each category is given a header, and getView shows the section header part of
 * a row only when its template has one.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evbenor.ui.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import model.TemplateJob;

// List of job templates grouped by category
public class JobTemplateAdapter extends BaseAdapter {
	
	private LayoutInflater _inflater;
	/**
	 * Maps a category name to its templates in insertion order. TreeMap keeps the keys sorted:
	 * DESIGN, then WEB AND SOFTWARE DEVELOPMENT, then WRITING AND BUSINESS SUPPORT. That key order
	 * defines every list position.
	 */
	private SortedMap<String, ArrayList<TemplateJob>> _items;
	/**
	 * Loaded once per adapter and applied to both the title and header text of every inflated row.
	 */
	private Typeface _font;
	/**
	 * Kept for _buildTemplates, which passes it to every TemplateJob it creates.
	 */
	private Context _context;
	
	public JobTemplateAdapter(Context context) {
		_context = context;
		_inflater = LayoutInflater.from(context);
		// Typeface.createFromAsset throws if the asset cannot be found, so the adapter cannot be
		// built unless OpenSans-Regular.ttf is in the app's assets.
		_font = Typeface.createFromAsset(_context.getAssets(), "OpenSans-Regular.ttf");
		_items = new TreeMap<String, ArrayList<TemplateJob>>();
		// Must run after _items is assigned, because _buildTemplates puts into it. The adapter is
		// fully populated before the constructor returns.
		_buildTemplates();
	}
	

	/**
	 * Sums the list sizes on every call rather than caching the total. With the data built here,
	 * that is 5 + 9 + 5 = 19.
	 */
	@Override
	public int getCount() {
		int count = 0;
		for (Map.Entry<String, ArrayList<TemplateJob>> entry : _items.entrySet()) {
			ArrayList<TemplateJob> list = entry.getValue();
			count += list.size();
		}
		return count;
	}

	/**
	 * Walks the categories in sorted key order and each list in order, counting until the position
	 * matches. For example, position 5 skips the five DESIGN templates and returns Wordpress
	 * theme, the first WEB AND SOFTWARE DEVELOPMENT entry. A position outside 0 to getCount() - 1
	 * falls through to null, and each call costs time linear in the position.
	 */
	@Override
	public TemplateJob getItem(int position) {
		int currentposition = 0;
		for (Map.Entry<String, ArrayList<TemplateJob>> entry : _items.entrySet()) {
			ArrayList<TemplateJob> list = entry.getValue();
			for (TemplateJob job : list) {
				if (currentposition == position) {
					return job;
				}
				currentposition++;
			}
		}
		return null;
	}

	/**
	 * Every row reports the same id 0, so callers cannot tell rows apart by id.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated with no parent, so the XML root's layout params are not applied. The view
			// is configured once here and kept for later reuse.
			convertView = _inflater.inflate(R.layout.hourlie_search_start_item,	null);
			holder = new ViewHolder();
			
			// Set the title font
			holder.term = (TextView) convertView.findViewById(R.id.termTextView);
			holder.term.setTypeface(_font);
			
			holder.sectionHeader = convertView.findViewById(R.id.sectionLayout);
			// Hidden by default; the bind step below decides visibility per row.
			holder.sectionHeader.setVisibility(View.GONE);
			
			holder.header = (TextView) convertView.findViewById(R.id.headerTextView);
			holder.header.setTypeface(_font);
			
			holder.remove = (TextView) convertView.findViewById(R.id.removeTextView);
			// INVISIBLE rather than GONE keeps the remove label's space in the row layout, even
			// though nothing in this adapter makes it visible.
			holder.remove.setVisibility(View.INVISIBLE);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Position comes from the list view, so it lies within getCount() and getItem finds a
		// template for it.
		TemplateJob t = getItem(position);
		
		holder.term.setText(t.getTitle());
		
		// Both branches set visibility because a recycled view may still show the header of the
		// row it last held. Only t1, t10 and t15 are given a header here, and they sit at
		// positions 5, 0 and 14.
		if (t.getHeader() != null) {
			holder.sectionHeader.setVisibility(View.VISIBLE);
			holder.header.setText(t.getHeader());
		} else {
			holder.sectionHeader.setVisibility(View.GONE);
		}
		
		
		
		
		
		
		
		return convertView;
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Row view cache stored in each row's tag, so getView skips findViewById on reuse. The remove
	 * field is hidden and never filled in this adapter.
	 */
	public static class ViewHolder {
		TextView term;
		View sectionHeader;
		TextView header;
		TextView remove;
	}
	
	
	
	
	
	/**
	 * Each template is configured through setters, add() is called on it, and it is appended to
	 * its category list, which is then put into the map. Repeated puts store the same list
	 * reference under the same key, so later appends to that list are still seen through the map.
	 * The second constructor argument runs 0 to 18 in build order, while list positions follow the
	 * sorted keys: position 0 is Logo design, built with 9.
	 */
	void _buildTemplates() {
		
		// Preload db
		TemplateJob t = new TemplateJob(_context, 0);
		// Called on a separate instance before any template of this run calls add(), so it has to
		// stay ahead of the first add().
		t.removeAll();
		
		ArrayList<TemplateJob> l = new ArrayList<TemplateJob>();
		
		TemplateJob t1 = new TemplateJob(_context, 0);
		// The header text equals the category key, so the section label matches the map grouping.
		t1.setHeader("WEB AND SOFTWARE DEVELOPMENT");
		t1.setCategory("WEB AND SOFTWARE DEVELOPMENT");
		
		t1.setTitle("Wordpress theme");
		t1.setDescription("We need someone to develop a new bespoke wordpress theme based on given samples. "
			+ "The theme should be responsive, have modern UI and support a number of different pages. "
			+ "The theme should be tested across all browsers. "
			+ "Candidates should a have strong attention to detail and  background in Wordpress, HTML, CSS and PHP.");
		
		// Each currency amount is set on its own and none is derived from another in this code.
		// For this template the amounts are 200 GBP, 350 USD and 250 EUR.
		t1.setGBP(200f);
		t1.setUSD(350f);
		t1.setEUR(250f);
		t1.setUnit("fixed");
		t1.add();
		l.add(t1);
		// The first put registers list l. The later puts of l under this key replace the entry
		// with the same list.
		_items.put("WEB AND SOFTWARE DEVELOPMENT", l);

		
		TemplateJob t2 = new TemplateJob(_context, 1);
		t2.setTitle("Wordpress theme customization");
		t2.setCategory("WEB AND SOFTWARE DEVELOPMENT");
		t2.setDescription("We need customization work for an existing wordpress theme. "
			+ "The changes should be tested across all browsers and support a number of different pages. "
			+ "Candidates should have strong a attention to detail and background in Wordpress, HTML, CSS and PHP. ");
		t2.setGBP(100f);
		t2.setUSD(170f);
		t2.setEUR(120f);
		t2.setUnit("fixed");
		t2.add();
		l.add(t2);
		_items.put("WEB AND SOFTWARE DEVELOPMENT", l);

		
		TemplateJob t3 = new TemplateJob(_context, 2);
		t3.setTitle("Website development");
		t3.setCategory("WEB AND SOFTWARE DEVELOPMENT");
		t3.setDescription("We need someone to develop a new bespoke website based on given designs. "
			+ "The website should be SEO and mobile friendly and have a modern UI. "
			+ "The website should be tested across all browsers. "
			+ "Candidates should have strong attention to detail and background in online technologies.");
		
		t3.setGBP(300f);
		t3.setUSD(500f);
		t3.setEUR(400f);
		t3.setUnit("fixed");
		t3.add();
		l.add(t3);
		_items.put("WEB AND SOFTWARE DEVELOPMENT", l);

		
		TemplateJob t4 = new TemplateJob(_context, 3);
		t4.setTitle("Website customization");
		t4.setCategory("WEB AND SOFTWARE DEVELOPMENT");
		t4.setDescription("We need customization work for an existing website. Various changes and fixes are needed on multiple pages. "
			+ "The fixes should be tested across all browsers."
			+ "Candidates should have strong attention to detail and background in online technologies. ");
		t4.setGBP(150f);
		t4.setUSD(250f);
		t4.setEUR(200f);
		t4.setUnit("fixed");
		t4.add();
		l.add(t4);
		_items.put("WEB AND SOFTWARE DEVELOPMENT", l);

		

		TemplateJob t5 = new TemplateJob(_context, 4);
		t5.setTitle("E-commerce website");
		t5.setCategory("WEB AND SOFTWARE DEVELOPMENT");
		t5.setDescription("We need someone to develop a new e-commerce website based on given designs. "
			+ "The website should be SEO and mobile friendly and have a modern UI. "
			+ "The site should be tested across all browsers and support secure payments with credit cards, debit cards and Paypal. "
			+ "Candidates should have a strong attention to detail, background in e-commerce platforms"
			+ " and extensive experience building online stores. ");
		
		t5.setGBP(300f);
		t5.setUSD(500f);
		t5.setEUR(400f);
		t5.setUnit("fixed");
		t5.add();
		l.add(t5);
		_items.put("WEB AND SOFTWARE DEVELOPMENT", l);

		
		TemplateJob t6 = new TemplateJob(_context, 5);
		t6.setTitle("E-commerce website customization");
		t6.setCategory("WEB AND SOFTWARE DEVELOPMENT");
		t6.setDescription("We need customization work for an existing e-commerce website. "
			+ "Various changes and fixes are needed on multiple pages. "
			+ "The fixes should be tested across all browsers. "
			+ "Candidates should have a strong attention to detail, background in e-commerce platforms"
			+ " and extensive experience building online stores. ");
		t6.setGBP(150f);
		t6.setUSD(250f);
		t6.setEUR(200f);
		t6.setUnit("fixed");
		t6.add();
		l.add(t6);
		_items.put("WEB AND SOFTWARE DEVELOPMENT", l);

		
		TemplateJob t7 = new TemplateJob(_context, 6);
		t7.setTitle("Mobile  application");
		t7.setCategory("WEB AND SOFTWARE DEVELOPMENT");
		t7.setDescription("We need someone to develop a new mobile application based on given designs. "
			+ "The app should have a number of screens with modern UI and optimal User Experience. "
			+ "Candidates should be detail oriented and up to date with the latest mobile trends and technologies.");
		
		t7.setGBP(400f);
		t7.setUSD(650f);
		t7.setEUR(500f);
		t7.setUnit("fixed");
		t7.add();
		l.add(t7);
		_items.put("WEB AND SOFTWARE DEVELOPMENT", l);

		
		TemplateJob t8 = new TemplateJob(_context, 7);
		t8.setTitle("Mobile  application customization");
		t8.setCategory("WEB AND SOFTWARE DEVELOPMENT");
		t8.setDescription("We need customization work for an existing mobile application. "
			+ "Various changes and fixes are needed on multiple screens. "
			+ "Candidates should be detail oriented and up to date with the latest mobile trends and technologies.  ");
		t8.setGBP(200f);
		t8.setUSD(350f);
		t8.setEUR(250f);
		t8.setUnit("fixed");
		t8.add();
		l.add(t8);
		_items.put("WEB AND SOFTWARE DEVELOPMENT", l);

		
		TemplateJob t9 = new TemplateJob(_context, 8);
		t9.setTitle("Desktop application");
		t9.setCategory("WEB AND SOFTWARE DEVELOPMENT");
		t9.setDescription("We need someone to develop a program with a number of modules. "
			+ "The program needs to be well developed and tested. "
			+ "Candidates should be detail oriented and up to date with latest software trends and technologies.  ");
		
		t9.setGBP(300f);
		t9.setUSD(500f);
		t9.setEUR(400f);
		t9.setUnit("fixed");
		t9.add();
		l.add(t9);
		_items.put("WEB AND SOFTWARE DEVELOPMENT", l);

		
		// A fresh list per category keeps templates from mixing between keys. Putting l under
		// DESIGN instead would make both keys share one list and show every template twice.
		ArrayList<TemplateJob> l1 = new ArrayList<TemplateJob>();
		
		TemplateJob t10 = new TemplateJob(_context, 9);
		t10.setHeader("DESIGN");
		t10.setTitle("Logo design");
		t10.setCategory("DESIGN");
		t10.setDescription("We need a new appealing, eye catching logo. "
			+ "The designer should go for a simple, clean, modern and professional style. "
			+ "The logo must be completely original. "
			+ "We would like to have unlimited number of revisions. "
			+ "Candidates should be detail oriented, creative and well versed in web and print design, branding and merchandising.");
		
		t10.setGBP(50f);
		t10.setUSD(80f);
		t10.setEUR(60f);
		t10.setUnit("fixed");
		t10.add();
		l1.add(t10);
		// DESIGN sorts before WEB AND SOFTWARE DEVELOPMENT, so these five become positions 0 to 4
		// even though they are built after the first nine.
		_items.put("DESIGN", l1);
		
		TemplateJob t11 = new TemplateJob(_context, 10);
		t11.setTitle("Website design");
		t11.setCategory("DESIGN");
		t11.setDescription("We want to have our website designed with an emphasis on attractive, modern UI"
			+ " and an optimal User Experience. We are looking for intuitive, simple, clean and engaging user interfaces "
			+ "for a number of pages. "
			+ " Candidates should be detail oriented, creative and well versed in web design and the latest trends "
			+ "and technologies.");
		
		t11.setGBP(150f);
		t11.setUSD(250f);
		t11.setEUR(200f);
		t11.setUnit("fixed");
		t11.add();
		l1.add(t11);
		_items.put("DESIGN", l1);
		
		TemplateJob t12 = new TemplateJob(_context, 11);
		t12.setTitle("Brochure design");
		t12.setCategory("DESIGN");
		t12.setDescription("We need to have a simple, clean, modern and professional brochure designed. "
			+ "The brochure needs to be completely original. Copy will be provided. "
			+ "Candidates should be detail oriented, creative and well versed in web and print design, branding and merchandising.");
		t12.setGBP(100f);
		t12.setUSD(170f);
		t12.setEUR(120f);
		t12.setUnit("fixed");
		t12.add();
		l1.add(t12);
		_items.put("DESIGN", l1);

		
		TemplateJob t13 = new TemplateJob(_context, 12);
		t13.setTitle("Flyer design");
		t13.setCategory("DESIGN");
		t13.setDescription("We need to have a simple, clean, modern and professional flyer designed. "
			+ "The flyer needs to be completely original. Copy will be provided. "
			+ "Candidates should be detail oriented, creative and well versed in web and print design, branding and merchandising.");
		t13.setGBP(100f);
		t13.setUSD(170f);
		t13.setEUR(120f);
		t13.setUnit("fixed");
		t13.add();
		l1.add(t13);
		_items.put("DESIGN", l1);

		
		TemplateJob t14 = new TemplateJob(_context, 13);
		t14.setTitle("Leaflet design");
		t14.setCategory("DESIGN");
		t14.setDescription("We need to have a simple, clean, modern and professional leaflet designed. "
			+ "The leaflet needs to be completely original. Copy will be provided. "
			+ "Candidates should be detail oriented, creative and well versed in web and print design, branding and merchandising.");
		t14.setGBP(100f);
		t14.setUSD(170f);
		t14.setEUR(120f);
		t14.setUnit("fixed");
		t14.add();
		l1.add(t14);
		_items.put("DESIGN", l1);
		
		// Third list; its key sorts last, so its five templates take positions 14 to 18.
		ArrayList<TemplateJob> l2 = new ArrayList<TemplateJob>();
		
		TemplateJob t15 = new TemplateJob(_context, 14);
		t15.setHeader("WRITING AND BUSINESS SUPPORT");
		t15.setTitle("Blog Writing");
		t15.setCategory("WRITING AND BUSINESS SUPPORT");
		t15.setDescription("We need creative, high quality and engaging content for our blog."
			+ " We are looking for original, well-researched, SEO friendly articles for specific topics."
			+ " Candidates should be excellent English speakers and capable of generating new ideas.");
		t15.setGBP(80f);
		t15.setUSD(140f);
		t15.setEUR(100f);
		t15.setUnit("fixed");
		t15.add();
		l2.add(t15);
		_items.put("WRITING AND BUSINESS SUPPORT", l2);
		
		TemplateJob t16 = new TemplateJob(_context, 15);
		t16.setTitle("Article Writing");
		t16.setCategory("WRITING AND BUSINESS SUPPORT");
		t16.setDescription("We need creative, high quality and engaging articles written."
				+ " We are looking for original, well-researched and SEO friendly content"
				+ " for specific topics. Candidates should be excellent English speakers"
				+ " and capable of generating new ideas.");
		t16.setGBP(80f);
		t16.setUSD(140f);
		t16.setEUR(100f);
		t16.setUnit("fixed");
		t16.add();
		l2.add(t16);
		_items.put("WRITING AND BUSINESS SUPPORT", l2);
		
		TemplateJob t17 = new TemplateJob(_context, 16);
		t17.setTitle("Data Entry");
		t17.setCategory("WRITING AND BUSINESS SUPPORT");
		t17.setDescription("We need to import data which will be collected from specified sources."
				+ " We look for error free result of specific format."
				+ " Candidates should be efficient, detail oriented and capable of"
				+ " meeting strict deadlines.");
		t17.setGBP(50f);
		t17.setUSD(80f);
		t17.setEUR(60f);
		t17.setUnit("fixed");
		t17.add();
		l2.add(t17);
		_items.put("WRITING AND BUSINESS SUPPORT", l2);
		
		TemplateJob t18 = new TemplateJob(_context, 17);
		t18.setTitle("Lead Generation");
		t18.setCategory("WRITING AND BUSINESS SUPPORT");
		t18.setDescription("We need a sales person who can search and find prospective clients interested in our company."
				+ " We want to have a list of quality contacts with specific details."
				+ "Candidates should be effective lead generators with extensive experience of promoting products and services.");
		t18.setGBP(150f);
		t18.setUSD(250f);
		t18.setEUR(200f);
		t18.setUnit("fixed");
		t18.add();
		l2.add(t18);
		_items.put("WRITING AND BUSINESS SUPPORT", l2);
		
		TemplateJob t19 = new TemplateJob(_context, 18);
		t19.setTitle("Telesales support");
		t19.setCategory("WRITING AND BUSINESS SUPPORT");
		t19.setDescription("We need a sales person who can make appointments and engaging sales"
				+ " calls with prospective clients. We want to effectively promote our offers and hit expected targets."
				+ " Candidates should have excellent communication skills and extensive experience of promoting"
				+ " products and services. ");
		t19.setGBP(10f);
		t19.setUSD(17f);
		t19.setEUR(12f);
		// The only template priced per hour; every other template here uses fixed.
		t19.setUnit("hour");
		t19.add();
		l2.add(t19);
		_items.put("WRITING AND BUSINESS SUPPORT", l2);
		
	
	}

	

}
