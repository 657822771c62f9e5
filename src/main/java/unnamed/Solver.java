package unnamed;

/*

Resolves the contact between a controlled car and another body.

 */

public final class Solver extends Kinematics{

    public Solver(){

        int i;

        offsets = new Vec2[2];
        impulses = new Vec2[2];
        tangents = new Vec2[2];

        for( i = 0; i < offsets.length; i++ ){
            offsets[i] = new Vec2();
            impulses[i] = new Vec2();
            tangents[i] = new Vec2();
        }
    }

    private Car body;
    private Body target;

    /**
     * Caches the car and other body in fields, so a later collides or step call overwrites them.
     * The contact is written with the other body first and the car second.
     */
    public final void step( Contact contact, Entity a, Entity b, int pTime ){

        int i;
        Vec2 separation;

        body = (Car) a;
        target = (Body) b;

        // project the separation onto the car's axes
        separation = new Vec2();
        separation.setDifference( target.position, body.position );

        for( i = 0; i < body.axes.length; i++ ){
            deltas[i] = separation.dot( body.axes[i] );
        }

        // Clamps each projection to plus or minus the car's half extent on that axis, e.g. a
        // delta of 7 with a limit of 5 gives 5. Every real delta hits one branch.
        for( i = 0; i < deltas.length; i++ ){
            if( deltas[i] >= body.offsets[i] ){
                clamped[i] = body.offsets[i];
            }else if( deltas[i] <= -body.offsets[i] ){
                clamped[i] = -body.offsets[i];
            }else if( Math.abs( deltas[i] ) < body.offsets[i] ){
                clamped[i] = deltas[i];
            }
        }

        applyWeights( body, clamped,
                      offsets[0], impulses[0], tangents[0] );

        // The vector from the other body's centre to the car's contact point, normalised below. A
        // zero length is left unscaled so the division never runs.
        force.setDifference( impulses[0], target.position );
        sign = force.length();

        if( sign != 0 ){
            force.scale( MathUtil.divide( MathUtil.toFixed( 1 ), sign ) );
        }

        offsets[1].setSum( target.motion, force );
        impulses[1].setSum( target.position, offsets[1] );
        orient( target, offsets[1], tangents[1] );

        // The distance between the two contact points, stored as the contact depth.
        sign = impulses[0].distanceTo( impulses[1] );
        // The normal points from the car's centre towards the other body: once the other body's
        // centre is inside the car's box the contact point is that centre and gives no direction.
        force.setDifference( target.position, body.position );
        force.normalize();

        contact.set(
                target, body,
                impulses[1], impulses[0],
                offsets[1], offsets[0],
                tangents[1], tangents[0],
                force, sign,
                0 );
    }

    public final boolean collides( Entity a, Entity b ){

        body = (Car) a;
        target = (Body) b;

        return super.collides( body, target );
    }

    public final boolean checkContact( Contact contact, int pTime ){

        return super.checkContact( contact, pTime );
    }
}
