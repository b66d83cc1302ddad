/*
 * Checks showWebView and WebViewCallBackTask end to end. Each test starts from a fresh activity
 * and Lua state, in which rec(tag) builds a callback that appends 'tag url name' to the global log
 * table, and show(url, name, height, tag) opens a 300-wide view at (10, 20). Tests drive Lua
 * through lua(), replay page events through ShowWebViewExample, and read the callbacks' effects
 * back with takeLog, which joins log and empties it. ShowWebViewFunction keeps views and callbacks
 * in static state, so start hides every view and clears webviewCallbacks before the new script
 * runs.
 */
package com.qualafen.mtb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.scoreflex.ScoreflexWebView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The jobs of showWebView and WebViewCallBackTask, through mtbActivity and Lua. */
@RunWith(RobolectricTestRunner.class)
public class ShowWebViewFunctionTest {
	static final String URL = "https://example.com/a";

	@Before
	public void start() {
		// A null name hides every view (hidingAndSelfClosingFreeNames sees none left afterwards),
		// so no view or name from an earlier test leaks in.
		ShowWebViewFunction.hideWebview(null);
		ShowWebViewFunction.webviewCallbacks.clear();
		ShowWebViewExample.runScript("log = {}\n"
				+ "function rec(tag) return function(url, name) log[#log + 1] = tag .. ' ' .. url .. ' ' .. name end end\n"
				+ "function show(url, name, height, tag) tag = tag or '' showWebView(url, 10, 20, 300, height or 480, rec(tag .. 'start'), rec(tag .. 'finished'), rec(tag .. 'override'), true, name) end", "setup");
	}

	static void lua(String chunk) {
		ShowWebViewExample.lua.load(chunk, "test");
		ShowWebViewExample.lua.call(0, 0);
	}

	static String takeLog() {
		LuaState lua = ShowWebViewExample.lua;
		// The chunk returns one value, so call(0, 1) leaves the joined log on top. For example,
		// log {'a', 'b'} gives "a;b". It is popped after reading, so the stack stays balanced for
		// later calls.
		lua.load("local s = table.concat(log, ';') log = {} return s", "log");
		lua.call(0, 1);
		String log = lua.checkString(-1, null);
		lua.pop(1);
		return log;
	}

	@Test
	public void showsViewAndSendsPageEventsToLua() {
		lua("show('" + URL + "', 'main')");
		WebView view = ShowWebViewExample.views().get(0);
		// x 10 and y 20 from show become the left and top margins; the width of 300 and the
		// default height of 480 become the layout size.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(300, params.width);
		assertEquals(480, params.height);
		assertEquals(URL, shadowOf(view).getLastLoadedUrl());
		ShowWebViewExample.loadPage(view);
		// loadPage fires only onPageStarted and onPageFinished, yet 'override' is logged between
		// them: the finish reports to the override callback before the finished one.
		assertEquals("start " + URL + " main;override " + URL + " main;finished " + URL + " main", takeLog());
	}

