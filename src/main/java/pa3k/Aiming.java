package pa3k;

/**
 * The tally of one side's aim at the other.
 */
public class Aiming {
	protected int hits;
	protected int possibleHits;
	protected int misses;

	public void hit(BulletTracking bullet) {
		hits++;
	}

	public void possibleHit(BulletTracking bullet) {
		possibleHits++;
	}

	public void miss(BulletTracking bullet) {
		misses++;
	}

	public void dumpStats() {
		Log.log(1, "hits: " + hits + ", possible hits: " + possibleHits + ", misses: " + misses);
	}
}
