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
     * Fixed-point value, constant per instance once config is loaded.
     */
    protected final int topSpeed = MathUtil.divide(GameConfig.angleStep, MathUtil.multiply(GameConfig.frameTime, GameConfig.gripFactor));


    /**
     * Fraction of one angle step a heading may drift from its table entry before the index moves.
     */
    private final int friction = MathUtil.parseFixed("0.9");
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
    protected int lastMaxSpeed;
    protected int peakSpeed;
    private int state = 0;
    public boolean[] keyStates = new boolean[4];
    public int[][] points2 = new int[4][2];
    private int[][] corners2 = new int[2][2];
    public int[] slotValues = new int[4];

    protected int gridX = 0;
    protected int gridY = 0;
    public int waypoint;
    public int prevWaypoint;
    public int nextWaypoint;
    public int phase;

    public int targetWaypoint = 0;
    public int turns = 0;
    public byte direction = 0;
    public boolean finished = false;
    public int inputStep; // key sequence: 9 arms it, 10 advances it, 8 completes it
    public int combo = 1;
    public boolean shaking = false;
    public boolean wrongWay = false;
    public boolean nitroActive = false;
    private int[] frameMap = new int[32];

    public final void dispose() {
        sprite.release();
        sprite = null;
    }

    public final void updateSpeed(int velocity, int strength) {
        maxSpeed = MathUtil.multiply(baseSpeed, MathUtil.parseFixed("0.1"));
        // Divides by 1 minus strength, so a strength of exactly one in fixed point divides by
        // zero.
        drag = MathUtil.multiply(MathUtil.divide(velocity, MathUtil.subtract(MathUtil.toFixed(1), strength)), MathUtil.divide(GameConfig.frameTime, mass));
        netSpeed = MathUtil.divide(maxSpeed, drag);
    }

    public Car2(TileMap level, Image[] frames) {
        super(GameConfig.carWidth, GameConfig.carHeight);
        this.shaking = false;
        // Copies fields that are still zero at this point, since nothing in this constructor sets
        // them before.
        this.cruiseSpeed = this.baseSpeed;
        this.lastMaxSpeed = this.maxSpeed;
        this.peakSpeed = this.maxSpeed;

        this.sprite = new Sprite2(frames);

        this.owner = level;

        Car2 self = this;
        int accel = GameConfig.angleStep;
        // First half of the turn uses frames 0..15, second half runs back from 16 to 1
        for (int i = 0; i < 16; i++) {
            self.frameMap[i] = i;
            self.frameMap[31 - i] = i + 1;
        }

        // speedTable is static, so every new car rewrites the shared table; entry i is i angle
        // steps.
        for (int i = 0; i < speedTable.length; i++) {
            int product;
            int accelValue = MathUtil.toFixed(i);
            product = MathUtil.multiply(accelValue, accel);
            speedTable[i] = product;
        }

        this.waypoint = 0;
        this.prevWaypoint = 0;
        this.nextWaypoint = 1;
        this.wrongWay = false;
        this.turns = 0;
        this.targetWaypoint = 1;
        this.nitroActive = false;
        this.inputStep = 0;
        this.combo = 1;
    }

    public final void markDirty(boolean dirty) {
        redraw = true;
        bumped = dirty;
    }

    protected final void applyBrake() {
        speed = MathUtil.multiply(speed, brakeForce);
    }

    protected final void dampSpin() {
        spin = MathUtil.multiply(spin, brakeForce);
    }

    private int speedIndex = 0;
    private static int[] speedTable = new int[32];
    protected boolean redraw = false;

    public final void setSpeedIndex(int index) {
        this.speedIndex = index;

        // Snaps heading to the table value for this index; an index outside 0 to 31 throws.
        this.angle = speedTable[speedIndex];

        this.sprite.setFrame(this.frameMap[speedIndex]);

        rotateVelocity();

        // Transform 2 mirrors the sprite for headings below PI, giving the mirrored half of the
        // turn.
        if (this.angle < MathUtil.PI_REF) {
            this.state = 2;
        } else {
            this.state = 0;
        }
    }

    public final void adjustSpeed() {
        if (this.angle > MathUtil.add(speedTable[this.speedIndex], MathUtil.multiply(GameConfig.angleStep, friction))) {
            // Steps the index until heading is within tolerance; on running past the end it wraps
            // to 0 and stops, so one call may not fully catch up.
            while (this.angle > MathUtil.add(speedTable[this.speedIndex], MathUtil.multiply(GameConfig.angleStep, friction))) {
                speedIndex++;
                if (speedIndex >=
                        speedTable.length) {
                    speedIndex = 0;
                    break;
                }
            }
            this.angle = speedTable[this.speedIndex];

            rotateVelocity();

            steer();
            updateFrame();

            return;
        } else if (this.angle < MathUtil.subtract(speedTable[this.speedIndex], MathUtil.multiply(GameConfig.angleStep, friction))) {
            // Mirror of the loop above, wrapping to the last index.
            while (this.angle < MathUtil.subtract(speedTable[this.speedIndex], MathUtil.multiply(GameConfig.angleStep, friction))) {
                speedIndex--;
                if (speedIndex <= -1) {
                    speedIndex = speedTable.length - 1;
                    break;
                }
            }
            this.angle = speedTable[this.speedIndex];
            rotateVelocity();
            steer();
            updateFrame();
            return;
        } else {
            return;
        }
    }

    private void updateFrame() {
        // Uses <= PI, while setSpeedIndex uses < PI, so a heading of exactly PI mirrors here but
        // not there.
        if (angle <= MathUtil.PI_REF) {
            state = 2;
        } else {
            state = 0;
        }
        try {
            sprite.setFrame(frameMap[speedIndex]);
        } catch (Exception e) {
            // ignore
        }
    }

    public final void setPosition(int gx, int gy) {
        // Converts grid cells to pixels; rows are half a tile tall for the isometric layout, with
        // a 5 pixel x nudge.
        int px = gx * TileMap.tileWidth + 5;
        int py = gy * (TileMap.tileHeight / 2);
        this.sprite.setPosition(px, py);

        this.gridX = gx;
        this.gridY = gy;
    }

    public final void handleKey(int actions) {
        // Action 8 resets the sequence; only after 9 then 10 does it also raise combo and clear
        // nitro.
        if (actions == 8 && inputStep == 2) {
            inputStep = 0;
            combo++;
            nitroActive = false;
            return;
        } else if (actions == 8 && inputStep == 1) {
            inputStep = 0;
            return;
        }

        if (actions == 9) {
            inputStep = 1;
            return;
        }

        if (actions == 10 && inputStep == 1) {
            inputStep = 2;
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);

        if (this.shaking) {
            for (int i = 0; i < points2.length; i++) {
                // These subtractions persist, so each shaking frame shifts the points again by the
                // scroll.
                points2[i][0] -= TileMap.scrollX;
                points2[i][1] -= TileMap.scrollY;
            }
            for (int i = 0; i < corners.length; i++) {
                cornerPixels[i][0] -= TileMap.scrollX;
                cornerPixels[i][1] -= TileMap.scrollY;
            }
            for (int i = 0; i < corners2.length; i++) {
                corners2[i][0] -= TileMap.scrollX;
                corners2[i][1] -= TileMap.scrollY;
            }
            this.sprite.drawHighlighted(g, this.state, this.sprite.x - TileMap.scrollX, this.sprite.y - TileMap.scrollY);
        } else {
            this.sprite.drawAt(g, this.state, this.sprite.x - TileMap.scrollX, this.sprite.y - TileMap.scrollY);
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
