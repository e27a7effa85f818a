/*
 * Runs a paged grid menu in battle that lists either placement choices (when mainState is 7) or
 * the current unit's items. Each frame updateNode decides whether the menu is shown and takes over
 * engine.activeMenu. It then consumes buffered direction keys through the four select methods,
 * moves the page so the selection is on it, fills every slot's icon, and sets the name label and
 * the "page/pages" text. isActive later commits the selection to BattleGame and clears
 * BattleGame.busy, which updateNode set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class PagedItemMenu extends SceneNode {
    /**
     * Absolute index into the whole list, not a slot position, so it can exceed the slot count on
     * later pages.
     */
    public int selectedIndex;
    /**
     * Index of the first item on the shown page; it starts at 0 and moves only in steps of the
     * slot count.
     */
    public int pageOffset;
    public int itemCount;

    public PagedItemMenu() {
        super(5);
        this.selectedIndex = 0;
        this.pageOffset = 0;
    }

    public final void updateNode() {
        super.updateNode();
        // While placing and not busy the menu recomputes its visibility; at other times it keeps
        // whatever visibility it already had.
        if ((GameState.mainState == 7) && (!BattleGame.busy)) {
            setVisible((GameState.subState == 1) && (BattleGame.stepCount >= 2) && (!BattleGame.currentUnit().isComputer));
        }
        // Siblings 1 and 2 follow this node's visibility, so hiding the menu hides them too.
        this.parent.children[1].setVisible(isVisible());
        this.parent.children[2].setVisible(isVisible());
        if (!isVisible()) return;
        // Setting busy stops the visibility recomputation above on later frames until isActive
        // clears it.
        BattleGame.busy = true;

        // If the active menu is one of the slot nodes, the selection is set to that slot's
        // position.
        for (int idx = 0; idx < this.children[1].children.length; idx++) {
            if (this.children[1].children[idx] == engine.activeMenu) {
                this.selectedIndex = idx;
            }
        }
        if (engine.activeMenu != this) {
            engine.setMenu(this);
        }

        PlayerData player = BattleGame.currentUnit();

        boolean placing = GameState.mainState == 7;
        this.itemCount = (placing ? BattleGame.choiceCount : player.itemCount);
        // Clamps the selection after the list shrinks; with itemCount 0 it becomes 0.
        if (this.selectedIndex >= this.itemCount) this.selectedIndex = Math.max(this.itemCount - 1, 0);
        // Each handled key is overwritten with -1 so no later reader of keyHistory acts on it
        // again. Left and right step by one item; up and down step by a row of getLayoutMode()
        // items.
        for (int k = 0; k < GameCanvas.keyHistorySize; k++) {
            int key;
            if (((key = GameCanvas.keyHistory[k]) == Canvas.RIGHT) || (key == Canvas.KEY_NUM6) ){
                selectNext(engine.activeMenu);
                GameCanvas.keyHistory[k] = -1;
            }
            if ((key == Canvas.DOWN) || (key == Canvas.KEY_NUM8)) {
                selectAfter(engine.activeMenu);
                GameCanvas.keyHistory[k] = -1;
            }
            if ((key == Canvas.LEFT) || (key == Canvas.KEY_NUM4)) {
                selectPrevious(engine.activeMenu);
                GameCanvas.keyHistory[k] = -1;
            }
            if ((key == Canvas.UP) || (key == Canvas.KEY_NUM2) ){
                selectBefore(engine.activeMenu);
                GameCanvas.keyHistory[k] = -1;
            }
            // Key code 22 while placing passes input to BattleGame.handleInput(false), hides the
            // menu and skips the rest of this frame.
            if ((key == 22) && (placing)) {
                BattleGame.handleInput(false);
                setVisible(false);
                return;
            }
        }
        // Moves the page in whole-page steps until it holds the selection, e.g. with 6 slots and
        // selectedIndex 13 the offset goes 0, 6, 12.
        while (this.selectedIndex < this.pageOffset) {
            this.pageOffset -= this.children[1].children.length;
        }

        while (this.selectedIndex >= this.pageOffset + this.children[1].children.length) {
            this.pageOffset += this.children[1].children.length;
        }

        for (int slot = 0; slot < this.children[1].children.length; slot++) {
            SceneNode child = this.children[1].children[slot];
            int index = slot + this.pageOffset;
            if (placing) {
                // Replaces bits 4 to 7 of the icon's flags with 9 when placing or 5 for items;
                // slots past itemCount get animation index -1.
                child.children[1].flags = (child.children[1].flags & 0xFFFFFF0F | 0x90);
                child.children[1].animation = GameState.cache.loadFrameSet(GameState.animationId);
                child.children[1].setAnimationIndex(index < this.itemCount ? BattleGame.slots[BattleGame.unitIndex][BattleGame.choices[index]].state : -1);
            } else {
                child.children[1].flags = (child.children[1].flags & 0xFFFFFF0F | 0x50);
                child.children[1].animation = BattleGame.hud;
                child.children[1].setAnimationIndex(index < this.itemCount ? GameState.unitAnimIds[player.itemIds[index]] : -1);
            }
            child.children[0].setVisible(this.selectedIndex == index);
        }
        if (this.itemCount == 0) {
            findNodeByPage(6017).text = "";
        }
        else if (placing) {
            findNodeByPage(6017).text = GameState.slotLabels[BattleGame.slots[BattleGame.unitIndex][BattleGame.choices[this.selectedIndex]].stage];
        } else {
            findNodeByPage(6017).text = GameState.unitNames[player.itemIds[this.selectedIndex]];
        }
        this.parent.children[2].setVisible(this.itemCount > 0);
        // With 6 slots, 13 items and offset 12 this shows "3/3"; with 0 items, (0-1)/6 truncates
        // to 0, so it shows "1/1".
        int pageNumber = this.pageOffset / this.children[1].children.length + 1;
        int pageCount = (this.itemCount - 1) / this.children[1].children.length + 1;
        this.children[2].children[0].text = (String.valueOf(pageNumber) + "/" + String.valueOf(pageCount));
    }

    /**
     * Wraps from the last item to 0 only when the node is enabled; otherwise it stays on the last
     * item.
     */
    public final void selectNext(SceneNode node) {
        if (this.selectedIndex + 1 < this.itemCount) {
            this.selectedIndex += 1;
            return;
        }
        if (isEnabled()) this.selectedIndex = 0;
    }

    public final void selectPrevious(SceneNode node)
    {
        if (this.selectedIndex > 0) {
            this.selectedIndex -= 1;
            return;
        }
        if ((isEnabled()) && (this.itemCount > 0))
            this.selectedIndex = (this.itemCount - 1);
    }

    /**
     * Moves up one row. From the top row, when enabled, it goes down the same column to the lowest
     * reachable item and, if that is not on the last row, to the last item. With 3 columns, 7
     * items and index 1, it goes 1, then 4; since row 1 is before row 2, it ends at 6.
     */
    public final void selectBefore(SceneNode node)
    {
        if (this.selectedIndex >= this.children[1].getLayoutMode() ) {
            this.selectedIndex -= this.children[1].getLayoutMode();
            return;
        }
        if (isEnabled()) {
            while (this.selectedIndex + this.children[1].getLayoutMode() < this.itemCount) {
                this.selectedIndex += this.children[1].getLayoutMode();
            }
            if (this.selectedIndex / this.children[1].getLayoutMode() < (this.itemCount - 1) / this.children[1].getLayoutMode())
                this.selectedIndex = (this.itemCount - 1);
        }
    }

    /**
     * Moves down one row, or to the last item when a later row exists but has no item in this
     * column. With 3 columns and 7 items, index 4 gives 6; from 6, when enabled, it wraps to 6 % 3
     * = 0.
     */
    public final void selectAfter(SceneNode node)
    {
        if (this.selectedIndex + this.children[1].getLayoutMode() < this.itemCount) {
            this.selectedIndex += this.children[1].getLayoutMode();
            return;
        }
        if (this.selectedIndex / this.children[1].getLayoutMode() < (this.itemCount - 1) / this.children[1].getLayoutMode()) {
            this.selectedIndex = (this.itemCount - 1);
            return;
        }
        if (isEnabled()) this.selectedIndex %= this.children[1].getLayoutMode();
    }

    /**
     * Commits the selection only for a non-computer active unit: selectChoice when placing,
     * otherwise tryAttack. The menu stays shown only if the last counted list was empty. It always
     * returns true.
     */
    public final boolean isActive()
    {
        boolean placing = GameState.mainState == 7;
        if (placing) {
            if (!BattleGame.activeUnit().isComputer) {
                BattleGame.selectChoice(this.selectedIndex);
                setVisible(this.itemCount == 0);
                BattleGame.busy = false;
            }
        } else if (!BattleGame.activeUnit().isComputer) {
            BattleGame.tryAttack(this.selectedIndex);
            setVisible(this.itemCount == 0);
            BattleGame.busy = false;
        }
        return true;
    }
}
