// Stand-in for cocos2d-android's CCFadeTransition, with no drawing.
package org.cocos2d.transitions;

import org.cocos2d.layers.CCScene;
import org.cocos2d.types.ccColor3B;

public class CCFadeTransition extends CCTransitionScene {
	public CCFadeTransition(float duration, CCScene scene, ccColor3B color) {
		super(duration, scene);
	}
}
