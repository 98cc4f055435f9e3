package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A list of Message2 rows kept in server order in keys, with items mapping key to row and selected
 * holding the marked keys.
 */
public final class Board
{
    public int type, total, replies;
    public String name;
    private String current;
    private Vector keys;
    public final Vector selected;
    private Hashtable items;
    public Vector order;
    public Hashtable byKey;
    private Hashtable sizes;
    private Vector pending;
    public int mode;
    public boolean dirty;
    // Set when the board has nothing more to load; Dispatcher.checkBoardCode then returns 41
    public boolean finished;

    /**
     * The marker only separates this constructor's signature; sizes and pending stay null, so
     * reset() and update() would throw on such a board.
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
     * Writes rows through order and byKey, so rebuildOrder must have run after the last change or
     * new rows are left out.
     */
    public final void write(final PacketBuffer dataOutput)
    {
        dataOutput.appendPrefixedUtf16(name).appendIntLE(total).appendIntLE(type).appendIntLE(replies).appendPrefixedAscii(current);
        if(order != null)
        {
            final int count = order.size();
            dataOutput.appendIntLE(count);
            for(int i = 0; i < count; i++)
            {
                final String key = (String) Lists.elementAt(order, i);
                dataOutput.appendPrefixedAscii(key);
                ((Message2) byKey.get(key)).saveScores(dataOutput);
            }
        }
        else
            dataOutput.appendIntLE(0);
    }

    /**
     * Keys are read into keys and items, then rebuildOrder builds the snapshot that write uses.
     */
    public static final Board readFrom(final PacketBuffer dataInput)
    {
        return new Board((byte) 0).read(dataInput);
    }

