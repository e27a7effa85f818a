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
        assertEquals(10000, num(screen(), "progress"));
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
        waitFor("the hand of tiles", () -> visible(8001));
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
        waitFor("the turn's hint", () -> {
            closeDialogs();
            return visible(110);
        });
        int before = num(unit(0), "tileY");
        key(SELECT);
        waitFor("the dice", () -> state().equals("1/2"));
        Object face = call(node(102), "findNodeByPage", 11);
        assertEquals(2 + num("BattleGame", "moveCount"), num(face, "animIndex"));
        waitFor("the walk", () -> num(unit(0), "tileY") != before);
    }
}
