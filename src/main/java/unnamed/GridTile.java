package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GridTile extends Entity {
    public int stage;
    public int variant;
    // Column position in grid (0-N)
    public int col;
    // Row position in grid (0-N)
    public int row;

    public GridTile(int type, int variant, int stage) {
        super(type, variant, stage);
    }

    /**
     * Cells are 16 pixels wide. Col 2 and row 0 give x 40 and y 17.
     */
    public final void snapToGrid() {
        x = col * 16 + 8;
        y = (row + 1) * 16 + 1;
    }

    public final void draw(Graphics g, int originX, int originY, int width, int height, int cameraX, int cameraY, boolean flag) {
        super.draw(g, originX, originY, width, height, cameraX, cameraY, flag);

        // Marks the highlighted tile only while BattleGame.moved is false.
        if (this == BattleGame.highlighted && !BattleGame.moved) {
            int screenX = x + originX - cameraX;
            int screenY = y + originY - cameraY;
            animation.draw(g, 0, 21, 0, screenX, screenY, false, false);
        }
    }

    /**
     * A cell is free only if its terrain is 16 or 17 and no other slot tile sits on it.
     */
    public static boolean canPlaceAt(GridTile self, int col, int row) {
        /** Check terrain type - tile must be 16 or 17 */
        int i = tileAt(GameState.scene.map.getLayer(-2), col, row);
        if (i != 16 && i != 17) {
            return false;
        }

        /** iterate all slots to find occupants at this position */
        for (int j = 0; j < BattleGame.slots.length; j++) {
            for (int k = 0; k < BattleGame.slots[j].length; k++) {
                GridTile other;
                // Only a placed tile (flag 8) blocks its square.
                if ((other = BattleGame.slots[j][k]) != self && (other.flags & 8) != 0 &&
                    other.col == col && other.row == row) {
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean canPlaceHere() {
        return canPlaceAt(this, this.col, this.row);
    }

    /**
     * get tile ID at grid position
     * returns -1 for out-of-bounds coordinates
     */
    private static int tileAt(TileMap map, int col, int row) {
        if (col < 0 || col >= map.columns) {
            return -1;
        } else if (row < 0 || row >= map.rows) {
            return -1;
        }
        return map.tiles[row * map.columns + col];
    }
}
