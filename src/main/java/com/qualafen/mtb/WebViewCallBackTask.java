/*
 * Runs a Lua function stored in the registry on the Corona runtime thread and passes it one URL.
 * With hasReturnValue set, it asks for one result and stores it as an integer. It then sets ready
 * and calls notifyAll on the shared lock, so a thread waiting on that lock can read
 * getReturnValue.
 */
package com.qualafen.mtb;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

import java.util.concurrent.CountDownLatch;

public class WebViewCallBackTask implements CoronaRuntimeTask {
	private String url;
	private int luaRegistryCallbackRef;
	private int returnValue;
	private Object lock;
	private CountDownLatch latch;
	private boolean hasReturnValue;
	private boolean ready;
	
	public WebViewCallBackTask(int luaRegistryCallbackRef, String url, boolean hasReturnValue, Object lock) {
		this.luaRegistryCallbackRef = luaRegistryCallbackRef;
		this.url = url;
		this.hasReturnValue = hasReturnValue;
		this.lock = lock;
	}
	
	public int getReturnValue() {
		return returnValue;
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public CountDownLatch getCountDownLatch() {
		return latch;
	}

	@Override
	public void executeUsing(CoronaRuntime runtime) {
		try{
			
			LuaState luaState = runtime.getLuaState();
			luaState.rawGet(LuaState.REGISTRYINDEX, luaRegistryCallbackRef);
			luaState.pushString(url);
			if(!hasReturnValue)
				luaState.call(1, 0);
			else {
				// ready and returnValue are written under the lock, so a waiter should read them
				// while holding the same lock.
				synchronized (lock) {
					luaState.call(1, 1);
					returnValue =  luaState.toInteger(-1);
					luaState.pop(1);
					ready = true;
					lock.notifyAll();
				}
 
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// A failed call still sets ready and wakes the waiter, with the result left at 0.
			if(hasReturnValue) {
				synchronized (lock) {
					ready = true;
					lock.notifyAll();
				}
			}
		}
	}

}
