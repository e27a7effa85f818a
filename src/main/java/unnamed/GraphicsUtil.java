/*
 * Shared small system font metrics plus two drawing helpers: single placeholder substitution in
 * text, and a rectangle fill that uses plain fillRect for opaque colours and Nokia DirectGraphics
 * for ARGB colours with transparency.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {
    public static final Font font =
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Pixel width of a space character at current font size
    public static final int spaceWidth = font.charWidth(' ');

    public static final int lineHeight = font.getHeight();

    public static String formatTemplate(String template, String value) {
        // Find placeholder "{0}" in string
        int i;
        // Only the first "{0}" is replaced; e.g. "Lv{0}" with "3" gives "Lv3", and a template
        // without it comes back as is.
        if ((i = template.indexOf("{0}")) == -1) {
            return template;
        }
        return (new StringBuffer()).append(template.substring(0, i)).append(value)
            .append(template.substring(i + 3)).toString();
    }

    public static void fillBox(Graphics g,
                               int x, int y, int w, int h, int color) {
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        // Skips drawing when the translated box lies wholly outside the screen size held in
        // GameCanvas.
        if (x + w + tx >= 0 && y + h + ty >= 0 &&
            x + tx < GameCanvas.screenWidth && y + ty < GameCanvas.screenHeight) {
            int[] xc = new int[] {x, x + w, x + w, x};
            int[] yc = new int[] {y, y, y + h, y + h};
            // Alpha 0xff means opaque, so fillRect suffices; any other alpha goes through
            // fillPolygon, which takes the full ARGB value.
            if ((color & 0xff000000) == 0xff000000) {
                g.setColor(color);
                g.fillRect(x, y, w, h);
                return;
            }
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.fillPolygon(xc, 0, yc, 0, 4, color);
        }
    }
}
