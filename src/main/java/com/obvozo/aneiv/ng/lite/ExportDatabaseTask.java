/*
 * Writes one list, its categories and its medications as an XML document into a user-chosen
 * document, showing a progress dialog meanwhile. setContext, setGlobals, setDocumentFile and
 * setExportList must be called before execute. onPreExecute opens the dialog and starts the xml
 * string, doInBackground appends each section on the worker thread, and onPostExecute writes the
 * result out. A numeric status shared by these steps skips later sections once a step fails and
 * picks the message shown at the end.
 */
package com.obvozo.aneiv.ng.lite;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Database export
 */
public class ExportDatabaseTask extends AsyncTask<String, Integer, String> {

    private GlobalVars globals;
    private Context context;
    private ProgressDialog progressDialog;
    private OutputStream output;
    /**
     * Set to true when the background work starts and passed to saveMedications.
     */
    private boolean busy = false;
    private int itemCount = 0;
    /**
     * Accumulated document text, started in onPreExecute and closed with the resources end tag in
     * doInBackground.
     */
    private String xml;
    private ListInfo exportList;
    /**
     * Target document; saveExport opens its Uri for writing and shows its name in the success
     * message.
     */
    private android.support.v4.provider.DocumentFile documentFile = null;
    // 0 means no error so far
    private int status;

    @Override
    protected String doInBackground(String... actions) {
        Cursor categoryCursor = null;
        Cursor medicationCursor = null;
        // Indentation for the three nesting depths of the output: four, eight and twelve spaces.
        String s1 = "    ";
        String s2 = s1 + s1;
        String s3 = s2 + s1;
        busy = true;
        // The value -1 makes updateProgress show the preparing message instead of a count.
        publishProgress(-1);
        // saveMedications runs before anything is read; a negative result sets status 3000, so
        // every later section is skipped.
        if (globals.getDbHelper().saveMedications(busy, null) < 0) {
            status = 3000;
        }
        // List
        if ((exportList != null) && (status == 0)) {
            // Text values are URL-encoded, as the import decodes every value.
            xml += s1 + "<list>\n";
            xml += s2 + "<id>" + exportList.getListId() + "</id>\n";
            xml += s2 + "<name>" + Uri.encode(exportList.getListName()) + "</name>\n";
            xml += s2 + "<dbversion>" + exportList.getDbVersion() + "</dbversion>\n";
            xml += s2 + "<generated_by>" + Uri.encode(exportList.getCreatedBy()) + "</generated_by>\n";
            xml += s2 + "<generated_by_contact>" + Uri.encode(exportList.getCreatedByContact()) + "</generated_by_contact>\n";
            xml += s2 + "<description>" + Uri.encode(exportList.getDescription()) + "</description>\n";
            xml += s2 + "<created>" + exportList.getCreated() + "</created>\n";
            xml += s1 + "</list>\n";
        } else if (exportList == null) {
            status = 3010;
        }
        // Categories
        if (status == 0) {
            // Categories are read by the source list id, while any listId column in the output
            // takes the id from exportList instead.
            categoryCursor = globals.getDbHelper().getCategoryCursor(exportList.getSourceListId());
            if (categoryCursor == null) {
                status = 3021;
            } else if (categoryCursor.getCount() == 0) {
                status = 3020;
                // An empty cursor is closed here because the non-zero status keeps the writing
                // block below from running.
                categoryCursor.close();
            }
        }
        if (status == 0) {
            xml += s1 + "<categories>\n";
            itemCount = 0;
            while (!categoryCursor.isAfterLast()) {
                xml += s2 + "<category>\n";
                for (int column = 0; column < categoryCursor.getColumnCount(); column++) {
                    // The listId column is replaced by the exported list's id; every other column
                    // is written as an element named after the column.
                    if (categoryCursor.getColumnName(column).equalsIgnoreCase("listId")) {
                        xml += s3 + "<listId>" + exportList.getListId() + "</listId>\n";
                    } else {
                        xml += s3 + "<" + categoryCursor.getColumnName(column) + ">" +
                                Uri.encode(categoryCursor.getString(column)) + "</" + categoryCursor.getColumnName(column) + ">\n";
                    }
                }
                xml += s2 + "</category>\n";
                // Reports the rows written so far, e.g. 0 while the first category is written.
                publishProgress(itemCount);
                categoryCursor.moveToNext();
                itemCount += 1;
            }
            xml += s1 + "</categories>\n";
            categoryCursor.close();
        }
        // Medications
        if (status == 0) {
            medicationCursor = globals.getDbHelper().getMedicationCursorByList(0);
            if (medicationCursor == null) {
                status = 3031;
            } else if (medicationCursor.getCount() == 0) {
                status = 3030;
                medicationCursor.close();
            }
        }
        if (status == 0) {
            xml += s1 + "<medications>\n";
            // itemCount is not reset, so medication progress continues from the category count,
            // e.g. after 5 categories the first medication reports 5.
            while (!medicationCursor.isAfterLast()) {
                xml += s2 + "<medication>\n";
                for (int column = 0; column < medicationCursor.getColumnCount(); column++) {
                    try {
                        if (medicationCursor.getColumnName(column).equalsIgnoreCase("listId")) {
                            xml += s3 + "<listId>" + exportList.getListId() + "</listId>\n";
                        } else if (medicationCursor.getString(column) != null) {
                            // Values are URL-encoded as UTF-8, for example "a b&c" becomes
                            // "a+b%26c". A null value is left out, so the import keeps its
                            // default.
                            xml += s3 + "<" + medicationCursor.getColumnName(column) + ">" +
                                    URLEncoder.encode(medicationCursor.getString(column), "UTF-8") +
                                    "</" + medicationCursor.getColumnName(column) + ">\n";
                        }
                    } catch (UnsupportedEncodingException encodingException) {
                        globals.logException(":ExportDataBase:", "doInBackground", encodingException);
                        status = 1;
                        // moveToLast, followed by the moveToNext after the column loop, leaves the
                        // cursor after the last row and so ends the while loop; the rest of this
                        // row's columns are still visited.
                        medicationCursor.moveToLast();   // Quit loop
                    } catch (NullPointerException nullPointerException) {
                        globals.logException(":ExportDataBase:", "doInBackground", nullPointerException);
                        status = 2000;
                        medicationCursor.moveToLast();  // Quit loop
                    }
                }
                xml += s2 + "</medication>\n";
                publishProgress(itemCount);
                medicationCursor.moveToNext();
                itemCount += 1;
            }
            xml += s1 + "</medications>\n";
            medicationCursor.close();
        }
        // The end tag is appended even after a failure; saveExport then writes nothing because
        // status is non-zero.
        xml += "</resources>\n";
        return xml;
    }

