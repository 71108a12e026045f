/**
 * Prints the level's log lines to the console.
 */
public class Log {
	/**
	 * level is ignored; every message is printed.
	 */
	static void log(int level, String message) {
		System.out.println(message);
	}
}
