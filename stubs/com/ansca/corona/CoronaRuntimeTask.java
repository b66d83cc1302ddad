package com.ansca.corona;

/**
 * Stand-in for the Corona runtime's task interface: work that runs on the runtime's thread.
 */
public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
