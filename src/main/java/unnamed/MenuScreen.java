/*
 * Drives the game's menu canvas. Each frame the base class hands menu nodes to onMenuLoaded, which
 * shows, hides or fills each node by its pageId using the shared GameState and BattleGame state,
 * and handleScript runs numbered commands raised by menu scripts. On first paint the canvas loads
 * sound effects. It also handles a level wheel, a unit roster picker, an item shop with five slots
 * and a paged dialog box. The dialog box keeps its place in currentSet and stepIndex, and mapKey,
 * advanceLine and runScript move through it while BattleGame.busy stays set until the last line
 * closes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Menu canvas that builds game-specific menu nodes and updates them each frame. Most of its state
 * is static, so any code can read it.
 */
public final class MenuScreen extends GameCanvas {
    /**
     * Set after every sound resource has loaded, so paint loads them only once. If loading throws,
     * it stays false and the next paint tries again.
     */
    private static boolean resourcesLoaded = false;
    /**
     * Frame counter for the intro animation in animateItems. It stops at 1000 and is pushed ahead
     * to 15 when a key is pressed early.
     */
    public int animFrame = 0;
    /**
     * Raised by the purchase and mode-select pages so that other code can restart. This class
     * never clears it.
     */
    public static boolean restartPending;
    /**
     * Mirrors whether page 1112 is visible on the last frame.
     */
    public static boolean menuActive;
    /**
     * Three parallel tables of child page ids for page 1112. Entry i of each table belongs to
     * choice i, and only the three nodes at selectedIndex are shown.
     */
    public static int[] cmdIdsPrimary   = new int[] {54011, 54012, 54013};
    public static int[] cmdIdsSecondary = new int[] {54031, 54032, 54033};
    public static int[] cmdIdsThird     = new int[] {54021, 54022, 54023};
    /**
     * Current choice on page 1112, from 0 to 2. It wraps at both ends, and it also indexes
     * carrierIds and resourceIds.
     */
    public static int selectedIndex = 0;
    /**
     * Parallel arrays filled by loadResourceTable. They are read by selectedIndex when page 1112
     * builds its request.
     */
    public static String[] carrierIds;
    public static String[] resourceIds;
    public static String   brandName  = "Nokia";
    /**
     * Last node seen with page 101 and page 105, kept so other code can reach them.
     */
    public static SceneNode pendingItem;
    public static SceneNode shopItem;
    /**
     * Set to 0, 1 or 2 by pages 50110, 54321 and 54322 just before restartPending is raised.
     */
    public static int modeCode = 0;
    /**
     * Unit index chosen by script command 31. Page 2004 reads it to pick which unit's details it
     * shows.
     */
    private static int selectedSlot = 0;
    /**
     * Six (x, y) anchor pairs for the six wedges of the level wheel, laid out as x0, y0, x1, y1
     * and so on. updateWheel blends two neighbouring pairs.
     */
    public static int[] rotationTable;
    /**
     * Wheel angle in steps, from 0 to 23. Four steps move one wedge, so six wedges make 24 steps.
     */
    public static int wheelPosition = 0;
    static {
        // Pair k sits at indexes 2k and 2k+1. Pair 0 is (0, 35), and pair 1 is (80, 15).
        int[] t = new int[12];
        t[0] = 0;  t[1] = 35;  t[2] = 80;
        t[3] = 15; t[4] = 61;  t[5] = -38;
        t[6] = 0;  t[7] = -46; t[8] = -61;
        t[9] = -38; t[10] = -80; t[11] = 15;
        rotationTable = t;
    }
    /**
     * Dialog cursor. currentSet picks a row of GameState.sequences, and stepIndex is the index of
     * the next line to show. So the line now on screen is stepIndex - 1.
     */
    public int currentSet;
    public int stepIndex;
    /**
     * Item indexes offered in the five shop slots, chosen without repeats by updateProgressBar.
     */
    public static short[] slotItems = new short[5];
    /**
     * Tells updateSlots to refocus slot 1 and make every slot buyable again. updateProgressBar
     * sets it, and updateSlots clears it.
     */
    public static boolean firstRun = true;

    /**
     * Loads every sound effect listed in GameState.resourceIds once, then draws through the base
     * class. Exceptions from drawing are swallowed, so a failed frame does not stop the canvas.
     */
    public final void paint(Graphics g) {
        if (!resourcesLoaded) {
            try {
                // Sizes the player pool to the resource count before index i is loaded into slot
                // i.
                Audio.resetSfxPlayers(GameState.resourceIds.length);
                for (int i = 0; i < GameState.resourceIds.length; i++) {
                    InputStream in = GameState.cache.openResource(GameState.resourceIds[i]);
                    GameState.cache.getResourceSize(GameState.resourceIds[i]);
                    Audio.loadSfx(in, i);
                }
                resourcesLoaded = true;
            } catch (Exception e) {
            }
        }
        try {
            super.paint(g);
        } catch (Exception e) {
        }
    }

    /**
     * Publishes the cache in GameState.cache, which paint and the dialog methods use to open
     * resources and string tables.
     */
    public MenuScreen(ResourceCache rc) {
        super(rc);
        GameState.cache = rc;
    }

    /**
     * Factory for menu node types by id. Ids 1, 2, 3, 10, 11, 12 and 13 get classes of this game,
     * and any other id falls back to the base class. Ids 10 and 11 build the same class with the
     * flag false or true.
     */
    public final SceneNode createMenu(int id) {
        SceneNode node;
        switch (id) {
            case 1:  node = new SpriteScene();     break;
            case 2:  node = new ImageItem();       break;
            case 3:  node = new ListItem();        break;
            case 10: node = new ExtraScreen(false); break;
            case 11: node = new ExtraScreen(true);  break;
            case 12: node = new RewardList();      break;
            case 13: node = new PagedItemMenu();   break;
            default:
                node = super.createMenu(id);
                break;
        }
        return node;
    }

    /**
     * Intro animation on page 97, one step per call. On frame 0, n0 starts 320 pixels down and
     * reaches y 0 at frame 5. n0_1 appears at frame 5 at y -320 and settles by frame 10. n0_2
     * appears at frame 10 at x -240 and settles by frame 15. n1 appears at frame 20.
     */
    private void animateItems(SceneNode menu) {
        if (menu.isVisible()) {
            // Assumes the menu has at least two children, and that its first child has at least
            // three.
            SceneNode n0   = menu.children[0].children[0];
            SceneNode n0_1 = menu.children[0].children[1];
            SceneNode n0_2 = menu.children[0].children[2];
            SceneNode n1   = menu.children[1];

            if (animFrame < 5) {
                n0.setY((short)((5 - animFrame) * 64));
            } else {
                n0.setY((short)0);
            }
            if (animFrame < 5) {
                n0_1.setVisible(false);
            } else {
                n0_1.setVisible(true);
                if (animFrame < 10) {
                    n0_1.setY((short)((animFrame - 10) * 64));
                } else {
                    n0_1.setY((short)0);
                }
            }
            if (animFrame < 10) {
                n0_2.setVisible(false);
            } else {
                n0_2.setVisible(true);
                if (animFrame < 15) {
                    n0_2.setX((short)((animFrame - 15) * 48));
                } else {
                    n0_2.setX((short)0);
                }
            }
            if (animFrame < 20) {
                n1.setVisible(false);
                // A key pressed before frame 20 clears the key history and jumps to frame 15. The
                // three moving parts are then already in place, and n1 appears five frames later.
                if (keyHistorySize > 0) {
                    keyHistorySize = 0;
                    animFrame = 15;
                }
            } else {
                n1.setVisible(true);
            }
            if (animFrame < 1000) {
                animFrame++;
            }
        }
    }

