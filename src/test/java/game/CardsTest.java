/*
 * Covers the cards and their effects, the shop and its lottery, the pause menu with saving and
 * continuing, and the free camera. The @Before method leaves every test at the human's roll with
 * the computers held in place. Tests give the human a hand by writing itemIds and itemCount
 * directly, and play a card with playCard. Card ids index GameState's card tables, for example
 * actionArgs and itemCosts, which the tests use for the expected amounts.
 */
package game;

import static game.Battle.*;
import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Cards, the shop and lottery, the pause menu, saving and continuing. */
public class CardsTest {
    @Before
    public void start() throws Exception {
        startStory();
        toHumanTurn();
        // holdOthers sets pressure to 99 on seats 1 to 3, so the human can play several turns in a
        // row without the game ending.
        holdOthers();
    }

    /** Gives the human exactly these cards. */
    private static void hand(int... cards) {
        // Only the first cards.length entries are overwritten. Entries beyond itemCount keep their
        // old values, and hand() with no arguments empties the hand.
        int[] ids = (int[]) get(unit(0), "itemIds");
        System.arraycopy(cards, 0, ids, 0, cards.length);
        set(unit(0), "itemCount", cards.length);
    }

    /** Opens the hand with the right soft key, moves along it with these keys and plays the card. */
    private static void playCard(int... moves) throws Exception {
        // The hand panel (8001) must be open before the moves. The moves start from the cursor's
        // position when the panel opens.
        key(RIGHT_SOFT);
        assertTrue(visible(8001));
        key(moves);
        key(SELECT);
    }

    @Test
    public void cardOnOneselfAndOnEveryone() throws Exception {
        // Card 4 sits second, and actionArgs[4] is 2000. The keys end on it, so playing it adds
        // 2000 and the count drops from 6 to 5.
        hand(3, 4, 3, 3, 3, 3);
        int money = num(unit(0), "money");
        playCard(RIGHT, DOWN, UP);
        until("the card's effect", () -> num(unit(0), "money") == money + 2000);
        assertEquals(5, num(unit(0), "itemCount"));
        toHumanTurn();
        set(unit(1), "money", 1000);
        set(unit(2), "money", 3000);
        set(unit(3), "money", 5000);
        set(unit(0), "money", 7000);
        // The first card is card 3, the one that shares out cash: 1000+3000+5000+7000 = 16000, and
        // 16000 / 4 gives each player 4000.
        playCard();
        until("the shared money", () -> num(unit(1), "money") == 4000 && num(unit(0), "money") == 4000);
    }

    @Test
    public void cardOnAChosenPlayerOrLotOrWithNoTarget() throws Exception {
        // Card 6 is the demolition card and card 2 the stay card. The lot at 7,3 belongs to unit 1
        // at level 2, so the first play asks for a lot (3/31), and demolition leaves it unowned at
        // level 0.
        hand(6, 6, 2);
        Object lot = call("BattleGame", "findCardAt", 7, 3);
        call(lot, "setOwner", unit(1));
        set(lot, "level", 2);
        playCard();
        until("the choice of a lot", () -> state().equals("3/31"));
        key(SELECT);
        until("the demolition", () -> get(lot, "owner") == null);
        assertEquals(0, num(lot, "level"));
        toHumanTurn();
        // A second demolition with no lot left to pick goes to 3/32 and panel 109 instead of
        // asking for a lot.
        playCard();
        shown(109);
        assertEquals("3/32", state());
        key(SELECT);
        toHumanTurn();
        playCard(RIGHT);
        until("the choice of a player", () -> state().equals("3/30"));
        assertTrue(visible(1095));
        // RIGHT moves the player choice to spare index 1. activeUnit is read at that point, so the
        // target is the unit that was chosen.
        key(RIGHT);
        assertEquals(1, num("BattleGame", "spareIdx"));
        Object target = call("BattleGame", "activeUnit");
        set(target, "pressure", 0);
        key(SELECT);
        until("the stay", () -> num(target, "pressure") == 1);
        int col = num(target, "tileX"), row = num(target, "tileY");
        toHumanTurn();
        // One square from 14,7 going down ends the human's turn, so the target's stay is used. The
        // target must then be on the same square.
        place(unit(0), 14, 7, 1, 1);
        roll(1);
        until("the stay to pass", () -> num(target, "pressure") == 0 && call("BattleGame", "currentUnit") != target);
        assertEquals(col, num(target, "tileX"));
        assertEquals(row, num(target, "tileY"));
    }

    /** Fines the opponents while the first one holds this passive card, which it uses at the offer. */
    private static void fineMeetsPassiveCard(int card, String offer) throws Exception {
        // Card 8 fines every opponent; actionArgs[8] is 1500. Unit 1's card must be used, leaving
        // it with no cards, and its money must not change.
        hand(8);
        int[] ids = (int[]) get(unit(1), "itemIds");
        ids[0] = card;
        set(unit(1), "itemCount", 1);
        int money = num(unit(1), "money");
        playCard();
        until("the offer " + offer, () -> state().equals(offer));
        until("the passive card used", () -> num(unit(1), "itemCount") == 0);
        assertEquals(money, num(unit(1), "money"));
    }

