/*
 * Handles each frame's collisions for cars, against the tile map and against other cars.
 * updatePlayer reads the tile under the car centre for pickups, damage, lap lines and signs. It
 * then pushes the car off a blocked centre tile, clamps it inside the world border, and repeats
 * the blocked-tile push for each corner. updateBot runs the same movement steps without the
 * centre-tile effects. Blocked tiles are flag 43 or any flag above 64, and one reused Bumper
 * marker supplies the push axes. checkPickups and resolveBots build Contacts through Solver and
 * Collision and hand approaching ones to ImpulseSolver.
 */
package unnamed;

import game.TileMap;
import game.GameConfig;
import game.IsoRace;

/*

Moves cars against the tile map and resolves collisions between cars.

 */

public final class Controller{

	private MidletHost host;

	/**
	 * Static, so every Controller shares these four; of them, this class changes only
	 * pendingPoints, adding 100 per flag-4 tile.
	 */
	public static byte[] upgradeLevels = new byte[3];
	public static int points;
	public static int credits;
	public static int pendingPoints;

  public int lapCount;
  public char[] lapText;
  public int signTimer;
  public int signIndex;
  public int[] signTransforms;

	/**
	 * Passed to ImpulseSolver as the restitution term, so the impulse factor is 1 + 1 = 2 and the
	 * approaching speed along the normal is reversed rather than just stopped.
	 */
	private int restitution = MathUtil.parseFixed( "1.0" );
	/**
	 * One marker serves every tile test: placeMarker moves it onto the cell being checked, and its
	 * axes give the candidate push directions.
	 */
	private Bumper wallMarker;
	private ImpulseSolver impulses;
	private Collision contacts;
	private Solver solver;
  /**
   * pairs receives the two contacts Collision.resolve fills for a car pair; pair is the single
   * reused contact for pickups.
   */
  private Contact[] pairs;
  private Contact pair;

  /**
   * Set by onTile on a flag-5 tile and cleared at the start of updatePlayer, so it reflects only
   * the current frame.
   */
  private boolean damaged = false;

  /**
   * hits counts every flag-5 tile the player touches, centre and corners alike, and is zeroed only
   * in the constructor; pairCount counts pickup contacts that received an impulse.
   */
  private int
    hits,
    pairCount;

  public Controller( MidletHost host ){

    hits = 0;
    pairCount = 0;
    this.host = host;

    impulses = new ImpulseSolver();

    contacts = new Collision();
    solver = new Solver();

    pairs = new Contact[2];
    pair = new Contact();

    for( int i = 0; i < pairs.length; i++ ){
      pairs[i] = new Contact();
    }

    wallMarker = new Bumper();
  }

  /**
   * For a blocked centre tile, the car moves a fixed pushDistance along one marker axis.
   * chooseSide picks the axis from the marker's quadrant, and isBlocked swaps it for the other
   * candidate when the neighbour cell that way is also blocked.
   */
  private void avoidObstacle( TileMap m, Bumper grd, Car2 car, int cellX, int cellY ){

    int flag;

    if( ( flag = m.getTileFlagClamped( cellX, cellY ) ) == 43
        || flag > 64
      ){

      grd.placeMarker( cellX, cellY, GameConfig.cellSize );

      int result;

      int[] neighbors = new int[2];
      Vec2 diff = new Vec2(), perp = new Vec2();

      diff.setDifference( car.position, grd.position );
      // Key 1000 is not used, because shock=true makes chooseSide use the car centre instead of a
      // corner.
      result = chooseSide( 1000, grd, car, diff, neighbors, true );

      // If the chosen side matches neither candidate, the else branch makes it neighbors[0].
      if( isBlocked( result, cellX, cellY, m ) ){

        if( result == neighbors[0] ){
          result = neighbors[1];
        }else{
          result = neighbors[0];
        }
      }

      // push the car out along the chosen axis and drop its velocity along it
      car.position.add(
          grd.axes[result].scaledCopy( GameConfig.pushDistance )
      );

      // Subtracts (velocity·axis)·axis, removing the velocity along the push axis so the car does
      // not drive straight back into the tile.
      perp.setScaled( car.velocity.dot( grd.axes[result] ), grd.axes[result] );
      car.velocity.subtract( perp );
    }
  }

