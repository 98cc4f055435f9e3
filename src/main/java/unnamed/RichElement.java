/*
 * Models one menu row as an ordered list of items: text runs, icons, bars, integer rules, and
 * newline or break markers. Factory methods choose a kind and fill the items, and addItem keeps a
 * running one-line width and tallest height as it goes. layoutItems then recomputes an x,y offset
 * pair for every item against a given width. paint and measureWidth read those pairs by item
 * index, so layout must run after the last item is added. splitText and wrapLine turn strings into
 * text runs, optionally replacing listed tokens with icons. execute dispatches on kind when the
 * row is activated, and data holds per-kind state such as a Boolean flag, a row-field array, link
 * strings or an image.
 */
package unnamed;

import java.util.Vector;

final public class RichElement {
    /**
     * Kind values that execute and layoutItems test by name; the other kinds appear as bare
     * literals in the factories and in execute.
     */
    static final int ITM_QUERY = 9;
    static final int ITM_IMAGE = 11;
    static final int ITM_MEDIA = 15;
    /**
     * Index of the icon that toggleMark flips; -1 means addCodeFlag never recorded one.
     */
    private int markIndex = -1;
    /**
     * Set once per constructor call: 0 for createLink and createNewline (which isValid reports as
     * invalid), 1 for text, 2 for toggles and actions, 4, 5, 9, 11, 13, 14 and 15 for the other
     * factories.
     */
    public final int kind;
    public String text;
    /**
     * Defaults to 200 in the constructor; only createWithValue replaces it.
     */
    public int rowValue;
    /**
     * Running sum of item widths and the tallest item height kept by addItem; layoutItems later
     * replaces height with the wrapped total.
     */
    private int width;
    private int height;
    /**
     * Pooled vector taken from BufferPool at construction; markers and rules are stored here as
     * well as drawable items.
     */
    private Vector items;
    /**
     * Holds an x,y pair per item starting at index 1 (paint reads item idx at 1+2*idx and
     * 2+2*idx); offsets[0] is reset before each rebuild.
     */
    private int[] offsets;
    public Object data;
    public boolean selectable;
    public boolean picked;
    /**
     * Nonzero only after setWrapWidth; it then fixes getWidth and stops layoutItems from wrapping.
     */
    private int wrapWidth;
    /**
     * Shared by every element and compared by identity, so initBreakMarker must run before any
     * break marker is added.
     */
    private static Object breakMarker;
    private int colorFill;
    private int colorStroke;
    private boolean emphasis;

    /**
     * Left x where each line starts, and the gap kept from the right edge when a break marker
     * right-aligns the rest of a line.
     */
    private int currentX;

    private int indentStep;
    public boolean fixedHeight;
    public boolean hidden;
    private boolean centered;

    /**
     * Creates a fresh object so no other item can compare equal to the break marker.
     */
    public static final void initBreakMarker() {
        breakMarker = new Object();
    }

    private static final boolean isBreakMarker(Object item) {
        return item == breakMarker;
    }

    /**
     * The newline marker is the object in Registry slot 1369, the same one splitText appends for
     * CR and LF, so identity comparison finds it.
     */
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
     * Adds boxed integers as rules; they bypass addItem, so width, height and offsets are not
     * touched until layoutItems. A value of 0 gives an undrawn rule that still adds height.
     */
    public final RichElement addRepeated(int times, int value) {
        Integer v = AppCommands.boxInteger(value);
        while (--times >= 0) {
            items.addElement(v);
        }
        return this;
    }

    /**
     * Starts with one free offset slot count of 16 and a 5-pixel left start and right gap.
     */
    private RichElement(int type, String label) {
        currentX = 5;
        indentStep = 5;

        Dispatcher.doNothing();
        kind = type;

        items = BufferPool.acquireVector();
        offsets = new int[16];

        text = label;
        rowValue = 200;
    }

