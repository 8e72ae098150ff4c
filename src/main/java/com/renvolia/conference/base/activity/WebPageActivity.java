/*
 * The start address is kept in a static field, so it is shared across instances; it is what
 * onStart loads and what the home button returns to. onCreate hides the WebView until the page
 * reports full progress, then shows it and hides the spinner. onStart loads the address whenever
 * the WebView is not on exactly that URL (compared ignoring case). The back key and header buttons
 * walk the WebView history, and the back icon is greyed once there is nothing to go back to.
 */
package com.renvolia.conference.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvolia.conference.base.R;
import com.renvolia.framework.controller.activity.FrameworkActivity;
import com.renvolia.framework.utils.URIManager;

/**
 * In-app browser for the "url" extra. Links starting with "http" stay inside the WebView. Other links
 * go to an external handler through URIManager.
 */
public class WebPageActivity extends FrameworkActivity {

	// ***********************************************************************************
	// VARIABLES
	// ***********************************************************************************
	private static final String TAG = "WebPageActivity";
	public static final int RESULT_EXIT = 1234;

	protected Activity activity;

	protected WebView webView = null;
	protected TextView textHeader = null;
	/**
	 * A subclass can clear this to supply its own layout; it is read before super.onCreate, so it
	 * must be set before then.
	 */
	protected boolean setContentView = true;


	/**
	 * Static, so a later instance opened without a "url" extra reuses the last address given.
	 */
	protected static String currentWebsiteURL;


