/*
 * Static helpers that act on views the way a user would and then run the Robolectric main looper
 * until it is idle, so that posted listeners, fragment transactions and dialogs have finished
 * before a test reads a result.
 */
package com.obvozo.aneiv.ng.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/** Drives the app's views as a user does. */
final class Ui {

	private Ui() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tab(AppCompatActivity activity, int index) {
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(index));
		// Pending transactions run first, so the selected tab's fragment is attached before the
		// looper idles.
		activity.getSupportFragmentManager().executePendingTransactions();
		idle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
		idle();
	}

	static void select(View root, int id, int position) {
		((Spinner) root.findViewById(id)).setSelection(position);
		idle();
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	/** The window of the dialog fragment shown under the tag. */
	static View dialog(AppCompatActivity activity, String tag) {
		// Idling first lets pending transactions finish before the fragment is looked up.
		idle();
		Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		return dialog.getWindow().getDecorView();
	}

	static View root(AppCompatActivity activity) {
		return activity.getWindow().getDecorView();
	}
}
