package pcms2.framework;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;

/**
 * The base of the framework's components: it holds the configuration, the log and the messages
 * of a component, runs its lifecycle and keeps the services that components register.
 * A component's messages are the bundle "messages" of its package.
 */
public abstract class BaseComponent {

    /**
     * Services are keyed by the list (type, name), which compares element by element, so a fresh
     * list with the same type and name finds the entry. The name may be null. The map is shared by
     * every component, and registering the same key again replaces the earlier service.
     */
    private static final Map<List<Object>, Object> services = new HashMap<List<Object>, Object>();

    protected final Log log = LogFactory.getLog(getClass());
    protected Configuration config;
    /**
     * The bundle comes from the runtime class's package, not this one's. A component whose package
     * has no "messages" bundle fails while it is being constructed.
     */
    private final ResourceBundle messages = ResourceBundle.getBundle(getClass().getPackage().getName() + ".messages");

    /**
     * Called by the host: hands the component its configuration, then configures and activates it.
     */
    public void start(Configuration config) throws ConfigurationException {
        // The configuration is set before configure() runs, so configure() can read it. Activation
        // comes only after configuration has succeeded.
        this.config = config;
        configure();
        activate();
    }

    protected abstract void configure() throws ConfigurationException;

    protected abstract void activate();

    protected void registerService(String name, Class<?> type, Object service){
        services.put(Arrays.<Object>asList(type, name), service);
    }

    /**
     * The service registered under the type and the name (null for the unnamed one), or null.
     */
    public static <T> T lookupService(Class<T> type, String name){
        // The lookup matches the exact class it was registered under. A service registered under a
        // subtype or supertype is not found.
        return type.cast(services.get(Arrays.<Object>asList(type, name)));
    }

    protected String message(String key, Object... args){
        // The bundle text is a MessageFormat pattern, so a literal apostrophe in it must be
        // doubled.
        return MessageFormat.format(messages.getString(key), args);
    }
}
