/*
 * Checks the rules behind the jobs by calling the game's own classes, loaded by the running
 * MIDlet, through Game's reflection helpers. Some tests build lone objects with Game.make and call
 * them without the game loop, while others fly a course and set canvas fields to reach an exact
 * spot. A queued shot of 10 means an empty queue, and a scroll scores one point for every three
 * pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** The rules the jobs rest on, each through the game's own classes in the running MIDlet. */
public class RulesTest extends WithGame {

	/**
	 * Casts for the reflective results, so that assertions read plainly.
	 */
	private boolean is(Object target, String field) {
		return (Boolean) Game.get(target, field);
	}

	private int call(Object target, String method, Object... args) {
		return (Integer) Game.call(target, method, args);
	}

	private boolean test(Object target, String method, Object... args) {
		return (Boolean) Game.call(target, method, args);
	}

	@Test
	public void spriteBoxesTouchOnlyWhenTheyOverlapAndEveryBoxCounts() {
		// a has two 10x10 boxes, at x 0 and x 20; b has one.
		Object a = g.make("Sprite", 2);
		Object b = g.make("Sprite", 1);
		Game.call(a, "addHitbox", 0, 0, 10, 10);
		Game.call(a, "addHitbox", 20, 0, 10, 10);
		Game.call(b, "addHitbox", 0, 0, 10, 10);
		// At x 10, b only touches a's first box, which covers 0 to 9, so there is no hit; at 9,9
		// they share one pixel.
		Game.call(b, "setPosition", 10, 0);
		assertFalse(test(a, "collidesWith", b));
		Game.call(b, "setPosition", 9, 9);
		assertTrue(test(a, "collidesWith", b));
		Game.call(b, "setPosition", 9, 10);
		assertFalse(test(a, "collidesWith", b));
		// At 29, b overlaps a's second box, which covers 20 to 29, so every box counts; at 30
		// there is no overlap.
		Game.call(b, "setPosition", 29, 0);
		assertTrue(test(a, "collidesWith", b));
		Game.call(b, "setPosition", 30, 0);
		assertFalse(test(a, "collidesWith", b));
	}

	@Test
	public void mapCollisionsUseEachTilesCellBox() {
		Object map = g.make("LevelLayout", 0, 2, 1, Image.createImage(90, 120), 30, 30);
		Game.call(map, "arrange");
		// The map's cell (0,0) starts at 100,50 and is 30 pixels square.
		Game.call(map, "setOrigin", 100, 50);
		Game.call(map, "setTile", 0, 0, 1);
		Object s = g.make("Sprite", 1);
		Game.call(s, "addHitbox", 0, 0, 10, 10);
		// Tile 1's box begins 15 pixels into its cell: a sprite at 105 reaches 114 and misses,
		// while one at 106 reaches 115 and hits.
		Game.call(s, "setPosition", 105, 55);
		assertFalse("the lower right quarter only", test(s, "collidesWithMap", map));
		Game.call(s, "setPosition", 106, 56);
		assertTrue(test(s, "collidesWithMap", map));
		// At x 135 the sprite is in cell (1,0), which is empty until tile 2 fills its whole cell.
		Game.call(s, "setPosition", 135, 60);
		assertFalse("an empty tile", test(s, "collidesWithMap", map));
		Game.call(map, "setTile", 1, 0, 2);
		assertTrue("a whole tile", test(s, "collidesWithMap", map));
	}

	@Test
	public void keysMapToTheirTestsTapsAreKeptAndHeldKeysRepeatAfterADelay() {
		Object c = g.canvas;
		Game.set(c, "hidden", true);
		Game.call(c, "resetKeys");
		Class<?> input = g.type("InputCanvas");
		// Each row pairs a digit key code from MIDP, 50 for KEY_NUM2 and so on, with the
		// emulator's game key code, and both must pass the same test.
		int[][] keys = { { 50, -1 }, { 56, -2 }, { 52, -3 }, { 54, -4 }, { 53, -5 } };
		String[] tests = { "isUpKey", "isDownKey", "isLeftKey", "isRightKey", "isSelectKey" };
		for (int i = 0; i < keys.length; i++) {
			for (int code : keys[i]) {
				Game.call(c, "keyPressed", code);
				// A tap pressed and released between polls is still reported, but only once.
				Game.call(c, "keyReleased", code);
				assertTrue(tests[i] + " " + code, test(input, tests[i], call(c, "pollPressedNow")));
				assertEquals("a tap is reported once", 0, call(c, "pollPressedNow"));
			}
		}
		Game.call(c, "keyPressed", -6);
		assertTrue(test(input, "isSoftKeyLeft", call(c, "pollPressedNow")));
		assertFalse("a soft key is reported once while held", test(input, "isSoftKeyLeft", call(c, "pollPressedNow")));
		Game.call(c, "keyReleased", -6);
		Game.call(c, "resetKeys");
		// While UP is held, the first three polls give 0 and every fourth gives 2.
		Game.call(c, "keyPressed", -1);
		int[] polls = new int[8];
		for (int i = 0; i < polls.length; i++) {
			polls[i] = call(c, "pollPressed");
		}
		assertArrayEquals(new int[] { 0, 0, 0, 2, 0, 0, 0, 2 }, polls);
	}

