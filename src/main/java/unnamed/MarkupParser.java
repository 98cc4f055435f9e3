/*
 * Parses lenient XML-like markup from a String, a PacketBuffer or an Object[] source into a tree
 * of XmlNode objects. parse alternates readText and parseTag, with current pointing at the
 * innermost open node, and it stops only when something throws: end of input, a tag matching key
 * 858724, or the closing of the root tag. The node returned is current at that moment, which is
 * the root after a full document or the innermost open node if input runs out first.
 */
package unnamed;

import java.util.Hashtable;

public final class MarkupParser {

    private Object source;
    /**
     * Used only for a String source.
     */
    private int position;
    private String rootTag;
    private XmlNode current;

    public MarkupParser(Object source) {
        this.source = source;
    }

    /**
     * Gives -1 at the end of a String or an empty PacketBuffer; any other source goes to
     * Task.readChar.
     */
    private final int readChar() {
        if (source instanceof String) {
            if (position >= ((String) source).length()) {
                return -1;
            }
            return ((String) source).charAt(position++);
        } else if (source instanceof PacketBuffer) {
            if (((PacketBuffer) source).size == 0) {
                return -1;
            }
            // Bytes are made unsigned so values 128 to 255 cannot be taken for the end marker.
            return Lists.toUnsigned(((PacketBuffer) source).readUnsignedByte());
        }
        return Task.readChar((Object[]) source);
    }

    /**
     * Mode 1 stops at '<' and mode 2 at '>' or a space; inside quotes neither stops the token and
     * the quote marks themselves are dropped, so a="x y"> read in mode 2 gives a=x y. Input
     * already at its end throws, which ends parse.
     */
    private final String readUntil(int mode) {
        StringBuffer sb = BufferPool.acquireStringBuffer();
        boolean inside = false;
        int ch;
        if ((ch = readChar()) == -1) {
            throw new RuntimeException();
        }
        int quote = 0;
        while ((ch != -1) && (inside || !isTerminator(mode, ch))) {
            if ((ch != '"' && ch != '\'') || (quote != 0 && quote != ch)) {
                sb.append((char) ch);
            } else {
                inside ^= true;
                quote = ch;
            }
            ch = readChar();
        }
        // The terminating character is appended unless it is an angle bracket or the end of
        // input, so in mode 2 a trailing space stays in the token.
        if (ch != '<' && ch != '>' && ch != -1) {
            sb.append((char) ch);
        }
        return BufferPool.buildNameString(sb);
    }

    /**
     * Reads space-separated tokens: the first becomes the lowercased tag name and later tokens
     * containing '=' become attributes. A leading '/' marks a closing tag, a trailing '/' a
     * self-closing one, and a lone "/" ends the tag as self-closing.
     */
    private final void parseTag() {
        boolean isOpening = true, loop, selfClosing = false;
        String tagName = null;
        Hashtable attributes = null;
        do {
            String token = readUntil(2);
            int start = 0, end = token.length();
            if ((loop = TileLoader.matchesKey(1049, token))) {
                continue;
            } else if (end > 0) {
                if (token.charAt(0) == '/') {
                    if (end == 1) {
                        selfClosing = true;
                        break;
                    }
                    isOpening = false;
                    start++;
                }
                if (token.charAt(end - 1) == '/') {
                    selfClosing = true;
                    end--;
                }
            }
            // While tokens end with Registry string 1049, more tokens of the same tag follow and
            // that last character is trimmed.
            loop = token.endsWith(Registry.getString(1049));
            if (loop) {
                end--;
            }
            token = TileLoader.substringRange(token, start, end);
            if (tagName == null) {
                tagName = TileLoader.internString(token.toLowerCase());
            } else {
                if (attributes == null) {
                    attributes = new Hashtable();
                }
                int len = token.length(), equalPos;
                // A token without '=' ends the tag unless more tokens follow.
                if ((equalPos = token.indexOf('=')) < 0) {
                    if (loop) continue;
                    break;
                } else {
                    String key = TileLoader.headIntern(token, equalPos);
                    equalPos++;
                    start = equalPos;
                    // An attribute with nothing after '=' gets the app name as its value;
                    // otherwise surrounding quotes left in the token are stripped.
                    if (start >= token.length()) {
                        attributes.put(key, Registry.getAppName());
                    } else {
                        char startChar = token.charAt(start);
                        if (startChar == '"' || startChar == '\'') {
                            start++;
                        }
                        end = len;
                        char endChar = token.charAt(end - 1);
                        if (end > start && (endChar == '"' || endChar == '\'')) {
                            end--;
                        }
                        attributes.put(key, TileLoader.substringRange(token, start, end));
                    }
                }
            }
        } while (loop);
        // Tags starting with '?' are skipped whole. An empty tag name makes charAt throw, which
        // ends parse.
        if (tagName.charAt(0) == '?') return;
        tagName = TileLoader.internString(tagName.toLowerCase());
        if (isOpening) {
            // The first opening tag becomes the root whose closing ends parsing.
            if (rootTag == null) rootTag = tagName;
            pushTag(tagName, attributes);
            if (TileLoader.matchesKey(858724, tagName)) {
                throw new RuntimeException();
            }
        }
        // A self-closing tag is both pushed and popped, so it becomes a child with no text; a
        // closing tag pops whatever node is current without checking its name.
        if (selfClosing || !isOpening) {
            popTag();
            if (TileLoader.sameString(tagName, rootTag)) {
                throw new RuntimeException();
            }
        }
    }

