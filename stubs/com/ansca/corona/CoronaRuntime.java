package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * Stand-in for the Corona runtime, which is not rebuilt here: it only holds its Lua state.
 */
public class CoronaRuntime {
	private final LuaState luaState;

	CoronaRuntime(LuaState luaState) {
		this.luaState = luaState;
	}

	public LuaState getLuaState() {
		return luaState;
	}
}
