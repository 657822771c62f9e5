package unnamed;

/*

A basic solver class with operations to move and collide bodies.

 */

public class Kinematics {

  private boolean contact,
                  approaching;

  public Vec2[] impulses;
  protected Vec2[] tangents,
                   offsets;
  public Vec2[] limits;
  protected Vec2[] bounds,
                   edges;

  protected int[] deltas = new int[2],
                  weights = new int[2],
                  clamped = new int[2],
                  coords = new int[2];

  public Vec2
    force = new Vec2();
  protected Vec2 rotated = new Vec2();

  protected int
    sign;

  private int
    projA,
    projB,
    cross,
    scale;

  /*

  Moves the body's centre by offset, then computes the velocity at that point.

   */

  protected final void moveBody( Entity body, Vec2 offset,
                                 Vec2 impulse_out, Vec2 perp_out ){

    // Contact point on the body in world space; perp_out gets that point's velocity.
    impulse_out.setSum( body.position, offset );

    orient ( body, offset, perp_out );
  }

  protected final void applyWeights( Entity body, int[] weights,
                                     Vec2 offset_out, Vec2 impulse_out, Vec2 perp_out ){

    int i;
    // Weights are fixed-point multipliers of the unit axes, so the offset stays in the body's
    // local frame.
    int sumX = Fixed.toFixed( 0 );
    int sumY = Fixed.toFixed( 0 );

    // offset is the weighted sum of the body's axes
    for( i = 0; i < body.axes.length; i++ ){

      sumX += Fixed.mul( weights[i], body.axes[i].x );
      sumY += Fixed.mul( weights[i], body.axes[i].y );
    }

    offset_out.assign( sumX, sumY );

    impulse_out.setSum( body.position, offset_out );

    orient( body, offset_out, perp_out );
  }

  /**
   * Writes the velocity of the point at offset from the body's centre.
   * @param out
   */

  public final void orient( Entity body, Vec2 offset, Vec2 out ){

    // The cross product of spin and offset: (-w*oy, w*ox), added to the linear velocity.
    rotated.assign(
      Fixed.mul( Fixed.toFixed( -1 ), Fixed.mul( body.timeStep, offset.y ) ),
      Fixed.mul( body.timeStep, offset.x )
    );
    out.setSum( body.velocity, rotated );
  }

  protected boolean collides( Entity a, Entity b ){

    // Box overlap test using fracX as half-size on both axes; touching edges count as a hit.
    if( Fixed.abs( Fixed.sub( a.position.x, b.position.x ) ) <=
            Fixed.add( a.fracX, b.fracX )
        &&
        Fixed.abs( Fixed.sub( a.position.y, b.position.y ) ) <=
            Fixed.add( a.fracX, b.fracX ) ){

      return true;
    }

    return false;
  }

  /*

  Returns false if cars are separating.

   */

  protected boolean checkContact( Contact contact, int timeStep ){

    int zeroA = Fixed.toFixed( 0 );
    int zeroB = Fixed.toFixed( 0 );

    this.contact = false;
    approaching = false;
    scale = 0;

    // cross is the relative normal speed; negative means the bodies are closing.
    projA = contact.massWeights[0].dot( contact.tangent );
    projB = contact.massWeights[1].dot( contact.tangent );
    cross = Fixed.sub( projA, projB );
    scale = Fixed.mul( Fixed.abs( cross ), timeStep );

    if( cross < 0 ){
      approaching = true;
    }else{
      approaching = false;
    }

    // Contact when the depth minus the gap closed in this step is not positive and the bodies
    // approach. A separating pair always returns false.
    if( Fixed.sub( contact.kind, scale ) <= Fixed.add( zeroA, zeroB ) && cross < 0 ){
      this.contact = true;
    }else{
      this.contact = false;
    }

    return this.contact && approaching;
  }

  /**
   * Returns a fixed-point -1, 0 or 1, not an int sign.
   */
  public static int signOf( int x ){

    int sign;

    sign = Fixed.toFixed( 0 );

    if( x < Fixed.toFixed( 0 ) ){
      sign = Fixed.toFixed( -1 );
    }else if ( x == Fixed.toFixed( 0 ) ){
      sign = Fixed.toFixed( 0 );
    }else if ( x > Fixed.toFixed( 0 ) ){
      sign = Fixed.toFixed( 1 );
    }

    return sign;
  }
}
