/*
 * Keeps one message board: its name, its counters and the messages it lists. Server pages come in
 * through refresh or update, which rebuild keys in row order and items from BoardMessage rows, and
 * drop selected keys that are no longer listed. load fills the header fields from a board object.
 * Persistence works on a separate snapshot: rebuildOrder copies keys into order and byKey, write
 * serialises that snapshot, and readFrom restores it and calls rebuildOrder. buildHeader,
 * buildList and buildFooter turn the counters into RichElement rows for display.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A list of BoardMessage rows kept in server order in keys, with items mapping key to row and selected
 * holding the marked keys.
 */
public final class Board
{
    public int type, total, replies;
    public String name;
    /**
     * Key of the first listed message without a parent after refresh; it is saved with the board
     * and set to Registry.getAppName() by load and when that message is removed.
     */
    private String current;
    private Vector keys;
    public final Vector selected;
    private Hashtable items;
    /**
     * Snapshot of keys taken by rebuildOrder; write serialises this, not keys, so changes made
     * since the last rebuildOrder are not saved.
     */
    public Vector order;
    public Hashtable byKey;
    /**
     * Per key, the interned decimal text of row column 7, filled by update and parsed back by
     * pageOf.
     */
    private Hashtable sizes;
    private Vector pending;
    /**
     * Set by load; values 1 and 2 add the extra codes 397 and 398 in buildList.
     */
    public int mode;
    /**
     * True after load fills the header, false once refresh has replaced the rows.
     */
    public boolean dirty;
    // Set when the board has nothing more to load; Dispatcher.checkBoardCode then returns 41
    public boolean finished;

    /**
     * Creates only keys, items and selected; readFrom and the Object constructor build on it.
     */
    private Board(final byte marker) // board from local storage
    {
        keys = BufferPool.acquireVector();
        items = new Hashtable();
        selected = BufferPool.acquireVector();
    }

    public Board(final Object boardData)
    {
        this((byte) 0);
        load(boardData);
    }

    /**
     * Layout: name, total, type, replies and current, then a count followed by each key and its
     * message; a null order writes count 0. byKey holds the same message objects as items, and
     * each saveTo clears its body and image, so writing also empties those fields in the live
     * messages.
     */
    public final void write(final PacketBuffer buffer)
    {
        buffer.appendPrefixedUtf16(name).appendIntLE(total).appendIntLE(type).appendIntLE(replies).appendPrefixedAscii(current);
        if(order != null)
        {
            final int count = order.size();
            buffer.appendIntLE(count);
            for(int i = 0; i < count; i++)
            {
                final String key = (String) Lists.elementAt(order, i);
                buffer.appendPrefixedAscii(key);
                ((BoardMessage) byKey.get(key)).saveTo(buffer);
            }
        }
        else
            buffer.appendIntLE(0);
    }

    public static final Board readFrom(final PacketBuffer buffer)
    {
        return new Board((byte) 0).read(buffer);
    }

    /**
     * Mirrors write field for field; each message is read with its key into keys and items, then
     * rebuildOrder makes order match what was read.
     */
    private final Board read(final PacketBuffer buffer)
    {
        name = buffer.readStringWithDefault(null);
        total = buffer.readInt();
        type = buffer.readInt();
        replies = buffer.readInt();
        current = buffer.readCharString();
        final int count = buffer.readInt();
        for(int i = 0; i < count; i++)
        {
            final String key = buffer.readCharString();
            keys.addElement(key);
            items.put(key, new BoardMessage(buffer, key));
        }
        rebuildOrder();
        return this;
    }

    public final RichElement buildHeader()
    {
        return RichElement.createBlank().addCode(0xea).addText(name).setData(this);
    }

