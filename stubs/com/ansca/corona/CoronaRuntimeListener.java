package com.ansca.corona;

/**
 * Stand-in for the Corona runtime's listener: told when a runtime has started.
 */
public interface CoronaRuntimeListener {
	void onLoaded(CoronaRuntime runtime);
}
