// Stand-in for LuaJava's JavaFunction, backed by LuaJ.
package org.keplerproject.luajava;

import java.util.ArrayList;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public abstract class JavaFunction {
	protected LuaState L;

	public JavaFunction(LuaState L) {
		this.L = L;
	}

	public abstract int execute() throws LuaException;

	// call args are on L's stack during execute; its result n = values returned from the top
	public void register(String name) throws LuaException {
		L.g.set(name, new VarArgFunction() {
			public Varargs invoke(Varargs args) {
				ArrayList<LuaValue> s = L.stack;
				int base = s.size();
				for (int i = 1; i <= args.narg(); i++)
					s.add(args.arg(i));
				try {
					int n = execute();
					return LuaValue.varargsOf(s.subList(s.size() - n, s.size()).toArray(new LuaValue[n]));
				} catch (LuaError e) {
					throw e;
				} catch (Exception e) {
					throw new LuaError(e.getMessage());
				} finally {
					s.subList(base, s.size()).clear();
				}
			}
		});
	}
}
