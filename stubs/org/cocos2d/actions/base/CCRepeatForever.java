// Stand-in for cocos2d-android's CCRepeatForever: restarts its action whenever it is done, with no drawing.
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public class CCRepeatForever extends CCAction {
	private final CCAction action;

	public static CCRepeatForever action(CCAction action) {
		return new CCRepeatForever(action);
	}

	protected CCRepeatForever(CCAction action) {
		this.action = action;
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		action.start(node);
	}

	@Override
	public void step(float dt) {
		action.step(dt);
		if (action.isDone())
			action.start(target);
	}

	@Override
	public boolean isDone() {
		return false;
	}
}
