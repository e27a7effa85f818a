/*
 * Plays the booted game through its key codes and checks, by reflection through Phone, what each
 * main-menu entry opens or changes. The rebooted game before every test keeps static game state
 * from leaking between tests. select walks focus with arrow keys, asserts which node holds it,
 * then presses SELECT. Entries that leave the game are judged by Phone.quit.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The start of the game and the main menu's jobs, pressed through the keys. */
public class MenuTest {
    @Before
    public void start() throws Exception {
        boot();
    }

    private static Object focused() {
        return get(screen(), "activeMenu");
    }

    /**
     * Key paths start from wherever focus sits when called; the identity check makes a wrong path
     * fail before SELECT opens some other page.
     */
    private static void select(int pageId, int... keys) throws Exception {
        key(keys);
        assertSame(node(pageId), focused());
        key(SELECT);
    }

    @Test
    public void startShowsPromptLogoAndMenuWithMusic() throws Exception {
        assertTrue(visible(97));
        assertTrue((Boolean) call("Audio", "isMusicOn"));
        // At boot focus sits on node 7101, which the story test selects with no key at all.
        assertEquals(27, num("SceneNode", "focusedIndex"));
        assertSame(node(7101), focused());
        // An id equal to the cache's count is one past the last resource; Phone.call rethrows the
        // game's exception as the cause of an IllegalStateException, hence getCause().
        Object cache = get("GameState", "cache");
        int count = num(cache, "count");
        assertEquals(-1, call(cache, "getResourceSize", count));
        assertEquals("Invalid Resid", assertThrows(IllegalStateException.class,
            () -> call(cache, "openResource", count)).getCause().getMessage());
        assertNull(call("FileResource", "load", "none"));
        assertEquals("EOF", assertThrows(IllegalStateException.class,
            () -> call("FrameSet", "read", new java.io.ByteArrayInputStream(new byte[] {1}))).getCause().getMessage());
    }

