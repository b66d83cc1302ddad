package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * Stand-in for JNLua's LuaState (Corona's Lua binding), with the Lua work done by LuaJ: a value
 * stack, indices from 1 and negative from the top, and a registry table for refs. The index
 * argument of ref, unref and rawGet can only be REGISTRYINDEX.
 */
public class LuaState {
	public static final int REGISTRYINDEX = -10000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private int nextRef = 1;
	private List<LuaValue> stack = new ArrayList<LuaValue>();

	/** Makes the function a Lua global; each call sees a stack holding just its arguments. */
	public void register(final NamedJavaFunction function) {
		globals.set(function.getName(), new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				List<LuaValue> callerStack = stack;
				stack = new ArrayList<LuaValue>();
				try {
					for (int i = 1; i <= args.narg(); i++)
						stack.add(args.arg(i));
					int count = function.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - count, stack.size()).toArray(new LuaValue[count]));
				}
				finally {
					stack = callerStack;
				}
			}
		});
	}

	/** Pushes the compiled chunk as a function. */
	public void load(String chunk, String chunkName) {
		stack.add(globals.load(chunk, chunkName));
	}

	public int getTop() {
		return stack.size();
	}

	private LuaValue get(int index) {
		int i = index < 0 ? stack.size() + index : index - 1;
		return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	public void pushValue(int index) {
		stack.add(get(index));
	}

	public void pushString(String s) {
		stack.add(LuaValue.valueOf(s));
	}

	public void pop(int count) {
		stack.subList(stack.size() - count, stack.size()).clear();
	}

	public int toInteger(int index) {
		return get(index).tonumber().toint();
	}

	/** A string, or a number as a string; anything else is an argument error. */
	public String checkString(int index) {
		LuaValue value = get(index);
		if (!value.isstring())
			LuaValue.argerror(index, "string expected, got " + value.typename());
		return value.tojstring();
	}

	/** The given default for nil or a missing argument, else as checkString(index). */
	public String checkString(int index, String defaultValue) {
		return get(index).isnil() ? defaultValue : checkString(index);
	}

	public double checkNumber(int index) {
		LuaValue value = get(index);
		if (!value.isnumber())
			LuaValue.argerror(index, "number expected, got " + value.typename());
		return value.checkdouble();
	}

	public boolean checkBoolean(int index) {
		LuaValue value = get(index);
		if (!value.isboolean())
			LuaValue.argerror(index, "boolean expected, got " + value.typename());
		return value.toboolean();
	}

	public void checkType(int index, LuaType type) {
		String expected = type.name().toLowerCase();
		LuaValue value = get(index);
		if (!value.typename().equals(expected))
			LuaValue.argerror(index, expected + " expected, got " + value.typename());
	}

	/** Calls the function below the argCount arguments on top and pushes returnCount results. */
	public void call(int argCount, int returnCount) {
		LuaValue function = get(-argCount - 1);
		LuaValue[] args = stack.subList(stack.size() - argCount, stack.size()).toArray(new LuaValue[argCount]);
		pop(argCount + 1);
		Varargs results = function.invoke(args);
		// A returnCount below zero pushes nothing here, while JNLua takes -1 (MULTRET) as every
		// result.
		for (int i = 1; i <= returnCount; i++)
			stack.add(results.arg(i));
	}

	/** Pops the top value into the registry under a new key and returns the key. */
	public int ref(int index) {
		// Keys only count up here, and a nil value still gets a key, unlike luaL_ref behind
		// JNLua's ref, which reuses unref'd keys and returns REFNIL for nil.
		int ref = nextRef++;
		registry.rawset(ref, get(-1));
		pop(1);
		return ref;
	}

	public void unref(int index, int ref) {
		registry.rawset(ref, LuaValue.NIL);
	}

	public void rawGet(int index, int key) {
		stack.add(registry.rawget(key));
	}
}
