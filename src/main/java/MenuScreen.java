/*
 * Drives the splash sequence, the menus, the level loading display and the level results around
 * the game. Control comes in through overridden hooks: onCommand for chosen items, tickLoad for
 * splash steps, resumeGame when play returns, and the onPaint and drawScreen methods for drawing.
 * Pointer methods turn taps in the bottom strip into key codes. Screens are ListMenu objects,
 * mostly cached in GameCanvas static fields and rebuilt lazily, and onCommand tells the pressed
 * item apart by object identity. Progress lives in static fields plus GameScreen.itemCounts and
 * enemyData, and onSaveData and onLoadData write and read it in one fixed order.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Most state is static, so unlock progress, cached screens and several shared items outlive any
 * one instance. The command items built in createMainScreen are instance fields, and
 * createPauseScreen and onCommand read them, so createMainScreen has to run first.
 */
public final class MenuScreen extends GameCanvas {

    /**
     * Back link to the pause menu, made in createPauseScreen. onCommand uses it instead of
     * mainScreenBack as the back item when the exit or settings entry was chosen from the pause
     * screen.
     */
    private static LayoutItem soundStatsFallback;

    /**
     * Back link built in createMainScreen and used as the secondary item of the results page.
     * Choosing it clears bonusEarned and shows GameCanvas.gameScreen.
     */
    private static LayoutItem gameBackItem;

    /**
     * Created in createMainScreen only when GameCanvas.portalUrl is set. Otherwise it stays null,
     * and the identity test in onCommand, which only ever sees a non-null item, never matches it.
     */
    private static LayoutItem portalItem;

    /**
     * Same pattern as portalItem, tied to GameCanvas.partnerUrl. Choosing it opens a titled page
     * for that address.
     */
    private static LayoutItem aboutItem;

    /**
     * Confirm item for message screens that carry an address, created lazily from texts[14] and
     * then reused. Such screens are stored in GameCanvas.startScreen, and onCommand prints
     * currentTitle when that screen's primary item is chosen.
     */
    private static LayoutItem choiceItem;

    /**
     * Back item of the message screens. Its weight is a countdown: showMessage sets it, onTick
     * lowers it by one per tick down to zero, and onCommand calls Platform.flushFrame for it only
     * once weight is zero or less.
     */
    private static LayoutItem backMenuItem;

    /**
     * Built only in demo mode with GameCanvas.buyUrl set. Its page title falls back to
     * demoMessages[0] when the selected language has no message.
     */
    private static LayoutItem versionItem;

    /**
     * Confirm item of the prompt opened by creditsButton. createMainScreen assigns a new one, and
     * onCommand creates one if it is still null.
     */
    public static LayoutItem defaultMenuItem;

    /**
     * Level index taken from the chosen entry of a list with flag bit 4. It is held until
     * onCommand reaches startChosenItem and copies it into GameScreen.levelIndex, and a value of
     * -1 ends handling early.
     */
    private static byte pendingLevelIndex;

    /**
     * Splash pieces loaded in splash state 3 and drawn in state 4, with splashRight to the right
     * of splashMain and splashDown below it. State 5 releases them when it ends.
     */
    private static GlyphEntry splashMain;

    private static GlyphEntry splashRight;

    private static GlyphEntry splashDown;

    /**
     * Lines of texts[105] wrapped to the screen width less 60 and shown in splash state 5.
     * onResize rewraps them for a new width while in that state, and several screen changes set
     * them to null.
     */
    private static String[] creditLines;

    /**
     * Set once the last main level has been finished, or by the all-levels cheat. It makes that
     * final bonus be granted only once, and while it is set the play submenu leaves out the
     * continue entry.
     */
    private static boolean allUnlocked;

    /**
     * Address or title that goes with the current GameCanvas.startScreen. onCommand passes it to
     * GameCanvas.printDebug when that screen's primary item is chosen.
     */
    private static String currentTitle;

    /**
     * Scratch string, rebuilt on every paint of a selected item in onScreenAction.
     */
    private static String hintText;

    /**
     * Raised once per drawScreen call. Bit 4 of it flips every four frames, which onScreenAction
     * uses for the blink in the language list.
     */
    private static int frameCounter;

    private static int clampedHeight;

    /**
     * Index of the furthest main level the player may start, and it is saved by onSaveData.
     * buildLevelInfo raises it when the frontier level is finished, caps it at 15 and holds it at
     * 1 in demo mode.
     */
    private static int unlockedLevel;

    /**
     * Number of unlocked bonus levels, which use indexes 16 upward. buildLevelInfo caps it at 3,
     * and the world list and the stats page show levels 16 to 15 + bonusCount.
     */
    private static int bonusCount;

    /**
     * Step of the splash sequence, advanced by tickLoad and painted by onPaintOverlay. From its
     * default of 0, tickLoad goes to 3, then to 4, and in demo mode with a notice on to 5. State 2
     * waits two seconds and then goes to 3.
     */
    private static int splashState;

    /**
     * Cheat list, rebuilt each time the cheats entry is chosen so that its entries match whether a
     * game is running.
     */
    private static ListMenu cheatMenu;

    /**
     * Full level list built by newLevelSelectScreen. onCommand starts the chosen entry's level
     * when a command comes from this exact object.
     */
    private static ListMenu levelSelectMenu;

    /**
     * Results page for the current level, created once and refilled by buildLevelInfo. After a
     * width change, relayoutScreen rebuilds it rather than reusing it.
     */
    private static ListMenu statsMenu;

    /**
     * Spacer half a font-2 line tall. Whichever of showStats and buildLevelInfo runs first creates
     * it, and both pages share it.
     */
    private static LayoutItem separator;

    private static LayoutItem startGameItem;

    /**
     * startGameConfirm is the pause-menu entry. It opens a prompt whose confirm item is
     * startGameItem, and only startGameItem restarts the level. Both carry the label texts[20],
     * and onCommand tells them apart by identity.
     */
    private static LayoutItem startGameConfirm;

    /**
     * Back link to the main menu, used by the exit and settings screens when they are opened from
     * outside the pause menu.
     */
    private static LayoutItem mainScreenBack;

    public static boolean cheatMarkerShown = false;

    /**
     * Each array has four entries, so drawProgressBar draws these bars four rows tall inside a
     * one-pixel border. The progress pair colours the splash loading bar, and the levelLoad pair
     * is used by onPaintGame when tiles[6] is missing.
     */
    private static int[] progressColors = { 12565441, 12565441, 12565441, 12565441 };

    private static int[] progressBgColors = { 0, 0, 0, 0 };

    private static int[] levelLoadColors = { 13709106, 13709106, 13709106, 13709106 };

    private static int[] levelLoadBgColors = { 16645361, 16645361, 16645361, 16645361 };

    /**
     * Entries of the settings popup, recreated each time that popup is built. statsLabel opens the
     * text page from showPopup, and resumeLabel opens the text list from showList.
     */
    private LayoutItem statsLabel;

    private LayoutItem resumeLabel;

    private LayoutItem continueLabel;

    private LayoutItem quitLabel;

    /**
     * Pause-menu entry that asks for confirmation. Its confirm item, cheatsConfirm, sets
     * GameScreen.pendingMode to 1 and resumes, and resumeGame sends pendingMode 1 back to the game
     * screen.
     */
    private LayoutItem cheatsLabel;

    private LayoutItem startLabel;

    private LayoutItem helpLabel;

    private LayoutItem cheatsConfirm;

    /**
     * Opens the option menus after copying the stored settings into each choice item's childIndex.
     * optionsBackItem is the back entry shared by both option menus, and it saves only when
     * settingsChanged is set.
     */
    private LayoutItem optionsItem;

    private LayoutItem optionsBackItem;

    private LayoutItem soundMenuItem;

    private LayoutItem vibrateMenuItem;

    private LayoutItem languageMenuItem;

    private LayoutItem padMenuItem;

    private LayoutItem difficultyMenuItem;

    private GlyphEntry splashBackground;

    /**
     * Image centred on black during splash state 3. State 0 loads it, and state 3's loading step,
     * state 5 and onRestart clear it.
     */
    private GlyphEntry splashBackgroundAlt;

    /**
     * Added to the settings popup only when cheatsEnabled is set outside demo mode. The cheat
     * entries below are built in onCommand when that list opens.
     */
    private LayoutItem cheatsItem;

    private LayoutItem immortalItem;

    private LayoutItem winItem;

    private LayoutItem wallsItem;

    private LayoutItem allKeysItem;

    private LayoutItem nextLevelItem;

    private LayoutItem allLevelsItem;

    /**
     * Set by any choice change in the option menus and cleared when they open. optionsBackItem
     * saves only when it is set.
     */
    private boolean settingsChanged;

    /**
     * While set, the results page shows texts[35]. It is set whenever a bonus is granted and
     * cleared when the page is left through endLevelItem (outside the demo case) or through
     * gameBackItem.
     */
    private boolean bonusEarned;

    /**
     * Play-submenu entries. continueLevelItem starts level unlockedLevel, startLevelItem starts
     * level 0 or asks before starting a new game, and levelListItem opens the unlocked main
     * levels.
     */
    private LayoutItem continueLevelItem;

    /**
     * Primary item of the results page. buildLevelInfo sets its alignment to a code that onCommand
     * reads: 1 starts the next level, 2 and 3 go to the game screen, 4 to the level list, 5 to the
     * world list, and 6 keeps the demo message up.
     */
    private LayoutItem endLevelItem;

    private LayoutItem levelSelectItem;

    private LayoutItem startLevelItem;

    private LayoutItem levelListItem;

    /**
     * Score of the last finished level, computed in resumeGame and shown by buildLevelInfo. It is
     * not saved; only the best score per level in GameScreen.enemyData is saved.
     */
    private int totalScore;

    private LayoutItem worldMenuItem;

    /**
     * Time in milliseconds, cut to int, of the last splash state change. tickLoad measures the
     * elapsed time from it.
     */
    private int lastStamp;

    /**
     * Primary item of both the level list and the world list. onCommand maps any entry of either
     * list to this item and then starts pendingLevelIndex.
     */
    private LayoutItem startChosenItem;

    private LayoutItem playItem;

    /**
     * Confirm item of the new-game prompt. Choosing it wipes progress through resetGame and saves
     * before starting level 0.
     */
    private LayoutItem newGameItem;

    private LayoutItem creditsButton;

    private LayoutItem settingsItem;

    private LayoutItem exitItem;

    /**
     * Both are created on the first visit to the play submenu. statsBack links back to the
     * creditsScreen that existed at that time.
     */
    private LayoutItem statsItem;

    private LayoutItem statsBack;

    /**
     * Text put in place of the placeholders \1 to \9 in onLoadResources, one entry per digit in
     * order.
     */
    private String[] placeholderDigits = { "1", "2", "3", "4", "5", "6", "7", "8", "9" };

    public MenuScreen() {
    }

    /**
     * Only direction 0 draws anything, as one horizontal line per colour row, colors.length pixels
     * tall. value is the filled length in pixels. A value of 1 or less draws no filled part, and a
     * value of length or more leaves no background. The left edge is returned.
     */
    private static int drawProgressBar(int centerX, int y, int[] colors, int[] bgColors, int length, int value, int direction) {
        // The clip is reset to the whole screen so that an earlier clip does not cut the bar.
        Painter painter = Platform.getRenderer();
        painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The left edge centres the bar together with its border: centerX 120 and length 192 give
        // left = 120 - 97 = 23.
        int left = centerX - (length + 2) / 2;
        switch (direction) {
            case 0:
                painter.setColor(bgColors[0]);
                // A rectangle one pixel larger on each side is first filled in bgColors[0], behind
                // all rows.
                painter.fillRect(left - 1, y - 1, length + 2, colors.length + 2);
                for (int i = 0; i < colors.length; i++) {
                    if (value < length) {
                        painter.setColor(bgColors[i]);
                        // In each row the empty part runs from left + value to the last pixel, and
                        // the filled part from left to left + value - 1. With left 23, length 192
                        // and value 96, that is 119 to 214 empty and 23 to 118 filled.
                        painter.drawLine(left + value, y, left + length - 1, y);
                    }

                    if (value > 1) {
                        painter.setColor(colors[i]);
                        painter.drawLine(left, y, (left + value) - 1, y);
                    }

                    y++;
                }
                break;

        }

        return left;
    }

