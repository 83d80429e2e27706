/*
 * Exercises each static entry point of UnityAndroidUtils against a plain Robolectric activity
 * registered as the game. Each test gets a fresh local HTTP server, so the ad request downloads a
 * real feed and banner over a socket. AsyncTask work runs inline, and request() then drains the
 * main looper so that any posted result starts its activity before the recorded intent is read.
 * Shadow services stand in for the system: the keyguard and process list decide foreground state,
 * and checkActivities decides whether an intent can be resolved.
 */
package ru.selletix.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UnityAndroidUtilsTest {
	private Activity game;
	private ShadowApplication app;
	private HttpServer server;
	private int feeds;

	@Before
	public void setUp() throws Exception {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityAndroidUtils.setActivity(game);
		app = shadowOf(game.getApplication());
		// Any AsyncTask background work now runs on the calling thread instead of a pool, so the
		// download finishes inside startAdMyAppsRequest.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port; base() reads the real one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		// Every test can reach this banner; a feed that points elsewhere gets a 404 from the
		// server.
		serve("/banner.png", 200, "banner bytes");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void isInstalledApplicationMatchesExactName() {
		// The package under test is installed in Robolectric, so it serves as the positive case.
		assertTrue(UnityAndroidUtils.isInstalledApplication("ru.selletix.utils"));
		assertFalse(UnityAndroidUtils.isInstalledApplication("com.example.game"));
		// The same name in different case must not match.
		assertFalse(UnityAndroidUtils.isInstalledApplication("RU.SELLETIX.UTILS"));
	}

	@Test
	public void openInGooglePlayOpensMarketThenFallsBackToWeb() {
		UnityAndroidUtils.openInGooglePlay("com.example.game");
		// With activity checks off, Robolectric accepts the market intent even though nothing
		// handles it.
		assertEquals("market://details?id=com.example.game", app.getNextStartedActivity().getDataString());

		// Now an intent with no registered handler fails to start. Only the web URL gets a
		// handler, so success means the market attempt failed and the fallback ran.
		app.checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.game"));
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		UnityAndroidUtils.openInGooglePlay("com.example.game");
		assertEquals(web.getData(), app.getNextStartedActivity().getData());
	}

	@Test
	public void showSimpleAlertShowsDialogThatOnlyOkCloses() {
		UnityAndroidUtils.showSimpleAlert("Title", "Message");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Message", shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
	}

	@Test
	public void getLanguageFollowsDefaultLocale() {
		Locale.setDefault(new Locale("ru", "RU"));
		assertEquals("ru", UnityAndroidUtils.getLanguage());
	}

	@Test
	public void isApplicationForegroundNeedsUnlockedForegroundProcess() {
		assertTrue(UnityAndroidUtils.isApplicationForeground(game));
		// Restricted input mode is how the keyguard shadow reports a locked screen, which must
		// count as not foreground even while the process is in front.
		shadowOf(game.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		assertFalse(UnityAndroidUtils.isApplicationForeground(game));
		shadowOf(game.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
		// Clearing the lock first leaves the process importance as the only cause of the final
		// false.
		toBackground();
		assertFalse(UnityAndroidUtils.isApplicationForeground(game));
	}

	@Test
	public void adRequestShowsBannerOfFirstEnabledAppNotInstalled() throws Exception {
		Intent banner = request(200, feed());
		assertEquals(BannerActivity.class.getName(), banner.getComponent().getClassName());
		assertEquals("com.example.game", banner.getStringExtra("app_package"));
		assertArrayEquals("banner bytes".getBytes("UTF-8"), banner.getByteArrayExtra("banner"));
	}

	@Test
	public void adRequestShowsNothingOnAnyFailure() throws Exception {
		assertNull("feed not 200", request(203, feed()));
		// The replace removes every "enable":false field, so an entry without the key must fail
		// the whole request rather than count as enabled.
		assertNull("entry lacks enable", request(200, feed().replace("\"enable\":false,", "")));
		// No context exists for missing.png, so the server answers 404.
		assertNull("banner 404", request(200, feed().replace("banner.png", "missing.png")));
		toBackground();
		assertNull("not foreground", request(200, feed()));
	}

	private void toBackground() {
		// The process list holds only this pid, marked cached, so the utility sees its own process
		// as in the background.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.pid = android.os.Process.myPid();
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(game.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
	}

	private String feed() throws Exception {
		// The fixture points at localhost:8000; rewriting that to this test's server keeps the
		// banner URLs reachable.
		return new String(Files.readAllBytes(Paths.get("stubs/admyapps/apps.json")), "UTF-8").replace("http://localhost:8000", base());
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void serve(String path, int status, String body) throws Exception {
		byte[] bytes = body.getBytes("UTF-8");
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	private Intent request(int status, String feed) throws Exception {
		// Each call needs a new path, because HttpServer rejects a second context on a path that
		// is already registered.
		String path = "/feed" + feeds++;
		serve(path, status, feed);
		UnityAndroidUtils.startAdMyAppsRequest(base() + path);
		// Draining the main looper delivers whatever the finished request posted there, such as
		// starting BannerActivity.
		shadowOf(Looper.getMainLooper()).idle();
		return app.getNextStartedActivity();
	}
}
