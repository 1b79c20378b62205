package it.veltemex.ISushi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* Starts the app as Android does and prints what its running page holds (run by the README's start command) */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("it.veltemex.ISushi");
		Robolectric.buildActivity(MainActivity.class, launch).setup();
		// the splash goes by through the engine's own frame loop
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		print(CCDirector.sharedDirector().getRunningScene(), "");
	}

	static void print(CCNode node, String indent) {
		String what = node instanceof CCLabel ? " text=\"" + ((CCLabel) node).getString() + "\""
				: node instanceof CCSprite ? " image=" + ((CCSprite) node).getTexture().getName() : "";
		System.out.println(indent + node.getClass().getSimpleName() + " tag=" + node.getTag() + " at ("
				+ node.getPosition().x + ", " + node.getPosition().y + ")" + what);
		for (CCNode child : node.getChildren())
			print(child, indent + "  ");
	}
}
