/*
 * Runs one timed effect attached to an Entity, configured from an int record whose entries 1 to 7
 * fill its fields. update is called once per tick: it waits duration ticks, then marks the effect
 * started, slides it for extent ticks and finishes it. draw renders the current frame and advances
 * frames on its own timer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimationState {
	public int type, resourceId, sequence, duration;
	public boolean loop;
	public int extent;
	public int direction;
	public Entity sprite;
	public FrameSet frameSet = null;
	public int elapsed = 0, frame = 0, frameTick = 0;
	public boolean started = false, finished = false;
	public int offsetX = 0, offsetY = 0;

	public AnimationState(final int[] data, final Entity sprite) {
		type = data[1];
		resourceId = data[2];
		sequence = data[3];
		duration = data[4];
		loop = data[5] != 0;
		extent = data[6];
		direction = data[7];
		this.sprite = sprite;

		if (type == 0) {
			frameSet = GameState.cache.loadFrameSet(resourceId);
		} else if (type == 1) {
			frameSet = sprite.animation;
		}
	}

	public final void update() {
		// Type 3 sets its sound, with the id taken from sequence, on the one tick where elapsed
		// equals duration.
		if (elapsed == duration && type == 3) {
			Audio.currentSfx = sequence;
		}

		elapsed++;

		if (elapsed > duration) {
			started = true;
			// With duration 5 and extent 3, elapsed 6 gives travel 1. Direction 1 then gives
			// offset -26, and direction 2 gives -52, which rises back to 0. Elapsed 9 finishes the
			// effect.
			final int travel = elapsed - duration;
			switch (direction) {
				case 1:
					offsetX = 0;
					offsetY = travel * -26;
					break;
				case 2:
					offsetX = 0;
					offsetY = (extent - travel) * -26;
					break;
			}
		}

		if (elapsed > duration + extent) {
			finished = true;
		}
	}

	public final void draw(final Graphics gfx, final int x, final int y, final boolean paused) {
		if (frameSet == null) return;
		frameSet.draw(gfx, 0, sequence, frame, x + offsetX, y + offsetY, (sprite.flags & 1) != 0, (sprite.flags & 2) != 0);

		// Each frame lasts twice its stored duration in draw calls; a paused draw shows the frame
		// without advancing it.
		if (!paused && ++frameTick >= frameSet.frameDurations[sequence][frame] * 2) {
			frameTick = 0;
			frame++;
			if (frame >= frameSet.frameParts[sequence].length) {
				if (loop) {
					frame = 0;
				} else {
					finished = true;
				}
			}
		}
	}

	public final boolean isRunning() {
		return started && !finished;
	}
}
