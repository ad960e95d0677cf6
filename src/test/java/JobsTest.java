/*
 * Plays each job of the game through the running MIDlet, one test per job, each starting from the
 * fresh emulator and empty store that WithGame and Game.start give it. A test moves between
 * screens by pressing keys through Game and waiting for the canvas's state number: 1 is the title,
 * 2 the main menu, 8 Select Level, 10 loading and 11 a course. It then checks canvas fields,
 * SaveData statics, the music player's state or the records in the save store. Record 2 holds the
 * two option flags, record 3 the score table and record 4 a boolean followed by the progress.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** One test for each job of the game, played through the running MIDlet. */
public class JobsTest extends WithGame {

	@Test
	public void startShowsTitleOverScrollingCourseWithMusic() throws Exception {
		// The store was empty at start, so the game has already written this record by the time
		// the title shows.
		DataInputStream settings = Game.record(4);
		assertFalse(settings.readBoolean());
		// The int is the saved progress, which the exit test later finds set to 4.
		assertEquals(0, settings.readInt());
		assertEquals("AAA", ((String[]) g.stat("SaveData", "names"))[6]);
		assertEquals(220, g.num(Game.get(g.canvas, "tileMap"), "cols"));
		int x = g.num(g.canvas, "scrollX");
		Game.waitUntil("the course scrolls", () -> g.num(g.canvas, "scrollX") < x);
		// Waits until more than five animation ticks have passed before the title is painted.
		Game.waitUntil("the line blinks", () -> g.num(g.canvas, "animTick") > 5);
		g.paint();
		assertEquals(Player.STARTED, g.music());
		// SOFT_LEFT leaves the title too, just as UP does in Game.menu.
		g.press(Game.SOFT_LEFT);
		g.waitForState(2);
	}

	/**
	 * The main menu has seven entries, 0 to 6, and wraps both ways; entry 1, Select Level, is
	 * skipped while progressFlag is false.
	 */
	@Test
	public void mainMenuWrapsAndSkipsSelectLevelUntilAGameWasStarted() {
		g.menu();
		// From entry 0, DOWN skips to 2 while no game has been started.
		g.press(Game.DOWN);
		assertEquals(2, g.num(g.canvas, "menuIndex"));
		g.press(Game.UP);
		assertEquals(0, g.num(g.canvas, "menuIndex"));
		g.press(Game.UP);
		assertEquals(6, g.num(g.canvas, "menuIndex"));
		// DOWN from 6 wraps to 0, and once the flag is set the next DOWN stops at 1.
		g.press(Game.DOWN);
		g.setStat("SaveData", "progressFlag", true);
		g.press(Game.DOWN);
		assertEquals(1, g.num(g.canvas, "menuIndex"));
		// SOFT_RIGHT opens the chosen entry just as SELECT does.
		g.press(Game.SOFT_RIGHT);
		g.waitForState(8);
	}

	@Test
	public void helpPagesTurnBothWays() {
		g.menu();
		g.press(Game.DOWN);
		g.press(Game.SELECT);
		g.waitForState(3);
		g.press(Game.RIGHT);
		assertEquals(1, g.num(g.canvas, "helpPage"));
		g.press(Game.LEFT);
		g.press(Game.LEFT);
		// Pages run from 0 to 3: LEFT from 1 gives 0, and the next LEFT wraps to 3.
		assertEquals(3, g.num(g.canvas, "helpPage"));
		g.paint();
		g.press(Game.SOFT_LEFT);
		g.waitForState(2);
	}

	@Test
	public void highScoresShowTheSavedTable() {
		g.menu();
		// Two DOWNs from 0 give entry 3, since 1 is skipped.
		g.press(Game.DOWN);
		g.press(Game.DOWN);
		g.press(Game.SELECT);
		g.waitForState(4);
		g.paint();
		g.press(Game.SOFT_LEFT);
		g.waitForState(2);
	}

