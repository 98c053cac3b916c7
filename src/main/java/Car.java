/**
 * Drives a projectile that is launched sideways from a point, moves in 16.16 fixed point, and
 * returns to the frog. update runs a state machine on moveType: 1 flying out, 2 waiting off
 * screen, 3 bouncing back, 4 homing on the frog, and 0 idle. While it is flying, launch and update
 * test the leading edge against tile flags and call findBlocker, which reacts to overlapping
 * entities by their actionState and turns the car back on a hit. The return leg ends in
 * frog.restoreTongue. stop and setState hide the cursor unless the player is in moveType 15 or 20.
 */
public final class Car extends MovingEntity
{
	public int countdown;
	
	/**
	 * +1 when launched with side 0 (to the right), -1 otherwise.
	 */
	private int launchDir;
	
	/**
	 * Launch x in 16.16, passed to entities in actionState 5 as their charge target.
	 */
	private int startX;
	
	private boolean headingRight;
	
	private boolean jumpedHalfway = false;
	
	public Car(short type)
	{
		actionState = -1;
		typeId = 2;
		posX = 0;
		posY = 0;
		facing = 0;
		spriteLayer = 0;
		targetSlot = -1;
		moveType = 0;
		timer = 0;
		onScreen = false;
		direction = 0;
	}
	
	/**
	 * State 3 plays action 1 and keeps the sprite shown; any other state hides the sprite and
	 * zeroes priority.
	 */
	private void setState(byte state)
	{
		if(state == 3)
		{
			setAction(1);
			
			moveType = state;
		}
		else
		{
			sprite.visible = false;
			
			moveType = state;
			
			priority = 0;
		}
		
		if(GameScreen.player.moveType != 15 && GameScreen.player.moveType != 20)
		{
			GameScene.setCursorVisible(false);
		}
	}
	
	/**
	 * True when the tile under the pixel has any of the four flag bits in 15 << 16 set.
	 */
	private static boolean collides(int pixelX, int pixelY)
	{
		return World.tileMap.flagsAt(pixelX, pixelY, 15 << 16) != 0;
	}
	
	@Override
	public final MovingEntity findBlocker()
	{
		MovingEntity obs;
		
		// Only a car in flight (moveType 1) can be blocked; in every other state the result is
		// null.
		if(moveType != 1)
		{
			obs = null;
		}
		else
		{
			boolean stop = false;
			
			for(int i = 0; i < EntityManager.activeCount; i++)
			{
				obs = EntityManager.getEntity(i);
				
				if(obs.onScreen && obs.actionState != 32 && Sprite.overlapsOther(sprite, posX >> 16, posY >> 16, obs.sprite, obs.posX >> 16, obs.posY >> 16))
				{
					// States 6 to 9 can end the scan and return that entity; 13 turns the car back
					// but keeps scanning; 5 and 14 only act on the other entity.
					switch(obs.actionState)
					{
					case 5:
						if(obs.sprite.getSequence() != 9 && obs.sprite.getSequence() != 15 && obs.timer >= 0)
						{
							((EnemyAgent)obs).startCharge(startX, 35);
						}
						break;
					case 6:
						if(obs.alive && obs.timer > 0)
						{
							obs.tickTimer(999);
							
							setState((byte)3);
							
							stop = true;
						}
						break;
					case 7:
						obs.tickTimer(999);
						
						setState((byte)3);
						
						stop = true;
						break;
					case 8:
					case 9:
						setState((byte)3);
						
						stop = true;
						break;
					case 13:
						((ChaserAi)obs).tryFlinch(targetDx);
						
						setState((byte)3);
						break;
					case 14:
						if(obs.moveType != 99)
						{
							obs.tickTimer(999);
						}
						break;
					}
					
					if(stop)
					{
						return obs;
					}
				}
			}
			
			obs = null;
		}
		
		return obs;
	}
	
	public final void launch(int x, int y, int side)
	{
		onScreen = true;
		alive = true;
		moveType = 1;
		countdown = 20;
		launchDir = side == 0 ? 1 : -1;
		// The shift binds last, so this is (x + 36 * launchDir) << 16: 36 pixels to the chosen
		// side, in 16.16 fixed point.
		posX = x + 36 * launchDir << 16;
		posY = y - 15 << 16;
		startX = posX;
		// 1769472 is 27 << 16, a horizontal speed of 27 pixels in fixed point.
		setVelocity(1769472 * launchDir, 0);
		sprite.visible = true;
		sprite.setAnimation(0);
		sprite.advance();
		
		int yCenter = centerY();
		
		// A launch that starts inside a wall bounces at once instead of scanning for entities.
		if(collides(velocityX > 0 ? getRight() : getLeft(), yCenter))
		{
			setState((byte)3);
		}
		else
		{
			findBlocker();
		}
	}
	
