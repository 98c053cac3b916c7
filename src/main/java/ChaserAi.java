/**
 * An enemy that chases, charges at and shoots at the player. Its per-frame logic in onEncounter
 * switches on moveType: 0 idle, 1 following waypoints, 2 wind-up and charge, 3 recovering while
 * firing, 4 knocked down, 5 and 6 flinching, 7 defeated. The static level starts at 3 in
 * saveState, drops by one in tryFlinch, and indexes the per-level tables, so it is shared by every
 * instance. saveState must run before onEncounter because it builds the three-projectile pool,
 * which the static launchAt and tickAi drive and releaseSprite disposes. onEncounter records the
 * next velocity, and applyVelocity moves by the current velocity before loading it.
 */
public final class ChaserAi extends MovingEntity {
   private static int level;
   private static int[] chargeAnimFrames = new int[]{0, 6, 5, 4};
   private static int[] chargeSpeed = new int[]{0, 16, 12, 8};
   private static int[] recoverTicks = new int[]{0, 30, 40, 50};
   private static int[] attackCooldown = new int[]{0, 15, 20, 25};
   private static int[] patrolSteps = new int[]{0, 20, 20, 20};
   private static int[] jumpTicks = new int[]{0, 64, 74, 94};
   private static int[] staggerTicks = new int[]{0, 60, 70, 80};
   private static int[] maxRepeats = new int[]{0, 3, 2, 1};
   private static int[] idleAnim = new int[]{4, 4, 2, 0};
   private static byte[] spriteFrame = new byte[]{2, 2, 1, 0};
   private int nextVy;
   /**
    * Set by returnToIdle and cleared at the start of each onEncounter; while set, the velocity
    * from before the waypoint move is put back, so the waypoint velocity only takes effect through
    * nextVx and nextVy on the following move.
    */
   private boolean restoreVelocity;
   private MovingEntity[] projectiles;
   private int stepCounter;
   private int spawnIndex;
   private int repeatCount;
   private int savedDx;
   private int savedDy;
   private int nextVx;
   /**
    * Pixel x where a charge should end; -1 until chasePlayer first sets it.
    */
   private int stopX = -1;

   /**
    * Places an entity dx and dy whole pixels from where it is (positions are 16.16 fixed point),
    * makes it alive and idle with the current level's idle action, and marks its target slot as 1.
    */
   public static void launchAt(MovingEntity entity, int dx, int dy) {
      entity.posX += dx << 16;
      entity.posY += dy << 16;
      entity.actionState = 8;
      entity.moveType = 0;
      entity.setAction(idleAnim[level]);
      entity.alive = true;
      entity.targetSlot = 1;
   }

   /**
    * Per-tick update for a projectile, with priority counting down by one each call. moveType 2
    * homes on the saved point and, once the target has been passed, aims again or is removed; 3 is
    * removed when priority runs out; any other type is removed as soon as it leaves the screen.
    */
   public static void tickAi(MovingEntity entity, MovingEntity target) {
      --entity.priority;
      int dx;
      int dy;
      switch(entity.moveType) {
      case 2:
         if(entity.priority > 0) {
            dx = entity.savedX - entity.posX >> 16;
            dy = entity.savedY - entity.posY >> 16;
            // Squared pixel distance under 2592, which is 2 * 36 * 36, so closer than about 51
            // pixels counts as arrived and stops the homing.
            if(dx * dx + dy * dy < 2592) {
               entity.priority = 0;
               return;
            }

            GameScene.steerToward(entity, entity.savedX, entity.savedY, 5, 45);
            // Headings below 180 give 1 and headings from 180 up give 0, for headings in 0 to 359.
            entity.sprite.flipped = (byte)(1 - entity.heading / 180);
            // Example: heading 0 gives 15 / 30 = 0, 90 gives 105 / 30 = 3 and 180 gives 195 /
            // 30 = 6.
            entity.sprite.variant = (byte)((180 - Math.abs(entity.heading - 180) + 15) / 30);
         } else if(entity.targetDx < 0 && target.posX > entity.posX || entity.targetDx > 0 && target.posX < entity.posX || entity.targetDy < 0 && target.posY - 2359296 < entity.posY || entity.targetDy > 0 && target.posY - 2359296 > entity.posY) {
            // the target has been passed; aim again one tile above it or drop the entity
            entity.inView = true;
            if(!entity.checkOnScreen(World.scrollX, World.scrollY, 72)) {
               // Only the tick when priority is exactly 0 allows one re-aim; a pass at any
               // negative priority removes the projectile.
               if(entity.priority == 0) {
                  entity.savedX = target.posX;
                  // 2359296 is 36 << 16, one 36-pixel tile above the player.
                  entity.savedY = target.posY - 2359296;
                  entity.priority = 2;
               } else {
                  EntityManager.resetEntity(entity);
               }

               return;
            }

            entity.inView = false;
         }

         return;
      case 3:
         if(entity.priority <= 0) {
            EntityManager.resetEntity(entity);
         }

         return;
      default:
         if(!entity.checkOnScreen(World.scrollX, World.scrollY, 0)) {
            EntityManager.resetEntity(entity);
         }

         return;
      }
   }

