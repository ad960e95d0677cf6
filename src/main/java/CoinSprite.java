/*
 * Runs a pickup sprite. spawn picks a frame strip, a hitbox and a looping frame range from the
 * type. update scrolls it left by speed and steps the animation every five ticks. vanish swaps in
 * a three-frame strip; update shows its first two frames and then hides the sprite.
 */
import javax.microedition.lcdui.Image;

public final class CoinSprite extends Sprite {

	public int kind;
	public int ownSpeed;
	public boolean collected;
	public int speed;
	private int bobTimer;

	public CoinSprite() {
		super(1);
	}

	public final void spawn(Image image, int type, int frameMin, int frameMax, int x, int y, int anchor) {

		this.kind = type;
		this.ownSpeed = frameMax - 1;
		this.collected = false;

		setPosition(x, y);

		this.anchor = anchor;

		clearHitboxes();

		switch (type) {
		case 1:
			// setFrames has to come before setFrameRange, because setFrames resets the range to
			// the whole strip.
			setFrames(image, image.getWidth() / 11, image.getHeight());
			addHitbox(0, 0, image.getWidth() / 11, image.getHeight());
			setFrameRange(0, 1);
			frame = 0;
			break;
		case 2:
			setFrames(image, image.getWidth() / 11, image.getHeight());
			addHitbox(0, 0, image.getWidth() / 11, image.getHeight());
			setFrameRange(2, 2);
			frame = 2;
			break;
		default:
			setFrames(image, image.getWidth() / 14, image.getHeight());
			addHitbox(0, 0, image.getWidth() / 14, image.getHeight());
			// Each type from 3 up owns a pair of frames in the 14-frame strip; type 5, for
			// example, loops frames 4 and 5.
			setFrameRange((type - 3) << 1, ((type - 3) << 1) + 1);
			frame = (type - 3) << 1;
			break;
		}

		visible = true;

	}

	public final void vanish(Image image) {

		setPosition(x - 5, y - 5);
		setFrames(image, image.getWidth() / 3, image.getHeight());

		frame = 0;
		anchor = 3;
		collected = true;

	}

	public final void update() {

		if (!visible) {
			return;
		}

		if (collected) {

			if (frame == 0) {
				nextFrame();
			} else {
				visible = false;
			}

		} else {

			// Scrolls left by speed each tick; speed is never set here, so it must be assigned by
			// the owner.
			translate(-speed, 0);

			if (bobTimer % 5 == 0) {
				nextFrame();
				bobTimer = 0;
			}

			bobTimer++;

		}

	}

}
