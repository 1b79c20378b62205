// Stand-in for cocos2d-android's transition scenes: the incoming scene, with no drawing of the way in.
package org.cocos2d.transitions;

import org.cocos2d.layers.CCScene;

public class CCTransitionScene extends CCScene {
	private final CCScene inScene;

	public CCTransitionScene(float duration, CCScene scene) {
		inScene = scene;
	}

	public CCScene getInScene() {
		return inScene;
	}
}
