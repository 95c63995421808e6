/*
 * Keeps one hourlie's columns in memory and moves them to and from the local "Hourlie" table
 * through DatabaseHelper. A caller either sets fields and calls add(), or passes an id to the
 * constructor and calls load(), which fills every field or, on a miss, clears them all so
 * isClear() turns true. update() and both add overloads write the same field set through
 * _addValues, so a new column needs matching changes in _addValues, load() and _clearHourlie().
 * Methods without a database argument open and close their own connection; the overloads leave
 * that to the caller.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import database.DatabaseHelper;

import java.util.ArrayList;

import utilities.Utilities;

/**
 * Row model for the "Hourlie" table, in the pattern of Job. hourlieCurrency is declared FLOAT but
 * holds the currency code as text.
 */
public class Hourlie implements Model {

    /**
     * Used only to build a DatabaseHelper inside each call; no database connection is kept between
     * calls.
     */
    private Context _context;

    /**
     * Key of every where clause here; String.valueOf turns a null id into the text "null", which
     * matches no row.
     */
    private Integer _hourlieId;
    private Integer _memberId;
    private Integer _categoryId;
    private String _hourlieTitle;
    private String _hourlieDescription;
    /**
     * Together with _hourliePrice, the price in the hourlie's own currency; it is stored and
     * reloaded, but getPriceForCurrency reads only the three converted amounts below.
     */
    private String _hourlieCurrency;
    private Float _hourliePrice;
    private String _hourlieRequirements;
    private String _hourlieCreatedAt;
    private Integer _hourlieDeliveryDays;
    private String _hourlieThumbURL;
    private String _hourlieImageURL;
    private String _hourlieVideoURL;
    private Integer _hourlieHasVideo;
    /**
     * Amounts already expressed in each currency; this class does no conversion and only picks one
     * of them.
     */
    private Float _hourlieInEUR;
    private Float _hourlieInGBP;
    private Float _hourlieInUSD;
    private Integer _hourliePublished;
    private Integer _hourlieReviewCount;
    private Float _hourlieRating;
    private String _hourlieQuote;
    private Integer _hourlieSales;
    private Integer _hourlieFeatured;

    /**
     * Sets only the key; call load() to fill the other fields from the table.
     */
    public Hourlie(Context context, Integer hourlieId) {
        _context = context;
        _hourlieId = hourlieId;
    }

    /**
     * True when the id, member and category are all null, as after a load() that found no row.
     */
    public Boolean isClear() {
        // A new object built with an id is not clear even when no row exists. After a load() that
        // finds a row, memberId and categoryId come from getInt, which gives 0 rather than null,
        // so the object is not clear then.
        return _hourlieId == null && _memberId == null && _categoryId == null;
    }

    public Integer getId() {
        return _hourlieId;
    }

    public Integer getMemberId() {
        return _memberId;
    }

    public String getTitle() {
        return _hourlieTitle;
    }

    public String getDescription() {
        return _hourlieDescription;
    }

    public String getRequirements() {
        return _hourlieRequirements;
    }

    public Integer getDeliveryDays() {
        return _hourlieDeliveryDays;
    }

    public String getThumbURL() {
        return _hourlieThumbURL;
    }

    public String getVideoURL() {
        return _hourlieVideoURL;
    }

    /**
     * 1 when the hourlie has a video, else 0.
     */
    public Integer hasVideo() {
        return _hourlieHasVideo;
    }

    public Integer getHourliePublished() {
        return _hourliePublished;
    }

    /**
     * A NULL column loads as 0.
     */
    public Integer getHourlieReviewCount() {
        return _hourlieReviewCount;
    }

    public Float getHourlieRating() {
        return _hourlieRating;
    }

    public String getQuote() {
        return _hourlieQuote;
    }

    public Integer getSales() {
        return _hourlieSales;
    }

    public Integer getFeatured() {
        return _hourlieFeatured;
    }

    /**
     * As in Job: any code other than "GBP" or "USD" gives the EUR amount.
     */
    public Float getPriceForCurrency(String _currency) {
        Float _price;
        // A null code throws NullPointerException, since equals is called on the argument. The
        // match is case-sensitive, so "usd" falls through to the EUR amount.
        if (_currency.equals("GBP")) {
            _price = _hourlieInGBP;
        } else if (_currency.equals("USD")) {
            _price = _hourlieInUSD;
        } else {
            _price = _hourlieInEUR;
        }
        return _price;
    }

