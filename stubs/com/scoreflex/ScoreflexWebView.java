package com.scoreflex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Stand-in for the Scoreflex SDK's web view, which no registry serves: a WebView at a position and
 * size in the activity's content, shown on its first load, with a spinner over it while a page
 * loads, a close listener, and a history clear when the next page finishes.
 */
public class ScoreflexWebView extends WebView {
	public interface WebviewCloseListener {
		void onClose();
	}

	private final Activity activity;
	private final FrameLayout.LayoutParams params;
	private final ProgressBar spinner;
	private WebviewCloseListener closeListener;
	private boolean showLoading;
	private boolean mustOpen = true;
	private boolean mustClearHistory;

	public ScoreflexWebView(Activity activity, int x, int y, int width, int height) {
		super(activity);
		this.activity = activity;
		params = new FrameLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		spinner = new ProgressBar(activity);
		spinner.setVisibility(GONE);
	}

	/** Page events reach the client; the view shows its spinner and clears its history first. */
	public void setClient(final WebViewClient client) {
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (showLoading)
					spinner.setVisibility(VISIBLE);
				client.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				spinner.setVisibility(GONE);
				if (mustClearHistory) {
					mustClearHistory = false;
					clearHistory();
				}
				client.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return client.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				client.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
	}

	public void setShowLoading(boolean showLoading) {
		this.showLoading = showLoading;
	}

	public void setCloseListener(WebviewCloseListener closeListener) {
		this.closeListener = closeListener;
	}

	public void setMustOpen(boolean mustOpen) {
		this.mustOpen = mustOpen;
	}

	public void setMustClearHistory(boolean mustClearHistory) {
		this.mustClearHistory = mustClearHistory;
	}

	/** When the view must open, it is put on top of the activity's content. */
	public void addToContext() {
		if (!mustOpen)
			return;
		mustOpen = false;
		removeFromParent(this);
		removeFromParent(spinner);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(this, params);
		content.addView(spinner, new FrameLayout.LayoutParams(params));
	}

	/** Takes the view off the screen, then tells the close listener. */
	public void close() {
		removeFromParent(this);
		removeFromParent(spinner);
		if (closeListener != null)
			closeListener.onClose();
	}

	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
		addToContext();
	}

	private static void removeFromParent(View view) {
		if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
	}
}
