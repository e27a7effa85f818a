package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    // Screen dimensions used for layout calculations
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static Exception error;
    public static String errorMessage;

    // Resource manager
    public ResourceCache session;
    // Root menu node
    public SceneNode mainMenu = null;
    // Sub-menu node (drawn with a progress bar while a level loads)
    private SceneNode subMenu = null;
    // Currently active menu node
    public SceneNode activeMenu;
    // True when the game is paused due to hideNotify()
    private boolean paused = false;

    // Key set from outside; queued by paint() whenever it changes
    public int pendingKey = -1;
    // Value of pendingKey seen by the previous paint()
    public int lastKey = -1;
    /**
     * Key input system: Two buffers track different aspects of key state.
     *
     * keyQueue: Tracks currently held keys
     * - Keys are added on keyPressed, removed on keyReleased
     * - Array shrinks as keys are released (swap & decrement)
     *
     * keyHistory: Records keys pressed since last poll
     * - Keys are added on keyPressed
     * - Keys are set to -1 when consumed by polling methods
     * - Cleared on next paint() cycle
     *
     * This dual approach allows:
     * - Detecting newly pressed keys (via keyHistory)
     * - Detecting held/repeating keys (via keyQueue)
     */
    public static int[] keyQueue = new int[4];
    public static int keyQueueSize = 0;
    public static int[] keyHistory = new int[4];
    public static int keyHistorySize = 0;
    // Loading progress tracking (0-10000, where 10000 = 100%)
    public int progressStep;
    public int progress = -1;
    // Target level for async loading (used by loadLevel)
    public int targetLevel = -1;
    /**
     * Script system for sequencing UI actions (show/hide menus, audio, etc.).
     * Script opcodes: 0=hideById, 1=showById, 2=setAudio, 3=loadLevel, 4=setMenu, 5=exit
     */
    public byte[] scriptOps = null;
    public int[] scriptArgs = null;
    public int scriptPos;

    public GameCanvas(ResourceCache session) {
        setFullScreenMode(true);

        this.session = session;
        // Load the main menu and the loading screen; a load error is shown by paint
        try {
            SceneNode menu;
            (menu = SceneNode.readNode(this, this.session.openResource(this.session.getWidth()), this.session))
                .loadNode(this.session);
            this.mainMenu = menu;
            (this.subMenu = SceneNode.readNode(this, this.session.openResource(this.session.getHeight()),
                this.session)).loadNode(session);
        } catch (Exception ex) {
            error = ex;
            errorMessage = "load menu";
            return;
        }
    }

    /**
     * Switch to a different active menu node.
     * Calls onFocusLost() on the old menu and onFocusGained() on the new menu.
     */
    public final void setMenu(SceneNode menu) {
        if (this.activeMenu != null) {
            this.activeMenu.onFocusLost();
        }
        if ((this.activeMenu = menu) != null) {
            menu.onFocusGained();
        }
    }

    public void paint(Graphics graphics) {
        if (MenuScreen.restartPending) {
            SmsPurchaseCanvas.instance.refresh();
            SmsPurchaseCanvas.instance.paint(graphics);
            keyHistorySize = 0;
            return;
        }
        if (lastKey != pendingKey && pendingKey != -1) {
            if (keyQueueSize < keyQueue.length) {
                keyQueue[keyQueueSize++] = pendingKey;
            }
            if (keyHistorySize < keyHistory.length) {
                keyHistory[keyHistorySize++] = pendingKey;
            }
        }
        lastKey = pendingKey;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (paused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffffff);
            graphics.drawString("游戏暂停", screenWidth / 2, screenHeight / 3, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("按任意键继续", screenWidth / 2, screenHeight * 2 / 3, Graphics.HCENTER | Graphics.TOP);
            if (consumeKey()) {
                paused = false;
                Audio.resumeMusic();
                resetKeys();
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (error != null) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            if (error.toString() != null) {
                graphics.drawString(error.toString(), 0, 0, 0);
            }
            graphics.drawString(errorMessage, 0, 20, 0);
            return;
        }
        if (mainMenu != null) {
            if (scriptOps != null) {
                runScript();
                paint(graphics);
                return;
            }
            mainMenu.update();
        }
        if (mainMenu != null) {
            mainMenu.paintChildren(graphics);
        } else if (subMenu != null) {
            updateProgressBar();
            subMenu.update();
            subMenu.paintChildren(graphics);
        }
        keyHistorySize = 0;
    }

    /**
     * Factory method to create menu screens based on page ID.
     * Override in subclasses to create game-specific screen types.
     *
     * @param page Screen identifier
     * @return New screen node instance
     */
    public SceneNode createMenu(int page) {
        switch (page) {
            case 101:
                return new TextPager();

            default:
                return new SceneNode(5);
        }
    }

    /**
     * Find a menu by its page ID in the main menu tree.
     *
     * @param page Menu page ID to find
     * @return Menu node, or null if no main menu is loaded
     */
    public final SceneNode findMenu(int page) {
        if (mainMenu == null) {
            return null;
        }

        return mainMenu.findNodeByPage(page);
    }

    /**
     * Translate platform-specific key codes to standard keypad codes (0-9, *, #).
     * Letter keys map to keypad digits; other codes above 32 pass through,
     * soft keys -6/-7 become 21/22, and the rest become game actions.
     *
     * @param keyCode Raw key code from Canvas input events
     * @return Translated key code
     */
    private int mapKey(int keyCode) {
        switch (keyCode) {
            case 98: // 'b' to 8
                return KEY_NUM8;
            case 102: // 'f' to 4
                return KEY_NUM4;
            case 103: // 'g' to 5
                return KEY_NUM5;
            case 104: // 'h' to 6
                return KEY_NUM6;
            case 106: // 'j' to #
                return KEY_POUND;
            case 109: // 'm' to 0
                return KEY_NUM0;
            case 110: // 'n' to 9
                return KEY_NUM9;
            case 114: // 'r' to 1
                return KEY_NUM1;
            case 116: // 't' to 2
                return KEY_NUM2;
            case 117: // 'u' to *
                return KEY_STAR;
            case 118: // 'v' to 7
                return KEY_NUM7;
            case 121: // 'y' to 3
                return KEY_NUM3;
        }
        if (keyCode > 32) {
            return keyCode;
        } else if (keyCode == -6) {
            return 21;
        } else if (keyCode == -7) {
            return 22;
        }
        return getGameAction(keyCode);
    }

    /**
     * Reset all key state buffers.
     */
    public static void resetKeys() {
        keyQueueSize = 0;
        keyHistorySize = 0;
    }

    /**
     * Called when the canvas becomes visible. Clears key state and requests
     * a repaint. Part of the MIDP Displayable lifecycle.
     */
    public void showNotify() {
        resetKeys();
        repaint();
    }

    /**
     * Called when the canvas is hidden. Clears key state and pauses
     * audio unless the refreshed flag is set, in which case only the flag is cleared.
     */
    public void hideNotify() {
        resetKeys();
        if (!ExtraScreen.refreshed) {
            Audio.pauseMusic();
            paused = true;
            return;
        }
        ExtraScreen.refreshed = false;
    }

    /**
     * Called by system when a key is pressed. Translates the key code and
     * adds it to both keyQueue (for held key tracking) and keyHistory (for
     * new key detection). Limited by buffer size (4 keys max).
     */
    public final void keyPressed(int keyCode) {
        Achievements.recordKey(keyCode);

        int action = mapKey(keyCode);

        if (keyQueueSize < keyQueue.length) {
            keyQueue[keyQueueSize++] = action;
        }
        if (keyHistorySize < keyHistory.length) {
            keyHistory[keyHistorySize++] = action;
        }
    }

    /**
     * Called by system when a key is released. Removes the key from
     * keyQueue using swap-remove (O(1) removal). Does NOT remove from
     * keyHistory since that records press events, not current state.
     */
    public final void keyReleased(int keyCode) {
        keyCode = mapKey(keyCode);
        for (int i = 0; i < keyQueueSize; i++) {
            if (keyQueue[i] == keyCode) {
                /**
                 * Swap-remove: replace removed element with last element
                 * and decrement size. O(1) removal but changes order.
                 */
                keyQueue[i] = keyQueue[keyQueueSize - 1];
                keyQueueSize--;
                return;
            }
        }
    }

    /**
     * Check if a specific key code has been pressed since the last poll.
     * Searches keyHistory for the key code.
     */
    public static boolean isKeyHeld(int keyCode) {
        for (int i = 0; i < keyHistorySize; i++) {
            if (keyHistory[i] == keyCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Load a new level, either synchronously or on a loader thread.
     * Progress bar shows during async loading.
     */
    public final void loadLevel(int level, boolean async) {
        SceneNode.musicStarted = false;
        if (!async) {
            try {
                /**
                 * Clear all current menu state before loading new level.
                 */
                mainMenu = null;
                activeMenu = null;
                session.clearSlots();
                if (subMenu != null) {
                    subMenu.saveNode(session);
                }
                SceneNode menu;
                (menu = SceneNode.readNode(this, session.openResource(level), session)).loadNode(session);
                mainMenu = menu;
                return;
            } catch (Exception ex) {
                error = ex;
                errorMessage = "load " + level;
                return;
            }
        }
        targetLevel = level;
        progress = 0;
        mainMenu = null;
        activeMenu = null;
        new Thread(this).start();
    }

    /**
     * Advances the progress value by a shrinking step; jumps to 100%
     * when no steps remain.
     */
    public final void advanceProgress() {
        if (progressStep == 0) {
            /**
             * No steps left - force to 100%
             * progress = 10000 represents 100%
             */
            progress = 10000;
        } else if (progress >= 0) {
            /**
             * Move a fraction of the remaining distance to 100%,
             * so the increments get smaller as loading completes.
             */
            progress += (10000 - progress) / progressStep;

            // Decrement step for next call
            progressStep = progressStep - 1;
        }

        // Yield the CPU briefly
        try {
            Thread.sleep(0L);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Updates sub-menu progress bar display (0-10000 -> width)
     */
    private void updateProgressBar() {
        if (subMenu != null && progress >= 0) {
            // Total bar width from node 10
            short width = subMenu.findNodeByPage(10).getSizeWidth();
            int i = width * progress / 10000;
            // Update child bars (11, 12, 13)
            for (int i1 = 11; i1 <= 13; i1++) {
                subMenu.findNodeByPage(i1).setSizeWidth((short) i);
            }
            // Update percentage text (node 20)
            subMenu.findNodeByPage(20).text = String.valueOf(progress / 100) + "%";
        }
    }

    /**
     * Execute the current script until it starts a level load or completes.
     *
     * ops: Byte array of opcodes
     * args: Int array of arguments for each opcode
     */
    private void runScript() {
        byte[] ops = scriptOps;
        int[] args = scriptArgs;

        /**
         * Execute from current position until a level load or completion
         */
        while (scriptPos < ops.length) {
            switch (ops[scriptPos]) {
                case 0: // Hide menu node by page
                    findMenu(args[scriptPos]).setVisible(false);
                    break;

                case 1: // Show menu node by page
                    findMenu(args[scriptPos]).setVisible(true);
                    break;

                case 2: // Set audio enabled
                    Audio.setMusicOn((args[scriptPos]) != 0);
                    break;

                case 3: // Start loading new level
                    Audio.playMusic(null);
                    loadLevel(args[scriptPos++], true);
                    return;
                case 4: // Switch to different menu
                    setMenu(findMenu(args[scriptPos]));
                    break;

                case 5: // Exit game
                    quitGame();
                    break;

                default:
                    if (handleScript(null, ops[scriptPos], args[scriptPos]) < 0) {
                        scriptPos = ops.length;
                    }
                    break;
            }
            scriptPos++;
        }

        // Script complete
        scriptOps = null;
        scriptArgs = null;
    }

    /**
     * Hook for subclasses; does nothing by default
     */
    public void onMenuLoaded(SceneNode menu) {
    }

    /**
     * Game-specific script opcode handler, override to handle custom opcodes
     */
    public int handleScript(SceneNode menu, int opcode, int arg) {
        return 0;
    }

    /**
     * Main loading thread executed when loadLevel(async=true).
     * Loads the new resource and installs it as the main menu.
     */
    public final void run() {
        try {
            progress = 0;
            session.clearSlots();
            if (subMenu != null) {
                subMenu.saveNode(session);
            }
            SceneNode menu = null;
            progress = 100;
            progressStep = 0;
            menu = SceneNode.readNode(this, session.openResource(targetLevel), session);
            progress = 200;
            menu.countNodes();
            menu.loadNode(session);
            mainMenu = menu;
            return;
        } catch (Exception ex) {
            error = ex;
            errorMessage = "load " + targetLevel;
            return;
        }
    }

    public static void quitGame() {
        GameMidlet.instance.destroyApp(true);
        GameMidlet.instance.reset = true;
    }

    // Consumes the first positive key code in keyHistory; true if one was found
    public static boolean consumeKey() {
        for (int i = 0; i < keyHistorySize; i++) {
            if (keyHistory[i] > 0) {
                keyHistory[i] = -1;
                return true;
            }
        }
        return false;
    }
}
