/*
 * Opens the URL passed in the "html" extra in a JavaScript-enabled WebView and, after a set number
 * of page events, replaces the whole task with EmptyActivity. The two WebView callbacks share the
 * counter numLoads, and RELOAD, chosen from whether cookies exist for the URL, sets the threshold
 * at which onPageFinished moves on. Pressing back clears browser data and returns result 100 to
 * the caller.
 */
package com.melsavo.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.vistas.utiles.EmptyActivity;

import java.io.File;

public class WebViewActivity extends MyActivityFragment {
	
	File file;
	private WebView browser;
	/**
	 * Threshold for onPageFinished: 1 when cookies exist for the URL, 2 otherwise.
	 */
	private int RELOAD;
	/**
	 * Counts both intercepted navigations and finished pages.
	 */
	private int numLoads = 0;
	private MWebViewClient mwbc = null;
	
	public WebViewActivity() {}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

    	String html = "";
	    
	    Bundle extras = getIntent().getExtras();
	    if(extras != null){
    		// html stays "" when no extras are passed.
    		html = extras.getString("html");
	    }
	 
		setContentView(R.layout.fragment_tpv_web);
	
		browser = (WebView)this.findViewById(R.id.web_view);
		browser.getSettings().setJavaScriptEnabled(true);
	    browser.getSettings().setPluginState(WebSettings.PluginState.ON);
	    mwbc = new MWebViewClient();
	    browser.setWebViewClient(mwbc);
	    browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
	    browser.setWebChromeClient(new MWebChromeClient()); 
	    
	    // From API 19 the view is drawn with a software layer instead of hardware acceleration.
	    if (Build.VERSION.SDK_INT >= 19) {
	        browser.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }
	    // Page scripts can reach this object as window.HtmlViewer; only its @JavascriptInterface
	    // methods are callable.
	    browser.addJavascriptInterface(new MJSI(this), "HtmlViewer");
	    
	    CookieManager.getInstance().setAcceptCookie(true);
	    
	    
	    String coockie = CookieManager.getInstance().getCookie(html);
	    
	    Log.e("Cookies present: " + (coockie != null));
	    // Without stored cookies the page needs one extra load before continuing
	    if(coockie == null)
	    	RELOAD = 2;
	    else
	    	RELOAD = 1;

	    browser.loadUrl(html);
	}
	
	private class MWebViewClient extends WebViewClient {
	    
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("1>"+url);
			
			// With cookies, the first finish has already moved on. Without them, the first finish
			// sets numLoads to 1, and the next navigation raises it to 2, which launches
			// EmptyActivity and returns true so the WebView does not load that URL.
			numLoads = numLoads + 1;
			
			if(numLoads >= 2) {
				Intent intent = new Intent(WebViewActivity.this, EmptyActivity.class);
				// NEW_TASK together with CLEAR_TASK ends the current task, this activity included,
				// so EmptyActivity becomes its root.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				overridePendingTransition(0, 0);
				startActivity(intent);
				
				return true;
			}
			else
				return false;
	    }
	    
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.e("2>" + url);
	    }
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.e("3>>>" + url);
	        
			numLoads = numLoads + 1;
			
			// Example: with cookies, RELOAD is 1, so the first finished page moves straight on.
			if(numLoads >= RELOAD) {
				Intent intent = new Intent(WebViewActivity.this, EmptyActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				overridePendingTransition(0, 0);
				startActivity(intent);
				
			}
	    }
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e("4>"+errorCode);
	    }
		
		
	}
	
	private class MWebChromeClient extends WebChromeClient {
		/**
		 * Forwards page console output to the log; returning true marks each message handled.
		 */
		public boolean onConsoleMessage(ConsoleMessage cmsg) {
		      Log.e(cmsg.message() + " -- From line "
		                             + cmsg.lineNumber() + " of "
		                             + cmsg.sourceId() );

			 return true;
		   }
	}
	
	public class MJSI {
	    private Context ctx;

	    MJSI(Context ctx) {
	        this.ctx = ctx;
	    }
	    
	    @JavascriptInterface
	    public void one() {}
	}
	
	@Override
    public void onBackPressed() {
		// The true argument clears the disk cache as well as memory; form data and SSL choices are
		// also dropped before result 100 is set and the activity closes.
		browser.clearCache(true);
	    browser.clearFormData();
	    browser.clearSslPreferences();
	    setResult(100);
	    finish();
    }
}
