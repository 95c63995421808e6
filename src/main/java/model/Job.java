/*
 * Mirrors one row of the Job table in SQLite as a mutable object with nullable fields, and
 * implements the Model operations that insert, read and delete that row. A caller either fills the
 * fields through the setters and calls add, or sets only the id and calls load. load copies every
 * column of the row whose jobId matches the current id, or nulls all fields when no row matches,
 * which isClear then reports. The column list appears three times, in _addValues, the load
 * projection and _clearJob, so a new column must be added to all three.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import database.DatabaseHelper;

public class Job implements Model {

    /**
     * Passed to every DatabaseHelper this object creates in the methods that open their own
     * connection.
     */
    private Context _context;

    /**
     * Every field is boxed so that null can mean not set or not loaded; _clearJob sets each one
     * back to null, and _addValues hands nulls to ContentValues as NULL column values.
     */
    private Integer _jobId;
    private Integer _userId;
    private Integer _categoryId;
    /**
     * _jobIsUrgent, _jobActive, _jobPublished and _jobHasAttachments are held as Integer, and load
     * reads them back with getInt.
     */
    private Integer _jobIsUrgent;
    private String _jobTitle;
    private String _jobCurrency;
    private Float _jobPrice;
    private String _jobUnit;
    private String _jobLocation;
    private String _jobEndsAt;
    private String _jobCreatedAt;
    private String _jobUpdatedAt;
    /**
     * Per-currency prices read by getPriceForCurrency; that method never looks at _jobPrice or
     * _jobCurrency.
     */
    private Float _jobInEUR;
    private Float _jobInGBP;
    private Float _jobInUSD;
    private String _jobUrl;
    private Integer _jobProposalsReceived;
    private String _jobDescription;
    private Integer _jobActive;
    private Integer _jobPublished;
    private Integer _jobHasAttachments;
    private String _jobStatus;
    private Integer _jobStatusId;

    public Job(Context context) {
        _context = context;
    }

    /**
     * Sets only the key that load and remove look up; every other field stays null until load
     * finds a row.
     */
    public Job(Context context, Integer jobId) {
        _context = context;
        _jobId = jobId;
    }

    /**
     * True only when jobId, userId and categoryId are all null. That is the state after the
     * one-argument constructor or after a load that found no row. Other fields are not checked, so
     * a job with only a title set still counts as clear.
     */
    public Boolean isClear() {
        return _jobId == null && _userId == null && _categoryId == null ? true : false;
    }

    public Integer getJobId() {
        return _jobId;
    }

    public Integer getUserId() {
        return _userId;
    }

    public Integer getCategoryId() {
        return _categoryId;
    }

    public Integer getjobIsUrgent() {
        return _jobIsUrgent;
    }

    public String getJobTitle() {
        return _jobTitle;
    }

    public String getJobCurrency() {
        return _jobCurrency;
    }

    public Float getJobPrice() {
        return _jobPrice;
    }

    public String getJobUnit() {
        return _jobUnit;
    }

    public String getJobLocation() {
        return _jobLocation;
    }

    public String getJobEndsAt() {
        return _jobEndsAt;
    }

    public String getJobCreatedAt() {
        return _jobCreatedAt;
    }

    public String getJobUpdatedAt() {
        return _jobUpdatedAt;
    }

    public Float getJobInEUR() {
        return _jobInEUR;
    }

    public Float getJobInGBP() {
        return _jobInGBP;
    }

    public Float getJobInUSD() {
        return _jobInUSD;
    }

    public String getJobUrl() {
        return _jobUrl;
    }

    public Integer getJobProposalsReceived() {
        return _jobProposalsReceived;
    }

    public String getJobDescription() {
        return _jobDescription;
    }

    public Integer getJobActive() {
        return _jobActive;
    }

    public Integer getJobPublished() {
        return _jobPublished;
    }

    public Integer getJobHasAttachments() {
        return _jobHasAttachments;
    }

    public String getJobStatus() {
        return _jobStatus;
    }

    public Integer getJobStatusId() {
        return _jobStatusId;
    }

    /**
     * Picks the price field for a three-letter code. "GBP" gives _jobInGBP and "USD" gives
     * _jobInUSD, while "EUR" or any other code, such as "CHF", falls back to _jobInEUR. The match
     * is case sensitive, so "usd" also yields the EUR value. A null code throws
     * NullPointerException from equals.
     */
    public Float getPriceForCurrency(String _currency) {
        Float _price;
        if (_currency.equals("EUR")) {
            _price = _jobInEUR;
        } else if (_currency.equals("GBP")) {
            _price = _jobInGBP;
        } else if (_currency.equals("USD")) {
            _price = _jobInUSD;
        } else {
            _price = _jobInEUR;
        }
        return _price;
    }

    public void setJobId(Integer jobId) {
        _jobId = jobId;
    }

    public void setUserId(Integer userId) {
        _userId = userId;
    }

    public void setCategoryId(Integer categoryId) {
        _categoryId = categoryId;
    }

    public void setJobIsUrgent(Integer jobIsUrgent) {
        _jobIsUrgent = jobIsUrgent;
    }

    public void setJobTitle(String jobTitle) {
        _jobTitle = jobTitle;
    }

    public void setJobCurrency(String jobCurrency) {
        _jobCurrency = jobCurrency;
    }

    public void setJobUnit(String jobUnit) {
        _jobUnit = jobUnit;
    }

    public void setJobPrice(Float jobPrice) {
        _jobPrice = jobPrice;
    }

    public void setJobLocation(String jobLocation) {
        _jobLocation = jobLocation;
    }

    public void setJobEndsAt(String jobEndsAt) {
        _jobEndsAt = jobEndsAt;
    }

    public void setJobCreatedAt(String jobCreatedAt) {
        _jobCreatedAt = jobCreatedAt;
    }

    public void setJobUpdatedAt(String jobUpdatedAt) {
        _jobUpdatedAt = jobUpdatedAt;
    }

    public void setJobInEUR(Float jobInEUR) {
        _jobInEUR = jobInEUR;
    }

    public void setJobInGBP(Float jobInGBP) {
        _jobInGBP = jobInGBP;
    }

    public void setJobInUSD(Float jobInUSD) {
        _jobInUSD = jobInUSD;
    }

    public void setJobUrl(String jobUrl) {
        _jobUrl = jobUrl;
    }

    public void setJobProposalsReceived(Integer jobProposalsReceived) {
        _jobProposalsReceived = jobProposalsReceived;
    }

    public void setJobDescription(String jobDescription) {
        _jobDescription = jobDescription;
    }

    public void setJobActive(Integer jobActive) {
        _jobActive = jobActive;
    }

    public void setJobPublished(Integer jobPublished) {
        _jobPublished = jobPublished;
    }

    public void setJobHasAttachments(Integer jobHasAttachments) {
        _jobHasAttachments = jobHasAttachments;
    }

    public void setJobStatus(String jobStatus) {
        _jobStatus = jobStatus;
    }

    public void setJobStatusId(Integer jobStatusId) {
        _jobStatusId = jobStatusId;
    }

    /**
     * Opens a writable connection, inserts the current fields as one new Job row and closes the
     * connection. The insert result is not checked here, unlike in add(SQLiteDatabase).
     */
    @Override
    public void add() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        ContentValues _contentValues = new ContentValues();
        // _addValues copies every field, the jobId included, so the new row's key is whatever the
        // caller set.
        _addValues(_contentValues);
        _sqLiteDatabase.insert(
                "Job",
                null,
                _contentValues
        );
        _sqLiteDatabase.close();
    }

    /**
     * Inserts on a connection that the caller opened and still owns, and leaves it open, so
     * several jobs can be written through one connection before the caller closes it.
     * SQLiteDatabase.insert returns -1 on failure, and that is only logged under the tag add().
     */
    @Override
    public void add(SQLiteDatabase _sqLiteDatabase) {
        ContentValues _contentValues = new ContentValues();
        _addValues(_contentValues);
        long _result = _sqLiteDatabase.insert(
                "Job",
                null,
                _contentValues
        );
        if (_result == -1) {
            Log.d("add()", "Job add() error");
        }
    }

    /**
     * Looks up the row whose jobId equals the current _jobId and copies its 23 columns into the
     * fields. If no row matches, every field is set to null, the id included, so a caller can test
     * for success with isClear. For example, new Job(ctx, 42).load() with no row 42 leaves
     * getJobId() returning null.
     */
    @Override
    public void load() {

        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getReadableDatabase();

        String[] _projection = {
                "jobId",
                "userId",
                "categoryId",
                "jobIsUrgent",
                "jobTitle",
                "jobCurrency",
                "jobPrice",
                "jobUnit",
                "jobLocation",
                "jobEndsAt",
                "jobCreatedAt",
                "jobUpdatedAt",
                "jobInEUR",
                "jobInGBP",
                "jobInUSD",
                "jobUrl",
                "jobProposalsReceived",
                "jobDescription",
                "jobActive",
                "jobPublished",
                "jobHasAttachments",
                "jobStatus",
                "jobStatusId"
        };

        String _selection = "jobId = ?";
        // The Integer id becomes the bound argument text, so 42 becomes "42". Binding it through ?
        // keeps the value out of the SQL string.
        String[] _selectionArgs = {String.valueOf(_jobId)};
        String _sortOrder = "jobId DESC";
        Cursor _cursor = _sqLiteDatabase.query(
                "Job",
                _projection,
                _selection,
                _selectionArgs,
                null,
                null,
                _sortOrder
        );
        _cursor.moveToFirst();
        // A count of 0 is the not-found case handled by the else branch. Both branches close the
        // cursor and the connection before returning.
        if (_cursor != null && _cursor.getCount() != 0) {
            // Column indexes are looked up by name, so the order of _projection does not matter.
            // getColumnIndexOrThrow throws IllegalArgumentException for a name that is missing
            // from the projection.
            _jobId = _cursor.getInt(_cursor.getColumnIndexOrThrow("jobId"));
            _userId = _cursor.getInt(_cursor.getColumnIndexOrThrow("userId"));
            _categoryId = _cursor.getInt(_cursor.getColumnIndexOrThrow("categoryId"));
            _jobIsUrgent = _cursor.getInt(_cursor.getColumnIndexOrThrow("jobIsUrgent"));
            _jobTitle = _cursor.getString(_cursor.getColumnIndexOrThrow("jobTitle"));
            _jobCurrency = _cursor.getString(_cursor.getColumnIndexOrThrow("jobCurrency"));
            _jobPrice = _cursor.getFloat(_cursor.getColumnIndexOrThrow("jobPrice"));
            _jobUnit = _cursor.getString(_cursor.getColumnIndexOrThrow("jobUnit"));
            _jobLocation = _cursor.getString(_cursor.getColumnIndexOrThrow("jobLocation"));
            _jobEndsAt = _cursor.getString(_cursor.getColumnIndexOrThrow("jobEndsAt"));
            _jobCreatedAt = _cursor.getString(_cursor.getColumnIndexOrThrow("jobCreatedAt"));
            _jobUpdatedAt = _cursor.getString(_cursor.getColumnIndexOrThrow("jobUpdatedAt"));
            _jobInEUR = _cursor.getFloat(_cursor.getColumnIndexOrThrow("jobInEUR"));
            _jobInGBP = _cursor.getFloat(_cursor.getColumnIndexOrThrow("jobInGBP"));
            _jobInUSD = _cursor.getFloat(_cursor.getColumnIndexOrThrow("jobInUSD"));
            _jobUrl = _cursor.getString(_cursor.getColumnIndexOrThrow("jobUrl"));
            _jobProposalsReceived = _cursor.getInt(_cursor.getColumnIndexOrThrow("jobProposalsReceived"));
            _jobDescription = _cursor.getString(_cursor.getColumnIndexOrThrow("jobDescription"));
            _jobActive = _cursor.getInt(_cursor.getColumnIndexOrThrow("jobActive"));
            _jobPublished = _cursor.getInt(_cursor.getColumnIndexOrThrow("jobPublished"));
            _jobHasAttachments = _cursor.getInt(_cursor.getColumnIndexOrThrow("jobHasAttachments"));
            _jobStatus = _cursor.getString(_cursor.getColumnIndexOrThrow("jobStatus"));
            _jobStatusId = _cursor.getInt(_cursor.getColumnIndexOrThrow("jobStatusId"));
            _cursor.close();
            _sqLiteDatabase.close();
        } else {
            _clearJob();
            if (_cursor != null) {
                _cursor.close();
            }
            _sqLiteDatabase.close();
        }

    }

    /**
     * Deletes the rows whose jobId matches the current _jobId on a connection opened and closed
     * here. The fields of this object are left unchanged.
     */
    @Override
    public void remove() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        String _selection = "jobId = ?";
        String[] _selectionArgs = {String.valueOf(_jobId)};
        _sqLiteDatabase.delete(
                "Job",
                _selection,
                _selectionArgs
        );
        _sqLiteDatabase.close();
    }

    /**
     * The same delete on a caller-owned connection, which is not closed here.
     */
    @Override
    public void remove(SQLiteDatabase _sqLiteDatabase) {
        String _selection = "jobId = ?";
        String[] _selectionArgs = {String.valueOf(_jobId)};
        _sqLiteDatabase.delete(
                "Job",
                _selection,
                _selectionArgs
        );
    }

    @Override
    public void update() {

    }

    /**
     * Empties the whole Job table, whatever this object's fields hold.
     */
    @Override
    public void removeAll() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        _sqLiteDatabase.delete("Job", null, null);
        _sqLiteDatabase.close();
    }

    /**
     * Maps each field to the column of the same name without the underscore. Both add overloads
     * use it, so they write identical columns. Keep it in step with the load projection and
     * _clearJob.
     */
    protected void _addValues(ContentValues _contentValues) {
        _contentValues.put("jobId", _jobId);
        _contentValues.put("userId", _userId);
        _contentValues.put("categoryId", _categoryId);
        _contentValues.put("jobIsUrgent", _jobIsUrgent);
        _contentValues.put("jobTitle", _jobTitle);
        _contentValues.put("jobCurrency", _jobCurrency);
        _contentValues.put("jobPrice", _jobPrice);
        _contentValues.put("jobUnit", _jobUnit);
        _contentValues.put("jobLocation", _jobLocation);
        _contentValues.put("jobEndsAt", _jobEndsAt);
        _contentValues.put("jobCreatedAt", _jobCreatedAt);
        _contentValues.put("jobUpdatedAt", _jobUpdatedAt);
        _contentValues.put("jobInEUR", _jobInEUR);
        _contentValues.put("jobInGBP", _jobInGBP);
        _contentValues.put("jobInUSD", _jobInUSD);
        _contentValues.put("jobUrl", _jobUrl);
        _contentValues.put("jobProposalsReceived", _jobProposalsReceived);
        _contentValues.put("jobDescription", _jobDescription);
        _contentValues.put("jobActive", _jobActive);
        _contentValues.put("jobPublished", _jobPublished);
        _contentValues.put("jobHasAttachments", _jobHasAttachments);
        _contentValues.put("jobStatus", _jobStatus);
        _contentValues.put("jobStatusId", _jobStatusId);
    }

    /**
     * Nulls every field, _jobId included, so that after a failed load isClear returns true.
     */
    protected void _clearJob() {
        _jobId = null;
        _userId = null;
        _categoryId = null;
        _jobIsUrgent = null;
        _jobTitle = null;
        _jobCurrency = null;
        _jobPrice = null;
        _jobUnit = null;
        _jobLocation = null;
        _jobEndsAt = null;
        _jobCreatedAt = null;
        _jobUpdatedAt = null;
        _jobInEUR = null;
        _jobInGBP = null;
        _jobInUSD = null;
        _jobUrl = null;
        _jobProposalsReceived = null;
        _jobDescription = null;
        _jobActive = null;
        _jobPublished = null;
        _jobHasAttachments = null;
        _jobStatus = null;
        _jobStatusId = null;
    }
}
