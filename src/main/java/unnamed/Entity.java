/*
 * A drawable object with a pixel position, an animation state with frame counters, and optional
 * AnimationState actions. draw lets the last running type-1 action stand in for the entity's own
 * FrameSet, then always draws the running type-0 actions over it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Entity {
	public FrameSet animation;
	public int x;
	public int y;
	public int state;
	public int frameIndex;
	public int frameTick;
	public AnimationState[] actions;
	public int typeId;
	public short[] pixelData;
	public int flags;
	public int hitRadius; // 10
	public int[] extraData;
	
	public Entity(int type, int state, int flags) {
		frameIndex = 0;
		frameTick = 0;
		// Type 33 in state 20 or 13 gets 14 instead.
		hitRadius = 10;

		typeId = type;
		this.state = state;
		this.flags = flags;
		if (type == 33
				&& (state == 20
						|| state == 13)) {
			hitRadius += 4;
		}
	}

	public final boolean isImmovable() {
		return (flags & 0x8) != 0;
	}

	/**
	 * Counters reset only on a real change, so setting the current state again keeps the animation
	 * running.
	 */
	public final void setState(int st) {
		if (this.state != st) {
			this.state = st;
			frameIndex = frameTick = 0;
		}
	}

	public void draw(Graphics g, int x, int y, int width, int height, int ox, int oy, boolean paused) {
		AnimationState running = null;
		if (actions != null) {
			for (int i = 0; i < actions.length; i++) {
				if (actions[i].type == 1
						&& actions[i].isRunning()) {
					running = actions[i];
				}
			}
		}

		int drawX = this.x + x - ox;
		int drawY = this.y + y - oy;
		if (running != null) {
			running.draw(g, drawX, drawY, paused);
		} else {

			if (animation != null && state >= 0) {
				// Bits 1 and 2 of flags become the two boolean arguments of FrameSet.draw.
				animation.draw(g, 0, state, frameIndex, drawX, drawY, (flags & 1) != 0, (flags & 2) != 0);
				if (!paused
						&& ++frameTick >= animation.frameDurations[state][frameIndex] * 2) {
					frameTick = 0;
					if (++frameIndex >= animation.frameParts[state].length) {
						frameIndex = 0;
					}
				}
			}
		}
		drawLowerParts(g, x, y, ox, oy, paused);
	}

	public void drawLowerParts(Graphics g, int x, int y, int ox, int oy, boolean paused) {
		x += this.x - ox;
		y += this.y - oy;
		if (actions == null) {
			return;
		}
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].type == 0
					&& actions[i].isRunning()) {
				actions[i].draw(g, x, y, paused);
			}
		}
	}

	public void loadAnimation(ResourceCache r) {
		animation = r.loadFrameSet(typeId);
	}

	public void update() {
		if (actions == null) {
			return;
		}
		for (int i = 0; i < actions.length; i++) {
			actions[i].update();
		}
	}
}