    /**
     * Measures items from the top until their summed heights pass limitHeight, so the returned
     * count includes the first item that overflows. The sum is then capped at limitHeight and at
     * the room between textY and the 90-pixel bottom strip less 13, and it is stored in
     * menu.viewHeight. For example, 40-pixel items with limitHeight 100 sum to 120 after three
     * items, which is capped to 100. With screenHeight 320 and textY 150 the room is 67, so
     * viewHeight becomes 67. A null menu returns 0 and changes nothing.
     */
    private static int fitItemsToHeight(ListMenu menu, int unused) {
        int i = 0;
        if (menu != null) {
            int size = menu.items.size();
            int totalHeight;
            for (totalHeight = 0; i < size && totalHeight <= menu.limitHeight; i++) {
                totalHeight += ((LayoutItem) menu.items.elementAt(i)).measureHeight();
            }

            if (totalHeight > menu.limitHeight) {
                totalHeight = menu.limitHeight;
            }

            if (totalHeight > GameCanvas.screenHeight - menu.textY - 90 - 13) {
                clampedHeight = GameCanvas.screenHeight - menu.textY - 90 - 13;
            } else {
                clampedHeight = totalHeight;
            }

            menu.viewHeight = clampedHeight;
        }

        return i;
    }

    /**
     * The number is appended straight to the name, so "/i" and 8 load "/i8".
     */
    public static final GlyphEntry loadNumberedImage(String baseName, int number) {
        return Platform.loadImage(baseName + number);
    }

    /**
     * There is no bounds check, so index must fall inside the loaded text table.
     */
    public static String getString(int index) {
        return GameCanvas.texts[index];
    }

    /**
     * Replaces every occurrence from left to right, and each search resumes just after the
     * inserted text so that the replacement is never scanned again. For a\1b\1 with search \1 and
     * replacement (1), the match at 1 gives a(1)b\1; the next search starts at 4, finds index 5
     * and gives a(1)b(1). Null text or a null replacement returns the text unchanged, and an empty
     * search returns at once, which also keeps the loop from stopping at one index forever.
     */
    private static String replaceAll(String text, String search, String replace) {
        String result = text;
        if (text != null && replace != null) {
            if (search.length() == 0) {
                return result;
            }
            int index = 0;
            int searchLength = search.length();
            int replaceLength = replace.length();
            for (index = text.indexOf(search); index != -1; index = result.indexOf(search, index + replaceLength)) {
                result = result.substring(0, index) + replace + result.substring(index + searchLength);
            }
        }

        return result;
    }

    /**
     * Re-lays out a screen after a width change and returns the screen to show. Cached pages built
     * from live data are rebuilt by their builders instead. Those builders call setCurrentScreen
     * themselves, so for them the method returns GameCanvas.currentScreen afterwards.
     */
    private ListMenu relayoutScreen(ListMenu menu) {
        if (menu == null) {
            return null;
        }
        menu.relayout(GameCanvas.screenWidth);
        // The results page is refilled with showRestart false, so the rebuild does not advance
        // progress again.
        if (menu == statsMenu) {
            return buildLevelInfo(false);
        }
        if (menu == GameCanvas.fullScreen) {
            // Clearing the cache makes showStats create a new full screen for the new width.
            GameCanvas.fullScreen = null;
            showStats(statsBack);
            return GameCanvas.currentScreen;
        }
        if (menu == GameCanvas.demoScreen) {
            // The back item is read before the cache is dropped, because openInfo needs it to
            // rebuild the screen.
            LayoutItem backItem = GameCanvas.demoScreen.secondaryItem;
            GameCanvas.demoScreen = null;
            openInfo(backItem);
            return GameCanvas.currentScreen;
        }
        if (menu == GameCanvas.subScreen) {
            GameCanvas.subScreen = null;
            // The rebuilt text page links back to popupScreen, whatever it linked to before.
            showPopup(GameCanvas.popupScreen, 92);
            return GameCanvas.currentScreen;
        }
        if (menu == GameCanvas.loadingScreen) {
            GameCanvas.loadingScreen = null;
            showList(GameCanvas.popupScreen);
            return GameCanvas.currentScreen;
        }
        if (!menu.text.equals("")) {
            menu.rebuild();
        }
        if ((menu.flags & 4194304) != 0) {
            fitItemsToHeight(menu, 0);
            // Flag 4194304 centres the visible box vertically. The shift applies after the
            // subtraction, so screenHeight 320 and viewHeight 100 give textY 110.
            menu.textY = GameCanvas.screenHeight - menu.viewHeight >> 1;
        }
        return menu;
    }

    /**
     * Builds one of the two option menus. With mini it is the compact overlay stored as
     * GameCanvas.menuScreen; otherwise it is the full list stored as GameCanvas.mainSettingsMenu.
     * Both hold the same choice items, so a change made in either shows in the other.
     */
    private ListMenu createMenu(boolean mini) {
        ListMenu menu;
        if (mini) {
            menu = GameCanvas.newSmallScreen(70);
            menu.flags |= 65537;
            menu.flags |= 8388608;
            menu.alignment = 17;
            menu.textX = GameCanvas.screenWidth / 2;
        } else {
            menu = GameCanvas.newListScreen(110);
            menu.flags |= 65537;
        }

        menu.addItem(soundMenuItem);
        if (PlatformMIDlet.display.vibrate(0)) {
            menu.addItem(vibrateMenuItem);
        }

        if (!mini) {
            menu.addItem(difficultyMenuItem);
        }

        menu.addItem(padMenuItem);
        // Difficulty and language appear only in the full menu, and language only when more than one
        // exists.
        if (!mini && GameCanvas.languageCount > 1) {
            menu.addItem(languageMenuItem);
            menu.flags |= 64;
        }

        // optionsBackItem is created once and shared by both menus. onCommand handles it by
        // identity to save and close either one.
        if (optionsBackItem == null) {
            optionsBackItem = new LayoutItem(0, 58);
        }

        menu.secondaryItem = optionsBackItem;
        menu.listener = this;
        menu.reset();
        return menu;
    }

    /**
     * Setting 0 is the vibrate choice written by vibrateMenuItem, and a value of zero suppresses
     * vibration.
     */
    public static void vibrateIfEnabled(int duration) {
        if (GameCanvas.settings[0] != 0) {
            Platform.vibrateDevice(duration);
        }
    }

    /**
     * Builds the all-time stats page in GameCanvas.fullScreen, emptying and reusing it when it
     * already exists. Each label is followed by its value and a separator. Durations in
     * GameScreen.itemCounts are whole seconds and are printed as hours : mm : ss.
     */
    private void showStats(LayoutItem backItem) {
        if (GameCanvas.fullScreen == null) {
            newFullScreen();
        } else {
            GameCanvas.fullScreen.items.removeAllElements();
            GameCanvas.fullScreen.clearText();
        }

        if (separator == null) {
            separator = new LayoutItem(10, BitmapFont.getLineHeight(2) / 2);
        }

        GameCanvas.fullScreen.fontIndex = 0;
        GameCanvas.fullScreen.appendText(GameCanvas.texts[3]);
        GameCanvas.fullScreen.addItem(separator);
        GameCanvas.fullScreen.fontIndex = 2;
        // For example, 3725 seconds give 1 hour, 2 minutes and 5 seconds, printed as 1 : 02 : 05.
        // Hours are not padded.
        int hours = GameScreen.itemCounts[0] / 3600;
        int minutes = GameScreen.itemCounts[0] / 60 % 60;
        int seconds = GameScreen.itemCounts[0] % 60;
        GameCanvas.fullScreen.appendText(GameCanvas.texts[28] + ":");
        GameCanvas.fullScreen.appendText(hours + " : " + (minutes < 10 ? "0" : "") + minutes + " : " + (seconds < 10 ? "0" : "") + seconds);
        GameCanvas.fullScreen.addItem(separator);
        GameCanvas.fullScreen.appendText(GameCanvas.texts[36] + ":");
        GameCanvas.fullScreen.appendText("" + GameScreen.itemCounts[1]);
        GameCanvas.fullScreen.addItem(separator);
        GameCanvas.fullScreen.appendText(GameCanvas.texts[38] + ":");
        GameCanvas.fullScreen.appendText("" + GameScreen.itemCounts[3]);
        GameCanvas.fullScreen.addItem(separator);
        GameCanvas.fullScreen.appendText(GameCanvas.texts[37] + ":");
        GameCanvas.fullScreen.appendText("" + GameScreen.itemCounts[2]);
        GameCanvas.fullScreen.addItem(separator);
        GameCanvas.fullScreen.appendText(GameCanvas.texts[39] + ":");
        GameCanvas.fullScreen.appendText("" + GameScreen.itemCounts[4]);
        GameCanvas.fullScreen.addItem(separator);
        GameCanvas.fullScreen.appendText(GameCanvas.texts[31] + ":");
        GameCanvas.fullScreen.appendText("" + GameScreen.itemCounts[5]);
        GameCanvas.fullScreen.addItem(separator);
        GameCanvas.fullScreen.appendText(GameCanvas.texts[32] + ":");
        GameCanvas.fullScreen.appendText("" + GameScreen.itemCounts[9]);
        GameCanvas.fullScreen.addItem(separator);
        hours = GameScreen.itemCounts[6] / 3600;
        minutes = GameScreen.itemCounts[6] / 60 % 60;
        seconds = GameScreen.itemCounts[6] % 60;
        GameCanvas.fullScreen.appendText(GameCanvas.texts[42] + ":");
        GameCanvas.fullScreen.appendText(hours + " : " + (minutes < 10 ? "0" : "") + minutes + " : " + (seconds < 10 ? "0" : "") + seconds);
        GameCanvas.fullScreen.addItem(separator);
        hours = GameScreen.itemCounts[7] / 3600;
        minutes = GameScreen.itemCounts[7] / 60 % 60;
        seconds = GameScreen.itemCounts[7] % 60;
        GameCanvas.fullScreen.appendText(GameCanvas.texts[43] + ":");
        GameCanvas.fullScreen.appendText(hours + " : " + (minutes < 10 ? "0" : "") + minutes + " : " + (seconds < 10 ? "0" : "") + seconds);
        GameCanvas.fullScreen.addItem(separator);
        hours = GameScreen.itemCounts[8] / 3600;
        minutes = GameScreen.itemCounts[8] / 60 % 60;
        seconds = GameScreen.itemCounts[8] % 60;
        GameCanvas.fullScreen.appendText(GameCanvas.texts[41] + ":");
        GameCanvas.fullScreen.appendText(hours + " : " + (minutes < 10 ? "0" : "") + minutes + " : " + (seconds < 10 ? "0" : "") + seconds);
        GameCanvas.fullScreen.addItem(separator);
        hours = GameScreen.itemCounts[13] / 3600;
        minutes = GameScreen.itemCounts[13] / 60 % 60;
        seconds = GameScreen.itemCounts[13] % 60;
        GameCanvas.fullScreen.appendText(GameCanvas.texts[40] + ":");
        GameCanvas.fullScreen.appendText(hours + " : " + (minutes < 10 ? "0" : "") + minutes + " : " + (seconds < 10 ? "0" : "") + seconds);
        GameCanvas.fullScreen.addItem(separator);
        GameCanvas.fullScreen.appendText(GameCanvas.texts[34] + ":");
        GameCanvas.fullScreen.appendText("" + GameScreen.itemCounts[11]);
        GameCanvas.fullScreen.addItem(separator);
        GameCanvas.fullScreen.appendText(GameCanvas.texts[33] + ":");
        GameCanvas.fullScreen.appendText("" + GameScreen.itemCounts[12]);
        GameCanvas.fullScreen.addItem(separator);
        GameCanvas.fullScreen.appendText(GameCanvas.texts[44] + ":");
        GameCanvas.fullScreen.appendText("" + GameScreen.itemCounts[10]);
        GameCanvas.fullScreen.addItem(separator);
        GameCanvas.fullScreen.fontIndex = 0;
        GameCanvas.fullScreen.appendText(GameCanvas.texts[18] + " " + GameCanvas.texts[111]);
        GameCanvas.fullScreen.addItem(separator);
        GameCanvas.fullScreen.fontIndex = 2;

        int i;
        // Best scores for main levels 0 to unlockedLevel inclusive, then for the unlocked bonus
        // levels starting at index 16.
        for (i = 0; i <= unlockedLevel; i++) {
            GameCanvas.fullScreen.appendText(GameCanvas.texts[GameScreen.levelNameText[i]] + " " + GameCanvas.texts[111] + ":");
            GameCanvas.fullScreen.appendText("" + GameScreen.enemyData[i]);
            GameCanvas.fullScreen.addItem(separator);
        }

        for (i = 16; i < 16 + bonusCount; i++) {
            GameCanvas.fullScreen.appendText(GameCanvas.texts[GameScreen.levelNameText[i]] + " " + GameCanvas.texts[111] + ":");
            GameCanvas.fullScreen.appendText("" + GameScreen.enemyData[i]);
            GameCanvas.fullScreen.addItem(separator);
        }

        i = 0;

        int j;
        // The total adds every entry of enemyData, including levels not listed above.
        for (j = 0; j < GameScreen.enemyData.length; j++) {
            i += GameScreen.enemyData[j];
        }

        GameCanvas.fullScreen.fontIndex = 0;
        GameCanvas.fullScreen.appendText(GameCanvas.texts[110]);
        GameCanvas.fullScreen.fontIndex = 2;
        GameCanvas.fullScreen.appendText("" + i);
        GameCanvas.fullScreen.addItem(separator);
        // The back item comes from the caller; statsBack leads back to the play submenu.
        GameCanvas.fullScreen.secondaryItem = backItem;
        GameCanvas.fullScreen.reset();
        setCurrentScreen(GameCanvas.fullScreen);
    }

