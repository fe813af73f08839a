package bravimex.hub.persistence;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * ViewerDatabaseConfigUtil, run as its main runs (from a folder holding res/raw), writes the
 * table config that the app opens its database with, res/raw/ormlite_config.txt.
 */
public class OrmLiteConfigTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Test
    public void configUtilWritesTheCommittedConfig() throws Exception {
        File raw = new File(_temp.getRoot(), "res/raw");
        raw.mkdirs();
        Process util = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "ViewerDatabaseConfigUtil")
                .directory(_temp.getRoot()).redirectErrorStream(true).start();
        String output = new String(util.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, util.waitFor());

        assertEquals(tables(new File("src/main/res/raw/ormlite_config.txt")), tables(new File(raw, "ormlite_config.txt")));
    }

    /** The file without its "generated on" date. */
    private static String tables(File config) throws Exception {
        return new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).replaceFirst("# generated on .*\n", "");
    }
}
