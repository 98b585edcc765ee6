package com.obvozo.aneiv.ng.lite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ToolsMenuFragment extends android.support.v4.a.k implements
ConfirmDialog.ConfirmListener
{
	private static String TAG = "ToolsFragment";
	private View menuView;

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.a(inflater, container, savedInstanceState);

		// The view is not attached to container here, so the caller adds it.
		menuView = inflater.inflate(R.layout.tools_menu_tab, container, false);
		
		return menuView;
	}
	
	@Override
	public void a(Bundle savedInstanceState)
	{
		super.a(savedInstanceState);
		e(true);
	}

	@Override
	public void onResult(boolean true_for_okay_false_for_cancel)
	{
	}
	
	@Override
	public void d(Bundle savedInstanceState)
	{
		super.d(savedInstanceState);
		
		
	}

	@Override
	public void s()
	{
		super.s();
	}
}