	// ******************************************
	// CALLBACKS
	// ******************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before any content view is set, so this runs
		// ahead of setContentView and super.onCreate.
		if (setContentView) {
			// Show the progress indeterminate circle in the titlebar
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.webpage);
		}

		// Do normal onCreate() processing
		super.onCreate(savedInstanceState);

		if (app != null && app.frameworkInitialised) {

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.getString("url") != null) {

					currentWebsiteURL = extras.getString("url");

				}
			}

			setProgressBarVisibility(true);

			// Get a reference to the WebView GUI component
			webView = (WebView) findViewById(R.id.webPage);
			webView.setVerticalScrollbarOverlay(true);

			// Make it invisible for now
			webView.setVisibility(View.INVISIBLE);

			// Set initial WebChromeClient
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// Progress is reported in steps up to 100; only a finished load hides the
					// spinner and reveals the page.
					if (progress >= 100) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ProgressBar prgLoading = (ProgressBar) findViewById(R.id.prgLoading);
								if (prgLoading != null) {
									prgLoading.setVisibility(View.INVISIBLE);
								}

								// Show the WebView now
								if (webView != null) {
									webView.setVisibility(View.VISIBLE);
								}


							}
						});

					}
				}
			});

			// Touching the page gives the WebView focus so fields on the page can take key input;
			// returning false lets the WebView still handle the touch.
			webView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_DOWN:
							if (!v.hasFocus()) {
								v.requestFocus();
							}
							break;
					}
					return false;
				}
			});

			// Enable Javascript on the web page
			WebSettings webSettings = webView.getSettings();
			// JavaScript and DOM storage are turned on together because many pages need both to
			// work.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);

			// Check for override user agent in extras
			if (extras != null && extras.getString("user_agent") != null) {
				// An optional "user_agent" extra replaces the WebView's default agent string.
				webSettings.setUserAgentString(extras.getString("user_agent"));
			}

			// Set WebViewClient
			webView.setWebViewClient(new MyWebViewClient());
		} else {
			finish();
		}

	}



    @Override
	public void onStart() {
		super.onStart();

		// A first start has no URL loaded yet, so it always loads; a later start reloads the start
		// address when the view has moved to another page.
		if (webView.getUrl() == null || !currentWebsiteURL.equalsIgnoreCase(webView.getUrl())) {
			webView.loadUrl(currentWebsiteURL);
		}
	}


	// ******************************************
	// LISTENERS
	// ******************************************

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here: it steps back in page history, or closes the
		// screen when the history is empty.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// If there is a page to go back to, then go back to it
				if (webView.canGoBack()) {
					webView.goBack();
				}

				// Otherwise close activity
				else {
					finish();
				}

				// Consume the event and end it here
				return true;

			default:
				break;
		}

		// Pass up to super (and ultimately phone)
		return super.onKeyDown(keyCode, event);
	}

	// ******************************************
	// LISTENERS - HEADER
	// ******************************************
	public void onWebBackButtonListener(View view) {
		if (webView.canGoBack()) {
			ProgressBar prgLoading = (ProgressBar)findViewById(R.id.prgLoading);
			if (prgLoading!=null) {
				prgLoading.setVisibility(View.VISIBLE);
			}

			webView.goBack();

			ImageButton imb = (ImageButton) findViewById(R.id.btnWebBack);

			// Checked after goBack so the icon shows whether another step back remains.
			if (webView.canGoBack()) {
				imb.setImageResource(R.drawable.tab_prev);
			} else {
				imb.setImageResource(R.drawable.tab_prev_disabled);
			}
		}
	}

	public void onWebForwardButtonListener(View view) {
		if (webView.canGoForward()) {

			ProgressBar prgLoading = (ProgressBar)findViewById(R.id.prgLoading);
			if (prgLoading!=null) {
				prgLoading.setVisibility(View.VISIBLE);
			}

			webView.goForward();
		}
	}

	public void onWebRefreshButtonListener(View view) {
		ProgressBar prgLoading = (ProgressBar)findViewById(R.id.prgLoading);
		if (prgLoading!=null) {
			prgLoading.setVisibility(View.VISIBLE);
		}

		webView.reload();
	}

	public void onWebHomeButtonListener(View view) {
		ProgressBar prgLoading = (ProgressBar)findViewById(R.id.prgLoading);
		if (prgLoading!=null) {
			prgLoading.setVisibility(View.VISIBLE);
		}
		// History is cleared before the start address is loaded again.
		webView.clearHistory();

		webView.loadUrl(currentWebsiteURL);
	}

	public void onWebExternalButtonListener(View view) {
		String url = webView.getUrl();
		// Encoded spaces are turned back into plain spaces before URIManager builds an intent; a
		// null intent means nothing is opened.
		url = url.replace("%20"," ");
		Intent intent = URIManager.actionURI(url,null,null);
		if (intent != null) {
			try {
				startActivityForResult(intent,2);
			} catch (Exception e) {
				Toast.makeText(this, "No app can open this link.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A WebView that never loaded a page has no original URL, so the screen closes when the
		// external app returns.
		if (webView.getOriginalUrl() == null) {
			finish();
		}
	}

	// ******************************************
	// INNER OBJECTS
	// ******************************************
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only web URLs load here; a deep link carrying a web address goes to its app. Returning
			// true means the WebView never navigates on its own.
			if (url.startsWith("http")) {
				view.loadUrl(url);
			} else {
				url = url.replace("%20"," ");
				Intent intent = URIManager.actionURI(url,null,null);
				if (intent != null) {
					try {
						// Request code 2 brings the result back to onActivityResult; when no app
						// can handle the intent, a toast is shown instead.
						startActivityForResult(intent,2);
					} catch (Exception e) {
						Toast.makeText(WebPageActivity.this, "No app can open this link.", Toast.LENGTH_SHORT).show();
					}
				}
			}
			return true;
		}

		/**
		 * Runs after every page load so the back icon matches the new history state.
		 */
		@Override
		public void onPageFinished( final WebView view, String url ) {
			// Show/hide WebView controls
			ImageButton imb;
			imb = (ImageButton)findViewById(R.id.btnWebBack);
			if (imb!=null) {
				if (view.canGoBack()) {
					imb.setImageResource(R.drawable.tab_prev);
				} else {
					imb.setImageResource(R.drawable.tab_prev_disabled);
				}
			}
		}

	}

}