	@Test
	public void optionsToggleAndSaveMusicAndVibration() throws Exception {
		g.menu();
		// Entry 4 is set directly, because walking there would cross the skipped entry.
		Game.set(g.canvas, "menuIndex", 4);
		g.press(Game.SELECT);
		g.waitForState(5);
		g.press(Game.SELECT);
		// The first SELECT turns flags[0] off and drops the music; Game.music gives 0 when there
		// is no player.
		assertEquals(0, ((int[]) g.stat("SaveData", "flags"))[0]);
		assertEquals(0, g.music());
		g.press(Game.SELECT);
		assertEquals(Player.STARTED, g.music());
		// DOWN moves to the second option, so this SELECT toggles flags[1].
		g.press(Game.DOWN);
		g.press(Game.SELECT);
		g.paint();
		// The record already holds both flags in order, read back without leaving the screen: 1
		// after two toggles, then 0.
		DataInputStream flags = Game.record(2);
		assertEquals(1, flags.readInt());
		assertEquals(0, flags.readInt());
	}

	@Test
	public void creditsAndThanksTakeTurns() {
		g.menu();
		Game.set(g.canvas, "menuIndex", 5);
		g.press(Game.SELECT);
		g.waitForState(6);
		// With the timer pushed to 100, the wait passes only once the game brings it back below
		// 50.
		Game.set(g.canvas, "creditsTimer", 100);
		g.paint();
		Game.waitUntil("the credits come back", () -> g.num(g.canvas, "creditsTimer") < 50);
		g.press(Game.SOFT_LEFT);
		g.waitForState(2);
	}

	@Test
	public void exitAsksThenSavesAndEnds() throws Exception {
		g.menu();
		// UP from entry 0 wraps to 6, the exit entry.
		g.press(Game.UP);
		g.press(Game.SELECT);
		assertTrue((Boolean) Game.get(g.canvas, "exitConfirmOpen"));
		g.press(Game.SOFT_RIGHT);
		assertFalse((Boolean) Game.get(g.canvas, "exitConfirmOpen"));
		// The cursor is still on exit, so SELECT opens the confirmation again.
		g.press(Game.SELECT);
		// Progress changes only in memory here, so finding 4 in the record proves that leaving
		// saves.
		g.setStat("SaveData", "progress", 4);
		g.press(Game.SOFT_LEFT);
		g.waitForEnd();
		DataInputStream settings = Game.record(4);
		settings.readBoolean();
		assertEquals(4, settings.readInt());
	}

	@Test
	public void newGameGoesThroughGliderStoryAndLoadingToTheFirstCourse() {
		g.menu();
		g.press(Game.SELECT);
		g.waitForState(7);
		// State 7 has a choice kept in startIndex; RIGHT moves it to 1 and LEFT returns it to 0
		// before SELECT.
		g.press(Game.RIGHT);
		assertEquals(1, g.num(g.canvas, "startIndex"));
		g.press(Game.LEFT);
		g.paint();
		g.press(Game.SELECT);
		g.waitForState(14);
		int y = g.num(g.canvas, "scrollTextY");
		// The story's text moves up the screen while state 14 lasts.
		Game.waitUntil("the story rises", () -> g.num(g.canvas, "scrollTextY") < y);
		g.paint();
		g.press(Game.SELECT);
		// SELECT leaves the story for loading, and loading then moves to state 11 by itself.
		g.waitForState(10);
		g.paint();
		g.waitForState(11);
		assertEquals(0, g.num(g.canvas, "levelIndex"));
		assertEquals(128, g.num(Game.get(g.canvas, "tileMap"), "cols"));
		// Starting a game sets progressFlag, which later unlocks Select Level.
		assertTrue((Boolean) g.stat("SaveData", "progressFlag"));
		// Mode 1 is reached once the player has control, as in Game.fly.
		g.waitForMode(1);
	}

