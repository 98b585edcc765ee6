/*
 * Gives activities one indeterminate loading dialog, created on first use, reused by later calls
 * and dismissed when the activity stops.
 */
package com.obvozo.aneiv.ng.lite;

import android.app.ProgressDialog;

/**
 * Activity with progress dialog
 */
public class ProgressActivity extends android.support.v7.app.AppCompatActivity {

    public ProgressDialog progressDialog;

    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
        }

        progressDialog.show();
    }

    public void hideProgress() {
        // Safe to call before showProgress, since a missing or hidden dialog is skipped.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A dialog still showing is dismissed whenever the activity stops.
        hideProgress();
    }
}