	/**
	 * Per-corner version of avoidObstacle. It also records the corner's flag and runs pickups for
	 * the player. The push places that corner pushDistance beyond the marker along the chosen
	 * axis, instead of moving a fixed amount.
	 */
	private void processTile( int key, TileMap m, Bumper grd, Car2 car, int cellX, int cellY ){

		int flag = m.getTileFlagClamped( cellX, cellY );
    car.cornerFlags[key] = flag;
    grd.placeMarker( cellX, cellY, GameConfig.cellSize );

    // Pickups and tile effects apply only to the player car, and the cast assumes it is a Player;
    // processTile also runs for Seekers.
    if( car.isPlayer ){
      car.markerPixels[key][0] = MathUtil.round( grd.position.x );
      car.markerPixels[key][1] = MathUtil.round( MathUtil.multiply( grd.position.y, GameConfig.yScale ) );

      applyTile( flag, m, (Player) car, cellX, cellY );
      onTile( flag );
    }

    if( flag == 43 || flag > 64 ){

      car.cornerBlocked[key] = true;

      int result;

			int[] neighbors = new int[2];
			Vec2 diff = new Vec2(), perp = new Vec2();

			// diff runs from the marker to this corner, and its projection sets the push:
			// pushDistance 10 with a projection of 4 moves the car 6.
			diff.setDifference( car.corners[key], grd.position );
			result = chooseSide( key, grd, car, diff, neighbors, false );

			if( isBlocked( result, cellX, cellY, m ) ){

				if( result == neighbors[0] ){
					result = neighbors[1];
				}else{
					result = neighbors[0];
				}

			}

      // push the corner out along the chosen axis and drop the velocity along it
      car.position.add(
        grd.axes[result].scaledCopy( MathUtil.subtract( GameConfig.pushDistance, diff.dot( grd.axes[result] ) ) )
      );

      perp.setScaled(
              car.velocity.dot( grd.axes[result] ), grd.axes[result] );
      car.velocity.subtract( perp );

    }else{
      // Reset whenever the corner lands on an open tile, so the flag holds only the latest check
      // of that corner.
      car.cornerBlocked[key] = false;
		}
	}

	/**
	 * Directions 0 and 2 look at the next row, 1 and 3 at the previous one, and the column shift
	 * depends on row parity. Cell (3,4) with direction 2 checks (2,5), while (3,5) with direction
	 * 2 checks (3,6).
	 */
	private static boolean isBlocked( int result, int cellX, int cellY, TileMap m ){

		int[] coords = new int[2];
		int flag;

		// neighbouring cells depend on the row parity
		if( cellY % 2 == 0 ){

			switch( result ){

				case 0:{
					coords[0] = cellX;
					coords[1] = cellY + 1;
					break;
				}

				case 1:{
					coords[0] = cellX;
					coords[1] = cellY - 1;
					break;
				}

				case 2:{
					coords[0] = cellX - 1;
					coords[1] = cellY + 1;
					break;
				}

				case 3:{
					coords[0] = cellX - 1;
					coords[1] = cellY - 1;
					break;
				}
			}
		}else if( cellY % 2 == 1 ){

			switch( result ){

				case 0:{
					coords[0] = cellX + 1;
					coords[1] = cellY + 1;
					break;
				}

				case 1:{
					coords[0] = cellX + 1;
					coords[1] = cellY - 1;
					break;
				}

				case 2:{
					coords[0] = cellX;
					coords[1] = cellY + 1;
					break;
				}

				case 3:{
					coords[0] = cellX;
					coords[1] = cellY - 1;
					break;
				}
			}
		}

		if( ( flag = m.getTileFlagClamped( coords[0], coords[1] ) )
		    == 43 || flag > 64 ){

			return true;
		}else{
			return false;
		}
	}

	/**
	 * order gets the two candidate axes that diff faces: order[0] is 0 when diff·axis0 >= 0, else
	 * 3; order[1] is 1, else 2. The return value is the marker's quadrant relative to the
	 * reference point. It is 0 for smaller x and y, 1 for smaller x and larger y, 2 for larger x
	 * and smaller y, and 3 for larger x and y; any equal coordinate falls through to 0.
	 */
	private static int chooseSide(
	  int key, Bumper grd, Car2 car,
	  Vec2 diff, int[] order, boolean shock
	  ){

		int corner_x, corner_y;

		if( shock ){
			corner_x = car.position.x;
			corner_y = car.position.y;
		}else{
			corner_x = car.corners[key].x;
			corner_y = car.corners[key].y;
		}

		for( int i = 0; i < 2; i++ ){
			if( diff.dot( grd.axes[i] ) >= 0 ){
				order[i] = i;
			}else{
				order[i] = 3 - i;
			}
		}

		if( grd.position.x < corner_x && grd.position.y < corner_y ){
			return 0;
		}else if( grd.position.x < corner_x && grd.position.y > corner_y ){
			return 1;
		}else if( grd.position.x > corner_x && grd.position.y < corner_y ){
			return 2;
		}else if( grd.position.x > corner_x && grd.position.y > corner_y ){
			return 3;
		}

		return 0;
	}

