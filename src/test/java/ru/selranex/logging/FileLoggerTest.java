/*
 * Tests how FileLogger rotates its files. v4.options sets a size limit of 150 and a count of 3, so
 * the logger keeps the current file plus .1 and .2 and drops anything older. deleteOldLogs removes
 * the rotated files and restarts the current one. V4options.forget clears any options already
 * cached in the process, so the file just written is the one that is read.
 */
package ru.selranex.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import ru.selranex.qsdk.V4options;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {
    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void rotatesAtTheSizeLimitKeepsTheCountAndDeletesOldLogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.write(new File(app.getExternalFilesDir(null), "v4.options").toPath(),
                "--log-size=150 --log-count=3\n".getBytes());
        V4options.forget();
        File dir = new File(app.getExternalFilesDir(null), "logs");
        String base = app.getPackageName() + ".txt";

        FileLogger logger = new FileLogger(app);
        // Each line is about 100 characters, so every second line starts a new file.
        for (int i = 0; i < 6; i++) {
            logger.i("Grym/Test", "line" + i + " " + "x".repeat(50));
        }
        logger.flush();
        // Expected layout after six lines: the base file holds line5, .1 holds line3 and line4, .2
        // holds line1, and there is no .3, because the count of 3 caps the set at three files.
        assertTrue(read(dir, base).contains("line5"));
        assertTrue(read(dir, base + ".1").contains("line3"));
        assertTrue(read(dir, base + ".1").contains("line4"));
        assertTrue(read(dir, base + ".2").contains("line1"));
        assertFalse(new File(dir, base + ".3").exists());

        logger.deleteOldLogs();
        logger.flush();
        assertFalse(new File(dir, base + ".1").exists());
        assertFalse(new File(dir, base + ".2").exists());
        // After deleteOldLogs the current file holds a single line at level D, so the lines
        // written before it are gone as well.
        assertTrue(read(dir, base).startsWith("D "));
        assertEquals(1, read(dir, base).split("\n").length);
    }
}
