/*
 * Dialog fragment that inflates the tools menu layout and asks to take part in the options menu;
 * its confirm-dialog result callback is empty, and its other overrides only call the superclass.
 */
package com.obvozo.aneiv.ng.lite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ToolsMenuFragment extends android.support.v4.app.DialogFragment implements
HiddenDrugsDialog.ConfirmListener
{
	private static String TAG = "ToolsFragment";
	private View menuView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// A new view is inflated on each call and kept in menuView.
		menuView = inflater.inflate(R.layout.tools_menu_tab, container, false);
		
		return menuView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResult(boolean true_for_okay_false_for_cancel)
	{
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
