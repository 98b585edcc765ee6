package com.obvozo.aneiv.ng.lite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The lint check is silenced because getCategories keys a HashMap by Integer on purpose.
 */
@SuppressLint("UseSparseArrays")
public class MedicationDatabase  extends SQLiteOpenHelper {

    private Context context;
    private GlobalVars globals;

    /**
     * If the schema/structure of the database is changed the version number must be incremented so the tables will get recreated on the user's device
     * Or the upgrade procedure below the database creation will need to be modified
     */
    private static final int DATABASE_VERSION    = 4; //DB version *not* App version
    /**
     * Changing this file name makes the helper open a new, empty database instead of the existing
     * one.
     */
    private static final String DATABASE_NAME    = "aneivMeds.db"; //name for the database

    //table names
    public static final String TABLE_MEDICATIONS = "medications";
    public static final String TABLE_CATEGORIES = "categories";
    public static final String TABLE_LISTS = "lists";

    /**
     * the general table field names
     */
    //medication columns
    public static final String COLUMN_MEDID = "medId";
    public static final String COLUMN_CATID = "catId"; //int
    public static final String COLUMN_LISTID = "listId"; //int
    public static final String COLUMN_MEDNAME = "medName"; //String
    public static final String COLUMN_MEDCONC = "medConc"; //real
    public static final String COLUMN_MEDCONCTYPE = "medConctype"; //int
    public static final String COLUMN_MINARRAY = "minArray"; //string ('#' separated)
    public static final String COLUMN_MAXARRAY = "maxArray"; //string ('#' separated)
    public static final String COLUMN_STEPARRAY = "stepArray"; //string ('#' separated)
    public static final String COLUMN_MAXTOTALARRAY = "maxTotalArray"; //string ('#' separated)
    public static final String COLUMN_MAXTOTALARRAY_UNIT = "maxTotalArrayUnit"; //string ('#' separated)
    public static final String COLUMN_MEDTYPE = "medType"; //int
    public static final String COLUMN_MEDROUTE = "medRoute"; //int
    public static final String COLUMN_MEDDISPLAY = "medDisplay"; //int
    public static final String COLUMN_MEDREFERENCES = "medReferences"; //String
    public static final String COLUMN_MEDDESCRIPTIONS = "medDescriptions"; //String
    public static final String COLUMN_MEDCREATED = "medCreated"; //String
    public static final String COLUMN_MEDUPDATED = "medUpdated"; //String
    public static final String COLUMN_MEDEMERGENCYCATEGORY = "drugEmergencyCategory"; //int
    public static final String COLUMN_MEDVERSION = "drugVersionNumber";  //int
    public static final String COLUMN_MEDUPDATED_AVAILABLE = "drugUpdateAvailable";  //int
    public static final String COLUMN_MEDUPDATED_VALUE = "drugUpdated";  //int
    public static final String COLUMN_MEDINTDOSES = "aneivBolusDrugDoses"; //String
    public static final String COLUMN_MEDORIGINALNAME = "drugOriginalMedName"; //String

    public static final String COLUMN_MED_ORIGINAL_CONC = "drugOriginalConc"; //real
    public static final String COLUMN_MED_ORIGINAL_CONC_TYPE = "drugOriginalConcType"; //int
    public static final String COLUMN_MED_ORIGINAL_MIN = "OriginalMin"; //string ('#' separated)
    public static final String COLUMN_MED_ORIGINAL_MAX = "OriginalMax"; //string ('#' separated)
    public static final String COLUMN_MED_ORIGINAL_STEP = "OriginalStep"; //string ('#' separated)
    public static final String COLUMN_MED_ORIGINAL_TYPE = "drugOriginalType"; //int
    public static final String COLUMN_MED_ORIGINAL_DISPLAY = "drugOriginalDisplay"; //int
    public static final String COLUMN_MED_ORIGINAL_MAXDOSE = "drugOriginalMaxDose"; //String
    public static final String COLUMN_MED_ORIGINAL_MAXDOSEUNIT = "drugOriginalMaxDoseUnit"; //String
    public static final String COLUMN_MED_ORIGINAL_REFERENCES = "original_references"; //String

    public static final String COLUMN_MED_WEIGHT_ADULT = "weightToUseAdult"; //INT
    public static final String COLUMN_MED_WEIGHT_CHILD = "weightToUseChildren"; //INT
    public static final String COLUMN_MED_WEIGHT_INFANT = "weightToUseInfant"; //INT
    public static final String COLUMN_MED_WEIGHT_PREMATURE = "weightToUsePremature"; //INT
    public static final String COLUMN_MED_USER_COMMENT = "userComment"; //string
    public static final String COLUMN_MED_ISFAVORITE = "drugIsFavorite";  //boolean
    public static final String COLUMN_MED_ISINFUSION = "drugIsInfusion";  //boolean
    public static final String COLUMN_MED_INFUSIONRATE = "drugInfRate";  //real
    public static final String COLUMN_MED_SHOWBOLUSDOSES = "drugShowBolusDoses";  //boolean
    public static final String COLUMN_MED_SHOWINLIST = "drugShowInList";  //int
    public static final String COLUMN_MED_BOLUSDOSES = "drugBolusDoses";  //string

    //category columns
    public static final String COLUMN_CATEGORY_NAME = "catName";
    public static final String COLUMN_CATEGORY_ORIGINAL_NAME = "original_name";
    public static final String COLUMN_CATEGORY_USER_DESCRIPTION = "catUserDescription";
    public static final String COLUMN_CATEGORY_DESCRIPTION = "catDescription";
    public static final String COLUMN_CATEGORY_ORIGINAL_DESCRIPTION = "original_description";

