/*
 * Records our own robot's position, velocity and heading each turn in a ring whose size is chosen
 * by the caller, and notes when our energy last fell. init must run before any lookup; it fills
 * every slot with the current state, so lookups up to history - 1 turns back succeed from the
 * start. projectPosition simulates our own path tick by tick, the way Opponent does, to estimate
 * where an incoming bullet could meet us.
 */
package pa3k;

import java.awt.Color;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.util.Utils;

public class SelfTracking extends RobotModule {
	protected int history;
	protected int index;
	protected Position[] lastPosition;
	protected double[] lastVelocity;
	protected double[] lastHeading;

	protected int energyIndex;
	protected long[] lastEnergyDropTime;
	protected double lastEnergy;
	
	/**
	 * The position slots stay null until init runs.
	 */
	public SelfTracking(AdvancedRobot me, int history) {
		super(me);
		this.history = history;
		index = 0;
		lastPosition = new Position[history];
		lastVelocity = new double[history];
		lastHeading = new double[history];
		lastEnergyDropTime = new long[history];
		energyIndex = 0;
		
	}
	
	public void init() {
		for (int i=0; i < history; i++) {
			lastPosition[i] = new Position(robot);
			lastVelocity[i] = robot.getVelocity();
			lastHeading[i] = robot.getHeadingRadians();
		}
		lastEnergy = robot.getEnergy();
	}
	
	public void turn() {
		// One slot is used per call, so turnsAgo in the getters counts calls to this method.
		index++;
		index %= history;
		lastPosition[index] = new Position(robot);
		lastVelocity[index] = robot.getVelocity();
		lastHeading[index] = robot.getHeadingRadians();
		double newEnergy = robot.getEnergy();
		// Any decrease is counted, whatever its cause. Unused drop times stay 0.
		if (newEnergy < lastEnergy) {
			// energy dropped, remember when
			energyIndex++;
			energyIndex %= history;
			lastEnergyDropTime[energyIndex] = robot.getTime();
		}
		lastEnergy = newEnergy;
	}
	
	public Position getLastPosition(int turnsAgo) throws Exception {
		return lastPosition[getLastIndex(turnsAgo)];
	}
	
	public double getLastVelocity(int turnsAgo) throws Exception {
		return lastVelocity[getLastIndex(turnsAgo)];
	}
	
	public double getLastHeading(int turnsAgo) throws Exception {
		return lastHeading[getLastIndex(turnsAgo)];
	}
	
	/**
	 * With history 10, a turnsAgo of 10 or more throws.
	 */
	private int getLastIndex(int turnsAgo) throws Exception {
		if (turnsAgo >= history)
			throw new Exception();
		// Adding history keeps the result nonnegative; index 2, history 10, turnsAgo 3 gives 9.
		return (index + history - turnsAgo) % history;
	}
	
	public Position projectPosition(Position startPosition, double bulletSpeed, int offset) {
		Position p = null, q;
		double velocity;
		double velocityHeading;
		double headingDeltaTime;
		
		try {
			p = new Position(getLastPosition(0));
			velocity = getLastVelocity(0);
			velocityHeading = getLastHeading(0);
			headingDeltaTime = Utils.normalRelativeAngle(getLastHeading(0) - getLastHeading(1));
		} catch (Exception e) {
			Thread.dumpStack();
			return p;
		}
		
		// Velocity is clamped to ±8 at the top of the loop before each step.
		for (int i=0; i < startPosition.distance(p) / bulletSpeed - 1 - offset; i++) {
			if (velocity > Rules.MAX_VELOCITY)
				velocity = Rules.MAX_VELOCITY;
			else if (velocity < -Rules.MAX_VELOCITY)
				velocity = -Rules.MAX_VELOCITY;
			if (velocity != 0) {
				q = new Position(p);
				p.check();
				p.modify(1, velocity, velocityHeading);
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
			double maxHeadingDeltaThisTick = Math.abs(Rules.getTurnRateRadians(Math.abs(velocity)));
			if (headingDeltaTime > maxHeadingDeltaThisTick)
				headingDeltaTime = maxHeadingDeltaThisTick;
			if (headingDeltaTime < -maxHeadingDeltaThisTick)
				headingDeltaTime = -maxHeadingDeltaThisTick;
			velocityHeading = Utils.normalAbsoluteAngle(velocityHeading + headingDeltaTime);
		}
		p.check();
		return p;
	}

	public long lastEnergyDrop(long currentTime) {
		// Before any drop is recorded the slot holds 0, so the result equals currentTime.
		return currentTime - lastEnergyDropTime[energyIndex];
	}
}
