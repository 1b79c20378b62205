// Stand-in for cocos2d-android's CCAnimate: shows an animation's frames on a sprite in turn, with no drawing.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCTextureCache;

/**
 * Ends with the last frame shown; cocos2d-android's CCAnimate made with action(animation) restores
 * the sprite's original frame when it stops.
 */
public class CCAnimate extends CCAction {
	private final CCAnimation animation;
	private float elapsed;

	public static CCAnimate action(CCAnimation animation) {
		return new CCAnimate(animation);
	}

	protected CCAnimate(CCAnimation animation) {
		this.animation = animation;
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		elapsed = 0;
		show(0);
	}

	@Override
	public void step(float dt) {
		elapsed += dt;
		int frame = (int) (elapsed / animation.delay());
		if (frame < animation.frames().size())
			show(frame);
	}

	@Override
	public boolean isDone() {
		return elapsed >= animation.delay() * animation.frames().size();
	}

	private void show(int frame) {
		((CCSprite) target).setTexture(CCTextureCache.sharedTextureCache().addImage(animation.frames().get(frame)));
	}
}
