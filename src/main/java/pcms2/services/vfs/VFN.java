package pcms2.services.vfs;

/**
 * A virtual file name: a file inside a {@link VFP}.
 */
public final class VFN {

    private final VFP path;
    private final String name;

    public VFN(VFP path, String name){
        this.path = path;
        this.name = name;
    }

    /**
     * The file's path relative to the VFS root.
     */
    public String toString(){
        // A root VFP("") gives "/name", while VFP("a/b") gives "a/b/file.txt".
        return path + "/" + name;
    }
}