    /**
     * Shows the demo message for the selected language, falling back to the text DEMO. weight
     * starts the backMenuItem countdown, and it is set on backMenuItem even when another back item
     * is passed. When the language has a demo address, texts[104] is appended, the address goes
     * into currentTitle, and the screen is kept as GameCanvas.startScreen so that its confirm
     * reaches printDebug.
     */
    private void showMessage(LayoutItem backItem, int weight) {
        String s1 = GameCanvas.demoUrls[GameCanvas.selectedLanguage];
        String s2 = GameCanvas.demoMessages[GameCanvas.selectedLanguage];
        if (s2 == null) {
            s2 = "DEMO";
        }

        if (backItem == null) {
            backItem = backMenuItem;
        }

        backMenuItem.weight = (byte) weight;
        if (s1 != null) {
            if (choiceItem == null) {
                choiceItem = GameCanvas.newChoiceCommand(14, GameCanvas.texts);
            }

            s2 = s2 + " ";
            s2 = s2 + GameCanvas.texts[104];
            currentTitle = s1;
            GameCanvas.startScreen = newMessageScreen(s2, choiceItem, backItem);
            setCurrentScreen(GameCanvas.startScreen);
        } else {
            setCurrentScreen(newMessageScreen(s2, null, backItem));
        }

    }

    /**
     * Loads the title image into tiles[0]. The first try is /st__ followed by the lower-cased
     * language name, so a language named EN tries /st__en, and /st is the fallback if that load
     * returns null. force drops the cached image so that a language change picks up the new one.
     */
    private static void loadBackground(boolean force) {
        if (force) {
            GameCanvas.tiles[0] = null;
        }

        if (GameCanvas.tiles[0] == null) {
            GameCanvas.tiles[0] = Platform.loadImage("/st__" + GameCanvas.languages[GameCanvas.selectedLanguage].toLowerCase());
            if (GameCanvas.tiles[0] == null) {
                GameCanvas.tiles[0] = Platform.loadImage("/st");
            }
        }

    }

    /**
     * Fills the results page for GameScreen.levelIndex. It shows the stats for the level type,
     * then totalScore and the bonus line. With showRestart, finishing the frontier level advances
     * unlock progress, and endLevelItem's alignment is set to the action that follows. It always
     * ends with saveGame(0).
     */
    private ListMenu buildLevelInfo(boolean showRestart) {
        int hours;
        if (statsMenu == null) {
            statsMenu = new ListMenu(30, 20, 72);
            statsMenu.textX = GameCanvas.screenWidth >> 1;
            statsMenu.textY = 20;
            statsMenu.alignment = 17;
            statsMenu.flags = 8388872;
            statsMenu.listener = this;
        } else {
            statsMenu.reset();
            statsMenu.items.removeAllElements();
            statsMenu.clearText();
        }

        if (separator == null) {
            separator = new LayoutItem(10, BitmapFont.getLineHeight(2) / 2);
        }

        statsMenu.appendText(GameCanvas.texts[GameScreen.levelNameText[GameScreen.levelIndex]]);
        // Level type 8 leaves out the texts[107] line under the name.
        if (GameScreen.levelType[GameScreen.levelIndex] != 8) {
            statsMenu.appendText(GameCanvas.texts[107]);
        }

        statsMenu.addItem(separator);
        hours = GameScreen.levelStats[0] / 3600;
        int minutes = GameScreen.levelStats[0] / 60 % 60;
        int seconds = GameScreen.levelStats[0] % 60;
        statsMenu.appendText(GameCanvas.texts[29] + ":");
        statsMenu.appendText(hours + " : " + (minutes < 10 ? "0" : "") + minutes + " : " + (seconds < 10 ? "0" : "") + seconds);
        statsMenu.addItem(separator);
        // Each level type lists its own stats. Types 4, 6 and 7 add nothing here beyond the time
        // and the score.
        switch (GameScreen.levelType[GameScreen.levelIndex]) {
            case 0:
                statsMenu.appendText(GameCanvas.texts[30] + ":");
                statsMenu.appendText("" + GameScreen.levelStats[1]);
                statsMenu.addItem(separator);
                statsMenu.appendText(GameCanvas.texts[31] + ":");
                statsMenu.appendText("" + GameScreen.levelStats[4]);
                statsMenu.addItem(separator);
                break;
            case 1:
            case 3:
                statsMenu.appendText(GameCanvas.texts[30] + ":");
                statsMenu.appendText("" + GameScreen.levelStats[1]);
                statsMenu.addItem(separator);
                statsMenu.appendText(GameCanvas.texts[31] + ":");
                statsMenu.appendText("" + GameScreen.levelStats[4]);
                statsMenu.addItem(separator);
                statsMenu.appendText(GameCanvas.texts[32] + ":");
                statsMenu.appendText("" + GameScreen.levelStats[5]);
                statsMenu.addItem(separator);
                break;
            case 2:
                statsMenu.appendText(GameCanvas.texts[30] + ":");
                statsMenu.appendText("" + GameScreen.levelStats[1]);
                statsMenu.addItem(separator);
                statsMenu.appendText(GameCanvas.texts[34] + ":");
                statsMenu.appendText("" + GameScreen.levelStats[6]);
                statsMenu.addItem(separator);
                break;
            case 5:
                statsMenu.appendText(GameCanvas.texts[31] + ":");
                statsMenu.appendText("" + GameScreen.levelStats[4]);
                statsMenu.addItem(separator);
                break;
            case 8:
                statsMenu.appendText(GameCanvas.texts[30] + ":");
                statsMenu.appendText("" + GameScreen.levelStats[1]);
                statsMenu.addItem(separator);
                break;
            case 4:
            case 6:
            case 7:
        }

        statsMenu.appendText(GameCanvas.texts[111] + ":");
        statsMenu.appendText("" + totalScore);
        statsMenu.addItem(separator);
        if (bonusEarned) {
            statsMenu.appendText(GameCanvas.texts[35]);
            statsMenu.addItem(separator);
        }

        if (showRestart) {
            // Progress moves only when the finished level is the frontier one; replays of earlier
            // levels fall to the branches below. For example, levelIndex 3 with unlockedLevel 3
            // and type 4 raises unlockedLevel to 4 and bonusCount by one, and alignment 1 makes
            // the next command start level 4.
            if (GameScreen.levelIndex == unlockedLevel) {
                ++unlockedLevel;
                if (GameScreen.levelType[GameScreen.levelIndex] == 4 || GameScreen.levelType[GameScreen.levelIndex] == 5) {
                    ++bonusCount;
                    if (bonusCount > 3) {
                        bonusCount = 3;
                    }

                    bonusEarned = true;
                    statsMenu.appendText(GameCanvas.texts[35]);
                    statsMenu.addItem(separator);
                    statsMenu.primaryItem = endLevelItem;
                    statsMenu.primaryItem.alignment = 1;
                } else {
                    statsMenu.primaryItem = endLevelItem;
                    statsMenu.primaryItem.alignment = 1;
                }

                // After the last main level the frontier stays at 15. The first time this happens
                // it grants one more bonus level, and alignment 2 then returns to the game screen
                // instead of starting a level.
                if (unlockedLevel >= 16) {
                    unlockedLevel = 15;
                    if (!allUnlocked) {
                        allUnlocked = true;
                        ++bonusCount;
                        if (bonusCount > 3) {
                            bonusCount = 3;
                        }

                        bonusEarned = true;
                        statsMenu.appendText(GameCanvas.texts[35]);
                        statsMenu.addItem(separator);
                    }

                    statsMenu.primaryItem.alignment = 2;
                }
            } else if (GameScreen.levelIndex >= 16) {
                if (GameCanvas.optionsScreen != null) {
                    statsMenu.primaryItem = endLevelItem;
                    statsMenu.primaryItem.alignment = 5;
                } else {
                    statsMenu.primaryItem = endLevelItem;
                    statsMenu.primaryItem.alignment = 3;
                }
            } else if (GameCanvas.alertScreen != null) {
                statsMenu.primaryItem = endLevelItem;
                statsMenu.primaryItem.alignment = 4;
            } else {
                statsMenu.primaryItem = endLevelItem;
                statsMenu.primaryItem.alignment = 3;
            }
        }

        // In demo mode, progress is held at level 1 and setting 6 becomes 1. That setting later
        // makes the continue entry show the demo message.
        if (GameCanvas.demoMode && unlockedLevel > 1) {
            unlockedLevel = 1;
            GameCanvas.setSetting(6, 1);
            statsMenu.primaryItem = endLevelItem;
            statsMenu.primaryItem.alignment = 6;
        }

        saveGame(0);
        statsMenu.secondaryItem = gameBackItem;
        return statsMenu;
    }

    public static void clearImage(int index) {
        GameCanvas.tiles[index] = null;
    }

    /**
     * GameCanvas.demoScreen is built once with the first back item. Later calls only reset it and
     * replace its back item.
     */
    private void openInfo(LayoutItem backItem) {
        if (GameCanvas.demoScreen == null) {
            GameCanvas.demoScreen = newDemoScreen(backItem);
        }

        GameCanvas.demoScreen.reset();
        GameCanvas.demoScreen.secondaryItem = backItem;
        setCurrentScreen(GameCanvas.demoScreen);
    }

    /**
     * The text page is created once from text 92. Each call replaces its back link with a fresh
     * link to backTarget.
     */
    private void showPopup(ListMenu backTarget, int titleIndex) {
        if (GameCanvas.subScreen == null) {
            GameCanvas.subScreen = newTextScreen(92);
        }

        GameCanvas.subScreen.secondaryItem = GameCanvas.newLinkCommand(58, backTarget);
        GameCanvas.subScreen.reset();
        setCurrentScreen(GameCanvas.subScreen);
    }

    /**
     * Routes a drag. In mode 3 it goes to gameCore as a held touch; otherwise it goes to the
     * current screen, except inside the bottom 90-pixel strip.
     */
    public static void forwardPointer(int x, int y) {
        if (GameCanvas.mode == 3) {
            if (GameCanvas.gameCore != null) {
                GameCanvas.gameCore.pointerHeld(x, y);
            }
        } else if (GameCanvas.currentScreen != null && y < GameCanvas.screenHeight - 90) {
            GameCanvas.currentScreen.onPointerDragged(x, y);
        }

    }

    /**
     * Builds an options screen once, listing every text from index 227 to the end with | entries
     * between them, and reuses it until a language change drops it. Only the back link to
     * returnScreen is renewed on each call.
     */
    private void showList(ListMenu returnScreen) {
        if (GameCanvas.loadingScreen == null) {
            GameCanvas.loadingScreen = GameCanvas.newOptionsScreen();
            GameCanvas.loadingScreen.fontIndex = 2;

            for (int i = 227; i < GameCanvas.texts.length; i++) {
                GameCanvas.loadingScreen.appendText(GameCanvas.texts[i]);
                if (i != GameCanvas.texts.length - 1) {
                    GameCanvas.loadingScreen.appendText("|");
                }
            }

            GameCanvas.loadingScreen.listener = this;
        }

        GameCanvas.loadingScreen.secondaryItem = GameCanvas.newLinkCommand(58, returnScreen);
        GameCanvas.loadingScreen.reset();
        setCurrentScreen(GameCanvas.loadingScreen);
    }

    /**
     * Drops the menu images and the popup. onEnterGame and resumeGame reload the images when they
     * are missing.
     */
    public static void releaseMenuImages() {
        GameCanvas.tiles[0] = null;
        GameCanvas.tiles[1] = null;
        GameCanvas.tiles[2] = null;
        GameCanvas.popupScreen = null;
    }

