/*
 * Tracks one opponent from radar scans. Each scan is stored in a 40-slot ring of heading,
 * velocity, position and time. The same scan compares energy against the previous one to detect a
 * likely bullet, and counts whether the opponent's movement changes soon after we fire.
 * Time-indexed getters search the ring backwards to find, interpolate or extrapolate past values.
 * projectPosition uses them to simulate the opponent's path while a bullet is in flight.
 * updateInfo must be called once per scan; energy loss reported through giveSolicitedEnergyLost
 * and bulletHit between scans is subtracted at that call and then reset.
 */
package pa3k;

import java.awt.Color;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Opponent {
	protected String name;
	
	protected double[] lastHeading;
	protected double[] lastVelocity;
	protected Position[] lastPosition;
	protected long[] lastTime;
	protected int lastIndex;
	/**
	 * Size of every ring buffer here, so the time lookups can reach at most 40 stored scans back.
	 */
	final public static int HISTORY=40;
	
	protected int lastEnergyIndex;
	protected double lastEnergy;
	protected double[] lastEnergyDrop;
	protected long[] lastEnergyDropTime;
	
	protected Aiming selfAiming;
	protected Aiming opponentAiming;
	
	/**
	 * Energy the opponent lost to causes we already know about since the last scan, such as our
	 * bullet damage. updateInfo adds it back before comparing energies, so that loss is not taken
	 * as firing.
	 */
	protected double solicitedEnergyLost;
	
	protected boolean dead;
	
	/**
	 * Sign of the last nonzero velocity; a zero velocity leaves it unchanged.
	 */
	protected int lastDirection;

	public void giveSolicitedEnergyLost(double value) {
		solicitedEnergyLost += value;
	}
	
	public Opponent(
			String name,
			AdvancedRobot me,
			Aiming selfAiming,
			Aiming opponentAiming
	)
	{
		this.name = name;
		lastIndex = 0;
		lastEnergyIndex = 0;
		lastHeading = new double[HISTORY];
		lastVelocity = new double[HISTORY];
		lastPosition = new Position[HISTORY];
		lastTime = new long[HISTORY];
		lastEnergy = 100;
		lastEnergyDrop = new double[HISTORY];
		lastEnergyDropTime = new long[HISTORY];
		lastBulletEnergy = 0;
		lastBulletTime=0;
		// Slots are filled in advance because updateInfo writes into the x and y of the existing
		// objects instead of allocating new ones.
		for (int i=0; i<lastPosition.length; i++)
			lastPosition[i] = new Position();
		lastTime[0] = 0;
		solicitedEnergyLost = 0;
		this.selfAiming = selfAiming;
		this.opponentAiming = opponentAiming;
		lastDirection = 1;
		dead = false;
		bulletReaction = OpponentDataStorage.getBulletsReaction(name);
		lastBulletFiredAt = null;
		lastBulletFiredAt2 = null;
		lastBulletFiredAtConsidered = null;
	}
	
	/**
	 * -1 means the opponent is considered dead and needs no scan.
	 * Otherwise the number of turns since the last scan.
	 */
	public int getScanPriority(long currentTime) {
		if (dead)
			return -1;
		// For example, last seen at 100 and current time 115 gives 15, which is over 14 and marks
		// the opponent dead. Nothing in this class clears that flag.
		int turnsBehind = (int)(currentTime - getLastTime());
		if (turnsBehind > 14) {
			dead = true;
			return -1;
		}
 		return turnsBehind;
	}
	

	protected BulletTracking lastBulletFiredAt;
	protected BulletTracking lastBulletFiredAt2;
	protected BulletTracking lastBulletFiredAtConsidered;
	
	/**
	 * Keeps the two most recent bullets; updateInfo waits for the older one's ETA before judging a
	 * reaction to the newer one.
	 */
	public void firedAt(BulletTracking bullet) {
		lastBulletFiredAt2 = lastBulletFiredAt;
		lastBulletFiredAt = bullet;
	} 
	
	public void bulletHit(BulletTracking bullet) {
		// A hit on the intended target credits our aiming, while a hit on another opponent counts
		// only as possible. Either way the damage explains part of the next energy drop.
		if (bullet.getTargetOpponent() == this) {
			selfAiming.hit(bullet);
		} else {
			selfAiming.possibleHit(bullet);
		}
		solicitedEnergyLost += bullet.getDamage();
	}
	
	public void bulletPossibleHit(BulletTracking bullet) {
		assert (bullet.getTargetOpponent() == this);
		selfAiming.possibleHit(bullet);
	}
	
	public void bulletMiss(BulletTracking bullet) {
		selfAiming.miss(bullet);
	}
	
	public long lastSeen(long currentTime) {
		return (currentTime - lastTime[lastIndex]);
	}

	protected OpponentBulletReaction bulletReaction;

	protected double lastBulletEnergy;
	protected long lastBulletTime;

	/**
	 * Returns tracking of a bullet the opponent fired, or null.
	 */
	public BulletTracking updateInfo(
			ScannedRobotEvent scan, 
			double absoluteBearing,
			Position ourPos
	) {
		// Taken before lastIndex advances, so it measures from the previous scan. Energy-drop
		// detection below requires exactly 1.
		long timePassed = scan.getTime() - lastTime[lastIndex];
		
		if (timePassed > 1)
			Log.log(3, "" + scan.getTime() + ": " + (timePassed - 1) +" scan(s) skipped");
		
		lastIndex++;
		lastIndex %= HISTORY;
		lastHeading[lastIndex] = scan.getHeadingRadians();
		lastVelocity[lastIndex] = scan.getVelocity();
		if (lastVelocity[lastIndex] > 0) {
			lastDirection = 1;
		}
		if (lastVelocity[lastIndex] < 0) {
			lastDirection = -1;
		}
		lastTime[lastIndex] = scan.getTime();
		// Bearing is measured clockwise from north, so x uses sine and y uses cosine. Bearing 0 at
		// distance 100 gives (our x, our y + 100).
		lastPosition[lastIndex].x = ourPos.x + 
			Math.sin(absoluteBearing) * scan.getDistance();
		lastPosition[lastIndex].y = ourPos.y + 
			Math.cos(absoluteBearing) * scan.getDistance();
		lastPosition[lastIndex].correctForWalls();

		// Each bullet is judged at most once, and only after the previous bullet has reached the
		// opponent or when there is none.
		if (lastBulletFiredAt != null 
				&& lastBulletFiredAt != lastBulletFiredAtConsidered
				&& ( 
						lastBulletFiredAt2 == null
						|| lastBulletFiredAt2.getETA(lastPosition[lastIndex]) + 1 < scan.getTime()
				)) {
			long timeDelta = scan.getTime() - lastBulletFiredAt.getTime();
			if (timeDelta >= 2 && timeDelta <= 4) {
				// react or not to bullets after a short time
				try {
				// Compares the last two velocity changes. Velocities 6, 7, 8 at t-2, t-1, t give
				// changes 1 and 1, counted as ignored. Velocities 8, 8, 4 give -4 and 0, counted
				// as a reaction.
				if (lastVelocity[lastIndex] - getLastVelocity(scan.getTime() - 1) 
						!= getLastVelocity(scan.getTime() - 1) - getLastVelocity(scan.getTime() - 2)
				) {
					Log.log(3, name + " is reacting to fired bullet, delta t: " + timeDelta);
					bulletReaction.bulletsReactedTo++;
				} else {
					bulletReaction.bulletsIgnored++;
					Log.log(3, "Bullet ignored");
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A bullet is marked as considered only inside the 2 to 4 turn window, so a scan
				// that falls outside it leaves the bullet for a later scan.
				lastBulletFiredAtConsidered = lastBulletFiredAt;
				
			}
		}
		
		// Lost energy counts only after subtracting known losses. For example, last energy 50,
		// scanned 47.5 and solicited 0.5 give a drop of 2.0, inside the bullet power range of 0.1
		// to 3.0.
		if (((scan.getEnergy() + solicitedEnergyLost) < lastEnergy)
				&& timePassed == 1
		) {
			lastEnergyIndex++;
			lastEnergyIndex %= HISTORY;
			lastEnergyDrop[lastEnergyIndex] = lastEnergy - scan.getEnergy() - solicitedEnergyLost;
			lastEnergyDropTime[lastEnergyIndex] = scan.getTime();
			// check if it could be a bullet:
			// must be within the bullet power range
			if (lastEnergyDrop[lastEnergyIndex] >= Rules.MIN_BULLET_POWER - 0.01 
					&& lastEnergyDrop[lastEnergyIndex] <= Rules.MAX_BULLET_POWER + 0.01) {
				// check if it could be wall damage
				boolean matchesWall = false;
				for (int velocity=1; velocity<=Rules.MAX_VELOCITY; velocity++) {
					double wallDamage = Rules.getWallHitDamage(velocity);
					if (lastEnergyDrop[lastEnergyIndex] >= wallDamage - 0.01
							|| lastEnergyDrop[lastEnergyIndex] <= wallDamage + 0.01
					) {
						matchesWall = true;
						break;
					}
				}
				if (matchesWall) {
					// Gun heat of the last bullet divided by the 0.1 per turn cooling rate gives
					// the turns until the gun can fire again. Power 3 gives heat 1.6, which is 16
					// turns.
					if (lastPosition[lastIndex].getWallDistance() < 20
							&& Rules.getGunHeat(lastBulletEnergy) / .1 
								> scan.getTime() - lastBulletTime + 2
					) {
						// near a wall with the gun still hot: treat it as wall damage
								
					} else { 
						lastEnergy = scan.getEnergy();
						solicitedEnergyLost = 0;
						lastBulletEnergy = lastEnergyDrop[lastEnergyIndex];
						// The bullet is dated one turn before the scan that revealed the drop.
						// Energy and solicited loss are rebased here because this return skips the
						// reset below.
						lastBulletTime = scan.getTime() - 1;
						return new BulletTracking(lastBulletEnergy, lastBulletTime);
					}
				}
			}
		}
		
		// Each path that reports no bullet rebases here, so after skipped scans the energy
		// difference is absorbed without a check.
		solicitedEnergyLost = 0;
		lastEnergy = scan.getEnergy();
		return null;
	}

	/**
	 * Walks from the newest entry towards older ones, stepping back with +39 mod 40, so index 0
	 * goes to 39. An exact time returns the stored object itself. A time between two scans returns
	 * the average of those two positions. A time after the newest scan is extrapolated from it.
	 * Throws if every stored time is later than the request.
	 */
	public Position getLastPosition(long time) throws Exception {
		int indexCopy = lastIndex;
		for (int i=0; i<HISTORY; i++) {
			if (lastTime[indexCopy] == time)
				return lastPosition[indexCopy];
			if (lastTime[indexCopy] < time) {
				if (i > 0) {
					return lastPosition[indexCopy].getAverage(lastPosition[(indexCopy+1)%HISTORY]);
				}
				Position ret = new Position(lastPosition[indexCopy]);
				ret.modify(
						time - lastTime[indexCopy], 
						lastVelocity[indexCopy],
						lastHeading[indexCopy]
				);
				return ret;
			}
			indexCopy += HISTORY - 1;
			indexCopy %= HISTORY;
		}
		throw new Exception();
	}
	
	public double getLastHeading(long time) throws Exception {
		int indexCopy = lastIndex;
		for (int i=0; i<HISTORY; i++) {
			if (lastTime[indexCopy] == time)
				return lastHeading[indexCopy];
			if (lastTime[indexCopy] < time) {
				// Between two scans the midpoint is returned, wherever the time lies between them.
				if (i > 0) {
					// Half the normalised difference is added to the older heading so values on
					// either side of north are averaged as nearby angles.
					return Utils.normalAbsoluteAngle(lastHeading[indexCopy] 
							+ Utils.normalRelativeAngle(lastHeading[(indexCopy+1)%HISTORY]
									- lastHeading[indexCopy]) / 2);
				}
				// Past the newest scan, the heading is extrapolated at the rate of the last two
				// scans. Headings 1.0 at t=10 and 1.2 at t=12, asked at t=15, give 1.2 + 0.2 * 3 /
				// 2 = 1.5.
				int oldIndex = (indexCopy + HISTORY - 1) % HISTORY;
				return Utils.normalAbsoluteAngle(lastHeading[indexCopy] 
				 + Utils.normalRelativeAngle((lastHeading[indexCopy] - lastHeading[oldIndex])) 
				 		* (time - lastTime[indexCopy]) 
					/ (lastTime[indexCopy] - lastTime[oldIndex])
				);
			}
			indexCopy += HISTORY - 1;
			indexCopy %= HISTORY;
		}
		throw new Exception();
	}

	
	public double getLastVelocity(long time) throws Exception {
		int indexCopy = lastIndex;
		for (int i=0; i<HISTORY; i++) {
			if (lastTime[indexCopy] == time)
				return lastVelocity[indexCopy];
			if (lastTime[indexCopy] < time) {
				if (i > 0) {
					return (lastVelocity[indexCopy] + lastVelocity[(indexCopy+1)%HISTORY])/ 2;
				}
				// Linear extrapolation from the two newest entries, as for heading.
				int oldIndex = (indexCopy + HISTORY - 1) % HISTORY;
				return lastVelocity[indexCopy] 
				 + (lastVelocity[indexCopy] - lastVelocity[oldIndex]) 
				 		* (time - lastTime[indexCopy]) 
					/ (lastTime[indexCopy] - lastTime[oldIndex])
				;
			}
			indexCopy += HISTORY - 1;
			indexCopy %= HISTORY;
		}
		throw new Exception();
	}
	
	public void bulletMissedMe(BulletTracking bullet) {
		if (opponentAiming != null)
			opponentAiming.miss(bullet);
	}
	
	public void bulletHitMe(BulletTracking bullet) {
		if (opponentAiming != null)
			opponentAiming.hit(bullet);
	}
	public void death() {
		dead = true;
		Log.log(1, "Opponent " + this + " died");
		Log.log(1, "Opponents aming:");
		if (opponentAiming != null)
			opponentAiming.dumpStats();
		Log.log(1, "Our aming at opponent:");
		selfAiming.dumpStats();
	}
	
	public double getMaxVelocity() {
		// Zero energy means a disabled robot, so the cap drops to a near-zero speed instead of the
		// full 8.
		if (lastEnergy == 0)
			return 0.01;
		else
			return Rules.MAX_VELOCITY;
	}

	public Aiming getSelfAiming() {
		return selfAiming;
	}
	public Aiming getOpponentAiming() {
		return opponentAiming;
	}
	
	public long getLastTime() {
		return lastTime[lastIndex];
	}

	public Position getLastPosition(){
		return lastPosition[lastIndex];
	}

	public double getLastEnergy(){
		return lastEnergy;
	}
	
	public double getLastHeading(){
		return lastHeading[lastIndex];
	}
	
	public double getLastVelocity(){
		return lastVelocity[lastIndex];
	}

	public String toString() {
		return name;
	}

	public void bulletPossibleHitMe(BulletTracking bullet) {
		if (opponentAiming != null)
			opponentAiming.possibleHit(bullet);
	}

	/**
	 * Simulates the opponent one tick at a time from its last position, using the velocity and
	 * heading at the given time. The turn per tick is the last observed heading change. The loop
	 * runs about as many ticks as a bullet from startPosition needs, minus 1 and offset, and the
	 * distance is recomputed each tick as p moves. If the history lookup fails, a copy of the last
	 * position is returned.
	 */
	public Position projectPosition(Position startPosition, double bulletSpeed, long time, int offset) {
		Position p, q;
		
		double velocity;
		double velocityHeading;
		double headingDeltaTime;
		
		p = new Position(getLastPosition());
		try {
			velocity = getLastVelocity(time);
			velocityHeading = getLastHeading(time);
			headingDeltaTime = Utils.normalRelativeAngle(getLastHeading(time) - getLastHeading(time-1));
		} catch (Exception e) {
			Thread.dumpStack();
			return p;
		}

		for (int i=0; i < startPosition.distance(p) / bulletSpeed - 1 - offset; i++) {
			if (velocity != 0) {
				q = new Position(p);
				p.modify(1, velocity, velocityHeading);
				// When moving backwards the direction of travel is the heading plus pi. A true
				// result means the path met a wall, and the simulation stops there.
				if (p.adjustForWalls(
						q,
						1,
						null,
						0,
						velocity < 0 ? 
								Utils.normalAbsoluteAngle(velocityHeading + Math.PI)
								: velocityHeading
				)) {
					p.check();
					break;
				}
			}
			Log.paintPoint(3, p, Color.WHITE);
			// Robocode's turn rate at speed v is 10 - 0.75|v| degrees, so at speed 8 the per-tick
			// turn is clamped to 4 degrees.
			double maxHeadingDeltaThisTick = Math.abs(Rules.getTurnRateRadians(Math.abs(velocity)));
			if (headingDeltaTime > maxHeadingDeltaThisTick)
				headingDeltaTime = maxHeadingDeltaThisTick;
			if (headingDeltaTime < -maxHeadingDeltaThisTick)
				headingDeltaTime = -maxHeadingDeltaThisTick;
			velocityHeading = Utils.normalAbsoluteAngle(velocityHeading + headingDeltaTime);
		}
		return p;
	}

	public int getLastDirection() {
		return lastDirection;
	}

	public double getVelocityDelta() {
		long currentTime = getLastTime();
		try {
			// An interpolated value covers the previous turn if it was not scanned. Missing
			// history gives 0.
			return getLastVelocity(currentTime) - getLastVelocity(currentTime - 1);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Steps back one turn at a time until the velocity differs. Velocity 8 at t and t-1 and 6 at
	 * t-2 returns 2. Returns 10000 if there is no change within 40 turns or history runs out.
	 */
	public long getLastSpeedChange(long time) {
		double currentVelocity;
		long backTime = time;
		try {
			currentVelocity = getLastVelocity(time);
			int i=0;
			for (; i<HISTORY; i++) {
				backTime--;
				if (currentVelocity != this.getLastVelocity(backTime)) {
					break;
				}
			}
			if (i==HISTORY)
				return 10000;
		} catch (Exception e) {
			return 10000;
		}
		return time - backTime;
	}

	public long getLastEnergyDrop(long currentTime) {
		// A zero time means no drop has been recorded yet.
		if (lastEnergyDropTime[lastEnergyIndex] == 0)
			return Long.MAX_VALUE;
		return currentTime - lastEnergyDropTime[lastEnergyIndex];
	}

	public boolean isMovementBasedOnFiring() {
		// For example, 2 reactions out of 10 bullets give 0.2, which is not above 0.3, so the
		// result is false.
		if (bulletReaction.bulletsIgnored + bulletReaction.bulletsReactedTo < 5)
			return true; // too few samples, assume it does
		
		return 
			(double) bulletReaction.bulletsReactedTo / 
			(bulletReaction.bulletsIgnored + bulletReaction.bulletsReactedTo)
			> 0.3;
	}
}
