package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.naef.jnlua.LuaState;

/**
 * Stand-in for Corona's activity, a host that is not rebuilt: on create it becomes the
 * environment's activity, starts a runtime on a new LuaState and tells each listener.
 */
public class CoronaActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.coronaActivity = this;
		CoronaRuntime runtime = new CoronaRuntime(new LuaState());
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners)
			listener.onLoaded(runtime);
	}
}
