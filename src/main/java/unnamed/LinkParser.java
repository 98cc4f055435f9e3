package unnamed;

import java.util.Vector;

/**
 * Splits message text into plain runs and links, so links can be shown as their own rows.
 */
public final class LinkParser {

    // Text pieces in order; a link runs from its prefix (string 459297) to the next white space.
    // The vector comes from BufferPool and goes back there.
    public static final Vector split(String text) {
        Vector parts = BufferPool.acquireVector();
        String prefix = Registry.getString(459297);
        int start = 0;
        int link;
        // Example, with the prefix written as P: "ab Pxy cd" gives "ab ", "Pxy" and " cd".
        while ((link = text.indexOf(prefix, start)) >= 0) {
            int end = link + prefix.length();
            // A link ends at the first char at or below ' ', so tabs and line ends stop it as well
            // as spaces.
            while (end < text.length() && text.charAt(end) > ' ') {
                end++;
            }
            if (link > start) {
                parts.addElement(TileLoader.substringRange(text, start, link));
            }
            parts.addElement(TileLoader.substringRange(text, link, end));
            start = end;
        }
        if (start < text.length()) {
            parts.addElement(TileLoader.tailIntern(text, start));
        }
        return parts;
    }

    public static final boolean isLink(String part) {
        return part.startsWith(Registry.getString(459297));
    }

    // A link is shown without its prefix
    public static final String linkTitle(String link) {
        // Drops as many chars from the front as the prefix is long, so the text must start with
        // the prefix.
        return TileLoader.tailIntern(link, Registry.getString(459297).length());
    }
}
