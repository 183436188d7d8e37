/*
 * Drives SelfTracking through a TestRobot whose fields the test sets between calls, checking that
 * each turn records a tick kept for the history length given, and that its projection matches the
 * one Opponent makes.
 */
package pa3k;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SelfTrackingTest {
	TestRobot robot = new TestRobot();

	@Test
	void turnRecordsEachTick() throws Exception {
		SelfTracking self = new SelfTracking(robot, 3);
		self.init();
		robot.x = 410;
		robot.velocity = 8;
		robot.time = 1;
		self.turn();
		robot.x = 420;
		robot.energy = 97;
		robot.time = 2;
		self.turn();
		// Lookups count back from the newest tick: 0 is the tick-2 entry, 2 is what init recorded,
		// and 3 is past a history of 3.
		assertEquals(420, self.getLastPosition(0).x);
		assertEquals(410, self.getLastPosition(1).x);
		assertEquals(400, self.getLastPosition(2).x);
		assertEquals(0, self.getLastVelocity(2));
		assertThrows(Exception.class, () -> self.getLastHeading(3));
		// Energy fell from 100 to 97 between the two turns.
		assertEquals(3, self.lastEnergyDrop(5));
	}

	@Test
	void projectionRunsAheadUntilTheBulletArrivesAndStopsAtAWall() {
		SelfTracking self = new SelfTracking(robot, 3);
		robot.x = 408;
		robot.y = 400;
		robot.heading = Math.PI / 2;
		robot.velocity = 8;
		self.init();
		Position start = new Position();
		start.x = 308;
		start.y = 400;
		assertEquals(648, self.projectPosition(start, 11, 0).x, 1e-9);
		start.x = 108;
		assertEquals(782, self.projectPosition(start, 11, 0).x, 1e-9);
		// Turning right across north keeps turning right.
		robot.y = 100;
		robot.heading = Math.toRadians(359);
		// init is called again so the history restarts from heading 359 degrees before turn adds 1
		// degree.
		self.init();
		robot.heading = Math.toRadians(1);
		self.turn();
		start.x = 408;
		start.y = 300;
		assertTrue(self.projectPosition(start, 11, 0).x > 408);
	}
}
