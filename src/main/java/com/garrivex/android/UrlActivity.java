/*
 * Shows the page named in the "url" intent extra in a WebView, with the window progress bar
 * following the page load. Any certificate error cancels the load. When the "MCJs" extra is true,
 * the page gets a mcandroid JavaScript object whose close() finishes the activity. The activity
 * registers itself with Main's monitoring refs under TAG on create and removes itself on destroy.
 */
package com.garrivex.android;

import android.app.Activity;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UrlActivity extends Activity {
	private static final String TAG="UrlActivity";
	private Activity activity;
	private JavascriptObj jsObj;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Main.addMonitoringRef(TAG, this);
		activity = this;
		
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		this.setProgressBarVisibility(true);
		setContentView(R.layout.url);
		String target_url = getIntent().getExtras().getString("url");
		WebView url_window = (WebView) findViewById(R.id.webView1);
		url_window.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports progress from 0 to 100, while the window bar runs from 0 to
				// 10000, so 50 becomes 5000, a half-full bar.
				activity.setProgress(progress * 100);
				Log.d("Progress", String.valueOf(progress));
			}
		});
		url_window.setWebViewClient(new WebViewClient(){
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				@SuppressWarnings("unused")
				SslCertificate tmp_cert=error.getCertificate();
				// Any certificate error stops the load instead of letting it go on.
				handler.cancel();
			}
		});
		url_window.getSettings().setJavaScriptEnabled(true);
		if(getIntent().getExtras().getBoolean("MCJs",false)){
			jsObj=new JavascriptObj();
			url_window.addJavascriptInterface(jsObj, "mcandroid");
		}
		url_window.loadUrl(target_url);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Main.deleteMonitoringRef(TAG);
	}
	
	private class JavascriptObj{
		@JavascriptInterface
		public void close(){
			Log.d("url", "close recieved");
			activity.finish();
		}
	}

}
