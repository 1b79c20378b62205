/*
 * Runs the app as one full-screen activity that draws with cocos2d on an OpenGL view and hands
 * page logic to a Lua engine. onCreate fills TemplateLayer's static fields before it builds the
 * first scene, because every TemplateLayer constructor and builder reads them. Those fields are
 * the Lua adapter, context, Json holder, reference size, vertical offset and the ratioX and ratioY
 * scale factors. Page 0 shows a splash image and then switches to page 1; any other page sets the
 * Lua global __page and runs scripts/main.lua inside the layer constructor. Builders such as
 * addLabel and addImage take Hashtables of design-unit values, scale them by the ratios and attach
 * nodes by tag. Results and taps go back to Lua as source strings passed to LdoString, such as
 * system.feed, jsend_result and name.tap().
 */
package it.veltemex.ISushi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.extensions.scroll.CCScrollView;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemLabel;
import org.cocos2d.menus.CCTextfield;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.transitions.CCSlideInLTransition;
import org.cocos2d.transitions.CCSlideInRTransition;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.CCFormatter;
import org.codehaus.jackson.JsonNode;
import org.keplerproject.luajava.LuaException;

/**
 * The activity owns the GL view, the Lua adapter, the loading dialog and the image loader;
 * TemplateLayer reaches it by casting its static context back to MainActivity.
 */
public class MainActivity extends Activity  {
	
	 // Device Types
	 public static final int IS_TABLET = 1;
	 public static final int IS_PHONE = 2;

	 // Image Stretching
	 public static final int ADAPT_TO_RATIO = 1;
	 public static final int ADAPT_TO_WIDTH = 2;
	 public static final int ADAPT_TO_HEIGHT = 3;
	 public static final int NO_ADAPT = 4;
	 
	 // Default Configuration
	 public static int device = IS_PHONE;
	 /**
	  * Both settings are static and read only in onCreate; with device left at IS_PHONE the phone
	  * branch runs and format is never consulted.
	  */
	 public static int format = ADAPT_TO_RATIO;
	 /**
	  * Kept as fields so that loadPage can stop and destroy the shared loader and then init it
	  * again with this same config.
	  */
	 public ImageLoaderConfiguration config;
   public DisplayImageOptions defaultOptions;
	 public ImageLoader imageLoader;
	 
   /**
    * Built in onCreate on the main thread, so posts from any thread run there, one after another
    * in posting order.
    */
   private Handler handler;
   private ProgressDialog dialog;
   
   /**
    * If the LuaAdapter constructor throws, the stack trace is printed and onCreate carries on with
    * this field still null.
    */
   LuaAdapter lua_ad;
   /**
    * Set to this activity in onCreate; the no-connection dialog and TemplateLayer.context both use
    * it.
    */
   private static Context context;
	 private CCGLSurfaceView mGLSurfaceView;
	 
	
   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       context = this;

       // Init Lua Engine
       try {
    	   lua_ad = new LuaAdapter(context);
       } catch (LuaException e1) {
    	   e1.printStackTrace();
       }
       
       handler = new Handler();
       
       // Android requires requestWindowFeature before setContentView, which is why the window
       // flags are set ahead of creating the GL view.
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
       getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
       
       DisplayMetrics display = new DisplayMetrics();
       // w and h are the pixel size of the default display; the tablet branches use them for the
       // screen aspect, and CCTextfield.init receives them too.
       getWindowManager().getDefaultDisplay().getMetrics(display);
       final int w = display.widthPixels;
       final int h = display.heightPixels;
       
       
       // Create the OpenGL surface view
       mGLSurfaceView = new CCGLSurfaceView(this);
       setContentView(mGLSurfaceView);

       // attach the OpenGL view to a main window
       CCDirector.sharedDirector().attachInView(mGLSurfaceView);

       // for rotation and other
       CCDirector.sharedDirector().setDeviceOrientation(2);

       // show FPS
       CCDirector.sharedDirector().setDisplayFPS(false);

       // frames per second
       CCDirector.sharedDirector().setAnimationInterval(1.0f / 30);

       // Set Global TemplateLayer Parameters
       TemplateLayer.setLuaAd(lua_ad);
       // These statics must be in place before sceneWithPage, since the TemplateLayer constructor
       // calls lua_ad and getFromJson and loadJson read json.
       TemplateLayer.context = context;
       TemplateLayer.json = new Json();

       // Tablet
       if(device==IS_TABLET) {
    	   // Image Stretching Method
    	   if(format==ADAPT_TO_RATIO) {
    		   // Ratio mode takes the fixed 1280 x 800 design as the reference, so the offset
    		   // works out to (800 - 800) * h / 800 = 0.
    		   TemplateLayer.ref_width=TemplateLayer.cwidth;
    		   TemplateLayer.ref_height=TemplateLayer.cheight;
    		   TemplateLayer.offset=(TemplateLayer.ref_height-800)*h/TemplateLayer.ref_height;
    	   }
    	   // Adapt on Width
    	   else if(format==ADAPT_TO_WIDTH) {
    		   // Width mode keeps 1280 design units across (1280 * 1280 / cwidth = 1280) and
    		   // derives the height from the screen aspect in integer math: a 1920 x 1080 screen
    		   // gives ref_height 1280 * 1080 / 1920 = 720 and offset (720 - 800) * 1080 / 720 =
    		   // -120.
    		   TemplateLayer.ref_width=1280*1280;
    		   TemplateLayer.ref_width=TemplateLayer.ref_width/TemplateLayer.cwidth;
    		   TemplateLayer.ref_height=TemplateLayer.ref_width*h/w;
    		   TemplateLayer.offset=(TemplateLayer.ref_height-800)*h/TemplateLayer.ref_height;
    	   }
    	   // Adapt on Height
    	   else if(format==ADAPT_TO_HEIGHT) {
    		   // Height mode gives 752 * 752 / 800 = 706 after integer division, and the width
    		   // follows the screen aspect; with h = 800 the offset is (706 - 800) * 800 / 706,
    		   // which truncates toward zero to -106.
    		   TemplateLayer.ref_height=752*752;
    		   TemplateLayer.ref_height=TemplateLayer.ref_height/TemplateLayer.cheight;
    		   TemplateLayer.ref_width=TemplateLayer.ref_height*w/h;
    		   TemplateLayer.offset=(TemplateLayer.ref_height-800)*h/TemplateLayer.ref_height;
    	   }
       }
       // Phone
       else {
    	   // Phones use a fixed 640 x 960 design with no vertical offset, whatever the screen's
    	   // aspect.
    	   TemplateLayer.ref_width=640;
    	   TemplateLayer.ref_height=960;
    	   TemplateLayer.offset=0;
    	   // Force portrait orientation
    	   this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

       }
   	   
