/*
 * Holds the metadata of one medication list. It is built either empty with placeholder defaults or
 * from the current row of a database Cursor. The Cursor constructor treats listId, listName,
 * listCreatedBy, listCreated and listString as required. It falls back to fixed values when the
 * description, database version, creator contact or update flag cannot be read.
 */
package com.obvozo.aneiv.ng.lite;

import android.database.Cursor;
import android.util.Log;

public class ListInfo {
    private Integer listId;
    private String listName;
    private String description;
    private String created;
    /**
     * Defaults to 0 and is not read from the cursor, so only setSourceListId changes it.
     */
    private Integer sourceListId = 0;
    private String listString;
    private String dbVersion;
    private String createdBy;
    private String createdByContact;
    /**
     * Stays 0 unless the cursor supplies a readable listUpdateWithBuiltIn value.
     */
    private Integer updateWithBuiltIn = 0;

    public ListInfo(){
        initDefaults();
    }
    public ListInfo(Cursor c) {
        // Defaults are applied first so that any field the cursor does not set keeps a known
        // value.
        initDefaults();
        // These required columns are not guarded. A missing column gives index -1 and the getter
        // throws, and a null text value makes trim() throw NullPointerException, so construction
        // aborts.
        listId=c.getInt(c.getColumnIndex("listId"));
        listName=c.getString(c.getColumnIndex("listName")).trim();
        createdBy=c.getString(c.getColumnIndex("listCreatedBy")).trim();
        created=c.getString(c.getColumnIndex("listCreated")).trim();
        listString=c.getString(c.getColumnIndex("listString")).trim();
        try {
        // A missing column, an unreadable cell or a null value all give "Unknown". This differs
        // from the "NA" placeholder that the no-arg constructor leaves.
        description = c.getString(c.getColumnIndex("listDescription")).trim();
        } catch(IndexOutOfBoundsException e)  {
            description = "Unknown";
            Log.d("ListInfo","ListInfolistDescription:ioob");
        } catch(IllegalStateException e) {
            description = "Unknown";
            Log.d("ListInfo", "ListInfolistDescription:ise");
        } catch(NullPointerException e) {
            description = "Unknown";
            Log.d("ListInfo","ListInfolistDescription:npe");
        }
        try {
            dbVersion = c.getString(c.getColumnIndex("listDBVersion")).trim();
        } catch(IndexOutOfBoundsException e)  {
            // The version falls back to "4", the same value that initDefaults sets.
            dbVersion = "4";
            Log.d("ListInfo","ListInfolistDBVersion:ioob");
        } catch(IllegalStateException e) {
            dbVersion = "4";
            Log.d("ListInfo", "ListInfolistDBVersion:ise");
        } catch(NullPointerException e) {
            dbVersion = "4";
            Log.d("ListInfo","ListInfolistDBVersion:npe");
        }
        try {
            createdByContact = c.getString(c.getColumnIndex("listCreatedByContact")).trim();
        } catch(IndexOutOfBoundsException e)  {
            createdByContact = "Unknown";
            Log.d("ListInfo","ListInfolistCreatedByContact:ioob");
        } catch(IllegalStateException e) {
            createdByContact = "Unknown";
            Log.d("ListInfo", "ListInfolistCreatedByContact:ise");
        } catch(NullPointerException e) {
            createdByContact = "Unknown";
            Log.d("ListInfo","ListInfolistCreatedByContact:npe");
        }
        try {
            updateWithBuiltIn = c.getInt(c.getColumnIndex("listUpdateWithBuiltIn"));
        } catch(IndexOutOfBoundsException|NumberFormatException|IllegalStateException e) {
            // An unreadable flag leaves 0, the same as the field's initial value.
            updateWithBuiltIn = 0;
        }

    }

    private void initDefaults() {
        // -1 marks a list with no id yet. getListId unboxes this field, so it must never be null.
        listId = -1;
        listName = "NA";
        description = "NA";
        created = "0";
        listString = "NA";
        createdBy ="NA";
        createdByContact = "NA";
        dbVersion="4";
    }

    public String getListName() {
        return listName;
    }

    public void setListId(int listId) {
        this.listId = listId;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public int getListId() {
        return listId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSourceListId(int sourceListId) {
        this.sourceListId = sourceListId;
    }

    public int getSourceListId() {
        return sourceListId;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getDescription() {
        return description;
    }

    public void setListString(String listString) {
        this.listString = listString;
    }

    public String getCreated() {
        return created;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy=createdBy;
    }

    public String getListString() {
        return listString;
    }

    public void setCreatedByContact(String createdByContact) {
        this.createdByContact=createdByContact;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setDbVersion(String dbVersion) {
        this.dbVersion = dbVersion;
    }

    public  String getCreatedByContact() {
        return createdByContact;
    }

    public String getDbVersion() {
        return dbVersion;
    }

}
