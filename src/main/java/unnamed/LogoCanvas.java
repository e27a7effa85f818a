/*
 * Plays a start-up sequence on a full-screen MIDP canvas: a series of splash sprites, then a logo
 * or a music prompt, then a scripted frame-by-frame logo animation. A separate mode shows a final
 * screen with two soft-key choices instead. A background thread in run repaints in phases driven
 * by static flags (showingLogo, then showingPrompt, then animating), while paint picks what to
 * draw from the static state value and those flags. drawSprites and keyPressed move the sequence
 * forward by changing state and the flags, and the animation steps through animationScript rows
 * whose seventh value sets each frame's delay. Because the flags, state and animIndex are static,
 * every instance in the process shares them.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class LogoCanvas extends Canvas implements Runnable {
	/**
	 * Logical screen size set by configureScreen; static, so all drawing code uses the size of the
	 * most recently configured screen.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Per-position x anchors for the three animated images; drawAnimation reads xPositions when
	 * the screen is narrower than 240 pixels and yPositions otherwise, whatever the names say.
	 */
	private int[] xPositions = null;
	private int[] yPositions = null;
	/**
	 * Vertical shifts placed into animationScript rows: offsets for ordinary frames, rowOffsets
	 * for the frames whose column 5 selects special images by matching the offset value.
	 */
	private int[] offsets = null;
	private int[] rowOffsets = null;
	private int[][] animationScript = null;
	private GameMidlet host;
	/**
	 * Phase drawn by paint: 0 is the sprite splash, 1 the logo or music prompt, 2 the animation;
	 * -1, before any constructor sets it, matches no case and draws nothing after the black fill.
	 */
	private static int state = -1;
	/**
	 * Heart row in the logo screen: dotCount hearts are drawn, the first activeDots of them with
	 * heartOffImage and the rest with heartOnImage.
	 */
	private static byte dotCount = 5;
	private static byte activeDots = 3;
	public String resourceBase = "";
	/**
	 * soundOn decides at animation row 0 whether the player is started or closed; musicEnabled
	 * decides whether the prompt phase follows the splash.
	 */
	private static boolean soundOn = false;
	/**
	 * run checks these three phase flags in this order; clearing one ends its phase, and clearing
	 * keepRunning ends the thread.
	 */
	private static boolean animating = true;
	private static boolean showingLogo = true;
	private static boolean showingPrompt = false;
	private static boolean musicEnabled = true;
	private static boolean keepRunning = true;
	/**
	 * Launch mode from the first constructor; it picks the starting phase and what follows the
	 * splash (see drawSprites).
	 */
	private int mode = 0;
	public Image gameLogo = null;
	public Image soundPrompt = null;
	public Image logoImage = null;
	public Image heartOnImage = null;
	public Image heartOffImage = null;
	public Image buttonImage = null;
	private int screenId;
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * When set, paint and keyPressed handle only the final screen and ignore state.
	 */
	private boolean adMode;
	private int adWidth;
	private int adHeight;
	private Image lastImage;
	/**
	 * Key codes that pointerPressed passes on for the two on-screen buttons; they equal the first
	 * codes keyPressed tests for confirm and exit.
	 */
	public int leftSoftKey = -6;
	public int rightSoftKey = -7;
	/**
	 * Touch areas as {x, y, width, height} along the bottom of a 240x320 layout, left button
	 * first.
	 */
	private static final int[][] buttonRects = { { 0, 295, 48, 25 }, { 200, 295, 48, 25 } };
	/**
	 * Must be declared before the static block and lineHeight, because static initializers run in
	 * textual order and those read boldFont.
	 */
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	static {
		// results unused
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		boldFont.stringWidth("宽");
	}

	/**
	 * lineHeight is one pixel under the font height; baselineOffset is the distance from a line's
	 * middle to its baseline, which drawOutlinedText adds for anchor 65.
	 */
	public static final int lineHeight = boldFont.getHeight() - 1;
	public static final int baseline = boldFont.getBaselinePosition();
	public static final int baselineOffset = baseline - (lineHeight >> 1);
	/**
	 * Number of '|' breaks seen by one drawWrappedText call; that method resets it to 0 before
	 * returning.
	 */
	public static int lineBreakCount = 0;
	private String promoText = "更多精彩游戏|尽在游戏频道";
	/**
	 * Paints made in state 1 outside the logoReady path; the first nine show only the game logo
	 * before the prompt appears.
	 */
	private int frameCounter;
	private boolean logoReady;
	private volatile Thread animationThread;
	public long lastFrameTime = 0L;
	/**
	 * Delay in ms for most script rows, and the minimum gap run keeps between frames.
	 */
	private static int frameDelay = 50;
	public Image logo51Image = null;
	public Image logo52Image = null;
	public static int logoCount = 0;
	public Player music;
	public Image bgImage = null;
	public Image[] logoImages;
	/**
	 * Current animationScript row, shared by run and drawAnimation; nothing in this class resets
	 * it.
	 */
	public static int animIndex = 0;
	public Image[] spriteImages = null;
	public static int spriteCount = 0;
	/**
	 * Paints spent on the current splash sprite; with spriteDelay 5, the timer climbs 0 to 5 over
	 * five paints and the sixth paint advances, so each sprite shows on six paints.
	 */
	private static int spriteTimer = 0;
	private int spriteIndex;
	private static int spriteDelay = 5;

	/**
	 * The equality check makes a repeated call with the current value a no-op.
	 */
	private static void setState(int state) {

		if (LogoCanvas.state != state) {
			LogoCanvas.state = state;
		}
	}

	private static void setMusicEnabled(boolean enabled) {
		LogoCanvas.musicEnabled = enabled;
	}

	/**
	 * Loads the four logo-screen images on demand and keeps any already loaded; on an IOException
	 * all four are cleared so the next call retries the whole set, and false tells paint to skip
	 * drawing.
	 */
	private boolean loadLogoImages() {
		try {
			if (this.logoImage == null) {
				this.logoImage = Image.createImage(String.valueOf(this.resourceBase) + "/logo/logo.png");
			}
			if (this.heartOnImage == null) {
				this.heartOnImage = Image.createImage(String.valueOf(this.resourceBase) + "/logo/h_xin.png");
			}
			if (this.heartOffImage == null) {
				this.heartOffImage = Image.createImage(String.valueOf(this.resourceBase) + "/logo/r_xin.png");
			}
			if (this.buttonImage == null) {
				this.buttonImage = Image.createImage(String.valueOf(this.resourceBase) + "/logo/b.png");
			}

			return true;
		} catch (IOException e) {
			this.logoImage = null;
			this.heartOnImage = null;
			this.heartOffImage = null;
			this.buttonImage = null;
			System.out.println("asd" + e);
			return false;
		}
	}

	/**
	 * The prompt image is loaded once, but the game logo is reloaded on every call; on failure
	 * only soundPrompt is cleared, and paint falls back to a text prompt when it is null.
	 */
	private boolean loadPromptImages() {
		try {
			if (this.soundPrompt == null) {
				this.soundPrompt = Image.createImage(String.valueOf(this.resourceBase) + "/logo/soundAsk.png");
			}

			this.gameLogo = Image.createImage(String.valueOf(this.resourceBase) + "/logo/gameLogo.png");

			return true;
		} catch (IOException e) {
			this.soundPrompt = null;
			return false;
		}
	}

	/**
	 * Sets the screen size and position tables for a screen id, then rebuilds the script from
	 * them. The id must be one of the listed cases: any other id leaves offsets as it was, null on
	 * first use, and building the script then throws. Cases 1003 and 1004 set only the size and
	 * offsets.
	 */
	private void configureScreen(int screen) {
		switch (screen) {
		case 1000:
			screenWidth = 240;
			screenHeight = 320;
			this.xPositions = new int[] { 35, 88, 140 };
			this.yPositions = new int[] { 48, 119, 191 };
			this.offsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
			this.rowOffsets = new int[] { 18, 15, -2, 0 };
			break;
		case 1001:
			screenWidth = 320;
			screenHeight = 240;
			this.xPositions = new int[] { 107, 160, 212 };
			this.yPositions = new int[] { 88, 159, 231 };
			this.offsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
			this.rowOffsets = new int[] { 18, 15, -2, 0 };
			break;
		case 1002:
			screenWidth = 176;
			screenHeight = 220;
			this.xPositions = new int[] { 51, 104, 156 };
			this.yPositions = new int[] { 88, 159, 231 };
			this.offsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
			this.rowOffsets = new int[] { 18, 15, -2, 0 };
			break;
		case 1003:
			screenWidth = 128;
			screenHeight = 160;
			this.offsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
			this.rowOffsets = new int[] { 18, 15, -2, 0 };
			break;
		case 1004:
			screenWidth = 128;
			screenHeight = 128;
			this.offsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
			this.rowOffsets = new int[] { 18, 15, -2, 0 };
			break;
		case 1005:
			screenWidth = 240;
			screenHeight = 308;
			this.xPositions = new int[] { 35, 88, 140 };
			this.yPositions = new int[] { 48, 119, 191 };
			this.offsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
			this.rowOffsets = new int[] { 18, 15, -2, 0 };
			break;
		case 1006:
			screenWidth = 208;
			screenHeight = 208;
			this.xPositions = new int[] { 51, 104, 156 };
			this.yPositions = new int[] { 88, 159, 231 };
			this.offsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
			this.rowOffsets = new int[] { 18, 15, -2, 0 };
			break;
		}
		// Each row holds three (column, offset) pairs, one per position drawn by drawAnimation,
		// then a delay in ms; some rows carry an eighth value that drawAnimation does not read.
		// Column -1 skips the position, 3 and 4 move it to the first or last x slot, and 5 selects
		// the special images chosen by offset. Rows reference offsets and rowOffsets, which every
		// screen above assigns, and the script is rebuilt on each call.
		this.animationScript = new int[][] { { 2, this.offsets[6], 0, this.offsets[6], 1, this.offsets[6], 500 },
				{ 2, this.offsets[2], 0, this.offsets[2], 1, this.offsets[2], frameDelay },
				{ 2, this.offsets[1], 0, this.offsets[1], 1, this.offsets[1], frameDelay },
				new int[] { 2, this.offsets[0], 0, this.offsets[0], 1, this.offsets[0], frameDelay, 2 },
				new int[] { -1, this.rowOffsets[0], -1, this.rowOffsets[0], -1, this.rowOffsets[0], frameDelay },
				new int[] { -1, this.rowOffsets[0], 5, this.rowOffsets[0], -1, this.rowOffsets[0], frameDelay },
				new int[] { -1, this.rowOffsets[0], 5, this.rowOffsets[1], -1, this.rowOffsets[0], frameDelay },
				new int[] { -1, this.rowOffsets[0], 5, this.rowOffsets[2], -1, this.rowOffsets[0], frameDelay },
				new int[] { -1, this.rowOffsets[0], 5, this.rowOffsets[3], -1, this.rowOffsets[0], frameDelay },
				new int[] { -1, this.rowOffsets[0], 5, this.rowOffsets[0], -1, this.rowOffsets[0], frameDelay },
				new int[] { -1, this.rowOffsets[0], 5, this.rowOffsets[1], 5, this.rowOffsets[0], frameDelay, 1 },
				new int[] { -1, this.rowOffsets[0], 5, this.rowOffsets[2], 5, this.rowOffsets[1], frameDelay },
				new int[] { 5, this.rowOffsets[0], 5, this.rowOffsets[3], 5, this.rowOffsets[2], frameDelay },
				new int[] { 5, this.rowOffsets[1], 5, this.rowOffsets[0], 5, this.rowOffsets[3], frameDelay },
				new int[] { 5, this.rowOffsets[2], 5, this.rowOffsets[1], 5, this.rowOffsets[0], frameDelay },
				new int[] { 5, this.rowOffsets[3], 5, this.rowOffsets[2], 5, this.rowOffsets[1], frameDelay },
				new int[] { 5, this.rowOffsets[0], 5, this.rowOffsets[3], 5, this.rowOffsets[2], frameDelay },
				new int[] { 5, this.rowOffsets[1], 5, this.rowOffsets[0], 5, this.rowOffsets[3], frameDelay },
				new int[] { 5, this.rowOffsets[2], 2, this.offsets[0], 5, this.rowOffsets[0], frameDelay },
				new int[] { 5, this.rowOffsets[3], 2, this.offsets[1], 5, this.rowOffsets[1], frameDelay },
				new int[] { 5, this.rowOffsets[0], 2, this.offsets[2], 5, this.rowOffsets[2], frameDelay },
				new int[] { 5, this.rowOffsets[1], 2, this.offsets[3], 5, this.rowOffsets[3], frameDelay },
				new int[] { 5, this.rowOffsets[2], 2, this.offsets[4], 5, this.rowOffsets[0], frameDelay },
				new int[] { 5, this.rowOffsets[3], 2, this.offsets[5], 5, this.rowOffsets[1], frameDelay },
				new int[] { 3, this.offsets[0], 2, this.offsets[6], 5, this.rowOffsets[2], frameDelay },
				new int[] { 3, this.offsets[1], 2, this.offsets[6], 5, this.rowOffsets[3], frameDelay },
				new int[] { 3, this.offsets[2], 2, this.offsets[6], 5, this.rowOffsets[0], frameDelay },
				new int[] { 3, this.offsets[3], 2, this.offsets[6], 5, this.rowOffsets[1], frameDelay },
				new int[] { 3, this.offsets[4], 2, this.offsets[6], 5, this.rowOffsets[2], frameDelay },
				new int[] { 3, this.offsets[5], 2, this.offsets[6], 5, this.rowOffsets[3], frameDelay },
				new int[] { 4, this.offsets[0], 2, this.offsets[6], 3, this.offsets[6], frameDelay },
				new int[] { 4, this.offsets[1], 2, this.offsets[6], 3, this.offsets[6], frameDelay },
				new int[] { 4, this.offsets[2], 2, this.offsets[6], 3, this.offsets[6], frameDelay },
				new int[] { 4, this.offsets[6], 2, this.offsets[6], 3, this.offsets[6], 1000 } };
	}// configureScreen

	public LogoCanvas(GameMidlet host, int mode, int screenId) {
		super.setFullScreenMode(true);
		this.screenId = screenId;
		// Must run before the thread starts below, because run reads animationScript and paint
		// reads the screen size.
		this.configureScreen(screenId);
		this.host = host;
		this.mode = mode;
		// Prepares the player now; toggleMusic starts or closes it when the animation reaches row
		// 0.
		this.startMusic();
		// Modes 0, 2, 3, 4 and 5 begin with the sprite splash (state 0); 6 and 1 go straight to
		// state 1; any other mode leaves state as it was.
		if (mode != 0 && mode != 2 && mode != 3 && mode != 4 && mode != 5) {
			if (mode == 6) {
				setState(1);
				showingLogo = false;
				showingPrompt = musicEnabled;
				// Mode 6 loads the prompt images; mode 1 does not, so its soundPrompt stays null
				// and paint draws the text prompt.
				this.loadPromptImages();
			} else if (mode == 1) {
				showingPrompt = true;
				setState(1);
				showingLogo = false;
				// This overrides the true set above, so the prompt shows only when musicEnabled is
				// set.
				showingPrompt = musicEnabled;
			}
		} else {
			setState(0);
		}
		(new Thread(this)).start();
	}

	/**
	 * Final-screen constructor: host stays unset, which paint allows because its ad branch returns
	 * before using host, and the layout size is fixed at 320x240. resourceBase still holds its
	 * initializer value here, since field initializers run before this body; a failed load only
	 * prints the trace.
	 */
	public LogoCanvas(boolean adMode) {
		super.setFullScreenMode(true);
		this.adWidth = 320;
		this.adHeight = 240;
		this.adMode = adMode;
		try {
			this.lastImage = Image.createImage(String.valueOf(this.resourceBase) + "/logo/last.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		(new Thread(this)).start();
	}

	/**
	 * Strict comparisons put a rectangle's border outside it: (0, 300) misses {0, 295, 48, 25}
	 * because x must exceed 0.
	 */
	private static boolean inRect(int x, int y, int rectX, int rectY, int rectW, int rectH) {
		return x > rectX && x < rectX + rectW && y > rectY && y < rectY + rectH;
	}

	/**
	 * Returns the index of the first rectangle containing the point, or -1 when none does.
	 */
	private int findButton(int x, int y) {
		int found = -1;
		for (int i = 0; i < buttonRects.length; i++) {
			if (inRect(x, y, buttonRects[i][0], buttonRects[i][1], buttonRects[i][2], buttonRects[i][3])) {
				found = i;
				break;
			}
		}
		return found;
	}

	/**
	 * Turns a tap into the matching soft-key code and reuses keyPressed; taps outside both buttons
	 * are ignored. Example: (210, 300) lies in {200, 295, 48, 25}, so keyPressed(rightSoftKey)
	 * runs.
	 */
	public final void pointerPressed(int x, int y) {
		int key = 0;
		switch (this.findButton(x, y)) {
		case 0:
			key = this.leftSoftKey;
			break;
		case 1:
			key = this.rightSoftKey;
			break;
		default:
			return;
		}
		this.keyPressed(key);
	}

	/**
	 * Three codes per choice: -6, -21 and 21 confirm; -7, -22 and 22 decline or exit. On the final
	 * screen, confirm makes a platform request and then exits, and exit just exits; otherwise keys
	 * matter only while the prompt shows.
	 */
	public final void keyPressed(int key) {

		if (this.adMode) {
			if (key == -6 || key == -21 || key == 21) {
				try {
					((MIDlet) GameMidlet.instance).platformRequest("http://portal.example/go");
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
				GameMidlet.instance.exit();
			} else if (key == -7 || key == -22 || key == 22) {
				GameMidlet.instance.exit();
			}
			return;
		}
		if (showingPrompt) {
			boolean returnPressed = false;
			if (key == -6 || key == -21 || key == 21) {
				// Confirm: soundOn makes toggleMusic start the player at row 0; modes 0 and 1 skip
				// the animation and mode 2 plays it.
				musicEnabled = soundOn = true;
				if (mode == 1 || mode == 0) {
					animating = false;
				}

				if (mode == 2) {
					animating = true;
				}
				showingPrompt = false;

				Audio.setMusicOn(true);
				returnPressed = true;
			} else if (key == -7 || key == -22 || key == 22) {
				// Decline: musicEnabled is still set true, but soundOn false makes toggleMusic
				// close the player.
				setMusicEnabled(true);
				soundOn = false;
				if (mode == 1 || mode == 0) {
					animating = false;
				}
				showingPrompt = false;
				if (mode == 2) {
					animating = true;
				}
				returnPressed = true;
			}
			// Either choice moves to state 2 and drops the logo and prompt images; clearing
			// showingPrompt lets run leave its prompt loop.
			if (returnPressed) {
				setState(2);
				this.logoImage = null;
				this.heartOnImage = null;
				this.heartOffImage = null;
				this.buttonImage = null;
				this.soundPrompt = null;
			}
		}

	}

	public final void keyReleased(int key) {
	}

	/**
	 * Draws text in lines starting at txtRect[1], txtRect[2], wrapping at width txtRect[3];
	 * indices 0 and 4 are not read. A '|' forces a break and is not drawn. Only anchors 17
	 * (HCENTER|TOP, centred in the width) and 20 (LEFT|TOP) draw, but every finished line moves y
	 * down by the font height plus 2.
	 */
	private static int drawWrappedText(Graphics g, String text, int yp, int[] txtRect, int anchor) {
		int end = 0;
		String line = null;
		int lineCount = 0;
		int lineWidth = 0;
		int xPos = txtRect[1];
		int yPos = txtRect[2];
		int maxWidth = txtRect[3];
		for (int i = 0; i < text.length(); ++i) {
			lineWidth += g.getFont().charWidth(text.charAt(i));
			if (text.charAt(i) == '|') {
				end = i - 1;
				++lineBreakCount;
				line = text.substring(lineCount, end + 1);
				lineCount = i + 1;
				lineWidth = 0;
			} else if (lineWidth > maxWidth) {
				// The overflowing character moves to the next line: after the decrement, the line
				// ends before it and lineCount points at it, so the loop's next pass measures it
				// again.
				--i;
				line = text.substring(lineCount, i + 1);
				lineWidth = 0;
				lineCount = i + 1;
			} else if (i == text.length() - 1) {
				line = text.substring(lineCount, i + 1);
				lineWidth = 0;
			}
			if (line != null) {
				g.setFont(boldFont);
				switch (anchor) {
				case 17:
					xPos = txtRect[1] + (txtRect[3] / 2);
					drawOutlinedText(g, line, xPos, yPos + yp, anchor, 5330260, 5330260);
					g.drawString(line, xPos, yPos + yp, anchor);
					break;
				case 20:
					drawOutlinedText(g, line, xPos, yPos + yp, anchor, 5330260, 5330260);
					g.drawString(line, xPos, yPos + yp, anchor);
				}
				yPos += g.getFont().getHeight() + 2;
				line = null;
			}
		}
		// Height estimate returned: with no '|', lines = length * fontHeight / width in integer
		// arithmetic; with breaks, the break count is used instead; one more line is then added.
		// Example: two '|' give 3 * fontHeight.
		int lines = (text.length() * g.getFont().getHeight() / txtRect[3]);
		if (lineBreakCount != 0) {
			lines = lineBreakCount;
		}
		int result = (lines + 1) * g.getFont().getHeight();
		lineBreakCount = 0;
		return result;
	}// drawWrappedText

	/**
	 * Draws the text four times at one-pixel offsets in outlineColor, then once in textColor, and
	 * restores the caller's color. Anchor 65 (BASELINE|HCENTER) is moved down by baselineOffset.
	 */
	private static void drawOutlinedText(Graphics g, String text, int xPos, int yPos, int anchor, int textColor,
			int outlineColor) {
		int color = g.getColor();
		if (anchor == 65) {
			yPos += baselineOffset;
		}
		g.setColor(outlineColor);
		g.drawString(text, xPos - 1, yPos, anchor);
		g.drawString(text, xPos + 1, yPos, anchor);
		g.drawString(text, xPos, yPos - 1, anchor);
		g.drawString(text, xPos, yPos + 1, anchor);
		g.setColor(textColor);
		g.drawString(text, xPos, yPos, anchor);
		g.setColor(color);
	}// drawOutlinedText

	public final void paint(Graphics g) {
		g.setColor(0);
		// A 500x500 black fill covers every screen size configureScreen sets.
		g.fillRect(0, 0, 500, 500);
		if (this.adMode) {// 广告界面
			g.drawImage(this.lastImage, this.adWidth >> 1, (this.adHeight >> 1) - (this.lastImage.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
			g.setColor(-1);
			// The promo text plus one more '|' line, centred in white from (adHeight / 2) - 2 *
			// lineHeight - 10; drawWrappedText draws its outlines first and then the white text
			// over them.
			drawWrappedText(g, String.valueOf(this.promoText) + "|Wap.GameSite.example", 0,
					new int[] { 0, 0, (this.adHeight >> 1) - (lineHeight << 1) - 10, this.adWidth, this.adHeight }, 17);
			// MIDP treats anchor 0 as TOP|LEFT; the labels sit 5 pixels inside the bottom corners,
			// over the confirm and exit soft keys.
			g.drawString("确认", 5, this.adHeight - this.smallFont.getHeight() - 5, 0);
			g.drawString("退出", this.adWidth - this.smallFont.stringWidth("退出") - 5,
					this.adHeight - this.smallFont.getHeight() - 5, 0);
			return;
		}
		// Once the run loop has ended, each later paint calls host.resume.
		if (!keepRunning)
			this.host.resume();
		switch (state) {
		case 0:
			if (showingLogo) {
				drawSprites(g);
			}
			break;
		case 1:
			// If the images fail to load, this paint draws nothing more and the next paint
			// retries.
			if (this.logoReady) {
				if (!this.loadLogoImages()) {
					setState(1);
					return;
				}
				g.drawImage(this.logoImage, screenWidth / 2 - (this.logoImage.getWidth() / 2),
						screenHeight / 2 - this.logoImage.getHeight() - 5, 0);

				// The button sits 5 pixels left of the logo's left edge. centerY is the screen
				// middle, pushed down by the button height only for heights 129 to 176: 176x220
				// gives 110, and 128x160 gives 80 plus the button height.
				int centerX = (screenWidth / 2 - (this.logoImage.getWidth() / 2) - 5);
				int centerY = (screenHeight / 2) + ((screenHeight > 128) ? ((screenHeight > 176) ? 0
						: this.buttonImage.getHeight()) : 0);

				g.drawImage(this.buttonImage, centerX, centerY, 0);
				// Hearts are spaced by heartOnImage's width plus 9 and start 13 pixels right of
				// the button, centred on it vertically; with 5 dots and 3 active, hearts 0 to 2
				// use heartOffImage and 3 to 4 use heartOnImage.
				for (byte i = 0; i < dotCount; i++) {
					if (i < activeDots) {
						g.drawImage(this.heartOffImage, 8 + centerX + this.buttonImage.getWidth() + 5
								+ i * (this.heartOnImage.getWidth() + 2 + 7),
								centerY + this.buttonImage.getHeight() / 2 - this.heartOnImage.getHeight() / 2, 0);

						continue;
					}
					g.drawImage(this.heartOnImage, 8 + centerX + this.buttonImage.getWidth() + 5
							+ i * (this.heartOnImage.getWidth() + 2 + 7),
							centerY + this.buttonImage.getHeight() / 2 - this.heartOnImage.getHeight() / 2, 0);
				}
				return;
			} else {
				if (state == 1) {
					// run requests a repaint every 200 ms in this phase, so the prompt appears
					// from the tenth paint on.
					this.frameCounter++;
					if (this.frameCounter < 10) {
						if (this.gameLogo != null)
							g.drawImage(this.gameLogo, screenWidth >> 1, (screenHeight >> 5), Graphics.HCENTER | Graphics.TOP);
						return;
					}
					if (this.gameLogo != null)
						g.drawImage(this.gameLogo, (screenWidth >> 1), (screenHeight >> 5), Graphics.HCENTER | Graphics.TOP);
					// The bottom-aligned prompt image replaces the text fallback below.
					if (this.soundPrompt != null) {
						g.drawImage(this.soundPrompt, screenWidth >> 1, screenHeight - this.soundPrompt.getHeight(),
								Graphics.HCENTER | Graphics.TOP);
						return;
					}
					// Text prompt: the question centred 25 pixels above the bottom, with yes and
					// no in the bottom corners over the confirm and decline soft keys.
					g.setColor(255, 255, 255);
					g.drawString("是否开启音乐", LogoCanvas.screenWidth / 2, LogoCanvas.screenHeight - 25, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString("是", 1, LogoCanvas.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
					g.drawString("否", LogoCanvas.screenWidth - 1, LogoCanvas.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
				}
			}
			break;
		case 2:
			// Any failure to load the animation images clears animating, so run moves on to its
			// end.
			if (this.loadBgImages()) {
				if (animating) {
					this.drawAnimation(g);
				}
			} else {
				animating = false;
			}
			break;
		}
	}

	/**
	 * Drops the thread reference under the instance lock.
	 */
	private synchronized void clearThread() {
		if (this.animationThread != null) {
			this.animationThread = null;
		}
	}

	/**
	 * Runs the phases in order: the splash and prompt loops each repaint every 200 ms until their
	 * flag clears. The animation loop starts or closes the music at row 0, repaints, sleeps for
	 * the row's delay and advances animIndex. Any exception restarts the outer loop, which
	 * re-enters whichever phase flag is still set.
	 */
	public final void run() {
		while (keepRunning) {
			try {
				while (showingLogo) {
					repaint();
					Thread.sleep(200L);
				}
				while (showingPrompt) {
					repaint();
					Thread.sleep(200L);
				}
				while (animating) {// 动画顺序
					if (LogoCanvas.animIndex == 0) {
						toggleMusic();
					}
					repaint();
					// Index 6 is the row's delay: 500 ms for the first row, 1000 ms for the last
					// and frameDelay for the others.
					Thread.sleep(this.animationScript[LogoCanvas.animIndex][6]);

					LogoCanvas.animIndex++;
					// Keeps at least frameDelay ms between frames; the first frame only records
					// the time. Example: if 30 ms passed, it sleeps 20 ms more.
					if (this.lastFrameTime == 0L) {
						this.lastFrameTime = System.currentTimeMillis();
					} else {
						long deltaTime;
						if ((deltaTime = System.currentTimeMillis() - this.lastFrameTime) < frameDelay) {
							Thread.sleep(frameDelay - deltaTime);
						}
						this.lastFrameTime = System.currentTimeMillis();
					}
					// animIndex now points past the row just drawn, so the loop ends after the
					// last row.
					if (LogoCanvas.animIndex >= this.animationScript.length) {
						animating = false;
					}

				}
				// The last repaint makes paint call host.resume.
				keepRunning = false;
				repaint();
			} catch (Exception e) {
				continue;
			}
		}
		// Runs once keepRunning is false.
		this.releaseImages();
		this.clearThread();
	}

	/**
	 * Loads the animation images, each only once. logo0.png to logo98.png are probed in order: a
	 * missing logo0 is skipped, and the first later gap stops the scan, so script column values
	 * index a contiguous run. Example: logo0 to logo4 present gives logoCount 5. If logo0 is
	 * absent, entry 0 is logo1. Any exception, including a missing bg, logo51 or logo52, returns
	 * false.
	 */
	private boolean loadBgImages() {
		try {
			if (this.bgImage == null) {
				this.bgImage = Image.createImage(String.valueOf(this.resourceBase) + "/logo/bg.png");
			}

			if (this.logoImages == null) {
				Vector vector = new Vector();
				Image logoImg;
				for (int b = 0; b < 99; b++) {
					logoImg = null;
					try {
						logoImg = Image.createImage(
								String.valueOf(String.valueOf(new StringBuffer(String.valueOf(this.resourceBase))
										.append("/logo/logo").append(b).append(".png")).toString()));
					} catch (IOException iOException) {
					}
					if (logoImg == null) {
						if (b == 0) {
							continue;
						}
						break;
					}
					vector.addElement(logoImg);
				}
				logoCount = vector.size();
				this.logoImages = new Image[logoCount];
				vector.copyInto(this.logoImages);
				vector.removeAllElements();
			}

			if (this.logo51Image == null) {
				this.logo51Image = Image.createImage(String.valueOf(this.resourceBase) + "/logo/logo51.png");
			}

			if (this.logo52Image == null) {
				this.logo52Image = Image.createImage(String.valueOf(this.resourceBase) + "/logo/logo52.png");
			}

			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Creates a MIDI player for /logo/sound1.mid from the class path root, realises it and sets it
	 * to play once; exceptions only print, and music may stay null.
	 */
	private void startMusic() {
		try {
			this.music = Manager.createPlayer("".getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi");

			this.music.realize();
			this.music.setLoopCount(1);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Called at animation row 0: with soundOn it starts the prepared player, otherwise it closes
	 * and drops the player; exceptions are swallowed.
	 */
	private void toggleMusic() {
		try {
			if (soundOn) {
				if (this.music != null) {
					this.music.start();
				}
			} else {
				this.music.close();
				this.music = null;
			}
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Drops the phase images and closes the player.
	 */
	private void releaseImages() {
		this.gameLogo = null;
		this.soundPrompt = null;
		this.bgImage = null;
		this.logo51Image = null;
		this.logo52Image = null;
		if (this.music != null) {
			this.music.close();
		}
		this.music = null;
	}// releaseImages

	/**
	 * Draws the frame for row animIndex: the background centred, then up to three images, one per
	 * position idx, using the row's column value at idx * 2 and its offset at idx * 2 + 1.
	 */
	private void drawAnimation(Graphics g) {
		g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		g.drawImage(this.bgImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		for (int idx = 0; idx < 3; idx++) {
			if (this.animationScript[animIndex][idx * 2] == -1) {
				continue;
			}
			// Example: screen 1000 is 240 wide, so idx 1 uses yPositions[1] = 119; on 176x220,
			// xPositions[1] = 104 is used.
			int x = (screenWidth < 240) ? this.xPositions[idx] : this.yPositions[idx];// 屏幕低于240
																				// 则取
																			// xPositions
																// 否则取yPositions
			if (this.animationScript[animIndex][idx * 2] == 3) {
				// Column 3 moves the image to the first slot and column 4 to the last; on screen
				// 1000 these are x = 48 and 191.
				x = (screenWidth < 240) ? this.xPositions[0] : this.yPositions[0];
			} else if (this.animationScript[animIndex][idx * 2] == 4) {
				x = (screenWidth < 240) ? this.xPositions[2] : this.yPositions[2];
			}

			int manulx = 0;
			// Column 5 picks a special image by offset: rowOffsets[0] draws logo51, [1] draws
			// logoImages[5], [2] draws logo52 and [3] draws nothing. p moves positions 1 and 2 one
			// pixel left, and screens 1001 and 1002 shift further by manulx.
			if (this.animationScript[animIndex][idx * 2] == 5) {
				int[] p = { 0, -1, -1, };
				switch (this.screenId) {
				// Screens other than 1001, 1002 and 1006 use these y values; each break leaves the
				// switch, not the for loop.
				default:
					if (this.animationScript[animIndex][idx * 2 + 1] == this.rowOffsets[0]) {
						g.drawImage(this.logo51Image, x + p[idx], 107, Graphics.HCENTER | Graphics.TOP);
						break;
					}

					if (this.animationScript[animIndex][idx * 2 + 1] == this.rowOffsets[1]) {
						g.drawImage(this.logoImages[this.animationScript[animIndex][idx * 2]], x, 134,
								Graphics.HCENTER | Graphics.VCENTER);
						break;
					}

					if (this.animationScript[animIndex][idx * 2 + 1] == this.rowOffsets[2]) {
						g.drawImage(this.logo52Image, x + p[idx], 106, Graphics.HCENTER | Graphics.TOP);
						break;
					}

					break;
				case 1002:
					manulx = -14;
					if (this.animationScript[animIndex][idx * 2 + 1] == this.rowOffsets[0]) {
						g.drawImage(this.logo51Image, x + p[idx] + manulx, 79, Graphics.HCENTER | Graphics.TOP);
						break;
					}

					if (this.animationScript[animIndex][idx * 2 + 1] == this.rowOffsets[1]) {
						g.drawImage(this.logoImages[this.animationScript[animIndex][idx * 2]], x + manulx, 110,
								Graphics.HCENTER | Graphics.VCENTER);
						break;
					}

					if (this.animationScript[animIndex][idx * 2 + 1] == this.rowOffsets[2]) {
						g.drawImage(this.logo52Image, x + p[idx] + manulx, 78, Graphics.HCENTER | Graphics.TOP);
						break;
					}
					break;
				case 1001:
					manulx = -5;
					if (this.animationScript[animIndex][idx * 2 + 1] == this.rowOffsets[0]) {
						g.drawImage(this.logo51Image, x + p[idx] + manulx, 73, Graphics.HCENTER | Graphics.TOP);
						break;
					}

					if (this.animationScript[animIndex][idx * 2 + 1] == this.rowOffsets[1]) {
						g.drawImage(this.logoImages[this.animationScript[animIndex][idx * 2]], x + manulx, 100,
								Graphics.HCENTER | Graphics.VCENTER);
						break;
					}

					if (this.animationScript[animIndex][idx * 2 + 1] == this.rowOffsets[2]) {
						g.drawImage(this.logo52Image, x + p[idx] + manulx, 72, Graphics.HCENTER | Graphics.TOP);
						break;
					}
					break;
				case 1006:
					if (this.animationScript[animIndex][idx * 2 + 1] == this.rowOffsets[0]) {
						g.drawImage(this.logo51Image, x + p[idx], 73, Graphics.HCENTER | Graphics.TOP);
						break;
					}

					if (this.animationScript[animIndex][idx * 2 + 1] == this.rowOffsets[1]) {
						g.drawImage(this.logoImages[this.animationScript[animIndex][idx * 2]], x, 100,
								Graphics.HCENTER | Graphics.VCENTER);
						break;
					}

					if (this.animationScript[animIndex][idx * 2 + 1] == this.rowOffsets[2]) {
						g.drawImage(this.logo52Image, x + p[idx], 72, Graphics.HCENTER | Graphics.TOP);
						break;
					}
					break;
				}
				continue;
			}
			// Ordinary frames: the column value indexes logoImages and the offset moves y from a
			// base per screen. Example: row 0 on screen 1000 has column 2 and offset 2, so y = 2 +
			// 134 = 136.
			if (screenId == 1002) {
				g.drawImage(this.logoImages[this.animationScript[animIndex][idx * 2]], x - 16,
						this.animationScript[animIndex][idx * 2 + 1] + 104 - 4, Graphics.HCENTER | Graphics.VCENTER);
			} else if (screenId == 1001) {
				g.drawImage(this.logoImages[this.animationScript[animIndex][idx * 2]], x,
						this.animationScript[animIndex][idx * 2 + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
			} else if (screenId == 1006) {
				g.drawImage(this.logoImages[this.animationScript[animIndex][idx * 2]], x,
						this.animationScript[animIndex][idx * 2 + 1] + 90, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.drawImage(this.logoImages[this.animationScript[animIndex][idx * 2]], x,
						this.animationScript[animIndex][idx * 2 + 1] + 100 + 34, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}// drawAnimation

	/**
	 * Loads splash sprites sp0 to sp4 from /logo at the class path root, without resourceBase; a
	 * missing sp0 is skipped, and a later gap stops the scan.
	 */
	private void loadSprites() {
		Vector vector = new Vector();
		for (int i = 0; i < 5; i++) {
			Image image = null;
			try {
				image = Image.createImage(String.valueOf(String.valueOf(new StringBuffer("/logo/sp").append(i))) + ".png");
			} catch (IOException _ex) {
			}
			if (image == null) {
				if (i == 0) {
					System.out.println("===");
				} else {
					break;
				}
			} else {
				vector.addElement(image);
			}
		}
		spriteCount = vector.size();
		this.spriteImages = new Image[spriteCount];
		vector.copyInto(this.spriteImages);
		vector.removeAllElements();
	}// loadSprites

	/**
	 * Draws the current sprite centred on black. After six paints it releases that sprite and
	 * shows the next. After the last sprite it drops the array and chooses the next phase by mode:
	 * 0 and 2 go to state 1 and show the prompt if musicEnabled. Mode 3 goes to state 1 with music
	 * off. Mode 4 goes to state 1 but keeps showingLogo set. Mode 5 stops the run loop.
	 */
	private void drawSprites(Graphics g) {
		if (this.spriteImages == null) {
			this.loadSprites();
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(this.spriteImages[this.spriteIndex], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		if (spriteTimer < spriteDelay) {
			spriteTimer++;
			return;
		}
		spriteTimer = 0;
		if (this.spriteIndex < spriteCount - 1) {
			this.spriteImages[this.spriteIndex] = null;
			this.spriteIndex += 1;
		} else {
			this.spriteImages = null;
			if (this.mode == 2) {
				setState(1);
				showingLogo = false;
				showingPrompt = musicEnabled;
			} else if (this.mode == 0) {
				setState(1);
				showingPrompt = musicEnabled;
				showingLogo = false;
			} else if (this.mode == 3) {
				setState(1);
				showingLogo = false;
				musicEnabled = false;
			} else if (this.mode == 4) {
				setState(1);
				animating = false;
				showingLogo = true;
				musicEnabled = false;
			} else if (this.mode == 5) {
				showingLogo = false;
				keepRunning = false;
			}
		}
	}

}
