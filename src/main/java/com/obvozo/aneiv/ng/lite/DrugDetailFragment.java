/*
 * Shows every column of one medication's database row as a list of name and value text views.
 * onCreate caches the application object and onCreateView inflates the layout. onActivityCreated
 * then finds the container, and onResume queries the row for the medication given to
 * setMedication, fills the container and closes the cursor.
 */
package com.obvozo.aneiv.ng.lite;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DrugDetailFragment extends DialogFragment {

    private GlobalVars globals;
    private Medication medication;
    private View rootView;
    private Bundle savedState;
    private LinearLayout drugListContainer;
    private String tableName = "ShowDataBase_Drug";
    private Cursor cursor = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        rootView = inflater.inflate(R.layout.show_database_ll_view, container, false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting application must be a GlobalVars, otherwise this cast throws
        // ClassCastException.
        globals = (GlobalVars)getActivity().getApplication();
        savedState = savedInstanceState;
    }

    public void setMedication(Medication medication) {
        this.medication = medication;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up here because rootView is only set once onCreateView has run, and onResume
        // needs this container to be non-null.
        drugListContainer = (LinearLayout)rootView.findViewById(R.id.show_database_drug_list);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The cursor is opened here and closed at the end, and the rows of an earlier resume are
        // replaced. This relies on setMedication having been called already.
        cursor = globals.getDbHelper().getMedicationCursorById(medication.getMedId());
        drugListContainer.removeAllViews();
        TextView text;
        int numCols = cursor.getColumnCount();
        String colName;
        // With no columns nothing is added, so the container stays empty after the clear above.
        if (numCols > 0) {
            // Each column adds two views: the column name in bold italic black, then its value in
            // red, so a row with 3 columns yields 6 text views.
            for (int i = 0; i<numCols; i++) {
                colName = cursor.getColumnName(i);
                text = new TextView(getActivity().getApplicationContext());
                text.setText(colName);
                text.setTextColor(Color.BLACK);
                text.setTypeface(null, Typeface.BOLD_ITALIC);
                drugListContainer.addView(text);
                text = new TextView(getActivity().getApplicationContext());
                text.setText(cursor.getString(i));
                text.setTextColor(Color.RED);
                drugListContainer.addView(text);
            }
        }
        // Closed as soon as the views are built, because the values are copied into the text views
        // and the cursor is not needed afterwards.
        cursor.close();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