    public final RichElement buildList()
    {
        // With no replies the row shows total in font 0 at height 20 and colour 0x17; otherwise it
        // shows replies in font 1 at height 18 and colour 0x16.
        final boolean noReplies = replies <= 0;
        final String countText;
        countText = TileLoader.internString(Integer.toString(!noReplies ? replies : total));
        final int height = noReplies ? 20 : 18;
        final int fontIndex = noReplies ? 0 : 1;
        // The width handed to fitText is the count text width plus 20, so for example a 14-wide
        // count gives 34.
        final RichElement element = RichElement.createBlank().setData(this).setIndent(5).addRepeated(5, 0).addTextRange(Lists.fitText(name, fontIndex, Registry.getFontHolder(fontIndex).textWidth(countText) + 20), fontIndex, height);
        if(mode == 1)
            element.addCode(397);
        else if(mode == 2)
            element.addCode(398);
        element.addBreakMarker().addTextRange(countText, fontIndex, height).addTextRange("\n", 0, 0).addRepeated(5, 0).addRepeated(1, 24).setColor(noReplies ? 0x17 : 0x16);
        return element;
    }

    public final void load(final Object boardData)
    {
        // The name is unescaped first and percent-decoded second; integer fields 0, 2, 3 and 4 of
        // the board object give type, replies, total and mode.
        name = MapOverlay.unescapeUnicode((String) Painter.member(boardData, 1));
        name = MapOverlay.decodePercent(name);
        total = Painter.getIntField(boardData, 3);
        type = Painter.getIntField(boardData, 0);
        replies = Painter.getIntField(boardData, 2);
        mode = Painter.getIntField(boardData, 4);
        current = Registry.getAppName();
        dirty = true;
    }

    public Board()
    {
        type = -1;
        keys = BufferPool.acquireVector();
        items = new Hashtable();
        selected = BufferPool.acquireVector();
        sizes = new Hashtable();
        pending = BufferPool.acquireVector();
    }

    public final void refresh(final Object rawPage)
    {
        // Replaces keys with the row keys from page member 9, in their order, and stores a fresh
        // message for each.
        final Vector rowList = (Vector) Painter.member(rawPage, 9);
        keys.removeAllElements();
        for(final Enumeration rows = rowList.elements(); rows.hasMoreElements(); )
        {
            final Vector row;
            final String key = (String) (row = (Vector) rows.nextElement()).elementAt(0);
            keys.addElement(key);
            final BoardMessage message = new BoardMessage(row);
            items.put(message.key, message);
        }
        // Messages that are not on the new page are dropped from items.
        for(final Enumeration stored = items.keys(); stored.hasMoreElements(); )
        {
            java.lang.Object key = null;
            if(!keys.contains(key = stored.nextElement()))
                items.remove(key);
        }
        // The selection is checked from its end, so a removal shifts no entry still to be checked.
        for(int i = selected.size(); --i >= 0; )
        {
            if(!keys.contains(selected.elementAt(i)))
                selected.removeElementAt(i);
        }
        // current becomes the first listed key whose message has no parent; if every message has
        // one, current keeps its old value.
        for(final Enumeration listed = keys.elements(); listed.hasMoreElements(); )
        {
            final String key;
            if(!((BoardMessage) items.get(key = (String) listed.nextElement())).hasParent())
            {
                current = key;
                break;
            }
        }
        dirty = false;
    }

    public final Enumeration itemsInOrder()
    {
        // Keys without a stored message are skipped, so the enumeration can be shorter than keys.
        final Vector orderedItems = BufferPool.acquireVector();
        for(final Enumeration listed = keys.elements(); listed.hasMoreElements(); )
        {
            final java.lang.Object key;
            if(items.containsKey(key = listed.nextElement()))
                orderedItems.addElement(items.get(key));
        }
        return orderedItems.elements();
    }

    public final Vector orderedKeys()
    {
        final Vector result = BufferPool.acquireVector();
        for(final Enumeration listed = keys.elements(); listed.hasMoreElements(); )
        {
            final java.lang.Object key;
            if(items.containsKey(key = listed.nextElement()))
                result.addElement(key);
        }
        return result;
    }

    public final boolean contains(final String key)
    {
        return keys.contains(key);
    }

    public final boolean isMarked(final String key)
    {
        return selected.contains(key);
    }

    public final BoardMessage getItem(final String key)
    {
        return key != null ? (BoardMessage) items.get(key) : null;
    }

    /**
     * The key must be in items, or item is null and hasImage throws; a message with no image name
     * gives null.
     */
    public final BoardMessage getLoadedItem(final String key)
    {
        final BoardMessage item = (BoardMessage) items.get(key);
        return item.hasImage() ? item : null;
    }

