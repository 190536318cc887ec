/*
 * Hosts a game page bundled as a local asset inside a full-screen WebView and connects it to
 * native features through a script bridge named "Android". The page calls back into the activity
 * to exit, preload and show an interstitial ad, open the store listing, and ask for a rating when
 * its main menu appears. A launch counter and a rated flag in the default shared preferences
 * decide when the rating dialog appears. Bridge calls arrive off the UI thread, so each one that
 * touches views or the ad posts its work through runOnUiThread.
 */
package pb.unoid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener;

import java.util.List;

public class RunoActivity extends Activity {
	/**
	 * Counter incremented on every onCreate and read back when the main menu opens; reset to zero
	 * by the dialog's "later" button.
	 */
	private static final String PREF_RATE_COUNTER = "rate_counter_1";
	/**
	 * Set to true once the user picks "rate now", after which the dialog is never offered again.
	 */
	private static final String PREF_RATED = "rated_1";
	/**
	 * With a threshold of 2, a fresh install shows no dialog on launch 1 (counter 1) and can show
	 * it on launch 2 (counter 2).
	 */
	private static final int RATE_DIALOG_THRESHOLD_COUNTER = 2;
	private ViewGroup layout;
	WebView webview;
	static final String TAG = "RUNO";
	MoPubInterstitial mInterstitial;

