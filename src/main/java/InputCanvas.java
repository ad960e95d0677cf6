/*
 * Turns key events into bits: codes -1 to -7 set bits 1 to 7, digits 0 to 9 set bits 8 to 17, star
 * sets 18, pound 19 and -8 bit 20. Presses accumulate in pressedMask and releases in releasedMask.
 * Each poll returns the pressed bits and only then clears released ones, so a tap between polls is
 * still seen once. The static tests read those bits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class InputCanvas extends Canvas {
	private int pressedMask;
	private int releasedMask;
	private int idleFrames;

	public abstract void paint(Graphics g);

	public final void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Each press also clears its release bit, so a key released and pressed again before a poll
	 * stays held.
	 */
	public void keyPressed(int code) {
		switch (code) {
		case KEY_STAR:
			this.pressedMask |= 0x40000;
			this.releasedMask &= ~0x40000;
			return;
		case KEY_POUND:
			this.pressedMask |= 0x80000;
			this.releasedMask &= ~0x80000;
			return;
		case KEY_NUM0:
		case KEY_NUM1:
		case KEY_NUM2:
		case KEY_NUM3:
		case KEY_NUM4:
		case KEY_NUM5:
		case KEY_NUM6:
		case KEY_NUM7:
		case KEY_NUM8:
		case KEY_NUM9:
			// digit keys occupy bits 8 to 17
			code -= 47;
			// KEY_NUM0 is 48, so it becomes 1 and 128 << 1 sets bit 8.
			this.pressedMask |= 128 << code;
			this.releasedMask &= ~(128 << code);
			return;
		case -7:
		case -6:
		case -5:
		case -4:
		case -3:
		case -2:
		case -1:
			int bit = -code;
			this.pressedMask |= 1 << bit;
			this.releasedMask &= ~(1 << bit);
			return;
		case -8:
			this.pressedMask |= 0x100000;
			this.releasedMask &= ~0x100000;
			return;
		}
	}

	public void keyReleased(int code) {
		switch (code) {
		case KEY_STAR:
			this.releasedMask |= 0x40000;
			return;
		case KEY_POUND:
			this.releasedMask |= 0x80000;
			return;
		case KEY_NUM0:
		case KEY_NUM1:
		case KEY_NUM2:
		case KEY_NUM3:
		case KEY_NUM4:
		case KEY_NUM5:
		case KEY_NUM6:
		case KEY_NUM7:
		case KEY_NUM8:
		case KEY_NUM9:
			code -= 47;
			this.releasedMask |= 128 << code;
			return;
		case -7:
		case -6:
		case -5:
		case -4:
		case -3:
		case -2:
		case -1:
			this.releasedMask |= 1 << -code;
			return;
		case -8:
			this.releasedMask |= 0x100000;
			return;
		}
	}

	public final int pollPressed() {
		int keys = takePressed();
		// After any reported key, idleFrames restarts at 0, and the next three polls return 0
		// while still consuming input; the fourth can report again.
		if (this.idleFrames == 3) {
			if (keys != 0) {
				this.idleFrames = 0;
			}
		} else {
			this.idleFrames++;
			keys = 0;
		}
		return keys;
	}

	/**
	 * Reports at once and restarts the wait.
	 */
	public final int pollPressedNow() {
		this.idleFrames = 0;
		return takePressed();
	}

	public static boolean isSelectKey(int k) {
		// Each test accepts a digit bit or a code bit, e.g. right is digit 6 or code -4.
		if ((k & 0x2000) == 0 && (k & 32) == 0) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isLeftKey(int k) {
		if ((k & 0x1000) == 0 && (k & 8) == 0) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isRightKey(int k) {
		if ((k & 0x4000) == 0 && (k & 16) == 0) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isUpKey(int k) {
		if ((k & 0x400) == 0 && (k & 2) == 0) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isDownKey(int k) {
		if ((k & 0x10000) == 0 && (k & 4) == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Soft keys are codes -6 and -7; takePressed clears them on each poll, so holding one reports
	 * it once.
	 */
	public static boolean isSoftKeyLeft(int k) {
		if ((k & 0x40) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isSoftKeyRight(int k) {
		if ((k & 0x80) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private int takePressed() {
		int keys = this.pressedMask;
		this.pressedMask &= ~this.releasedMask;
		this.releasedMask = 0;
		this.pressedMask &= ~0x40;
		this.pressedMask &= ~0x80;
		return keys;
	}

	public final void resetKeys() {
		this.idleFrames = 0;
		this.pressedMask = 0;
		this.releasedMask = 0;
	}
}
