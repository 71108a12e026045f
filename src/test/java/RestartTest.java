import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Jobs 2 and 12: the language chosen on the first start is saved in the file record store and
 * restored when the emulator starts again, which then skips the language page.
 */
public class RestartTest extends Phone {
	/** Run in a new emulator process: plays args as steps and prints the state asked for. */
	public static void main(String[] args) throws Exception {
		start("hospital.jad", "file");
		waitFor(() -> getInt("gameState") == 5, 15000);
		press(FIRE);
		if (args[0].equals("first")) {
			waitForPage(17);
			press(DOWN, DOWN, DOWN, FIRE);
		}
		waitForPage(13);
		System.out.println("RESULT page=" + getInt("currentPage") + " language=" + getInt("languageIndex"));
		System.exit(0);
	}

	static String run(File home, String step) throws Exception {
		Process p = new ProcessBuilder("java", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "RestartTest", step)
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String result = null;
		for (String line; (line = out.readLine()) != null;)
			if (line.startsWith("RESULT"))
				result = line;
		p.waitFor();
		return result;
	}

	@Test
	public void languageSurvivesARestart() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		assertEquals("RESULT page=13 language=3", run(home, "first"));
		assertEquals("RESULT page=13 language=3", run(home, "again"));
	}
}
