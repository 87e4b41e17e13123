/*
 * Small DOM query helpers for reading XML documents. findChildren filters a node's direct children
 * by element name and, optionally, by an attribute whose value is in a list; matchesAttribute does
 * the attribute test. findChild and findChildByAttribute take the first match from findChildren.
 * queryNodes instead searches the whole document by tag name, applies the same attribute test and
 * maps each match through a NodeConverter, dropping null results. selectTexts and selectNodes are
 * its two converters. Null input gives null from the child finders and an empty list from
 * queryNodes.
 */
package welrenex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XmlHelper {

    /**
     * Maps a node to a result. A null result is left out by queryNodes.
     */
    public interface NodeConverter<T> {
        public T convert( Node node );
    }

    static Node findChild( Node parent, String nodeName ) {
        return findChildByAttribute( parent, nodeName, null, null );
    }

    static Node findChildByAttribute( Node parent, String nodeName, String attrName, List<String> attrValues ) {
        if( ( parent == null ) || ( nodeName == null ) ) {
            return null;
        }

        List<Node> children = findChildren( parent, nodeName, attrName, attrValues );
        if( ( children == null ) || children.isEmpty() ) {
            return null;
        }

        return children.get( 0 );
    }

    /**
     * Only direct children are searched, not deeper descendants, and results keep document order.
     */
    static List<Node> findChildren( Node parent, String nodeName, String attrName, List<String> attrValues ) {
        if( ( parent == null ) || ( nodeName == null ) ) {
            return null;
        }

        List<Node> results = new ArrayList<Node>();
        NodeList children = parent.getChildNodes();
        for( int childIndex = 0; childIndex < children.getLength(); childIndex++ ) {
            Node child = children.item( childIndex );
            if( child.getNodeName().equals( nodeName ) ) {
                if( matchesAttribute( child, attrName, attrValues ) ) {
                    results.add( child );
                }
            }
        }

        return results;
    }

    static boolean matchesAttribute( Node node, String attrName, List<String> attrValues ) {
        // A missing attribute name or value list turns the attribute filter off, so every node
        // matches.
        if( ( attrName == null ) || ( attrValues == null ) ) {
            return true;
        }

        NamedNodeMap attrs = node.getAttributes();
        if( attrs != null ) {
            Node nameAttr = attrs.getNamedItem( attrName );
            if( nameAttr != null ) {
                // The comparison is exact and case-sensitive, through List.contains. For example,
                // values ["a","b"] match type="b" but not type="B".
                if( attrValues.contains( nameAttr.getNodeValue() ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    static String getNodeText( Node node ) {
        // Only the first child's value is read. If that first child is an element, its node value
        // is null and the method returns null.
        if( ( node == null ) || ( node.getFirstChild() == null ) || ( node.getFirstChild().getNodeValue() == null ) ) {
            return null;
        }

        // Surrounding whitespace is trimmed, so "  abc \n" gives "abc".
        return node.getFirstChild().getNodeValue().trim();
    }

    static Integer getIntAttribute( Node node, String attributeName ) {
        if( ( node == null ) || ( attributeName == null ) ) {
            return null;
        }

        try {
            // A missing attribute passes null to parseInt, which throws NumberFormatException, so
            // missing and non-numeric values both return null. For example, "640" gives 640 and
            // "640px" gives null.
            return Integer.parseInt( getAttribute( node, attributeName ) );
        } catch( NumberFormatException e ) {
            return null;
        }
    }

    static String getAttribute( Node node, String attributeName ) {
        if( ( node == null ) || ( attributeName == null ) ) {
            return null;
        }

        Node attrValue = node.getAttributes().getNamedItem( attributeName );
        if( attrValue != null ) {
            return attrValue.getNodeValue();
        }

        return null;
    }

    static <T> List<T> queryNodes( Document doc, String nodeName, String attrName, String attrValue, NodeConverter<T> converter ) {
        List<T> results = new ArrayList<T>();
        if( doc == null ) {
            return results;
        }

        // getElementsByTagName searches all descendants in document order, unlike findChildren,
        // which looks at direct children only.
        NodeList nodes = doc.getElementsByTagName( nodeName );
        if( nodes == null ) {
            return results;
        }

        // A single wanted value is wrapped in a list so that matchesAttribute can be reused. A
        // null value keeps the filter off.
        List<String> attrValues = ( attrValue == null ) ? null : Arrays.asList( attrValue );

        for( int nodeIndex = 0; nodeIndex < nodes.getLength(); nodeIndex++ ) {
            Node node = nodes.item( nodeIndex );
            if( ( node != null ) && matchesAttribute( node, attrName, attrValues ) ) {
                T result = converter.convert( node );
                if( result != null ) {
                    results.add( result );
                }
            }
        }

        return results;
    }

    static List<String> selectTexts( Document doc, String nodeName ) {
        // The casts pick the four-argument overload, and the nulls turn the attribute filter off.
        return selectTexts( doc, nodeName, (String)null, (String)null );
    }

    static List<String> selectTexts( Document doc, String nodeName, String attrName, String attrValue ) {
        // Nodes with no readable text convert to null and are dropped, so the list can be shorter
        // than the number of matching nodes.
        return XmlHelper.queryNodes( doc, nodeName, attrName, attrValue, new NodeConverter< String>() {
            public String convert( Node node ) {
                return XmlHelper.getNodeText( node );
            }
        } );
    }

    static List<Node> selectNodes( Document doc, String nodeName, String attrName, String attrValue ) {
        return XmlHelper.queryNodes( doc, nodeName, attrName, attrValue, new NodeConverter< Node>() {
            public Node convert( Node node ) {
                return node;
            }
        } );
    }
}
