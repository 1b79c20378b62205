// Stand-in for cocos2d-android's CCLabel: text in a font, measured but not drawn.
package org.cocos2d.nodes;

import android.graphics.Paint;
import android.graphics.Typeface;

import org.cocos2d.types.CGSize;

public class CCLabel extends CCSprite {
	public enum TextAlignment { LEFT, CENTER, RIGHT }

	private final CGSize dimensions;
	private final String fontName;
	private final Paint paint = new Paint();
	private String string;

	public static CCLabel makeLabel(String string, String fontName, float fontSize) {
		return new CCLabel(string, null, fontName, fontSize);
	}

	public static CCLabel makeLabel(String string, CGSize dimensions, String fontName, float fontSize) {
		return new CCLabel(string, dimensions, fontName, fontSize);
	}

	// the text is not drawn, so its alignment is not kept
	public static CCLabel makeLabel(String string, CGSize dimensions, TextAlignment alignment, String fontName, float fontSize) {
		return new CCLabel(string, dimensions, fontName, fontSize);
	}

	protected CCLabel(String string, CGSize dimensions, String fontName, float fontSize) {
		super(null);
		this.dimensions = dimensions;
		this.fontName = fontName;
		// a .ttf name is a font file of the assets, anything else a system family
		paint.setTypeface(fontName.endsWith(".ttf") ? Typeface.createFromAsset(CCDirector.theApp.getAssets(), fontName)
				: Typeface.create(fontName, Typeface.NORMAL));
		paint.setTextSize(fontSize);
		setString(string);
	}

	public void setString(String string) {
		this.string = string;
		Paint.FontMetrics m = paint.getFontMetrics();
		setContentSize(dimensions != null ? dimensions : CGSize.make(paint.measureText(string), m.descent - m.ascent));
	}

	public String getString() {
		return string;
	}

	public String getFontName() {
		return fontName;
	}

	public float getFontSize() {
		return paint.getTextSize();
	}
}
