/*
 * Hosts one WebView screen that loads a page from an intent extra (as an asset path), from saved
 * state, or from a string resource, and keeps a refresh menu item expanded while a page loads.
 * PageClient decides for each navigation whether the WebView loads the URL itself or hands it to
 * another app through an intent, and records the last target in lastUrl so an about:blank
 * navigation can return to it. When the current page fails to load, it blanks the view and offers
 * a retry dialog if the activity is resumed. ChromeClient grants geolocation only when it is
 * enabled and both location permissions are held; otherwise it stores the callback and origin for
 * onRequestPermissionsResult to answer. Lifecycle methods pause and resume the WebView and cookie
 * syncing, and save and restore its history.
 */
package com.mivorio.dev625086.app610955;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website688283 extends MivorioActivity {
	/**
	 * Expands the refresh action view, which serves as the loading indicator; it does nothing
	 * until onCreateOptionsMenu has set refreshItem, which is why that method starts it again if a
	 * load is already under way.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	WebView webView;
	/**
	 * Set by onCreateOptionsMenu and null before the menu is built.
	 */
	MenuItem refreshItem;
	/**
	 * True between onResume and onPause; showRetryDialog checks it so no dialog is shown while the
	 * activity is in the background.
	 */
	private boolean resumed;
	/**
	 * URL of the latest page start other than about:blank; the refresh item and the retry button
	 * reload it, and showRetryDialog compares against it to pick out main-page errors.
	 */
	private String pageUrl;
	final class PageClient extends WebViewClient {
		/**
		 * Last navigation target seen by handleUrl and its helpers; on an about:blank navigation
		 * handleUrl reparses it to reload or re-dispatch it. Starts empty.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Newer API overload; forwards the request URI to the same handleUrl used by the string
		 * overload.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri url = request.getUrl();
			return handleUrl(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// Null or empty URLs are consumed by returning true without loading, and are stored so
			// a later about:blank sees the same value.
			if (urlString != null && !urlString.equals("")) {
				Uri url = Uri.parse(urlString);
				return handleUrl(view, url);
			} else {
				lastUrl = urlString;
				return true;
			}
		}

		/**
		 * Records url as lastUrl, then builds the intent through IntentHelper with the original
		 * scheme passed along; returns true if the launch succeeds, or false after a toast if any
		 * exception is thrown, such as when no activity matches.
		 */
		private boolean openUri(Uri url, String originalScheme) {
			lastUrl = url.toString();
			try {
				Intent urlIntent = IntentHelper.createIntent(url, originalScheme);
				startActivity(urlIntent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Same pattern as openUri but with a plain action intent; a toastMessageId of 0 suppresses
		 * the toast on failure.
		 */
		private boolean openAction(String action, Uri data, int toastMessageId) {
			lastUrl = data.toString();
			try {
				Intent actionIntent = new Intent(action, data);
				startActivity(actionIntent);
				return true;
			} catch (Exception e) {
				if (toastMessageId != 0) {
					Toast.makeText(getApplicationContext(), toastMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
		
		/**
		 * Returns true when the navigation has been dealt with here (another app, a toast, or a
		 * redirected load) and false to let the WebView load the URL itself. Branch order matters:
		 * app links, tel, sms/smsto only when useExternalHandler is false, mailto, geo, market,
		 * vnd.youtube, then the external-handler path, then the two special URLs. Scheme branches
		 * return true even if the launch failed, so the WebView never loads those URIs itself.
		 */
		private boolean handleUrl(WebView view, Uri url) {
			String scheme = url.getScheme();
			String urlString = url.toString();
			if (UriUtils.isAppLink(url)) {
				if (!IntentHelper.handleAppLink(Website688283.this, url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// A tel URI is converted to a dial URI and opened with ACTION_DIAL, which shows
				// the dialer rather than placing the call.
				Uri dataUri = UriSanitizer.sanitize(UriUtils.toDialUri(url), 5432);
				openAction(Intent.ACTION_DIAL, dataUri,R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri dataUri = UriSanitizer.sanitize(url, 5432);
				openUri(dataUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				openAction(Intent.ACTION_VIEW, UriSanitizer.sanitize(url, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				openAction(Intent.ACTION_VIEW, UriSanitizer.sanitize(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				openAction(Intent.ACTION_VIEW, UriSanitizer.sanitize(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				openAction(Intent.ACTION_VIEW, UriSanitizer.sanitize(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
				Uri finalUri = null;
				try {
					if (UriUtils.isInternalUrl(url)) {
						lastUrl = urlString;
						return false;
					}
					finalUri = UriSanitizer.toExternalUri(url);
					String finalUrlString = finalUri.toString();
					try {
						IntentHelper.openInBrowser(view.getContext(), finalUrlString);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = finalUrlString;
					return true;
				} catch (Exception e) {
				}
				// Reached only when something in the try block threw; every case still returns
				// true with a toast, taking the display text from the original url or, when
				// conversion had already succeeded, from finalUri.
				String urlSafeString;
				if (UriUtils.isInternalUrl(url)) {
					urlSafeString = UriUtils.formatForDisplay(UriUtils.toDisplayString(url));
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, urlSafeString), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
					return true;
				} else if (finalUri != null) {
					urlSafeString = UriUtils.toDisplayString(finalUri);
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, urlSafeString), Toast.LENGTH_SHORT).show();
					lastUrl = finalUri.toString();
					return true;
				} else {
					urlSafeString = UriUtils.toDisplayString(url);
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, urlSafeString), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				url = Uri.parse(lastUrl);
				String lastUriScheme = null;
				if (url != null) {
					lastUriScheme = url.getScheme();
				}
				if ("mivorio".equals(lastUriScheme) ||
						"tel".equals(lastUriScheme) ||
						"mailto".equals(lastUriScheme) ||
						"geo".equals(lastUriScheme) ||
						"market".equals(lastUriScheme) ||
						"vnd.youtube".equals(lastUriScheme) ||
						"sms".equals(lastUriScheme) ||
						"smsto".equals(lastUriScheme)) {
					handleUrl(view, url);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Any other URL loads normally and becomes lastUrl.
				lastUrl = urlString;
			}
			
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the flag that onCreateOptionsMenu reads and collapses the refresh indicator.
			loadingPage = false;
			if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Pushes the cookie store to persistent storage after every finished page.
			CookieSyncManager.getInstance().sync();
			// Clearing history once about:blank finishes keeps the blank page, and everything
			// before it, out of the back stack that onKeyDown walks.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so pageUrl keeps the real page for retry and refresh after
			// showRetryDialog blanks the view.
			if (!url.equals("about:blank")) {
				pageUrl = url;
			}
			loadingPage = true;
			startRefreshAnimation();
		}

		private void showRetryDialog(final WebView view, String url) {
			// Acts only when the failing URL equals the current page; errors for sub-resources
			// such as an image, whose URL differs from pageUrl, are ignored.
			if (pageUrl != null && pageUrl.equals(url)) {
				// The page is blanked even when no dialog follows because the activity is paused
				// or finishing.
				view.loadUrl("about:blank");	
				if (!resumed) return;
				if (isFinishing()) return;
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website688283.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (pageUrl != null) {
							// Reads pageUrl at click time, so it reloads whichever page started
							// most recently.
							view.loadUrl(pageUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		/**
		 * Both error overloads pass the failing URL to showRetryDialog.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showRetryDialog(view, request.getUrl().toString());
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showRetryDialog(view, failingUrl);
		}
		
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the WebView and returns true so the app process is not killed along with
            // the renderer; webView stays null afterwards, which is why onKeyDown, the refresh
            // item, the pause and resume calls, state saving and onDestroy check it for null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] LOCATION_PERMISSIONS = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Pending geolocation prompt, held from onGeolocationPermissionsShowPrompt until the
	 * permission result or the dialog answers it; only one is held, so a newer prompt replaces an
	 * older one.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	final class ChromeClient extends WebChromeClient {
		/**
		 * For example, an estimated size of 5,000,000 bytes gives a 10,000,000-byte quota;
		 * currentQuota and totalUsedQuota are not consulted.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Increase the quota size to twice the estimated size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocation is disabled the origin is denied at once; the final false argument
			// means WebView does not retain the decision.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website688283.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Website688283.this,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Both permissions are already held, so the origin is allowed immediately.
					callback.invoke(origin, true, false);
				} else {
					// We need to request permission
					geoCallback = callback;
					geoOrigin = origin;
					// If Android asks for a rationale for either permission, an explanation dialog
					// comes first, where OK requests the permissions and Cancel or dismissal
					// denies; otherwise the request is made straight away.
					if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Website688283.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) ||
							android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Website688283.this,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										android.support.v4.app.ActivityCompat.requestPermissions(Website688283.this,
                                                LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Website688283.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, dialogListener)
								.setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						android.support.v4.app.ActivityCompat.requestPermissions(Website688283.this, LOCATION_PERMISSIONS, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
	/**
	 * Filled once from AppTitles in onCreate; -1 means it has not been looked up yet.
	 */
	int appTitleIndex = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website688283_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (appTitleIndex == -1) {
			appTitleIndex = AppTitles.getTitleIndex(this);
		}
		setToolbarTitle(R.string.Website688283_activity_title);

		// The CookieSyncManager must exist before onPageFinished, onPause and onResume call
		// getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// Both this setting and ChromeClient's prompt handling follow the geolocationEnabled flag.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database path inside the app's private data directory, built from the package name.
		final String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content compatibility and third-party cookies are set only on Lollipop and later,
		// where these APIs exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// The one zoomEnabled flag drives zoom gestures, overview mode and wide viewport together;
		// the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to any app that can view the URL with its MIME type; if none exists, the
		// URL opens in a browser instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Context context = webView.getContext();
					IntentHelper.openInBrowser(context, url);
				}
			}
		});
		
		String contentUrl = null;
		final android.content.Intent intent = getIntent();
		if (intent != null) {
			contentUrl = intent.getStringExtra("com.mivorio.dev625086.app610955.NAVIGATION_PAGE");
		}
		// A non-empty extra wins, then saved state on recreation, then the default page from
		// resources. The extra is appended directly to the asset prefix with no separator added,
		// so it must begin with the path separator it needs.
		if (contentUrl == null || contentUrl.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);	
			} else {
				webView.loadUrl(getString(R.string.Website688283_webview_content));
			}
		} else {
			contentUrl = "file:///android_asset/Website688283" + contentUrl;
			webView.loadUrl(contentUrl);
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Position.BANNER);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check covers the case where onRenderProcessGone has already destroyed and
		// cleared the view.
		if (webView != null) {
			webView.destroy();
		}
	}

	/**
	 * useExternalHandler sends non-internal links to a browser and disables the sms branch,
	 * geolocationEnabled gates location access, and zoomEnabled gates zoom; all start false.
	 */
	private boolean useExternalHandler = false;
	private boolean loadingPage = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// If a page started before the menu existed, the indicator is expanded now.
		if (loadingPage) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Position.BANNER);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; the activity handles it only when there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Refresh reloads pageUrl rather than the current URL, so after an error has
				// blanked the view it retries the failed page; reload() is used only before any
				// page has started.
				if (pageUrl != null) {
					webView.loadUrl(pageUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// Calls a no-argument WebView method by reflection, ignoring any failure
	private void invokeWebView(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods, and each failure is silently ignored, so a
				// missing method leaves the WebView untouched.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Pauses the WebView and stops cookie syncing, and clearing resumed stops retry dialogs
		// from appearing while in the background.
		invokeWebView("onPause");

		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// A result with no pending prompt breaks out to the superclass handler.
				if (geoCallback == null || geoOrigin == null) {
					break;
				}
				boolean granted = false;
				// Granted only if at least one result exists and every result is granted; an empty
				// array counts as denied. Example: GRANTED then DENIED sets granted to false on
				// the second entry.
				if (grantResults.length > 0) {
					granted = true;
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
				}
				geoCallback.invoke(geoOrigin, granted, false);
				// Cleared so a later result cannot invoke the same callback twice.
				geoCallback = null;
				geoOrigin = null;
				return;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		invokeWebView("onResume");

		// Mirrors onPause: resumes the WebView and cookie syncing and allows retry dialogs again.
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The saved history is what onCreate restores when the intent carries no navigation
			// extra.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