    /**
     * Reads a resource file made of an int count followed by count pairs of UTF strings, a
     * resource id then a carrier id. These fill the parallel arrays resourceIds and carrierIds.
     */
    public static void loadResourceTable(String path) {
        DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(path));
        try {
            // The arrays are sized from this count before any strings are read. If reading stops
            // early, the remaining entries stay null.
            int count = in.readInt();
            resourceIds = new String[count];
            carrierIds   = new String[count];
            System.out.println(new StringBuffer().append("length->> ").append(count).toString());
            for (int i = 0; i < count; i++) {
                resourceIds[i] = in.readUTF();
                carrierIds[i]   = in.readUTF();
                System.out.println(new StringBuffer().append("resID[i]->> ").append(resourceIds[i]).toString());
                System.out.println(new StringBuffer().append("cid[i]->> ").append(carrierIds[i]).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called for each menu node, every frame. It dispatches on pageId, and unknown ids go to the
     * base class. Most cases set visibility from BattleGame.busy and the GameState.mainState and
     * subState pair. Cases gated on BattleGame.stepCount being at most 2 write text or reset
     * animations only in those first steps, not on every frame.
     */
    public final void onMenuLoaded(SceneNode menu) {
        // Scratch string, used by page 202 to build its message before it is stored in a node.
        String text = null;
        // Visibility from before this frame's update. Pages 113 and 114 use it to spot the frame
        // on which they first appear.
        boolean wasVisible = menu.isVisible();

        switch (menu.pageId) {
            default:
                super.onMenuLoaded(menu);
                break;
            case 97:
                animateItems(menu);
                break;
            case 98:
                // Pages 98 and 99 use opposite tests, so exactly one of the music-on and music-off
                // nodes is visible.
                menu.setVisible(Audio.isMusicOn());
                break;
            case 99:
                menu.setVisible(!Audio.isMusicOn());
                break;
            case 100:
                fillItemSlots(menu);
                break;
            case 101:
                pendingItem = menu;
                menu.setVisible(!BattleGame.busy && GameState.mainState == 0);
                // Takes focus only in the first steps, and only if it is not already the active
                // menu, so later frames do not keep calling setMenu.
                if (menu.isVisible() && BattleGame.stepCount <= 2 && activeMenu != menu) {
                    setMenu(menu);
                }
                break;
            case 102:
                // Hidden while busy, outside mainState 1, or in subStates 0, 5 and 6. Otherwise
                // its children are set by subState.
                if (BattleGame.busy || GameState.mainState != 1 || GameState.subState == 5 || GameState.subState == 6 || GameState.subState == 0) {
                    menu.setVisible(false);
                } else {
                    // Page 14 is hidden first and shown again only in subState 2 while the active
                    // unit has shield turns.
                    SceneNode subMenu = menu.findNodeByPage(14);
                    subMenu.setVisible(false);
                    if (GameState.mainState == 1 && GameState.subState == 2) {
                        subMenu.setVisible(BattleGame.activeUnit().shieldTurns > 0);
                        SceneNode ant = menu.findNodeByPage(11);
                        // Selects the animation 2 + moveCount. For example, a moveCount of 3
                        // selects animation 5.
                        ant.setAnimationIndex(2 + BattleGame.moveCount);
                    }
                    if (GameState.mainState == 1 && GameState.subState != 0 && GameState.subState != 5) {
                        menu.setVisible(true);
                        SceneNode steps    = menu.findNodeByPage(11);
                        SceneNode flames   = menu.findNodeByPage(12);
                        SceneNode pills    = menu.findNodeByPage(13);
                        switch (GameState.subState) {
                            default:
                                break;
                            case 1:
                                menu.setAnimationIndex(-1);
                                steps.setVisible(false);
                                // The flames restart from their first frame only when they change
                                // from hidden to shown, so an animation already running is not
                                // reset.
                                if (!flames.isVisible()) flames.resetAnimationFrame();
                                flames.setVisible(true);
                                break;
                            case 2:
                                steps.setVisible(true);
                                flames.setVisible(false);
                                if (BattleGame.stepCount < 3) pills.setVisible(true);
                                break;
                            case 3:
                                menu.setVisible(false);
                                pills.setVisible(false);
                                steps.setVisible(false);
                                break;
                            case 4:
                                pills.setVisible(false);
                                steps.setVisible(true);
                                menu.setAnimationIndex(1);
                                break;
                        }
                    }
                }
                break;
            case 103:
                // Shown only when the active unit is not computer-controlled. The card name and
                // value are copied in during the first steps.
                menu.setVisible(!BattleGame.busy && GameState.mainState == 3 && GameState.subState == 1 && !BattleGame.activeUnit().isComputer);
                if (menu.isVisible() && BattleGame.stepCount <= 2) {
                    menu.findNodeByPage(11).text = BattleGame.targetCard.name;
                    menu.findNodeByPage(12).text = String.valueOf(BattleGame.targetCard.value);
                }
                break;
            case 104:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 3 && GameState.subState == 99);
                break;
            case 105:
                shopItem = menu;
                menu.setVisible(!BattleGame.busy && GameState.mainState == 3 && GameState.subState == 2);
                if (menu.isVisible() && BattleGame.stepCount <= 2) {
                    // The text comes from the target card's getSellPrice instead of its value
                    // field.
                    menu.findNodeByPage(12).text = String.valueOf(BattleGame.targetCard.getSellPrice());
                }
                break;
            case 106:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 3 && GameState.subState == 3);
                if (menu.isVisible() && BattleGame.stepCount <= 2) {
                    menu.findNodeByPage(11).text = BattleGame.targetCard.name;
                    menu.findNodeByPage(12).text = String.valueOf(BattleGame.targetCard.value);
                }
                break;
            case 107:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 3 && GameState.subState == 4 && BattleGame.groupType == 1);
                // Pages 107 and 108 share subState 4 and split on groupType, 1 or 2. The same
                // groupIndex picks a name or a description.
                if (menu.isVisible()) menu.findNodeByPage(11).text = GameState.groupNames[BattleGame.groupIndex];
                break;
            case 108:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 3 && GameState.subState == 4 && BattleGame.groupType == 2);
                if (menu.isVisible()) menu.findNodeByPage(11).text = GameState.groupDescs[BattleGame.groupIndex];
                break;
            case 109:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 3 && GameState.subState == 32);
                break;
            case 110:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 1 && GameState.subState == 4 && BattleGame.stepCount > 1);
                if (menu.isVisible()) {
                    SceneNode ant;
                    // findMenu can return null, so both lookups are checked before isVisible. A
                    // visible page 501 or 401 hides this one.
                    if ((ant = findMenu(501)) != null && ant.isVisible()) {
                        menu.setVisible(false);
                    } else {
                        if ((ant = findMenu(401)) != null && ant.isVisible()) {
                            menu.setVisible(false);
                        }
                    }
                }
                break;
            case 111:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 1 && GameState.subState == 3);
                if (BattleGame.stepCount <= 2) menu.resetAnimationFrame();
                break;
            case 112:
                // Shows itself and takes focus only on entering mainState 6, subState 1. This case
                // never hides it.
                if (!menu.isVisible() && !BattleGame.busy && GameState.mainState == 6 && GameState.subState == 1) {
                    menu.setVisible(true);
                    setMenu(menu);
                }
                break;
            case 113:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 5 && GameState.subState == 2);
                // Only on the frame the page appears, child 10 is shown and restarted and child 11
                // is hidden. Later frames leave them as they are.
                if (!wasVisible && menu.isVisible()) {
                    menu.findNodeByPage(10).setVisible(true);
                    menu.findNodeByPage(10).resetAnimationFrame();
                    menu.findNodeByPage(11).setVisible(false);
                }
                break;
            case 114:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 5 && GameState.subState == 1);
                if (!wasVisible && menu.isVisible()) {
                    menu.findNodeByPage(10).setVisible(true);
                    menu.findNodeByPage(10).resetAnimationFrame();
                    menu.findNodeByPage(11).setVisible(false);
                }
                break;
            case 116:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 3 && GameState.subState == 60);
                if (menu.isVisible()) {
                    break;
                }
                break;
            case 117:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 1 && GameState.subState == 5);
                if (menu.isVisible()) {
                    text = null;
                }
                break;
            case 118:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 1 && GameState.subState == 6);
                break;
            case 119:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 5 && GameState.subState == 5);
                break;
            case 120:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 5 && GameState.subState == 3);
                if (menu.isVisible() && BattleGame.stepCount <= 2) {
                    fillDetails(menu);
                }
                break;
            case 121:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 5 && GameState.subState == 4);
                if (menu.isVisible() && BattleGame.stepCount <= 2) {
                    fillRanking(menu);
                }
                break;
            case 127:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 7 && GameState.subState == 0);
                if (BattleGame.stepCount <= 2) menu.resetAnimationFrame();
                break;
            case 200:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 3 && GameState.subState == 101);
                break;
            case 201:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 3 && GameState.subState == 102);
                break;
            case 202:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 3 && GameState.subState == 103);
                if (menu.isVisible()) {
                    // Picks a message by the range of lastReward. A value from 1000 to 5000 fills
                    // template page 1. A negative value fills page 2 with its absolute value, for
                    // example -300 gives 300. A value from 10000 to 19999 fills page 3 with a unit
                    // name, for example 10003 gives unitNames[3]. Any other value uses page 4 as
                    // it stands.
                    if (BattleGame.lastReward >= 1000 && BattleGame.lastReward <= 5000) {
                        String raw  = menu.findNodeByPage(1).text;
                        // The template must contain the marker, because indexOf returns -1
                        // otherwise and substring(0, -1) throws. The two characters of the marker
                        // are dropped, so with a lastReward of 2500, the text before the marker,
                        // then 2500, then the text after it are joined.
                        int marker  = raw.indexOf("%d");
                        text = new StringBuffer()
                            .append(raw.substring(0, marker))
                            .append(String.valueOf(BattleGame.lastReward))
                            .append(raw.substring(marker + 2, raw.length()))
                            .toString();
                    } else if (BattleGame.lastReward < 0) {
                        String raw  = menu.findNodeByPage(2).text;
                        int marker  = raw.indexOf("%d");
                        text = new StringBuffer()
                            .append(raw.substring(0, marker))
                            .append(String.valueOf(-BattleGame.lastReward))
                            .append(raw.substring(marker + 2, raw.length()))
                            .toString();
                    } else if (BattleGame.lastReward >= 10000 && BattleGame.lastReward < 20000) {
                        String raw  = menu.findNodeByPage(3).text;
                        int marker  = raw.indexOf("%s");
                        text = new StringBuffer()
                            .append(raw.substring(0, marker))
                            .append(GameState.unitNames[BattleGame.lastReward - 10000])
                            .append(raw.substring(marker + 2, raw.length()))
                            .toString();
                    } else {
                        text = menu.findNodeByPage(4).text;
                    }
                    menu.findNodeByPage(10).text = text;
                }
                break;
            case 251:
                Achievements.achievementMenu = menu;
                // Stores the shop node in Achievements, then refreshes its slot labels and focus
                // every frame while it is shown.
                if (menu.isVisible()) updateSlots(menu);
                break;
            case 253:
                Achievements.listMenu = menu;
                break;
            case 260:
                break;
            case 271:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 3 && (GameState.subState == 55 || GameState.subState == 52));
                break;
            case 272:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 3 && GameState.subState == 54);
                break;
            case 273:
                menu.setVisible(!BattleGame.busy && GameState.mainState == 3 && GameState.subState == 21);
                break;
            case 274:
                // Two states use this page. In mainState 3, subState 98, the message is built once
                // when the page first appears. In mainState 1, subState 7, it is rebuilt every
                // frame. In any other state it is hidden.
                if (GameState.mainState == 3 && GameState.subState == 98) {
                    if (!menu.isVisible()) {
                        SceneNode sub = menu.findNodeByPage(10);
                        menu.setVisible(true);
                        // Children 0 to 5 of page 10 hold the message templates. actionResult 3
                        // picks child 2, 3 or 4 by the sign of prevMode, and a result outside 1 to
                        // 4 leaves the text as it was.
                        switch (BattleGame.actionResult) {
                            case 1:
                                sub.text = GraphicsUtil.formatTemplate(sub.children[0].text, GameState.unitNames[BattleGame.chosenIdx]);
                                break;
                            case 2:
                                sub.text = sub.children[1].text;
                                break;
                            case 3:
                                int bonus = BattleGame.prevMode;
                                if (bonus > 0) {
                                    sub.text = GraphicsUtil.formatTemplate(sub.children[2].text, String.valueOf(bonus));
                                } else if (bonus < 0) {
                                    sub.text = GraphicsUtil.formatTemplate(sub.children[4].text, String.valueOf(-bonus));
                                } else {
                                    sub.text = sub.children[3].text;
                                }
                                break;
                            case 4:
                                sub.text = sub.children[5].text;
                                break;
                        }
                    }
                    break;
                }
                if (GameState.mainState == 1 && GameState.subState == 7) {
                    menu.setVisible(true);
                    SceneNode sub = menu.findNodeByPage(10);
                    SceneNode cs  = sub.children[6];
                    // Joins the current unit's name, the joining text in child 6 and the chosen
                    // unit's name, with no spaces added.
                    sub.text = new StringBuffer()
                        .append(BattleGame.currentUnit().name)
                        .append(cs.text)
                        .append(GameState.unitNames[BattleGame.chosenIdx])
                        .toString();
                } else {
                    menu.setVisible(false);
                }
                break;
            case 275:
                // One-shot. It consumes the blocked flag, shows the page and sets busy, and
                // nothing here hides the page again.
                if (BattleGame.blocked) {
                    BattleGame.blocked = false;
                    menu.setVisible(true);
                    BattleGame.busy = true;
                }
                break;
            case 301:
                updateWheel(menu);
                break;
            case 406:
                updateMenuState(menu);
                break;
            case 407:
                updateSelection(menu);
                break;
            case 511:
                if (menu.isVisible()) {
                    // Each key in the history triggers one action, such as 1 adding 10000 cash or
                    // 2 adding 1000 credits. Unknown keys skip the isActive call.
                    for (int i = 0; i < keyHistorySize; i++) {
                        switch (keyHistory[i]) {
                            default:
                                continue;
                            case Canvas.KEY_NUM1:
                                BattleGame.currentUnit().money += 10000;
                                break;
                            case Canvas.KEY_NUM2:
                                BattleGame.currentUnit().mana += 1000;
                                break;
                            case Canvas.KEY_NUM7:
                                BattleGame.currentUnit().addItem(BattleGame.rng.nextInt(GameState.unitNames.length));
                                break;
                            case Canvas.KEY_NUM8:
                                menu.children[0].isActive();
                                break;
                            case Canvas.KEY_NUM9:
                                Audio.playSfx(1);
                                BattleGame.savedUnitIndex = BattleGame.unitIndex;
                                BattleGame.enterModeWith(5, 5);
                                break;
                        }
                        // Runs once for each recognised key. A key such as 2 leads to this call
                        // after its own action.
                        menu.isActive();
                    }
                }
                break;
            case 1003:
                Achievements.rewardMenu = menu;
                break;
            case 1004:
                Achievements.shareMenu = menu;
                break;
            case 1111:
                // When shown, it hides itself first, asks the platform to open the address from
                // the SMS SDK, and then exits the MIDlet even if the request failed.
                if (menu.isVisible()) {
                    menu.setVisible(false);
                    try {
                        String url = SmsPurchaseCanvas.smsSdk.getGameCenterUrl();
                        ((MIDlet) GameMidlet.instance).platformRequest(url);
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                    GameMidlet.instance.exit();
                }
                break;
            case 1112:
                menuActive = menu.isVisible();
                if (menu.isVisible()) {
                    // Shows the three nodes of selectedIndex and hides those of the other two
                    // choices.
                    for (int i = 0; i < cmdIdsPrimary.length; i++) {
                        if (i == selectedIndex) {
                            menu.findNodeByPage(cmdIdsPrimary[i]).setVisible(true);
                            menu.findNodeByPage(cmdIdsSecondary[i]).setVisible(true);
                            menu.findNodeByPage(cmdIdsThird[i]).setVisible(true);
                        } else {
                            menu.findNodeByPage(cmdIdsPrimary[i]).setVisible(false);
                            menu.findNodeByPage(cmdIdsSecondary[i]).setVisible(false);
                            menu.findNodeByPage(cmdIdsThird[i]).setVisible(false);
                        }
                    }
                    // Left and 4 step back, and right and 6 step forward, wrapping at the ends.
                    // For example, left from 0 gives 2. Each change sets SceneNode.startOffsetB to
                    // the negative scroll speed.
                    if (GameCanvas.isKeyHeld(Canvas.LEFT) || GameCanvas.isKeyHeld(Canvas.KEY_NUM4)) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        } else {
                            selectedIndex = cmdIdsPrimary.length - 1;
                        }
                        SceneNode.startOffsetB = -SceneNode.scrollSpeed;
                    } else if (GameCanvas.isKeyHeld(Canvas.RIGHT) || GameCanvas.isKeyHeld(Canvas.KEY_NUM6)) {
                        if (selectedIndex < cmdIdsPrimary.length - 1) {
                            selectedIndex++;
                        } else {
                            selectedIndex = 0;
                        }
                        SceneNode.startOffsetB = -SceneNode.scrollSpeed;
                    } else if (GameCanvas.isKeyHeld(21)) {
                        String series = SmsPurchaseCanvas.smsSdk.getTerm();
                        try {
                            String dlUrl = new StringBuffer()
                                .append("http://g.3g.qq.com/g/s?cid=")
                                .append(carrierIds[selectedIndex])
                                .append("&aid=g_downApp&downType=bySeries&resId=")
                                .append(resourceIds[selectedIndex])
                                .append("&chargeMethod=S&feeType=F&brand=")
                                .append(brandName)
                                .append("&series=")
                                .append(series)
                                .toString();
                            ((MIDlet) GameMidlet.instance).platformRequest(dlUrl);
                        } catch (ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }
                        GameMidlet.instance.exit();
                    }
                }
                break;
            case 1113:
                if (menu.isVisible() && GameCanvas.isKeyHeld(22)) {
                    SceneNode.startOffsetB = -SceneNode.scrollSpeed;
                }
                break;
            case 1746:
                // Shown only in mainState 7, subState 2, for a unit that is not
                // computer-controlled and while not busy.
                if (GameState.mainState == 7 && GameState.subState == 2) {
                    if (!BattleGame.activeUnit().isComputer) {
                        menu.setVisible(!BattleGame.busy && GameState.mainState == 7 && GameState.subState == 2);
                    } else {
                        menu.setVisible(false);
                    }
                } else {
                    menu.setVisible(false);
                }
                break;
            case 2000:
                // When shown, it saves the game once and swaps itself for page 2001. Hiding itself
                // here stops the save from running again on the next frame.
                if (menu.isVisible()) {
                    BattleGame.saveGame();
                    menu.setVisible(false);
                    findMenu(2001).setVisible(true);
                }
                break;
            case 2003:
                SceneNode grid = menu.children[1];
                // Cell i stands for unit i. Dead units cannot take focus and show their marker in
                // child 2. Cells with no unit behind them cannot take focus and lose their sprite
                // through animation index -1.
                for (int i = 0; i < grid.children.length; i++) {
                    SceneNode cell = grid.children[i];
                    if (i < BattleGame.units.length) {
                        cell.setFocusable(!BattleGame.units[i].dead);
                        cell.children[1].setAnimationIndex(BattleGame.units[i].spriteRow);
                        cell.children[2].setVisible(BattleGame.units[i].dead);
                    } else {
                        cell.setFocusable(false);
                        cell.children[1].setAnimationIndex(-1);
                        cell.children[2].setVisible(false);
                    }
                }
                break;
            case 2004:
                // Reads the unit picked by script command 31, which must be a valid index into
                // BattleGame.units.
                PlayerData unit = BattleGame.units[selectedSlot];
                SceneNode detail = menu.children[1];
                detail.children[0].setAnimationIndex(unit.variant);
                setPriceText(detail.children[1], unit.money);
                setPriceText(detail.children[2], unit.countLinkedAuras());
                setPriceText(detail.children[3], unit.mana);
                break;
            case 3000: // dialog box: a key press advances or steps back through the lines
                SceneNode tx = menu;
                // Acts only while the low 16 bits of the timer are non-zero, then reloads the
                // timer with the same constant that showLine uses.
                if (tx.isVisible() && (tx.timer & 65535) > 0) {
                    tx.timer = 1073676288;
                    for (int i = 0; i < keyHistorySize; i++) {
                        int key = keyHistory[i];
                        // While the back panel is visible, keys 2, 4, up and left page backward.
                        if (tx.children[3].isVisible()
                            && (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM4 || key == Canvas.UP || key == Canvas.LEFT)) {
                            runScript();
                            // Returns after handling one key, so each frame moves the dialog by at
                            // most one page or line.
                            return;
                        }
                        // Any other non-negative key except 0 advances one line. The key is set
                        // to -1 so it is not used again.
                        if (key > -1 && key != Canvas.KEY_NUM0) {
                            advanceLine();
                            // The key is marked as used by setting it to -1.
                            keyHistory[i] = -1;
                            return;
                        }
                    }
                    // Key 0 advances only the front panel, and it is read from keyQueue rather
                    // than keyHistory.
                    if (tx.children[2].isVisible()) {
                        for (int i = 0; i < keyQueueSize; i++) {
                            int key = keyQueue[i];
                            if (key == Canvas.KEY_NUM0) {
                                advanceLine();
                                break;
                            }
                        }
                    }
                }
                break;
            case 6112:
                menu.children[1].text = String.valueOf(BattleGame.currentUnit().mana);
                break;
            case 10091:
                // The animation index is levelIndex shifted by a fixed offset of 87.
                menu.setAnimationIndex(BattleGame.levelIndex + 87);
                break;
            case 10092:
                menu.text = GameState.stageNames[BattleGame.levelIndex];
                break;
            case 40020:
                // Mirrors this page's visibility into BattleGame.scrollingText on every frame.
                BattleGame.scrollingText = menu.isVisible();
                break;
            case 50110:
                // Shown only after an SMS has been sent, and never while a saved game is being
                // restored.
                menu.setVisible(SmsPurchaseCanvas.smsSent);
                if (BattleGame.restoring) {
                    menu.setVisible(false);
                }
                // The confirm keys count only while this page holds focus. They choose modeCode 0,
                // flag a restart and put Achievements into screen state 1. Pages 54321 and 54322
                // do the same with modes 1 and 2, without the focus check.
                if (menu.isVisible() && activeMenu == menu) {
                    if (GameCanvas.isKeyHeld(21) || GameCanvas.isKeyHeld(Canvas.FIRE) || GameCanvas.isKeyHeld(Canvas.KEY_NUM5)) {
                        modeCode = 0;
                        restartPending = true;
                        Achievements.screenMode = 0;
                        Achievements.screenState = 1;
                        SmsPurchaseCanvas.resetTouch();
                        Achievements.refresh();
                    }
                }
                break;
            case 54321:
                if (menu.isVisible() && (GameCanvas.isKeyHeld(21) || GameCanvas.isKeyHeld(Canvas.FIRE))) {
                    modeCode = 1;
                    restartPending = true;
                    Achievements.screenMode = 0;
                    Achievements.screenState = 1;
                    SmsPurchaseCanvas.resetTouch();
                    Achievements.refresh();
                }
                break;
            case 54322:
                if (menu.isVisible() && (GameCanvas.isKeyHeld(21) || GameCanvas.isKeyHeld(Canvas.FIRE))) {
                    modeCode = 2;
                    restartPending = true;
                    Achievements.screenMode = 0;
                    Achievements.screenState = 1;
                    SmsPurchaseCanvas.resetTouch();
                    Achievements.refresh();
                }
                break;
            case 62001:
                if (menu.isVisible() && activeMenu == menu
                    && (GameCanvas.isKeyHeld(Canvas.KEY_NUM5) || GameCanvas.isKeyHeld(21) || GameCanvas.isKeyHeld(Canvas.FIRE))) {
                    // On a confirm key, sets the scroll offset to a third of the screen height
                    // above and starts the scrolling text.
                    SceneNode.startOffsetB = -screenHeight / 3;
                    BattleGame.scrollingText = true;
                }
                break;
        }
    }

    /**
     * Fills a template held in the node's first child with the number and writes the result into
     * the node's own text. The template in the child stays as it was.
     */
    private static void setPriceText(SceneNode node, int value) {
        node.text = GraphicsUtil.formatTemplate(node.children[0].text, String.valueOf(value));
    }

    /**
     * Side panel listing up to four living units, starting with the current one. It stays hidden
     * while busy and in states not listed below.
     */
    private static void fillItemSlots(SceneNode slotMenu) {
        slotMenu.setVisible(false);
        if (!BattleGame.busy) {
            switch (GameState.mainState) {
                case 1:
                case 2:
                case 4:
                    slotMenu.setVisible(true);
                    break;
                case 3:
                    switch (GameState.subState) {
                        case 0:
                        case 2:
                        case 30:
                        case 50:
                        case 51:
                        case 60:
                        case 100:
                            slotMenu.setVisible(true);
                            break;
                    }
                    break;
                case 5:
                    slotMenu.setVisible(true);
                    break;
            }
            if (!slotMenu.isVisible()) return;
            slotMenu.setVisible(true);
            // Counts units scanned so far, so that across all four slots each unit is looked at
            // once at most.
            int totalUnits = BattleGame.units.length;
            int scanned    = 0;
            slotMenu.findNodeByPage(30).setAnimationIndex(BattleGame.units[BattleGame.unitIndex].spriteRow);
            for (int i = 0; i < 4; i++) {
                SceneNode nameNode  = slotMenu.findNodeByPage(10 + i);
                SceneNode valueNode = slotMenu.findNodeByPage(20 + i);
                nameNode.setVisible(false);
                valueNode.setVisible(false);
                if (scanned < totalUnits) {
                    PlayerData u;
                    // Walks forward from unitIndex, wrapping, and skips dead units other than the
                    // active one. For example, with 4 units, unitIndex 2 and unit 3 dead, the
                    // slots get units 2, 0 and 1, and slot 3 stays hidden because the scan has
                    // reached 4.
                    do {
                        int idx = (BattleGame.unitIndex + scanned++) % BattleGame.units.length;
                        u = BattleGame.units[idx];
                    } while (u.dead && u != BattleGame.activeUnit() && scanned < totalUnits);
                    // The loop can stop on a dead unit when the scan runs out, so this check keeps
                    // such a slot hidden.
                    if (!u.dead || u == BattleGame.activeUnit()) {
                        if (i == 0) {
                            // Only the first slot, the current unit, fills the mana figure and
                            // shows the human or computer marker.
                            slotMenu.findNodeByPage(31).text = String.valueOf(u.mana);
                            slotMenu.findNodeByPage(32).setVisible(!u.isComputer);
                            slotMenu.findNodeByPage(33).setVisible(u.isComputer);
                        }
                        nameNode.setVisible(true);
                        valueNode.setVisible(true);
                        nameNode.setAnimationIndex(u.variant);
                        // A positive money value is shown in one color. Zero or a negative value
                        // is shown as its absolute value in a second color, so -50 shows as 50 and
                        // 0 shows as 0.
                        if (u.money > 0) {
                            valueNode.textColor = 16777215;
                            valueNode.text  = String.valueOf(u.money);
                        } else {
                            valueNode.textColor = 16711680;
                            valueNode.text  = String.valueOf(-u.money);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs a script command on a target node. It returns -1 when a check in command 30 fails and 0
     * in every other case. Command 30 carries a sub-command in arg, command 31 stores a slot, and
     * command 33 buys from the shop or passes input to the game.
     */
    public final int handleScript(SceneNode target, int cmd, int arg) {
        switch (cmd) {
            case 30:
                switch (arg) {
                    default:
                        break;
                    case 0:
                        BattleGame.reset();
                        break;
                    case 1:
                        BattleGame.busy = true;
                        break;
                    case 2:
                        BattleGame.busy = false;
                        break;
                    case 3:
                        // Sub-commands 3, 4 and 7 are checks. 3 fails when a save exists, 4 fails
                        // when loading fails, and 7 fails while restoring.
                        if (BattleGame.hasSave()) return -1;
                        break;
                    case 4:
                        if (!BattleGame.loadGameState()) return -1;
                        break;
                    case 5:
                        BattleGame.restoring = false;
                        break;
                    case 6:
                        BattleGame.restoring = true;
                        break;
                    case 7:
                        if (BattleGame.restoring) return -1;
                        break;
                    case 20:
                        // Changing the level is ignored while page 250 is visible.
                        if (findMenu(250).isVisible()) break;
                        // Steps back with wrap-around. Adding the length first keeps the value
                        // non-negative, so with six levels, index 0 becomes 5.
                        BattleGame.levelIndex = (BattleGame.levelIndex + GameState.levelTable.length - 1) % GameState.levelTable.length;
                        break;
                    case 21:
                        if (findMenu(250).isVisible()) break;
                        BattleGame.levelIndex = (BattleGame.levelIndex + 1) % GameState.levelTable.length;
                        break;
                    case 22:
                        // Steps the unit type in the current roster slot, then lets chooseSlot
                        // move further the same way past types that are taken or locked.
                        BattleGame.unitIds[BattleGame.unitCounter] = (BattleGame.unitIds[BattleGame.unitCounter] + GameState.unitDefs.length - 1) % GameState.unitDefs.length;
                        chooseSlot(true);
                        break;
                    case 23:
                        BattleGame.unitIds[BattleGame.unitCounter] = (BattleGame.unitIds[BattleGame.unitCounter] + 1) % GameState.unitDefs.length;
                        chooseSlot(false);
                        break;
                    case 28:
                        if (BattleGame.unitCounter > 0) BattleGame.unitCounter--;
                        break;
                    case 29:
                        // Marks the current slot as empty (-1) and moves to the next one.
                        // Sub-command 30 moves on and keeps the slot's type.
                        BattleGame.unitIds[BattleGame.unitCounter++] = -1;
                        break;
                    case 30:
                        BattleGame.unitCounter++;
                        break;
                    case 40: {
                        SceneNode rp = findMenu(260);
                        SceneNode tm = rp.findNodeByPage(1003);
                        SceneNode lp = rp.findNodeByPage(1010);
                        // While page 1010 is shown, the command only triggers its nested child.
                        if (lp.isVisible()) {
                            lp.children[1].children[1].children[0].isActive();
                            return 0;
                        }
                        // A resultKind other than -1 means an event has already been rolled, so
                        // further picks are ignored.
                        if (BattleGame.resultKind != -1) return 0;
                        // With less than 5 mana, page 1003 is swapped for page 1004 and nothing is
                        // rolled.
                        if (BattleGame.currentUnit().mana < 5) {
                            rp.findNodeByPage(1003).setVisible(false);
                            rp.findNodeByPage(1004).setVisible(true);
                            break;
                        }
                        BattleGame.rollEvent(target.pageId);
                        target.resetAnimationIndex(7);
                        SceneNode eventNode = null;
                        // Kind 1 uses child 2 and kind 2 uses child 1. The chosen node is placed
                        // at the target's position, and any other kind shows nothing here.
                        switch (BattleGame.resultKind) {
                            case 1: eventNode = tm.children[2]; break;
                            case 2: eventNode = tm.children[1]; break;
                        }
                        if (eventNode != null) {
                            eventNode.setVisible(true);
                            eventNode.position = target.position;
                        }
                        tm.findNodeByPage(5031).setVisible(false);
                        break;
                    }
                    case 42: {
                        SceneNode rp = findMenu(260);
                        // Acts only for the node that matches lastResult. It clears lastResult so
                        // the reveal happens once, and shows page 1007, 1006 or 1005 for result
                        // kinds 0, 1 and 2.
                        if (target.pageId == BattleGame.lastResult) {
                            rp.findNodeByPage(1003).setVisible(false);
                            target.setAnimationIndex(-1);
                            BattleGame.lastResult = -1;
                            switch (BattleGame.resultKind) {
                                case 0: rp.findNodeByPage(1007).setVisible(true); break;
                                case 1: rp.findNodeByPage(1006).setVisible(true); break;
                                case 2: rp.findNodeByPage(1005).setVisible(true); break;
                            }
                        }
                        break;
                    }
                }
                break;
            case 31:
                selectedSlot = arg;
                break;
            default:
                break;
            case 33: {
                SceneNode equipMenu = findMenu(251);
                if (equipMenu != null && equipMenu.isVisible()) {
                    SceneNode eqA = findMenu(252);
                    SceneNode eqB = findMenu(253);
                    // If either refusal page is showing, this command only dismisses both of them.
                    if (!eqA.isVisible() && !eqB.isVisible()) {
                        SceneNode slots = findMenu(251);
                        // Finds which of slots 1 to 5 has focus. Slot i sells slotItems[i - 1].
                        for (int i = 1; i <= 5; i++) {
                            SceneNode slot = slots.findNodeByPage(i);
                            if (slot == activeMenu) {
                                // Refuses when the active unit already holds 6 items, or has less
                                // mana than the item costs. Otherwise it buys: it locks the slot,
                                // takes the cost and adds the item.
                                if (BattleGame.activeUnit().itemCount == 6) {
                                    equipMenu.setVisible(false);
                                    eqA.setVisible(true);
                                } else if (BattleGame.activeUnit().mana < GameState.itemCosts[slotItems[i - 1]]) {
                                    equipMenu.setVisible(false);
                                    eqB.setVisible(true);
                                } else {
                                    slot.setFocusable(false);
                                    BattleGame.activeUnit().mana -= GameState.itemCosts[slotItems[i - 1]];
                                    BattleGame.activeUnit().addItem(slotItems[i - 1]);
                                    boolean advanced = false;
                                    // Moves focus to the next buyable slot, wrapping from 5 back
                                    // to 1. For i = 4, it tries slots 5, 1, 2, 3 and then 4, which
                                    // was just locked. With none left, focus is cleared.
                                    for (int j = i + 1; j <= i + 5; j++) {
                                        int next = j > 5 ? j - 5 : j;
                                        SceneNode candidate = slots.findNodeByPage(next);
                                        if (candidate.isFocusable()) {
                                            setMenu(candidate);
                                            advanced = true;
                                            break;
                                        }
                                    }
                                    if (!advanced) setMenu(null);
                                }
                                break;
                            }
                        }
                    } else {
                        eqA.setVisible(false);
                        eqB.setVisible(false);
                    }
                } else {
                    // Outside the shop, this command is passed to the game as a yes or no on arg.
                    BattleGame.handleInput(arg != 0);
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Turns the level wheel one step per frame toward the selected level, lays out the six wedges,
     * and shows the play, resume or locked controls.
     */
    private void updateWheel(SceneNode menu) {
        // turn the wheel one step toward the selected level, faster when far away
        int target = (6 - BattleGame.levelIndex) % 6 * 4;
        if (wheelPosition != target) {
            // fwd is the distance turning down and back is the distance turning up. The shorter
            // way wins, and the speed is 2 when both exceed 5 and 3 when both exceed 8. For
            // example, going from 0 to target 16, fwd is 8 and back is 16, so the wheel moves to
            // 22, then 20, 19, 18, 17 and 16.
            int fwd  = (wheelPosition - target + 24) % 24;
            int back = (target - wheelPosition + 24) % 24;
            int speed = 1;
            if (fwd > 5 && back > 5)  speed = 2;
            if (fwd > 8 && back > 8)  speed = 3;
            wheelPosition = fwd < back
                ? (wheelPosition + 24 - speed) % 24
                : (wheelPosition + speed) % 24;
        }
        for (int i = 0; i < 6; i++) {
            SceneNode wedge = menu.children[i];
            wedge.children[0].setVisible(i >= GameState.unlockLevel);
            // Each wedge sits between anchor pair (wheelPosition / 4 + i) and the pair after it,
            // and r from 0 to 3 blends the two. With wheelPosition 5 and i 0, r is 1 and the pairs
            // are (80, 15) and (61, -38), giving x = (240 + 61) / 4 = 75 and y = (45 - 38) / 4 =
            // 1.
            int base = (wheelPosition / 4 + i) * 2;
            int pos  = ((wheelPosition / 4 + i) * 4 + wheelPosition % 4) % 24;
            // When the wedge's step position is from 7 to 17, it uses the other frame set, i + 6.
            wedge.setAnimationIndex((pos * 4 < 72 && pos * 4 > 24) ? i + 6 : i);
            int r = wheelPosition % 4;
            int ax = rotationTable[base % 12];
            int ay = rotationTable[(base + 1) % 12];
            int bx = rotationTable[(base + 2) % 12];
            int by = rotationTable[(base + 3) % 12];
            wedge.setXY((short)((ax * (4 - r) + bx * r) / 4),
                        (short)((ay * (4 - r) + by * r) / 4));
        }
        SceneNode autoWin = findMenu(250);
        boolean not = !autoWin.isVisible();
        // Children 6, 7 and 8 are the start, resume and locked controls. All three are hidden
        // while page 250 is visible.
        menu.children[6].setVisible(not && BattleGame.levelIndex < GameState.unlockLevel && !BattleGame.restoring);
        menu.children[7].setVisible(not && BattleGame.levelIndex < GameState.unlockLevel && BattleGame.restoring);
        menu.children[8].setVisible(not && BattleGame.levelIndex >= GameState.unlockLevel);
        // On level 1, if the game can still be unlocked further by SMS and no SMS has been sent, a
        // confirm key flags a restart and Achievements screen state 0. modeCode is left unchanged.
        if (BattleGame.levelIndex == 1
            && !BattleGame.restoring
            && SmsPurchaseCanvas.smsFlag
            && GameState.unlockLevel < GameState.levelTable.length
            && !SmsPurchaseCanvas.smsSent) {
            if (isKeyHeld(21) || isKeyHeld(Canvas.FIRE)) {
                restartPending = true;
                Achievements.screenMode  = 0;
                Achievements.screenState = 0;
                SmsPurchaseCanvas.resetTouch();
                Achievements.refresh();
            }
        }
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Overrides with an empty body, so the base class's showNotify does not run.
     */
    public final void showNotify() {
    }

    /**
     * Starts dialog sequence number set from its first line and sets busy. An empty sequence shows
     * nothing and leaves busy unchanged.
     */
    public final void mapKey(int set) {
        currentSet = set;
        stepIndex  = 0;
        if (stepIndex < GameState.sequences[currentSet].length) {
            StringTable st = GameState.cache.getTable();
            showLine(GameState.sequences[currentSet][stepIndex],
                     st.getString(GameState.textIdsA[currentSet][stepIndex]),
                     st.getString(GameState.textIdsB[currentSet][stepIndex]));
            stepIndex++;
            BattleGame.busy = true;
        }
    }

    /**
     * Shows the dialog box with one line. target picks which child of page 10 is visible, and -2
     * picks the back panel instead of the front panel. Because no child index equals -2, every
     * child of page 10 is hidden for such lines.
     */
    private void showLine(int target, String str1, String str2) {
        SceneNode tx = findMenu(3000);
        tx.setVisible(true);
        // Reloads the timer that page 3000 checks before it handles keys.
        tx.timer = 1073676288;
        SceneNode c = tx.findNodeByPage(10);
        for (int i = 0; i < c.children.length; i++) {
            c.children[i].setVisible(i == target);
        }
        TextPager pager;
        if (target == -2) {
            tx.children[2].setVisible(false);
            tx.children[3].setVisible(true);
            pager = (TextPager) tx.children[3].findNodeByPage(11);
        } else {
            tx.children[2].setVisible(true);
            tx.children[3].setVisible(false);
            pager = (TextPager) tx.children[2].findNodeByPage(11);
        }
        // The two strings are joined with nothing between them, then measured so that the pager
        // knows its page count.
        pager.text = new StringBuffer().append(str1).append(str2).toString();
        pager.measureText();
    }

    /**
     * Steps back one page in a back-panel line. At the first page, it reopens the previous line
     * only when that line was also a back-panel line.
     */
    private void runScript() {
        SceneNode tx = findMenu(3000);
        SceneNode back = tx.children[3];
        if (!back.isVisible()) return;
        TextPager pager = (TextPager) back.findNodeByPage(11);
        if (pager.pageIndex > 0) {
            pager.pageIndex--;
            return;
        }
        if (stepIndex > 1 && GameState.sequences[currentSet][stepIndex - 2] == -2) {
            stepIndex--;
            StringTable st = GameState.cache.getTable();
            showLine(GameState.sequences[currentSet][stepIndex - 1],
                     st.getString(GameState.textIdsA[currentSet][stepIndex - 1]),
                     st.getString(GameState.textIdsB[currentSet][stepIndex - 1]));
            // showLine has just refilled this same back-panel pager, so jumping to its last page
            // makes paging backward continue in order.
            pager.pageIndex = pager.pageCount - 1;
        }
    }

    /**
     * Moves one page forward in whichever panel is shown. After the last page it shows the next
     * line, or, at the end of the sequence, hides the box and clears busy.
     */
    private void advanceLine() {
        SceneNode tx = findMenu(3000);
        SceneNode front = tx.children[2];
        if (!front.isVisible()) {
            front = tx.children[3];
        }
        TextPager pager = (TextPager) front.findNodeByPage(11);
        if (!pager.advancePage()) {
            if (stepIndex < GameState.sequences[currentSet].length) {
                StringTable st = GameState.cache.getTable();
                showLine(GameState.sequences[currentSet][stepIndex],
                         st.getString(GameState.textIdsA[currentSet][stepIndex]),
                         st.getString(GameState.textIdsB[currentSet][stepIndex]));
                stepIndex++;
            } else {
                tx.setVisible(false);
                BattleGame.busy = false;
            }
        }
    }

    private static void fillDetails(SceneNode p) {
        PlayerData u = BattleGame.units[BattleGame.unitIndex];
        // updateBonus runs before the fields are read, so bonusTotal and totalScore are current.
        u.updateBonus();
        p.findNodeByPage(6).setAnimationIndex(u.variant);
        p.findNodeByPage(10).text = String.valueOf(u.money);
        p.findNodeByPage(11).text = String.valueOf(u.bonusTotal);
        p.findNodeByPage(12).setVisible(u.isActiveTeam);
        p.findNodeByPage(13).text = String.valueOf(u.totalScore);
    }

    /**
     * Shows the top four units by totalScore. The sort works on a copy of the array, so
     * BattleGame.units keeps its order.
     */
    private static void fillRanking(SceneNode p) {
        PlayerData[] arr = new PlayerData[BattleGame.units.length];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = BattleGame.units[i];
            arr[i].updateBonus();
        }
        // Bubble sort in descending order. The strict comparison keeps tied units in their
        // original order.
        for (int pass = 0; pass < arr.length - 1; pass++) {
            for (int j = 0; j < arr.length - 1; j++) {
                if (arr[j].totalScore < arr[j + 1].totalScore) {
                    PlayerData tmp = arr[j];
                    arr[j] = arr[j + 1];
                    arr[j + 1] = tmp;
                }
            }
        }
        // Slots past the number of units are hidden, so with three units the fourth slot
        // disappears.
        for (int i = 0; i < 4; i++) {
            SceneNode slot = p.findNodeByPage(10 + i);
            if (i < arr.length) {
                slot.setVisible(true);
                slot.children[0].setAnimationIndex(arr[i].variant);
                slot.children[1].text = String.valueOf(arr[i].totalScore);
            } else {
                slot.setVisible(false);
            }
        }
    }

    /**
     * Refills the five shop slots with distinct item indexes drawn from 0 to unitNames.length - 1
     * and sets firstRun so the shop resets its focus. It needs at least five names to find five
     * distinct values.
     */
    public static void updateProgressBar() {
        firstRun = true;
        for (int i = 0; i < 5; i++) {
            short itemIndex;
            int retryCount;
            do {
                itemIndex = (short) BattleGame.rng.nextIntRange(0, GameState.unitNames.length - 1);
                // retryCount drops to 0 when the value already appears in an earlier slot, which
                // makes the loop draw again.
                retryCount = 1;
                for (int j = 0; j < i; j++) {
                    if (slotItems[j] == itemIndex) retryCount = 0;
                }
            } while (retryCount == 0);
            slotItems[i] = itemIndex;
        }
    }

    public final void updateSlots(SceneNode slotScreen) {
        // If the shop is shown but focus is not on one of its cells (the cell's grandparent being
        // the shop), focus moves to the first buyable slot.
        if (slotScreen.isVisible() && (activeMenu == null || activeMenu.parent == null || activeMenu.parent.parent != slotScreen)) {
            for (int i = 1; i <= 5; i++) {
                SceneNode s = slotScreen.findNodeByPage(i);
                if (s.isFocusable()) {
                    setMenu(s);
                    break;
                }
            }
        }
        // After a refill, focus goes to slot 1 and all five slots become buyable again.
        if (firstRun) {
            setMenu(slotScreen.findNodeByPage(1));
            for (int i = 1; i <= 5; i++) {
                slotScreen.findNodeByPage(i).setFocusable(true);
            }
            firstRun = false;
        }
        for (int i = 1; i <= 5; i++) {
            SceneNode cell = slotScreen.findNodeByPage(i);
            cell.children[0].text = GameState.unitNames[slotItems[i - 1]];
            cell.children[1].text = String.valueOf(GameState.itemCosts[slotItems[i - 1]]);
            // The focused cell takes a highlight color and puts its item description in page 2525.
            // Buyable cells use a second color, and bought cells use a third.
            if (cell == activeMenu) {
                SceneNode label = cell.children[0];
                cell.children[1].textColor = -30720;
                label.textColor = -30720;
                String desc = GameState.itemDescs[slotItems[i - 1]];
                slotScreen.findNodeByPage(2525).text = desc;
            } else if (cell.isFocusable()) {
                SceneNode label = cell.children[0];
                cell.children[1].textColor = -1;
                label.textColor = -1;
            } else {
                SceneNode label = cell.children[0];
                cell.children[1].textColor = -4144960;
                label.textColor = -4144960;
            }
        }
    }

    /**
     * Roster panel. unitCounter is the slot being edited, from 0 to 4, and each slot holds a unit
     * type or -1 for empty.
     */
    private static void updateMenuState(SceneNode panel) {
        SceneNode icons  = panel.findNodeByPage(1);
        SceneNode nums   = panel.findNodeByPage(3);
        SceneNode cursor = panel.findNodeByPage(2);
        SceneNode btn1   = panel.findNodeByPage(4);
        SceneNode btn2   = panel.findNodeByPage(5);
        SceneNode btn3   = panel.findNodeByPage(6);
        SceneNode btn4   = panel.findNodeByPage(7);
        // Once all four slots are decided and no cursor is shown, it shows page 3 if any slot
        // holds a unit, or page 7 if all four are empty. For example, ids {-1, -1, 2, -1} stop the
        // search at 2, which shows page 3.
        if (!cursor.isVisible() && BattleGame.unitCounter >= 4) {
            int i = 0;
            while (i < 4 && BattleGame.unitIds[i] < 0) i++;
            nums.setVisible(i < 4);
            btn4.setVisible(i == 4);
        } else {
            nums.setVisible(false);
            btn4.setVisible(false);
        }
        icons.setVisible(!cursor.isVisible() && BattleGame.unitCounter < 4);
        btn1.setVisible(!cursor.isVisible() && BattleGame.unitCounter > 0);
        btn2.setVisible(!cursor.isVisible() && BattleGame.unitCounter == 0);
        btn3.setVisible(cursor.isVisible());
        for (int i = 0; i < 4; i++) {
            SceneNode slot = panel.findNodeByPage(10 + i);
            if (i < BattleGame.unitCounter) {
                if (BattleGame.unitIds[i] >= 0) {
                    // A filled slot shows column 5 of its unit definition. An empty slot shows
                    // frame 6, and slots not yet reached are cleared with -1.
                    slot.children[1].setAnimationIndex(GameState.unitDefs[BattleGame.unitIds[i]][5]);
                } else {
                    slot.children[1].setAnimationIndex(6);
                }
            } else {
                slot.children[1].setAnimationIndex(-1);
            }
            // The slot being edited shows its marker, and the cursor moves to its center.
            if (i == BattleGame.unitCounter) {
                slot.children[0].setVisible(true);
                cursor.setXY((short)(slot.getX() + slot.getSizeWidth() / 2),
                             (short)(slot.getY() + slot.getSizeHeight() / 2));
            } else {
                slot.children[0].setVisible(false);
            }
        }
    }

    /**
     * Makes sure the current slot holds a unit type that no earlier slot uses and that is
     * unlocked, moving down or up from the current id. Type 4 needs unlockLevel 6 and type 5 needs
     * unlockLevel 7.
     */
    private static void chooseSlot(boolean goPrev) {
        int id = BattleGame.unitIds[BattleGame.unitCounter];
        // An id outside 0 to 5, such as -1, starts the search from type 0.
        if (id < 0 || id >= 6) id = 0;
        int i = 0;
        do {
            // After this loop, i equals unitCounter only when no earlier slot holds id. For
            // example, with slot 0 holding 0 and id 0, the forward search settles on 1.
            for (i = 0; i < BattleGame.unitCounter; i++) {
                if (BattleGame.unitIds[i] == id) break;
            }
            boolean locked = (id == 4 && GameState.unlockLevel < 6)
                          || (id == 5 && GameState.unlockLevel < 7);
            if (i == BattleGame.unitCounter && !locked) {
                BattleGame.unitIds[BattleGame.unitCounter] = id;
                return;
            }
            id = goPrev
                ? (id + GameState.unitDefs.length - 1) % GameState.unitDefs.length
                : (id + 1) % GameState.unitDefs.length;
        } while (true);
    }

    /**
     * Runs chooseSlot every frame while the picker is shown, so the type shown is always valid. It
     * then shows the matching child of page 10 and sets the two detail animations from column 3 of
     * the unit definition and from the id offset by 103.
     */
    private void updateSelection(SceneNode selMenu) {
        if (!selMenu.isVisible()) return;
        chooseSlot(false);
        SceneNode c = selMenu.findNodeByPage(10);
        for (int i = 0; i < c.children.length; i++) {
            c.children[i].setVisible(i == BattleGame.unitIds[BattleGame.unitCounter]);
        }
        selMenu.findNodeByPage(10091).setAnimationIndex(GameState.unitDefs[BattleGame.unitIds[BattleGame.unitCounter]][3]);
        selMenu.findNodeByPage(10092).setAnimationIndex(BattleGame.unitIds[BattleGame.unitCounter] + 103);
    }
}
