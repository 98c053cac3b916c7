/*
 * Keeps the level's entities in fixed-size static arrays and runs their per-frame update and
 * drawing. Loading code builds entities from a DataReader with readEntities, then sortEntity files
 * each one into the shared all, static, dynamic and waiting lists or into one of two draw-only
 * pools. initRocketShots and initLobbedShots add preallocated shot entities to the same lists, and
 * trySpawn and lobShot reuse them round-robin. Each frame updateAllEntities sends static and
 * dynamic entries through updateEntity, whose switch on actionState handles fuses, falling blocks,
 * path movers and shots, and explode reaches into every list entry. clearAll zeroes every count
 * and releases sprites; positions are 16.16 fixed point, so shifting right by 16 gives pixels.
 */
import java.lang.reflect.Array;

public final class EntityManager {
   /**
    * Number of filled slots in allEntities; explode, findCollider, updateAll, resetAll and
    * resetByType loop only up to this count.
    */
   static int activeCount;
   /**
    * Sixteen preallocated Chaser2 shots that trySpawn hands out in turn.
    */
   private static Chaser2[] rocketShots;
   public static int staticCount;
   public static int dynamicCount;
   /**
    * Entries in pool; these are only moved by followLeader and drawn by renderAll, never put
    * through updateEntity.
    */
   private static int poolCount;
   private static int deferredCount;
   private static int waitingCount;
   /**
    * Three preallocated shots reused by lobShot; null after clearAll until initLobbedShots runs
    * again.
    */
   private static MovingEntity[] lobbedShots;
   /**
    * Grows by one per successful trySpawn; taken modulo 16 it selects the next rocketShots slot.
    */
   private static int nextShotIndex;
   private static int nextLobbedIndex;
   /**
    * Every entity that takes part in explosions, falling collisions and findCollider, up to 80
    * entries.
    */
   private static MovingEntity[] allEntities = new MovingEntity[80];
   /**
    * Draw-only pool of up to 164 entries, filled by sortEntity kind 1 and by its default branch.
    */
   private static MovingEntity[] pool = new MovingEntity[164];
   public static MovingEntity[] staticEntities = new MovingEntity[80];
   public static MovingEntity[] dynamicEntities = new MovingEntity[80];
   /**
    * Second draw-only pool, filled by kind 2 and drawn separately by renderDeferred.
    */
   private static MovingEntity[] deferredPool = new MovingEntity[164];
   /**
    * Entities held back by sortEntity kind 9 with moveType 1 until promoteWaiting moves them into
    * dynamicEntities.
    */
   private static MovingEntity[] waitingEntities = new MovingEntity[80];
   /**
    * One row per link line: from id, from x offset, from y offset, to id, to x offset, to y
    * offset, color.
    */
   private static int[][] linkRecords;
   private static int linkCount;

   /**
    * Plain index into allEntities with no range check; slots at or above activeCount hold whatever
    * was last stored there, or null after clearAll.
    */
   static MovingEntity getEntity(int index) {
      return allEntities[index];
   }

   /**
    * Scans only the dynamic list and returns the first match in list order, or null; the int
    * parameter is not read.
    */
   static MovingEntity findOverlapping(MovingEntity entity, int unused) {
      for(int i = 0; i < dynamicCount; ++i) {
         MovingEntity other = dynamicEntities[i];
         // The mask test passes only for actionState 5, because 1 << 5 is 32 and every other state
         // sets a different bit; the sprite overlap is tested at both entities' pixel positions.
         if(other.onScreen
            && other.alive
            && (1 << other.actionState & 32) != 0
            && Sprite.overlapsOther(entity.sprite, entity.posX >> 16, entity.posY >> 16, other.sprite, other.posX >> 16, other.posY >> 16)) {
            return other;
         }
      }

      return null;
   }

   // Launches the next lobbed shot from origin in an arc towards target.
   public static MovingEntity lobShot(MovingEntity target, MovingEntity origin) {
      // Only three lobbed shots rotate. The index advances only when the slot is free, so a
      // busy slot makes the call do nothing until that entity is reset.
      int slot = nextLobbedIndex % 3;
      MovingEntity shot = lobbedShots[slot];
      if(!shot.alive) {
         shot.alive = true;
         shot.sprite.visible = true;
         shot.setAction(0);
         ++nextLobbedIndex;
         shot.moveType = 2;
         // Horizontal gap in pixels, while the vertical gap below uses the centers of both
         // entities.
         int dx = (target.posX >> 16) - (origin.posX >> 16);
         int dy = target.centerY() - origin.centerY();
         int distanceSq = dx * dx + dy * dy;
         // Straight-line distance in pixels, found through the squared distance.
         int distance = DrawUtil.sqrt(distanceSq);
         // 943718 is 14.4 in 16.16 fixed point and is the shot's launch speed, so steps is the
         // number of updates needed to cover the distance. For a distance of 144 pixels, (144 <<
         // 16) / 943718 gives 10.
         int steps = (distance << 16) / 943718;
         // The aimed vertical speed is lifted by half of (steps + 1) times 163840, which offsets
         // the 163840 of gravity that case 25 adds each update. With 10 steps and no height
         // difference, dy becomes -11 * 163840 / 2 = -901120, about 13.75 pixels per update
         // upward.
         dy = dy * 943718 / distance - (steps + 1) * 163840 / 2;
         // Scales the horizontal gap so the aimed vector has magnitude 943718 before the lift is
         // added.
         dx = dx * 943718 / distance;
         // Drops the fractional part, so the shot starts on a whole pixel in x.
         shot.posX = origin.posX >> 16 << 16;
         shot.posY = origin.centerY() << 16;
         shot.setVelocity(dx, dy);
         // Lifetime counter that case 25 with moveType 2 counts down once per update.
         shot.priority = 30;
      }

      // Always returns null, even when a lobbed shot was launched.
      return null;
   }

