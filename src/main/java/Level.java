/**
 * Runs a scripted rocket barrage in timed steps, with Rocket objects registered into fifteen
 * static slots and each slot owning a spawn table of nine three-value steps. A tank encounter
 * starts the sequence once this entity is within a screen width of the scroll position. Each later
 * encounter advances a step only when every slot's done flag is 1, and it launches each live
 * rocket with that step's values. Slots, flags and the step counter are static, so every Level
 * instance shares them. Once slots 0 to 4 and 6 are all down or empty, the entity switches action,
 * stops stepping and may trigger a linked world script.
 */
public final class Level extends MovingEntity {
    /**
     * These fifteen fields each hold the same array as the matching spawnTables entry; the methods
     * read the tables only through spawnTables.
     */
    private static short[] spawnTable0;
    private static short[] spawnTable1;
    private static short[] spawnTable2;
    private static short[] spawnTable3;
    private static short[] spawnTable4;
    private static short[] spawnTable5;
    private static short[] spawnTable6;
    private static short[] spawnTable7;
    private static short[] spawnTable8;
    private static short[] spawnTable9;
    private static short[] spawnTable10;
    private static short[] spawnTable11;
    private static short[] spawnTable12;
    private static short[] spawnTable13;
    private static short[] spawnTable14;
    /**
     * Indexed by slot, then by step * 3; each inner table has 27 entries, which is nine steps, so
     * step must lie between 0 and 8 when a table is read.
     */
    private static short[][] spawnTables;
    /**
     * Per-slot flag: 1 when the slot has nothing pending this step (empty, down, skipped, or
     * reported through markDone), and 0 after updateSlot launched its rocket.
     */
    private static short[] doneFlags;
    /**
     * Shared by all instances; the index is the zero-based slot, matching the spawn table with the
     * same index.
     */
    public static Rocket[] rockets;
    /**
     * Index of the next step to run; after the last step it reaches 9, which onEncounter wraps
     * back to 0 before it is used.
     */
    private static short step;

    /**
     * targetSlot is one-based, so a rocket asking for slot 1 lands at index 0; values outside 1 to
     * 15 are ignored, leaving the rocket unregistered and its slot field unchanged.
     */
    public static void registerRocket(Rocket rocket) {
        if (rocket.targetSlot <= Level.rockets.length && rocket.targetSlot > 0) {
            rocket.slot = rocket.targetSlot - 1;
            Level.rockets[rocket.slot] = rocket;
        }
    }

    /**
     * Takes a zero-based slot; setting the flag back to 1 is what lets onEncounter move on once
     * all slots report done.
     */
    public static void markDone(int slot) {
        Level.doneFlags[slot] = 1;
    }

    /**
     * Decides one slot's part in the current step. A missing or finished rocket (actionState 32,
     * moveType 99 or 100) counts as done at once. Otherwise a -1 first value in this step's triple
     * means the slot sits the step out. Any other triple is passed to launch with the flag
     * cleared, so the step waits for that rocket.
     */
    private static void updateSlot(int slot) {
        if (Level.rockets[slot] == null
                || Level.rockets[slot].actionState == 32
                || Level.rockets[slot].moveType == 99
                || Level.rockets[slot].moveType == 100) {
            Level.doneFlags[slot] = 1;
            // Slots 4 and 6 each pair with the next slot: when one reaches moveType 100, its
            // partner 5 or 7 is shut down and marked done too, which is why onEncounter never
            // checks 5 and 7 directly.
            if (Level.rockets[slot] != null && ((slot == 4 && Level.rockets[slot].moveType == 100)
                    || (slot == 6 && Level.rockets[slot].moveType == 100))) {
                if (Level.rockets[slot + 1] != null && Level.rockets[slot + 1].actionState != 32) {
                    Level.rockets[slot + 1].actionState = 32;
                    Level.rockets[slot + 1].alive = false;
                    Level.rockets[slot + 1].sprite.visible = false;
                }

                Level.doneFlags[slot + 1] = 1;
            }
        } else if (Level.spawnTables[slot][step * 3] == -1) {
            Level.doneFlags[slot] = 1;
        } else {
            int base = step * 3;
            Level.rockets[slot].launch(Level.spawnTables[slot][base], Level.spawnTables[slot][base + 1],
                    Level.spawnTables[slot][base + 2]);
            Level.doneFlags[slot] = 0;
        }
    }

    /**
     * Marks every slot done and returns to moveType 0, the idle state that waits for the scroll
     * position to come within range.
     */
    @Override
    public final void resetPosition(int x, int y) {
        super.resetPosition(x, y);

        for (int slot = 0; slot < Level.doneFlags.length; ++slot) {
            Level.doneFlags[slot] = 1;
        }

        this.moveType = 0;
    }

