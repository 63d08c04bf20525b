package pcms2.services.vfs;

/**
 * A virtual directory path, relative to the root of a VFS.
 */
public final class VFP {

    private final String path;

    /**
     * The path is kept exactly as given. "" stands for the root.
     */
    public VFP(String path){
        this.path = path;
    }

    public String toString(){
        return path;
    }
}
