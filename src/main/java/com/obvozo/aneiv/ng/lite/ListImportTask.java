/*
 * Imports a medication list in the background and stores it in the database. The source is a
 * content Uri, a supplied InputStream or a URL, checked in that order. Callers set context,
 * globalVars and a source through the setters before execute, and onPreExecute shows a spinner and
 * creates the MedListLoader that importList parses with. importList turns every outcome into a
 * numeric status, where 0 means success and the first failing step sets the code and skips the
 * later steps. showResult runs on the UI thread, turns that status into a toast and dismisses the
 * spinner.
 */
package com.obvozo.aneiv.ng.lite;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ListImportTask extends AsyncTask {

    private GlobalVars globalVars=null;
    private Long startTime=null;
    private ProgressDialog pDialog=null;
    private MedListLoader lXML = null;
    private boolean allowBuiltIn=false;
    private String sourceUrl="";
    private Context context=null;
    private Uri uri = null;
    private InputStream is = null;
    private URL url = null;
    /**
     * Passed to every replaceCategory and replaceMedication call. It defaults to true.
     */
    private boolean updateWithBuiltIn=true;
    private int resultCode = 0;

    @Override
    protected void onPostExecute(Object o) {
        showResult((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        startTime=globalVars.getCurrentTime();
        pDialog = new ProgressDialog(this.context);
        pDialog.setCancelable(false);
        pDialog.setMessage("Please wait...");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.show();
        // The loader is created here on the UI thread before doInBackground runs, so importList
        // can rely on it.
        lXML= new MedListLoader();
        lXML.setGlobalVars(globalVars);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // AsyncTask's raw Object[] is copied into a String[]. An element that is not a String
        // would throw ArrayStoreException.
        return importList(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

    }



    protected String importList(String ... params) {
        int status = 0;
        boolean fromUrl = false;
        InputStream inputStream = null;
        try {
            //Check if uri, stream or url
            if (uri != null) {
                // A Uri wins over a supplied stream, and a stream wins over sourceUrl. The URL is
                // only used when neither of the others is set.
                inputStream = context.getContentResolver().openInputStream(uri);
            } else if (is != null) {
                inputStream = is;
            } else {
                URL url = new URL(sourceUrl);
                // open HTTP connection to URL

                URLConnection urlConnection = url.openConnection();
                // The connection times out after 5 seconds and a read after 10, so a stalled
                // download ends in the IOException branch with status 280.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                inputStream = urlConnection.getInputStream();
                int timeout = urlConnection.getConnectTimeout();
                // Marks the list as downloaded, which exempts it from the local minimum-id check
                // below.
                fromUrl=true;
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException and MalformedURLException both extend IOException. They are
            // caught first so they keep their own codes, 210 and 150, instead of the generic 280.
            status = 210;
            globalVars.logException("doInBackground", ":LoadStream:fnfe", e);
        } catch (MalformedURLException e) {
            status = 150;
            globalVars.logException("doInBackground", ":LoadStream:murle", e);
        } catch (IOException e) {
            status = 280;
            globalVars.logException("doInBackground", ":LoadStream:ioe", e);
        }
        //Read from XML
        if (status == 0) {
            try {
                lXML.readXml(inputStream);
                // A non-zero status reported by the loader is kept, and it skips the id checks
                // below.
                status = lXML.getStatus();
                // list id 100 is the built-in list
                if (lXML.getListInfo().getListId()==100&&!allowBuiltIn) status=2100;
                if (status==0) {
                    // The minimum-id check only applies to lists that are neither built-in nor
                    // downloaded. A local list whose id is below globalVars.minLocalListId gets 720.
                    if (lXML.getListInfo().getListId()!=100&&!fromUrl) {
                        if (lXML.getListInfo().getListId() < globalVars.minLocalListId) {
                           status=720;
                        }
                    }
                }
            } catch (NullPointerException e) {
                // A null pointer during parsing is reported as 120, and any other parse failure as
                // 100.
                status = 120;
                globalVars.logException("ImportDataBase", ":doInBackGround:readXML:npe:", e);
            } catch (Exception e) {
                status = 100;
                globalVars.logException("ImportDataBase", ":doInBackGround:readXML:e:", e);
            }
        }
        //check if all imports ok
        try {
            if (status == 0) {
                // Only the first failing check is reported, so a file with no medications gets 800
                // even if it also lacks categories.
                if (lXML.getMedicationCount() == 0) status = 800;
                else if (lXML.getCategoryCount() == 0) status = 900;
                else if (lXML.hasListId() == 0) status = 700;
                if (status == 0) {
                    // The list row is written before its categories and medications, and each of
                    // those is keyed by the same list id.
                    globalVars.getDbHelper().replaceList(lXML.getListInfo(),null);
                    for (Category c : lXML.getCategories()) {
                        globalVars.getDbHelper().replaceCategory(c, lXML.getListInfo().getListId(),updateWithBuiltIn,null);
                    }
                    for (Medication m : lXML.getMedications()) {
                        globalVars.getDbHelper().replaceMedication(m, lXML.getListInfo().getListId(),updateWithBuiltIn,null);
                    }
                }
            }

        } catch (Exception e) {
            // Any database exception overrides the status with 100.
            status = 100;
            globalVars.logException("ImportDataBase", "doInBackground - send to dB", e);
        }
        try {
            // A stream handed in through setInputStream is also closed here, so the caller must
            // not reuse it.
            if (uri != null || inputStream !=null) inputStream.close();
        } catch (Exception e) {
            globalVars.logException("ImportDataBase","Close inputstream",e);
        }
        // The status travels as a String because onPostExecute receives the raw Object result and
        // showResult parses it back.
        return String.valueOf(status);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setGlobalVars(GlobalVars globalVars) {
        this.globalVars = globalVars;
    }

    public void setInputStream(InputStream is) {
        this.is = is;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setUpdateWithBuiltIn(boolean updateWithBuiltIn) {
        this.updateWithBuiltIn = updateWithBuiltIn;
    }

    protected void showResult(String res) {
        super.onPostExecute(res);
        int statusCode = Integer.valueOf(res);
        resultCode=statusCode;
        // Any positive code is an error that maps to a fixed message. 0 is the only success path.
        if (statusCode>0) {
            String msg="";
            switch(statusCode) {
                case 1:
                    msg="You need to update AneIV to the newest version!";
                    break;
                case 100:
                    msg="Database error! Retry or reinstall AneIV!";
                    break;
                case 130:
                    msg="Wrong XML-format!";
                    break;
                case 140:
                    msg="Error reading file!";
                    break;
                case 200:
                    msg="File read/Write error!";
                    break;
                case 210:
                    msg="File does not found!";
                    break;
                case 280:
                    msg="Download error! Got internet access?";
                    break;
                case 600:
                    msg="XML parser error! Wrong file?";
                    break;
                case 610:
                    msg="XML parser error! Wrong file?";
                    break;
                case 700:
                    msg="Missing LIST information in XML-file!";
                    break;
                case 710:
                    msg="List-id error. List id set to 1 - AllMeds";
                    break;
                case 720:
                    msg="ListID error. ListID below 100000. Reserved for downloaded lists!";
                    break;
                case 735:
                    msg="Lists exists!";
                    break;
                case 800:
                    msg="Missing information about MEDICATIONS in XML-file!";
                    break;
                case 900:
                    msg="Missing information about CATEGORIES in XML-file!";
                    break;
                case 2100:
                    msg="Can not import BuiltIn!";
                    break;
                case 2500:
                    msg="List does not exsists on our servers!";
                    break;
                case 2510:
                    msg="No list ID supplied!";
                    break;
                default:
                    // Codes set by importList that have no case of their own, such as 120 and 150,
                    // land here.
                    msg="Unexpected error when importing!";
                    break;
            }

            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context,context.getResources().getString(R.string.activate_list),Toast.LENGTH_SHORT).show();
            // commit() writes the flag synchronously, before the spinner is dismissed.
            globalVars.getPrefsEditor().putBoolean("options_recalcMeds",true).commit();
        }
        // The spinner is dismissed on both paths. pDialog only exists if onPreExecute ran.
        pDialog.dismiss();

    }

    public void setAllowBuiltIn(boolean allowBuiltIn) {
        // When false, a file whose list id is 100 is rejected with 2100.
        this.allowBuiltIn=allowBuiltIn;
    }
}
