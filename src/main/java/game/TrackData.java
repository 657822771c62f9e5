/*
 * Holds a track's start positions and cone positions. init copies one of ten hard-coded layouts in
 * grid units into the player and bot points. scalePlayerPoint and scaleBotPoint then convert those
 * points in place to MathUtil fixed-point world units. initCones builds one point per cone cell
 * that TileMap has collected.
 */
package game;

import unnamed.MathUtil;
import unnamed.Point;
import unnamed.Vec2;

/**
 * The player's start point (body) and three bots' start points (wheels) per track, plus one
 * point per cone.
 */
public final class TrackData {

   /**
    * Sized by the constructor; init writes only indices 0 to 2.
    */
   private Vec2[] wheels;
   private Vec2 body;
   public int waypointCount;
   public int[][] waypoints;
   public int[] signTransforms;
   private Vec2[] conePoints;

   /**
    * Every point starts as a fresh Vec2, so init can set values without creating objects.
    */
   public TrackData(int wheelCount) {
      wheels = new Vec2[wheelCount];

      for(int i = 0; i < wheels.length; ++i) {
         wheels[i] = new Vec2();
      }

      body = new Vec2();
   }

   /**
    * Values are in grid units, scaled later by scaleBotPoint and scalePlayerPoint. Needs at least
    * three wheels. An unknown variant leaves the previous points unchanged.
    */
   public final void init(int variant) {
      switch(variant) {
      case 0:
         body.set(11, 65);
         wheels[0].set(11, 69);
         wheels[1].set(13, 69);
         wheels[2].set(13, 73);
         break;
      case 1:
         body.set(15, 59);
         wheels[0].set(15, 63);
         wheels[1].set(17, 63);
         wheels[2].set(17, 67);
         break;
      case 2:
         body.set(14, 57);
         wheels[0].set(14, 61);
         wheels[1].set(16, 61);
         wheels[2].set(16, 65);
         break;
      case 3:
         body.set(10, 75);
         wheels[0].set(10, 79);
         wheels[1].set(12, 79);
         wheels[2].set(12, 83);
         break;
      case 4:
         body.set(31, 47);
         wheels[0].set(29, 39);
         wheels[1].set(29, 43);
         wheels[2].set(31, 43);
         break;
      case 5:
         body.set(40, 29);
         wheels[0].set(38, 29);
         wheels[1].set(38, 25);
         wheels[2].set(40, 33);
         break;
      case 6:
         body.set(52, 41);
         wheels[0].set(50, 33);
         wheels[1].set(50, 37);
         wheels[2].set(52, 37);
         break;
      case 7:
         body.set(52, 41);
         wheels[0].set(50, 33);
         wheels[1].set(50, 37);
         wheels[2].set(52, 37);
         break;
      case 8:
         body.set(49, 65);
         wheels[0].set(47, 57);
         wheels[1].set(47, 61);
         wheels[2].set(49, 61);
         break;
      case 9:
         body.set(39, 37);
         wheels[0].set(37, 29);
         wheels[1].set(37, 33);
         wheels[2].set(39, 33);
      }

   }

   /**
    * Returns the stored object itself, so a caller that changes it changes this data.
    */
   public final Vec2 botPoint(int index) {
      return wheels[index];
   }

   public final Vec2 playerPoint() {
      return body;
   }

   public final Vec2 conePoint(int index) {
      // Valid only after initCones, for an index below TileMap.coneCount.
      return conePoints[index];
   }

   /**
    * Scales in place: x becomes x*cellSize+5 and y becomes y*heightScale/2/damping, in MathUtil
    * fixed point. A second call scales again, so call once per init.
    */
   public final void scaleBotPoint(int index) {
      wheels[index].x = MathUtil.add(MathUtil.multiply(wheels[index].x, MathUtil.toFixed(GameConfig.cellSize)), MathUtil.toFixed(5));
      wheels[index].y = MathUtil.divide(MathUtil.multiply(wheels[index].y, MathUtil.toFixed(GameConfig.heightScale)), MathUtil.toFixed(2));
      wheels[index].y = MathUtil.divide(wheels[index].y, GameConfig.yScale);
   }

   /**
    * Same one-time, in-place conversion as scaleBotPoint, applied to the player point.
    */
   public final void scalePlayerPoint() {
      body.x = MathUtil.add(MathUtil.multiply(body.x, MathUtil.toFixed(GameConfig.cellSize)), MathUtil.toFixed(5));
      body.y = MathUtil.divide(MathUtil.multiply(body.y, MathUtil.toFixed(GameConfig.heightScale)), MathUtil.toFixed(2));
      body.y = MathUtil.divide(body.y, GameConfig.yScale);
   }

   /**
    * Rebuilds the array on each call from TileMap.cones, which must hold at least coneCount Point
    * entries. Even rows place the cone at the middle of its cell and odd rows half a cell further
    * right; y advances half a cell per row. For example, cellSize 10 and cell (2, 3) give (30, 20)
    * before the offsets below.
    */
   public final void initCones() {
      conePoints = new Vec2[TileMap.coneCount];

      for(int i = 0; i < conePoints.length; ++i) {
         int gridX = ((Point)TileMap.cones.elementAt(i)).gridX;
         int gridY = ((Point)TileMap.cones.elementAt(i)).gridY;
         conePoints[i] = new Vec2();
         // odd rows are shifted by half a cell
         if (gridY % 2 == 0) {
            conePoints[i].set(gridX * GameConfig.cellSize + GameConfig.cellSize / 2, (gridY + 1) * GameConfig.cellSize / 2);
         } else if (gridY % 2 == 1) {
            conePoints[i].set(gridX * GameConfig.cellSize + GameConfig.cellSize, (gridY + 1) * GameConfig.cellSize / 2);
         }

         // Subtracts 1 from x and 5 from y as MathUtil fixed-point amounts.
         conePoints[i].x = MathUtil.subtract(conePoints[i].x, MathUtil.toFixed(1));
         conePoints[i].y = MathUtil.subtract(conePoints[i].y, MathUtil.toFixed(5));
      }

   }
}
