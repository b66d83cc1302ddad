/*
 * Holds the three Lua registry references that one named webview's callbacks are fetched by: load
 * start, load finished and should-override.
 */
package com.qualafen.mtb;

public class WebviewCallback {
	/**
	 * Each field stays zero until set. The no-argument constructor leaves them at zero until the
	 * setters run.
	 */
	int onLoadStartCallback, onLoadFinishedCallback, shouldOverrideCallback;
	public WebviewCallback(){
		
	}
	public WebviewCallback(int loadStart, int loadFinished,int shouldOverride) {
		this.onLoadStartCallback = loadStart;
		this.onLoadFinishedCallback = loadFinished;
		this.shouldOverrideCallback = shouldOverride;
	}
	
	public void setLoadStartCallback(int loadStart) {
		this.onLoadStartCallback = loadStart;
	}
	
	public void setLoadFinishedCallback(int loadFinished) {
		this.onLoadFinishedCallback = loadFinished;
	}
	
	public void setShouldOverrideCallback(int shouldOverride) {
		this.shouldOverrideCallback = shouldOverride;
	}
	
	public int getLoadStartCallback() {
		return onLoadStartCallback;
	}
	public int getLoadFinishedCallback() {
		return onLoadFinishedCallback;
	}
	public int getShouldOverrideCallback() {
		return shouldOverrideCallback;
	}
}
