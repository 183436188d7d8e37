/*
 * Runs the robot each tick and routes Robocode's events into SelfTracking, the Opponents and their
 * Aimings. The run loop moves in a circle, steers the radar, aims at the nearest known opponent
 * and fires, then retires opponent shots that have passed us. Our bullets are matched back to
 * their BulletTracking through the Bullet objects Robocode hands out. Shots detected from
 * opponents' energy drops are queued per shooter, and hit or collision events take the oldest one,
 * while the run loop counts any that are overdue as misses.
 */
package pa3k;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * The robot Robocode starts: feeds the battle's events to SelfTracking, the Opponents and their
 * Aimings, and aims where the target is projected to be.
 */
public class Tracker extends AdvancedRobot {
	/**
	 * At power 2 a bullet flies at 20 - 3 * 2 = 14 per tick and deals 4 * 2 + 2 = 10 damage.
	 */
	final static double POWER = 2;

	protected SelfTracking selfTracking;
	protected Map<String, Opponent> opponents = new HashMap<>();
	/**
	 * Filled only by aimAndFire and emptied by the three bullet events, so each fired bullet is
	 * counted exactly once.
	 */
	protected Map<Bullet, BulletTracking> ourBullets = new HashMap<>();
	/** The opponents' shots at us, oldest first, by shooter. */
	protected Map<String, Deque<BulletTracking>> shotsAtUs = new HashMap<>();

	public void run() {
		Log.robot = this;
		Position.fieldWidth = getBattleFieldWidth();
		Position.fieldHeight = getBattleFieldHeight();
		selfTracking = new SelfTracking(this, Opponent.HISTORY);
		selfTracking.init();
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		while (true) {
			selfTracking.turn();
			setTurnRight(10);
			setAhead(100);
			Position me = new Position(this);
			Opponent target = null, oldest = null;
			int alive = 0;
			for (Opponent o : opponents.values()) {
				int priority = o.getScanPriority(getTime());
				// An opponent with priority -1 is left out of both choices and is not counted as
				// alive.
				if (priority == -1)
					continue;
				alive++;
				// The highest priority wins; on a tie the opponent met first is kept.
				if (oldest == null || priority > oldest.getScanPriority(getTime()))
					oldest = o;
				if (target == null || me.distance(o.getLastPosition()) < me.distance(target.getLastPosition()))
					target = o;
			}
			// Until every living opponent is known the radar spins without end; then it turns
			// twice the angle to the chosen opponent, overshooting so the sweep crosses it (0.1
			// rad away gives a 0.2 rad turn).
			if (alive < getOthers())
				setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
			else if (oldest != null)
				setTurnRadarRightRadians(2 * Utils.normalRelativeAngle(
						bearingTo(oldest.getLastPosition()) - getRadarHeadingRadians()));
			if (target != null)
				aimAndFire(target, me);
			// A shot whose ETA at our present position is already past has crossed our distance
			// without a hit event, so it counts as a miss; removal goes through the iterator to
			// avoid a ConcurrentModificationException. Example: fired at tick 10 from 280 away at
			// speed 14, the ETA is 30, so it is retired from tick 31 on.
			for (Map.Entry<String, Deque<BulletTracking>> kept : shotsAtUs.entrySet())
				for (Iterator<BulletTracking> i = kept.getValue().iterator(); i.hasNext();) {
					BulletTracking shot = i.next();
					if (shot.getETA(me) < getTime()) {
						i.remove();
						opponents.get(kept.getKey()).bulletMissedMe(shot);
					}
				}
			execute();
		}
	}

	protected void aimAndFire(Opponent target, Position me) {
		// Aims at where the target is projected to be when a bullet of POWER's speed would reach
		// it.
		Position aim = target.projectPosition(me, Rules.getBulletSpeed(POWER), getTime(), 0);
		double gunTurn = Utils.normalRelativeAngle(bearingTo(aim) - getGunHeadingRadians());
		setTurnGunRightRadians(gunTurn);
		// Fires only with a cold gun and less than 0.05 rad of turn left, so a bullet is not spent
		// while the gun is still far off the aim point.
		if (getGunHeat() == 0 && Math.abs(gunTurn) < 0.05) {
			Bullet bullet = setFireBullet(POWER);
			// setFireBullet returns null when no bullet is fired, and then nothing is tracked.
			if (bullet != null) {
				BulletTracking tracking = new BulletTracking(POWER, getTime());
				tracking.from = me;
				tracking.targetOpponent = target;
				ourBullets.put(bullet, tracking);
				target.firedAt(tracking);
			}
		}
	}

	protected double bearingTo(Position p) {
		// Arguments are swapped relative to the usual atan2 to give Robocode's heading: a point
		// due east gives atan2(dx, 0) = PI / 2.
		return Math.atan2(p.x - getX(), p.y - getY());
	}

	/** Removes and returns the oldest kept shot of that shooter, or null. */
	protected BulletTracking oldestShot(String name) {
		Deque<BulletTracking> kept = shotsAtUs.get(name);
		// Shots from one shooter are assumed to land in the order fired; poll gives null on an
		// empty queue.
		return kept == null ? null : kept.poll();
	}

	public void onScannedRobot(ScannedRobotEvent e) {
		Opponent o = opponents.computeIfAbsent(e.getName(),
				name -> new Opponent(name, this, new Aiming(), new Aiming()));
		// The absolute bearing is our heading plus the relative bearing; a non-null result is a
		// shot this scan detected.
		BulletTracking shot = o.updateInfo(e, getHeadingRadians() + e.getBearingRadians(), new Position(this));
		if (shot != null) {
			// A copy, so the shot's origin stays put even if the Position returned is later
			// changed.
			shot.from = new Position(o.getLastPosition());
			shotsAtUs.computeIfAbsent(e.getName(), name -> new ArrayDeque<>()).add(shot);
		}
	}

	public void onBulletHit(BulletHitEvent e) {
		BulletTracking tracking = ourBullets.remove(e.getBullet());
		Opponent hit = opponents.get(e.getName());
		hit.bulletHit(tracking);
		// A bullet that struck a different robot is a hit for that one and only a possible hit for
		// the intended target.
		if (tracking.getTargetOpponent() != hit)
			tracking.getTargetOpponent().bulletPossibleHit(tracking);
	}

	public void onBulletMissed(BulletMissedEvent e) {
		BulletTracking tracking = ourBullets.remove(e.getBullet());
		tracking.getTargetOpponent().bulletMiss(tracking);
	}

	public void onBulletHitBullet(BulletHitBulletEvent e) {
		BulletTracking tracking = ourBullets.remove(e.getBullet());
		tracking.getTargetOpponent().bulletPossibleHit(tracking);
		// Which of their shots ours met is unknown, so the shooter's oldest queued shot is taken.
		BulletTracking shot = oldestShot(e.getHitBullet().getName());
		if (shot != null)
			opponents.get(e.getHitBullet().getName()).bulletPossibleHitMe(shot);
	}

	public void onHitByBullet(HitByBulletEvent e) {
		BulletTracking shot = oldestShot(e.getName());
		if (shot != null)
			opponents.get(e.getName()).bulletHitMe(shot);
	}

	public void onHitRobot(HitRobotEvent e) {
		Opponent o = opponents.get(e.getName());
		// Collision damage is reported so the opponent does not take that energy loss for a shot.
		if (o != null)
			o.giveSolicitedEnergyLost(Rules.ROBOT_HIT_DAMAGE);
	}

	public void onRobotDeath(RobotDeathEvent e) {
		Opponent o = opponents.get(e.getName());
		if (o != null)
			o.death();
	}
}