    /**
     * Paints the menu backdrop: a flat fill, tiles[1] centred, tiles[2] on the bottom edge, and
     * tiles[0] near the top when the menu has flag bit 1. A null menu counts as flags 0. While a
     * game is running, texts[67] is drawn at the top unless flag 8 or 16 is set.
     */
    private static void drawBackground(ListMenu menu) {
        Painter painter = Platform.getRenderer();
        painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int flags = 0;
        if (menu != null) {
            flags = menu.flags;
        }

        boolean overlay = (flags & 24) != 0;
        painter.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        painter.setColor(15590866);
        painter.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        if (GameCanvas.tiles[1] != null) {
            painter.drawImage(GameCanvas.tiles[1], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (GameCanvas.tiles[2] != null) {
            painter.drawImage(GameCanvas.tiles[2], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }

        if ((flags & 1) != 0 && GameCanvas.tiles[0] != null) {
            painter.drawImage(GameCanvas.tiles[0], GameCanvas.screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        }

        if (GameScreen.gameState != 0 && !overlay) {
            painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            BitmapFont.drawString(2, GameCanvas.texts[67], GameCanvas.screenWidth / 2, 20, 17);
        }

    }

    /**
     * Clears progress and the all-time stats but leaves settings and language alone. Callers save
     * afterwards, as newGameItem does.
     */
    public static void resetGame() {
        unlockedLevel = 0;
        bonusCount = 0;
        allUnlocked = false;
        DrawUtil.fill(GameScreen.itemCounts, 0);
        DrawUtil.fill(GameScreen.enemyData, 0);
        GameScreen.mirrored = false;
    }

    /**
     * Loads /i followed by frame into tiles[slotIndex]; for example, frame 8 into slot 1 loads
     * /i8.
     */
    public static void loadImage(int frame, int slotIndex) {
        GameCanvas.tiles[slotIndex] = null;
        GameCanvas.tiles[slotIndex] = loadNumberedImage("/i", frame);
    }

    /**
     * Builds a new list of all GameScreen.levelCount levels on every call, storing each level
     * index in its entry's alignment. onCommand recognises commands from it by comparing the menu
     * with levelSelectMenu.
     */
    private static ListMenu newLevelSelectScreen() {
        levelSelectMenu = GameCanvas.newListScreen(110);

        for (int i = 0; i < GameScreen.levelCount; i++) {
            LayoutItem levelItem = GameCanvas.newTextCommand(GameCanvas.texts[GameScreen.levelNameText[i]]);
            levelItem.alignment = (byte) i;
            levelSelectMenu.addItem(levelItem);
        }

        levelSelectMenu.secondaryItem = GameCanvas.newLinkCommand(58, GameCanvas.gameScreen);
        levelSelectMenu.reset();
        return levelSelectMenu;
    }

    /**
     * Rebuilds the main-level list with one entry per unlocked level: unlockedLevel + 1 entries,
     * but never more than levelNameText holds. For example, unlockedLevel 4 lists levels 0 to 4.
     * Each entry's alignment is its level index, which reaches startGame through
     * pendingLevelIndex.
     */
    private ListMenu buildLevelMenu() {
        if (GameCanvas.alertScreen == null) {
            startChosenItem = GameCanvas.newTextCommand(GameCanvas.texts[14]);
            GameCanvas.alertScreen = GameCanvas.newListScreen(110);
            GameCanvas.alertScreen.flags |= 549;
        }

        GameCanvas.alertScreen.items.removeAllElements();
        int levelLimit = GameScreen.levelNameText.length < unlockedLevel + 1 ? GameScreen.levelNameText.length : unlockedLevel + 1;

        for (int i = 0; i < levelLimit; i++) {
            LayoutItem levelItem = GameCanvas.newTextCommand(GameCanvas.texts[GameScreen.levelNameText[i]]);
            levelItem.alignment = (byte) i;
            GameCanvas.alertScreen.addItem(levelItem);
        }

        GameCanvas.alertScreen.primaryItem = startChosenItem;
        GameCanvas.alertScreen.secondaryItem = GameCanvas.newLinkCommand(58, GameCanvas.creditsScreen);
        GameCanvas.alertScreen.listener = this;
        GameCanvas.alertScreen.reset();
        return GameCanvas.alertScreen;
    }

    /**
     * Lists the unlocked bonus levels, indexes 16 to 15 + bonusCount, in the same way.
     * buildLevelInfo uses the existence of this screen to send a replayed bonus level back here.
     */
    private ListMenu buildWorldMenu() {
        if (GameCanvas.optionsScreen == null) {
            startChosenItem = GameCanvas.newTextCommand(GameCanvas.texts[14]);
            GameCanvas.optionsScreen = GameCanvas.newListScreen(110);
            GameCanvas.optionsScreen.flags |= 549;
        }

        GameCanvas.optionsScreen.items.removeAllElements();

        for (int i = 16; i < 16 + bonusCount; i++) {
            LayoutItem levelItem = GameCanvas.newTextCommand(GameCanvas.texts[GameScreen.levelNameText[i]]);
            levelItem.alignment = (byte) i;
            GameCanvas.optionsScreen.addItem(levelItem);
        }

        GameCanvas.optionsScreen.primaryItem = startChosenItem;
        GameCanvas.optionsScreen.secondaryItem = GameCanvas.newLinkCommand(58, GameCanvas.creditsScreen);
        GameCanvas.optionsScreen.reset();
        return GameCanvas.optionsScreen;
    }

    /**
     * Starts the level already stored in GameScreen.levelIndex. It plays sound 147 when
     * unlockedLevel is 0, or a random one from DrawUtil.randomInRange(143, 147) otherwise, then
     * marks the transition, leaves the menu and stops music. The game scene is created once and
     * reused, with counters and state reset on each start.
     */
    private void startGame() {
        int sample = DrawUtil.randomInRange(143, 147);
        SoundManager.show(unlockedLevel == 0 ? 147 : sample, 3, -1, -1);
        GameCanvas.transitioning = true;
        // levelLoadStep -1 hides the level caption and bar in onPaintGame until loading
        // reports progress.
        GameCanvas.levelLoadStep = -1;
        GameCanvas.beginLevelLoad(0);
        setCurrentScreen((ListMenu) null);
        MusicManager.stopAll();
        if (GameCanvas.gameCore == null) {
            GameCanvas.gameCore = new GameScene();
        }

        GameScreen.resetCounters();
        GameCanvas.gameCore.resetState();
    }

    /**
     * The start screen gets flag 256 on top of whatever the base class sets.
     */
    @Override
    protected final ListMenu newStartScreen() {
        ListMenu screen = super.newStartScreen();
        screen.flags |= 256;
        return screen;
    }

    /**
     * After sound is set up, /i17 and /i18 are loaded into slots 16 and 17 once. A filled slot 16
     * is taken to mean that both are already loaded.
     */
    @Override
    protected final void onStartLoad() {
        SoundManager.init();
        if (GameCanvas.tiles[16] == null) {
            loadImage(17, 16);
            loadImage(18, 17);
        }

    }

    /**
     * Maps a press to a key code or to the screen. In mode 3 it goes to gameCore. Modes other than
     * 2 and 6 react only to the left half of the bottom 90-pixel strip, as key 14. In modes 2 and
     * 6 the strip's outer quarters give keys 15 (right) and 14 (left), and the inner quarters give
     * previous (17) and next (18) when the screen can move that way. Anything else goes to the
     * screen.
     */
    public final void onPointer(int x, int y) {
        int stripTop = GameCanvas.screenHeight - 90;
        if (GameCanvas.mode == 3) {
            if (GameCanvas.gameCore != null) {
                GameCanvas.gameCore.handlePointerTouch(x, y);
            }
        } else if (GameCanvas.mode != 2 && GameCanvas.mode != 6) {
            if (y >= stripTop && y < 2000 && x < GameCanvas.screenWidth / 2) {
                handleKey(14);
            }
        } else if (y >= stripTop && y < 2000 && x > 3 * GameCanvas.screenWidth / 4) {
            handleKey(15);
        } else if (y >= stripTop && y < 2000 && x < GameCanvas.screenWidth / 4) {
            handleKey(14);
        } else {
            boolean canNext = false;
            boolean canPrevious = false;
            if (GameCanvas.currentScreen != null) {
                canNext = GameCanvas.currentScreen.hasNext();
                canPrevious = GameCanvas.currentScreen.hasPrevious();
                // Flags 8 or 4096 turn on both directions whatever the scroll position.
                if ((GameCanvas.currentScreen.flags & 8) != 0 || (GameCanvas.currentScreen.flags & 4096) != 0) {
                    canNext = true;
                    canPrevious = true;
                }
            }

            // With width 240 a quarter is 60, so x from 61 to 119 is previous and 121 to 179 is
            // next. x 120, on the boundary, falls through to the screen.
            int navWidth = GameCanvas.screenWidth / 4;
            int navTop = GameCanvas.screenHeight - 90;
            if (canPrevious && x > navWidth && x < navWidth * 2 && y >= navTop && y <= navTop + 90) {
                handleKey(17);
            } else if (canNext && x > navWidth * 2 && x < navWidth * 3 && y >= navTop && y <= navTop + 90) {
                handleKey(18);
            } else {
                GameCanvas.currentScreen.onPointerPressed(x, y);
            }
        }
    }

    /**
     * Reads save slot 0 in exactly the order onSaveData writes it. The array lengths come from the
     * arrays in memory, so changing the length of itemCounts or enemyData makes older saves read
     * wrongly. A null stream leaves everything unchanged.
     */
    @Override
    protected final void onLoadData(int slot, DataStream dataStream) {
        if (dataStream != null) {
            switch (slot) {
                case 0:
                    dataStream.readBytes(GameCanvas.settings, 0, GameCanvas.settings.length);
                    GameCanvas.selectedLanguage = dataStream.readByte();
                    unlockedLevel = dataStream.readInt();
                    bonusCount = dataStream.readInt();
                    allUnlocked = dataStream.readBoolean();

                    for (int i = 0; i < GameScreen.itemCounts.length; i++) {
                        GameScreen.itemCounts[i] = dataStream.readInt();
                    }

                    for (int i = 0; i < GameScreen.enemyData.length; i++) {
                        GameScreen.enemyData[i] = dataStream.readInt();
                    }

                    GameScreen.mirrored = dataStream.readBoolean();
            }
        }

    }

    /**
     * Merges the message table, then overwrites its last entries with a second block; with 300
     * texts and a 20-entry block, entries 280 to 299 are replaced. Next, every text containing a
     * backslash has its placeholders expanded: \1 to \9 become digits, five of them with one of
     * texts 73 to 77 in front, and the letter and symbol codes become texts 69 to 79. startScreen
     * is dropped so that it is rebuilt from the new text.
     */
    @Override
    protected final void onLoadResources(DataReader dataReader) {
        GameCanvas.texts = GameCanvas.mergeMessages(GameCanvas.texts, dataReader);
        String[] overrideTexts = GameCanvas.mergeMessages((String[]) null, dataReader);
        int targetIndex = GameCanvas.texts.length - overrideTexts.length;
        int sourceIndex = 0;

        for (targetIndex = GameCanvas.texts.length - overrideTexts.length; targetIndex < GameCanvas.texts.length; ++sourceIndex) {
            GameCanvas.texts[targetIndex] = overrideTexts[sourceIndex];
            ++targetIndex;
        }

        // Expand backslash placeholders into key names and control hints
        for (int i = 0; i < GameCanvas.texts.length; i++) {
            String text = GameCanvas.texts[i];
            if (text != null) {
                if (text.indexOf(92) != -1) {
                    // The digit codes are handled before the letter codes, and each call works on
                    // the result of the one before. For example, \2 becomes texts[75], a space and
                    // (2).
                    text = replaceAll(text, "\\1", "(" + placeholderDigits[0] + ")");
                    text = replaceAll(text, "\\2", GameCanvas.texts[75] + " (" + placeholderDigits[1] + ")");
                    text = replaceAll(text, "\\3", "(" + placeholderDigits[2] + ")");
                    text = replaceAll(text, "\\4", GameCanvas.texts[73] + " (" + placeholderDigits[3] + ")");
                    text = replaceAll(text, "\\5", GameCanvas.texts[77] + " (" + placeholderDigits[4] + ")");
                    text = replaceAll(text, "\\6", GameCanvas.texts[74] + " (" + placeholderDigits[5] + ")");
                    text = replaceAll(text, "\\7", placeholderDigits[6]);
                    text = replaceAll(text, "\\8", GameCanvas.texts[76] + " (" + placeholderDigits[7] + ")");
                    text = replaceAll(text, "\\9", placeholderDigits[8]);
                    text = replaceAll(text, "\\>", GameCanvas.texts[69]);
                    text = replaceAll(text, "\\<", GameCanvas.texts[70]);
                    text = replaceAll(text, "\\*", GameCanvas.texts[72]);
                    text = replaceAll(text, "\\S", GameCanvas.texts[71]);
                    text = replaceAll(text, "\\U", GameCanvas.texts[75]);
                    text = replaceAll(text, "\\D", GameCanvas.texts[76]);
                    text = replaceAll(text, "\\L", GameCanvas.texts[73]);
                    text = replaceAll(text, "\\R", GameCanvas.texts[74]);
                    text = replaceAll(text, "\\C", GameCanvas.texts[77]);
                    text = replaceAll(text, "\\T", GameCanvas.texts[78]);
                    text = replaceAll(text, "\\P", GameCanvas.texts[79]);
                }

                GameCanvas.texts[i] = text;
            }
        }

        GameCanvas.startScreen = null;
    }

    /**
     * Handles every chosen item, telling items apart by identity. Menu flags route three kinds of
     * list first. The item is then matched in a long chain, where most branches open another
     * screen through setCurrentScreen or start a level through startGame.
     */
    @Override
    public final void onCommand(LayoutItem item, ListMenu menu) {
        if (item == null) {
            return;
        }

        // Language selection screen
        if ((menu.flags & 4096) != 0) {
            // In the language list an entry's alignment is its language index. The choice is saved
            // at once, and the default screen is rebuilt in that language.
            GameCanvas.selectedLanguage = item.alignment;
            saveGame(0);
            loadLanguageText();
            GameCanvas.loadLanguageFont();
            loadBackground(true);
            setCurrentScreen(newDefaultScreen());
            return;
        }

        // A list with flag 8192 only turns sound back on, for an entry with positive alignment. It
        // restores the saved sound state, or uses 2 when none was kept, and does nothing else.
        if ((menu.flags & 8192) != 0) {
            if (item.alignment > 0) {
                if (GameCanvas.savedSoundState > 0) {
                    GameCanvas.setSetting(1, GameCanvas.savedSoundState);
                } else {
                    GameCanvas.setSetting(1, 2);
                }
            }

            return;
        }

        // Lists with bit 4 carry a level index in each item's alignment. The index is stashed, and
        // the list's primary item, startChosenItem, is handled in its place further down, where
        // that level is started. The enemy and world lists set 549, which includes bit 4. The
        // credits screen sets 545, which does not.
        if ((menu.flags & 4) != 0) {
            if (item == menu.secondaryItem) {
                return;
            }

            pendingLevelIndex = item.alignment;
            if (pendingLevelIndex == -1) {
                return;
            }

            item = menu.primaryItem;
        }

        // Entries tied to an external address store it in currentTitle and open a titled page kept
        // in GameCanvas.startScreen, whose confirm prints it. For the first two, textY is raised
        // to at least 20.
        if (item == portalItem) {
            currentTitle = GameCanvas.portalUrl;
            GameCanvas.startScreen = newTitledScreen(GameCanvas.gameScreen, GameCanvas.texts[102] + " " + GameCanvas.texts[104]);
            if (GameCanvas.startScreen.textY < 20) {
                GameCanvas.startScreen.textY = 20;
            }

            setCurrentScreen(GameCanvas.startScreen);
        } else if (item == versionItem) {
            currentTitle = GameCanvas.buyUrl;
            String title = GameCanvas.demoMessages[GameCanvas.selectedLanguage];
            if (title == null) {
                title = GameCanvas.demoMessages[0];
            }

            GameCanvas.startScreen = newTitledScreen(GameCanvas.gameScreen, title);
            if (GameCanvas.startScreen.textY < 20) {
                GameCanvas.startScreen.textY = 20;
            }

            setCurrentScreen(GameCanvas.startScreen);
        } else if (item == aboutItem) {
            currentTitle = GameCanvas.partnerUrl;
            GameCanvas.startScreen = newTitledScreen(GameCanvas.gameScreen, GameCanvas.texts[103] + " " + GameCanvas.texts[104]);
            setCurrentScreen(GameCanvas.startScreen);
        } else if (item == continueLabel) {
            currentTitle = GameCanvas.licenceUrl;
            GameCanvas.startScreen = newTitledScreen(GameCanvas.settingsScreen, GameCanvas.texts[13] + " " + GameCanvas.texts[104]);
            setCurrentScreen(GameCanvas.startScreen);
        } else if (menu == GameCanvas.startScreen && item == GameCanvas.startScreen.primaryItem) {
            GameCanvas.printDebug(currentTitle);
        } else if (item == startLabel) {
            GameScreen.gameState = GameScreen.pausedGameState;
            onResize(Platform.getScreenWidth(), Platform.getScreenHeight());
            enterPlay();
        } else if (item == exitItem) {
            // The back target depends on whether the command came from the pause screen. With a
            // licence address, and outside the pause screen, a two-entry list made once is shown
            // first: continueLabel opens the licence page and quitLabel opens the info screen.
            LayoutItem backItem = menu != GameCanvas.pauseScreen ? mainScreenBack : soundStatsFallback;
            if (GameCanvas.licenceUrl != null && menu != GameCanvas.pauseScreen) {
                if (GameCanvas.settingsScreen == null) {
                    continueLabel = GameCanvas.newTextCommand(GameCanvas.texts[11]);
                    quitLabel = GameCanvas.newTextCommand(GameCanvas.texts[12]);
                    GameCanvas.settingsScreen = GameCanvas.newListScreen(110);
                    GameCanvas.settingsScreen.addItem(continueLabel);
                    GameCanvas.settingsScreen.addItem(quitLabel);
                }

                GameCanvas.settingsScreen.secondaryItem = backItem;
                GameCanvas.settingsScreen.listener = this;
                GameCanvas.settingsScreen.reset();
                setCurrentScreen(GameCanvas.settingsScreen);
            } else {
                openInfo(backItem);
            }
        } else if (item == quitLabel) {
            openInfo(GameCanvas.newLinkCommand(58, GameCanvas.currentScreen));
        } else if (item == settingsItem) {
            // Because popupScreen is cleared first, every visit builds a new popup with new
            // labels, adding flag 8388608 when a game is running.
            LayoutItem backItem = menu != GameCanvas.pauseScreen ? mainScreenBack : soundStatsFallback;
            GameCanvas.popupScreen = null;
            if (GameCanvas.popupScreen == null) {
                GameCanvas.popupScreen = GameCanvas.getPopupScreen(backItem);
                GameCanvas.popupScreen.flags |= 1;
                if (GameScreen.gameState != 0) {
                    GameCanvas.popupScreen.flags |= 8388608;
                }

                resumeLabel = GameCanvas.newTextCommand(GameCanvas.texts[27]);
                statsLabel = GameCanvas.newTextCommand(GameCanvas.texts[23]);
                GameCanvas.popupScreen.listener = this;
            } else {
                GameCanvas.popupScreen.items.removeAllElements();
            }

            GameCanvas.popupScreen.addItem(resumeLabel);
            GameCanvas.popupScreen.addItem(statsLabel);
            if (cheatsEnabled && !GameCanvas.demoMode) {
                GameCanvas.popupScreen.addItem(cheatsItem);
            }

            GameCanvas.popupScreen.secondaryItem = backItem;
            GameCanvas.popupScreen.reset();
            setCurrentScreen(GameCanvas.popupScreen);
        } else if (item == creditsButton) {
            if (defaultMenuItem == null) {
                defaultMenuItem = new LayoutItem(0, 59);
            }

            setCurrentScreen(newPromptScreen(defaultMenuItem, GameCanvas.gameScreen, GameCanvas.texts[97]));
        } else if (item == defaultMenuItem) {
            if (GameCanvas.demoMode && GameCanvas.texts[106].length() > 1) {
                LayoutItem backItem = backMenuItem;
                String url = GameCanvas.demoUrls[GameCanvas.selectedLanguage];
                String message = GameCanvas.texts[106];
                if (backItem == null) {
                    backItem = backMenuItem;
                }

                if (url != null) {
                    if (choiceItem == null) {
                        choiceItem = GameCanvas.newChoiceCommand(14, GameCanvas.texts);
                    }

                    currentTitle = url;
                    GameCanvas.startScreen = newMessageScreen(message, choiceItem, backItem);
                    setCurrentScreen(GameCanvas.startScreen);
                } else {
                    setCurrentScreen(newMessageScreen(message, null, backItem));
                }
            } else {
                Platform.flushFrame();
            }
        } else if (item == backMenuItem) {
            // Ignored while the countdown set by showMessage is still running.
            if (backMenuItem.weight <= 0) {
                Platform.flushFrame();
            }
        } else if (item == cheatsLabel) {
            setCurrentScreen(newPromptScreen(cheatsConfirm, GameCanvas.pauseScreen, GameCanvas.texts[97]));
        } else if (item == cheatsConfirm) {
            GameScreen.pendingMode = 1;
            resumeGame();
        } else if (item == optionsItem) {
            // Each choice item is loaded with its stored setting before display, and
            // settingsChanged is cleared so that backing out without a change does not save.
            // Outside a game the full menu is shown; in a game, the compact one.
            if (languageMenuItem != null) {
                languageMenuItem.childIndex = (short) GameCanvas.selectedLanguage;
            }

            soundMenuItem.childIndex = (short) GameCanvas.getSetting(1);
            vibrateMenuItem.childIndex = (short) GameCanvas.getSetting(0);
            difficultyMenuItem.childIndex = (short) GameCanvas.getSetting(4);
            padMenuItem.childIndex = (short) GameCanvas.getSetting(3);
            settingsChanged = false;
            if (GameScreen.gameState == 0) {
                setCurrentScreen(GameCanvas.mainSettingsMenu);
            } else {
                setCurrentScreen(GameCanvas.menuScreen);
            }
        } else if (item == soundMenuItem) {
            settingsChanged = true;
            GameCanvas.setSetting(1, soundMenuItem.childIndex);
        } else if (item == null) {
            settingsChanged = true;
            GameCanvas.setSetting(2, ((LayoutItem) null).childIndex);
        } else if (item == vibrateMenuItem) {
            settingsChanged = true;
            short choice = vibrateMenuItem.childIndex;
            // Choice 1 also calls Platform.vibrateDevice(200) at once.
            GameCanvas.setSetting(0, vibrateMenuItem.childIndex);
            if (choice == 1) {
                Platform.vibrateDevice(200);
            }
        } else if (item == difficultyMenuItem) {
            settingsChanged = true;
            GameCanvas.setSetting(4, difficultyMenuItem.childIndex);
        } else if (item == padMenuItem) {
            settingsChanged = true;
            short choice = padMenuItem.childIndex;
            // Pad choice 1 sets GameScreen.mirrored; any other choice clears it.
            GameCanvas.setSetting(3, padMenuItem.childIndex);
            if (choice == 1) {
                GameScreen.mirrored = true;
            } else {
                GameScreen.mirrored = false;
            }
        } else if (item == languageMenuItem) {
            settingsChanged = true;
            // Every cached screen holding text is dropped so that it is rebuilt in the new
            // language, and the title image is reloaded. optionsBackItem saves the choice later,
            // because settingsChanged is set.
            GameCanvas.selectedLanguage = (byte) languageMenuItem.childIndex;
            SoundManager.hideAll();
            loadLanguageText();
            GameCanvas.loadLanguageFont();
            creditLines = null;
            GameCanvas.creditsScreen = null;
            GameCanvas.demoScreen = null;
            GameCanvas.popupScreen = null;
            GameCanvas.subScreen = null;
            GameCanvas.loadingScreen = null;
            GameCanvas.menu = null;
            GameCanvas.alertScreen = null;
            GameCanvas.fullScreen = null;
            GameCanvas.startScreen = null;
            GameCanvas.settingsScreen = null;
            loadBackground(true);
        } else {
            if (item == playItem) {
                // With no progress, play acts as startLevelItem and starts level 0 directly.
                // Otherwise the play submenu is refilled: continue only while the frontier is
                // between 1 and 16 and allUnlocked is clear, then the start entry, the level list,
                // the world list when a bonus level exists, and stats.
                if (unlockedLevel > 0) {
                    if (GameCanvas.creditsScreen == null) {
                        GameCanvas.creditsScreen = GameCanvas.newListScreen(110);
                    }

                    GameCanvas.creditsScreen.flags |= 545;
                    GameCanvas.creditsScreen.items.removeAllElements();
                    if (unlockedLevel > 0 && unlockedLevel <= 16 && !allUnlocked) {
                        GameCanvas.creditsScreen.addItem(continueLevelItem);
                    }

                    GameCanvas.creditsScreen.addItem(startLevelItem);
                    GameCanvas.creditsScreen.addItem(levelListItem);
                    if (bonusCount > 0) {
                        GameCanvas.creditsScreen.addItem(worldMenuItem);
                    }

                    if (statsItem == null) {
                        statsItem = GameCanvas.newChoiceCommand(3, GameCanvas.texts);
                    }

                    if (statsBack == null) {
                        statsBack = GameCanvas.newLinkCommand(58, GameCanvas.creditsScreen);
                    }

                    GameCanvas.creditsScreen.addItem(statsItem);
                    GameCanvas.creditsScreen.secondaryItem = GameCanvas.newLinkCommand(58, GameCanvas.gameScreen);
                    GameCanvas.creditsScreen.listener = this;
                    GameCanvas.creditsScreen.reset();
                    setCurrentScreen(GameCanvas.creditsScreen);
                } else {
                    item = startLevelItem;
                }
            }

            if (item == levelSelectItem) {
                setCurrentScreen(newLevelSelectScreen());
            }

            // Entries of the full level list carry their level index in alignment; the back entry
            // is filtered out first.
            if (menu == levelSelectMenu) {
                if (item == menu.secondaryItem) {
                    return;
                }

                GameScreen.levelIndex = item.alignment;
                startGame();
            }

            if (item == newGameItem) {
                resetGame();
                saveGame(0);
                GameScreen.levelIndex = 0;
                startGame();
            } else if (item == optionsBackItem) {
                // Saves only when a choice changed. Outside a game, menu music restarts and the
                // game screen shows; otherwise the pause screen returns.
                if (settingsChanged) {
                    saveGame(0);
                }

                if (GameScreen.gameState == 0) {
                    MusicManager.play(0);
                    setCurrentScreen(GameCanvas.gameScreen);
                } else {
                    setCurrentScreen(GameCanvas.pauseScreen);
                }
            } else if (item == statsItem) {
                showStats(statsBack);
            } else if (item == statsBack) {
                setCurrentScreen(GameCanvas.creditsScreen);
            } else {
                if (item == startGameConfirm) {
                    setCurrentScreen(newPromptScreen(startGameItem, GameCanvas.pauseScreen, GameCanvas.texts[97]));
                }

                if (item == startGameItem) {
                    // Restart keeps GameScreen.levelIndex, resetting the running scene first when
                    // a game is in progress, and it drops creditLines.
                    if (GameCanvas.gameCore != null && GameScreen.gameState != 0) {
                        GameCanvas.gameCore.reset();
                    }

                    creditLines = null;
                    startGame();
                } else {
                    if (item == continueLevelItem) {
                        // In demo mode, once buildLevelInfo has set setting 6 to 1, continuing
                        // shows the demo message instead.
                        if (GameCanvas.demoMode && GameCanvas.getSetting(6) == 1) {
                            showMessage(backMenuItem, 42);
                            return;
                        }

                        GameScreen.levelIndex = unlockedLevel;
                        startGame();
                    }

                    if (item == startLevelItem) {
                        // With progress, a new game needs confirmation through the newGameItem
                        // prompt, which shows texts[99].
                        if (unlockedLevel <= 0) {
                            GameScreen.levelIndex = 0;
                            startGame();
                        } else {
                            setCurrentScreen(newPromptScreen(newGameItem, GameCanvas.creditsScreen, GameCanvas.texts[99]));
                        }
                    } else if (item == endLevelItem) {
                        // When the demo message is shown, bonusEarned stays set. The branch on
                        // alignment below still runs, and alignment 6 keeps the message up.
                        if (GameCanvas.demoMode && endLevelItem.alignment == 6) {
                            showMessage(backMenuItem, 42);
                        } else {
                            bonusEarned = false;
                        }

                        // Alignment 3, and any other value not listed except 6, ends on the game
                        // screen.
                        if (endLevelItem.alignment == 2) {
                            setCurrentScreen(GameCanvas.gameScreen);
                        } else if (endLevelItem.alignment == 1) {
                            GameScreen.levelIndex = unlockedLevel;
                            startGame();
                        } else if (endLevelItem.alignment == 4) {
                            setCurrentScreen(GameCanvas.alertScreen);
                        } else if (endLevelItem.alignment == 5) {
                            setCurrentScreen(GameCanvas.optionsScreen);
                        } else if (endLevelItem.alignment != 6) {
                            setCurrentScreen(GameCanvas.gameScreen);
                        }
                    } else if (item == gameBackItem) {
                        bonusEarned = false;
                        setCurrentScreen(GameCanvas.gameScreen);
                    } else if (item == levelListItem) {
                        GameCanvas.alertScreen = buildLevelMenu();
                        setCurrentScreen(GameCanvas.alertScreen);
                    } else if (item == worldMenuItem) {
                        setCurrentScreen(buildWorldMenu());
                    } else {
                        if (item == startChosenItem) {
                            // pendingLevelIndex was stored when the entry was chosen in the level
                            // list or the world list.
                            GameScreen.levelIndex = pendingLevelIndex;
                            startGame();
                        }

                        // The text page and the text list both link back to the screen they were
                        // opened from.
                        if (item == statsLabel) {
                            showPopup(GameCanvas.currentScreen, 92);
                        } else if (item == resumeLabel) {
                            showList(GameCanvas.currentScreen);
                        } else if (item == helpLabel) {
                            ListMenu previous = GameCanvas.currentScreen;
                            // The hint for the current level comes through
                            // GameScreen.levelHintText and is also kept in GameCanvas.levelHint.
                            GameCanvas.levelHint = GameCanvas.texts[GameScreen.levelHintText[GameScreen.levelIndex]];
                            GameCanvas.menu = newMessageScreen(GameCanvas.levelHint, null, GameCanvas.newLinkCommand(58, previous));
                            GameCanvas.menu.flags |= 8388608;
                            setCurrentScreen(GameCanvas.menu);
                        } else if (!GameCanvas.demoMode) {
                            if (item == cheatsItem) {
                                // cheatMenu is cleared first, so the list is rebuilt every time:
                                // progress unlocks outside a game, in-level effects during one.
                                cheatMenu = null;
                                ListMenu previous = GameCanvas.currentScreen;
                                if (cheatsEnabled && !GameCanvas.demoMode) {
                                    if (cheatMenu == null) {
                                        cheatMenu = GameCanvas.newListScreen(110);
                                        if (GameScreen.gameState != 0) {
                                            cheatMenu.flags |= 8388608;
                                        }

                                        immortalItem = GameCanvas.newTextCommand("IMMROTALITY");
                                        winItem = GameCanvas.newTextCommand("WIN");
                                        wallsItem = GameCanvas.newTextCommand("GO THROUGHT WALLS");
                                        allKeysItem = GameCanvas.newTextCommand("ALL KEYS");
                                        nextLevelItem = GameCanvas.newTextCommand("NEXT LVL");
                                        allLevelsItem = GameCanvas.newTextCommand("ALL LVLS");
                                    } else {
                                        cheatMenu.items.removeAllElements();
                                    }

                                    if (GameScreen.gameState == 0) {
                                        cheatMenu.addItem(nextLevelItem);
                                        cheatMenu.addItem(allLevelsItem);
                                    } else {
                                        cheatMenu.addItem(winItem);
                                        cheatMenu.addItem(immortalItem);
                                        cheatMenu.addItem(wallsItem);
                                        cheatMenu.addItem(allKeysItem);
                                    }

                                    cheatMenu.secondaryItem = GameCanvas.newLinkCommand(58, previous);
                                    setCurrentScreen(cheatMenu);
                                }
                            } else if (item == winItem) {
                                // The win entry returns to play before applying code 102 through
                                // GameScreen.applyCheat.
                                enterPlay();
                                GameScreen.applyCheat(102);
                            } else if (item == immortalItem) {
                                GameScreen.applyCheat(68);
                            } else if (item == wallsItem) {
                                GameScreen.applyCheat(70);
                            } else if (item == allKeysItem) {
                                GameScreen.applyCheat(69);
                            } else if (item == nextLevelItem) {
                                // The unlock entries reuse onCheatCode with type 2, the same path
                                // the key codes take.
                                onCheatCode(17, 2);
                            } else if (item == allLevelsItem) {
                                onCheatCode(34, 2);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected final void drawScreen(ListMenu menu) {
        // The frame count drives the blinking in onScreenAction.
        frameCounter++;
        if (menu != null) {
            Painter painter = Platform.getRenderer();
            painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // During a game the scene is painted under the menu; otherwise the menu backdrop is.
            if (GameScreen.gameState != 0) {
                if (GameCanvas.gameCore != null) {
                    GameCanvas.gameCore.paint();
                }
            } else {
                drawBackground(menu);
            }

            // The stats page gets a frame as tall as the screen less 103 pixels. When alignment
            // bit 1 is set, textX is the centre, so half the width is taken off.
            if (menu == GameCanvas.fullScreen) {
                int left = menu.textX;
                OptionMenu.drawFrame(painter, (menu.alignment & 1) != 0 ? left - (menu.itemWidth >> 1) : left, menu.textY, menu.itemWidth, GameCanvas.screenHeight - 90 - 13);
            }

            // Screens with flag 8388608 get a frame around the current screen's visible box.
            if ((menu.flags & 8388608) != 0) {
                int width = GameCanvas.currentScreen.itemWidth;
                int left = GameCanvas.currentScreen.textX;
                if ((menu.alignment & 1) != 0) {
                    left -= width >> 1;
                }

                if ((menu.flags & 32) != 0 && (menu.flags & 8) == 0) {
                    OptionMenu.drawFrame(painter, left, GameCanvas.currentScreen.textY, width, GameCanvas.currentScreen.viewHeight);
                } else {
                    OptionMenu.drawFrame(painter, left, GameCanvas.currentScreen.textY, width, GameCanvas.currentScreen.viewHeight);
                }
            }

            super.drawScreen(menu);
        }
    }

    /**
     * Adds nothing to the base class behaviour.
     */
    @Override
    protected final void scrollScreen(ListMenu menuScreen, int scrollY) {
        super.scrollScreen(menuScreen, scrollY);
    }

    /**
     * Paints one item of a menu. A selected item in a list with flag 32 and without flag 65536 is
     * drawn as its text between asterisks in the item's font, instead of through item.paint.
     */
    @Override
    protected final void onScreenAction(ListMenu menu, LayoutItem item, int anchor) {
        Painter painter = Platform.getRenderer();
        boolean selected = (menu.flags & 32) != 0 && menu.selectedItem == item;
        if ((menu.flags & 4096) != 0) {
            // The selected entry blinks
            if (!selected || (frameCounter & 4) != 0) {
                item.paint(painter, anchor);
            }
        } else if ((menu.flags & 32) != 0 && (menu.flags & 65536) == 0 && selected) {
            // Content type 3 takes its text from the item's table at textId, and type 4 uses the
            // content string. Any other type reuses hintText from the previous call.
            if (item.contentType == 3) {
                hintText = item.texts[item.textId];
            } else if (item.contentType == 4) {
                hintText = (String) item.content;
            }

            hintText = "* " + hintText + " *";
            BitmapFont.drawString(item.font, hintText, 0, 0, anchor);
        } else {
            item.paint(painter, anchor);
        }
    }

    /**
     * Only left and right matter. tiles[4] holds the left arrow in its top half and the right
     * arrow in its bottom half, drawn one pixel left and right of x and centred vertically on y.
     */
    @Override
    public final void onKeyState(boolean showRight, boolean showLeft, boolean showUp, boolean showDown, int x, int y) {
        if ((showRight || showLeft || showUp || showDown) && (showLeft || showRight)) {
            GlyphEntry arrows = GameCanvas.tiles[4];
            int width = arrows.image.getWidth();
            int half = arrows.image.getHeight() / 2;
            int top = y - half;
            if (showLeft) {
                DrawUtil.drawRegion(arrows, 0, 0, width, half, x - 1, top, Graphics.TOP | Graphics.RIGHT);
            }

            if (showRight) {
                DrawUtil.drawRegion(arrows, 0, half, width, half, x + 1, top, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    @Override
    protected final boolean tickLoad() {
        int elapsed = (int) Platform.currentTimeMillis() - lastStamp;
        if (GameCanvas.loadingStep < 14) {
            GameCanvas.loadingStep++;
        }

        boolean finished;
        // Nothing happens during the first two ticks. loadingStep stops at 14 and also drives the
        // splash progress bar.
        if (GameCanvas.loadingStep <= 2) {
            finished = false;
        } else {
            // Each state waits on the time since lastStamp and resets it on every change, so each
            // wait is measured from the start of its state.
            switch (splashState) {
                case 0:
                    // State 0 skips straight to 3 and loads the image shown there.
                    splashState = 3;
                    splashBackgroundAlt = Platform.loadImage("/br2");
                    Platform.requestRepaint();
                    lastStamp = (int) Platform.currentTimeMillis();
                    finished = false;
                    break;
                case 2:
                    if (elapsed > 2000) {
                        splashState = 3;
                        Platform.requestRepaint();
                        lastStamp = (int) Platform.currentTimeMillis();
                    }
                    finished = false;
                    break;
                case 3:
                    if (elapsed > 2000) {
                        // After two seconds the splash pieces, the title and the menu backdrops
                        // are loaded, but only when the selected language index is valid; the
                        // state moves to 4 either way.
                        if (GameCanvas.languages != null && GameCanvas.selectedLanguage >= 0 && GameCanvas.selectedLanguage < GameCanvas.languageCount) {
                            splashBackground = null;
                            splashBackgroundAlt = null;
                            splashMain = Platform.loadImage("/spl");
                            splashRight = Platform.loadImage("/spl_r");
                            splashDown = Platform.loadImage("/spl_d");
                            loadBackground(true);
                            if (GameCanvas.tiles != null) {
                                loadImage(8, 1);
                                loadImage(9, 2);
                            }
                        }
                        splashState = 4;
                        Platform.requestRepaint();
                        lastStamp = (int) Platform.currentTimeMillis();
                    }
                    finished = false;
                    break;
                case 4:
                    Platform.requestRepaint();
                    if (elapsed > 4000) {
                        // After four seconds loading ends, unless demo mode has a notice longer
                        // than one character in texts[105]. In that case the notice is wrapped and
                        // shown in state 5 for ten seconds, after which all splash images are
                        // released.
                        if (!GameCanvas.demoMode || GameCanvas.texts == null || GameCanvas.texts[105] == null || GameCanvas.texts[105].length() <= 1) {
                            finished = true;
                            break;
                        }
                        creditLines = ListMenu.wrapText(GameCanvas.texts[105], GameCanvas.screenWidth - 60, 2);
                        splashState = 5;
                        Platform.requestRepaint();
                        lastStamp = (int) Platform.currentTimeMillis();
                    }
                    finished = false;
                    break;
                case 5:
                    Platform.requestRepaint();
                    if (elapsed > 10000) {
                        splashMain = null;
                        splashRight = null;
                        splashDown = null;
                        splashBackground = null;
                        splashBackgroundAlt = null;
                        creditLines = null;
                        finished = true;
                        break;
                    }
                    finished = false;
                    break;
                default:
                    finished = true;
                    break;
            }
        }
        return finished;
    }

    /**
     * Acts only on type 2, and it reports every type 2 code as handled, even when cheats are off.
     * During a game the key goes to GameScreen.applyCheat. In menus, 17 unlocks the next level and
     * all bonus levels, 34 unlocks everything and saves, and 51 moves to the next language.
     */
    @Override
    protected final boolean onCheatCode(int key, int type) {
        boolean handled;
        if (type != 2) {
            handled = false;
        } else {
            if (cheatsEnabled && !GameCanvas.demoMode) {
                if (GameCanvas.mode == 3) {
                    GameScreen.applyCheat(key);
                } else {
                    switch (key) {
                        case 17:
                            unlockedLevel++;
                            bonusCount = 3;
                            if (unlockedLevel > 16) {
                                unlockedLevel = 15;
                            }
                            GameCanvas.setStatusMessage("UNLOCK NEXT LEVEL: " + unlockedLevel);
                            break;
                        case 34:
                            unlockedLevel = 15;
                            bonusCount = 3;
                            allUnlocked = true;
                            saveGame(0);
                            setCurrentScreen(GameCanvas.gameScreen);
                            GameCanvas.setStatusMessage("UNLOCK LEVELS: " + unlockedLevel);
                            break;
                        case 51:
                            if (GameCanvas.languageCount > 1) {
                                // The next language index wraps to 0; with three languages, index
                                // 2 moves to 0.
                                languageMenuItem.childIndex = (short) (GameCanvas.selectedLanguage + 1);
                                if (languageMenuItem.childIndex >= GameCanvas.languageCount) {
                                    languageMenuItem.childIndex = 0;
                                }
                                onCommand(languageMenuItem, GameCanvas.gameScreen);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Builds the main menu and every command item that other screens reuse. Entries go in this
     * order: play, the buy entry in demo mode, options, the portal and partner entries when their
     * addresses exist, settings, exit and credits. The choice items and both option menus come
     * last, because createMenu adds those items.
     */
    @Override
    protected final ListMenu createMainScreen() {
        ListMenu menu = GameCanvas.newListScreen(110);
        menu.flags |= 513;
        playItem = GameCanvas.newChoiceCommand(2, GameCanvas.texts);
        optionsItem = GameCanvas.newChoiceCommand(7, GameCanvas.texts);
        settingsItem = GameCanvas.newChoiceCommand(8, GameCanvas.texts);
        exitItem = GameCanvas.newChoiceCommand(9, GameCanvas.texts);
        creditsButton = GameCanvas.newChoiceCommand(10, GameCanvas.texts);
        continueLevelItem = GameCanvas.newChoiceCommand(14, GameCanvas.texts);
        startLevelItem = GameCanvas.newChoiceCommand(15, GameCanvas.texts);
        levelListItem = GameCanvas.newChoiceCommand(16, GameCanvas.texts);
        // levelListItem and levelSelectItem share a label, and continueLevelItem and endLevelItem
        // share another. They must stay separate objects, because onCommand tells them apart by
        // identity.
        levelSelectItem = GameCanvas.newChoiceCommand(16, GameCanvas.texts);
        worldMenuItem = GameCanvas.newChoiceCommand(17, GameCanvas.texts);
        endLevelItem = GameCanvas.newChoiceCommand(14, GameCanvas.texts);
        gameBackItem = GameCanvas.newLinkCommand(58, menu);
        menu.secondaryItem = null;
        menu.addItem(playItem);
        if (GameCanvas.demoMode && GameCanvas.buyUrl != null) {
            versionItem = GameCanvas.newChoiceCommand(4, GameCanvas.texts);
            menu.addItem(versionItem);
        }

        menu.addItem(optionsItem);
        if (GameCanvas.portalUrl != null) {
            portalItem = GameCanvas.newChoiceCommand(5, GameCanvas.texts);
            menu.addItem(portalItem);
        }

        if (GameCanvas.partnerUrl != null) {
            aboutItem = GameCanvas.newChoiceCommand(6, GameCanvas.texts);
            menu.addItem(aboutItem);
        }

        menu.addItem(settingsItem);
        menu.addItem(exitItem);
        menu.addItem(creditsButton);
        // The four labels of the sound choice are texts 55, 48, 49 and 50, and its childIndex is
        // stored as setting 1.
        int[] soundOptions = new int[4];
        soundOptions[0] = 55;
        soundOptions[1] = 48;
        soundOptions[2] = 49;
        soundOptions[3] = 50;
        soundMenuItem = new LayoutItem(0, soundOptions);
        soundMenuItem.labelIndex = 47;
        soundMenuItem.minValue = 0;
        soundMenuItem.valueStep = 1;
        vibrateMenuItem = new LayoutItem(0, GameCanvas.vibrateOptions);
        vibrateMenuItem.labelIndex = 53;
        vibrateMenuItem.minValue = 0;
        vibrateMenuItem.valueStep = 1;
        difficultyMenuItem = new LayoutItem(0, GameCanvas.difficultyOptions);
        difficultyMenuItem.labelIndex = 24;
        difficultyMenuItem.minValue = 0;
        difficultyMenuItem.valueStep = 1;
        padMenuItem = new LayoutItem(0, GameCanvas.padOptions);
        padMenuItem.labelIndex = 149;
        padMenuItem.minValue = 0;
        padMenuItem.valueStep = 1;
        if (GameCanvas.languageCount > 1) {
            // One entry per language, each holding 0.
            int[] languageOptions = new int[GameCanvas.languageCount];
            for (int i = 0; i < GameCanvas.languageCount; i++) {
                languageOptions[i] = 0;
            }

            languageMenuItem = new LayoutItem(0, languageOptions);
            languageMenuItem.labelIndex = 56;
            languageMenuItem.minValue = 0;
            languageMenuItem.valueStep = 1;
        }

        startLabel = GameCanvas.newChoiceCommand(19, GameCanvas.texts);
        startGameItem = GameCanvas.newChoiceCommand(20, GameCanvas.texts);
        startGameConfirm = GameCanvas.newChoiceCommand(20, GameCanvas.texts);
        newGameItem = GameCanvas.newChoiceCommand(59, GameCanvas.texts);
        helpLabel = GameCanvas.newChoiceCommand(21, GameCanvas.texts);
        cheatsItem = GameCanvas.newTextCommand("CHEATS");
        cheatsLabel = GameCanvas.newChoiceCommand(22, GameCanvas.texts);
        cheatsConfirm = new LayoutItem(0, 59);
        defaultMenuItem = new LayoutItem(0, 59);
        mainScreenBack = GameCanvas.newLinkCommand(58, menu);
        if (backMenuItem == null) {
            backMenuItem = new LayoutItem(0, 10);
        }

        GameCanvas.mainSettingsMenu = createMenu(false);
        GameCanvas.menuScreen = createMenu(true);
        menu.reset();
        return menu;
    }

    /**
     * Before the menus appear, the backdrop images in slots 1 and 2 and the title are loaded if
     * missing, and input state is reset.
     */
    @Override
    protected final void onEnterGame() {
        if (GameCanvas.tiles != null) {
            if (GameCanvas.tiles[1] == null) {
                loadImage(8, 1);
            }

            if (GameCanvas.tiles[2] == null) {
                loadImage(9, 2);
            }
        }

        loadBackground(false);
        GameScreen.resetInput();
    }

    /**
     * Release counterpart of onPointer. In mode 3 it ends the touch in gameCore, and modes 0, 1, 4
     * and 5 ignore it. Other modes forward key events 15 and 14 for the right and left quarters of
     * the bottom strip, then pass the release to the current screen.
     */
    public final void onPointerReleased(int x, int y) {
        if (GameCanvas.mode == 3) {
            if (GameCanvas.gameCore != null) {
                GameCanvas.gameCore.endTouch();
            }
        } else if (GameCanvas.mode != 1 && GameCanvas.mode != 0 && GameCanvas.mode != 5 && GameCanvas.mode != 4) {
            int bottom = GameCanvas.screenHeight - 90;
            if (y >= bottom && y < 2000 && x > 3 * GameCanvas.screenWidth / 4) {
                GameCanvas.forwardKeyEvent(15);
            } else if (y >= bottom && y < 2000 && x < GameCanvas.screenWidth / 4) {
                GameCanvas.forwardKeyEvent(14);
            }

            if (GameCanvas.currentScreen != null) {
                GameCanvas.currentScreen.onPointerReleased(x, y);
            }
        }
    }

    /**
     * Writes slot 0: settings bytes, language, unlockedLevel, bonusCount, allUnlocked, itemCounts,
     * enemyData, mirrored. onLoadData reads the same order, so the two must change together. Other
     * slots write nothing.
     */
    @Override
    protected final void onSaveData(int slot, DataStream dataStream) {
        switch (slot) {
            case 0:
                dataStream.writeBytes(GameCanvas.settings, 0, GameCanvas.settings.length);
                dataStream.writeByte(GameCanvas.selectedLanguage);
                dataStream.writeInt(unlockedLevel);
                dataStream.writeInt(bonusCount);
                dataStream.writeBoolean(allUnlocked);
                for (int i = 0; i < GameScreen.itemCounts.length; i++) {
                    dataStream.writeInt(GameScreen.itemCounts[i]);
                }

                for (int i = 0; i < GameScreen.enemyData.length; i++) {
                    dataStream.writeInt(GameScreen.enemyData[i]);
                }

                dataStream.writeBoolean(GameScreen.mirrored);
                break;
            default:
                break;
        }
    }

    /**
     * Level resource data is handed to GameScreen.loadLevel.
     */
    @Override
    protected final void onReadResources(DataReader dataReader) {
        GameScreen.loadLevel(dataReader);
    }

    @Override
    public final void setCurrentScreen(ListMenu menu) {
        ListMenu target = menu;
        if (menu != null) {
            if (menu.layoutWidth != GameCanvas.screenWidth) {
                // A screen laid out for another width goes through relayoutScreen, which may return a
                // different object, such as a freshly built stats page. Everything after this line
                // uses that returned screen, not the argument.
                target = relayoutScreen(menu);
            }

            // Every shown screen has its visible height refitted and is reset, even when its width
            // already matched. A null argument goes to the base class unchanged.
            fitItemsToHeight(target, 0);
            target.reset();
        }

        super.setCurrentScreen(target);
    }

    /**
     * Compact pause menu, centred horizontally. limitHeight is taken from its first viewHeight,
     * which bounds later fitItemsToHeight calls. Its back link, soundStatsFallback, is created
     * here.
     */
    @Override
    protected final ListMenu createPauseScreen() {
        ListMenu menu = GameCanvas.newSmallScreen(70);
        menu.alignment = 17;
        menu.flags |= 8388608;
        menu.textX = GameCanvas.screenWidth / 2;
        menu.limitHeight = menu.viewHeight;
        menu.addItem(startLabel);
        menu.addItem(helpLabel);
        menu.addItem(startGameConfirm);
        menu.addItem(optionsItem);
        menu.addItem(settingsItem);
        menu.addItem(cheatsLabel);
        menu.reset();
        soundStatsFallback = GameCanvas.newLinkCommand(58, menu);
        return menu;
    }

    /**
     * Shows the demo message with no delay on its back item.
     */
    @Override
    protected final void onResumeGame() {
        showMessage(backMenuItem, 0);
    }

    /**
     * During a game a size change first tries to pause. Menus are re-laid out only when the game
     * is actually paused, and the game frame is updated either way.
     */
    @Override
    public final void onResize(int width, int height) {
        GameCanvas.screenWidth = width;
        GameCanvas.screenHeight = height;
        if (splashState == 5 && creditLines != null) {
            creditLines = ListMenu.wrapText(GameCanvas.texts[105], GameCanvas.screenWidth - 60, 2);
        }

        if (GameScreen.gameState != 0) {
            if (!GameScreen.paused) {
                GameScreen.tryPause();
            }

            if (GameScreen.paused) {
                // relayoutScreen may rebuild a page and replace GameCanvas.currentScreen itself,
                // so the next line reads the field again to show whichever screen is now current.
                relayoutScreen(GameCanvas.currentScreen);
                setCurrentScreen(GameCanvas.currentScreen);
                super.onResize(width, height);
            }

            GameScreen.updateFrame(width, height);
        } else {
            if (GameCanvas.currentScreen != null) {
                relayoutScreen(GameCanvas.currentScreen);
                setCurrentScreen(GameCanvas.currentScreen);
            }

            super.onResize(width, height);
        }
    }

    /**
     * Pause display outside a menu: the backdrop without a title, the texts[67] caption centred,
     * and key 14 drawn by DrawUtil.drawSoftKey.
     */
    @Override
    protected final void onPaintPaused() {
        int centerX = GameCanvas.screenWidth / 2;
        int centerY = GameCanvas.screenHeight / 2;
        drawBackground(null);
        BitmapFont.drawString(2, GameCanvas.texts[67], centerX, centerY, 17);
        DrawUtil.drawSoftKey(14, -1);
    }

    @Override
    protected final void onPaintGame() {
        Painter painter = Platform.getRenderer();
        painter.setColor(15590866);
        painter.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int lineHeight = BitmapFont.getLineHeight(2);
        int capWidth = 0;
        int barHeight = 0;
        if (GameCanvas.tiles[6] != null) {
            capWidth = GameCanvas.getTileWidth(6) / 2;
            barHeight = GameCanvas.getTileHeight(6);
        }

        // Caption and bar sit above a 20-pixel bottom margin. With screenHeight 320, a 12-pixel
        // line and a 10-pixel bar tile, the caption is at 276 and the bar at 292.
        int textY = GameCanvas.screenHeight - 20 - 2 - lineHeight - barHeight;
        BitmapFont.drawString(2, GameCanvas.texts[131], 16, textY, 20);
        int barY = textY + (lineHeight + 4);
        // levelLoadStep is set to -1 when a level starts. Until it is 0 or more, only the caption is
        // drawn. It runs from 0 to 12.
        if (GameCanvas.levelLoadStep >= 0) {
            BitmapFont.drawString(2, GameCanvas.texts[GameScreen.levelNameText[GameScreen.levelIndex]], GameCanvas.screenWidth >> 1, 15, 17);
            SoundManager.render(painter);
            if (GameCanvas.tiles[6] != null) {
                int left = capWidth + 16;
                // For example, a width of 240 and an end width of 8 give a margin of 24 and a span
                // of 192, so levelLoadStep 6 fills 96 pixels.
                int filled = GameCanvas.levelLoadStep * (GameCanvas.screenWidth - left * 2) / 12;
                int tileHeight = GameCanvas.getTileHeight(6);
                int tileWidth = GameCanvas.getTileWidth(6);
                // Stretch the middle column of the bar image over the filled part
                for (int i = 0; i < filled; i++) {
                    painter.drawImageRegion(GameCanvas.tiles[6], tileWidth >> 1, 0, 1, tileHeight, 0, 16 + (tileWidth >> 1) + i, GameCanvas.screenHeight - 20 - 2 - tileHeight + 4, Graphics.TOP | Graphics.LEFT);
                }

                painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The two bar ends are frames 0 and 1 of tiles[6] taken as a 2 by 1 grid. One is
                // placed at the start and one just past the filled part.
                DrawUtil.drawFrame(GameCanvas.tiles[6], left - capWidth, barY, 2, 1, 0, 0);
                DrawUtil.drawFrame(GameCanvas.tiles[6], left + filled, barY, 2, 1, 1, 0);
            } else {
                // Without the bar image, a plain bar 32 pixels narrower than the screen is drawn.
                // Width 240 and levelLoadStep 6 fill 6 * 208 / 12 = 104 pixels.
                int filled = GameCanvas.levelLoadStep * (GameCanvas.screenWidth - 32) / 12;
                painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawProgressBar(GameCanvas.screenWidth / 2, barY, levelLoadColors, levelLoadBgColors, GameCanvas.screenWidth - 32, filled, 0);
            }
        }
    }

    @Override
    protected final void resumeGame() {
        // Settings and the level load step are reset before the next screen is chosen.
        super.resumeGame();
        GameScreen.paused = false;
        creditLines = null;
        GameCanvas.levelLoadStep = -1;
        // Backdrop images dropped by releaseMenuImages are loaded again when missing.
        if (GameCanvas.tiles[1] == null) {
            loadImage(8, 1);
        }

        if (GameCanvas.tiles[2] == null) {
            loadImage(9, 2);
        }

        loadBackground(false);
        // pendingMode 3 offers a restart prompt, and 2 or 5 score the finished level. Any other
        // value returns to the game screen.
        if (GameScreen.pendingMode == 3) {
            setCurrentScreen(newPromptScreen(startGameItem, GameCanvas.gameScreen, GameCanvas.texts[148]));
        } else if (GameScreen.pendingMode != 2 && GameScreen.pendingMode != 5) {
            setCurrentScreen(GameCanvas.gameScreen);
        } else {
            // Score for the finished level
            totalScore = 0;
            totalScore += GameScreen.levelStats[1] * 1000;
            totalScore += GameScreen.levelStats[2] * 1000;
            totalScore += GameScreen.levelStats[3] * 1000;
            // For example, levelStats[1..3] = 10, 3 and 2 give 10000 + 3000 + 2000 + (10 - 3 - 2) *
            // 500 = 17500 before the other terms.
            totalScore += (GameScreen.levelStats[1] - GameScreen.levelStats[2] - GameScreen.levelStats[3]) * 500;
            // Each unit of levelStats[4] adds 10000 and each of levelStats[6] adds 500. Each of
            // levelStats[5] takes off 2000, and each of levelStats[7] takes off 5000 except on
            // type 8 levels.
            totalScore += GameScreen.levelStats[4] * 10000;
            totalScore += GameScreen.levelStats[6] * 500;
            totalScore -= GameScreen.levelStats[5] * 2000;
            if (GameScreen.levelType[GameScreen.levelIndex] != 8) {
                totalScore -= GameScreen.levelStats[7] * 5000;
            }

            int levelType = GameScreen.levelType[GameScreen.levelIndex];
            // Level types 4 to 8 add a bonus for the remaining health, at 100 points per unit when
            // setting 4 is 1 and 30 otherwise. Types 4 to 7 also add a fixed bonus.
            if (levelType == 4 || levelType == 5 || levelType == 6 || levelType == 7 || levelType == 8) {
                if (GameCanvas.getSetting(4) == 1) {
                    totalScore += GameScreen.healthLeft * 100;
                } else {
                    totalScore += GameScreen.healthLeft * 30;
                }

                // For example, type 5 with 50 health left and setting 4 at 0 adds 1500 + 20000.
                if (levelType == 4) {
                    totalScore += 10000;
                } else if (levelType == 5) {
                    totalScore += 20000;
                } else if (levelType == 6) {
                    totalScore += 30000;
                } else if (levelType == 7) {
                    totalScore += 50000;
                }
            }

            // Setting 4 at 1 adds a further 20000 on any level type, and a negative total is then
            // clamped to 0.
            if (GameCanvas.getSetting(4) == 1) {
                totalScore += 20000;
            }

            if (totalScore < 0) {
                totalScore = 0;
            }

            // Only a better score replaces the stored best for this level, which is what
            // onSaveData keeps.
            if (GameScreen.enemyData[GameScreen.levelIndex] < totalScore) {
                GameScreen.enemyData[GameScreen.levelIndex] = totalScore;
            }

            // Ticks are converted to seconds and added to the overall totals
            GameScreen.levelStats[0] = GameScreen.timer * 71 / 1000;
            GameScreen.itemCounts[0] += GameScreen.levelStats[0];
            GameScreen.itemCounts[1] += GameScreen.levelStats[1];
            GameScreen.itemCounts[2] += GameScreen.levelStats[2];
            GameScreen.itemCounts[4] += GameScreen.levelStats[3];
            // itemCounts[3] accumulates the same difference that earned 500 points each above.
            // Indexes 2 and 4 take levelStats 2 and 3 crosswise, matching the labels in showStats.
            GameScreen.itemCounts[3] += GameScreen.levelStats[1] - GameScreen.levelStats[2] - GameScreen.levelStats[3];
            GameScreen.itemCounts[5] += GameScreen.levelStats[4];
            // lives, hangTicks and crouchTicks are converted the same way; at 71 per 1000, a count
            // of 1000 adds 71 seconds.
            GameScreen.itemCounts[6] += GameScreen.lives * 71 / 1000;
            GameScreen.itemCounts[7] += GameScreen.hangTicks * 71 / 1000;
            GameScreen.itemCounts[8] += GameScreen.crouchTicks * 71 / 1000;
            GameScreen.itemCounts[9] += GameScreen.levelStats[5];
            GameScreen.itemCounts[11] += GameScreen.levelStats[6];
            // itemCounts[13] converts the sum of the three counts, so rounding can make it exceed
            // the three separate totals. For example, 14, 14 and 14 each give 0, but together they
            // give 2.
            GameScreen.itemCounts[13] += (GameScreen.lives + GameScreen.hangTicks + GameScreen.crouchTicks) * 71 / 1000;
            GameScreen.itemCounts[10] += GameScreen.levelStats[7];
            // The results page is built only now, with showRestart true so that progress advances.
            setCurrentScreen(buildLevelInfo(true));
        }
    }

    /**
     * Counts down the back-item delay set by showMessage, one step per tick, stopping at zero.
     */
    @Override
    protected final void onTick() {
        if (backMenuItem != null && backMenuItem.weight > 0) {
            backMenuItem.weight = (byte) (backMenuItem.weight - 1);
        }
    }

    /**
     * Drops the splash background references on restart.
     */
    @Override
    protected final void onRestart() {
        splashBackground = null;
        splashBackgroundAlt = null;
    }

    /**
     * Paints the splash step chosen by splashState over the whole platform screen.
     */
    @Override
    protected final void onPaintOverlay() {
        Painter painter = Platform.getRenderer();
        painter.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        switch (splashState) {
            case 2:
                // Early in loading, while a startup image exists, state 2 draws nothing.
                if (GameCanvas.loadingStep <= 2 && GameCanvas.startupImage != null) {
                    break;
                }
                painter.setColor(0);
                painter.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
                break;
            case 3:
                painter.setColor(0);
                painter.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
                // Any translation left on the graphics is undone, so the image is placed in screen
                // coordinates.
                painter.translate(-painter.graphics.getTranslateX(), -painter.graphics.getTranslateY());
                painter.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
                if (splashBackgroundAlt != null) {
                    painter.drawImage(splashBackgroundAlt, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 4:
                painter.setColor(15590866);
                painter.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (splashMain != null) {
                    painter.drawImage(splashMain, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (splashRight != null) {
                        // splashRight sits directly to the right of splashMain and splashDown
                        // directly below it.
                        painter.drawImage(splashRight, splashMain.image.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (splashDown != null) {
                        painter.drawImage(splashDown, 0, splashMain.image.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (GameCanvas.tiles[0] != null) {
                    painter.drawImage(GameCanvas.tiles[0], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if (GameCanvas.loadingStep < 13) {
                    // The loading bar is 80 percent of the width and fills in 13 steps: width 240
                    // gives 192, and loadingStep 6 fills 192 * 6 / 13 = 88 pixels. Its border ends
                    // on row screenHeight - 2.
                    int barWidth = 80 * GameCanvas.screenWidth / 100;
                    int filled = Math.min(barWidth, barWidth * GameCanvas.loadingStep / 13);
                    drawProgressBar(GameCanvas.screenWidth / 2, GameCanvas.screenHeight - progressColors.length - 2, progressColors, progressBgColors, barWidth, filled, 0);
                }
                break;
            case 5:
                painter.setColor(15590866);
                painter.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (creditLines != null) {
                    int lineHeight = BitmapFont.getLineHeight(2);
                    // Credit lines are centred, one font-2 line apart, starting at y 40.
                    int lineY = 40;
                    for (int i = 0; i < creditLines.length; i++) {
                        BitmapFont.drawString(2, creditLines[i], GameCanvas.screenWidth / 2, lineY, 17);
                        lineY += lineHeight;
                    }
                }
                break;
            default:
                break;
        }
    }

}
