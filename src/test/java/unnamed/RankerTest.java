/*
 * Checks that Ranker.assignPriorities writes each car's place into its direction field, ordering
 * by lap, then progress, then distance to the next waypoint.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class RankerTest {

    private static Car2 car(int lap, int progress, int distSq) {
        Car2 car = new Car2(null, null);
        car.combo = lap;
        car.progress = progress;
        car.nextWaypointDistSq = distSq;
        return car;
    }

    @Test
    public void ranksByLapThenProgressThenDistanceOffsetByFinished() {
        Car2 behind = car(2, 3, 100);
        Car2 far = car(2, 5, 50);
        Car2 lapDown = car(1, 9, 0);
        Car2 near = car(2, 5, 20);
        Vector racers = new Vector();
        racers.addElement(behind);
        racers.addElement(far);
        racers.addElement(lapDown);
        racers.addElement(near);

        // More laps come first, then more progress, then a smaller squared distance. So near (2,
        // 5, 20) beats far (2, 5, 50), behind has less progress, and lapDown trails despite
        // progress 9.
        Ranker.assignPriorities(racers, 0);
        assertEquals(1, near.direction);
        assertEquals(2, far.direction);
        assertEquals(3, behind.direction);
        assertEquals(4, lapDown.direction);

        // The second argument is added to every place, so with 1 the places run from 2 to 5.
        Ranker.assignPriorities(racers, 1);
        assertEquals(2, near.direction);
        assertEquals(5, lapDown.direction);
    }
}