   	   // Ratio of All Images (x,y for tablet usually should be the same)
   	   CGSize s = CCDirector.sharedDirector().displaySize();
   	   // One design unit maps to ratioX by ratioY units of the director's display size. A 720 x
   	   // 1280 display with the phone design gives 1.125 and about 1.333, and every builder
   	   // multiplies its coordinates and sizes by these.
   	   TemplateLayer.ratioX = s.width/(float)TemplateLayer.ref_width;
   	   TemplateLayer.ratioY = s.height/(float)TemplateLayer.ref_height;
      	
       // Run the intro Scene
       CCScene scene = TemplateLayer.sceneWithPage(0);
       CCDirector.sharedDirector().runWithScene(scene);
       
       // Init Textfield
       CCTextfield.init(lua_ad, w, h);
       
       // UI Image Loader
       defaultOptions = new DisplayImageOptions.Builder()
       .cacheOnDisc(true)
       .cacheInMemory(true)
       .bitmapConfig(Bitmap.Config.RGB_565)
       .build();
       
       // Images are cached on disc and in memory as RGB_565, which drops alpha and takes two bytes
       // a pixel. The memory cache holds up to 20 MB, evicts the least recently used first and
       // keeps one size per URI; three threads do the loading.
       config = new ImageLoaderConfiguration.Builder(getApplicationContext())
       .defaultDisplayImageOptions(defaultOptions)
       .memoryCache(new LruMemoryCache(20 * 1024 * 1024))
       .denyCacheImageMultipleSizesInMemory()
       .threadPoolSize(3) 
       .build();
       
       imageLoader = ImageLoader.getInstance();
       // The singleton must be initialised before DownloadFromUrl asks it for its disc cache or
       // loads an image.
       imageLoader.init(config);
       
  		 // The check runs once at start; if there is no connection it shows a dialog, and onCreate
  		 // goes on after it returns.
  		 isNetAvailable();
  		 
