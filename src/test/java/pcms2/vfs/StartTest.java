/*
 * Starts each component through VFSServiceTest.start and checks which class registers as the
 * VFSService, which root directories it creates, and that a missing attribute fails with its name.
 */
package pcms2.vfs;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pcms2.framework.config.ConfigurationException;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.services.vfs.VFSService;

/**
 * Each component starts from its configuration and registers as the VFSService.
 */
public class StartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void localVFSCreatesItsRootAndRegisters() throws Exception {
        VFSService vfs = VFSServiceTest.start(VFSServiceTest.LOCAL, folder.getRoot());
        assertTrue(vfs instanceof LocalVFS);
        // The root directory exists after start, before any file has been stored.
        assertTrue(new File(folder.getRoot(), "local").isDirectory());
        VFSServiceTest.write(new File(folder.getRoot(), "local/file.txt"), "x");
        // A file written straight into the root is found through the empty VFP, so "" names the
        // root itself.
        assertTrue(vfs.exists(new VFN(new VFP(""), "file.txt")));
    }

    @Test
    public void cachingVFSCreatesBothRootsAndRegisters() throws Exception {
        VFSService vfs = VFSServiceTest.start(VFSServiceTest.CACHING, folder.getRoot());
        assertTrue(vfs instanceof CachingVFS);
        assertTrue(new File(folder.getRoot(), "global").isDirectory());
        assertTrue(new File(folder.getRoot(), "cache").isDirectory());
        // The file goes only into the global root, yet exists still reports it.
        VFSServiceTest.write(new File(folder.getRoot(), "global/file.txt"), "x");
        assertTrue(vfs.exists(new VFN(new VFP(""), "file.txt")));
    }

    @Test
    public void missingAttributeIsNamed() throws Exception {
        try {
            // This XML has no ROOT placeholder, so start passes it through unchanged, and the only
            // attribute is not the one LocalVFS needs.
            VFSServiceTest.start("<local-vfs><attribute name='other'>x</attribute></local-vfs>", folder.getRoot());
            fail();
        } catch (ConfigurationException e){
            // Configuration.getString puts the missing attribute's name in quotes, so "root"
            // appears in the message.
            assertTrue(e.getMessage(), e.getMessage().contains("\"root\""));
        }
    }
}