   // Moves waiting entities to the dynamic list, lowest positive order value first.
   public static final void promoteWaiting() {
      // Runs one pass per waiting entity, and each pass promotes at most one. With moveTypes 3, 1
      // and 0, the first pass promotes the 1, the second the 3, and the third finds nothing, so
      // the 0 stays.
      for(int pass = 0; pass < waitingCount; ++pass) {
         int lowest = Integer.MAX_VALUE;
         int found = -1;

         for(int i = 0; i < waitingCount; ++i) {
            MovingEntity candidate = waitingEntities[i];
            // Only positive moveType values count, and the strict less-than keeps the earliest
            // index when two share the lowest value.
            if(candidate.moveType > 0 && candidate.moveType < lowest) {
               lowest = candidate.moveType;
               found = i;
            }
         }

         if(found >= 0) {
            // The entity is added to the dynamic list but stays in waitingEntities; waitingCount
            // is not reduced.
            dynamicEntities[dynamicCount++] = waitingEntities[found];
            // Zeroing moveType marks the entity as promoted. Without it, later passes, or later
            // calls, would pick the same entity and add it to the dynamic list again.
            waitingEntities[found].moveType = 0;
         }
      }

   }

   /**
    * Creates the rocket shots and registers each one in both the dynamic and the all lists, using
    * 16 of the 80 slots in each; the int parameter is not read.
    */
   public static void initRocketShots(int unused) {
      Sprite.acquire(4);
      rocketShots = new Chaser2[16];

      for(int i = 0; i < 16; ++i) {
         rocketShots[i] = new Chaser2((short)4);
         // Shots get entityIds 100 to 115.
         rocketShots[i].entityId = (short)(i + 100);
         dynamicEntities[dynamicCount++] = rocketShots[i];
         allEntities[activeCount++] = rocketShots[i];
      }

   }

   /**
    * Looks the id up through getEntityById, so an id outside the tile map's entity array changes
    * nothing.
    */
   static final void setEntityMode(int id, int action) {
      MovingEntity entity;
      if((entity = getEntityById(id)) != null) {
         entity.setAction(action);
      }

   }

   /**
    * Reads one record per array slot, so the array length decides how many records are read. Each
    * record is a type byte followed by whatever loadState reads for that type.
    */
   static final void readEntities(DataReader reader, MovingEntity[] entities) {
      for(int i = 0; i < entities.length; ++i) {
         // Reads an unsigned byte and narrows it to byte, so values 128 to 255 become negative and
         // take the default branch.
         byte type = (byte)reader.readUnsignedByte();
         MovingEntity entity;
         switch(type) {
         case 3:
            entity = new Tank();
            break;
         case 4:
            entity = new Frog();
            break;
         case 5:
            entity = new EnemyAgent();
            break;
         case 6:
            entity = new Player2();
            break;
         case 7:
         case 8:
         case 9:
         default:
            // Types 7, 8, 9 and any unlisted type become a plain MovingEntity.
            entity = new MovingEntity();
            break;
         case 10:
            entity = new Rocket();
            break;
         case 11:
            entity = new Chaser();
            break;
         case 12:
            entity = new Level();
            break;
         case 13:
            entity = new ChaserAi();
         }

         // loadState receives the type byte as well as the reader.
         entity.loadState(reader, type);
         entities[i] = entity;
      }

   }

   public static void startFadeOut(MovingEntity entity) {
      // From here on priority is the fade countdown and moveType 3 selects the countdown branch in
      // updateEntity case 25.
      entity.priority = 5;
      entity.moveType = 3;
      entity.setAction(1);
      entity.setVelocity(0, 0);
      // Vibrates for 100 each time a fade starts.
      GameScreen.vibrate(100);
   }

