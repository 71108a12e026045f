/**
 * Money tables: the pay bonus by a cured patient's mood stars, and the x position of each level
 * icon on the level select page.
 */
public class BonusTable {
	/**
	 * Indexed by mood stars 0 to 4; a star count outside that range has no entry.
	 */
	static final int[] bonuses = { 0, 10, 20, 35, 50 };

	/**
	 * Five icon x positions, 45 pixels apart.
	 */
	static final int[] xPositions = { 12, 57, 102, 147, 192 };
}
