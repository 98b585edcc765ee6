/*
 * Dumps the database contents as plain text views: the active list's details, every stored list,
 * then every medication grouped under category headers. The dump is shown only in demo mode and
 * only when the active list is found. A missing list shows a toast instead, and a found list
 * outside demo mode leaves the container empty. Tapping a medication opens DrugDetailFragment for
 * that medication.
 */
package com.obvozo.aneiv.ng.lite;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ShowDatabaseFragment extends DialogFragment {

    private LinearLayout listContainer;
    private GlobalVars globals;
    private ArrayList<Medication> medications;
    private SparseArray<ListInfo> lists;
    private Category category;
    private Medication currentMedication;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept on the fragment and reused, which is why onResume clears its
        // children each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.show_database, container, false);
        }
        getDialog().setTitle("ShowDatabase");
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown as a normal dialog using the light platform theme.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light);
        globals = (GlobalVars)getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listContainer = (LinearLayout)rootView.findViewById(R.id.showDatabase);
    }

    @Override
    public void onResume() {
        super.onResume();
        int listId,listIndex;
        int catId = -1;
        int listKey;
        ListInfo listInfo, activeList;
        // The preference holds the id as a string with a default of "100"; a non-numeric value
        // makes Integer.valueOf throw NumberFormatException.
        listId = Integer.valueOf(globals.getPrefs().getString("activeListID", "100"));
        activeList = globals.getDbHelper().getList(listId);
        // The kept view still holds the rows of an earlier resume
        listContainer.removeAllViews();
        if ((activeList != null) && globals.isDemoMode()) {
            TextView text = new TextView(getActivity().getApplicationContext());
            text.setText("Database name:"+"Local database");
            text.setTextColor(Color.BLACK);
            listContainer.addView(text);
            text = new TextView(getActivity().getApplicationContext());
            text.setText("Active list name:"+activeList.getListName());
            text.setTextColor(Color.BLACK);
            listContainer.addView(text);
            text = new TextView(getActivity().getApplicationContext());
            text.setText("Active list dB version:"+activeList.getDbVersion());
            text.setTextColor(Color.BLACK);
            listContainer.addView(text);
            text = new TextView(getActivity().getApplicationContext());
            text.setText("Active list created by:"+activeList.getCreatedBy());
            text.setTextColor(Color.BLACK);
            listContainer.addView(text);
            text = new TextView(getActivity().getApplicationContext());
            text.setText("Active list created by contact:"+activeList.getCreatedByContact());
            text.setTextColor(Color.BLACK);
            listContainer.addView(text);
            text = new TextView(getActivity().getApplicationContext());
            text.setText("Active list created:"+activeList.getCreated());
            text.setTextColor(Color.BLACK);
            listContainer.addView(text);
            text = new TextView(getActivity().getApplicationContext());
            text.setText("Active list description:"+activeList.getDescription());
            text.setTextColor(Color.BLACK);
            listContainer.addView(text);
            text = new TextView(getActivity().getApplicationContext());
            text.setText("Active list med ids:"+activeList.getListString());
            text.setTextColor(Color.BLACK);
            listContainer.addView(text);
            lists = globals.loadLists("0","listId");
            // The loop goes by index, using keyAt and then get, so every entry is visited in the
            // SparseArray's ascending key order.
            for (listIndex = 0; listIndex < lists.size(); listIndex++) {
                listKey = lists.keyAt(listIndex);
                listInfo = lists.get(listKey);
                text = new TextView(getActivity().getApplicationContext());
                text.setTextColor(Color.BLACK);
                text.setText("\nID:"+listInfo.getListId()+
                "\nName:"+listInfo.getListName()+
                "\nCreated by:"+listInfo.getCreatedBy()+
                "\nDescription:"+listInfo.getDescription()+
                "\nCreated:"+listInfo.getCreated()+
                "->"+listInfo.getCreated()+
                "\nListString:"+listInfo.getListString());
                listContainer.addView(text);
            }
            medications = globals.getMedications();
            for (int i = 0; i<medications.size(); i++) {
                currentMedication = medications.get(i);
                // A header is added whenever the category differs from the previous medication's.
                // The grouping therefore depends on the list order: categories 1, 1, 2, 1 give the
                // headers 1, 2, 1.
                if (currentMedication.getCatId() != catId) {
                    category = globals.getCategoryById(currentMedication.getCatId());
                    // catId is taken from the category that was looked up, so the next comparison
                    // uses that category's id.
                    catId = category.getCatId();
                    text = new TextView(getActivity().getApplicationContext());
                    text.setText("Category #"+catId+" : "+category.getName());
                    text.setTextColor(Color.BLUE);
                    text.setTag(category);
                    text.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Category rows do nothing when clicked
                        }
                    });
                    listContainer.addView(text);
                }
                text = new TextView(getActivity().getApplicationContext());
                String updated;
                // Medications with an available update are marked with " (U)".
                if (currentMedication.isUpdateAvailable())
                    updated = " (U)";
                else
                    updated = "";
                text.setText("#"+currentMedication.getMedId()+" : "+currentMedication.getMedName()+updated);
                // The medication is stored as the tag so the click listener can read back which
                // row was tapped.
                text.setTag(currentMedication);
                text.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Medication med = (Medication)view.getTag();
                        DrugDetailFragment drugDetail = new DrugDetailFragment();
                        // Has to come before the fragment is shown, because its onResume() calls
                        // medication.getMedId().
                        drugDetail.setMedication(med);
                        drugDetail.show(getActivity().getSupportFragmentManager(),"DrugInfo");
                    }
                });
                text.setTextColor(Color.BLACK);
                listContainer.addView(text);
            }
        }
        else if (activeList == null)
        {
            Toast.makeText(getActivity(), "Could not find list with ID#"+listId, Toast.LENGTH_SHORT).show();
        }

    }

}
