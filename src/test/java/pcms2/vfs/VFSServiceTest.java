/*
 * Runs the same VFSService checks on LocalVFS and CachingVFS, each started from its XML through
 * VFSExample.start. The Parameterized runner builds one instance per configuration string, setUp
 * starts the component under a fresh temporary folder and imports "content" into a/b/file.txt, and
 * each test then works on that file.
 */
package pcms2.vfs;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.xml.sax.InputSource;

import pcms2.framework.config.Configuration;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.services.vfs.VFSService;
import pcms2.services.vfs.VirtualFileSource;

/**
 * What both components offer runs on each of them as the example starts it.
 */
@RunWith(Parameterized.class)
public class VFSServiceTest {

    /**
     * ROOT is a placeholder that start replaces with the temporary folder's path, so each run gets
     * its own directories.
     */
    static final String LOCAL = "<local-vfs><attribute name='root'>ROOT/local</attribute></local-vfs>";
    static final String CACHING = "<caching-vfs><attribute name='global-root'>ROOT/global</attribute>"
            + "<attribute name='local-root'>ROOT/cache</attribute></caching-vfs>";

    @Parameters(name = "{0}")
    public static Iterable<String> components(){
        return Arrays.asList(LOCAL, CACHING);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String configuration;
    private VFSService vfs;
    private final VFP dir = new VFP("a/b");
    private final VFN file = new VFN(dir, "file.txt");

    public VFSServiceTest(String configuration){
        this.configuration = configuration;
    }

    /**
     * Replaces every ROOT in the XML with the folder path, parses it, and lets VFSExample pick the
     * component by the root element's name.
     */
    static VFSService start(String xml, File root) throws Exception {
        return VFSExample.start(Configuration.read(new InputSource(new StringReader(xml.replace("ROOT", root.getPath())))));
    }

    /**
     * Creates any missing parent directories first, so files can be written into paths the test
     * has not made yet; returns the same file for chaining.
     */
    static File write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), content.getBytes()).toFile();
    }

    /**
     * Returns only the first line, which is enough for the one-line contents used here;
     * try-with-resources closes the stream.
     */
    static String read(InputStream in) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))){
            return reader.readLine();
        }
    }

    @Before
    public void setUp() throws Exception {
        vfs = start(configuration, folder.getRoot());
        // a/b does not exist yet, so the import has to create the parent directories.
        vfs.importFile(write(folder.newFile(), "content"), file);
    }

    @Test
    public void storesFilesCreatingParents() throws Exception {
        assertTrue(vfs.exists(file));
        // The source gives only the name; the returned VFN is that name inside c/d, which the
        // import also creates.
        VFN imported = vfs.importFile(new VirtualFileSource(){
            public String getName(){ return "source.txt"; }
            public InputStream getInputStream(){ return new ByteArrayInputStream("from source".getBytes()); }
        }, new VFP("c/d"));
        assertEquals("c/d/source.txt", imported.toString());
        assertEquals("from source", read(vfs.getInputStream(imported)));
    }

    @Test
    public void readsFiles() throws Exception {
        assertEquals("content", read(vfs.getInputStream(file)));
        File exported = new File(folder.getRoot(), "exported.txt");
        vfs.exportFile(file, exported);
        assertEquals("content", new String(Files.readAllBytes(exported.toPath())));
    }

    @Test
    public void answersAboutFiles() throws Exception {
        // A missing file is reported as absent rather than failing.
        assertFalse(vfs.exists(new VFN(dir, "missing.txt")));
        assertTrue(vfs.lastModified(file) > 0);
        assertTrue(vfs.lastModified(dir) > 0);
        // A file in a subdirectory of a/b, stored to show that listing does not recurse.
        vfs.importFile(write(folder.newFile(), "nested"), new VFN(new VFP("a/b/sub"), "nested.txt"));
        VFN[] listed = vfs.listFiles(dir);
        // Only file.txt is listed, not the nested file.
        assertEquals(1, listed.length);
        assertEquals(file.toString(), listed[0].toString());
        // A directory that was never created lists as an empty array.
        assertEquals(0, vfs.listFiles(new VFP("missing")).length);
    }

    @Test
    public void rearrangesFiles() throws Exception {
        VFN copy = new VFN(new VFP("copies"), "copy.txt");
        // The target directory "copies" does not exist beforehand.
        vfs.copyFile(file, copy);
        assertEquals("content", read(vfs.getInputStream(copy)));
        VFN moved = new VFN(new VFP("moved"), "moved.txt");
        vfs.moveFile(copy, moved);
        assertEquals("content", read(vfs.getInputStream(moved)));
        assertTrue(vfs.delete(moved));
        assertFalse(vfs.exists(moved));
    }

    @Test
    public void failedMoveThrowsTheBundleMessage() throws Exception {
        try {
            // Moving a file that does not exist has to fail with an IOException.
            vfs.moveFile(new VFN(dir, "missing.txt"), new VFN(dir, "other.txt"));
            fail();
        } catch (IOException e){
            // Only the start of the message is checked, since the rest names the files involved.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot rename "));
        }
    }
}