    /**
     * Drives the sequence from tank contact, and other must be a Tank or the cast throws. moveType
     * 0 waits, 1 runs steps, and 2 has no case, so once finished, later calls only lower priority.
     */
    @Override
    public final void onEncounter(MovingEntity other) {
        Tank tank = (Tank) other;
        --this.priority;
        switch (this.moveType) {
            case 0:
                // Shifting posX right by 16 takes its integer part, so the sequence starts once
                // this entity is less than one screen width from World.scrollX.
                if (Math.abs(World.scrollX - (this.posX >> 16)) < GameCanvas.screenWidth) {
                    tank.grounded = false;
                    this.moveType = 1;
                    // Step 0 runs at once here and step is left at 1, so the following step waits
                    // for the done check in case 1.
                    step = 0;

                    for (int slot = 0; slot < Level.rockets.length; ++slot) {
                        updateSlot(slot);
                    }

                    ++step;
                }
                break;
            case 1:
                // Slots 0 to 4 and 6 must be down, or empty. Slots 5 and 7 are not tested here,
                // because updateSlot retires them along with 4 and 6.
                if ((Level.rockets[0] == null || Level.rockets[0].moveType == 100) && (Level.rockets[1] == null || Level.rockets[1].moveType == 100)
                        && (Level.rockets[2] == null || Level.rockets[2].moveType == 100) && (Level.rockets[3] == null || Level.rockets[3].moveType == 100)
                        && (Level.rockets[4] == null || Level.rockets[4].moveType == 100) && (Level.rockets[6] == null || Level.rockets[6].moveType == 100)) {
                    // The done check below still runs in this same call, so one more step can be
                    // launched on the call that finishes the sequence.
                    this.setAction(1);
                    this.moveType = 2;
                    if (super.linkedTile >= 0) {
                        World.activateScript(super.linkedTile);
                    }
                }

                // Flags are shorts summed into an int; as each flag is only 0 or 1, the total of
                // fifteen equals the length only when every slot is done.
                int done = 0;

                for (int j = 0; j < Level.doneFlags.length; ++j) {
                    done += Level.doneFlags[j];
                }

                // advance to the next step once every slot has finished
                if (done == Level.doneFlags.length) {
                    // 27 / 3 gives 9 steps; after step 8 runs, step is 9, so this wrap sends the
                    // next pass back to step 0 and the pattern repeats.
                    if (Level.step >= spawnTables[0].length / 3) {
                        Level.step = 0;
                    }

                    for (int j = 0; j < Level.rockets.length; ++j) {
                        updateSlot(j);
                    }

                    ++Level.step;
                }
                break;
        }
    }

    @Override
    public final void releaseSprite() {
        super.releaseSprite();

        for (int slot = 0; slot < Level.rockets.length; ++slot) {
            Level.rockets[slot] = null;
        }

        for (int slot = 0; slot < doneFlags.length; ++slot) {
            doneFlags[slot] = 1;
        }
    }

    static {
        // one table per rocket slot, three values per step; -1 skips the step
        spawnTables = new short[][]
                {
                        (Level.spawnTable0 = new short[]
                                {
                                        20, 0, 1, 20, 0, 1, 10, 0, 1, -1, 0, 0, 30, 0, 1, 30, 5, 3, -1, 0, 0, 30, 0, 1, -1, 0,
                                        0
                                }),
                        (Level.spawnTable1 = new short[]
                                {
                                        30, 0, 1, 30, 9, 2, 15, 0, 1, -1, 0, 0, 25, 0, 1, 30, 5, 3, -1, 0, 0, 40, 0, 1, -1, 0,
                                        0
                                }),
                        (Level.spawnTable2 = new short[]
                                {
                                        40, 0, 1, 40, 9, 2, 20, 0, 1, -1, 0, 0, 20, 0, 1, 30, 5, 3, -1, 0, 0, 50, 0, 1, -1, 0,
                                        0
                                }),
                        (Level.spawnTable3 = new short[]
                                {
                                        50, 0, 1, 50, 0, 1, 25, 0, 1, -1, 0, 0, 15, 0, 1, 30, 5, 3, -1, 0, 0, 60, 0, 1, -1, 0,
                                        0
                                }),
                        (Level.spawnTable4 = new short[]
                                {
                                        -1, 0, 0, -1, 0, 0, -1, 0, 0, 10, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0,
                                        0
                                }),
                        (Level.spawnTable5 = new short[]
                                {
                                        -1, 0, 0, -1, 0, 0, -1, 0, 0, 10, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0,
                                        0
                                }),
                        (Level.spawnTable6 = new short[]
                                {
                                        -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 10, 0, 0, -1, 0, 0, -1, 0,
                                        0
                                }),
                        (Level.spawnTable7 = new short[]
                                {
                                        -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 10, 0, 0, -1, 0, 0, -1, 0,
                                        0
                                }),
                        (Level.spawnTable8 = new short[]
                                {
                                        -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 5, 0, 0
                                }),
                        (Level.spawnTable9 = new short[]
                                {
                                        -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 15, 0,
                                        0
                                }),
                        (Level.spawnTable10 = new short[]
                                {
                                        -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 25, 0,
                                        0
                                }),
                        (Level.spawnTable11 = new short[]
                                {
                                        -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 35, 0,
                                        0
                                }),
                        (Level.spawnTable12 = new short[]
                                {
                                        -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 20, 0, 1, -1, 0, 0, -1, 0, 0, -1, 0, 0, 45, 0,
                                        0
                                }),
                        (Level.spawnTable13 = new short[]
                                {
                                        -1, 0, 0, -1, 0, 0, 20, 0, 1, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 55, 0,
                                        0
                                }),
                        (Level.spawnTable14 = new short[]
                                {
                                        -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 65, 0,
                                        0
                                })
                };

        // Flags start at 0, so no step can advance until resetPosition or releaseSprite sets them
        // to 1.
        Level.doneFlags = new short[]
                {
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                };

        // One rocket slot per spawn table, 15 in all.
        Level.rockets = new Rocket[Level.spawnTables.length];
        Level.step = 0;
    }
}
