package pcms2.services.vfs;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named source of content that a caller hands to a VFS to store.
 */
public interface VirtualFileSource {

    /**
     * This name becomes the stored file's name inside the target VFP.
     */
    String getName();

    InputStream getInputStream() throws IOException;
}
