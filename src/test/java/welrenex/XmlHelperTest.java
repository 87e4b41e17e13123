package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** The VAST reader's child lookups: direct children only, in document order, filtered by attribute. */
public class XmlHelperTest {

    private static Node root(String xml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return doc.getDocumentElement();
    }

    @Test
    public void findsDirectChildrenMatchingTheAttributeFilter() throws Exception {
        // The Creative 'deep' sits inside Other; the counts 2 and 3 below hold only because
        // lookups skip grandchildren.
        Node creatives = root("<Creatives><Creative id='a' type='linear'/><Creative id='b' type='companion'/>"
                + "<Creative id='c' type='linear'/><Other><Creative id='deep' type='linear'/></Other></Creatives>");

        List<Node> linear = XmlHelper.findChildren(creatives, "Creative", "type", Arrays.asList("linear"));
        assertEquals(2, linear.size());
        assertEquals("a", linear.get(0).getAttributes().getNamedItem("id").getNodeValue());
        assertEquals("c", linear.get(1).getAttributes().getNamedItem("id").getNodeValue());

        // A null attribute name and value list apply no filter, so all three direct children
        // match.
        assertEquals(3, XmlHelper.findChildren(creatives, "Creative", null, null).size());
        assertEquals("b", XmlHelper.findChildByAttribute(creatives, "Creative", "type", Arrays.asList("companion"))
                .getAttributes().getNamedItem("id").getNodeValue());
        assertNull(XmlHelper.findChild(creatives, "Missing"));
        // A null parent yields null rather than an empty list.
        assertNull(XmlHelper.findChildren(null, "Creative", null, null));
    }
}