   // Puts a loaded entity into the update and render lists that fit its kind.
   static final void sortEntity(MovingEntity entity, int kind) {
      // Static, dynamic, waiting and allEntities hold 80 entries each with no bounds check, and
      // both shot arrays already take 19 of allEntities and dynamicEntities. Only kinds 1 and
      // 2 drop entities silently when their 164-entry pools are full.
      if(entity != null) {
         // Each kind decides whether saveState runs, whether a sprite is created and which lists
         // receive the entity.
         switch(kind) {
         case 0:
            entity.createSprite();
            // A kind 0 entity with moveType 7 goes to the dynamic list like kind 7; every other
            // kind 0 entity is static.
            if(entity.moveType == 7) {
               dynamicEntities[dynamicCount++] = entity;
               allEntities[activeCount++] = entity;
               break;
            }

            staticEntities[staticCount++] = entity;
            allEntities[activeCount++] = entity;
            break;
         case 1:
            if(poolCount < 164) {
               entity.createSprite();
               pool[poolCount] = entity;
               ++poolCount;
            }
            break;
         case 2:
            if(deferredCount < 164) {
               entity.createSprite();
               deferredPool[deferredCount] = entity;
               ++deferredCount;
            }
            break;
         case 5:
            entity.saveState(0);
            entity.createSprite();
            // Kind 5 clears moveType after saveState, so updateEntity sees moveType 0 for this
            // entity.
            entity.moveType = 0;
            dynamicEntities[dynamicCount++] = entity;
            allEntities[activeCount++] = entity;
            break;
         case 6:
            entity.saveState(0);
            entity.createSprite();
            staticEntities[staticCount++] = entity;
            allEntities[activeCount++] = entity;
            break;
         case 7:
         case 15:
            entity.createSprite();
            dynamicEntities[dynamicCount++] = entity;
            allEntities[activeCount++] = entity;
            break;
         case 8:
            entity.createSprite();
            staticEntities[staticCount++] = entity;
            allEntities[activeCount++] = entity;
            break;
         case 9:
            // Kind 9 entities start dead, so updateEntity only animates them until something sets
            // alive again.
            entity.alive = false;
            entity.createSprite();
            // Only moveType 1 entities wait for promoteWaiting; the rest go straight into the
            // static list.
            if(entity.moveType == 1) {
               waitingEntities[waitingCount++] = entity;
            } else {
               staticEntities[staticCount++] = entity;
            }

            allEntities[activeCount++] = entity;
            break;
         case 10:
            entity.saveState(0);
            entity.createSprite();
            staticEntities[staticCount++] = entity;
            allEntities[activeCount++] = entity;
            // Rockets whose moveType is 11, 13, 15 or 98 are also registered with Level. The cast
            // assumes any entity sorted as kind 10 is a Rocket.
            if(entity.moveType != 11 && entity.moveType != 15 && entity.moveType != 13 && entity.moveType != 98) {
               break;
            }

            Level.registerRocket((Rocket)entity);
            break;
         case 11:
         case 13:
            entity.saveState(0);
            entity.createSprite();
            dynamicEntities[dynamicCount++] = entity;
            allEntities[activeCount++] = entity;
            break;
         case 12:
            entity.saveState(0);
            entity.createSprite();
            staticEntities[staticCount++] = entity;
            allEntities[activeCount++] = entity;
            break;
         case 14:
            entity.createSprite();
            staticEntities[staticCount++] = entity;
            allEntities[activeCount++] = entity;
            // Kind 14 starts with inView false.
            entity.inView = false;
            break;
         case 26:
         case 27:
            // Kinds 26 and 27 are listed without createSprite().
            dynamicEntities[dynamicCount++] = entity;
            allEntities[activeCount++] = entity;
            break;
         default:
            // Any kind not listed goes to the draw-only pool, as kind 1 does.
            entity.createSprite();
            pool[poolCount] = entity;
            ++poolCount;
         }
      }

   }

