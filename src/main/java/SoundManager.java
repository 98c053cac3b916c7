/**
 * Manages on-screen text panels in a ring of 24 OptionMenu slots keyed by text id, with at most
 * one slot active. show reuses the slot already built for a text id or rebuilds the next ring
 * slot; tick forwards keys to the active panel and clears it when handleKey returns false; render
 * draws the letterbox, the panel and, when the close keys include the bits of 66, a prompt image.
 * load fills flat event arrays split into groups by groupEnds, and showQueued shows those events
 * one per call.
 */
public final class SoundManager
{
	public static byte modeAfterQueue;
	
	public static int activeCloseKeys;
	
	private static byte queueIndex;
	
	private static int nextSeq;

	private static byte lastGroup;

	private static int activeIndex;

	private static OptionMenu[] slots = new OptionMenu[24];

	/**
	 * Text id held by each slot, or -1 when empty; show searches it linearly.
	 */
	private static int[] slotIds = new int[24];

	/**
	 * Exclusive end index of each group in the event arrays, which hold every group's events end
	 * to end.
	 */
	private static byte[] groupEnds = new byte[2];

	private static byte[] eventMarkers = new byte[10];

	private static byte[] eventLayouts = new byte[10];

	private static short[] eventTextIds = new short[10];

	private static byte[] eventIcons = new byte[10];
	
	public static final void init()
	{
		OptionMenu.initFrame(-1, 7);

		nextSeq = 0;

		for(int i = 0; i < 24; i++)
		{
			slotIds[i] = -1;

			slots[i] = new OptionMenu();
		}

		activeIndex = -1;

		activeCloseKeys = -1;
	}
	
	public static void setScreenWidth(int screenWidth)
	{
		if(activeIndex != -1 && SoundManager.slots != null && SoundManager.slots[activeIndex] != null)
		{
			// The panel is kept 72 pixels narrower than the screen, as in show.
			SoundManager.slots[activeIndex].setWidth(screenWidth - 72);
		}
	}
	
	public static void show(int textId, int layout, int closeKeys, int icon)
	{
		int existingSlot = -1;

		for(int i = 0; i < slotIds.length; i++)
		{
			if(slotIds[i] == textId)
			{
				existingSlot = i;

				break;
			}
		}

		activeCloseKeys = closeKeys;

		if(existingSlot != -1)
		{
			activeIndex = existingSlot;

			slots[activeIndex].setWidth(GameCanvas.screenWidth - 72);

			slots[activeIndex].setActive(true);
		}
		else
		{
			// Example: after init nextSeq is 0, so the first new text goes to slot 1, the 24th to
			// slot 0, and the 25th overwrites slot 1.
			nextSeq++;

			activeIndex = nextSeq % 24;

			slotIds[activeIndex] = textId;

			slots[activeIndex].reset();

			slots[activeIndex].init(textId, 36, layout, GameCanvas.screenWidth - 72, GameCanvas.screenHeight / 3, 2, 17);

			slots[activeIndex].setIcon(icon);
		}
	}
	
	public static final void load(DataReader reader)
	{
		short count = reader.readShort();
		
		if(count > 0)
		{
			// Outside map loading, the records are read only to keep the reader in step.
			if(!World.mapLoading)
			{
				// skip the records without storing them
				for(int i = 0; i < count; i++)
				{
				    short eventCount = reader.readShort();
				    
					for(int j = 0; j < eventCount; j++)
					{
						reader.readByte();

						reader.readByte();

						reader.readShort();
						
						reader.readByte();
					}
				}
			}
			else
			{
				queueIndex = 0;

				modeAfterQueue = -1;

				for(int i = 0; i < groupEnds.length; i++)
				{
					groupEnds[i] = 0;
				}

				int cumulative = 0;

				for(int i = 0; i < count; i++)
				{
					short eventCount = reader.readShort();
					
					// Example: groups of 3 and 2 events give groupEnds 3 and 5, with the second
					// group at indices 3 and 4.
					groupEnds[i] = (byte)(eventCount + cumulative);
					
					for(int j = 0; j < eventCount; j++)
					{
						eventMarkers[cumulative] = -1;
						
						eventMarkers[cumulative] = reader.readByte();

						eventLayouts[cumulative] = reader.readByte();

						eventTextIds[cumulative] = reader.readShort();

						eventIcons[cumulative] = reader.readByte();
						
						cumulative++;
					}
				}
			}
		}
	}

	public static boolean isActive()
	{
		return activeIndex != -1;
	}
	
	public static boolean showQueued(byte group)
	{
		// -1 repeats the group used last.
		if(group == -1)
		{
			group = lastGroup;
		}
		else
		{
			lastGroup = group;
		}

		// Worked packing: icon 2 with marker 5 gives (3 << 8) | 5 = 773; a negative icon passes
		// the marker alone, and a negative marker with an icon contributes 0.
		boolean played;
		// queueIndex runs across the flat arrays; each call plays one event before the group's
		// end index and advances.
		if(group >= 0 && group < groupEnds.length && groupEnds[group] > 0 && queueIndex < groupEnds[group])
		{
			// icon + 1 in the high byte, marker in the low byte
			int iconSpec = eventIcons[queueIndex] >= 0 ? ((eventIcons[queueIndex] + 1) << 8) | (eventMarkers[queueIndex] >= 0 ? eventMarkers[queueIndex] : 0) : eventMarkers[queueIndex];

			// 66 becomes activeCloseKeys, which makes render draw the tiles[3] image.
			SoundManager.show(eventTextIds[queueIndex], eventLayouts[queueIndex], 66, iconSpec);

			queueIndex++;

			played = true;
		}
		else
		{
			played = false;
		}

		return played;
	}
	
	public static boolean tick(int keys)
	{
		boolean ended;

		if(activeIndex == -1)
		{
			ended = false;
		}
		else if(!slots[activeIndex].handleKey(keys, activeCloseKeys))
		{
			activeIndex = -1;

			activeCloseKeys = -1;

			ended = true;
		}
		else
		{
			ended = false;
		}

		return ended;
	}
	
	public static boolean render(Painter painter)
	{
		boolean rendered;

		if(activeIndex == -1)
		{
			rendered = false;
		}
		else
		{
			GameScene.drawLetterbox(painter);

			slots[activeIndex].draw(painter);

			if((activeCloseKeys & 66) != 0 && activeCloseKeys != -1)
			{
				DrawUtil.drawFrame(GameCanvas.tiles[3], 0, GameCanvas.screenHeight - GameCanvas.tiles[3].image.getHeight(), 6, 1, 0, 0);
			}

			rendered = true;
		}

		return rendered;
	}
	
	/**
	 * Clearing every id forces the next show of any text to rebuild its panel.
	 */
	public static final void hideAll()
	{
		nextSeq = 0;

		for(int i = 0; i < 24; i++)
		{
			slotIds[i] = -1;

			slots[i].reset();
		}

		activeIndex = -1;

		activeCloseKeys = -1;
	}
	
	/**
	 * Besides hiding the panel, this also clears the close keys.
	 */
	public static void close()
	{
		hideCurrent();

		activeIndex = -1;

		activeCloseKeys = -1;
	}
	
	public static void hideCurrent()
	{
		if(activeIndex != -1)
		{
			slots[activeIndex].setActive(false);
			
			activeIndex = -1;
		}
	}
}
