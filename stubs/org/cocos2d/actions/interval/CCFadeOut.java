// Stand-in for cocos2d-android's CCFadeOut: takes a sprite's opacity to 0 over the duration, with no drawing.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;

public class CCFadeOut extends CCAction {
	private final float duration;
	private float elapsed;
	private int from;

	public static CCFadeOut action(float duration) {
		return new CCFadeOut(duration);
	}

	protected CCFadeOut(float duration) {
		this.duration = duration;
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		// Starts from the sprite's current opacity; cocos2d-android's CCFadeOut always fades from
		// 255.
		from = ((CCSprite) node).getOpacity();
	}

	@Override
	public void step(float dt) {
		elapsed += dt;
		((CCSprite) target).setOpacity(isDone() ? 0 : (int) (from * (1 - elapsed / duration)));
	}

	@Override
	public boolean isDone() {
		return elapsed >= duration;
	}
}
