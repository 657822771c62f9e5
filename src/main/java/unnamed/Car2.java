/*
 * Represents a race car on a tile map: it keeps its heading as one of 32 fixed steps, picks and
 * mirrors the matching sprite frame, tracks waypoint and lap-line progress, and draws itself
 * offset by the map scroll. Heading changes go through setHeadingIndex or snapHeading. Both take
 * the angle from the shared headingTable, call rotateVelocity and refresh the frame, and
 * snapHeading also calls alignAxesToVelocity. crossLapLine is fed line flags and counts completed
 * crossings in combo. paint and heading changes use sprite, so neither may run after dispose.
 */
package unnamed;

import game.GameConfig;
import game.IsoRace;
import game.TileMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Car2 extends Car {

    protected TileMap owner = null;
    public Sprite2 sprite;

    /**
     * Turn rate in fixed point: one angle step divided by the product of frame time and grip
     * factor.
     */
    protected final int maxTurnRate = MathUtil.divide(GameConfig.angleStep, MathUtil.multiply(GameConfig.frameTime, GameConfig.gripFactor));


    /**
     * Fraction of an angle step, 0.9 in fixed point, that the angle may drift from its table entry
     * before snapHeading moves the index.
     */
    private final int snapTolerance = MathUtil.parseFixed("0.9");
    /**
     * Each applyBrake or dampSpin call scales the value by 0.8, so a speed of 10 becomes 8, then
     * 6.4, decaying geometrically.
     */
    private int brakeForce = MathUtil.parseFixed("0.8");
    protected int baseSpeed;
    protected int maxSpeed;
    protected int accel;
    protected int drag;
    protected int netSpeed;
    public int cruiseSpeed;
    public int speed;
    public boolean bumped = false;
    protected int steerRange;
    protected int accelStep;
    protected int brakeStep;
    private int spriteTransform = 0;
    public boolean[] cornerBlocked = new boolean[4];
    public int[][] markerPixels = new int[4][2];
    private int[][] corners2 = new int[2][2];
    public int[] cornerFlags = new int[4];

    protected int gridX = 0;
    protected int gridY = 0;
    public int waypoint;
    public int prevWaypoint;
    public int nextWaypoint;
    public int progress;

    public int targetWaypoint = 0;
    public int nextWaypointDistSq = 0;
    public byte direction = 0;
    public boolean finished = false;
    public int lapLineStep; // key sequence: 9 arms it, 10 advances it, 8 completes it
    public int combo = 1;
    public boolean isPlayer = false;
    public boolean wrongWay = false;
    public boolean lapWrapped = false;
    /**
     * Maps each of the 32 heading indices to a sprite frame; filled in the constructor.
     */
    private int[] frameMap = new int[32];

    public final void dispose() {
        sprite.release();
        sprite = null;
    }

    /**
     * netSpeed is maxSpeed over drag, where maxSpeed is a tenth of baseSpeed and drag grows with
     * velocity, with 1/(1 - strength) and with frameTime/mass; a strength of exactly 1.0 makes the
     * first divisor zero.
     */
    public final void updateSpeed(int velocity, int strength) {
        maxSpeed = MathUtil.multiply(baseSpeed, MathUtil.parseFixed("0.1"));
        drag = MathUtil.multiply(MathUtil.divide(velocity, MathUtil.subtract(MathUtil.toFixed(1), strength)), MathUtil.divide(GameConfig.frameTime, mass));
        netSpeed = MathUtil.divide(maxSpeed, drag);
    }

    public Car2(TileMap level, Image[] frames) {
        super(GameConfig.carWidth, GameConfig.carHeight);
        this.isPlayer = false;
        this.cruiseSpeed = this.baseSpeed;
        this.accelStep = this.maxSpeed;
        this.brakeStep = this.maxSpeed;

        this.sprite = new Sprite2(frames);

        this.owner = level;

        // First half of the turn uses frames 0..15, second half runs back from 16 to 1
        for (int i = 0; i < 16; i++) {
            frameMap[i] = i;
            frameMap[31 - i] = i + 1;
        }

        // headingTable is static, so every new car rewrites the shared table; entry i is i angle
        // steps.
        for (int i = 0; i < headingTable.length; i++) {
            headingTable[i] = MathUtil.multiply(MathUtil.toFixed(i), GameConfig.angleStep);
        }

        // Waypoint tracking starts on the first segment: current 0, with next and target both 1.
        this.waypoint = 0;
        this.prevWaypoint = 0;
        this.nextWaypoint = 1;
        this.wrongWay = false;
        this.nextWaypointDistSq = 0;
        this.targetWaypoint = 1;
        this.lapWrapped = false;
        this.lapLineStep = 0;
        this.combo = 1;
    }

    public final void setBumped(boolean hit) {
        // recovering is set whatever the hit flag is; only bumped follows the argument.
        recovering = true;
        bumped = hit;
    }

    protected final void applyBrake() {
        speed = MathUtil.multiply(speed, brakeForce);
    }

    protected final void dampSpin() {
        spin = MathUtil.multiply(spin, brakeForce);
    }

    private int headingIndex = 0;
    private static int[] headingTable = new int[32];
    protected boolean recovering = false;

    /**
     * index must be 0..31, since it directly indexes both 32-entry tables.
     */
    public final void setHeadingIndex(int index) {
        this.headingIndex = index;

        this.angle = headingTable[headingIndex];

        this.sprite.setFrame(this.frameMap[headingIndex]);

        rotateVelocity();

        if (this.angle < MathUtil.PI_REF) {
            this.spriteTransform = 2;
        } else {
            this.spriteTransform = 0;
        }
    }

    /**
     * Re-quantizes a freely changed angle: within 0.9 of a step of the current entry nothing
     * happens; otherwise the index walks toward the angle until it is back inside that band, and
     * the angle is set exactly to that entry. With step s, index 3 and angle 4.5s the walk stops
     * at 4; with 4.95s it passes 4 (4.95 > 4.9) and stops at 5.
     */
    public final void snapHeading() {
        if (this.angle > MathUtil.add(headingTable[this.headingIndex], MathUtil.multiply(GameConfig.angleStep, snapTolerance))) {
            while (this.angle > MathUtil.add(headingTable[this.headingIndex], MathUtil.multiply(GameConfig.angleStep, snapTolerance))) {
                headingIndex++;
                // Walking past the last entry wraps to 0 and ends the search there, even if the
                // angle lies farther on.
                if (headingIndex >=
                        headingTable.length) {
                    headingIndex = 0;
                    break;
                }
            }
            this.angle = headingTable[this.headingIndex];

            rotateVelocity();

            alignAxesToVelocity();
            updateFrame();

            return;
        } else if (this.angle < MathUtil.subtract(headingTable[this.headingIndex], MathUtil.multiply(GameConfig.angleStep, snapTolerance))) {
            while (this.angle < MathUtil.subtract(headingTable[this.headingIndex], MathUtil.multiply(GameConfig.angleStep, snapTolerance))) {
                headingIndex--;
                // The downward walk wraps to the last entry the same way and stops there.
                if (headingIndex <= -1) {
                    headingIndex = headingTable.length - 1;
                    break;
                }
            }
            this.angle = headingTable[this.headingIndex];
            rotateVelocity();
            alignAxesToVelocity();
            updateFrame();
            return;
        } else {
            return;
        }
    }

    private void updateFrame() {
        // Uses <= PI, while setHeadingIndex uses < PI, so a heading of exactly PI mirrors here but
        // not there.
        if (angle <= MathUtil.PI_REF) {
            spriteTransform = 2;
        } else {
            spriteTransform = 0;
        }
        // Any exception from setting the frame is swallowed, so the transform chosen above still
        // stands.
        try {
            sprite.setFrame(frameMap[headingIndex]);
        } catch (Exception e) {
            // ignore
        }
    }

    public final void setPosition(int gx, int gy) {
        // Rows are half a tile tall, so gx=2, gy=3 maps to (2*tileWidth + 5, 3*(tileHeight/2));
        // the grid cell is stored alongside.
        int px = gx * TileMap.tileWidth + 5;
        int py = gy * (TileMap.tileHeight / 2);
        this.sprite.setPosition(px, py);

        this.gridX = gx;
        this.gridY = gy;
    }

    public final void crossLapLine(int flag) {
        // From step 2, a flag 8 counts a finished sequence: combo rises and lapWrapped is cleared.
        if (flag == 8 && lapLineStep == 2) {
            lapLineStep = 0;
            combo++;
            lapWrapped = false;
            return;
        } else if (flag == 8 && lapLineStep == 1) {
            lapLineStep = 0;
            return;
        }

        // Flag 9 re-arms from any step, discarding progress toward step 2.
        if (flag == 9) {
            lapLineStep = 1;
            return;
        }

        if (flag == 10 && lapLineStep == 1) {
            lapLineStep = 2;
        }
    }

    public final void paint(Graphics g) {
        // The clip is reset to the whole screen first, so clipping left by earlier drawing cannot
        // hide the car.
        g.setClip(0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);

        if (this.isPlayer) {
            for (int i = 0; i < markerPixels.length; i++) {
                // These subtractions persist, so each frame of the player car shifts the points
                // again by the scroll.
                markerPixels[i][0] -= TileMap.scrollX;
                markerPixels[i][1] -= TileMap.scrollY;
            }
            for (int i = 0; i < corners.length; i++) {
                cornerPixels[i][0] -= TileMap.scrollX;
                cornerPixels[i][1] -= TileMap.scrollY;
            }
            for (int i = 0; i < corners2.length; i++) {
                corners2[i][0] -= TileMap.scrollX;
                corners2[i][1] -= TileMap.scrollY;
            }
            // The player car goes through drawHighlighted, which also leaves the drawing color
            // white; both paths draw centered on the scrolled position.
            this.sprite.drawHighlighted(g, this.spriteTransform, this.sprite.x - TileMap.scrollX, this.sprite.y - TileMap.scrollY);
        } else {
            this.sprite.drawAt(g, this.spriteTransform, this.sprite.x - TileMap.scrollX, this.sprite.y - TileMap.scrollY);
        }
    }

    //Gets

    public final int getGridX() {
        return this.gridX;
    }

    public final int getGridY() {
        return this.gridY;
    }

    //Sets

    public final void setGridX(int curX) {
        this.gridX = curX;
    }

    public final void setGridY(int curY) {
        this.gridY = curY;
    }

}