    private final Board read(final PacketBuffer dataInput)
    {
        name = dataInput.readStringWithDefault(null);
        total = dataInput.readInt();
        type = dataInput.readInt();
        replies = dataInput.readInt();
        current = dataInput.readCharString();
        final int conversationCount = dataInput.readInt();
        for(int i = 0; i < conversationCount; i++)
        {
            final String key = dataInput.readCharString();
            keys.addElement(key);
            items.put(key, new Message2(dataInput, key));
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
        // A board with no replies shows its total in the larger font; otherwise it shows replies
        // in font 1.
        final boolean ascending = replies <= 0;
        final String pageStr;
        pageStr = TileLoader.internString(Integer.toString(!ascending ? replies : total));
        final int height = ascending ? 20 : 18;
        final int fontIndex = ascending ? 0 : 1;
        final RichElement element = RichElement.createBlank().setData(this).setIndent(5).addRepeated(5, 0).addTextRange(Lists.fitText(name, fontIndex, Registry.getFontHolder(fontIndex).textWidth(pageStr) + 20), fontIndex, height);
        if(mode == 1)
            element.addCode(397);
        else if(mode == 2)
            element.addCode(398);
        element.addBreakMarker().addTextRange(pageStr, fontIndex, height).addTextRange("\n", 0, 0).addRepeated(5, 0).addRepeated(1, 24).setColor(ascending ? 0x17 : 0x16);
        return element;
    }

    public final void load(final Object boardData)
    {
        name = MapOverlay.unescapeUnicode((String) Canvas2.member(boardData, 1));
        name = MapOverlay.decodePercent(name);
        total = Canvas2.getIntField(boardData, 3);
        type = Canvas2.getIntField(boardData, 0);
        replies = Canvas2.getIntField(boardData, 2);
        mode = Canvas2.getIntField(boardData, 4);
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

    /**
     * Replaces the key order from element 9 and then drops items and selections whose keys are no
     * longer listed.
     */
    public final void refresh(final Object requestViewConversations)
    {
        final Vector userList = (Vector) Canvas2.member(requestViewConversations, 9);
        keys.removeAllElements();
        for(final Enumeration usersIterator = userList.elements(); usersIterator.hasMoreElements(); )
        {
            final Vector cmd;
            final String login = (String) (cmd = (Vector) usersIterator.nextElement()).elementAt(0);
            keys.addElement(login);
            final Message2 conversation = new Message2(cmd);
            items.put(conversation.key, conversation);
        }
        // Removing from a Hashtable during key enumeration can skip entries; this relies on
        // Hashtable's enumeration behavior.
        for(final Enumeration ee = items.keys(); ee.hasMoreElements(); )
        {
            java.lang.Object cc = null;
            if(!keys.contains(cc = ee.nextElement()))
                items.remove(cc);
        }
        // The selection is checked from its end, so a removal shifts no entry still to be checked.
        for(int i = selected.size(); --i >= 0; )
        {
            if(!keys.contains(selected.elementAt(i)))
                selected.removeElementAt(i);
        }
        // current becomes the first key with no parent key; if none qualifies, it keeps its old
        // value.
        for(final Enumeration usersIterator = keys.elements(); usersIterator.hasMoreElements(); )
        {
            final String login;
            if(!((Message2) items.get(login = (String) usersIterator.nextElement())).getKind())
            {
                current = login;
                break;
            }
        }
        dirty = false;
    }

    /**
     * Keys without an item are skipped, so the count may be smaller than keys.size().
     */
    public final Enumeration itemsInOrder()
    {
        final Vector orderedItems = BufferPool.acquireVector();
        for(final Enumeration orderEnum = keys.elements(); orderEnum.hasMoreElements(); )
        {
            final java.lang.Object usernameObject;
            if(items.containsKey(usernameObject = orderEnum.nextElement()))
                orderedItems.addElement(items.get(usernameObject));
        }
        return orderedItems.elements();
    }

    public final Vector orderedKeys()
    {
        final Vector result = BufferPool.acquireVector();
        for(final Enumeration orderEnum = keys.elements(); orderEnum.hasMoreElements(); )
        {
            final java.lang.Object usernameObject;
            if(items.containsKey(usernameObject = orderEnum.nextElement()))
                result.addElement(usernameObject);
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

    public final Message2 getItem(final String key)
    {
        return key != null ? (Message2) items.get(key) : null;
    }

    /**
     * Returns null when the row has no image name yet; throws if the key is not present.
     */
    public final Message2 getLoadedItem(final String key)
    {
        final Message2 item = (Message2) items.get(key);
        return item.getRowColor() ? item : null;
    }

    public final boolean hasMarked()
    {
        return selected.size() > 0;
    }

    public final void mark(final String key)
    {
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

    public final boolean isLocked()
    {
        return type == 500001;
    }

    /**
     * When the removed key was current, current goes back to the app name.
     */
    public final void remove(final String key)
    {
        Dispatcher.doNothing();
        Lists.removeFrom(keys, key);
        Lists.removeFrom(selected, key);
        items.remove(key);
        if(key.equals(current))
            current = Registry.getAppName();
    }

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
     * Element 2 of children holds settings, whose element 1 is the total and element 2 the
     * conversation list; element 7 of each row feeds pageOf.
     */
    public final void update(final Vector children)
    {
        reset();
        final Vector settings, conversations =
                (Vector) (settings = (Vector) children.elementAt(2)).elementAt(2);
        keys.removeAllElements();
        total = (Integer) settings.elementAt(1);
        for(final Enumeration usersIterator = conversations.elements(); usersIterator.hasMoreElements(); )
        {
            final Vector cmd;
            final String login;
            keys.addElement(login = (String) (cmd = (Vector) usersIterator.nextElement()).elementAt(0));
            final Message2 conversation = new Message2(cmd);
            items.put(conversation.key, conversation);
            sizes.put(conversation.key, TileLoader.internString(Integer.toString(Lists.parseInt(cmd.elementAt(7)))));
        }
        for(final Enumeration ee = items.keys(); ee.hasMoreElements(); )
        {
            java.lang.Object cc = null;
            if(!keys.contains(cc = ee.nextElement()))
                items.remove(cc);
        }
        for(int i = selected.size(); --i >= 0; )
        {
            if(!keys.contains(selected.elementAt(i)))
                selected.removeElementAt(i);
        }
    }

    public final void put(final String key, final Message2 item)
    {
        if(!keys.contains(key))
            keys.addElement(key);
        items.put(key, item);
    }

    /**
     * Returns 0 when no size was stored; a non-numeric stored value would make parseInt throw.
     */
    public final int pageOf(final String key)
    {
        final String pageIndexText;
        return !Lists.hasText((pageIndexText = (String) (sizes.get(key)))) ? 0 : Integer.parseInt(pageIndexText);
    }

    public final RichElement buildFooter()
    {
        return RichElement.createBlank().setData(this).setIndent(5).addRepeated(5, 0).addCode(392).addTextRange(name, 1, 36).addBreakMarker().addTextRange(Integer.toString(replies), 1, 36).addRepeated(5, 0).addRepeated(1, 34).setColors(0x20, 0x21).setEmphasis();
    }

    /**
     * Adds one reply when true, removes one when false.
     */
    public final void adjustCount(final boolean adjustBoth)
    {
        replies += 1 * (adjustBoth ? 1 : -1);
    }

    /**
     * Takes a snapshot so write stays consistent even if keys and items change afterwards.
     */
    public final void rebuildOrder()
    {
        Lists.copyInto(keys, order = new Vector());
        byKey = new Hashtable();
        for(int j = 0; j < order.size(); j++)
        {
            final Object key = order.elementAt(j);
            byKey.put(key, items.get(key));
        }
    }

}
