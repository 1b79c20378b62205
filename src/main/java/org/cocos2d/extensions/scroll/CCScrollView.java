package org.cocos2d.extensions.scroll;

import android.view.MotionEvent;

import it.veltemex.ISushi.LuaAdapter;
import it.veltemex.ISushi.MainActivity.TemplateLayer;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/* Scroll view: a drag inside its box moves its content vertically */
public class CCScrollView extends CCLayer {
	
	/* ATTRIBUTES */
	public boolean bounces; // may go past the ends while the finger is down
	public int direction; // 2 is vertical
	public float step; // content settles on multiples of it, 0 for none
	public String name; // Lua object whose scroll(n) runs after settling
	public LuaAdapter lua_ad;
	public CCSprite scr; // scrollbar
	// box in window coordinates
	private float left, top, right, bottom;
	private float max, offset, startY, startOffset;
	
	/* METHODS */
	public static CCScrollView view(CGSize size) {
		CCScrollView view = new CCScrollView();
		view.setViewSize(size);
		view.setIsTouchEnabled(true);
		return view;
	}
	
	// The visible box is the one setBBox gives
	public void setViewSize(CGSize size) {
	}
	
	// Box in reference units, (x, y) its top-left corner
	public void setBBox(int x, int y, int width, int height) {
		left = x * TemplateLayer.ratioX;
		right = (x + width) * TemplateLayer.ratioX;
		top = y * TemplateLayer.ratioY;
		bottom = (y - height) * TemplateLayer.ratioY;
	}
	
	// How far the content may scroll
	public void setMax(float max) {
		this.max = max;
	}
	
	private CGPoint touch(MotionEvent event) {
		return CCDirector.sharedDirector().convertToGL(CGPoint.make(event.getX(), event.getY()));
	}
	
	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		CGPoint p = touch(event);
		startY = p.y;
		startOffset = offset;
		return p.x >= left && p.x <= right && p.y >= bottom && p.y <= top;
	}
	
	@Override
	public boolean ccTouchesMoved(MotionEvent event) {
		scrollTo(startOffset + touch(event).y - startY, bounces);
		return true;
	}
	
	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		scrollTo(startOffset + touch(event).y - startY, false);
		if (step != 0) {
			int n = Math.round(offset / step);
			scrollTo(n * step, true);
			if (name != null)
				lua_ad.L.LdoString(name + ".scroll(" + n + ")");
		}
		scr.setVisible(false);
		return true;
	}
	
	// Moves the content, kept between 0 and max unless free, with the scrollbar beside the box
	private void scrollTo(float y, boolean free) {
		offset = free ? y : Math.max(0, Math.min(max, y));
		for (CCNode child : getChildren())
			child.setPosition(0, offset);
		float h = scr.getContentSize().height;
		float part = max > 0 ? Math.max(0, Math.min(1, offset / max)) : 0;
		scr.setPosition(right - scr.getContentSize().width / 2, top - h / 2 - part * (top - bottom - h) - offset);
		scr.setVisible(true);
	}
}
