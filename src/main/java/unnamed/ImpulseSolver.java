/*
 * Applies one collision impulse along a Contact's normal and changes the bodies' velocities in
 * place; applyImpulse also changes their spin. Contact data is copied into scratch fields that
 * each call overwrites. The pTime argument acts as restitution in the (1 + pTime) factor.
 */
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

  /**
   * Cross products of each contact arm with the normal; they feed both the rotational terms of the
   * denominator and the spin change.
   */
  private int[] impulse = new int[2];

  private int lambda;

  /*

  Applies an impulse along the contact normal to both bodies.

  */

  public final void applyImpulse( Contact contact, int pTime ){

    bodyA = contact.bodyA;
    bodyB = contact.bodyB;
    posA = contact.arms[0];
    posB = contact.arms[1];
    velA = contact.velocities[0];
    velB = contact.velocities[1];
    normal = contact.normal;

    accum.setDifference( velA, velB );
    impulse[0] = posA.cross( normal );
    impulse[1] = posB.cross( normal );

    // Computes lambda = -(1 + e)(vrel·n) / (invMassA + invMassB + |rA×n|² invInertiaA + |rB×n|²
    // invInertiaB). For example, e = 1, vrel·n = -2, both inverse masses 1 and zero arm crosses
    // give lambda = 2. A gains 2 along n and B loses 2, so the relative normal speed goes from -2
    // to +2.
    lambda =
      -MathUtil.divide(
        MathUtil.multiply(
          MathUtil.add( MathUtil.toFixed( 1 ), pTime ),
          accum.dot( normal )
        ),
        MathUtil.add( bodyA.inverseMass, bodyB.inverseMass ) +
          MathUtil.add(
            MathUtil.multiply(
              MathUtil.pow( MathUtil.abs( impulse[0] ), MathUtil.toFixed( 2 ) ),
              bodyA.inverseInertia
            ),
            MathUtil.multiply(
              MathUtil.pow( MathUtil.abs( impulse[1] ), MathUtil.toFixed( 2 ) ),
              bodyB.inverseInertia
            )
          )
      );

    // Opposite signs give the two bodies equal and opposite impulses.
    applyTo( bodyA, -lambda, normal, impulse[0] );
    applyTo( bodyB,  lambda, normal, impulse[1] );
  }

  /**
   * Subtracts normal·lambda·inverseMass from the velocity and lambda·inverseInertia·cross from the
   * spin, so a zero inverse mass or inertia leaves that part unchanged.
   */
  private static void applyTo( Entity ent, int lambda, Vec2 normal, int inertia ){

    int delta;

    delta = MathUtil.multiply( lambda, ent.inverseMass );

    ent.velocity.x =
        MathUtil.subtract( ent.velocity.x, MathUtil.multiply( normal.x, delta ) );
    ent.velocity.y =
        MathUtil.subtract( ent.velocity.y, MathUtil.multiply( normal.y, delta ) );

    ent.spin = MathUtil.subtract(
        ent.spin,
        MathUtil.multiply( MathUtil.multiply( lambda, ent.inverseInertia ), inertia )
    );
  }

  /*

  Applies an impulse that only changes the first body's linear velocity.

  */

  public final void applyImpulseToFirst( Contact contact, int pTime ){

    int delta;

    bodyA = contact.bodyA;
    bodyB = contact.bodyB;
    posA = contact.arms[0];
    posB = contact.arms[1];
    velA = contact.velocities[0];
    velB = contact.velocities[1];
    normal = contact.normal;

    accum.setDifference( velA, velB );

    // impulse[0] is not recomputed, because bodyA's rotational term in the denominator is replaced
    // by zero.
    impulse[1] = posB.cross( normal );

    lambda =
      -MathUtil.divide(
        MathUtil.multiply(
          MathUtil.add( MathUtil.toFixed( 1 ), pTime ),
          accum.dot( normal )
        ),
        MathUtil.add( bodyB.inverseMass, bodyA.inverseMass ) +
          MathUtil.add(
            MathUtil.toFixed( 0 ),
            MathUtil.multiply(
              MathUtil.pow( MathUtil.abs( impulse[1] ), MathUtil.toFixed( 2 ) ),
              bodyB.inverseInertia
            )
          )
      );

    // Same linear change as applyTo(bodyA, -lambda), but bodyA's spin and all of bodyB stay
    // untouched.
    delta = MathUtil.multiply( -lambda, bodyA.inverseMass );

    bodyA.velocity.x =
        MathUtil.subtract( bodyA.velocity.x, MathUtil.multiply( normal.x, delta ) );
    bodyA.velocity.y =
        MathUtil.subtract( bodyA.velocity.y, MathUtil.multiply( normal.y, delta ) );
  }
}
