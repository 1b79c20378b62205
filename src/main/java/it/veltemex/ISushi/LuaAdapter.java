/*
 * Connects an embedded Lua interpreter to the app's Java UI layer. The constructor opens the
 * standard Lua libraries and runs three helper scripts. It then registers Java functions under
 * global Lua names and finally runs init.lua, so those globals exist before the entry script
 * starts. Each function reads its single Lua table argument through getFParam and forwards the
 * values to the static layer, the activity or an Android intent. Since layer is static and set
 * only through setCCLayer, it must be assigned before a script reaches any layer-backed function.
 */
package it.veltemex.ISushi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.http.util.EncodingUtils;
import org.cocos2d.nodes.CCDirector;
import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public class LuaAdapter {
	public LuaState L;
	/**
	 * Static, so each new adapter replaces the previous one's context; doFile opens assets through
	 * it and FBLogin casts it to MainActivity.
	 */
	private static Context context;
	/**
	 * Shared by every adapter instance; all layer-backed Lua functions dereference it at call
	 * time, not at registration time.
	 */
	public static MainActivity.TemplateLayer layer;

	public LuaAdapter(Context ctx) throws LuaException
	{
		this.L = LuaStateFactory.newLuaState();
		this.L.openLibs();
		// Must be assigned before the doFile calls below, because doFile opens assets through this
		// context.
		context=ctx;
		this.doFile("oop.lua");
		this.doFile("utils.lua"); /* loading utils lua file */
		this.doFile("widgets.lua");
		
		/* ADD LUA FUNCTIONS INTO LUA STATE */
		// add label
		JavaFunction addLabel = new JavaFunction(L) {
			// Expects the argument table on top of the Lua stack; returning 0 tells Lua that no
			// values come back.
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				layer.addLabel(param);
				return 0;
			}
		};
		try {
			// A failed registration is only printed, so construction continues and scripts would
			// find that global undefined.
			addLabel.register("addLabel");
		} catch (LuaException e) {e.printStackTrace();}
		
		// add image
		JavaFunction addImage = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				layer.addImage(param);
				return 0;
			}
		};
		try {
			addImage.register("addImage");
		} catch (LuaException e) {e.printStackTrace();}
		
		// add taparea
		JavaFunction addTapArea = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				layer.addTapArea(param);
				return 0;
			}
		};
		try {
			addTapArea.register("addTapArea");
		} catch (LuaException e) {e.printStackTrace();}
		
		// add text field
		JavaFunction addTextField = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				layer.addTextfield(param);
				return 0;
			}
		};
		try {
			addTextField.register("addTextField");
		} catch (LuaException e) {e.printStackTrace();}
		

		/* update */
		JavaFunction update = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				layer.update(param);
				return 0;
			}
		};
		try {
			update.register("update");
		} catch (LuaException e) {e.printStackTrace();}
		
		/* FADE */
		JavaFunction fade = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				layer.fade(param);
				return 0;
			}
		};
		try {
			fade.register("fade");
		} catch (LuaException e) {e.printStackTrace();}
		
		/* FBLogin */
		JavaFunction FBLogin = new JavaFunction(L) {
			public int execute() throws LuaException {
				// The table is read only to keep the calling pattern; the cast throws
				// ClassCastException unless context is a MainActivity.
				getFParam();
				((MainActivity)context).startFbLogin(); //passing control to activity
				return 0;
			}
		};
		try {
			FBLogin.register("FBLogin");
		} catch (LuaException e) {e.printStackTrace();}
		
		/* loadPage */
		JavaFunction loadPage = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				// The cast to Integer works because getFParam stores Lua numbers as int; an absent
				// page gives null, and unboxing it throws NullPointerException.
				layer.loadPage((Integer)param.get("page"),(String)param.get("transition"));
				return 0;
			}
		};
		try {
			loadPage.register("loadPage");
		} catch (LuaException e) {e.printStackTrace();}
		
		
		/* loadJson */
		JavaFunction loadJson = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				// When the script omits type, the main document slot is used.
				String pos="permanent";
				if(param.get("type")!=null)
				{
					pos=(String)param.get("type");
				}
				layer.loadJson((String)param.get("URL"), pos);
				return 0;
			}
		};
		try {
			loadJson.register("loadJson");
		} catch (LuaException e) {e.printStackTrace();}
		
		/* getFromJson */
		JavaFunction getFromJson = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				String pos="permanent";
				if(param.get("type")!=null)
				{
					pos=(String)param.get("type");
				}
				layer.getFromJson((String)param.get("path"),pos);
				return 0;
			}
		};
		try {
			getFromJson.register("getFromJson");
		} catch (LuaException e) {e.printStackTrace();}
		
		
		/* addView */
		JavaFunction addView = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				layer.addView(param);
				return 0;
			}
		};
		try {
			addView.register("addView");
		} catch (LuaException e) {e.printStackTrace();}
		
		/* setViewMaxY */
		JavaFunction setViewMaxY = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				layer.setViewMaxY(param);
				return 0;
			}
		};
		try {
			setViewMaxY.register("setViewMaxY");
		} catch (LuaException e) {e.printStackTrace();}
		
		
		/* doFile */
		JavaFunction doFile = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				doFile((String)param.get("file"));
				return 0;
			}
		};
		try {
			doFile.register("doFile");
		} catch (LuaException e) {e.printStackTrace();}
		
		
		/* phonecall */
		JavaFunction phonecall = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				// Lua numbers arrive as int, so number=5551234 yields tel:5551234; an absent
				// number yields tel:null.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:"+param.get("number")));
				CCDirector.sharedDirector().getActivity().startActivity(callIntent);
				return 0;
			}
		};
		try {
			phonecall.register("phonecall");
		} catch (LuaException e) {e.printStackTrace();}
	
		/* alert */
		JavaFunction alert = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				String msg="", yes="", no="";
				if(param.get("message")!=null)
				{
					msg=(String)param.get("message");
				}
				if(param.get("yes")!=null)
				{
					yes=(String)param.get("yes");
				}
				if(param.get("no")!=null)
				{
					no=(String)param.get("no");
				}
				// An empty or absent yes selects the single-message alert; with yes set, an absent
				// no is passed as an empty string.
				if(yes.compareTo("")==0)
				{
					layer.alert(msg);
				}
				else
				{
					layer.alert(msg, yes, no);
				}
				return 0;
			}
		};
		try {
			alert.register("alert");
		} catch (LuaException e) {e.printStackTrace();}
		
		
		/* finish */
		JavaFunction finish = new JavaFunction(L) {
			public int execute() throws LuaException {
				layer.call_finish();
				return 0;
			}
		};
		try {
			finish.register("finish");
		} catch (LuaException e) {e.printStackTrace();}
		

		/* sendEmail */
		JavaFunction sendEmail = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				// Absent fields default to empty strings rather than null before reaching the
				// layer.
				String address="",subject="";
				if(param.get("address")!=null)
				{
					address=(String)param.get("address");
				}
				if(param.get("subject")!=null)
				{
					subject=(String)param.get("subject");
				}
				layer.sendEmail(address, subject);
				return 0;
			}
		};
		try {
			sendEmail.register("sendEmail");
		} catch (LuaException e) {e.printStackTrace();}
		
		/* showMap */
		JavaFunction showMap = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				// Coordinates must come as Lua strings; a numeric latitude is stored as Integer by
				// getFParam and this cast then throws ClassCastException.
				String lat="",lon="";
				if(param.get("latitude")!=null)
				{
					lat=(String)param.get("latitude");
				}
				if(param.get("longitude")!=null)
				{
					lon=(String)param.get("longitude");
				}
				layer.openMap(lat, lon);
				return 0;
			}
		};
		try {
			showMap.register("showMap");
		} catch (LuaException e) {e.printStackTrace();}
	
		

		/* sendJson */
		JavaFunction sendJson = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				String url="",json="";
				if(param.get("url")!=null)
				{
					url=(String)param.get("url");
				}
				if(param.get("json")!=null)
				{
					json=(String)param.get("json");
				}
				layer.postData(url, json);
				return 0;
			}
		};
		try {
			sendJson.register("sendJson");
		} catch (LuaException e) {e.printStackTrace();}
		
		
		/* GA_event */
		JavaFunction GA_event = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				// Unlike the other bridges, absent fields are passed on as null.
				String category=(String)param.get("category"),action=(String)param.get("action"),label=(String)param.get("label");
				layer.analytics(category, action, label);
				return 0;
			}
		};
		try {
			GA_event.register("GA_event");
		} catch (LuaException e) {e.printStackTrace();}
		
		/* printA */
		JavaFunction printA = new JavaFunction(L) {
			public int execute() throws LuaException {
				Hashtable<String, Object> param = getFParam();
				Log.d("lua_prints", (String) param.get("log"));
				return 0;
			}
		};
		try {
			printA.register("printA");
		} catch (LuaException e) {e.printStackTrace();}


		
		//LOAD scripts
		this.doFile("init.lua");
	}
	
	/**
	 * Loads a script from the scripts/ assets folder, decodes it and runs it in the shared Lua
	 * state; the result of LdoString is ignored, so Lua errors are not reported back to Java.
	 */
	public void doFile(String fileName)
	{
		String res="";
		try {
			InputStream in = context.getResources().getAssets().open("scripts/"+fileName);
			// available() serves as the whole file size, and the single read assumes the asset
			// stream delivers the full buffer at once.
			int size = in.available();
			byte[] buffer = new byte[size];
			in.read(buffer);
			in.close();
			
			res = EncodingUtils.getString(buffer,"ANSI");
		} catch (IOException e1) {
			// On failure res stays empty and that is what gets run.
			e1.printStackTrace();
		}
		this.L.LdoString(res);
	}
	
	public void setCCLayer(MainActivity.TemplateLayer tl)
	{
		// Writes the static field, so the new layer applies to every adapter.
		this.layer=tl;
	}
	
	//Reads the table on top of the Lua stack into a key/value map
	public Hashtable<String, Object> getFParam()
	{
		// Only string, boolean and number values are kept; nested tables, functions and other
		// types are silently skipped.
		Hashtable<String, Object> param = new Hashtable<String, Object>();

		// Iterating a copy keeps the caller's table in place; for a call with one table T the
		// stack goes from [T] to [T, T].
		L.pushValue(-1);

		// Nil as the starting key makes next return the first pair; each call pops the key and
		// pushes key and value, giving [T, T, k, v].
		L.pushNil();
		while (L.next(-2) != 0) {
			// Converting a copy of the key prevents toString from turning a numeric key into a
			// string in place, which would break the next call to next.
			L.pushValue(-2);

			String key = L.toString(-1);
			
			// After the copy the stack is [T, T, k, v, k'], so -2 is the value.
			int type = L.type(-2);
			
			//String
			if(type == LuaState.LUA_TSTRING.intValue())
			{
				String val = L.toString(-2);
				param.put(key, val);
			}
			
			//Bool
			if(type == LuaState.LUA_TBOOLEAN.intValue())
			{
				boolean val = L.toBoolean(-2);
				param.put(key, val);
			}
			
			//INT
			if(type == LuaState.LUA_TNUMBER.intValue())
			{
				double val = L.toNumber(-2);
				// Fractions are truncated, so 2.7 becomes 2 and -2.7 becomes -2.
				param.put(key, (int)val);
			}

			// Removes the value and the key copy, leaving k on top for the next call to next.
			L.pop(2);
		}

		// When next returns 0 it has already popped the key, so removing the copy restores [T] and
		// the caller's stack is unchanged.
		L.pop(1);
		
		//return
		return param;
	}
}
