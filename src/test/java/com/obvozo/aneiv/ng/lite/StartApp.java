/*
 * Builds the activity, optionally accepting the licence and opening a tab, then lets the main
 * looper run. It picks the licence dialog, else the latest dialog if still showing, else the
 * activity window as the top view. That view's visible texts are printed and it is drawn to a PNG.
 */
package com.obvozo.aneiv.ng.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its users do, here in Robolectric: prints the texts of the window on top and
 * writes a picture of it to target/screen.png. Run by name (see README); -Daccept=true accepts the
 * licence first, -Dtab=N then opens tab N.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AneIVLite activity = Boolean.getBoolean("accept") ? StartTest.startAccepted()
				: Robolectric.buildActivity(AneIVLite.class).setup().get();
		// Integer.getInteger returns null when the tab property is unset, and then no tab is
		// selected.
		if (Integer.getInteger("tab") != null) {
			Ui.tab(activity, Integer.getInteger("tab"));
		}
		// Running queued main-thread work first lets dialogs and layouts settle before the window
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = StartTest.eula(activity) != null ? StartTest.eula(activity) : ShadowDialog.getLatestDialog();
		View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
				: activity.getWindow().getDecorView();
		printTexts(top);
		// Bitmap.createBitmap throws on a zero size, so a view with no measured size still gets a
		// 1 by 1 picture.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(top.getWidth(), 1), Math.max(top.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		top.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	private void printTexts(View view) {
		// An invisible or gone view is skipped together with its whole subtree, and empty texts
		// are not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
