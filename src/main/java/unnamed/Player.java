/*
 * Drives the player's car: key presses set throttle and steering flags, updateControls applies
 * them each frame to cruiseSpeed, spin, energy and the boost and dizzy timers, and updateMovement
 * turns cruiseSpeed and steerRange into motion and speedLevel. updateSlope runs before each
 * throttle step so accelStep, brakeStep, steerRange and turnRate follow the current speeds. Boost,
 * dizzy and recovering each override cruiseSpeed and steerRange, savedSpeed and savedTilt hold the
 * values to put back, and each start method ends the other states first.
 */
package unnamed;

import game.GameConfig;
import game.TileMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Player extends Car2 {

	public boolean soundPlaying = false;
	public int speedLevel;

	private int turnRate = maxTurnRate;

	/**
	 * Snapshot taken by onBump and startDizzy and put back by restoreState and endDizzy.
	 */
	private int savedTilt;
	private int savedSpeed;

	private boolean movingLeft = false;
	private boolean movingRight = false;
	private boolean accelerating = false;
	private boolean braking = false;

	public boolean boosting = false;
	private int boostDuration;
	private int boostTimer;
	private int boostAmount;

	public boolean dizzy = false;
	private int dizzyDuration;
	private int dizzyTimer;

	/**
	 * Reset to 10000 by resetForRace and drained in updateControls while positive.
	 */
	public int energy = 10000;

	private MidletHost host;

	public Player(MidletHost host, TileMap map, Image[] sprites) {
		super(map, sprites);
		this.host = host;

		isPlayer = true;
	}

	public final void loadStats(int car, boolean perks) {
		baseSpeed = GameConfig.baseSpeed;
		accel = MathUtil.parseFixed("0.9");
		// drag = baseSpeed / (1 - accel) * frameTime / mass. With accel 0.9 the divisor is 0.1.
		drag = MathUtil.multiply(MathUtil.divide(baseSpeed, MathUtil.subtract(MathUtil.toFixed(1), accel)), MathUtil.divide(GameConfig.frameTime, mass));
		if (car == 1 || car == 2) {
			int j, z;
			z = GameConfig.speedBonus[0];
			for (j = 1; j < 3; j++) {
				if (j == car) {
					// accelBonus is a percentage, so 80 gives accel 0.8. baseSpeed is then rebuilt
					// from the default drag scaled by the ratio of this car's speedBonus to entry
					// 0, and drag is recomputed from the new values.
					accel = MathUtil.divide(MathUtil.toFixed(GameConfig.accelBonus[j]), MathUtil.toFixed(100));
					baseSpeed = MathUtil.multiply(MathUtil.multiply(MathUtil.subtract(MathUtil.toFixed(1), accel), MathUtil.divide(GameConfig.speedBonus[j], z)), MathUtil.multiply(drag, MathUtil.divide(mass, GameConfig.frameTime)));
					drag = MathUtil.multiply(MathUtil.divide(baseSpeed, MathUtil.subtract(MathUtil.toFixed(1), accel)), MathUtil.divide(GameConfig.frameTime, mass));
				}
			}
		}
		// maxSpeed is a tenth of baseSpeed, and netSpeed is maxSpeed / drag, which updateSlope
		// uses to shrink accelStep as speed rises.
		maxSpeed = MathUtil.multiply(baseSpeed, MathUtil.parseFixed("0.1"));
		netSpeed = MathUtil.divide(maxSpeed, drag);

		// Timers count down once per updateControls call, so a boost ends on the 51st call and
		// dizziness on the 21st.
		boostDuration = 50;
		boostTimer = boostDuration;
		boostAmount = MathUtil.toFixed(10);
		dizzyDuration = 20;
		dizzyTimer = dizzyDuration;

		// Without perks the stored levels are cleared and loadStats returns, so updateSpeed and
		// updateSlope do not run.
		if (!perks) {
			Controller.upgradeLevels[0] = 0;
			Controller.upgradeLevels[1] = 0;
			Controller.upgradeLevels[2] = 0;
			return;
		} else {
			// Each level of entry 0 adds 5 to baseSpeed and each level of entry 1 adds 5 to
			// boostAmount. Each level of entry 2 multiplies the gap 1 - accel and baseSpeed by
			// 1.5, so accel 0.9 becomes 0.85 after one level; drag, maxSpeed and netSpeed keep
			// their earlier values.
			byte[] d = Controller.upgradeLevels;
			if (d[0] > 0)
				baseSpeed += d[0] * MathUtil.toFixed(5);
			if (d[1] > 0)
				boostAmount += d[1] * MathUtil.toFixed(5);
			if (d[2] > 0) {
				int j, z;
				z = MathUtil.parseFixed("1.5");
				for (j = 0; j < d[2]; j++) {
					accel = MathUtil.toFixed(1) - MathUtil.multiply(z, MathUtil.subtract(MathUtil.toFixed(1), accel));
					baseSpeed = MathUtil.multiply(z, baseSpeed);
				}
			}
		}
		updateSpeed(baseSpeed, accel);
		updateSlope();
	}

	public final void resetForRace() {
		energy = 10000;
		if (dizzy)
			endDizzy();
		cruiseSpeed = baseSpeed;
		steerRange = accel;
		updateSpeed(baseSpeed, accel);
		updateSlope();
		motion.set(0, 0);
		alignAxesToAngle();
		resetInput();
		if (boosting)
			endBoost();
		waypoint = 0;
		prevWaypoint = 0;
		nextWaypoint = 1;
			wrongWay = false;
			lapWrapped = false;
		progress = 1;
		lapLineStep = 0;
		combo = 1;
	}

	public final void updateControls() {
		if (accelerating) {
			updateSlope();
			cruiseSpeed += accelStep;
		} else if (braking) {
			updateSlope();
			cruiseSpeed -= brakeStep;
		}
		if (dizzy) {
			if (dizzyTimer <= 0)
				endDizzy();
			else
				dizzyTimer--;
		}
		if (movingLeft)
			spin = -turnRate;
		else if (movingRight)
			spin = turnRate;
		// The drain per call is speed / 5, rounded, so a speed of 25 costs 5 energy.
		if (energy > 0)
			energy -= MathUtil.round(MathUtil.divide(speed, MathUtil.toFixed(5)));
		if (boosting) {
			if (boostTimer <= 0)
				endBoost();
			else
				boostTimer--;
		}
	}

	public final void updateMovement() {
		if (MathUtil.abs(cruiseSpeed) > baseSpeed)
			cruiseSpeed = baseSpeed;
		if (recovering)
			applyBrake();
		accumulateMotion(GameConfig.frameTime, cruiseSpeed, steerRange);
		speed = motion.length();
		speedLevel = MathUtil.multiply(MathUtil.toFixed(10), MathUtil.divide(speed, drag));
	}

	/**
	 * Turn rate is maxTurnRate scaled by cruiseSpeed / baseSpeed, with a factor of 2.2 when the
	 * motion opposes forward and 1.8 otherwise.
	 */
	private void updateTurnRate() {
		if (motion.dot(velocity) < 0)
			turnRate = MathUtil.multiply(MathUtil.divide(MathUtil.multiply(cruiseSpeed, MathUtil.parseFixed("2.2")), baseSpeed), maxTurnRate);
		else
			turnRate = MathUtil.multiply(MathUtil.divide(MathUtil.multiply(cruiseSpeed, MathUtil.parseFixed("1.8")), baseSpeed), maxTurnRate);
	}

	/**
	 * steerRange is accel scaled by |cruiseSpeed| / baseSpeed: with accel 0.9 at half of baseSpeed
	 * it is 0.45.
	 */
	private void updateSlope() {
		if (MathUtil.abs(cruiseSpeed) <= baseSpeed)
			steerRange = MathUtil.abs(MathUtil.multiply(MathUtil.divide(cruiseSpeed, baseSpeed), accel));
		else
			steerRange = accel;
		// A negative dot product means motion runs against the facing; above 0.8 of baseSpeed
		// braking is disabled and the throttle step is the full maxSpeed.
		if (motion.dot(velocity) < 0) {
			if (MathUtil.abs(cruiseSpeed) > MathUtil.multiply(baseSpeed, MathUtil.parseFixed("0.8"))) {
				brakeStep = 0;
				accelStep = maxSpeed;
			} else {
				brakeStep = maxSpeed;
			}
		} else {
			if (cruiseSpeed <= baseSpeed) {
				// Going forward, accelStep starts at maxSpeed at rest and falls by netSpeed *
				// speed, and braking takes that step plus a fifth of maxSpeed.
				accelStep = MathUtil.add(MathUtil.multiply(-netSpeed, speed), maxSpeed);
				brakeStep = MathUtil.add(accelStep, MathUtil.divide(maxSpeed, MathUtil.toFixed(5)));
			} else {
				cruiseSpeed = baseSpeed;
				accelStep = 0;
				brakeStep = MathUtil.divide(cruiseSpeed, MathUtil.toFixed(5));
			}
		}
		updateTurnRate();
	}

	public final void onKeyPressed(int keyCode) {
		switch (keyCode) {
			case Canvas.UP:
				// Any arrow press ends the recovering state by restoring the saved speed and tilt.
				if (recovering)
					restoreState();
				// While dizzy, throttle keys do nothing but steering still applies, using the last
				// turnRate.
				if (dizzy)
					return;
				updateSlope();
				accelerating = true;
				braking = false;
				return;

			case Canvas.DOWN:
				if (recovering)
					restoreState();
				if (dizzy)
					return;
				updateSlope();
				braking = true;
				accelerating = false;
				return;

			case Canvas.LEFT:
				if (recovering)
					restoreState();
				if (!dizzy)
					updateTurnRate();
				spin = -turnRate;
				movingLeft = true;
				movingRight = false;
				return;

			case Canvas.RIGHT:
				if (recovering)
					restoreState();
				if (!dizzy)
					updateTurnRate();
				spin = turnRate;
				movingLeft = false;
				movingRight = true;
				return;
		}
	}

	public final void onKeyReleased(int keyCode) {
		switch (keyCode) {
			case Canvas.UP:
				accelerating = false;
				return;
			case Canvas.DOWN:
				braking = false;
				return;
			case Canvas.LEFT:
				spin = 0;
				movingLeft = false;
				return;
			case Canvas.RIGHT:
				spin = 0;
				movingRight = false;
				return;
		}
	}

	private void resetInput() {
		movingLeft = false;
		movingRight = false;
		accelerating = false;
		braking = false;
	}

	public final void stopSound() {
		host.stopSound();
	}

	private void restoreState() {
		cruiseSpeed = savedSpeed;
		steerRange = savedTilt;
		recovering = false;
	}

	public final void onBump() {
		// Only a bump while moving forward reacts. The snapshot is skipped when already recovering
		// or dizzy, so the earlier values survive repeated bumps; unless accelerating, steerRange
		// becomes 0.9 and cruiseSpeed becomes speed * 0.1 * mass / frameTime.
		if (motion.dot(velocity) > 0) {
			if (!recovering && !dizzy) {
				savedTilt = steerRange;
				savedSpeed = cruiseSpeed;
			}
			if (!accelerating) {
				steerRange = MathUtil.parseFixed("0.9");
				cruiseSpeed = MathUtil.multiply(MathUtil.divide(mass, GameConfig.frameTime), MathUtil.multiply(speed, MathUtil.subtract(MathUtil.toFixed(1), steerRange)));
			}
		}
	}

	public final void startBoost() {
		if (dizzy)
			endDizzy();
		if (recovering)
			restoreState();
		boosting = true;
		// Dividing by speed and then scaling by 1.5 sets the motion length to 1.5 * drag, given
		// that speed holds the motion length from updateMovement; a speed of 0 makes the divide
		// throw ArithmeticException.
		motion.scale(MathUtil.divide(drag, speed));
		motion.scale(MathUtil.parseFixed("1.5"));
		baseSpeed = MathUtil.add(baseSpeed, boostAmount);
		cruiseSpeed = baseSpeed;
		steerRange = accel;
		if (accelerating)
			accelerating = false;
	}

	public final void endBoost() {
		boosting = false;
		baseSpeed = MathUtil.subtract(baseSpeed, boostAmount);
		cruiseSpeed = baseSpeed;
		boostTimer = boostDuration;
	}

	public final void startDizzy() {
		if (boosting)
			endBoost();
		if (recovering)
			restoreState();
		// The snapshot is taken only on entry, so a repeated hit keeps the pre-dizzy values; both
		// branches below then zero cruiseSpeed with steerRange 1.
		if (!dizzy) {
			dizzyTimer = dizzyDuration;
			savedTilt = steerRange;
			savedSpeed = cruiseSpeed;
		}
		if (accelerating || braking) {
			accelerating = false;
			braking = false;
			steerRange = MathUtil.toFixed(1);
			cruiseSpeed = 0;
		} else {
			steerRange = MathUtil.toFixed(1);
			cruiseSpeed = 0;
		}
		dizzy = true;
	}

	private void endDizzy() {
		dizzy = false;
		cruiseSpeed = savedSpeed;
		steerRange = savedTilt;
		dizzyTimer = dizzyDuration;
	}
}