    /**
     * Kind 1 with a caller-chosen rowValue in place of the default 200.
     */
    private RichElement(String label, int value) {
        this(1, label);
        Dispatcher.doNothing();
        rowValue = value;
    }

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

    public static final RichElement createWithValue(String text, int value) {
        Dispatcher.doNothing();
        return new RichElement(text, value);
    }

    public static final RichElement createLink(String linkText) {
        Dispatcher.doNothing();
        return new RichElement(0, linkText);
    }

    /**
     * Kind 0, so isValid is false for this element even though it holds the app name as text.
     */
    public static final RichElement createNewline() {
        return new RichElement(0, Registry.getAppName());
    }

    public static final RichElement createSpacer() {
        return new RichElement(14, Registry.getAppName());
    }

    /**
     * The label sits left, and after the break marker icon 375 plus the separator are pushed to
     * the right edge at layout. data stays null, so execute only queues the element.
     */
    public static final RichElement createAction(String actionText) {
        Dispatcher.doNothing();

        return new RichElement(2, actionText).addText(actionText)
                .addBreakMarker().addCode(375).addSeparator();
    }

    /**
     * Builds a centered two-state choice with its flag in data. The text before the break marker
     * uses a different font for each state, and the value colour follows it (19 or 21).
     */
    public static final RichElement
    createChoice(String text, String value, boolean fill) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();

        RichElement element = new RichElement(2, Registry.getString(1040));
        element.centered = true;

        int valueColor;

        if (fill) {
            element.addTextRange(text, 1, 18).addBreakMarker();
            element.addCode(394);
            valueColor = 19;
        } else {
            element.addTextRange(text, 0, 20).addBreakMarker();
            element.addCode(395);
            valueColor = 21;
        }

        element.addText(Registry.getString(65585))
                .addTextRange(value, 0, valueColor)
                .setData(AppCommands.boxBoolean(fill));
        // One rule of color 24 closes the row; nonzero, so paint draws it.
        element.addRepeated(1, 24);

