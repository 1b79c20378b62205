// Stand-in for cocos2d-android's CCSprite: a node showing a texture, with no drawing.
package org.cocos2d.nodes;

import android.graphics.Bitmap;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.ccColor3B;

public class CCSprite extends CCNode {
	private CCTexture2D texture;
	private ccColor3B color = ccColor3B.ccWHITE;
	private int opacity = 255;

	public static CCSprite sprite(String path) {
		return new CCSprite(CCTextureCache.sharedTextureCache().addImage(path));
	}

	public static CCSprite sprite(Bitmap bitmap) {
		return new CCSprite(new CCTexture2D(bitmap, bitmap.toString()));
	}

	protected CCSprite(CCTexture2D texture) {
		if (texture != null) {
			setTexture(texture);
			setContentSize(texture.getContentSize());
		}
	}

	public void setTexture(CCTexture2D texture) {
		this.texture = texture;
	}

	public CCTexture2D getTexture() {
		return texture;
	}

	/**
	 * Only the content size follows the rect; cocos2d-android's setTextureRect also picks which
	 * part of the texture is shown.
	 */
	public void setTextureRect(CGRect rect) {
		setContentSize(rect.size);
	}

	public void setColor(ccColor3B color) {
		this.color = color;
	}

	public ccColor3B getColor() {
		return color;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public int getOpacity() {
		return opacity;
	}
}
