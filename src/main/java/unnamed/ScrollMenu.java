/*
 * Keeps a scrolling list of RichElement rows and paints it through a Painter with an optional
 * frame, header, scrollbar, soft-key bar and title bar. Rows enter through insertItem, which lays
 * each row out either in one column (mode 0) or wrapped into rows, and stores its x,y pair in
 * itemPositions while growing contentHeight. recalculateLayout turns width, height, the header and
 * the soft-key bar into the inner geometry that painting, scrolling and hit testing read. Key and
 * pointer handlers move cursorIndex and scrollOffset. Type 9 menus instead toggle the picked flag
 * of kind 14 option rows, and appearance 6 forwards input to GpsTracker and MapInput. The static
 * methods at the end fetch two pages over the network in turn and store the replies in a shared
 * argument array.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Scrollable menu of rich elements with optional header, soft key bar, title bar and scrollbar
public final class ScrollMenu {

    // Position
    private int x;
    public int y;
    // Size
    public int width;
    public int height;
    // Menu type (selects frame, overlays and touch behaviour)
    public int type;
    // Layout mode: 0=single column, otherwise items wrap into rows; 2 also skips drawing the frame
    private int mode;
    /**
     * Public and neither read nor written anywhere in this class.
     */
    public int layoutFlags;
    // Header element (title)
    private RichElement header;
    // Flag: items are focusable with a cursor
    public boolean isListView;
    // Show scrollbar
    private boolean showScrollBar;
    // Scroll offset
    public int scrollOffset;
    // Focused item index
    public int cursorIndex;
    // Content total height
    private int contentHeight;
    // Menu items
    public Vector items;
    // Packed item positions (x, y pairs)
    private int[] itemPositions;
    // Soft key bar contents (icon ids and labels)
    public Vector softKeys;
    // Header height
    private int headerHeight;
    // Scrollbar X offset
    private int scrollbarOffset;
    // Scrollbar Y offset
    private int innerOffsetY;
    // Scrollbar thumb height
    private int scrollbarHeight;
    // Content visible height
    public int visibleHeight;
    // Content top offset
    private int innerMargin;
    // Inner width
    public int innerWidth;
    // Scrollbar track height
    private int innerHeight;
    // Appearance type (6 and 4 hand drawing and input to embedded views)
    public int appearanceType;
    /**
     * Set together by setIconInfo and passed back unchanged by restoreIcon, so resetting the
     * titles keeps the icon position and id.
     */
    public int iconX;
    public int iconY;
    public int iconId;
    // Title
    public String title;
    // Subtitle
    public String subtitle;
    // Flag: moving up goes back instead of moving the cursor
    public boolean leftGoesBack;
    // Twice the wider title text width
    private int titlesWidth;
    // Flag: when set, focus does not wrap around at the ends
    public boolean noWrap;
    // Last drag point X (for drag tracking)
    private int lastDragX;
    // Last drag point Y (for drag tracking)
    private int lastDragY;
    // Flag: pointer is pressed (for drag)
    private boolean isPressed;
    // Scroll total range
    private int scrollRange;
    // Scroll position value
    private int scrollPos;
    // Use the range/position scroll indicator instead of the content scrollbar
    public boolean rangeIndicator;
    // Screen description id this menu was built from (Screens.create); its fields start at +9
    public int baseIndex;
    // Screen kind and style ids from the description (small action ids, e.g. 4, 41, 43)
    public int kind;
    /**
     * Compared with 41 and 193 through Screens.current().style in handlePointerPress, which keeps
     * such screens open on an outside tap.
     */
    public int style;
    // Action id to run next for this screen (0 = none), set by row selection and handlers
    public int nextAction;
    // Flag: the rows were put in their final order before the screen was shown (BufferPool.resetState)
    public boolean sorted;
    // Flag: the selection and scroll position were restored after the screen was shown
    public boolean ready;

    // Set scroll bar range and position
    public final void setScrollBarRange(int range, int pos) {
        // Only paintScrollIndicator reads these, and only when rangeIndicator is set; a range of 0
        // makes it draw nothing.
        scrollPos = pos;
        scrollRange = range;
    }
    
    // Constructor
    public ScrollMenu(byte b) {
        // Allocates neither items nor itemPositions. Mode 2 makes paint skip the frame, header,
        // rows, scrollbar, soft keys and title, so only the type and appearance overlays are
        // drawn.
        mode = 2;
        appearanceType = 0x3F;
    }

    // Release pooled vectors
    public final void releaseItems() {
        // softKeys is null unless prepare created it, and both vectors go back to BufferPool in
        // this order.
        BufferPool.releaseVector(softKeys);
        BufferPool.releaseVector(items);
    }
    
    // Create soft key bar when enabled
    public final ScrollMenu prepare() {
    	// When Registry flag 245 is false, softKeys stays null, no bar is painted and the viewport
    	// keeps its full height. Otherwise the layout is recomputed so the bar's height comes off
    	// the viewport.
    	if(!Registry.isTrue(245)) return this;
        softKeys = BufferPool.acquireVector();
        recalculateLayout();
        return this;
    }
    
    /**
     * itemPositions starts with 16 slots; slot 0 counts the packed ints and grows through
     * Dispatcher.appendIntArray. cursorIndex -1 means no focus until insertItem sees a valid row
     * in list view.
     */
    private ScrollMenu(int _mode, int _appearanceType, int _width, int _height) {
        items = BufferPool.acquireVector();
        itemPositions = new int[16];
        mode = _mode;
        width = _width;
        height = _height;
        appearanceType = _appearanceType;
        cursorIndex = -1;
        recalculateLayout();
    }

    public ScrollMenu(int _mode, int _appearanceType, int _width, int _height, boolean _isListView) {
        this(_mode, _appearanceType, _width, _height);
        isListView = _isListView;
    }

    /**
     * Worked example: width 100, height 80, no header, no soft keys gives scrollbarOffset 96,
     * innerHeight 76-0+3 = 79, innerMargin 1, innerWidth 93 and visibleHeight 78+1 = 79. A header
     * 12 high makes headerHeight 15, innerHeight 64, innerMargin 16 and visibleHeight 64. Any
     * change to width, height, header or softKeys must be followed by this call.
     */
    private final ScrollMenu recalculateLayout() {
        int inset = width - 4;
        int vinset = height - 4;
        headerHeight = header != null ? (header.getHeight()+ 3) : 0;
        scrollbarOffset = width - 4;
        innerOffsetY = headerHeight;
        innerHeight = vinset - innerOffsetY + 3;
        innerMargin = innerOffsetY + 1;
        innerWidth = inset - 3;
        visibleHeight = innerHeight - 1;
        if (softKeys != null) {
            // The same bar height paintSoftKeys uses: at least 16 plus a 3 px gap. With no header,
            // 19 comes off both heights, so innerHeight becomes 60 and visibleHeight 59+1 = 60.
            int h = Lists.max(Registry.getInt(1464), 16) + 3;
            innerHeight -= h;
            visibleHeight -= h;
        }
        visibleHeight++;
        return this;
    }

    // Show a centered caption: text followed by a percentage
    public final void showCaption(Object value, int labelId) {
        // Reuses the menu for one centred row. It first takes the whole usable screen less 2 px,
        // then shrinks to the row.
        items.removeAllElements();
        width = Registry.getInt(1552) - 2;
        height = Registry.getUsableHeight() - 2;
        x = 1;
        y = 1;
        recalculateLayout();
        RichElement row = RichElement.createBlank();
        String label = Registry.getString(labelId);
        // The row text is the label string, a space, the value and a percent sign. For example,
        // label "Loading" and value 40 give "Loading 40%".
        addItem(row.addTextRange(BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(label).append(' ').append(value).append('%')), 1, 44));
        rebuildItems();
        // Shrinks the height in mode 0 when more than 5 px of slack remain, and narrows the width
        // to the row's width plus 4.
        fitToContent();
        // Centring uses the shrunk size: a 240 px wide screen and a 100 px menu put x at
        // (240-100)>>1 = 70.
        setPosition((Registry.getInt(1552) - width) >> 1, (Registry.getUsableHeight() - height) >> 1);
    }
    
    /**
     * Returns null when not in list view, when there are no rows, or when cursorIndex is -1;
     * otherwise it returns the focused row's text field.
     */
    public final String getFocusedLabel() {
        if (isListView && items.size() > 0) {
            int i = cursorIndex;
            if (i >= 0) {
                RichElement entry = getItem(i);
                return entry.text;
            }
        }
        return null;
    }

    /**
     * 200 stands for "no focused row". It is also the default row value that addLabel,
     * addTitledItem and addPair assign.
     */
    public final int getFocusedValue() {
        if (isListView && items.size() > 0 && cursorIndex >= 0) {
            return getItem(cursorIndex).rowValue;
        }
        return 200;
    }

    /**
     * With cursorIndex -1, getItem returns null, so a list with rows but no focus also yields
     * null.
     */
    public final RichElement getFocusedItem() {
        if (isListView && items.size() > 0) {
            return getItem(cursorIndex);
        }
        return null;
    }

    // Get selected item (for multi-select / toggle)
    public final RichElement getSelectedItem() {
        // findSelectedOption returns items.size()+1 when no picked option row lies in view, so the
        // bounds check turns that case into null.
        if (type == 9) {
            int idx = findSelectedOption();
            if (idx < items.size()) {
                return getItem(idx);
            }
        }
        return null;
    }

    // Set header element with icon and text
    public final ScrollMenu setHeader(int _icon, String _text) {
        // The header row is the Registry string 1039 followed by the icon and text. headerHeight
        // then becomes the row height plus 3, and the viewport starts below it.
        Dispatcher.doNothing();
        header = RichElement.createBlank().addTextRange(Registry.getString(1039), 1, 0)
            .addStyledText(_icon, _text, 1, 42);
        recalculateLayout();
        return this;
    }
    
    // Insert item at index
    public final ScrollMenu insertItem(RichElement _item, int _index) {
        // Mode 0 stacks rows: each one is laid out to innerWidth and gets x 0 and y equal to the
        // contentHeight so far. Rows of heights 20, 30 and 10 get y 0, 20 and 50, and
        // contentHeight ends at 60.
        if (mode == 0) {
            _item.layoutItems(innerWidth);
            items.insertElementAt(_item, _index);
            itemPositions = Dispatcher.appendIntArray(itemPositions, 0, contentHeight);
            contentHeight += _item.getHeight();
        } else {
            // Wrap mode places the new row right after the last one on the same y, and starts a
            // new row when the new row would reach innerWidth.
            int offX = 0;
            int offY = 0;
            int last = items.size() - 1;
            if (items.size() > 0) {
                RichElement lastItem = getItem(last);
                offX = getItemX(last) + lastItem.getWidth();
                offY = getItemY(last);
            }
            // Example with innerWidth 93: the last row sits at x 40 and is 40 wide, so offX is 80.
            // A 40 wide row gives 120 >= 93, so it moves to x 0 below the last row. The next
            // line's y comes from the last row's height only, not from the tallest row on that
            // line.
            if (offX > 0 && (offX + _item.getWidth()) >= innerWidth) {
                offX = 0;
                RichElement lastItem = getItem(last);
                offY = getItemY(last) + lastItem.getHeight();
            }
            items.insertElementAt(_item, _index);
            itemPositions = Dispatcher.appendIntArray(itemPositions, offX, offY);
            // In wrap mode the content height is the bottom of the newest item, which assumes
            // items are appended; an insert before the end still appends its pair at the tail of
            // itemPositions.
            contentHeight = offY + _item.getHeight();
        }
        // The thumb size is recomputed after each insert because contentHeight has changed.
        updateScrollbar();
        // The first valid row to arrive in list view takes focus. The index is size-1, which is
        // the new row only when it was appended.
        if (isListView && cursorIndex < 0 && _item.isValid()) {
            cursorIndex = items.size() - 1;
        }
        return this;
    }

    // Add items from array
    public final ScrollMenu addItems(RichElement[] items) {
        // A null array adds nothing and returns the menu unchanged.
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                addItem(items[i]);
            }
            return this;
        } else {
            return this;
        }
    }

    /**
     * Appending keeps the y values in itemPositions in index order, which the binary searches and
     * the early stop in paintItems depend on.
     */
    public final ScrollMenu addItem(RichElement item) {
        return insertItem(item, items.size());
    }

    // Fit menu size to content
    public final ScrollMenu fitToContent() {
        // Only mode 0 shrinks, and only with more than 5 px of slack. With visibleHeight 79,
        // contentHeight 60 and no header, height becomes 64. Width never grows here:
        // recalculateWidth takes the smaller of the current width and the widest row plus 4.
        if ((visibleHeight - contentHeight) > 5 && mode == 0) {
            height = headerHeight + contentHeight + 4;
            recalculateLayout();
        }
        recalculateWidth();
        return this;
    }
    
    // Paint menu (entire layout)
    public final void paint(Painter g, boolean drawBottomBar, boolean active) {
        // In mode 2 nothing inside this block is drawn; the overlays below still run.
        if (mode != 2) {
            // Inset types also make the focus highlight in paintItems one pixel narrower on each
            // side.
            boolean inset = (this.type == 2 || this.type == 3 || this.type == 4 || this.type == 10 || this.type == 11);
            
            // Draw background
            if (type != 7 && type != 8) {
                // drawBottomBar selects frame style 1 and leaves room for paintTitle; otherwise
                // style 2 is used.
                g.drawFrame(x, y, width, height, drawBottomBar ? 1 : 2, active, inset);
            } else {
                g.drawPlainFrame(x, y, width, height);
            }
            
            // Draw header
            paintHeader(g);
            
            // Draw items
            paintItems(g, active, inset);
            
            // Draw scrollbar
            paintScrollbar(g);
            
            // Draw soft keys
            if (softKeys != null) {
                paintSoftKeys(g);
            }
            
            // Draw title bar if requested
            if (drawBottomBar) {
                paintTitle(g);
            }
        }
        
        // Draw overlay
        if (type == 1 || type == 12) {
            // Types 1 and 12 draw MenuController's background after the menu; these are also the
            // types that an outside tap never dismisses.
            MenuController.paintBackground(g);
        }
        
        // Draw embedded view content
        if (appearanceType == 6) {
            // The embedded views are clipped to the row viewport below the header, across the full
            // menu width, and drawn last so they sit over the row area.
            int startY = y + innerMargin;
            g.clip(x, startY, width, visibleHeight);
            Background.drawBackground(g, startY);
        } else if (appearanceType == 4) {
            g.clip(x, y + innerMargin, width, visibleHeight);
            MenuController.paintSelection(g);
        }
    }

    // Paint soft keys bar at bottom
    // Reads icon ids and labels from softKeys vector
    private final void paintSoftKeys(Painter g) {
        // The bar spans the whole screen width at the bottom of the usable height, not just the
        // menu. Icons before the first label start at x 3, and the label goes at the running
        // position. After a label, later icons are placed 18 px apart leftwards from the screen
        // edge. With screen width 240 and keys [icon a, "Back", icon b, icon c], a is drawn at 3,
        // "Back" at 21, b at 222 and c at 204.
        int btnH = Lists.max(Registry.getInt(1464), 16);
        int screenH = Registry.getUsableHeight();
        int softKeyStartY = screenH - btnH - 3;
        int screenW;
        g.clip(0, softKeyStartY, screenW = Registry.getInt(1552), btnH + 3)
            .setColor(15)
            .fillRect(0, softKeyStartY, screenW, btnH + 3)
            .setColor(0)
            .setFont(Registry.getFontHolder(0));
        Vector keys = softKeys;
        // Set once a text label has been drawn; later icons are right-aligned
        boolean afterLabel = false;
        // Cursor position
        int pos = 3;
        // Icon Y position
        int iconY = screenH - btnH - 1 + Screens.textOffset();
        for (int i = 0; i < keys.size(); i++) {
            Object key = keys.elementAt(i);
            if (key instanceof Integer) {
                if (afterLabel) {
                    Dispatcher.doNothing();
                    int icon = ((Integer)key).intValue();
                    pos -= 18;
                    g.drawIcon(icon, pos, iconY);
                } else {
                    Dispatcher.doNothing();
                    g.drawIcon(((Integer)key).intValue(), 3, iconY);
                    pos += 18;
                }
            } else {
                afterLabel = true;
                Dispatcher.doNothing();
                g.drawString((String)key, pos, screenH - btnH - 1, Graphics.TOP | Graphics.LEFT);
                // Cursor jumps to screen width (right-align the rest)
                pos = screenW;
            }
        }
    }

    /**
     * Precondition in list view: at least one row is valid, because the scan has no end check.
     * goFirst is the variant that stops at the end and sets -1.
     */
    private void resetFocusToTop() {
        setScrollOffset(0);
        cursorIndex = 0;
        if (isListView) {
            while (true) {
            	if (getItem(cursorIndex).isValid()) break;
                cursorIndex++;
            }
        }
    }

    /**
     * Used by scrollUp when wrapping from the top. In list view the cursor goes to the last row
     * whether or not it is valid, and the view shows the end of the content.
     */
    private void jumpToLast() {
        if (isListView) {
            cursorIndex = items.size() - 1;
            setScrollOffset(contentHeight - visibleHeight);
            if (scrollOffset < 0) {
                setScrollOffset(0);
            }
        } else {
            if (contentHeight < visibleHeight) {
                setScrollOffset(0);
            } else {
                if(((RichElement)items.lastElement()).getHeight() < visibleHeight) {
                	setScrollOffset(contentHeight - visibleHeight);
                } else {
                    int[] offsets = itemPositions;
                    // offsets[0] counts the packed ints, so with 3 rows it is 6 and offsets[6] is
                    // the y of row 2; a row taller than the viewport is shown from its top.
                    setScrollOffset(offsets[offsets[0]]);
                }
            }
        }
    }
    
    /**
     * leftGoesBack takes priority over every other case. Appearance 6 only records 1 in Registry
     * slot 1587. Mode 1 steps the cursor back one row without checking validity, and other modes
     * do nothing.
     */
    public final void moveUp() {
        if (leftGoesBack) {
            Screens.goBack();
        }
        else if (appearanceType == 6) {
            Registry.setInt(1587, 1);
        }
        else if (mode == 1) {
            int itemCount = items.size();
            if (itemCount == 0)
                return;
            // Adding itemCount before the modulo keeps the result non-negative, so from index 0 of
            // 5 items it wraps to 4.
            cursorIndex = (cursorIndex + itemCount - 1) % itemCount;
            ensureFocusVisible();
        }
    }
    /**
     * Rows at x 0, 40 and 0: cursor 0 gives false because row 1 is further right on the same line,
     * and cursor 1 gives true because row 2 starts a new line. The last row wraps to index 0,
     * which is not greater, so it is a row end. An empty list counts as a row end.
     */
    public final boolean isRowEnd() {
        int itemCount = items.size();
        if (itemCount == 0)
            return true;
        int cursorPos = cursorIndex;
        int nextItem = (cursorPos + 1) % itemCount;
        if (nextItem > cursorPos && getItemX(nextItem) > getItemX(cursorPos))
            return false;
        return true;
    }
    /**
     * For cursor 0 the previous index wraps to the last row, which is not smaller, so the first
     * row always counts as a row start.
     */
    public final boolean isRowStart() {
        int itemCount = items.size();
        if (itemCount == 0)
            return true;
        int cursorPos = cursorIndex;
        int prevItem = (cursorPos + itemCount - 1) % itemCount;
        // Reverse of isRowEnd: a smaller index with a smaller x is on the same row, so false is
        // returned.
        if (prevItem < cursorPos && getItemX(prevItem) < getItemX(cursorPos))
            return false;
        return true;
    }
    /**
     * A focused row whose selectable flag is set (see addSpecialItem) hands the move to
     * TileLoader.scrollUp before any mode or appearance is checked.
     */
    public final void moveDown() {
        RichElement focusedItem = getFocusedItem();
        if (null != focusedItem && focusedItem.selectable) {
        	TileLoader.scrollUp();
            return;
        }
        else if (appearanceType == 6) {
            Registry.setInt(1587, 0);
            return;
        } else if (appearanceType == 4) {
            // Appearance 4 moves right only within the current line. From the last row of a line
            // nothing happens, because the next row has a smaller or equal x or the index wraps to
            // 0.
            int itemCount = items.size();
            if (itemCount == 0)
                return;
            int cursorPos = cursorIndex;
            int nextItem = (cursorPos + 1) % itemCount;
            if (nextItem > cursorPos && getItemX(nextItem) > getItemX(cursorPos)) {
                cursorIndex = nextItem;
                ensureFocusVisible();
                return;
            } else {
                return;
            }
        }
        else if (mode == 1) {
            // Mode 1 steps forward and wraps to 0 after the last row, without checking validity.
            int itemCount = items.size();
            if (itemCount == 0)
                return;
            int cursorPos = cursorIndex;
            cursorIndex = (cursorPos + 1) % itemCount;
            ensureFocusVisible();
            return;
        } else {
            return;
        }
    }
    
    
    // Page up
    public final int pageUp() {
        // Returns 0 on every path. The offset moves up by a viewport plus 20 px, so from 200 with
        // visibleHeight 79 it goes to 101. It is clamped at 0.
        int itemCount = items.size();
        if (itemCount == 0) {
            return 0;
        }
        if (!isListView) {
            setScrollOffset(scrollOffset - visibleHeight - 20);
            if (scrollOffset < 0) {
                setScrollOffset(0);
            }
        } else {
            setScrollOffset(scrollOffset - visibleHeight - 20);
            if (scrollOffset < 0) {
                setScrollOffset(0);
            }
            // In list view the cursor goes to the top visible row. If that row is cut off at the
            // top and fits in the viewport, the view moves up to show its top.
            int topIndex = getTopIndex();
            cursorIndex = topIndex;
            RichElement topItem = getItem(topIndex);
            int itemHeight = topItem.getHeight();
            int itemY = getItemY(cursorIndex);
            if (itemHeight < visibleHeight && scrollOffset > itemY) {
                setScrollOffset(itemY);
            }
        }
        ensureFocusVisible();
        return 0;
    }

    // Page down
    public final int pageDown() {
        // The step is a viewport minus 20 px, so 20 px of the old page stay in view: from 101 with
        // visibleHeight 79 the offset goes to 160.
        int itemCount = items.size();
        if (itemCount == 0) {
            return 0;
        }
        lastFocusableIndex();
        setScrollOffset(scrollOffset + visibleHeight - 20);
        if (!isListView) {
            // Outside list view the offset is clamped to the end of the content, and to 0 when the
            // content is shorter than the viewport.
            setScrollOffset(Lists.min(contentHeight - visibleHeight, scrollOffset));
            if (contentHeight < visibleHeight) {
                setScrollOffset(0);
            }
        } else {
            // In list view the limit is the bottom of the last row, and the cursor then moves to
            // the last visible row. lastFocusableIndex steps back one row when that row is cut off
            // and not valid.
            RichElement lastItem = getItem(itemCount - 1);
            int lastItemY = getItemY(itemCount - 1);
            int endY = lastItemY + lastItem.getHeight();
            if (scrollOffset > (endY - visibleHeight)) {
                setScrollOffset(endY - visibleHeight);
            }
            if (scrollOffset < 0) {
                setScrollOffset(0);
            }
            int lastVisibleIndex = lastFocusableIndex();
            cursorIndex = lastVisibleIndex;
            RichElement lastVisibleItem = getItem(lastVisibleIndex);
            int lastVisibleHeight = lastVisibleItem.getHeight();
            int lastVisibleY = getItemY(cursorIndex);
            if (lastVisibleHeight < visibleHeight && scrollOffset > lastVisibleY) {
                setScrollOffset(lastVisibleY);
            }
        }
        ensureFocusVisible();
        return 0;
    }

    // Go to first item
    public final int goFirst() {
        // Unlike resetFocusToTop, this scan stops at the end of the list and is followed by
        // ensureFocusVisible.
        setScrollOffset(0);
        cursorIndex = 0;
        if (isListView) {
            // Unlike resetFocusToTop, with no focusable item the cursor stays off the rows (-1).
            while (true) {
                if (cursorIndex == items.size()) {
                    cursorIndex = -1;
                    return 0;
                }
                if (getItem(cursorIndex).isValid()) {
                    break;
                }
                cursorIndex++;
            }
        }
        ensureFocusVisible();
        return 0;
    }

    // Go to last item
    public final int goLast() {
        // Same positioning as jumpToLast, plus ensureFocusVisible for the cursor; returns 0.
        if (isListView) {
            cursorIndex = items.size() - 1;
            setScrollOffset(contentHeight - visibleHeight);
            if (scrollOffset < 0) {
                setScrollOffset(0);
            }
        } else {
            if (contentHeight < visibleHeight) {
                setScrollOffset(0);
            } else {
                if (((RichElement)items.lastElement()).getHeight() < visibleHeight) {
                	setScrollOffset(contentHeight - visibleHeight);
                } else {
                    int[] offsets = itemPositions;
                    // Same as in jumpToLast: offsets[offsets[0]] is the y of the last pair, so
                    // a tall last item is shown from its top.
                    setScrollOffset(offsets[offsets[0]]);
                }
            }
        }
        ensureFocusVisible();
        return 0;
    }


    // Check if cursor is on first focusable item
    // Returns true if cursor is at index 0 or all items before are non-focusable
    private final boolean isFirstFocusable() {
        // Scans backwards past rows that are not valid. With cursor 3, if rows 0 to 2 are all not
        // valid the result is true; if row 1 is valid it is false.
        if (cursorIndex == 0) {
            return true;
        }
        int i = cursorIndex;
        do {
            if (--i < 0) {
                return true;
            }
        } while (!getItem(i).isValid());
        return false;
    }

    // Scroll up / move cursor up
    public final void scrollUp() {
        // Appearance 6 only records 2 in Registry slot 1587; nothing scrolls.
        if (appearanceType == 6) {
            Registry.setInt(1587, 2);
            return;
        }
        if (items.size() == 0) {
            return;
        }
        if (isListView) {
            int curX = getItemX(cursorIndex);
            int curY = getItemY(cursorIndex);
            
            // Grid case, scanning backwards. The first row met with another y is remembered as the
            // previous line. It stops on a row in the same column or at the start (x 0) of another
            // line. Lines of rows 0,1,2 at x 0,40,80 and rows 3,4 at x 0,40: from row 4 the scan
            // skips row 3 (same line) and row 2, and lands on row 1 (x 40). If the scan reaches a
            // line above the previous one, the previous line's last row is chosen.
            if (mode != 0) {
                // Grid/wrap mode: find item on previous row
                int prevRow = -1;
                int prevRowY = 0;
                int i = cursorIndex;
                while (--i >= 0) {
                    int iY = getItemY(i);
                    if (iY != curY) {
                        if (prevRow == -1) {
                            prevRow = i;
                            prevRowY = iY;
                        } else if (iY < prevRowY) {
                            cursorIndex = prevRow;
                            ensureFocusVisible();
                            return;
                        }
                    }
                    int iX = getItemX(i);
                    if (iX == curX || (iX == 0 && iY != curY)) {
                        cursorIndex = i;
                        ensureFocusVisible();
                        return;
                    }
                }
                // Wrap to last item
                cursorIndex = items.size() - 1;
                ensureFocusVisible();
                return;
            }
            // Linear mode: scroll up
            if (curY < scrollOffset) {
                setScrollOffset(scrollOffset - 20);
            } else {
                // Moves to the nearest valid row above and scrolls no further than needed to show
                // its top. At the first focusable row it scrolls to the very top, and only when
                // already at the top does it wrap to the end, unless noWrap is set.
                if (!isFirstFocusable()) {
                    int i = cursorIndex;
                    while (--i >= 0 && !getItem(i).isValid()) {
                    }
                    cursorIndex = i;
                    setScrollOffset(Lists.min(scrollOffset, getItemY(cursorIndex)));
                } else {
                    if (scrollOffset != 0) {
                        setScrollOffset(0);
                    } else if (!noWrap) {
                        jumpToLast();
                    }
                }
            }
        } else {
            // Non-list mode: scroll the viewport
            scrollPageUp();
        }
    }
    
    // Ensure the focused cursor item is visible
    public final void ensureFocusVisible() {
        // The top check runs before the bottom check, so a row taller than the viewport ends up
        // showing its bottom. Example with visibleHeight 79: a row at y 100, 30 high, with offset
        // 0 moves the offset to 51. A row at y 100, 120 high, with offset 150 goes to 100 and then
        // to 141.
        if (isListView && Lists.size(items) > 0) {
            RichElement item = getItem(cursorIndex);
            int itemHeight = item.getHeight();
            int itemY = getItemY(cursorIndex);
            if (itemY < scrollOffset) {
            	setScrollOffset(itemY);
            }
            if (scrollOffset < (itemY + itemHeight - visibleHeight)) {
            	setScrollOffset(itemY + itemHeight - visibleHeight);
            }
            if (scrollOffset < 0) {
            	setScrollOffset(0);
            }
        }
    }

    // Scroll to bottom; in type 9 also select a visible option
    public final ScrollMenu focusLast() {    	
    	// Example: contentHeight 300 and visibleHeight 79 give 221. If the second-to-last row
    	// starts at y 200, the offset becomes 200 so that row's top stays in view.
    	setScrollOffset(Lists.max(0, contentHeight - visibleHeight));
        int last = items.size();
        if (last > 1) {
        	setScrollOffset(Lists.min(scrollOffset, getItemY(last - 2)));
        }
        // For option menus it picks the last unpicked option lying in view. If there is none,
        // 1000000 is stored, which fails every lastSelected < size check. lastDirection 2 marks
        // the move as downward.
        if (type == 9) {
            int i = findLastSelectable();
            if (i < items.size()) {
                RichElement item = (RichElement)items.elementAt(i);
                item.picked = true;
                lastSelected = i;
            } else {
                lastSelected = 1000000;
            }
            lastDirection = 2;
        }
        return this;
    }

    // Scroll down / move cursor down
    public final void scrollDown() {
        // Appearance 6 hands the whole menu to GpsTracker.onMenu.
        if (this.appearanceType == 6) {
            GpsTracker.onMenu(this);
            return;
        }
        int itemCount = items.size();
        if (itemCount == 0) {
            return;
        }
        if (isListView) {
            if (mode == 0) {
                // Moves to the next valid row. If none follows, it returns without moving the
                // cursor or the view.
                if (cursorIndex < (itemCount - 1)) {
                    RichElement nextItem = null;
                    int i = cursorIndex;
                    while (true) {
                        i++;
                        if (i > itemCount) {
                            break;
                        }
                        if (i == itemCount) {
                            return;
                        }
                        nextItem = getItem(i);
                        if (nextItem.isValid()) {
                            cursorIndex = i;
                            break;
                        }
                    }
                    int nextItemHeight = nextItem.getHeight();
                    int nextItemY = getItemY(cursorIndex);
                    // Example: offset 0, visibleHeight 79, next row at y 70 and 20 high: 90 >= 79,
                    // so the offset becomes 11 and the row's bottom meets the viewport bottom. A
                    // row taller than the viewport advances 20 px at a time instead.
                    if ((nextItemY + nextItemHeight) >= (scrollOffset + visibleHeight)) {
                        if (nextItemHeight <= visibleHeight) {
                        	setScrollOffset(nextItemY + nextItemHeight - visibleHeight);
                        } else {
                        	setScrollOffset(scrollOffset + 20);
                        }
                    }
                } else {
                    // At the last row, it first steps 20 px, then pulls back so the focused row's
                    // bottom meets the viewport bottom. The pull-back writes scrollOffset
                    // directly, so the following check restores the 0 floor.
                    int oldOffset = scrollOffset;
                    setScrollOffset(scrollOffset + 20);
                    RichElement lastItem = getItem(cursorIndex);
                    int itemHeight = lastItem.getHeight();
                    int itemY = getItemY(cursorIndex);
                    if (scrollOffset > (itemY + itemHeight - visibleHeight)) {
                    	scrollOffset -= scrollOffset - (itemY + itemHeight - visibleHeight);
                    }
                    if (scrollOffset < 0) {
                    	setScrollOffset(0);
                    }
                    // If the offset did not move, the list is already at the end, so focus wraps
                    // to the top unless noWrap forbids wrapping.
                    if (scrollOffset == oldOffset && !noWrap) {
                        resetFocusToTop();
                    }
                }
            } else {
                // Grid case, the mirror of scrollUp: the first row in the same column below is
                // chosen. Failing that, the first row of the next line is chosen once a further
                // line is reached. After the end, focus wraps to row 0.
                int curX = getItemX(cursorIndex);
                int curY = getItemY(cursorIndex);
                int nextRow = -1;
                int nextRowY = 0;
                int i = cursorIndex;
                while (true) {
                    i++;
                    if (i >= itemCount) {
                        break;
                    }
                    int iY = getItemY(i);
                    if (iY != curY) {
                        if (nextRow == -1) {
                            nextRow = i;
                            nextRowY = iY;
                        } else if (iY > nextRowY) {
                            cursorIndex = nextRow;
                            ensureFocusVisible();
                            return;
                        }
                    }
                    int iX = getItemX(i);
                    if (iX == curX) {
                        cursorIndex = i;
                        ensureFocusVisible();
                        return;
                    }
                }
                // Wrap to first item
                cursorIndex = 0;
                ensureFocusVisible();
            }
        } 
        else {
            // Non-list mode: scroll the viewport
            scrollPageDown();
        }
    }

    /**
     * When the top visible row is cut off, the row below it is used instead.
     */
    private final int topFullyVisibleIndex() {
    	int topIndex = getTopIndex();
    	if(!isItemFullyVisible(topIndex))
    		return topIndex + 1;
    	return topIndex;
    }

    /**
     * Steps back one row only when the last visible row is both cut off and not valid.
     */
    private final int lastFocusableIndex() {
        int lastVisibleIndex = getLastVisibleIndex();
        if (!isItemFullyVisible(lastVisibleIndex) && !getItem(lastVisibleIndex).isValid()) {
            return lastVisibleIndex - 1;
        }
        return lastVisibleIndex;
    }

    /**
     * The content must be at least as tall as the viewport; equal heights still show the bar.
     * Example: innerHeight 79, visibleHeight 79 and contentHeight 300 give 75*79/300 = 19.
     * contentHeight 2000 gives 2, which is raised to the 10 px minimum.
     */
    private final void updateScrollbar() {
        if (contentHeight > 0 && contentHeight >= visibleHeight) {
            scrollbarHeight = (innerHeight - 4) * visibleHeight / contentHeight;
            if (scrollbarHeight < 10) {
                scrollbarHeight = 10;
            }
            showScrollBar = true;
        } else {
            showScrollBar = false;
        }
    }

    /**
     * A negative index, such as cursor -1, yields null. Indexes at or past the size make
     * Vector.elementAt throw.
     */
    private RichElement getItem(int index) {
        if (index >= 0) {
            return (RichElement) items.elementAt(index);
        }
        return null;
    }

    private final int getItemX(int index) {
        // itemPositions[0] holds the count of packed ints; pair i sits at slots 2i+1 (x) and 2i+2 (y),
        // so item 3 reads x from slot 7 and y from slot 8.
        return itemPositions[(index << 1) + 1];
    }

    /**
     * Also public so callers can read a row's y in content coordinates, before the scroll offset
     * is applied.
     */
    public final int getItemY(int index) {
        return itemPositions[(index << 1) + 1 + 1];
    }

    // Item overlaps the viewport
    private final boolean isItemVisible(int index) {
        // The viewport test treats its bottom as open. With offset 100 and visibleHeight 79, a row
        // at y 170, 20 high, overlaps (170 < 179 and 190 > 100). A row at y 80, 20 high, does not,
        // because 100 > 100 fails.
        int itemY;
        if ((itemY = getItemY(index)) < scrollOffset + visibleHeight && itemY + getItem(index).getHeight() > scrollOffset) {
            return true;
        }
        return false;
    }

    // Item lies completely inside the viewport
    private final boolean isItemFullyVisible(int index) {
        // The bottom test lets a row's last pixel reach scrollOffset + visibleHeight. With offset
        // 100 and visibleHeight 79, a row at y 160, 20 high, counts as fully visible (179 <= 179).
        int itemY;
        if ((itemY = getItemY(index)) >= scrollOffset && itemY + getItem(index).getHeight() - 1 <= scrollOffset + visibleHeight) {
            return true;
        }
        return false;
    }

    private final void paintHeader(Painter g) {
        if (header != null) {
            // The gradient runs between colours 25 and 16 over the header strip. Registry flag 299
            // is negated to choose the gradient mode.
            g.fillGradient(x, y, width, headerHeight, Painter.toColor(25), Painter.toColor(16), !Registry.isTrue(299));
            header.paint(g, x, y, 0, false, false);
        }
    }

    // Paint visible items with focus and selection highlights
    private final void paintItems(Painter g, boolean active, boolean inset) {
        // The clip is 4 px narrower when the scrollbar shows, leaving room for the track. The loop
        // stops at the first row whose top lies below the viewport, which works because y never
        // decreases with the index. Rows whose bottom is above the offset are skipped.
        int left = this.x;
        int top = this.y + innerMargin;
        int clipWidth = showScrollBar ? this.innerWidth + 3 : this.innerWidth + 7;
        int size = items.size();
        boolean clipCheck = mode != 0;
        int offset = this.scrollOffset;
        int itemY;
        for (int i = 0; i < size && (itemY = getItemY(i)) - offset <= this.visibleHeight; i++) {
            RichElement item;
            int itemHeight;
            if (itemY + (itemHeight = (item = getItem(i)).getHeight()) >= offset) {
                int itemX = getItemX(i);
                int itemWidth = item.getWidth();
                g.clip(left, top, clipWidth, this.visibleHeight);
                int drawX = left + itemX;
                int drawY = top + itemY - offset;
                int drawWidth = mode == 0 ? clipWidth : itemWidth;
                int itemKind = item.kind;
                boolean focused = false;
                // Kind 11 rows never get a focus highlight. Emphasis rows get a gradient with a
                // bottom line, hidden rows draw their own border, and other rows get a colour 12
                // fill. That fill is underlined when the row's data is a LinkTarget or LinkAction.
                if (isListView && i == this.cursorIndex && itemKind != 11) {
                    if (item.isEmphasis()) {
                        g.fillGradient(drawX, drawY - 1, drawWidth, itemHeight, Painter.toColor(37), Painter.toColor(38), active);
                        g.setColor(39);
                        g.drawRect(drawX, drawY + itemHeight - 1, drawWidth, 0);
                    } else if (item.hidden) {
                        item.paintBorder(g, drawX, drawY);
                    } else {
                        g.setColor(12);
                        if (inset) {
                            drawX++;
                            drawWidth -= 2;
                        }
                        g.fillRect(drawX, drawY, drawWidth, itemHeight);
                        Object data;
                        if ((data = item.data) != null && (data instanceof LinkTarget || data instanceof LinkAction)) {
                            // Underline linked items
                            g.setColor(24);
                            g.fillRect(drawX, drawY + itemHeight - 1, drawWidth, 1);
                        }
                    }
                    focused = true;
                }
                // These marks are drawn for any row, focused or not: a kind 15 row with a label
                // gets an inset outline, and a picked kind 14 option gets a full fill.
                if (itemKind == 15 && item.hasLabel()) {
                    g.setColor(12);
                    g.drawRect(drawX + 7, drawY + 2, drawWidth - 10, itemHeight - 4);
                } else if (itemKind == 14 && item.picked) {
                    g.setColor(12);
                    g.fillRect(drawX, drawY, drawWidth, itemHeight);
                }
                // In wrap modes a row is painted only if the Painter reports its rectangle
                // visible; mode 0 paints every row that reaches this point.
                if (!clipCheck || g.isVisible(drawX, drawY, drawWidth, itemHeight)) {
                    item.paint(g, drawX, drawY, clipWidth, focused, active);
                }
            }
        }
    }

    private final void paintScrollbar(Painter g) {
        // The range indicator replaces the content scrollbar, whether or not contentHeight would
        // need one.
        if (rangeIndicator) {
            paintScrollIndicator(g);
            return;
        }
        if (showScrollBar) {
            paintScrollTrack(getScrollThumbPos() + 2, scrollbarHeight + 2, g);
        }
    }

    // Track current selection direction for toggle logic
    private int lastSelected;
    /**
     * lastSelected is the option index last picked by a key move, or 1000000 after focusLast found
     * none. lastDirection is 1 after a move up and 2 after a move down, and both decide which
     * option the next move picks.
     */
    private int lastDirection;

    private final void scrollPageUp() {
        if (!isListView) {
            // A visible picked option is unpicked first. findOptionAbove then gives the nearest
            // unpicked option above it in view. If there is none, the view scrolls up 20 px and
            // the old option stays unpicked.
            if (type == 9) {
                int idx = findSelectedOption();
                if (idx < items.size()) {
                    // Deselect current
                    RichElement item = (RichElement)items.elementAt(idx);
                    item.picked = false;
                    // Find next selectable above
                    int next = findOptionAbove(idx);
                    if (next < items.size()) {
                        RichElement nextItem = (RichElement)items.elementAt(next);
                        nextItem.picked = true;
                        lastSelected = next;
                    } else {
                        setScrollOffset(scrollOffset - 20);
                        if (scrollOffset < 0) {
                            setScrollOffset(0);
                        }
                    }
                } else if (lastSelected < items.size()) {
                    // The picked option is no longer in view, so the remembered one is considered.
                    // It is picked again when it is fully in view and the last move was not
                    // upward. After an upward move it is picked again only when its top is within
                    // 20 px of the viewport top; otherwise the nearest option above it is used.
                    int next = findOptionAbove(lastSelected);
                    if (getItemY(lastSelected) > scrollOffset &&
                        (getItemY(lastSelected) + ((RichElement)items.elementAt(lastSelected)).getHeight()) - scrollOffset <= visibleHeight &&
                        lastDirection != 1) {
                        next = lastSelected;
                    }
                    if (getItemY(lastSelected) > scrollOffset &&
                        (getItemY(lastSelected) + ((RichElement)items.elementAt(lastSelected)).getHeight()) - scrollOffset <= visibleHeight &&
                        lastDirection == 1 &&
                        getItemY(lastSelected) - scrollOffset <= 20) {
                        next = lastSelected;
                    }
                    if (next < items.size()) {
                        RichElement nextItem = (RichElement)items.elementAt(next);
                        nextItem.picked = true;
                        lastSelected = next;
                    } else {
                        setScrollOffset(scrollOffset - 20);
                        if (scrollOffset < 0) {
                            setScrollOffset(0);
                        }
                    }
                } else {
                    // With no remembered option, the last unpicked option in view is picked, and
                    // only if there is none does the view scroll.
                    int next = findLastSelectable();
                    if (next < items.size()) {
                        RichElement nextItem = (RichElement)items.elementAt(next);
                        nextItem.picked = true;
                        lastSelected = next;
                    } else {
                        setScrollOffset(scrollOffset - 20);
                        if (scrollOffset < 0) {
                            setScrollOffset(0);
                        }
                    }
                }
                lastDirection = 1;
            } else {
                setScrollOffset(scrollOffset - 20);
                if (scrollOffset < 0) {
                    setScrollOffset(0);
                }
            }
        } else {
            // Runs only when row 0 is not fully visible. The view steps up one row at a time,
            // setting the offset to each row's top. It stops at row 0 or as soon as the row that
            // was last fully visible at the bottom no longer fits; the step that pushes it out is
            // kept.
            if (!isItemFullyVisible(0)) {
                int bottom = lastFocusableIndex();
                int top = topFullyVisibleIndex();
                while (top > 0 && isItemFullyVisible(bottom)) {
                	top--;
                	setScrollOffset(getItemY(top));
                }
            }
        }
    }

    private final void scrollPageDown() {
        // The mirror of scrollPageUp for options, except that here a miss scrolls 20 px only while
        // the content still extends below the viewport.
        if (type == 9) {
            int idx = findSelectedOption();
            if (idx < items.size()) {
                RichElement item = (RichElement)items.elementAt(idx);
                item.picked = false;
                int next = findOptionBelow(idx);
                if (next < items.size()) {
                    RichElement nextItem = (RichElement)items.elementAt(next);
                    nextItem.picked = true;
                    lastSelected = next;
                } else if (scrollOffset + visibleHeight < contentHeight) {
                    setScrollOffset(scrollOffset + 20);
                }
            } else if (lastSelected < items.size()) {
                int next = findOptionBelow(lastSelected);
                if (getItemY(lastSelected) > scrollOffset &&
                    (getItemY(lastSelected) + ((RichElement)items.elementAt(lastSelected)).getHeight()) - scrollOffset <= visibleHeight &&
                    lastDirection != 2) {
                    next = lastSelected;
                }
                // After a downward move, the remembered option is picked again only when its
                // bottom is within 20 px of the viewport bottom. With visibleHeight 79 and offset
                // 100, an option at y 150, 12 high, ends 62 px down; 79-62 = 17, so it is picked
                // again.
                if (getItemY(lastSelected) > scrollOffset &&
                    (getItemY(lastSelected) + ((RichElement)items.elementAt(lastSelected)).getHeight()) - scrollOffset <= visibleHeight &&
                    lastDirection == 2 &&
                    visibleHeight - ((getItemY(lastSelected) + ((RichElement)items.elementAt(lastSelected)).getHeight()) - scrollOffset) <= 20) {
                    next = lastSelected;
                }
                if (next < items.size()) {
                    RichElement nextItem = (RichElement)items.elementAt(next);
                    nextItem.picked = true;
                    lastSelected = next;
                } else if (scrollOffset + visibleHeight < contentHeight) {
                    setScrollOffset(scrollOffset + 20);
                }
            } else {
                int next = findLastSelectable();
                if (next < items.size()) {
                    RichElement nextItem = (RichElement)items.elementAt(next);
                    nextItem.picked = true;
                    lastSelected = next;
                } else if (scrollOffset + visibleHeight < contentHeight) {
                    setScrollOffset(scrollOffset + 20);
                }
            }
            
            lastDirection = 2;
        } else {
            // Plain scroll: move down by 20 pixels, but don't scroll past content
            if (scrollOffset + visibleHeight < contentHeight) {
                setScrollOffset(scrollOffset + 20);
            }
        }
    }

    // Binary search: find first visible item index
    private final int searchFirstVisible(int lo, int hi) {
        // Binary search over rows lo..hi for the first one whose bottom reaches the offset; the
        // loop ends when mid repeats. The result then moves one row forward if it is not visible,
        // or one row back if the row before it also overlaps the viewport.
        int mid;
        int prev = -1;
        while ((mid = (lo + hi) >> 1) != prev) {
            prev = mid;
            if (getItemY(mid) + getItem(mid).getHeight() < scrollOffset) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        if (!isItemVisible(mid)) {
            mid++;
        } else if (mid > 0 && isItemVisible(mid - 1)) {
            mid--;
        }
        return mid;
    }

    // Binary search: find last visible item index
    private final int searchLastVisible(int lo, int hi) {
        // Binary search for the last row whose top is not below the viewport bottom. It moves one
        // row forward when the next row still overlaps the viewport.
        int mid;
        int prev = -1;
        while ((mid = (lo + hi) >> 1) != prev) {
            prev = mid;
            if (getItemY(mid) > scrollOffset + visibleHeight) {
                hi = mid - 1;
            } else {
                lo = mid;
            }
        }
        if (mid < items.size() - 1 && isItemVisible(mid + 1)) {
            mid++;
        }
        return mid;
    }

    // Get top visible item index
    public final int getTopIndex() {
        // In list view only rows up to the cursor are searched. Outside list view all rows are
        // searched.
        int start = 0;
        int end = isListView ? cursorIndex : items.size() - 1;
        return searchFirstVisible(start, end);
    }

    // Get last visible item index
    private final int getLastVisibleIndex() {
        // In list view the search starts at the cursor, so rows above it are never returned.
        int start = isListView ? cursorIndex : 0;
        int end = items.size() - 1;
        return searchLastVisible(start, end);
    }
    
    // Get scrollbar thumb Y position
    private final int getScrollThumbPos() {
        // Example: innerHeight 79 gives maxY 75. With offset 110 and contentHeight 300 the
        // position is 75*110/300 = 27. It is capped at 75 minus the thumb height so the thumb
        // never runs past the track.
        if (contentHeight == 0) {
            return 0;
        }
        int maxY = innerHeight - 4;
        return Lists.min(maxY * scrollOffset / contentHeight, maxY - scrollbarHeight);
    }
    
    // === Quick Item Add Methods ===
    
    // Add label + value item
    public final ScrollMenu addLabeledItem(String label, String _text, int _value) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        // No icon. The label goes first as a separate text range in style 0, colour 6, followed by
        // the text.
        return createItem(-1, label, _text, _value, null);
    }

    // Add simple text item
    public final ScrollMenu addTextItem(int _icon, String _text, int _value) {
        Dispatcher.doNothing();
        return createItem(_icon, null, _text, _value, null);
    }

    // Add item with data object
    public final ScrollMenu addTextItemWithData(int _icon, String _text, int _value, Object _data) {
        Dispatcher.doNothing();
        return createItem(_icon, null, _text, _value, _data);
    }

    // Add labeled item (default value 200)
    public final ScrollMenu addTitledItem(String _label, String _text) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        // The same as addLabeledItem with the default row value 200.
        return addLabeledItem(_label, _text, 200);
    }

    // Add text item from resource ID
    public final ScrollMenu addItemByResId(int _icon, int _resId, int _value) {
        // Looks up the text in Registry and adds it like addTextItem.
        return addTextItem(_icon, Registry.getString(_resId), _value);
    }

    // Add styled text item
    public final ScrollMenu addIconItem(String _text, int _color, int _iconMode) {
        Dispatcher.doNothing();
        // The text is added wrapped, with the given colour and icon mode, and the row has no
        // value.
        return addItem(RichElement.createBlank().addTextWrapped(_text, 0, _color, _iconMode));
    }
    
    // Add simple item
    public final ScrollMenu addSimpleItem(String _text, int _color) {
        Dispatcher.doNothing();
        // A single text range with style 1 in the given colour.
        return addItem(RichElement.createBlank().addTextRange(_text, 1, _color));
    }
    
    // Add label-only item
    public final ScrollMenu addLabel(String _text) {
        Dispatcher.doNothing();
        // A text row without an icon, carrying the default value 200.
        return addTextItem(-1, _text, 200);
    }

    // Add option item with data
    public final ScrollMenu addRadioItem(int _icon, String _text, int _color, Object _data) {
        Dispatcher.doNothing();
        // Built on a spacer: the icon code first, then the text in style 5 and the given colour,
        // with the data object attached.
        return addItem(RichElement.createSpacer().addCode(_icon).addTextRange(_text, 5, _color).setData(_data));
    }

    // Add item flagged to forward down moves to the text view
    public final ScrollMenu addSpecialItem(int _icon, int _labelId, int _value) {
        String text = Registry.getString(_labelId);
        // Setting selectable makes moveDown on this focused row go to TileLoader.scrollUp. Code
        // 244 ends the row.
        RichElement item = RichElement.createWithValue(text, _value).addCode(_icon).addText(text).addCode(244);
        item.selectable = true;
        return addItem(item);
    }

    // Add plain element from resource text
    public final ScrollMenu addPlainItemByRes(int _resId) {
        String text = Registry.getString(_resId);
        return addItem(RichElement.createBlank().addText(text));
    }

    // Add caption item
    public final ScrollMenu addCaptionItem(int _icon, String _text, int _value) {
        Dispatcher.doNothing();
        // Only the icon code is appended after createWithValue; no separate text part is added.
        return addItem(RichElement.createWithValue(_text, _value).addCode(_icon));
    }

    // Add text item carrying a string as data
    public final ScrollMenu addPair(String _text, String _data) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        // Uses no icon and the default value 200, and carries the string as the row's data.
        return createItem(-1, null, _text, 200, _data);
    }
    
    private ScrollMenu createItem(int _icon, String _label, String _text, int _value, Object _data) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        // Parts are appended in a fixed order: icon code (skipped when negative), label range,
        // then text. setData runs even when the data is null.
        RichElement item = RichElement.createWithValue(_text, _value);
        if (_icon >= 0) {
            item.addCode(_icon);
        }
        if (_label != null) {
            item.addTextRange(_label, 0, 6);
        }
        if (_text != null) {
            // If the text contains a NUL character, TileLoader.headIntern receives the text and
            // that index instead of the whole string.
            int idx = _text.indexOf(0);
            item.addText(idx < 0 ? _text : TileLoader.headIntern(_text, idx));
        }
        item.setData(_data);
        return addItem(item);
    }

    // Recalculate menu width from longest item
    private void recalculateWidth() {
        // The width never grows here: it becomes the smaller of the current width and the widest
        // row plus 4, then the layout is recomputed.
        int maxWidth = 0;
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            RichElement item = (RichElement)e.nextElement();
            maxWidth = Lists.max(maxWidth, item.measureWidth());
        }
        width = Lists.min(width, maxWidth + 4);
        recalculateLayout();
    }

    // Get index of item with given label
    public final int indexOfItem(String _label) {
        // A null label returns -1 without scanning. Otherwise the index of the first row whose
        // text equals the label is returned, or -1 if none matches.
        Dispatcher.doNothing();
        if (_label == null) {
            return -1;
        }
        int idx = 0;
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            RichElement item = (RichElement)e.nextElement();
            if (_label.equals(item.text)) {
                return idx;
            }
            idx++;
        }
        return -1;
    }
    
    // Find item by label
    public final RichElement findItem(String _label) {
        // A null label returns null. Otherwise the first row whose text equals the label is
        // returned.
        Dispatcher.doNothing();
        if (_label == null) {
            return null;
        }
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            RichElement item = (RichElement)e.nextElement();
            if (_label.equals(item.text)) {
                return item;
            }
        }
        return null;
    }
    
    // Select item by label
    public final ScrollMenu selectItem(String _label) {
        // Sets the cursor to the first matching row without checking validity or scrolling. If
        // nothing matches, the cursor is left as it was.
        Dispatcher.doNothing();
        if (_label == null) {
            return this;
        }
        int idx = 0;
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            RichElement item = (RichElement)e.nextElement();
            if (_label.equals(item.text)) {
                cursorIndex = idx;
                return this;
            }
            idx++;
        }
        return this;
    }
    
    // Rebuild items (re-insert to recompute layout)
    public final void rebuildItems() {
        // Copies the rows in reverse, then re-adds them from the end of the copy, so [A, B, C]
        // becomes [C, B, A] and is re-added as A, B, C. Resetting slot 0 and contentHeight makes
        // insertItem lay every row out again from the top with the current innerWidth. cursorIndex
        // is kept, since insertItem sets it only while negative.
        Vector temp = BufferPool.acquireVector();
        int index = items.size();
        while (--index >= 0) {
            temp.addElement(items.elementAt(index));
        }
        items.removeAllElements();
        itemPositions[0] = 0;
        contentHeight = 0;
        index = temp.size();
        while (--index >= 0) {
            RichElement item = (RichElement)temp.elementAt(index);
            addItem(item);
        }
        BufferPool.releaseVector(temp);
    }
    
    // Set title/subtitle and remember twice the wider text width
    private void setTitles(String _title, String _subtitle) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        // The widths come from font 1, the same font paintTitle draws with. Widths of 60 and 45
        // store 120.
        Painter font = Registry.getFontHolder(1);
        title = _title;
        int titleWidth = font.textWidth(_title);
        subtitle = _subtitle;
        int subtitleWidth = font.textWidth(_subtitle);
        titlesWidth = Lists.max(titleWidth, subtitleWidth) << 1;
    }
    
    // Draw title bar with title, subtitle and centered text when there is room
    private final void paintTitle(Painter g) {
    	// Drawn only when Registry flag 71 is true. The title bar sits just below the usable
    	// height, at screenH + 2, and the clip reaches 128 px past it.
    	if(!Registry.isTrue(71)) return;
        int screenW = Registry.getInt(1552);
        int screenH = Registry.getUsableHeight();
        g.clip(0, 0, screenW, 128 + screenH);
        g.setFont(Registry.getFontHolder(1));
        g.setColor(41);
        if (title != null)
            g.drawString(title, 5, screenH + 2, Graphics.TOP | Graphics.LEFT);
        if (subtitle != null)
            g.drawString(subtitle, screenW - 5, screenH + 2, Graphics.TOP | Graphics.RIGHT);
        // The centered text is drawn only when the clock width plus twice the wider title width
        // leaves room inside 7-px margins on each side.
        if (Clock.clockWidth + titlesWidth < screenW - 7 - 7) 
        	g.drawString(Lists.nullToEmpty(Registry.getString(1259)), screenW >> 1, screenH + 2, Graphics.TOP | Graphics.HCENTER);
    }

    // Reset titles to defaults, keeping icon info
    public final ScrollMenu restoreIcon() {
        // Restores the titles from Registry strings 1040 and 1053 while passing the current icon
        // fields back in.
        return setIconInfo(Registry.getString(1040), Registry.getString(1053), iconX, iconY, iconId);
    }
    
    public final ScrollMenu setIconInfo(String title, String subtitle, int x, int y, int id) {
    	// The titles go through setTitles so titlesWidth stays in step with the text paintTitle
    	// draws.
    	setTitles(title, subtitle);
        this.iconX = x;
        this.iconY = y;
        this.iconId = id;
        return this;
    }
    
    // === Pointer Event Handlers (screen-space) ===
    // Pointer press
    public final boolean handlePointerPress(int px, int py) {
        // Resetting the drag point to (0,0) tells handleDrag to take its next point as the origin.
        // The inside test covers the row viewport only: innerWidth across, from innerMargin down
        // for visibleHeight.
        isPressed = true;
        lastDragX = 0;
        lastDragY = 0;
        int localX = px - x;
        int localY = py - y;
        boolean insideMenu = false;
        if (localX >= 0 && localX < innerWidth) {
            if (localY >= innerMargin && localY < innerMargin + visibleHeight) {
                insideMenu = true;
            }
        }
        // Appearance 6 forwards presses below the viewport's top edge to the map in viewport
        // coordinates. A press exactly on that edge is neither forwarded nor consumed.
        if (insideMenu && appearanceType == 6) {
            int scrollY = localY - innerMargin;
            if (scrollY > 0) {
                GpsTracker.switchMode(this);
                MapInput.pointerPressed(localX, scrollY);
                return true;
            }
            return false;
        }
        // Close menu if tapped outside
        if (!insideMenu && type != 0 && type != 1 && type != 12) {
            if (Screens.current().style != 41 && Screens.current().style != 193) {
                Navigator.dismiss();
            }
            InputState.repaintNeeded = true;
            return true;
        }
        return false;
    }
    
    // Pointer drag (track movement relative to last position)
    public final void handleDrag(int px, int py, int selectX, int selectY) {
        // Only drags that follow a press through handlePointerPress are tracked. The first move
        // after a press becomes the origin, giving dx = dy = 0.
        if (!isPressed) {
            return;
        }
        int localX = px - x;
        int scrollLocalY = py - (y + innerMargin);
        if (lastDragX == 0 && lastDragY == 0) {
            lastDragX = localX;
            lastDragY = scrollLocalY;
        }
        // Example: last y 50 and now 42 give dy -8. scrollBy then raises the offset by 8, so the
        // content follows the finger upward.
        int dx = localX - lastDragX;
        int dy = scrollLocalY - lastDragY;
        lastDragX = localX;
        lastDragY = scrollLocalY;
        if (appearanceType == 6) {
            GpsTracker.switchMode(this);
            MapInput.pointerDragged(dx, dy);
            return;
        }
        // Scroll by dragged Y amount
        scrollBy(dy);
        // Update selection during drag
        selectItemAt(selectX, selectY, true);
    }
    
    // Scroll list by relative dy amount
    private final void scrollBy(int dy) {
        // Keeps the offset within 0 to contentHeight - visibleHeight; with contentHeight 300 and
        // visibleHeight 79 that range is 0..221. Shorter content is pinned at 0.
        setScrollOffset(scrollOffset - dy);
        // Clamp so that the content doesn't scroll beyond bottom
        if (contentHeight < visibleHeight) {
            setScrollOffset(0);
        }
        if (scrollOffset > (contentHeight - visibleHeight)) {
            setScrollOffset(contentHeight - visibleHeight);
        }
        if (scrollOffset < 0) {
            setScrollOffset(0);
        }
        InputState.repaintNeeded = true;
    }

    // Pointer release — finalize drag/click
    public final boolean handlePointerRelease(int px, int py, int selectX, int selectY, boolean isDrag) {
        // A release with no press pending is consumed without action. isPressed is cleared before
        // anything else so later drags are ignored until the next press.
        if (!isPressed) {
            return true;
        }
        InputState.repaintNeeded = true;
        isPressed = false;
        int localX = px - x;
        int localY = py - y;
        int localSelectX = selectX - x;
        int localSelectY = selectY - y;
        if (appearanceType == 6) {	
            GpsTracker.switchMode(this);
            MapInput.pointerReleased(localX, localY - innerMargin);
            return true;
        }
        // Only taps reach this branch, so the ternaries always pick localX and localY. A tap on a
        // valid row moves focus or, on the focused row, fires select.
        if (isListView && !isDrag) {
            if (selectItemAt(isDrag ? localSelectX : localX, isDrag ? localSelectY : localY, isDrag)) {
                return true;
            }
        }
        // Not a drag: select or close
        if (!isDrag) {
            // A tap that hits no row in an option menu picks the option under it and fires select.
            // Types 0 and 1 fire nothing; other types fire select. A drag returns false.
            if (type == 9) {
                selectAt(localX, localY);
                InputState.fireSelect();
            } else if (type != 0 && type != 1) {
                InputState.fireSelect();
            }
            return true;
        } else {
            return false;
        }
    }
    
    // Forward pointer event to the embedded view (appearance 6)
    public final boolean handlePointerMoved(int px, int py) {
        // Clears isPressed, so a drag or release arriving after this is ignored until the next
        // press.
        int localX = px - x;
        int localY = py - y;
        isPressed = false;
        if (appearanceType == 6) {
            int scrollY = localY - innerMargin;
            GpsTracker.switchMode(this);
            MapInput.pointerMoved(localX, scrollY);
            return true;
        }
        return false;
    }

    // Select item at given coordinates
    private final boolean selectItemAt(int px, int py, boolean move) {
        // py is menu-local, so it is converted to content y. With py 30, offset 100 and
        // innerMargin 16 this gives 114. Edges are excluded because the comparisons are strict.
        int localY = py + scrollOffset - innerMargin;
        int itemWidth = showScrollBar ? innerWidth : innerWidth + 2;
        int count = items.size();
        // Hit test against each focusable item rect
        for (int i = 0; i < count; i++) {
            RichElement item = getItem(i);
            if (!item.isValid()) {
                // non-interactive, skip
                continue;
            }
            int itemX = getItemX(i);
            int itemY;
            if (px > itemX && localY > (itemY = getItemY(i)) && 
                px < itemX + (mode == 0 ? itemWidth : item.getWidth()) && localY < itemY + item.getHeight()) {
                // A tap on the already focused row fires select, while a tap on another row only
                // moves focus. During a drag move is true, so focus follows the pointer without
                // firing.
                if (cursorIndex == i && !move) {
                    InputState.fireSelect();
                } else {
                    cursorIndex = i;
                }
                return true;
            }
        }
        return false;
    }

    // Select option item at given coordinates exclusively (single select)
    private final void selectAt(int px, int py) {
        // The visible picked option is unpicked first, then rows are scanned from the end for a
        // kind 14 row under the point. If the tap misses every option, nothing stays picked. The
        // hit width is the full inner width whatever the mode.
        int localY = py + scrollOffset - innerMargin;
        int itemWidth = showScrollBar ? innerWidth : innerWidth + 2;
        int idx = findSelectedOption();
        if (idx < items.size()) {
            RichElement item = (RichElement)items.elementAt(idx);
            item.picked = false;
        }
        int i = items.size();
        while (--i >= 0) {
            RichElement item = getItem(i);
            if (item.kind != 14) continue;
            int itemX = getItemX(i);
            int itemY;
            if (px > itemX && localY > (itemY = getItemY(i)) && 
                px < itemX + itemWidth && localY < itemY + item.getHeight()) {
                item.picked = true;
                return;
            }
        }
    }
    
    /**
     * Returns the last picked option whose top lies strictly below the viewport top and whose
     * bottom is inside the viewport. A row exactly at the top is not counted. The result is
     * items.size()+1 when there is none, which callers test with < size.
     */
    private int findSelectedOption() {
        int result = items.size() + 1;
        for (int i = 0; i < items.size(); i++) {
            RichElement item = (RichElement)items.elementAt(i);
            if (item.kind == 14 && item.picked &&
                getItemY(i) > scrollOffset &&
                getItemY(i) + item.getHeight() - scrollOffset <= visibleHeight) {
                result = i;
            }
        }
        return result;
    }
    
    /**
     * Keeps the last match in index order, which is the unpicked visible option closest above
     * index while y grows with the index.
     */
    private int findOptionAbove(int index) {
        int result = items.size() + 1;
        for (int i = 0; i < items.size(); i++) {
            RichElement item = (RichElement)items.elementAt(i);
            if (item.kind == 14 && !item.picked &&
                getItemY(i) > scrollOffset &&
                getItemY(i) + item.getHeight() - scrollOffset <= visibleHeight &&
                getItemY(i) < getItemY(index)) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Stops at the first match, the closest unpicked visible option below index.
     */
    private int findOptionBelow(int index) {
        int result = items.size() + 1;
        for (int i = 0; i < items.size(); i++) {
            RichElement item = (RichElement)items.elementAt(i);
            if (item.kind == 14 && !item.picked &&
                getItemY(i) > scrollOffset &&
                getItemY(i) + item.getHeight() - scrollOffset <= visibleHeight &&
                getItemY(i) > getItemY(index)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * The last unpicked option lying in view, or items.size()+1 when none does.
     */
    private int findLastSelectable() {
        int result = items.size() + 1;
        for (int i = 0; i < items.size(); i++) {
            RichElement item = (RichElement)items.elementAt(i);
            if (item.kind == 14 && !item.picked &&
                getItemY(i) > scrollOffset &&
                getItemY(i) + item.getHeight() - scrollOffset <= visibleHeight) {
                result = i;
            }
        }
        return result;
    }
        
    // Get right edge X
    public final int getRight() {
        return x + width;
    }

    // Get Y of currently selected item
    public final int getSelectedY() {
        // Cursors 0 and -1 both give the menu's y. Other rows add their content y without the
        // scroll offset or innerMargin: a cursor at y 60 in a menu at y 20 gives 80.
        int selectedY = 0;
        if (cursorIndex > 0) {
            selectedY = getItemY(cursorIndex);
        }
        return selectedY + y;
    }

    // Set menu position
    public final ScrollMenu setPosition(int x, int y) {
        // The layout is not recomputed because every derived offset is relative to x and y.
        this.x = x;
        this.y = y;
        return this;
    }

    // Paint a scroll indicator from the external range and position
    private void paintScrollIndicator(Painter g) {
        // The row height comes from row 1, or row 0 when that is the only row. Example:
        // visibleHeight 79 and row height 20 give visCount 3. Range 30 gives a thumb of 79*3/30 =
        // 7, which is raised to 10. Position 15 gives 15*79/30 + 2 = 41, pulled back only if the
        // thumb would pass innerHeight.
        if (scrollRange == 0) return;
        Vector items = this.items;
        RichElement row;
        if (items.size() > 1) {
            row = (RichElement)items.elementAt(1);
        } else {
            row = (RichElement)items.elementAt(0);
        }
        int itemHeight = row.getHeight();
        // Visible items = viewport height / item height
        int visCount = visibleHeight / itemHeight;
        // Thumb height
        int thumbHeight = visibleHeight * visCount / scrollRange;
        if (thumbHeight < 10) thumbHeight = 10;
        // Thumb position = scroll pos * (viewport / range) + padding
        int thumbY = scrollPos * visibleHeight / scrollRange + 2;
        if (thumbY + thumbHeight > innerHeight) {
            thumbY = innerHeight - thumbHeight;
        }
        paintScrollTrack(thumbY, thumbHeight, g);
    }

    // Paint scroll track and thumb at the scrollbar position
    private void paintScrollTrack(int thumbY, int thumbHeight, Painter g) {
        // The track is 4 px wide at scrollbarOffset, starting at innerOffsetY below the header.
        // The thumb is 2 px wide, one pixel in, with thumbY measured from that same top.
        int origX = x + scrollbarOffset;
        int origY = y + innerOffsetY;
        g.clip(origX, origY, 8, innerHeight + 4);
        // Track
        g.setColor(30);
        g.fillRect(origX, origY + 1, 4, innerHeight - 1);
        // Thumb
        g.setColor(31);
        g.fillRect(origX + 1, origY + thumbY, 2, thumbHeight);
    }
    
    // Set scroll offset with clamp to 0
    public final void setScrollOffset(int offset) {
        // Only the lower bound is enforced here; callers clamp the upper end themselves.
        this.scrollOffset = offset;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }
    
    // === Complex Item Add Methods ===
    
    // Add item with label, value and optional count
    public final ScrollMenu addFormattedItem(int _icon, int _labelId, int _valueId, int _count, int _value) {
        String label = Registry.getString(_labelId);
        String value = Registry.getString(_valueId);
        // The row starts with the value text. Next comes the count when there is room, or Registry
        // string 65607 instead. Then a break marker, the label, the optional icon, and Registry
        // string 65585 last.
        RichElement item = RichElement.createWithValue(value, _value);
        item.addTextRange(value, 1, 0);
        if (_count > 0) {
            // Build count string with plural suffix
            String countText = BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(_count).append(Registry.getString(874 + Lists.pluralIndex(_count))));
            int iconWidth = Painter.iconWidth(_icon);
            int labelWidth = Registry.getFont1().stringWidth(label);
            int valueWidth = Registry.getFont2().stringWidth(value);
            // Example: innerWidth 200, icon 16, value 50 and label 40 give 200-16-50-40-40 = 54.
            // That is over 30, so the count text is fitted into 54 px.
            int freeWidth = innerWidth - iconWidth - valueWidth - labelWidth - 40;
            if (freeWidth > 30) {
                item.addTextRange(Lists.fitText(countText, 0, freeWidth), 0, 3);
            } else {
                item.addText(Registry.getString(65607));
            }
        } else {
            item.addText(Registry.getString(65607));
        }
        item.addBreakMarker();
        item.addText(label);
        if (_icon >= 0) {
            item.addCode(_icon);
        }
        item.addText(Registry.getString(65585));
        return addItem(item);
    }

    /**
     * Leaves every field at its default, including null items and itemPositions.
     */
    public ScrollMenu() {}

    // Requests two pages in turn and stores the responses in args
    public static void fetchPages(Object[] args) {
        // The first page is the current one, or the next one when moving forward outside the
        // initial load with nothing dirty. The second page steps one further in the task's
        // direction. For current page 4: forward gives 5 then 6, backward gives 4 then 3.
        int page = PageNavigator.currentPage;
        TaskState task;
        if (!(task = (TaskState) args[0]).backward && !PageNavigator.isInitialLoad() && !PageNavigator.isDirty()) {
            page++;
        }
        // The first response goes to slot 5 and the second to slot 3; args[0] must be a TaskState
        // and args[4] receives error codes.
        sendRequest(args, page);
        awaitResponse(args, 5);
        if (!task.backward) {
            page++;
        } else {
            page--;
        }
        sendRequest(args, page);
        awaitResponse(args, 3);
        // Under the task's lock the task is checked for cancellation and set to state 2, and
        // PageNavigator handles it only while it is still running. The dirty flag is cleared
        // afterwards.
        synchronized (task) {
            task.checkNotCancelled();
            task.setState(2);
            if (task.running) {
                PageNavigator.handleTask(task);
            }
        }
        PageNavigator.clearDirty();
    }

    /**
     * Requests twice pageSize entries for the given page. Each filter term is written raw followed
     * by the varint 65733. The page and count are URL-encoded into a query assembled from Registry
     * strings, and the filter is appended last when present.
     */
    private static void sendSearchRequest(Object[] args, int page) {
        ((TaskState) args[0]).checkNotCancelled();
        int count = PageNavigator.pageSize << 1;
        PacketBuffer filter = null;
        Vector terms;
        if ((terms = (Vector) args[2]) != null && terms.size() > 0) {
            filter = BufferPool.newPacket();
            for (int n = 0; n < terms.size(); n++) {
                filter.appendAsciiRaw((String) terms.elementAt(n));
                filter.appendVarInt(65733);
            }
        }
        StringBuffer buffer = BufferPool.acquireStringBuffer().append(Registry.getString(2230900)).append(Registry.getString(1117190)).append(Registry.getString(593141))
                .append(Lists.nullToEmpty(Registry.getString(1349))).append(Registry.getString(396918)).append(Encoder.urlEncode(Integer.toString(page))).append(Registry.getString(462447))
                .append(Registry.getString(593225)).append(Registry.getString(1182461)).append(Registry.getString(462460)).append(Encoder.urlEncode(Integer.toString(count)));
        if (filter != null) {
            buffer.append(Registry.getString(1122035)).append(filter.takeString());
        }
        Net.send(HttpRequests.toRequest(buffer));
    }

    /**
     * Like sendSearchRequest, but args[1] must be an Integer, which is URL-encoded into the query
     * together with the count and page.
     */
    private static void sendListRequest(Object[] args, int page) {
        ((TaskState) args[0]).checkNotCancelled();
        int count = PageNavigator.pageSize << 1;
        PacketBuffer filter = null;
        Vector terms;
        if ((terms = (Vector) args[2]) != null && terms.size() > 0) {
            filter = BufferPool.newPacket();
            for (int n = 0; n < terms.size(); n++) {
                filter.appendAsciiRaw((String) terms.elementAt(n));
                filter.appendVarInt(65733);
            }
        }
        String base = Registry.getString(2230900);
        StringBuffer buffer = BufferPool.acquireStringBuffer().append(base).append(Registry.getString(1117049)).append(Registry.getString(527590)).append(Registry.getString(527967))
                .append(Encoder.urlEncode(Integer.toString(((Integer) args[1]).intValue()))).append(Registry.getString(462460))
                .append(Encoder.urlEncode(Integer.toString(count))).append(Registry.getString(331354)).append(Registry.getString(65642)).append(Registry.getString(593225))
                .append(Registry.getString(1182461)).append(Registry.getString(396918)).append(Encoder.urlEncode(Integer.toString(page))).append(Registry.getString(462162))
                .append(Registry.getString(65647));
        if (filter != null) {
            buffer.append(Registry.getString(1122035)).append(filter.takeString());
        }
        Net.send(HttpRequests.toRequest(buffer));
    }

    private static void sendRequest(Object[] args, int page) {
        // pageSize is recomputed from the canvas height before each request; a 320 px canvas gives
        // 10, so 20 entries are asked for. The task's initial flag chooses the search request over
        // the list request.
        PageNavigator.pageSize = ((Canvas) Registry.getMainCanvas()).getHeight() / 30;
        if (((TaskState) args[0]).initial) {
            sendSearchRequest(args, page);
            return;
        }
        sendListRequest(args, page);
    }

    // Polls for a response and stores its payload in args[slot]
    private static void awaitResponse(Object[] args, int slot) {
        // Cancellation is checked once on entry. It then polls every 500 ms until
        // HttpRequests.parse yields a header. A nonzero code from Task.handleSelectedOs is stored
        // in args[4], the task is set to state 1 and the method returns.
        TaskState task;
        (task = (TaskState) args[0]).checkNotCancelled();
        while (true) {
            Object[] header;
            if ((header = HttpRequests.parse(Net.receive())) != null) {
                int error;
                if ((error = Task.handleSelectedOs(header)) != 0) {
                    args[4] = new Integer(error);
                    task.setState(1);
                    return;
                }
                // The payload is stored under the task's lock. An error payload sets args[4] to
                // 188, puts the task in state 1, sets the focused row's LinkAction state to 1 and
                // throws, which unwinds out of fetchPages.
                Object payload = Task.takeAuth();
                synchronized (task) {
                    args[slot] = payload;
                    if (Painter.isErrorResult(payload)) {
                        args[4] = new Integer(188);
                        task.setState(1);
                        LinkAction action = (LinkAction) Screens.getFocused().data;
                        Object cleared = null;
                        action.state = 1;
                        throw new RuntimeException();
                    }
                    return;
                }
            }
            try {
                Thread.sleep(500L);
            } catch (Throwable e) {}
        }
    }
}
