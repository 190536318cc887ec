/*
 * Tests RunoActivity under Robolectric. Each test builds a fresh activity with launch() and checks
 * the visible effects through shadows: the WebView setup and its JavaScript bridge, the rating
 * prompt and store links, back and exit handling, interstitial ad calls, error reporting and
 * WebView teardown. Default shared preferences persist across launches within one test, so each
 * launch raises the rate counter. The rating test depends on the order of its launches.
 */
package pb.unoid;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.mopub.mobileads.MoPubInterstitial;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RunoActivityTest {
	private static final String PAGE = "file:///android_asset/web/runo.html";

	/**
	 * setup() drives the activity through create, start and resume, so side effects of launching,
	 * such as the counter write, have happened when this returns.
	 */
	private static RunoActivity launch() {
		return Robolectric.buildActivity(RunoActivity.class).setup().get();
	}

	private static ShadowWebView web(RunoActivity activity) {
		return shadowOf(activity.webview);
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Test
	public void launchLoadsThePageWithTheBridgeAndCountsTheLaunch() throws Exception {
		RunoActivity activity = launch();

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertTrue(activity.webview.getSettings().getJavaScriptEnabled());
		assertSame(activity, web(activity).getJavascriptInterface("Android"));
		assertEquals(PAGE, web(activity).getLastLoadedUrl());
		// One launch leaves the counter at 1. The asset checks confirm that the page calls the
		// bridge under the name "Android" and defines the onBackPressed function that the back
		// test loads.
		assertEquals(1, prefs(activity).getInt("rate_counter_1", 0));
		try (InputStream page = activity.getAssets().open("web/runo.html")) {
			String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(html.contains("Android.onShowMainMenu()"));
			assertTrue(html.contains("function onBackPressed()"));
		}
	}

	/**
	 * Every call is a new launch and so raises the rate counter. It returns null unless a rating
	 * dialog is open once the main menu is reported.
	 */
	private static AlertDialog rateDialogOnMainMenu() {
		RunoActivity activity = launch();
		activity.onShowMainMenu();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void ratePromptFromSecondLaunchReturnsAfterLaterAndStopsOnceRated() {
		// Trace: launch 1 sets the counter to 1 with no dialog, and launch 2 sets it to 2 with a
		// dialog. Later resets it to 0, so launches 3 and 4 repeat the null-then-dialog pattern.
		// Once rated, no further launch prompts.
		assertNull(rateDialogOnMainMenu());

		AlertDialog dialog = rateDialogOnMainMenu();
		assertNotNull(dialog);
		Context context = dialog.getContext();
		assertEquals(context.getString(R.string.rate_app), shadowOf(dialog).getTitle().toString());
		assertEquals(context.getString(R.string.rate_now), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(context.getString(R.string.later), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The click's effects are only checked after the main looper is idled, so the preference
		// reads come after the queued work runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, prefs(context).getInt("rate_counter_1", -1));

		assertNull(rateDialogOnMainMenu());
		dialog = rateDialogOnMainMenu();
		assertNotNull(dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs(context).getBoolean("rated_1", false));
		assertNull(rateDialogOnMainMenu());
	}

	private static Intent rateAppStarts(RunoActivity activity) {
		activity.rateApp();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Registers a default handler for this exact VIEW intent so the package manager can resolve
	 * it. With no such handler, rateApp starts nothing, as the first assertion shows.
	 */
	private static void handle(RunoActivity activity, String url) {
		ResolveInfo info = new ResolveInfo();
		info.isDefault = true;
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "store.Store";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
	}

	@Test
	public void rateAppOpensTheMarketElseTheWebStoreElseNothing() {
		RunoActivity activity = launch();
		assertNull(rateAppStarts(activity));

		// The web store URL is registered first, then the market URL. Once both resolve, the
		// market URI is the one started, so the market takes priority.
		String web = "http://www.amazon.com/gp/mas/dl/android?p=pb.unoid";
		handle(activity, web);
		assertEquals(Uri.parse(web), rateAppStarts(activity).getData());

		handle(activity, "market://details?id=pb.unoid");
		assertEquals(Uri.parse("market://details?id=pb.unoid"), rateAppStarts(activity).getData());
	}

	@Test
	public void backGoesToThePageAndExitFinishes() {
		RunoActivity activity = launch();
		activity.onBackPressed();
		assertEquals("javascript:onBackPressed()", web(activity).getLastLoadedUrl());
		assertFalse(activity.isFinishing());

		activity.exit();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void interstitialShowsOnlyALoadedAdAndLoadsAFreshOneAfterAShow() {
		RunoActivity activity = launch();
		// The spy still runs the real load and show, but lets calls be counted. load marks the ad
		// ready and notifies the listener, and show clears ready.
		MoPubInterstitial ad = spy(activity.mInterstitial);
		activity.mInterstitial = ad;

		activity.showInterstitial();
		verify(ad, never()).show();

		// The second load while an ad is ready does not reach the ad, so the count stays 1. After
		// show clears ready, a load goes through again.
		activity.loadInterstitial();
		activity.loadInterstitial();
		verify(ad, times(1)).load();
		activity.showInterstitial();
		verify(ad, times(1)).show();

		activity.loadInterstitial();
		verify(ad, times(2)).load();
	}

	@Test
	public void pageErrorsThrowToastAndCloseAndConsoleIsLogged() {
		RunoActivity activity = launch();
		try {
			// The bridge method rethrows the page's message as a RuntimeException. fail() catches
			// the case where nothing is thrown.
			activity.onJavascriptError("boom");
			fail();
		} catch (RuntimeException e) {
			assertEquals("boom", e.getMessage());
		}

		web(activity).getWebChromeClient().onConsoleMessage(new ConsoleMessage("hello", PAGE, 1, ConsoleMessage.MessageLevel.LOG));
		assertTrue(ShadowLog.getLogsForTag(RunoActivity.TAG).stream().anyMatch(log -> "hello".equals(log.msg)));

		// A load error shows a toast with the description after "Oh no! ", then finishes the
		// activity.
		web(activity).getWebViewClient().onReceivedError(activity.webview, -2, "net down", PAGE);
		assertEquals("Oh no! net down", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyBlanksRemovesAndDestroysTheWebView() {
		ActivityController<RunoActivity> controller = Robolectric.buildActivity(RunoActivity.class).setup();
		RunoActivity activity = controller.get();
		WebView webview = activity.webview;
		// The view and its container are captured before teardown so they can still be inspected
		// afterwards.
		ViewGroup screen = activity.findViewById(R.id.webviewScreen);

		// Runs pause and stop before destroy, matching a normal lifecycle. Destroying leaves the
		// page on about:blank, removes the WebView from its container and destroys it.
		controller.pause().stop().destroy();
		assertEquals("about:blank", shadowOf(webview).getLastLoadedUrl());
		assertEquals(0, screen.getChildCount());
		assertTrue(shadowOf(webview).wasDestroyCalled());
	}
}
