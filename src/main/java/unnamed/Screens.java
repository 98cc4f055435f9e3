package unnamed;

import java.util.Vector;

/**
 * Static screen factory and stack. A screen description is a run of Registry int slots from an id
 * n (1628..5598):
 *   n+0 title text id (0 = none), n+1 action id that gets the chosen row (Engine; callers patch it,
 *   as BufferPool.storeResult does), n+2 kind (also the menu type), n+3 layout flags,
 *   n+4 layout mode, n+5 appearance, n+6 style, n+7 header icon (-1 = no header),
 *   n+8 subtitle text id (0 = none), n+9 field count, then the field records that BufferPool.processCommands/storeField walk: a
 *   type word and its parameters. Every record but type 12 becomes one row, in order:
 *   1 [text, value] text row; 2 [text, checked] check row; 3 [text, options text (NUL-separated),
 *   selected] options row; 4 [text] label; 5 [label, max length, input flags, mode, value slot,
 *   (mode 2: three hash parameters and the hash)] edit row; 6 [text] plain row; 7 [text, value,
 *   icon] icon row; 8 [icon, text, value] row that forwards moves to the text view; 9 [link text,
 *   key slot, url text] link row; 10 [text slot] alt-text row; 11 [colour] rule; 12 [length,
 *   flag, row records] rows shown only while the flag (not 0) is set (the length counts from itself
 *   to the block's end); 13 [record address] row from a shared record; 15 [label, value text, count,
 *   icon, align] labelled count row. "slot" parameters hold the string slot a value is kept in.
 * Layout flag bits: 1 list view, 2 soft key bar, 4 no wrap-around, 8 left goes back, 16 range
 * scroll indicator, 32 status row.
 */
public final class Screens {

    // Shown screens, bottom first
    private static final Vector stack = new Vector();
    // Screens on the stack that were shown as popups
    private static final Vector popups = new Vector();

    public static final ScrollMenu create(int id) {
        // Read once: bit 1 goes to the constructor, bits 4, 8 and 16 to the fields below, and the
        // whole word stays for hasStatusBar (bit 32).
        int flags = Registry.getInt(id + 3);
        ScrollMenu menu = new ScrollMenu(Registry.getInt(id + 4), Registry.getInt(id + 5),
                Registry.getInt(1552), Registry.getUsableHeight(), (flags & 1) != 0);
        menu.baseIndex = id;
        menu.kind = Registry.getInt(id + 2);
        // type starts equal to kind; hasScreen matches on kind.
        menu.type = menu.kind;
        menu.style = Registry.getInt(id + 6);
        menu.layoutFlags = flags;
        menu.noWrap = (flags & 4) != 0;
        menu.leftGoesBack = (flags & 8) != 0;
        menu.rangeIndicator = (flags & 16) != 0;
        int title = Registry.getInt(id);
        int subtitle = Registry.getInt(id + 8);
        // A title or a subtitle alone is enough for the info line; the missing one is passed as
        // null.
        if (title != 0 || subtitle != 0) {
            menu.setIconInfo(title != 0 ? Registry.getString(title) : null,
                    subtitle != 0 ? Registry.getString(subtitle) : null, 0, 0, -1);
        }
        int icon = Registry.getInt(id + 7);
        // The header needs a title, so an icon without one is dropped.
        if (icon >= 0 && title != 0) {
            menu.setHeader(icon, Registry.getString(title));
        }
        int i = id + 9;
        int count = Registry.getInt(i++);
        // count counts records, and a type 12 block is one record however many rows it holds.
        while (--count >= 0) {
            if (Registry.getInt(i) == 12) {
                // a block whose rows show only while its flag is set (MenuController.showSendOptions
                // sets 1348, GpsTracker.showMessage 1535); flag 0 keeps records other code reads
                // (the main screen's 2738); forms skip it (processCommands)
                int end = i + Registry.getInt(i + 1) + 1;
                int flag = Registry.getInt(i + 2);
                // The flag is a setting id tested with isTrue; a hidden block is skipped whole by
                // jumping to end.
                if (flag != 0 && Registry.isTrue(flag)) {
                    for (i += 3; i < end; ) {
                        i = addField(menu, i);
                    }
                }
                // Set to end even after the rows, so a row that reads past the block cannot shift
                // the next record.
                i = end;
                continue;
            }
            i = addField(menu, i);
        }
        if ((flags & 2) != 0) {
            // Bit 2 prepares the soft key bar only after every row is in.
            menu.prepare();
        }
        return menu;
    }

