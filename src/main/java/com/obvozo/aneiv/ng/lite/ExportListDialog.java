/*
 * Shows a dialog where the user reviews a list's id, author, name and description before it is
 * exported. setGlobals must be called before setExportList, which fills in defaults through
 * globals, and both must come before the dialog is created. OK checks the id, copies the fields
 * and the time captured when the dialog opened into the list, and passes it to callback with save
 * true; Cancel passes the list back unchanged with save false.
 */
package com.obvozo.aneiv.ng.lite;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ExportListDialog extends android.support.v4.app.DialogFragment {

    private GlobalVars globals;
    private Dialog dialog;
    private Button okButton;
    private Button cancelButton;
    private EditText listIdField;
    private EditText createdByField;
    private EditText nameField;
    private EditText descriptionField;
    private TextView exportedLabel;
    private ListInfo exportList = null;
    private Long exportedTime = 0l;
    private Resources resources;
    /**
     * Must be set by the caller before either button is pressed; it receives the list and whether
     * to save it.
     */
    public ResultCallback callback = null;

    public void setExportList(ListInfo exportList) {
        this.exportList = globals.applyDefaults(exportList);
    }

    public void setGlobals(GlobalVars globals) {
        this.globals = globals;
    }

    /**
     * save is true only when the user confirmed with OK and the id was accepted.
     */
    interface ResultCallback {
        void onResult(ListInfo exportList, boolean save);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        setCancelable(true);
        dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.export_database);
        resources = globals.getAppResources();
        // The window takes the screen width and only the height its content needs.
        WindowManager.LayoutParams wlmp = new WindowManager.LayoutParams();
        wlmp.alpha = 0.0f;
        wlmp.copyFrom(dialog.getWindow().getAttributes());
        wlmp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlmp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.setCancelable(true);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.getWindow().setAttributes(wlmp);
        listIdField = (EditText) dialog.findViewById(R.id.list_id);
        listIdField.setText(String.valueOf(exportList.getListId()));
        try {
            // An id below minLocalListId is flagged.
            if (exportList.getListId() < globals.minLocalListId) {
                listIdField.setError(resources.getString(R.string.needs_to_be_bigger_than) + " " + globals.minLocalListId);
            }
        } catch (ClassCastException nfe) {
            listIdField.setText(String.valueOf(globals.minLocalListId));
        }
        createdByField = (EditText) dialog.findViewById(R.id.list_createdby);
        createdByField.setText(exportList.getCreatedBy());
        nameField = (EditText) dialog.findViewById(R.id.list_name);
        nameField.setText(exportList.getListName());
        descriptionField = (EditText) dialog.findViewById(R.id.list_description);
        descriptionField.setText(exportList.getDescription());
        // The export time is taken once, when the dialog opens; the same value is shown and stored
        // on OK.
        exportedTime = globals.getCurrentTime();
        exportedLabel = (TextView) dialog.findViewById(R.id.list_exported);
        exportedLabel.setText(globals.formatTime(11, exportedTime));
        okButton = (Button) dialog.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Accepts an id of at least minLocalListId.
                int listId = 0;
                try {
                    // The typed text is parsed as an int, e.g. "42" gives 42, which is accepted
                    // only if it is at least minLocalListId.
                    listId = Integer.valueOf(listIdField.getText().toString());
                } catch (NumberFormatException nfe) {
                    // Non-digits or values above 2147483647 stay 0 and get the error below
                }
                if (listId >= globals.minLocalListId) {
                    // Only on a valid id are the edited fields copied into the list; the dialog
                    // closes before the callback runs.
                    exportList.setListId(listId);
                    exportList.setCreatedBy(createdByField.getText().toString());
                    exportList.setListName(nameField.getText().toString());
                    exportList.setDescription(descriptionField.getText().toString());
                    exportList.setCreated(String.valueOf(exportedTime));
                    dialog.dismiss();
                    callback.onResult(exportList, true);
                } else {
                    try {
                        // Below the minimum the dialog stays open and the id field shows an error.
                        listIdField.setError(resources.getString(R.string.needs_to_be_bigger_than) + " " + globals.minLocalListId);
                    } catch (ClassCastException nfe) {
                        listIdField.setText(String.valueOf(globals.minLocalListId));
                    }
                }
            }
        });
        cancelButton = (Button) dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The list is returned without the edits made in the fields.
                callback.onResult(exportList, false);
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }
}