	@Test
	public void statusTimersRunOneAtATimeExceptHurt() {
		Object p = g.make("GliderPlayer");
		// Shield and boost run one at a time, while hurt runs alongside the shield; shield and
		// hurt both end on update 100.
		Game.call(p, "reset", 1);
		Game.call(p, "clearFlags");
		Game.call(p, "startShield");
		Game.call(p, "startBoost");
		Game.call(p, "startHurt");
		for (int i = 0; i < 99; i++) {
			Game.call(p, "update");
		}
		assertTrue(is(p, "shielded") && is(p, "boosted") && is(p, "hurt"));
		Game.call(p, "update");
		assertFalse(is(p, "shielded") || is(p, "hurt"));
		for (int i = 0; i < 99; i++) {
			Game.call(p, "update");
		}
		// The boost only starts counting after the shield ends, so it is still on after 199
		// updates.
		assertTrue("the boost waited for the shield", is(p, "boosted"));
		Game.call(p, "update");
		// A stun keeps isBusy true for 10 updates, and after 42 updates a flicker is over with the
		// glider visible.
		Game.call(p, "startStun");
		for (int i = 0; i < 10; i++) {
			assertTrue(test(p, "isBusy"));
			Game.call(p, "update");
		}
		Game.call(p, "startFlicker");
		for (int i = 0; i < 42; i++) {
			Game.call(p, "update");
		}
		assertFalse(test(p, "isBusy"));
		assertTrue("flicker ends visible", is(p, "visible"));
	}

	@Test
	public void theShotQueueHoldsAsManyAsTheCourseAllows() {
		Object p = g.make("GliderPlayer");
		Game.call(p, "reset", 0);
		// Course 0 holds no shots, so the added 3 is lost.
		Game.call(p, "setModeAndSprites", 0, new Image[9]);
		Game.call(p, "addShot", 3);
		assertEquals("the first course holds none", 10, call(p, "peekShot"));
		// Course 3 holds two shots, first in first out, and drops a third.
		Game.call(p, "setModeAndSprites", 3, new Image[9]);
		Game.call(p, "addShot", 3);
		Game.call(p, "addShot", 4);
		Game.call(p, "addShot", 5);
		assertEquals(3, call(p, "peekShot"));
		Game.call(p, "popShot");
		assertEquals(4, call(p, "peekShot"));
		Game.call(p, "popShot");
		assertEquals("the third was dropped", 10, call(p, "peekShot"));
	}

	@Test
	public void linesAndMapsParseFromTheResources() {
		Class<?> canvas = g.type("GameCanvas");
		// readLines gives the given number of lines with any \r removed, and an empty string for a
		// blank line.
		String[] gui = (String[]) Game.call(canvas, "readLines", "/gui", 29, 0);
		assertTrue(gui[2].startsWith("NEW GAME|"));
		assertEquals("", gui[15]);
		assertFalse(gui[28].contains("\r"));
		assertArrayEquals(new String[] { gui[0] }, (String[]) Game.call(canvas, "readLines", "/gui", 1, 0));
		// A missing resource gives an array of nulls of the asked length, while readMap gives
		// null.
		assertArrayEquals(new String[2], (String[]) Game.call(canvas, "readLines", "/missing", 2, 0));
		int[][] map = (int[][]) Game.call(canvas, "readMap", "/t1.map", 128, 8, 0);
		// map[14] is column 14, with its 8 row values.
		assertArrayEquals(new int[] { 2, 5, 8, 0, 0, 0, 0, 0 }, map[14]);
		assertNull(Game.call(canvas, "readMap", "/missing", 1, 8, 0));
		Object title = Game.get(g.canvas, "tileMap");
		// Each column's first value goes to row 7, the bottom row, of the map.
		assertEquals("the bottom row comes first", 2, call(title, "getTile", 0, 7));
		assertEquals(0, call(title, "getTile", 0, 0));
	}

