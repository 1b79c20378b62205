// Stand-in for LuaJava's LuaState, backed by LuaJ.
package org.keplerproject.luajava;

import java.util.ArrayList;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;

public class LuaState {
	public static final Integer LUA_TBOOLEAN = 1, LUA_TNUMBER = 3, LUA_TSTRING = 4;

	final Globals g = new Globals();
	// emulated C API value stack
	final ArrayList<LuaValue> stack = new ArrayList<LuaValue>();

	LuaState() {
		LoadState.install(g);
		LuaC.install(g);
	}

	public void openLibs() {
		// Opens no debug library, which luaL_openlibs behind LuaJava's openLibs does open.
		LuaValue[] libs = { new JseBaseLib(), new PackageLib(), new Bit32Lib(), new TableLib(), new StringLib(),
				new CoroutineLib(), new JseMathLib(), new JseIoLib(), new JseOsLib() };
		for (LuaValue lib : libs)
			g.load(lib);
	}

	// errors are printed and returned as 1, never thrown
	public int LdoString(String s) {
		// luaL_dostring would leave the chunk's results or its error message on the stack; here
		// nothing is pushed.
		try {
			g.load(s, "string").call();
			return 0;
		} catch (LuaError e) {
			System.err.println("Lua error: " + e.getMessage());
			return 1;
		}
	}

	// negative counts from the top, positive from the bottom (1-based)
	LuaValue at(int i) {
		return stack.get(i < 0 ? stack.size() + i : i - 1);
	}

	public void pushValue(int i) {
		stack.add(at(i));
	}

	public void pushNil() {
		stack.add(LuaValue.NIL);
	}

	public int next(int i) {
		LuaValue t = at(i);
		Varargs n = t.next(stack.remove(stack.size() - 1));
		if (n.arg1().isnil())
			return 0;
		stack.add(n.arg1());
		stack.add(n.arg(2));
		return 1;
	}

	public int type(int i) {
		return at(i).type();
	}

	public String toString(int i) {
		LuaValue v = at(i);
		return v.isstring() ? v.tojstring() : null;
	}

	public boolean toBoolean(int i) {
		return at(i).toboolean();
	}

	public double toNumber(int i) {
		return at(i).tonumber().todouble();
	}

	public void pop(int n) {
		stack.subList(stack.size() - n, stack.size()).clear();
	}
}
