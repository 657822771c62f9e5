package unnamed;

public final class ImpulseSolver{

  private Entity bodyA,
                 bodyB;

  private Vec2 posA,
               posB,
               velA,
               velB,
               normal;

  private Vec2 accum = new Vec2();

  private int[] impulse = new int[2];

  private int lambda;

  /*

  Applies an impulse along the contact tangent to both bodies.

  */

  public final void applyImpulse( Contact contact, int pTime ){

    bodyA = contact.bodyA;
    bodyB = contact.bodyB;
    posA = contact.arms[0];
    posB = contact.arms[1];
    velA = contact.massWeights[0];
    velB = contact.massWeights[1];
    normal = contact.tangent;

    accum.setDifference( velA, velB );
    impulse[0] = posA.cross( normal );
    impulse[1] = posB.cross( normal );

    // lambda = -(1+e) * vrel.n / (invMassA + invMassB + rA×n²*invIA + rB×n²*invIB), where pTime is
    // the restitution e. A zero denominator would divide by zero.
    lambda =
      -Fixed.div(
        Fixed.mul(
          Fixed.add( Fixed.toFixed( 1 ), pTime ),
          accum.dot( normal )
        ),
        Fixed.add( bodyA.invFracX, bodyB.invFracX ) +
          Fixed.add(
            Fixed.mul(
              Fixed.pow( Fixed.abs( impulse[0] ), Fixed.toFixed( 2 ) ),
              bodyA.invFracY
            ),
            Fixed.mul(
              Fixed.pow( Fixed.abs( impulse[1] ), Fixed.toFixed( 2 ) ),
              bodyB.invFracY
            )
          )
      );

    // Equal and opposite: body A gets -lambda, body B gets +lambda.
    applyTo( bodyA, -lambda, normal, impulse[0] );
    applyTo( bodyB,  lambda, normal, impulse[1] );
  }

  private static void applyTo( Entity ent, int lambda, Vec2 normal, int inertia ){

    int delta;

    delta = Fixed.mul( lambda, ent.invFracX );

    ent.velocity.x =
        Fixed.sub( ent.velocity.x, Fixed.mul( normal.x, delta ) );
    ent.velocity.y =
        Fixed.sub( ent.velocity.y, Fixed.mul( normal.y, delta ) );

    // The spin change uses the arm's cross with the normal as the lever.
    ent.timeStep = Fixed.sub(
        ent.timeStep,
        Fixed.mul( Fixed.mul( lambda, ent.invFracY ), inertia )
    );
  }

  /*

  Applies an impulse that only changes the first body's linear velocity.

  */

  public final void applyFriction( Contact contact, int pTime ){

    int delta;

    bodyA = contact.bodyA;
    bodyB = contact.bodyB;
    posA = contact.arms[0];
    posB = contact.arms[1];
    velA = contact.massWeights[0];
    velB = contact.massWeights[1];
    normal = contact.tangent;

    accum.setDifference( velA, velB );

    impulse[1] = posB.cross( normal );

    // The denominator leaves out body A's rotational term, and only body A's linear velocity
    // changes; body B and both spins are left alone.
    lambda =
      -Fixed.div(
        Fixed.mul(
          Fixed.add( Fixed.toFixed( 1 ), pTime ),
          accum.dot( normal )
        ),
        Fixed.add( bodyB.invFracX, bodyA.invFracX ) +
          Fixed.add(
            Fixed.toFixed( 0 ),
            Fixed.mul(
              Fixed.pow( Fixed.abs( impulse[1] ), Fixed.toFixed( 2 ) ),
              bodyB.invFracY
            )
          )
      );

    delta = Fixed.mul( -lambda, bodyA.invFracX );

    bodyA.velocity.x =
        Fixed.sub( bodyA.velocity.x, Fixed.mul( normal.x, delta ) );
    bodyA.velocity.y =
        Fixed.sub( bodyA.velocity.y, Fixed.mul( normal.y, delta ) );
  }
}
