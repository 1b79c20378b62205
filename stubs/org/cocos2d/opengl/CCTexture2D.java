// Stand-in for cocos2d-android's CCTexture2D: a bitmap and the name it was loaded under, with no drawing.
package org.cocos2d.opengl;

import android.graphics.Bitmap;

import org.cocos2d.types.CGSize;

public class CCTexture2D {
	private final Bitmap bitmap;
	private final String name;

	public CCTexture2D(Bitmap bitmap, String name) {
		this.bitmap = bitmap;
		this.name = name;
	}

	public CGSize getContentSize() {
		return CGSize.make(bitmap.getWidth(), bitmap.getHeight());
	}

	public String getName() {
		return name;
	}
}
