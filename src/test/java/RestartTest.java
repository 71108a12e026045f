import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The language chosen on the first start is saved in the file record store and
 * restored when the emulator starts again, which then skips the language page.
 */
public class RestartTest extends Phone {
	@Test
	public void languageSurvivesARestart() throws Exception {
		// Both runs share one home, so the second sees the first's file record store.
		File home = Files.createTempDirectory("phone").toFile();
		// Three downs select language 3; the second run gets no language page, going from the
		// splash straight to the sound prompt.
		assertTrue(play(home, "hospital.jad", "file", "splash", "page=17", "-2", "-2", "-2", "-5", "page=13")
				.contains("RESULT page=13 language=3"));
		assertTrue(play(home, "hospital.jad", "file", "splash", "page=13").contains("RESULT page=13 language=3"));
	}
}