	@Test
	public void eventsAreScaledToPixelsAndSkippedOnesAreDropped() {
		g.menu();
		g.fly(1);
		int[][] events = (int[][]) Game.get(g.canvas, "eventData");
		assertEquals(10, events.length);
		// Event positions are stored times 3, so 40 becomes 120 pixels.
		assertEquals(40 * 3, events[0][0]);
		// Jumping to 700 times 3 takes every event up to index 9 at once; events passed over show
		// nothing, so only the last pickup, within a screen, appears.
		Game.set(g.canvas, "scrollX", -700 * 3);
		Game.waitUntil("the events up to there taken", () -> g.num(g.canvas, "eventIndex") == 9);
		for (Object enemy : (Object[]) Game.get(g.canvas, "enemies")) {
			assertFalse(is(enemy, "visible"));
		}
		Object[] pickups = (Object[]) Game.get(g.canvas, "pickups");
		assertTrue("only the last, within a screen", is(pickups[1], "visible"));
		assertFalse(is(pickups[0], "visible") || is(pickups[2], "visible"));
		int x = g.num(pickups[1], "x");
		Game.waitUntil("the pickup keeps pace with the course", () -> g.num(pickups[1], "x") <= x - 6);
	}

	@Test
	public void eachPowerUpDoesItsOwnThing() {
		g.menu();
		// 50 lives keep any crash from ending the game during the checks.
		g.fly(7);
		g.hold(Game.UP);
		Object player = g.player();
		Game.waitUntil("the start flicker ends", () -> !test(player, "isBusy"));
		// off a multiple of 3, the course scroll scores nothing, past every early event
		Game.set(g.canvas, "scrollX", -2501);
		Game.set(player, "lives", 50);
		int score = g.num(player, "score");
		g.pickUp(2);
		// Pickup 2 adds 10 points at once.
		assertEquals(score + 10, g.num(player, "score"));
		g.pickUp(4);
		// Power-up 4 stuns the glider and makes enemy 0 crash.
		g.press(Game.SELECT);
		assertTrue(is(player, "stunned"));
		assertTrue(is(((Object[]) Game.get(g.canvas, "enemies"))[0], "crashing"));
		Game.set(player, "stunned", false);
		g.pickUp(5);
		int x = g.num(g.canvas, "scrollX");
		score = g.num(player, "score");
		// Power-up 5 warps at least 720 pixels, worth 240 points.
		g.press(Game.SELECT);
		assertTrue(g.num(g.canvas, "scrollX") <= x - 720);
		assertEquals(score + 240, g.num(player, "score"));
		Game.set(player, "flickering", false);
		g.pickUp(6);
		g.press(Game.SELECT);
		assertTrue(is(player, "boosted"));
		Game.set(player, "boosted", false);
		g.pickUp(8);
		g.press(Game.SELECT);
		assertTrue(is(player, "falling"));
		Game.set(player, "falling", false);
		g.pickUp(7);
		g.press(Game.SELECT);
		// SELECT does not use 7, so it stays at the head of the queue until popShot removes it.
		assertEquals("7 stays queued", 7, call(player, "peekShot"));
		g.pickUp(9);
		// Pickup 9 sets hurt at once instead of being queued.
		assertTrue("the bonus flips the controls", is(player, "hurt"));
		Game.set(player, "hurt", false);
		Game.call(player, "popShot");
		g.pickUp(5);
		// 301 pixels short of the end, the warp stops there and scores the 301 it went
		Game.set(g.canvas, "scrollX", 301 - g.num(g.canvas, "maxScroll"));
		score = g.num(player, "score");
		g.hold(Game.SELECT);
		g.release(Game.SELECT);
		Game.waitUntil("the warp is used", () -> call(player, "peekShot") == 10);
		int gain = g.num(player, "score") - score;
		// 301 pixels at a point per 3 pixels is about 100, so the gain must land close to it.
		assertTrue("scored " + gain, gain >= 97 && gain <= 101);
	}

