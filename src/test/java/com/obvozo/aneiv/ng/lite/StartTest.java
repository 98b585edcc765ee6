/*
 * Helpers shared by the other tests, plus tests of the first start. start builds the activity with
 * AsyncTask work run inline, and eula finds the licence dialog among the shown dialogs by its
 * title. startAccepted presses the licence's positive button and runs the looper. Acceptance is
 * stored, so a later start shows no licence and reopens the last selected tab.
 */
package com.obvozo.aneiv.ng.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static AneIVLite start() {
		// Runnable::run makes AsyncTask work run on the calling thread, so setup returns with that
		// work done.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<AneIVLite> controller = Robolectric.buildActivity(AneIVLite.class).setup();
		return controller.get();
	}

	/** The licence agreement on screen, if any. */
	static AlertDialog eula(AneIVLite activity) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Dialogs are matched by title, and only one still showing counts, since the shown
			// list also keeps dismissed dialogs.
			if (dialog.isShowing() && activity.getString(R.string.eula_title).equals(String.valueOf(shadowOf(dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** Starts the app the way a user does after accepting the EULA. */
	static AneIVLite startAccepted() {
		AneIVLite activity = start();
		AlertDialog eula = eula(activity);
		// No licence dialog appears when acceptance is already stored, and then the click is
		// skipped.
		if (eula != null) {
			eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling lets the work posted by the click finish before the activity is returned.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void firstStartShowsEulaAndAcceptingIsRemembered() {
		AneIVLite activity = start();
		AlertDialog eula = eula(activity);
		assertTrue(shadowOf(eula).getMessage().toString().contains("licence agreement"));

		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, activity.getSupportActionBar().getNavigationMode());
		// After acceptance the tabs start on index 2.
		assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("Built-in list", ((GlobalVars) activity.getApplication()).loadRecord(100).getListName());
		Ui.tab(activity, 4);

		AneIVLite again = start();
		// Both the acceptance and the last tab, 4, carry over to a fresh start.
		assertNull(eula(again));
		assertFalse(again.isFinishing());
		assertEquals(4, again.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void refusingTheEulaFinishes() {
		AneIVLite activity = start();
		eula(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backingOutOfTheEulaFinishes() {
		AneIVLite activity = start();
		// Cancelling the dialog finishes the activity, just as refusing does.
		eula(activity).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
