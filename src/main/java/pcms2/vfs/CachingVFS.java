package pcms2.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.services.vfs.VFSService;
import pcms2.services.vfs.VirtualFileSource;

/**
 * A {@link java.io.File} based implementation of the VFS service interface
 * that keeps a local cached copy of the files stored under a global root.
 * 
 * Configuration sample:
 * <pre>
 * &lt;caching-vfs&gt;
 *    &lt;attribute name="global-root"&gt;/global/vfs/directory&lt;/attribute&gt;
 *    &lt;attribute name="local-root"&gt;/local/vfs/directory&lt;/attribute&gt;
 * &lt;/caching-vfs&gt;
 * </pre>
 *
 */
public final class CachingVFS extends BaseComponent implements VFSService {
    
    /**
     * Global is the authoritative copy; the local tree is a cache refreshed from it by comparing
     * modification times.
     */
    private static final String GLOBAL_ROOT_ATTRIBUTE  = "global-root";
    private static final String LOCAL_ROOT_ATTRIBUTE  = "local-root";
    /**
     * Copy buffer of 64 KiB (0x10000 = 65536 bytes).
     */
    private static final int BUFFER_SIZE = 0x10000;
    
    private File globalRoot; // Contains the global copy of the vfs files
    private File localRoot; // Is a cache for the virtual file system
    
    protected void configure() throws ConfigurationException{
        globalRoot = new File(config.getString(GLOBAL_ROOT_ATTRIBUTE));
        globalRoot.mkdirs();
        localRoot = new File(config.getString(LOCAL_ROOT_ATTRIBUTE));
        localRoot.mkdirs();
    }
    
    protected void activate(){
        this.registerService(null,VFSService.class,this);
    }
    
    public InputStream getInputStream(VFN vfn) throws IOException{
        // Checks that exists and in that case creates an up-to-date local copy
         forceLocalCopy(vfn);
         return new FileInputStream(toLocalFile(vfn,false));
    }
    
    /**
     * The local copy is removed first so a stale cache entry cannot outlive the global file; only
     * the global result is returned.
     */
    public boolean delete(VFN vfn){
        // Deletion is made even on the local copy
        toLocalFile(vfn,false).delete();
        // OK, now the global deletion
        return toGlobalFile(vfn,false).delete();
    }
    
    /**
     * Existence and times come from the global tree, so answers do not depend on the cache.
     */
    public boolean exists(VFN vfn) {
        return toGlobalFile(vfn,false).exists();
    }
    
    public long lastModified(VFN vfn){
        return toGlobalFile(vfn,false).lastModified();
    }
    
    public long lastModified(VFP vfp){
        return toGlobalFile(vfp,false).lastModified();
    }
    
    public void copyFile(VFN from, VFN to) throws IOException {
        log.debug(message("copy.vfn",from,to));
        // Checks that exists and in that case creates an up-to-date local copy
         forceLocalCopy(from);
        // Copies the local copy on the new local file
        File source = toLocalFile(from,false);
        File destination = toLocalFile(to,true);
        // When both names map to the same file, the copy is skipped but the sync still runs.
        if (!source.equals(destination)) copyFile(source,destination);
        // We need to copy the local file back to the global one
        syncGlobalFile(to);
    }
    
    /**
     * Renames the global file within the global tree and drops the local copies under both names,
     * so a later read refreshes the cache from the global tree. A failed rename throws an
     * IOException.
     */
    public void moveFile(VFN from, VFN to) throws IOException { 
        log.debug(message("move.file",from,to));
        File source = toGlobalFile(from,false);
        File destination = toGlobalFile(to,true);
        if (!source.equals(destination) && !source.renameTo(destination)){
            throw new IOException(message("cannot.rename.file",source,destination));
        }
        toLocalFile(from,false).delete();
        toLocalFile(to,false).delete();
    }
    
    public void exportFile(VFN vfn, File file) throws IOException {
         // Checks that exists and in that case creates an up-to-date local copy
         forceLocalCopy(vfn);
         // Then I copy the local copy on the requested location
         copyFile(toLocalFile(vfn,false),file);
    } 
    
    public void importFile(File file, VFN vfn) throws IOException {
        // First I copy the file in the local cache
        File destination = toLocalFile(vfn,true);
        if (!file.equals(destination)){
            copyFile(file,destination);
        }
        // Then I sync with the global File
        syncGlobalFile(vfn);
    }
    
