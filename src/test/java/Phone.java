import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Plays the game in MicroEmulator (headless, 240x320, the game's own MIDlet class loader) the way
 * a player does: keys held about 200 ms, taps, a rotated screen; reads the game's state by name.
 * One game per test JVM: surefire forks a new JVM for each test class.
 */
public class Phone {
	/**
	 * MIDP game-action codes as the emulator takes them; STAR is the character code of '*', as the
	 * digit keys use '0' to '9' (48 to 57).
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

	/**
	 * Static because a JVM holds one game; each forked test class starts again from null.
	 */
	static Object midlet;
	static Object engine;

	/** Starts the game with the properties of jad (hospital.jad beside the README by default). */
	public static void start(String jad, String rms) throws Exception {
		// Loads the game from target/hospital.jar with its own class loader; the MIDlet starts
		// after this returns.
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", rms, "--appclasspath", "target/hospital.jar",
				"HHMidlet", "--propertiesjad", jad });
		// Polls for up to 10 s (100 × 100 ms) for the MIDlet and its gameView; if neither appears,
		// engine stays null and later reads fail.
		for (int i = 0; i < 100 && engine == null; i++) {
			Thread.sleep(100);
			midlet = MIDletBridge.getCurrentMIDlet();
			engine = midlet == null ? null : get(midlet, "gameView");
		}
	}

	public static void start() throws Exception {
		start("hospital.jad", "memory");
	}

	/** hospital.jad plus the given properties, written in home. */
	static String jad(File home, String... properties) throws Exception {
		File file = new File(home, "test.jad");
		FileWriter out = new FileWriter(file);
		// The whole of hospital.jad is copied, and the extra properties follow it, one per line.
		out.write(new String(Files.readAllBytes(new File("hospital.jad").toPath())));
		for (String property : properties)
			out.write(property + "\n");
		out.close();
		return file.getPath();
	}

	/** Starts the game with cheat=on in its JAD: the cheat keys work, and it starts with cash and every level open. */
	public static void startWithCheats() throws Exception {
		start(jad(Files.createTempDirectory("phone").toFile(), "cheat: on"), "memory");
	}

	static DisplayAccess display() {
		// Looks up the current MIDlet on each call instead of keeping one.
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	public static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			display().keyPressed(key);
			// 200 ms down and 150 ms up: each key takes 350 ms, so a test's key sequences set its
			// pace.
			Thread.sleep(200);
			display().keyReleased(key);
			Thread.sleep(150);
		}
	}

	public static void tap(int x, int y) throws InterruptedException {
		display().pointerPressed(x, y);
		Thread.sleep(150);
		display().pointerReleased(x, y);
		Thread.sleep(200);
	}

	public static void drag(int x, int y, int toX, int toY) throws InterruptedException {
		display().pointerPressed(x, y);
		for (int i = 1; i <= 5; i++) {
			Thread.sleep(60);
			// Five even steps by integer division: from x 0 to 100 the pointer passes 20, 40, 60,
			// 80, 100.
			display().pointerDragged(x + (toX - x) * i / 5, y + (toY - y) * i / 5);
		}
		display().pointerReleased(toX, toY);
		Thread.sleep(200);
	}

	/** Turns the screen to w x h, as the emulator's Resize does. */
	public static void resize(int w, int h) throws InterruptedException {
		DeviceDisplayImpl screen = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
		// Both rectangles take the new size before sizeChanged tells the game, so the game reads w
		// x h.
		screen.setDisplayRectangle(new Rectangle(0, 0, w, h));
		screen.setDisplayPaintable(new Rectangle(0, 0, w, h));
		display().sizeChanged();
		// Gives the game time to react to the new size before the test checks it.
		Thread.sleep(300);
	}

	/** A field of the game engine, or of its classes' statics. */
	public static Object get(String name) throws Exception {
		return get(engine, name);
	}

	public static Object get(Object target, String name) throws Exception {
		// A Class target reads a static field with a null instance; superclasses are searched
		// because getDeclaredField sees only the class's own fields, and the nearest declaration
		// wins.
		for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target instanceof Class ? null : target);
			} catch (NoSuchFieldException e) {
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new NoSuchFieldException(name);
	}

	/** Sets a field of the game, for the rules tests that start from a given state. */
	public static void set(Object target, String name, int value) throws Exception {
		// Instances only; setInt needs an int field or a wider numeric one, or Field throws
		// IllegalArgumentException.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.setInt(target, value);
				return;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	/** A class of the game, as loaded by the emulator. */
	public static Class gameClass(String name) throws Exception {
		// Must be the game's class loader: the test's own loader would give a different class or
		// none; forName with true runs its static initialisers.
		return Class.forName(name, true, engine.getClass().getClassLoader());
	}

	public static Object call(Object target, String name, Object... args) throws Exception {
		for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Matches by name and argument count only, and calls the first found; invoke
				// unboxes the boxed arguments for primitive parameters.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 50 ms and checks once more after the deadline, so a condition met during the
	 * last sleep still counts; exceptions from the condition propagate.
	 */
	public static boolean waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.holds())
				return true;
			Thread.sleep(50);
		}
		return condition.holds();
	}

	public static boolean waitForPage(final int page) throws Exception {
		// Three seconds for a page change.
		return waitFor(() -> getInt("currentPage") == page, 3000);
	}

	/**
	 * Run in a new emulator process by play(): args are the JAD, the record store (memory or file),
	 * then steps: "splash" waits out the splash and skips the intro, "page=N" waits for page N, a
	 * number presses that key; at the end it prints the page, the language and the running MIDlet.
	 */
	public static void main(String[] args) throws Exception {
		start(args[0], args[1]);
		for (int i = 2; i < args.length; i++) {
			if (args[i].equals("splash")) {
				// If state 5 never comes, fire is pressed anyway; the wait's result is ignored, as
				// for page= steps.
				waitFor(() -> getInt("gameState") == 5, 15000);
				press(FIRE);
			} else if (args[i].startsWith("page=")) {
				waitForPage(Integer.parseInt(args[i].substring(5)));
			} else {
				// Any other step is a key code, as "-5" for fire.
				press(Integer.parseInt(args[i]));
			}
		}
		// Lets the last key take effect before the state is printed.
		Thread.sleep(500);
		System.out.println("RESULT page=" + getInt("currentPage") + " language=" + getInt("languageIndex") + " midlet="
				+ MIDletBridge.getCurrentMIDlet().getClass().getName());
		// Ends the process, so play()'s reading of its output reaches end of stream.
		System.exit(0);
	}

	/** Plays args (see main) in a new emulator process with home as its home; returns what it printed. */
	public static String play(File home, String... args) throws Exception {
		// Five fixed arguments run Phone.main on this JVM's class path; args follow unchanged.
		String[] command = new String[args.length + 5];
		command[0] = "java";
		// The file record store lives under user.home, so runs given the same home share saved
		// data and a new temp home starts empty.
		command[1] = "-Duser.home=" + home;
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = "Phone";
		System.arraycopy(args, 0, command, 5, args.length);
		// Stderr is merged into the result; all output is read to its end before waitFor, so a
		// full pipe cannot stall the child.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuilder printed = new StringBuilder();
		for (String line; (line = out.readLine()) != null;)
			printed.append(line).append('\n');
		p.waitFor();
		return printed.toString();
	}

	public static Object level() throws Exception {
		return get("level");
	}

	public static int levelInt(String name) throws Exception {
		return ((Number) get(level(), name)).intValue();
	}

	public static Object patient(int index) throws Exception {
		return ((Object[]) get(level(), "patients"))[index];
	}

	public static int patientInt(int index, String name) throws Exception {
		return ((Number) get(patient(index), name)).intValue();
	}

	public static boolean patientIs(int index, String name) throws Exception {
		return (Boolean) get(patient(index), name);
	}

	/** On the levels page: starts the selected level and waits for its loading box (or the shop). */
	public static void enterLevel() throws Exception {
		press(FIRE);
		// Up to 20 s for engine state 0 with a level in its loading box (9) or the shop (7); a
		// timeout is not reported.
		waitFor(() -> getInt("gameState") == 0 && level() != null && (levelInt("gameState") == 9 || levelInt("gameState") == 7), 20000);
	}

	/** From a new start: the main menu, then level 1-1 past its loading box. */
	public static void playFirstLevel() throws Exception {
		start();
		toMainMenu();
		press(FIRE, FIRE);
		waitForPage(2);
		enterLevel();
		press(FIRE);
	}

	/** Waits until the patient stands still, out of treatment, wanting its next stage. */
	public static boolean waitForIdle(final int index, final int stage) throws Exception {
		// Up to 60 s, since a patient may walk and be treated in between.
		return waitFor(() -> patientInt(index, "treatmentStage") == stage && patientIs(index, "arrived") && !patientIs(index, "moving")
				&& !patientIs(index, "inTreatment"), 60000);
	}

	/** From a new start: waits out the splash, skips the intro, English, sound on: the main menu. */
	public static void toMainMenu() throws Exception {
		// Fire on the language page (17) takes the highlighted English, and on the sound prompt
		// (13) takes sound on.
		waitFor(() -> getInt("gameState") == 5, 15000);
		press(FIRE);
		waitForPage(17);
		press(FIRE);
		waitForPage(13);
		press(FIRE);
		waitForPage(0);
	}
}