	@Test
	public void theFirstCourseHasNoDashNoQueueAndItsFloorCostsALife() {
		g.menu();
		g.fly(0);
		Object player = g.player();
		// On course 0, RIGHT held leaves the speed at 3 for five frames.
		g.hold(Game.RIGHT);
		for (int i = 0; i < 5; i++) {
			g.frame();
			assertEquals(3, g.num(player, "speed"));
		}
		g.release(Game.RIGHT);
		Game.waitUntil("the start flicker ends", () -> !test(player, "isBusy"));
		// Course 0 holds no shots, so pickup 3 is dropped.
		g.pickUp(3);
		assertEquals(10, call(player, "peekShot"));
		int lives = g.num(player, "lives");
		// With no key held the glider sinks to the floor, which costs a life on this course.
		Game.waitUntil("the glider sinks onto the floor", () -> g.num(player, "lives") < lives);
	}

	@Test
	public void theInGameMenuEntries() {
		g.menu();
		g.fly(1);
		g.press(Game.SOFT_RIGHT);
		// Entry 0 closes the menu, with the music still playing.
		g.press(Game.SELECT);
		assertFalse(is(g.canvas, "menuOpen"));
		assertEquals(Player.STARTED, g.music());
		g.press(Game.SOFT_RIGHT);
		// Entry 1 opens help, where RIGHT turns the page and SOFT_LEFT closes it.
		g.press(Game.DOWN);
		g.press(Game.SELECT);
		assertTrue(is(g.canvas, "helpOpen"));
		g.press(Game.RIGHT);
		assertEquals(1, g.num(g.canvas, "helpPage"));
		g.paint();
		g.press(Game.SOFT_LEFT);
		assertFalse(is(g.canvas, "helpOpen"));
		// Entry 3 toggles flags[1]; four UPs from 3 wrap through 0 to 5, the exit entry.
		g.press(Game.DOWN);
		g.press(Game.DOWN);
		g.press(Game.SELECT);
		assertEquals(0, ((int[]) g.stat("SaveData", "flags"))[1]);
		g.press(Game.UP);
		g.press(Game.UP);
		g.press(Game.UP);
		g.press(Game.UP);
		assertEquals("wraps", 5, g.num(g.canvas, "pauseIndex"));
		g.press(Game.SELECT);
		g.paint();
		// SOFT_RIGHT cancels the exit confirmation; SELECT opens it again and SOFT_LEFT ends the
		// MIDlet.
		g.press(Game.SOFT_RIGHT);
		assertFalse(is(g.canvas, "exitConfirmOpen"));
		g.press(Game.SELECT);
		g.press(Game.SOFT_LEFT);
		g.waitForEnd();
	}

	@Test
	public void everyCourseLoadsItsOwnFilesAndTheLastLeadsToTheEnding() {
		// The tile columns and event counts for courses 0 to 7, in order.
		int[] columns = { 128, 220, 220, 265, 310, 265, 310, 350 };
		int[] events = { 10, 10, 8, 9, 9, 7, 9, 12 };
		g.menu();
		g.fly(0);
		for (int course = 0; course < 8; course++) {
			g.waitForState(11);
			// modeTimer is zeroed before waiting for mode 1.
			Game.set(g.canvas, "modeTimer", 0);
			g.waitForMode(1);
			assertEquals(course, g.num(g.canvas, "levelIndex"));
			assertEquals(columns[course], g.num(Game.get(g.canvas, "tileMap"), "cols"));
			assertEquals(events[course], ((int[][]) Game.get(g.canvas, "eventData")).length);
			for (Object sheet : (Object[]) Game.get(g.canvas, "enemySprites")) {
				assertNotNull(sheet);
			}
			int end = g.num(g.canvas, "maxScroll");
			// Walking the course in 200-pixel steps, one frame each, with the lives topped up,
			// takes every event up to the end.
			for (int x = 0; x <= end; x += 200) {
				Game.set(g.player(), "lives", 99);
				Game.set(g.canvas, "scrollX", -x);
				g.frame();
			}
			assertEquals(events[course], g.num(g.canvas, "eventIndex"));
			g.paint();
			// Past the end the course clears in mode 3, and SOFT_RIGHT moves on; after course 7
			// that leads to the ending in state 12 and then to name entry in state 13.
			Game.set(g.canvas, "scrollX", -end - 1);
			g.waitForMode(3);
			Game.set(g.canvas, "modeTimer", -1);
			g.paint();
			g.press(Game.SOFT_RIGHT);
		}
		g.waitForState(12);
		g.paint();
		g.press(Game.SOFT_RIGHT);
		g.waitForState(13);
	}
}
