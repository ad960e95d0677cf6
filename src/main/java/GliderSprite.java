/*
 * Moves an obstacle glider leftward. setup sets the frame strip, hitbox and starting vertical
 * speed from the glider type and mode. update applies a per-mode vertical pattern, moves by speed
 * and velocityY, and steps the frame every five ticks. crash swaps in a three-frame strip that
 * plays once before the sprite hides.
 */
import javax.microedition.lcdui.Image;

public final class GliderSprite extends Sprite {

	public int mode;
	public int speed;
	public int ownSpeed;

	public int step;
	private int frameTimer;
	private int velocityY;
	private int direction;
	private boolean crashing;

	public GliderSprite() {
		super(1);
	}

	/**
	 * frameCount only feeds ownSpeed; the actual frame count comes from the strip width chosen
	 * by the glider type below.
	 */
	public final void setup(Image img, int glider, int mode, int frameCount, int x, int y, int anchor) {

		this.mode = mode;
		this.ownSpeed = frameCount - 1;
		this.step = 0;
		this.velocityY = 0;
		this.crashing = false;

		setPosition(x, y);

		this.anchor = anchor;

		clearHitboxes();

		// these types use a two-frame strip
		switch (glider) {
		case 11:
		case 12:
		case 13:
		case 21:
		case 22:
		case 23:
		case 24:
		case 32:
		case 41:
		case 42:
		case 43:
		case 44:
		case 51:
		case 52:
		case 53:
			// Halving the width gives two frames for nextFrame to alternate; other types get one
			// full-width frame.
			setFrames(img, img.getWidth() >> 1, img.getHeight());
			addHitbox(0, 0, img.getWidth() >> 1, img.getHeight());
			break;
		default:
			setFrames(img, img.getWidth(), img.getHeight());
			addHitbox(0, 0, img.getWidth(), img.getHeight());
			break;
		}

		frame = 0;
		visible = true;

		switch (mode) {
		case 0:
		case 1:
		case 5:
			velocityY = 0;
			break;
		case 2:
			velocityY = -5;
			direction = 1;
			break;
		case 3:
			velocityY = -4;
			break;
		case 4:
			velocityY = 4;
			break;
		case 6:
			velocityY = -3;
			break;
		case 7:
			velocityY = 3;
			break;
		}

	}

	public final void crash(Image img) {

		setPosition(x - 5, y - 5);
		setFrames(img, img.getWidth() / 3, img.getHeight());

		anchor = 3;
		crashing = true;
		frame = 0;

	}

	public final void update() {

		if (!visible) {
			return;
		}

		if (crashing) {

			if (frame < 2) {
				nextFrame();
			} else {
				visible = false;
			}

		} else {
			switch (this.mode) {
			case 1:
				// Once left of centerX, mode 1 gains 1 of downward speed per tick up to half of
				// speed, so speed 6 caps velocityY at 3; mode 5 mirrors this upward.
				if (x < Layout.centerX && velocityY < speed >> 1) {
					velocityY++;
				}
				break;
			case 5:
				if (x < Layout.centerX && velocityY > -(speed >> 1)) {
					velocityY--;
				}
				break;
			case 2:
				// Starting from -5 with direction 1, velocityY rises for ten ticks to 5, then
				// falls for ten ticks back to -5, so the path waves.
				velocityY += direction;
				if (step > 8) {
					direction = -direction;
					step = 0;
				} else {
					step++;
				}
				break;
			case 6:
				// After the first tick, direction is 1 only on every fifth tick, so the climb from
				// -3 bends into a descent; mode 7 mirrors this from 3.
				velocityY += direction;
				if (step > 3) {
					direction = 1;
					step = 0;
				} else {
					direction = 0;
					step++;
				}
				break;
			case 7:
				velocityY += direction;
				if (step > 3) {
					direction = -1;
					step = 0;
				} else {
					direction = 0;
					step++;
				}
				break;
			}

			// Moves left by speed and down by velocityY each tick.
			translate(-speed, velocityY);

			if (frameTimer % 5 == 0) {
				nextFrame();
				frameTimer = 0;
			}

			frameTimer++;

		}

	}

}