    private final void readText() {
        String text = readUntil(1);
        addText(text);
    }

    /**
     * The loop exits only through an exception; popTag never leaves the root, so after the root
     * closes current is still the root.
     */
    public final XmlNode parse() {
        rootTag = null;
        current = null;
        try {
            while (true) {
                readText();
                parseTag();
            }
        } catch (Throwable t) {
            return current;
        }
    }

    /**
     * The new node only refers to its parent here; popTag adds it to the parent's children.
     */
    private final void pushTag(String name, Hashtable attrs) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        current = new XmlNode(name, current, attrs);
    }

    private final void addText(String text) {
        Dispatcher.doNothing();
        // Text before the first tag has no node and is dropped.
        if (current != null) {
            current.appendText(decodeEntities(text));
        }
    }

    private final void popTag() {
        Dispatcher.doNothing();
        if (current != null) {
            XmlNode parentNode = current.parent;
            if (parentNode != null) {
                parentNode.addChild(current);
                current = parentNode;
            }
        }
    }

    private static boolean isTerminator(int mode, int ch) {
        if (mode == 1) {
            if (ch == '<') {
                return true;
            }
        } else if (mode == 2) {
            if ((ch == '>' || ch == ' ')) return true;
        } else {
            // Only modes 1 and 2 exist; any other throws.
            throw new RuntimeException();
        }
        return false;
    }

    /**
     * Handles only lt, gt, amp, quot, apos and three-digit decimal references; for example
     * "&#065;" becomes 'A'.
     */
    private static String decodeEntities(String input) {
        Dispatcher.doNothing();
        // Input without '&' is returned as is.
        if (input.indexOf('&') < 0) {
            return input;
        }
        StringBuffer sb = BufferPool.acquireStringBuffer();
        int len = input.length();
        for (int i = 0; i < len; i++) {
            char c = input.charAt(i);
            if (c == '&') {
                // Characters past the end read as '\0', so a short or unknown sequence falls
                // through and the '&' is kept literally.
                char c1 = (i + 1 < len) ? input.charAt(i + 1) : '\0';
                char c2 = (i + 2 < len) ? input.charAt(i + 2) : '\0';
                char c3 = (i + 3 < len) ? input.charAt(i + 3) : '\0';
                if (c2 == 't' && c3 == ';') {
                    if (c1 == 'l') {
                        sb.append('<');
                        i += 3;
                        continue;
                    }
                    if (c1 == 'g') {
                        sb.append('>');
                        i += 3;
                        continue;
                    }
                }
                char c4 = (i + 4 < len) ? input.charAt(i + 4) : '\0';
                if (c1 == 'a' && c2 == 'm' && c3 == 'p' && c4 == ';') {
                    sb.append('&');
                    i += 4;
                    continue;
                }
                char c5 = (i + 5 < len) ? input.charAt(i + 5) : '\0';
                // Five-character forms are tried only after the three- and four-character ones
                // fail; a decimal reference always has exactly three digits, so the largest is 999
                // and "&#233;" gives char 233.
                if (c5 == ';') {
                    if (c3 == 'o') {
                        if (c1 == 'q' && c2 == 'u' && c4 == 't') {
                            sb.append('"');
                            i += 5;
                            continue;
                        }
                        if (c1 == 'a' && c2 == 'p' && c4 == 's') {
                            sb.append('\'');
                            i += 5;
                            continue;
                        }
                    }
                    if (c1 == '#' && c2 >= '0' && c2 <= '9' && c3 >= '0' && c3 <= '9' && c4 >= '0' && c4 <= '9') {
                        sb.append((char) ((c4 - '0') + ((c3 - '0') * 10) + ((c2 - '0') * 100)));
                        i += 5;
                        continue;
                    }
                }
            }
            sb.append(c);
        }
        return BufferPool.buildNameString(sb);
    }
}
