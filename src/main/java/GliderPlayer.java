/*
 * Player glider: lives, score, a per-mode shot capacity, tilt-driven vertical motion and timed
 * status effects. update advances one frame, and paint draws from the same phase, hit, falling and
 * timer fields. setModeAndSprites must run before paint, which indexes sprites and shotSheet.
 * Shots form a queue that addShot fills and that peekShot and popShot drain from the front.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GliderPlayer extends Sprite {
	private Image[] sprites;

	private Image shotSheet;

	private int maxShots;

	/**
	 * Shot types, front at index 0; reset and popShot fill empty slots with 10.
	 */
	private int[] shots = new int[5];
	public int mode;
	public int lives;
	public int score;

	private int phase;

	public int speed;
	public int airFrames;
	/**
	 * Must be negative for startJump. When a jump ends it is set to 30, so the next jump needs 31
	 * glide updates (30 down to -1).
	 */
	public int fallTimer;
	/**
	 * Vertical step added each frame: holding jump moves it toward -3 and releasing moves it
	 * toward 4; while hurt this inverts, so holding moves it toward 3 and releasing toward -4.
	 */
	public int tilt;
	private boolean jumpHeld;
	private int blinkTimer;
	public boolean hit;
	public boolean landed;
	private int frameTick;

	private int gunOffset;
	private int shotSpacing;
	/**
	 * Slot i holds y + shotSpacing from i updates earlier, so drawn shots trail the glider.
	 */
	private int[] shotY = new int[5];
	private int shotCount;
	private boolean flashOn;
	private int flashFrame;

	private int flashTimer;

	public boolean falling;
	private int deadTimer;
	private int[][] aimOffsets = new int[1][2];

	public boolean hurt;
	private int hurtTimer;

	public boolean boosted;
	private int boostTimer;
	public boolean shielded;
	private int shieldTimer;
	public boolean stunned;
	private int stunTimer;
	public boolean flickering;
	private int flickerTimer;

	public final int spawnX = Layout.unit * 3;

	public final int spawnY = Layout.rowSpacing + Layout.unit * 5;

	public GliderPlayer() {
		super(3);
	}

	private void setStandHitbox() {
		clearHitboxes();
		addHitbox(5, 6, 14, 6);
	}

	private void setDuckHitbox() {
		clearHitboxes();
		addHitbox(0, 6, 23, 12);
	}

	public final void addLife() {
		if (this.lives < 5) {
			this.lives++;
		}
	}

	public final void startHurt() {
		this.hurt = true;
		this.hurtTimer = 0;
	}

	private void resetShotPositions() {
		// Every listed mode gives the same values, and mode 0 or any other value keeps the old
		// ones. The loop collapses the trail to the current height.
		switch (this.mode) {
		case 1:
		case 2:
			this.gunOffset = -3;
			this.shotSpacing = 15;
			break;
		case 3:
		case 4:
		case 5:
			this.gunOffset = -3;
			this.shotSpacing = 15;
			break;
		case 6:
		case 7:
			this.gunOffset = -3;
			this.shotSpacing = 15;
			break;
		}
		for (int i = 0; i < this.shotY.length; i++) {
			this.shotY[i] = this.y + this.shotSpacing;
		}
	}

	private void shiftShotPositions() {
		this.shotY[4] = this.shotY[3];
		this.shotY[3] = this.shotY[2];
		this.shotY[2] = this.shotY[1];
		this.shotY[1] = this.shotY[0];
		this.shotY[0] = this.y + this.shotSpacing;
	}

	public final void setModeAndSprites(int mode, Image[] sprites) {
		this.mode = mode;
		// Capacity is 0, 1, 2 or 3 for modes 0, 1-2, 3-5 and 6-7; any other mode keeps the old
		// value. sprites needs at least nine entries.
		switch (mode) {
		case 0:
			this.maxShots = 0;
			break;
		case 1:
		case 2:
			this.maxShots = 1;
			break;
		case 3:
		case 4:
		case 5:
			this.maxShots = 2;
			break;
		case 6:
		case 7:
			this.maxShots = 3;
			break;
		}
		this.sprites = sprites;
		this.shotSheet = sprites[8];
	}

	public final void addShot(int shotType) {
		// Shots beyond maxShots are dropped. Each accepted shot restarts the 15-update flash,
		// using frame 0 for types below 9 and frame 1 otherwise.
		if (this.shotCount < this.maxShots) {
			this.shots[this.shotCount] = shotType;
			this.shotCount++;
			if (shotType < 9) {
				this.flashFrame = 0;
			} else {
				this.flashFrame = 1;
			}
			this.flashTimer = 0;
			this.flashOn = true;
		}
	}

	public final void startFalling() {
		this.falling = true;
		this.deadTimer = 0;
		setStandHitbox();
	}

	/**
	 * maxShots is left alone, so capacity still comes from the last setModeAndSprites call.
	 */
	public final void reset(int mode) {
		this.mode = mode;
		this.lives = 3;
		this.score = 0;
		setFrameSize(21, 16);
		this.shotCount = 0;
		resetAll();
		for (int i = 0; i < this.shots.length; i++) {
			this.shots[i] = 10;
		}
		if (mode == 0) {
			this.aimOffsets[0][0] = -1;
			this.aimOffsets[0][1] = 11;
		} else {
			this.aimOffsets[0][0] = 1;
			this.aimOffsets[0][1] = 12;
		}
	}

	/**
	 * Respawns while keeping lives and score. resetShotPositions follows setPosition so the trail
	 * starts at the spawn height.
	 */
	public final void resetAll() {
		clearFlags();
		setDuckHitbox();
		this.speed = 3;
		this.phase = 0;
		this.tilt = 0;
		this.fallTimer = 0;
		this.airFrames = 0;
		this.blinkTimer = 0;
		this.frameTick = 0;
		this.visible = true;
		setPosition(this.spawnX, this.spawnY);
		startFlicker();
		resetShotPositions();
	}

	public final void clearFlags() {
		this.jumpHeld = false;
		this.hit = false;
		this.landed = false;
		this.flashOn = false;
		clearStatusFlags();
	}

	private void clearStatusFlags() {
		this.shielded = false;
		this.falling = false;
		this.hurt = false;
		this.boosted = false;
		this.stunned = false;
		this.flickering = false;
		this.visible = true;
	}

	public final void setJumpHeld() {
		this.jumpHeld = true;
	}

	public final void releaseJumpHeld() {
		this.jumpHeld = false;
	}

	public final void resetJump() {
		this.phase = 0;
		this.speed = 3;
	}

	public final void startShield() {
		this.shielded = true;
		this.shieldTimer = 0;
	}

	public final void startStun() {
		this.stunned = true;
		this.stunTimer = 0;
	}

	public final void startFlicker() {
		this.flickering = true;
		this.flickerTimer = 0;
	}

	public final boolean isBusy() {
		if (!this.shielded && !this.hurt && !this.falling && !this.boosted && !this.stunned && !this.flickering) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Once lives reaches 0, update takes the sinking branch instead of normal movement.
	 */
	public final void loseLife() {
		this.hit = true;
		this.blinkTimer = 0;
		resetJump();
		this.lives--;
		if (SaveData.isVibrationEnabled()) {
			PocketGlider.vibrate();
		}
	}

	public final void startJump() {
		// Jumps only from glide, after the fallTimer cool-down, with no hit blink or shield
		// running, outside mode 0 and with lives left.
		if (this.phase != 2 && this.fallTimer < 0 && !this.hit && this.mode != 0 && !this.shielded && this.lives > 0) {
			this.phase = 2;
			this.airFrames = 0;
			this.speed = 6;
		}
	}

	public final void startBoost() {
		this.boosted = true;
		this.boostTimer = 0;
	}

	public final void update() {
		if (this.lives > 0) {
			switch (this.phase) {
			case 0:
				if (this.hurt) {
					if (this.jumpHeld) {
						if (this.tilt < 3) {
							this.tilt++;
						}
					} else if (this.tilt > -4) {
						this.tilt--;
					}
				} else if (this.jumpHeld) {
					if (this.tilt > -3) {
						this.tilt--;
					}
				} else if (this.tilt < 4) {
					this.tilt++;
				}
				// Gliding drifts left one pixel per update back to spawnX; jumping moves right one
				// pixel.
				if (this.x > this.spawnX) {
					translate(-1, this.tilt);
				} else {
					translate(0, this.tilt);
				}
				this.fallTimer--;
				break;
			case 2:
				translate(1, this.tilt);
				// airFrames counts from 0 to 30 and the next update ends the jump, so a jump lasts
				// 32 updates with tilt frozen.
				if (this.airFrames > 30) {
					resetJump();
					this.fallTimer = 30;
				} else {
					this.airFrames++;
				}
				break;
			}
			if (this.y < Layout.rowSpacing) {
				setPosition(this.x, Layout.rowSpacing);
			} else if (this.y + this.frameHeight > Layout.footerY) {
				setPosition(this.x, Layout.footerY - this.frameHeight);
			}
		} else {
			// out of lives: sink to the floor
			clearStatusFlags();
			// Flags are cleared on every update here, so a status started while out of lives drops
			// on the next one.
			translate(0, 2);
			if (this.y + this.frameHeight > Layout.footerY) {
				setPosition(this.x, Layout.footerY - this.frameHeight);
				this.landed = true;
			}
		}
		shiftShotPositions();
		if (this.flashOn) {
			this.flashTimer++;
			if (this.flashTimer >= 15) {
				this.flashOn = false;
			}
		}
		if (this.hit) {
			this.blinkTimer++;
			if (this.blinkTimer >= 20) {
				this.hit = false;
			}
		}
		if (this.hurt) {
			this.hurtTimer++;
			if (this.hurtTimer >= 100) {
				this.hurt = false;
			}
		}
		// Only the first active status in this chain ticks each update (shield, falling, boost,
		// stun, flicker); later ones keep their flag and wait. Shield, falling and boost last 100
		// updates, stun 10.
		if (this.shielded) {
			this.shieldTimer++;
			if (this.shieldTimer >= 100) {
				this.shielded = false;
			}
		} else if (this.falling) {
			this.deadTimer++;
			if (this.deadTimer >= 100) {
				this.falling = false;
				setDuckHitbox();
			}
		} else if (this.boosted) {
			this.boostTimer++;
			if (this.boostTimer >= 100) {
				this.boosted = false;
			}
		} else if (this.stunned) {
			this.stunTimer++;
			if (this.stunTimer >= 10) {
				this.stunned = false;
			}
		} else if (this.flickering) {
			// Visibility toggles at flickerTimer 0, 3, ..., 39, fourteen times, and is then forced
			// on at 42.
			if (this.flickerTimer % 3 == 0) {
				this.visible = !this.visible;
			}
			this.flickerTimer++;
			if (this.flickerTimer >= 42) {
				this.flickering = false;
				this.visible = true;
			}
		}
		this.frameTick++;
	}

	public final void paint(Graphics g) {
		if (this.visible) {
			if (!this.falling) {
				// sprites[1] is a three-frame strip: frame 0 normally, frame 1 while jump is held,
				// and frames 0 and 2 alternating by blinkTimer parity during a hit.
				switch (this.phase) {
				case 0:
					if (this.hit) {
						if (this.blinkTimer % 2 == 0) {
							Sprite.drawClipped(g, this.sprites[1], 0, 0, this.sprites[1].getWidth() / 3, this.sprites[1].getHeight(),
									this.x - 4, this.y + 8);
						} else {
							Sprite.drawClipped(g, this.sprites[1], this.sprites[1].getWidth() / 3 << 1, 0,
									this.sprites[1].getWidth() / 3, this.sprites[1].getHeight(), this.x - 4, this.y + 8);
						}
					} else if (this.jumpHeld) {
						Sprite.drawClipped(g, this.sprites[1], this.sprites[1].getWidth() / 3, 0, this.sprites[1].getWidth() / 3,
								this.sprites[1].getHeight(), this.x - 4, this.y + 8);
					} else {
						Sprite.drawClipped(g, this.sprites[1], 0, 0, this.sprites[1].getWidth() / 3, this.sprites[1].getHeight(),
								this.x - 4, this.y + 8);
					}
					break;
				case 2:
					Sprite.drawClipped(g, this.sprites[1], 0, 0, this.sprites[1].getWidth() / 3, this.sprites[1].getHeight(), this.x - 4,
							this.y + 8);
					// Anchor 6 is VCENTER | LEFT; sprites[4] cycles three frames with frameTick.
					g.drawImage(this.sprites[3], this.x + 14, this.y + 11, 6);
					int frame = this.frameTick % 3;
					Sprite.drawClipped(g, this.sprites[4], this.sprites[4].getWidth() / 3 * frame, 0, this.sprites[4].getWidth() / 3,
							this.sprites[4].getHeight(), this.x - 30, this.y - 7);
					break;
				}
				int gunX = this.x + this.gunOffset;
				// shotSheet has 11 cells, one per shot type, drawn right to left from x +
				// gunOffset. Example: a 110-wide sheet gives 10-pixel cells, so slot 0 spans
				// gunX-10 to gunX and slot 1 the ten pixels left of that.
				for (int i = 0; i < this.maxShots; i++) {
					Sprite.drawClipped(g, this.shotSheet,
							this.shotSheet.getWidth() / 11 * this.shots[i], 0, this.shotSheet.getWidth() / 11,
							this.shotSheet.getHeight(), gunX - this.shotSheet.getWidth() / 11,
							this.shotY[i] - (this.shotSheet.getHeight() >> 1));
					gunX -= this.shotSheet.getWidth() / 11;
				}
				if (this.lives < 2) {
					int frame = this.frameTick % 3;
					Sprite.drawClipped(g, this.sprites[2], this.sprites[2].getWidth() / 3 * frame, 0, this.sprites[2].getWidth() / 3,
							this.sprites[2].getHeight(), this.x - this.sprites[2].getWidth() / 3 - 4,
							this.y + 11 - this.sprites[2].getHeight());
				}
				if (this.shielded) {
					int frame = this.frameTick % 4;
					Sprite.drawClipped(g, this.sprites[7], (this.sprites[7].getWidth() >> 2) * frame, 0,
							this.sprites[7].getWidth() >> 2, this.sprites[7].getHeight(), this.x - 3, this.y - 1);
				}
			} else if (!this.hit || this.blinkTimer % 2 == 0) {
				// While falling, only the right half of sprites[5] is drawn, and it is skipped on
				// odd blink ticks during a hit.
				Sprite.drawClipped(g, this.sprites[5], this.sprites[5].getWidth() >> 1, 0, this.sprites[5].getWidth() >> 1,
						this.sprites[5].getHeight(), this.x + this.aimOffsets[0][0], this.y + this.aimOffsets[0][1]);
			}
			int bodyFrame = this.frameTick % 2;
			Sprite.drawClipped(g, this.sprites[0], (this.sprites[0].getWidth() >> 1) * bodyFrame, 0, this.sprites[0].getWidth() >> 1,
					this.sprites[0].getHeight(), this.x, this.y);
			// Flash overlay from addShot, with the half chosen by flashFrame.
			if (this.flashOn) {
				Sprite.drawClipped(g, this.sprites[6], (this.sprites[6].getWidth() >> 1) * this.flashFrame, 0,
						this.sprites[6].getWidth() >> 1, this.sprites[6].getHeight(), this.x + 3, this.y - this.sprites[6].getHeight());
			}
		}
	}

	public final int peekShot() {
		return this.shots[0];
	}

	/**
	 * Removes the front shot; the rest slide forward and shotCount drops by one.
	 */
	public final void popShot() {
		this.shots[0] = this.shots[1];
		this.shots[1] = this.shots[2];
		this.shots[2] = this.shots[3];
		this.shots[3] = this.shots[4];
		this.shots[4] = 10;
		this.shotCount--;
	}
}
