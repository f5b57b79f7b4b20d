/*
 * Exercises the Website688283 screen. It covers reaching it from the launcher list and leaving by
 * Up, choosing the page to load from the NAVIGATION_PAGE extra, and restoring history on
 * recreation. It also covers routing link schemes to other apps or to toasts, the retry dialog for
 * a failed main page, the refresh item, the back key, renderer loss, geolocation prompts and
 * downloads. open builds and sets up the activity with an optional page extra, and client reads
 * the WebViewClient it installed. next pops the next started activity, so each routing check uses
 * up exactly one started intent. Several tests read the screen's webView and refreshItem fields
 * directly.
 */
package com.mivorio.dev625086.app610955;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
	/**
	 * The page loaded when no page, or an empty one, is named.
	 */
	private static final String HOME = "file:///android_asset/Website688283/index.html";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private Website688283 open(String page) {
		Intent intent = new Intent(app, Website688283.class);
		// A null page leaves the extra out entirely, so an absent extra and an empty one are
		// tested separately.
		if (page != null) {
			intent.putExtra("com.mivorio.dev625086.app610955.NAVIGATION_PAGE", page);
		}
		return Robolectric.buildActivity(Website688283.class, intent).setup().get();
	}

	private static WebViewClient client(Website688283 activity) {
		return shadowOf(activity.webView).getWebViewClient();
	}

	private Intent next() {
		// Removes the returned intent from the queue and gives null when nothing was started.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void launcherOpensTheScreenAndUpLeadsBack() {
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		ListView list = launcher.list;
		// The launcher's first list item is this screen's title, and clicking it must start this
		// screen.
		assertEquals(app.getString(R.string.Website688283_activity_title), list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Website688283.class.getName(), started.getComponent().getClassName());

		Website688283 web = Robolectric.buildActivity(Website688283.class, started).setup().get();
		// Up is consumed, starts the launcher and finishes this screen.
		assertTrue(web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(Activity000.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		assertTrue(web.isFinishing());
	}

	@Test
	public void opensItsPageOrTheNamedOneAndRestoresState() {
		// No extra and an empty extra both fall back to HOME; a path is appended to the screen's
		// asset folder.
		assertEquals(HOME, shadowOf(open(null).webView).getLastLoadedUrl());
		assertEquals(HOME, shadowOf(open("").webView).getLastLoadedUrl());
		assertEquals("file:///android_asset/Website688283/about.html", shadowOf(open("/about.html").webView).getLastLoadedUrl());

		ActivityController<Website688283> controller = Robolectric.buildActivity(Website688283.class, new Intent(app, Website688283.class)).setup();
		// Pushing a history entry and then recreating shows that the WebView's state is saved and
		// restored across recreation.
		shadowOf(controller.get().webView).pushEntryToHistory("file:///android_asset/Website688283/about.html");
		controller.recreate();
		WebView restored = controller.get().webView;
		assertEquals("file:///android_asset/Website688283/about.html", restored.getUrl());
	}

	@Test
	public void linksGoToTheirApps() {
		Website688283 web = open(null);
		WebViewClient client = client(web);
		WebView view = web.webView;

		// tel links become ACTION_DIAL and smsto links ACTION_SENDTO, each keeping the link as its
		// data.
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:555-0100"));
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0100", dial.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(view, "smsto:555-0100"));
		Intent sms = next();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:555-0100", sms.getDataString());

		// These schemes are all opened with ACTION_VIEW and the link unchanged.
		String[] viewed = { "mailto:a@example.com", "geo:47.6,-122.3", "market://details?id=x", "vnd.youtube:abc" };
		for (String link : viewed) {
			assertTrue(client.shouldOverrideUrlLoading(view, link));
			Intent intent = next();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(link, intent.getDataString());
		}

		// The app's own scheme, with a host naming this screen, starts the screen with the link's
		// path as the page extra.
		assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://Website688283/about.html"));
		Intent appLink = next();
		assertEquals(Website688283.class.getName(), appLink.getComponent().getClassName());
		assertEquals("/about.html", appLink.getStringExtra("com.mivorio.dev625086.app610955.NAVIGATION_PAGE"));

		// An unknown host starts nothing and shows a toast naming the link.
		assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://Nowhere"));
		assertNull(next());
		assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://Nowhere"), ShadowToast.getTextOfLatestToast());

		// A web link returns false so the WebView loads it itself.
		assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/page"));
		// about:blank is intercepted and replays the last link the client saw; here that loads the
		// web page into the view.
		assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
		assertEquals("https://example.com/page", shadowOf(view).getLastLoadedUrl());

		client.shouldOverrideUrlLoading(view, "tel:555-0199");
		next();
		// After a tel link, the replay starts the dial intent again.
		assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
		assertEquals("tel:555-0199", next().getDataString());
	}

	@Test
	public void linksWithNoAppShowTheirToast() {
		// With activity checking on, startActivity fails when nothing resolves, so each scheme's
		// own not-found toast appears.
		shadowOf(app).checkActivities(true);
		Website688283 web = open(null);
		WebViewClient client = client(web);
		assertTrue(client.shouldOverrideUrlLoading(web.webView, "tel:555-0100"));
		assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		assertTrue(client.shouldOverrideUrlLoading(web.webView, "mailto:a@example.com"));
		assertEquals(app.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
		assertTrue(client.shouldOverrideUrlLoading(web.webView, "geo:1,2"));
		assertEquals(app.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
		assertTrue(client.shouldOverrideUrlLoading(web.webView, "market://details?id=x"));
		assertEquals(app.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
		// sms is not the smsto case, so it falls through to the general not-found toast.
		assertTrue(client.shouldOverrideUrlLoading(web.webView, "sms:555"));
		assertEquals(app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedMainPageShowsRetryDialog() {
		Website688283 web = open(null);
		WebViewClient client = client(web);
		client.onPageStarted(web.webView, HOME, null);
		// An error for a sub-resource neither shows a dialog nor navigates away from the page.
		client.onReceivedError(web.webView, -2, "offline", "https://example.com/image.png");
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(HOME, shadowOf(web.webView).getLastLoadedUrl());

		// An error for the page being loaded blanks the view and shows a retry AlertDialog.
		client.onReceivedError(web.webView, -2, "offline", HOME);
		assertEquals("about:blank", shadowOf(web.webView).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the posted reload, after which HOME is loaded again.
		ShadowLooper.idleMainLooper();
		assertEquals(HOME, shadowOf(web.webView).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsThePageAndShowsProgress() {
		Website688283 web = open(null);
		WebViewClient client = client(web);
		// The refresh item's action view is expanded while a page loads and collapsed once it
		// finishes.
		client.onPageStarted(web.webView, "file:///android_asset/Website688283/about.html", null);
		assertTrue(web.refreshItem.isActionViewExpanded());
		client.onPageFinished(web.webView, "file:///android_asset/Website688283/about.html");
		assertFalse(web.refreshItem.isActionViewExpanded());

		// With a blank page on top of the history, refresh loads the last finished page instead.
		shadowOf(web.webView).pushEntryToHistory("about:blank");
		assertTrue(web.onOptionsItemSelected(web.refreshItem));
		assertEquals("file:///android_asset/Website688283/about.html", shadowOf(web.webView).getLastLoadedUrl());
	}

	@Test
	public void refreshWithNoPageReloads() {
		Website688283 web = open(null);
		// When no page has finished yet, refresh falls back to a single WebView reload.
		web.onOptionsItemSelected(web.refreshItem);
		assertEquals(1, shadowOf(web.webView).getReloadInvocations());
	}

	@Test
	public void backWalksHistoryFirst() {
		Website688283 web = open(null);
		// With history available, back goes back once and the screen stays; without it, goBack is
		// not called again.
		shadowOf(web.webView).setCanGoBack(true);
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
		assertFalse(web.isFinishing());
		shadowOf(web.webView).setCanGoBack(false);
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
	}

	@Test
	public void backAfterTheRendererIsGoneLeavesTheScreen() {
		Website688283 web = open(null);
		// The renderer loss is reported as handled and the screen drops its WebView. Back then
		// finishes the screen even though there is no view left to go back in.
		assertTrue(client(web).onRenderProcessGone(web.webView, null));
		assertNull(web.webView);
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
	}

	/**
	 * Records each answer as "origin allow retain", in order.
	 */
	static class Answers implements GeolocationPermissions.Callback {
		final List<String> answers = new ArrayList<>();

		@Override
		public void invoke(String origin, boolean allow, boolean retain) {
			answers.add(origin + " " + allow + " " + retain);
		}
	}

	@Test
	public void geolocationPromptsAreAnswered() throws Exception {
		Website688283 web = open(null);
		Answers answers = new Answers();
		// Geolocation is off by default, so the prompt is denied at once and not retained.
		shadowOf(web.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://a.example", answers);
		assertEquals("[https://a.example false false]", answers.answers.toString());

		// The flag is private, so reflection turns it on.
		java.lang.reflect.Field enabled = Website688283.class.getDeclaredField("geolocationEnabled");
		enabled.setAccessible(true);
		enabled.set(web, true);
		Answers pending = new Answers();
		shadowOf(web.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://b.example", pending);
		// The location permissions are not yet held, so the answer waits for the permission
		// result.
		assertTrue(pending.answers.isEmpty());
		String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
		int[] granted = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED };
		web.onRequestPermissionsResult(1, permissions, granted);
		// The same result arrives twice, but the pending prompt is answered only once.
		web.onRequestPermissionsResult(1, permissions, granted);
		assertEquals("[https://b.example true false]", pending.answers.toString());

		// With the permissions already granted, the prompt is allowed at once without a request.
		shadowOf(app).grantPermissions(permissions);
		Answers held = new Answers();
		shadowOf(web.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://c.example", held);
		assertEquals("[https://c.example true false]", held.answers.toString());
	}

	@Test
	public void downloadsGoToAnAppOrTheBrowser() {
		Website688283 web = open(null);
		// A download whose MIME type an app can view opens ACTION_VIEW with that type.
		shadowOf(web.webView).getDownloadListener().onDownloadStart("https://example.com/a.mp3", "ua", "", "audio/mpeg", 10);
		Intent intent = next();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("audio/mpeg", intent.getType());

		// With activity checking on and only a browser registered for https, the unknown type
		// cannot resolve. The screen then falls back to a browsable view of the bare link, with no
		// type.
		shadowOf(app).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
		shadowOf(web.webView).getDownloadListener().onDownloadStart("https://example.com/a.xyz", "ua", "", "application/x-unknown", 10);
		Intent fallback = next();
		assertNull(fallback.getType());
		assertTrue(fallback.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(Uri.parse("https://example.com/a.xyz"), fallback.getData());
	}
}
