package unnamed;

import javax.microedition.lcdui.Image;
import game.GameConfig;
import game.TileMap;

public final class TrackSprite extends Body {
    public Sprite2 sprite;
    private int[] tile;
    private int tileX;
    private int tileY;
    private int friction;

    public TrackSprite(Image image, int radius) {
        super(radius);
        this.tileX = 0;
        this.tileY = 0;
        this.friction = MathUtil.parseFixed("0.95");

        this.sprite = new Sprite2(image);
    }

    public final void update() {
        int dt = GameConfig.frameTime;

        // The impulse is the velocity a hit gave (ImpulseSolver.applyImpulseToFirst) times
        // inverseMass times dt; motion then decays by friction 0.95 each step before the new hit is
        // added, and the hit is used once.
        this.impulse.setScaled(MathUtil.multiply(this.inverseMass, dt), this.velocity);
        this.motion.x = MathUtil.add(MathUtil.multiply(this.friction, this.motion.x), MathUtil.multiply(this.velocity.x, MathUtil.multiply(this.inverseMass, dt)));
        this.motion.y = MathUtil.add(MathUtil.multiply(this.friction, this.motion.y), MathUtil.multiply(this.velocity.y, MathUtil.multiply(this.inverseMass, dt)));
        this.velocity.set(0, 0);
    }

    public final void updateTile() {
        integrate(GameConfig.frameTime);
        this.sprite.x = MathUtil.round(this.position.x);
        // Screen y is the world y multiplied by the vertical scale, while x is used unscaled.
        this.sprite.y = MathUtil.round(MathUtil.multiply(GameConfig.yScale, this.position.y));

        this.tile = TileMap.getTileCoords(this.position);
        this.tileX = this.tile[0];
        this.tileY = this.tile[1];
    }

    public final int getTileX() {
        return this.tileX;
    }

    public final int getTileY() {
        return this.tileY;
    }
}
