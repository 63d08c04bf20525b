package pcms2.vfs;

import java.io.File;
import java.util.Date;

import org.xml.sax.InputSource;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;
import pcms2.services.vfs.VFSService;

/**
 * Does the host's part: starts the component that a configuration file names, stores the files
 * given into the VFS root path and prints its listing.
 * <pre>
 * java pcms2.vfs.VFSExample config.xml file...
 * </pre>
 */
public final class VFSExample {

    /**
     * Starts LocalVFS for a &lt;local-vfs&gt; element or CachingVFS for a &lt;caching-vfs&gt;
     * one, and returns the VFSService that it registered.
     */
    static VFSService start(Configuration config) throws Exception {
        BaseComponent component;
        // The choice depends only on the element name. Any other name is rejected before a
        // component is built.
        if (config.getName().equals("local-vfs")) component = new LocalVFS();
        else if (config.getName().equals("caching-vfs")) component = new CachingVFS();
        else throw new IllegalArgumentException("Unknown component <" + config.getName() + ">");
        component.start(config);
        // The component must register under VFSService.class with a null name. Because the
        // registry is shared, the last component started is the one returned.
        return BaseComponent.lookupService(VFSService.class, null);
    }

    public static void main(String[] args) throws Exception {
        // The file's URI is used as the system ID, so the parser reads the file itself.
        VFSService vfs = start(Configuration.read(new InputSource(new File(args[0]).toURI().toString())));
        // With the root VFP(""), each file is listed as "/name".
        VFP root = new VFP("");
        for (int i=1;i<args.length;i++){
            File file = new File(args[i]);
            vfs.importFile(file, new VFN(root, file.getName()));
        }
        for (VFN vfn : vfs.listFiles(root)){
            System.out.println(vfn + "\t" + new Date(vfs.lastModified(vfn)));
        }
    }
}