	public final void update(Frog frog)
	{
		priority--;
		
		// countdown is set to 20 on launch, so an unblocked outward flight lasts 20 updates before
		// the car turns for home.
		countdown--;
		
		int dx;
		
		switch(moveType)
		{
		case 1:
			// Once the countdown runs out, a car left or right of the view waits in state 2 to
			// re-enter from that side, while one still in view heads for the frog at 25 pixels
			// (1638400 = 25 << 16), placed 72 pixels above it.
			if(countdown <= 0)
			{
				jumpedHalfway = false;
				
				if((posX >> 16) < World.scrollX)
				{
					moveType = 2;
					
					headingRight = true;
				}
				else if((posX >> 16) > World.scrollX + GameScreen.viewWidth)
				{
					moveType = 2;
					
					headingRight = false;
				}
				else
				{
					if(posX < frog.posX)
					{
						headingRight = true;
						
						heading = 90;
						
						setVelocity(1638400, 0);
					}
					else
					{
						headingRight = false;
						
						heading = 270;
						
						setVelocity(-1638400, 0);
					}
					
					moveType = 4;
					
					posY = frog.posY - 72 * 65536;
					
					onScreen = true;
					
					sprite.visible = true;
					
					sprite.setAnimation(1);
					
					sprite.advance();
				}
			}
			else if(countdown == 0)
			{
				setState((byte)3);
			}
			else if(alive)
			{
				velocityX = targetDx;
				
				posX += velocityX;
				
				checkOnScreen(World.scrollX, World.scrollY, 20);
				
				if(onScreen)
				{
					int yCenter = centerY();
					
					if(collides(velocityX > 0 ? getRight() : getLeft(), yCenter))
					{
						setState((byte)3);
						
						return;
					}
					
					findBlocker();
				}
				else
				{
					// Leaving the view while flying out records which side of the frog the car is
					// on, so state 2 brings it back in from that edge.
					headingRight = posX < frog.posX;
					
					setState((byte)2);

					jumpedHalfway = false;
				}
			}
			return;
		case 2:
			// State 2 waits for the countdown, then places the car 36 pixels outside the view edge
			// on its side, moving toward the frog.
			if(countdown <= 0)
			{
				moveType = 4;
				
				if(headingRight)
				{
					posX = World.scrollX - 36 << 16;
					
					heading = 90;
					
					setVelocity(1638400, 0);
				}
				else
				{
					posX = World.scrollX + GameScreen.viewWidth + 36 << 16;
					
					heading = 270;
					
					setVelocity(-1638400, 0);
				}
				
				posY = frog.posY - 72 * 65536;
				
				onScreen = true;
				
				sprite.visible = true;
				
				sprite.setAnimation(1);
			}
			else
			{
				return;
			}
			break;
		case 3:
			applyVelocity();
			
			checkOnScreen(World.scrollX, World.scrollY, 20);
			
			if(!onScreen)
			{
				headingRight = posX < frog.posX;
				
				setState((byte)2);

				jumpedHalfway = false;
			}
			return;
		case 4:
			dx = frog.posX - posX >> 16;
			
			int dy = frog.centerY() - centerY();
			
			// 324 is 18 squared, so within 18 pixels, or on the tick after the halfway jump, the
			// car counts as arrived. Example: dx 40 and dy 20 give 2000, under 3888, so the car
			// jumps halfway first.
			if(dx * dx + dy * dy >= 324 && !jumpedHalfway)
			{
				if(dx * dx + dy * dy < 3888)
				{
					// Inside that range the car jumps halfway to the frog once; with jumpedHalfway
					// set, the next tick falls through to the arrival below.
					posX = (posX + frog.posX)/2;
					
					posY = (centerY() + frog.centerY())/2 << 16;
					
					jumpedHalfway = true;
					break;
				}
				
				// When farther away, the car steers toward a point 36 pixels above the frog.
				GameScene.steerToward(this, frog.posX, frog.posY - 36 * 65536, 5, 70);
				
				applyVelocity();
				break;
			}
			
			frog.restoreTongue();
			
			moveType = 0;
			
			sprite.visible = false;
			break;
		default:
			return;
		}
		
		sprite.advance();
	}
	
	@Override
	public final void saveState(int flags)
	{
		// Leaves the car idle and hidden with countdown -1, ready for a fresh launch.
		stop();
		
		inView = true;
		
		sprite.x = 0;
		sprite.y = 0;
		
		countdown = -1;
	}
	
	/**
	 * Idles and hides the car at once, unlike setState(3), which lets it bounce back.
	 */
	public final void stop()
	{
		alive = false;
		
		onScreen = false;
		
		sprite.visible = false;
		
		moveType = 0;
		
		if(GameScreen.player.moveType != 15 && GameScreen.player.moveType != 20)
		{
			GameScene.setCursorVisible(false);
		}
	}
}