	@Test
	public void selectLevelOffersTheCoursesUpToTheSavedProgress() {
		g.setStat("SaveData", "progressFlag", true);
		g.setStat("SaveData", "progress", 2);
		g.menu();
		g.press(Game.DOWN);
		g.press(Game.SELECT);
		g.waitForState(8);
		// UP lands on 2 and DOWN then on 0, so the cursor only reaches courses 0 to the saved
		// progress 2.
		g.press(Game.UP);
		assertEquals(2, g.num(g.canvas, "levelCursor"));
		g.press(Game.DOWN);
		assertEquals(0, g.num(g.canvas, "levelCursor"));
		g.press(Game.UP);
		g.paint();
		g.press(Game.SELECT);
		g.waitForState(7);
		// SOFT_LEFT in state 7 goes back to Select Level, not to the main menu.
		g.press(Game.SOFT_LEFT);
		g.waitForState(8);
		g.press(Game.SELECT);
		g.waitForState(7);
		g.press(Game.SELECT);
		g.waitForState(11);
		assertEquals(2, g.num(g.canvas, "levelIndex"));
		assertEquals(220, g.num(Game.get(g.canvas, "tileMap"), "cols"));
	}

	@Test
	public void flyingSinksClimbsDashesScrollsAndEnemiesCostLives() {
		g.menu();
		g.fly(1);
		Object player = g.player();
		// With no key held the glider sinks, so y grows by more than 10.
		int y = g.num(player, "y");
		Game.waitUntil("the glider sinks", () -> g.num(player, "y") > y + 10);
		// hold presses UP without a release, so the key stays down until the test ends.
		g.hold(Game.UP);
		int low = g.num(player, "y");
		Game.waitUntil("the glider climbs", () -> g.num(player, "y") < low - 10);
		g.hold(Game.RIGHT);
		// RIGHT held makes the glider dash at speed 6.
		Game.waitUntil("the glider dashes", () -> g.num(player, "speed") == 6);
		g.release(Game.RIGHT);
		assertTrue(g.num(g.canvas, "scrollX") < 0);
		assertTrue(g.num(g.canvas, "timeLeft") < 150000);
		assertTrue(g.num(player, "score") > 0);
		// At scrollX -270 the course has passed the spot where enemy 1 comes into view.
		Game.set(g.canvas, "scrollX", -270);
		Object enemy = ((Object[]) Game.get(g.canvas, "enemies"))[1];
		Game.waitUntil("the course's first enemy", () -> (Boolean) Game.get(enemy, "visible"));
		assertEquals(0, g.num(enemy, "mode"));
		int enemyX = g.num(enemy, "x");
		// While the course scrolls, the enemy's x falls by at least 6.
		Game.waitUntil("the enemy keeps pace with the course", () -> g.num(enemy, "x") <= enemyX - 6);
		g.paint();
		Game.waitUntil("the start flicker ends", () -> !(Boolean) Game.get(player, "flickering"));
		int lives = g.num(player, "lives");
		// Putting the enemy on the glider must cost exactly one life once the start flicker is
		// over.
		Game.call(enemy, "setPosition", g.num(player, "x"), g.num(player, "y"));
		Game.waitUntil("a life lost", () -> g.num(player, "lives") == lives - 1);
	}

	@Test
	public void pickupsAddLivesAndQueuePowerUpsThatSelectUses() {
		g.menu();
		g.fly(6);
		// UP stays held, keeping the glider climbing during the pickups.
		g.hold(Game.UP);
		Object player = g.player();
		Game.waitUntil("the start flicker ends", () -> !(Boolean) Game.call(player, "isBusy"));
		int lives = g.num(player, "lives");
		g.pickUp(1);
		assertEquals(lives + 1, g.num(player, "lives"));
		g.pickUp(3);
		// Pickup 3 is queued as a shot, not used at once; SELECT then uses it.
		assertEquals("a shield queued", 3, Game.call(player, "peekShot"));
		g.press(Game.SELECT);
		Game.waitUntil("the shield is up", () -> (Boolean) Game.get(player, "shielded"));
		// 10 is what peekShot gives for an empty queue.
		assertEquals(10, Game.call(player, "peekShot"));
	}