    @Override
    protected void onPostExecute(String result) {
        saveExport(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Exporting...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        // Runs on the UI thread before doInBackground, so the header is in place when sections are
        // appended.
        xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<resources>\n";
    }

    @Override
    protected void onProgressUpdate(Integer... itemCount) {
        updateProgress(itemCount);
    }

    protected void updateProgress(Integer... itemCount) {
        super.onProgressUpdate(itemCount);
        // -1 is the marker sent before any rows are written; any other value is a count of rows.
        if (itemCount[0] == -1) {
            progressDialog.setMessage("Preparing export...");
        } else {
            progressDialog.setMessage("Items exported: " + itemCount[0]);
            progressDialog.setProgress(itemCount[0]);
        }
    }

    protected void saveExport(String xml) {
        super.onPostExecute(xml);
        progressDialog.cancel();
        // The document is written only when every step succeeded; otherwise the status code picks
        // a short message.
        if (status == 0) {
            try {
                // The stream comes from the content resolver for the document's Uri, so no file
                // path is needed.
                output = context.getContentResolver().openOutputStream(documentFile.getUri());
                output.write(xml.getBytes());
                output.close();
                Toast.makeText(context, "Exported to " + documentFile.getName(), Toast.LENGTH_LONG).show();
            } catch (FileNotFoundException fnfe) {
                globals.logException(":ExportDataBase:", ":onPostExecute FNFE 1", fnfe);
                Toast.makeText(globals.getContext(), "Error exporting database!", Toast.LENGTH_SHORT).show();
            } catch (IOException ie) {
                globals.logException(":ExportDataBase:", ":onPostExecute IOE 1", ie);
                Toast.makeText(globals.getContext(), "Error exporting database!", Toast.LENGTH_SHORT).show();
                // Closing again releases the stream after a failed write; a failure of this close
                // is ignored.
                try {
                    output.close();
                } catch (IOException closeException) {
                    // The write error is already shown
                }
            }
        } else {
            // Codes 3010 to 3031 come from doInBackground: 3010 for a missing list, 302x for
            // categories and 303x for medications, where x is 1 for a missing cursor and 0 for an
            // empty one.
            switch (status) {
                case 3010:
                    Toast.makeText(context, "NO LIST", Toast.LENGTH_SHORT).show();
                    break;
                case 3021:
                    Toast.makeText(context, "CATEGORIES DOES NOT EXISTS", Toast.LENGTH_SHORT).show();
                    break;
                case 3020:
                    Toast.makeText(context, "NO CATEGORIES", Toast.LENGTH_SHORT).show();
                    break;
                case 3031:
                    Toast.makeText(context, "MEDICATIONS DOES NOT EXISTS", Toast.LENGTH_SHORT).show();
                    break;
                case 3030:
                    Toast.makeText(context, "NO MEDICATIONS", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDocumentFile(android.support.v4.provider.DocumentFile documentFile) {
        this.documentFile = documentFile;
    }

    public void setGlobals(GlobalVars globals) {
        this.globals = globals;
    }

    /**
     * A null list stops the export with status 3010.
     */
    public void setExportList(ListInfo exportList) {
        this.exportList = exportList;
    }
}