    // Adds the row of the field record at i; returns the index past the record
    private static int addField(ScrollMenu menu, int i) {
        // i moves past the type word; each case returns i past its own parameters.
        int type = Registry.getInt(i++);
        switch (type) {
            case 1:
                menu.addTextItem(-1, Registry.getString(Registry.getInt(i)), Registry.getInt(i + 1));
                return i + 2;
            case 2:
                menu.addItem(RichElement.createCheck(Registry.getString(Registry.getInt(i)), Registry.getInt(i + 1) != 0));
                return i + 2;
            case 3:
                // The options are one NUL-separated string; the selected index is the third
                // parameter.
                menu.addItem(RichElement.createOptions(Lists.split(Registry.getString(Registry.getInt(i + 1)), '\0'),
                        Registry.getInt(i + 2), Registry.getString(Registry.getInt(i))));
                return i + 3;
            case 4:
                menu.addLabel(Registry.getString(Registry.getInt(i)));
                return i + 1;
            case 5: {
                boolean hashed = Registry.getInt(i + 3) == 2;
                // A hashed value (mode 2) is never shown again, so the row starts empty; so does
                // an empty slot (the text box takes the row's text)
                String value = hashed ? Registry.getAppName() : Lists.nullToEmpty(Registry.getString(Registry.getInt(i + 4)));
                menu.addItem(RichElement.createMedia(Registry.getString(Registry.getInt(i)), value,
                        Registry.getInt(i + 1), Registry.getInt(i + 2), null));
                // Mode 2 records have three more words, so the next record starts 8 words on.
                return i + (hashed ? 8 : 5);
            }
            case 6:
                menu.addPlainItemByRes(Registry.getInt(i));
                return i + 1;
            case 7:
                menu.addItemByResId(Registry.getInt(i + 2), Registry.getInt(i), Registry.getInt(i + 1));
                return i + 3;
            case 8:
                menu.addSpecialItem(Registry.getInt(i), Registry.getInt(i + 1), Registry.getInt(i + 2));
                return i + 3;
            case 9:
                menu.addItem(RichElement.createPair(Registry.getString(Registry.getInt(i)),
                        Registry.getString(Registry.getInt(i + 1)), Registry.getString(Registry.getInt(i + 2))));
                return i + 3;
            case 10:
                // Two lookups: the parameter names a slot whose int is the string slot.
                menu.addItem(RichElement.createAltText(Registry.getString(Registry.getInt(Registry.getInt(i)))));
                return i + 1;
            case 11:
                menu.addItem(RichElement.createNewline().addRepeated(1, Registry.getInt(i)));
                return i + 1;
            case 13:
                // Only the address word is consumed; the shared record's own length does not move
                // i. A shared record of type 13 is followed again.
                addField(menu, Registry.getInt(i));
                return i + 1;
            case 15:
                menu.addFormattedItem(Registry.getInt(i + 3), Registry.getInt(i), Registry.getInt(i + 1),
                        Registry.getInt(i + 2), Registry.getInt(i + 4));
                return i + 5;
            default:
                // Like storeField, an unknown record has no parameters but still takes a row
                menu.addItem(RichElement.createNewline());
                return i;
        }
    }

    // An id below the descriptions (1628) is the kind of an empty list menu its caller fills
    public static final ScrollMenu createMenu(int id) {
        // 1628 is the first description id.
        if (id >= 1628) {
            return create(id);
        }
        ScrollMenu menu = new ScrollMenu(0, 0, Registry.getInt(1552), Registry.getUsableHeight(), true);
        menu.kind = menu.type = id;
        return menu;
    }

    // Top screen, or null when nothing is shown
    public static final ScrollMenu current() {
        synchronized (stack) {
            return stack.size() > 0 ? (ScrollMenu) stack.lastElement() : null;
        }
    }

    public static final RichElement getFocused() {
        ScrollMenu menu = current();
        return menu != null ? menu.getFocusedItem() : null;
    }

    /**
     * Pushes a screen. A screen rebuilt from the description of the top screen replaces it, so
     * refreshing a list does not stack copies.
     */
    public static final void show(ScrollMenu menu) {
        synchronized (stack) {
            ScrollMenu top = current();
            // Only a non-popup top with the same nonzero description id is replaced; popups and
            // screens with id 0 always stack.
            if (top != null && menu.baseIndex != 0 && top.baseIndex == menu.baseIndex && !popups.contains(top)) {
                remove(top);
            }
            stack.addElement(menu);
        }
        // Called outside the stack lock.
        shown();
    }

