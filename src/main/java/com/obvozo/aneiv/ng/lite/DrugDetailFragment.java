package com.obvozo.aneiv.ng.lite;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.a.k;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows every column of one medication's cursor row as a bold name followed by its value in red.
 */
public class DrugDetailFragment extends k {

    private GlobalVars globals;
    private Medication medication;
    private View rootView;
    private Bundle savedState;
    private LinearLayout drugListContainer;
    private String tableName = "ShowDataBase_Drug";
    private Cursor cursor = null;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.a(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.show_database_ll_view, container, false);

        return rootView;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        globals = (GlobalVars)j().getApplication();
        savedState = savedInstanceState;
    }

    public void setMedication(Medication medication) {
        this.medication = medication;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // The cursor is opened here and closed at the end of r(). This relies on setMedication
        // having been called already.
        cursor = globals.getDbHelper().getMedicationCursor(medication.getMedId());
        drugListContainer = (LinearLayout)rootView.findViewById(R.id.show_database_drug_list);

    }

    @Override
    public void r() {
        super.r();
        TextView text;
        int numCols = cursor.getColumnCount();
        String colName;
        if (numCols > 0) {
            // Each column adds two views, the column name and then its string value.
            for (int i = 0; i<numCols; i++) {
                colName = cursor.getColumnName(i);
                text = new TextView(j().getApplicationContext());
                text.setText(colName);
                text.setTextColor(Color.BLACK);
                text.setTypeface(null, Typeface.BOLD_ITALIC);
                drugListContainer.addView(text);
                text = new TextView(j().getApplicationContext());
                text.setText(cursor.getString(i));
                text.setTextColor(Color.RED);
                drugListContainer.addView(text);
            }
        }
        cursor.close();
    }

    @Override
    public void s() {
        super.s();
    }
}
