package game;

import static game.Phone.*;

/** Steps a battle through the keys, as a player would, up to the points the tests look at. */
final class Battle {
    private Battle() {
    }

    /**
     * The result is "main/sub", for example "1/4".
     */
    static String state() {
        return num("GameState", "mainState") + "/" + num("GameState", "subState");
    }

    static Object unit(int i) {
        return ((Object[]) get("BattleGame", "units"))[i];
    }

    static boolean busy() {
        return (Boolean) get("BattleGame", "busy");
    }

    /** A fresh story game on level 1, up to its placement phase. */
    static void startStory() throws Exception {
        boot();
        key(SELECT);
        // Panel 7010 is the level wheel.
        waitFor("the wheel", () -> visible(7010));
        key(SELECT);
        waitFor("the battle", () -> get("BattleGame", "units") != null && state().equals("0/0"));
    }

    /** Pages through every dialog line on screen and closes the popups that wait for a key. */
    static void closeDialogs() throws Exception {
        while (visible(3000) || visible(1096) || visible(275) || visible(601)) {
            key(SELECT);
        }
        if (visible(260)) {
            // If the shop panel 251 is showing over 260, the right soft key is pressed instead of
            // SELECT, so nothing is bought.
            key(visible(251) ? RIGHT_SOFT : SELECT);
        }
    }

    /** Plays on (computers by themselves, the human's tile onto square 6,3) to the human's roll. */
    static void toHumanTurn() throws Exception {
        waitFor("the human's turn", 60000, () -> {
            closeDialogs();
            String s = state();
            // This returns only when the human is idle in the roll phase (1/4), after more than
            // two steps have been counted.
            if (s.equals("1/4") && num("BattleGame", "unitIndex") == 0 && !busy() && num("BattleGame", "stepCount") > 2) {
                return true;
            }
            if (s.equals("0/0") || s.equals("7/1") && visible(8001) || s.equals("6/1") && visible(112)) {
                key(SELECT);
            } else if (s.equals("7/2") && num("BattleGame", "unitIndex") == 0) {
                // This moves the human's tile from its start at (5,1) one square right and two
                // down, to (6,3).
                key(RIGHT, DOWN, DOWN, SELECT);
            } else if ((s.startsWith("3/") || s.equals("1/6")) && num("BattleGame", "unitIndex") == 0 && !busy()
                    || s.equals("3/54") || s.equals("3/55")) {
                key(SELECT);
            }
            return false;
        });
    }

    /** Waits, paging any dialog away, until this panel shows. */
    static void shown(int pageId) throws Exception {
        until("panel " + pageId, () -> visible(pageId));
    }

    /** Waits, paging any dialog away, until the check holds. */
    static void until(String what, Check check) throws Exception {
        waitFor(what, 30000, () -> {
            closeDialogs();
            return check.holds();
        });
    }

    /** Keeps the computers at home for a while (their turns are delayed), so the game cannot end. */
    static void holdOthers() {
        // Units 1 to 3 are the computers, and unit 0 is the human.
        for (int i = 1; i < 4; i++) {
            set(unit(i), "pressure", 99);
        }
    }

    /** Puts a unit on a square, facing a direction (0 right, 1 down, 2 left, 3 up), in a phase. */
    static void place(Object unit, int col, int row, int direction, int phase) {
        set(unit, "tileX", col);
        set(unit, "tileY", row);
        set(unit, "direction", direction);
        set(unit, "phase", phase);
    }

    /** From 1/4, rolls with the dice-control keys so that the human walks this many squares. */
    static void roll(int squares) throws Exception {
        set(unit(0), "shieldTurns", 1);
        key(SELECT);
        waitFor("the dice", () -> state().equals("1/2"));
        // moveCount starts at 0, so roll(6) presses RIGHT until moveCount is 5.
        while (num("BattleGame", "moveCount") != squares - 1) {
            key(RIGHT);
        }
        key(SELECT);
    }
}
