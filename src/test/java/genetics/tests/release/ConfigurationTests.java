/*
 * Writes four settings through one FrameWorkConfig and reads them back through a second instance
 * on the same file, in a temporary folder. The second config is built only after all the setters
 * have run, so it sees the saved file. The UUID check shows that the UUID is read from the file,
 * not made anew for each instance.
 */
package genetics.tests.release;

import static org.junit.Assert.assertEquals;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests that the framework configuration keeps its settings between starts
 */
public class ConfigurationTests {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every setter saves the file, so a second config read from the same file must return the
     * values set on the first.
     */
    @Test
    public void saveAndLoad() throws IOException {
        // A fresh temporary folder for each test, so no earlier config file is read.
        String file = new File(folder.getRoot(), "framwork_config.xml").getAbsolutePath();
        FrameWorkConfig config = new FrameWorkConfig(file);
        config.setThreads(3);
        config.setEmail("user@example.org");
        config.setBwaPath("/opt/bwa/bwa");
        config.setAdvancedOptions(true);

        FrameWorkConfig loaded = new FrameWorkConfig(file);
        assertEquals(3, loaded.getThreads());
        assertEquals("user@example.org", loaded.getEmail());
        assertEquals("/opt/bwa/bwa", loaded.getBwaPath());
        assertEquals(true, loaded.useAdvancedOptions());
        assertEquals(config.getUUID(), loaded.getUUID());
    }
}