   // Damages the player and nearby entities within the given radius of the source.
   public static void explode(MovingEntity source, int radius, boolean hurtPlayer) {
      // An armed fuse that explodes is marked actionState 32 and dead, which the filter below uses
      // to skip it in this and later blasts.
      if(source.actionState == 0 && source.moveType == 7) {
         source.actionState = 32;
         source.alive = false;
      }

      int sourceX = source.posX >> 16;
      int sourceY = source.posY >> 16;
      int playerY = GameScreen.player.posY >> 16;
      int playerX;
      // The player's edge nearer to the source is used, so a wide sprite is hit from whichever
      // side faces the blast.
      if(source.posX >> 16 < GameScreen.player.posX >> 16) {
         playerX = GameScreen.player.getLeft();
      } else {
         playerX = GameScreen.player.getRight();
      }

      // Squared distance is compared with the squared radius to avoid a square root. With radius
      // 75 and the player 60 pixels across and 40 down, 3600 + 1600 = 5200 is below 5625, so the
      // player is hit, but only while player.timer is above 0.
      if(hurtPlayer && GameScreen.player.active && (playerX - sourceX) * (playerX - sourceX) + (playerY - sourceY) * (playerY - sourceY) < radius * radius && GameScreen.player.timer > 0) {
         // A source with moveType 99 passes 25 to tickTimer, any other source 15.
         if(source.moveType == 99) {
            GameScreen.player.tickTimer(25);
         } else {
            GameScreen.player.tickTimer(15);
         }
      }

      // Walks allEntities, so draw-only pool entries are never affected.
      for(int i = 0; i < activeCount; ++i) {
         MovingEntity other = allEntities[i];
         // Entities sharing the source's entityId are never hit, and this includes the source
         // itself.
         if(other.entityId != source.entityId && other.onScreen && other.alive && other.actionState != 32) {
            int otherX;
            // Targets in actionState 10 also use their edge nearer the source, as the player does.
            if(other.actionState == 10) {
               if(source.posX >> 16 < other.posX >> 16) {
                  otherX = other.getLeft();
               } else {
                  otherX = other.getRight();
               }
            } else {
               otherX = other.posX >> 16;
            }

            int otherY = other.posY >> 16;
            // The same squared-distance test as for the player, using the chosen x and the
            // target's top pixel row.
            if((otherX - sourceX) * (otherX - sourceX) + (otherY - sourceY) * (otherY - sourceY) < radius * radius) {
               switch(other.actionState) {
               case 0:
                  if(other.moveType == 7) {
                     other.tickTimer(999);
                     // A hit actionState 0, moveType 7 entity is re-armed with stateTicks 5. Its
                     // own case 0 countdown then explodes it on the fourth later update, which
                     // chains explosions.
                     armFuse(other);
                  }
                  break;
               case 10:
                  // Targets whose timer is already negative are skipped.
                  if(other.timer >= 0) {
                     // A source with variant 9 or 98 passes 25, unless the target's moveType is 13
                     // or 98. Otherwise a moveType 99 source passes 25 under the same exclusion, a
                     // moveType 7 source passes 15, and any other source does nothing.
                     if(source.variant != 9 && source.variant != 98) {
                        if(source.moveType == 99) {
                           if(other.moveType != 13 && other.moveType != 98) {
                              other.tickTimer(25);
                           }
                           break;
                        }

                        if(source.moveType == 7) {
                           other.tickTimer(15);
                        }
                        break;
                     }

                     if(other.moveType != 13 && other.moveType != 98) {
                        other.tickTimer(25);
                     }
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }

   }

   /**
    * Handles one entity for one frame. Off-screen entities are skipped entirely, dead ones only
    * animate, and live ones run their actionState behavior and then move by their velocity.
    */
   private static final void updateEntity(MovingEntity entity, MovingEntity player) {
      if(entity != null) {
         // The 360-pixel margin keeps entities near the view updating before they become visible.
         entity.checkOnScreen(World.scrollX, World.scrollY, 360);
         if(entity.onScreen) {
            entity.followLeader();
            if(!entity.alive) {
               entity.animate(0);
            } else {
               // Velocity is reset to the target velocity every update, so a change made in the
               // switch below lasts for this update's applyVelocity only, unless it also changes
               // the target through setVelocity.
               entity.velocityX = entity.targetDx;
               entity.velocityY = entity.targetDy;
               switch(entity.actionState) {
               case 0:
                  if(entity.moveType == 7) {
                     // The same fuse as case 10, armed by armFuse with stateTicks 5.
                     if(--entity.stateTicks == 1) {
                        explode(entity, 65, true);
                     }
                  }
                  break;
               case 5:
               case 6:
               case 11:
               case 12:
               case 13:
               case 28:
               case 29:
                  entity.onEncounter(player);
                  break;
               case 7:
                  // actionState 7 is a falling, carryable block; nextX and nextY below are its
                  // pixel position after this update's velocity is applied.
                  entity.fallStep();
                  int nextX = entity.posX + entity.velocityX >> 16;
                  int nextY = entity.posY + entity.velocityY >> 16;
                  if(entity.velocityY == 0) {
                     // A block standing still either rides a carrier, when leaderId is set, or
                     // looks for a rising platform to land on.
                     if(entity.leaderId != -1) {
                        // Drop off the carrier once it is no longer underneath.
                        if(!Sprite.overlapsOther(entity.sprite, nextX, nextY + 1, entity.leader.sprite, entity.leader.posX >> 16, entity.leader.posY >> 16)) {
                           // Gravity resumes at 163840 once the entity leaves the carrier, and the
                           // speed is capped at that value when fallStep returns false.
                           nextY = entity.posY + entity.velocityY >> 16;
                           entity.velocityY = 163840;
                           entity.leaderId = -1;
                           if(!entity.fallStep() && entity.velocityY > 163840) {
                              entity.velocityY = 163840;
                           }
                        }

                        // When the carrier rises and any tile with flags in 983040 overlaps the
                        // block, the block is crushed with tickTimer(999).
                        if(entity.leader.targetDy < 0) {
                           if(0 != World.tileMap.scanTiles(entity.getLeft(), entity.getTop(), entity.getRight(), entity.getBottom(), true, 983040)) {
                              entity.tickTimer(999);
                              break;
                           }
                        } else if(entity.leader.targetDy > 0 && 0 != World.tileMap.scanTiles(entity.getLeft() + 1, entity.getBottom() - 1, entity.getRight() - 1, entity.getBottom() + 1, true, 983040)) {
                           entity.posY = (entity.getBottom() + 1) / 36 * 36 << 16;
                           entity.leaderId = -1;
                           break;
                        }
                     } else if(entity.leaderId == -1) {
                        // Only static entities in actionState 8 that are moving up are checked,
                        // and only when the block would touch one next update and that platform's
                        // bottom lies below the block's top.
                        for(int i = 0; i < staticCount; ++i) {
                           MovingEntity platform = staticEntities[i];
                           if(platform.actionState == 8 && platform.targetDy < 0 && Sprite.overlapsOther(entity.sprite, nextX, nextY + 1, platform.sprite, platform.posX >> 16, platform.posY >> 16) && platform.getBottom() > entity.getTop()) {
                              entity.posY = MovingEntity.computeFixedY(platform, 0);
                              entity.attachTo(platform);
                           }
                        }
                     }
                  }

                  // Falling blocks look for something to land on among allEntities. Mask 11168 has
                  // bits 5, 7, 8, 9, 11 and 13 set, so only those actionStates are candidates, and
                  // only when getDepth is at or above the candidate's top.
                  if(entity.velocityY > 0) {
                     MovingEntity hit = null;

                     for(int i = 0; i < activeCount; ++i) {
                        MovingEntity other = allEntities[i];
                        if(other.entityId != entity.entityId && (1 << other.actionState & 11168) != 0 && Sprite.overlapsOther(other.sprite, other.posX >> 16, other.posY >> 16, entity.sprite, entity.posX >> 16, nextY) && entity.getDepth() <= other.getTop()) {
                           hit = allEntities[i];
                           break;
                        }
                     }

                     if(hit != null) {
                        // Landing on state 11 or 5 destroys both entities and counts one in
                        // levelStats[3]; for state 5 the break also leaves the switch, skipping
                        // the push check below.
                        if(hit.actionState == 11) {
                           hit.tickTimer(999);
                           entity.tickTimer(999);
                           ++GameScreen.levelStats[3];
                        } else if(hit.actionState != 13) {
                           if(hit.actionState == 5) {
                              hit.tickTimer(999);
                              entity.tickTimer(999);
                              ++GameScreen.levelStats[3];
                              break;
                           }

                           // Landing on state 7, 8 or 9 stops the fall; on another block both
                           // become dead and this one stacks on it, and on a platform it rides
                           // along.
                           entity.velocityY = 0;
                           if(hit.actionState == 7) {
                              hit.alive = false;
                              entity.alive = false;
                              entity.posY = MovingEntity.computeFixedY(hit, 0);
                              entity.attachTo(hit);
                           } else if(hit.actionState == 8) {
                              entity.posY = MovingEntity.computeFixedY(hit, 0);
                              entity.attachTo(hit);
                           }
                        }
                     }
                  }

                  // While the player is in actionState 4, it is treated as a Frog pushing the
                  // block whose id is in pushedId.
                  if(player.actionState == 4) {
                     int carriedId = ((Frog)player).pushedId;
                     if(carriedId == entity.entityId) {
                        boolean touching = Sprite.overlapsOther(player.sprite, player.posX >> 16, (player.posY >> 16) + 1, entity.sprite, nextX, nextY);
                        // The push ends if the block is moving vertically, no longer touches the
                        // player from above, sits on the side the player faces away from, or the
                        // player moves vertically.
                        boolean release = entity.velocityY != 0;
                        if(touching) {
                           if(carriedId == entity.entityId && player.moveType != 13) {
                              if(player.posX >> 16 < entity.posX >> 16 && player.sprite.flipped != 0) {
                                 release = true;
                              }

                              if(player.posX >> 16 > entity.posX >> 16 && player.sprite.flipped != 1) {
                                 release = true;
                              }

                              if(player.targetDy != 0) {
                                 release = true;
                              }
                           }
                        } else if(carriedId == entity.entityId) {
                           release = true;
                        }

                        if(release) {
                           ((Frog)player).releasePushed(entity.entityId);
                        }
                     }
                  }
                  break;
               case 8:
                  // moveState 1 means the platform is still travelling along its path;
                  // snapToTarget may switch it to 2 on arrival.
                  if(entity.moveState == 1) {
                     entity.snapToTarget();
                     // With targetSlot 1 the platform carries on to the next waypoint on arrival;
                     // otherwise its x is rounded down to a whole pixel.
                     if(entity.targetSlot == 1) {
                        if(entity.moveState == 2) {
                           short next = World.nextWaypoint(entity.waypoint);
                           if(next != -1) {
                              entity.moveToWaypoint(next, entity.speedPercent);
                           }
                        }
                     } else {
                        entity.posX = entity.posX >> 16 << 16;
                     }

                     // The trigger is switched off once at path end. Setting pendingAction to -1
                     // prevents repeating it.
                     if(entity.moveState == 2 && entity.pendingAction >= 0) {
                        World.setScriptLink(false, entity.pendingAction);
                        entity.pendingAction = -1;
                     }
                  }
                  break;
               case 10:
                  // The fuse fires once, when stateTicks counts down to 1. Kinds 9 and 98 use the
                  // smaller radius of 65, others 75.
                  if(--entity.stateTicks == 1) {
                     if(entity.variant != 9 && entity.variant != 98) {
                        explode(entity, 75, true);
                     } else {
                        explode(entity, 65, true);
                     }
                  }

                  // onEncounter runs on every update in actionState 10, whether or not the fuse
                  // fired.
                  entity.onEncounter(player);
                  break;
               case 14:
                  switch(entity.moveType) {
                  // moveType 1 follows waypoints; moveType 2 flies on freely once the path ends.
                  case 1:
                     if(entity.moveState == 1) {
                        // Speed is captured before the final snapToTarget step, so the entity
                        // continues at its path speed after switching to moveType 2.
                        int speedX = entity.targetDx;
                        int speedY = entity.targetDy;
                        entity.snapToTarget();
                        if(entity.moveState == 2) {
                           short next = World.nextWaypoint(entity.waypoint);
                           if(next != -1) {
                              entity.moveToWaypoint(next, entity.speedPercent);
                           }
                        }

                        if(entity.moveState == 2) {
                           entity.moveType = 2;
                           entity.setVelocity(speedX, speedY);
                        }
                     }
                     break;
                  case 2:
                     // inView is set only around this checkOnScreen call, whose margin is 36. Once
                     // the entity leaves that area it stops, hides and takes moveType 99, which no
                     // branch here handles, so it stays idle.
                     entity.inView = true;
                     if(!entity.checkOnScreen(World.scrollX, World.scrollY, 36)) {
                        entity.setVelocity(0, 0);
                        entity.sprite.visible = false;
                        entity.moveType = 99;
                     }

                     entity.inView = false;
                     break;
                  default:
                     break;
                  }
                  break;
               case 15:
                  // Same waypoint handling as case 8, but without the targetSlot branch.
                  if(entity.moveState == 1) {
                     entity.snapToTarget();
                     if(entity.moveState == 2) {
                        short next = World.nextWaypoint(entity.waypoint);
                        if(next != -1) {
                           entity.moveToWaypoint(next, entity.speedPercent);
                        }
                     }

                     if(entity.moveState == 2 && entity.pendingAction >= 0) {
                        World.setScriptLink(false, entity.pendingAction);
                        entity.pendingAction = -1;
                     }
                  }
                  break;
               case 25:
                  switch(entity.moveType) {
                  case 2:
                     // Here priority is the remaining lifetime set by lobShot. Timing out or
                     // touching a tile starts a 5-update fade (startFadeOut), after which moveType
                     // 3 resets the entity.
                     if(--entity.priority <= 0) {
                        startFadeOut(entity);
                     } else if(World.tileMap.flagsAt(entity.posX >> 16, entity.centerY(), 983040) != 0) {
                        startFadeOut(entity);
                     } else {
                        entity.velocityY += 163840;
                     }

                     // Margin 0 here, unlike the 360 used above, so the shot is freed as soon as
                     // it leaves the view itself.
                     if(!entity.checkOnScreen(World.scrollX, World.scrollY, 0)) {
                        resetEntity(entity);
                     }
                     break;
                  case 3:
                     if(--entity.priority <= 0) {
                        resetEntity(entity);
                     }
                     break;
                  // moveType 5 falls until a tile flagged in 983040 lies under its bottom edge,
                  // and is freed 240 pixels outside the view.
                  case 5:
                     if(World.tileMap.flagsAt(entity.posX >> 16, entity.getBottom(), 983040) != 0) {
                        startFadeOut(entity);
                     } else {
                        entity.velocityY += 163840;
                     }

                     if(!entity.checkOnScreen(World.scrollX, World.scrollY, 240)) {
                        resetEntity(entity);
                     }
                     break;
                  default:
                     if(!entity.checkOnScreen(World.scrollX, World.scrollY, 0)) {
                        resetEntity(entity);
                     }
                  }
                  break;
               case 26:
                  ChaserAi.tickAi(entity, player);
                  break;
               case 27:
                  // actionState 27 is a homing projectile; priority counts down its steering time
                  // and steering stops once it reaches zero.
                  if(entity.timer > 0) {
                     --entity.priority;
                     if(entity.priority > 0) {
                        // Steers toward the player's x and vertical center, both in fixed point.
                        GameScene.steerToward(entity, player.posX, player.centerY() << 16, 10, 23);
                     }

                     // A hit is only possible while the player's moveType is not 7 and the player
                     // is active, and it passes 15 to tickTimer only while the player's timer is
                     // positive.
                     if(player.moveType != 7 && player.active && Sprite.overlapsOther(entity.sprite, entity.posX >> 16, entity.posY >> 16, player.sprite, player.posX >> 16, player.posY >> 16)) {
                        if(player.timer > 0) {
                           player.tickTimer(15);
                        }

                        // After a hit the entity is left with timer 0, so this branch is skipped
                        // on later updates.
                        entity.priority = 0;
                        entity.setVelocity(0, 0);
                        entity.showAnim(1);
                        entity.timer = 0;
                     }
                  }
                  break;
               default:
                  break;
               }

               // Movement and animation run after the switch for every live, on-screen entity.
               entity.applyVelocity();
               entity.animate(0);
            }
         }
      }

   }

   /**
    * Draws the draw-only pool, the static list and the link lines; the dynamic list and the
    * deferred pool are drawn by renderDynamic and renderDeferred.
    */
   static final void renderAll(Painter painter, int offsetX, int offsetY) {
      painter.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);

      int i;
      for(i = 0; i < poolCount; ++i) {
         // Pool entries are drawn when within 120 pixels of the view.
         pool[i].drawNearScreen(offsetX, offsetY, 120);
      }

      for(i = 0; i < staticCount; ++i) {
         staticEntities[i].paint(painter, offsetX, offsetY);
      }

      painter.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);

      // Link ends are resolved by id on every frame, so a link follows its entities as they move.
      for(i = 0; i < linkCount; ++i) {
         MovingEntity from = getEntityById(linkRecords[i][0]);
         MovingEntity to = getEntityById(linkRecords[i][3]);
         // A line is drawn when either end is on screen; each end is the entity's pixel position
         // plus its stored offset, minus the view offset.
         if(from.onScreen || to.onScreen) {
            painter.setColor(linkRecords[i][6]);
            painter.drawLine((from.posX >> 16) + linkRecords[i][1] - offsetX, (from.posY >> 16) + linkRecords[i][2] - offsetY, (to.posX >> 16) + linkRecords[i][4] - offsetX, (to.posY >> 16) + linkRecords[i][5] - offsetY);
         }
      }

   }

   /**
    * Releases each non-null entry's sprite and clears the slot; a null array is ignored.
    */
   public static void disposeAll(MovingEntity[] entities) {
      if(entities != null) {
         for(int i = 0; i < entities.length; ++i) {
            if(entities[i] != null) {
               entities[i].releaseSprite();
               entities[i] = null;
            }
         }
      }

   }

   /**
    * Stores a link line between two entities by id; returns false without storing when all 16 rows
    * are used. Ids are not checked here, only looked up when drawing.
    */
   public static boolean addLink(int fromId, int fromOffsetX, int fromOffsetY, int toId, int toOffsetX, int toOffsetY, int color) {
      if(linkCount >= 16) {
         return false;
      } else {
         linkRecords[linkCount][0] = fromId;
         linkRecords[linkCount][1] = fromOffsetX;
         linkRecords[linkCount][2] = fromOffsetY;
         linkRecords[linkCount][3] = toId;
         linkRecords[linkCount][4] = toOffsetX;
         linkRecords[linkCount][5] = toOffsetY;
         linkRecords[linkCount][6] = color;
         ++linkCount;
         return true;
      }
   }

   /**
    * Fires the next rocket shot from the rocket, which is only allowed while its cooldown is
    * negative. Returns true when a shot was launched.
    */
   public static boolean trySpawn(Rocket rocket) {
      int slot = nextShotIndex % 16;
      // The index advances only on success. A still-alive shot in the next slot therefore blocks
      // all spawns until it dies, rather than a later slot being tried.
      if(rocket.cooldown >= 0 || rocketShots[slot].alive) {
         return false;
      } else {
         Chaser2 shot = rocketShots[slot];
         int left = rocket.getLeft();
         int top = rocket.posY >> 16;
         byte type = rocket.moveType;
         // The shot gets a countdown of 70 and is marked on screen at once.
         shot.countdown = 70;
         shot.onScreen = true;
         shot.alive = true;
         shot.sprite.visible = true;
         // A rocket with moveType 12 fires from its left edge 2 pixels higher; others fire 15
         // pixels further left and 1 pixel lower.
         if(type == 12) {
            shot.posX = left << 16;
            shot.posY = top - 2 << 16;
         } else {
            shot.posX = left - 15 << 16;
            shot.posY = top + 1 << 16;
         }

         // -786432 is -12 in 16.16, so the shot flies left at 12 pixels per update.
         shot.setVelocity(-786432, 0);
         shot.setAction(0);
         shot.moveType = 1;
         ++nextShotIndex;
         return true;
      }
   }

   static MovingEntity getEntityById(int id) {
      // Ids outside the entities array return null. renderAll dereferences the result without a
      // check, so link records must hold valid ids.
      if(id >= 0 && id < World.tileMap.entities.length) {
         return World.tileMap.entities[id];
      } else {
         (new StringBuffer()).append(" ENTITY ID IS OUT OF AREA :").append(id).toString();
         Platform.retainLock();
         return null;
      }
   }

   /**
    * Returns the first allEntities entry whose sprite would overlap the entity after its
    * horizontal move, testing the next x at the current y. Mask 672 has bits 5, 7 and 9 set, so
    * only those actionStates block; the int parameter is not read.
    */
   static MovingEntity findCollider(MovingEntity entity, int unused) {
      for(int i = 0; i < activeCount; ++i) {
         MovingEntity other = allEntities[i];
         if(other.entityId != entity.entityId && (1 << other.actionState & 672) != 0 && Sprite.overlapsOther(other.sprite, other.posX >> 16, other.posY >> 16, entity.sprite, entity.posX + entity.velocityX >> 16, entity.posY >> 16)) {
            return allEntities[i];
         }
      }

      return null;
   }

   /**
    * Only refreshes each entity's onScreen flag with the 360-pixel margin; nothing moves.
    */
   public static final void updateAll() {
      for(int i = 0; i < activeCount; ++i) {
         if(allEntities[i] != null) {
            allEntities[i].checkOnScreen(World.scrollX, World.scrollY, 360);
         }
      }

   }

   /**
    * Creates the three lobbed shots, adds them to the dynamic and all lists, and leaves them dead
    * and hidden until lobShot fires one; the int parameter is not read.
    */
   public static void initLobbedShots(int unused) {
      Sprite.acquire(5);
      lobbedShots = new MovingEntity[3];

      for(int i = 0; i < 3; ++i) {
         lobbedShots[i] = new MovingEntity();
         lobbedShots[i].actionState = 25;
         // Ids 100 to 102 are also used by rocketShots 0 to 2, so entityId comparisons treat those
         // pairs as the same owner.
         lobbedShots[i].entityId = (short)(i + 100);
         lobbedShots[i].setType((short)5);
         lobbedShots[i].moveType = 0;
         lobbedShots[i].alive = false;
         lobbedShots[i].sprite.visible = false;
         dynamicEntities[dynamicCount++] = lobbedShots[i];
         allEntities[activeCount++] = lobbedShots[i];
      }

   }

   /**
    * Frees a shot: alive false makes its slot available to lobShot again.
    */
   public static void resetEntity(MovingEntity entity) {
      entity.alive = false;
      entity.sprite.visible = false;
      entity.priority = 0;
      entity.moveType = 0;
   }

   /**
    * Draws every dynamic entity, including the preallocated shots, through paint.
    */
   static final void renderDynamic(Painter painter, int offsetX, int offsetY) {
      painter.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);

      for(int i = 0; i < dynamicCount; ++i) {
         dynamicEntities[i].paint(painter, offsetX, offsetY);
      }

   }

   /**
    * Calls resetPosition(-1, -1) on every allEntities entry, then on every rocket shot if they
    * exist.
    */
   public static void resetAll() {
      for(int i = 0; i < activeCount; ++i) {
         if(allEntities[i] != null) {
            allEntities[i].resetPosition(-1, -1);
         }
      }

      if(rocketShots != null) {
         for(int i = 0; i < rocketShots.length; ++i) {
            rocketShots[i].resetPosition(-1, -1);
         }
      }

   }

   /**
    * Resets only entities whose typeId is 7; the int parameter is not read.
    */
   public static void resetByType(int unused) {
      for(int i = 0; i < activeCount; ++i) {
         if(allEntities[i] != null && allEntities[i].typeId == 7) {
            allEntities[i].resetPosition(-1, -1);
         }
      }

   }

   public static void armFuse(MovingEntity entity) {
      // alive is set too, so a dead entity hit in case 0 is processed again by updateEntity.
      entity.stateTicks = 5;
      entity.alive = true;
   }

   /**
    * Draws the deferred pool with the same 120-pixel margin as the main pool.
    */
   static final void renderDeferred(Painter painter, int offsetX, int offsetY) {
      painter.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);

      for(int i = 0; i < deferredCount; ++i) {
         deferredPool[i].drawNearScreen(offsetX, offsetY, 120);
      }

   }

