package pa3k;

import robocode.AdvancedRobot;

/**
 * A part of the robot that reads the running robot's state.
 */
public class RobotModule {
	protected AdvancedRobot robot;

	public RobotModule(AdvancedRobot robot) {
		this.robot = robot;
	}
}
