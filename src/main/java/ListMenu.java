/*
 * Shows a scrollable list of LayoutItem rows on GameCanvas. Rows come from text that appendText
 * splits at newlines and wraps to itemWidth, or from addItem. Key and pointer input move
 * selectedIndex and scrollIndex, and computeVisibleCount works out how many rows from scrollIndex
 * fit the available height. paint draws those rows, caches each row's screen rectangle for the
 * pointer hit tests, and reports soft key icons and scroll arrows to GameCanvas. handleKey turns
 * confirm or back keys into a command row for listener, and a kind-3 command switches the current
 * screen to the ListMenu held in its content. Pointer hits only work after paint has run, because
 * they read the rectangles paint caches.
 */
import java.util.Vector;

public final class ListMenu {
	/**
	 * Characters where wrapText may end a word. The separator stays at the end of the word before
	 * the break, so "Hello, world" splits into "Hello,", " " and "world".
	 */
	private static char[] separators = new char[] {
	    '\n',
	    ' ',
	    ',',
	    '-',
	    ':',
	    ';',
	    '/'
	};
	public GameCanvas listener;
	public LayoutItem primaryItem;
	public boolean showUpArrow;
	public LayoutItem secondaryItem;
	public boolean showDownArrow;
	public LayoutItem selectedItem;
	public int itemWidth;
	public int viewHeight;
	/**
	 * Behaviour bits, as used in this class: 0x2 gives every selectable row fontIndex, and 0x8
	 * lets a drag move the selection and stops a tap acting as confirm. 0x10 ignores pointer
	 * release, 0x20 lets the selection roam the whole list, and 0x100 stops wraparound. 0x1000
	 * makes the arrows follow the selection, 0x4000 drops the selection-based left icon and key 14
	 * as confirm, 0x40000 turns on free-scroll painting with no key movement, and 0x80000 turns on
	 * the corner tap.
	 */
	public int flags;
	/**
	 * Index of the first row drawn. computeVisibleCount counts the rows that fit from here.
	 */
	private int scrollIndex;
	private int topMargin;
	private int bottomMargin;
	private int horizontalMargin;
	private int leftIconId = -1;
	private int rightIconId = -1;
	/**
	 * Anchor bits read by layout and paint: 0x1 centres horizontally, 0x8 anchors hit rectangles
	 * at the right edge and 0x20 at the bottom.
	 */
	public int alignment = 17;
	public int textX = 0;
	public int textY = 0;
	Vector items = new Vector();
	private boolean drawHints = true;
	/**
	 * -1 while no row is selected.
	 */
	private int selectedIndex = -1;
	/**
	 * -1 until computeVisibleCount first runs.
	 */
	private int visibleCount = -1;
	/**
	 * When positive, replaces viewHeight as the height budget in computeVisibleCount. layout
	 * resets it to viewHeight.
	 */
	public int limitHeight = -1;
	private int lastTouchX = -1;
	private int lastTouchY = -1;
	private int touchState = 0;
	private boolean dragging = false;
	public int fontIndex = 2;
	/**
	 * Every string appendText has been given, kept so that rebuild can re-wrap it.
	 */
	String text = "";
	public int layoutWidth;

	public ListMenu(final int style, final int top, final int bottom) {
	    // Set before layout so that layout's centring test sees it. With 20, bit 0x1 is clear, so
	    // textX stays at the 30-pixel margin.
	    this.alignment = 20;
	    this.layout(30, top, bottom);
	    this.layoutWidth = GameCanvas.screenWidth;
	}

	/**
	 * Derives the row width and view height from the margins. For example, on a 240x320 screen
	 * with margin 30, top 20 and bottom 40, itemWidth is 180 and viewHeight is 260. With bit 0x1
	 * set, text is anchored at the screen centre.
	 */
	private int layout(final int horizontalMargin, final int top, final int bottom) {
	    this.topMargin = top;
	    this.bottomMargin = bottom;
	    this.horizontalMargin = horizontalMargin;
	    this.itemWidth = GameCanvas.screenWidth - horizontalMargin * 2;
	    this.viewHeight = GameCanvas.screenHeight - top - bottom;
	    this.textY = top;
	    this.textX = horizontalMargin;
	    this.limitHeight = this.viewHeight;
	    if ((this.alignment & 0x1) != 0x0) {
	        this.textX = GameCanvas.screenWidth >> 1;
	    }
	    return this.viewHeight;
	}

