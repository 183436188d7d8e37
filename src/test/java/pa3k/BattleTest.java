/*
 * Runs one real round on an 800 by 600 field between Tracker and SittingDuck and checks that
 * Tracker fired and printed the death and tallies of its opponent. The engine is found through the
 * robocode.home system property, so the test needs it set.
 */
package pa3k;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IBulletSnapshot;

/**
 * A real battle: the robot must start, fire, and write the tallies when its opponent, which
 * never fires or moves, dies.
 */
class BattleTest {
	@Test
	void trackerFiresAndWritesTheTalliesOfADeadOpponent() {
		RobocodeEngine engine = new RobocodeEngine(new File(System.getProperty("robocode.home")));
		StringBuilder console = new StringBuilder();
		boolean[] fired = {false};
		engine.addBattleListener(new BattleAdaptor() {
			public void onTurnEnded(TurnEndedEvent e) {
				// Index 0 is Tracker, the first robot listed; its console output is gathered turn
				// by turn.
				console.append(e.getTurnSnapshot().getRobots()[0].getOutputStreamSnapshot());
				for (IBulletSnapshot bullet : e.getTurnSnapshot().getBullets())
					fired[0] |= bullet.getOwnerIndex() == 0 && !bullet.isExplosion();
			}
		});
		// Passing true makes runBattle wait until the battle ends before the assertions read the
		// console.
		engine.runBattle(new BattleSpecification(1, new BattlefieldSpecification(800, 600),
				engine.getLocalRepository("pa3k.Tracker*,sample.SittingDuck")), true);
		engine.close();
		assertTrue(fired[0]);
		assertTrue(console.toString().contains("Opponent sample.SittingDuck died"), console.toString());
		assertTrue(console.toString().contains("Our aming at opponent:\nhits: "), console.toString());
	}
}
