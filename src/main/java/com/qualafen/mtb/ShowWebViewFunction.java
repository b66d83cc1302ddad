/*
 * Exposes a Lua function that opens or reopens named Android WebViews from Corona and sends page
 * events back to Lua. Called with one argument, it reopens a stored webview. Otherwise it stores
 * three Lua callback references per name, then builds or reuses the webview on the UI thread and
 * loads the URL. Page start, finish and link events are sent as runtime tasks that call the stored
 * Lua functions with the URL and the webview name. The static map of webviews is shared with
 * setClearHistory and hideWebview, and a close listener removes each view from it when it closes.
 */
package com.qualafen.mtb;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;
import com.scoreflex.ScoreflexWebView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ShowWebViewFunction implements NamedJavaFunction {

	/**
	 * Live webviews by name. Iteration over it is done while holding its own lock, which a
	 * synchronized map needs.
	 */
	private static Map<String, ScoreflexWebView> webviews = Collections
			.synchronizedMap(new HashMap<String, ScoreflexWebView>());
	/**
	 * Lua registry references per webview name. An entry is reused across calls, so its old refs
	 * can be freed before new ones are stored.
	 */
	static Map <String, WebviewCallback> webviewCallbacks = new HashMap<String, WebviewCallback>();
	/**
	 * True while hideWebview closes all views, so the close listener leaves the map alone during
	 * that loop.
	 */
	private static boolean isClearing = false;
	
	/**
	 * Set only when a webview is shown with height 480. Cleared when that view is closed or when
	 * all views are hidden.
	 */
	static ScoreflexWebView currentWebview = null;
	
	public static ScoreflexWebView getWebView() {
		return null;
	}
	
	public static ScoreflexWebView getCurrentWebview(){
		return currentWebview;
	}
	
	static int onLoadRequestCallBackRefIndex = -1;
	static int onLoadCallBackRefIndex = -1;
	static int shoulLoadCallBackRefIndex = -1;
	
	/**
	 * Marks webviews to clear their history. A null name marks every stored view, and an unknown
	 * name does nothing.
	 */
	public static void setClearHistory(String name){
		synchronized (webviews) {
			if(name == null) {
				Iterator<Entry<String, ScoreflexWebView>> iter = webviews.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<String, ScoreflexWebView> pairs = iter.next();
					pairs.getValue().setMustClearHistory(true);
				}
			}
			else if(webviews.containsKey(name)) {
				webviews.get(name).setMustClearHistory(true);
			}
		}
	}
	
	public static void hideWebview(String name) {
		synchronized (webviews) {
			if(name == null) {
				// With isClearing set, a close listener fired during this loop skips its own
				// removal, so the map is not changed under the iterator. The map is emptied
				// afterwards in one step.
				isClearing = true;
				currentWebview = null;
				Iterator<Entry<String, ScoreflexWebView>> iter = webviews.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<String, ScoreflexWebView> pairs = iter.next();
					closeWebview(pairs.getValue());
				}
				isClearing = false;
				webviews.clear();
			}
			else {
				// An unknown name yields null, which closeWebview ignores, and the remove is then
				// a no-op.
				ScoreflexWebView view = webviews.get(name);
				closeWebview(view);
				webviews.remove(name);
			}
		}
	}
	
	/**
	 * Closes a view if it is not null, and drops the current-webview reference when it points at
	 * the closed view.
	 */
	public static void closeWebview(ScoreflexWebView closableWebview) {
		if (closableWebview != null) {
			if(closableWebview == currentWebview)
				currentWebview = null;
			closableWebview.close();
			
		}
	}

	@Override
	public String getName() {
		// Lua calls this function under this name.
		return "showWebView";
	}

	@Override
	public int invoke(LuaState luaState) {
		// One argument means the name of a stored webview to show again; nothing happens when no
		// view has that name. Any other count is the full form: url, x, y, width and height, three
		// callback functions at 6 to 8, a showLoading boolean at 9 and an optional name at 10.
		if (luaState.getTop() == 1) {
			String name = luaState.checkString(1);
			final ScoreflexWebView view = webviews.get(name);
			if (view != null) {
				// View changes must run on the Android UI thread.
				CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						view.setMustOpen(true);
						view.addToContext();
					}
				});
			}
		} else {
			final String url = luaState.checkString(1);
			final int x = (int) luaState.checkNumber(2);
			final int y = (int) luaState.checkNumber(3);
			final int width =(int)  luaState.checkNumber(4);
			final int height = (int) luaState.checkNumber(5);
			final boolean showLoading = luaState.checkBoolean (9);
			String name = luaState.checkString(10, null);
			// Calls without a name share the single entry called default.
			if(name == null)
				name = "default";
			final String webviewName = name;
			WebviewCallback cb = webviewCallbacks.get(webviewName);
			
			try{
				// Checked before any registry work, so a bad call returns early and leaves the
				// existing callbacks for this name intact.
				luaState.checkType(6, LuaType.FUNCTION);
				luaState.checkType(7, LuaType.FUNCTION);
				luaState.checkType(8, LuaType.FUNCTION);
			}
			catch(Exception e){
				e.printStackTrace();
				return 0;
			}
			
			// When the entry is reused, the old registry refs are released before being
			// overwritten, so repeated calls for one name do not leave unreachable functions in
			// the registry.
			if(cb != null) {
				luaState.unref(LuaState.REGISTRYINDEX, cb.getLoadStartCallback());
				luaState.unref(LuaState.REGISTRYINDEX, cb.getLoadFinishedCallback());
				luaState.unref(LuaState.REGISTRYINDEX,  cb.getShouldOverrideCallback());
			}
			else {
				cb = new WebviewCallback();
				webviewCallbacks.put(webviewName, cb);
			}
			
			
			final WebviewCallback callbacks = cb;
			
			// Each ref call pops the copied function and returns its registry key.
			luaState.pushValue(6); //on load start
			callbacks.setLoadStartCallback(luaState.ref(LuaState.REGISTRYINDEX));

			luaState.pushValue(7); //on load finished
			callbacks.setLoadFinishedCallback(luaState.ref(LuaState.REGISTRYINDEX));
			
			luaState.pushValue(8); //on should override
			callbacks.setShouldOverrideCallback(luaState.ref(LuaState.REGISTRYINDEX));
			// The dispatcher moves callback tasks from the UI thread onto the Corona runtime
			// thread, where the Lua state may be used.
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(luaState);

			try{
				
				CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable(){


					@Override
					public void run() {
						final Activity activity = CoronaEnvironment.getCoronaActivity();
						WebViewClient client = new WebViewClient() {
							public void onPageFinished(WebView view, final String url) {
								final CoronaRuntimeTask task = new CoronaRuntimeTask() {

									@Override
									public void executeUsing(CoronaRuntime runtime) {
										try{

											// Building a URL throws for a malformed string, which
											// skips the Lua call and only prints the stack trace.
											new URL(url);
											LuaState luaState = runtime.getLuaState();
											luaState.rawGet(LuaState.REGISTRYINDEX, callbacks.getLoadFinishedCallback());
											luaState.pushString(url);
											luaState.pushString(webviewName);
											luaState.call(2, 0);
										}
										catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								};
								

								// This calls shouldOverrideUrlLoading again, which also sends the
								// should-override task. The finished callback is sent only for
								// URLs that method does not intercept.
								if(!shouldOverrideUrlLoading(view, url)) {
									dispatcher.send(task);
								}
							}
							
							public void onPageStarted(WebView view, final String url, final Bitmap favicon) {
								final CoronaRuntimeTask task = new CoronaRuntimeTask() {

									@Override
									public void executeUsing(CoronaRuntime runtime) {
										try{

											LuaState luaState = runtime.getLuaState();
											luaState.rawGet(LuaState.REGISTRYINDEX, callbacks.getLoadStartCallback());
											luaState.pushString(url);
											luaState.pushString(webviewName);
											luaState.call(2, 0);
										}
										catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								};
								dispatcher.send(task);
							}
							
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, final String url) {
								final CoronaRuntimeTask task = new CoronaRuntimeTask() {

									@Override
									public void executeUsing(CoronaRuntime runtime) {
										try{

											LuaState luaState = runtime.getLuaState();
											luaState.rawGet(LuaState.REGISTRYINDEX, callbacks.getShouldOverrideCallback());
											luaState.pushString(url);
											luaState.pushString(webviewName);
											luaState.call(2, 0);
											 
										}
										catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								};
								
								// The Lua callback is queued for every URL. The listed prefixes
								// are then kept out of the WebView by returning true, and all
								// other URLs load normally.
								dispatcher.send(task);
								
								if(url.startsWith("market://")
										||url.startsWith("http://m.facebook.com/click.php?redir_url=market%3A%2F%2F")
										|| url.startsWith("http://api.scoreflex.com/v1/web/callback")
										|| url.startsWith("https://api.scoreflex.com/v1/web/callback")) {
									return true;
								}
								else
									return false;
							}
							
							@Override
							public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
								Log.d("test", "error: "+description);
							}
						};
						
						
						
						// An existing view keeps its first client, size and showLoading setting.
						// Its client reads the same WebviewCallback object, so the refs just
						// stored still take effect.
						ScoreflexWebView webView = webviews.get(webviewName);
						if(webView == null) {
							webView = new ScoreflexWebView(activity, x, y, width, height);
							webView.setWebChromeClient(new WebChromeClient()
							                                            {
							                                                public boolean onConsoleMessage(ConsoleMessage cm) {
							                                                    Log.d("test", cm.message() + " -- From line "
							                                                                         + cm.lineNumber() + " of "
							                                                                         + cm.sourceId() );
							                                                    // Returning true marks the message as handled after
							                                                    // it is logged.
							                                                    return true;
							                                                }

							                                                public void openFileChooser(ValueCallback<Uri> uploadMsg) {

							                                                	// Stores the upload callback and a new MediaStore
							                                                	// image URI in mtbActivity's static fields before
							                                                	// the chooser is built.
							                                                	mtbActivity.mUploadMessage = uploadMsg;  
							                                                    String fileName = "profilePicture.jpg";
							                                                    ContentValues values = new ContentValues();
							                                    		        values.put(MediaStore.Images.Media.TITLE, fileName);
							                                    				
							                                    		        mtbActivity.outputFileUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

							                                    		        // Builds one capture intent per app that handles
							                                    		        // image capture, each told to write to the stored
							                                    		        // URI. These are offered beside a gallery picker.
							                                    		        List<Intent> cameraIntents = new ArrayList<Intent>();
							                                    				Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

							                                    				final PackageManager packageManager = activity.getPackageManager();
							                                    				List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
							                                    				for( ResolveInfo res : listCam) {
							                                    					Intent  intent = new Intent(captureIntent);
							                                    			            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
							                                    			            intent.setPackage(res.activityInfo.packageName);
							                                    			            intent.putExtra(MediaStore.EXTRA_OUTPUT, mtbActivity.outputFileUri);
							                                    		            cameraIntents.add(intent);
							                                    			        }
							                                    				Intent photoPickerIntent = new Intent();
							                                    		        photoPickerIntent.setType("image/*");
							                                    		        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
							                                    				
							                                    		        Intent chooserIntent = Intent.createChooser(photoPickerIntent, "Select Source please");
							                                    		        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

							                                    		        // Started with request code 1.
							                                    		        activity.startActivityForResult(chooserIntent, 1);
							                                            }


							                                            // The extra arguments are ignored; all three forms
							                                            // share one chooser flow.
							                                            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
							                                                	
							                                                	openFileChooser(uploadMsg);
							                                            }

							                                            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture ) {
							                                                openFileChooser( uploadMsg );
							                                            }
							                                        });
							webView.setClient(client);
							webView.setShowLoading(showLoading);
							// A view that closes is removed from the map by name, except while
							// hideWebview is closing every view.
							webView.setCloseListener(new ScoreflexWebView.WebviewCloseListener() {
								
								@Override
								public void onClose() {
									synchronized (webviews) {
										if(!isClearing) {
											webviews.remove(webviewName);
										}
									}
									
								}
							});
							
							synchronized (webviews) {
								webviews.put(webviewName, webView);
							}
						}
						
						// Only a view requested at height 480 becomes the current webview.
						if(height == 480)
							currentWebview = webView;
						// The back and forward list is cleared before each load, including when a
						// stored view is reused.
						webView.clearHistory();
						webView.loadUrl(url);
					}
				});
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}

		}
		// No return values.
		return 0;
	}

}
