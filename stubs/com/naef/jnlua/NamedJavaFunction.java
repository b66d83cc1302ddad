package com.naef.jnlua;

/**
 * Stand-in for JNLua's NamedJavaFunction: a Java function that LuaState.register makes a Lua
 * global under getName().
 */
public interface NamedJavaFunction {
	String getName();

	/** Reads its arguments from the stack and returns how many values it left on top. */
	int invoke(LuaState luaState);
}
