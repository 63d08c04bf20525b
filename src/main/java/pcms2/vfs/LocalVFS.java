/*
 * Maps virtual file names and paths onto files under one root directory read from configuration,
 * and offers reads, copies, moves, imports, exports and listings over them. configure must run
 * before any other call, since every path is resolved against root; activate then registers the
 * instance as the VFS service. Each name becomes a File by resolving its string form against root,
 * and all byte copies go through one buffered loop that closes both streams. Copies, moves and
 * imports into the tree create the target's missing parent directories first.
 */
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
 * This class provides a thin wrapper over the {@link java.io.File} implementation 
 * of the VFS service interface.
 * 
 * Configuration sample:
 * <pre>
 * &lt;local-vfs&gt;
 *    &lt;attribute name="root"&gt;/my/vfs/root/directory&lt;/attribute&gt;
 * &lt;/local-vfs&gt;
 * </pre>
 *
 */
public final class LocalVFS extends BaseComponent implements VFSService {
    
    private static final String ROOT_ATTRIBUTE  = "root";
    /**
     * 65536 bytes are moved per read in copyStream.
     */
    private static final int BUFFER_SIZE = 0x10000;
    
    private File root; // Root directory of the virtual file system
    
    protected void configure() throws ConfigurationException{
        root = new File(config.getString(ROOT_ATTRIBUTE));
        // Creates the root and any missing ancestors, and does nothing when the root already
        // exists.
        root.mkdirs();
    }
    
    protected void activate(){
        this.registerService(null,VFSService.class,this);
    }
    
    public InputStream getInputStream(VFN vfn) throws IOException{
        // The caller owns the returned stream and must close it; a missing file throws
        // FileNotFoundException.
        return new FileInputStream(toFile(vfn,false));
    }
    
    public boolean delete(VFN vfn){
        // Reports failure, such as a missing file, by returning false instead of throwing.
        return toFile(vfn,false).delete();
    }
    
    public boolean exists(VFN vfn) {
        return toFile(vfn,false).exists();
    }
    
    public long lastModified(VFN vfn){
        // File.lastModified returns 0 for a file that does not exist.
        return toFile(vfn,false).lastModified();
    }
    
    public long lastModified(VFP vfp){
        return toFile(vfp,false).lastModified();
    }
    
    public void copyFile(VFN from, VFN to) throws IOException {
        log.debug(message("copy.vfn",from,to));
        File source = toFile(from,false);
        File destination = toFile(to,true);
        // Equal paths skip the copy, because opening a FileOutputStream on the source would
        // truncate it before it is read.
        if (!source.equals(destination)) copyFile(source,destination);
    }
    
    public void moveFile(VFN from, VFN to) throws IOException { 
        log.debug(message("move.file",from,to));
        File source = toFile(from,false);
        File destination = toFile(to,true);
        // Moving a name onto itself succeeds without touching the disk.
        if (!source.equals(destination) && !source.renameTo(destination)){
            throw new IOException(message("cannot.rename.file",source,destination));
        }
    }
    
    public void exportFile(VFN vfn, File file) throws IOException {
         // The target's parent directories are not created here, so they must already exist.
         copyFile(toFile(vfn,false),file);
    } 
    
    public void importFile(File file, VFN vfn) throws IOException {
        File destination = toFile(vfn,true);
        if (!file.equals(destination)){
            copyFile(file,destination);
        }
    }
    
    public VFN importFile(VirtualFileSource file, VFP vfp) throws IOException {
        VFN vfn = new VFN(vfp,file.getName());
        try (InputStream inputStream = file.getInputStream()){
            // An existing file with the same name in vfp is overwritten.
            copyStream(inputStream,new FileOutputStream(toFile(vfn,true)));
        }
        return vfn;
    }
    
    private File toFile(VFN vfn, boolean forceDirectories){
        File file = new File(root,vfn.toString());
        // Only the parent is created, so "a/b.txt" makes root/a and leaves the name free for the
        // file.
        if (forceDirectories) file.getParentFile().mkdirs();
        return file;
    }
    
    private File toFile(VFP vfp, boolean forceDirectories){
        File file = new File(root,vfp.toString());
        if (forceDirectories) file.mkdirs();
        return file;
    }

    public VFN[] listFiles(VFP directory){
        File d = new File(root,directory.toString());
        // Creating the directory first makes a missing directory list as an empty array.
        d.mkdirs();
        log.debug(message("ListingFiles",directory,d));
        // Only plain files are listed, subdirectories are skipped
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
            // The nested finally closes the output even when closing the input throws.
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
}
