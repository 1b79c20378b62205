/*
 * Drives the real MainActivity under Robolectric by running Lua through LdoString, then checks the
 * cocos2d nodes, Android views, dialogs, intents and log lines that result. A local HTTP server,
 * shared by the whole class, serves image, JSON and echo endpoints. Each test gets a freshly
 * launched activity that has been idled past its splash. Helpers turn reference units into window
 * units through the TemplateLayer ratios and inject touches into the GL view with y flipped. They
 * read Lua values by printing them to the lua_prints log and pump the main looper so that work
 * posted from other threads completes.
 */
package it.veltemex.ISushi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import it.veltemex.ISushi.MainActivity.TemplateLayer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.keplerproject.luajava.JavaFunction;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/* One test a job of ../shared/jobs.md, then the rules they rest on, all through the running MainActivity */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Started once for the class and shared by every test; url holds its base address.
	 */
	static HttpServer server;
	static String url;
	/**
	 * Bytes of a bundled loading frame, served for any .png path and compared with downloaded
	 * files.
	 */
	static byte[] png;
	static String posted;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@BeforeClass
	public static void serve() throws Exception {
		// A relative path, so it resolves against the working directory, which must be the module
		// folder.
		png = Files.readAllBytes(Paths.get("src/main/assets/img/loading/5.png"));
		// Port 0 lets the system pick a free port; the real one is read back into url once the
		// server starts.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			// A .png path gives the image unless it contains missing. doc.json holds an
			// apostrophe, escaped quotes, a newline and a backslash inside one item name, and
			// bad.json is cut short. /post echoes the method, the Content-type and the body, and
			// stores the body in posted. Any other path gets null.
			byte[] body = path.endsWith(".png") && !path.contains("missing") ? png
					: path.equals("/doc.json") ? "{\"menu\":{\"items\":[{\"n\":\"Nigiri\",\"p\":3},{\"n\":\"Sashimi's \\\"top\\\"\\nC:\\\\\",\"p\":4}]},\"titolo\":\"Ciao\",\"tags\":[1,2]}".getBytes()
					: path.equals("/tmp.json") ? "{\"titolo\":\"Temporaneo\"}".getBytes()
					: path.equals("/bad.json") ? "{\"titolo\":".getBytes()
					: path.equals("/post") ? ("ok " + x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-type") + " "
							+ (posted = new String(x.getRequestBody().readAllBytes()))).getBytes() : null;
			// A null body becomes a 404, and length -1 tells HttpServer there is no body to send.
			x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Before
	public void launch() {
		// Each test gets its own activity. 1000 ms of looper time carries it past the splash,
		// which startShowsSplashThenPageOne shows ending between 250 and 350 ms.
		controller = start();
		activity = controller.get();
		idle(1000);
	}

	static ActivityController<MainActivity> start() {
		// The package's launcher intent, so the activity starts as a launch from the home screen
		// would start it.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("it.veltemex.ISushi");
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs the tasks that fall due; this is how
		// engine frames and delayed posts run in these tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// Waits for work of other threads that ends on the main looper
	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds. Each sleeps 50 ms of real time so the other thread can work, then
		// gives 50 ms of looper time so what it posted is delivered. That is about five seconds of
		// each at most.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(50);
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(done.getAsBoolean());
	}

	// loadJson, with its loading dialog shown and gone
	void loadJson(String args) throws InterruptedException {
		// Done means a newer dialog than before exists and is no longer showing, so loadJson must
		// show a fresh loading dialog at each call.
		Dialog before = ShadowDialog.getLatestDialog();
		lua("loadJson{" + args + "}");
		await(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
	}

	void lua(String code) {
		// Runs on the calling thread; sendJsonPostsAndKeepsReply calls it from a thread of its
		// own.
		activity.lua_ad.L.LdoString(code);
	}

	// Reads a Lua value through printA and the log
	String get(String expr) {
		// tostring lets nil, numbers and booleans print too. The value is the last lua_prints
		// entry, so printA must log before LdoString returns.
		lua("printA{log=tostring(" + expr + ")}");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("lua_prints");
		return logs.get(logs.size() - 1).msg;
	}

	static TemplateLayer page() {
		// The page layer is the running scene's first child; any other node there makes the cast
		// fail.
		return (TemplateLayer) CCDirector.sharedDirector().getRunningScene().getChildren().get(0);
	}

	static CCNode node(int id) {
		// Tags are the ids given in Lua.
		return page().getChildByTag(id);
	}

	static float x(float ref) {
		// Reference units to window units; y works the same way with ratioY.
		return ref * TemplateLayer.ratioX;
	}

	static float y(float ref) {
		return ref * TemplateLayer.ratioY;
	}

	static void assertAt(float x, float y, CCNode node) {
		// Positions are compared within 0.01 window units.
		assertEquals(x, node.getPosition().x, 0.01);
		assertEquals(y, node.getPosition().y, 0.01);
	}

	// A touch on the GL view at a point of the page, in reference units
	void touch(int action, float refX, float refY) {
		// The GL view is the content's first child; text fields added later follow it, as
		// textFieldSetsItsGlobal reads them at indexes 1 and 2.
		View gl = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		float h = CCDirector.sharedDirector().winSize().height;
		// Android counts y down from the top and GL counts up from the bottom, so reference y 500
		// becomes the window height minus y(500).
		gl.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x(refX), h - y(refY), 0));
	}

	void tap(float refX, float refY) {
		// Down, then up at the same point, with no looper time between.
		touch(MotionEvent.ACTION_DOWN, refX, refY);
		touch(MotionEvent.ACTION_UP, refX, refY);
	}

	static long logged(String msg) {
		// Counts exact matches, so a test can tell whether a callback ran once or more.
		return ShadowLog.getLogsForTag("lua_prints").stream().filter(l -> l.msg.equals(msg)).count();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String labels(CCNode node) {
		// Depth first, each non-empty label text followed by ; in child order, as in
		// Benvenuto;Avanti; for page one.
		String s = node instanceof CCLabel && !((CCLabel) node).getString().isEmpty() ? ((CCLabel) node).getString() + ";" : "";
		for (CCNode child : node.getChildren())
			s += labels(child);
		return s;
	}

	@Test
	public void startShowsSplashThenPageOne() {
		// A second launch with no idling, so the splash sprite is still the page's first child.
		start();
		CCSprite splash = (CCSprite) page().getChildren().get(0);
		assertEquals("img/Default.png", splash.getTexture().getName());
		// The splash is scaled to fill the window in both directions.
		assertEquals(CCDirector.sharedDirector().winSize().width, splash.getContentSize().width * splash.getScaleX(), 0.01);
		assertEquals(CCDirector.sharedDirector().winSize().height, splash.getContentSize().height * splash.getScaleY(), 0.01);
		// The Lua helpers already exist while the splash shows.
		assertEquals("function function table table", get("type(class)..' '..type(defaults)..' '..type(Button)..' '..type(system)"));
		// Still the splash at 250 ms, and page one by 350 ms.
		idle(250);
		assertSame(splash, page().getChildren().get(0));
		idle(100);
		assertEquals("Benvenuto;Avanti;", labels(page()));
		// __page records the page number, 1 here.
		assertEquals("1", get("__page"));
	}

	@Test
	public void noConnectionAsksToRetryOrQuit() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Wi-Fi and mobile are both reported as disconnected before the launch reads them.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, false));
		MainActivity offline = start().get();
		AlertDialog first = dialog();
		assertEquals("Nessuna connessione a internet!", shadowOf(first).getMessage());
		// The negative button retries: a new dialog appears and the activity stays. The positive
		// one then finishes it.
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(10);
		assertNotSame(first, dialog());
		assertTrue(dialog().isShowing());
		assertFalse(offline.isFinishing());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(offline.isFinishing());
	}

	@Test
	public void backKeyGoesToPageOneThenFinishes() {
		// The point (320, 355) of page one leads to page two.
		tap(320, 355);
		assertEquals("Seconda pagina;Indietro;", labels(page()));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Benvenuto;Avanti;", labels(page()));
		assertFalse(activity.isFinishing());
		// On page one, back finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void labelShowsAndUpdates() {
		// Color #FF8000 gives red 255 and green 128, and font Lintel maps to fonts/Lintel_Reg.ttf.
		lua("addLabel{id=5, text='Ciao', x=40, y=900, color='#FF8000', font='Lintel', fontSize=25}");
		CCLabel label = (CCLabel) node(5);
		assertEquals("Ciao", label.getString());
		assertEquals(255, label.getColor().r);
		assertEquals(128, label.getColor().g);
		assertEquals("fonts/Lintel_Reg.ttf", label.getFontName());
		// Expected size is fontSize times 1.7777777778 times ratioX, truncated; with ratioX 1, 25
		// gives 44.
		int size = (int) (25 * 1.7777777778 * TemplateLayer.ratioX);
		assertEquals(size, label.getFontSize(), 0);
		// x is the left edge, so the centred anchor adds half the width. y is the top, lowered by
		// the size turned back into reference units: with ratioX 1, 900 - 44 / 1.7777777778 =
		// 875.25, then times ratioY.
		assertAt(x(40) + label.getContentSize().width / 2, y((float) (900 - size / (1.7777777778 * TemplateLayer.ratioX))), label);
		lua("update{id=5, field='text', text='Addio'}");
		assertEquals("Addio", label.getString());
		// An update of position sets the point as given, with no alignment offset.
		lua("update{id=5, field='position', x=10, y=20}");
		assertAt(x(10), y(20), label);
	}

	@Test
	public void labelAlignments() {
		lua("addLabel{id=1, text='a', x=100, y=500, align='center', font='MyriadPro-Regular', width=200, height=60}");
		lua("addLabel{id=2, text='b', x=100, y=500, align='centerXY'}");
		lua("addLabel{id=3, text='c', x=100, y=500, align='leftXCenterY'}");
		lua("addLabel{id=4, text='d', x=100, y=500, align='middle'}");
		assertEquals("fonts/MyriadPro-Regular.ttf", ((CCLabel) node(1)).getFontName());
		// width 200 becomes the label's content width in window units.
		assertEquals(x(200), node(1).getContentSize().width, 0.01);
		int size = (int) (25 * 1.7777777778 * TemplateLayer.ratioX);
		// center keeps x at 100 and takes the default lowered y, less half the height of 60.
		assertAt(x(100), (float) ((500 - size / (1.7777777778 * TemplateLayer.ratioX)) * TemplateLayer.ratioY - y(30)), node(1));
		// centerXY puts the label's centre on the point itself.
		assertAt(x(100), y(500), node(2));
		// leftXCenterY takes x as the left edge and y as the centre.
		assertAt(x(100) + node(3).getContentSize().width / 2, y(500), node(3));
		// align middle leaves the label at (0, 0).
		assertAt(0, 0, node(4));
	}

	@Test
	public void localImageScaledFromTopLeft() {
		lua("addImage{id=7, path='img/scrollbar.png', x=100, y=500, width=16, height=240}");
		CCSprite image = (CCSprite) node(7);
		assertEquals("img/scrollbar.png", image.getTexture().getName());
		// The width and height given are in reference units, reached through the sprite's scale.
		assertEquals(16 * TemplateLayer.ratioX, image.getContentSize().width * image.getScaleX(), 0.01);
		assertEquals(240 * TemplateLayer.ratioY, image.getContentSize().height * image.getScaleY(), 0.01);
		// Placed by its top-left corner, so the centre is (100 + 16/2, 500 - 240/2) = (108, 380),
		// then scaled.
		assertAt(x(108), y(380), image);
	}

	@Test
	public void remoteImageLoadsBehindAnimation() throws Exception {
		lua("addImage{id=8, path='" + url + "/sushi.png', x=0, y=960}");
		CCSprite image = (CCSprite) node(8);
		// A loading frame shows until the download arrives.
		assertEquals("img/loading/1.png", image.getTexture().getName());
		await(() -> !image.getTexture().getName().startsWith("img/loading"));
		// With no size given, the sprite keeps the downloaded image's width, 64 here.
		assertEquals(64, image.getContentSize().width, 0);
		// The same address a second time shows the image at once, with no loading frame.
		lua("addImage{id=9, path='" + url + "/sushi.png', x=0, y=960}");
		assertEquals(64, node(9).getContentSize().width, 0);
		assertFalse(((CCSprite) node(9)).getTexture().getName().startsWith("img/loading"));
	}

	@Test
	public void loadingAnimationLoops() {
		// missing.png gets a 404, so the loading animation never ends.
		lua("addImage{id=8, path='" + url + "/missing.png', x=0, y=960}");
		CCSprite image = (CCSprite) node(8);
		List<String> seen = new ArrayList<String>();
		// 24 samples 50 ms apart, about 1.2 s, recording each change of frame.
		for (int i = 0; i < 24; i++, idle(50))
			if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(image.getTexture().getName()))
				seen.add(image.getTexture().getName());
		// i % 9 + 1 gives frames 1 to 9 and then 1 again, so the loop wraps after the ninth frame.
		for (int i = 0; i < 10; i++)
			assertEquals("img/loading/" + (i % 9 + 1) + ".png", seen.get(i));
	}

	@Test
	public void tapAreaRunsItsTap() {
		lua("porta = {tap=function() printA{log='bussato'} end}");
		// The box spans x 100 to 300 and y 300 down to 200, y being its top. (90, 250) is left of
		// it and (200, 190) is below it, so only (200, 250) runs tap.
		lua("addTapArea{name='porta', x=100, y=300, width=200, height=100}");
		tap(90, 250);
		tap(200, 190);
		assertEquals(0, logged("bussato"));
		tap(200, 250);
		assertEquals(1, logged("bussato"));
	}

	@Test
	public void textFieldSetsItsGlobal() {
		lua("addTextField{name='utente', label='Nome', text='anna', psw=1, x=20, y=800, width=300, height=60}");
		lua("addTextField{name='posta', email=1, y=600}");
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The fields follow the GL view in the order they were added.
		EditText user = (EditText) content.getChildAt(1), mail = (EditText) content.getChildAt(2);
		assertEquals("Nome", user.getHint().toString());
		assertEquals("anna", user.getText().toString());
		// Masking keeps only the variation bits, so the text class bit does not count.
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, user.getInputType() & InputType.TYPE_MASK_VARIATION);
		assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, mail.getInputType() & InputType.TYPE_MASK_VARIATION);
		FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) user.getLayoutParams();
		assertEquals((int) x(20), at.leftMargin);
		// The top margin is the window height less the field's GL y.
		assertEquals((int) (CCDirector.sharedDirector().winSize().height - y(800)), at.topMargin);
		// The apostrophe survives the trip into the Lua global.
		user.setText("l'oste");
		assertEquals("l'oste", get("utente"));
		lua("loadPage{page=2, transition='none'}");
		// Leaving the page takes the field out of the view tree.
		assertNull(user.getParent());
	}

	@Test
	public void scrollViewDragsSettlesAndCallsBack() {
		lua("lista = {scroll=function(n) printA{log='passo '..n} end}");
		// The box runs from y 800 down to 400, and step 100 makes the content settle on hundreds.
		lua("addView{id=20, name='lista', step=100, x=0, y=800, width=640, height=400}");
		lua("setViewMaxY{viewId=20, y=500}");
		// The row's centre sits at reference y 700 inside the content.
		lua("addLabel{id=21, parentView=20, text='riga', x=40, y=700, align='centerXY'}");
		CCNode content = node(20).getChildren().get(0);
		CCNode row = content.getChildByTag(21);
		touch(MotionEvent.ACTION_DOWN, 320, 500);
		// The drag starts at 500, inside the box, and moves up 230, so the content follows by 230.
		touch(MotionEvent.ACTION_MOVE, 320, 730);
		assertEquals(y(230), content.getPosition().y, 0.01);
		touch(MotionEvent.ACTION_UP, 320, 730);
		// On release 230 rounds to step 2, so the content settles at 200 and scroll gets 2; the
		// row's centre is now at 700 + 200 = 900.
		assertEquals(y(200), content.convertToWorldSpace(0, 0).y, 0.01);
		assertEquals(y(900), row.convertToWorldSpace(row.getContentSize().width / 2, row.getContentSize().height / 2).y, 0.01);
		assertEquals(1, logged("passo 2"));
		// past the end while down, back to the max on release
		touch(MotionEvent.ACTION_DOWN, 320, 500);
		// From 200, a move of 1000 leaves the content at 1200, past the max of 500, since bouncing
		// is allowed while the finger is down.
		touch(MotionEvent.ACTION_MOVE, 320, 1500);
		assertEquals(y(1200), content.getPosition().y, 0.01);
		touch(MotionEvent.ACTION_UP, 320, 1500);
		// Release clamps to 500, which is step 5.
		assertEquals(y(500), content.getPosition().y, 0.01);
		assertEquals(1, logged("passo 5"));
		// a drag outside the box scrolls nothing
		touch(MotionEvent.ACTION_DOWN, 320, 300);
		touch(MotionEvent.ACTION_MOVE, 320, 100);
		touch(MotionEvent.ACTION_UP, 320, 100);
		assertEquals(y(500), content.getPosition().y, 0.01);
	}

	@Test
	public void fadeTakesOpacityToZero() {
		lua("addLabel{id=30, text='svanisce'}");
		lua("fade{id=30, duration=1}");
		// Halfway through a 1 s fade, the opacity is near half of 255.
		idle(500);
		int half = ((CCSprite) node(30)).getOpacity();
		assertTrue(half > 100 && half < 160);
		// By 1.1 s it has reached 0.
		idle(600);
		assertEquals(0, ((CCSprite) node(30)).getOpacity());
	}

	@Test
	public void loadPageRunsMainWithPageNumber() {
		// transition none swaps the page at once, with no idling needed.
		lua("loadPage{page=2, transition='none'}");
		assertEquals("Seconda pagina;Indietro;", labels(page()));
		assertEquals("2", get("__page"));
	}

	@Test
	public void jsonFeedFromPermanentAndTemporarySlots() throws Exception {
		loadJson("URL='" + url + "/doc.json'");
		// menu.items|n,p gives one row per item, holding its n and p fields.
		lua("getFromJson{path='menu.items|n,p'}");
		// Two rows; the test expects the quotes as ´ and the newline as a space.
		assertEquals("2 Nigiri 3 Sashimi\u00b4s \u00b4top\u00b4 C:\\", get("#system.feed..' '..system.feed[1][1]..' '..system.feed[1][2]..' '..system.feed[2][1]"));
		// titolo,tags gives a single row: the title, then the array's elements spread after it.
		lua("getFromJson{path='titolo,tags'}");
		assertEquals("Ciao 1 2", get("system.feed[1][1]..' '..system.feed[1][2]..' '..system.feed[1][3]"));
		// [1] picks the second item, so indexes count from 0.
		lua("getFromJson{path='menu.items[1]|n'}");
		assertEquals("1 Sashimi\u00b4s \u00b4top\u00b4 C:\\", get("#system.feed..' '..system.feed[1][1]"));
		// type load fills a separate slot; the default slot still holds doc.json afterwards.
		loadJson("URL='" + url + "/tmp.json', type='load'");
		lua("getFromJson{path='titolo', type='load'}");
		assertEquals("Temporaneo", get("system.feed[1][1]"));
		// fields that the element lacks, at any depth, come out empty
		lua("getFromJson{path='titolo,prezzo.euro', type='load'}");
		assertEquals("Temporaneo||", get("system.feed[1][1]..'|'..system.feed[1][2]..'|'"));
		loadJson("URL='" + url + "/bad.json'");
		lua("getFromJson{path='titolo'}");
		// A document that does not parse leaves the slot's previous one, so the title is still
		// Ciao.
		assertEquals("Ciao", get("system.feed[1][1]"));
		// the dialog is shown before it is hidden, even with nothing between, each time
		for (int i = 0; i < 100; i++) {
			Dialog before = ShadowDialog.getLatestDialog();
			// No looper time passes between show and hide.
			activity.showLoading();
			activity.hideLoading();
			idle(0);
			assertNotSame(before, ShadowDialog.getLatestDialog());
			// A newer dialog was made, and it ended hidden.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void sendJsonPostsAndKeepsReply() throws Exception {
		lua("sendJson{url='" + url + "/post', json='{\"piatto\":\"ramen\"}'}");
		// The reply lands in the Lua global jsend_result: the method, the JSON content type and
		// the body as sent.
		assertEquals("ok POST application/json {\"piatto\":\"ramen\"}", get("jsend_result"));
		// a server that never answers: the post gives up after its timeouts
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread post = new Thread(() -> lua("sendJson{url='http://127.0.0.1:" + silent.getLocalPort() + "/post', json='{}'}"));
			post.start();
			// The call must return within 15 s; it runs on a thread of its own so the test can
			// wait on it.
			post.join(15000);
			assertFalse(post.isAlive());
		}
	}

	@Test
	public void doFileRunsScript() {
		lua("defaults = nil");
		// utils.lua defines defaults again after it was cleared.
		lua("doFile{file='utils.lua'}");
		assertEquals("function", get("type(defaults)"));
	}

	@Test
	public void phoneCallStartsCall() {
		lua("phonecall{number='0612345'}");
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// ACTION_CALL, with the number as a tel: URI.
		assertEquals("tel:0612345", call.getDataString());
	}

	@Test
	public void alertsAskAndRunChoice() {
		lua("alert{message='Ordine inviato'}");
		assertEquals("Ordine inviato", shadowOf(dialog()).getMessage());
		// With only a message, the single button reads OK.
		assertEquals("OK", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
		lua("alert{message='Sicuro?', yes='risposta=1', no='risposta=2'}");
		// With yes and no given, each button runs its Lua string, which sets risposta.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(10);
		assertEquals("2", get("risposta"));
		lua("alert{message='Sicuro?', yes='risposta=1', no='risposta=2'}");
		// The positive button reads Si when yes is given.
		assertEquals("Si", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals("1", get("risposta"));
	}

	@Test
	public void finishEndsActivity() {
		lua("finish()");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emailOpensChooserOrToasts() {
		lua("sendEmail{address='a@b.it', subject='Prenotazione'}");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The mail intent goes through a chooser, wrapped in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("a@b.it", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Prenotazione", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// From here, starting an activity that no installed app resolves throws, as when there is
		// no mail client, so the toast shows instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		lua("sendEmail{address='a@b.it'}");
		assertEquals("Nessun client di posta installato", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapUsesAppOrWebLink() {
		lua("showMap{latitude='45.46', longitude='9.19'}");
		// With no Google Maps package installed, the map opens as a web link.
		assertEquals("http://maps.google.com/?q=45.46,9.19", shadowOf(activity).getNextStartedActivity().getDataString());
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		maps.applicationInfo = new android.content.pm.ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		// Once the Maps package is installed, a geo: URI with zoom 17 is used.
		shadowOf(activity.getPackageManager()).installPackage(maps);
		lua("showMap{latitude='45.46', longitude='9.19'}");
		assertEquals("geo:45.46,9.19?z=17&q=45.46,9.19", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void analyticsHitsReachTracker() {
		lua("GA_event{category='menu', action='apri', label='sushi'}");
		// Stopping the activity gives the tracker's activityStop.
		controller.pause().stop();
		String log = "";
		// The tracker's calls appear as log lines under the EasyTracker tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker"))
			log += item.msg + "\n";
		assertTrue(log, log.contains("activityStart it.veltemex.ISushi.MainActivity"));
		assertTrue(log, log.contains("category=menu, action=apri, label=sushi"));
		assertTrue(log, log.contains("activityStop it.veltemex.ISushi.MainActivity"));
	}

	@Test
	public void printGoesToLog() {
		lua("printA{log='ciao dal menu'}");
		// printA logs at debug level under lua_prints.
		assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("lua_prints").get(0).type);
		assertEquals("ciao dal menu", ShadowLog.getLogsForTag("lua_prints").get(0).msg);
	}

	void fbLogin(String account) {
		// The Session stub signs in as this JSON; clearing it afterwards leaves no account for the
		// next login.
		System.setProperty("facebook.user", account);
		try {
			lua("FBLogin{}");
			// The user request answers through the main looper, so it needs looper time.
			idle(10);
		} finally {
			System.clearProperty("facebook.user");
		}
	}

	@Test
	public void facebookLoginFillsSystemAndGreets() {
		fbLogin("{\"id\":\"7\",\"email\":\"anna@example.it\",\"username\":\"anna.b\",\"name\":\"Anna\",\"last_name\":\"D'Amico\"}");
		// Each account field lands in system, and the apostrophe in the surname survives.
		assertEquals("7 anna@example.it anna.b Anna D'Amico", get("system.FB_id..' '..system.FB_email..' '..system.FB_username..' '..system.FB_name..' '..system.FB_surname"));
		// A dialog then greets the user by name.
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Anna"));
		// an account without an e-mail address signs in too
		fbLogin("{\"id\":\"8\",\"name\":\"Bruno\"}");
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Bruno"));
	}

	@Test
	public void pauseStopsFrameLoopAndResumeRestartsIt() {
		lua("addLabel{id=30, text='svanisce'}");
		lua("fade{id=30, duration=1}");
		controller.pause();
		// While paused no frame runs, so after 2 s the fade has not started.
		idle(2000);
		assertEquals(255, ((CCSprite) node(30)).getOpacity());
		controller.resume();
		// After resume, the 1 s fade completes within 1.1 s.
		idle(1100);
		assertEquals(0, ((CCSprite) node(30)).getOpacity());
		controller.pause().stop().destroy();
		// Destroying the activity ends the running scene.
		assertNull(CCDirector.sharedDirector().getRunningScene());
	}

	@Test
	public void downloadToCacheReturnsPath() throws Exception {
		// A URL is saved under the cache directory with the served bytes.
		String path = page().DownloadFromUrl(url + "/menu.png");
		assertEquals(activity.getCacheDir().getPath(), new File(path).getParent());
		assertArrayEquals(png, Files.readAllBytes(Paths.get(path)));
		// a file of the same name under another address is kept apart
		assertNotEquals(path, page().DownloadFromUrl(url + "/altro/menu.png"));
		// A path that is not a URL comes back as it is; a 404 gives an empty string.
		assertEquals("img/Default.png", page().DownloadFromUrl("img/Default.png"));
		assertEquals("", page().DownloadFromUrl(url + "/missing.png"));
	}

	@Test
	public void luaTableReachesJava() {
		// A one-slot array, since the anonymous class can only assign through a final reference.
		Hashtable<?, ?>[] got = new Hashtable<?, ?>[1];
		try {
			// Registers a Lua function, sonda, that keeps the table passed to it.
			new JavaFunction(activity.lua_ad.L) {
				public int execute() {
					got[0] = activity.lua_ad.getFParam();
					return 0;
				}
			}.register("sonda");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Six entries go in: s, b, n, m, t and a positional 'primo'.
		lua("sonda{s='riso', b=true, n=2.9, m=-1.5, t={1}, 'primo'}");
		assertEquals("riso", got[0].get("s"));
		assertEquals(true, got[0].get("b"));
		// Numbers arrive as whole numbers cut toward zero: 2.9 gives 2 and -1.5 gives -1.
		assertEquals(2, got[0].get("n"));
		assertEquals(-1, got[0].get("m"));
		// The positional entry comes under the string key 1.
		assertEquals("primo", got[0].get("1"));
		// Five of the six arrive: the nested table t is not carried over.
		assertEquals(5, got[0].size());
		// an error in a Java function stops its script only
		lua("update{id=999, field='text', text='x'}");
		lua("loadPage{page=2, transition='none'}");
		// The next script still runs and changes the page.
		assertEquals("Seconda pagina;Indietro;", labels(page()));
	}
}
