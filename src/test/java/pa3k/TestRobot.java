/*
 * Stands in for the running robot in unit tests: getters return fields the test sets, with
 * defaults of (400, 300) and 100 energy. The constructor points Log at this robot and routes out
 * to a byte buffer, so anything a test logs can be read back from console.
 */
package pa3k;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import robocode.AdvancedRobot;

/**
 * Stands in for the running robot: returns the values a test sets, and keeps what Log prints.
 */
class TestRobot extends AdvancedRobot {
	double x = 400, y = 300, velocity, heading, energy = 100;
	long time;
	ByteArrayOutputStream console = new ByteArrayOutputStream();
	Graphics2D graphics = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).createGraphics();

	TestRobot() {
		// Autoflush on, so each println reaches the buffer at once.
		out = new PrintStream(console, true);
		Log.robot = this;
	}

	public double getX() { return x; }
	public double getY() { return y; }
	public double getVelocity() { return velocity; }
	public double getHeadingRadians() { return heading; }
	public double getEnergy() { return energy; }
	public long getTime() { return time; }
	public Graphics2D getGraphics() { return graphics; }
}
