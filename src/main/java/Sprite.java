/*
 * Base class for the animated sprites. It draws one frame of a horizontal strip, loops frames
 * within a range, moves by position and tests collisions through axis-aligned hitboxes against
 * other sprites or a tile map. Subclasses choose the strip with setFrames, may narrow it with
 * setFrameRange, and rebuild hitboxes with clearHitboxes and addHitbox.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	private int frameAmount;
	private Image frames[];
	private Image sprite;

	public int x;
	public int y;
	public int frame;
	private int frameWidth;
	public int frameHeight;
	public int anchor;

	/**
	 * Each row holds x offset, y offset, width and height relative to x and y; only the first
	 * hitboxCount rows are used.
	 */
	public int hitboxes[][];
	public int hitboxCount;

	public boolean visible;
	private boolean singleImage;

	private int firstFrame;
	private int lastFrame;

	public Sprite(int hitboxAmount) {
		hitboxes = new int[hitboxAmount][4];
		// 20 is Graphics.TOP | Graphics.LEFT.
		anchor = 20;
	}

	public final boolean collidesWith(Sprite sprite) {

		// Returns true at the first overlapping pair, testing every box of this sprite against
		// every box of the other.
		for (int i = 0; i < hitboxCount; i++) {

			int x1 = this.x + hitboxes[i][0];
			int y1 = this.y + hitboxes[i][1];
			int x2 = x1 + hitboxes[i][2];
			int y2 = y1 + hitboxes[i][3];

			for (int j = 0; j < sprite.hitboxCount; j++) {

				if (Sprite.overlaps(x1, y1, x2, y2, sprite.x + sprite.hitboxes[j][0], sprite.y + sprite.hitboxes[j][1],
						sprite.x + sprite.hitboxes[j][0] + sprite.hitboxes[j][2],
						sprite.y + sprite.hitboxes[j][1] + sprite.hitboxes[j][3])) {
					return true;
				}

			}

		}

		return false;

	}

	public final boolean collidesWithMap(TileMap tileMap) {

		for (int i = 0; i < hitboxCount; i++) {

			int x1 = this.x + hitboxes[i][0];
			int y1 = this.y + hitboxes[i][1];
			int x2 = x1 + hitboxes[i][2];
			int y2 = y1 + hitboxes[i][3];

			int y = tileMap.originY;

			for (int row = 0; row < tileMap.rows; row++) {

				int x = tileMap.originX;

				for (int tile = 0; tile < tileMap.cols; tile++) {

					// Tile value 0 is empty. Value v tests the box in cells[v - 1], offset from
					// the tile corner at originX + col * tileW, originY + row * tileH.
					if (tileMap.getTile(tile, row) > 0) {

						int index = tileMap.getTile(tile, row) - 1;

						if (Sprite.overlaps(x1, y1, x2, y2, x + tileMap.cells[index][0],
								y + tileMap.cells[index][1],
								x + tileMap.cells[index][0] + tileMap.cells[index][2],
								y + tileMap.cells[index][1] + tileMap.cells[index][3])) {
							return true;
						}

					}

					x += tileMap.tileW;
				}

				y += tileMap.tileH;
			}

		}

		return false;

	}

	private static boolean overlaps(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		// The comparisons are strict, so boxes that only share an edge do not collide: a box
		// ending at x 10 and one starting at x 10 give 10 < 10, which is false.
		return (x3 < x2 && y3 < y2 && x4 > x1 && y4 > y1);
	}

	public final void clearHitboxes() {
		hitboxCount = 0;
	}

	public final void addHitbox(int x, int y, int width, int height) {
		// Adding more boxes than the constructor allowed throws, so a reused sprite must call
		// clearHitboxes first.
		hitboxes[this.hitboxCount][0] = x;
		hitboxes[this.hitboxCount][1] = y;
		hitboxes[this.hitboxCount][2] = width;
		hitboxes[this.hitboxCount++][3] = height;
	}

	public final void setFrames(Image sprite, int frameWidth, int frameHeight) {

		// The frame width must split the image into whole frames. setFrames resets the range to
		// the whole strip but leaves frame as it was.
		if (sprite.getWidth() % frameWidth != 0) {
			throw new IllegalArgumentException();
		}

		singleImage = false;

		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.sprite = sprite;

		this.firstFrame = 0;
		this.lastFrame = (sprite.getWidth() / frameWidth) - 1;
	}

	public final void nextFrame() {

		frame++;

		if (frame > lastFrame) {
			frame = firstFrame;
		}

	}

	public final void setFrameSize(int width, int height) {
		frameWidth = width;
		frameHeight = height;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void translate(int x, int y) {
		this.x += x;
		this.y += y;
	}

	public void paint(Graphics g) {

		if (!visible) {
			return;
		}

		if (singleImage) {
			g.drawImage(frames[frame], x, y, anchor);
		} else {
			Sprite.drawClipped(g, sprite, frame * frameWidth, 0, frameWidth, frameHeight, x, y);
		}

	}

	// draws the region (sX, sY, w, h) of img at (x, y), restricted to the current clip
	public static void drawClipped(Graphics g, Image img, int sX, int sY, int w, int h, int x, int y) {

		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();

		if (!(clipX < x + w && clipY < y + h && clipX + clipWidth > x && clipY + clipHeight > y)) {
			return;
		}

		int left, top, right, bottom;

		// left and top become the clip origin, while right and bottom are the width and height
		// passed to setClip. A 20-wide frame at x -5 under a clip starting at 0 gives left 0 and
		// right 15.
		if (x < clipX) {
			left = clipX;
			if (x + w > clipX + clipWidth) {
				right = clipWidth;
			} else {
				right = (x + w) - clipX;
			}
		} else {
			left = x;
			if (x + w > clipX + clipWidth) {
				right = (clipX + clipWidth) - x;
			} else {
				right = w;
			}
		}

		if (y < clipY) {
			top = clipY;
			if (y + h > clipY + clipHeight) {
				bottom = clipHeight;
			} else {
				bottom = (y + h) - clipY;
			}
		} else {
			top = y;
			if (y + h > clipY + clipHeight) {
				bottom = (clipY + clipHeight) - y;
			} else {
				bottom = h;
			}
		}

		g.setClip(left, top, right, bottom);
		// The whole strip is drawn shifted by sX and sY so the chosen frame lands at x, y, and the
		// saved clip is then restored.
		g.drawImage(img, x - sX, y - sY, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);

	}

	public final void setFrameRange(int frameMin, int frameMax) {

		this.firstFrame = frameMin;
		this.lastFrame = frameMax;

		this.frame = this.firstFrame;
	}
}