	@Test
	public void pauseAndTheInGameMenu() {
		g.menu();
		g.fly(1);
		// SOFT_LEFT during flight pauses: the overlay shows, the music stops and scrollX stays put
		// for 200 ms.
		g.press(Game.SOFT_LEFT);
		assertTrue((Boolean) Game.get(g.canvas, "pauseOverlay"));
		assertEquals(0, g.music());
		int x = g.num(g.canvas, "scrollX");
		Game.pause(200);
		assertEquals(x, g.num(g.canvas, "scrollX"));
		g.paint();
		g.press(Game.SOFT_RIGHT);
		assertFalse((Boolean) Game.get(g.canvas, "pauseOverlay"));
		assertEquals(Player.STARTED, g.music());
		// SOFT_RIGHT while flying opens the in-game menu; two DOWNs reach entry 2, which toggles
		// flags[0].
		g.press(Game.SOFT_RIGHT);
		assertTrue((Boolean) Game.get(g.canvas, "menuOpen"));
		g.press(Game.DOWN);
		g.press(Game.DOWN);
		g.press(Game.SELECT);
		assertEquals(0, ((int[]) g.stat("SaveData", "flags"))[0]);
		g.paint();
		// Entry 4 returns to the main menu.
		g.press(Game.DOWN);
		g.press(Game.DOWN);
		g.press(Game.SELECT);
		g.waitForState(2);
	}

	@Test
	public void clearingACourseLoadsTheNextAndRaisesProgress() {
		g.menu();
		g.fly(1);
		// One pixel past maxScroll ends the course in mode 3, and SOFT_RIGHT then loads the next
		// one.
		Game.set(g.canvas, "scrollX", -g.num(g.canvas, "maxScroll") - 1);
		g.waitForMode(3);
		g.paint();
		g.press(Game.SOFT_RIGHT);
		g.waitForState(10);
		g.waitForState(11);
		assertEquals(2, g.num(g.canvas, "levelIndex"));
		// Clearing course 1 raises the saved progress to 2.
		assertEquals(2, g.stat("SaveData", "progress"));
	}

	@Test
	public void gameOverByLandingOrTimeRetriesOrChecksTheScore() {
		g.menu();
		g.fly(1);
		// With no lives left the glider lands and the game ends in mode 4.
		Game.set(g.player(), "lives", 0);
		g.waitForMode(4);
		assertTrue((Boolean) Game.get(g.player(), "landed"));
		g.paint();
		// SOFT_LEFT retries the same course with 3 lives again.
		g.press(Game.SOFT_LEFT);
		g.waitForState(10);
		g.waitForState(11);
		assertEquals(3, g.num(g.player(), "lives"));
		assertEquals(1, g.num(g.canvas, "levelIndex"));
		g.waitForMode(1);
		// Running out of time ends the game in mode 4 too.
		Game.set(g.canvas, "timeLeft", 0);
		g.waitForMode(4);
		// With all seven scores at 99999 nothing is beaten, so SOFT_RIGHT goes to the main menu
		// rather than to name entry in state 13.
		g.setStat("SaveData", "scores", new int[] { 99999, 99999, 99999, 99999, 99999, 99999, 99999 });
		g.press(Game.SOFT_RIGHT);
		g.waitForState(2);
	}

