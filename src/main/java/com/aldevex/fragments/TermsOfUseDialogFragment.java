/*
 * Shows terms of use, loaded from a brand-configured URL, in a WebView inside a dialog whose
 * Cancel and Agree buttons report to an optional TermsOfUseListener. AgreementWebViewClient lets
 * the WebView load pages itself until the first page finishes, then sends later link taps to an
 * external viewer. ProgressWebChromeClient drives the progress bar while pages load.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.aldevex.R;
import com.aldevex.config.BrandConfig;

public class TermsOfUseDialogFragment extends BaseDialogFragment {
	
	protected TermsOfUseListener listener;
	/**
	 * Set by onPageFinished and read by shouldOverrideUrlLoading; nothing sets it back to false.
	 */
	private boolean pageLoaded = false;
	protected ProgressBar progressBar;
	protected View rootView;
		
	
	public interface TermsOfUseListener {		
		void onCancel();
		void onAgree();
	}
	
	public void setListener(TermsOfUseListener input) {
		listener = input;
	}
	
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    rootView = inflater.inflate(R.layout.dialog_terms_of_use_agreement, container, false);

	    // A title the caller already set is kept; the agreement title is only a default.
	    if (getDialogTitle() == null) {
	    	setDialogTitle(getString(R.string.vow_agreement_title));
	    }
	    setupWebView(rootView);
    
	    return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Dismissing on pause means the dialog does not survive leaving the screen, for example
		// when a tapped link opens another activity.
		dismiss();
	}
	
	protected void setupWebView(View rootView) {
		
		progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
    	WebView webView = (WebView)rootView.findViewById(R.id.vow_agreement_text);
    	webView.setWebViewClient(new AgreementWebViewClient());
    	webView.setWebChromeClient(new ProgressWebChromeClient());
    	
    	DisplayMetrics metrics = new DisplayMetrics();
    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
    	if (layoutParams != null) {
    		// Fixes the WebView height at half the display height, so a display 1920 pixels tall
    		// gives 960.
    		layoutParams.height = metrics.heightPixels / 2;
    	}
    	webView.invalidate();

    	BrandConfig config = BrandConfig.getInstance();
        String s = config.getString("mraVowTermsUrl");
        if (s != null) {
        	// Nothing is loaded when the config has no mraVowTermsUrl, which leaves the WebView
        	// blank.
        	webView.loadUrl(s);
    		
        }
	}

	public class AgreementWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Before the first page finishes, returning false lets the WebView follow redirects
			// itself. After that, links open through ACTION_VIEW, and returning true stops the
			// WebView from loading them.
			if (pageLoaded) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
			return pageLoaded;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoaded = true;
		}
	}

	public class ProgressWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			// The bar is visible only for progress from 1 to 99, and hidden at 0 and at 100 when
			// loading ends.
			if ((newProgress > 0) && (newProgress < 100)) {
				progressBar.setVisibility(ProgressBar.VISIBLE);
			} else {
				progressBar.setVisibility(ProgressBar.INVISIBLE);
			}
		}	
	}
	
	@Override
	protected void setupAlertDialog(AlertDialog.Builder builder) {
	
		// Each button only notifies the listener when one is set; the AlertDialog closes itself
		// after a button press.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
		
		builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (listener != null) {
					listener.onAgree();
				}
			}
		});
	}	
}
