package unnamed;

import java.util.Vector;

/*

Sorts the racers and stores each one's place, offset by turn_count.

 */

public final class Ranker{

    /**
     * Three insertion passes by nextWaypointDistSq, then progress, then combo. Insertion sort is
     * stable, so combo (descending) decides first, ties fall back to progress (descending), then
     * nextWaypointDistSq (ascending).
     */
    public static void assignPriorities( Vector racers, int turn_count ){

        Car2[] rankers = new Car2[racers.size()];

        int i, j;
        Car2 car;

        for( i = 0; i < rankers.length; i++ ){
            rankers[i] = (Car2) racers.elementAt(i);
        }

        for( i = 0; i < rankers.length; i++ ){
            car = rankers[i];
            for( j = i; j > 0 && rankers[j - 1].nextWaypointDistSq > car.nextWaypointDistSq; j-- ){
                rankers[j] = rankers[j - 1];
            }
            rankers[j] = car;
        }

        for( i = 0; i < rankers.length; i++ ){
            car = rankers[i];
            for( j = i; j > 0 && rankers[j - 1].progress < car.progress; j-- ){
                rankers[j] = rankers[j - 1];
            }
            rankers[j] = car;
        }

        for( i = 0; i < rankers.length; i++ ){
            car = rankers[i];
            for( j = i; j > 0 && rankers[j - 1].combo < car.combo; j-- ){
                rankers[j] = rankers[j - 1];
            }
            rankers[j] = car;
        }

        // Places start at 1 and are shifted by turn_count, e.g. first of four with turn_count 2
        // gets 3. An empty vector writes nothing.
        for( i = 0; i < rankers.length; i++ ){
            rankers[i].direction = (byte) ( 1 + i + turn_count );
        }
    }
}
