package unnamed;

public final class Bumper extends Frame {

    public Bumper() {
        this.angle = MathUtil.toFixed(0);
        this.spin = MathUtil.toFixed(0);

        // Allocate 4 axes and 4 vertices
        this.axes = new Vec2[4];
        this.vertices = new Vec2[4];

        for (int i = 0; i < axes.length; i++) {
            axes[i] = new Vec2();
            vertices[i] = new Vec2();
        }

        // Set fixed diagonal axes
        axes[0].set(1, 1);
        axes[1].set(1, -1);
        axes[2].set(-1, 1);
        axes[3].set(-1, -1);

        // Normalize axes
        for (int i = 0; i < axes.length; i++) {
            axes[i].normalize();
        }
    }

    // Even rows are offset by half a tile, odd rows by a full tile
    public final void placeMarker(int gridX, int gridY, int tile) {
        // Example with tile 32: cell (2,0) gives (80,16) and cell (2,1) gives (96,32).
        if (gridY % 2 == 0) {
            position.set(
                    gridX * tile + (tile / 2),
                    (gridY + 1) * tile / 2);
        } else if (gridY % 2 == 1) {
            position.set(
                    gridX * tile + tile,
                    (gridY + 1) * tile / 2);
        }
    }
}