    public final boolean hasMarked()
    {
        return selected.size() > 0;
    }

    public final void mark(final String key)
    {
        // Appends without a duplicate check; toggleMark checks membership first.
        selected.addElement(key);
    }

    public final void unmark(final String key)
    {
        Lists.removeFrom(selected, key);
    }

    public final void toggleMark(final String key)
    {
        if(!selected.contains(key))
            mark(key);
        else
            unmark(key);
    }

    /**
     * Type 500001 marks a locked board; BoardMessage.buildView also shows the link as the title
     * for this type and for 500000.
     */
    public final boolean isLocked()
    {
        return type == 500001;
    }

    public final void remove(final String key)
    {
        Dispatcher.doNothing();
        Lists.removeFrom(keys, key);
        Lists.removeFrom(selected, key);
        items.remove(key);
        // If the removed message was current, current falls back to Registry.getAppName().
        if(key.equals(current))
            current = Registry.getAppName();
    }

    /**
     * Clears all per-message state and current, and keeps the header fields name, type, total,
     * replies and mode.
     */
    public final void reset()
    {
        current = null;
        keys.removeAllElements();
        selected.removeAllElements();
        pending.removeAllElements();
        items.clear();
        sizes.clear();
    }

    /**
     * Rebuilds from a reply whose element 2 holds the settings; settings element 1 is the new
     * total and element 2 the row list. Unlike refresh, it records each row's column 7 in sizes
     * and leaves current null after reset.
     */
    public final void update(final Vector children)
    {
        reset();
        final Vector settings, rowList =
                (Vector) (settings = (Vector) children.elementAt(2)).elementAt(2);
        keys.removeAllElements();
        total = (Integer) settings.elementAt(1);
        for(final Enumeration rows = rowList.elements(); rows.hasMoreElements(); )
        {
            final Vector row;
            final String key;
            keys.addElement(key = (String) (row = (Vector) rows.nextElement()).elementAt(0));
            final BoardMessage message = new BoardMessage(row);
            items.put(message.key, message);
            sizes.put(message.key, TileLoader.internString(Integer.toString(Lists.parseInt(row.elementAt(7)))));
        }
        for(final Enumeration stored = items.keys(); stored.hasMoreElements(); )
        {
            java.lang.Object key = null;
            if(!keys.contains(key = stored.nextElement()))
                items.remove(key);
        }
        for(int i = selected.size(); --i >= 0; )
        {
            if(!keys.contains(selected.elementAt(i)))
                selected.removeElementAt(i);
        }
    }

    public final void put(final String key, final BoardMessage item)
    {
        // The key is appended only when it is new, so replacing a message keeps its position.
        if(!keys.contains(key))
            keys.addElement(key);
        items.put(key, item);
    }

    public final int pageOf(final String key)
    {
        final String pageIndexText;
        // Gives 0 when no text is stored for the key, as for keys never seen by update; otherwise
        // it parses the stored text, so a column value of 3 gives 3.
        return !Lists.hasText((pageIndexText = (String) (sizes.get(key)))) ? 0 : Integer.parseInt(pageIndexText);
    }

    public final RichElement buildFooter()
    {
        return RichElement.createBlank().setData(this).setIndent(5).addRepeated(5, 0).addCode(392).addTextRange(name, 1, 36).addBreakMarker().addTextRange(Integer.toString(replies), 1, 36).addRepeated(5, 0).addRepeated(1, 34).setColors(0x20, 0x21).setEmphasis();
    }

    public final void adjustCount(final boolean increment)
    {
        // Moves replies by one in either direction with no lower bound; once replies reaches 0 or
        // less, buildList shows total instead.
        replies += 1 * (increment ? 1 : -1);
    }

    public final void rebuildOrder()
    {
        // A new Vector and a new Hashtable are made each time, so an order obtained earlier keeps
        // the old snapshot.
        Lists.copyInto(keys, order = new Vector());
        byKey = new Hashtable();
        for(int j = 0; j < order.size(); j++)
        {
            final Object key = order.elementAt(j);
            byKey.put(key, items.get(key));
        }
    }

}
