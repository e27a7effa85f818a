/*
 * Turns Entity into a board unit with a tile position, money, status counters, a fixed item list
 * and a movement phase. update derives the pixel position from the tile (16-pixel tiles) and
 * checks the human player's totals against achievement thresholds. It also shifts some idle units
 * toward a corner of their tile. attack chooses the next direction from the map's last two layers:
 * layer -2 holds tile kinds and layer -1 holds per-team bit masks, and the unit never reverses.
 * move then steps one tile that way. writeTo and readFrom share one field order, and readFrom
 * rebuilds fixed stats from GameState.unitDefs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PlayerData extends Entity {

    public int kind;
    public String name;
    /**
     * Used both as a bit index (1 << team) into layer -1 masks and as the 0 to 3 corner choice in
     * update.
     */
    public int team = 0;
    /**
     * Điểm
     */
    public int money = 0;
    public int mana = 30;
    public int maxHp = 0;
    public int hp = 0;
    public int tileX;
    public int tileY;
    public int startTileX;
    public int startTileY;
    /**
     * -1 means no heading. Values 0 to 3 index DIRECTION_OFFSETS: 0 is +x, 1 is +y, 2 is -x, 3 is
     * -y, so direction ^ 2 is the opposite heading.
     */
    public int direction = -1;
    /**
     * Progress toward the next tile along direction, turned into pixels in update.
     */
    public int moveSteps = 0;
    public int variant = 0;
    public int tick = 0;
    public int pressure = 0;
    public int poisonTicks = 0;
    public int slowTicks = 0;
    public int stunTicks = 0;
    public int shieldTurns = 0;
    /**
     * Selects which neighbour rule attack applies: 0, 1, or 2 and 3 together.
     */
    public int phase = 0;
    public int spriteRow = 0;
    public int spriteCol = 0;
    /**
     * Tile offsets per direction: x in the first four entries, y in the last four.
     */
    public static final byte[] DIRECTION_OFFSETS = {1, 0, -1, 0,
        0, 1, 0, -1};
    /**
     * Animation state used when facing each direction.
     */
    public static final int[] TURN_DIRECTIONS = {3, 1, 4, 2};
    /**
     * Only the first itemCount slots of itemIds are live; later slots can keep old values.
     */
    public int itemCount = 0;
    public boolean isComputer = false;
    public int[] itemIds;
    /**
     * writeTo and readFrom loop over exactly 12 slots, so this size and those loops must change
     * together.
     */
    public int itemCapacity = 12;
    public boolean dead;
    public int bonusTotal;
    public int totalScore;
    public boolean isActiveTeam;
    public int killCount;
    public int goldSpent;
    public int upgradeCount;
    public int repairCount;

    public PlayerData(int unitType) {
        super(unitType, 0, 0);
        dead = false;
        bonusTotal = 0;
        totalScore = 0;
        isActiveTeam = false;
        killCount = 0;
        goldSpent = 0;
        upgradeCount = 0;
        repairCount = 0;
        itemIds = new int[itemCapacity];
        hitRadius = 20;
        flags |= 0x8;
        // A fresh unit starts with four items, ids 0 to 3 wrapped by the number of unit names:
        // with three names it gets 0, 1, 2, 0. When restoring, readFrom supplies the items
        // instead.
        if (!BattleGame.restoring) {
            itemCount = 4;
            for (int i = 0; i < itemCount; i++) {
                itemIds[i] = i % GameState.unitNames.length;
            }
        }
    }

    /**
     * Returns false when all slots are used; duplicates are allowed.
     */
    public final boolean addItem(int item) {
        if (itemCount == itemCapacity) {
            return false;
        }
        itemIds[itemCount++] = item;
        return true;
    }

    /**
     * Adds up getValue of every Tower in the scene whose owner is this very object, not merely the
     * same team.
     */
    public final void updateBonus() {
        bonusTotal = 0;
        Tower t;
        for (int i = 0; i < GameState.scene.children.length; i++) {
            if (GameState.scene.children[i] instanceof Tower
                    && (t = (Tower) GameState.scene.children[i]).owner == this) {
                bonusTotal += t.getValue();
            }
        }
        isActiveTeam = team == BattleGame.savedUnitIndex;
        // With money 1000 and towers worth 500, the total is 1500, or 4500 if the team equals
        // savedUnitIndex.
        totalScore = money + bonusTotal + (isActiveTeam ? 3000 : 0);
    }

    /**
     * Uses the same ownership test as updateBonus, but counts towers instead of summing their
     * values.
     */
    public final int countLinkedAuras() {
        int c = 0;
        for (int i = 0; i < GameState.scene.children.length; i++) {
            if (GameState.scene.children[i] instanceof Tower
                    && ((Tower) GameState.scene.children[i]).owner == this) {
                c++;
            }
        }
        return c;
    }

    public final void update() {
        if (dead) {
            // Runs on every call while dead; setState leaves the frames alone once state 7 is set.
            setState(7);
        }
        // check achievements
        if (!isComputer) {
            if (money >= 50000) {
                BattleGame.markSeenId(0);
            }
            if (money >= 200000) {
                BattleGame.markSeenId(1);
            }
            if (money >= 1000000) {
                BattleGame.markSeenId(2);
            }
            if (killCount >= 50) {
                BattleGame.markSeenId(5);
            }
            if (goldSpent >= 10000) {
                BattleGame.markSeenId(6);
            }
            if (upgradeCount >= 10) {
                BattleGame.markSeenId(7);
            }
            if (repairCount >= 10) {
                BattleGame.markSeenId(8);
            }
        }
        // Centre of the tile horizontally, bottom edge vertically: tile (2, 3) gives pixel (40,
        // 64).
        x = tileX * 16 + 8;
        y = (tileY + 1) * 16;
        if (direction >= 0 && moveSteps > 0) {
            // Integer steps of a third of a tile: moveSteps 1 adds 5 pixels, 2 adds 10.
            x += DIRECTION_OFFSETS[direction] * moveSteps * 16 / 3;
            y += DIRECTION_OFFSETS[direction + 4] * moveSteps * 16 / 3;
        } else if (team != BattleGame.unitIndex && team != BattleGame.activeUnit().team) {
            switch (team) {
                case 0:
                    x -= 13;
                    y -= 13;
                    break;
                case 1:
                    x += 13;
                    y -= 13;
                    break;
                case 2:
                    x -= 13;
                    y += 13;
                    break;
                case 3:
                    x += 13;
                    y += 13;
                    break;
            }
        }
        super.update();
    }

    /**
     * Kind 5 loses only four fifths, rounded down: 100 becomes 80 and 7 becomes 5. It also raises
     * event 21. Money is not clamped and can go below zero; the amount actually taken is returned.
     */
    public final int applyDamage(int data) {
        if (kind == 5) {
            data = data * 4 / 5;
            money -= data;
            notifyEvent(21);
        } else {
            money -= data;
        }
        return data;
    }

    /**
     * Commits the step that moveSteps was showing and clears it. Without a heading nothing
     * changes.
     */
    public final void move() {
        if (direction == -1) {
            return;
        }
        tileX += DIRECTION_OFFSETS[direction];
        tileY += DIRECTION_OFFSETS[direction + 4];
        moveSteps = 0;
        // A kind-4 unit adds one pressure to every other unit on the tile it lands on, raising
        // event 21 once per such unit.
        if (kind == 4) {
            PlayerData u;
            for (int i = 0; i < BattleGame.units.length; i++) {
                if ((u = BattleGame.units[i]) != this && u.tileX == tileX && u.tileY == tileY) {
                    u.pressure++;
                    notifyEvent(21);
                }
            }
        }
    }

    public final void attack() {
        TileMap m = GameState.scene.map.getLayer(-1);
        TileMap mw = GameState.scene.map.getLayer(-2);
        int nt;
        // Every rule skips direction ^ 2, the reverse heading. With direction -1 that value is -3,
        // so all four neighbours are tried. Off-map neighbours read as -1, which has every bit
        // set, so the team-bit test alone does not exclude them; the kind test does. If no
        // neighbour qualifies in phases 0 and 1, the heading stays as it was.
        switch (phase) {
            case 1:
                int nd = -1;
                for (int i = 0; i < 4; i++) {
                    // First choice: a neighbour of kind 10 or at least 16 that also has this
                    // team's bit set. Failing that, the next loop takes such a kind without
                    // checking the bit.
                    if (i == (direction ^ 2)) {
                        continue;
                    }
                    nt = tileAt(mw, tileX + DIRECTION_OFFSETS[i], tileY + DIRECTION_OFFSETS[i + 4]);
                    if ((nt == 10 || nt >= 16)
                            && (tileAt(m, tileX + DIRECTION_OFFSETS[i], tileY + DIRECTION_OFFSETS[i + 4]) & 1 << team) != 0) {
                        nd = i;
                        turnTo(nd);
                        break;
                    }
                }
                if (nd == -1) {
                    for (int i = 0; i < 4; i++) {
                        if (i == (direction ^ 2)) {
                            continue;
                        }
                        nt = tileAt(mw, tileX + DIRECTION_OFFSETS[i], tileY + DIRECTION_OFFSETS[i + 4]);
                        if (nt == 10 || nt >= 16) {
                            nd = i;
                            turnTo(nd);
                            break;
                        }
                    }
                }
                break;
            // Takes the first in-map neighbour carrying the team bit, and moves to phase 1 unless
            // that tile's kind is 0 or 20.
            case 0:
                for (int i = 0; i < 4; i++) {
                    if (i == (direction ^ 2)) {
                        continue;
                    }
                    nt = tileAt(mw, tileX + DIRECTION_OFFSETS[i], tileY + DIRECTION_OFFSETS[i + 4]);
                    int allowed = tileAt(m, tileX + DIRECTION_OFFSETS[i], tileY + DIRECTION_OFFSETS[i + 4]);
                    if (allowed != -1 && (allowed & 1 << team) != 0) {
                        turnTo(i);
                        if (nt != 0 && nt != 20) {
                            phase = 1;
                        }
                        break;
                    }
                }
                break;
            case 3:
            // Looks for a neighbour with the team bit whose kind is 1 or at least 16.
            case 2: {
                int i;
                for (i = 0; i < 4; i++) {
                    if (i == (direction ^ 2)) {
                        continue;
                    }
                    nt = tileAt(mw, tileX + DIRECTION_OFFSETS[i], tileY + DIRECTION_OFFSETS[i + 4]);
                    if ((tileAt(m, tileX + DIRECTION_OFFSETS[i], tileY + DIRECTION_OFFSETS[i + 4]) & 1 << team) != 0
                            && (nt == 1 || nt >= 16)) {
                        turnTo(i);
                        break;
                    }
                }
                // i reaching 4 means no direction qualified, so the run ends with this unit
                // recorded as savedUnitIndex, through the finish panel as on the finish square.
                if (i == 4) {
                    BattleGame.savedUnitIndex = BattleGame.unitIndex;
                    BattleGame.enterModeWith(5, 5);
                }
                break;
            }
        }
    }

    /**
     * Reads the kind under the unit from the given mode's map, not the current scene; -1 when the
     * unit is off the map.
     */
    public final int getTileValueFor(BaseFactory mode) {
        TileMap mw = mode.map.getLayer(-2);
        return tileAt(mw, tileX, tileY);
    }

    /**
     * Same neighbour search as phases 2 and 3, but only kind 1 counts, and it only reports a match
     * without turning.
     */
    public final boolean hasAdjacentTarget() {
        TileMap mw = GameState.scene.map.getLayer(-2);
        TileMap m = GameState.scene.map.getLayer(-1);
        int nt;
        for (int i = 0; i < 4; i++) {
            if (i == (direction ^ 2)) {
                continue;
            }
            nt = tileAt(mw, tileX + DIRECTION_OFFSETS[i], tileY + DIRECTION_OFFSETS[i + 4]);
            if ((tileAt(m, tileX + DIRECTION_OFFSETS[i], tileY + DIRECTION_OFFSETS[i + 4]) & 1 << team) != 0
                    && nt == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only phase 3 reacts: the unit drops to phase 2 and faces the way it came.
     */
    public final void turnBack() {
        if (phase == 3) {
            phase = 2;
            turnTo(direction ^ 2);
        }
    }

    // returns -1 for positions outside the map
    private static int tileAt(TileMap m, int nx, int ny) {
        // Tiles are stored row by row: with 20 columns, cell (3, 2) is index 43.
        if (nx < 0 || nx >= m.columns || ny < 0 || ny >= m.rows) {
            return -1;
        }
        return m.tiles[nx + ny * m.columns];
    }

    /**
     * Also switches the animation through TURN_DIRECTIONS: heading 0 selects state 3 and heading 1
     * selects state 1.
     */
    private void turnTo(int newDir) {
        direction =
                newDir;
        setState(TURN_DIRECTIONS[direction]);
    }

    /**
     * Manhattan distance in tiles: a unit at (2, 5) is 4 + 4 = 8 from (6, 1).
     */
    public final int distanceTo(int nx, int ny) {
        int nd = (nx -= tileX) < 0 ? -nx : nx;
        nd += (ny -= tileY) < 0 ? -ny : ny;
        return nd;
    }

    public final void loadAnimation(ResourceCache resource) {
        super.loadAnimation(resource);
    }

    /**
     * Restores position, phase, heading and hp; money, items and counters are kept.
     */
    public final void resetToStart() {
        tileX = startTileX;
        tileY = startTileY;
        phase = 0;
        direction = -1;
        hp = maxHp;
    }

    /**
     * readFrom reads the same fields in this exact order, so any change here must be mirrored
     * there. name, maxHp and the sprite fields are not stored, since readFrom rebuilds them from
     * kind.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(kind);
        out.writeInt(phase);
        out.writeInt(money);
        out.writeInt(mana);
        out.writeInt(hp);
        out.writeInt(tileX);
        out.writeInt(tileY);
        out.writeInt(startTileX);
        out.writeInt(startTileY);
        out.writeInt(direction);
        out.writeInt(tick);
        out.writeInt(pressure);
        out.writeInt(poisonTicks);
        out.writeInt(slowTicks);
        out.writeInt(stunTicks);
        out.writeBoolean(isComputer);
        out.writeInt(shieldTurns);
        out.writeInt(killCount);
        out.writeInt(goldSpent);
        out.writeInt(upgradeCount);
        out.writeInt(repairCount);
        out.writeInt(itemCount);
        // All 12 slots are written, including stale ones past itemCount.
        for (int i = 0; i < 12; i++) {
            out.writeInt(itemIds[i]);
        }
    }

    public final void draw(Graphics g, int dx, int dy, int X, int Y, int Width, int Height, boolean paused) {
        super.draw(g, dx, dy, X, Y, Width, Height, paused);
    }

    /**
     * kind is read first because it selects the unitDefs row. Column 0 is the name string id, 1
     * the Entity type, 2 maxHp, 3 and 4 spriteRow and spriteCol, and 5 variant.
     */
    public static PlayerData readFrom(DataInputStream src) throws Exception {
        PlayerData u;
        int type = src.readInt();
        (u = new PlayerData(GameState.unitDefs[type][1])).kind = type;
        u.name = GameState.cache.getTable().getString(GameState.unitDefs[u.kind][0]);
        u.maxHp = GameState.unitDefs[type][2];
        u.spriteRow = GameState.unitDefs[type][3];
        u.spriteCol = GameState.unitDefs[type][4];
        u.variant = GameState.unitDefs[type][5];
        u.phase = src.readInt();
        u.money = src.readInt();
        u.mana = src.readInt();
        u.hp = src.readInt();
        u.tileX = src.readInt();
        u.tileY = src.readInt();
        u.startTileX = src.readInt();
        u.startTileY = src.readInt();
        u.direction = src.readInt();
        u.tick = src.readInt();
        u.pressure = src.readInt();
        u.poisonTicks = src.readInt();
        u.slowTicks = src.readInt();
        u.stunTicks = src.readInt();
        u.isComputer = src.readBoolean();
        u.shieldTurns = src.readInt();
        u.killCount = src.readInt();
        u.goldSpent = src.readInt();
        u.upgradeCount = src.readInt();
        u.repairCount = src.readInt();
        u.itemCount = src.readInt();
        // These reads overwrite whatever items the constructor put in place.
        for (int i = 0; i < 12; i++) {
            u.itemIds[i] = src.readInt();
        }
        return u;
    }

    /**
     * Only the live slots are searched, here and in the two checks below.
     */
    public final boolean hasTransferCard() {
        for (int i = 0; i < itemCount; i++) {
            if (BattleGame.isTransferCard(itemIds[i])) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasImmunityCard() {
        for (int i = 0; i < itemCount; i++) {
            if (BattleGame.isImmunityCard(itemIds[i])) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasHalfPriceCard() {
        for (int i = 0; i < itemCount; i++) {
            if (BattleGame.isHalfPriceCard(itemIds[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the first matching card and closes the gap by shifting later items left; without a
     * match nothing changes. The two methods below work the same way.
     */
    public final void removeTransferCard() {
        int i;
        for (i = 0; i < itemCount; i++) {
            if (BattleGame.isTransferCard(itemIds[i])) {
                break;
            }
        }
        if (i < itemCount) {
            itemCount--;
            for (; i < itemCount; i++) {
                itemIds[i] = itemIds[i + 1];
            }
        }
    }

    public final void removeImmunityCard() {
        int i;
        for (i = 0; i < itemCount; i++) {
            if (BattleGame.isImmunityCard(itemIds[i])) {
                break;
            }
        }
        if (i < itemCount) {
            itemCount--;
            for (; i < itemCount; i++) {
                itemIds[i] = itemIds[i + 1];
            }
        }
    }

    public final void removeHalfPriceCard() {
        int i;
        for (i = 0; i < itemCount; i++) {
            if (BattleGame.isHalfPriceCard(itemIds[i])) {
                break;
            }
        }
        if (i < itemCount) {
            itemCount--;
            for (; i < itemCount; i++) {
                itemIds[i] = itemIds[i + 1];
            }
        }
    }

    /**
     * Removes the item at the given slot, or the first matching item if the slot does not hold it.
     */
    public final void removeItemAt(int item, int i) {
        // The slot is trusted only if it is in range and holds the item; otherwise the first match
        // is used. With items [5, 7, 5], removeItemAt(5, 2) removes slot 2, while removeItemAt(5,
        // 1) finds 7 there and removes slot 0.
        if (i >= itemCount || i < 0 || itemIds[i] != item) {
            for (i = 0; i < itemCount; i++) {
                if (itemIds[i] == item) {
                    break;
                }
            }
        }
        if (i < itemCount) {
            itemCount--;
            for (; i < itemCount; i++) {
                itemIds[i] = itemIds[i + 1];
            }
        }
    }

    public final void takeItemFrom(PlayerData p) {
        if (p.itemCount == 0) {
            return;
        }
        // When this unit is full, the item stays with p.
        if (p.itemCount > 0 && itemCount < itemCapacity) {
            // The slot is picked at random, so the item goes to this unit at the same slot it was
            // taken from.
            int i = BattleGame.rng.nextInt(p.itemCount);
            int item = p.itemIds[i];
            p.removeItemAt(item, i);
            itemIds[itemCount++] = item;
        }
    }

    /**
     * Thông báo phát âm thanh mới.
     * @param s tham số
     */
    public final void notifyEvent(int s) {
        // Looks up the sound in row kind, column s of eventTable; -1 means the event has no sound.
        // Later calls overwrite pendingSound, so the last event of a tick wins.
        int sound = GameState.eventTable[kind][s];
        if (sound != -1) {
            BattleGame.pendingSound = sound;
        }
    }

    public final void alertIfRankBelow(int s, int in, int max) {
        // Fires with a chance of in out of max: in 1 and max 4 give about one in four.
        if (BattleGame.rng.nextInt(max) < in) {
            notifyEvent(s);
        }
    }
}
