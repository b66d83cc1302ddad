/*
 * Drives the app without a device. runScript adds a listener that captures the runtime's Lua
 * state, starts mtbActivity under Robolectric, then runs the script in that state. views and
 * loadPage then find the web views the script created and replay their page events. The static lua
 * field and these helpers are shared with ShowWebViewFunctionTest, so runScript must run before
 * any helper that uses lua.
 */
package com.qualafen.mtb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs mtbActivity, then a Lua script (the file named by -Dlua=FILE, or the lines
 * below) that calls showWebView, then plays each web view's page loading.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowWebViewExample {
	static final String SCRIPT = "local function show(event)\n"
			+ "	return function(url, name) print(event .. ': ' .. url .. ' (' .. name .. ')') end\n"
			+ "end\n"
			+ "showWebView('https://example.com/', 0, 0, 320, 480, show('load start'), show('load finished'), show('should override'), true, 'main')\n"
			+ "showWebView('market://details?id=com.qualafen.mtb', 0, 0, 320, 240, show('load start'), show('load finished'), show('should override'), false)\n";

	static LuaState lua;

	@Test
	public void run() throws Exception {
		String file = System.getProperty("lua");
		// Read as UTF-8, and the file path becomes the chunk name, so Lua error messages name the
		// script file.
		String script = file == null ? SCRIPT : new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
		runScript(script, file == null ? "example" : file);
		for (WebView view : views())
			loadPage(view);
	}

	/** The web views in the activity's content, bottom first. */
	static List<WebView> views() {
		ViewGroup content = (ViewGroup) CoronaEnvironment.getCoronaActivity().findViewById(android.R.id.content);
		List<WebView> views = new ArrayList<WebView>();
		// Other children of the content view, such as the spinners ScoreflexWebView adds, are
		// skipped. The list keeps child order, so index 0 is the view added first.
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof WebView)
				views.add((WebView) content.getChildAt(i));
		return views;
	}

	/** Starts mtbActivity, then loads and runs the script in its runtime's Lua state. */
	static void runScript(String script, String name) {
		// Added before setupActivity because onLoaded is reported while the activity is created.
		// When setupActivity returns, lua holds the new runtime's state and mtbActivity's listener
		// has registered showWebView in it, which the load and call below need.
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
			@Override
			public void onLoaded(CoronaRuntime runtime) {
				lua = runtime.getLuaState();
			}
		});
		Robolectric.setupActivity(mtbActivity.class);
		lua.load(script, name);
		lua.call(0, 0);
	}

	/** Starts and finishes the view's last loaded URL through its client, then runs the Lua tasks. */
	static void loadPage(WebView view) {
		// Replays the page the script asked for: a start and then a finish for the URL the view
		// last loaded.
		String url = shadowOf(view).getLastLoadedUrl();
		view.getWebViewClient().onPageStarted(view, url, null);
		finishPage(view, url);
	}

	/** Finishes the URL through the view's client, then runs the Lua tasks. */
	static void finishPage(WebView view, String url) {
		view.getWebViewClient().onPageFinished(view, url);
		// Callbacks reach Lua as tasks posted to the main looper, so nothing is logged until the
		// looper is idled here.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
