package pa3k;

/**
 * How often one opponent changed its movement after we fired at it, and how often it did not.
 */
public class OpponentBulletReaction {
	public int bulletsReactedTo;
	public int bulletsIgnored;
}
