package unnamed;

import javax.microedition.lcdui.Image;
import game.TileMap;
import game.GameConfig;

/*

Dumb AI module.

 */

public final class Seeker extends Car2{

    private int tileFlag = -1;
    public int aimX, aimY;
    private int[] cell;
    private int turnRate;
    private int alignment;
    private Vec2 diff = new Vec2();
    private Vec2 aim = new Vec2();
    /**
     * Facing test on a dot product of unit vectors: at or above 0.99 the bot stops turning.
     */
    private int threshold = MathUtil.parseFixed( "0.99" );
    private boolean running;

    public Seeker( TileMap map,
                   Image[] images ){

        super( map, images );

        steerRange = MathUtil.parseFixed( "0.9" );
        cruiseSpeed = GameConfig.botCruiseSpeed;
        // Turn rate is cruiseSpeed times 1.9 as a percentage of maxTurnRate, e.g. cruiseSpeed 50
        // gives 0.95 of maxTurnRate.
        int factor = MathUtil.parseFixed( "1.9" );
        turnRate = MathUtil.multiply(
                MathUtil.divide( MathUtil.multiply( cruiseSpeed, factor ),
                           MathUtil.toFixed( 100 ) ),
                maxTurnRate
        );
    }

    /**
     * The code argument is not read; every action gives the same reset.
     */
    public final void resetHeading( int code ){

        super.setHeadingIndex( 28 );
        alignAxesToAngle();
        computeCorners();
    }

    public final void drive(){

        // While recovering the spin is damped until it drops below a third of maxTurnRate, then
        // seek may steer again.
        if( recovering && running ){

            dampSpin();

            if( MathUtil.abs( spin ) < MathUtil.divide( maxTurnRate, MathUtil.toFixed( 3 ) ) ){
                recovering = false;
            }
        }

        accumulateMotion( GameConfig.frameTime, cruiseSpeed, steerRange );
    }

    public final void move(){

        integrate( GameConfig.frameTime );
        integrateAngle( GameConfig.frameTime );
        snapHeading();
        computeCorners();

        for( int i = 0; i < corners.length; i++ ){

            // Screen y is scaled by yScale for the isometric view; x is not.
            cornerPixels[i][0] = MathUtil.round( corners[i].x );
            cornerPixels[i][1] = MathUtil.round( MathUtil.multiply( corners[i].y, GameConfig.yScale ) );
        }

        sprite.x = MathUtil.round( position.x );
        sprite.y = MathUtil.round( MathUtil.multiply( GameConfig.yScale, position.y ) );

        cell = TileMap.getTileCoords( position );
        tileFlag = owner.getTileFlagClamped( cell[0], cell[1] );

        gridX = cell[0];
        gridY = cell[1];

        // Passes the tile flag read just above, not the argument of resetHeading.
        switch( tileFlag ){

            case 8: {
                crossLapLine( this.tileFlag );
                break;
            }
            case 9: {
                crossLapLine( this.tileFlag );
                break;
            }
            case 10: {
                crossLapLine( this.tileFlag );
                break;
            }
        }
    }

    public final void seek(){

        if( running ){

            if( !recovering ){

                aim.set( aimX, aimY );

                diff.setDifference( aim, this.position );
                // Scaled down before normalize, which keeps the components small in fixed point;
                // only the direction survives.
                diff.scale( MathUtil.parseFixed( "0.1" ) );
                diff.normalize();

                alignment = velocity.dot( diff );

                // steer towards the aim point unless already facing it
                if( alignment >= threshold ){
                    spin = 0;
                }else{

                    // The cross product sign picks the turn side; turnRate sets the spin rate.
                    if( velocity.cross( diff ) > 0 ){
                        spin = turnRate;
                    }else{
                        spin = -turnRate;
                    }
                }
            }
        }else{
            dampSpin();
        }
    }

    public final void setRunning( boolean b ){
        running = b;
    }
}
