package pa3k;

import java.awt.Color;
import java.awt.Graphics2D;

import robocode.AdvancedRobot;

/**
 * Prints and paints through the robot handed in at the start of each round; a message or point
 * shows when its level is at or under the static level (lower is more important).
 */
public class Log {
	public static int level = 3;
	protected static AdvancedRobot robot;

	public static void log(int messageLevel, String text) {
		if (messageLevel <= level)
			robot.out.println(text);
	}

	public static void paintPoint(int pointLevel, Position p, Color color) {
		if (pointLevel <= level) {
			Graphics2D g = robot.getGraphics();
			g.setColor(color);
			g.fillOval((int) p.x - 2, (int) p.y - 2, 4, 4);
		}
	}
}
