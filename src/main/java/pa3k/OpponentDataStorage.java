package pa3k;

import java.util.HashMap;
import java.util.Map;

/**
 * What is learnt of each opponent, by name; static, so it lasts across the rounds of a battle.
 */
public class OpponentDataStorage {
	protected static Map<String, OpponentBulletReaction> bulletsReaction = new HashMap<>();

	public static OpponentBulletReaction getBulletsReaction(String name) {
		return bulletsReaction.computeIfAbsent(name, n -> new OpponentBulletReaction());
	}
}