    @Test
    public void soundSwitchesOffAndOn() throws Exception {
        // Five DOWNs reach node 98; selecting it switches music off and moves focus to page 99,
        // whose SELECT switches it back on and returns focus to 98.
        select(98, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertFalse((Boolean) call("Audio", "isMusicOn"));
        assertTrue(visible(99));
        assertSame(node(99), focused());
        key(SELECT);
        assertTrue((Boolean) call("Audio", "isMusicOn"));
        assertSame(node(98), focused());
    }

    @Test
    public void storyModeStartsOnlyUnlockedLevels() throws Exception {
        select(7101);
        assertTrue(visible(7010));
        // restoring is false on the story wheel and true in free mode, which is how the free-mode
        // test tells the two uses of page 7010 apart.
        assertFalse((Boolean) get("BattleGame", "restoring"));
        // Level 1 is offered, but selecting it shows page 250 and creates no units, so only level
        // 0 starts.
        key(RIGHT);
        assertEquals(1, num("BattleGame", "levelIndex"));
        key(SELECT);
        assertTrue(visible(250));
        assertNull(get("BattleGame", "units"));
        key(SELECT, LEFT);
        assertEquals(0, num("BattleGame", "levelIndex"));
        key(SELECT);
        // The battle is in place once the main menu's first child is a SpriteScene; four units are
        // then seated, the first played by a human.
        waitFor("the battle", () -> cls("SpriteScene").isInstance(((Object[]) get(get(screen(), "mainMenu"), "children"))[0]));
        assertEquals(4, ((Object[]) get("BattleGame", "units")).length);
        assertFalse((Boolean) get(((Object[]) get("BattleGame", "units"))[0], "isComputer"));
    }

    @Test
    public void freeModeSeatsFourPlayersStartsAndALossReturnsToItsWheel() throws Exception {
        select(7102, RIGHT);
        assertTrue((Boolean) get("BattleGame", "restoring"));
        key(SELECT);
        assertTrue(visible(7020));
        key(RIGHT, SELECT, 48, 48, 48);
        assertEquals(4, num("BattleGame", "unitCounter"));
        int[] ids = (int[]) get("BattleGame", "unitIds");
        assertEquals(1, ids[0]);
        assertEquals(-1, ids[3]);
        key(SELECT);
        waitFor("the battle", () -> get("BattleGame", "units") != null);
        Object[] units = (Object[]) get("BattleGame", "units");
        assertFalse((Boolean) get(units[0], "isComputer"));
        assertTrue((Boolean) get(units[1], "isComputer"));
        assertEquals(20000, num(units[2], "money"));
        // Forces a loss: at the human's turn the human unit is marked dead and enterModeWith(3,
        // 100) is called directly; dismissing page 113 must lead back to the free-mode wheel.
        Battle.toHumanTurn();
        set(units[0], "dead", Boolean.TRUE);
        call("BattleGame", "enterModeWith", 3, 100);
        Battle.shown(113);
        key(SELECT);
        waitFor("the free-mode wheel", () -> visible(7010) && (Boolean) get("BattleGame", "restoring"));
    }

    @Test
    public void continueWithoutSaveStaysInMenu() throws Exception {
        select(7103, DOWN);
        assertTrue(visible(7090));
        assertNull(get("BattleGame", "units"));
        key(RIGHT_SOFT);
        assertFalse(visible(7090));
        assertSame(node(7103), focused());
    }

    @Test
    public void helpAboutAndRewardsOpenAndClose() throws Exception {
        // Each later key path starts from wherever the previous page left focus.
        select(7104, DOWN, RIGHT);
        assertTrue(visible(7030));
        key(RIGHT_SOFT);
        assertTrue(visible(97));
        select(62001, LEFT, DOWN);
        assertTrue(visible(40020));
        assertTrue((Boolean) get("BattleGame", "scrollingText"));
        key(RIGHT_SOFT);
        assertTrue(visible(97));
        assertFalse((Boolean) get("BattleGame", "scrollingText"));
        select(7105, RIGHT);
        assertTrue(visible(7050));
        Object list = null;
        for (Object c : (Object[]) get(node(7050), "children")) {
            if (cls("RewardList").isInstance(c)) {
                list = c;
            }
        }
        // Two DOWNs take the reward list's selection to 2, so it starts at 0.
        key(DOWN, DOWN);
        assertEquals(2, num(list, "selected"));
        key(RIGHT_SOFT);
        assertTrue(visible(97));
    }

    @Test
    public void moreGamesHandsItsUrlOverAndQuits() throws Exception {
        select(7106, DOWN, DOWN, DOWN);
        assertTrue(visible(1112));
        assertTrue((Boolean) get("MenuScreen", "menuActive"));
        key(RIGHT);
        assertEquals(1, num("MenuScreen", "selectedIndex"));
        key(LEFT_SOFT);
        waitFor("the quit", Phone::quit);
    }

    @Test
    public void gameCentreQuits() throws Exception {
        select(7107, DOWN, DOWN, DOWN, RIGHT);
        waitFor("the quit", Phone::quit);
    }

    @Test
    public void buyingPointsEndsUnpaid() throws Exception {
        // The first LEFT_SOFT opens the purchase with option 1 chosen and a restart pending, the
        // second leads to state 3, and the third clears the pending restart and returns to page
        // 54321 with no SMS marked sent.
        select(7108, DOWN, DOWN, DOWN, DOWN);
        assertTrue(visible(54321));
        key(LEFT_SOFT);
        assertTrue((Boolean) get("MenuScreen", "restartPending"));
        assertEquals(0, num("Achievements", "state"));
        assertEquals(1, num("Achievements", "selectedOption"));
        key(LEFT_SOFT);
        waitFor("the failure page", () -> num("Achievements", "state") == 3);
        key(LEFT_SOFT);
        assertFalse((Boolean) get("MenuScreen", "restartPending"));
        assertFalse((Boolean) get("SmsPurchaseCanvas", "smsSent"));
        assertTrue(visible(54321));
    }

    @Test
    public void activationOfferOnTheWheelEndsUnpaid() throws Exception {
        set("SmsPurchaseCanvas", "smsFlag", Boolean.TRUE);
        select(7101);
        key(RIGHT, LEFT_SOFT);
        assertTrue((Boolean) get("MenuScreen", "restartPending"));
        assertEquals(0, num("Achievements", "selectedOption"));
        key(RIGHT_SOFT);
        assertFalse((Boolean) get("MenuScreen", "restartPending"));
        assertEquals(1, num("GameState", "unlockLevel"));
        assertTrue(visible(7010));
    }

    @Test
    public void exitQuits() throws Exception {
        select(7109, DOWN, DOWN, DOWN, DOWN, RIGHT);
        waitFor("the quit", Phone::quit);
    }
}
