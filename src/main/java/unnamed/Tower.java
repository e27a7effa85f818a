/*
 * A map entity that a player can own, with a value and a level, drawn with a box in the owner's
 * colour plus a per-level child sprite. Value and name come from extra data when the animation
 * loads. setOwner counts ownership across the scene to record milestones through BattleGame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tower extends Entity {
    public int value = 1000;
    public int level = 0;
    public String name;
    public PlayerData owner = null;
    private Entity[] children;

    public Tower(int type, int variant, int stage) {
        super(type, variant, stage);

        this.flags |= 8;
    }

    public final void setOwner(PlayerData o) {
        owner = o;
        // Clearing the owner, or giving it to one whose dead flag is set, records no milestone.
        if (o == null || o.dead) {
            return;
        }
        /** Count owned vs total towers */
        int total = 0;
        int owned = 0;
        for (int k = 0; k < GameState.scene.children.length; k++) {
            if (GameState.scene.children[k] instanceof Tower) {
                total++;
                Tower other;
                if ((other = (Tower) GameState.scene.children[k]).owner == o) {
                    owned++;
                }
            }
        }

        // Owner holds at least half of all towers
        if (owned << 1 >= total) {
            // Doubling owned avoids division; e.g. 2 of 4 towers gives 4 >= 4, so id 3 is marked,
            // and owning all 4 also marks id 4.
            BattleGame.markSeenId(3);
        }

        /** Owner holds all towers */
        if (owned == total) {
            BattleGame.markSeenId(4);
        }
    }

    public final int getValue() {
        int i = value;
        for (int j = 1; j < level; j++) {
            switch (j) {
                case 1: i += 2500;
                case 2: i += 5000;
            }
        }
        return i;
    }

    public final int getCenterX() {
        // Converts x plus the offset in pixelData[1] to a 16-pixel grid column.
        return (x + pixelData[1]) / 16;
    }

    public final int getCenterY() {
        return (y + pixelData[3]) / 16;
    }

    public final void loadAnimation(ResourceCache r) {
        super.loadAnimation(r);

        // One child entity per level; a negative id leaves the slot empty
        children = new Entity[GameState.childIds.length];
        for (int i = 0; i < children.length; i++) {
            if (GameState.childIds[i] >= 0) {
                children[i] = new Entity(GameState.childIds[i], GameState.childVariants[i], 8);
                children[i].loadAnimation(r);
            } else {
                children[i] = null;
            }
        }
        // Value replaces the default 1000 with extra data slot 0; slot 2 indexes the cache's
        // string table for the name.
        value = extraData[0];
        name = r.getTable().getString(extraData[2]);
    }

    public final int getSellPrice() {
        /** Sell price percentages by level (level 0 = 10%, level 1 = 20%, etc.) */
        switch (level) {
            // E.g. value 1000 at level 2 sells for 1000*35/100 = 350; integer division rounds
            // down.
            case 1: return value * 20 / 100;
            case 2: return value * 35 / 100;
            case 3: return value * 50 / 100;
            default: return value / 10;
        }
    }

    public final boolean isMaxLevel() {
        // Any level of 3 or more counts as maximum.
        if (level >= 3) {
            return true;
        }
        return false;
    }

    public final int getUpgradeCost() {
        switch (level) {
            case 0: return 1000;
            case 1: return 2500;
            case 2: return 5000;
            default: return 0;
        }
    }

    public final int upgrade() {
        // Returns the value as it was before the increase; level itself is not changed here.
        int i = value;
        switch (level) {
            case 2: value = value + 5000;
            case 1: value = value + 2500;
            case 0: value = value + 1000;
            default: return i;
        }
    }

    public final void draw(Graphics g, int originX, int originY, int width, int height, int cameraX, int cameraY, boolean flag) {
        if (owner == null) {
            super.draw(g, originX, originY, width, height, cameraX, cameraY, flag);
            return;
        }
        int color = owner.spriteCol;
        super.draw(g, originX, originY, width, height, cameraX, cameraY, flag);

        /** Draw the owner's color around the tower */
        if ((state & 0x01) == 1) {
            // With state bit 0 set the box is 44 wide and 55 tall, spanning y-30 to y+25 with tabs
            // below; flag bit 2 shifts it to y-25 to y+30 with tabs above.
            int w = 30;
            int l = 25;

            if ((flags & 0x02) != 0) {
                w = 25;
                l = -30;
            }
            g.setColor(color);
            g.fillRect(x - 22 + originX - cameraX, y - w + originY - cameraY, 44, 55);
            g.fillRect(x - 22 + originX - cameraX, y + l + originY - cameraY, 7, 5);
            g.fillRect(x + 16 + originX - cameraX, y + l + originY - cameraY, 6, 5);
        } else {
            // The other orientation swaps axes, 55 wide and 44 tall, and flag bit 1 makes the same
            // shift along x.
            int w = 30;
            int l = 25;

            if ((flags & 0x01) != 0) {
                w = 25;
                l = -30;
            }
            g.setColor(color);
            g.fillRect(x - w + originX - cameraX, y - 22 + originY - cameraY, 55, 44);
            g.fillRect(x + l + originX - cameraX, y - 22 + originY - cameraY, 5, 7);
            g.fillRect(x + l + originX - cameraX, y + 16 + originY - cameraY, 5, 6);
        }

        /** Draw level-specific child entity */
        if (children[level] != null) {
            children[level].x = x;
            children[level].y = y;
            children[level].draw(g, originX, originY, width, height, cameraX, cameraY, flag);
        }
        // Lower parts are drawn through the parent explicitly, after the box and child, since this
        // class's own drawLowerParts override does nothing.
        super.drawLowerParts(g, originX, originY, cameraX, cameraY, flag);
    }

    public final void drawLowerParts(Graphics g, int originX, int originY, int cameraX, int cameraY, boolean flag) {
    }
}
