// Stand-in for cocos2d-android's CCMenu: a window-sized layer centred on the window whose items take taps; no drawing.
package org.cocos2d.menus;

import android.view.MotionEvent;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class CCMenu extends CCLayer {
	private CCMenuItem selected;

	public static CCMenu menu(CCMenuItem... items) {
		CCMenu menu = new CCMenu();
		for (CCMenuItem item : items)
			menu.addChild(item);
		return menu;
	}

	protected CCMenu() {
		CGSize s = getContentSize();
		setPosition(s.width / 2, s.height / 2);
		setIsTouchEnabled(true);
	}

	// The item whose box, in window coordinates, holds the touch
	private CCMenuItem itemFor(MotionEvent event) {
		CGPoint p = CCDirector.sharedDirector().convertToGL(CGPoint.make(event.getX(), event.getY()));
		for (CCNode child : children) {
			CGSize s = child.getContentSize();
			CGPoint a = child.convertToWorldSpace(0, 0), b = child.convertToWorldSpace(s.width, s.height);
			if (child.getVisible() && p.x >= a.x && p.x <= b.x && p.y >= a.y && p.y <= b.y)
				return (CCMenuItem) child;
		}
		return null;
	}

	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		// The pressed item gets no selected() call, nor unselected() on release, which
		// cocos2d-android's CCMenu makes to show a pressed look.
		selected = itemFor(event);
		return selected != null;
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		if (selected != null && itemFor(event) == selected)
			selected.activate();
		selected = null;
		return true;
	}
}
