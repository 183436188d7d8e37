package pa3k;

import robocode.Rules;

/**
 * One bullet in flight, ours or an opponent's; the robot sets where it was fired from and, for
 * ours, the opponent it was fired at.
 */
public class BulletTracking {
	protected double power;
	protected long time;
	protected Position from;
	protected Opponent targetOpponent;

	public BulletTracking(double power, long time) {
		this.power = power;
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public double getDamage() {
		return Rules.getBulletDamage(power);
	}

	/**
	 * The tick at which the bullet reaches the distance of the given point.
	 */
	public double getETA(Position p) {
		return time + from.distance(p) / Rules.getBulletSpeed(power);
	}

	public Opponent getTargetOpponent() {
		return targetOpponent;
	}
}
