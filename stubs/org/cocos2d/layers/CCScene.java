// Stand-in for cocos2d-android's CCScene: the window-sized root of a page, with no drawing.
package org.cocos2d.layers;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

public class CCScene extends CCNode {
	public static CCScene node() {
		return new CCScene();
	}

	protected CCScene() {
		isRelativeAnchorPoint = false;
		setContentSize(CCDirector.sharedDirector().winSize());
	}
}
