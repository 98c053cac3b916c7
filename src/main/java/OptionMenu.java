/*
 * Shows wrapped text in a framed, scrollable panel, with an optional full-screen picture and a
 * selector tile beside the frame. init or setWidth wraps a MenuScreen string into lines and works
 * out how many fit and where the panel sits. draw then paints the picture, the selector, the
 * frame, the visible lines and the scroll hints, while handleKey moves the window or closes it.
 * The frame art comes from the static bgImage that initFrame sets, and the picture is a static
 * cache shared by all instances, so one instance can replace another's image.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionMenu {
    /**
     * Image index last loaded into iconImage, -1 after clearCache; used to skip reloading the same
     * picture.
     */
    private static int cachedIcon;
    private static GlyphEntry iconImage;

    /**
     * The image height less 26, the two 13-pixel borders.
     */
    private static int tallFrameHeight;
    private static GlyphEntry bgImage;
    private static int imageWidth;
    private static int imageHeight;

    private String[] items;
    private int stringId;
    private int panelX;
    private int textX;
    private int panelY;
    private int panelWidth;
    private int availableHeight;
    private int layout;
    private int textStyle;
    private int itemHeight;
    private int alignFlags;
    /**
     * Index of the first wrapped line shown; handleKey keeps it between 0 and items.length -
     * visibleCount.
     */
    private int firstVisible;

    private int visibleCount;
    private boolean active = false;
    /**
     * -1 means no icon; otherwise the high byte selects a picture and the low byte the selector
     * frame.
     */
    private int iconState;

    public OptionMenu() {
        this.active = false;
        this.iconState = -1;
    }

    /**
     * Returns the frame's inner top. Layout 2 centres the text block in the screen less 90 pixels,
     * layout 1 puts its bottom 13 pixels above that line, layout 3 leaves room for two style-2
     * lines below a 15-pixel margin, and any other layout uses 31. With a 320-pixel screen,
     * 12-pixel lines and 10 visible, bottom is 230, so layout 2 gives 55 and layout 1 gives 97.
     */
    private int computePanelY() {
        int panelSpan = this.itemHeight * this.visibleCount;
        int bottom = GameCanvas.screenHeight - 90;
        return this.layout == 2 ? (bottom - panelSpan) >> 1
                : this.layout == 1 ? bottom - panelSpan - 13
                : this.layout == 3 ? 15 + 2 * BitmapFont.getLineHeight(2) + 13 : 31;
    }

    /**
     * Must run before drawFrame, which draws nothing while bgImage is null. Frames at least
     * tallFrameHeight tall take the row-by-row path.
     */
    public static void initFrame(int index, int unused) {
        OptionMenu.bgImage = GameCanvas.tiles[7];
        OptionMenu.tallFrameHeight = OptionMenu.bgImage.image.getHeight() - 26;
        OptionMenu.imageWidth = OptionMenu.bgImage.image.getWidth();
        OptionMenu.imageHeight = OptionMenu.bgImage.image.getHeight();
    }

    /**
     * Rewraps the string to width and sets firstVisible to 0, so any width change also scrolls
     * back to the top. The fallback of 20 applies only when no positive alignment is set, and init
     * replaces it with 17 straight after.
     */
    private void setupItems(int id, int width, int style) {
        this.firstVisible = 0;
        this.stringId = id;
        this.panelWidth = width;
        this.textStyle = style;
        this.itemHeight = BitmapFont.getLineHeight(style);
        if (this.alignFlags <= 0) {
            this.alignFlags = 20;
        }

        this.items = ListMenu.wrapText(MenuScreen.getString(this.stringId), width, style);
    }

    /**
     * Builds the frame from slices of one image using clip rectangles: the left quarter for the
     * left edge, the middle half repeated for each column, and the right part drawn flush with the
     * frame's right edge. Each slice draws the whole image at the slice's left, so the clip alone
     * chooses which part shows.
     */
    public static void drawFrame(Painter painter, int x, int y, int width, int height) {
        if (OptionMenu.bgImage != null) {
            if (height < OptionMenu.tallFrameHeight) {
                // Rounds height up to an even number, so 25 becomes 26.
                int rowH = height + 1 >> 1 << 1;
                // Middle columns needed; with a 64-pixel-wide image and width 100 this is 126 / 32
                // - 1 = 2.
                int cols = (width + 26) / (OptionMenu.imageWidth >> 1) - 1;
                int left = x - 13;
                int top = y - 13;
                int segH = 13;
                int offY = 0;

                // top edge first, then the bottom edge
                for (int part = 0; part < 2; ++part) {
                    painter.setClip(left, top + offY, OptionMenu.imageWidth >> 2, segH);
                    painter.drawImage(OptionMenu.bgImage, left, top, Graphics.TOP | Graphics.LEFT);

                    for (int col = 0; col < cols; ++col) {
                        painter.setClip(left + (OptionMenu.imageWidth >> 2), top + offY,
                                OptionMenu.imageWidth >> 1, segH);
                        painter.drawImage(OptionMenu.bgImage, left, top, Graphics.TOP | Graphics.LEFT);
                        left += OptionMenu.imageWidth >> 1;
                    }

                    int rightX = left + (OptionMenu.imageWidth >> 2);
                    int rightDrawX = x + (width + 13) - OptionMenu.imageWidth;
                    painter.setClip(rightX, top + offY, OptionMenu.imageWidth, segH);
                    painter.drawImage(OptionMenu.bgImage, rightDrawX, top, Graphics.TOP | Graphics.LEFT);
                    // For the second pass the image is aligned so its bottom meets the frame's
                    // bottom, and the clip starts where the top strip ended, so the image's lower
                    // part fills everything below the first 13 rows.
                    int bottomY = top + segH + offY;
                    segH = OptionMenu.imageHeight;
                    top = y + (rowH + 13) - OptionMenu.imageHeight;
                    offY = bottomY - top;
                    left = x - 13;
                }

                // Restores a full-screen clip so later drawing, such as the text lines, is not cut
                // to the last slice.
                painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else {
                int w = width + 1 >> 1 << 1;
                int h = height + 1 >> 1 << 1;
                int cols = (w + 26) / (OptionMenu.imageWidth >> 1) - 1;
                // Middle bands needed; with a 64-pixel-high image and h of 100 this is 126 / 32 -
                // 1 = 2, so the loop makes four passes: top strip, two bands, bottom.
                int rows = (h + 26) / (OptionMenu.imageHeight >> 1) - 1;
                int left = x - 13;
                int top = y - 13;
                int segH = OptionMenu.imageHeight >> 2;
                int offY = 0;

                for (int row = 0; row < rows + 2; ++row) {
                    painter.setClip(left, top + offY, OptionMenu.imageWidth >> 2, segH);
                    painter.drawImage(OptionMenu.bgImage, left, top, Graphics.TOP | Graphics.LEFT);

                    for (int col = 0; col < cols; ++col) {
                        painter.setClip(left + (OptionMenu.imageWidth >> 2), top + offY,
                                OptionMenu.imageWidth >> 1, segH);
                        painter.drawImage(OptionMenu.bgImage, left, top, Graphics.TOP | Graphics.LEFT);
                        left += OptionMenu.imageWidth >> 1;
                    }

                    int rightX = left + (OptionMenu.imageWidth >> 2);
                    int rightDrawX = x + (w + 13) - OptionMenu.imageWidth;
                    painter.setClip(rightX, top + offY, OptionMenu.imageWidth, segH);
                    painter.drawImage(OptionMenu.bgImage, rightDrawX, top, Graphics.TOP | Graphics.LEFT);
                    left = x - 13;
                    // After the first pass the clip moves to the image's middle half, and each
                    // later middle pass shifts down by half the image height. After the last band
                    // the image is realigned to the frame's bottom, as in the short path.
                    if (row == 0) {
                        segH = OptionMenu.imageHeight >> 1;
                        offY = OptionMenu.imageHeight >> 2;
                    } else if (row == rows) {
                        int bottomY = top + segH + offY;
                        segH = OptionMenu.imageHeight;
                        top = y + (h + 13) - OptionMenu.imageHeight;
                        offY = bottomY - top;
                    } else {
                        top += OptionMenu.imageHeight >> 1;
                        segH = OptionMenu.imageHeight >> 1;
                    }
                }

                painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }
    }

    /**
     * Nulling the image forces the next setIcon that names a picture to reload it.
     */
    public static void clearCache() {
        OptionMenu.iconImage = null;
        OptionMenu.cachedIcon = -1;
    }

    /**
     * With items null, draw paints nothing and handleKey returns false until init runs again.
     */
    public final void reset() {
        this.items = null;
        clearCache();
    }

    /**
     * Loads only when the picture differs from the cached one or the cache was cleared. For state
     * 0x0302 the index is 2, image 12 under "/i" is loaded, and the low byte 2 becomes the
     * selector frame in draw.
     */
    public final void setIcon(int state) {
        // the high byte holds the icon image number plus one
        if ((state & '\uff00') != 0) {
            int index = (state >> 8) - 1;
            if (index != OptionMenu.cachedIcon || OptionMenu.iconImage == null) {
                OptionMenu.iconImage = MenuScreen.loadNumberedImage("/i", index + 10);
                OptionMenu.cachedIcon = index;
            }
        }

        this.iconState = state;
    }

    /**
     * Width and height include a 13-pixel border on each side, hence the 26 taken off. The order
     * matters, since computePanelY needs itemHeight and visibleCount first.
     */
    public final void init(int id, int unused, int layoutArg, int width, int height, int unused2, int unused3) {
        this.layout = layoutArg;
        this.panelWidth = width - 26;
        // textX is the frame's left edge (49 - 13 = 36) plus half the full width, so centred text
        // sits mid-frame; 17 is TOP plus HCENTER in Graphics anchor bits.
        this.panelX = 49;
        this.availableHeight = height;
        this.setupItems(id, this.panelWidth, 2);
        this.textX = 36 + (width >> 1);
        this.alignFlags = 17;
        // Lines that fit inside the borders; with height 146 and 12-pixel lines that is 10, then
        // capped by the number of wrapped lines.
        int rows = (height - 26) / this.itemHeight;
        this.visibleCount =  items.length < rows ? items.length : rows;
        this.panelY = this.computePanelY();
        this.active = true;
    }

    /**
     * Paints nothing unless items are set and the menu is active. When a picture is flagged and
     * loaded, the screen is first cleared to black and the picture centred, then the selector,
     * frame, lines and scroll hints follow in that order, so later items cover earlier ones.
     */
    public final void draw(Painter painter) {
        if (this.items != null && this.active) {
            if (this.iconState >= 0) {
                painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if ((this.iconState & '\uff00') != 0 && OptionMenu.iconImage != null) {
                    int halfH = OptionMenu.iconImage.image.getHeight() >> 1;
                    int iconY;
                    if (this.layout == 1) {
                        int bottom = this.panelY - 13;
                        // Layout 1 centres the picture in the space above the frame; if that would
                        // run past the screen or into the selector row above the frame, its top
                        // edge is pinned to 0.
                        iconY = bottom >> 1;
                        if (iconY + halfH > GameCanvas.screenHeight
                                || iconY + halfH > bottom - GameCanvas.getTileHeight(15)) {
                            iconY = halfH;
                        }
                    } else {
                        // The shift applies to the whole sum, giving the midpoint between the
                        // frame's bottom border and the screen bottom.
                        iconY = this.panelY + this.visibleCount * this.itemHeight + 13 + GameCanvas.screenHeight >> 1;
                        if (iconY - halfH < 0) {
                            iconY = halfH;
                        }
                    }

                    painter.setColor(0);
                    painter.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    painter.drawImage(OptionMenu.iconImage, GameCanvas.screenWidth >> 1, iconY, Graphics.HCENTER | Graphics.VCENTER);
                }

                int sel = this.iconState & 255;
                // One fifth of tile 15's width, matching the five frames passed to
                // DrawUtil.drawFrame.
                int iconSpace = GameCanvas.getTileWidth(15) / 5;
                int baseX = this.textX - 13;
                int bottomLimit = this.panelY + this.visibleCount * this.itemHeight + 13;
                // Frame 0 goes at the frame's left edge and any other frame at its right edge less
                // one frame width; centred text measures from textX, other alignments from textX -
                // 13.
                int iconX = (this.alignFlags & 1) != 0
                        ? (sel == 0 ? this.textX - (this.panelWidth >> 1) - 13
                        : this.textX + (this.panelWidth >> 1) + 13 - iconSpace)
                        : (sel == 0 ? baseX : baseX + this.panelWidth + 13 - iconSpace);
                // Layout 1 puts the selector row just above the frame, others just below its
                // bottom border.
                int iconRowY = this.layout == 1 ? this.panelY - 13 - GameCanvas.getTileHeight(15) : bottomLimit;
                DrawUtil.drawFrame(GameCanvas.tiles[15], iconX, iconRowY, 5, 1, sel, 0);
            }

            drawFrame(painter, this.panelX, this.panelY, this.panelWidth,
                    this.visibleCount * this.itemHeight);

            int y = this.panelY;
            for (int p = this.firstVisible; p < this.firstVisible + this.visibleCount; ++p) {
                BitmapFont.drawString(this.textStyle, this.items[p], this.textX, y, this.alignFlags);
                y += this.itemHeight;
            }

            // Passes whether more lines lie below and above the window, with a point 4 pixels
            // above the bottom centre of the screen.
            GameCanvas.instance.onKeyState(this.firstVisible < this.items.length - this.visibleCount,
                    this.firstVisible > 0, false, false, GameCanvas.screenWidth / 2,
                    GameCanvas.screenHeight - 4);
        }
    }

    /**
     * Reapplying the state reloads the picture if the shared cache was cleared or taken by another
     * instance while this one was inactive.
     */
    public final void setActive(boolean active) {
        this.active = active;
        if (this.active && this.iconState >= 0) {
            setIcon(iconState);
        }
    }

	/**
	 * Returns false when the inner width is unchanged. Otherwise it rewraps, scrolls to the top,
	 * places textX by the alignment bits (4 left, 8 right, 1 centre), and recomputes visibleCount
	 * and panelY from the stored height, as init does.
	 */
	public final boolean setWidth(int width) {
        boolean changed;
        if (this.panelWidth != width - 26) {
            this.panelWidth = width - 26;
            this.setupItems(this.stringId, this.panelWidth, this.textStyle);
            int left = this.panelX - 13;
            if ((this.alignFlags & 4) != 0) {
                this.textX = left + 13;
            } else if ((this.alignFlags & 8) != 0) {
                this.textX = left + width - 13;
            } else if ((this.alignFlags & 1) != 0) {
                this.textX = left + (width >> 1);
            }

            int rows = (this.availableHeight - 26) / this.itemHeight;
            this.visibleCount = this.items.length < rows ? this.items.length : rows;
            this.panelY = this.computePanelY();
            changed = true;
        } else {
            changed = false;
        }

        return changed;
    }

    /**
     * Returns false when there is no text, or when a key in mask was pressed, which also hides the
     * menu. Otherwise bit 16 scrolls up and bit 32 down by one line, with up taking priority, and
     * it returns true. With 25 lines and 10 visible, firstVisible stays within 0 to 15.
     */
    public final boolean handleKey(int keys, int mask) {
        boolean result;
        if (this.items == null) {
            result = false;
        } else if ((keys & mask) != 0) {
            this.active = false;
            result = false;
        } else {
            if ((keys & 16) != 0) {
                --this.firstVisible;
                if (this.firstVisible < 0) {
                    this.firstVisible = 0;
                }
            } else if ((keys & 32) != 0) {
                ++this.firstVisible;
                if (this.firstVisible > this.items.length - this.visibleCount) {
                    this.firstVisible = this.items.length - this.visibleCount;
                }
            }

            result = true;
        }

        return result;
    }
}
