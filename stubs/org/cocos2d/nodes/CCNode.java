// Stand-in for cocos2d-android's CCNode: a scene-graph node with no drawing.
package org.cocos2d.nodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class CCNode {
	protected final ArrayList<CCNode> children = new ArrayList<CCNode>();
	// false for layers and scenes, whose position is their origin rather than their centre
	protected boolean isRelativeAnchorPoint = true;
	private CCNode parent;
	private int tag = -1, zOrder;
	private CGPoint position = CGPoint.zero();
	private float scaleX = 1, scaleY = 1;
	private CGSize contentSize = CGSize.zero();
	private boolean visible = true, running;
	private Object userData;
	private final ArrayList<CCAction> actions = new ArrayList<CCAction>();
	// selector -> {interval, elapsed}
	private final HashMap<String, float[]> timers = new HashMap<String, float[]>();

	public void addChild(CCNode child) {
		addChild(child, 0);
	}

	public void addChild(CCNode child, int z) {
		int i = children.size();
		while (i > 0 && children.get(i - 1).zOrder > z)
			i--;
		children.add(i, child);
		child.zOrder = z;
		child.parent = this;
		if (running)
			child.onEnter();
	}

	public CCNode getChildByTag(int tag) {
		for (CCNode child : children)
			if (child.tag == tag)
				return child;
		return null;
	}

	public List<CCNode> getChildren() {
		return children;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}

	public void setPosition(CGPoint p) {
		setPosition(p.x, p.y);
	}

	public void setPosition(float x, float y) {
		position = CGPoint.make(x, y);
	}

	public CGPoint getPosition() {
		return position;
	}

	public void setScaleX(float s) {
		scaleX = s;
	}

	public void setScaleY(float s) {
		scaleY = s;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public void setContentSize(CGSize size) {
		setContentSize(size.width, size.height);
	}

	public void setContentSize(float width, float height) {
		contentSize = CGSize.make(width, height);
	}

	public CGSize getContentSize() {
		return contentSize;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean getVisible() {
		return visible;
	}

	public void setUserData(Object data) {
		userData = data;
	}

	public Object getUserData() {
		return userData;
	}

	// A point of this node's space in window coordinates, through its parents
	public CGPoint convertToWorldSpace(float x, float y) {
		// The anchor is fixed at the centre, and a layer scales about its origin; cocos2d-android
		// takes a settable anchor point and scales a layer about it too.
		float ax = isRelativeAnchorPoint ? contentSize.width / 2 : 0, ay = isRelativeAnchorPoint ? contentSize.height / 2 : 0;
		CGPoint p = CGPoint.make(position.x + (x - ax) * scaleX, position.y + (y - ay) * scaleY);
		return parent == null ? p : parent.convertToWorldSpace(p.x, p.y);
	}

	public void onEnter() {
		running = true;
		for (CCNode child : new ArrayList<CCNode>(children))
			child.onEnter();
	}

	public void onExit() {
		running = false;
		for (CCNode child : new ArrayList<CCNode>(children))
			child.onExit();
	}

	public void schedule(String selector, float interval) {
		timers.put(selector, new float[] { interval, 0 });
	}

	public void unschedule(String selector) {
		timers.remove(selector);
	}

	public void runAction(CCAction action) {
		actions.add(action);
		action.start(this);
	}

	public void stopAllActions() {
		actions.clear();
	}

	// One frame of the director's loop: this node's timers and actions, then its children's
	public void tick(float dt) {
		for (Map.Entry<String, float[]> timer : new ArrayList<Map.Entry<String, float[]>>(timers.entrySet())) {
			float[] t = timer.getValue();
			t[1] += dt;
			if (t[1] >= t[0]) {
				float elapsed = t[1];
				t[1] = 0;
				try {
					getClass().getMethod(timer.getKey(), float.class).invoke(this, elapsed);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		}
		for (CCAction action : new ArrayList<CCAction>(actions)) {
			action.step(dt);
			if (action.isDone())
				actions.remove(action);
		}
		for (CCNode child : new ArrayList<CCNode>(children))
			child.tick(dt);
	}
}