    //list columns
    public static final String COLUMN_LIST_NAME = "listName";
    public static final String COLUMN_LIST_STRING = "listString";
    public static final String COLUMN_LIST_CREATED = "listCreated";
    public static final String COLUMN_LIST_CREATED_BY = "listCreatedBy";
    public static final String COLUMN_LIST_CREATED_BY_CONTACT = "listCreatedByContact";
    public static final String COLUMN_LIST_DESCRIPTION = "listDescription";
    public static final String COLUMN_LIST_DB_VERSION = "listDBVersion";

    //constructor
    public MedicationDatabase(Context context){
        // DATABASE_VERSION is stored in the database file. A higher value runs onUpgrade with the
        // stored version, while fresh installs run only onCreate. onCreate must therefore always
        // hold the full current schema.
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
        this.context = context;
        // The application object must be a GlobalVars; any other Application class makes this cast
        // throw ClassCastException.
        this.globals = (GlobalVars) context.getApplicationContext();
    }

    // identity and original values come from drug, the user-adjustable values from userValuesDrug
    private ContentValues medicationValues(Medication drug, int listId, Medication userValuesDrug) {
        // Name, identity, original and version fields come from drug, while the user-adjustable
        // values come from userValuesDrug. Passing the same object twice stores it unchanged.
        // Columns not put here, such as drugLastUpdated, fall back to their table defaults on
        // every replace, because a replace deletes the old row and inserts a new one.
        ContentValues values = new ContentValues();
        values.put(COLUMN_CATID, drug.getCatId());
        values.put(COLUMN_MEDID, drug.getMedId());
        values.put(COLUMN_LISTID, listId);
        values.put(COLUMN_MEDNAME,drug.getMedName());
        values.put(COLUMN_MEDROUTE,drug.getRoute());
        values.put(COLUMN_MEDDESCRIPTIONS,drug.getDescriptionsJoined());
        values.put(COLUMN_MEDREFERENCES,drug.getReferencesJoined());
        values.put(COLUMN_MEDCREATED, drug.getCreated());
        values.put(COLUMN_MEDUPDATED,drug.getUpdated());
        values.put(COLUMN_MEDORIGINALNAME,drug.getOriginalName());
        values.put(COLUMN_MED_ORIGINAL_CONC, drug.getOriginalConc());
        values.put(COLUMN_MED_ORIGINAL_CONC_TYPE, drug.getOriginalConcType());
        values.put(COLUMN_MED_ORIGINAL_MIN,drug.getOriginalMin());
        values.put(COLUMN_MED_ORIGINAL_MAX,drug.getOriginalMax());
        values.put(COLUMN_MED_ORIGINAL_STEP,drug.getOriginalStep());
        values.put(COLUMN_MED_ORIGINAL_TYPE,drug.getOriginalType());
        values.put(COLUMN_MED_ORIGINAL_DISPLAY,drug.getOriginalDisplay());
        values.put(COLUMN_MED_ORIGINAL_MAXDOSE,drug.getOriginalMaxDose());
        values.put(COLUMN_MED_ORIGINAL_MAXDOSEUNIT,drug.getOriginalMaxDoseUnit());
        values.put(COLUMN_MED_ORIGINAL_REFERENCES,drug.getReferenceString());
        values.put(COLUMN_MEDINTDOSES,drug.getBolusDrugDoses());
        values.put(COLUMN_MEDVERSION,drug.getVersionNumber());
        values.put(COLUMN_MEDEMERGENCYCATEGORY,drug.getEmergencyCategory());
        values.put(COLUMN_MEDUPDATED_VALUE,drug.getDrugUpdated());
        // The flag is derived rather than copied. A positive drugUpdated key stores 1, while 0 or
        // any negative value stores 0.
        if(drug.getDrugUpdated() > 0) {
            //set that the drug has an update available
            values.put(COLUMN_MEDUPDATED_AVAILABLE, 1);
        }
        else {
            values.put(COLUMN_MEDUPDATED_AVAILABLE, 0);
        }
        values.put(COLUMN_MEDCONC,userValuesDrug.getMedConc());
        values.put(COLUMN_MEDCONCTYPE,userValuesDrug.getMedConcType());
        values.put(COLUMN_MINARRAY,userValuesDrug.getMinArray());
        values.put(COLUMN_MAXARRAY,userValuesDrug.getMaxArray());
        values.put(COLUMN_STEPARRAY,userValuesDrug.getStepArray());
        values.put(COLUMN_MEDTYPE,userValuesDrug.getMedType());
        values.put(COLUMN_MEDDISPLAY,userValuesDrug.getDisplay());
        values.put(COLUMN_MAXTOTALARRAY,userValuesDrug.getMaxTotalArray());
        values.put(COLUMN_MAXTOTALARRAY_UNIT,userValuesDrug.getMaxTotalArrayUnit());
        // Weight-type slots 0 to 3 map to adult, child, infant and premature. This is the same
        // order as the '#' separated dose arrays.
        values.put(COLUMN_MED_WEIGHT_ADULT, userValuesDrug.getWeightType(0));
        values.put(COLUMN_MED_WEIGHT_CHILD, userValuesDrug.getWeightType(1));
        values.put(COLUMN_MED_WEIGHT_INFANT, userValuesDrug.getWeightType(2));
        values.put(COLUMN_MED_WEIGHT_PREMATURE, userValuesDrug.getWeightType(3));
        values.put(COLUMN_MED_USER_COMMENT, userValuesDrug.getComment());
        values.put(COLUMN_MED_ISFAVORITE, userValuesDrug.isFavorite());
        values.put(COLUMN_MED_ISINFUSION, userValuesDrug.isInfusion());
        values.put(COLUMN_MED_INFUSIONRATE, userValuesDrug.getInfRate());
        values.put(COLUMN_MED_SHOWBOLUSDOSES, userValuesDrug.isShowBolusDoses());
        values.put(COLUMN_MED_BOLUSDOSES, userValuesDrug.getBolusDoses());
        // Show-in-list is taken from drug, not userValuesDrug, so stored rows never keep their own
        // value through this path.
        values.put(COLUMN_MED_SHOWINLIST,drug.getShowInList());
        return values;
    }

