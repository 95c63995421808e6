/*
 * Keeps one member's profile in memory and mirrors it to the "User" SQLite table opened through
 * DatabaseHelper. _addValues turns the fields into a row for the two add methods, and load reads a
 * row back by memberId, or resets every field through _clearUser when no row is found. Each method
 * without a database argument opens its own handle and closes it; each overload that takes an
 * SQLiteDatabase uses the caller's handle and leaves it open. Both constructors run _clearUser, so
 * a new object starts with empty strings and zero numbers rather than nulls.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

public class User implements Model{
    /**
     * Needed only to build a DatabaseHelper, so an object must have a Context before any add,
     * load, remove or removeAll call that opens its own database.
     */
    private Context _context;
    private Integer _memberId;
    private String _memberType;
    private String _memberCompanyName;
    private String _memberWebsite;
    private String _memberFirstName;
    private String _memberLastName ;
    private String _memberAbout ;
    private String _memberPhoto;
    private String _memberRegistrationDate;
    private String _memberJobTitle;
    private String _memberCV;
    private String _memberIndustry;
    private String _memberCountryCode;
    private Integer _memberFeedbackScore;
    private String _memberVerified;
    private String _memberCurrency;
    private Float _memberRating;
    private String _memberLevel;
    private String _memberCity;
    /**
     * One stored rate per currency; getPayRate picks among these three, and all three are 0.0f
     * after _clearUser.
     */
    private Float _memberPayRateEUR;
    private Float _memberPayRateGBP;
    private Float _memberPayRateUSD;
    private Integer _memberReviewCount;
    private Integer _memberCERT;
    private String _memberCERTBadge;

    public User(Context context){
        this._context = context;
        // Runs after the context is set; _clearUser does not touch _context, so either order works
        // here, and the id starts as 0.
        this._clearUser();
    }

    public User(Context context,Integer memberId){
        // _clearUser also sets _memberId to 0, so it must run before the id is assigned; swapping
        // the two lines would leave every User built this way with id 0.
        this._clearUser();
        this._context = context;
        this._memberId = memberId;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // GETTERS

    public Boolean isClear() {
        // True only when both names are empty strings, as they are straight after _clearUser or
        // after load finds no row. Both names must be non-null: after setFirstName(null), or after
        // load copies a NULL name column, the equals call throws NullPointerException.
        return (_memberFirstName.equals("") && _memberLastName.equals("") ) ?  true :  false;
    }

    public Integer getId() {
        return _memberId;
    }

    public String getType() {
        return _memberType;
    }

    public String getCompanyName() {
        return _memberCompanyName;
    }

    public String getWebsite() {
        return _memberWebsite;
    }

    public String getFirstName() {
        return _memberFirstName;
    }

    public String getLastName() {
        return _memberLastName;
    }

    public String getAbout() {
        return _memberAbout;
    }

    public String getPhoto() {
        return _memberPhoto;
    }

    public String getRegistrationDate() {
        return _memberRegistrationDate;
    }

    public String getTitle() {
        return _memberJobTitle;
    }

    public String getCV() {
        return _memberCV;
    }

    public String getIndustry() {
        return _memberIndustry;
    }

    public String getCountryCode() {
        return _memberCountryCode;
    }
    public Integer getFeedbackScore(){
        return _memberFeedbackScore;
    }

    public String getVerified(){
        return _memberVerified;
    }

    public String getCurrency(){
        return _memberCurrency;
    }

    public Float getRating(){
        return _memberRating;
    }

    public String getLevel(){
        return _memberLevel;
    }

    public String getCity(){
        return _memberCity;
    }

    /**
     * Matches the code without regard to case, so "usd" returns the USD rate. Any other code, such
     * as "JPY", falls back to the GBP rate. A null argument throws inside the try, and the catch
     * also returns the GBP rate.
     */
    public Float getPayRate(String currency) {
        try{
            if(currency.equalsIgnoreCase("EUR")) {
                return this._memberPayRateEUR;
            }
            else if(currency.equalsIgnoreCase("GBP")) {
                return this._memberPayRateGBP;
            }
            else if(currency.equalsIgnoreCase("USD")) {
                return this._memberPayRateUSD;
            }
            else{
                return this._memberPayRateGBP;
            }
        }
        catch (Exception e){
            return this._memberPayRateGBP;
        }

    }

    public Float getPayRateEUR(){
        return _memberPayRateEUR;
    }

    public Float getPayRateGBP(){
        return _memberPayRateGBP;
    }

    public Float getPayRateUSD(){
        return _memberPayRateUSD;
    }


    public Integer getReviewCount(){
        return _memberReviewCount;
    }

    public Integer getCERT(){
        return _memberCERT;
    }

    public String getCERTBadge(){
        return _memberCERTBadge;
    }

    ////////////////////////////////////////////
    // SETTERS

    public void setId(Integer memberId) {
        this._memberId = memberId;
    }

    public void setMemberType(String memberType) {
        this._memberType = memberType;
    }

    public void setCompanyName(String companyName) {
        this._memberCompanyName = companyName;
    }

    public void setWebsite(String website) {
        this._memberWebsite = website;
    }

    public void setFirstName(String firstname){
        this._memberFirstName = firstname;
    }

    public void setLastName(String lastname){
        this._memberLastName = lastname;
    }

    public void setAbout(String about){
        this._memberAbout =  about;
    }

    public void setPhoto(String photo){
        this._memberPhoto = photo;
    }

    public void setRegistrationDate(String date){
        this._memberRegistrationDate = date;
    }

    public void setTitle(String title) {
        this._memberJobTitle = title;
    }

    public void setCV(String cv) {
        this._memberCV = cv;
    }

    public void setIndustry(String industry) {
        this._memberIndustry = industry;
    }

    public void setCountryCode(String code) {
        this._memberCountryCode = code;
    }

    public void setFeedbackScore(Integer score){
        this._memberFeedbackScore = score;
    }

    public void setVerified(String verified){
        this._memberVerified = verified;
    }

    public void setCurrency(String currency){
        this._memberCurrency = currency;
    }

    public void setRating(Float rating){
        this._memberRating = rating;
    }

    public void setLevel(String level){
        this._memberLevel = level;
    }

    public void setCity(String city){
        this._memberCity = city;
    }


    public void setPayRateEUR(Float rate){
        this._memberPayRateEUR = rate;
    }

    public void setPayRateGBP(Float rate){
        this._memberPayRateGBP = rate;
    }

    public void setPayRateUSD(Float rate){
        this._memberPayRateUSD = rate;
    }

    public void setReviewCount(Integer count){
        this._memberReviewCount = count;
    }

    public void setCERT(Integer cert){
        this._memberCERT = cert;
    }

    public void setCERTBadge(String badge){
        this._memberCERTBadge = badge;
    }

    /////////////////////////////////////////////////////
    // DATABASE OPERATIONS

    @Override
    public void add() {

        // A fresh helper and writable handle per call; the handle is closed once the single insert
        // is done.
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        SQLiteDatabase db = db_helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        // Column names and values come only from _addValues, so this insert and
        // add(SQLiteDatabase) always write the same columns.
        this._addValues(values);

        db.insert("User", null, values);

        db.close();
    }

    @Override
    public void add(SQLiteDatabase db) {
        // Uses the caller's open handle and does not close it, so several rows can be written
        // through one connection; the caller owns closing it.
        ContentValues values = new ContentValues();

        this._addValues(values);

        db.insert("User", null, values);
    }

    @Override
    public void load() {
        SQLiteDatabase db;
        // If the database cannot be opened, the object is reset and load returns quietly; the
        // reset also sets _memberId to 0, so the requested id is lost.
        try{
            DatabaseHelper db_helper = new DatabaseHelper(_context);
            db = db_helper.getReadableDatabase();
        }
        catch (Exception e){
            this._clearUser();
            return;
        }

        // These names must match the keys written in _addValues; a column missing from the table
        // makes getColumnIndexOrThrow below throw.
        String[] projection = {
                "memberId",
                "memberType",
                "memberCompanyName",
                "memberWebsite",
                "memberFirstName",
                "memberLastName" ,
                "memberAbout" ,
                "memberPhoto",
                "memberRegistrationDate",
                "memberJobTitle",
                "memberCV",
                "memberIndustry",
                "memberCountryCode",
                "memberFeedbackScore",
                "memberVerified",
                "memberCurrency",
                "memberRating",
                "memberLevel",
                "memberCity",
                "memberPayRateEUR",
                "memberPayRateGBP",
                "memberPayRateUSD",
                "memberReviewCount",
                "memberCERT",
                "memberCERTBadge"
        };
        String selection = "memberId = ?";

        // The id is bound as text, so 42 becomes "42"; a null id set through setId(null) is bound
        // as the string "null".
        String[] selectionArgs = { String.valueOf(_memberId) };

        // Every matched row has the same memberId, so this ordering does not decide which row is
        // read when several match; only the first row is read.
        String sortOrder = "memberId DESC";

        Cursor cursor = db.query("User", projection, selection, selectionArgs, null, null, sortOrder);

        // On an empty result this move fails without throwing, and the getCount check below sends
        // control to the reset branch.
        cursor.moveToFirst();

        // The cursor from query is not null here, since moveToFirst was already called on it, so
        // getCount decides between the two branches.
        if(cursor != null && cursor.getCount() != 0){
            // Copies every column into the matching field, including memberId, so the object takes
            // the id stored in the row.
            this._memberId = cursor.getInt(cursor.getColumnIndexOrThrow("memberId"));
            this._memberType =  cursor.getString(cursor.getColumnIndexOrThrow("memberType"));
            this._memberCompanyName =  cursor.getString(cursor.getColumnIndexOrThrow("memberCompanyName"));
            this._memberWebsite =  cursor.getString(cursor.getColumnIndexOrThrow("memberWebsite"));
            this._memberFirstName = cursor.getString(cursor.getColumnIndexOrThrow("memberFirstName"));
            this._memberLastName  = cursor.getString(cursor.getColumnIndexOrThrow("memberLastName"));
            this._memberAbout  =  cursor.getString(cursor.getColumnIndexOrThrow("memberAbout"));
            this._memberPhoto =   cursor.getString(cursor.getColumnIndexOrThrow("memberPhoto"));
            this._memberRegistrationDate  =  cursor.getString(cursor.getColumnIndexOrThrow("memberRegistrationDate"));
            this._memberJobTitle  =   cursor.getString(cursor.getColumnIndexOrThrow("memberJobTitle"));
            this._memberCV =    cursor.getString(cursor.getColumnIndexOrThrow("memberCV"));
            this._memberIndustry =    cursor.getString(cursor.getColumnIndexOrThrow("memberIndustry"));
            this._memberCountryCode =   cursor.getString(cursor.getColumnIndexOrThrow("memberCountryCode"));
            this._memberFeedbackScore = cursor.getInt(cursor.getColumnIndexOrThrow("memberFeedbackScore"));
            this._memberVerified = cursor.getString(cursor.getColumnIndexOrThrow("memberVerified"));
            this._memberCurrency = cursor.getString(cursor.getColumnIndexOrThrow("memberCurrency"));
            this._memberRating = cursor.getFloat(cursor.getColumnIndexOrThrow("memberRating"));
            this._memberLevel = cursor.getString(cursor.getColumnIndexOrThrow("memberLevel"));
            this._memberCity = cursor.getString(cursor.getColumnIndexOrThrow("memberCity"));
            this._memberPayRateEUR = cursor.getFloat( cursor.getColumnIndexOrThrow( "memberPayRateEUR") );

            this._memberPayRateGBP = cursor.getFloat( cursor.getColumnIndexOrThrow( "memberPayRateGBP") );

            this._memberPayRateUSD = cursor.getFloat( cursor.getColumnIndexOrThrow( "memberPayRateUSD") );

            this._memberReviewCount = cursor.getInt( cursor.getColumnIndexOrThrow( "memberReviewCount") );

            this._memberCERT = cursor.getInt( cursor.getColumnIndexOrThrow( "memberCERT") );

            this._memberCERTBadge = cursor.getString( cursor.getColumnIndexOrThrow( "memberCERTBadge") );

            // Both branches close the cursor and then the database, so neither is left open after
            // load returns normally.
            cursor.close();
            db.close();
        }
        else{
            // No row for this id: all fields go back to their defaults, including _memberId, so a
            // later load without setId looks up id 0.
            this._clearUser();
            cursor.close();
            db.close();
        }
    }

    @Override
    public void remove() {

        // Deletes every row whose memberId equals the current id; the fields in memory are left as
        // they are, so add can write them back.
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        SQLiteDatabase db = db_helper.getWritableDatabase();

        String selection = "memberId = ?";

        String[] selectionArgs = { String.valueOf(_memberId) };

        db.delete("User", selection, selectionArgs);

        db.close();
    }

    @Override
    public void remove(SQLiteDatabase db) {
        // Same delete as remove(), but through the caller's handle, which stays open.
        String selection = "memberId = ?";

        String[] selectionArgs = { String.valueOf(_memberId) };

        db.delete("User", selection, selectionArgs);
    }

    @Override
    public void update() {

    }

    @Override
    public void removeAll() {

        // Deletes every row of the User table, whatever this object's id.
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        SQLiteDatabase db = db_helper.getWritableDatabase();

        db.delete("User", null, null);

        db.close();
    }



    //////////////////////////////////////////////////
    // PROTECTED METHODS

    protected void _addValues(ContentValues values) {
        // The id is written explicitly, so the inserted row keeps the id held in memory rather
        // than relying on the table to assign one.
        values.put("memberId", this._memberId);
        values.put("memberType", this._memberType);
        values.put("memberCompanyName", this._memberCompanyName);
        values.put("memberWebsite", this._memberWebsite);
        values.put("memberFirstName", this._memberFirstName);
        values.put("memberLastName", this._memberLastName);
        values.put("memberAbout", this._memberAbout);
        values.put("memberPhoto", this._memberPhoto);
        values.put("memberRegistrationDate", this._memberRegistrationDate);
        values.put("memberJobTitle", this._memberJobTitle);
        values.put("memberCV", this._memberCV);
        values.put("memberIndustry", this._memberIndustry);
        values.put("memberCountryCode", this._memberCountryCode);
        values.put("memberFeedbackScore", this._memberFeedbackScore);
        values.put( "memberVerified", this._memberVerified);
        values.put( "memberCurrency", this._memberCurrency);
        values.put( "memberRating", this._memberRating);
        values.put( "memberLevel", this._memberLevel);
        values.put( "memberCity", this._memberCity);
        values.put( "memberPayRateEUR", this._memberPayRateEUR );
        values.put( "memberPayRateGBP", this._memberPayRateGBP );
        values.put( "memberPayRateUSD", this._memberPayRateUSD );
        values.put( "memberReviewCount", this._memberReviewCount);
        values.put( "memberCERT", this._memberCERT );
        values.put( "memberCERTBadge", this._memberCERTBadge );
    }

    protected void _clearUser(){
        // Every field gets a non-null default, "" for text and 0 or 0.0f for numbers, so getters
        // return no null straight after a reset and isClear returns true.
        this._memberId = 0;
        this._memberType = "";
        this._memberCompanyName = "";
        this._memberWebsite = "";
        this._memberFirstName = "";
        this._memberLastName  = "";
        this._memberAbout  =  "";
        this._memberPhoto = "";
        this._memberRegistrationDate = "";
        this._memberJobTitle  =  "";
        this._memberCV = "";
        this._memberIndustry = "";
        this._memberCountryCode = "";
        this._memberFeedbackScore = 0;
        this._memberVerified = "";
        this._memberCurrency = "";
        this._memberRating = 0.0f;
        this._memberLevel = "";
        this._memberCity = "";
        this._memberPayRateEUR = 0.0f;
        this._memberPayRateGBP = 0.0f;
        this._memberPayRateUSD = 0.0f;
        this._memberReviewCount = 0;
        this._memberCERT = 0;
        this._memberCERTBadge = "";
    }


}