    @Test
    public void passiveCardCancelsAnOpponentsCard() throws Exception {
        fineMeetsPassiveCard(10, "3/55");
    }

    @Test
    public void redirectCardPassesAnOpponentsCardOn() throws Exception {
        fineMeetsPassiveCard(11, "3/54");
    }

    @Test
    public void immunityCardAnswersAComputersCardsOnTheHumansLot() throws Exception {
        // The human first plays card 4 (+2000), which gives unit 1, now at 6,3 with six demolition
        // cards and no delay, a turn. After that the human has two immunity cards.
        hand(4, 10, 10);
        Object lot = call("BattleGame", "findCardAt", 7, 3);
        call(lot, "setOwner", unit(0));
        Arrays.fill((int[]) get(unit(1), "itemIds"), 0, 6, 6);
        set(unit(1), "itemCount", 6);
        set(unit(1), "pressure", 0);
        place(unit(1), 6, 3, 0, 1);
        int money = num(unit(0), "money");
        playCard();
        until("the card on the human", () -> num(unit(0), "money") == money + 2000 && state().equals("1/4"));
        place(unit(0), 14, 7, 1, 1);
        roll(1);
        shown(271);
        // SELECT uses one immunity card, so the count goes from 2 to 1 and the lot stays the
        // human's. RIGHT_SOFT turns down the second offer, so the next demolition goes through.
        key(SELECT);
        until("the immunity card used", () -> num(unit(0), "itemCount") == 1);
        assertSame(unit(0), get(lot, "owner"));
        until("the next card's question", () -> state().equals("3/55") && visible(271));
        key(RIGHT_SOFT);
        until("the lot demolished", () -> get(lot, "owner") == null);
        assertEquals(1, num(unit(0), "itemCount"));
        toHumanTurn();
    }

    @Test
    public void fullHandTakesNoMoreCards() throws Exception {
        int capacity = num(unit(0), "itemCapacity");
        // A full hand of card 0s. The test puts a one-card grant (actionCode 5, arg 1) straight
        // into applyItemToUnit, aimed at the human.
        hand(new int[capacity]);
        set("BattleGame", "actionCode", 5);
        set("BattleGame", "actionArg", 1);
        ((Object[]) get("BattleGame", "selectedUnits"))[0] = unit(0);
        set("BattleGame", "selectedUnitIdx", 0);
        call("BattleGame", "applyItemToUnit");
        waitFor("the full hand", () -> visible(275) && busy());
        // The grant is refused: the count stays at capacity, and panel 275 holds the game busy
        // until a SELECT closes it.
        assertEquals(capacity, num(unit(0), "itemCount"));
        Thread.sleep(300);
        key(SELECT);
        assertFalse(visible(275));
        assertFalse(busy());
    }

    @Test
    public void halfPriceCardIsOfferedWhenBuying() throws Exception {
        hand(12);
        Object lot = call("BattleGame", "findCardAt", 7, 3);
        int money = num(unit(0), "money");
        // One square onto 7,3, then buying. Panel 273 offers the half-price card, and SELECT uses
        // it: a lot worth 2000 would cost 1000.
        place(unit(0), 6, 3, 0, 1);
        roll(1);
        shown(103);
        key(SELECT);
        shown(273);
        key(SELECT);
        until("the purchase", () -> get(lot, "owner") == unit(0));
        assertEquals(money - num(lot, "value") / 2, num(unit(0), "money"));
        assertEquals(0, num(unit(0), "itemCount"));
    }

    @Test
    public void shopSellsCardsForPointsAndTheLotteryDraws() throws Exception {
        hand();
        set(unit(0), "mana", 100);
        // Two squares from 13,3 going right open the shop, and the wait requires its first slot to
        // have focus.
        place(unit(0), 13, 3, 0, 1);
        roll(2);
        waitFor("the shop with its first slot focused", () -> visible(251)
            && call(node(251), "findNodeByPage", 1) == get(screen(), "activeMenu"));
        short card = ((short[]) get("MenuScreen", "slotItems"))[0];
        int cost = ((int[]) get("GameState", "itemCosts"))[card];
        key(SELECT);
        // Buying takes itemCosts of the slot's card from the mana and puts the card in the first
        // hand slot.
        assertEquals(100 - cost, num(unit(0), "mana"));
        assertEquals(card, ((int[]) get(unit(0), "itemIds"))[0]);
        set(unit(0), "mana", 1);
        key(SELECT);
        assertTrue(visible(253));
        assertTrue(visible(54322));
        key(RIGHT_SOFT);
        assertTrue(visible(251));
        set(unit(0), "mana", 20);
        key(RIGHT_SOFT);
        assertTrue(visible(1003));
        assertTrue(visible(1010));
        while (visible(1010)) {
            key(SELECT);
        }
        key(SELECT);
        waitFor("the lottery's result", () -> visible(1005) || visible(1006) || visible(1007));
        int kind = num("BattleGame", "resultKind");
        assertEquals(new int[] {15, 23, 35}[kind], num(unit(0), "mana"));
        key(SELECT);
        assertFalse(visible(260));
        assertFalse(busy());
        toHumanTurn();
        place(unit(0), 13, 3, 0, 1);
        roll(2);
        waitFor("the shop again", () -> visible(251));
        // On the second visit the lottery's intro panel (1010) does not show again. Two
        // RIGHT_SOFTs then leave both panels and end the busy state.
        assertFalse(visible(1010));
        key(RIGHT_SOFT, RIGHT_SOFT);
        assertFalse(visible(260));
        assertFalse(busy());
    }

