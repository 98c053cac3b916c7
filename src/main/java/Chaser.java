/**
 * Runs an enemy that walks a waypoint path, then alternates between watching the frog and firing
 * cars from a pool of seven entities built in saveState and disposed in releaseSprite. onEncounter
 * is the per-tick step: it decrements priority, which serves as the countdown between states, and
 * then switches on moveType. When the frog's tongue comes straight at it, the enemy plays an
 * animation timed to the tongue's distance, stops the tongue, and later fires it back through
 * Frog.tongue.launch. Velocity chosen during a step is parked in nextVx/nextVy and applied by
 * applyVelocity after the move.
 */
public final class Chaser extends MovingEntity
{
	private int spawned;
	
	private boolean restoring;
	
	private MovingEntity[] cars;
	
	private int gap;

	private int savedDx;

	private int savedDy;

	private int nextVx;

	private int nextVy;
	
	@Override
	public final void resetPosition(int x, int y){}
	
	@Override
	public final void onEncounter(MovingEntity entity)
	{
		Frog player = (Frog)entity;
		priority--;
		restoring = false;
		savedDx = 0;
		savedDy = 0;
		
		switch(moveType)
		{
		case 1:
			savedDx = velocityX;
			savedDy = velocityY;

			if(moveState != 2)
			{
				snapToTarget();
			}

			// Reaching a waypoint either continues to the next one or, at the path's end, fires
			// the pending script link and idles, or enters the attack cycle through state 4,
			// turned to face the frog.
			if(moveState == 2)
			{
				short target = World.nextWaypoint(waypoint);

				if(target == -1)
				{
					if(pendingAction >= 0)
					{
						World.setScriptLink(false, pendingAction);
						pendingAction = -1;
						moveType = 0;
					}
					else
					{
						moveType = 4;
					}

					waypoint = -1;
					moveState = 0;
					if(player.posX < posX)
					{
						sprite.flipped = 1;
					}
					else
					{
						sprite.flipped = 0;
					}
				}
				else
				{
					restoring = true;
					savedDx = velocityX;
					savedDy = velocityY;

					moveToWaypoint(target, speedPercent);

					if(velocityX < 0)
					{
						sprite.flipped = 1;
					}
					else if(velocityX > 0)
					{
						sprite.flipped = 0;
					}
				}

			}
			break;
		case 2:
			if(player.moveType != 16 && player.timer > 0 && player.active)
			{
				Car car;

				if(Frog.tongue.onScreen && (car = Frog.tongue).sprite.visible && getTop() < car.centerY() && car.centerY() < getBottom())
				{
					if(car.posX < posX && car.targetDx > 0 || car.posX > posX && car.targetDx < 0)
					{
						moveType = 5;

						// 1769472 is the tongue's launch speed of 27 pixels, so steps estimates
						// the updates until the tongue arrives, minus one. Example: 108 pixels
						// apart gives 4 - 1 = 3, so the animation skips 4 frames.
						int steps = Math.abs(car.posX - posX) / 1769472 - 1;
						if(steps <= 7)
						{
							sprite.setAnimation(4);

							for(int i = 0; i < 7 - steps; i++)
							{
								sprite.advance();
							}
						}

						break;
					}
				}

				if(priority == 0)
				{
					moveType = 3;

					setAction(2);

					priority = 9;
				}
			}
			else
			{
				// Cancels the decrement at the top, so the countdown holds while the frog cannot
				// be targeted.
				priority++;
			}
			break;
		case 3:
			// While holding the tongue (variant 1), the enemy fires it back when the frog overlaps
			// it vertically, is within three quarters of a screen width, and is on the side the
			// sprite faces.
			if(sprite.variant == 1 && player.getBottom() > getTop() && player.getTop() < getBottom() && Math.abs((player.posX >> 16) - (posX >> 16)) < GameCanvas.screenWidth * 3 / 4)
			{
				if(player.posX < posX && sprite.flipped == 1 || player.posX > posX && sprite.flipped == 0)
				{
					moveType = 6;

					priority = 8;

					setAction(2);

					break;
				}
			}

			if(priority == 0)
			{
				if(player.moveType != 16)
				{
					// Cars are reused round-robin, so the eighth shot reuses the first car.
					int i = spawned % 7;

					int dir = sprite.flipped == 0 ? 1 : -1;

					cars[i].posX = posX + (30 * dir << 16);

					cars[i].posY = posY - 60 * 65536;

					cars[i].setVelocity(10 * dir << 16, 0);

					cars[i].setAction(0);

					cars[i].inView = false;

					cars[i].alive = true;

					cars[i].timer = 1;

					cars[i].priority = 22;

					cars[i].heading = dir == 1 ? 90 : 270;

					spawned++;
				}

				priority = gap;

				if(GameCanvas.getSetting(4) == 0)
				{
					priority += 10;
				}

				moveType = 2;
			}
			break;
		case 4:
			moveType = 2;

			// Example: gap 80 with setting 4 nonzero gives 80 / 8 = 10 ticks; with setting 4 zero
			// it gives 90 / 8 = 11.
			priority = gap > 0 ? gap : 80;

			if(GameCanvas.getSetting(4) == 0)
			{
				priority += 10;
			}
			priority /= 8;
			break;
		case 5:
			if(player.sprite.variant != 0)
			{
				moveType = 4;
			}
			else if(Frog.tongue.onScreen && getTop() < Frog.tongue.centerY() && Frog.tongue.centerY() < getBottom() && (Frog.tongue.posX < posX && Frog.tongue.targetDx > 0 || Frog.tongue.posX > posX && Frog.tongue.targetDx < 0))
			{
				Car car = Frog.tongue;
				int steps = Math.abs(car.posX - posX) / 1769472 - 1;
				if(steps <= 7 && sprite.getSequence() != 4)
				{
					sprite.setAnimation(4);

					for(int i = 0; i < 7 - steps; i++)
					{
						sprite.advance();
					}
				}
				if(steps == 0)
				{
					// The tongue has reached the enemy: it is stopped, and the enemy marks it as
					// held with sprite variant 1.
					sprite.variant = 1;
					moveType = 4;
					car.stop();
				}
			}
			else
			{
				moveType = 4;
			}
			break;
		case 6:
			if(player.moveType != 16 && player.timer > 0)
			{
				if(priority == 0)
				{
					moveType = 4;

					Frog.tongue.launch(posX >> 16, centerY() + 16, sprite.flipped);

					player.collides(this);

					sprite.variant = 0;
				}
			}
			else
			{
				moveType = 4;
			}
			break;
		}
		// When restoring, this step still moves with the old velocity; applyVelocity switches to
		// the new one held in nextVx/nextVy afterwards.
		nextVx = velocityX;
		nextVy = velocityY;

		if(restoring)
		{
			velocityX = savedDx;
			velocityY = savedDy;
		}
	}
	