	/**
	 * True between the ad's loaded callback and the next show, so repeated preload requests from
	 * the page do not reload an ad that is already waiting.
	 */
	private boolean interstitialLoaded = false;
 
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// The page layout assumes portrait, so rotation is locked here rather than handled in the
		// page.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.webview_screen);
		mInterstitial = new MoPubInterstitial(this, "YOUR_MOPUB_AD_UNIT_ID");
		mInterstitial.setInterstitialAdListener(new InterstitialAdListener() {
			
			@Override
			public void onInterstitialShown(MoPubInterstitial interstitial) {		
			}
			
			@Override
			public void onInterstitialLoaded(MoPubInterstitial interstitial) {
				Log.i(TAG, "MoPub interstitial loaded");
				interstitialLoaded = true;
			}
			
			@Override
			public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
				Log.i(TAG, "MoPub interstitial failed");	
			}
			
			@Override
			public void onInterstitialDismissed(MoPubInterstitial interstitial) {
				
			}
			
			@Override
			public void onInterstitialClicked(MoPubInterstitial interstitial) {
				
			}
		});

		layout = findViewById(R.id.webviewScreen);


		webview = findViewById(R.id.webview);
		webview.setBackgroundColor(Color.BLACK);
		webview.setLayerType(View.LAYER_TYPE_NONE, null);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(false);
		
		webview.getSettings().setUseWideViewPort(false);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// This setting exists only from Jelly Bean onward, so older devices skip it.
			webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}

		webview.getSettings().setSupportZoom(false);
		
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setDatabaseEnabled(true);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			// An explicit database path is only applied before KitKat; newer WebViews manage the
			// location themselves.
			webview.getSettings().setDatabasePath(this.getFilesDir()+"/databases/");
		}

		// Exposes this activity to page scripts as the object "Android"; on newer platforms only
		// the methods marked @JavascriptInterface are reachable.
		webview.addJavascriptInterface(this, "Android");
		
		webview.setWebChromeClient(new WebChromeClient() {
			  @Override
			  public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			    // Routes the page's console output to logcat; returning true marks the message as
			    // handled.
			    Log.i(TAG, consoleMessage.message());
				return true;
			  }
		});
		
		webview.setWebViewClient(new WebViewClient() {		
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e(TAG, description);
				Toast.makeText(RunoActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
				// Any load error closes the activity after the toast, since the game cannot run
				// without its page.
				RunoActivity.this.finish();
			}

		});

		// Counted before the page loads, so the main menu's check on this launch already sees the
		// new value.
		incrementStartCounter();

		loadGameUrl();

	}

	private void loadGameUrl() {

			String url = "file:///android_asset/web/runo.html";

			Log.i(TAG, "Load url: " + url);
			webview.loadUrl(url);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public void onBackPressed() {
		// The press is handed to the page's own handler and super is not called, so the activity
		// only closes when the page calls exit().
		webview.loadUrl("javascript:onBackPressed()");
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.i(TAG, "Destroing webview");
		
		// Blanking the page and detaching the WebView from its parent come before destroy(), which
		// expects a detached view.
		webview.loadUrl("about:blank");
		layout.removeAllViews();
	    webview.removeAllViews();
	    webview.destroy();
	    
	    mInterstitial.destroy();
	}
	
	/**
	 * Yields true only when the rated flag is unset and the counter has reached the threshold; any
	 * preference error yields false.
	 */
	private boolean shouldShowRateAppDialog() {
		boolean shouldShowRateDialog = false;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean rated = prefs.getBoolean(PREF_RATED, false);

			if (!rated) {
				if (isRateAppTresholdReached()) {
					shouldShowRateDialog = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return shouldShowRateDialog;
	}

	// RETURNS COUNTER VALUE
	private int incrementStartCounter() {
		int startCounter = 0;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			startCounter = prefs.getInt(PREF_RATE_COUNTER, 0);
			startCounter++;
			prefs.edit().putInt(PREF_RATE_COUNTER, startCounter).commit();

		} catch (Exception e) {
			e.printStackTrace();
			startCounter = 0;
		}

		return startCounter;
	}
	
	private boolean isRateAppTresholdReached() {
		boolean reached = false;
		SharedPreferences prefs;
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The stored int is widened to long for the comparison; the stored value is unchanged.
			long startCounter = prefs.getInt(PREF_RATE_COUNTER, 0);
			if (startCounter >= RATE_DIALOG_THRESHOLD_COUNTER) {
				reached = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return reached;
	}

	private void showRateAppDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(RunoActivity.this)
		.setTitle(R.string.rate_app)
		.setMessage(R.string.please_rate_app)
		.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				prefs.edit().putBoolean(PREF_RATED, true).commit();
				dialog.dismiss();

				rateApp();
			}})
			.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// Resetting to zero means two more launches are needed before the dialog
					// returns; for example, the next launch makes the counter 1 and the one after
					// that makes it 2.
					prefs.edit().putInt(PREF_RATE_COUNTER, 0).commit();
				}})
				.create();
		alertDialog.show();
	}
	
	@JavascriptInterface
	public void onJavascriptError(final String info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The script's error text is rethrown as an unchecked exception on the UI thread,
				// so the failure surfaces as an uncaught exception in the app.
				throw new RuntimeException(info);
			}
		});
	}	
	
	@JavascriptInterface
	public void exit() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RunoActivity.this.finish();
			}
		});
	}
	
	@JavascriptInterface
	public void rateApp() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Resolves an intent that opens this app's own listing; a null result means no
				// installed activity can open it, so nothing is started.
				Intent rateAppIntent = showApp(RunoActivity.this, RunoActivity.this.getApplicationContext().getPackageName());
				if (rateAppIntent != null) {
					try {
						RunoActivity.this.startActivityForResult(rateAppIntent, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Tries the market scheme first and falls back to a web store URL; returns null when neither
	 * resolves to an activity.
	 */
	public static Intent showApp(final Activity activity, final String appPackageName) {
		Intent rateIntent = new Intent(Intent.ACTION_VIEW);
		String url = "market://details?id=" + appPackageName;
		rateIntent.setData(Uri.parse(url));
		if (!isIntentAvailable(activity, rateIntent)) {
			rateIntent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName));
			if (!isIntentAvailable(activity, rateIntent)) {
				rateIntent = null;
			}
		}
		return rateIntent;
	}
	
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		// MATCH_DEFAULT_ONLY limits the query to activities that accept the default category,
		// which is what startActivity would use.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			return true;
		}

		return false;
	}
	
	@JavascriptInterface
	public void loadInterstitial() {
		Log.d(TAG, "Preload interstitial");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips loading while an ad is already loaded; a failed load leaves the flag
				// false, so the next call retries.
				if(!interstitialLoaded) {
					try {
						mInterstitial.load();
					} catch(Throwable t) {
						Log.e(TAG, t.getMessage(), t);
					}
				}
			}
		});
	}

	
	@JavascriptInterface
	public void showInterstitial() {
		Log.d(TAG, "Show interstitial");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mInterstitial.isReady()) {
	    			mInterstitial.show();
	    			// Clearing the flag after showing lets the next loadInterstitial fetch a fresh
	    			// ad; if the ad is not ready, nothing happens and the flag is kept.
	    			interstitialLoaded = false;
				}
			}
		});
	}
	
	@JavascriptInterface
	public void onShowMainMenu() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The check runs each time the page reports its main menu, so the dialog can
				// appear again on every return to the menu until it is rated or the counter is
				// reset.
				if (shouldShowRateAppDialog()) {
					showRateAppDialog();
				}
			}
		});

	}	


}
