/*
 * A scrolling list of rewards whose rows are filled on each update from a flat index spanning
 * named rewards, money, coins, two kinds of bag upgrades and books. New presses in
 * GameCanvas.keyHistory move the selection one step, and a key still found in keyQueue repeats the
 * move after a short delay. decodeIndex splits an index into the static rewardType and
 * rewardAmount, which the name, description and value lookups then read, so decoding must happen
 * right before them. The list wraps at either end only when the node is enabled.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class RewardList extends SceneNode {
    public int selected = 0;
    public int scrollTop = 0;
    /**
     * Shared by every instance; -1 means not yet counted, so only the first constructor computes
     * it.
     */
    public static int totalItems = -1;
    /**
     * Scratch results of decodeIndex, overwritten on each call.
     */
    public static int rewardType;
    public static int rewardAmount;
    /**
     * Last key seen in keyHistory; -1 when no key is being tracked for auto-repeat.
     */
    public int pressedKey = -1;
    /**
     * Frames the tracked key has stayed in keyQueue.
     */
    public int holdFrames = 0;

    public RewardList() {
        super(5);

        /**
         * Calculate total item count on first construction.
         */
        if (totalItems == -1) {
            countItems();
        }
    }

    private static void countItems() {
        // This count must match the ranges handled in decodeIndex: money 1, coins 1, item bags 3,
        // 放放看 bags 3.
        totalItems = GameState.rewardNames.length +
            1 +
            1 +
            3 +
            3 +
            GameState.bookNames.length;
    }

    public final void updateNode() {
        super.updateNode();
        if (!isVisible()) {
            return;
        }

        /**
         * Check for new key presses from keyHistory buffer:
         * - 5, 6 (RIGHT/DOWN game actions), 54 ('6'), 56 ('8'): select next
         * - 1, 2 (UP/LEFT game actions), 50 ('2'), 52 ('4'): select previous
         */
        for (int i = 0; i < GameCanvas.keyHistorySize; i++) {
            // Each press moves the selection once and is overwritten with -1 so later readers of
            // keyHistory ignore it; pressedKey ends as the last entry, whatever key it was.
            int j = GameCanvas.keyHistory[i];
            pressedKey = j;
            if (j == Canvas.RIGHT || j == Canvas.KEY_NUM6 || j == Canvas.DOWN || j == Canvas.KEY_NUM8) {
                selectNext(engine.activeMenu);
                GameCanvas.keyHistory[i] = -1;
            }
            if (j == Canvas.LEFT || j == Canvas.KEY_NUM4 || j == Canvas.UP || j == Canvas.KEY_NUM2) {
                selectPrevious(engine.activeMenu);
                GameCanvas.keyHistory[i] = -1;
            }
        }

        /**
         * Handle held key auto-scroll.
         * pressedKey updated to current key when keys exist in keyHistory,
         * holdFrames increments, auto-scroll every 2 frames after threshold
         */
        if (pressedKey != -1) {
            int i;
            // Looks for the tracked key among the keys still held; i ends at keyQueueSize when it
            // is gone.
            for (i = 0; i < GameCanvas.keyQueueSize && GameCanvas.keyQueue[i] != pressedKey; i++) {
            }
            if (i >= GameCanvas.keyQueueSize) {
                /**
                 * No matching key in keyQueue means key was released
                 * Reset timer and stop auto-scroll
                 */
                pressedKey = -1;
                holdFrames = 0;
            } else {
                /**
                 * Increment frame counter if we're still holding a key
                 * After 5 frames, start auto-scroll
                 */
                holdFrames++;
                // Repeat starts after 5 frames and fires on even counts, i.e. frames 6, 8, 10 and
                // so on.
                if (holdFrames > 5 && holdFrames % 2 == 0) {
                    int j;
                    /**
                     * Move focus to next row every 2 frames
                     */
                    if ((j = pressedKey) == Canvas.RIGHT || j == Canvas.KEY_NUM6 || j == Canvas.DOWN || j == Canvas.KEY_NUM8) {
                        selectNext(engine.activeMenu);
                        GameCanvas.keyHistory[i] = -1;
                    }
                    if (j == Canvas.LEFT || j == Canvas.KEY_NUM4 || j == Canvas.UP || j == Canvas.KEY_NUM2) {
                        selectPrevious(engine.activeMenu);
                        GameCanvas.keyHistory[i] = -1;
                    }
                }
            }
        }

        // children[1] holds the visible rows; each row's first child shows the name and the second
        // the value.
        SceneNode listRoot = children[1];
        for (int i = 0; i < listRoot.children.length; i++) {
            SceneNode item = listRoot.children[i];
            // Rows past the last item are blanked.
            if (i + scrollTop < totalItems) {
                item.children[0].text = getRewardName(i + scrollTop);
                item.children[1].text = String.valueOf(
                    getRewardValue(i + scrollTop));

                /**
                 * Selected items show in RED, others WHITE
                 */
                item.children[0].textColor = item.children[1].textColor =
                    (i + scrollTop == selected) ? 0xffff0000 : 0xffffffff;
            } else {
                item.children[0].text = "";
                item.children[1].text = "";
            }
            // The description always follows the selected item, not the row being filled.
            findNodeByPage(6018).text = getRewardDesc(selected);
        }

        /**
         * Update scrollbar
         */
        SceneNode track = children[0].children[0];
        // The thumb position scales scrollTop over the free track length; e.g. track 100, thumb
        // 20, 15 items, 5 rows and scrollTop 5 give 80*5/10 = 40.
        if (totalItems <= listRoot.children.length) {
            /**
             * All items fit, no scroll needed
             */
            track.children[0].setY((short)0);
            return;
        }

        /**
         * Linear interpolation from 0% to 100% scroll range
         */
        track.children[0].setY((short)
            ((track.getSizeHeight() - track.children[0].getSizeHeight()) * scrollTop /
                (totalItems - listRoot.children.length)));
    }

    /**
     * Select next reward item
     */
    public final void selectNext(SceneNode ctx) {
        // Moving past the last visible row scrolls by one, e.g. with 5 rows selected 4 becomes 5
        // and scrollTop 0 becomes 1. At the last item it wraps to the top only when isEnabled() is
        // true.
        if (selected < totalItems - 1) {
            selected++;
            if (selected - scrollTop >= children[1].children.length) {
                scrollTop++;
                return;
            }
        } else if (isEnabled()) {
            /**
             * Wrap to top
             */
            selected = 0;
            scrollTop = 0;
        }
    }

    /**
     * Select previous reward item
     */
    public final void selectPrevious(SceneNode ctx) {
        // Moving above the first visible row scrolls up by one; at item 0 it wraps only when
        // isEnabled() is true.
        if (selected > 0) {
            selected--;
            if (selected < scrollTop) {
                scrollTop--;
                return;
            }
        } else if (isEnabled()) {
            /**
             * Wrap to bottom
             */
            selected = totalItems - 1;
            // Advances scrollTop until the last item sits on the bottom row, e.g. 15 items and 5
            // rows leave scrollTop at 10.
            while (selected - scrollTop >= children[1].children.length) {
                scrollTop++;
            }
        }
    }

    // Splits a list index into rewardType and rewardAmount
    private static void decodeIndex(int i) {
        // Ranges follow the order counted in countItems: with N named rewards, N is money, N+1
        // coins, N+2 to N+4 item bags, N+5 to N+7 放放看 bags and N+8 onward books. An index past the
        // books leaves both fields unchanged.
        if (i < GameState.rewardNames.length) {
            rewardType = 0; // named reward
            rewardAmount = i;
        } else {
            int j;
            if ((j = i - GameState.rewardNames.length) < 1) {
                rewardType = 1; // money
                rewardAmount = 1000;
            } else if (--j < 1) {
                rewardType = 2; // game coins
                rewardAmount = 200;
            } else {
                if (--j < 3) {
                    rewardType = 3; // item bag
                    rewardAmount = j;
                } else {
                    j -= 3;
                    if (j < 3) {
                        rewardType = 4; // 放放看 bag
                        rewardAmount = j;
                    } else {
                        j -= 3;
                        if (j < GameState.bookNames.length) {
                            rewardType = 5; // books
                            rewardAmount = j;
                        }
                    }
                }
            }
        }
    }

    private static String getRewardName(int i) {
        decodeIndex(i);
        switch (rewardType) {
            case 0: return GameState.rewardNames[rewardAmount];
            case 1: return "金钱1000";
            case 2: return "游戏币200";
            case 3:
                switch (rewardAmount) {
                    case 0: return "小书包";
                    case 1: return "中书包";
                    case 2: return "大书包";
                    default: return "";
                }
            case 4:
                switch (rewardAmount) {
                    case 0: return "放放看小书包";
                    case 1: return "放放看中书包";
                    case 2: return "放放看大书包";
                    default: return "";
                }
            case 5: return GameState.bookNames[rewardAmount];
            default: return "";
        }
    }

    private static String getRewardDesc(int i) {
        decodeIndex(i);
        switch (rewardType) {
            case 0:
                return GameState.rewardDescs[rewardAmount];
            case 1:
                return "增加1000金钱";
            case 2:
                return "增加200游戏币";
            case 3:
                switch (rewardAmount) {
                    case 0: return "增加1格道具背包容量";
                    case 1: return "增加3格道具背包容量";
                    case 2: return "增加6格道具背包容量";
                    default: return "";
                }
            case 4:
                switch (rewardAmount) {
                    case 0: return "增加1格放放看背包容量";
                    case 1: return "增加3格放放看背包容量";
                    case 2: return "增加6格放放看背包容量";
                    default: return "";
                }
            case 5: return GameState.bookDescs[rewardAmount];
            default: return "";
        }
    }

    // Uses rewardType/rewardAmount set by the preceding getRewardName call
    private static int getRewardValue(int index) {
        // Case 0 indexes rewardValues with the full list index, which equals rewardAmount because
        // named rewards start at index 0.
        switch (rewardType) {
            case 0:
                return GameState.rewardValues[index];
            case 1:
                return 50;
            case 2:
                return 200;
            case 3:
            case 4:
                switch (rewardAmount) {
                    case 0: return 100;
                    case 1: return 250;
                    case 2: return 500;
                    default: return 0;
                }
            case 5:
                return 200;
            default:
                return 0;
        }
    }

    /**
     * Always reports active, whatever the visibility.
     */
    public final boolean isActive() {
        return true;
    }
}
