/*
 * Checks the caching component against its two trees under a temporary folder. Each test imports
 * "one" into dir/file.txt, then edits the global and cache copies directly and sets their
 * modification times to see which copy is read, reported or moved.
 */
package pcms2.vfs;

import static org.junit.Assert.*;
import static pcms2.vfs.VFSServiceTest.read;
import static pcms2.vfs.VFSServiceTest.write;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.services.vfs.VFSService;

/**
 * The cache is refreshed from the global tree by modification time.
 */
public class CachingVFSTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VFSService vfs;
    private final VFN vfn = new VFN(new VFP("dir"), "file.txt");
    private File global;
    private File local;

    @Before
    public void setUp() throws Exception {
        vfs = VFSServiceTest.start(VFSServiceTest.CACHING, folder.getRoot());
        // The copies of dir/file.txt in the global and cache roots that CACHING names, so the
        // tests can edit each one by hand.
        global = new File(folder.getRoot(), "global/dir/file.txt");
        local = new File(folder.getRoot(), "cache/dir/file.txt");
        vfs.importFile(write(folder.newFile(), "one"), vfn);
    }

    @Test
    public void writesArePushedAndReadsRefreshOnlyFromNewerGlobal() throws Exception {
        // The import has already written the content through to the global tree.
        assertEquals("one", read(new FileInputStream(global)));
        write(global, "two").setLastModified(2000000000000L);
        local.setLastModified(1000000000000L);
        // The global copy at 2000000000000 is newer than the cache at 1000000000000, so the read
        // refreshes the cache, which also takes the global time.
        assertEquals("two", read(vfs.getInputStream(vfn)));
        assertEquals(2000000000000L, local.lastModified());
        // Both copies now carry 2000000000000, so no refresh happens and the local edit is what is
        // read.
        write(local, "three").setLastModified(2000000000000L);
        assertEquals("three", read(vfs.getInputStream(vfn)));
    }

    @Test
    public void globalTreeAnswersAndMoveMovesTheGlobalFile() throws Exception {
        global.setLastModified(1000000000000L);
        // With the cache copy deleted, existence, time and listing still have to come from the
        // global file.
        assertTrue(local.delete());
        assertTrue(vfs.exists(vfn));
        assertEquals(1000000000000L, vfs.lastModified(vfn));
        assertEquals(1, vfs.listFiles(new VFP("dir")).length);
        VFN moved = new VFN(new VFP("dir"), "moved.txt");
        // A stale cache file at the target must not be what is read after the move.
        write(new File(folder.getRoot(), "cache/dir/moved.txt"), "stale");
        vfs.moveFile(vfn, moved);
        assertFalse(vfs.exists(vfn));
        assertEquals("one", read(vfs.getInputStream(moved)));
    }
}