    @Test
    public void pauseMenuSavesAndTheGameContinuesFromTheMainMenu() throws Exception {
        hand(4, 0);
        set(unit(0), "money", 12345);
        set(unit(0), "mana", 77);
        Object lot = call("BattleGame", "findCardAt", 7, 3);
        call(lot, "setOwner", unit(0));
        // The first LEFT_SOFT opens the pause menu and SELECT resumes. The second opening is for
        // saving.
        key(LEFT_SOFT);
        waitFor("the pause menu", () -> visible(401) && busy());
        key(SELECT);
        assertFalse(visible(401));
        key(LEFT_SOFT);
        waitFor("the pause menu", () -> visible(401));
        set("BattleGame", "unitIndex", 1);
        // Seat 1 is set as the current unit before saving, so loading the save must bring seat 1
        // back.
        key(DOWN, SELECT);
        assertTrue(visible(2001));
        assertTrue((Boolean) call("BattleGame", "hasSave"));
        key(SELECT);
        assertFalse(visible(2001));
        key(DOWN, SELECT);
        assertTrue(visible(2003));
        key(SELECT);
        assertTrue(visible(2004));
        key(RIGHT_SOFT, RIGHT_SOFT, DOWN, DOWN, DOWN, SELECT);
        // The main menu only counts once panel 97 shows and the screen's scriptOps are null. units
        // must be null then, so the restored values below can only come from the save.
        waitFor("the main menu", () -> visible(97) && get(screen(), "scriptOps") == null);
        assertNull(get("BattleGame", "units"));
        key(DOWN, SELECT);
        waitFor("the saved game", () -> cls("SpriteScene").isInstance(((Object[]) get(get(screen(), "mainMenu"), "children"))[0]));
        assertEquals(12345, num(unit(0), "money"));
        assertEquals(77, num(unit(0), "mana"));
        assertEquals(2, num(unit(0), "itemCount"));
        assertSame(unit(0), get(call("BattleGame", "findCardAt", 7, 3), "owner"));
        assertEquals(1, num("BattleGame", "unitIndex"));
        // toHumanTurn then checks that play goes on from the loaded game.
        toHumanTurn();
    }

    @Test
    public void chanceLuckyDrawAndNewsSquares() throws Exception {
        // One square from 8,3 shows panel 107, whose text must be the groupNames entry chosen by
        // groupIndex.
        place(unit(0), 8, 3, 0, 1);
        roll(1);
        shown(107);
        String[] names = (String[]) get("GameState", "groupNames");
        assertEquals(names[num("BattleGame", "groupIndex")], get(call(node(107), "findNodeByPage", 11), "text"));
        key(SELECT);
        toHumanTurn();
        // One square left from 13,8 shows panel 202, a lucky draw. Two squares from 9,3 show the
        // news panel, which keeps the game busy.
        place(unit(0), 13, 8, 2, 1);
        roll(1);
        shown(202);
        assertTrue(((String) get(call(node(202), "findNodeByPage", 10), "text")).startsWith("幸运抽奖"));
        key(SELECT);
        toHumanTurn();
        place(unit(0), 9, 3, 0, 1);
        roll(2);
        waitFor("the news", () -> visible(1096));
        assertTrue(busy());
    }

    @Test
    public void lookAroundAndCheats() throws Exception {
        // Holding UP for 300 ms opens the free camera (1/5, panel 117), and SELECT returns to 1/4.
        hold(UP, 300);
        waitFor("the free camera", () -> state().equals("1/5") && visible(117));
        key(SELECT);
        waitFor("the turn again", () -> state().equals("1/4"));
        int money = num(unit(0), "money");
        key(LEFT_SOFT);
        waitFor("the pause menu", () -> visible(401));
        key(DOWN, DOWN, DOWN, DOWN, SELECT);
        assertTrue(visible(511));
        // In the pause menu's cheat panel (511), key code 49, the '1' key in MIDP, adds 10000 to
        // the human's money.
        key(49);
        assertEquals(money + 10000, num(unit(0), "money"));
        key(RIGHT_SOFT);
        assertFalse(visible(511));
    }
}