    public static final void replaceScreen(ScrollMenu menu) {
        synchronized (stack) {
            ScrollMenu top = current();
            if (top != null) {
                remove(top);
            }
            stack.addElement(menu);
        }
        shown();
    }

    // Shows a menu shrunk to its content and centred over the screens below it
    public static final void showPopup(ScrollMenu menu) {
        menu.fitToContent();
        // Example: a 200-pixel-wide menu on a 240-pixel screen goes to x 20.
        menu.setPosition((Registry.getInt(1552) - menu.width) >> 1, (Registry.getUsableHeight() - menu.height) >> 1);
        synchronized (stack) {
            // Recorded as a popup so that show() never replaces it and visible() also paints the
            // screen below it.
            popups.addElement(menu);
            stack.addElement(menu);
        }
        shown();
    }

    // Closes the top screen; returns it, or null when nothing is shown
    public static final ScrollMenu goBack() {
        ScrollMenu top;
        synchronized (stack) {
            if ((top = current()) != null) {
                remove(top);
            }
        }
        // A repaint is asked for even when nothing was shown.
        InputState.repaintNeeded = true;
        return top;
    }

    // Closes the screen wherever it is on the stack; false when it is not shown
    public static final boolean close(ScrollMenu menu) {
        boolean shown;
        synchronized (stack) {
            // Checked first because removing a screen that is not on the stack does nothing.
            shown = stack.contains(menu);
            remove(menu);
        }
        InputState.repaintNeeded = true;
        return shown;
    }

    // True when a screen of that kind is on the stack
    public static final boolean hasScreen(int kind) {
        synchronized (stack) {
            // A screen at any depth counts, not only the top one.
            for (int i = stack.size(); --i >= 0; ) {
                if (((ScrollMenu) stack.elementAt(i)).kind == kind) {
                    return true;
                }
            }
        }
        return false;
    }

    // The top screen reserves the 17-pixel status row (layout flag 32)
    public static final boolean hasStatusBar() {
        ScrollMenu top = current();
        return top != null && (top.layoutFlags & 32) != 0;
    }

    // Offset that centres a 16-pixel icon on a text line
    public static final int textOffset() {
        // Example: a 20-pixel line gives 2; lines under 16 pixels give 0.
        int offset = (Registry.getInt(1464) - 16) >> 1;
        return offset > 0 ? offset : 0;
    }

    static final boolean isPopup(ScrollMenu menu) {
        return popups.contains(menu);
    }

    // Screens to paint, bottom first: the top full screen and the popups above it
    static final ScrollMenu[] visible() {
        synchronized (stack) {
            int first = stack.size();
            // Walks down over popups to the nearest full screen. Index 0 is always painted, popup
            // or not, and an empty stack gives an empty array. [A, B, C popup] paints B and C.
            while (--first > 0 && popups.contains(stack.elementAt(first))) {
            }
            if (first < 0) {
                first = 0;
            }
            ScrollMenu[] shown = new ScrollMenu[stack.size() - first];
            for (int i = 0; i < shown.length; i++) {
                shown[i] = (ScrollMenu) stack.elementAt(first + i);
            }
            return shown;
        }
    }

    // Closes the screens above the one that holds the row; nothing when no screen holds it
    public static final void backTo(Object row) {
        synchronized (stack) {
            // Searched from the top, so the topmost screen holding the row is the one kept.
            for (int i = stack.size(); --i >= 0; ) {
                Vector items = ((ScrollMenu) stack.elementAt(i)).items;
                if (items != null && items.contains(row)) {
                    while (stack.size() > i + 1) {
                        remove((ScrollMenu) stack.lastElement());
                    }
                    break;
                }
            }
        }
        InputState.repaintNeeded = true;
    }

    private static void remove(ScrollMenu menu) {
        // Both lists stay in step; removing a full screen from popups changes nothing.
        stack.removeElement(menu);
        popups.removeElement(menu);
    }

    // Brings the canvas back when another displayable is up, and asks for a repaint
    private static void shown() {
        MainCanvas canvas = Registry.getMainCanvas();
        // The display is switched only when the canvas is not the current screen.
        if (canvas != null && !canvas.isShown()) {
            Registry.setPendingScreen(canvas);
        }
        InputState.repaintNeeded = true;
    }
}