    /**
     * The currency symbol followed by the rounded price, e.g. "$ 13" for 12.5 USD.
     */
    public String getPriceString(String _currency) {
        // Math.round unboxes the Float, so a price that was never set, or was cleared by a missed
        // load(), throws NullPointerException. The result is a whole number, e.g. 12.4 gives 12
        // and 9.6 gives 10.
        return Utilities.getCurrencySymbol(_currency) + Math.round(getPriceForCurrency(_currency));
    }

    public void setMemberId(Integer memberId) {
        _memberId = memberId;
    }

    public void setCategoryId(Integer categoryId) {
        _categoryId = categoryId;
    }

    public void setTitle(String title) {
        _hourlieTitle = title;
    }

    public void setDescription(String description) {
        _hourlieDescription = description;
    }

    public void setCurrency(String currency) {
        _hourlieCurrency = currency;
    }

    public void setPrice(Float price) {
        _hourliePrice = price;
    }

    public void setRequirements(String requirements) {
        _hourlieRequirements = requirements;
    }

    public void setCreatedAt(String createdAt) {
        _hourlieCreatedAt = createdAt;
    }

    public void setDeliveryDays(Integer deliveryDays) {
        _hourlieDeliveryDays = deliveryDays;
    }

    public void setThumbURL(String thumbURL) {
        _hourlieThumbURL = thumbURL;
    }

    public void setImageURL(String imageURL) {
        _hourlieImageURL = imageURL;
    }

    public void setVideoURL(String videoURL) {
        _hourlieVideoURL = videoURL;
    }

    public void setHasVideo(Integer hasVideo) {
        _hourlieHasVideo = hasVideo;
    }

    public void setHourlieInEUR(Float hourlieInEUR) {
        _hourlieInEUR = hourlieInEUR;
    }

    public void setHourlieInGBP(Float hourlieInGBP) {
        _hourlieInGBP = hourlieInGBP;
    }

    public void setHourlieInUSD(Float hourlieInUSD) {
        _hourlieInUSD = hourlieInUSD;
    }

    public void setHourliePublished(Integer hourliePublished) {
        _hourliePublished = hourliePublished;
    }

    public void setHourlieReviewCount(Integer hourlieReviewCount) {
        _hourlieReviewCount = hourlieReviewCount;
    }

    public void setHourlieRating(Float hourlieRating) {
        _hourlieRating = hourlieRating;
    }

    public void setQuote(String quote) {
        _hourlieQuote = quote;
    }

    public void setSales(Integer sales) {
        _hourlieSales = sales;
    }

    public void setFeatured(Integer featured) {
        _hourlieFeatured = featured;
    }

    /**
     * Returns up to limit stored hourlie ids, highest id first.
     */
    public ArrayList<Integer> getHourlies(int limit) {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getReadableDatabase();
        ArrayList<Integer> _hourlies = new ArrayList<Integer>();
        String[] _projection = {"hourlieId"};
        // limit becomes the SQL LIMIT text: 0 returns an empty list, and in SQLite a negative
        // value means no limit.
        Cursor _cursor = _sqLiteDatabase.query(
                "Hourlie",
                _projection,
                null,
                null,
                null,
                null,
                "hourlieId DESC",
                String.valueOf(limit)
        );
        while (_cursor.moveToNext()) {
            // Only ids come back; the full row needs new Hourlie(context, id) followed by load().
            _hourlies.add(_cursor.getInt(_cursor.getColumnIndexOrThrow("hourlieId")));
        }
        _cursor.close();
        _sqLiteDatabase.close();
        return _hourlies;
    }

