/*
 * Holds one job template, with a title, description, unit and budgets in three currencies, and
 * stores it in the TemplateJob table. add writes the fields as one row keyed by templateJobId, and
 * load reads that row back by the id given to the constructor, clearing every field when no row
 * has that id. _header is neither written by add nor read by load; it lives only on the object,
 * and load sets it to null only when no row matches.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import database.DatabaseHelper;

public class TemplateJob implements Model {
    Context _context;
    String _header;
    String _category;
    String _title;
    String _description;
    String _unit;
    /**
     * Budgets are Float here and read back with getFloat, so they keep single precision after a
     * round trip.
     */
    Float _budgetGBP;
    Float _budgetUSD;
    Float _budgetEUR;
    Integer _id;

    /**
     * The id given here is the key load uses; the other fields stay null until set or loaded.
     */
    public TemplateJob(Context c, Integer id){
        _context = c;
        _id = id;
    }
    /**
     * Logs the stored fields under the TEMPLATE_DESCRIPTION tag; id, header and category are left
     * out of the line.
     */
    public void print(){
        Log.d("TEMPLATE_DESCRIPTION","title: " + _title + " description: " + _description + " GBP: " + _budgetGBP + " USD: " + _budgetUSD + " EUR: " + _budgetEUR + " unit: " + _unit);
    }

    public Integer getId() { return _id; }
    public void setId(Integer id) { _id = id; }
    public String getCategory() { return _category; }
    public void setCategory(String c) { _category = c; }
    public String getTitle() { return _title; }
    public void setTitle(String t) { _title = t; }
    public String getDescription() { return _description; }
    public void setDescription(String d) { _description = d; }
    public String getHeader() { return _header; }
    public void setHeader(String h) { _header = h; }
    public String getUnit() { return _unit; }
    public void setUnit(String u) { _unit = u; }
    public Float getGBP() { return _budgetGBP; }
    public void setGBP(Float u) { _budgetGBP = u; }
    public Float getUSD() { return _budgetUSD; }
    public void setUSD(Float u) { _budgetUSD = u; }
    public Float getEUR() { return _budgetEUR; }
    public void setEUR(Float u) { _budgetEUR = u; }

    /**
     * Opens its own writable connection, inserts one row with the current id and closes it; null
     * fields are written as NULL.
     */
    public void add(){
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("templateJobId", _id);
        values.put("templateJobCategory", _category);
        values.put("templateJobTitle", _title);
        values.put("templateJobDescription", _description);
        values.put("templateJobBudgetGBP", _budgetGBP);
        values.put("templateJobBudgetUSD", _budgetUSD);
        values.put("templateJobBudgetEUR", _budgetEUR);
        values.put("templateJobUnit", _unit);
        db.insert("TemplateJob", null, values);
        db.close();
    }
    public void add(SQLiteDatabase db){

    }
    public void load(){
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String[] projection = {
                "templateJobId",
                "templateJobCategory",
                "templateJobTitle",
                "templateJobDescription",
                "templateJobBudgetGBP",
                "templateJobBudgetUSD",
                "templateJobBudgetEUR",
                "templateJobUnit"
        };
        String selection = "templateJobId = ?";
        // String.valueOf binds a null id as the text "null".
        String[] selectionArgs = { String.valueOf(_id) };
        String sortOrder = "templateJobId DESC";
        Cursor cursor = db.query(
                "TemplateJob",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
        cursor.moveToFirst();

        // When no row matched, _clear nulls the id too, so a second load after a miss binds a null
        // id.
        if(cursor == null || cursor.getCount() == 0){
            _clear();
            cursor.close();
            db.close();
            return;
        }
        else {
            // getFloat returns a primitive, so a budget stored as NULL comes back as a number and
            // not as null.
            _id = cursor.getInt(cursor.getColumnIndexOrThrow("templateJobId"));
            _category = cursor.getString(cursor.getColumnIndexOrThrow("templateJobCategory"));
            _title = cursor.getString(cursor.getColumnIndexOrThrow("templateJobTitle"));
            _description = cursor.getString(cursor.getColumnIndexOrThrow("templateJobDescription"));
            _budgetGBP = cursor.getFloat(cursor.getColumnIndexOrThrow("templateJobBudgetGBP"));
            _budgetUSD = cursor.getFloat(cursor.getColumnIndexOrThrow("templateJobBudgetUSD"));
            _budgetEUR = cursor.getFloat(cursor.getColumnIndexOrThrow("templateJobBudgetEUR"));
            _unit = cursor.getString(cursor.getColumnIndexOrThrow("templateJobUnit"));
            cursor.close();
            db.close();
        }

    }
    public void remove(){

    }
    public void remove(SQLiteDatabase db){

    }
    public void update(){

    }
    /**
     * Deletes every template row, not just the one with this object's id.
     */
    public void removeAll(){
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete("TemplateJob", null, null);
        db.close();
    }

    /**
     * Resets every data field, _header included, but keeps _context for later database calls.
     */
    protected void _clear(){
        _id = null;
        _header = null;
        _category = null;
        _title = null;
        _description = null;
        _budgetGBP = null;
        _budgetUSD = null;
        _budgetEUR = null;
        _unit = null;
    }

}