	@Test
	public void aBeatenScoreTakesItsRowAndTheEnteredNameIsSaved() throws Exception {
		g.menu();
		g.fly(1);
		// The table is kept highest first; 600 ties row 3 and takes the row below it, which moves
		// 500 and 400 down and drops 300.
		g.setStat("SaveData", "scores", new int[] { 900, 800, 700, 600, 500, 400, 300 });
		Game.set(g.canvas, "timeLeft", 0);
		g.waitForMode(4);
		Game.set(g.player(), "score", 600);
		g.press(Game.SOFT_RIGHT);
		g.waitForState(13);
		g.paint();
		// These key presses spell the name BAA in name entry.
		g.press(Game.DOWN);
		g.press(Game.SELECT);
		g.press(Game.UP);
		g.press(Game.SELECT);
		g.press(Game.SELECT);
		g.waitForState(2);
		assertArrayEquals(new int[] { 900, 800, 700, 600, 600, 500, 400 }, (int[]) g.stat("SaveData", "scores"));
		// Record 3 holds each row as a UTF name followed by an int score, so four rows are skipped
		// to reach row 4.
		DataInputStream table = Game.record(3);
		for (int i = 0; i < 4; i++) {
			table.readUTF();
			table.readInt();
		}
		assertEquals("BAA", table.readUTF());
	}

	@Test
	public void optionsScoresProgressAndUnlockSurviveARestart() {
		g.menu();
		// Only the statics change here; the exit below writes them to the store.
		g.setStat("SaveData", "flags", new int[] { 0, 1 });
		g.setStat("SaveData", "progress", 3);
		g.setStat("SaveData", "progressFlag", true);
		((String[]) g.stat("SaveData", "names"))[0] = "ZED";
		((int[]) g.stat("SaveData", "scores"))[0] = 1234;
		// UP wraps to exit, SELECT asks, and SOFT_LEFT confirms.
		g.press(Game.UP);
		g.press(Game.SELECT);
		g.press(Game.SOFT_LEFT);
		g.waitForEnd();
		// restart keeps the same emulator and its record store, so the values must come back from
		// the saved records.
		g = g.restart();
		assertArrayEquals(new int[] { 0, 1 }, (int[]) g.stat("SaveData", "flags"));
		assertEquals(3, g.stat("SaveData", "progress"));
		assertTrue((Boolean) g.stat("SaveData", "progressFlag"));
		assertEquals("ZED", ((String[]) g.stat("SaveData", "names"))[0]);
		assertEquals(1234, ((int[]) g.stat("SaveData", "scores"))[0]);
		// flags[0] is 0, so the restarted game starts without music.
		assertEquals(0, g.music());
	}

	@Test
	public void hidingHaltsMusicAndPausesTheGameWhileOtherScreensResume() {
		g.menu();
		Display display = Display.getDisplay((MIDlet) g.midlet);
		// Showing another Displayable hides the canvas, and the music stops.
		display.setCurrent(new Form("away"));
		Game.waitUntil("the canvas is hidden", () -> (Boolean) Game.get(g.canvas, "hidden"));
		assertEquals(0, g.music());
		display.setCurrent((javax.microedition.lcdui.Displayable) g.canvas);
		Game.waitUntil("the music resumes", () -> g.music() == Player.STARTED);
		// On the main menu the game resumes with music and no pause overlay.
		assertFalse((Boolean) Game.get(g.canvas, "pauseOverlay"));
		g.fly(1);
		display.setCurrent(new Form("away"));
		Game.waitUntil("the canvas is hidden", () -> (Boolean) Game.get(g.canvas, "hidden"));
		// In flight, hiding brings up the pause overlay, which stays after the canvas is shown
		// again, and the music waits for SOFT_RIGHT.
		assertTrue((Boolean) Game.get(g.canvas, "pauseOverlay"));
		display.setCurrent((javax.microedition.lcdui.Displayable) g.canvas);
		Game.waitUntil("the canvas is shown", () -> !(Boolean) Game.get(g.canvas, "hidden"));
		assertTrue((Boolean) Game.get(g.canvas, "pauseOverlay"));
		assertEquals(0, g.music());
		g.press(Game.SOFT_RIGHT);
		assertEquals(Player.STARTED, g.music());
	}
}
