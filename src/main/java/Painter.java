/*
 * A thin wrapper that passes colour, translation, clip, line, rectangle, text and image calls
 * straight on to an MIDP Graphics. graphics must be set before any call; GameCanvas2.paint assigns
 * Platform.renderer.graphics at the start of each frame. Text uses the font at the given index in
 * Platform.fonts, and images come from GlyphEntry.image.
 */
import javax.microedition.lcdui.Graphics;

public final class Painter {

    Graphics graphics;

    protected Painter() {
    }

    public final void setColor(int argb) {
        graphics.setColor(argb);
    }

    public final void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawText(int fontIndex, String text, int x, int y, int anchor) {
        graphics.setFont(Platform.fonts[fontIndex]);
        graphics.drawString(text, x, y, anchor);
    }

    public final void drawImage(GlyphEntry img, int x, int y, int anchor) {
        graphics.drawImage(img.image, x, y, anchor);
    }

    public final void drawImageRegion(GlyphEntry img, int srcX, int srcY, int w, int h,
                                      int transform, int x, int y, int anchor) {
        graphics.drawRegion(img.image, srcX, srcY, w, h, transform, x, y, anchor);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }
}
