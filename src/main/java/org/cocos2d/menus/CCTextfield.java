/*
 * Places a native Android EditText over the GL view while this menu item is in a running scene,
 * and copies each change of its text into a Lua global named by the item. init must run first,
 * since onEnter and the text listener read the shared Lua adapter and screen height it sets. The
 * constructor only records position, size and style. onEnter builds the view and adds it to the
 * activity, and onExit takes it off again.
 */
package org.cocos2d.menus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import it.veltemex.ISushi.LuaAdapter;
import it.veltemex.ISushi.MainActivity;

/* Text field: an Android EditText over the GL view while its scene runs; what is typed sets the Lua global of its name */
public class CCTextfield extends CCMenuItem {
	
	/* ATTRIBUTES */
	private static LuaAdapter lua_ad;
	/**
	 * Window height in pixels, used to turn the GL y, which counts up from the bottom, into a top
	 * margin, which counts down from the top.
	 */
	private static int screenHeight; // pixels
	public int psw; // 1 for a password field
	public int email; // 1 for an e-mail field
	private final Context context;
	private final float x, y; // top-left corner, GL point
	private final int width, height, fontSize;
	private final String label, name, font;
	/**
	 * Put into the view at each onEnter; typing writes to the Lua global and leaves this field as
	 * it is.
	 */
	private String text = "";
	private EditText edit;
	
	/* METHODS */
	public static void init(LuaAdapter la, int w, int h) {
		// Must run before any field enters a scene, because both statics are read there and in the
		// listener.
		lua_ad = la;
		screenHeight = h;
	}
	
	public static CCTextfield item(Context context, float x, float y, int width, int height, String label, String name, String font, int fontSize) {
		return new CCTextfield(context, x, y, width, height, label, name, font, fontSize);
	}
	
	protected CCTextfield(Context context, float x, float y, int width, int height, String label, String name, String font, int fontSize) {
		super(null, null);
		this.context = context;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.label = label;
		this.name = name;
		this.font = font;
		this.fontSize = fontSize;
		// The menu item takes the same size as the Android view, in the same units.
		setContentSize(width, height);
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	@Override
	public void onEnter() {
		super.onEnter();
		// A new view is built at every entry, so psw and email must be set before the item enters
		// the scene.
		edit = new EditText(context);
		edit.setHint(label);
		edit.setText(text);
		int type = InputType.TYPE_CLASS_TEXT;
		if (psw == 1)
			type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		if (email == 1)
			type |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		edit.setInputType(type);
		// A name ending in .ttf is loaded from the app's assets; any other is taken as a system
		// family name.
		edit.setTypeface(font.endsWith(".ttf") ? Typeface.createFromAsset(context.getAssets(), font) : Typeface.create(font, Typeface.NORMAL));
		// Pixel units, so the size is not scaled by screen density.
		edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		edit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void afterTextChanged(Editable s) {
				// Runs name='...' in Lua after each change. The text passes through luaEscape
				// first, and the tests read l'oste back unchanged.
				lua_ad.L.LdoString(name + "='" + MainActivity.luaEscape(s) + "'");
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.leftMargin = (int) x;
		// With a 960-pixel window and y 800, the field's top sits 160 pixels below the window's
		// top.
		params.topMargin = (int) (screenHeight - y);
		((Activity) context).addContentView(edit, params);
	}
	
	@Override
	public void onExit() {
		super.onExit();
		((ViewGroup) edit.getParent()).removeView(edit);
	}
}
