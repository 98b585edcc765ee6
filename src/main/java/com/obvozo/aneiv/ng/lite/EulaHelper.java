package com.obvozo.aneiv.ng.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Displays an EULA ("End User License Agreement") that the user has to accept before using the application. Your application should call
 * {@link EulaHelper#checkEula(Activity)} in the onCreate() method of the first activity. If the user accepts the EULA, it will never be shown again. If
 * the user refuses, {@link Activity#finish()} is invoked on your activity.
 */
class EulaHelper {
    
    /**
     * Hook for activities to be notified when the user accepts EULA.
     */
    interface OnEulaAcceptedListener {
        
        /**
         * Invoked when the user accepts EULA.
         */
        public void onEulaAccepted();
    }
    
    private static SharedPreferences eulaPrefs;
    
    /**
     * Displays the EULA if necessary. This method should be called from the onCreate() method of your main Activity.
     * 
     * @param activity The Activity to finish if the user declines the EULA.
     * @return Whether the user has accepted the EULA.
     */
    static boolean checkEula(final Activity activity) {
        boolean accepted = false;
        final SharedPreferences prefs = activity.getSharedPreferences("eula", Context.MODE_PRIVATE);
        eulaPrefs=prefs;
        if (!prefs.getBoolean("eula.accepted", false)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.eula_title);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is committed synchronously before the callback runs, so a listener
                    // that checks the EULA again sees it as accepted.
                    markAccepted(prefs);
                    if (activity instanceof OnEulaAcceptedListener) {
                        ((OnEulaAcceptedListener) activity).onEulaAccepted();
                    }
                }
                
            });
            builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishActivity(activity);
                }
                
            });
            // The dialog is cancelable, so Back or an outside tap counts as a refusal and finishes
            // the activity, the same as the negative button.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishActivity(activity);
                }
            });
            builder.setMessage(loadEulaText(activity));
            builder.create().show();
        } else {
            accepted = true;
        }
        return accepted;
    }
    
    private static void markAccepted(SharedPreferences prefs) {
        // Commit the edits!
        prefs.edit().putBoolean("eula.accepted", true).commit();
    }
    
    private static void finishActivity(final Activity activity) {
        activity.finish();
    }
    
    /**
     * Reads the text of the EULA from the raw/eula resource.
     * @return The EULA text.
     */
    private static CharSequence loadEulaText(final Activity activity) {
        BufferedReader in = null;
        String eulaText = "";
        try {
            in = new BufferedReader(new InputStreamReader(activity.getResources().openRawResource(R.raw.eula)));
            final StringBuilder builder = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                builder.append(line).append('\n');
            }
            // The text is assigned only after the whole resource is read. If an IOException occurs
            // partway, the message is the empty string, not a partial text. Every line, including
            // the last, ends with '\n'.
            eulaText = builder.toString();
        } catch (final IOException e) {
            // Ignored.
        } finally {
            closeQuietly(in);
        }
        return eulaText;
    }
    
    private static void closeQuietly(final Closeable in) {
        try {
            // in is still null if the reader was never built, so the close is skipped.
            if (in != null) {
                in.close();
            }
        } catch (final IOException e) {
            // Ignored.
        }
    }
}
