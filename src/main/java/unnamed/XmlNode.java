/*
 * Builds element trees through chained calls: attribute setters and addChild return this node,
 * while addTextElement and addNamedChild return the new child. Methods named Coded and the plain
 * int lookups resolve names through Registry.getString; the Encoded variants and the int
 * constructor use BufferPool.buildLongName. Child lists and text buffers come from BufferPool only
 * when first needed. Every child lookup walks from the last child back, so the newest match is
 * returned.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// XML element builder: a tag with attributes, text and child elements,
// serialized to markup by toString().
public final class XmlNode {
    public String tag;
    public Vector children;
    public StringBuffer text;
    public XmlNode parent;
    /**
     * Created on the first non-null value; Hashtable enumeration order, not insertion order,
     * decides the attribute order in the output.
     */
    private Hashtable attributes;

    public XmlNode() {
        this(null, null, null);
    }

    /**
     * Resolves the tag through Registry.getString, while the int constructor resolves it through
     * BufferPool.buildLongName.
     */
    public static final XmlNode fromCode(int code) {
        return new XmlNode(Registry.getString(code));
    }

    public XmlNode(int code) {
        this(BufferPool.buildLongName(code));
    }

    /**
     * Leaves attributes null until one is set; reading an attribute before then gives null.
     */
    private XmlNode(String tag) {
        Dispatcher.doNothing();
        this.tag = tag;
    }

    public XmlNode(String tag, XmlNode parent, Hashtable attributes) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        this.parent = parent;
        this.attributes = attributes;
        this.tag = tag;
    }

    /**
     * Returns this node, unlike addTextElement, which returns the new child.
     */
    public final XmlNode addTextElementCoded(int tagCode, int valueCode) {
        addTextElement(Registry.getString(tagCode), Registry.getString(valueCode));
        return this;
    }

    public final XmlNode addChild(XmlNode child) {
        if (children == null) {
            children = BufferPool.acquireVector();
        }
        children.addElement(child);
        return this;
    }

    public final XmlNode appendText(Object value) {
        if (text == null) {
            text = BufferPool.acquireStringBuffer();
        }
        text.append(value);
        return this;
    }

    public final String getAttribute(int nameCode) {
        return getAttributeValue(Registry.getString(nameCode));
    }

    public final String getAttributeEncoded(int nameCode) {
        return getAttributeValue(BufferPool.buildLongName(nameCode));
    }

    /**
     * A missing attribute reads as null, which the parse rejects with NumberFormatException; the
     * same holds for getIntAttribute.
     */
    public final long getLongAttribute(int nameCode) {
        return Long.parseLong(getAttributeEncoded(nameCode));
    }

    public final int getIntAttribute(int nameCode) {
        return Integer.parseInt(getAttributeEncoded(nameCode));
    }

    public final int getIntValue() {
        return Integer.parseInt(getAttribute(200004));
    }

    /**
     * Gives null when no attribute was ever set, since attributes stays null until the first
     * non-null put.
     */
    private String getAttributeValue(String name) {
        Dispatcher.doNothing();
        return attributes == null ? null : (String) attributes.get(name);
    }

    public final XmlNode setAttribute(int nameCode, String value) {
        Dispatcher.doNothing();
        return putAttribute(Registry.getString(nameCode), value);
    }

    public final XmlNode setAttributeEncoded(int nameCode, String value) {
        Dispatcher.doNothing();
        return putAttribute(BufferPool.buildLongName(nameCode), value);
    }

    /**
     * A null name changes nothing, and a null value removes the attribute, so setAttribute(code,
     * null) deletes it.
     */
    private XmlNode putAttribute(String name, String value) {
        Dispatcher.doNothing();

        Dispatcher.doNothing();
        if (name != null) {
            if (value != null) {
                if (attributes == null) {
                    attributes = new Hashtable();
                }
                attributes.put(name, value);
            } else if (attributes != null) {
                attributes.remove(name);
            }
        }

        return this;
    }

    public final XmlNode findChildCoded(int tagCode) {
        return findChildByTag(Registry.getString(tagCode));
    }

    /**
     * Searches from the last child back, so with repeated tags the newest one wins; returns null
     * when nothing matches.
     */
    public final XmlNode findChildByTag(String tagName) {
        Vector v = children;
        int count = Lists.size(v);
        while (--count >= 0) {
            XmlNode child = (XmlNode) v.elementAt(count);
            if (TileLoader.sameString(child.tag, tagName)) {
                return child;
            }
        }

        return null;
    }

    public final XmlNode getChild(int index) {
        return (XmlNode) children.elementAt(index);
    }

    public final XmlNode setName(int nameCode) {
        return setAttribute(334450, Registry.getString(nameCode));
    }

    public final XmlNode setType(int typeCode) {
        return setAttribute(262602, Registry.getString(typeCode));
    }

    /**
     * A null value leaves the child's text null, so the child serializes as a self-closing tag
     * unless children are added to it.
     */
    public final XmlNode addTextElement(String tag, String value) {
        XmlNode child = new XmlNode(tag);
        if (value != null) {
            child.appendText(value);
        }
        addChild(child);
        return child;
    }

    public final XmlNode addNamedChild(int tagCode, int nameCode) {
        return addTextElement(Registry.getString(tagCode), null).setName(nameCode);
    }

    /**
     * Returns this node, whereas addNamedChild returns the new child.
     */
    public final XmlNode addChildElement(int tagCode, int nameCode) {
        return addChild(
                new XmlNode(Registry.getString(tagCode)).setName(nameCode));
    }

    public final String getType() {
        return getAttributeValue(Registry.getString(262602));
    }

    /**
     * A missing child makes the field access throw, and any failure returns Registry.getAppName()
     * instead.
     */
    public final String getChildText(String tagName) {
        try {
            return TileLoader.internBuffer(findChildByTag(tagName).text);
        } catch (Throwable t) {
            return Registry.getAppName();
        }
    }

    public final XmlNode findChildByTagAndName(int tagCode, int nameCode) {
        Vector v = children;
        int count = Lists.size(v);
        while (--count >= 0) {
            XmlNode child = getChild(count);
            // The name attribute is read through getAttributeValue, so a child that never had
            // attributes has no name and is skipped.
            if (TileLoader.matchesKey(tagCode, child.tag) && TileLoader.matchesKey(nameCode, child.getAttributeValue(Registry.getString(334450)))) {
                return child;
            }
        }

        return null;
    }

    /**
     * Sets the type, copies the value of attribute 262894 into attribute 131632, then removes
     * 262894. The value is read before the removal because arguments are evaluated first, and an
     * unset 262894 removes 131632 as well.
     */
    public final XmlNode finish() {
        return setType(396592).setAttribute(131632, getAttributeValue(Registry.getString(262894))).setAttribute(262894, null);
    }

    private static StringBuffer escapeValue(Object value) {
        return value == null ? null : escapeXml(value.toString());
    }

    /**
     * Replaces each &, double quote, < and > with a string from BufferPool.buildLongName and
     * copies every other character unchanged.
     */
    private static StringBuffer escapeXml(String input) {
        StringBuffer sb = BufferPool.acquireStringBuffer();
        for (int i = 0, len = input.length(); i < len; i++) {
            char ch;
            if ((ch = input.charAt(i)) == '&') {
                sb.append(BufferPool.buildLongName(255289286950L));
            } else if (ch == '"') {
                sb.append(BufferPool.buildLongName(65371272212774L));
            } else if (ch == '<') {
                sb.append(BufferPool.buildLongName(997485606L));
            } else if (ch == '>') {
                sb.append(BufferPool.buildLongName(997484326L));
            } else {
                sb.append(ch);
            }
        }
        return sb;
    }

    /**
     * Serializes the whole subtree with toString and writes it into a new packet.
     */
    public final PacketBuffer toTextBuffer() {
        return BufferPool.newPacket().appendEncodedSlice(toString());
    }

    private final boolean isEmpty() {
        return text == null && children == null;
    }

    /**
     * Writes each attribute as name="value" with the value escaped. An element with neither text
     * nor children closes itself with />, and toString then leaves out the closing tag.
     */
    private final String openTag() {
        StringBuffer sb = BufferPool.acquireStringBuffer().append('<').append(tag);
        Hashtable attrs = attributes;
        if (attrs != null) {
            Enumeration keys = attrs.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                StringBuffer escaped = escapeValue(attrs.get(key));
                sb.append(' ').append(key).append('=').append('"')
                        .append((Object) escaped).append('"');
                BufferPool.buildNameString(escaped);
            }
        }
        return BufferPool.buildNameString(isEmpty() ? sb.append('/').append('>') : sb.append('>'));
    }

    private final String closeTag() {
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append('<').append('/').append(tag).append('>'));
    }

    /**
     * Compares the given value with each child's interned text, newest child first; returns null
     * when none matches.
     */
    public final XmlNode findChildByText(String textValue) {
        Vector v = children;
        int count = Lists.size(v);
        while (--count >= 0) {
            XmlNode child = (XmlNode) v.elementAt(count);
            if (TileLoader.sameString(textValue, TileLoader.internBuffer(child.text))) {
                return child;
            }
        }

        return null;
    }

    /**
     * Serializes recursively: the escaped text comes first, then each child's own toString in
     * insertion order, then the closing tag unless the node is empty. For example, tag a with text
     * "x" and one empty child b gives <a>x<b/></a>.
     */
    public final String toString() {
        String open = openTag();
        StringBuffer sb = BufferPool.acquireStringBuffer().append(open);
        StringBuffer nodeText = text;
        if (nodeText != null) {
            sb.append((Object) escapeValue(nodeText));
        }
        for (int i = 0, childCount = Lists.size(children); i < childCount; i++) {
            sb.append(children.elementAt(i));
        }
        return BufferPool.buildNameString(isEmpty() ? sb : sb.append(closeTag()));
    }
}