	@Test
	public void fileChooserHandsPickedCameraOrNoUriToPage() throws Exception {
		Activity activity = CoronaEnvironment.getCoronaActivity();
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// One app answers ACTION_IMAGE_CAPTURE, so the chooser has exactly one camera intent to
		// offer, as cameras.length 1 checks below.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		lua("show('" + URL + "', 'main')");
		// Kept as Object and called by reflection, because openFileChooser(ValueCallback) is not
		// declared on the public WebChromeClient.
		Object chrome = shadowOf(ShowWebViewExample.views().get(0)).getWebChromeClient();
		final Uri[] received = new Uri[1];
		ValueCallback<Uri> callback = new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri uri) {
				received[0] = uri;
			}
		};
		Uri picked = Uri.parse("content://media/picked/1");
		// There are three rounds. Round 0 returns a picked content URI. Round 1 returns OK with no
		// data, so the camera's outputFileUri is expected. Round 2 is a cancel, which must give
		// null.
		Intent[] answers = {new Intent().setData(picked), null, null};
		Uri[] expected = {picked, null, null};
		for (int i = 0; i < 3; i++) {
			// Reset to a non-null marker each round, so a callback that never fires fails round
			// 2's null expectation.
			received[0] = Uri.EMPTY;
			chrome.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(chrome, callback);
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(1, started.requestCode);
			Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			assertEquals("image/*", pick.getType());
			Parcelable[] cameras = started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
			assertEquals(1, cameras.length);
			Intent capture = (Intent) cameras[0];
			assertEquals("com.example.camera.Capture", capture.getComponent().getClassName());
			assertNotNull(mtbActivity.outputFileUri);
			assertEquals(mtbActivity.outputFileUri, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
			// outputFileUri is set by openFileChooser, so round 1's expectation can only be filled
			// in after the chooser has run.
			if (i == 1)
				expected[1] = mtbActivity.outputFileUri;
			shadowOf(activity).receiveResult(started.intent, i < 2 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answers[i]);
			assertEquals(expected[i], received[0]);
			// Each result clears the stored callback, so the next round's chooser starts from
			// null.
			assertNull(mtbActivity.mUploadMessage);
		}
	}

	@Test
	public void blockedUrlsAreOverriddenAndNotReportedFinished() {
		lua("show('" + URL + "', 'main')");
		WebView view = ShowWebViewExample.views().get(0);
		WebViewClient client = view.getWebViewClient();
		// The blocked URLs are market links, a click.php link whose redir_url is a market URL, and
		// Scoreflex web callbacks over either scheme.
		for (String url : new String[] {"market://details?id=x", "http://m.facebook.com/click.php?redir_url=market%3A%2F%2Fdetails",
				"http://api.scoreflex.com/v1/web/callback?x", "https://api.scoreflex.com/v1/web/callback?x"}) {
			assertTrue(url, client.shouldOverrideUrlLoading(view, url));
			ShowWebViewExample.finishPage(view, url);
			// A blocked URL is logged twice as override, once by shouldOverrideUrlLoading and once
			// by its finish, and never as finished.
			assertEquals("override " + url + " main;override " + url + " main", takeLog());
		}
		// An allowed URL still reports to the override callback, but false is returned so the view
		// loads it.
		assertFalse(client.shouldOverrideUrlLoading(view, URL));
		client.onPageStarted(view, "about:blank", null);
		ShowWebViewExample.finishPage(view, "about:blank");
		// about:blank gets start and override entries but no finished entry, like a blocked URL.
		assertEquals("override " + URL + " main;start about:blank main;override about:blank main", takeLog());
	}

	@Test
	public void sameNameKeepsViewAndMovesEventsToNewCallbacks() {
		lua("show('" + URL + "', 'main')");
		WebView view = ShowWebViewExample.views().get(0);
		// One history entry, so the assertion below can show that reusing the name cleared the
		// history.
		shadowOf(view).pushEntryToHistory(URL);
		WebviewCallback old = ShowWebViewFunction.webviewCallbacks.get("main");
		// The old registry refs are saved so the check below can show that reusing the name
		// released them.
		int[] oldRefs = {old.getLoadStartCallback(), old.getLoadFinishedCallback(), old.getShouldOverrideCallback()};
		String url = "https://example.com/b";
		lua("show('" + url + "', 'main', 480, 'new ')");
		assertEquals(1, ShowWebViewExample.views().size());
		// It is the same view object and still the only one: a repeated name reuses its view
		// instead of adding another.
		assertSame(view, ShowWebViewExample.views().get(0));
		assertEquals(0, view.copyBackForwardList().getSize());
		ShowWebViewExample.loadPage(view);
		assertEquals("new start " + url + " main;new override " + url + " main;new finished " + url + " main", takeLog());
		LuaState lua = ShowWebViewExample.lua;
		// Each released ref reads back as nil (checkString with a null default gives null), so the
		// old Lua callbacks were unref'd.
		for (int ref : oldRefs) {
			lua.rawGet(LuaState.REGISTRYINDEX, ref);
			assertNull(lua.checkString(-1, null));
			lua.pop(1);
		}
	}

	@Test
	public void badCallOpensNothingAndNoNameMeansDefault() {
		lua("show('" + URL + "', nil)");
		// A string where the load-start function belongs is rejected without a Lua error, since
		// lua() would throw on one. No second view opens, even though 'default' is a new name.
		lua("showWebView('https://example.com/b', 0, 0, 10, 10, 'no function', rec('bad'), rec('bad'), true, 'default')");
		assertEquals(1, ShowWebViewExample.views().size());
		ShowWebViewExample.loadPage(ShowWebViewExample.views().get(0));
		// The first view, shown with a nil name, reports its events under the name 'default'.
		assertEquals("start " + URL + " default;override " + URL + " default;finished " + URL + " default", takeLog());
	}

	@Test
	public void showByNameBringsViewBackOnTop() {
		// a is added first, so it is child 0 with b above it.
		lua("show('" + URL + "', 'a') show('" + URL + "', 'b')");
		WebView a = ShowWebViewExample.views().get(0);
		// An unknown name alone changes nothing, so a stays at index 0.
		lua("showWebView('unknown')");
		assertSame(a, ShowWebViewExample.views().get(0));
		// A known name alone re-adds that view on top, so a moves to index 1, above b.
		lua("showWebView('a')");
		assertSame(a, ShowWebViewExample.views().get(1));
	}

	@Test
	public void hidingAndSelfClosingFreeNames() {
		lua("show('" + URL + "', 'a') show('" + URL + "', 'b', 240) show('" + URL + "', 'c', 240)");
		List<WebView> first = ShowWebViewExample.views();
		// The current view is a, the first one shown, and hiding a leaves no current view.
		assertSame(first.get(0), ShowWebViewFunction.getCurrentWebview());
		ShowWebViewFunction.hideWebview("a");
		assertNull(ShowWebViewFunction.getCurrentWebview());
		assertFalse(ShowWebViewExample.views().contains(first.get(0)));
		// Showing a again after hiding it creates a new view, which brings the count from 2 back
		// to 3, so hiding freed the name.
		lua("show('" + URL + "', 'a', 240)");
		assertEquals(3, ShowWebViewExample.views().size());
		((ScoreflexWebView) first.get(1)).close();
		// After b closed itself its name is free: showing b makes a new view, so the count is 3
		// again and the old b is gone.
		lua("show('" + URL + "', 'b', 240)");
		assertEquals(3, ShowWebViewExample.views().size());
		assertFalse(ShowWebViewExample.views().contains(first.get(1)));
		ShowWebViewFunction.hideWebview(null);
		assertEquals(0, ShowWebViewExample.views().size());
	}

	@Test
	public void markedViewsClearHistoryWhenNextPageFinishes() {
		lua("show('" + URL + "', 'a') show('" + URL + "', 'b')");
		WebView a = ShowWebViewExample.views().get(0);
		WebView b = ShowWebViewExample.views().get(1);
		shadowOf(a).pushEntryToHistory(URL);
		shadowOf(b).pushEntryToHistory(URL);
		// Only a is marked, so only a's history is cleared when its next page finishes; b keeps
		// its entry.
		ShowWebViewFunction.setClearHistory("a");
		ShowWebViewExample.finishPage(a, URL);
		ShowWebViewExample.finishPage(b, URL);
		assertEquals(0, a.copyBackForwardList().getSize());
		assertEquals(1, b.copyBackForwardList().getSize());
		shadowOf(a).pushEntryToHistory(URL);
		// A null name marks every view, so b's single entry is cleared as well as a's when their
		// next pages finish.
		ShowWebViewFunction.setClearHistory(null);
		ShowWebViewExample.finishPage(a, URL);
		ShowWebViewExample.finishPage(b, URL);
		assertEquals(0, a.copyBackForwardList().getSize());
		assertEquals(0, b.copyBackForwardList().getSize());
	}

	@Test
	public void callBackTaskCallsLuaWithUrlAndKeepsItsResult() {
		LuaState lua = ShowWebViewExample.lua;
		lua.load("return function(url) log[#log + 1] = url return #url end", "callback");
		lua.call(0, 1);
		// ref pops the function into the registry, and both tasks below call it by that key.
		int ref = lua.ref(LuaState.REGISTRYINDEX);
		Object lock = new Object();
		// The boolean decides whether the task keeps the function's result and reports ready:
		// plain stays not ready, while withResult ends ready with a value.
		WebViewCallBackTask plain = new WebViewCallBackTask(ref, URL, false, lock);
		WebViewCallBackTask withResult = new WebViewCallBackTask(ref, "abc", true, lock);
		CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(lua);
		dispatcher.send(plain);
		dispatcher.send(withResult);
		// Tasks run only when the main looper is idled, in send order, as the log "URL;abc" shows.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(URL + ";abc", takeLog());
		assertFalse(plain.isReady());
		assertTrue(withResult.isReady());
		// The callback returns #url, so "abc" gives 3.
		assertEquals(3, withResult.getReturnValue());
		lua.load("return function(url) error('failed') end", "failing");
		lua.call(0, 1);
		// A Lua error inside a result-keeping task does not escape idle(), and the task still ends
		// ready.
		WebViewCallBackTask failing = new WebViewCallBackTask(lua.ref(LuaState.REGISTRYINDEX), URL, true, lock);
		dispatcher.send(failing);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(failing.isReady());
	}
}