	/**
	 * Gives the hint id a row carries: a boxed Integer or its text id. Null and other kinds give
	 * -1, meaning no hint.
	 */
	private static int getHintId(final LayoutItem layoutItem) {
	    if (layoutItem != null) {
	        if (layoutItem.kind == 0) {
	            if (layoutItem.contentType == 4) {
	                return (Integer)layoutItem.content;
	            }
	            if (layoutItem.contentType == 3) {
	                return layoutItem.textId;
	            }
	        }
	        else if (layoutItem.kind == 3) {
	            return layoutItem.textId;
	        }
	    }
	    return -1;
	}

	/**
	 * Moves the selection one selectable row and scrolls to keep it visible. Reaching the end of
	 * the allowed range wraps to the other end unless flag 0x100 is set.
	 */
	private void moveSelection(final boolean up) {
	    if (this.items.isEmpty() || (this.flags & 0x40000) != 0x0) {
	        return;
	    }
	    if (up) {
	        // The range upward ends one row above the visible page, or at row 0 with flag 0x20.
	        int firstIndex = Math.max(0, this.scrollIndex - 1);
	        firstIndex = (((this.flags & 0x20) != 0x0) ? 0 : firstIndex);
	        if (this.selectedIndex == firstIndex && (this.flags & 0x100) == 0x0) {
	            this.selectedIndex = this.items.size() - 1;
	            this.selectedItem = (LayoutItem)this.items.elementAt(this.selectedIndex);
	            // Wraps to the last row and scrolls so the last page shows. With 10 rows and
	            // visibleCount 4, scrollIndex becomes 6. The old page's count is used here, before
	            // it is recomputed.
	            this.scrollIndex = this.items.size() - this.visibleCount;
	            this.computeVisibleCount();
	            return;
	        }
	        // Steps up past unselectable rows but stops at firstIndex, even if that row is
	        // unselectable.
	        while (this.selectedIndex > firstIndex && !((LayoutItem)this.items.elementAt(--this.selectedIndex)).isSelectable()) {}
	        if (this.selectedIndex < this.scrollIndex) {
	            this.scrollIndex = this.selectedIndex;
	            this.computeVisibleCount();
	        }
	    }
	    else {
	        // The range downward ends one row past the last visible one, or at the last row with
	        // flag 0x20.
	        int lastVisible = this.scrollIndex + this.visibleCount - 1;
	        int endIndex = Math.min(this.items.size() - 1, lastVisible + 1);
	        endIndex = (((this.flags & 0x20) != 0x0) ? (this.items.size() - 1) : endIndex);
	        if (this.selectedIndex == endIndex && (this.flags & 0x100) == 0x0) {
	            this.scrollIndex = (this.selectedIndex = 0);
	            this.selectedItem = (LayoutItem)this.items.elementAt(this.selectedIndex);
	            this.computeVisibleCount();
	            return;
	        }
	        while (this.selectedIndex < endIndex && !((LayoutItem)this.items.elementAt(++this.selectedIndex)).isSelectable()) {}
	        // Rows can differ in height, so the view scrolls one row at a time and recomputes the
	        // count until the selection falls inside it.
	        while (this.selectedIndex > lastVisible) {
	            ++this.scrollIndex;
	            this.computeVisibleCount();
	            lastVisible = this.scrollIndex + this.visibleCount - 1;
	        }
	    }
	    this.selectedItem = (LayoutItem)this.items.elementAt(this.selectedIndex);
	    this.updateIcons();
	}

