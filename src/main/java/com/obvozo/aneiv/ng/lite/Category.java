/*
 * Holds one row of the categories table: its list id, category id, current name and description,
 * the original name and description, and a user description. It is built either with placeholder
 * defaults or from a Cursor row. The cursor constructor falls back to defaults when an optional
 * column cannot be read. getContact exposes the name through ContactHolder.
 */
package com.obvozo.aneiv.ng.lite;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;

public class Category implements ContactHolder {

    //list information and Id number
    private Integer listId;

    private Integer catId;
    private String catName;
    private String originalName;
    private String catDescription;
    private String originalDescription;
    private String userDescription;

    /**
     * Empty Constructor
     */
    public Category () {
        // replaceCategory treats a catId of -1 as a category that was never read from the
        // database.
        listId = 100; //BuiltIn List
        catId = -1;
        catName = "Unknown";
        originalName = "NA";
        catDescription = "NA";
        originalDescription = "NA";
        userDescription = "NA";
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. The list id,
     * category id and name reads are not caught, so a failure in any of them reaches the caller.
     */
    public Category (Cursor cursor) {
        listId = cursor.getInt(cursor.getColumnIndex(MedicationDatabase.COLUMN_LISTID));
        catId = cursor.getInt(cursor.getColumnIndex(MedicationDatabase.COLUMN_CATID));
        catName = cursor.getString(cursor.getColumnIndex(MedicationDatabase.COLUMN_CATEGORY_NAME));

        // If reading an optional column throws either exception, a fallback value is stored
        // instead.
        try {
            originalName = cursor.getString(cursor.getColumnIndex(MedicationDatabase.COLUMN_CATEGORY_ORIGINAL_NAME));
        }
        catch(CursorIndexOutOfBoundsException | IllegalStateException ie) {
            originalName = catName;
        }

        try {
            catDescription = cursor.getString(cursor.getColumnIndex(MedicationDatabase.COLUMN_CATEGORY_DESCRIPTION));
        }
        catch(CursorIndexOutOfBoundsException | IllegalStateException ie) {
            catDescription = "NA";
        }

        // This read must stay after the catDescription read, because its fallback copies
        // catDescription, which is "NA" if that read also failed.
        try {
            originalDescription = cursor.getString(cursor.getColumnIndex(MedicationDatabase.COLUMN_CATEGORY_ORIGINAL_DESCRIPTION));
        }
        catch(CursorIndexOutOfBoundsException | IllegalStateException ie) {
            originalDescription = catDescription;
        }
        
        try {
            userDescription = cursor.getString(cursor.getColumnIndex(MedicationDatabase.COLUMN_CATEGORY_USER_DESCRIPTION));
        }
        catch(CursorIndexOutOfBoundsException | IllegalStateException ie) {
            userDescription = "NA";
        }
    }
    
    public String getName() {
        return this.catName;
    }

    /**
     * @return category id number
     */
    public int getCatId() {
        return this.catId;
    }
    public void setCatId(int id) {
        this.catId = id;
    }
    public void setName(String name) {
        this.catName = name;
    }
    public String getOriginalName() {return this.originalName;}
    public void setOriginalName(String name) {this.originalName = name;}
    /**
     * listId has no setter, so it keeps the value set at construction.
     */
    public int getListId(){ return this.listId; }
    public void setDescription(String description) {
        this.catDescription = description;
    }
    public void setOriginalDescription(String description) {this.originalDescription = description;}
    public String getDescription() {
        return this.catDescription;
    }
    public String getUserDescription() {
        return this.userDescription;
    }
    public void setUserDescription(String description) {
        this.userDescription = description;
    }
    public String getOriginalDescription() {
        return this.originalDescription;
    }

    @Override
    public String getContact() {
        return getName();
    }
}
