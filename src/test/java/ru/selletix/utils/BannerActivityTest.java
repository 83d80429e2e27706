/*
 * Drives BannerActivity under Robolectric with a real PNG and a fixed package, then checks what it
 * shows and what each tap starts. A plain Activity is registered with UnityAndroidUtils as the
 * game first, because the store link is opened through that class. The application shadow records
 * every started activity, so each test reads what a click launched.
 */
package ru.selletix.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BannerActivityTest {
	private ShadowApplication app;
	private BannerActivity banner;
	private ViewGroup root;

	@Before
	public void setUp() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityAndroidUtils.setActivity(game);
		app = shadowOf(game.getApplication());
		Intent intent = new Intent(game, BannerActivity.class).putExtra("app_package", "com.example.game")
				.putExtra("banner", Files.readAllBytes(Paths.get("stubs/admyapps/banner.png")));
		banner = Robolectric.buildActivity(BannerActivity.class, intent).setup().get();
		// The content view's first child is the FrameLayout from onCreate; child 0 is the image
		// and child 1 the close button, following the addView order.
		root = (ViewGroup) ((ViewGroup) banner.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void showsTheBannerItWasGiven() {
		BitmapDrawable image = (BitmapDrawable) ((ImageView) root.getChildAt(0)).getDrawable();
		// These are the pixel dimensions of the banner.png fixture, so they show the bytes were
		// decoded rather than replaced.
		assertEquals(320, image.getBitmap().getWidth());
		assertEquals(100, image.getBitmap().getHeight());
	}

	@Test
	public void tapOnBannerOpensStorePageAndCloses() {
		root.getChildAt(0).performClick();
		assertEquals("market://details?id=com.example.game", app.getNextStartedActivity().getDataString());
		assertTrue(banner.isFinishing());
	}

	@Test
	public void closeControlClosesWithoutOpeningAnything() {
		root.getChildAt(1).performClick();
		// Null means nothing was started, so the close button must not touch the store.
		assertNull(app.getNextStartedActivity());
		assertTrue(banner.isFinishing());
	}
}
