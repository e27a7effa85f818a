/*
 * Moves a point one fixed step per call toward a target entity on each axis, then keeps it inside
 * a box from minX/minY inclusive to maxX/maxY exclusive.
 */
package unnamed;

/**
 Point that moves toward a target entity in fixed steps, clamped to a bounding box
*/
public final class Follower {
    public int x = 0;
    public int y = 0;
    public int minX = 0;
    public int minY = 0;
    public int maxX = 0;
    public int maxY = 0;
    public Entity target = null;

    public Follower() {
    }

    public final void moveToward(int stepX, int stepY) {
        if (target != null) {
            int dx = target.x - x;
            int dy = target.y - y;
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }
            // A gap smaller than the step snaps onto the target, otherwise x moves a full step
            // toward it; e.g. x 0, target 5, step 4 gives 4, then 5 next call.
            if (dx < stepX) {
                x = target.x;
            } else {
                x += ((target.x - x) < 0) ? -stepX : stepX;
            }
            if (dy < stepY) {
                y = target.y;
            } else {
                y += ((target.y - y) < 0) ? -stepY : stepY;
            }
        }
        // Clamping runs even with no target, and the min checks come last, so they win when maxX
        // is not above minX.
        if (x >= maxX) {
            x = maxX - 1;
        }
        if (y >= maxY) {
            y = maxY - 1;
        }
        if (x < minX) {
            x = minX;
        }
        if (y < minY) {
            y = minY;
        }
    }
}
