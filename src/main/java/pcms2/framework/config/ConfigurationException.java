package pcms2.framework.config;

/**
 * Thrown when a component's configuration is missing a value it needs.
 */
public class ConfigurationException extends Exception {

    /**
     * The message is the whole report. Configuration puts both the attribute and the element in
     * it.
     */
    public ConfigurationException(String message){
        super(message);
    }
}
