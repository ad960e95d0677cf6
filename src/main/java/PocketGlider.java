import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PocketGlider extends MIDlet {
	
	public static PocketGlider instance;
	public static GameCanvas canvas;

	/**
	 * Sets the static instance before anything else so that vibrate can look up the Display from
	 * any class.
	 */
	public PocketGlider() {
		instance = this;
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	public final void startApp() {
	}

	public final void pauseApp() {
	}
	
	/**
	 * Only an unconditional destroy ends the MIDlet; a conditional request is ignored and the app
	 * keeps running.
	 */
	public final void destroyApp(boolean unconditional) {
		if (unconditional) {
			System.gc();
			notifyDestroyed();
		}
	}
	
	public static void vibrate() {
		Display.getDisplay(instance).vibrate(1000);
	}
	
}