    @Override
    public void add() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        add(_sqLiteDatabase);
        _sqLiteDatabase.close();
    }

    /**
     * Uses the caller's database and leaves it open.
     */
    @Override
    public void add(SQLiteDatabase _sqLiteDatabase) {
        ContentValues _contentValues = new ContentValues();
        _addValues(_contentValues);
        // hourlieId is taken from the field, so this object supplies the key, and a null id is
        // inserted as NULL.
        long _result = _sqLiteDatabase.insert(
                "Hourlie",
                null,
                _contentValues
        );
        // insert reports failure by returning -1 rather than throwing. Here it is only logged, so
        // the caller cannot tell a failed add from a good one.
        if (_result == -1) {
            Log.d("add()", "Hourlie add() error");
        }
    }

    /**
     * Looks the row up by _hourlieId. On a miss every field, the id included, is cleared.
     */
    @Override
    public void load() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getReadableDatabase();

        String _selection = "hourlieId = ?";
        String[] _selectionArgs = {String.valueOf(_hourlieId)};
        // The null projection returns every column, which the getColumnIndexOrThrow calls below
        // need; a column missing from the table throws IllegalArgumentException.
        Cursor _cursor = _sqLiteDatabase.query(
                "Hourlie",
                null,
                _selection,
                _selectionArgs,
                null,
                null,
                null
        );
        if (_cursor.moveToFirst()) {
            // Numeric columns go through getInt and getFloat, which give 0 for NULL, so after a
            // hit these fields are never null. Text columns stay null when their column is NULL.
            _hourlieId = _cursor.getInt(_cursor.getColumnIndexOrThrow("hourlieId"));
            _memberId = _cursor.getInt(_cursor.getColumnIndexOrThrow("memberId"));
            _categoryId = _cursor.getInt(_cursor.getColumnIndexOrThrow("categoryId"));
            _hourlieTitle = _cursor.getString(_cursor.getColumnIndexOrThrow("hourlieTitle"));
            _hourlieDescription = _cursor.getString(_cursor.getColumnIndexOrThrow("hourlieDescription"));
            _hourlieCurrency = _cursor.getString(_cursor.getColumnIndexOrThrow("hourlieCurrency"));
            _hourliePrice = _cursor.getFloat(_cursor.getColumnIndexOrThrow("hourliePrice"));
            _hourlieRequirements = _cursor.getString(_cursor.getColumnIndexOrThrow("hourlieRequirements"));
            _hourlieCreatedAt = _cursor.getString(_cursor.getColumnIndexOrThrow("hourlieCreatedAt"));
            _hourlieDeliveryDays = _cursor.getInt(_cursor.getColumnIndexOrThrow("hourlieDeliveryDays"));
            _hourlieThumbURL = _cursor.getString(_cursor.getColumnIndexOrThrow("hourlieThumbURL"));
            _hourlieImageURL = _cursor.getString(_cursor.getColumnIndexOrThrow("hourlieImageURL"));
            _hourlieVideoURL = _cursor.getString(_cursor.getColumnIndexOrThrow("hourlieVideoURL"));
            _hourlieHasVideo = _cursor.getInt(_cursor.getColumnIndexOrThrow("hourlieHasVideo"));
            _hourlieInEUR = _cursor.getFloat(_cursor.getColumnIndexOrThrow("hourlieInEUR"));
            _hourlieInGBP = _cursor.getFloat(_cursor.getColumnIndexOrThrow("hourlieInGBP"));
            _hourlieInUSD = _cursor.getFloat(_cursor.getColumnIndexOrThrow("hourlieInUSD"));
            _hourliePublished = _cursor.getInt(_cursor.getColumnIndexOrThrow("hourliePublished"));
            _hourlieReviewCount = _cursor.getInt(_cursor.getColumnIndexOrThrow("hourlieReviewCount"));
            _hourlieRating = _cursor.getFloat(_cursor.getColumnIndexOrThrow("hourlieRating"));
            _hourlieQuote = _cursor.getString(_cursor.getColumnIndexOrThrow("hourlieQuote"));
            _hourlieSales = _cursor.getInt(_cursor.getColumnIndexOrThrow("hourlieSales"));
            _hourlieFeatured = _cursor.getInt(_cursor.getColumnIndexOrThrow("hourlieFeatured"));
        } else {
            // The id is cleared too and has no setter, so later update(), remove() or load() calls
            // on this object match no row.
            _clearHourlie();
        }
        _cursor.close();
        _sqLiteDatabase.close();
    }

    @Override
    public void remove() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        remove(_sqLiteDatabase);
        _sqLiteDatabase.close();
    }

    /**
     * Runs the delete on the caller's database, which stays open.
     */
    @Override
    public void remove(SQLiteDatabase _sqLiteDatabase) {
        String _selection = "hourlieId = ?";
        String[] _selectionArgs = {String.valueOf(_hourlieId)};
        _sqLiteDatabase.delete(
                "Hourlie",
                _selection,
                _selectionArgs
        );
    }

    /**
     * Writes every field over the row with this id; a missing row is not inserted.
     */
    @Override
    public void update() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        ContentValues _contentValues = new ContentValues();
        // Every field is written, null ones included, so a field that was never set overwrites its
        // column with NULL. Call load() first and change fields afterwards to keep the other
        // columns.
        _addValues(_contentValues);
        String _selection = "hourlieId = ?";
        String[] _selectionArgs = {String.valueOf(_hourlieId)};
        // The returned row count is ignored, so updating an id that has no row silently changes
        // nothing.
        _sqLiteDatabase.update(
                "Hourlie",
                _contentValues,
                _selection,
                _selectionArgs
        );
        _sqLiteDatabase.close();
    }

    @Override
    public void removeAll() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        // The null where clause deletes every row of the table, whatever this object's id is.
        _sqLiteDatabase.delete("Hourlie", null, null);
        _sqLiteDatabase.close();
    }

    /**
     * The single column list shared by add and update. It must stay in step with the reads in
     * load() and the resets in _clearHourlie(); otherwise a column is saved but never loaded, or
     * keeps a stale value after a miss.
     */
    protected void _addValues(ContentValues _contentValues) {
        _contentValues.put("hourlieId", _hourlieId);
        _contentValues.put("memberId", _memberId);
        _contentValues.put("categoryId", _categoryId);
        _contentValues.put("hourlieTitle", _hourlieTitle);
        _contentValues.put("hourlieDescription", _hourlieDescription);
        _contentValues.put("hourlieCurrency", _hourlieCurrency);
        _contentValues.put("hourliePrice", _hourliePrice);
        _contentValues.put("hourlieRequirements", _hourlieRequirements);
        _contentValues.put("hourlieCreatedAt", _hourlieCreatedAt);
        _contentValues.put("hourlieDeliveryDays", _hourlieDeliveryDays);
        _contentValues.put("hourlieThumbURL", _hourlieThumbURL);
        _contentValues.put("hourlieImageURL", _hourlieImageURL);
        _contentValues.put("hourlieVideoURL", _hourlieVideoURL);
        _contentValues.put("hourlieHasVideo", _hourlieHasVideo);
        _contentValues.put("hourlieInEUR", _hourlieInEUR);
        _contentValues.put("hourlieInGBP", _hourlieInGBP);
        _contentValues.put("hourlieInUSD", _hourlieInUSD);
        _contentValues.put("hourliePublished", _hourliePublished);
        _contentValues.put("hourlieReviewCount", _hourlieReviewCount);
        _contentValues.put("hourlieRating", _hourlieRating);
        _contentValues.put("hourlieQuote", _hourlieQuote);
        _contentValues.put("hourlieSales", _hourlieSales);
        _contentValues.put("hourlieFeatured", _hourlieFeatured);
    }

    /**
     * Only _context survives, so the object can still open the database, but with the id null a
     * further load() finds nothing and clears again.
     */
    protected void _clearHourlie() {
        _hourlieId = null;
        _memberId = null;
        _categoryId = null;
        _hourlieTitle = null;
        _hourlieDescription = null;
        _hourlieCurrency = null;
        _hourliePrice = null;
        _hourlieRequirements = null;
        _hourlieCreatedAt = null;
        _hourlieDeliveryDays = null;
        _hourlieThumbURL = null;
        _hourlieImageURL = null;
        _hourlieVideoURL = null;
        _hourlieHasVideo = null;
        _hourlieInEUR = null;
        _hourlieInGBP = null;
        _hourlieInUSD = null;
        _hourliePublished = null;
        _hourlieReviewCount = null;
        _hourlieRating = null;
        _hourlieQuote = null;
        _hourlieSales = null;
        _hourlieFeatured = null;
    }
}
