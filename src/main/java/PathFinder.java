import java.util.Vector;

/**
 * Shortest paths over the map's path nodes, where links[i] lists the nodes joined to node i.
 */
public class PathFinder {
	int[][] links;

	public PathFinder(int[][] links) {
		this.links = links;
	}

	/**
	 * Breadth-first search from start; returns the nodes from start to dest, both included, or
	 * null when dest cannot be reached.
	 */
	public int[] find(int dest, int start) {
		int[] previous = new int[links.length];
		for (int i = 0; i < previous.length; i++) {
			// -2 marks unvisited and -1 marks the start, which ends the chain walked back from
			// dest.
			previous[i] = -2;
		}
		previous[start] = -1;
		Vector queue = new Vector();
		queue.addElement(new Integer(start));
		// Stops as soon as dest is reached; breadth-first order gives a path with the fewest hops.
		while (queue.size() > 0 && previous[dest] == -2) {
			int node = ((Integer) queue.elementAt(0)).intValue();
			queue.removeElementAt(0);
			// A node with null links is a dead end.
			if (links[node] == null) {
				continue;
			}
			for (int i = 0; i < links[node].length; i++) {
				int next = links[node][i];
				if (previous[next] == -2) {
					previous[next] = node;
					queue.addElement(new Integer(next));
				}
			}
		}
		if (previous[dest] == -2) {
			return null;
		}
		// Walks the chain twice: once to count, then to fill from the back. When start equals
		// dest, the result is just {start}.
		int length = 0;
		for (int node = dest; node != -1; node = previous[node]) {
			length++;
		}
		int[] path = new int[length];
		for (int node = dest; node != -1; node = previous[node]) {
			path[--length] = node;
		}
		return path;
	}
}
