package com.obvozo.aneiv.ng.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static AneIVLite start() {
		ActivityController<AneIVLite> controller = Robolectric.buildActivity(AneIVLite.class).setup();
		return controller.get();
	}

	/** Starts the app the way a user does after accepting the EULA. */
	static AneIVLite startAccepted() {
		AneIVLite activity = start();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		if (eula != null && eula.isShowing()) {
			eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void firstStartShowsEulaAndAcceptingIsRemembered() {
		AneIVLite activity = start();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula.isShowing());
		assertTrue(shadowOf(eula).getMessage().toString().contains("licence agreement"));

		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, activity.getSupportActionBar().getNavigationMode());

		AneIVLite again = start();
		assertSame(eula, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(again.isFinishing());
	}

	@Test
	public void refusingTheEulaFinishes() {
		AneIVLite activity = start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backingOutOfTheEulaFinishes() {
		AneIVLite activity = start();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
