/**
 * Distances along one axis of the map.
 */
public class GridMath {
	static int distance(int delta) {
		return Math.abs(delta);
	}
}
