// Stand-in for cocos2d-android's CCLayer: a window-sized node that may take touches, with no drawing.
package org.cocos2d.layers;

import android.view.MotionEvent;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

public class CCLayer extends CCNode {
	// clips the content when drawn; nothing is drawn here, so it is only kept
	public boolean cut;
	private boolean isTouchEnabled;

	public static CCLayer node() {
		return new CCLayer();
	}

	protected CCLayer() {
		isRelativeAnchorPoint = false;
		setContentSize(CCDirector.sharedDirector().winSize());
	}

	public void setIsTouchEnabled(boolean enabled) {
		isTouchEnabled = enabled;
	}

	public boolean isTouchEnabled() {
		return isTouchEnabled;
	}

	public boolean ccTouchesBegan(MotionEvent event) {
		return false;
	}

	public boolean ccTouchesMoved(MotionEvent event) {
		return false;
	}

	public boolean ccTouchesEnded(MotionEvent event) {
		return false;
	}
}
