/*
 * Builds a full-screen dialog that shows a category's list and category ids next to editable name,
 * description and user description fields, all filled from the entry. OK copies the three fields
 * back into the same entry object and reports it through saveCallback with saved set to true.
 * Cancel reports null, null and false. The two reset buttons only put the original name or
 * description back into the field; the entry itself changes only on OK.
 */
package com.obvozo.aneiv.ng.lite;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Dialog for editing a Category's name, description and user description. setEntry, setActivity
 * and saveCallback must be set before the dialog is created, because creation and the buttons use
 * them; without an entry it closes. setAnchorView is only passed back through the callback.
 */
public class CategoryDialogFragment extends android.support.v4.app.DialogFragment
{
	private TextView infoView;
	private Dialog dialog;
	private Button button;
	private EditText userDescriptionField;
	private EditText descriptionField;
	private EditText nameField;
	private ImageButton resetNameButton; 
	private ImageButton resetDescriptionButton;
	private Category entry;
	private Activity activity;
	private View anchorView;
	interface SaveCallback
	{
		void onCategoryEdited(Category entry, View view, boolean saved);
	} 
	/**
	 * Both buttons call this without a null check, so it must be set before either is pressed.
	 */
	public SaveCallback saveCallback = null;
	
	public void setEntry(Category input)
	{
		entry = input;
	}
	public void setActivity(Activity input)
	{
		activity = input;
	}
	public void setAnchorView(View view)
	{
		anchorView = view;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		super.onCreateDialog(savedInstanceState);
		// Recreated by the system (rotation, restore), the fragment has none of the fields the
		// caller sets, so it closes instead of building the dialog.
		if (entry == null) {
			setShowsDialog(false);
			dismiss();
			return null;
		}
		setCancelable(true);
		// Built from the activity passed to setActivity, not from getActivity(), so that activity
		// must still be alive.
		dialog = new Dialog(activity);
		dialog.setContentView(R.layout.show_database_category);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
		wlp.alpha = 0;
		wlp.copyFrom(dialog.getWindow().getAttributes());
		// Width and height are set after copyFrom, so they override the dialog's defaults and make
		// it fill the screen.
		wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		dialog.setCancelable(true);
		// Keeps the keyboard hidden when the dialog opens, even though it starts with editable
		// fields.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		window.setAttributes(wlp);
		infoView = (TextView) dialog.findViewById(R.id.list_id);
		// The ids are shown as read-only text; only the three text fields can be edited.
		infoView.setText(getResources().getString(R.string.list_text) + " id " + entry.getListId());
		infoView = (TextView) dialog.findViewById(R.id.cat_id);
		infoView.setText(getResources().getString(R.string.category_text) + " id " + entry.getCatId());
		nameField = (EditText) dialog.findViewById(R.id.name);
		nameField.setText(entry.getName());
		descriptionField = (EditText) dialog.findViewById(R.id.description);
		descriptionField.setText(entry.getDescription());
		userDescriptionField = (EditText) dialog.findViewById(R.id.user_description);
		userDescriptionField.setText(entry.getUserDescription());
		button = (Button) dialog.findViewById(R.id.ok);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The entry is changed in place before the callback, so the caller receives the
				// edited object itself.
				entry.setName(nameField.getText().toString());
				entry.setDescription(descriptionField.getText().toString());
				entry.setUserDescription(userDescriptionField.getText().toString());
				saveCallback.onCategoryEdited(entry, anchorView, true);
				dialog.dismiss();
			}
		});
		button = (Button) dialog.findViewById(R.id.cancel);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// On cancel both entry and view are null, so the callback must handle nulls when
				// saved is false.
				saveCallback.onCategoryEdited(null, null, false);
				dialog.dismiss();
			}
		});
	    resetNameButton = (ImageButton) dialog.findViewById(R.id.reset_name);
	    resetNameButton.setOnClickListener(new View.OnClickListener()
	    {
	    	@Override
	    	public void onClick(View view)
	    	{
	    		// Only the field text is reset; nothing is written to the entry until OK.
	    		nameField.setText(entry.getOriginalName());
	    	}
	    });
	    resetDescriptionButton = (ImageButton) dialog.findViewById(R.id.reset_description);
	    resetDescriptionButton.setOnClickListener(new View.OnClickListener()
	    {
	    	@Override
	    	public void onClick(View view)
	    	{
	    		descriptionField.setText(entry.getOriginalDescription());
	    	}
	    });
		dialog.show();
		return dialog;
	}
}