   /**
    * Zeroes all counts, then releases sprites and clears every array, including the tile map's
    * entity array.
    */
   static final void clearAll() {
      activeCount = 0;
      staticCount = 0;
      dynamicCount = 0;
      poolCount = 0;
      deferredCount = 0;
      waitingCount = 0;
      linkCount = 0;
      if(World.tileMap != null) {
         disposeAll(World.tileMap.entities);
      }

      disposeAll(lobbedShots);
      disposeAll(rocketShots);
      // Both shot arrays are set to null here, so initRocketShots and initLobbedShots must run
      // again before trySpawn or lobShot.
      lobbedShots = null;
      rocketShots = null;
      disposeAll(allEntities);
      disposeAll(pool);
      disposeAll(staticEntities);
      disposeAll(dynamicEntities);
      disposeAll(deferredPool);
      disposeAll(waitingEntities);
   }

   /**
    * Static entities are updated before dynamic ones, so an explosion or landing caused by a
    * static entity is seen by dynamic entities in the same frame. Pool entries only follow their
    * leaders.
    */
   static final void updateAllEntities(MovingEntity player) {
      int i;
      for(i = 0; i < staticCount; ++i) {
         updateEntity(staticEntities[i], player);
      }

      for(i = 0; i < dynamicCount; ++i) {
         updateEntity(dynamicEntities[i], player);
      }

      for(i = 0; i < poolCount; ++i) {
         pool[i].followLeader();
      }

      for(i = 0; i < deferredCount; ++i) {
         deferredPool[i].followLeader();
      }

   }

   static {
      // A 16 by 7 int array backing the link records.
      linkRecords = (int[][])Array.newInstance(Integer.TYPE, new int[]{16, 7});
      linkCount = 0;
   }
}
