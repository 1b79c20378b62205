// Stand-in for cocos2d-android's CCTextureCache: bitmaps from the assets by path, or given under a key; no drawing.
package org.cocos2d.nodes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.cocos2d.opengl.CCTexture2D;

public class CCTextureCache {
	private static final CCTextureCache shared = new CCTextureCache();
	private final HashMap<String, CCTexture2D> textures = new HashMap<String, CCTexture2D>();

	public static CCTextureCache sharedTextureCache() {
		return shared;
	}

	public CCTexture2D addImage(String path) {
		CCTexture2D texture = textures.get(path);
		if (texture == null) {
			try (InputStream in = CCDirector.theApp.getAssets().open(path)) {
				texture = new CCTexture2D(BitmapFactory.decodeStream(in), path);
			} catch (IOException e) {
				throw new RuntimeException("no image " + path, e);
			}
			textures.put(path, texture);
		}
		return texture;
	}

	public CCTexture2D addImage(Bitmap bitmap, String key) {
		CCTexture2D texture = new CCTexture2D(bitmap, key);
		textures.put(key, texture);
		return texture;
	}

	// Sprites keep their own textures, so the cache may forget them all.
	public void removeUnusedTextures() {
		textures.clear();
	}
}
