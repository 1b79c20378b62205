// Stand-in for cocos2d-android's CCAnimation: frames by asset path and their delay, with no drawing.
package org.cocos2d.nodes;

import java.util.ArrayList;
import java.util.List;

public class CCAnimation {
	private final float delay;
	private final ArrayList<String> frames = new ArrayList<String>();

	public static CCAnimation animation(String name, float delay) {
		return new CCAnimation(delay);
	}

	protected CCAnimation(float delay) {
		this.delay = delay;
	}

	public void addFrame(String path) {
		frames.add(path);
	}

	public float delay() {
		return delay;
	}

	public List<String> frames() {
		return frames;
	}
}
