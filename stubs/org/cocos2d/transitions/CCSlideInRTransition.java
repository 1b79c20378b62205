// Stand-in for cocos2d-android's CCSlideInRTransition, with no drawing.
package org.cocos2d.transitions;

import org.cocos2d.layers.CCScene;

public class CCSlideInRTransition extends CCTransitionScene {
	public CCSlideInRTransition(float duration, CCScene scene) {
		super(duration, scene);
	}
}
