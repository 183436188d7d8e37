package pa3k;

import robocode.AdvancedRobot;

/**
 * A point on the battlefield. Headings are Robocode's: radians clockwise from north, so x grows
 * with sin and y with cos.
 */
public class Position {
	/** The battlefield's size, set by the robot when a round starts. */
	static double fieldWidth = 800, fieldHeight = 600;
	/** A robot's centre stays this far from each wall. */
	final static double HALF_ROBOT = 18;

	public double x;
	public double y;

	public Position() {
	}

	public Position(Position p) {
		x = p.x;
		y = p.y;
	}

	public Position(AdvancedRobot robot) {
		x = robot.getX();
		y = robot.getY();
	}

	public double distance(Position p) {
		return Math.hypot(p.x - x, p.y - y);
	}

	public Position getAverage(Position p) {
		Position ret = new Position();
		ret.x = (x + p.x) / 2;
		ret.y = (y + p.y) / 2;
		return ret;
	}

	public void modify(long time, double velocity, double heading) {
		x += Math.sin(heading) * velocity * time;
		y += Math.cos(heading) * velocity * time;
	}

	public void correctForWalls() {
		x = Math.max(HALF_ROBOT, Math.min(fieldWidth - HALF_ROBOT, x));
		y = Math.max(HALF_ROBOT, Math.min(fieldHeight - HALF_ROBOT, y));
	}

	public double getWallDistance() {
		return Math.min(Math.min(x, fieldWidth - x), Math.min(y, fieldHeight - y));
	}

	/**
	 * When this point has gone past the area a robot's centre can reach, puts it where the path
	 * from from along heading meets the area's edge and returns true. The three middle
	 * arguments are not used.
	 */
	public boolean adjustForWalls(Position from, int i, Object o, int j, double heading) {
		Position inside = new Position(this);
		inside.correctForWalls();
		if (inside.x == x && inside.y == y)
			return false;
		double sin = Math.sin(heading), cos = Math.cos(heading);
		double t = Math.min(
				sin > 0 ? (fieldWidth - HALF_ROBOT - from.x) / sin
					: sin < 0 ? (HALF_ROBOT - from.x) / sin : Double.POSITIVE_INFINITY,
				cos > 0 ? (fieldHeight - HALF_ROBOT - from.y) / cos
					: cos < 0 ? (HALF_ROBOT - from.y) / cos : Double.POSITIVE_INFINITY);
		x = from.x + sin * Math.max(0, t);
		y = from.y + cos * Math.max(0, t);
		return true;
	}

	public void check() {
		if (Double.isNaN(x) || Double.isNaN(y) || x < 0 || y < 0 || x > fieldWidth || y > fieldHeight)
			Log.log(1, "Position off the battlefield: " + this);
	}

	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
