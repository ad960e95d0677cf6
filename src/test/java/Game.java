import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless mode, presses keys the way the
 * emulator does, waits with bounded polls, and reaches the game through the emulator's copies of
 * its classes.
 */
final class Game {

	/**
	 * Canvas key codes for the arrows, fire and the two soft keys; RulesTest checks each one
	 * against the game's own key tests.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final Object midlet;
	final Object canvas;

	private Game(Object midlet) {
		this.midlet = midlet;
		this.canvas = get(midlet, "canvas");
	}

	/** Starts a new emulator with an empty in-memory record store and waits for the title. */
	static Game start() {
		// Taken before the launch, so that started() waits for a MIDlet other than this one.
		Object before = MIDletBridge.getCurrentMIDlet();
		// The 240 by 320 screen matches the image that paint() draws into.
		Headless.main(new String[] { "--resizableDevice", "240", "320", "PocketGlider" });
		return started(before);
	}

	/** Starts the MIDlet again in the same emulator, which keeps its record store. */
	Game restart() {
		Object before = MIDletBridge.getCurrentMIDlet();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return started(before);
	}

	private static Game started(Object before) {
		// The bridge shows the launcher between MIDlets, so only a new MIDlet that is not the
		// launcher counts as started.
		waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != before
				&& !(MIDletBridge.getCurrentMIDlet() instanceof Launcher));
		Game game = new Game(MIDletBridge.getCurrentMIDlet());
		game.waitForState(1);
		return game;
	}

	/** Ends the game loop, if it still runs, which saves and destroys the MIDlet as Exit does. */
	void stop() {
		// After Exit, the current MIDlet is already the launcher, and only the wait is left.
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			set(canvas, "running", false);
		}
		waitForEnd();
	}

	/** Waits until the MIDlet is destroyed and the emulator is back at its launcher. */
	void waitForEnd() {
		waitUntil("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	/** From the title to the main menu. */
	void menu() {
		press(UP);
		waitForState(2);
	}

	/** From the main menu through Select Level into a course, until the player has control. */
	void fly(int course) {
		// Progress and its flag are set first, so Select Level is offered and the course is in its
		// range.
		setStat("SaveData", "progressFlag", true);
		setStat("SaveData", "progress", course);
		press(DOWN);
		press(SELECT);
		waitForState(8);
		set(canvas, "levelCursor", course);
		press(SELECT);
		waitForState(7);
		press(SELECT);
		waitForState(11);
		// Mode 1 is when the player has control.
		waitForMode(1);
	}

	Object player() {
		return get(canvas, "player");
	}

	int num(Object target, String field) {
		// The field must hold an int; any other type fails with a ClassCastException.
		return (Integer) get(target, field);
	}

	void waitForState(int state) {
		// Both fields must agree, so a transition that is still pending does not count as reached.
		waitUntil("state " + state, () -> num(canvas, "state") == state && num(canvas, "nextState") == state);
	}

	void waitForMode(int mode) {
		waitUntil("mode " + mode, () -> num(canvas, "prevMode") == mode);
	}

	/** A quick tap, given once the game takes keys again, and waited for until it is taken. */
	void press(int code) {
		// Waits up to 200 ms for idleFrames to reach 3; if it does not, the key is given anyway.
		long end = System.currentTimeMillis() + 200;
		while (num(canvas, "idleFrames") != 3 && System.currentTimeMillis() < end) {
			pause(5);
		}
		// Keys already held, as after hold(UP), stay in the mask; only this key's bits are waited
		// for.
		int held = num(canvas, "pressedMask");
		hold(code);
		release(code);
		waitUntil("key " + code + " taken", () -> (num(canvas, "pressedMask") & ~held) == 0);
		// The frame that took the key may still be running; waiting it out lets the caller see its
		// effects.
		frame();
	}

	/** Waits until the game has finished the frame that is running now, or has ended. */
	void frame() {
		int tick = num(canvas, "animTick");
		// Checking running as well keeps a key that ends the game, such as confirming Exit, from
		// timing out here.
		waitUntil("a frame", () -> num(canvas, "animTick") != tick || !(Boolean) get(canvas, "running"));
	}

	/** The canvas's own key handler, as the emulator's event thread calls it, but at once. */
	void hold(int code) {
		call(canvas, "keyPressed", code);
	}

	void release(int code) {
		call(canvas, "keyReleased", code);
	}

	/** Spawns a pickup of the type on the glider, as a course event would, and waits until it is taken. */
	void pickUp(int type) {
		Object player = player();
		Object pickup = ((Object[]) get(canvas, "pickups"))[type];
		Object image = type <= 2 ? get(canvas, "bulletImage") : ((Object[]) get(canvas, "shotImages"))[0];
		call(pickup, "spawn", image, type, 0, 1, num(player, "x"), num(player, "y"), 20);
		waitUntil("pickup " + type + " taken", () -> (Boolean) get(pickup, "collected"));
		frame();
	}

	/** Paints the current screen into an image, so that a failing draw fails the test. */
	void paint() {
		call(canvas, "paint", Image.createImage(240, 320).getGraphics());
	}

	/** The state of the music player, or 0 when there is none. */
	int music() {
		Object music = stat("MusicPlayer", "instance");
		Player player = music == null ? null : (Player) get(music, "player");
		// Player.CLOSED is also 0, so a closed player reads the same as none.
		return player == null ? 0 : player.getState();
	}

	/** Record id of the save store, as the game wrote it. */
	static DataInputStream record(int id) throws Exception {
		// With false, the store must already exist; a missing one throws instead of being created.
		RecordStore store = RecordStore.openRecordStore("POCKETGLIDER", false);
		byte[] bytes = store.getRecord(id);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	Class<?> type(String className) {
		try {
			// The game's classes come from the MIDlet's own loader; classes of the same name on
			// the test class path are separate copies with their own statics.
			return midlet.getClass().getClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A static field of one of the game's classes, as the running MIDlet sees it. */
	Object stat(String className, String field) {
		return get(type(className), field);
	}

	void setStat(String className, String field, Object value) {
		set(type(className), field, value);
	}

	/** A new object of one of the game's classes. */
	Object make(String className, Object... args) {
		// The first constructor with the right count wins, so overloads of equal count cannot be
		// told apart.
		for (Constructor<?> c : type(className).getDeclaredConstructors()) {
			if (c.getParameterCount() == args.length) {
				try {
					c.setAccessible(true);
					return c.newInstance(args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no constructor of " + className);
	}

	/** Calls a method of an object, or a static method of a class, by name and argument count. */
	static Object call(Object target, String name, Object... args) {
		for (Class<?> c = classOf(target); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Matches on name and count only, subclass before superclass; primitive arguments
				// go in boxed and invoke unboxes them.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(receiver(target), args);
					} catch (ReflectiveOperationException e) {
						// When the method threw, the cause is the game's own exception, which says
						// more than the reflective wrapper.
						throw new AssertionError(e.getCause() != null ? e.getCause() : e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** A field of an object, or a static field of a class. */
	static Object get(Object target, String name) {
		try {
			return field(target, name).get(receiver(target));
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(receiver(target), value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** The class itself for a static member, or the object's class. */
	private static Class<?> classOf(Object target) {
		return target instanceof Class ? (Class<?>) target : target.getClass();
	}

	/** Null for a static member, or the object. */
	private static Object receiver(Object target) {
		return target instanceof Class ? null : target;
	}

	private static Field field(Object target, String name) {
		// The nearest declaration wins, so a subclass field hides one of the same name further up.
		for (Class<?> c = classOf(target); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	interface Condition {
		boolean holds();
	}

	static void waitUntil(String what, Condition condition) {
		// Each wait gets 15 seconds, polled every 5 ms; the condition is tested before the
		// deadline, so a late success still passes.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(5);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt fails the test instead of being lost.
			throw new AssertionError(e);
		}
	}
}
