package atws.shared.sso;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML response into properties: the text of each element is stored under the element's
 * name (for example "Challenge", "URL" or "ERROR"); a later element of the same name wins.
 */
public class XmlPropertiesHandler extends DefaultHandler {
    private final Properties m_properties = new Properties();
    private final StringBuilder m_text = new StringBuilder();

    public Properties getProperties() {
        return m_properties;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        m_text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        m_text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = (localName != null && localName.length() > 0) ? localName : qName;
        String value = m_text.toString().trim();
        if (value.length() > 0) {
            m_properties.setProperty(name, value);
        }
        m_text.setLength(0);
    }
}
