/*
 * Runs a game's whole lifecycle from a frame loop. runFrame steps through a phase state machine:
 * startup, staged loading, menus, play, a blank wait and pause. paintFrame draws whatever mode
 * selects. Loading handles one numbered step per frame: the saved record, the language list and
 * URL keys, an optional remote licence check, tiles, sprites, font and text, and finally the first
 * screens. handleKey either passes keys straight to gameCore during play or stores them in
 * pendingKey for the next menu frame, and a hidden digit sequence toggles cheats. State lives in
 * static fields, with instance pointing at the latest constructed canvas.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends BaseGameCanvas
{
	/** Demo mode enabled? */
	public static boolean demoMode;

	/** Purchase page URL */
	public static String buyUrl;

	/** Portal page URL */
	public static String portalUrl;

	/** Licence URL */
	public static String licenceUrl;

	/** Page URLs of demo, one per language */
	public static String[] demoUrls;

	/** Demo messages, one per language */
	public static String[] demoMessages;

	/** URL for MRC licence check */
	public static String mrcUrl;

	static final int[] vibrateOptions = {55, 54};
	static final int[] padOptions = {150, 151};
	static final int[] difficultyOptions = {25, 26};

	/** No saved record was found on start */
	private static boolean firstRun;

	/** Current program phase */
	protected static int phase = 0;

	/**
	 * Selects what paintFrame draws: 1 startup overlay, 2 current menu screen, 3 gameCore, 4
	 * onPaintGame, 5 black fill, 6 paused hook. It usually follows phase but can differ, e.g.
	 * beginLevelLoad sets mode 4 while phase is 2.
	 */
	protected static int mode = 0;

	/** Set while loading; key presses are dropped meanwhile. */
	public static boolean transitioning = false;

	/**
	 * No bounds check; settings has seven entries, so an index outside 0..6 throws
	 * ArrayIndexOutOfBoundsException. Index 1 is sound volume, index 2 a music switch and index 6
	 * is tested at demo startup.
	 */
	public static final byte getSetting(int index)
	{
		return settings[index];
	}

	/**
	 * Receives keys and paints while mode is 3. runFrame and enterPlay use it without a null
	 * check, while pauseGame and resumeGame check for null first.
	 */
	public static GameScreen gameCore;

	public static GlyphEntry tiles[];
	/**
	 * Parallel to tiles: entry i holds the group count read for tiles[i] by DrawUtil.readGlyphs.
	 */
	private static byte tileCounts[];

	/**
	 * tiles[i] is filled only by loadLevelData; reading an unfilled slot throws
	 * NullPointerException.
	 */
	public static final int getTileWidth(int i)
	{
		return tiles[i].image.getWidth();
	}

	public static final int getTileHeight(int i)
	{
		return tiles[i].image.getHeight();
	}

	/**
	 * Stays -1 until loading step 1 clamps any out-of-range value to 0. It indexes languages in
	 * loadLanguageText.
	 */
	public static int selectedLanguage = -1;

	public static String[] languages;

	static int levelLoadStep = -1;

	/**
	 * Set to 0 by beginLevelLoad. While mode is 4 in phase 2, value 0 calls GameScene.loadStep
	 * every frame.
	 */
	private static int subState = -1;

	private static boolean mrcEnabled = false;

	/**
	 * Left at -1 until loading step 1 counts only the languages whose "/l18n__" resource can be
	 * opened.
	 */
	public static int languageCount = -1;

	/**
	 * Holds setting 1 as it was before newSoundPrompt muted the sound.
	 */
	protected static byte savedSoundState = -1;

	/**
	 * Static factory methods use this as the listener of the screens they build.
	 */
	public static GameCanvas instance = null;

	public GameCanvas()
	{
		instance = this;

		Platform.currentTimeMillis();

		// Initialize empty array of glyph/icon pairs
		tiles = new GlyphEntry[19];
		// Tiles and counts share one index space of 19 slots. Slot 18 is drawn in demo mode by
		// paintFrame.
		tileCounts = new byte[19];
	}

	private void loadLevelData()
	{
		// The resource is read strictly in sequence: a count byte, then glyph groups, then music,
		// then subclass data. Reordering the reads would misalign every later read.
		final DataReader reader = Platform.openResourceStream("/l");
		// Load images
		int entries = reader.readByte() & 0xFF;

		int slot = 0;

		while (slot < entries)
		{
			DrawUtil.readGlyphs(reader, tiles, tileCounts, slot, -1);

			int count = tileCounts[slot];

			// A count of 0 or 1 advances one slot, and a count n above 1 advances n slots. For
			// example, count 3 read at slot 4 makes the next entry start at slot 7.
			slot += Math.max(1, count);

			// Load additional icons
			for (; count > 1; count--)
			{
				// The remaining count-1 groups are read into slot 0, so the stream is positioned at
				// the next entry.
				DrawUtil.readGlyphs(reader, tiles, tileCounts, 0, -1);
			}
		}

		// Load sounds and music
		MusicManager.load(reader);

		// Load other resources
		onReadResources(reader);
		if (reader != null) reader.close();
	}

	private static String resolveUrl(String part)
	{
		String url = part;

		if (part.startsWith("jad:"))
		{
			part = part.substring("jad:".length());

			// Check for a query suffix after the last '|'
			int pipe = part.lastIndexOf('|');

			// The suffix is trimmed before the test, so "jad:X| " counts as having no suffix and
			// falls to the else branch.
			if (pipe != -1 && part.substring(pipe + 1).trim().length() != 0)
			{
				String property = part.substring(0, pipe);
				String postfix = part.substring(pipe + 1);

				String addr = Platform.getAppProperty2(property);

				if (addr == null)
				{
					// Property not set
					url = null;
				}
				else
				{
					// Insert base address
					url = postfix + "&url=" + urlEncode(addr);

					// A combined URL longer than 128 characters is replaced by the raw property
					// value.
					if (url.length() > 128)
					{
						// URL too long - use the bare address
						url = addr;
					}
				}
			}
			else
			{
				// A blank suffix is dropped together with its '|', leaving only the property name.
				if (pipe != -1)
				{
					part = part.substring(0, pipe);
				}

				url = Platform.getAppProperty2(part);
			}
		}

		return url;
	}

	/**
	 * Spaces become '+'. Letters, digits, '-', '_' and '.' pass through. Every other char becomes
	 * '%' followed by DrawUtil.intToString(c, 16), padded to two digits.
	 */
	private static String urlEncode(String text)
	{
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);

			if (c == ' ')
			{
				buffer.append("+");
			}
			else if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z')
			{
				buffer.append(c);
			}
			else if (c != '-' && c != '_' && c != '.')
			{
				// Values below 16 get an extra '0' so two digits follow '%'. For example, code 10
				// becomes "%0" followed by intToString(10, 16).
				buffer.append(c < 16 ? "%0" : "%");
				buffer.append(DrawUtil.intToString(c, 16));
			}
			else
			{
				buffer.append(c);
			}
		}

		return buffer.toString();
	}

	/**
	 * Alignment 17 is Graphics.HCENTER | TOP, so text centres on screenWidth / 2 from y 110.
	 * limitHeight is copied from viewHeight so drawScreen does not reset the layout again.
	 */
	public static ListMenu newListScreen(int list)
	{
		final ListMenu screen = new ListMenu(30, 110, 72);
		screen.textX = screenWidth / 2;
		screen.alignment = 17;
		screen.textY = 110;
		screen.limitHeight = screen.viewHeight;
		screen.flags = 32;
		screen.listener = instance;
		return screen;
	}

	/**
	 * Same layout as newListScreen, but it starts at y 70 and passes 90 instead of 72 as the third
	 * ListMenu argument.
	 */
	public static ListMenu newSmallScreen(int list)
	{
		final ListMenu screen = new ListMenu(30, 70, 90);
		screen.textX = screenWidth / 2;
		screen.alignment = 17;
		screen.textY = 70;
		screen.limitHeight = screen.viewHeight;
		screen.flags = 32;
		screen.listener = instance;
		return screen;
	}

	/**
	 * paintFrame decrements messageTimer each frame and shows the text only while it is positive
	 * and not a multiple of 3, so the message blinks for about 24 frames.
	 */
	public static void setStatusMessage(String message)
	{
		statusMessage = message;
		messageTimer = 25;
	}

	/**
	 * Enters modal dialog loop.
	 * 
	 * @param message message to display on the screen
	 */
	private static void showMessageLoop(String message)
	{
		messageLines = BitmapFont.wrapText(2, message, Platform.getScreenWidth() - 30);
		messageVisible = true;

		while (true)
		{
			final Painter g = Platform.getRenderer();

			if (g != null)
			{
				final int screenWidth = Platform.getScreenWidth();
				final int screenHeight = Platform.getScreenHeight();

				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);

				g.setColor(0x000000);

				final int dh = Platform.getFontHeight(2) << 1;
				int y = 15;

				if (messageLines != null)
				{
					for (int f = 0; f < messageLines.length; f++)
					{
						g.drawText(2, messageLines[f], 15, y, 20);
						y += dh;
					}
				}

				// Anchor 36 is Graphics.BOTTOM | LEFT, placing "OK" in the bottom-left corner.
				g.drawText(2, "OK", 4, screenHeight - 4, 36);
			}

			GameCanvas2.forceRepaint();

			Platform.sleep(333);

			if (!messageVisible) break;
		}
	}

	/**
	 * Flag 0x80000 makes runFrame wrap the auto-scrolling text back to screenHeight - 90 once it
	 * has scrolled off. While this screen is current, key 12 can also start cheat entry.
	 */
	protected final ListMenu newDemoScreen(LayoutItem ok)
	{
		demoScreen = newOptionsScreen();

		demoScreen.flags |= 0x80000;
		demoScreen.secondaryItem = ok;

		if (demoMode) demoScreen.appendText("DEMO");

		// Display copyright and version information
		demoScreen.appendText(texts[94]);

		final String version = Platform.getVersion();

		if (version != null)
		{
			demoScreen.appendText("");
			demoScreen.appendText(texts[96].concat(": ").concat(version));
		}

		demoScreen.appendText("");
		demoScreen.appendText(texts[95]);

		return demoScreen;
	}

	/**
	 * The popup is created once and shared. Each call replaces its secondary command.
	 */
	protected static ListMenu getPopupScreen(LayoutItem primary)
	{
		if (popupScreen == null)
		{
			popupScreen = newListScreen(110);
		}

		popupScreen.secondaryItem = primary;
		return popupScreen;
	}

	/**
	 * Flags 264 replace the flags set by newOptionsScreen, which drops the 0x800000 bit.
	 */
	public final ListMenu newFullScreen()
	{
		fullScreen = newOptionsScreen();
		fullScreen.flags = 264;
		fullScreen.alignment = 17;
		fullScreen.textX = screenWidth / 2;
		return fullScreen;
	}

	protected static void printDebug(String debug)
	{
		Platform.openUrl(debug);
	}

	/**
	 * setSetting(1, 0) stops all music. Both the primary command (id 59) and the secondary command
	 * lead to gameScreen. Flag 0x2000 makes handleKey swallow key 13 on this screen.
	 */
	private ListMenu newSoundPrompt()
	{
		savedSoundState = settings[1];
		setSetting(1, 0);

		final LayoutItem item = newLinkCommand(59, gameScreen);
		item.alignment = 1;

		ListMenu prompt = newPromptScreen(item, gameScreen, texts[68]);
		prompt.flags |= 0x2000;

		return prompt;
	}

	/**
	 * Acts only when mode is not already 4, and returns whether it started. It moves to phase 2
	 * with mode 4, so the menu phase calls GameScene.loadStep each frame.
	 */
	protected static boolean beginLevelLoad(int param)
	{
		boolean entered;

		if (mode != 4)
		{
			levelLoadStep = -1;
			subState = 0;
			phase = 2;
			GameCanvas.mode = 4;
			Platform.requestRepaint();
			entered = true;
		}
		else
		{
			entered = false;
		}

		return entered;
	}

	/**
	 * With no old array the new one is returned. Otherwise the new strings overwrite old[0..n-1]
	 * in place, and later entries keep their values. The new array must be no longer than old, or
	 * the copy throws ArrayIndexOutOfBoundsException.
	 */
	public static String[] mergeMessages(String[] old, DataReader in)
	{
		String[] result = old;
		final String[] newTexts = DrawUtil.readStringArray(in);

		if (old == null)
		{
			result = newTexts;
		}
		else
		{
			final String error = "illegal messages: old=" + old.length + " new=" + newTexts.length;

			for (int i = 0; i < newTexts.length; i++)
			{
				old[i] = newTexts[i];
			}
		}

		return result;
	}

	/**
	 * Seven bytes, read through getSetting and written through setSetting.
	 */
	protected static byte[] settings = {1, 0, 0, 0, 0, 1, 0};

	private boolean showLanguagePicker;

	/**
	 * cheatDigits counts digits typed so far (at most 4). cheatCode packs them four bits each.
	 */
	private boolean cheatEntry;
	private int cheatDigits;

	private int cheatCode;
	/**
	 * Set when entry ends with cheats on, so the next phase 2 or 3 frame calls onCheatCode.
	 */
	private boolean pendingCheatApply;

	boolean cheatsEnabled = false;

	/**
	 * pauseRequested is set by pauseGame and pauseEnded by endPause. runFrame clears both once it
	 * has acted.
	 */
	private boolean pauseRequested;
	private boolean pauseEnded;

	private static boolean messageVisible = false;
	private static String statusMessage;
	private static int messageTimer;

	/**
	 * Index of the loading step run in phase 1, advanced by tickLoad.
	 */
	static int loadingStep;

	/**
	 * Translated text
	 */
	public static String[] texts;

	private static LayoutItem backCommand;

	static ListMenu currentScreen;

	static ListMenu gameScreen;

	static ListMenu pauseScreen;

	static ListMenu popupScreen;

	static ListMenu creditsScreen;

	static ListMenu demoScreen;

	static ListMenu fullScreen;

	/**
	 * Allocated once, sized by the first non-zero count read in loadLanguageText.
	 */
	private static GlyphEntry[] textTiles;

	private static byte[] textTileCounts;

	static String levelHint;

	static GlyphEntry startupImage;

	static ListMenu startScreen;

	static ListMenu settingsScreen;

	static ListMenu subScreen;

	static ListMenu mainSettingsMenu;

	static ListMenu alertScreen;

	static ListMenu menu;

	static ListMenu loadingScreen;

	private static String[] messageLines;

	static ListMenu optionsScreen;

	public static int screenWidth;

	public static int screenHeight;

	/** Partner page URL */
	public static String partnerUrl;

	static ListMenu menuScreen;

	/**
	 * 0 means no key. runFrame takes and clears it each menu frame.
	 */
	public static int pendingKey;

	/**
	 * Setting the same screen again does nothing, and null clears the screen. Showing a screen
	 * while mode is 3 drops mode to 2 so paintFrame draws the menu; phase is left alone.
	 */
	public void setCurrentScreen(ListMenu screen)
	{
		if (GameCanvas.currentScreen != screen)
		{
			currentScreen = null;

			if (screen != null)
			{
				currentScreen = screen;

				if (mode == 3) mode = 2;

				currentScreen.updateIcons();
			}
		}
	}

	public void onResize(int width, int height)
	{
		Platform.requestRepaint();
	}

	/**
	 * Skips the leading short. Sprites without sequences share the first such instance. Only ids
	 * listed in arrowIds are kept in Sprite.templates, and all others are set to null.
	 */
	protected static void loadSpriteFrames(int[] keptIds)
	{
		final DataReader in = Platform.openResourceStream("/spr");

		if (in != null)
		{
			in.readShort();

			Sprite.readFrames(in);

			final int count = in.readShort();
			Sprite emptySprite = null;

			// Sprite kinds are their positions 0..count-1 in the stream. Each is looked up
			// linearly in keptIds.
			for (int i = 0; i < count; i++)
			{
				Sprite spr = new Sprite();
				spr.kind = i;
				spr.load(in);

				if (spr.getSequenceCount() == 0)
				{
					if (emptySprite == null)
					{
						emptySprite = spr;
					}
					else
					{
						// The later empty sprite is discarded, so the shared instance keeps the
						// kind of the first empty one.
						spr = emptySprite;
					}
				}

				boolean kept = false;

				for (int j = 0; j < keptIds.length; j++)
				{
					if (keptIds[j] == i)
					{
						kept = true;
						break;
					}
				}

				Sprite.templates[i] = kept ? spr : null;
			}

			if (in != null) in.close();
		}
	}

	/**
	 * Only acts in play mode and outside loading; the key goes to releaseKeyCode.
	 */
	public static void forwardKeyEvent(int key)
	{
		if (!transitioning)
		{
			if (mode == 3)
			{
				gameCore.releaseKeyCode(key);
			}
		}
	}

	/**
	 * Index 1: value 0 stops all music, and any other value sets the volume; track 0 restarts only
	 * when the old value was 0 and gameState is 0. Index 2 (only with sound on): leaving 1 for 0
	 * or 2 plays track 0 in gameState 0, and entering 1 from 0 or 2 stops music. For example, with
	 * settings[2] = 1, setSetting(2, 0) starts track 0.
	 */
	public static void setSetting(int index, int value)
	{
		final byte oldValue = settings[index];
		settings[index] = (byte) value;

		if (index == 1)
		{
			if (value == 0)
			{
				MusicManager.stopAll();
			}
			else
			{
				MusicManager.setVolume(value);

				if (GameScreen.gameState == 0)
				{
					if (oldValue == 0)
					{
						MusicManager.play(0);
					}
				}
			}
		}

		if (index == 2)
		{
			if (settings[1] > 0)
			{
				if (oldValue == 1)
				{
					if (value == 0 || value == 2)
					{
						if (GameScreen.gameState == 0)
						{
							MusicManager.play(0);
						}
					}
				}

				if (value == 1)
				{
					if (oldValue == 0 || oldValue == 2)
					{
						MusicManager.stop();
					}
				}
			}
		}
	}

	/**
	 * Loads game state from persistent storage.
	 * @param state byte array previously stored with {@link #onSaveData(int, DataStream)}
	 */
	protected void onLoadData(int id, DataStream state)
	{
		// No implementation by default
	}

	/**
	 * Saves game state to persistent storage.
	 * @param state byte array to write data to
	 */
	protected void onSaveData(int id, DataStream state)
	{
		// No implementation by default
	}

	protected void onReadResources(DataReader in)
	{
		// No implementation by default
	}

	protected void onPaintOverlay()
	{
		// Do nothing
	}

	protected void onPaintGame()
	{
		// Do nothing
	}

	protected abstract ListMenu createMainScreen();

	protected abstract ListMenu createPauseScreen();

	protected abstract void onCommand(LayoutItem item, ListMenu screen);

	/**
	 * Type-3 item whose content is the destination screen.
	 */
	public static LayoutItem newLinkCommand(int id, ListMenu dest)
	{
		final LayoutItem item = new LayoutItem(3, id);
		item.content = dest;
		return item;
	}

	/**
	 * Type-0 item with a list of texts and focus font 1.
	 */
	public static LayoutItem newChoiceCommand(int id, String[] list)
	{
		final LayoutItem item = new LayoutItem(0, id);
		item.offsetX = 0;
		item.focusFont = 1;
		item.texts = list;
		return item;
	}

	public static LayoutItem newTextCommand(String text)
	{
		final LayoutItem item = new LayoutItem(0, text);
		item.offsetX = 0;
		item.focusFont = 1;
		return item;
	}

	protected final ListMenu newDefaultScreen()
	{
		return newSoundPrompt();
	}

	protected ListMenu newStartScreen()
	{
		ListMenu screen = newListScreen(110);
		screen.flags |= 0x1001;

		GlyphEntry icon;
		LayoutItem item;

		for (int lang = 0; lang < languageCount; lang++)
		{
			icon = Platform.loadImage("/lp__".concat(languages[lang]));

			if (icon != null)
			{
				item = screen.addItem(new LayoutItem(0, icon));
			}
			else
			{
				item = screen.addItem(new LayoutItem(0, languages[lang]));
			}

			item.alignment = (byte) lang;
		}

		screen.primaryItem = new LayoutItem(3, 61);
		screen.listener = this;
		screen.updateIcons();
		screen.reset();
		return screen;
	}

	/**
	 * The first call creates the shared backCommand (id 59) and always creates a cancel command,
	 * even when next is null. Later calls create a cancel command only for a non-null next.
	 */
	protected final ListMenu newTitledScreen(ListMenu next, String title)
	{
		LayoutItem cancel = null;

		if (backCommand == null)
		{
			backCommand = newChoiceCommand(59, texts);

			cancel = newLinkCommand(58, next);
		}
		else if (next != null)
		{
			cancel = newLinkCommand(58, next);
		}

		return newMessageScreen(title, backCommand, cancel);
	}

	protected final ListMenu newPromptScreen(LayoutItem primary, ListMenu secondaryDest, String text)
	{
		LayoutItem secondary = null;

		if (secondaryDest != null) secondary = newLinkCommand(60, secondaryDest);

		// Flag 0x800000 is added on top of the message-screen flags.
		final ListMenu screen = newMessageScreen(text, primary, secondary);
		screen.flags |= 0x800000;
		return screen;
	}

	/**
	 * Text that fits is centred vertically. The subtraction binds before the shift, so textY =
	 * (screenHeight - h) / 2; for example, screenHeight 320 and h 100 give 110. Taller text keeps
	 * textY 20.
	 */
	protected final ListMenu newMessageScreen(String message, LayoutItem primary, LayoutItem secondary)
	{
		final ListMenu screen = new ListMenu(30, 20, 72);
		screen.flags |= 0x10;

		screen.textX = screenWidth >> 1;
		screen.alignment = 17;

		screen.appendText(message);

		int h = 0;
		final int count = screen.items.size();

		for (int i = 0; i < count; i++)
		{
			final LayoutItem item = (LayoutItem) screen.items.elementAt(i);

			if (item != null)
			{
				h += item.measureHeight();
			}
		}

		screen.flags |= 0x400000;

		if (h < screen.viewHeight)
		{
			screen.textY = screenHeight - h >> 1;
		}

		screen.primaryItem = primary;
		screen.secondaryItem = secondary;
		screen.reset();
		screen.listener = this;
		return screen;
	}

	protected final ListMenu newTextScreen(int id)
	{
		subScreen = newOptionsScreen();
		subScreen.appendText(texts[id]);
		subScreen.listener = this;
		return subScreen;
	}

	/**
	 * 8388872 is 0x800108. Its bit 8 makes paintFrame skip the demo tile. Alignment 20 is
	 * Graphics.TOP | LEFT, starting at x 30, y 20.
	 */
	protected static ListMenu newOptionsScreen()
	{
		final ListMenu screen = new ListMenu(30, 20, 90);

		screen.flags = 8388872;
		screen.alignment = 20;
		screen.textX = 30;
		screen.textY = 20;

		screen.fontIndex = 2;
		return screen;
	}

	/**
	 * Called after the first screen has been chosen at startup.
	 */
	protected void onEnterGame()
	{
		// Do nothing
	}

	/**
	 * runFrame ignores the return value.
	 */
	protected boolean onCheatCode(int code, int digits)
	{
		return true;
	}

	public final void handleKey(int key)
	{
		// Phase 5 ignores every key.
		if (phase == 5)
		{
			return;
		}

		// Keys 6, 16 and 14 close showMessageLoop, and processing then continues.
		if (key == 6 || key == 16 || key == 14)
		{
			messageVisible = false;
		}

		// Key 13 in mode 0 or 1 only flushes a frame. In mode 6 it becomes 14, which resumes in
		// phase 6. On gameScreen it opens a confirmation prompt using texts[97], and on
		// pauseScreen it resumes play.
		if (key == 13)
		{
			if (mode == 1 || mode == 0)
			{
				Platform.flushFrame();
				return;
			}
			else if (mode == 6)
			{
				key = 14;
			}
			else
			{
				if (currentScreen != null)
				{
					if ((currentScreen.flags & 0x2000) != 0)
					{
						Platform.flushFrame();
						return;
					}

					if (currentScreen == gameScreen && mode != 6)
					{
						if (MenuScreen.defaultMenuItem == null)
						{
							MenuScreen.defaultMenuItem = new LayoutItem(0, 59);
						}

						setCurrentScreen(newPromptScreen(MenuScreen.defaultMenuItem, currentScreen, texts[97]));
						return;
					}
					else if (currentScreen == pauseScreen)
					{
						enterPlay();
						return;
					}
				}
			}
		}

		// Keys arriving while transitioning are dropped and any pending key is cleared.
		if (transitioning)
		{
			pendingKey = 0;
			return;
		}

		// Cheat entry starts with key 12. Keys 1..10 then add digits 0..9, up to four. Key 11 ends
		// entry: code 0 with three digits (key 1 pressed three times) toggles cheats, and any
		// other code is queued for onCheatCode when cheats are on.
		if (!demoMode)
		{
			if (cheatEntry)
			{
				if (key == 11)
				{
					if (cheatCode == 0 && cheatDigits == 3)
					{
						cheatsEnabled = !cheatsEnabled;
						setStatusMessage("CHEATS: " + cheatsEnabled);
						if (cheatsEnabled) MenuScreen.cheatMarkerShown = true;
						MenuScreen.vibrateIfEnabled(100);
					}
					else
					{
						pendingCheatApply = cheatsEnabled;
					}

					cheatEntry = false;
					return;
				}
				else if (cheatDigits != 4 && key >= 1 && key <= 10)
				{
					// Example: keys 2 then 4 give digits 1 and 3, so cheatCode becomes 0x13 with
					// cheatDigits 2.
					cheatCode = cheatCode << 4 | (key - 1);
					cheatDigits++;
					return;
				}
				else
				{
					// Digit expected, but another key was pressed
					cheatEntry = false;
					return;
				}
			}
			else if (key == 12 && (cheatsEnabled || currentScreen == demoScreen))
			{
				// Without cheats, entry can only start from the demo screen while gameState is 0;
				// otherwise key 12 is consumed.
				if (cheatsEnabled || GameScreen.gameState == 0)
				{
					cheatCode = 0;
					cheatDigits = 0;
					cheatEntry = true;
				}
				return;
			}
		}

		// During play keys go straight to the game; in menus only the latest key is kept.
		if (mode == 3)
		{
			gameCore.pressKey(key);
		}
		else
		{
			// Only the latest key is kept until runFrame consumes it. Keys are dropped while
			// GameScreen.keysBlocked is set.
			if (!GameScreen.keysBlocked)
			{
				pendingKey = key;
			}
		}
	}

	protected void onPaintPaused()
	{
		// Do nothing
	}

	/**
	 * Called during loading, after the language text has been read.
	 */
	protected void onStartLoad()
	{
		// Do nothing
	}

	/**
	 * The screen is cleared first, while mode is not yet 3. The track is loaded and touch zones
	 * laid out for the current screen size.
	 */
	protected final void enterPlay()
	{
		setCurrentScreen((ListMenu) null);
		gameCore.resetState();
		phase = 3;
		GameCanvas.mode = 3;
		GameScreen.loadCurrentTrack();
		GameScreen.layoutTouchZones(screenWidth, screenHeight);
	}

	/**
	 * Paints a menu screen.
	 * 
	 * @param screen menu object to paint
	 */
	protected void drawScreen(ListMenu screen)
	{
		// A negative limitHeight marks a screen not yet sized; it is fixed and reset once.
		// Translation is undone after painting so later overlays in paintFrame draw from the
		// origin.
		if (screen != null)
		{
			if (screen.limitHeight < 0)
			{
				screen.limitHeight = screen.viewHeight;
				screen.reset();
			}

			final Painter g = Platform.getRenderer();

			g.setClip(0, 0, screenWidth, screenHeight);
			screen.paint(g);
			g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
		}
	}

	protected void scrollScreen(ListMenu screen, int key)
	{
		if (screen != null)
		{
			screen.handleKey(key);
		}
	}

	protected void onScreenAction(ListMenu screen, LayoutItem command, int index)
	{
		// Do nothing
	}

	public void onKeyState(boolean up, boolean down, boolean left, boolean right, int x, int y)
	{
		// Do nothing
	}

	/**
	 * Reads extra data from the language resource.
	 */
	protected void onLoadResources(DataReader in)
	{
		// No implementation by default
	}

	/**
	 * Writes into a 1024-byte buffer, and only the bytes written (getPosition) are stored as
	 * record 0.
	 */
	public final void saveGame(int id)
	{
		final DataStream state = new DataStream();

		final byte[] data = new byte[1024];
		state.wrap(data, 0, data.length);
		onSaveData(0, state);

		Platform.saveRecord(0, data, state.getPosition());
	}

	/**
	 * Called once per frame while the menu phase runs.
	 */
	protected void onTick()
	{
		// Do nothing by default
	}

	/**
	 * Loads the bitmap font if one is selected.
	 */
	protected static void loadLanguageFont()
	{
		if (BitmapFont.selectLanguage())
		{
			final DataReader in = Platform.openResourceStream(BitmapFont.fontPath);

			BitmapFont.loadFont(in);

			if (in != null) in.close();
		}
	}

	/**
	 * Advances to the next loading step.
	 */
	protected boolean tickLoad()
	{
		loadingStep++;
		return true;
	}

	/**
	 * Called at the end of loading, before the menu starts.
	 */
	protected void onRestart()
	{
		// Do nothing
	}

	/**
	 * Called at startup in demo mode when setting 6 is on.
	 */
	protected void onResumeGame()
	{
		// Do nothing
	}

	/**
	 * A pause alone holds phases 2, 3 and 6 where they are. runFrame acts on it only after
	 * endPause has also set pauseEnded.
	 */
	public final void pauseGame()
	{
		pauseRequested = true;

		// Music stops at once, and the game screen pauses if a core exists.
		MusicManager.stopAll();
		if (gameCore != null) GameScreen.pause();
	}

	public final void endPause()
	{
		pauseEnded = true;
		// Clearing pendingKey stops a key pressed before the interruption from acting after it.
		pendingKey = 0;
	}

	/**
	 * Stops music, returns to menu phase and mode 2, resets the core and plays track 0.
	 */
	protected void resumeGame()
	{
		MusicManager.stopAll();
		phase = 2;
		mode = 2;

		if (gameCore != null) gameCore.reset();
		MusicManager.play(0);
	}

	/**
	 * Performs execution step of current program phase, scheduling its next run.
	 * Automatically triggers rendering of new frame in foreground mode.
	 */
	public final void runFrame() throws UnsupportedEncodingException
	{
		switch (phase)
		{
			// Startup: firstRun is true when record 0 is absent. The screen size is stored, then
			// the loading phase begins.
			case 0:
				transitioning = true;
				firstRun = Platform.loadRecord(0) == null;
				phase = 1;
				mode = 1;
				GameCanvas.screenWidth = Platform.getScreenWidth();
				GameCanvas.screenHeight = Platform.getScreenHeight();
				onResize(screenWidth, screenHeight);
				onResize(Platform.getScreenWidth(), Platform.getScreenHeight());

				if (mode == 5) Platform.requestRepaint();

				transitioning = false;
				break;

			case 1:
				transitioning = true;

				// Each frame runs one loading step, and the tickLoad call after this switch moves
				// to the next one. A case that returns early skips that call. Step 2 returning
				// keeps loadingStep at 2, so the licence check runs again on the next frame. Step 12
				// returns after its own increment, so step 13 falls to default. Once step 14 sets
				// phase 2, loading ends.
				switch (loadingStep)
				{
					case 0:
					{
						// onLoadData runs only for an existing record; data stays null only if the
						// second read returns null.
						if (!firstRun)
						{
							DataStream data = null;
							final byte[] state = Platform.loadRecord(0);

							if (state != null)
							{
								data = new DataStream();
								data.wrap(state, 0, state.length);
							}

							onLoadData(0, data);
						}
						break;
					}

					// Languages whose text resource opens are moved down to index languageCount.
					// For example, ["en","de","fr"] with "de" missing becomes ["en","fr","fr"]
					// with count 2, and only the first count entries are used.
					case 1:
					{
						boolean pickLanguage = false;

						final DataReader langIn = Platform.openResourceStream("/lang");

						if (langIn != null)
						{
							languages = DrawUtil.readStringArray(langIn);
							languageCount = 0;

							for (int lang = 0; lang < languages.length; lang++)
							{
								final DataReader in = Platform.openResourceStream("/l18n__" + languages[lang]);

								if (in == null)
								{
									languages[lang] = null;
								}
								else
								{
									languages[languageCount] = languages[lang];
									in.close();
									languageCount++;
								}
							}

							demoUrls = new String[languageCount];
							demoMessages = new String[languageCount];

							// Key/value string pairs are read until the stream fails. The "demo"
							// key has no value, so continue skips the value read.
							while (!langIn.hasFailed())
							{
								final String key = langIn.readString();
								final int keyLength = key.length();

								if ("demo".equals(key))
								{
									demoMode = true;
									String demoFlag = Platform.getAppProperty2("Demo");

									if (demoFlag != null && demoFlag.length() > 0)
									{
										demoMode = demoFlag.equals("ON");
									}

									continue;
								}

								final String value = langIn.readString();

								if ("mrcURL".equals(key))
								{
									GameCanvas.mrcUrl = resolveUrl(value);
								}

								if ("buyURL".equals(key))
								{
									GameCanvas.buyUrl = resolveUrl(value);
								}

								if ("portalURL".equals(key))
								{
									GameCanvas.portalUrl = resolveUrl(value);
								}

								if ("disneyURL".equals(key))
								{
									GameCanvas.partnerUrl = resolveUrl(value);
								}

								if ("licenceURL".equals(key))
								{
									GameCanvas.licenceUrl = resolveUrl(value);
								}

								// A key matches when languages[var] starts at index 9. For
								// example, "demoURL__de" fills the slot of language "de".
								if (key.startsWith("demoURL__") && keyLength == 9 + 2)
								{
									for (int var = 0; var < languageCount; var++)
									{
										if (key.startsWith(languages[var], keyLength - 2))
										{
											demoUrls[var] = resolveUrl(value);
										}
									}
								}

								if (key.startsWith("demoMsg__") && keyLength == 9 + 2)
								{
									for (int var = 0; var < languageCount; var++)
									{
										if (key.startsWith(languages[var], keyLength - 2))
										{
											demoMessages[var] = value;
										}
									}
								}
							}

							// "DemoMode" is applied after the whole list and overrides the result
							// of the "Demo" property.
							String demoFlag = Platform.getAppProperty2("DemoMode");
							if (demoFlag != null && demoFlag.length() > 0) demoMode = demoFlag.equals("ON");

							if (langIn != null)
							{
								langIn.close();
							}

							// The picker appears only when more than one language exists.
							if (selectedLanguage < 0 || selectedLanguage >= languageCount)
							{
								selectedLanguage = 0;
								if (languageCount > 1) pickLanguage = true;
							}
						}
						else
						{
							languageCount = 0;
							languages = null;
						}

						showLanguagePicker = pickLanguage;
						break;
					}

					// Without a "valid" reply the step returns before tickLoad, so the check and
					// its blocking message repeat on the next frame. At most 10 response bytes are
					// kept, decoded with the platform encoding and trimmed.
					case 2:
					{
						if (!demoMode)
						{
							mrcEnabled = mrcUrl != null && "ON".equals(Platform.getAppProperty2("EnableMRC"));
							boolean licOk = true;

							if (mrcEnabled)
							{
								licOk = false;

								// Contact remote server
								final String url = mrcUrl + "&subNo=" + Platform.getAppProperty2("CarrierDeviceId");
								final DataReader in = Platform.openDataStream(url);

								if (in != null)
								{
									final byte[] data = new byte[10];
									int length = 0;
									int b;

									while ((b = in.readByte()) != -1 && length < 10)
									{
										data[length++] = (byte) b;
									}

									final String response = new String(data, 0, length, System.getProperty("microedition.encoding")).trim();

									if (response.equals("valid")) licOk = true;
									if (in != null) in.close();

									showMessageLoop("License: " + response);
								}
								else
								{
									showMessageLoop("License: connection failed");
								}
							}

							if (!licOk)
							{
								Platform.flushFrame();
								return;
							}
						}
						break;
					}

					// tickLoad runs here instead of after the switch, so the net advance is still
					// one step.
					case 3:
						tickLoad();
						return;

					case 4:
						// Saved progress is reset on first run before the level data loads.
						if (firstRun) MenuScreen.resetGame();
						loadLevelData();
						break;

					// Header: frame allocation count, frame data, then sprite count.
					// loadSpriteFrames reads the same layout.
					case 5:
					{
						// Load sprite frames and unpack them
						final DataReader in = Platform.openResourceStream("/spr");

						if (in != null)
						{
							Sprite.allocate(in.readShort());

							Sprite.readFrames(in);
							Sprite.allocateSprites(in.readShort());
							if (in != null) in.close();
						}

						GameScreen.buildSpriteTable(null, null);
						break;
					}

					case 6:
						loadLanguageFont();
						break;

					case 7:
						loadLanguageText();
						break;

					case 8:
						onStartLoad();
						break;

					// Waits out mode 5, then builds the main and pause screens. gameScreen must
					// exist before step 10, because newSoundPrompt links to it.
					case 9:
						while (GameCanvas.mode == 5)
						{
							Platform.sleep(200);
						}

						gameScreen = createMainScreen();
						pauseScreen = createPauseScreen();
						break;

					// First run shows the language picker or the sound prompt; a demo with
					// settings[6] == 1 resumes the game instead.
					case 10:
						if (firstRun)
						{
							if (showLanguagePicker)
							{
								setCurrentScreen(newStartScreen());
							}
							else
							{
								setCurrentScreen(newSoundPrompt());
							}
						}
						else if (demoMode && settings[6] == 1)
						{
							onResumeGame();
						}
						else
						{
							setCurrentScreen(newSoundPrompt());
						}

						onEnterGame();
						break;

					case 11:
						if (firstRun)
						{
							saveGame(0);
						}
						break;

					// Advances by itself and returns, giving one frame that only repaints.
					case 12:
						loadingStep++;
						Platform.requestRepaint();
						return;

					// Finishes loading. The pause flags are cleared so a pause during loading does
					// not carry into the menu.
					case 14:
						if (tickLoad() == false) return;
						onRestart();
						while (GameCanvas.mode == 5) Platform.sleep(200);
						phase = 2;
						mode = 2;
						pendingKey = 0;
						transitioning = false;
						pendingKey = 0;
						pauseRequested = false;
						pauseEnded = false;
						break;

					default:
						break;
				}

				tickLoad();
				break;

			case 2:
			{
				// Holds until endPause. Then, in gameState 0 with a visible screen outside
				// loading, it enters paused phase 6; otherwise it only clears the flags.
				if (pauseRequested)
				{
					if (!pauseEnded) break;

					pendingKey = 0;
					pauseRequested = false;
					pauseEnded = false;

					if (GameScreen.gameState == 0 && currentScreen != null && !transitioning)
					{
						phase = 6;
						mode = 6;
						Platform.requestRepaint();
						MusicManager.stopAll();
					}

					break;
				}

				if (pendingCheatApply)
				{
					pendingCheatApply = false;
					onCheatCode(cheatCode, cheatDigits);
				}

				// Process key input
				final int key = pendingKey;
				pendingKey = 0;

				// scrollScreen can reach listener callbacks that change phase; if so, the rest of
				// this frame is skipped.
				if (key != 0)
				{
					scrollScreen(currentScreen, key);

					if (phase != 2)
					{
						// Key press caused game state change
						break;
					}
				}

				if (currentScreen != null)
				{
					// Flag 0x40000 scrolls text up 8 pixels per frame until textY reaches
					// -viewHeight. With 0x80000 it then jumps back to screenHeight - 90; for
					// example, viewHeight 200 scrolls until textY ≤ -200.
					if ((currentScreen.flags & 0x40000) != 0)
					{
						if (currentScreen.textY > -currentScreen.viewHeight)
						{
							currentScreen.textY -= 8;
						}
						else if ((currentScreen.flags & 0x80000) != 0)
						{
							currentScreen.textY = screenHeight - 90;
						}
					}
				}

				onTick();
				Platform.requestRepaint();

				if (mode == 4)
				{
					switch (subState)
					{
						case 0:
							GameScene.loadStep();
							break;

						default:
							break;
					}
				}

				break;
			}

			// After endPause the game screen is paused, which sends the next check to the pause
			// menu.
			case 3:
				if (pauseRequested)
				{
					if (!pauseEnded) break;

					GameScreen.pause();

					pauseRequested = false;
					pauseEnded = false;
				}

				// A paused level switches to phase 2 with a freshly reset pause screen.
				if (GameScreen.paused)
				{
					// Mode is still 3 here; setCurrentScreen lowers it to 2 so the menu is drawn.
					phase = 2;
					pauseScreen.reset();
					setCurrentScreen(pauseScreen);
					MusicManager.stopAll();
					GameScreen.keysBlocked = false;
					break;
				}

				if (pendingCheatApply)
				{
					pendingCheatApply = false;
					onCheatCode(cheatCode, cheatDigits);
				}

				// A finished game goes back to the menu phase through resumeGame.
				if (gameCore.isFinished())
				{
					resumeGame();
				}
				break;

			// Idle phase: repaints the black screen every 200 ms.
			case 5:
				Platform.requestRepaint();
				Platform.sleep(200);
				break;

			case 6:
				if (pauseRequested && !pauseEnded) break;

				// handleKey turns 13 into 14 in mode 6, so either key resumes the menu and
				// restarts track 0.
				if (pendingKey == 14 || pendingKey == 13)
				{
					pauseRequested = false;
					pendingKey = 0;
					phase = 2;
					mode = 2;
					MusicManager.play(0);
				}

				Platform.requestRepaint();
				break;

			default:
				break;
		}
	}

	/**
	 * Paints current frame.
	 */
	public final void paintFrame()
	{
		final Painter g = Platform.getRenderer();
		// The translation is reset so every mode draws from the origin.
		g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());

		switch (mode)
		{
			case 1:
				// Save screen size on every frame to handle resize later
				screenWidth = Platform.getScreenWidth();
				screenHeight = Platform.getScreenHeight();
				onPaintOverlay();
				break;

			case 2:
				drawScreen(currentScreen);

				if (demoMode)
				{
					if (currentScreen != null)
					{
						// Demo tile 18 is skipped on screens with flag 8 (all options screens) or
						// flag 0x20000.
						if ((currentScreen.flags & 8) == 0 && (currentScreen.flags & 0x20000) == 0)
						{
							g.drawImage(tiles[18], 0, 0, 20);
						}
					}
				}

				break;

			case 3:
				gameCore.paint();
				break;

			case 4:
				onPaintGame();
				break;

			case 5:
			{
				final int width = Platform.getScreenWidth();
				final int height = Platform.getScreenHeight();

				final Painter painter = Platform.getRenderer();
				painter.setColor(0);
				painter.setClip(0, 0, width, height);
				painter.fillRect(0, 0, width, height);
				break;
			}

			case 6:
				onPaintPaused();
				break;

			default:
				break;
		}

		// Draws 'C' when the marker is set, then '\f' and the digits typed so far. For example,
		// cheatCode 0x13 with 2 digits starts at shift 4 and prints "1" then "3".
		if (cheatsEnabled && !demoMode)
		{
			int length = 0;
			final char[] buf = DrawUtil.charBuffer;

			if (MenuScreen.cheatMarkerShown) buf[length++] = 'C';

			if (cheatEntry)
			{
				buf[length++] = '\f';

				int code = cheatCode;
				int digits = cheatDigits;
				// Each entered digit is packed into 4 bits of the code
				int shift = 4 * digits - 4;

				for (int i = 0; i < digits; i++)
				{
					final int part = code >> shift & 0xF;

					buf[length++] = (char) ('0' + part);
					shift -= 4;
				}
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x00FF00);
			g.graphics.setFont(Platform.fonts[0]);
			g.graphics.drawChars(buf, 0, length, 0, 12, 0);
		}

		// The timer keeps counting down below zero. Starting from 25, frame values 24 and 21 are
		// hidden while 23 and 22 are shown, so the text blinks.
		messageTimer--;

		if (messageTimer > 0 && (messageTimer % 3) != 0)
		{
			// Black copies one pixel up-left and down-right are drawn under the green text to
			// outline it.
			int x = screenWidth >> 1;

			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.drawText(0, statusMessage, x - 1, 9, Graphics.TOP | Graphics.HCENTER);
			g.drawText(0, statusMessage, x + 1, 11, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0x00FF00);
			g.drawText(0, statusMessage, x, 10, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Reloads translated text
	 */
	protected final void loadLanguageText()
	{
		// Without a language list the single "/l18n" resource is used. Otherwise selectedLanguage
		// must be within 0..languageCount-1.
		final DataReader in = Platform.openResourceStream(languages != null ? "/l18n__" + languages[selectedLanguage] : "/l18n");

		if (in != null)
		{
			in.readShort();

			// The count is unsigned, so 0..65535. A zero count skips the glyph table entirely.
			final int count = in.readUnsignedShort();

			if (count != 0)
			{
				if (textTiles == null)
				{
					textTiles = new GlyphEntry[count];
					textTileCounts = new byte[count];
				}

				// Entries are cleared before reading so no glyphs from a previous language remain.
				for (int i = 0; i < count; i++)
				{
					textTiles[i] = null;
					textTileCounts[i] = 0;
				}

				DrawUtil.readGlyphTable(in, textTiles, textTileCounts, count);
			}

			// A second header short is skipped before the subclass reads its own data.
			in.readShort();

			onLoadResources(in);

			if (in != null) in.close();
		}

		// Display loaded menu strings
		final ListMenu screen = currentScreen;
		// Refreshes the visible screen so it shows the newly loaded strings.
		if (screen != null) screen.updateIcons();
	}
}
