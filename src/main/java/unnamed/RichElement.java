package unnamed;

import java.util.Vector;

final public class RichElement {
    static final int ITM_QUERY = 9;
    static final int ITM_IMAGE = 11;
    static final int ITM_MEDIA = 15;
    private int markIndex = -1;
    public final int kind;
    public String text;
    public int maxWidth;
    private int width;
    private int height;
    private Vector items;
    private int[] offsets;
    public Object data;
    public boolean selectable;
    public boolean focusable;
    private int wrapWidth;
    private static Object breakMarker;
    private int colorFill;
    private int colorStroke;
    private boolean emphasis;

    private int currentX;

    private int indentStep;
    public boolean fixedHeight;
    public boolean hidden;
    private boolean centered;

    public static final void initBreakMarker() {
        breakMarker = new Object();
    }

    private static final boolean isBreakMarker(Object item) {
        return item == breakMarker;
    }

    private static final boolean isNewlineMarker(Object item) {
        return item == Registry.getSlot(1369);
    }

    private static final boolean isInteger(Object item) {
        return item instanceof Integer;
    }

    private static final boolean isMarker(Object item) {
        return isNewlineMarker(item) || isBreakMarker(item);
    }

    /**
     * Appends the same boxed Integer times times; each Integer is a rule item for layout and
     * paint. Markers skip addItem, so no offset pair is added.
     */
    public final RichElement addRepeated(int times, int value) {
        Integer v = AppCommands.boxInteger(value);
        while (--times >= 0) {
            items.addElement(v);
        }
        return this;
    }

    private RichElement(int type, String label) {
        currentX = 5;
        indentStep = 5;

        Dispatcher.doNothing();
        kind = type;

        items = BufferPool.acquireVector();
        offsets = new int[16];

        text = label;
        maxWidth = 200;
    }

    private RichElement(String word, int width) {
        this(1, word);
        Dispatcher.doNothing();
        maxWidth = width;
    }

    /**
     * Resets offsets[0] and the size. The offset pairs stay in the array and are overwritten as
     * items are re-added.
     */
    public final RichElement clear() {
        items.removeAllElements();
        offsets[0] = 0;
        width = 0;
        height = 0;
        return this;
    }

    private void setItem(int index, Object item) {
        Dispatcher.doNothing();
        items.setElementAt(item, index);
    }

    public final boolean isValid() {
        return kind != 0;
    }

    public static final RichElement createBlank() {
        return new RichElement(1, Registry.getString(1040));
    }

    public static final RichElement createText(String text) {
        Dispatcher.doNothing();
        return new RichElement(1, text);
    }

    public static final RichElement createTitle(String text) {
        Dispatcher.doNothing();
        return new RichElement(13, text);
    }

    public static final RichElement createWithWidth(String text, int width) {
        Dispatcher.doNothing();
        return new RichElement(text, width);
    }

    public static final RichElement createLink(String linkText) {
        Dispatcher.doNothing();
        return new RichElement(0, linkText);
    }

    public static final RichElement createNewline() {
        return new RichElement(0, Registry.getAppName());
    }

    public static final RichElement createSpacer() {
        return new RichElement(14, Registry.getAppName());
    }

    public static final RichElement createAction(String actionText) {
        Dispatcher.doNothing();

        return new RichElement(2, actionText).addText(actionText)
                .addBreakMarker().addCode(375).addSeparator();
    }

    /**
     * Builds a centered two-state choice with its flag in data. The text before the break marker
     * uses a different font for each state, and the value font index follows it (19 or 21).
     */
    public static final RichElement
    createChoice(String text, String value, boolean fill) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();

        RichElement element = new RichElement(2, Registry.getString(1040));
        element.centered = true;

        int n;

        if (fill) {
            element.addTextRange(text, 1, 18).addBreakMarker();
            element.addCode(394);
            n = 19;
        } else {
            element.addTextRange(text, 0, 20).addBreakMarker();
            element.addCode(395);
            n = 21;
        }

        element.addText(Registry.getString(65585))
                .addTextRange(value, 0, n)
                .setData(AppCommands.boxBoolean(fill));
        element.addRepeated(1, 24);

