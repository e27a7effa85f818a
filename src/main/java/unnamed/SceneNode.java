/*
 * Builds a tree of UI nodes from a packed integer stream and runs it each frame. readNode reads
 * the root type, then readBody reads property key/value pairs (applied by applyProperty),
 * trigger-grouped action scripts and child nodes, recursing through createNode. Each frame update
 * runs updateNode (timers, key consumption, focus moves), then layoutChildren to size nodes and
 * positionChildren to place them against their parent; paintChildren then draws the tree with
 * cumulative translations. Nodes share static state: engine, focusedIndex, musicStarted and the
 * scroll offsets. Keys are consumed by writing -1 into GameCanvas.keyHistory, so a node earlier in
 * tree order sees a key before later ones.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SceneNode {
    /**
     * Node kind read from the stream: 0 makes the constructor size the node to the screen, 4
     * handles directional keys for a focused child, and 5 is built through game.createMenu when
     * read as a child.
     */
    public int type;
    /**
     * Packs x in the low 16 bits and y in the high 16 bits, each as a signed short; x = -3, y = 10
     * gives 0x000AFFFD.
     */
    public int position;
    /**
     * Packed like position (width low, height high); a half of -1 means size from content and -2
     * means the full screen extent, so the initial -1 makes both halves auto-sized.
     */
    public int size;
    /**
     * Bit 31 visible, 30 focusable, 29 enabled (lets navigation wrap), 28 calls
     * engine.onMenuLoaded, 16-19 layout mode, 14 swaps sprite extents, 12-14 draw mode (13 and 12
     * also flip animations), 8-11 anchor mode, 4-7 parent alignment, 0-3 own alignment.
     */
    public int flags;
    public String text;
    public SpriteSheet sprite;
    public FrameSet animation;
    public int fillColor;
    /**
     * The low 16 bits hold the FrameSet id, with 65535 meaning none; the high 16 bits hold the
     * SpriteSheet id, with -1 after the arithmetic shift meaning none.
     */
    public int resourceIds;
    /**
     * An index of -1 stops paintSelf from drawing or advancing the animation.
     */
    public int animIndex;
    public int textColor;
    public int pageId;
    /**
     * Key codes this node reacts to; an entry of -1 matches any key.
     */
    public byte[] eventIds;
    /**
     * The high half is the period and the low half a frame counter; a negative high half, as with
     * the initial -1, turns the timer off.
     */
    public int timer;
    public SceneNode[] children;
    public SceneNode parent;
    /**
     * The high half is the period in frames and the low half the frames hidden in each period; the
     * initial -65536 gives period -1, so there is no blinking.
     */
    public int blink;
    /**
     * Trigger kind of each script; actionCodes and actionValues hold that script's parallel op
     * codes and arguments.
     */
    public byte[] actionTriggers;
    public byte[][] actionCodes;
    public int[][] actionValues;
    public int animFrame;
    public int animTick;
    public int blinkTick;
    /**
     * Set by property 50 and shared by all nodes; update opens it as the music resource of the
     * main menu, and -1 means none.
     */
    public static int focusedIndex;
    public static GameCanvas engine;
    /**
     * Offset of this node from its parent's origin, computed by positionChildren.
     */
    public int x;
    public int y;
    /**
     * Measured extents from layoutChildren, used for fills and for aligning children.
     */
    public int contentWidth;
    public int contentHeight;
    public static boolean musicStarted;
    /**
     * The short cast sign-extends the low half, so 0xFFFF reads as -1.
     */
    public final short getX() {
        return (short)(position & 65535);
    }
    public final short getY() {
        return (short)(position >> 16);
    }
    public final void setX(short i) {
        // i is masked so a negative x cannot set bits of y.
        position = position & ~65535 | i & 65535;
    }
    public final void setY(short i) {
        // The shift drops the upper bits of i, and the low half keeps x.
        position = position & 65535 | i << 16;
    }
    public final void setXY(short x, short y) {
        // Only x needs a mask; y << 16 fills the high half.
        position = x & 65535 | y << 16;
    }
    public final short getSizeWidth() {
        return (short)(size & 65535);
    }
    public final short getSizeHeight() {
        return (short)(size >> 16);
    }
    public final void setSizeWidth(short i) {
        size = size & ~65535 | i & 65535;
    }
    public final void setSizeHeight(short i) {
        size = size & 65535 | i << 16;
    }
    public final void setSize(short width, short height) {
        size = width & 65535 | height << 16;
    }
    public final void setVisible(boolean bool) {
        // -2147483648 is bit 31.
        if (bool) flags |= -2147483648;
        else flags &= 2147483647;
    }
    public final boolean isVisible() {
        if ((flags & -2147483648) != 0) return true;
        return false;
    }
    public final void setFocusable(boolean bool) {
        // 1073741824 is bit 30, and -1073741825 is its complement.
        if (bool) flags |= 1073741824;
        else flags &= -1073741825;
    }
    public final boolean isFocusable() {
        if ((flags & 1073741824) != 0) return true;
        return false;
    }
    public final void setEnabled(boolean bool) {
        // 536870912 is bit 29.
        if (bool) flags |= 536870912;
        else flags &= -536870913;
    }
    public final boolean isEnabled() {
        if ((flags & 536870912) != 0) return true;
        return false;
    }
    public final int getLayoutMode() {
        // Bits 16-19, used as the step for up/down moves in selectBefore and selectAfter.
        return flags >> 16 & 15;
    }
    public SceneNode(int nodeType) {
        sprite = null;
        animation = null;
        size = -1;
        // 0xE0010100: visible, focusable and enabled, layout mode 1 and anchor mode 1 (aligned to
        // the parent).
        flags = -536805120;
        fillColor = 0;
        resourceIds = -1;
        animIndex = 0;
        animFrame = 0;
        animTick = 0;
        textColor = -16777216;
        eventIds = null;
        timer = -1;
        blink = -65536;
        blinkTick = 0;
        type = nodeType;
        // -2 in both halves makes layoutChildren use the full screen size.
        if (nodeType == 0) setSize((short) -2, (short) -2);
    }
    /**
     * For type 5 the extra int must be read here, before the body, or readBody would lose its
     * place in the stream; every node created here also sets the shared engine.
     */
    private static SceneNode createNode
            (GameCanvas game, int type, InputStream inputstream) throws Exception {
        Object o = null;
        if (type == 5) o = game.createMenu(readInt(inputstream));
        else o = new SceneNode(type);
        SceneNode.engine = game;
        return (SceneNode) (o);
    }
    /**
     * The root is always built as a plain node from its type, with no extra int even for type 5;
     * the stream is closed after a full read, and any exception gives null.
     */
    public static SceneNode readNode
            (GameCanvas gamecanvas, InputStream inputstream, ResourceCache resourcecache) {
        try {
            int i = readInt(inputstream);
            SceneNode menu = new SceneNode(i);
            SceneNode.engine = gamecanvas;
            menu.readBody(inputstream, resourcecache);
            inputstream.close();
            return menu;
        } catch (Exception exception) {
            return null;
        }
    }
    /**
     * Reads the property count and its key/value pairs, then the action count with each script's
     * trigger, op count and op/arg pairs, then the child count with each child's type and body.
     */
    private void readBody(InputStream is, ResourceCache rc) throws Exception {
        int iCount = readInt(is);
        int iProperty = 0;

        while (iProperty < iCount) {
            int iKey = readInt(is);
            int iValue = readInt(is);

            applyProperty(iKey, iValue, rc);
            iProperty++;
        }
        int iAction = readInt(is);
        int iActIdx = 0;

        // Property 40 in the loop above may have loaded an external body with its own actions;
        // those are kept and the stored ones are read and dropped.
        if (actionCodes == null) {
            if (iAction > 0) {
                actionTriggers = new byte[iAction];
                actionCodes = new byte[iAction][];
                actionValues = new int[iAction][];
            } else {
                actionCodes = null;
                actionValues = null;
            }
            while (iActIdx < iAction) {
                actionTriggers[iActIdx] = (byte) readInt(is);

                int iOpCount = readInt(is);
                int iOpIdx = 0;

                actionCodes[iActIdx] = new byte[iOpCount];
                actionValues[iActIdx] = new int[iOpCount];
                while (iOpIdx < iOpCount) {
                    actionCodes[iActIdx][iOpIdx] = (byte) readInt(is);
                    actionValues[iActIdx][iOpIdx] = readInt(is);
                    iOpIdx++;
                }
                iActIdx++;
            }

        } else {
            // Actions are already loaded: skip the stored ones
            while (iActIdx < iAction) {
                readInt(is);
                int iOpCount = readInt(is);
                int iSkipIdx = 0;

                // Each op is two ints (code and argument), so op count times two ints are skipped.
                while (iSkipIdx < iOpCount * 2) {
                    readInt(is);
                    iSkipIdx++;
                }
                iActIdx++;
            }
        }
        int iChildCount = readInt(is);
        // When property 40 has already filled children, or there are none, the stored children are
        // still parsed so the stream stays in step, but they are dropped.
        if (children == null && iChildCount > 0) {
            children = new SceneNode[iChildCount];

            int iChildIdx = 0;
            while (iChildIdx < iChildCount) {
                int iChildType = readInt(is);

                SceneNode node;
                (node = createNode(engine, iChildType, is)).readBody(is, rc);
                // The parent link is needed by positionChildren for alignment and by findNodeUp to
                // search enclosing scopes.
                node.parent = this;
                children[iChildIdx] = node;
                iChildIdx++;
            }

        } else {
            int iChildIdx = 0;
            while (iChildIdx < iChildCount) {
                createNode(engine, readInt(is), is).readBody(is, rc);
                iChildIdx++;
            }
        }
    }
    /**
     * -1 replaces the list with a single wildcard, -2 clears it, and any other value is cut to a
     * byte and appended by copying into an array one longer: [3] plus 7 gives [3, 7].
     */
    private void addEventId(int i) {
        if (i == -1) {
            eventIds = new byte[1];
            eventIds[0] = (byte) -1;

        } else if (i == -2){
            this.eventIds = null;
        } else {
            byte[] arrLenNew;
            if (eventIds == null) {
                arrLenNew = new byte[1];
            } else {
                arrLenNew = new byte[eventIds.length + 1];
            }
            int idx = 0;
            while (idx < arrLenNew.length - 1) {
                arrLenNew[idx] = eventIds[idx];
                idx++;
            }
            arrLenNew[arrLenNew.length - 1] = (byte) i;
            eventIds = arrLenNew;
        }
    }
    /**
     * Each key sets one field or bit group; keys not listed are ignored.
     */
    public final void applyProperty(int iKey, int iValue, ResourceCache rc) throws Exception {
        switch (iKey) {
            case 0:
                setX((short) iValue);
                break;
            case 1:
                setY((short) iValue);
                break;
            case 2:
                setSizeWidth((short) iValue);
                break;
            case 3:
                setSizeHeight((short) iValue);
                break;
            case 4:
                // -1 and -2 force shown or hidden; any other value shows the node when it is
                // non-zero.
                if (iValue == -1) {
                    setVisible(true);
                    return;
                }

                if (iValue == -2) {
                    setVisible(false);
                    return;
                }

                setVisible((iValue != 0));
                return;
            case 5:
                // Bits 0-3 (own alignment, x in 0-1, y in 2-3); the value goes in unmasked, so it
                // must lie in 0..15.
                this.flags = this.flags & -16 | iValue;
                break;
            case 6:
                // Bits 4-7: parent alignment, x in bits 4-5 and y in bits 6-7.
                this.flags = this.flags & -241 | iValue << 4;
                break;
            case 7:
                // Bits 8-11: anchor mode, where 1 aligns the node against its parent.
                this.flags = this.flags & -3841 | iValue << 8;
                break;
            case 8:
                // Text is looked up by id in the cache's string table.
                text = rc.getTable().getString(iValue);
                break;
            case 9:
                // Sprite id into the high half; the animation id in the low half is kept.
                this.resourceIds &= 65535;
                this.resourceIds |= iValue << 16;
                break;
            case 11:
                // Bits 12-14: sprite draw mode and animation flip bits.
                this.flags = this.flags & -28673 | iValue << 12;
                break;
            case 12:
                this.fillColor = iValue;
                break;
            case 13:
                this.resourceIds &= -65536;
                // Animation id into the low half; the sprite id in the high half is kept.
                this.resourceIds |= 65535 & iValue;
                break;
            case 14:
                this.animIndex = iValue;
                break;
            case 15:
                this.textColor = iValue;
                break;
            case 16:
                this.pageId = iValue;
                break;
            case 17:
                this.addEventId(iValue);
                break;
            case 18:
                // Sets the period and resets the counter to 0; a negative value turns the timer
                // off.
                this.timer = iValue << 16;
                break;
            case 22:
                return;
            case 19:
                this.setFocusable(iValue != 0);
                break;
            case 20:
                // Blink period into the high half.
                this.blink &= 65535;
                this.blink |= iValue << 16;
                break;
            case 21:
                this.blink &= -65536;
                // Hidden frames into the low half.
                this.blink |= iValue & 65535;
                break;
            case 30:
                // Bits 16-19, masked to 4 bits unlike keys 5-7.
                this.flags = this.flags & -983041 | (iValue & 15) << 16;
                break;
            case 31:
                this.setEnabled((iValue != 0));
                break;
            case 40: {
                // Replaces this node's content with an external resource
                children = null;
                InputStream stream;
                stream = rc.openResource(iValue);
                // The type stored in the resource replaces this node's own type.
                type = readInt(stream);
                readBody(stream, rc);
                stream.close();
                break;
            }
            case 50:
                // Stored in the static field, so the last node read with this key wins for the
                // whole tree.
                SceneNode.focusedIndex = iValue;
                if (this == engine.mainMenu) {
                    return;
                }
                break;
            case 51:
                // Bit 28 is cleared and then set when the value is non-zero; updateNode calls
                // engine.onMenuLoaded on every pass while it is set.
                this.flags &= -268435457;
                if (iValue != 0) {
                    this.flags |= 268435456;
                    return;
                }
                break;
            case 65:
                // 0 clears the active menu only when it is this node; 1 makes this node the active
                // menu.
                if (engine.activeMenu == this && iValue == 0) {
                    engine.setMenu(null);
                    return;
                }
                if (iValue == 1) engine.setMenu(this);
                break;
            default:
        }
    }
    private static int readInt(InputStream is) throws Exception {
        // Every integer in the node format is read through this packed encoding.
        return ResourceCache.readPackedInt(is);
    }
    // Starts the main menu music once, then updates, measures and positions the tree
    public final void update() {
        // musicStarted is static, so this runs at most once; a failure to open or play the music
        // is ignored, but progress still advances.
        if (this == engine.mainMenu && focusedIndex != -1 && !musicStarted) {
            musicStarted = true;
            try {
                Audio.playMusic(engine.session.openResource(focusedIndex));
            } catch (Exception e) {
            }
            engine.advanceProgress();
        }
        // Update first, since scripts may change visibility or sizes; then size, then position,
        // because positioning reads the parent's contentWidth and contentHeight.
        updateNode();
        layoutChildren();
        positionChildren();
    }
    /**
     * Recurses only into visible children, so hidden ones keep old sizes. Width -2 takes the
     * screen width, a positive width is used as is, and -1 takes the larger of the one-line text
     * width and the sprite extent: text 40 px with a 32 px sprite gives 40.
     */
    public final void layoutChildren() {
        int width = 0;
        int height = 0;
        int spriteSize = 0;
        if (this.children != null) {
            int childIdx = 0;
            while (childIdx < this.children.length) {
                if (this.children[childIdx].isVisible()) this.children[childIdx].layoutChildren();
                ++childIdx;
            }
        }
        width = this.getSizeWidth();
        height = this.getSizeHeight();
        if (width == -2) this.contentWidth = GameCanvas.screenWidth;
        else {
            if (width != -1) {
                this.contentWidth = width;
            } else {
                this.contentWidth = 0;
                measureText();
                if (sprite != null) {
                    // With bit 14 set the sprite is treated as rotated, so its height is used as
                    // the width here and its width as the height below.
                    spriteSize = (flags & 16384) != 0 ? this.sprite.getHeight() : this.sprite.getWidth();
                    if (spriteSize > this.contentWidth) this.contentWidth = spriteSize;
                }
            }
        }
        if (height == -2) this.contentHeight = GameCanvas.screenHeight;
        else {
            if (height != -1) {
                this.contentHeight = height;
                // The width is already settled, so an explicit height can return early.
                return;
            }
            this.contentHeight = 0;
            // wrapText reads getSizeWidth, so an auto-width node gets exactly one lineHeight from
            // its text.
            wrapText(GraphicsUtil.lineHeight);
            if (sprite != null) {
                spriteSize = (flags & 16384) != 0 ? this.sprite.getWidth() : this.sprite.getHeight();
                if (spriteSize > this.contentHeight) this.contentHeight = spriteSize;
            }
        }
    }
    /**
     * Measures the whole string on one line and only ever raises contentWidth.
     */
    private void measureText() {
        if (this.text == null) return;

        int textWidth = 0;
        Font f = GraphicsUtil.font;
        textWidth = f.stringWidth(this.text);
        this.contentWidth = this.contentWidth < textWidth ? textWidth : this.contentWidth;
    }
    /**
     * Greedy wrap: end moves one char at a time, and when the substring from lineStart is wider
     * than maxWidth a new line starts at the char that overflowed. If the first 6 chars take 48 px
     * and 7 take 56 with maxWidth 50, line two starts at char 6 and the height is 2 lines. The
     * result only raises contentHeight.
     */
    public void wrapText(int lineHeight) {
        int lineStart = 0;
        int end = 1;
        int totalHeight = lineHeight;
        if (this.text == null) return;

        if (this.text.length() == 0) return;

        short maxWidth = this.getSizeWidth();

        if (maxWidth != -1) {
            lineStart = 0;

            while (end <= this.text.length()) {
                int lineWidth = GraphicsUtil.font.substringWidth(this.text, lineStart, end - lineStart);
                if (lineWidth > maxWidth) {
                    lineStart = end - 1;
                    totalHeight += lineHeight;
                }

                ++end;
            }
        }

        this.contentHeight = this.contentHeight > totalHeight ? this.contentHeight : totalHeight;

    }
    /**
     * With anchor mode 1 and a parent, the start point is the parent's alignment point; the node's
     * own alignment offset is then taken off and getX/getY added. With parent width 100 and centre
     * (50), own centre alignment with width 20 (10) and x 5, the result is 45.
     */
    public final void positionChildren() {
        int posX = 0;
        int posY = 0;
        if (this.parent != null && (flags >> 8 & 15) == 1) {
            // Bits 4-5 pick the horizontal point in the parent and bits 6-7 the vertical one.
            posX = alignOffset(flags >> 4 & 3, this.parent.contentWidth);
            posY = alignOffset(flags >> 6 & 3, this.parent.contentHeight);
        }
        posX -= alignOffset(flags & 3, this.contentWidth) - this.getX();
        posY -= alignOffset(flags >> 2 & 3, this.contentHeight) - this.getY();
        this.x = posX;
        this.y = posY;
        if (this.children != null) {
            int childIdx = 0;
            while (childIdx < this.children.length) {
                SceneNode node;
                // Children are placed after this node; since paintChildren translates
                // cumulatively, their x and y stay relative to this node.
                if ((node = this.children[childIdx]).isVisible()) node.positionChildren();
                ++childIdx;
            }
        }
    }
    /**
     * Mode 0 gives 0, 1 half the extent (21 gives 10), 2 the full extent, and 3 gives 0.
     */
    private static int alignOffset(int mode, int extent) {

        switch (mode) {
            case 0:
                return 0;
            case 1:
                return 0 + extent / 2;
            case 2:
                return 0 + extent;
            default:
                return 0;
        }
    }
    /**
     * A consumed key slot (-1) never matches; a -1 entry in eventIds matches any other key.
     */
    private boolean containsEvent(int i) {
        if (this.eventIds == null || i == -1) return false;


        int idx = 0;

        while (idx < this.eventIds.length) {
            if (this.eventIds[idx] == i || this.eventIds[idx] == -1) return true;

            ++idx;
        }

        return false;
    }
    /**
     * A hidden node skips its timer, its key handling and its whole subtree.
     */
    public void updateNode() {
        if ((flags & 268435456) != 0) engine.onMenuLoaded(this);

        int keyIdx = 0;
        if (isVisible()) {
            // The counter must exceed twice the period: with period 5 it fires at count 11 and
            // resets, so once every 11 updates.
            if ((timer >> 16) >= 0) {
                timer++;
                if ((timer & 65535) > (timer >> 16) * 2) {
                    timer &= -65536;
                    onTimer();
                }
            }

            keyIdx = 0;
            // A matching key is consumed only when a trigger-0 script exists (isActive runs it and
            // returns true); the -1 hides the key from later nodes this frame.
            while (keyIdx < GameCanvas.keyHistorySize) {
                if (containsEvent(GameCanvas.keyHistory[keyIdx]) && isActive())
                    GameCanvas.keyHistory[keyIdx] = -1;
                ++keyIdx;
            }

            if (engine.activeMenu == this) {
                keyIdx = 0;
                while (keyIdx < GameCanvas.keyHistorySize) {
                    // For the active menu, code 21, FIRE and KEY_NUM5 are consumed the same way,
                    // gated by a trigger-0 script.
                    if ((GameCanvas.keyHistory[keyIdx] == 21 || GameCanvas.keyHistory[keyIdx] == Canvas.FIRE || GameCanvas.keyHistory[keyIdx] == Canvas.KEY_NUM5) && isActive()) {
                        GameCanvas.keyHistory[keyIdx] = -1;
                    }
                    ++keyIdx;
                }
                keyIdx = 0;
                while (keyIdx < GameCanvas.keyHistorySize) {
                    int key = GameCanvas.keyHistory[keyIdx];
                    // Each remaining key runs the trigger-4 scripts and is consumed if one exists;
                    // the script is not told which key it was.
                    if (key != -1 && onKey()) GameCanvas.keyHistory[keyIdx] = -1;

                    ++keyIdx;
                }

            }
            // A type-4 container whose child holds focus moves it: right/left step by 1, and
            // down/up step by getLayoutMode, so with mode 3 down moves from index 1 to 4.
            if (type == 4 && engine.activeMenu != null && engine.activeMenu.parent == this) {
                keyIdx = 0;

                while (keyIdx < GameCanvas.keyHistorySize) {
                    int key;
                    if ((key = GameCanvas.keyHistory[keyIdx]) == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
                        selectNext(engine.activeMenu);
                        GameCanvas.keyHistory[keyIdx] = -1;
                    }

                    if (key == Canvas.LEFT || key == Canvas.KEY_NUM4) {
                        selectPrevious(engine.activeMenu);
                        GameCanvas.keyHistory[keyIdx] = -1;
                    }

                    if (key == Canvas.DOWN || key == Canvas.KEY_NUM8) {
                        selectAfter(engine.activeMenu);
                        GameCanvas.keyHistory[keyIdx] = -1;
                    }

                    if (key == Canvas.UP || key == Canvas.KEY_NUM2) {
                        selectBefore(engine.activeMenu);
                        GameCanvas.keyHistory[keyIdx] = -1;
                    }

                    ++keyIdx;
                }
                // If the focused child was hidden, focus moves on to the next visible focusable
                // child.
                if (!engine.activeMenu.isVisible()) selectNext(engine.activeMenu);

            }
            // Children update after their parent, so a parent sees keys first.
            if (children != null) {
                int childIdx = 0;
                while (childIdx < children.length) {
                    children[childIdx].updateNode();
                    ++childIdx;
                }
            }
        }

    }
    /**
     * Steps backward by the layout mode from the node's index and focuses the first visible,
     * focusable child. When enabled, the index wraps modulo the child count; when not, it stops
     * before going below 0. With 6 children, step 3 and current 1, it tries 4 when enabled and
     * returns at once when not.
     */
    public void selectBefore(SceneNode node) {
        if (children == null) return;

        int current = 0;
        while (current < children.length && children[current] != node) ++current;

        // A step of 0 makes the first candidate equal current, so the loop does not run.
        int step = getLayoutMode();
        if (!isEnabled() && current < step) return;

        int idx;
        for (idx = (current - step + children.length) % children.length; idx != current; idx = (idx - step + children.length) % children.length) {
            if (children[idx].isVisible() && children[idx].isFocusable()) {
                engine.setMenu(children[idx]);
                return;
            }

            if (!isEnabled() && idx < step) return;

        }
    }
    /**
     * Mirror of selectBefore going forward: with 6 children, step 2 and current 5, enabled wraps
     * to 1, while disabled returns because 5 + 2 >= 6.
     */
    public void selectAfter(SceneNode node) {
        if (children == null) return;

        int current = 0;
        while (current < children.length && children[current] != node) ++current;

        int step = getLayoutMode();
        if (!isEnabled() && current + step >= children.length) return;


        int idx;
        for (idx = (current + step) % children.length; idx != current; idx = (idx + step) % children.length) {
            if (children[idx].isVisible() && children[idx].isFocusable()) {
                engine.setMenu(children[idx]);
                return;
            }

            if (!isEnabled() && idx + step >= children.length) return;

        }

    }
    /**
     * Forward move with a step of 1; when not enabled it does not wrap from the last child to the
     * first.
     */
    public void selectNext(SceneNode node) {
        if (children == null) return;


        int current = 0;

        while (current < children.length && children[current] != node) {
            ++current;

        }

        if (!isEnabled() && current + 1 >= children.length) return;


        int idx;
        for (idx = (current + 1) % children.length; idx != current; idx = (idx + 1) % children.length) {
            if (children[idx].isVisible() && children[idx].isFocusable()) {
                engine.setMenu(children[idx]);
                return;
            }

            if (!isEnabled() && idx + 1 >= children.length) return;
        }

    }
    /**
     * Backward move with a step of 1; when not enabled it does not wrap from the first child to
     * the last.
     */
    public void selectPrevious(SceneNode n) {
        if (children == null) return;


        int current = 0;

        while (current < children.length && children[current] != n) {
            ++current;
        }

        if (!isEnabled() && current < 1) return;


        int idx;
        for (idx = (current - 1 + children.length) % children.length; idx != current; idx = (idx - 1 + children.length) % children.length) {
            if (children[idx].isVisible() && children[idx].isFocusable()) {
                engine.setMenu(children[idx]);
                return;
            }

            if (!isEnabled() && idx < 1) return;

        }

    }

    // Draws text wrapped to maxWidth; '#' forces a line break
    public final void drawWrappedText
            (Graphics gc, int centerX, int textY, int color, String str, int margin, int clipY, int maxWidth, int clipHeight) {
        // Splits str into lines: a '#' ends a line with kind "0", and a width break or the final
        // char ends one with kind "1". Width counts from margin, and a line breaks once it reaches
        // maxWidth - margin.
        gc.setColor(color);
        int lineWidth = margin;
        int lineStart = 0;
        Vector lines = new java.util.Vector();
        Vector lineKinds = new java.util.Vector();
        int pos = 0;

        while (pos < str.length()) {
            char ch;
            if ((ch = str.charAt(pos)) == '#') {
                lineWidth = margin;
                lines.addElement(str.substring(lineStart, pos));
                lineStart = pos + 1;
                lineKinds.addElement("0");

            } else {
                // On overflow, pos is decreased so the char that did not fit is read again as the
                // first char of the next line.
                if (((lineWidth) += gc.getFont().charWidth(ch)) < maxWidth - margin) {
                    if (pos == str.length() - 1) {
                        lineKinds.addElement("1");
                        lines.addElement(str.substring(lineStart, pos + 1));
                        break;
                    }
                } else {
                    lineKinds.addElement("1");
                    lines.addElement(str.substring(lineStart, pos));
                    lineStart = pos;
                    --pos;
                    lineWidth = margin;
                }
            }
            pos++;
        }
        // Shifts the kinds by one so each one describes how a line began. For "AB#CD", the kinds
        // "0","1" become "0","0", and both lines are centred.
        lineKinds.insertElementAt("0", 0);
        lineKinds.removeElementAt(lineKinds.size() - 1);
        // Drawing is clipped to a full-width band from clipY of height clipHeight, so scrolled
        // lines outside it are cut off.
        gc.setClip(0, clipY, GameCanvas.screenWidth, clipHeight);
        int lineIdx = 0;
        while (lineIdx < lines.size()) {
            String line = lines.elementAt(lineIdx).toString();

            int kind;
            if ((kind = Integer.parseInt(lineKinds.elementAt(lineIdx).toString())) == 1) {
                // A continuation line is left-anchored at the left edge of the centred previous
                // line, so wrapped paragraphs share one left margin. The first line of a paragraph
                // is centred.
                drawText(gc, line, GameCanvas.screenWidth - gc.getFont().stringWidth(lines.elementAt(lineIdx - 1).toString()) >> 1, textY, Graphics.TOP | Graphics.LEFT);

            } else {
                drawText(gc, line, centerX, textY, Graphics.HCENTER | Graphics.TOP);
            }
            // Each line moves down by the font height, whatever its kind.
            textY += gc.getFont().getHeight();
            lineIdx++;
        }
    }

    public static void drawText(Graphics gc, String str, int x, int y, int anchor) {
        // Thin wrapper over Graphics.drawString with the caller's anchor.
        gc.drawString(str, x, y, anchor);
    }
    public void paintText(Graphics gc) {
        int maxWidth;
        // A width of -1 means no wrapping in the normal case. With BattleGame.scrollingText set, the
        // text scrolls upward instead and loops once startOffsetB passes the end.
        if ((maxWidth = this.getSizeWidth()) == -1) {
            if (BattleGame.scrollingText) {
                // The offset grows by one pixel per paint up to (scrollIdsA.length - 1) *
                // lineHeight (160 for a 16 px line), then restarts at -screenHeight/3 so the text
                // comes in from below.
                if (startOffsetB < ((scrollIdsA.length - 1) * GraphicsUtil.lineHeight))
                    startOffsetB++; else
                        startOffsetB = -GameCanvas.screenHeight / 3;
                // Moves the origin to the clip's corner before drawing.
                gc.translate(gc.getClipX(), gc.getClipY());
                // Drawn in colour 0, centred on the screen, wrapped to the screen width, in a band
                // of two thirds of the screen height starting at getY.
                drawWrappedText(gc, GameCanvas.screenWidth / 2, this.getY() - startOffsetB, 0, this.text, 0, this.getY(), GameCanvas.screenWidth, GameCanvas.screenHeight * 2 / 3);
                return;
            }
            gc.setFont(GraphicsUtil.font);
            gc.drawString(this.text, 0, 0, 0);
            return;
        }
        // While MenuScreen.menuActive is set, only the three listed page ids scroll; the rest draw
        // one unwrapped line in textColor.
        if (MenuScreen.menuActive) {
            if (pageId == 54021 || pageId == 54022 || pageId == 54023) {
                // Runs for twice the text length in frames, then restarts at -(scrollIdsB.length *
                // lineHeight).
                if (startOffsetB < (this.text.length() << 1)) startOffsetB++;
                else startOffsetB = -((scrollIdsB.length) * GraphicsUtil.lineHeight);
                gc.translate(gc.getClipX(), gc.getClipY());
                // White (0xFFFFFF) text with getX as the margin, wrapped to this node's width and
                // clipped to its height, starting half a screen down plus getY.
                drawWrappedText(gc, GameCanvas.screenWidth / 2, (GameCanvas.screenHeight / 2 + this.getY()) - startOffsetB, 16777215, this.text, this.getX(), (GameCanvas.screenHeight / 2 + this.getY()), this.getSizeWidth(), this.getSizeHeight());
                return;
            }
            gc.setFont(GraphicsUtil.font);
            gc.setColor(this.textColor);
            gc.drawString(this.text, 0, 0, 0);
            return;
        }

        // Same greedy wrap as wrapText: each time the substring gets too wide, the line without
        // its last char is drawn and the next starts at that char.
        int lineHeight = GraphicsUtil.lineHeight;
        int lineStart = 0;
        int lineY = 0;
        int end;
        for (end = 1; end <= this.text.length(); ++end) {
            int lineWidth = GraphicsUtil.font.substringWidth(this.text, lineStart, end - lineStart);
            if (lineWidth > maxWidth) {
                gc.setFont(GraphicsUtil.font);
                gc.drawSubstring(this.text, lineStart, end - lineStart - 1, 0, lineY, 0);
                lineStart = end - 1;
                lineY += lineHeight;
            }
        }
        // Draws whatever is left after the last break.
        if (lineStart < this.text.length()) {
            gc.setFont(GraphicsUtil.font);
            gc.drawSubstring(this.text, lineStart, this.text.length() - lineStart, 0, lineY, 0);
        }
        return;
    }
    public final void paintChildren(Graphics gc) {
        if (isVisible()) {
            // The translation is undone at the end so siblings draw from the parent's origin.
            gc.translate(this.x, this.y);
            int period = blink >> 16;
            int hidden = blink & 65535;
            // blinkTick advances only when period > 0; with period 10 and 4 hidden, the node draws
            // for ticks 0-5 and skips 6-9. Children draw even while the node is blinked off.
            if (period <= 0 || (this.blinkTick = (this.blinkTick + 1) % period) < period - hidden) this.paintSelf(gc);
            if (children != null) {
                int childIdx = 0;
                while (childIdx < children.length) {
                    children[childIdx].paintChildren(gc);
                    ++childIdx;
                }
            }
            gc.translate(-this.x, -this.y);
        }
    }
    public void paintSelf(Graphics gc) {
        // Draw order is fill, sprite, animation, then text, so text ends up on top.
        if (this.fillColor != 0) GraphicsUtil.fillBox(gc, 0, 0, this.contentWidth, this.contentHeight, this.fillColor);
        if (this.sprite != null) {
            SpriteSheet spritesheet;
            (spritesheet = this.sprite).drawFrame(gc, 0, 0, 0, spritesheet.getWidth(), spritesheet.getHeight(), 0, 0, flags >> 12 & 7);
        }
        if (this.animation != null && this.animIndex != -1) {
            FrameSet frameset;
            (frameset = this.animation).draw(gc, 0, this.animIndex, this.animFrame, 0, 0, (flags & 8192) != 0, (flags & 4096) != 0);
            // Frames advance on paint, not update: a frame lasts twice its stored duration in
            // paints.
            ++animTick;
            if (this.animTick >= frameset.frameDurations[animIndex][this.animFrame] * 2) {
                this.animTick = 0;

                // Past the last frame, advanceAnimation goes back to frame 0 and runs the
                // trigger-5 scripts.
                if (++this.animFrame >= frameset.frameParts[animIndex].length) this.advanceAnimation();
            }
        }
        if (this.text != null && this.text.length() > 0) {
            gc.setColor(this.textColor);
            paintText(gc);
        }
        return;
    }
    /**
     * Adds to engine.progressStep the same steps loadNode will report (one per child plus one per
     * missing animation and sprite), so the two can be compared as progress.
     */
    public void countNodes() {
        try {
            int childIdx = 0;
            if (this.children != null) {
                childIdx = 0;

                while (childIdx < this.children.length) {
                    this.children[childIdx].countNodes();
                    engine.progressStep++;
                    ++childIdx;
                }
            }

            if ((this.resourceIds & 65535) != 65535 && this.animation == null) {
                engine.progressStep++;
            }

            if (this.resourceIds >> 16 != -1 && this.sprite == null) {
                engine.progressStep++;
            }

            return;
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Depth-first load that fetches only missing resources, so calling it again does not load
     * again; any failure, including a null child, ends this node's load silently.
     */
    public void loadNode(ResourceCache rc) {
        try {
            if (this.children != null) {
                int childIdx;
                for (childIdx = 0; childIdx < this.children.length; ++childIdx) {
                    if (this.children[childIdx] == null) {
                        throw new Exception("childs[i] == null");
                    }

                    this.children[childIdx].loadNode(rc);
                    engine.advanceProgress();
                }
            }

            if ((this.resourceIds & 65535) != 65535 && this.animation == null) {
                this.animation = rc.loadFrameSet(this.resourceIds & 65535);
                engine.advanceProgress();
            }

            if (this.resourceIds >> 16 != -1 && this.sprite == null) {
                this.sprite = rc.loadSpriteSheet(this.resourceIds >> 16);
                engine.advanceProgress();
            }

            return;
        } catch (Exception e) {
            return;
        }
    }
    /**
     * Writes loaded resources back into the cache under the same ids, children first.
     */
    public final void saveNode(ResourceCache rc) {
        try {
            if (this.children != null) {
                int childIdx;
                for (childIdx = 0; childIdx < this.children.length; ++childIdx) {
                    this.children[childIdx].saveNode(rc);
                }
            }

            if ((this.resourceIds & 65535) != 65535 && this.animation != null)
                rc.setSlot(this.resourceIds & 65535, this.animation);
            if (this.resourceIds >> 16 != -1 && this.sprite != null)
                rc.setSlot(this.resourceIds >> 16, this.sprite);
        } catch (Exception e) {
            return;
        }
    }
    /**
     * Pre-order search for the first node with this pageId, this node included.
     */
    public final SceneNode findNodeByPage(int id) {
        if (this.pageId == id) return this;
        if (this.children != null) {
            int childIdx = 0;
            while (childIdx < this.children.length) {
                SceneNode node;
                if ((node = this.children[childIdx]).pageId == id) return node;
                if ((node = node.findNodeByPage(id)) != null) return node;

                ++childIdx;
            }
        }
        return null;
    }
    public final void setAnimationIndex(int i) {
        // Values below -1 print a message but are still stored.
        if (i < -1) System.out.println("???!");
        if (this.animIndex != i) {
            this.animIndex = i;
            this.animFrame = 0;
            this.animTick = 0;
        }
    }
    public final void resetAnimationIndex(int i) {
        this.animIndex = i;
        this.animFrame = 0;
        this.animTick = 0;
    }
    public final void resetAnimationFrame() {
        this.animFrame = 0;
        this.animTick = 0;
    }
    public boolean isActive() {
        // Trigger 0 scripts; the result tells whether one exists and so whether the node accepts
        // matching keys.
        return this.runActions(0);
    }
    public final void onFocusGained() {
        // Trigger 1.
        this.runActions(1);
    }
    public final void onFocusLost() {
        // Trigger 2.
        this.runActions(2);
    }
    public final void onTimer() {
        // Trigger 3, run by the timer in updateNode.
        this.runActions(3);
    }
    public final boolean onKey() {
        // Trigger 4: returns true when a key script ran, so the key is consumed.
        return this.runActions(4);
    }
    public final void advanceAnimation() {
        this.animFrame = 0;
        this.animTick = 0;
        // Trigger 5, run when an animation reaches its end.
        this.runActions(5);
    }
    /**
     * Runs only the first script whose trigger matches and returns true, or false when none
     * matches. Ops: 0/1 hide or show a node found by page id, 2 sets music on or off, 3 loads a
     * level, 4 moves focus, 5 records achievements and exits, and any other op goes to
     * engine.handleScript.
     */
    public final boolean runActions(int iFlag) {
        if (this.actionTriggers != null) {
            int trigger = 0;

            while (trigger < this.actionTriggers.length) {
                if (this.actionTriggers[trigger] != iFlag) {
                    ++trigger;
                    continue;
                }

                byte[] ops;
                int[] args;
                ops = this.actionCodes[trigger];
                args = this.actionValues[trigger];
                int op = 0;
                if (ops == null) return true;

                while (op < ops.length) {
                    switch (ops[op]) {
                        case 0:
                            this.findNodeUp(args[op]).setVisible(false);
                            break;
                        case 1:
                            this.findNodeUp(args[op]).setVisible(true);
                            break;
                        case 2:
                            Audio.setMusicOn((args[op] != 0));
                            ++op;

                            continue;
                        case 3:
                            Audio.playMusic(null);
                            engine.loadLevel(args[op], true);
                            // Ops after the level load are handed to the engine with a resume
                            // position, and this call ends here.
                            if (op < ops.length - 1) {
                                engine.scriptOps = ops;
                                engine.scriptArgs = args;
                                engine.scriptPos = op + 1;
                            }

                            return true;
                        case 4:
                            engine.setMenu(this.findNodeUp(args[op]));
                            break;
                        case 5: {
                            Achievements.record();

                            if (!GameMidlet.started) {
                                GameCanvas.quitGame();
                            } else {
                                GameMidlet.instance.exit();
                            }
                            ++op;

                            continue;
                        }
                        default: {
                            // A negative result from handleScript moves op to the end, which stops
                            // the script.
                            op = engine.handleScript(this, ops[op], args[op]) >= 0 ? op : ops.length;
                        }
                    }
                    ++op;

                }
                return true;
            }

        }
        return false;
    }
    /**
     * Searches this node's subtree, then each ancestor's subtree in turn, so the nearest enclosing
     * match wins and siblings can be reached; returns null when nothing matches.
     */
    private SceneNode findNodeUp(int iPageId) {
        SceneNode node;
        if ((node = this.findNodeByPage(iPageId)) != null) {
            return node;
        }

        SceneNode current = this;

        while (current.parent != null) {
            if ((node = (current = current.parent).findNodeByPage(iPageId)) != null) {
                return node;
            }
        }

        return null;
    }

    static {
        focusedIndex = -1;
        engine = null;
        musicStarted = false;
        new StringBuffer();
    }

    /**
     * Only the length of this array is used in this class, as the scroll limit in paintText.
     */
    public static int[] scrollIdsA = new int[] { 0x2AF9, 0x2AFA, 0x2AFB, 0x2AFC, 0x2AFD, 0x2AFE, 0x2AFF, 0x2B00, 0x2B01, 0x2B02, 0x2B03 };
    public static int[] scrollIdsB = new int[] { 0xD305, 0xD306, 0xD307 };
    /**
     * Starts the scroll as many lines below as there are ids.
     */
    public static int startOffsetA = -scrollIdsA.length * GraphicsUtil.lineHeight;
    // Also serves as the current offset of the scrolling text
    public static int startOffsetB = -scrollIdsB.length * GraphicsUtil.lineHeight;
    // The scroller's height: moving the selection restarts the scroll from below it
    public static int scrollSpeed = scrollIdsB.length * GraphicsUtil.lineHeight;

}