    /**
     * The stream is written into the cache first and then pushed to the global tree; copyStream
     * closes both streams.
     */
    public VFN importFile(VirtualFileSource file, VFP vfp) throws IOException {
        VFN vfn = new VFN(vfp,file.getName());
        try (InputStream inputStream = file.getInputStream()){
            copyStream(inputStream,new FileOutputStream(toLocalFile(vfn,true)));
        }
        syncGlobalFile(vfn);
        return vfn;
    }
    
    /**
     * With forceDirectories the parent directories are created so a following write can open the
     * file.
     */
    private File toGlobalFile(VFN vfn, boolean forceDirectories){
        File file = new File(globalRoot,vfn.toString());
        if (forceDirectories) file.getParentFile().mkdirs();
        return file;
    }

    private File toLocalFile(VFN vfn, boolean forceDirectories){
        File file = new File(localRoot,vfn.toString());
        if (forceDirectories) file.getParentFile().mkdirs();
        return file;
    }

    
    /**
     * For a path, forceDirectories creates the directory itself, not its parent.
     */
    private File toGlobalFile(VFP vfp, boolean forceDirectories){
        File file = new File(globalRoot,vfp.toString());
        if (forceDirectories) file.mkdirs();
        return file;
    }
    
    private File toLocalFile(VFP vfp, boolean forceDirectories){
        File file = new File(localRoot,vfp.toString());
        if (forceDirectories) file.mkdirs();
        return file;
    }

    
    public VFN[] listFiles(VFP directory){
        // I use the global directory to get the list of files
        File d = new File(globalRoot,directory.toString());
        d.mkdirs();
        log.debug(message("ListingFiles",directory,d));
        String[] names = d.list(new FilenameFilter(){
            public boolean accept(File dir, String name){
                return !new File(dir,name).isDirectory();
            }
        });
        VFN[] result = new VFN[names.length];
        for (int i=0;i<result.length;i++){
            result[i]= new VFN(directory,names[i]);
        }
        return result;
    }

    
    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        try{
            while((read=inputStream.read(buffer,0,BUFFER_SIZE)) != -1){
                outputStream.write(buffer,0,read);
            }
        } finally{
            // Nested finally blocks close the output stream even when closing the input stream
            // throws.
            try{
                inputStream.close();
            } finally{
                outputStream.close();
            } 
        }
    }
    
    private void copyFile(File from, File to) throws IOException {
        log.debug(message("copy.file",from,to));
        try (InputStream inputStream = new FileInputStream(from)){
            copyStream(inputStream,new FileOutputStream(to));
        }
    }
    
    /**
     * Refreshes the local copy only when the global file exists and is strictly newer; if the
     * global file is missing, nothing happens and the caller opens whatever local file there is.
     */
    private void forceLocalCopy(VFN vfn) throws IOException {
        File globalFile = toGlobalFile(vfn,false);
        File localCopy = toLocalFile(vfn,false);
        // Only if the global copy exists
        if (globalFile.exists()){
            // check if there is a local copy and that it is up to date
            if (localCopy.exists()){
                long lm = localCopy.lastModified();
                long gm = globalFile.lastModified();
                // Equal times count as up to date, which is why a refresh stamps the local copy
                // with the global time.
                if (lm>=gm){
                    log.debug(message("local.copy.uptodate",vfn));
                    return;
                }
            }
            // Here we need to create or update the local copy
            log.info(message("creating.local.copy",vfn));
            localCopy.getParentFile().mkdirs();
            copyFile(globalFile,localCopy);
            // Sets the same modification time for the local copy
            localCopy.setLastModified(globalFile.lastModified());
            log.info(message("creating.local.copy.completed",vfn));
        }
    }
    
    /**
     * Pushes the local copy to the global tree unless the global file is at least as new; with no
     * local copy nothing is written.
     */
    private void syncGlobalFile(VFN vfn) throws IOException {
        File globalFile = toGlobalFile(vfn,false);
        File localCopy = toLocalFile(vfn,false);
        if (localCopy.exists()){
            // Checks that the global file is up to date
            if (globalFile.exists()){
                long lm = localCopy.lastModified();
                long gm = globalFile.lastModified();
                // Equal times count as in sync, matching the time stamped in forceLocalCopy.
                if (lm<=gm){
                    log.debug(message("global.file.uptodate",vfn));
                    return;
                }
            }
            // here we need to update the global file with the local copy
            log.info(message("updating.global.file",vfn));
            globalFile.getParentFile().mkdirs();
            copyFile(localCopy,globalFile);
            // Sets the same modification time for the global file
            globalFile.setLastModified(localCopy.lastModified());
            log.info(message("updating.global.file.completed",vfn));
        }
    }
}
