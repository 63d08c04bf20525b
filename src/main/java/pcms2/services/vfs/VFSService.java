package pcms2.services.vfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The virtual file system service: files named by {@link VFN} in directories named by {@link VFP}.
 */
public interface VFSService {

    InputStream getInputStream(VFN vfn) throws IOException;

    boolean delete(VFN vfn);

    boolean exists(VFN vfn);

    long lastModified(VFN vfn);

    long lastModified(VFP vfp);

    void copyFile(VFN from, VFN to) throws IOException;

    /**
     * The tests expect an IOException starting "Cannot rename " when the source is missing.
     */
    void moveFile(VFN from, VFN to) throws IOException;

    void exportFile(VFN vfn, File file) throws IOException;

    void importFile(File file, VFN vfn) throws IOException;

    /**
     * The tests expect the returned VFN to be the source's name inside vfp.
     */
    VFN importFile(VirtualFileSource file, VFP vfp) throws IOException;

    /**
     * The tests expect direct files only, and an empty array for a missing directory.
     */
    VFN[] listFiles(VFP directory);
}
