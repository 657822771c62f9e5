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

    public TrackSprite(Image image, int spin) {
        super(spin);
        this.tileX = 0;
        this.tileY = 0;
        this.friction = MathUtil.fromString("0.95");

        this.sprite = new Sprite2(image);
    }

    public final void update() {
        int dt = GameConfig.deltaTime;

        // The impulse is force times invFracX times dt; acceleration then decays by friction 0.95
        // each step before the new force is added.
        this.impulse.setScaled(MathUtil.mul(this.invFracX, dt), this.force);
        this.acceleration.x = MathUtil.add(MathUtil.mul(this.friction, this.acceleration.x), MathUtil.mul(this.force.x, MathUtil.mul(this.invFracX, dt)));
        this.acceleration.y = MathUtil.add(MathUtil.mul(this.friction, this.acceleration.y), MathUtil.mul(this.force.y, MathUtil.mul(this.invFracX, dt)));
    }

    public final void updateTile() {
        integrate(GameConfig.deltaTime);
        this.sprite.x = MathUtil.toInt(this.position.x);
        // Screen y is the world y multiplied by the vertical scale, while x is used unscaled.
        this.sprite.y = MathUtil.toInt(MathUtil.mul(GameConfig.verticalScale, this.position.y));

        this.tile = TileMap.getTileCoords(this.position);
        int newTileX = this.tile[0];
        this.tileX = newTileX;
        int newTileY = this.tile[1];
        this.tileY = newTileY;
    }

    public final int getTileX() {
        return this.tileX;
    }

    public final int getTileY() {
        return this.tileY;
    }
}
