package pcms2.framework.config;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A component's configuration, read from its XML element:
 * <pre>
 * &lt;component-name&gt;
 *    &lt;attribute name="NAME"&gt;value&lt;/attribute&gt;
 * &lt;/component-name&gt;
 * </pre>
 */
public final class Configuration {

    private final Element element;

    private Configuration(Element element){
        this.element = element;
    }

    /**
     * Reads a configuration whose root element is the component's element.
     */
    public static Configuration read(InputSource source) throws IOException, SAXException, ParserConfigurationException {
        return new Configuration(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement());
    }

    /**
     * The name of the component's element.
     */
    public String getName(){
        return element.getTagName();
    }

    public String getString(String name) throws ConfigurationException {
        // This finds matching elements at any depth, not only direct children, in document order.
        NodeList attributes = element.getElementsByTagName("attribute");
        for (int i=0;i<attributes.getLength();i++){
            Element attribute = (Element) attributes.item(i);
            // If two attributes share a name, the first one wins. The value is trimmed, so
            // surrounding whitespace in the XML is dropped.
            if (attribute.getAttribute("name").equals(name)) return attribute.getTextContent().trim();
        }
        // The message puts the name in quotes, and StartTest checks for that.
        throw new ConfigurationException("Missing attribute \"" + name + "\" in <" + getName() + ">");
    }
}
