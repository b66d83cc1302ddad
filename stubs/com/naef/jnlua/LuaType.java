package com.naef.jnlua;

/**
 * Stand-in for JNLua's LuaType: the Lua value types that LuaState.checkType checks for.
 */
public enum LuaType {
	/**
	 * Only FUNCTION here; JNLua's enum also has NIL, BOOLEAN, NUMBER, STRING, TABLE and the other
	 * Lua types.
	 */
	FUNCTION;
}
