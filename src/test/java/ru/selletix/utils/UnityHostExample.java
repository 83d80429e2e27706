/*
 * Runs the library end to end in one Robolectric test, with each step's result printed instead of
 * asserted. The ad feed comes from a live URL given as the "feed" system property, so AsyncTask
 * work is left on its real executor, and the test polls for the activity that the request starts.
 * The captured banner intent is then launched and its package opened in the store.
 */
package ru.selletix.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The start: does Unity's part and calls the library as a game script would (see README). */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowApplication app = shadowOf(game.getApplication());
		UnityAndroidUtils.setActivity(game);
		System.out.println("language: " + UnityAndroidUtils.getLanguage());
		System.out.println("ru.selletix.utils installed: " + UnityAndroidUtils.isInstalledApplication("ru.selletix.utils"));
		System.out.println("foreground: " + UnityAndroidUtils.isApplicationForeground(game));
		UnityAndroidUtils.showSimpleAlert("Hello", "From the game");

		UnityAndroidUtils.startAdMyAppsRequest(System.getProperty("feed"));
		Intent started = null;
		// Up to 100 rounds of 50 ms give the background download about five seconds; each round
		// drains the main looper so that a posted start can land.
		for (int i = 0; i < 100 && started == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			started = app.getNextStartedActivity();
		}
		// Building the activity runs its onCreate, so the downloaded bytes must decode as an
		// image.
		String appPackage = Robolectric.buildActivity(BannerActivity.class, started).setup().get()
				.getIntent().getStringExtra("app_package");
		System.out.println("banner shown for: " + appPackage);
		UnityAndroidUtils.openInGooglePlay(appPackage);
		System.out.println("store link: " + app.getNextStartedActivity().getDataString());
	}
}
