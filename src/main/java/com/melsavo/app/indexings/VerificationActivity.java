/*
 * Completes an account e-mail verification link: the link is loaded in a WebView, and when a page
 * finishes, the final URL decides whether a success panel or an already-validated panel appears.
 * The URL comes from the "url" extra and is loaded only when its scheme and host match
 * ScreenActivity.URL. The panel buttons and the action bar's back area each open a login or start
 * screen in a new cleared task. Pressing back clears the WebView's cache, form data and SSL
 * preferences before finishing.
 */
package com.melsavo.app.indexings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.melsavo.app.R;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.vistas.inicio.LoginActivity;
import com.melsavo.app.vistas.inicio.PreActivity;
import com.melsavo.app.vistas.utiles.EmptyActivity;

public class VerificationActivity extends AppCompatActivity implements View.OnClickListener {
	private TextView     masTarde;
	private TextView	 verificarText;
	private Button		 continuarButton;
	private Button		 entrarButton;
	private Button		 fbButton;
	private WebView      browser;
	private LinearLayout linearVerificationNo;
	private LinearLayout linearVerificationYes;
	/**
	 * Stays empty when there are no extras; if extras exist without "url", getString yields null,
	 * which esUrlPropia rejects.
	 */
	private String 		 url = "";
	private TextView     tituloText;
	private Context      contexto;
	private MWebViewClient mwbc = null;

	/**
	 * Bound to page JavaScript under the name "HtmlViewer"; its one exposed method has an empty
	 * body.
	 */
	public class MJSI {
		private Context ctx;

		MJSI(Context c) {
			ctx = c;
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void one () {

		}

	}

	private class MWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Log.e(consoleMessage.message() + " -- From line "
					+ consoleMessage.lineNumber() + " of "
					+ consoleMessage.sourceId());
			return true;
		}
	}

	private class MWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("1>" + url);
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.e("2>" + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.e("3>>>" + url);
			if (url.indexOf("correo_validado.php?confirm=1") != -1) {
				verificarText.setText(Html.fromHtml(VerificationActivity.this.getString(R.string.verificacion_ok)));
				linearVerificationYes.setVisibility(View.VISIBLE);
			} else {
				verificarText.setText(Html.fromHtml(VerificationActivity.this.getString(R.string.email_ya_validado)));
				linearVerificationNo.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			// Only logs; the panel shown still depends on onPageFinished.
			Log.e("4>" + errorCode);
		}
	}


	@Override
	public void onClick(View v) {
		if (entrarButton == v) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			overridePendingTransition(0, 0);
			startActivity(intent);
		} else if (fbButton == v) {
			Intent intent = new Intent(this, PreActivity.class);
			intent.putExtra("auto_facebook", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			overridePendingTransition(0, 0);
			startActivity(intent);
		} else if (continuarButton == v) {
			Intent intent = new Intent(this, PreActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			overridePendingTransition(0, 0);
			startActivity(intent);
		} else if (masTarde == v) {
			Intent intent = new Intent(contexto, EmptyActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			overridePendingTransition(0, 0);
			startActivity(intent);
		}
	}

	public void createActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_activity_actionbar);
		//GENERIC
		View view = actionBar.getCustomView();
		tituloText = ((TextView) view.findViewById(R.id.titulo));
		tituloText.setTextSize(20.0f);
		tituloText.setText(getResources().getString(R.string.screen_title_validar_account));
		LinearLayout atrasLayout = (LinearLayout) view.findViewById(R.id.latras);
		// The back area always goes to PreActivity in a new cleared task, not to the previous
		// screen.
		atrasLayout.setOnClickListener(view1 -> {
			Intent intent = new Intent(contexto, PreActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			overridePendingTransition(0, 0);
			startActivity(intent);
		});

		//END GENERIC
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	  	getSupportActionBar().setDisplayShowCustomEnabled(true);

		getSupportActionBar().setIcon(new ColorDrawable(ContextCompat.getColor(this,android.R.color.transparent)));
		getSupportActionBar().setElevation(0);

		// The custom view's parent is cast to Toolbar; zeroing its insets and padding lets the
		// custom bar span the full width.
		Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
		parent.setContentInsetsAbsolute(0, 0);
		parent.getContentInsetEnd();
		parent.setPadding(0, 0, 0, 0);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView because it touches only the action bar, not layout views.
		createActionBar();

		// Used as the context for intents built in the later-tap branch and in the action bar
		// listener.
		contexto = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("url");
		}
		setContentView(R.layout.activity_verification_web);
		browser = findViewById(R.id.web_view);

		linearVerificationNo = findViewById(R.id.linear_verification_no);
		linearVerificationYes = findViewById(R.id.linear_verification_yes);
		// Both panels start hidden; onPageFinished reveals one once a page has loaded.
		linearVerificationNo.setVisibility(View.GONE);
		linearVerificationYes.setVisibility(View.GONE);

		verificarText = (TextView) findViewById(R.id.texto_verificar);
		masTarde = (TextView) findViewById(R.id.mas_tarde);
		continuarButton = (Button) findViewById(R.id.continuar);
		entrarButton = findViewById(R.id.entrar);
		fbButton = findViewById(R.id.facebook);

		masTarde.setOnClickListener(this);
		continuarButton.setOnClickListener(this);
		fbButton.setOnClickListener(this);
		entrarButton.setOnClickListener(this);

		// JavaScript is enabled so the page's scripts run and can reach the HtmlViewer interface.
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setPluginState(WebSettings.PluginState.ON);


		mwbc = new MWebViewClient();
		browser.setWebViewClient(mwbc);

		browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		browser.setWebChromeClient(new MWebChromeClient());

		if (Build.VERSION.SDK_INT >= 19) {
			browser.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		browser.addJavascriptInterface(new VerificationActivity.MJSI(this), "HtmlViewer");
		// When the check fails, nothing is loaded, onPageFinished never fires, and both panels
		// stay hidden.
		if (esUrlPropia(url)) {
			browser.loadUrl(url);
		} else {
			Log.e("Verification url not allowed");
		}
	}

	/**
	 * Compares only scheme and host, ignoring case; path, port and query are not checked, so any
	 * page on the base host passes. A URL without a scheme or host gives null, and
	 * equalsIgnoreCase(null) returns false.
	 */
	private boolean esUrlPropia(String u) {
		if (u == null) {
			return false;
		}
		Uri destino = Uri.parse(u);
		Uri base = Uri.parse(ScreenActivity.URL);
		return base.getScheme().equalsIgnoreCase(destino.getScheme())
				&& base.getHost().equalsIgnoreCase(destino.getHost());
	}


	@Override
	public void onBackPressed() {
		browser.clearCache(true);
		browser.clearFormData();
		browser.clearSslPreferences();
		finish();
	}

}
