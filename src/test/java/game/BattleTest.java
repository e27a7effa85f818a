package game;

import static game.Battle.*;
import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The battle's jobs: placement, turns, lots, traps, the end of a game and its rewards. */
public class BattleTest {
    @Test
    public void introDialogPagesThenPlacementOfEveryonesTiles() throws Exception {
        startStory();
        waitFor("the loading bar", () -> num(screen(), "progress") == 10000);
        waitFor("the level intro", () -> visible(3000));
        Object back = ((Object[]) get(node(3000), "children"))[3];
        assertTrue((Boolean) call(back, "isVisible"));
        key(SELECT);
        Object portraits = call(node(3000), "findNodeByPage", 10);
        assertTrue((Boolean) call(((Object[]) get(portraits, "children"))[0], "isVisible"));
        key(SELECT);
        assertFalse(visible(3000));
        key(SELECT);
        waitFor("the placement intro", () -> state().equals("7/0"));
        closeDialogs();
        shown(8001);
        key(SELECT);
        assertEquals("7/2", state());
        assertTrue(visible(1746));
        key(RIGHT, RIGHT, DOWN, DOWN, SELECT);
        Object[][] slots = (Object[][]) get("BattleGame", "slots");
        assertEquals(7, num(slots[0][0], "col"));
        assertEquals(3, num(slots[0][0], "row"));
        waitFor("the first turn", () -> state().startsWith("1/"));
        for (Object[] mine : slots) {
            assertEquals(8, num(mine[0], "flags") & 8);
        }
    }

    @Test
    public void turnBannerDiceAndWalk() throws Exception {
        startStory();
        waitFor("the turn banner", 60000, () -> {
            closeDialogs();
            if (state().equals("0/0") || visible(8001)) {
                key(SELECT);
            } else if (state().equals("7/2")) {
                key(RIGHT, RIGHT, DOWN, DOWN, SELECT);
            }
            return visible(111);
        });
        toHumanTurn();
        shown(110);
        int before = num(unit(0), "tileY");
        key(SELECT);
        waitFor("the dice", () -> state().equals("1/2"));
        Object face = call(node(102), "findNodeByPage", 11);
        assertEquals(2 + num("BattleGame", "moveCount"), num(face, "animIndex"));
        waitFor("the walk", () -> num(unit(0), "tileY") != before);
    }

    private static Object lot(int col, int row) {
        return call("BattleGame", "findCardAt", col, row);
    }

    /** Walks the human from square (6,3) one square right, onto lot (7,3). */
    private static void landOnFirstLot() throws Exception {
        place(unit(0), 6, 3, 0, 1);
        roll(1);
        waitFor("the landing", () -> num(unit(0), "tileX") == 7 && state().startsWith("3/") && !state().equals("3/0"));
    }

    @Test
    public void buyThenUpgradeToTopThenRentFromOthers() throws Exception {
        startStory();
        toHumanTurn();
        Object lot = lot(7, 3);
        int price = num(lot, "value");
        int money = num(unit(0), "money");
        landOnFirstLot();
        assertEquals("3/1", state());
        shown(103);
        key(SELECT);
        assertSame(unit(0), get(lot, "owner"));
        assertEquals(money - price, num(unit(0), "money"));
        toHumanTurn();
        call(lot, "setOwner", unit(0));
        set(lot, "level", 1);
        int cost = (Integer) call(lot, "getUpgradeCost");
        money = num(unit(0), "money");
        landOnFirstLot();
        assertEquals("3/3", state());
        shown(106);
        key(SELECT);
        assertEquals(2, num(lot, "level"));
        assertEquals(money - cost, num(unit(0), "money"));
        toHumanTurn();
        call(lot, "setOwner", unit(0));
        set(lot, "level", 3);
        landOnFirstLot();
        assertEquals("3/101", state());
        shown(200);
        key(SELECT);
        call(lot, "setOwner", unit(1));
        toHumanTurn();
        money = num(unit(0), "money");
        int owner = num(unit(1), "money");
        int rent = (Integer) call(lot, "getSellPrice");
        landOnFirstLot();
        assertEquals("3/2", state());
        shown(105);
        key(SELECT);
        assertEquals(money - rent, num(unit(0), "money"));
        assertEquals(owner + rent, num(unit(1), "money"));
    }

    @Test
    public void notEnoughMoneyToBuy() throws Exception {
        startStory();
        toHumanTurn();
        set(unit(0), "money", 10);
        landOnFirstLot();
        assertEquals("3/99", state());
        shown(104);
        assertNull(get(lot(7, 3), "owner"));
    }
}
