/*
 * Holds one MIDP Image by reference, shared by the image loaders and the drawing helpers.
 */
import javax.microedition.lcdui.Image;

/**
 * One loaded image. Platform.loadImage returns a null entry rather than one with a null image.
 */
public final class GlyphEntry {
    public Image image;

    public GlyphEntry(Image image) {
        this.image = image;
    }
}
