/*
 * Plays story games through the Battle helpers and checks the battle's rules: placement, dice,
 * walking, buying, upgrading, rent, tiles on the board, bankruptcy, rewards, winning and losing.
 * Each test starts with startStory and most then call toHumanTurn, so the human is at its roll.
 * The test then sets the board directly (positions, money, owners, tile flags) and rolls a chosen
 * number of squares. The checks read the Battle.state string ("main/sub"), which panels are
 * visible and fields of the units and lots. Everything lives in static fields of BattleGame and
 * GameState, so a test starts from startStory's fresh boot, not from what an earlier test left
 * behind.
 */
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
        // The pager is the node with page 11 inside child 3 of the intro panel. It is filled with
        // 3000 copies of one character (new char[3000] holds only '\0', which replace turns into
        // that character) and measured again, so the text is long. The test expects the panel to
        // stay open, with its first portrait visible, after ten SELECTs, and to close on the
        // eleventh.
        Object pager = call(back, "findNodeByPage", 11);
        set(pager, "text", new String(new char[3000]).replace('\0', '路'));
        call(pager, "measureText");
        for (int i = 0; i < 10; i++) {
            key(SELECT);
        }
        Object portraits = call(node(3000), "findNodeByPage", 10);
        assertTrue((Boolean) call(((Object[]) get(portraits, "children"))[0], "isVisible"));
        key(SELECT);
        assertFalse(visible(3000));
        // One more SELECT after the intro closes moves on to placement, which the state string
        // shows as 7/0.
        key(SELECT);
        waitFor("the placement intro", () -> state().equals("7/0"));
        closeDialogs();
        shown(8001);
        key(SELECT);
        assertEquals("7/2", state());
        assertTrue(visible(1746));
        // toHumanTurn uses RIGHT, DOWN, DOWN to put the tile on 6,3. One more RIGHT here moves it
        // one column, which is why the asserts expect column 7, row 3.
        key(RIGHT, RIGHT, DOWN, DOWN, SELECT);
        Object[][] slots = (Object[][]) get("BattleGame", "slots");
        assertEquals(7, num(slots[0][0], "col"));
        assertEquals(3, num(slots[0][0], "row"));
        waitFor("the first turn", () -> state().startsWith("1/"));
        // After placement, each seat's first tile has flag bit 8 set. putTile writes the same
        // value to put a tile on the board.
        for (Object[] mine : slots) {
            assertEquals(8, num(mine[0], "flags") & 8);
        }
    }

    @Test
    public void turnBannerDiceAndWalk() throws Exception {
        startStory();
        // Passes the level intro and placement with the same keys as the placement test, then
        // stops as soon as panel 111, the turn banner, shows.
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
        // The face frame is moveCount plus 2. roll() treats moveCount as squares minus one, so a
        // roll of one square (moveCount 0) shows frame 2.
        assertEquals(2 + num("BattleGame", "moveCount"), num(face, "animIndex"));
        waitFor("the walk", () -> num(unit(0), "tileY") != before);
    }

    @Test
    public void pauseAndResumeKeepTheBattleWithOneFrameLoop() throws Exception {
        startStory();
        toHumanTurn();
        Object level = get("GameState", "scene");
        Object units = get("BattleGame", "units");
        int money = num(unit(0), "money");
        // pauseAndResume returns a thread, and the test requires that thread to have finished.
        assertFalse(pauseAndResume().isAlive());
        Thread.sleep(300);
        // Counts the threads with GameMidlet.run on their stack. The 300 ms sleep before the count
        // gives a second loop time to appear, so a count of exactly one shows that resuming did
        // not start another loop.
        long loops = Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
            .anyMatch(f -> f.getClassName().equals("unnamed.GameMidlet") && f.getMethodName().equals("run"))).count();
        assertEquals(1, loops);
        assertSame(level, get("GameState", "scene"));
        assertSame(units, get("BattleGame", "units"));
        assertEquals("1/4", state());
        assertEquals(money, num(unit(0), "money"));
        // paused is private on GameCanvas, so it is read through reflection. The first SELECT only
        // leaves the pause screen; the second starts the roll.
        java.lang.reflect.Field paused = cls("GameCanvas").getDeclaredField("paused");
        paused.setAccessible(true);
        waitFor("the pause screen", () -> (Boolean) paused.get(screen()));
        key(SELECT);
        assertFalse((Boolean) paused.get(screen()));
        key(SELECT);
        waitFor("the dice", () -> state().equals("1/2"));
    }

    private static Object lot(int col, int row) {
        return call("BattleGame", "findCardAt", col, row);
    }

    /** Walks the human from square (6,3) one square right, onto lot (7,3). */
    private static void landOnFirstLot() throws Exception {
        // Faces the human right (direction 0) on 6,3 in phase 1, so roll(1) ends on lot 7,3. The
        // wait skips 3/0 so that it returns only once the landing has picked its sub mode.
        place(unit(0), 6, 3, 0, 1);
        roll(1);
        waitFor("the landing", () -> num(unit(0), "tileX") == 7 && state().startsWith("3/") && !state().equals("3/0"));
    }

    @Test
    public void buyThenUpgradeToTopThenRentFromOthers() throws Exception {
        startStory();
        toHumanTurn();
        holdOthers();
        Object lot = lot(7, 3);
        // Price and money are read before landing, so the test can check that buying takes exactly
        // the price.
        int price = num(lot, "value");
        int money = num(unit(0), "money");
        landOnFirstLot();
        assertEquals("3/1", state());
        shown(103);
        key(SELECT);
        assertSame(unit(0), get(lot, "owner"));
        assertEquals(money - price, num(unit(0), "money"));
        toHumanTurn();
        // The test resets the owner and sets level 1 before landing, so it knows the level in
        // advance. getUpgradeCost is read before the upgrade raises the level.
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
        // At level 3 the landing goes to 3/101 and panel 200 instead of an upgrade offer. The test
        // takes this as the top level.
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
        // Rent is read from getSellPrice before landing. The owner must gain exactly that amount,
        // while the human's money is only checked to fall.
        int rent = (Integer) call(lot, "getSellPrice");
        landOnFirstLot();
        assertEquals("3/2", state());
        shown(105);
        key(SELECT);
        assertEquals(owner + rent, num(unit(1), "money"));
        assertTrue(num(unit(0), "money") < money);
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

    /** Lifts every placed tile off the board, so that nothing stops a walk. */
    private static void clearTiles() {
        // A tile whose flags are 0 is off the board; see the flag-8 check in the placement test.
        for (Object[] tiles : (Object[][]) get("BattleGame", "slots")) {
            for (Object t : tiles) {
                set(t, "flags", 0);
            }
        }
    }

    private static void putTile(int owner, int col, int row) {
        // Only the first tile of the owner's row is moved. Flag 8 puts it on the board.
        Object tile = ((Object[][]) get("BattleGame", "slots"))[owner][0];
        set(tile, "col", col);
        set(tile, "row", row);
        set(tile, "flags", 8);
    }

    @Test
    public void sixGivesAnotherTurnAndOthersCanBeDelayed() throws Exception {
        startStory();
        toHumanTurn();
        // Unit 1 gets one turn of delay. The other units' columns are saved to show that none of
        // them moves during the extra turn.
        clearTiles();
        set(unit(1), "pressure", 1);
        Object[] others = {num(unit(1), "tileX"), num(unit(2), "tileX"), num(unit(3), "tileX")};
        place(unit(0), 6, 3, 0, 1);
        roll(6);
        // Six squares right from column 6 end on column 12. RIGHT_SOFT turns down the purchase,
        // and the next human turn comes before any computer has moved.
        until("the end of the walk", () -> num(unit(0), "tileX") == 12 && state().startsWith("3/"));
        shown(103);
        key(RIGHT_SOFT);
        toHumanTurn();
        assertArrayEquals(others, new Object[] {num(unit(1), "tileX"), num(unit(2), "tileX"), num(unit(3), "tileX")});
        place(unit(0), 14, 7, 1, 1);
        roll(1);
        // The delayed player must reach 1/6. Its delay must then count down to 0 while the turn
        // moves on.
        until("the delayed player", () -> state().equals("1/6") && num("BattleGame", "unitIndex") == 1);
        until("the delay to pass", () -> num(unit(1), "pressure") == 0 && num("BattleGame", "unitIndex") != 1);
    }

    @Test
    public void roadblockStopsAndTrapSendsBack() throws Exception {
        startStory();
        toHumanTurn();
        clearTiles();
        // Unit 1's tile on 8,3 stops a six-square walk from 6,3 after two squares. The tile's
        // flags then read 0, so the tile is gone from the board.
        putTile(1, 8, 3);
        place(unit(0), 6, 3, 0, 1);
        roll(6);
        waitFor("the stop", () -> state().startsWith("3/") || state().startsWith("4/"));
        assertEquals(8, num(unit(0), "tileX"));
        assertEquals(0, num(((Object[][]) get("BattleGame", "slots"))[1][0], "flags"));
        toHumanTurn();
        clearTiles();
        // The human's own tile on 7,3 works as a trap. It sends the human to column 5, row 1, the
        // human's entry in levelData row 0.
        putTile(0, 7, 3);
        place(unit(0), 6, 3, 0, 1);
        roll(1);
        waitFor("the trap", () -> num(unit(0), "tileY") == 1);
        assertEquals(5, num(unit(0), "tileX"));
    }

    @Test
    public void bankruptPlayerDropsOutAndFreesLots() throws Exception {
        startStory();
        toHumanTurn();
        clearTiles();
        // Unit 1 owns 11,3 and has a cash balance of -1. The test turns down the human's purchase
        // on 7,3 and lets play run until unit 1 is marked dead, which frees that lot.
        Object lot = lot(11, 3);
        call(lot, "setOwner", unit(1));
        set(unit(1), "money", -1);
        landOnFirstLot();
        shown(103);
        key(RIGHT_SOFT);
        until("the bankruptcy", () -> (Boolean) get(unit(1), "dead"));
        assertNull(get(lot, "owner"));
        shown(116);
        key(SELECT);
        // After panel 116 the turn goes to seat 2, so the dead seat 1 is skipped.
        until("the next player's turn", () -> num("BattleGame", "unitIndex") == 2 && state().startsWith("1/"));
    }

    @Test
    public void achievementPopsUpAndIsKept() throws Exception {
        startStory();
        toHumanTurn();
        clearTiles();
        set(unit(0), "money", 60000);
        landOnFirstLot();
        shown(103);
        key(RIGHT_SOFT);
        waitFor("the reward", () -> visible(601));
        assertEquals("小有积蓄", get(call(node(601), "findNodeByPage", 11), "text"));
        boolean[] cleared = (boolean[]) get("GameState", "cleared");
        assertTrue(cleared[0]);
        // The test clears the flag and calls loadSettings. The flag comes back, which shows the
        // reward was saved.
        cleared[0] = false;
        call("BattleGame", "loadSettings");
        assertTrue(cleared[0]);
    }

    @Test
    public void goalWithStepsLeftShowsEveryResultAndAWinUnlocksTheBonusLevels() throws Exception {
        startStory();
        set("SmsPurchaseCanvas", "smsSent", Boolean.TRUE);
        toHumanTurn();
        clearTiles();
        set(unit(0), "money", 900000);
        place(unit(0), 10, 8, 2, 1);
        // Facing left from 10,8, five squares reach the goal (panel 112). The human's phase
        // becomes 2, and one SELECT per seat shows each seat's details in order before panels 121
        // and 114.
        roll(5);
        shown(112);
        key(SELECT);
        assertEquals(2, num(unit(0), "phase"));
        shown(119);
        for (int seat = 0; seat < 4; seat++) {
            key(SELECT);
            int s = seat;
            waitFor("the details of seat " + seat, () -> visible(120) && num("BattleGame", "unitIndex") == s);
        }
        key(SELECT);
        shown(121);
        key(SELECT);
        shown(114);
        waitFor("the win's note", () -> (Boolean) call(call(node(114), "findNodeByPage", 11), "isVisible"));
        key(RIGHT_SOFT);
        waitFor("the level wheel", () -> visible(7010));
        // Once the game is won with the SMS marked sent, the wheel shows two unlocked levels.
        assertEquals(2, num("GameState", "unlockLevel"));
    }

    @Test
    public void losingReturnsToTheMenu() throws Exception {
        startStory();
        toHumanTurn();
        clearTiles();
        set(unit(0), "money", 0);
        set(unit(0), "dead", Boolean.TRUE);
        // With the human dead and at zero money, the test forces mode 3/100. It expects panel 113
        // and then the wheel, with units cleared.
        call("BattleGame", "enterModeWith", 3, 100);
        shown(113);
        key(SELECT);
        waitFor("the level wheel", () -> visible(7010));
        assertNull(get("BattleGame", "units"));
    }
}