    /**
     * Rewrites list 0 from the in-memory global medication list. deleteList(0) also removes the
     * list row and categories of list 0, and neither is written back here. No transaction is
     * opened, so if one replaceOrThrow throws SQLException, the rows already written and the
     * delete stay applied.
     */
    public long saveMedications(boolean setOriginal,SQLiteDatabase db) {
        /**
         * clear list 0 and write it again from the current medication list
         */

        long results = 0;
        // Pass the helper's own database when calling from onCreate or onUpgrade. Opening the
        // database again inside those callbacks throws IllegalStateException.
        if(db == null) {
            //get reference to writable database
            db = this.getWritableDatabase();
        }
        //get a copy of the current list of medications and override all of them
        ArrayList<Medication> mMedications = globals.getMedications();

        //clear the existing meds
        deleteList(0, db);

        //go through the global list getting a reference to each one
        for (Medication mMedication : mMedications) {
            // This changes the global Medication objects in place, so the current values become their
            // originals for the rest of the session as well. Numeric values are stored as their
            // String.valueOf text.
            if(setOriginal) {
                //set the original values to those currently in place when setOriginal is true
                mMedication.setOriginalConc(String.valueOf(mMedication.getMedConc()));
                mMedication.setOriginalConcType(String.valueOf(mMedication.getMedConcType()));
                mMedication.setOriginalDisplay(String.valueOf(mMedication.getDisplay()));
                mMedication.setOriginalType(String.valueOf(mMedication.getMedTypeCode()));
                mMedication.setOriginalMin(mMedication.getMinArray());
                mMedication.setOriginalMax(mMedication.getMaxArray());
                mMedication.setOriginalStep(mMedication.getStepArray());
                mMedication.setOriginalMaxDose(mMedication.getMaxTotalArray());
                mMedication.setOriginalMaxDoseUnit(mMedication.getMaxTotalArrayUnit());
                // The description is replaced by the user comment, and the references are cleared.
                mMedication.setSingleDescription(mMedication.getComment());
                mMedication.setReferencesText("");
            }

            //replace the medication into the embedded list
            results = db.replaceOrThrow(TABLE_MEDICATIONS, null, medicationValues(mMedication,0,mMedication));
        }

        // Returns the row id of the last medication written, or 0 when the global list is empty.
        return results;
    }

