/*
 * Makes a unit wander near a fixed origin as a side effect of being drawn. While the unit is on
 * screen, active and in mode 2, each draw either may plan a random path inside the area reachable
 * within the radius, or advances along the current path. The hero walks to the path's end and back
 * to its start, and only then can a new path be planned. moveTo drops the plan, so the next plan
 * starts from the new position.
 */
package garmelix.battle;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import garmelix.ImageLoader;
import garmelix.tile.PlayerState;
import garmelix.net.Logger;

public final class HeroWanderer extends Assets {
    /**
     * Counts draws up to 5 before each step, so the hero moves once every six draws while the path
     * is clear.
     */
    private byte idleTicks;
    private boolean forward;
    private byte originX;
    private byte originY;
    /**
     * Tiles as {x, y} pairs; pathIndex is the next entry to step onto, or -1 while no path is
     * being walked.
     */
    private byte[][] path;
    private byte pathIndex;
    private byte radius;
    /**
     * Area reachable from originX/originY; computed once and reused for later paths until moveTo
     * clears it.
     */
    private byte[][] reachable;
    private Random random;

    private Random getRandom() {
        if (this.random == null) {
            this.random = new Random();
        }
        return this.random;
    }

    public HeroWanderer(byte radius) {
        this.random = null;
        this.idleTicks = (byte)0;
        this.forward = true;
        this.radius = radius;
        this.pathIndex = -1;
        this.reachable = null;
    }

    @Override
    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        if (graphics == null || !isActive()) {
            return;
        }
        short rx = (short)(this.x * 25 - offsetX);
        short ry = (short)(this.y * 25 - offsetY);
        if (rx >= 0 && ry >= 0 && rx <= GameCanvas.canvas.getWidth() && ry <= GameCanvas.canvas.getHeight()) {
            super.draw(graphics, offsetX, offsetY);
            if (this.mode != (byte)2) {
                return;
            }
            if (GameCanvas.canvas.isBusy()) {
                return;
            }
            try {
                byte targetY;
                byte targetX;
                if (this.pathIndex < 0 || this.path == null) {
                    // nextInt(100) is 99 with chance 1 in 100, so a path is planned on about one
                    // idle draw in a hundred.
                    if (getRandom().nextInt(100) > 98) {
                        ImageLoader.clearUnitTiles(this);
                        if (this.reachable == null) {
                            this.originX = this.x;
                            this.originY = this.y;
                            this.reachable = GameState2.findReachable(this.originX, this.originY, this.radius, this.radius);
                        }
                        if (this.reachable != null) {
                            this.path = null;
                            int i = 0;
                            // Up to ten random targets are tried; if none gives a path, the hero
                            // stays put and planning is retried on later draws.
                            while (this.path == null && i < 10) {
                                // Random offset in [-radius, radius) added to the current position
                                // and truncated to a byte: x 10, radius 3, nextDouble 0.9 gives
                                // 12.4, so target x 12.
                                targetX = (byte)(this.x + (-this.radius + this.radius * 2 * getRandom().nextDouble()));
                                targetY = (byte)(this.y + (-this.radius + this.radius * 2 * getRandom().nextDouble()));
                                this.path = GameState2.findPath(this.originX, this.originY, this.reachable, targetX, targetY);
                                i++;
                            }
                            if (this.path != null) {
                                this.pathIndex = 0;
                            }
                        }
                        ImageLoader.markUnitTiles(this);
                        return;
                    }
                    return;
                } else if ((this.path[this.pathIndex][0] == PlayerState.current.getX() && this.path[this.pathIndex][1] == PlayerState.current.getY()) || GameCanvas.canvas.mapView.isBlocked(this.path[this.pathIndex][0], this.path[this.pathIndex][1])) {
                    return;
                } else {
                    if (this.idleTicks < (byte)5) {
                        this.idleTicks = (byte)(this.idleTicks + 1);
                        return;
                    } else {
                        this.idleTicks = (byte)0;
                        targetX = this.path[this.pathIndex][0];
                        targetY = this.path[this.pathIndex][1];
                        stepTo(targetX, targetY, false);
                        if (this.forward) {
                            this.pathIndex++;
                        } else {
                            this.pathIndex--;
                        }
                        // After the last tile the index is clamped to it and the direction
                        // reverses, so the next step targets that same tile again.
                        if (this.pathIndex >= this.path.length) {
                            this.pathIndex = (byte)(this.path.length - 1);
                            this.forward = false;
                        }
                        // Once the walk back passes index 0, pathIndex stays -1, which sends later
                        // draws to the planning branch.
                        if (this.pathIndex < 0) {
                            this.forward = true;
                            return;
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                Logger.log("heroObject move " + e);
                return;
            }
        }
    }

    public final void moveTo(byte targetX, byte targetY, boolean force) {
        this.reachable = null;
        this.pathIndex = -1;
        stepTo(targetX, targetY, false);
    }
}