        return element;
    }

    /**
     * Same right-aligned layout as createAction, with icon 25 when checked and 24 otherwise;
     * execute later finds this icon and flips both it and the Boolean in data.
     */
    public static final RichElement createCheck(String label, boolean checked) {
        Dispatcher.doNothing();

        return new RichElement(2, label).addText(label)
                .addBreakMarker().addCode(checked ? 25 : 24)
                .addSeparator().setData(AppCommands.boxBoolean(checked));
    }

    /**
     * An identifier that is not a String must be an Integer icon code, as buildRow casts it.
     * maxLength and inputFlags are boxed so relabel can pass them back unchanged.
     */
    public static final RichElement createMedia(Object identifier, String value, int maxLength,
                                                int inputFlags, String inputMode) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();

        String label;

        if (identifier instanceof String) {
            Dispatcher.doNothing();
            label = (String) identifier;
        } else {
            label = Registry.getAppName();
        }

        RichElement element = new RichElement(15, label);

        return element.buildRow(identifier, value, AppCommands.boxInteger(maxLength),
                AppCommands.boxInteger(inputFlags), inputMode);
    }

    /**
     * Requires data to be the five-field array from buildRow; the item list is cleared and rebuilt
     * with the same identifier, length, flags and mode but a new value.
     */
    public final RichElement relabel(String newLabel) {
        Dispatcher.doNothing();
        Object[] fields = (Object[]) data;

        return clear().buildRow(fields[4], newLabel, fields[1], fields[2], fields[3]);
    }

    /**
     * Returns true only when the stored identifier is a String and TileLoader.isEmpty reports it
     * empty; an Integer identifier always gives false.
     */
    public final boolean hasLabel() {
        Object identifier = ((Object[]) data)[4];

        if (identifier instanceof String) {
            Dispatcher.doNothing();

            if (TileLoader.isEmpty((String) identifier)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a media row from an identifier (String label or Integer icon code) and a type in
     * inputFlags. inputFlags must be a non-null Integer or unboxing fails. Type 4 also adds 50
     * invisible rules of color 0.
     */
    private final RichElement buildRow(Object identifier, String value,
                                       Object maxLength, Object inputFlags, Object inputMode) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();

        // An empty or textless value is treated as absent so the placeholder path below is taken.
        String shownValue = Lists.hasText(value)
                ? value : null;

        if (identifier instanceof String) {
            // Uses this.text, which createMedia set to the identifier when it is a String, so a
            // relabel keeps the original label.
            addText(Lists.toLabel(text));
        } else {
            Dispatcher.doNothing();
            addCode(((Integer) identifier).intValue());
        }

        Object boxedType = inputFlags;
        Dispatcher.doNothing();
        int type = (Integer) boxedType;

        if (shownValue != null) {
            String display = shownValue;

            // Type 65536 shows Lists.maskText of the value in place of the value itself.
            if (type == 65536) {
                display = Lists.maskText(shownValue);
            }

            addTextRange(display, 1, 7);
        } else {
            // No value: adds a placeholder item built from 16 and 140 for type 4, else from 16 and
            // Registry int 1464.
            addCodeText(type == 4 ? 140 : Registry.getInt(1464));
        }

        // Each zero rule sets the line height to 1, so the 50 rules make the row about 50 pixels
        // taller without drawing anything.
        if (type == 4) {
            addRepeated(50, 0);
        }

        // rowData holds value at index 0; relabel and hasLabel read fields 1 to 4 back in the
        // order passed here.
        return setData(Lists.rowData(value, maxLength, inputFlags,
                inputMode, identifier));
    }

    /**
     * Input is trimmed and sanitized first; the row is rebuilt and the caller's list refreshed
     * only when the result differs from the stored value at fields[0].
     */
    public final void applyAction(ScrollMenu caller, String input) {
        String resolved = Lists.sanitize(Lists.trim(input));

        Object[] fields = (Object[]) data;

        if (!TileLoader.matchesObject(resolved, fields[0])) {
            relabel(resolved);
            caller.rebuildItems();
        }
    }

    /**
     * Takes ownership of values: it is copied to an array and returned to the pool, so the caller
     * must not use it afterwards. selected must index into values or the lookup throws.
     */
    public final RichElement setOptions(Vector values, int selected, String linkText) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();

        int count = values.size();
        String[] options = new String[count];

        while (--count >= 0) {
            Dispatcher.doNothing();
            options[count] = (String) values.elementAt(count);
        }

        BufferPool.releaseVector(values);

        RichElement self = clear().addText(Lists.toLabel(linkText));

        String value = options[selected];

        Dispatcher.doNothing();

        // Shows the selected option in font 1 color 7 followed by icon 247; data keeps the
        // selected index and the full option array.
        return self.addTextRange(value, 1, 7).addCode(247)
                .setData(Lists.optionData(AppCommands.boxInteger(selected), options));
    }

    public static final RichElement createOptions(Vector values, int selected, String linkText) {
        Dispatcher.doNothing();
        return new RichElement(9, linkText)
                .setOptions(values, selected, linkText);
    }

    /**
     * Clears first, so calling it again replaces both items and data.
     */
    public final RichElement addLinkLabel(String linkText, String key, String url) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();

        clear().setData(Lists.linkData(linkText, key, url));

        // Without a url the row is icon 221 then key, or linkText when key has no text; with a
        // url, the url is left and icon 221 plus separator are right-aligned.
        if (!Lists.hasText(url)) {
            return addCode(221).addTextRange(
                    Lists.hasText(key) ? key : linkText, 1, 7);
        } else {
            // setIndent(5) resets the left start and sets the right gap before the break marker
            // uses it.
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

    /**
     * data keeps the full altText, while the shown text stops at the first NUL character.
     */
    public final RichElement setAltText(String altText) {
        Dispatcher.doNothing();

        clear();
        addCode(219);

        if (Lists.hasText(altText)) {
            String shown = altText;
            // String.indexOf(int) searches for the character with code 0.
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
     * Kind 11 skips layoutItems, so the size is fixed here; height adds 5 pixels to the image
     * height.
     */
    public static final RichElement createImageFrom(Painter img) {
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
     * Returns 0 when the kind handled the activation and -1 for every other kind.
     */
    public final int execute(ScrollMenu caller) {
        if (kind == 2) {
            if (this.data != null) {
                int index = 0;
                int limit = Lists.size(items);

                // Finds the first three-entry int array, which is the toggle icon added by
                // createCheck or createChoice.
                while (index < limit) {
                    Object o = items.elementAt(index);

                    if (o instanceof int[] && ((int[]) o).length == 3) {
                        break;
                    }

                    index++;
                }

                // The Boolean is flipped before choosing the icon, so the icon shows the new
                // state.
                this.data = AppCommands.negateBoolean((Boolean) this.data);
                boolean checked = (Boolean) this.data;

                int icon;
                // Centered rows are choices and use icons 394 and 395; plain checks use 25 when
                // checked and 24 otherwise.
                if (centered) {
                    int c = 394;
                    if (!checked) {
                        c = 395;
                    }
                    icon = c;
                } else {
                    icon = 24;
                    if (checked) {
                        icon = 25;
                    }
                }

                setItem(index, encodeCode(icon));
            }

            // Kind 2 rows are queued even when data is null, as with createAction.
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

        // data is the link array built by addLinkLabel; its three entries go to queueDownload in
        // order.
        if (kind == 4) {
            if (ConfigParser.canKeepFiles()) {
                String[] link = (String[]) this.data;
                GpsTracker.queueDownload(caller, this, link[0], link[1], null, link[2]);
            } else {
                String current = Lists.trim(Registry.getString(1378));

                int code = 426;
                // When files cannot be kept, the notice is 427 if trimmed Registry string 1378 is
                // empty and 426 otherwise.
                if (current.length() <= 0) {
                    code = 427;
                }

                AppCommands.showNotice(code);
            }
            return 0;
        }

        // Opens the entry only if a stored login exists or links can be opened; otherwise shows
        // notice 428.
        if (kind == 5) {
            if (DeviceInfo.hasStoredLogin() ||
                    DeviceInfo.canOpenLinks()) {
                AppCommands.showEntry(caller, this);
            } else {
                AppCommands.showNotice(428);
            }

            return 0;
        }

        return -1;
    }

    /**
     * Adds the pair built from 16 and code through addItem, so it counts toward width and height.
     */
    private final RichElement addCodeText(int code) {
        return addItem(Lists.pair(16, code));
    }

    /**
     * Negative codes add nothing, which lets callers pass -1 for no icon.
     */
    public final RichElement addCode(int code) {
        return code < 0 ? this : addItem(encodeCode(code));
    }

    /**
     * markIndex is set to the index the next item will take, even when code is negative and
     * nothing is added.
     */
    public final RichElement addCodeFlag(int code, boolean mark) {
        if (mark) {
            markIndex = items.size();
        }
        return code < 0 ? this : addItem(encodeCode(code));
    }

    private static Object encodeCode(int code) {
        return Lists.iconItem(Painter.iconWidth(code), 16, code);
    }

    /**
     * Wrapped text uses font 1 and color 44; plain addText uses font 0 and color 0.
     */
    public final RichElement addWrapped(String s) {
        Dispatcher.doNothing();
        return addStyledText(-1, s, 1, 44);
    }

    public final RichElement addText(String s) {
        Dispatcher.doNothing();
        return addStyledText(-1, s, 0, 0);
    }

    public final RichElement addStyledText(int icon, String text, int fontIndex, int color) {
        Dispatcher.doNothing();

        if (icon >= 0) {
            addCode(icon);
        }

        return addTextRange(text, fontIndex, color);
    }

    public final RichElement addTextRange(String text, int fontIndex, int color) {
        Dispatcher.doNothing();
        return addTextWrapped(text, fontIndex, color, -1);
    }

    /**
     * iconMode picks which token table splitText replaces with icons (1, 2 to 4, or 0); any other
     * value adds plain wrapped runs only. Null text adds nothing.
     */
    public final RichElement addTextWrapped(String text, int fontIndex, int color, int iconMode) {
        Dispatcher.doNothing();

        if (text != null) {
            Vector parts = splitText(BufferPool.acquireVector(),
                    text, fontIndex, color, 0, text.length(), iconMode);
            int n = Lists.size(parts);

            for (int i = 0; i < n; i++) {
                addItem(parts.elementAt(i));
            }

            // The temporary vector is returned to the pool only after every part has been copied
            // into items.
            BufferPool.releaseVector(parts);
        }

        return this;
    }

    /**
     * Resets the left start to 5 and sets the gap kept from the right edge for right-aligned
     * segments.
     */
    public final RichElement setIndent(int xOffset) {
        currentX = 5;
        indentStep = xOffset;
        return this;
    }

    /**
     * Width is stored only when threshold is above 1; other calls leave wrapWidth as it was.
     */
    public final RichElement setWrapWidth(int threshold, int width) {
        if (threshold > 1) {
            wrapWidth = width;
        }
        return this;
    }

    /**
     * Added directly, not through addItem, so it affects neither width nor height.
     */
    public final RichElement addBreakMarker() {
        items.addElement(breakMarker);
        return this;
    }

    /**
     * Records the running width before adding this item, so the pair appended is the item's left x
     * on one unwrapped line; y is 0 until layoutItems runs.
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

    /**
     * Rules never reach this method from addItem, since addRepeated bypasses it and layoutItems
     * handles integers first.
     */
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
     * Adds one or more text runs for fullText[offset, offset+length). A run narrower than four
     * fifths of Registry int 1552 is added as is. Otherwise it splits after the first
     * non-alphanumeric character that is not the last, recursing on both halves; if none exists it
     * halves the run, e.g. length 10 becomes 5 and 5, recursing on the first half and looping on
     * the second.
     */
    private final void wrapLine(Vector result, String fullText, Painter canvas,
                                int lineHeight, int offset, int length,
                                int font, int color) {
        while (true) {
            int textWidth = canvas.textWidth(fullText, offset, length);

            // Integer division: with a value of 240 the limit is 192 pixels, and a run of exactly
            // 192 already splits.
            if (textWidth < (Registry.getInt(1552) * 4) / 5) {
                result.addElement(Lists.textItem(fullText, Lists.textMetrics(textWidth, lineHeight, offset, length, font, color)));
                return;
            }

            int i;
            // The last character is excluded so a split always leaves a non-empty second half.
            for (i = 0; i < length - 1; i++) {
                if (isBreakChar(fullText.charAt(offset + i))) {
                    wrapLine(result, fullText, canvas, lineHeight,
                            offset, i + 1, font, color);
                    wrapLine(result, fullText, canvas, lineHeight,
                            offset + i + 1, length - i - 1, font, color);
                    break;
                }
            }

            // i reaches length-1 only when no break character was found; the break path returns at
            // once.
            if (i == length - 1) {
                int split = length >> 1;
                wrapLine(result, fullText, canvas, lineHeight,
                        offset, split, font, color);
                offset += split;
                length -= split;
            } else {
                return;
            }
        }
    }

    /**
     * True for printable ASCII that is not a letter or digit: space and punctuation in the ranges
     * space to slash, colon to at sign, bracket to backquote and brace to tilde.
     */
    private final static boolean isBreakChar(char c) {
        return (c >= ' ' && c <= '/') || (c >= ':' && c <= '@') ||
                (c >= '[' && c <= '`') || (c >= '{' && c <= '~');
    }

    /**
     * Recurses over text[index, limit). Modes 1, 2 to 4 and 0 look for the earliest of 43, 37 or
     * 78 Registry strings starting at keys 1144, 1187 and 1066, add the text before it plainly,
     * add a 16 by 16 icon, and continue after the token. Any other mode splits on spaces and line
     * breaks and hands runs to wrapLine.
     */
    private final Vector splitText(Vector parts, String text, int font, int color, int index, int limit, int iconMode) {
        if (index >= limit) {
            return parts;
        }

        if (iconMode == 1) {
            int earliest = -1;
            int matchIndex = -1;

            for (int k = 0; k < 43; k++) {
                String key = Registry.getString(1144 + k);

                if (null != key) {
                    int found = text.indexOf(key, index);

                    // Strict comparison keeps the lower table index when two tokens start at the
                    // same place.
                    if (found >= 0 &&
                            (found < earliest || earliest == -1)) {
                        earliest = found;
                        matchIndex = k;
                    }
                }
            }

            // A match found past limit is treated as no match, and the whole range is added as
            // plain text.
            if (earliest >= 0 && earliest < limit) {
                splitText(parts, text, font, color, index, earliest, -1);
                parts.addElement(Lists.iconItem(16, 16, 110 + matchIndex));

                // Searching resumes after the matched token, so overlapping tokens inside it are
                // skipped.
                int skip = Registry.getString(1144 + matchIndex).length();
                splitText(parts, text, font, color,
                        earliest + skip, limit, 1);

                return parts;
            }

            splitText(parts, text, font, color, index, limit, -1);
            return parts;
        }

        // Modes 3 and 4 behave like 2 here, and the rest of the text after a match continues in
        // mode 2.
        if (iconMode == 2 || iconMode == 3 || iconMode == 4) {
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
                splitText(parts, text, font, color, index, earliest, -1);
                parts.addElement(Lists.iconItem(16, 16, 318 + matchIndex));

                int skip = Registry.getString(1187 + matchIndex).length();
                splitText(parts, text, font, color,
                        earliest + skip, limit, 2);

                return parts;
            }

            splitText(parts, text, font, color, index, limit, -1);
            return parts;
        }

        // The 78 tokens map to icons 36 to 109 for the first 74, then 142, 137, 210 and 205.
        if (iconMode == 0) {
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

            if (earliest >= 0 && earliest < limit) {
                splitText(parts, text, font, color, index, earliest, -1);

                int icon;
                if (matchIndex < 74) {
                    icon = 36 + matchIndex;
                } else if (matchIndex == 74) {
                    icon = 142;
                } else if (matchIndex == 75) {
                    icon = 137;
                } else if (matchIndex == 76) {
                    icon = 210;
                } else {
                    icon = 205;
                }

                parts.addElement(Lists.iconItem(16, 16, icon));

                int skip = Registry.getString(1066 + matchIndex).length();
                splitText(parts, text, font, color,
                        earliest + skip, limit, 0);

                return parts;
            }

            splitText(parts, text, font, color, index, limit, -1);
            return parts;
        }

        // Reference comparison: only the exact string object from Registry key 1039 is added as
        // one unwrapped run.
        if (text == Registry.getString(1039)) {
            int len = text.length();
            Painter canvas = Registry.getFontHolder(font);
            int width = canvas.textWidth(text, 0, len);
            int lineHeight = Registry.getFontHeight(font);

            parts.addElement(Lists.textItem(text, Lists.textMetrics(width, lineHeight, 0, len, font, color)));
            return parts;
        }

        Painter canvas = Registry.getFontHolder(font);
        int lineHeight = Registry.getFontHeight(font);
        int start = index;

        // The loop runs to limit inclusive so the last word is flushed at i == limit.
        for (int i = index; i <= limit; i++) {
            if (i == limit) {
                int len = i - start;
                if (len > 0) {
                    wrapLine(parts, text, canvas, lineHeight, start, len, font, color);
                }
                return parts;
            }

            char c = text.charAt(i);

            // A space stays at the end of its run; a run of just a space is dropped. For "a  b"
            // the runs are "a " and "b".
            if (c == ' ') {
                int len = i - start + 1;
                if (len > 1) {
                    wrapLine(parts, text, canvas, lineHeight, start, len, font, color);
                }
                start = i + 1;
            } else {
                // Each CR or LF adds its own newline marker, so a CR LF pair gives two markers and
                // an empty line.
                if (c == '\r' || c == '\n') {
                    int len = i - start;
                    if (len > 0) {
                        wrapLine(parts, text, canvas, lineHeight, start, len, font, color);
                    }
                    parts.addElement(Registry.getSlot(1369));
                    start = i + 1;
                }
            }
        }

        return parts;
    }

    /**
     * Both emphasis methods only take effect while Registry flag 299 is true.
     */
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
     * With flag 299 off, the stroke is set to the fill color.
     */
    public final RichElement setColors(int fill, int stroke) {
        if (Registry.isTrue(299)) {
            colorFill = Painter.toColor(fill);
            colorStroke = Painter.toColor(stroke);
        } else {
            colorStroke = colorFill = Painter.toColor(fill);
        }
        return this;
    }

    /**
     * Colors are applied unless files can be kept, flag 235 is true and Registry image 1359
     * exists, all at once.
     */
    public final RichElement setColor(int color) {
        if (!ConfigParser.canKeepFiles() || !Registry.isTrue(235) ||
                null == Registry.getImage(1359)) {
            setColors(color, color);
        }

        return this;
    }

    /**
     * Places every item for maxWidth and recomputes height. For maxWidth 100 and left start 5,
     * runs of width 60 and 50 land at x 5 and then wrap to the next line at x 5, since 65+50
     * exceeds 100. Image rows return unchanged.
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
            Object item = v.elementAt(idx);

            // A rule closes the current line, keeps one pixel of height, and sets x to maxWidth so
            // a following item of nonzero width starts a new line.
            if (isInteger(item)) {
                y += lineH;
                height += lineH;
                offsets = Dispatcher.appendIntArray(offsets, 0, y);
                lineH = 1;
                x = maxWidth;
            } else if (isBreakMarker(item)) {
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
            } else if (isNewlineMarker(item)) {
                x = currentX;
                y += lineH;
                height += lineH;
                lineH = 0;
                offsets = Dispatcher.appendIntArray(offsets, 0, 0);
            } else {
                int w = itemWidth(item);
                int h = itemHeight(item);

                // Wrapping is off when wrapWidth is set, so items may run past maxWidth.
                if (wrapWidth == 0 && x + w > maxWidth) {
                    x = currentX;
                    y += lineH;
                    height += lineH;
                    lineH = 0;
                }

                // Each item gets its pair even at x 0 on a new line; markers and rules above
                // append their own pairs so indexes stay aligned with items.
                offsets = Dispatcher.appendIntArray(offsets, x, y);
                lineH = Lists.max(lineH, h);
                x += w;
            }
        }

        // Adds the last line, which no newline marker closed.
        height += lineH;
        return this;
    }

    /**
     * Right edge of the widest laid-out item plus 4 pixels of padding; reads offsets, so
     * layoutItems must have run for the current items.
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

    /**
     * With no fixed wrap width, the unwrapped sum plus 4; this ignores any wrapping done by
     * layoutItems.
     */
    public final int getWidth() {
        return (wrapWidth == 0 ? (4 + width) : wrapWidth);
    }

    /**
     * Unless fixedHeight, at least Registry int 1464 plus 4: with height 10 and a value of 16 the
     * result is 20.
     */
    public final int getHeight() {
        return fixedHeight ? height
                : 4 + Lists.max(height, Registry.getInt(1464));
    }

    /**
     * Pixel offsets match getHeight: 2 pixels of padding on each side, and the panel is as tall
     * as getHeight.
     */
    public final void paint(Painter canvas, int x, int y, int clipW, boolean focused, boolean noBg) {
        if (kind == ITM_IMAGE) {
            canvas.drawImage((Painter) data, x, y);
            return;
        }

        // The background panel is drawn only when unfocused and both colors are nonzero.
        if (!focused && colorFill != 0 && colorStroke != 0) {
            canvas.drawPanel(x, y, clipW, getHeight(), colorFill, colorStroke, noBg);
        }

        int count = Lists.size(items);

        for (int idx = 0; idx < count; idx++) {
            Object item = items.elementAt(idx);
            isNewlineMarker(item);

            if (isInteger(item)) {
                Dispatcher.doNothing();
                int color = ((Integer) item).intValue();

                // Rules of color 0 take height at layout but are not drawn.
                if (color != 0) {
                    canvas.setColor(color);
                    int ruleY = y + 4 + offsets[1 + (idx << 1) + 1];
                    canvas.drawRect(x, ruleY, clipW, 0);
                }
            } else if (!isBreakMarker(item)) {
                paintItem(canvas, item,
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
     * run whose metrics give width, height, start, length, font and color at indexes 0 to 5.
     */
    private final void paintItem(Painter canvas, Object item, int x,
                                 int offset, int y, int clipW) {
        int drawX = x + offset;

        if (item instanceof int[]) {
            int[] info = (int[]) item;

            if (info.length == 3) {
                int iconId = info[2];
                int left = drawX;
                int right = x + clipW - 16;

                // Icon 244 ignores its laid-out x and sits 16 pixels in from the right edge of
                // clipW.
                drawX = (iconId != 244) ? left : right;

                // Centered rows move icons down by half of Registry int 1464.
                int centerY = centered
                        ? Registry.getInt(1464) / 2 : 0;

                canvas.drawIcon(iconId, drawX,
                        y + Screens.textOffset() + centerY);

                return;
            }

            if (info.length == 2) {
                int barHeight = info[1];
                int colorIdx = 13;

                // The bar runs in color 13 from its x to 3 pixels short of clipW.
                int width = clipW - drawX - 3;

                canvas.setColor(colorIdx).drawRect(drawX, y, width, barHeight);
            }

            return;
        }

        Object[] pair = (Object[]) item;
        String label = (String) pair[0];
        int[] meta = (int[]) pair[1];

        int fontId = meta[4];

        Painter font = Registry.getFontHolder(fontId);

        canvas.setFont(font).setColor(meta[5]).drawText(label, meta[2], meta[3], drawX, y);

        // Fonts 3 and 5 add a zero-height line across the text width, at half of Registry int 1464
        // below y for font 3 and at the full value for font 5.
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
     * Fills a strip at the right edge in color 12, as tall as getHeight. Its width is 15 plus the
     * widths of all items after the first break marker: icon 375 at 18 pixels plus a 6-pixel
     * separator gives 39.
     */
    public final void paintBorder(Painter canvas, int x, int y) {
        int width = 15;

        boolean markerFound = false;
        int size = items.size();

        for (int n = 0; n < size; n++) {
            Object item = items.elementAt(n);

            if (!markerFound) {
                // The break marker itself adds no width, since only later items are summed.
                markerFound = isBreakMarker(item);
            } else {
                width += itemWidth(item);
            }
        }

        if (width > 0) {
            int screenWidth = Registry.getInt(1552);
            // Registry int 1552 is taken as the screen width, so the strip ends at x plus that
            // value.
            int stripX = x + screenWidth - width;
            canvas.setColor(12);
            canvas.fillRect(stripX, y, width, getHeight());
        }
    }

    /**
     * Changes the recorded icon array in place: 24 becomes 25 and any other code becomes 24. Does
     * nothing when no mark was recorded.
     */
    public final void toggleMark() {
        if (-1 != markIndex) {
            int[] icon = (int[]) items.elementAt(markIndex);
            int code = 24;
            if (icon[2] == 24) {
                code = 25;
            }
            icon[2] = code;
        }
    }
}
