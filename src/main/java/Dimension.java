/**
 * A pair of numbers: a point on the map (x, y) or a size (x wide, y high).
 */
public class Dimension {
	/**
	 * Public and mutable fields, so a shared instance changes for every holder.
	 */
	public int x;
	public int y;

	public Dimension(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
