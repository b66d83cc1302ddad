/*
 * Hooks the app into Corona and the web view file chooser: every runtime that loads gets a
 * showWebView global, and the two static fields pass a pending upload from the chooser to
 * onActivityResult. The chooser sets mUploadMessage and outputFileUri before it starts request
 * code 1, and the result is then delivered once to the page's callback, which is cleared
 * afterwards.
 */
package com.qualafen.mtb;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;

/**
 * The app's activity: each Corona runtime gets showWebView in its Lua state, and the result of
 * the web views' file chooser goes back to the page that asked for it.
 */
public class mtbActivity extends CoronaActivity {
	/** Set by the file chooser: the page's callback, and the MediaStore entry a camera writes to. */
	static ValueCallback<Uri> mUploadMessage;
	static Uri outputFileUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Added before the runtime starts, so it is told when this activity's runtime loads.
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
			@Override
			public void onLoaded(CoronaRuntime runtime) {
				runtime.getLuaState().register(new ShowWebViewFunction());
			}
		});
		super.onCreate(savedInstanceState);
	}

	// The file chooser's request code 1: a picked file's URI, a camera's outputFileUri when it
	// answered without data, or null when cancelled.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && mUploadMessage != null) {
			Uri result = null;
			if (resultCode == RESULT_OK)
				result = data != null && data.getData() != null ? data.getData() : outputFileUri;
			mUploadMessage.onReceiveValue(result);
			// Cleared after delivery, so a second request-1 result with no new chooser open falls
			// through to super instead of reaching the old page callback again.
			mUploadMessage = null;
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
}
