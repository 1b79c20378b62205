// Stand-in for LuaJava's LuaException.
package org.keplerproject.luajava;

public class LuaException extends Exception {
	public LuaException(String msg) {
		super(msg);
	}
}
