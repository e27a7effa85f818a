/*
 * Holds a grid of tile indices with per-tile flip flags and draws its visible part from a tile
 * sheet. load reads the grid from packed ints plus a raw block of flip bits. bindTileSet loads the
 * sheet under mapId. drawTiles, clipped to a viewport, draws only the tiles the scroll position
 * uncovers.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
	public int mapId, tileWidth, tileHeight, columns, rows;
	public byte[] tiles, flipBits;
	public SpriteSheet image = null;

	private static int readInt(final InputStream in) throws Exception {
		return ResourceCache.readPackedInt(in);
	}

	public final void load(final InputStream in) throws Exception {
		mapId = readInt(in);
		tileWidth = readInt(in);
		tileHeight = readInt(in);
		columns = readInt(in);
		rows = readInt(in);
		final int n = columns * rows;
		tiles = new byte[n];
		for (int i = 0; i < n; i++) {
			final int v;
			// -1 is stored as byte -1, which drawTiles reads as 255, the empty marker; other
			// indices are truncated to a byte.
			if ((v = readInt(in)) == -1) {
				tiles[i] = -1;
			} else {
				tiles[i] = (byte) v;
			}
		}
		// two flip bits per tile
		flipBits = new byte[(n + 3) / 4];
		in.read(flipBits);
	}

	public final void bindTileSet(final ResourceCache resources) {
		image = resources.loadSpriteSheet(mapId);
	}

	public final int pixelWidth() {
		return columns * tileWidth;
	}

	public final int pixelHeight() {
		return rows * tileHeight;
	}

	public final void drawTiles(final Graphics gfx, final int destX, final int destY, final int width, final int height, final int scrollX, final int scrollY) {
		gfx.setClip(destX, destY, width, height);
		if (image == null) return;

		final int startCol = scrollX / tileWidth, startRow = scrollY / tileHeight;
		// The end index includes a partly visible tile. With scrollX 20, width 100 and 16-pixel
		// tiles, columns 1 to 7 are drawn, the first starting 4 pixels left of destX.
		final int endCol = (scrollX + width) / tileWidth, endRow = (scrollY + height) / tileHeight;

		int firstCol = startCol;
		if (firstCol < 0) firstCol = 0;
		int firstRow = startRow;
		if (firstRow < 0) firstRow = 0;
		int lastCol = endCol;
		if (lastCol >= columns) lastCol = columns - 1;
		int lastRow = endRow;
		if (lastRow >= rows) lastRow = rows - 1;

		final int tilesPerRow = image.getWidth() / tileWidth;

		for (int row = firstRow; row <= lastRow; row++) {
			final int rowOffset = row * columns;
			final int yPos = row * tileHeight - scrollY + destY;

			for (int col = firstCol; col <= lastCol; col++) {
				final int tileIdx = rowOffset + col;
				int tile = tiles[tileIdx] & 0xff;
				if (tile == 255) continue;

				// Four tiles share a byte at two bits each, so tile 6 reads bits 4 and 5 of byte
				// 1, using the same transform flag layout that FrameSet passes to drawFrame.
				final int flip = flipBits[tileIdx / 4] >> tileIdx % 4 * 2 & 3;
				final int xPos = col * tileWidth - scrollX + destX;
				// The sheet is laid out row by row: with 8 tiles per row and 16-pixel tiles, tile
				// 13 comes from (80, 16).
				final int srcX = tile % tilesPerRow * tileWidth;
				final int srcY = tile / tilesPerRow * tileHeight;

				image.drawFrame(gfx, 0, srcX, srcY, tileWidth, tileHeight, xPos, yPos, flip);
			}
		}
	}
}
