/*
 * Feeds Opponent scans built from points as seen by a TestRobot at (400, 300), then checks its
 * history lookups, its reading of energy drops as shots, its learnt reactions, its projection and
 * its tallies. Scans use heading 0 for our robot, so the absolute bearing is the relative one.
 */
package pa3k;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import robocode.Rules;
import robocode.ScannedRobotEvent;

class OpponentTest {
	TestRobot robot = new TestRobot();

	Opponent opponent(String name) {
		return new Opponent(name, robot, new Aiming(), new Aiming());
	}

	/** Scans the opponent at (x, y), seen from the robot. */
	BulletTracking scan(Opponent o, long time, double energy, double x, double y, double heading, double velocity) {
		double dx = x - robot.x, dy = y - robot.y;
		// Bearing 0 here is harmless because updateInfo is given the absolute bearing directly.
		ScannedRobotEvent e = new ScannedRobotEvent(o.toString(), energy, 0, Math.hypot(dx, dy), heading, velocity, false);
		e.setTime(time);
		return o.updateInfo(e, Math.atan2(dx, dy), new Position(robot));
	}

	/** Our bullet fired at the opponent from where it stands, so it arrives at once. */
	BulletTracking ourBullet(Opponent target, long time) {
		BulletTracking bullet = new BulletTracking(1, time);
		// With origin and target at the same point the distance is 0, so the bullet's ETA is its
		// firing tick.
		bullet.from = new Position(target.getLastPosition());
		bullet.targetOpponent = target;
		return bullet;
	}

	@Test
	void positionsFromScansAndLookUpsAtATime() throws Exception {
		Opponent o = opponent("tracking");
		for (long t = 1; t <= Opponent.HISTORY; t++)
			scan(o, t, 100, 100 + 8 * t, 400, Math.PI / 2, 8);
		// Ticks 40 and 41 fall at 100 + 8 * t; at tick 44 the last scan, 436 at tick 42, runs two
		// ticks east at 8 to give 452.
		scan(o, 42, 100, 436, 400, Math.PI / 2, 8);
		assertEquals(420, o.getLastPosition(40).x, 1e-9);
		assertEquals(428, o.getLastPosition(41).x, 1e-9);
		assertEquals(452, o.getLastPosition(44).x, 1e-9);
		assertEquals(400, o.getLastPosition(44).y, 1e-9);
		assertThrows(Exception.class, () -> o.getLastPosition(1));
		// 14 is the gap since the last scan at tick 42.
		assertEquals(14, o.getScanPriority(56));
		assertEquals(-1, o.getScanPriority(57));
		assertEquals(-1, o.getScanPriority(43));
	}

	@Test
	void headingAndVelocityBetweenAndAfterScans() throws Exception {
		Opponent o = opponent("lookups");
		scan(o, 10, 100, 400, 400, Math.toRadians(170), 6);
		scan(o, 12, 100, 400, 400, Math.toRadians(190), 7);
		// Heading is interpolated between 170 and 190 degrees; at tick 14 the turn of 10 degrees a
		// tick carries on to 210, and velocity, up 0.5 a tick, reaches 7 + 2 * 0.5 = 8.
		assertEquals(Math.PI, o.getLastHeading(11), 1e-9);
		assertEquals(Math.toRadians(210), o.getLastHeading(14), 1e-9);
		assertEquals(8, o.getLastVelocity(14), 1e-9);
	}

	@Test
	void energyDropOverOneTickIsAShot() {
		Opponent o = opponent("shot");
		scan(o, 10, 100, 400, 400, 0, 0);
		// A drop of 2 in one tick is read as a power 2 shot fired the tick before.
		BulletTracking shot = scan(o, 11, 98, 400, 400, 0, 0);
		assertEquals(10, shot.getTime());
		assertEquals(Rules.getBulletDamage(2), shot.getDamage(), 1e-9);
		// The same drop over two ticks is not taken for a shot.
		assertNull(scan(o, 13, 96, 400, 400, 0, 0));
	}