  /**
   * Order matters: centre tile effects, then lap and sign handling, then grid position, centre
   * push-out, border clamp and corner tiles. Damage from the centre or any corner triggers
   * startDizzy once at the end.
   */
  public final void updatePlayer( TileMap m, Player player ){

		damaged = false;

		int[] key = TileMap.getTileCoords( player.position );

    int flag = m.getTileFlagClamped( key[0], key[1] );

    // Centre tile effects run before the switch, so a pickup is cleared before crossLapLine sees
    // the same flag.
    this.applyTile( flag, m, player, key[0], key[1] );
    this.onTile( flag );

		switch( flag ){

			case 8:{

        player.crossLapLine( flag );

        // The lap text is rebuilt only while the lap is within lapCount.
        if( player.combo <= this.lapCount ){
          // For example, combo 3 gives the single character '3'.
          this.lapText = ( "" + player.combo ).toCharArray();
        }
				break;
			}
			case 9:{
				player.crossLapLine( flag );
				break;
			}

			case 10:{
				player.crossLapLine( flag );
				break;
			}

      case 40:{
        this.signTimer = 10;
        this.signIndex = 0;
        break;
      }

      case 41:{
        this.signTimer = 10;
        this.signIndex = 1;
        break;
      }

		}

  player.setGridX( key[0] );
  player.setGridY( key[1] );

	this.avoidObstacle( m, wallMarker, player, key[0], key[1] );

	// Clamping runs only when the centre is within border + mass of an edge; each corner then gets
	// its own correction.
	if( isOutOfBounds( player ) ){

    for( int i = 0; i < player.cornerPixels.length; i++ ){

				clampToBounds( i, player );
		}
	}

  for( int i = 0; i < player.cornerPixels.length; i++ ){

			key = TileMap.getTileCoords( player.corners[i] );
			this.processTile( i, m, wallMarker, player, key[0], key[1] );
		}

		if( this.damaged && !player.dizzy ){
      player.startDizzy();
		}
  }

