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
    int sumX = MathUtil.toFixed( 0 );
    int sumY = MathUtil.toFixed( 0 );

    // offset is the weighted sum of the body's axes
    for( i = 0; i < body.axes.length; i++ ){

      sumX += MathUtil.multiply( weights[i], body.axes[i].x );
      sumY += MathUtil.multiply( weights[i], body.axes[i].y );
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
      MathUtil.multiply( MathUtil.toFixed( -1 ), MathUtil.multiply( body.spin, offset.y ) ),
      MathUtil.multiply( body.spin, offset.x )
    );
    out.setSum( body.velocity, rotated );
  }

  protected boolean collides( Entity a, Entity b ){

    // Box overlap test using the bounding radius as half-size on both axes; touching
    // edges count as a hit.
    if( MathUtil.abs( MathUtil.subtract( a.position.x, b.position.x ) ) <=
            MathUtil.add( a.radius, b.radius )
        &&
        MathUtil.abs( MathUtil.subtract( a.position.y, b.position.y ) ) <=
            MathUtil.add( a.radius, b.radius ) ){

      return true;
    }

    return false;
  }

  /*

  Returns false if cars are separating.

   */

  protected boolean checkContact( Contact contact, int timeStep ){

    this.contact = false;
    approaching = false;
    scale = 0;

    // cross is the relative normal speed; negative means the bodies are closing.
    projA = contact.velocities[0].dot( contact.normal );
    projB = contact.velocities[1].dot( contact.normal );
    cross = MathUtil.subtract( projA, projB );
    scale = MathUtil.multiply( MathUtil.abs( cross ), timeStep );

    if( cross < 0 ){
      approaching = true;
    }else{
      approaching = false;
    }

    // Contact when the depth minus the gap closed in this step is not positive and the bodies
    // approach. A separating pair always returns false.
    if( MathUtil.subtract( contact.depth, scale ) <= 0 && cross < 0 ){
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

    sign = MathUtil.toFixed( 0 );

    if( x < MathUtil.toFixed( 0 ) ){
      sign = MathUtil.toFixed( -1 );
    }else if ( x == MathUtil.toFixed( 0 ) ){
      sign = MathUtil.toFixed( 0 );
    }else if ( x > MathUtil.toFixed( 0 ) ){
      sign = MathUtil.toFixed( 1 );
    }

    return sign;
  }
}