	@Test
	void damageWeCausedIsNotAShot() {
		Opponent o = opponent("damage");
		scan(o, 10, 100, 400, 400, 0, 0);
		o.bulletHit(ourBullet(o, 10));
		// Our power 1 bullet deals 4, matching the drop from 100 to 96, and ramming costs the 0.6
		// from 96 to 95.4.
		assertNull(scan(o, 11, 96, 400, 400, 0, 0));
		o.giveSolicitedEnergyLost(Rules.ROBOT_HIT_DAMAGE);
		assertNull(scan(o, 12, 95.4, 400, 400, 0, 0));
		// Our hit for 4 and its power 1 shot in the same tick.
		o.bulletHit(ourBullet(o, 12));
		// 95.4 - 4 - 1 = 90.4 leaves exactly a power 1 shot once our hit is taken off.
		assertEquals(Rules.getBulletDamage(1), scan(o, 13, 90.4, 400, 400, 0, 0).getDamage(), 1e-9);
	}

	@Test
	void dropNearAWallWithTheGunHotIsNotAShot() {
		Opponent o = opponent("wall");
		// y = 590 is within a robot's half width of the top wall at 600.
		scan(o, 10, 100, 400, 590, 0, 0);
		assertNotNull(scan(o, 11, 97, 400, 590, 0, 0));
		// Right after a shot the gun is hot, so a small drop beside a wall is not taken for
		// another shot.
		assertNull(scan(o, 12, 96, 400, 590, 0, 0));
	}

	@Test
	void reactionsToOurBulletsAreLearntByName() {
		Opponent o = opponent("reaction");
		// Velocity changes only at tick 6; bullets go at ticks 1, 4, 7, 10 and 13, five in all,
		// and the expected split is 1 reacted, 4 ignored.
		for (long t = 1; t <= 15; t++) {
			scan(o, t, 100, 400, 400, 0, t == 6 ? 6 : 8);
			if (t == 12)
				assertTrue(o.isMovementBasedOnFiring());
			if (t % 3 == 1)
				o.firedAt(ourBullet(o, t));
		}
		// The store is static and keyed by name, so each test needs its own opponent name or the
		// tallies add up across tests.
		assertEquals(1, OpponentDataStorage.getBulletsReaction("reaction").bulletsReactedTo);
		assertEquals(4, OpponentDataStorage.getBulletsReaction("reaction").bulletsIgnored);
		// A fresh Opponent of the same name is expected to report false from the tallies stored
		// under that name.
		assertFalse(opponent("reaction").isMovementBasedOnFiring());
	}

	@Test
	void projectionRunsAheadUntilTheBulletArrivesAndStopsAtAWall() {
		Opponent o = opponent("projection");
		scan(o, 10, 100, 400, 400, Math.PI / 2, 8);
		scan(o, 11, 100, 408, 400, Math.PI / 2, 8);
		Position start = new Position();
		start.x = 308;
		start.y = 400;
		assertEquals(648, o.projectPosition(start, 11, 11, 0).x, 1e-9);
		start.x = 108;
		// From further back the projection would pass the east wall and stops at 800 - 18 = 782.
		assertEquals(782, o.projectPosition(start, 11, 11, 0).x, 1e-9);
		// Turning right across north keeps turning right.
		scan(o, 12, 100, 400, 100, Math.toRadians(359), 8);
		// 359 to 1 degree is a right turn of 2 degrees, not a left turn of 358, so x is expected
		// to grow.
		scan(o, 13, 100, 400, 108, Math.toRadians(1), 8);
		assertTrue(o.projectPosition(new Position(robot), 11, 13, 0).x > 400);
	}

	@Test
	void talliesOfOurAimAndTheirs() {
		Opponent target = opponent("target");
		Opponent other = new Opponent("other", robot, new Aiming(), null);
		BulletTracking bullet = ourBullet(target, 1);
		target.bulletHit(bullet);
		other.bulletHit(bullet);
		target.bulletPossibleHit(bullet);
		target.bulletMiss(bullet);
		target.bulletHitMe(bullet);
		target.bulletPossibleHitMe(bullet);
		target.bulletMissedMe(bullet);
		other.bulletHitMe(bullet);
		other.bulletPossibleHitMe(bullet);
		other.bulletMissedMe(bullet);
		other.death();
		// The target dies last, so its two tallies, each 1 hit, 1 possible hit and 1 miss, end the
		// console output.
		target.death();
		assertTrue(robot.console.toString().contains("hits: 0, possible hits: 1, misses: 0"));
		assertTrue(robot.console.toString().endsWith(String.format(
				"hits: 1, possible hits: 1, misses: 1%nOur aming at opponent:%nhits: 1, possible hits: 1, misses: 1%n")));
	}
}