   /**
    * Returns true when it has decided this frame's movement. With the player in moveType 16 it
    * stops; otherwise it reacts only within 500 pixels horizontally and 36 vertically, going into
    * recovery if a wall or ledge is ahead, or else starting a charge with a 9-tick wind-up.
    */
   private boolean chasePlayer(Frog frog) {
      if(frog.moveType == 16) {
         if(this.moveType != 0) {
            this.moveType = 0;
            this.velocityX = 0;
            this.setSpriteState(0);
         }

         return true;
      } else if(Math.abs((frog.posX >> 16) - (this.posX >> 16)) < 500 && Math.abs((frog.posY >> 16) - (this.posY >> 16)) < 36) {
         this.faceTarget(frog);
         int sequence;
         if(this.fallStep()) {
            // Already recovering, so false lets the caller keep running the recovery logic.
            if(this.moveType == 3) {
               return false;
            } else {
               this.velocityX = 0;
               this.moveType = 3;
               this.priority = recoverTicks[level];
               this.stepCounter = patrolSteps[level];
               this.setAction(7);
               return true;
            }
         } else {
            // stop two tiles short of the player, never behind the current position
            if(this.posX >> 16 < frog.posX >> 16) {
               this.stopX = (frog.posX >> 16) - 72;
               if(this.stopX < this.posX >> 16) {
                  this.stopX = this.posX >> 16;
               }
            } else {
               this.stopX = (frog.posX >> 16) + 72;
               if(this.stopX > this.posX >> 16) {
                  this.stopX = this.posX >> 16;
               }
            }

            if(this.moveType != 2) {
               this.moveType = 2;
               sequence = this.sprite.getSequence();
               // Sequences 8 and 9 pick action 10 as the wind-up start; any other sequence picks
               // action 3.
               if(sequence == 9 || sequence == 8) {
                  this.setAction(10);
               } else {
                  this.setAction(3);
               }

               this.priority = 9;
               this.velocityX = 0;
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Changes only the sign of velocityX, so a zero velocity stays zero and only the sprite turns.
    */
   private void faceTarget(MovingEntity target) {
      if(target.posX < this.posX) {
         this.sprite.flipped = (byte)1;
         this.velocityX = -Math.abs(this.velocityX);
      } else {
         this.sprite.flipped = (byte)0;
         this.velocityX = Math.abs(this.velocityX);
      }

   }

   /**
    * Heads for the next waypoint when the chain continues; with no waypoint, or no next one (-1),
    * it stops in moveType 0.
    */
   private void returnToIdle() {
      if(this.waypoint >= 0) {
         short target;
         if((target = World.nextWaypoint(this.waypoint)) != -1) {
            this.restoreVelocity = true;
            this.savedDx = this.velocityX;
            this.savedDy = this.velocityY;
            this.moveToWaypoint(target, this.speedPercent);
            this.setAction(2);
            return;
         }
      }

      this.moveType = 0;
      this.setAction(0);
      this.velocityX = 0;
   }

   @Override
   public final MovingEntity findBlocker() {
      // Tests this entity at its next position (position plus velocity) against each other visible
      // entity, skipping any in action state 32.
      for(int index = 0; index < EntityManager.activeCount; ++index) {
         MovingEntity other = EntityManager.getEntity(index);
         if(other.entityId != this.entityId && other.onScreen && other.actionState != 32 && Sprite.overlapsOther(this.sprite, (this.posX >> 16) + (this.velocityX >> 16), (this.posY >> 16) + (this.velocityY >> 16), other.sprite, other.posX >> 16, other.posY >> 16)) {
            boolean hit;
            switch(other.actionState) {
            case 25:
               // an entity of type 25 in state 5 knocks this one down
               if(other.moveType == 5) {
                  EntityManager.resetEntity(other);
                  this.setAction(11);
                  this.velocityX = 0;
                  this.moveType = 4;
                  this.priority = jumpTicks[level];
                  GameScreen.vibrate(500);
                  hit = true;
                  break;
               }
            default:
               hit = false;
               break;
            }

            if(hit) {
               return other;
            }
         }
      }

      return null;
   }

   @Override
   public final void resetPosition(int x, int y) {
   }

   @Override
   public final void onEncounter(MovingEntity other) {
      Frog frog = (Frog)other;
      // priority is the countdown for whichever state is active; each state compares it with fixed
      // tick values.
      --this.priority;
      this.restoreVelocity = false;
      this.sprite.variant = spriteFrame[level];
      int width;
      int left;
      MovingEntity projectile;
      switch(this.moveType) {
      case 0:
         this.chasePlayer(frog);
         break;
      case 1:
         super.fallStep();
         if(!this.chasePlayer(frog)) {
            if(this.moveState != 2) {
               this.snapToTarget();
            }

            if(this.moveState == 2) {
               this.returnToIdle();
            }
         }
         break;
      case 2:
         // The wind-up set priority to 9, so the charge starts on the ninth tick.
         if(this.priority == 0) {
            this.setAction(chargeAnimFrames[level]);
            // Pixels per tick scaled by 36/100 into fixed point; at level 3, (8 * 36 << 16) / 100
            // = 188743, about 2.88 pixels per tick.
            this.velocityX = (chargeSpeed[level] * 36 << 16) / 100;
            this.faceTarget(frog);
         }

         // After the wind-up the charge ends when the player is out of range and this entity is
         // within 18 pixels of stopX, or when a wall or ledge is ahead; chasePlayer keeps
         // refreshing stopX while the player stays in range.
         if(this.priority < 0 && (!this.chasePlayer(frog) && Math.abs((this.posX >> 16) - this.stopX) < 18 || this.fallStep())) {
            this.velocityX = 0;
            this.moveType = 3;
            this.priority = recoverTicks[level];
            this.stepCounter = patrolSteps[level];
            this.setAction(7);
            break;
         }

         if(this.priority < 8) {
            // the attack reach grows by 18 pixels each tick
            width = 6;
            if(this.priority > 0) {
               width = 8 - this.priority;
            }

            width *= 18;
            // The 36-pixel-tall box starts 36 pixels in front of the facing side and spans 72 to
            // 36 pixels above posY; at priority 7 it is 18 wide, and from priority 2 downwards it
            // stays 108.
            left = (this.posX >> 16) + (this.sprite.flipped == 0?36:-width - 36);
            if(Sprite.overlaps(frog.sprite, frog.posX >> 16, frog.posY >> 16, left, (this.posY >> 16) - 72, width, 36)) {
               // Player moveTypes 3, 4, 8 and 11 lose time through consumeTime; all others take
               // the hit through tickTimer.
               if(frog.moveType != 4 && frog.moveType != 3 && frog.moveType != 8 && frog.moveType != 11) {
                  frog.tickTimer(2);
               } else {
                  frog.consumeTime(2);
               }
            }
         }
         break;
      case 3:
         if(!this.chasePlayer(frog)) {
            // Each time priority reaches 0 one patrol step is used; after patrolSteps[level] + 1
            // crossings, returnToIdle runs.
            if(this.priority == 0) {
               if(--this.stepCounter < 0) {
                  this.returnToIdle();
               } else {
                  this.setSpriteState(9);
               }
            }

            // At level 3 the first shot comes 53 ticks after entering recovery (50 down to -3) and
            // then every 28 ticks (25 down to -3); a slot still alive skips the shot without
            // advancing spawnIndex.
            if(this.priority == -3) {
               // fire the next free projectile from the pool of three
               this.priority = attackCooldown[level];
               projectile = this.projectiles[this.spawnIndex % 3];
               if(!projectile.alive) {
                  projectile.alive = true;
                  projectile.sprite.visible = true;
                  projectile.setAction(0);
                  ++this.spawnIndex;
                  projectile.moveType = 2;
                  projectile.inView = false;
                  projectile.savedX = frog.posX;
                  projectile.savedY = frog.posY - 2359296;
                  // Starts 6 pixels to the side opposite the facing, moving straight up at one
                  // tile per tick; priority 15 gives tickAi 15 ticks of homing.
                  projectile.posX = this.posX + ((this.sprite.flipped == 0?-6:6) << 16);
                  // Precedence gives (getTop() - 24) << 16.
                  projectile.posY = this.getTop() - 24 << 16;
                  projectile.setVelocity(0, -2359296);
                  projectile.heading = 0;
                  projectile.priority = 15;
               }
            }
         }
         break;
      case 4:
         if(this.priority == 0) {
            this.setSpriteState(14);
         }

         // Getting up takes 10 ticks past zero, while tryFlinch only lands hits during the
         // positive part of the countdown.
         if(this.priority == -10) {
            this.returnToIdle();
         }
         break;
      case 5:
      case 6:
         if(this.priority <= 0 && !this.chasePlayer(frog)) {
            this.velocityX = 0;
            this.moveType = 3;
            this.priority = recoverTicks[level];
            this.stepCounter = patrolSteps[level];
            this.setAction(7);
         }
      }

      // Runs after the state logic, so a knock-down set here overrides the state chosen earlier in
      // this frame; the returned entity is not used.
      this.findBlocker();
      this.nextVx = this.velocityX;
      this.nextVy = this.velocityY;
      if(this.restoreVelocity) {
         this.velocityX = this.savedDx;
         this.velocityY = this.savedDy;
      }

   }

   @Override
   public final boolean fallStep() {
      boolean blocked = false;
      // Probes at least 2 pixels in the facing direction, so a stopped entity still detects a wall
      // or ledge right beside it.
      int step = this.velocityX >> 16;
      if(Math.abs(step) < 2) {
         if(this.sprite.flipped == 1) {
            step = -2;
         } else {
            step = 2;
         }
      }

      if(World.tileMap.scanTiles(this.getLeft() + step, this.getTop() + 2, this.getRight() + step, (this.posY >> 16) - 1, this.velocityX > 0, 983040) != 0) {
         if(this.velocityX > 0) {
            // Snaps to the tile boundary: with getRight() + step = 100, 100 / 36 * 36 = 72, so the
            // sprite's right edge ends one pixel before 72.
            this.posX = (this.getRight() + step) / 36 * 36 - this.sprite.getRight() - 1 << 16;
         } else if(this.velocityX < 0) {
            this.posX = ((this.getLeft() + step) / 36 + 1) * 36 - this.sprite.getLeft() + 1 << 16;
         }

         blocked = true;
      } else if(step > 0 && World.tileMap.flagsAt(this.getRight() + step, (this.posY >> 16) + 1, 13565952) == 0) {
         this.posX = (this.getRight() + step) / 36 * 36 - this.sprite.getRight() - 1 << 16;
         this.velocityX = 0;
         blocked = true;
      } else if(step < 0 && World.tileMap.flagsAt(this.getLeft() + step, (this.posY >> 16) + 1, 13565952) == 0) {
         this.posX = ((this.getLeft() + step) / 36 + 1) * 36 - this.sprite.getLeft() + 1 << 16;
         this.velocityX = 0;
         blocked = true;
      }

      return blocked;
   }

   @Override
   public final boolean tickTimer(int amount) {
      // timer acts as hit points; dropping below zero pins it at -1, switches to the defeated
      // moveType 7, and runs the linked tile's script when one is set.
      this.timer -= amount;
      if(this.timer < 0) {
         this.timer = -1;
         this.setAction(1);
         this.moveType = 7;
         this.setAction(1);
         if(this.linkedTile >= 0) {
            World.setLocked(false);
            World.setScriptLink(false, (short)-2);
            this.pendingAction = -1;
            World.activateScript(this.linkedTile);
         }

         return true;
      } else {
         return false;
      }
   }

   @Override
   public final void applyVelocity() {
      // Moves by the current velocity, which may be the restored one, and only then loads the
      // velocity onEncounter recorded.
      this.posX += this.velocityX;
      this.posY += this.velocityY;
      this.setVelocity(this.nextVx, this.nextVy);
   }

   @Override
   public final void releaseSprite() {
      super.releaseSprite();
      EntityManager.disposeAll(this.projectiles);
      this.projectiles = null;
   }

   @Override
   public final void saveState(int state) {
      // Copies timer into duration before the base save, then restarts the shared level at 3,
      // which affects every instance.
      this.duration = this.timer;
      super.saveState(state);
      this.inView = false;
      level = 3;
      Sprite.acquire(7);
      this.projectiles = new MovingEntity[3];

      for(int index = 0; index < this.projectiles.length; ++index) {
         this.projectiles[index] = new MovingEntity();
         this.projectiles[index].actionState = 26;
         // Distinct ids starting at 100 keep the pool apart from each other in findBlocker's
         // entityId check.
         this.projectiles[index].entityId = (short)(index + 100);
         this.projectiles[index].setType((short)7);
         this.projectiles[index].moveType = 0;
         this.projectiles[index].alive = false;
         this.projectiles[index].sprite.visible = false;
         EntityManager.sortEntity(this.projectiles[index], this.projectiles[index].actionState);
      }

      this.spawnIndex = 0;
      this.repeatCount = 0;
   }

   @Override
   public final void setMoveType(int type, int extra) {
      this.moveType = (byte)type;
   }

   /**
    * During a charge each hit flinches for 16 ticks until repeatCount reaches maxRepeats[level],
    * after which a longer stagger follows; at level 3 the first hit flinches and the second
    * staggers. While knocked down with time left, a hit counts only when its direction sign
    * matches the facing (positive with flipped 0, negative with flipped 1; zero passes) and lowers
    * level.
    */
   public final boolean tryFlinch(int direction) {
      if(this.moveType == 2) {
         if(this.repeatCount >= maxRepeats[level]) {
            this.repeatCount = 0;
            this.priority = staggerTicks[level];
            this.setVelocity(0, 0);
            this.moveType = 6;
            this.setAction(16);
         } else {
            ++this.repeatCount;
            this.priority = 16;
            this.setVelocity(0, 0);
            this.moveType = 5;
            this.setAction(15);
         }

         return true;
      } else if(this.moveType != 4) {
         return false;
      } else if(this.priority <= 0) {
         return false;
      } else if(direction > 0 && this.sprite.flipped == 1) {
         return false;
      } else if(direction < 0 && this.sprite.flipped == 0) {
         return false;
      } else {
         this.repeatCount = 0;
         --level;
         // At level 0, timer 0 minus 1 becomes -1 in tickTimer, which defeats the entity.
         if(level == 0) {
            this.timer = 0;
            this.tickTimer(1);
         } else {
            this.priority = 8;
            this.setAction(13);
         }

         GameScreen.vibrate(500);
         return true;
      }
   }

   @Override
   public final void snapToTarget() {
      if(this.waypoint >= 0) {
         int targetX = World.getWaypointX(this.waypoint);
         // Arrives when the waypoint x is within one targetDx step or already reached, or when
         // there is no horizontal velocity; moveState 2 tells onEncounter to call returnToIdle.
         if(this.velocityX != 0 && targetX != this.posX >> 16) {
            if(Math.abs(targetX - (this.posX >> 16)) <= Math.abs(this.targetDx >> 16)) {
               this.posX = targetX << 16;
               this.velocityX = 0;
               this.moveState = 2;
            }
         } else {
            this.velocityX = 0;
            this.moveState = 2;
         }
      }

   }
}