	// Splits text into lines that fit maxWidth, breaking at separators or inside over-long words
	public static String[] wrapText(final String source, final int maxWidth, final int font) {
	    // A width of zero or less means the full screen width.
	    final int width = (maxWidth <= 0) ? GameCanvas.screenWidth : maxWidth;
	    // '|' in the source acts as a line break.
	    String remaining = source.replace('|', '\n');
	    int lineWidth = 0;
	    int newlineIndex = 0;
	    int lineCount = 0;
	    String line = "";
	    String result = "";
	    while (remaining != null && remaining.length() > 0) {
	        // Finds the earliest separator. Without one, the rest of the text is a single word.
	        int breakIndex = remaining.length();
	        for (int i = 0; i < ListMenu.separators.length; ++i) {
	            final int separatorIndex = remaining.indexOf(ListMenu.separators[i]);
	            if (separatorIndex < breakIndex && separatorIndex != -1) {
	                breakIndex = separatorIndex;
	            }
	        }
	        String word;
	        if (breakIndex == remaining.length()) {
	            word = remaining.substring(0, breakIndex);
	            remaining = "";
	        }
	        else {
	            word = remaining.substring(0, breakIndex + 1);
	            remaining = remaining.substring(breakIndex + 1, remaining.length());
	        }
	        int wordWidth;
	        // A one-character word, such as a lone space, is measured untrimmed so that it keeps
	        // its width.
	        if (word.length() <= 1) {
	            wordWidth = BitmapFont.getStringWidth(font, word);
	        }
	        else {
	            wordWidth = BitmapFont.getStringWidth(font, word.trim());
	        }
	        int spaceWidth = 0;
	        // A word with leading or trailing whitespace adds one space width to the line.
	        if (word.trim().length() != word.length()) {
	            spaceWidth = BitmapFont.getCharWidth(font, ' ');
	        }
	        // The word joins the current line only if it fits strictly inside the width and the
	        // line has not already ended with a newline.
	        if (lineWidth + wordWidth + spaceWidth < width && line.indexOf('\n') == -1) {
	            line = new StringBuffer().append(line).append(word).toString();
	            lineWidth += wordWidth + spaceWidth;
	        }
	        else {
	            int charIndex = 0;
	            // A word wider than the whole line is cut character by character where the width
	            // runs out, one character short of the first that overflows.
	            if (wordWidth > width) {
	                while (charIndex < word.length()) {
	                    if (lineWidth + BitmapFont.getCharWidth(font, word.charAt(charIndex)) < width) {
	                        lineWidth += BitmapFont.getCharWidth(font, word.charAt(charIndex));
	                        ++charIndex;
	                    }
	                    else {
	                        if (charIndex > 1) {
	                            line = new StringBuffer().append(line).append(word.substring(0, charIndex - 1)).toString();
	                            word = word.substring(charIndex - 1, word.length());
	                            wordWidth = BitmapFont.getStringWidth(font, word.trim());
	                        }
	                        if (wordWidth < width) {
	                            if (line.indexOf('\n') == 0) {
	                                ++lineCount;
	                            }
	                            result = new StringBuffer().append(result).append(line).toString();
	                            if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) {
	                                result = new StringBuffer().append(result).append('\n').toString();
	                            }
	                            line = word;
	                            lineWidth = wordWidth + spaceWidth;
	                            ++lineCount;
	                            break;
	                        }
	                        if (line.indexOf('\n') == 0) {
	                            ++lineCount;
	                        }
	                        result = new StringBuffer().append(result).append(line).toString();
	                        if (line.indexOf("\n") == -1 || line.indexOf('\n') == 0) {
	                            result = new StringBuffer().append(result).append('\n').toString();
	                        }
	                        line = "";
	                        ++lineCount;
	                        lineWidth = 0;
	                        charIndex = 0;
	                    }
	                }
	            }
	            else {
	                // Any pending line goes to result, with a newline added unless the line or the
	                // word already carries one. The word then starts the next line.
	                if (line.length() > 0) {
	                    result = new StringBuffer().append(result).append(line).toString();
	                    if (line.indexOf('\n') == -1 && word.indexOf('\n') != 0) {
	                        result = new StringBuffer().append(result).append('\n').toString();
	                        line = new StringBuffer().append(line).append('\n').toString();
	                    }
	                    if (word.indexOf('\n') != 0 || remaining.indexOf('\n') == 0 && word.indexOf('\n') == 0 || line.indexOf('\n') != -1) {
	                        if (word.indexOf('\n') != -1 && line.indexOf('\n') == -1) {
	                            --lineCount;
	                        }
	                        ++lineCount;
	                    }
	                }
	                line = word;
	                lineWidth = wordWidth + spaceWidth;
	            }
	        }
	        // Once the text is used up, the last pending line is flushed into result.
	        if (remaining.length() == 0 && word.length() > 0) {
	            result = new StringBuffer().append(result).append(line).toString();
	        }
	    }
	    final String[] lines = new String[lineCount + 1];
	    // Cuts result at each newline into trimmed lines, stopping after the piece with no
	    // newline.
	    for (int lineIndex = 0; newlineIndex != -1 && lineIndex < lines.length; ++lineIndex) {
	        newlineIndex = result.indexOf("\n");
	        lines[lineIndex] = ((newlineIndex == -1) ? result.substring(0, result.length()) : result.substring(0, newlineIndex)).trim();
	        if ((newlineIndex >= result.length() || newlineIndex == -1)) {
	            break;
	        }
	        result = result.substring(newlineIndex + 1, result.length());
	    }
	    return lines;
	}

	/**
	 * Adds rows for s without touching text. Rows added here get no childIndex, unlike rows from
	 * addItem.
	 */
	private void appendLines(final String s) {
	    if (s.length() == 0) {
	        // An empty string still adds one row, holding a single space.
	        final LayoutItem layoutItem = new LayoutItem(1, " ");
	        layoutItem.font = (byte)fontIndex;
	        layoutItem.offsetY = 0;
	        this.items.addElement(layoutItem);
	    }
	    else {
	        int start = 0;
	        int end = s.indexOf("\n");
	        if (end < 0) {
	            end = s.length();
	        }
	        // Text is split at explicit newlines, and each piece is wrapped to itemWidth using
	        // fontIndex as the font.
	        while (start < s.length()) {
	            final String[] lines = wrapText(s.substring(start, end), this.itemWidth, fontIndex);
	            for (int i = 0; i < lines.length; ++i) {
	                final LayoutItem lineItem = new LayoutItem(1, lines[i]);
	                lineItem.font = (byte)fontIndex;
	                lineItem.offsetY = 0;
	                this.items.addElement(lineItem);
	            }
	            // Moves past the newline. For "ab\ncd" the pieces are "ab" and "cd". A trailing
	            // newline adds no empty row, because start then equals the length.
	            start = end + 1;
	            end = s.indexOf("\n", start);
	            if (end < 0) {
	                end = s.length();
	            }
	        }
	    }
	}

	/**
	 * Counts the rows from scrollIndex whose summed heights fit. The row that overflows is not
	 * counted. With rows 20 high and a budget of 50, the totals are 20, 40 and then 60, so
	 * visibleCount is 2. An empty list gives 0.
	 */
	private void computeVisibleCount() {
	    int available = this.viewHeight;
	    if (this.limitHeight > 0) {
	        available = this.limitHeight;
	    }
	    int i = this.scrollIndex;
	    int totalHeight = 0;
	    final int size = this.items.size();
	    if (!this.items.isEmpty()) {
	        while (i < size) {
	            totalHeight += ((LayoutItem)this.items.elementAt(i)).measureHeight();
	            if (totalHeight > available) {
	                break;
	            }
	            ++i;
	        }
	    }
	    this.visibleCount = i - this.scrollIndex;
	}

	public final LayoutItem addItem(final LayoutItem layoutItem) {
	    // The row's position at add time. For option rows, handleKey later reuses childIndex as
	    // the chosen option, so that starts at this position.
	    layoutItem.childIndex = (short)this.items.size();
	    this.items.addElement(layoutItem);
	    return layoutItem;
	}

	public final void clearText() {
	    this.text = "";
	}

	/**
	 * Margins of -1 skip the layout step, while layoutWidth is always updated.
	 */
	public final void relayout(final int width) {
	    if (this.topMargin != -1 && this.bottomMargin != -1) {
	        this.layout(this.horizontalMargin, this.topMargin, this.bottomMargin);
	    }
	    this.layoutWidth = width;
	}

	public final void onPointerPressed(final int x, final int y) {
	    this.lastTouchX = x;
	    this.lastTouchY = y;
	    // A tap in the top-left corner toggles cheats
	    if ((this.flags & 0x80000) != 0x0 && !GameCanvas.demoMode && y < 30 && x < 30) {
	        GameCanvas.instance.cheatsEnabled = !GameCanvas.instance.cheatsEnabled;
	        GameCanvas.setStatusMessage(new StringBuffer().append("CHEATS: ").append(GameCanvas.instance.cheatsEnabled).toString());
	        MenuScreen.cheatMarkerShown = GameCanvas.instance.cheatsEnabled;
	        MenuScreen.vibrateIfEnabled(100);
	    }
	    // The first row from scrollIndex whose cached rectangle contains the point, edges
	    // included, becomes the selection.
	    for (int i = this.scrollIndex; i < this.items.size(); ++i) {
	        final LayoutItem layoutItem = (LayoutItem)this.items.elementAt(i);
	        // The hit test reads the rectangle cached by paint. Only rows painted at least once can
	        // be hit.
	        if (layoutItem.hitLeft <= x && layoutItem.hitTop <= y && layoutItem.hitWidth >= x - layoutItem.hitLeft && layoutItem.hitHeight >= y - layoutItem.hitTop) {
	            this.selectedIndex = i;
	            this.selectedItem = layoutItem;
	            this.updateIcons();
	            if (this.listener != null) {}
	            break;
	        }
	    }
	}

	/**
	 * Draws from textX,textY and moves down by each row's height. Unless flag 0x40000 is set, it
	 * stops after visibleCount rows.
	 */
	public final void paint(final Painter painter) {
	    painter.translate(this.textX, this.textY);
	    int rowsLeft = this.visibleCount;
	    final int size = this.items.size();
	    for (int i = this.scrollIndex; i < size; ++i) {
	        final LayoutItem layoutItem = (LayoutItem)this.items.elementAt(i);
	        boolean highlighted = this.selectedItem != null && layoutItem == this.selectedItem && (this.selectedItem.kind == 0 || this.selectedItem.kind == 9);
	        // Rows are never highlighted with centred alignment.
	        if ((this.alignment & 0x1) == 0x1) {
	            highlighted = false;
	        }
	        // Selectable kinds that are currently unselectable are skipped without moving down, so
	        // they take no space. With flag 0x2 every such row uses fontIndex. Otherwise the
	        // selected row uses its focusFont and the others use font 0.
	        if (layoutItem.kind == 0 || layoutItem.kind == 9) {
	            if (!layoutItem.isSelectable()) {
	                continue;
	            }
	            if (i == this.selectedIndex) {
	                if ((this.flags & 0x2) != 0x0) {
	                    layoutItem.font = (byte)this.fontIndex;
	                }
	                else {
	                    layoutItem.font = layoutItem.focusFont;
	                }
	            }
	            else if ((this.flags & 0x2) != 0x0) {
	                layoutItem.font = (byte)this.fontIndex;
	            }
	            else {
	                layoutItem.font = 0;
	            }
	        }
	        if (highlighted) {
	            painter.translate(0, 0);
	        }
	        if ((this.flags & 0x40000) != 0x0) {
	            final int clipTop = -painter.graphics.getTranslateY() + 20;
	        	if (clipTop > layoutItem.measureHeight() || clipTop < -GameCanvas.screenHeight) {
	        		painter.translate(0, layoutItem.measureHeight());
	        		continue;
	        	}
	            painter.setClip(-painter.graphics.getTranslateX(), -painter.graphics.getTranslateY() + 20, GameCanvas.screenWidth, GameCanvas.screenHeight - 90 - 20);
	        }
	        else {
	            painter.setClip(-painter.graphics.getTranslateX(), -painter.graphics.getTranslateY(), GameCanvas.screenWidth, GameCanvas.screenHeight);
	        }
	        final int width = layoutItem.getWidth();
	        final int height = layoutItem.measureHeight();
	        // These four fields hold the row's screen rectangle so the pointer handlers can
	        // hit-test it. The cast to short limits coordinates to the short range.
	        layoutItem.hitLeft = (short)painter.graphics.getTranslateX();
	        layoutItem.hitTop = (short)painter.graphics.getTranslateY();
	        layoutItem.hitWidth = (short)width;
	        layoutItem.hitHeight = (short)height;
	        // Shifts the cached rectangle to match the anchor. With 0x1, a row 100 wide drawn at x
	        // 120 gets hitLeft 70.
	        switch (this.alignment & 0xD) {
	            case 1: {
	                layoutItem.hitLeft -= (short)(layoutItem.hitWidth / 2);
	                break;
	            }
	            case 8: {
	                layoutItem.hitLeft -= layoutItem.hitWidth;
	                break;
	            }
	        }
	        switch (this.alignment & 0x32) {
	            case 32: {
	                layoutItem.hitTop -= layoutItem.hitHeight;
	                break;
	            }
	        }
	        // When a listener is set, it draws the row instead of the row painting itself.
	        if (this.listener != null) {
	            this.listener.onScreenAction(this, layoutItem, this.alignment);
	        }
	        else {
	            layoutItem.paint(painter, this.alignment);
	        }
	        painter.translate(0, layoutItem.measureHeight());
	        
	        if (highlighted) {
	            painter.translate(0, 0);
	        }
	        if ((this.flags & 0x40000) == 0x0 && --rowsLeft == 0) {
	            break;
	        }
	    }
	    // Undoes all translation and restores the full clip before drawing soft keys and arrows.
	    painter.translate(-painter.graphics.getTranslateX(), -painter.graphics.getTranslateY());
	    painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	    if (this.drawHints && (this.leftIconId != -1 || this.rightIconId != -1)) {
	        DrawUtil.drawSoftKey(this.leftIconId, this.rightIconId);
	    }
	    boolean hasPrevious = this.hasPrevious();
	    boolean hasNext = this.hasNext();
	    // With flag 0x1000, the arrows show whether the selection can move, not whether the view
	    // can scroll.
	    if ((this.flags & 0x1000) != 0x0) {
	        hasPrevious = (this.selectedIndex > 0);
	        hasNext = (this.selectedIndex < this.items.size() - 1);
	    }
	    GameCanvas.instance.onKeyState(hasNext, hasPrevious, this.showUpArrow, this.showDownArrow, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 4);
	}

	/**
	 * Keeps the text so that rebuild can re-wrap it, then adds its rows.
	 */
	public final void appendText(final String s) {
	    this.text = new StringBuffer().append(this.text).append(s).toString();
	    this.appendLines(s);
	}

	public final boolean hasPrevious() {
	    return this.scrollIndex > 0;
	}

	/**
	 * Removes every row, including rows from addItem, and rebuilds the list from the stored text
	 * only.
	 */
	public final void rebuild() {
	    this.items.removeAllElements();
	    this.appendLines(this.text);
	}

	public final void handleKey(final int key) {
	    LayoutItem command = null;
	    // Keys 18 and 9 move down, and keys 17 and 3 move up.
	    if (key == 18 || key == 9) {
	        this.moveSelection(false);
	    }
	    else if (key == 17 || key == 3) {
	        this.moveSelection(true);
	    }
	    else if (this.selectedItem != null && this.selectedItem.kind == 0 && ((key == 16) | (key == 6) | (key == 19) | (key == 20) | (key == 14 && (this.flags & 0x4000) == 0x0))) {
	        command = this.selectedItem;
	        // Option rows hold an int[] (type 6) or an Object[] (type 5) and cycle childIndex. Key
	        // 19 steps back and the other keys step forward, wrapping at both ends: with length 3,
	        // stepping forward from 2 gives 0.
	        if (this.selectedItem.kind == 0 && (this.selectedItem.contentType == 6 || this.selectedItem.contentType == 5)) {
	            int length;
	            if (this.selectedItem.contentType == 6) {
	                length = ((int[])this.selectedItem.content).length;
	            }
	            else {
	                length = ((Object[])this.selectedItem.content).length;
	            }
	            if (key == 19) {
	                if (--this.selectedItem.childIndex < 0) {
	                    this.selectedItem.childIndex = (short)(length - 1);
	                }
	            }
	            else {
	                ++this.selectedItem.childIndex;
	                if (this.selectedItem.childIndex == length) {
	                    this.selectedItem.childIndex = 0;
	                }
	            }
	        }
	        else if (key == 19 || key == 20) {
	            // Keys 19 and 20 on other rows produce no command.
	            command = null;
	        }
	    }
	    // If the row gave no command, keys 14, 16 and 6 fall back to primaryItem, and keys 13 and
	    // 15 fall back to secondaryItem.
	    if (command == null && (key == 14 || key == 16 || key == 6) && this.primaryItem != null) {
	        command = this.primaryItem;
	    }
	    if (command == null && (key == 13 || key == 15) && this.secondaryItem != null) {
	        command = this.secondaryItem;
	    }
	    if (command != null) {
	        // The listener sees the command first. After that, a kind-3 command opens the ListMenu
	        // in its content.
	        if (this.listener != null) {
	            this.listener.onCommand(command, this);
	        }
	        if (command.kind == 3) {
	            GameCanvas.instance.setCurrentScreen((ListMenu)command.content);
	        }
	    }
	}

	/**
	 * Clears the touch origin used by drag tracking, then turns a tap on a row into key 16, the
	 * code handleKey treats as confirm.
	 */
	public final void onPointerReleased(final int x, final int y) {
	    this.lastTouchX = -1;
	    this.lastTouchY = -1;
	    if ((this.flags & 0x10) != 0x0) {
	        return;
	    }
	    LayoutItem hitItem = null;
	    for (int i = this.scrollIndex; i < this.items.size(); ++i) {
	        final LayoutItem layoutItem = (LayoutItem)this.items.elementAt(i);
	        if (layoutItem.hitLeft <= x && layoutItem.hitTop <= y && layoutItem.hitWidth >= x - layoutItem.hitLeft && layoutItem.hitHeight >= y - layoutItem.hitTop) {
	            hitItem = layoutItem;
	            break;
	        }
	    }
	    // Only when a listener exists and drag mode 0x8 is off.
	    if (hitItem != null && this.listener != null && (this.flags & 0x8) == 0x0) {
	        GameCanvas.pendingKey = 16;
	    }
	}

	/**
	 * True while rows remain below the visible page.
	 */
	public final boolean hasNext() {
	    return this.scrollIndex + this.visibleCount < this.items.size();
	}

	/**
	 * Returns to the top, resets kind-0 fonts to 0, and selects the first selectable row on the
	 * first page. The search starts from -1.
	 */
	public final void reset() {
	    this.scrollIndex = 0;
	    this.selectedIndex = -1;
	    for (int size = this.items.size(), i = 0; i < size; ++i) {
	        final LayoutItem layoutItem = (LayoutItem)this.items.elementAt(i);
	        if (layoutItem.kind == 0) {
	            layoutItem.font = 0;
	        }
	    }
	    this.computeVisibleCount();
	    final int pageEnd = Math.min(this.visibleCount, this.items.size());
	    do {
	        ++this.selectedIndex;
	    } while (this.selectedIndex < pageEnd && !((LayoutItem)this.items.elementAt(this.selectedIndex)).isSelectable());
	    // If the first page has no selectable row, the last row of the page is selected. With an
	    // empty list this gives -1, and selectedItem keeps its old value.
	    if (this.selectedIndex == pageEnd) {
	        this.selectedIndex = pageEnd - 1;
	    }
	    if (this.selectedIndex >= 0) {
	        this.selectedItem = (LayoutItem)this.items.elementAt(this.selectedIndex);
	    }
	    this.updateIcons();
	}

	/**
	 * Only in drag mode 0x8. Each 24 pixels of vertical movement moves the selection once, and
	 * dragging down moves it up. The origin is reset only when a step fires, so small moves add
	 * up.
	 */
	public final void onPointerDragged(final int x, final int y) {
	    if ((this.flags & 0x8) != 0x0) {
	        final int deltaY = this.lastTouchY - y;
	        if (Math.abs(deltaY) >= 24) {
	            this.lastTouchY = y;
	            this.moveSelection(deltaY < 0);
	        }
	        if (Math.abs(this.lastTouchX - x) >= 20) {
	            this.lastTouchX = x;
	        }
	    }
	}

	/**
	 * Chooses the soft key icon ids. The left icon comes from primaryItem kind 4 (64), from a
	 * kind-1 primaryItem's boxed content, or from the selected kind-0 row (61 or 62). Anything
	 * still -1 falls back to getHintId. The right icon always comes from secondaryItem.
	 */
	public final void updateIcons() {
	    this.leftIconId = -1;
	    this.rightIconId = -1;
	    if (this.selectedItem != null && (this.flags & 0x4000) == 0x0) {
	        if (this.primaryItem != null && this.primaryItem.kind == 4) {
	            this.leftIconId = 64;
	        }
	        else if (this.primaryItem != null && this.primaryItem.kind == 1) {
	            this.leftIconId = (Integer)this.primaryItem.content;
	        }
	        else if (this.selectedItem.kind == 0) {
	            if ((this.selectedItem.contentType == 4 || this.selectedItem.contentType == 1 || this.selectedItem.contentType == 3) && this.selectedItem.labelIndex == -1) {
	                this.leftIconId = 61;
	            }
	            else if ((this.flags & 0x1000) != 0x0) {
	                this.leftIconId = 61;
	            }
	            else {
	                this.leftIconId = 62;
	            }
	        }
	    }
	    if (this.leftIconId == -1) {
	        this.leftIconId = getHintId(this.primaryItem);
	    }
	    if (this.rightIconId == -1) {
	        this.rightIconId = getHintId(this.secondaryItem);
	    }
	}
}