  		 // Loading Image Animation
  		 TemplateLayer.animation = CCAnimation.animation("load",0.1f);
  		 for(int i=1; i<10; i++) {
  			 TemplateLayer.animation.addFrame(CCFormatter.format("img/loading/%d.png",i));
  		 }
   }
   
   /**
    * Returns quietly when Wi-Fi or mobile data is connected. Any exception during the lookup, such
    * as a null NetworkInfo for a network type the device lacks, is printed and falls through to
    * the dialog, just like the no-connection case.
    */
   @SuppressWarnings("deprecation")
	public void isNetAvailable() {
	    try{
	    		ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    		NetworkInfo mWifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    		NetworkInfo mMobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    		
	        if(mWifi.isConnected()) {
	            return;
	        } else if(mMobile.isConnected()) {
	            return;
	        }
	       
	    }catch(Exception e){
	    		e.printStackTrace();
	    }
	    
	    // The dialog is built on the UI thread through the director's activity, so the check may
	    // be called from any thread. "Esci" finishes the activity; "Riprova" runs the check again,
	    // which may open a fresh dialog.
	    CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						
				    builder.setMessage("Nessuna connessione a internet!");
				    builder.setPositiveButton("Esci", new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int id) {
				              dialog.dismiss();
				              finish();
				         }
				    });
				    builder.setNegativeButton("Riprova",  new DialogInterface.OnClickListener() {
				    		 public void onClick(DialogInterface dialog, int id) {
				        		dialog.dismiss();
				        		isNetAvailable();
				    		}
				    }).show();
					}
					
			});
	}
	
	/**
	 * Back runs the Lua handler back.tap() and returns true, so the system's default back handling
	 * never runs; every other key returns false and is left to the system.
	 */
	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
  	 boolean processed = false;
  	 
  	 if (keyCode == KeyEvent.KEYCODE_BACK) {
  		 
  		lua_ad.L.LdoString("back.tap()");
	    processed = true;	

  	 }
  	 return processed;
  }
	
	/**
	 * Reads scripts/<filename> from the APK assets and runs it as Lua in the activity's adapter.
	 * available() is taken as the whole file size, and a single read fills the buffer; on
	 * IOException the trace is printed and res keeps its initial value.
	 */
	public void doFile(String filename) {
		String res = "";
		try {
			
			AssetManager mgr = context.getResources().getAssets();
		  InputStream in = mgr.open("scripts/" + filename);

		  // get the size of bytes in the file
		  int length = in.available();
		
		  byte[] buffer = new byte[length];
		  in.read(buffer);
		  in.close();
		
		  res = EncodingUtils.getString(buffer, "ANSI");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		lua_ad.L.LdoString(res);
	}
	
	// Escapes a value for use inside a single-quoted Lua string
	public static String luaEscape(Object value) {
		// Backslashes are doubled first so that the ones added for quotes and line breaks are not
		// doubled again. For example, a\b'c becomes a\\b\'c, and a line break becomes the two
		// characters \n. String.valueOf turns null into the text null.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	// Facebook Login //
	
	private static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback, 
                                           List<String> permissions) {
    // The request carries the permissions and the callback. The new session is made active and
    // opened for read only when it found a cached token or login UI is allowed. Being active lets
    // onActivityResult pass the login result on to it. Otherwise null is returned and nothing
    // opens.
    Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
    
    Session session = new Session.Builder(activity).build();
    
   	if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
       Session.setActiveSession(session);
       session.openForRead(openRequest);
       return session;
   	}
   return null;
  }
	
	/**
	 * Only the email permission is requested; allowLoginUI is passed as true, so a session always
	 * opens and may show the login screen.
	 */
	public void startFbLogin() {
		List<String> permissions = new ArrayList<String>();
    permissions.add("email");

    openActiveSession(this, true, new Session.StatusCallback() {
				@Override
				public void call(final Session session, SessionState state, Exception exception) {
					// The callback runs on session state changes; only an open session starts the
					// asynchronous me request, and a null user, as when that request fails, leaves
					// Lua untouched.
					if (session.isOpened()) {
						Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user, Response response) {
								if (user != null) {
							    	// Each value goes into a single-quoted Lua literal, so it is
							    	// escaped; one that the account lacks, such as the e-mail,
							    	// reads 'null'. FB_Logged() runs last, after all fields are set.
							    	String FB_set = "system.FB_id='" + luaEscape(user.getId()) + "'; " + 
										"system.FB_email='" + luaEscape(user.getProperty("email")) + "'; " +
										"system.FB_username='" + luaEscape(user.getUsername()) + "'; " +
										"system.FB_name='" + luaEscape(user.getName()) + "'; " + 
										"system.FB_surname='" + luaEscape(user.getLastName()) + "'; " + 
							    	  "FB_Logged();";
									
									lua_ad.L.LdoString(FB_set);
							}
						}
					});
				}
			}
		}, permissions);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // The Facebook login screen returns here; forwarding the result lets the active session
	  // finish opening and fire its callback.
	  Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	// GUI Facilities //
	
	public void showLoading() {
		// The dialog is always created on the handler's thread, which is the main thread, since
		// the handler was built in onCreate. Posting from the calling thread keeps show before hide.
		handler.post(new Runnable() {
			@Override
			public void run() {
				dialog = ProgressDialog.show(MainActivity.this,"", "Loading...");
			}
		});
	}
	/**
	 * Posted on the same handler as showLoading, so a hide posted after a show runs after it, even
	 * when both come from another thread.
	 */
	public void hideLoading() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Dismisses only a dialog that is still on screen.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}
  
	// Management //
	
	@Override
  public void onStart() {
      super.onStart();
      // Start and stop are paired so EasyTracker can time the activity's visible span for Google
      // Analytics.
      EasyTracker.getInstance(this).activityStart(this);
  }
  
  @Override
  public void onStop() {
      super.onStop();
      EasyTracker.getInstance(this).activityStop(this);
  }
  
  @Override
  public void onPause() {
      super.onPause();
      // Pausing the director stops its frame loop while the activity is in the background;
      // onResume restarts it.
      CCDirector.sharedDirector().pause();
  }

  @Override
  public void onResume() {
      super.onResume();
      CCDirector.sharedDirector().resume();
  }

  @Override
  public void onDestroy() {
      super.onDestroy();
      CCDirector.sharedDirector().end();
  }
	
  /**
   * Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
   * IllegalArgumentException on anything it cannot read; alpha is dropped. For "#FF8000" the
   * result is r 255, g 128, b 0.
   */
  public static ccColor3B colorForHex(String hexColor) {
  	// Init color
  	int color = Color.parseColor(hexColor);
  	
  	// Get colors
  	int r = Color.red(color);
  	// Blue is read before green, but ccc3 still receives them in r, g, b order.
  	int b = Color.blue(color);  	
  	int g = Color.green(color);
  	
  	// Build ccColor3B format
  	ccColor3B ccCol = ccColor3B.ccc3(r,g,b);
  	
		return ccCol;
	}
  
  
  /**
   * A layer for one page. Its static fields are shared by every page and set from onCreate, so
   * builders on any instance use the same ratios, offset and Lua adapter.
   */
  public static class TemplateLayer extends CCLayer {


      ///////// Current Scene ////////////
      private static CCScene curScene = null;
      ////////////////////////////////////
      public static Context context;
      /**
       * Holds the inner layer of the most recent scroll view from addView. addObject puts any node
       * with a parentView above -1 there, so a page must call addView before adding children to
       * it.
       */
      public static CCLayer layer;
      /**
       * The design-space size and the vertical pixel shift are computed in onCreate. addTapArea
       * and addTextfield measure y from ref_height, and each layer's constructor moves itself by
       * offset.
       */
      static int ref_height;
  		static int ref_width;
  		static int offset;
  		/**
  		 * The tablet design size: ratio mode uses it directly as the reference, and width and
  		 * height modes divide by it.
  		 */
  		public static int cwidth = 1280;
  		public static int cheight = 800;
  		
  		public static float ratioX;
      public static float ratioY;
  		
      /**
       * new_layer is the layer of the scene built most recently, and old_layer is the one before
       * it; sceneWithPage shifts them on each call.
       */
      public static CCLayer new_layer = null;
      public static CCLayer old_layer = null;
      
      private static LuaAdapter lua_ad;
      private static Json json;
      
      /**
       * Static: setting it false makes click swallow exactly one tap and then turn it back on.
       */
      public static boolean click_enabled = true;
      
      public static CCAnimation animation = null;
      
      public static void setLuaAd(LuaAdapter la) {
      	lua_ad=la;
      }
      
      ///////// Scene Chooser ////////////

      public static CCScene sceneWithPage(int page) {

      	// Each call makes a fresh scene holding a new layer; the caller must still hand the scene
      	// to the director.
      	CCScene scene = CCScene.node();

      	// old_layer is still null on the first two calls (page 0, then page 1), so unused textures
      	// are first purged when the third scene is built. The purge comes before the new layer
      	// loads, so textures of the scene still on screen are kept.
      	if(old_layer!=null) {

		    	// Remove cache textures if not needed
		    	CCTextureCache.sharedTextureCache().removeUnusedTextures();
      		
      	}
      	
      	old_layer = new_layer;
     		// The constructor runs the page's Lua script, so all its objects are already on the
     		// layer when the scene is returned.
     		new_layer = new TemplateLayer(page);
        
        scene.addChild(new_layer);
        curScene = scene; 
      	
    		return scene;
      }
      
      ///////////////////////////////////
      

      public void addObject(CCNode obj, int objId, int viewId) {
      	// The tag lets update, fade and setViewMaxY find the node later. objId is also the
      	// z-order, so an object without an id gets tag and z of -1 and draws behind children at z
      	// 0.
      	obj.setTag(objId);
      	CCNode root;
      	// Only whether viewId is above -1 matters: its value does not pick a view, and every such
      	// node goes to the static layer of the last addView.
      	if (viewId>-1)
  				root = layer;
      	else
      		root = this;
      	root.addChild(obj, objId);
      }
      
      public void postData(String url, String json) {
      	// Sends a blocking POST on the calling thread with 10 s connect and read timeouts; json is
      	// sent as the body with a JSON content type.
      	HttpParams myParams = new BasicHttpParams();
  			HttpConnectionParams.setConnectionTimeout(myParams, 10000);
  			HttpConnectionParams.setSoTimeout(myParams, 10000);
  			
    		HttpClient httpclient = new DefaultHttpClient(myParams);
    		try {
    			HttpPost httppost = new HttpPost(url);
    			httppost.setHeader("Content-type", "application/json");

    			StringEntity se = new StringEntity(json); 
    			se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

    			httppost.setEntity(se);
    				
    			HttpResponse response = httpclient.execute(httppost);
    			// The whole response body is read as text and logged before it is handed to Lua.
    			String temp = EntityUtils.toString(response.getEntity());
    			Log.i("tag", temp);
    			
    			// The response body becomes the Lua global jsend_result, escaped for a
    			// single-quoted string. On a protocol or I/O error the global is set to nil.
    			lua_ad.L.LdoString("jsend_result = '" + MainActivity.luaEscape(temp) + "'");
    		} catch (IOException e) {
    			lua_ad.L.LdoString("jsend_result = nil");
    		}
      }
      
      /**
       * Builds a label from design-unit values and attaches it, then returns the y it was given,
       * unscaled.
       */
      public int addLabel(Hashtable<String,Object> param) {
      	
      	// Init
      	String text = "";
      	String align = "left";
      	String font = "Times New Roman";
      	String color = "#000000";
      	int fontSize = 25;
      	int x = 0;
      	int y = 0;
      	int width = -1;
      	int height = -1;
      	
      	// Save Parameters
      	if(param.containsKey("text"))
      		text = (String)param.get("text");
      	
      	if(param.containsKey("align"))
      		align = (String)param.get("align");
      	
      	if(param.containsKey("font"))
      		font = (String)param.get("font");
      	
      	if(param.containsKey("color"))
      		color = (String)param.get("color");
      	
      	// The casts need Integer and String values in the table; any other boxed type throws
      	// ClassCastException.
      	if(param.containsKey("fontSize")) 
      		fontSize =  (Integer) param.get("fontSize");
      	// Font size scales by 1.7777777778 times ratioX. With the phone ratioX of 1.125 the factor
      	// is 2, so the default 25 becomes 50.
      	fontSize = (int) (fontSize * (1.7777777778*ratioX));
      	
      	
      	// Two font names map to TTF files in the assets; any other name goes to the label as
      	// given.
      	if(font.equals("Lintel")) {
      		font = "fonts/Lintel_Reg.ttf";
      	} else if(font.equals("MyriadPro-Regular")) {
      		font = "fonts/MyriadPro-Regular.ttf";
      	}
      	
      	if(param.containsKey("x"))
      		x = (Integer)param.get("x");
      	
      	if(param.containsKey("y"))
      		y = (Integer)param.get("y");
      	
      	if(param.containsKey("width"))
      		width = (Integer)param.get("width");
      	
      	if(param.containsKey("height"))
      		height = (Integer)param.get("height");
      	
      	// Make Label
      	CCLabel label;
      	// Without a width the label is sized to its text. With a width it wraps inside a width by
      	// height box, and the height falls back to 500 design units.
      	if(width==-1) {
      		label =  CCLabel.makeLabel(text, font, fontSize);
      	} else {
      		if(height==-1) {
      			height=500;
      		}
      		label =  CCLabel.makeLabel(text, CGSize.make(width*ratioX,height*ratioY), font, fontSize);
      	}
      		      	
      	
      	// Set Color
      	label.setColor(MainActivity.colorForHex(color));
      	
      	// Set Size
      	if(width!=-1) {
      		label.setContentSize(CGSize.make(width*ratioX, height*ratioY));
      	}
      	
      	// Alignment
      	CGSize csize = label.getContentSize();
      	
      	// Left Align XY
      	if(align.equals("left")) {
      		// Left alignment adds half the content width, which puts the left edge at x for a
      		// label anchored at its centre. The y term subtracts the unscaled font size, fontSize
      		// / (1.7777777778 * ratioX), and then half the height. An unset height of -1 gives -1
      		// / 2 = 0 in integer division, so it adds nothing.
      		label.setPosition(CGPoint.ccp(x*ratioX+csize.width/2, (float)((y-(fontSize/(1.7777777778*ratioX)))*ratioY-height/2*ratioY)));
      		
      		// Center Align X
        }
      	else if(align.equals("center")) {
      		// "center" puts the label's middle at x and uses the same vertical rule as "left"; an
      		// align outside the four names leaves the position unset.
      		label.setPosition(CGPoint.ccp(x*ratioX, (float)((y-(fontSize/(1.7777777778*ratioX)))*ratioY-height/2*ratioY)));
      	
      		// Center Align XY
      	} else if(align.equals("centerXY")) {
      		label.setPosition(CGPoint.ccp(x*ratioX, y*ratioY));
      	
      		// Left Align X - center Y
      	} else if(align.equals("leftXCenterY")) {
      		label.setPosition(CGPoint.ccp(x*ratioX+csize.width/2, y*ratioY));
      	}
      	
      	// Save Ids if available
      	int objid = -1;
      	int viewid = -1;
      	if(param.containsKey("id")) objid = (Integer)param.get("id");
      	if(param.containsKey("parentView")) viewid = (Integer)param.get("parentView");
      	
      	// Add Object
      	addObject(label,objid,viewid);
      	
      	// Return
      	return y;
      }
      
      /**
       * Sends one Google Analytics event with no numeric value through the tracker for the layer's
       * context.
       */
      public void analytics(String category, String action, String label) {
      	EasyTracker easyTracker = EasyTracker.getInstance(context);
      	easyTracker.send(MapBuilder.createEvent(category, action, label, null).build());
      }
   
      /**
       * Looks up the node by id among this layer's direct children only, so objects placed inside
       * a scroll view with parentView are not found here. The id defaults to 0.
       */
      public void update(Hashtable<String,Object> param) {
      	int id = 0;
      	String field = null;
      	
      	if(param.containsKey("id")) 
      		id = (Integer)param.get("id");
      	
      	if(param.containsKey("field")) 
      		field = (String)param.get("field");
      	
      	CCNode item = this.getChildByTag(id);
      	
      	if(field.compareTo("position")==0) {
      		int x=0;
      		int y=0;
      		
        	if(param.containsKey("x")) 
        		x = (Integer)param.get("x");
        	
        	if(param.containsKey("y")) 
        		y = (Integer)param.get("y");
      		
      		// The new position is the raw scaled point, without the half-size offsets the builders
      		// apply when adding.
      		item.setPosition(x*ratioX, y*ratioY);
      		
      	} else if(field.compareTo("text")==0) {
      		
      		String text=null;
      		if(param.containsKey("text")) 
      			text = (String)param.get("text");
      		
      		((CCLabel)item).setString(text);
      	}
      }
      
      /**
       * Runs a fade-out lasting duration seconds, default 0, on this layer's direct child tagged
       * id.
       */
      public void fade(Hashtable<String,Object> param) {
      	int id=0;
      	
      	if(param.containsKey("id")) 
      		id = (Integer)param.get("id");
      	
      	CCNode item = this.getChildByTag(id);
      	
      	int duration=0;
      	int from=0;
      	int to=0;
      	
      	if(param.containsKey("from")) 
      		from = (Integer)param.get("from");
      	
      	if(param.containsKey("to")) 
      		to = (Integer)param.get("to");
      	
      	if(param.containsKey("duration")) 
      		duration = (Integer)param.get("duration");
      	
      	item.runAction(CCFadeOut.action(duration));
      }
      
      /**
       * Builds a vertically scrolling view covering the window and makes its inner layer the
       * static layer that later parentView children join. "step" and "name" have no defaults here,
       * and the step is scaled by ratioY. Always returns 0.
       */
      public int addView(Hashtable<String,Object> param) {
      	
      	// Init
      	int x = 0;
      	int y = 0;
      	int width = -1;
      	int height = -1;
      	
      	// Retrieve Screen Sizes
      	CGSize winSize = CCDirector.sharedDirector().winSize();
      	
      	// Save Parameters
      	if(param.containsKey("x"))
      		x = (Integer)param.get("x");
      	
      	if(param.containsKey("y"))
      		y = (Integer)param.get("y");
      	
      	if(param.containsKey("width"))
      		width = (Integer)param.get("width");
      	
      	if(param.containsKey("height"))
      		height = (Integer)param.get("height");
      	
      	// Composite ScrollView
        CCScrollView scrollView = CCScrollView.view(CGSize.zero());
        scrollView.setContentSize(CGSize.make(winSize.width , winSize.height));
        scrollView.bounces = true;
        scrollView.direction = 2; // vertical scrolling
        // The view size is twice the window height while the content size is the window size;
        // setBBox below gets x, y, width and height in unscaled design units.
        scrollView.setViewSize(CGSize.make(winSize.width , winSize.height*2));
        scrollView.setPosition(CGPoint.ccp(0,0));
        scrollView.step = ((Integer)param.get("step"))*ratioY;
        scrollView.name = (String)param.get("name");
        scrollView.lua_ad = lua_ad;
        
        // Make a layer
        CCLayer provalayer = CCLayer.node();
        // Overwrites the static layer, so a second addView redirects all later parentView children
        // to the new view. Tag 1234 marks this layer.
        layer=provalayer;
        layer.setTag(1234);
        
        // A non-zero step turns on the layer's cut flag.
        if(scrollView.step!=0) {
        	provalayer.cut=true;
        }
        	
        provalayer.setUserData("provalayer");     
        scrollView.addChild(provalayer);
        
        // Make scroller
	      CCSprite scr = CCSprite.sprite("img/scrollbar.png");
	      scr.setVisible(false);
	      // The scrollbar sprite starts hidden at z 10000, above any child added with a smaller
	      // id, and the scroll view keeps a reference to it in scr.
	      provalayer.addChild(scr,10000);
	      
	      scrollView.scr = scr;
        
        // Set Scroll View Boundaries
	      scrollView.setBBox(x, y, width, height);
      
      	// Save Ids if available
      	int objid = -1;
      	int viewid = -1;
      	if(param.containsKey("id")) objid = (Integer)param.get("id");
      	if(param.containsKey("parentView")) viewid = (Integer)param.get("parentView");
      	
      	// Add Object
      	addObject(scrollView,objid,viewid);
      	
      	return 0;
      }
      
      public void setViewMaxY(Hashtable<String,Object> param) {
      	// viewId is required and must name a direct child of this layer; y is the design-unit
      	// limit, scaled by ratioY.
      	CCScrollView view = (CCScrollView)this.getChildByTag((Integer)param.get("viewId"));
      	view.setMax(((Integer)param.get("y"))*ratioY);
      }
      
      /**
       * Places an image with its top-left corner at (x, y) in design units, or hands remote paths
       * to DownloadFromUrl. Always returns 0.
       */
      public int addImage(Hashtable<String,Object> param) {
      	
      	// Init
      	String path = "";
      	int x = 0;
      	int y = 0;
      	int width = -1;
      	int height = -1;
      	
      	// Save Parameters
      	if(param.containsKey("path"))
      		path = (String)param.get("path");
      	
      	if(param.containsKey("x"))
      		x = (Integer)param.get("x");
      	
      	if(param.containsKey("y"))
      		y = (Integer)param.get("y");
      	
      	if(param.containsKey("width"))
      		width = (Integer)param.get("width");
      	
      	if(param.containsKey("height"))
      		height = (Integer)param.get("height");
      	
      	// Check if Local or Remote
  			try {
  				// new URL succeeds only for text with a known protocol such as http:; asset paths
  				// throw MalformedURLException and take the local branch.
  				new URL(path);
  				// DownloadFromUrl reads the same table again, so id, parentView, size and position
  				// apply to remote images too.
  				DownloadFromUrl(param);
  			
  			// If Local make immediately
  			} catch (MalformedURLException e) {
  				
  				CCSprite image =  CCSprite.sprite(path);
  				 
  				
  				// Scale Image
          float scalex = 1.0f; float scaley = 1.0f;
          // Both width and height are needed to resize. A 200 by 100 request for a 400 by 400
          // texture gives scales of 0.5 and 0.25, and each is then multiplied by its ratio.
          if(width!=-1 && height!=-1) {
          	scalex = width/image.getContentSize().width;
          	scaley = height/image.getContentSize().height;
          }
          
          image.setScaleX(ratioX*scalex);
          image.setScaleY(ratioY*scaley);
          	
        	// The sprite is centred on its position, so adding half the scaled width and
        	// subtracting half the scaled height puts its top-left corner at (x, y).
        	image.setPosition(CGPoint.ccp((x+image.getContentSize().width/2*scalex)*ratioX,(y-image.getContentSize().height/2*scaley)*ratioY));
        	
        	// Save Ids if available
        	int objid = -1;
        	int viewid = -1;
        	if(param.containsKey("id")) objid = (Integer)param.get("id");
        	if(param.containsKey("parentView")) viewid = (Integer)param.get("parentView");
        	
        	// Add Object
        	addObject(image,objid,viewid);
  			}
      	
  			return 0;
      }
      
      /**
       * Called by name through the tap area's menu item. The user data set in addTapArea names the
       * Lua table whose tap() runs.
       */
      public void click(Object sender) {
      	
      	if(this.click_enabled) {
         	CCMenuItem menuItem = (CCMenuItem) sender;
          String command = menuItem.getUserData()+".tap()";
          lua_ad.L.LdoString(command);
      	} else {
      		// A disabled click runs nothing and only re-enables, so turning click_enabled off
      		// drops just the next tap.
      		this.click_enabled = true;
      	}
      }

      /**
       * Stopping, destroying and re-initialising the loader with the stored config cancels image
       * loads from the page being left before the next page is built.
       */
      public void loadPage(int page, String transition) {
			
      	MainActivity act = (MainActivity)context;
      	if(act.imageLoader!=null) {
      		act.imageLoader.stop();
      		act.imageLoader.destroy();
      		act.imageLoader.init(act.config);
      	}
      	
      	// "none" swaps scenes at once and "SlideInR" slides in from the right over 0.2 s. Any
      	// other string, including an unknown one, uses the 0.2 s slide from the left.
      	if (transition.equals("none")) {
      		// Update Scene
      		CCScene scene = sceneWithPage(page);
          CCDirector.sharedDirector().replaceScene(scene);
					
      	} else if(transition.equals("SlideInR")){
      		// Update Scene
          CCScene scene = TemplateLayer.sceneWithPage(page);
          CCSlideInRTransition tr = new CCSlideInRTransition(0.2f, scene);
          CCDirector.sharedDirector().replaceScene(tr);
      	} else {
          CCScene scene = TemplateLayer.sceneWithPage(page);
          CCSlideInLTransition tr = new CCSlideInLTransition(0.2f, scene);
          CCDirector.sharedDirector().replaceScene(tr);	
      	}
      }
      
      /**
       * Creates an invisible hit area: a blank label sized width by height design units becomes a
       * menu item whose selector is click and whose user data is the name.
       */
      public void addTapArea(Hashtable<String,Object> param) {
      	
      	// Init
      	int x = 0;
      	int y = 0;
      	int width = -1;
      	int height = -1;
      	
      	// Save Parameters
      	if(param.containsKey("x")) x = (Integer)param.get("x");
      	if(param.containsKey("y")) y = (Integer)param.get("y");
      	if(param.containsKey("width")) width = (Integer)param.get("width");
      	if(param.containsKey("height")) height = (Integer)param.get("height");
      	
      	// Make Label
      	CCLabel label =  CCLabel.makeLabel("", CGSize.make(width*ratioX,height*ratioY), CCLabel.TextAlignment.LEFT, "Times New Roman", 20);
      	label.setColor(ccColor3B.ccBLACK);
      	
      	// Make Menu
      	CCMenuItemLabel item =  CCMenuItemLabel.item(label,this,"click");
      	item.setContentSize(width*ratioX, height*ratioY);
      	item.setUserData((String)param.get("name"));
        
      	CCMenu cmenu = CCMenu.menu(item);
        
      	// Item positions are relative to the menu. The half-size offsets and a y measured from
      	// ref_height translate the design coordinates into that frame, and addTextfield does the
      	// same.
      	item.setPosition(CGPoint.make(
      		(x*ratioX - cmenu.getContentSize().width / 2 +  item.getContentSize().width / 2) , 
           ((y-ref_height)*ratioY + cmenu.getContentSize().height / 2 - item.getContentSize().height / 2)));

      	// Save Ids if available
      	int objid = -1;
      	int viewid = -1;
      	if(param.containsKey("id")) objid = (Integer)param.get("id");
      	if(param.containsKey("parentView")) viewid = (Integer)param.get("parentView");
      	
      	// Add Object
      	addObject(cmenu,objid,viewid);
      }
      
      /**
       * Builds a native text field wrapped in a menu and attaches it. Always returns 0.
       */
      public int addTextfield(Hashtable<String,Object> param) {
      	
      	// Init
      	int x = 0;
      	int y = 0;
      	int width = -1;
      	int height = -1;
      	String align = "center";
      	String font = "DroidSansMono";
      	String color = "black";
      	int fontSize = 28;
      	int psw = 0;
      	int email = 0;
      	
      	// Save Parameters
      	if(param.containsKey("x")) x = (Integer)param.get("x");
      	if(param.containsKey("y")) y = (Integer)param.get("y");
      	if(param.containsKey("width")) width = (Integer)param.get("width");
      	if(param.containsKey("height")) height = (Integer)param.get("height");
      	
      	if(param.containsKey("align")) align = (String)param.get("align");
      	if(param.containsKey("font")) font = (String)param.get("font");
      	if(param.containsKey("color")) color = (String)param.get("color");
      	
      	if(param.containsKey("fontSize")) fontSize = (Integer)param.get("fontSize");
  			if(param.containsKey("psw")) psw = (Integer)param.get("psw");
  			if(param.containsKey("email")) email = (Integer)param.get("email");
  			
      	// Uses the same font scaling as addLabel: 28 becomes 56 when ratioX is 1.125.
      	fontSize = (int) (fontSize * (1.7777777778*ratioX));
      	
      	
      	// With no width the field is 600 by 60, replacing any height given alone. Width and height
      	// go to CCTextfield unscaled, unlike x and y.
      	if(width==-1) {
      		width=600;
      		height=60;
      	}
          
        // Make Textfield 
      	CCTextfield item;
      	// A missing label becomes an empty one; the name is passed as given.
      	if(param.get("label")!=null) {
      		item =  CCTextfield.item(context,x*ratioX,y*ratioY,width,height,(String)param.get("label"),(String)param.get("name"),font,fontSize);
      	} else {
      		item =  CCTextfield.item(context,x*ratioX,y*ratioY,width,height,"",(String)param.get("name"),font,fontSize);
      	}
       
      	if(param.get("text")!=null)
      		item.setText((String)param.get("text"));
      	
      	// Make Menu
      	item.psw=psw;
      	item.email=email;
      	
      	CCMenu cmenu = CCMenu.menu(item);
        
      	item.setPosition(CGPoint.make(
      		(x*ratioX - cmenu.getContentSize().width / 2 +  item.getContentSize().width / 2) , 
          ((y-ref_height)*ratioY + cmenu.getContentSize().height / 2 - item.getContentSize().height / 2)));
      	
      	// Save Ids if available
      	int objid = -1;
      	int viewid = -1;
      	if(param.containsKey("id")) objid = (Integer)param.get("id");
      	if(param.containsKey("parentView")) viewid = (Integer)param.get("parentView");
      	
      	// Add Object
      	addObject(cmenu,objid,viewid);
      	
      	return 0;
      }
      
      public void sendEmail(String address, String subject) {
      	Intent i = new Intent(android.content.Intent.ACTION_SEND);
        // message/rfc822 narrows the chooser to apps that handle e-mail; the body is empty.
        i.setType("message/rfc822");
        i.putExtra(android.content.Intent.EXTRA_EMAIL  , new String[]{address});
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        i.putExtra(android.content.Intent.EXTRA_TEXT   , "");
        try {
        	// If nothing can take the intent, ActivityNotFoundException is caught and a short
        	// toast is shown instead.
        	context.startActivity(Intent.createChooser(i, "Invio email"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "Nessun client di posta installato", Toast.LENGTH_SHORT).show();
        }
      }
      
      private void openMapGeo(String latitude, String longitude) {
      	// Builds a geo URI at the coordinates with zoom 17 and a query pin at the same point; the
      	// strings are inserted as given.
      	Intent intent = new Intent(android.content.Intent.ACTION_VIEW , Uri.parse("geo:" + latitude + "," + longitude + "?z=17&q=" + latitude + "," + longitude));
        
        context.startActivity(intent);
      }
      
      private void openMapUrl(String latitude, String longitude) {
      	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                  .parse("http://maps.google.com/?q=" + latitude + "," + longitude));
      	context.startActivity(intent);
      }
      
      /**
       * getApplicationInfo throws NameNotFoundException when the Google Maps package is not
       * installed. So the geo intent is used only when that app is present, and the web map URL
       * otherwise.
       */
      public void openMap(String latitude, String longitude) {
      	try {
          context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
  				openMapGeo(latitude,longitude);
  				
      	} catch (PackageManager.NameNotFoundException e) {
  				openMapUrl(latitude,longitude);
  			} 
      }
      
      /**
       * Uses the same asset loading as MainActivity.doFile, but runs through the layer's static
       * adapter, the one the constructor registered this layer with.
       */
      public void doFile(String filename) {
    		String res = "";
    		try {
    			
    			AssetManager mgr = context.getResources().getAssets();
    		  InputStream in = mgr.open("scripts/" + filename);

    		  // get the size of bytes in the file
    		  int length = in.available();

    		  // declare the buffer to read the bytes
    		  byte[] buffer = new byte[length];

    		  in.read(buffer);
    		  in.close();

    		  res = EncodingUtils.getString(buffer, "ANSI");
    			
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		
    		lua_ad.L.LdoString(res);
    	}
      
      /**
       * The dialog is built on the UI thread through the director's activity; OK only cancels it.
       */
      public void alert(final String message) {
      	Activity activity = CCDirector.sharedDirector().getActivity();
      	activity.runOnUiThread(new Runnable() {
  				  
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						
				    builder.setMessage(message);
				    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int id) {
				              dialog.cancel();
				         }
				    }).show();
					}
					
				});
      }
      
      public void call_finish() {
      	((MainActivity)context).finish();
      } 
      
      /**
       * Yes ("Si") and No each dismiss the dialog and then run their Lua string in the activity's
       * adapter. Backing out of the dialog runs neither, since the builder leaves it cancelable.
       */
      public void alert(final String message, final String yes, final String no) {
      	CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						
				    builder.setMessage(message);
				    builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int id) {
				              dialog.dismiss();
				              MainActivity act = ((MainActivity)context);
				              act.lua_ad.L.LdoString(yes);
				         }
				    });
				    
				    builder.setNegativeButton("No",  new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int id) {
				    			dialog.dismiss(); 
				    			 MainActivity act = ((MainActivity)context);
				              act.lua_ad.L.LdoString(no);
				    		}
				    }).show();

					}
					
				});
      }
      
      
      /**
       * Places a remote image with its top-left corner at (x, y), like addImage. An image already
       * in the loader's disc cache loads synchronously. Otherwise a looping placeholder shows at
       * once, and the real bitmap replaces its texture when the asynchronous load ends. A
       * malformed path adds nothing.
       */
      public void DownloadFromUrl(final Hashtable<String,Object> param) {    
      	
      		// Init
      		boolean fail = false;
      		String DownloadUrl = "";
      		int paramX = 0;
      		int paramY = 0;
      		int paramWidth = -1;
      		int paramHeight = -1;
      		
      	  // Save Parameters
        if(param.containsKey("path"))
        	DownloadUrl = (String)param.get("path");
        
        if(param.containsKey("x"))
        	paramX = (Integer)param.get("x");
        
        if(param.containsKey("y"))
        	paramY = (Integer)param.get("y");
        
        if(param.containsKey("width"))
        	paramWidth = (Integer)param.get("width");
        
        if(param.containsKey("height"))
        	paramHeight = (Integer)param.get("height");
        
        final int x = paramX;
        final int y = paramY;
        final int width = paramWidth;
        final int height = paramHeight;
        
        // Check the URL
  			try {
  				new URL(DownloadUrl);
  			} catch (MalformedURLException e) {
  				fail = true;
  			}
  			
  			if(!fail) {
  				
  				final String imageUri = DownloadUrl;
  				// get returns the cache file for the URI whether or not it exists; exists()
  				// decides the branch.
  				File cachedImage = ImageLoader.getInstance().getDiscCache().get(imageUri);
  				
  				final CCSprite image;
  				if(cachedImage.exists()) {
  					// loadImageSync blocks the calling thread while it decodes the cached file.
  					image = CCSprite.sprite(ImageLoader.getInstance().loadImageSync(imageUri));
  					
          	// Scale Image
            float scalex = 1.0f; float scaley = 1.0f;
            if(width!=-1 && height!=-1) {
              scalex = width/image.getContentSize().width;
            	scaley = height/image.getContentSize().height;
            }
            
            image.setScaleX(ratioX*scalex);
            image.setScaleY(ratioY*scaley);
  				} else {
  					// Needs the animation built at the end of onCreate.
  					CCRepeatForever forever = CCRepeatForever.action(CCAnimate.action(animation));
  					image = CCSprite.sprite("img/loading/1.png");
  					image.runAction(forever);
  				}
          
          // Unlike the local branch, centring uses the requested width and height, not the texture
          // size. With both unset, -1 / 2 is 0 in integer division, and the centre lands on (x,
          // y).
          image.setPosition(CGPoint.ccp((width/2+x)*ratioX,(y-height/2)*ratioY));

          // Save Ids if available
        	int objid = -1;
        	int viewid = -1;
        	if(param.containsKey("id")) objid = (Integer)param.get("id");
        	if(param.containsKey("parentView")) viewid = (Integer)param.get("parentView");
        	
        	// Add Object
        	addObject(image,objid,viewid);
        	
          final int oid = objid;
          final int vid = viewid;
          // Load the remote image and swap it in when ready
          if(!cachedImage.exists()) {

          	// The load is started from the UI thread. With cacheOnDisc set in onCreate, a finished
          	// load is also stored on disc, so the next call for this URI takes the synchronous
          	// branch.
          	CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
  				
	  					@Override
	  					public void run() {
	    					ImageLoader.getInstance().loadImage(imageUri, new SimpleImageLoadingListener() {
	    						
	    							@Override
	    						  public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	    							
						            // The sprite's toString serves as the texture cache key, so
						            // each placeholder gets its own texture entry.
						            String key = image.toString();
						            CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage(loadedImage, key);
						            CGSize size = texture.getContentSize();
						            CGRect rect = CGRect.make(0, 0, size.width, size.height);
											
	    							  // Stopping the animation first keeps it from putting a
	    							  // loading frame back over the new texture. The rect spans
	    							  // the whole bitmap, and scaling is redone against the real
	    							  // size.
	    							  image.stopAllActions();
	    							  image.setTexture(texture);
	    							  image.setTextureRect(rect);
	
					          	// Scale Image
						          float scalex = 1.0f; float scaley = 1.0f;
						          if(width!=-1 && height!=-1) {
						        	  scalex = width/image.getContentSize().width;
						        	  scaley = height/image.getContentSize().height;
						          }
						          
						          image.setScaleX(ratioX*scalex);
						          image.setScaleY(ratioY*scaley);

	    							}
	    						});
	  					}
  					});
  				}
  			}
      }
      
      
      /**
       * Downloads a remote file into the app cache once and returns its path. Text that is not a
       * URL comes back as is, and an IOException yields an empty string.
       */
      public String DownloadFromUrl(String DownloadUrl) {

    				URL url;
    				try {
              url = new URL(DownloadUrl);
            } catch (MalformedURLException e) {
            	// Not a remote address: return it unchanged
            	return DownloadUrl;
            }
          
          	try {
                      // The hash of the whole URL keeps apart files of one name at other addresses.
                      String fileName = Integer.toHexString(DownloadUrl.hashCode()) + "_" + DownloadUrl.substring(DownloadUrl.lastIndexOf('/')+1);

                      // openConnection does not connect; the network is touched only when
                      // getInputStream runs.
                      URLConnection ucon = url.openConnection();

                      String path = CCDirector.theApp.getCacheDir().getPath();
                      File dir = new File(path);
                      // A file of this name already in the cache directory is returned without
                      // downloading again.
                      File file = new File(dir, fileName);

                      String location = dir + "/" + fileName;

                      // Check if file exists
                      if (!file.exists()) {
                              /* Define InputStreams to read from the URLConnection. */
                              InputStream is = ucon.getInputStream();
                              BufferedInputStream bis = new BufferedInputStream(is);

                              /*
                               * Read bytes to the Buffer until there is nothing more
                               * to read(-1).
                               */
                              ByteArrayBuffer baf = new ByteArrayBuffer(5000);
                              int current = 0;
                              try {
                                      // Reads one byte at a time through the buffered stream into
                                      // a growable buffer that starts at 5000 bytes, so the whole
                                      // file is in memory before it is written.
                                      while ((current = bis.read()) != -1) {
                                              baf.append((byte) current);
                                      }
                              } finally {
                                      bis.close();
                              }

                              /* Write the bytes to the cache file. */
                              FileOutputStream fos = new FileOutputStream(file);
                              try {
                                      fos.write(baf.toByteArray());
                                      fos.flush();
                              } finally {
                                      fos.close();
                              }
                      }
                      return location;
              } catch (IOException e) {
              }
          
          return "";
      }
      
      
      /**
       * Turns selected JSON fields into the Lua global system.feed, a table with one inner table
       * per array element. "permanent" reads rootNode, and any other location reads rootNode2. For
       * example, {"items":[{"n":"A"},{"n":"B"}]} with query items|n runs system.feed={{'A',
       * },{'B', },}, which Lua accepts despite the trailing commas.
       */
      public void getFromJson(String query, String location) {
				JsonNode curNode;
				if(location.compareTo("permanent")==0) {
					curNode = this.json.rootNode;
				} else { // load or nothing
					curNode = this.json.rootNode2;
				}
        
        String values[] = null;
        String parts[];
        
		  	// Text before "|" is the path to the node to list. The comma-separated field paths
		  	// after it are read inside each element; when there is no "|", the whole query is
		  	// taken as field paths.
		  	parts = query.split("\\|");
		  	
		  	if(parts.length>1) {
		  		curNode = this.scanPath(parts[0],curNode);
		  		values = parts[1].split("[,]");
		  	} else {
		  		values = query.split("[,]");
		  	}
		    
		    String table = "system.feed={";
		    int size = curNode.size();
		    // A node that is not an array is treated as a single element: size becomes 1, get(0)
		    // returns null for it, and the node itself is used.
		    if(!curNode.isArray())  size=1;
		 
        for(int nElem=0; nElem<size; nElem++) {
        	table += "{";
        	
					JsonNode valNode = curNode.get(nElem);
					if(valNode==null) valNode = curNode;
        	
        	for(int i=0; i<values.length; i++) {
						// scanPath never returns null, since a missing path yields a missing node,
						// so asText is called without a null check.
						JsonNode tmpNode = this.scanPath(values[i], valNode);
			    	String text = tmpNode.asText();
			    	
			    	// Containers have no text value. They are inserted unquoted, with their
			    	// brackets stripped, so the Lua table receives the raw elements. A field
			    	// that the element lacks is a missing node and becomes ''.
			    	if (text.compareTo("")==0 && !tmpNode.isMissingNode()) {
			    		text = tmpNode.toString().replaceAll("\\[|\\]", "");
			    		table += text;
			    	} else {
			    		text = text.replaceAll(Pattern.quote("'"), "\u00b4"); // please leave this before next replace    		
			    		text = text.replaceAll("\n"," ").replaceAll("\r"," ");
			    		text = text.replaceAll("'", "`");
			    		text = text.replaceAll("\"", "\u00b4");
			    		text = text.replace("\\", "\\\\");
				    	
				    	// After the replacements above, the text has no single quote, line break
				    	// or unescaped backslash, so it can sit between these single quotes.
				    	table += "'" + text + "'";
			    	}
			    	
			    	table += ", ";
		    	}
        	
        	table += "},";
        }
        
        table += "}";
      
        lua_ad.L.LdoString(table);
      
      }
      
      /**
       * Walks dotted paths with optional array indexes using JsonNode.path, so an absent step
       * gives a missing node instead of null. For items[2].name the tokens are items[2] and name,
       * and items[2] splits into items and 2. The result is path("items").path(2).path("name").
       */
      public JsonNode scanPath(String query, JsonNode cNode) {
      	JsonNode node = cNode;
      	
	      String[] tokens = query.split("[\\.]");
	      for(int i=0; i<tokens.length; i++) {
	      	String[] partials = tokens[i].split("[\\[\\]]");
	      	
        	if(partials.length==1) {
        		  node = node.path(partials[0]);
        	} else {
          	// A non-numeric index throws NumberFormatException; anything after the closing bracket
          	// is ignored.
          	int pos = Integer.parseInt(partials[1]);
          	node = node.path(partials[0]).path(pos);
        	}
        }
	      
	      return node;
      }
      
      public void loadJson(String url_string, String location) {
      	MainActivity act = (MainActivity)context;
      	// Show and hide are both posted to the main thread, in this order, and run after the load,
      	// which completes synchronously here.
      	act.showLoading();
      	
      	// getFromJson later reads rootNode for "permanent" and rootNode2 for any other location.
      	json.loadJson(url_string, location);
      	
      	act.hideLoading();
      }
      
      /**
       * Each page layer enables touch and is handed to the Lua adapter through setCCLayer before
       * the page script runs.
       */
      protected TemplateLayer(int page)
      {
      	super();
      	
      	// Enable Touch
      	setIsTouchEnabled(true);
      	
      	// Load New Scene
      	this.lua_ad.setCCLayer(this);
      	// offset is the pixel shift from onCreate: 0 for phones and ratio mode, and -120 in the
      	// width-mode example.
      	this.setPosition(0,offset);
      	
      	switch(page) {
      		case 0:
      			// Show Default Image
      			CCSprite sprite = CCSprite.sprite("img/Default.png");
      			sprite.setScaleX(ratioX);
            sprite.setScaleY(ratioY);
      			// Positioning at half the scaled size puts the splash's lower-left corner on the
      			// origin.
      			sprite.setPosition(CGPoint.ccp(sprite.getContentSize().width*ratioX/2,sprite.getContentSize().height*ratioY/2));
      			addChild(sprite,0);
      		
      			// Schedules intro after 0.3 s; intro unschedules itself, so it fires only once.
      			this.schedule("intro",0.3f);
      			break;
      		default:
            // main.lua runs now, inside the constructor, with the Lua global __page holding this
            // page number.
            lua_ad.L.LdoString("__page="+Integer.toString(page));
          	doFile("main.lua");
      	}
      }
      
      public void intro(float dt) {

        // Builds page 1 and fades to it through white over 0.1 s.
        CCScene scene = TemplateLayer.sceneWithPage(1);
        CCFadeTransition tr = new CCFadeTransition(0.1f, scene,ccColor3B.ccWHITE);
        CCDirector.sharedDirector().replaceScene(tr);
        
        this.unschedule("intro");
    }
      
    //EVENT TOUCH//////////////////////////////////////////////
    
    @Override
    public boolean ccTouchesBegan(MotionEvent event) {
        // Claims every touch that begins on this layer and does nothing more with it.
        return true;
    }
  }
}
