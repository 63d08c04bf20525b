/*
 * Runs VFSExample.main on a written configuration file and one given file, capturing standard
 * output to check the printed listing and the stored file.
 */
package pcms2.vfs;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example starts the configured component, stores the files and lists them.
 */
public class VFSExampleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storesAndListsTheGivenFiles() throws Exception {
        File config = VFSServiceTest.write(folder.newFile("vfs.xml"),
                "<local-vfs><attribute name='root'>" + folder.getRoot() + "/root</attribute></local-vfs>");
        File file = VFSServiceTest.write(folder.newFile("given.txt"), "given");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output is redirected so the listing can be read back, and the finally block restores
        // System.out even if main throws.
        System.setOut(new PrintStream(out));
        try {
            VFSExample.main(new String[]{config.getPath(), file.getPath()});
        } finally {
            System.setOut(stdout);
        }
        // The root VFP is "", so VFN.toString yields "/given.txt", followed by a tab and the date.
        assertTrue(out.toString(), out.toString().startsWith("/given.txt\t"));
        // One stored file gives exactly one listing line.
        assertEquals(1, out.toString().split("\n").length);
        assertTrue(new File(folder.getRoot(), "root/given.txt").isFile());
    }
}