    /**
     * Keys in the result are 0-based row positions, not list ids. When nothing matches, the result
     * is an empty array.
     */
    public SparseArray<ListInfo> getLists(String listId,String orderBy) {
        SparseArray<ListInfo> lists = new SparseArray<>();
        int counter = 0;

        //get reference to readable database
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;

        // The value "0" asks for every list, sorted by the column named in orderBy. Any other value is
        // bound as a list id. orderBy is joined into the SQL text unquoted, so it must be a column
        // name.
        if(listId.equals("0")) {
            String MY_QUERY = "SELECT  * FROM " + TABLE_LISTS + " ORDER BY " + orderBy + " ASC";
            cursor = db.rawQuery(MY_QUERY, null);
        }
        else {
            // just retrieve the requested list
            String query = "SELECT  * FROM " + TABLE_LISTS + " WHERE " + MedicationDatabase.COLUMN_LISTID +"=?";
            cursor = db.rawQuery(query, new String[] {listId});
        }

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                // The Cursor is now set to the right position
                lists.put(counter,new ListInfo(cursor));
                cursor.moveToNext();
                counter++;
            }
        }
        cursor.close();
        return lists;
    }

    /**
     * Returns null when no category has this catId in this list.
     */
    public Category getCategory(int catId, int listId) {
        Category category = null;

        //get reference to readable database
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;

        String MY_QUERY = "SELECT * FROM " + TABLE_CATEGORIES + " WHERE " + COLUMN_CATID + "=? AND "+COLUMN_LISTID+"=?";

        cursor = db.rawQuery(MY_QUERY, new String[] { String.valueOf(catId),String.valueOf(listId) });

        if (cursor != null && cursor.moveToFirst()) {
            category = new Category(cursor);
        }
        cursor.close();
        return category;
    }

    /**
     * db may be null, in which case the helper's readable database is used. Pass the caller's
     * database during onUpgrade.
     */
    public Medication getMedication(int medId, int listId, Resources res, SQLiteDatabase db) {
        Medication drug = null;
        if(db == null) {
            //use the caller's database when one is given
            db = this.getReadableDatabase();
        }

        Cursor cursor;

        // just retrieve the current drug
        String query = "SELECT  * FROM " + TABLE_MEDICATIONS + " WHERE " + MedicationDatabase.COLUMN_MEDID +"=? AND "+ MedicationDatabase.COLUMN_LISTID +"=?";
        cursor = db.rawQuery(query, new String[]{String.valueOf(medId), String.valueOf(listId)});

        // Returns null when the (medId, listId) pair has no row.
        if (cursor.moveToFirst()) {
            drug = new Medication(cursor, res);
        }
        cursor.close();

        return drug;
    }

    //list oriented methods
    public ListInfo getList(int mListId) {
        // Returns null when the list id has no row.
        ListInfo list = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String MY_QUERY = "SELECT  * FROM " + TABLE_LISTS + " WHERE " + COLUMN_LISTID+"=?";
        Cursor cursor = db.rawQuery(MY_QUERY, new String[] { String.valueOf(mListId) });

        if (cursor != null && cursor.moveToFirst()) {
            list = new ListInfo(cursor);
        }
        cursor.close();
        return list;
    }

    /**
     * The list id is bound as text, and SQLite compares it against the INTEGER column by its
     * numeric value. Rows are sorted by category, then name, then concentration.
     */
    public ArrayList<Medication> getMedications(String mListId, Resources res) {
        //list to return
        ArrayList<Medication> medications = new ArrayList<>();

        //open reference to the database sorted by the medication type and the drug name and concentration
        String MY_QUERY = "SELECT * FROM " + TABLE_MEDICATIONS+" WHERE "+COLUMN_LISTID+"=? ORDER BY "+ COLUMN_CATID +","+COLUMN_MEDNAME+","+COLUMN_MEDCONC+" ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        // On an empty result, moveToFirst fails and isAfterLast is true, so the loop is skipped
        // and an empty list is returned.
        Cursor cursor = db.rawQuery(MY_QUERY, new String[] {mListId });

        //get reference to first drug
        cursor.moveToFirst();

        //cycle through retrieving all of the drugs
        while(!cursor.isAfterLast()) {
            medications.add(new Medication(cursor,res));
            cursor.moveToNext();
        }
        cursor.close();

        return medications;
    }

    /**
     * Empties all three tables but keeps their schema and the database version.
     */
    public void clearAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MEDICATIONS,null,null);
        db.delete(TABLE_CATEGORIES,null,null);
        db.delete(TABLE_LISTS,null,null);
    }

    /**
     * keepStoredValues true keeps the stored name, description and user description of an existing row.
     * getCategory opens its own database, so callers inside onUpgrade must pass false.
     */
    public void replaceCategory(Category category, int listId, boolean keepStoredValues, SQLiteDatabase db) {
        //will overwrite a current category if the ID is the same

        ContentValues values;

        Category tempCategory;
        if(keepStoredValues) {
            //keep the stored name and descriptions of an existing category
            try {
                tempCategory = getCategory(category.getCatId(),listId);
                // A catId of -1 is what the empty Category constructor sets. It is treated the
                // same as a missing row.
                if(tempCategory==null || tempCategory.getCatId() == -1) {
                    //it is a new category or it has not been retrieved from the database
                    tempCategory = category;
                }
            }
            catch (Exception ex) {
                // A failed lookup is logged, and the given category is stored as it is.
                globals.logException("AneIVSQLDBHelper","replaceCategory",ex);
                tempCategory = category;
            }
        }
        else {
            tempCategory = category;
        }

        if(db == null) {
            //get reference to writable database
            db = this.getWritableDatabase();
        }

        //create a set of key/value pairs that represent the column names and values
        values = new ContentValues();
        values.put(COLUMN_LISTID, listId);
        // The catId and the original name and description always come from the given category,
        // even when the other fields are kept from the stored row.
        values.put(COLUMN_CATID, category.getCatId());
        values.put(COLUMN_CATEGORY_NAME, tempCategory.getName());
        values.put(COLUMN_CATEGORY_ORIGINAL_NAME, category.getOriginalName());
        values.put(COLUMN_CATEGORY_DESCRIPTION, tempCategory.getDescription());
        values.put(COLUMN_CATEGORY_ORIGINAL_DESCRIPTION, category.getOriginalDescription());
        values.put(COLUMN_CATEGORY_USER_DESCRIPTION, tempCategory.getUserDescription());


        //add this category to the database
        db.replace(TABLE_CATEGORIES, null, values);
    }

    /**
     * With keepStoredValues true, the stored user-adjustable values of an existing medication are kept,
     * and only the identity and original fields are replaced.
     */
    public void replaceMedication(Medication med, int listId, boolean keepStoredValues, SQLiteDatabase db) {
        if(db == null) {
            //get reference to writable database
            db = this.getWritableDatabase();
        }

        Medication tempDrug;
        // For list 100, no version comparison is made, so the drugUpdated value already on med is
        // stored unchanged.
        if(listId==100 && keepStoredValues) {
            //built-in list: keep the stored user-adjustable values of an existing medication
            tempDrug = getMedication(med.getMedId(),listId,context.getResources(),db);
            if(tempDrug == null || tempDrug.getMedId() == -1) {
                //it is new or has failed to be added for some reason
                tempDrug = med;
            }
            db.replace(TABLE_MEDICATIONS, null, medicationValues(med, listId, tempDrug));
        }
        else {
            if(keepStoredValues) {
                //keep the stored user-adjustable values of an existing medication
                tempDrug = getMedication(med.getMedId(), listId, context.getResources(), db);
                if(tempDrug == null || tempDrug.getMedId() == -1) {
                    //it is new or has failed to be added for some reason
                    tempDrug = med;
                }
                else {
                    //mark a newer version as updated
                    if(med.getVersionNumber() > tempDrug.getVersionNumber()) {
                        // A newer version stamps the numeric date key. medicationValues then sets
                        // the update-available flag to 1. Integer.valueOf throws
                        // NumberFormatException if the key is not all digits.
                        med.setDrugUpdated(Integer.valueOf(globals.formatDateKey(3, 0)));
                    }
                    else {
                        // The same or an older version clears drugUpdated, so the update-available
                        // flag is stored as 0.
                        med.setDrugUpdated(0);
                    }
                }

            }
            else {
                //store the medication as given
                tempDrug = med;
            }
            //add this medication to the database
            db.replace(TABLE_MEDICATIONS, null, medicationValues(med, listId, tempDrug));
        }
    }

    /**
     * The row is replaced as a whole. listUpdateWithBuiltIn is not set here, so every replace
     * resets it to its default of 0.
     */
    public void replaceList(ListInfo list, SQLiteDatabase db) {
        ContentValues values;

        if(db == null) {
            //get reference to writable database
            db = this.getWritableDatabase();
        }

        //create a set of key/value pairs that represent the column names and values
        values = new ContentValues();
        values.put(COLUMN_LISTID, list.getListId());
        values.put(COLUMN_LIST_NAME, list.getListName());
        values.put(COLUMN_LIST_CREATED_BY, list.getCreatedBy());
        values.put(COLUMN_LIST_CREATED_BY_CONTACT, list.getCreatedByContact());
        values.put(COLUMN_LIST_CREATED,list.getCreated());
        values.put(COLUMN_LIST_STRING,list.getListString());
        values.put(COLUMN_LIST_DESCRIPTION,list.getDescription());
        values.put(COLUMN_LIST_DB_VERSION,list.getDbVersion());

        //add this list to the database
        db.replace(TABLE_LISTS, null, values);
    }

    /**
     * Returns null, not an empty map, when the list has no categories. Callers must check for
     * null.
     */
    public HashMap<Integer, Category> getCategories(int mListId) {
        SQLiteDatabase db;
        Cursor cursor=null;
        HashMap<Integer,Category> cats = null;

        //get reference to readable database
        db = this.getReadableDatabase();
        // CATID matches the catId column because SQLite column names are case-insensitive. The
        // HashMap does not keep this order.
        String MY_QUERY = "SELECT * FROM " + TABLE_CATEGORIES + " WHERE "+COLUMN_LISTID+"=? ORDER BY CATID ASC";

        cursor = db.rawQuery(MY_QUERY,new String[] {String.valueOf(mListId)});
        if(cursor!=null && cursor.moveToFirst()) {

            cats = new HashMap<>();

            //get the first category
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                //create a new category and read in the information
                Category cat = new Category(cursor);
                // Rows are keyed by catId. That is unique within one list because of the (catId,
                // listId) primary key.
                int key = cursor.getInt(cursor.getColumnIndex(MedicationDatabase.COLUMN_CATID));
                cats.put(key,cat);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return cats;
    }

    /**
     * The cursor is returned positioned on its first row, or on an empty result, and the caller
     * owns it and must close it.
     */
    public Cursor getCategoryCursor(int mListId) {
        SQLiteDatabase db;
        Cursor cursor;
        //get reference to readable database
        db = this.getReadableDatabase();
        String MY_QUERY = "SELECT * FROM " + TABLE_CATEGORIES + " WHERE "+COLUMN_LISTID+"="+mListId+" ORDER BY CATID ASC";
        cursor = db.rawQuery(MY_QUERY, null);

        //get first category
        cursor.moveToFirst();

        return cursor;
    }

    /**
     * medId is unique only within a list, so this cursor may hold one row for each list containing
     * the medication. Returns null when there is no row.
     */
    public Cursor getMedicationCursorById(int mMedId) {
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String MY_QUERY = "SELECT  * FROM " + TABLE_MEDICATIONS + " WHERE " + COLUMN_MEDID+"=?";
        cursor = db.rawQuery(MY_QUERY, new String[] {String.valueOf(mMedId) });
        if (!cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Never returns null. An empty list gives an empty cursor, and the caller must close it.
     */
    public Cursor getMedicationCursorByList(int mListId) {
        Cursor cursor = null;
        //get reference to readable database
        SQLiteDatabase db = this.getReadableDatabase();
        String MY_QUERY = "SELECT * FROM " + TABLE_MEDICATIONS+" WHERE "+ MedicationDatabase.COLUMN_LISTID+"=?";
        cursor = db.rawQuery(MY_QUERY, new String[] {String.valueOf(mListId)});

        //get first drug
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Removes the list row together with every medication and category tagged with that id. The
     * delete counts are not used.
     */
    public void deleteList(int mListId, SQLiteDatabase db) {
        if(db == null) {
            //get reference to writable database
            db = this.getWritableDatabase();
        }
        db.delete(TABLE_LISTS, COLUMN_LISTID+"=?",new String[]{String.valueOf(mListId)});
        db.delete(TABLE_MEDICATIONS,COLUMN_LISTID+"=?",new String[]{String.valueOf(mListId)});
        db.delete(TABLE_CATEGORIES,COLUMN_LISTID+"=?",new String[]{String.valueOf(mListId)});
    }

    /**
     * Creates the medications, categories and lists tables
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite keys (medId, listId) and (catId, listId) let the same medication or
        // category id exist once in each list. replace then overwrites only within the same list.
        // drugLastUpdated and listUpdateWithBuiltIn have no constants, and no code here writes
        // them.
        String CREATE_MEDICATION_TABLE = "CREATE TABLE " + TABLE_MEDICATIONS + "("
                + COLUMN_CATID + " INTEGER, "
                + COLUMN_LISTID + " INTEGER, "
                + COLUMN_MEDID + " INTEGER, "
                + COLUMN_MEDNAME + " STRING, "
                + COLUMN_MEDCONC + " REAL, "
                + COLUMN_MEDCONCTYPE + " INTEGER, "
                + COLUMN_MINARRAY + " STRING, "
                + COLUMN_MAXARRAY + " STRING, "
                + COLUMN_STEPARRAY + " STRING, "
                + COLUMN_MEDTYPE + " INTEGER, "
                + COLUMN_MEDROUTE + " INTEGER, "
                + COLUMN_MEDDISPLAY + " INTEGER, "
                + COLUMN_MEDDESCRIPTIONS + " STRING,"
                + COLUMN_MEDREFERENCES + " STRING,"
                + COLUMN_MEDCREATED + " STRING, "
                + COLUMN_MEDUPDATED + " STRING, "
                + COLUMN_MAXTOTALARRAY + " STRING, "
                + COLUMN_MAXTOTALARRAY_UNIT + " STRING, "
                + COLUMN_MEDORIGINALNAME + " STRING, "
                + COLUMN_MED_ORIGINAL_CONC + " REAL, "
                + COLUMN_MED_ORIGINAL_CONC_TYPE + " INTEGER, "
                + COLUMN_MED_ORIGINAL_MIN + " STRING, "
                + COLUMN_MED_ORIGINAL_MAX + " STRING, "
                + COLUMN_MED_ORIGINAL_STEP + " STRING, "
                + COLUMN_MED_ORIGINAL_TYPE + " INTEGER, "
                + COLUMN_MED_ORIGINAL_DISPLAY + " INTEGER, "
                + COLUMN_MED_ORIGINAL_MAXDOSE + " STRING, "
                + COLUMN_MED_ORIGINAL_MAXDOSEUNIT + " STRING, "
                + COLUMN_MED_ORIGINAL_REFERENCES + " STRING, "
                + COLUMN_MED_WEIGHT_ADULT + " INTEGER, "
                + COLUMN_MED_WEIGHT_CHILD + " INTEGER, "
                + COLUMN_MED_WEIGHT_INFANT + " INTEGER, "
                + COLUMN_MED_WEIGHT_PREMATURE + " INTEGER,"
                + COLUMN_MED_USER_COMMENT + " STRING, "
                + COLUMN_MED_ISFAVORITE + " INTEGER, "
                + COLUMN_MED_ISINFUSION + " INTEGER, "
                + COLUMN_MED_INFUSIONRATE + " REAL, "
                + COLUMN_MED_SHOWBOLUSDOSES + " INTEGER, "
                + COLUMN_MED_BOLUSDOSES + " STRING, "
                + COLUMN_MEDUPDATED_AVAILABLE + " INTEGER DEFAULT 0,"
                + COLUMN_MEDUPDATED_VALUE + " INTEGER DEFAULT 0,"
                + COLUMN_MEDVERSION + " INTEGER DEFAULT 1, "
                + "drugLastUpdated STRING DEFAULT '',"
                + COLUMN_MEDINTDOSES + " STRING DEFAULT '', "
                + COLUMN_MEDEMERGENCYCATEGORY + " INTEGER DEFAULT 0, "
                + COLUMN_MED_SHOWINLIST + " INTEGER DEFAULT 1, "
                + "PRIMARY KEY ("+COLUMN_MEDID+","+COLUMN_LISTID+")"
                + ")";

        String CREATE_CATEGORY_TABLE = "CREATE TABLE " + TABLE_CATEGORIES + "("
                + COLUMN_LISTID + " INTEGER, "
                + COLUMN_CATID + " INTEGER, "
                + COLUMN_CATEGORY_NAME + " STRING, "
                + COLUMN_CATEGORY_ORIGINAL_NAME + " STRING, "
                + COLUMN_CATEGORY_DESCRIPTION + " STRING,"
                + COLUMN_CATEGORY_ORIGINAL_DESCRIPTION + " STRING,"
                + COLUMN_CATEGORY_USER_DESCRIPTION + " STRING, "
                + "PRIMARY KEY ("+COLUMN_CATID+","+COLUMN_LISTID+")"
                + ")";

        // listDBVersion defaults to the schema version at the time the table is created. With the
        // current constant, that is 4.
        String CREATE_LIST_TABLE = "CREATE TABLE " + TABLE_LISTS + "("
                + COLUMN_LISTID + " INTEGER PRIMARY KEY, "
                + COLUMN_LIST_NAME + " STRING, "
                + COLUMN_LIST_CREATED_BY + " STRING DEFAULT 'Unknown', "
                + COLUMN_LIST_CREATED_BY_CONTACT + " STRING DEFAULT 'Unknown', "
                + COLUMN_LIST_DESCRIPTION + " STRING DEFAULT 'NA', "
                + COLUMN_LIST_CREATED + " STRING, "
                + COLUMN_LIST_STRING + " STRING, "
                + "listUpdateWithBuiltIn INTEGER DEFAULT 0,"
                + COLUMN_LIST_DB_VERSION+" INTEGER DEFAULT "+ MedicationDatabase.DATABASE_VERSION
                +")";

        // create the tables
        db.execSQL(CREATE_MEDICATION_TABLE);
        db.execSQL(CREATE_CATEGORY_TABLE);
        db.execSQL(CREATE_LIST_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases have no break statements on purpose. An older database runs every later step
        // in turn, so version 1 runs the steps for 1, 2 and 3. A new version needs a new case
        // before default, plus the same change in onCreate.
        switch (oldVersion) {
            case 1: //upgrade from database version 1
                String DATABASE_ALTER_MEDICATION_1 = "ALTER TABLE "
                        + TABLE_MEDICATIONS + " ADD COLUMN " + COLUMN_MEDUPDATED_AVAILABLE
                        + " INTEGER DEFAULT 0";
                db.execSQL(DATABASE_ALTER_MEDICATION_1);

                String DATABASE_ALTER_MEDICATION_2 = "ALTER TABLE "
                        + TABLE_MEDICATIONS + " ADD COLUMN " + COLUMN_MEDUPDATED_VALUE
                        + " INTEGER DEFAULT 0";
                db.execSQL(DATABASE_ALTER_MEDICATION_2);

                String DATABASE_ALTER_MEDICATION_3 = "ALTER TABLE "
                        + TABLE_MEDICATIONS + " ADD COLUMN drugLastUpdated STRING DEFAULT 'NA'";
                db.execSQL(DATABASE_ALTER_MEDICATION_3);

                String DATABASE_ALTER_MEDICATION_4 = "ALTER TABLE "
                        + TABLE_MEDICATIONS + " ADD COLUMN " + COLUMN_MEDINTDOSES
                        + " STRING DEFAULT ''";
                db.execSQL(DATABASE_ALTER_MEDICATION_4);

                String DATABASE_ALTER_MEDICATION_5 = "ALTER TABLE "
                        + MedicationDatabase.TABLE_CATEGORIES + " ADD COLUMN " + COLUMN_CATEGORY_USER_DESCRIPTION
                        + " STRING DEFAULT ''";
                db.execSQL(DATABASE_ALTER_MEDICATION_5);
            case 2: //upgrade from database version 2
                String DATABASE_ALTER_MEDICATION_6 = "ALTER TABLE "
                        + TABLE_MEDICATIONS + " ADD COLUMN " + COLUMN_MEDVERSION
                        + " INTEGER DEFAULT 1";
                db.execSQL(DATABASE_ALTER_MEDICATION_6);

                String DATABASE_ALTER_MEDICATION_7 = "ALTER TABLE "
                        + TABLE_MEDICATIONS + " ADD COLUMN " + COLUMN_MEDEMERGENCYCATEGORY
                        + " INTEGER DEFAULT 0";
                db.execSQL(DATABASE_ALTER_MEDICATION_7);
            // Version 3 only gains list support here, and the last step rebuilds every table.
            case 3: //upgrade from database version 3
                //add the list related columns to all tables
                String ALTER_LIST_1 = "ALTER TABLE "
                        + TABLE_LISTS + " ADD COLUMN " + COLUMN_LIST_CREATED_BY
                        + " STRING DEFAULT 'Unknown'";
                db.execSQL(ALTER_LIST_1);
                String ALTER_LIST_2 = "ALTER TABLE "
                        + TABLE_LISTS + " ADD COLUMN " + COLUMN_LIST_CREATED_BY_CONTACT
                        + " STRING DEFAULT 'Unknown'";
                db.execSQL(ALTER_LIST_2);
                String ALTER_LIST_4 = "ALTER TABLE "
                        + TABLE_LISTS + " ADD COLUMN " + COLUMN_LIST_DB_VERSION
                        + " INTEGER DEFAULT "+DATABASE_VERSION;
                db.execSQL(ALTER_LIST_4);
                String ALTER_LIST_3 = "ALTER TABLE "
                        + TABLE_LISTS + " ADD COLUMN listUpdateWithBuiltIn"
                        + " INTEGER DEFAULT 0";
                db.execSQL(ALTER_LIST_3);

                String ALTER_CATEGORY_2 = "ALTER TABLE "
                        + TABLE_CATEGORIES + " ADD COLUMN " + COLUMN_CATEGORY_ORIGINAL_NAME
                        + " STRING DEFAULT ''";
                db.execSQL(ALTER_CATEGORY_2);
                String ALTER_CATEGORY_3 = "ALTER TABLE "
                        + TABLE_CATEGORIES + " ADD COLUMN " + COLUMN_CATEGORY_ORIGINAL_DESCRIPTION
                        + " STRING DEFAULT ''";
                db.execSQL(ALTER_CATEGORY_3);
                String ALTER_CATEGORY_1 = "ALTER TABLE "
                        + TABLE_CATEGORIES + " ADD COLUMN " + COLUMN_LISTID
                        + " INTEGER DEFAULT 100";
                // Existing categories get list id 100 through the column default, and the loop
                // below sets it explicitly as well.
                db.execSQL(ALTER_CATEGORY_1);

                String ALTER_MEDICATIONS_2 = "ALTER TABLE "
                        + TABLE_MEDICATIONS + " ADD COLUMN " + COLUMN_MEDORIGINALNAME
                        + " STRING DEFAULT ''";
                db.execSQL(ALTER_MEDICATIONS_2);

                String ALTER_MEDICATIONS_3 = "ALTER TABLE "
                        + TABLE_MEDICATIONS + " ADD COLUMN " + COLUMN_LISTID
                        + " INTEGER DEFAULT 100";
                // Existing medications get list id 100 through the column default.
                db.execSQL(ALTER_MEDICATIONS_3);

                String ALTER_MEDICATIONS_SHOWINLIST = "ALTER TABLE "
                        + TABLE_MEDICATIONS + " ADD COLUMN " + COLUMN_MED_SHOWINLIST
                        + " INTEGER DEFAULT 1";
                db.execSQL(ALTER_MEDICATIONS_SHOWINLIST);

                String ALTER_MEDICATIONS_1 = "ALTER TABLE "
                        + TABLE_MEDICATIONS + " ADD COLUMN " + COLUMN_MED_ORIGINAL_REFERENCES
                        + " STRING DEFAULT ''";
                db.execSQL(ALTER_MEDICATIONS_1);

                //for each category copy the name and description into the original fields and move it to list 100
                Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CATEGORIES,null);
                // The update matches on catId alone. That is enough here because every category is
                // being moved to list 100.
                while (cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_CATEGORY_ORIGINAL_NAME, cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY_NAME)));
                    cv.put(COLUMN_CATEGORY_ORIGINAL_DESCRIPTION, cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY_DESCRIPTION)));
                    cv.put(COLUMN_LISTID,100);
                    db.update(TABLE_CATEGORIES,cv,COLUMN_CATID+"=?",new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CATID)))});
                }
                cursor.close();

                //for each medication
                // original name, extended arrays, original references
                // list number

                Cursor ordersCursor = db.rawQuery("SELECT * FROM " + TABLE_MEDICATIONS,null);
                // Original names and references are seeded from the current values, so that later
                // edits can be compared against them.
                while (ordersCursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_MEDORIGINALNAME,ordersCursor.getString(ordersCursor.getColumnIndex(COLUMN_MEDNAME)));

                    // Increase all arrays by one adult#children#infant#premature
                    String columnArray = COLUMN_MINARRAY;
                    String oldString = ordersCursor.getString(ordersCursor.getColumnIndex(columnArray));
                    // Each '#' separated array gets a fourth slot set to 0, one value for each
                    // weight group. For example, "1#2#3" becomes "1#2#3#0".
                    String newString = oldString + "#0";
                    cv.put(columnArray,newString);

                    columnArray = COLUMN_MED_ORIGINAL_MIN;
                    oldString = ordersCursor.getString(ordersCursor.getColumnIndex(columnArray));
                    newString = oldString + "#0";
                    cv.put(columnArray,newString);

                    columnArray = COLUMN_MAXARRAY;
                    oldString = ordersCursor.getString(ordersCursor.getColumnIndex(columnArray));
                    newString = oldString + "#0";
                    cv.put(columnArray,newString);

                    columnArray = COLUMN_MED_ORIGINAL_MAX;
                    oldString = ordersCursor.getString(ordersCursor.getColumnIndex(columnArray));
                    newString = oldString + "#0";
                    cv.put(columnArray,newString);

                    columnArray = COLUMN_STEPARRAY;
                    oldString = ordersCursor.getString(ordersCursor.getColumnIndex(columnArray));
                    newString = oldString + "#0";
                    cv.put(columnArray,newString);

                    columnArray = COLUMN_MED_ORIGINAL_STEP;
                    oldString = ordersCursor.getString(ordersCursor.getColumnIndex(columnArray));
                    newString = oldString + "#0";
                    cv.put(columnArray,newString);

                    columnArray = COLUMN_MAXTOTALARRAY;
                    oldString = ordersCursor.getString(ordersCursor.getColumnIndex(columnArray));
                    newString = oldString + "#0";
                    cv.put(columnArray,newString);

                    columnArray = COLUMN_MED_ORIGINAL_MAXDOSE;
                    oldString = ordersCursor.getString(ordersCursor.getColumnIndex(columnArray));
                    newString = oldString + "#0";
                    cv.put(columnArray,newString);

                    columnArray = COLUMN_MAXTOTALARRAY_UNIT;
                    oldString = ordersCursor.getString(ordersCursor.getColumnIndex(columnArray));
                    newString = oldString + "#0";
                    cv.put(columnArray,newString);

                    columnArray = COLUMN_MED_ORIGINAL_MAXDOSEUNIT;
                    oldString = ordersCursor.getString(ordersCursor.getColumnIndex(columnArray));
                    newString = oldString + "#0";
                    cv.put(columnArray,newString);

                    cv.put(COLUMN_MED_ORIGINAL_REFERENCES,ordersCursor.getString(ordersCursor.getColumnIndex(COLUMN_MEDREFERENCES)));
                    cv.put(COLUMN_LISTID,100);
                    // Migrated medications are all made visible in the list.
                    cv.put(COLUMN_MED_SHOWINLIST,1);
                    db.update(TABLE_MEDICATIONS,cv,COLUMN_MEDID+"=?",new String[]{String.valueOf(ordersCursor.getInt(ordersCursor.getColumnIndex(COLUMN_MEDID)))});

                }
                ordersCursor.close();

                //create a new list
                ListInfo pr = new ListInfo();
                // Every migrated row belongs to list 100, so a matching list row is created for
                // it.
                pr.setListId(100);
                pr.setSourceListId(100);
                pr.setListName("BuiltIn!");
                pr.setDescription("ExampleSoft generated AneIV drug list");
                pr.setDbVersion(String.valueOf(DATABASE_VERSION));
                pr.setCreatedBy("ExampleSoft");
                pr.setCreatedByContact("medications@examplesoft.example");
                pr.setListString("");
                pr.setCreated(globals.formatTime(11,0));

                //retrieve all of the categories and medications
                ArrayList<Category> categories = new ArrayList<>();
                // All rows are read into memory before the tables are dropped. This rebuild is the
                // only way here to give the old tables the composite primary keys from onCreate,
                // which ALTER TABLE cannot add.
                Cursor readCursor = db.rawQuery("SELECT  * FROM " + TABLE_CATEGORIES,null);
                readCursor.moveToFirst();
                while(!readCursor.isAfterLast()) {
                    categories.add(new Category(readCursor));
                    readCursor.moveToNext();
                }
                readCursor.close();

                ArrayList<Medication> medications = new ArrayList<>();
                readCursor = db.rawQuery("SELECT * FROM " + TABLE_MEDICATIONS,null);
                readCursor.moveToFirst();
                while(!readCursor.isAfterLast()) {
                    medications.add(new Medication(readCursor,globals.getAppResources()));
                    readCursor.moveToNext();
                }
                readCursor.close();

                //regenerate the tables (drop, create)
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDICATIONS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTS);

                // Recreates the tables with the current schema, so the columns added above are
                // replaced by the full definition.
                onCreate(db);

                //now repopulate the tables
                replaceList(pr,db);

                // keepStoredValues is false, so the rows are stored as read and no other database handle
                // is opened during the upgrade.
                for(int i=0;i<categories.size();i++) {
                    replaceCategory(categories.get(i),100,false,db);
                }

                for(int i=0;i<medications.size();i++) {
                    replaceMedication(medications.get(i),100,false,db);
                }

            // Versions not listed, including the current one, need no change.
            default:
                break;

        }
    }
}
