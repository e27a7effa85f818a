/*
 * Wraps one Image decoded from a stream. Its width and height are that image's own. drawFrame
 * copies a w by h region at (srcX, srcY) to (dstX, dstY) with transform trans.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    public Image[] images;

    /** Creates a new instance of SpriteSheet */
    private SpriteSheet() {
    }

    public final int getWidth() {
        return images[0].getWidth();
    }

    public final int getHeight() {
        return images[0].getHeight();
    }

    public static SpriteSheet load(InputStream src) throws Exception {
        SpriteSheet s = new SpriteSheet();
        s.images = new Image[1];
        s.images[0] = Image.createImage(src);
        return s;
    }

    public final void drawFrame(Graphics g, int id, int srcX, int srcY, int w, int h, int dstX, int dstY, int trans) {
        // load creates a single image, so id must be 0. Anchor 0 is treated as top-left.
        g.drawRegion(images[id], srcX, srcY, w, h, trans, dstX, dstY, 0);            
    }
}
