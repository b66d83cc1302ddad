package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Corona environment: the current CoronaActivity and the runtime listeners.
 */
public class CoronaEnvironment {
	static CoronaActivity coronaActivity;
	static final List<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}
}
