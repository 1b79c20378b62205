// Stand-in for cocos2d-android's CCDirector: runs scenes, their frame loop and their touches, with no drawing.
package org.cocos2d.nodes;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.transitions.CCTransitionScene;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class CCDirector {
	public static Activity theApp;
	private static final CCDirector shared = new CCDirector();
	private Handler handler;
	private CCScene runningScene;
	private CCLayer touched;
	private long interval = 1000 / 60, last;

	// The frame loop: advances timers and actions of the running scene
	private final Runnable frame = new Runnable() {
		public void run() {
			long now = SystemClock.uptimeMillis();
			handler.postDelayed(this, interval);
			if (runningScene != null)
				runningScene.tick((now - last) / 1000f);
			last = now;
		}
	};

	public static CCDirector sharedDirector() {
		return shared;
	}

	public void attachInView(View view) {
		if (handler != null)
			pause();
		theApp = (Activity) view.getContext();
		handler = new Handler(Looper.getMainLooper());
		runningScene = null;
	}

	public Activity getActivity() {
		return theApp;
	}

	// kept: the activity sets its own orientation
	public void setDeviceOrientation(int orientation) {
	}

	// kept: nothing is drawn
	public void setDisplayFPS(boolean show) {
	}

	public void setAnimationInterval(double seconds) {
		interval = (long) (seconds * 1000);
	}

	public CGSize winSize() {
		DisplayMetrics m = theApp.getResources().getDisplayMetrics();
		return CGSize.make(m.widthPixels, m.heightPixels);
	}

	public CGSize displaySize() {
		return winSize();
	}

	public CGPoint convertToGL(CGPoint p) {
		return CGPoint.make(p.x, winSize().height - p.y);
	}

	public CCScene getRunningScene() {
		return runningScene;
	}

	public void runWithScene(CCScene scene) {
		replaceScene(scene);
		resume();
	}

	// A transition is not drawn: its incoming scene runs at once
	public void replaceScene(CCScene scene) {
		if (scene instanceof CCTransitionScene)
			scene = ((CCTransitionScene) scene).getInScene();
		CCScene old = runningScene;
		runningScene = scene;
		if (old != null)
			old.onExit();
		scene.onEnter();
	}

	public void pause() {
		handler.removeCallbacks(frame);
	}

	public void resume() {
		pause();
		last = SystemClock.uptimeMillis();
		handler.postDelayed(frame, interval);
	}

	public void end() {
		pause();
		if (runningScene != null)
			runningScene.onExit();
		runningScene = null;
	}

	// A touch goes to the topmost touch-enabled layer that claims it, which then gets its moves and end
	public boolean touch(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touched = null;
			ArrayList<CCLayer> layers = new ArrayList<CCLayer>();
			if (runningScene != null)
				collect(runningScene, layers);
			for (int i = layers.size() - 1; i >= 0 && touched == null; i--)
				if (layers.get(i).ccTouchesBegan(event))
					touched = layers.get(i);
			break;
		case MotionEvent.ACTION_MOVE:
			if (touched != null)
				touched.ccTouchesMoved(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (touched != null)
				touched.ccTouchesEnded(event);
			touched = null;
		}
		return true;
	}

	// Layers in the order they are stacked: a node below its children
	private static void collect(CCNode node, ArrayList<CCLayer> layers) {
		if (node instanceof CCLayer && ((CCLayer) node).isTouchEnabled())
			layers.add((CCLayer) node);
		for (CCNode child : node.getChildren())
			collect(child, layers);
	}
}