	@Override
	public final boolean tickTimer(int decrement)
	{
		timer -= decrement;

		boolean expired;
		// Example: timer 3 and decrement 999 give -996, clamped to -1; the enemy enters state 7
		// and the call reports expiry.
		if(timer < 0)
		{
			timer = -1;

			setAction(5);

			moveType = 7;

			expired = true;
		}
		else
		{
			expired = false;
		}

		return expired;
	}
	
	@Override
	public final void applyVelocity()
	{
		posX += velocityX;

		posY += velocityY;

		// nextVx/nextVy hold what the last onEncounter chose, so the new velocity takes effect
		// only after a step has run.
		setVelocity(nextVx, nextVy);

	}
	
	@Override
	public final void releaseSprite()
	{
		super.releaseSprite();

		EntityManager.disposeAll(cars);

		cars = null;
	}
	
	@Override
	public final void saveState(int flags)
	{
		gap = 80;

		duration = timer;

		super.saveState(flags);

		Sprite.acquire(6);

		cars = new MovingEntity[7];

		for(int i = 0; i < cars.length; i++)
		{
			cars[i] = new MovingEntity();

			// Each pooled car gets actionState 27 and an id from 100 to 106, starts dead and
			// hidden, and is sorted into EntityManager.
			cars[i].actionState = 27;

			cars[i].entityId = (short)(i + 100);

			cars[i].setType((short)6);

			cars[i].moveType = 0;

			cars[i].alive = false;

			cars[i].sprite.visible = false;

			EntityManager.sortEntity(cars[i], cars[i].actionState);
		}

		spawned = 0;

		inView = false;
	}
	
	@Override
	public final void setMoveType(int type, int interval)
	{
		moveType = (byte)type;

		// A zero or negative interval falls back to 80; state 4 also halts movement.
		gap = interval > 0 ? interval : 80;

		if(moveType == 4)
		{
			setVelocity(0, 0);
		}
	}
}