	/**
	 * With border 10 and mass 5, the centre must satisfy 15 <= x <= fixedWorldWidth - 15, and
	 * likewise for y, to count as inside.
	 */
	private static boolean isOutOfBounds( Car2 entity ){

		// Uses mass as the margin on both axes.
		if(
			entity.position.x >= GameConfig.border + entity.mass
				&& entity.position.y >= GameConfig.border + entity.mass
				&& entity.position.x <= TileMap.fixedWorldWidth - GameConfig.border - entity.mass
				&& entity.position.y <= TileMap.fixedWorldHeight - GameConfig.border - entity.mass
		  ){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Corrects only the first edge that corner i crosses, tested left, top, right, then bottom.
	 * The centre moves by the overshoot and the velocity on that axis is zeroed: border 10 with
	 * corner x at 7 adds 3 to position.x.
	 */
	private static void clampToBounds( int i, Car2 entity ){

		int delta;

		if( entity.corners[i].x < GameConfig.border ){

			delta = GameConfig.border - entity.corners[i].x;
			entity.position.x += delta;
			entity.velocity.x = 0;

		}else if( entity.corners[i].y < GameConfig.border ){

			delta = GameConfig.border - entity.corners[i].y;
			entity.position.y += delta;
			entity.velocity.y = 0;

		}else if( entity.corners[i].x > TileMap.fixedWorldWidth - GameConfig.border ){

			delta = entity.corners[i].x - TileMap.fixedWorldWidth + GameConfig.border;
			entity.position.x -= delta;
			entity.velocity.x = 0;

		}else if( entity.corners[i].y > TileMap.fixedWorldHeight - GameConfig.border ){

			delta = entity.corners[i].y - TileMap.fixedWorldHeight + GameConfig.border;
			entity.position.y -= delta;
			entity.velocity.y = 0;
		}
	}

	/**
	 * Same push-out, clamp and corner steps as updatePlayer, but without centre-tile effects, lap
	 * or sign handling, or the dizzy check.
	 */
	public final void updateBot( TileMap m, Seeker player ){

		int[] key = TileMap.getTileCoords( player.position );

		this.avoidObstacle( m, wallMarker, player, key[0], key[1] );

		if( isOutOfBounds( player ) ){

			for( int i = 0; i < player.cornerPixels.length; i++ ){

				clampToBounds( i, player );
			}
		}

		for( int i = 0; i < player.cornerPixels.length; i++ ){

			key = TileMap.getTileCoords( player.corners[i] );
			this.processTile( i, m, wallMarker, player, key[0], key[1] );
		}

	}

	/**
	 * Only flag 5 changes state; 7, 42 and every other flag leave it unchanged.
	 */
	private void onTile( int flag ){

		switch( flag ){

			case 5:{
				this.hits++;
        this.damaged = true;
				break;
			}

			case 7:{
				return;
			}

			case 42:{
				return;
			}
		}

	}

	/**
	 * Each consumed pickup clears its tile, plays the sound when cfg_sound is on and sets bumped.
	 */
	private void applyTile( int flag, TileMap m, Player player, int cellX, int cellY ){

		switch( flag ){

				case 2:{

					// While the player is already boosting, the boost tile stays on the map.
					if( !player.boosting ){

						if( IsoRace.cfg_sound ){
							this.host.playSound();
						}

						m.clearTileFlag( cellX, cellY );
						player.startBoost();

            player.bumped = true;
					}

					break;
				}

        case 3: {

					// At 8000 or more, the energy tile is left in place for later; otherwise 7500
					// becomes 9500.
					if( player.energy >= 8000 ){
						break;
					}

					if( IsoRace.cfg_sound ){
						this.host.playSound();
					}

					m.clearTileFlag( cellX, cellY );
					player.energy += 2000;

					if( player.energy > 10000 ){
              player.energy = 10000;
            }

            player.bumped = true;

					break;
				}

				case 4:{

					if( IsoRace.cfg_sound ){
						this.host.playSound();
					}

					m.clearTileFlag( cellX, cellY );
					pendingPoints += 100;

            player.bumped = true;

          break;
				}
			}


	}

	/**
	 * The pickup is bodyA and the player bodyB, so the impulse changes only the pickup's linear
	 * velocity.
	 */
	public final void checkPickups( Player player, TrackSprite[] pickups ){

    for( int i = 0; i < pickups.length; i++ ){

      if ( solver.collides( player, pickups[i] ) ){

        // step makes the pickup bodyA and the player bodyB, overwriting the shared pair for each
        // pickup.
        solver.step( pair, player, pickups[i], 0 );

        // The impulse is applied only when the bodies approach along the normal and the contact
        // depth is no more than the approach distance over frameTime.
        if ( solver.checkContact( pair, GameConfig.frameTime ) ){
          this.pairCount++;
          impulses.applyImpulseToFirst( pair, this.restitution );
        }
      }
    }
  }

  /**
   * First the human against each bot, then each unordered pair of bots once, since j starts at i +
   * 1. Every approaching contact among the two in pairs gets its own impulse.
   */
  public final void resolveBots( Player human, Seeker[] bots ){

    for( int i = 0; i < bots.length; i++ ){

      if( this.contacts.collides( human, bots[i] ) ){

        this.contacts.resolve( pairs, human, bots[i], 0 );

        for( int j = 0; j < pairs.length; j++ ){
          if( this.contacts.checkContact( this.pairs[j], GameConfig.frameTime ) ){
            // onBump runs once per approaching contact, so it can run twice for one bot in a
            // frame.
            human.onBump();
            this.impulses.applyImpulse( this.pairs[j], this.restitution );
            human.setBumped( true );
            bots[i].setBumped( true );
          }
        }
      }
    }

    for( int i = 0; i < bots.length; i++ ){

      for( int j = i + 1; j < bots.length; j++ ){

        if( this.contacts.collides( bots[i], bots[j] ) ){

          this.contacts.resolve( this.pairs, bots[i], bots[j], 0 );

          for( int k = 0; k < this.pairs.length; k++ ){
            if( this.contacts.checkContact( this.pairs[k], GameConfig.frameTime ) ){
              this.impulses.applyImpulse( this.pairs[k], this.restitution );
              bots[i].setBumped( true );
              bots[j].setBumped( true );
            }
          }
        }
      }
    }
  }
}