        return element;
    }

    public static final RichElement createCheck(String label, boolean checked) {
        Dispatcher.doNothing();

        return new RichElement(2, label).addText(label)
                .addBreakMarker().addCode(checked ? 25 : 24)
                .addSeparator().setData(AppCommands.boxBoolean(checked));
    }

    public static final RichElement createMedia(Object first, String second, int number,
                                                int third, String fourth) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();

        String key;

        if (first instanceof String) {
            Dispatcher.doNothing();
            key = (String) first;
        } else {
            key = Registry.getAppName();
        }

        RichElement element = new RichElement(15, key);

        return element.buildRow(first, second, AppCommands.boxInteger(number),
                AppCommands.boxInteger(third), fourth);
    }

    /**
     * Rebuilds the row with a new label and keeps the other stored fields. data must be the array
     * built by buildRow.
     */
    public final RichElement relabel(String newLabel) {
        Dispatcher.doNothing();
        Object[] array = (Object[]) data;

        return clear().buildRow(array[4], newLabel, array[1], array[2], array[3]);
    }

    public final boolean hasLabel() {
        Object value = ((Object[]) data)[4];

        if (value instanceof String) {
            Dispatcher.doNothing();

            if (TileLoader.isEmpty((String) value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a media row from an identifier (String label or Integer icon code) and a type in
     * heightRef. heightRef must be a non-null Integer or unboxing fails. Type 4 also adds 50
     * invisible rules of color 0.
     */
    private final RichElement buildRow(Object identifier, String altLabel,
                                       Object widthRef, Object heightRef, Object linkText) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();

        String safeAlt = Lists.hasText(altLabel)
                ? altLabel : null;

        if (identifier instanceof String) {
            addText(Lists.toLabel(text));
        } else {
            Dispatcher.doNothing();
            addCode(((Integer) identifier).intValue());
        }

        Object hr = heightRef;
        Dispatcher.doNothing();
        int type = (Integer) hr;

        if (safeAlt != null) {
            String display = safeAlt;

            if (type == 65536) {
                display = Lists.convertText(safeAlt);
            }

            addTextRange(display, 1, 7);
        } else {
            addCodeText(type == 4 ? 140 : Registry.getInt(1464));
        }

        if (type == 4) {
            addRepeated(50, 0);
        }

        // rowData holds altLabel at index 0; relabel and hasLabel read fields 1 to 4 back in the
        // order passed here.
        return setData(Lists.rowData(altLabel, widthRef, heightRef,
                linkText, identifier));
    }

    /**
     * Relabels and refreshes the caller only when the cleaned input differs from the stored label,
     * which avoids a needless repaint.
     */
    public final void applyAction(ScrollMenu caller, String input) {
        String resolved = Lists.sanitize(Lists.trim(input));

        Object[] array = (Object[]) data;

        if (!TileLoader.matchesObject(resolved, array[0])) {
            relabel(resolved);
            caller.rebuildItems();
        }
    }

    /**
     * Copies the options into an array and then releases the vector back to its pool, so the
     * caller must not use values afterwards. selected must be a valid index.
     */
    public final RichElement setOptions(Vector values, int selected, String linkText) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();

        int count = values.size();
        String[] items = new String[count];

        while (--count >= 0) {
            Dispatcher.doNothing();
            items[count] = (String) values.elementAt(count);
        }

        BufferPool.releaseVector(values);

        RichElement self = clear().addText(Lists.toLabel(linkText));

        String value = items[selected];

        Dispatcher.doNothing();

        return self.addTextRange(value, 1, 7).addCode(247)
                .setData(Lists.optionData(AppCommands.boxInteger(selected), items));
    }

    public static final RichElement createOptions(Vector values, int selected, String linkText) {
        Dispatcher.doNothing();
        return new RichElement(9, linkText)
                .setOptions(values, selected, linkText);
    }

    /**
     * Without a URL, the icon comes first followed by the key (or linkText); with a URL, the URL
     * is followed by a right-aligned icon.
     */
    public final RichElement addLinkLabel(String linkText, String key, String url) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();

        clear().setData(Lists.linkData(linkText, key, url));

        if (!Lists.hasText(url)) {
            return addCode(221).addTextRange(
                    Lists.hasText(key) ? key : linkText, 1, 7);
        } else {
            return setIndent(5).addTextRange(url, 1, 0)
                    .addBreakMarker().addCode(221).addSeparator();
        }
    }

    private RichElement addSeparator() {
        return addText(Registry.getString(65585));
    }

    public static final RichElement createPair(String linkText, String key, String url) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();

        return new RichElement(4, null).addLinkLabel(linkText, key, url);
    }

    public final RichElement setAltText(String altText) {
        Dispatcher.doNothing();

        clear();
        addCode(219);

        if (Lists.hasText(altText)) {
            String shown = altText;
            // Text after the first NUL character is not shown, but the full string is kept in
            // data.
            int nul = altText.indexOf(0);
            if (nul >= 0) {
                shown = TileLoader.headIntern(altText, nul);
            }
            addTextRange(shown, 1, 7);
        } else {
            addCodeText(Registry.getInt(1464));
        }

        return setData(altText);
    }

    public static final RichElement createAltText(String altText) {
        Dispatcher.doNothing();
        return new RichElement(5, null).setAltText(altText);
    }

    /**
     * The height includes 5 pixels of spacing below the image; layoutItems never changes it.
     */
    public static final RichElement createImageFrom(Canvas2 img) {
        RichElement element = new RichElement(11, Registry.getAppName()).setData(img);
        element.width = img.image.getWidth();
        element.height = img.image.getHeight() + 5;
        return element;
    }

    public final RichElement setData(Object data) {
        Dispatcher.doNothing();
        this.data = data;
        return this;
    }

    /**
     * Runs the element's action and returns 0 when the kind has one, or -1 otherwise.
     */
    public final int execute(ScrollMenu caller) {
        if (kind == 2) {
            if (this.data != null) {
                int index = 0;
                int limit = Lists.size(items);

                while (index < limit) {
                    Object o = items.elementAt(index);

                    // The toggle icon is the first int[3] item. If none exists, index equals the
                    // item count and setItem throws.
                    if (o instanceof int[] && ((int[]) o).length == 3) {
                        break;
                    }

                    index++;
                }

                // The flag is inverted before the new icon is chosen, so the icon shows the state
                // after the click. Centered choices use 394/395 and plain checks use 25/24.
                this.data = AppCommands.negateBoolean((Boolean) this.data);
                boolean doFill = (Boolean) this.data;

                int icon;
                if (centered) {
                    int c = 394;
                    if (!doFill) {
                        c = 395;
                    }
                    icon = c;
                } else {
                    icon = 24;
                    if (doFill) {
                        icon = 25;
                    }
                }

                setItem(index, encodeCode(icon));
            }

            TileLoader.queueObject(this);
            return 0;
        }

        if (kind == ITM_MEDIA) {
            new CommandWorker(caller, this);
            return 0;
        }

        if (kind == ITM_QUERY) {
            Task.fillForm(caller, this);
            return 0;
        }

        if (kind == 4) {
            if (ConfigParser.isSupported()) {
                String[] p = (String[]) this.data;
                GpsTracker.queueDownload(caller, this, p[0], p[1], null, p[2]);
            } else {
                String current = Lists.trim(Registry.getString(1378));

                int code = 426;
                if (current.length() <= 0) {
                    code = 427;
                }

                AppCommands.showNotice(code);
            }
            return 0;
        }

        if (kind == 5) {
            if (RecordStore2.buildLoginUrl() ||
                    RecordStore2.hasFeatureB()) {
                AppCommands.showEntry(caller, this);
            } else {
                AppCommands.showNotice(428);
            }

            return 0;
        }

        return -1;
    }

    private final RichElement addCodeText(int code) {
        return addItem(Lists.pair(16, code));
    }

    public final RichElement addCode(int code) {
        return code < 0 ? this : addItem(encodeCode(code));
    }

    /**
     * When mark is set, the index is recorded before the add, so it points at this item even if
     * code < 0 adds nothing; toggleMark then casts whatever lies there.
     */
    public final RichElement addCodeFlag(int code, boolean mark) {
        if (mark) {
            markIndex = items.size();
        }
        return code < 0 ? this : addItem(encodeCode(code));
    }

    private static Object encodeCode(int code) {
        return Lists.iconItem(Canvas2.iconWidth(code), 16, code);
    }

    public final RichElement addWrapped(String s) {
        Dispatcher.doNothing();
        return addStyledText(-1, s, 1, 44);
    }

    public final RichElement addText(String s) {
        Dispatcher.doNothing();
        return addStyledText(-1, s, 0, 0);
    }

    public final RichElement addStyledText(int icon, String text, int fontIndex, int flags) {
        Dispatcher.doNothing();

        if (icon >= 0) {
            addCode(icon);
        }

        return addTextRange(text, fontIndex, flags);
    }

    public final RichElement addTextRange(String text, int fontIndex, int flags) {
        Dispatcher.doNothing();
        return addTextWrapped(text, fontIndex, flags, -1);
    }

    public final RichElement addTextWrapped(String text, int fontIndex, int flags, int wrapMode) {
        Dispatcher.doNothing();

        if (text != null) {
            Vector parts = splitText(BufferPool.acquireVector(),
                    text, fontIndex, flags, 0, text.length(), wrapMode);
            int n = Lists.size(parts);

            for (int i = 0; i < n; i++) {
                addItem(parts.elementAt(i));
            }

            BufferPool.releaseVector(parts);
        }

        return this;
    }

    public final RichElement setIndent(int xOffset) {
        currentX = 5;
        indentStep = xOffset;
        return this;
    }

    public final RichElement setWrapWidth(int threshold, int width) {
        if (threshold > 1) {
            wrapWidth = width;
        }
        return this;
    }

    public final RichElement addBreakMarker() {
        items.addElement(breakMarker);
        return this;
    }

    /**
     * Each added item records a provisional (x, 0) pair at the running width; layoutItems later
     * overwrites the table with wrapped positions. The row height grows to the tallest item.
     */
    private RichElement addItem(Object item) {
        items.addElement(item);
        offsets = Dispatcher.appendIntArray(offsets, width, 0);
        width += itemWidth(item);

        int h = itemHeight(item);
        if (height < h) {
            height = h;
        }

        return this;
    }

    /**
     * Width of one item: markers and rules take no width, an int[] icon is its first entry plus a
     * 2-pixel gap, and a text item reads the first entry of its metrics array.
     */
    private static int itemWidth(Object item) {
        if (isMarker(item) || isInteger(item)) {
            return 0;
        }

        if (item instanceof int[]) {
            return
                    2 + ((int[]) item)[0];
        } else {
            return ((int[]) ((Object[]) item)[1])[0];
        }
    }

    private static int itemHeight(Object item) {
        if (isMarker(item)) {
            return 0;
        }

        if (item instanceof int[]) {
            return ((int[]) item)[1];
        } else {
            return ((int[]) ((Object[]) item)[1])[1];
        }
    }

    /**
     * Splits a run until every piece is narrower than four fifths of the value from
     * Registry.getInt(1552). It splits after the first break character. If none is found in the
     * first length - 1 characters, it halves the run and loops on the second half. A run of length
     * 1 can never be split, so this relies on a single character fitting.
     */
    private final void wrapLine(Vector result, String fullText, Canvas2 canvas,
                                int yOffset, int offset, int length,
                                int id, int align) {
        while (true) {
            int evenWidth = canvas.textWidth(fullText, offset, length);

            if (evenWidth < (Registry.getInt(1552) * 4) / 5) {
                result.addElement(Lists.textItem(fullText, Lists.textMetrics(evenWidth, yOffset, offset, length, id, align)));
                return;
            }

            int i;
            for (i = 0; i < length - 1; i++) {
                if (isBreakChar(fullText.charAt(offset + i))) {
                    wrapLine(result, fullText, canvas, yOffset,
                            offset, i + 1, id, align);
                    wrapLine(result, fullText, canvas, yOffset,
                            offset + i + 1, length - i - 1, id, align);
                    break;
                }
            }

            // Reached only when the loop found no break character; after a break split both halves
            // were handled recursively.
            if (i == length - 1) {
                int split = length >> 1;
                wrapLine(result, fullText, canvas, yOffset,
                        offset, split, id, align);
                offset += split;
                length -= split;
            } else {
                return;
            }
        }
    }

    /**
     * Break characters are the printable ASCII punctuation and space ranges, not letters or
     * digits.
     */
    private final static boolean isBreakChar(char c) {
        return (c >= ' ' && c <= '/') || (c >= ':' && c <= '@') ||
                (c >= '[' && c <= '`') || (c >= '{' && c <= '~');
    }

    /**
     * Splits text[index, limit) into items. Modes 1, 2–4 and 0 replace the earliest match from a
     * string table with a 16x16 icon and then recurse on the text before and after it; mode -1
     * does plain word splitting. Modes 2–4 continue as mode 2 after a match.
     */
    private final Vector splitText(Vector items, String text, int font, int baseline, int index, int limit, int kind) {
        if (index >= limit) {
            return items;
        }

        if (kind == 1) {
            int earliest = -1;
            int matchIndex = -1;

            for (int k = 0; k < 43; k++) {
                String key = Registry.getString(1144 + k);

                if (null != key) {
                    int found = text.indexOf(key, index);

                    if (found >= 0 &&
                            (found < earliest || earliest == -1)) {
                        earliest = found;
                        matchIndex = k;
                    }
                }
            }

            // A match found at or past limit is outside this range and is ignored, so the whole
            // range falls through to plain splitting.
            if (earliest >= 0 && earliest < limit) {
                splitText(items, text, font, baseline, index, earliest, -1);
                items.addElement(Lists.iconItem(16, 16, 110 + matchIndex));

                int skip = Registry.getString(1144 + matchIndex).length();
                splitText(items, text, font, baseline,
                        earliest + skip, limit, 1);

                return items;
            }

            splitText(items, text, font, baseline, index, limit, -1);
            return items;
        }

        if (kind == 2 || kind == 3 || kind == 4) {
            int earliest = -1;
            int matchIndex = -1;

            for (int k = 0; k < 37; k++) {
                String key = Registry.getString(1187 + k);

                if (null != key) {
                    int found = text.indexOf(key, index);

                    if (found >= 0 &&
                            (found < earliest || earliest == -1)) {
                        earliest = found;
                        matchIndex = k;
                    }
                }
            }

            if (earliest >= 0 && earliest < limit) {
                splitText(items, text, font, baseline, index, earliest, -1);
                items.addElement(Lists.iconItem(16, 16, 318 + matchIndex));

                int skip = Registry.getString(1187 + matchIndex).length();
                splitText(items, text, font, baseline,
                        earliest + skip, limit, 2);

                return items;
            }

            splitText(items, text, font, baseline, index, limit, -1);
            return items;
        }

        if (kind == 0) {
            int earliest = -1;
            int matchIndex = -1;

            for (int k = 0; k < 78; k++) {
                int found = text.indexOf(Registry.getString(1066 + k), index);

                if (found >= 0 &&
                        (found < earliest || earliest == -1)) {
                    earliest = found;
                    matchIndex = k;
                }
            }

            // The first 74 table entries map to icon ids in order starting at 36; the last four
            // map to fixed ids.
            if (earliest >= 0 && earliest < limit) {
                splitText(items, text, font, baseline, index, earliest, -1);

                int cmd;
                if (matchIndex < 74) {
                    cmd = 36 + matchIndex;
                } else if (matchIndex == 74) {
                    cmd = 142;
                } else if (matchIndex == 75) {
                    cmd = 137;
                } else if (matchIndex == 76) {
                    cmd = 210;
                } else {
                    cmd = 205;
                }

                items.addElement(Lists.iconItem(16, 16, cmd));

                int skip = Registry.getString(1066 + matchIndex).length();
                splitText(items, text, font, baseline,
                        earliest + skip, limit, 0);

                return items;
            }

            splitText(items, text, font, baseline, index, limit, -1);
            return items;
        }

        // This string is compared by reference, so only that exact instance bypasses wrapping and
        // becomes one unsplit item.
        if (text == Registry.getString(1039)) {
            int len = text.length();
            Canvas2 canvas = Registry.getFontHolder(font);
            int width = canvas.textWidth(text, 0, len);
            int offset = Registry.getFlagOffset(font);

            items.addElement(Lists.textItem(text, Lists.textMetrics(width, offset, 0, len, font, baseline)));
            return items;
        }

        Canvas2 canvas = Registry.getFontHolder(font);
        int y = Registry.getFlagOffset(font);
        int start = index;

        for (int i = index; i <= limit; i++) {
            if (i == limit) {
                int len = i - start;
                if (len > 0) {
                    wrapLine(items, text, canvas, y, start, len, font, baseline);
                }
                return items;
            }

            char c = text.charAt(i);

            // A space stays at the end of the word before it. A lone space (len 1) is dropped
            // because len > 1 is required.
            if (c == ' ') {
                int len = i - start + 1;
                if (len > 1) {
                    wrapLine(items, text, canvas, y, start, len, font, baseline);
                }
                start = i + 1;
            } else {
                // CR and LF end the current run and emit a newline marker; a CRLF pair therefore
                // yields two newline markers.
                if (c == '\r' || c == '\n') {
                    int len = i - start;
                    if (len > 0) {
                        wrapLine(items, text, canvas, y, start, len, font, baseline);
                    }
                    items.addElement(Registry.getSlot(1369));
                    start = i + 1;
                }
            }
        }

        return items;
    }

    public final boolean isEmphasis() {
        if (Registry.isTrue(299)) {
            return emphasis;
        }
        return false;
    }

    public final RichElement setEmphasis() {
        if (Registry.isTrue(299)) {
            emphasis = true;
        }
        return this;
    }

    /**
     * When feature 299 is off, fill and stroke share the fill color.
     */
    public final RichElement setColors(int fill, int stroke) {
        if (Registry.isTrue(299)) {
            colorFill = Canvas2.toColor(fill);
            colorStroke = Canvas2.toColor(stroke);
        } else {
            colorStroke = colorFill = Canvas2.toColor(fill);
        }
        return this;
    }

    public final RichElement setColor(int color) {
        if (!ConfigParser.isSupported() || !Registry.isTrue(235) ||
                null == Registry.getImage(1359)) {
            setColors(color, color);
        }

        return this;
    }

    /**
     * Lays out items into lines and rebuilds offsets as (x, y) pairs starting at index 1, so item
     * idx sits at offsets[1 + 2*idx] and offsets[2 + 2*idx]. Image elements keep their fixed size
     * and are skipped.
     */
    public final RichElement layoutItems(int maxWidth) {
        if (kind == ITM_IMAGE) {
            return this;
        }

        offsets[0] = 0;

        Vector v = items;
        int count = Lists.size(v);
        int x = currentX;
        int y = 0;
        int lineH = 0;

        height = 0;

        for (int idx = 0; idx < count; idx++) {
            Object obj = v.elementAt(idx);

            // An Integer item is a horizontal rule: it ends the current line, gives the new line a
            // height of 1, and sets x to maxWidth so the next visible item wraps onto a fresh
            // line.
            if (isInteger(obj)) {
                y += lineH;
                height += lineH;
                offsets = Dispatcher.appendIntArray(offsets, 0, y);
                lineH = 1;
                x = maxWidth;
            } else if (isBreakMarker(obj)) {
                int lineW = 0;
                int j = idx;

                for (; ; ) {
                    j++;
                    Object next = v.elementAt(j);

                    // a rule ends the line as a newline does
                    if (isNewlineMarker(next) || isInteger(next)) {
                        break;
                    }

                    lineW += itemWidth(next);
                }

                offsets = Dispatcher.appendIntArray(offsets, 0, 0);
                x = maxWidth - lineW - indentStep;
            } else if (isNewlineMarker(obj)) {
                x = currentX;
                y += lineH;
                height += lineH;
                lineH = 0;
                offsets = Dispatcher.appendIntArray(offsets, 0, 0);
            } else {
                int w = itemWidth(obj);
                int h = itemHeight(obj);

                // Wrapping happens only when no fixed wrap width is set; a single item wider than
                // the line still goes on its own line and overflows it.
                if (wrapWidth == 0 && x + w > maxWidth) {
                    x = currentX;
                    y += lineH;
                    height += lineH;
                    lineH = 0;
                }

                offsets = Dispatcher.appendIntArray(offsets, x, y);
                lineH = Lists.max(lineH, h);
                x += w;
            }
        }

        // The last line is not ended by a marker, so its height is added here.
        height += lineH;
        return this;
    }

    /**
     * Widest right edge of any item plus a 4-pixel border. It reads offsets[2*i + 1], the x slot,
     * so it needs a layout pass (or addItem calls) that filled a pair for every item.
     */
    public final int measureWidth() {
        int maxWidth = 0;

        Vector v = items;
        int i = Lists.size(v);

        while (--i >= 0) {
            int itemRight = offsets[i * 2 + 1] + itemWidth(v.elementAt(i));
            maxWidth = Lists.max(maxWidth, itemRight);
        }

        return 4 + maxWidth;
    }

    public final int getWidth() {
        return (wrapWidth == 0 ? (4 + width) : wrapWidth);
    }

    /**
     * Rows are at least the base line height from Registry.getInt(1464) plus 4 pixels of padding,
     * unless fixedHeight is set.
     */
    public final int getHeight() {
        return fixedHeight ? height
                : 4 + Lists.max(height, Registry.getInt(1464));
    }

    /**
     * Pixel offsets match getHeight: 2 pixels of padding on each side, and the panel is as tall
     * as getHeight.
     */
    public final void paint(Canvas2 canvas, int x, int y, int clipW, boolean clipSet, boolean noBg) {
        if (kind == ITM_IMAGE) {
            canvas.drawImage((Canvas2) data, x, y);
            return;
        }

        if (!clipSet && colorFill != 0 && colorStroke != 0) {
            canvas.drawPanel(x, y, clipW, getHeight(), colorFill, colorStroke, noBg);
        }

        int count = Lists.size(items);

        for (int idx = 0; idx < count; idx++) {
            Object obj = items.elementAt(idx);
            isNewlineMarker(obj);

            if (isInteger(obj)) {
                Dispatcher.doNothing();
                int color = ((Integer) obj).intValue();

                if (color != 0) {
                    canvas.setColor(color);
                    Canvas2 c = canvas;
                    // A rule is drawn at its line's y offset plus 4, below the 2-pixel text
                    // padding; a zero color means an invisible rule.
                    int ruleY = y + 4 + offsets[1 + (idx << 1) + 1];
                    c.drawRect(x, ruleY, clipW, 0);
                }
            } else if (!isBreakMarker(obj)) {
                paintItem(canvas, obj,
                        x + 2,
                        offsets[1 + (idx << 1)],
                        y + 2 + offsets[1 + (idx << 1) + 1],
                        clipW);
            }
        }
    }

    /**
     * Items come in three forms: int[3] is an icon, where id 244 pins to the right edge 16 pixels
     * inside clipW; int[2] is a filled bar whose second entry is its height; Object[] is a text
     * run whose metrics give width, y offset, start, length, font and color at indexes 0 to 5.
     */
    private final void paintItem(Canvas2 canvas, Object obj, int x,
                                 int offset, int y, int clipW) {
        int drawX = x + offset;

        if (obj instanceof int[]) {
            int[] info = (int[]) obj;

            if (info.length == 3) {
                int imgId = info[2];
                int left = drawX;
                int right = x + clipW - 16;

                drawX = (imgId != 244) ? left : right;

                int centerY = centered
                        ? Registry.getInt(1464) / 2 : 0;

                canvas.drawIcon(imgId, drawX,
                        y + Screens.textOffset() + centerY);

                return;
            }

            if (info.length == 2) {
                int img = info[1];
                int colorIdx = 13;

                int width = clipW - drawX - 3;

                canvas.setColor(colorIdx).drawRect(drawX, y, width, img);
            }

            return;
        }

        Object[] pair = (Object[]) obj;
        String label = (String) pair[0];
        int[] meta = (int[]) pair[1];

        int fontId = meta[4];

        Canvas2 font = Registry.getFontHolder(fontId);

        canvas.setFont(font).setColor(meta[5]).drawText(label, meta[2], meta[3], drawX, y);

        // Fonts 3 and 5 add a line through the middle or under the base of the text, as wide as
        // the drawn substring.
        if (fontId == 3) {
            canvas.drawRect(drawX,
                    y + (Registry.getInt(1464) >> 1),
                    font.textWidth(label, meta[2], meta[3]),
                    0);
        } else if (fontId == 5) {
            canvas.drawRect(drawX,
                    y + Registry.getInt(1464),
                    font.textWidth(label, meta[2], meta[3]),
                    0);
        }
    }

    /**
     * Fills a strip at the right of the row, 15 pixels plus the width of the items after the first
     * break marker.
     */
    public final void paintBorder(Canvas2 canvas, int x, int y) {
        int width = 15;

        boolean markerFound = false;
        int size = items.size();

        for (int n = 0; n < size; n++) {
            Object obj = items.elementAt(n);

            if (!markerFound) {
                markerFound = isBreakMarker(obj);
            } else {
                width += itemWidth(obj);
            }
        }

        if (width > 0) {
            int scrollbarW = Registry.getInt(1552);
            int x2 = x + scrollbarW - width;
            canvas.setColor(12);
            canvas.fillRect(x2, y, width, getHeight());
        }
    }

    /**
     * Flips the marked icon between codes 24 and 25 in place; any other code becomes 24.
     */
    public final void toggleMark() {
        if (-1 != markIndex) {
            int[] data = (int[]) items.elementAt(markIndex);
            int newFlag = 24;
            if (data[2] == 24) {
                newFlag = 25;
            }
            data[2] = newFlag;
        }
    }
}
