/**
 * Runs one rocket enemy as a state machine keyed on moveType, advanced by one onEncounter call at
 * a time with the player's Tank. Each call first counts down priority, cooldown, steerTicks and
 * ticks. The current state then decides whether the rocket follows waypoints (advance, pursue,
 * setTarget), fires through tryFire, homes on the player through steerToward, or flies off to the
 * left. tickTimer applies damage and, on the killing hit, moves the rocket into dying state 99 or
 * 100, whose priority countdown later hides or resets it and reports its slot to Level. saveState
 * records the starting state as variant, which the other methods read, and paint draws a health
 * bar from timer and duration.
 */
public final class Rocket
		extends MovingEntity {
	/**
	 * Counts down by one on every onEncounter call; tryFire reloads it after each shot.
	 */
	public int cooldown;
	/**
	 * Index passed to Level.markDone; in state 100, slot + 1 is treated as a linked rocket in
	 * Level.rockets.
	 */
	public int slot;
	/**
	 * Shots left in state 12; when none remain the rocket drops back to state 11.
	 */
	private int ammo;

	private static void steerToward(final MovingEntity rocket, final MovingEntity target, final int turnStep, final int speed) {
		// The aim point is the target's x in pixels plus 20/19 of its sprite width, shifted back
		// into 16.16 fixed point to match posX.
		long dx = ((target.posX >> 16) + (20 * (target.sprite.getWidth()) / 19) << 16) - rocket.posX;
		final long dy = target.posY - rocket.posY;
		// A zero dx would divide by zero in the slope below; 1 keeps the sign tests working.
		if (dx == 0L) {
			dx = 1L;
		}
		// The integer slope dy/dx (truncated) is projected onto the current x velocity and
		// compared with the current y velocity to choose a 5-degree turn one way or the other.
		final long projected = (dy / dx) * rocket.targetDx;
		final long currentDy = rocket.targetDy;
		if (dx > 0L) {
			if (projected > currentDy) {
				rocket.heading += 5;
			} else {
				rocket.heading -= 5;
			}
		} else if (projected < currentDy) {
			rocket.heading += 5;
		} else {
			rocket.heading -= 5;
		}
		// Wraps by one turn only; 360 itself is kept.
		rocket.heading = rocket.heading > 360 ? rocket.heading - 360 : rocket.heading < 0 ? rocket.heading + 360 : rocket.heading;
		// Velocity is recomputed only for headings from 180 to 360; smaller headings keep the
		// previous velocity.
		if (rocket.heading >= 180) {
			// Speed is 9 pixels per tick (25 * 36 / 100). At heading 270, sineTable[27] is -10000,
			// giving -900, and (-900 << 16) / 100 = -589824, which is 9 pixels to the left.
			final int vx = ((sineTable[rocket.heading / 10] * 25 * 36 / 10000) << 16) / 100;
			// sin(450 - h) equals cos(h), so the table serves as cosine here; at heading 270 the
			// scaled value truncates to 0 and the rocket flies straight left.
			final int mirrored = 450 - rocket.heading;
			rocket.setVelocity(vx, ((-1 * sineTable[mirrored / 10] * 25 * 36 / 10000) << 16) / 100);
		}
	}

	// Sine values scaled by 10000, in 10-degree steps.
	private static final int[] sineTable = {0, 1736, 3420, 5000, 6428, 7660, 8660, 9397, 9848, 10000, 9848, 9397, 8660,
			7660, 6428, 5000, 3420, 1736, 1, -1736, -3420, -5000, -6428, -7660, -8660, -9397, -9848, -10000, -9848,
			-9397, -8660, -7660, -6428, -5000, -3420, -1736, 0, 1736, 3420, 5000, 6428, 7660, 8660, 9397, 9848, 10000};

	/**
	 * Ignored for dead rockets or tile indices outside the waypoint table. 2359296 is 36 pixels
	 * per tick in 16.16 fixed point, scaled by speed as a percentage; a negative speed means full
	 * speed, and speed 50 gives 18 pixels. Variants 9 and 98 move only vertically, while the
	 * others also drift right by 124903 (about 1.9 pixels).
	 */
	private void setTarget(final short tile, final short speed) {
		if (super.alive && tile >= 0 && tile < World.tileMap.waypointX.length) {
			final int targetY = World.getWaypointY(tile);
			super.speedPercent = speed;
			super.waypoint = tile;
			super.moveType = (byte) (((super.variant != 9 && super.variant != 98) ? 6 : 10));
			final int speedY = (speed < 0) ? 2359296 : (2359296 * speed / 100);
			final int speedX = (super.variant == 9 || super.variant == 98) ? 0 : 124903;
			// Within 3 pixels of the waypoint's y the rocket counts as arrived: it stops, and
			// moveState 2 lets pursue step to the next waypoint.
			if (targetY >= (super.posY >> 16) - 3 && targetY <= (super.posY >> 16) + 3) {
				super.setVelocity(0, 0);
				super.moveState = 2;
			} else {
				if (targetY > super.posY >> 16) {
					super.setVelocity(speedX, speedY);
				} else {
					super.setVelocity(speedX, -speedY);
				}
				super.moveState = 0;
			}
		}
	}

	/**
	 * Relies on the superclass movement: while snapToWaypoint(false) returns false it keeps
	 * heading for the current waypoint. In moveState 2 it moves on to World.nextWaypoint, and -1
	 * ends the route through abortTarget.
	 */
	private void advance(final int action) {
		if (super.waypoint >= 0) {
			if (!super.snapToWaypoint(false)) {
				super.moveToWaypoint(super.waypoint, super.speedPercent);
				super.setAction(0);
			} else if (super.moveState == 2) {
				final short nextWaypoint = World.nextWaypoint(super.waypoint);
				if (nextWaypoint != -1) {
					super.moveToWaypoint(nextWaypoint, super.speedPercent);
					super.setAction(0);
				} else {
					this.abortTarget();
					super.waypoint = -1;
					super.moveState = 0;
				}
			}
		}
	}

	private void tryFire() {
		// Fires only once the rocket's right edge is past the scroll position and trySpawn
		// accepts it.
		if (super.getRight() > World.scrollX && EntityManager.trySpawn(this)) {
			super.priority = 3;
			super.setAction(1);
			// Counts how far the screen width lies below 600.
			int count = 0;
			// The loop yields 600 - screenWidth + 1 for widths up to 600 and 0 above that; a width
			// of 240 gives 361, a delay of 25 and a cooldown of 50.
			for (int i = 600; i >= GameCanvas.screenWidth; --i) {
				++count;
			}
			final int delay = count / 14;
			// State 12 reloads from the value given to launch and spends one ammo; other states
			// use the width-based cooldown.
			if (super.moveType == 12) {
				this.cooldown = this.resetCooldown;
				--this.ammo;
			} else {
				this.cooldown = 25 + delay;
			}
		}
	}

	/**
	 * Leaves waypoint following: states 4 and above fall back to 4, lower ones to 0.
	 */
	private void abortTarget() {
		if (super.moveType >= 4) {
			super.moveType = 4;
		} else {
			super.moveType = 0;
		}
		super.setAction(0);
	}

	/**
	 * Works like advance but steers itself with setTarget and passes action to setAction on each
	 * new leg. At the end of the route, variants 9 and 98 destroy themselves with a 999 hit
	 * through tickTimer; the others call abortTarget.
	 */
	private void pursue(final int action) {
		if (super.waypoint >= 0) {
			if (super.moveState != 2) {
				this.setTarget(super.waypoint, super.speedPercent);
				super.setAction(action);
			} else if (super.moveState == 2) {
				final short nextWaypoint = World.nextWaypoint(super.waypoint);
				if (nextWaypoint != -1) {
					this.setTarget(nextWaypoint, super.speedPercent);
					super.setAction(action);
				} else if (super.variant == 9 || super.variant == 98) {
					this.tickTimer(999);
					super.waypoint = -1;
					super.moveState = 0;
				} else {
					this.abortTarget();
					super.waypoint = -1;
					super.moveState = 0;
				}
			}
		}
	}

	private int steerTicks;
	private int resetCooldown;
	private int ticks;

	/**
	 * ticks is stored one higher because onEncounter decrements it before states 11, 13 and 98
	 * test for 1. With launch(3, ...), ticks goes 4, 3, 2, 1, so the test passes on the third
	 * call.
	 */
	public final void launch(final int ticks, final int resetCooldown, final int ammo) {
		this.ticks = ticks + 1;
		this.resetCooldown = resetCooldown;
		this.ammo = ammo;
	}

	@Override
	public final void onEncounter(final MovingEntity other) {
		// Throws ClassCastException unless the argument is a Tank.
		final MovingEntity player = (Tank) other;
		// These counters fall on every call whatever the state; priority also serves as the death
		// delay read by states 99 and 100.
		--super.priority;
		--this.cooldown;
		--this.steerTicks;
		--this.ticks;
		switch (super.moveType) {
			case 0:
				// Once the right edge is in the left half of the screen and the rocket's left edge
				// is short of the player's right edge, it gives up and leaves in state 2.
				if ((super.getRight() - World.scrollX < GameCanvas.screenWidth >> 1)
						&& super.getLeft() < player.getRight()) {
					super.moveType = 2;
				} else {
					// It moves along its route only while within screen width plus 36 pixels of
					// the scroll position.
					if (Math.abs(World.scrollX - (super.posX >> 16)) < GameCanvas.screenWidth + 36) {
						this.advance(0);
					}
					this.tryFire();
				}
				break;
			case 1:
				if (super.getRight() - World.scrollX < GameCanvas.screenWidth >> 1 && super.getLeft() < player.getRight()) {
					super.moveType = 2;
				} else {
					// With no waypoint, or once snapped onto it, moveState 2 is set so that
					// advance goes on to the next waypoint.
					if (super.moveState != 2 && (super.waypoint < 0 || super.snapToWaypoint(false))) {
						super.moveState = 2;
					}
					if (super.moveState == 2) {
						this.advance(0);
					}
					this.tryFire();
				}
				break;
			case 2:
				// Fixed leftward speed of 6 pixels per tick in 16.16 fixed point; state 99 takes
				// over once the rocket is past the left scroll edge.
				super.velocityX = -393216;
				if (super.getRight() < World.scrollX) {
					super.moveType = 99;
				}
				break;
			case 3:
				if (Math.abs(World.scrollX - (super.posX >> 16)) < GameCanvas.screenWidth + 36) {
					super.moveType = 5;
				}
				this.tryFire();
				break;
			case 4:
				if (super.getRight() - World.scrollX < GameCanvas.screenWidth >> 1 && super.getLeft() < player.getRight()) {
					super.moveType = 2;
				} else {
					this.tryFire();
				}
				break;
			case 5:
				if (Math.abs(World.scrollX - (super.posX >> 16)) < GameCanvas.screenWidth - (super.sprite.getWidth() >> 1)) {
					this.pursue(0);
				}
				this.tryFire();
				break;
			case 6:
				if (super.getRight() - World.scrollX < GameCanvas.screenWidth >> 1 && super.getLeft() < player.getRight()) {
					super.moveType = 2;
				} else {
					this.pursue(0);
					this.tryFire();
				}
				break;
			case 7:
				super.sprite.frame = 2;
				if (Math.abs(World.scrollX - (super.posX >> 16)) < GameCanvas.screenWidth - (super.sprite.getWidth() >> 1)) {
					super.setAction(1);
					super.moveType = 8;
					// Steering lasts screenWidth / 20 calls, for example 12 at width 240; after
					// that the rocket keeps its last velocity.
					this.steerTicks = GameCanvas.screenWidth / 20;
					// Heading 270 is the starting direction. steerTicks limits how many ticks steering
					// lasts.
					super.heading = 270;
				}
				break;
			case 8:
				this.fallStep();
				if (this.steerTicks > 0) {
					steerToward(this, player, 5, 25);
					if (this.steerTicks > 0) {
						// Frames 4 down to 0 cover heading bands from 155 to 360; headings below
						// 155 keep the current frame.
						if (super.heading >= 155 && super.heading < 205) {
							super.sprite.frame = 4;
						} else if (super.heading >= 205 && super.heading < 245) {
							super.sprite.frame = 3;
						} else if (super.heading >= 245 && super.heading < 285) {
							super.sprite.frame = 2;
						} else if (super.heading >= 285 && super.heading < 325) {
							super.sprite.frame = 1;
						} else if (super.heading >= 325 && super.heading <= 360) {
							super.sprite.frame = 0;
						}
					}
				}
				if (super.getRight() < World.scrollX) {
					super.moveType = 99;
				}
				break;
			case 9:
				if (Math.abs(World.scrollX - (super.posX >> 16)) < 3 * GameCanvas.screenWidth / 4) {
					super.moveType = 10;
				}
				break;
			case 10:
				this.pursue(1);
				break;
			case 11:
				if (this.ticks == 1) {
					super.moveType = 12;
				}
				break;
			case 12:
				if (this.ammo > 0) {
					this.tryFire();
				} else {
					super.moveType = 11;
					Level.markDone(this.slot);
				}
				break;
			case 13:
				super.sprite.frame = 2;
				if (this.ticks == 1) {
					super.setAction(1);
					super.moveType = 14;
					this.steerTicks = GameCanvas.screenWidth / 20;
					super.heading = 270;
				}
				break;
			case 14:
				// Leaving the screen to the left, or the map at the top or bottom, resets the
				// rocket and reports its slot; fallStep and steering still run on this call.
				if (super.getRight() < World.scrollX || super.getTop() <= 0 || super.getBottom() >= World.getMapHeight()) {
					super.resetPosition(-1, -1);
					Level.markDone(this.slot);
				}
				this.fallStep();
				if (this.steerTicks > 0) {
					steerToward(this, player, 5, 25);
					if (this.steerTicks > 0) {
						if (super.heading >= 155 && super.heading < 205) {
							super.sprite.frame = 4;
						} else if (super.heading >= 205 && super.heading < 245) {
							super.sprite.frame = 3;
						} else if (super.heading >= 245 && super.heading < 285) {
							super.sprite.frame = 2;
						} else if (super.heading >= 285 && super.heading < 325) {
							super.sprite.frame = 1;
						} else if (super.heading >= 325 && super.heading <= 360) {
							super.sprite.frame = 0;
						}
					}
				}
				break;
			case 15:
				if (this.ticks == 7) {
					super.setAction(1);
					Level.markDone(this.slot);
				}
				break;
			case 98:
				if (this.ticks == 1) {
					super.moveType = 10;
				}
				break;
			case 99:
				// tickTimer set priority to 9 or 40 and it counts down here. Most variants are
				// hidden and marked dead, while 9, 13 and 98 go through resetPosition, and 13 and
				// 98 also report their slot.
				if (super.priority <= 0) {
					if (super.variant != 9 && super.variant != 13 && super.variant != 98) {
						super.actionState = 32;
						super.alive = false;
						super.sprite.visible = false;
					} else {
						super.resetPosition(-1, -1);
						if (super.variant == 13 || super.variant == 98) {
							Level.markDone(this.slot);
						}
					}
				}
				break;
			case 100:
				if (super.priority <= 0) {
					super.setAction(3);
					super.alive = false;
					Level.markDone(this.slot);
					// A variant 15 rocket also removes the rocket in the next slot when that one
					// is still waiting in state 13.
					if (super.variant == 15 && Level.rockets[this.slot + 1] != null && Level.rockets[this.slot + 1].moveType == 13) {
						Level.rockets[this.slot + 1].actionState = 32;
						Level.rockets[this.slot + 1].alive = false;
						Level.rockets[this.slot + 1].sprite.visible = false;
						Level.markDone(this.slot + 1);
					}
				}
				break;
		}
	}

	@Override
	public final void paint(final Painter painter, final int cameraX, final int cameraY) {
		super.paint(painter, cameraX, cameraY);
		// No bar is drawn for dying rockets or for variants 7, 9, 13 and 98.
		if (super.moveType != 99 && super.moveType != 100 && super.variant != 9 && super.variant != 98 && super.variant != 13 && super.variant != 7) {
			painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			final int barX = (super.posX >> 16) - cameraX - 18;
			int barY;
			// Variants 11 and 15 place the bar half a sprite height above posY; the others place
			// it a full height above.
			if (super.variant == 11 || super.variant == 15) {
				barY = (super.posY >> 16) - cameraY - (super.sprite.getHeight() >> 1);
			} else {
				barY = (super.posY >> 16) - cameraY - super.sprite.getHeight();
			}
			final int barWidth = this.scaleByProgress(34);
			painter.setColor(0);
			painter.fillRect(barX, barY, 36, 5);
			// Green above half of duration, yellow above a quarter, red otherwise; saveState sets
			// duration to the full timer.
			if (super.timer > super.duration >> 2) {
				if (super.timer > super.duration >> 1) {
					painter.setColor(65280);
				} else {
					painter.setColor(16776960);
				}
			} else {
				painter.setColor(16711680);
			}
			painter.fillRect(barX + 1, barY + 1, barWidth, 3);
		}
	}

	@Override
	public final boolean fallStep() {
		// Any nonzero result from scanTiles over the rocket's bounds destroys it with a 999 hit.
		if (World.tileMap.scanTiles(super.getLeft(), super.getTop(), super.getRight(), super.getBottom(), false, 983040) != 0) {
			this.tickTimer(999);
		}
		return false;
	}

	@Override
	public final boolean tickTimer(final int damage) {
		// Zero damage does nothing, and a rocket already at or below zero returns false, so its
		// death is handled only once.
		if (damage != 0) {
			if (super.timer <= 0) {
				return false;
			}
			if (super.variant != 9 && super.variant != 98 && super.variant != 13 && super.variant != 7) {
				this.showDamage(damage);
			}
			super.timer -= damage;
			if (super.timer <= 0) {
				// Variants 11 and 15 go to state 100 and the others to 99. priority becomes the
				// countdown those states wait on: 40 for variants 9 and 98, otherwise 9. Only this
				// killing hit returns true.
				super.timer = -1;
				if (super.variant == 11 || super.variant == 15) {
					super.moveType = 100;
				} else {
					super.moveType = 99;
				}
				if (super.variant == 9 || super.variant == 98) {
					super.priority = 40;
				} else {
					super.priority = 9;
				}
				super.setAction(2);
				GameScreen.vibrate(100);
				if (super.variant != 9 && super.variant != 98) {
					// Variants 9 and 98 are not counted in levelStats[1].
					++GameScreen.levelStats[1];
				}
				if (super.variant != 11 && super.variant != 15) {
					EntityManager.armFuse(this);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public final void saveState(final int n) {
		// The timer at save time becomes the full-health reference for the bar colours.
		super.duration = super.timer;
		this.cooldown = 0;
		this.steerTicks = 0;
		// Remembers the starting state as variant. The variant checks elsewhere use it to pick
		// per-variant behaviour.
		if (super.moveType == 7 || super.moveType == 9 || super.moveType == 13 || super.moveType == 98 || super.moveType == 11 || super.moveType == 15) {
			super.variant = super.moveType;
		}
		super.saveState(n);
	}
}
