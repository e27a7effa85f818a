/*
 * Holds a sprite animation as three tables. Parts are source rectangles in a sprite sheet. Part
 * sets list parts with offsets and transform flags. Sequences list, for each frame, a part set
 * index and a duration. read fills the tables from packed ints, bindImage loads the sheet under
 * the same id that draw needs, and draw composes one frame with mirroring and off-screen culling.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class FrameSet {
	public short[] partX, partY, partWidth, partHeight;
	public short[][] partIds, offsetsX, offsetsY;
	public byte[][] partFlags;
	public short[][] frameParts;
	public byte[][] frameDurations;
	public int id;
	public SpriteSheet spriteSheet = null;

	private static int readInt(final InputStream in) throws Exception {
		return ResourceCache.readPackedInt(in);
	}

	public final void bindImage(final ResourceCache resources) {
		// The progress counter is stepped before the sheet loads and advanced after, so a loading
		// screen, if shown, tracks each sheet.
		if (GameMidlet.currentScreen != null) GameMidlet.currentScreen.progressStep++;
		spriteSheet = resources.loadSpriteSheet(id);
		if (GameMidlet.currentScreen != null) GameMidlet.currentScreen.advanceProgress();
	}

	/**
	 * A parse error is thrown to the caller.
	 */
	public static FrameSet read(final InputStream in) throws Exception {
		// Sections come in fixed order: id, part rectangles, part sets, then sequences. Each list
		// is a count followed by its entries, and every value is narrowed to short or byte.
		final FrameSet set = new FrameSet();
		set.id = readInt(in);

		int n = readInt(in);
		set.partX = new short[n];
		set.partY = new short[n];
		set.partWidth = new short[n];
		set.partHeight = new short[n];
		for (int i = 0; i < n; i++) {
			set.partX[i] = (short) readInt(in);
			set.partY[i] = (short) readInt(in);
			set.partWidth[i] = (short) readInt(in);
			set.partHeight[i] = (short) readInt(in);
		}

		n = readInt(in);
		set.partIds = new short[n][];
		set.offsetsX = new short[n][];
		set.offsetsY = new short[n][];
		set.partFlags = new byte[n][];
		for (int i = 0; i < n; i++) {
			final int m = readInt(in);
			set.partIds[i] = new short[m];
			set.offsetsX[i] = new short[m];
			set.offsetsY[i] = new short[m];
			set.partFlags[i] = new byte[m];
			for (int j = 0; j < m; j++) {
				set.partIds[i][j] = (short) readInt(in);
				set.offsetsX[i][j] = (short) readInt(in);
				set.offsetsY[i][j] = (short) readInt(in);
				set.partFlags[i][j] = (byte) readInt(in);
			}
		}

		n = readInt(in);
		set.frameParts = new short[n][];
		set.frameDurations = new byte[n][];
		for (int i = 0; i < n; i++) {
			final int m = readInt(in);
			set.frameParts[i] = new short[m];
			set.frameDurations[i] = new byte[m];
			for (int j = 0; j < m; j++) {
				set.frameParts[i][j] = (short) readInt(in);
				set.frameDurations[i][j] = (byte) readInt(in);
			}
		}

		in.close();
		return set;
	}

	public final void draw(final Graphics gfx, final int imageId, final int sequence, final int frame, final int x, final int y, final boolean mirrorX, final boolean mirrorY) {
		if (sequence == -1) return;

		// The frame selects a part set; each of its parts is drawn at the given point plus its own
		// offset.
		final short set = frameParts[sequence][frame];
		final int count = offsetsX[set].length;
		final int tx = gfx.getTranslateX();
		final int ty = gfx.getTranslateY();
		for (int i = 0; i < count; i++) {
			final short pi = partIds[set][i];
			int w, h;
			int px = offsetsX[set][i], py = offsetsY[set][i];
			int ta = partFlags[set][i];
			// bit 4 marks a part rotated by 90 degrees, so width and height swap
			if ((ta & 4) == 0) {
				if (mirrorX) {
					px = -px;
					ta ^= 2;
				}
				if (mirrorY) {
					py = -py;
					ta ^= 1;
				}
				w = partWidth[pi];
				h = partHeight[pi];
			} else {
				// For a rotated part the sheet axes are swapped, so a horizontal mirror toggles
				// bit 1 and a vertical one toggles bit 2, the reverse of the unrotated case.
				if (mirrorX) {
					px = -px;
					ta ^= 1;
				}
				if (mirrorY) {
					py = -py;
					ta ^= 2;
				}
				w = partHeight[pi];
				h = partWidth[pi];
			}
			// A flipped part is shifted back by its size so it covers the mirrored side of its
			// offset. Under mirrorX, offset 10 with width 8 becomes -10, then -18, so the part
			// covers -18 to -10 where it covered 10 to 18.
			if ((ta & 1) != 0) py -= h;
			if ((ta & 2) != 0) px -= w;
			// Adding the translation gives screen coordinates, so parts lying wholly off-screen
			// are skipped.
			if (x + px + tx >= GameCanvas.screenWidth || y + py + ty >= GameCanvas.screenHeight || x + px + w + tx < 0 || y + py + h + ty < 0) {
				continue;
			}
			spriteSheet.drawFrame(gfx, imageId, partX[pi], partY[pi], partWidth[pi], partHeight[pi], x + px, y + py, ta);
		}
	}
}
