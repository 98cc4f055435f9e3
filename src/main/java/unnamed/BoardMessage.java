/*
 * Holds one board message, built from a server row vector or from a saved PacketBuffer record and
 * filled further from request objects, and renders it as a RichElement list row. Text columns go
 * through decodePercent, then unescapeUnicode, then Lists.decodeText. Three bits of flags drive
 * display: 4 makes the message non-editable, 1 adds the 0xdd code beside the time, and 64 adds the
 * attachment code. saveTo and the PacketBuffer constructor share one layout, and saveTo clears the
 * body and image fields once they are written.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class BoardMessage
{
    public String key;
    /**
     * Set only for the three-element short record.
     */
    public boolean local;
    public String rowTitle;
    private String category;
    private String summary;
    public String link, url, sender, nick;
    private String bodyText;
    private String author;
    /**
     * Field names of the request, filled by readWholeMessage.
     */
    public String[] tags;
    /**
     * Milliseconds since the epoch, as java.util.Date expects.
     */
    private long timestamp;

    private int count;
    private int flags;
    public Object[] imageData;
    public String imageName;
    public String mapX, mapY;
    public String avatar;

    /**
     * A non-empty value means hasParent, and Board.refresh skips such messages when choosing
     * current.
     */
    private String parentKey;

    public BoardMessage(Vector messageVector)
    {
        key = (String) messageVector.elementAt(0);
        if(messageVector.size() == 3)
        {
            // short record: key and two flags only
            local = true;
            setFlag(4, ((Integer) messageVector.elementAt(1)).intValue() != 0);
            setFlag(64, ((Integer) messageVector.elementAt(2)).intValue() != 0);
        }
        else
        {
            rowTitle = Lists.decodeText(MapOverlay.unescapeUnicode(MapOverlay.decodePercent((String) messageVector.elementAt(7))));

            author = Lists.decodeText(MapOverlay.unescapeUnicode(MapOverlay.decodePercent((String) messageVector.elementAt(20))));

            sender = Lists.decodeText(MapOverlay.unescapeUnicode(MapOverlay.decodePercent((String) messageVector.elementAt(20))));
            link = Lists.decodeText(MapOverlay.unescapeUnicode(MapOverlay.decodePercent((String) messageVector.elementAt(22))));

            category = Lists.decodeText(MapOverlay.unescapeUnicode(MapOverlay.decodePercent((String) messageVector.elementAt(19))));

            summary = Lists.decodeText(MapOverlay.unescapeUnicode(MapOverlay.decodePercent((String) messageVector.elementAt(21))));
            url = Lists.decodeText(MapOverlay.unescapeUnicode(MapOverlay.decodePercent((String) messageVector.elementAt(23))));

            // Seconds from column 10 become milliseconds; the long multiplier keeps a value like
            // 1,700,000,000 s from overflowing int.
            timestamp = Lists.parseInt(messageVector.elementAt(10)) * 1000L;

            count = Lists.parseInt(messageVector.elementAt(12));
            boolean hasAttachment = false;
            Object attachmentValue;
            // Column 15 may be a Boolean or an Integer; only true or Integer 1 sets flag 64, and
            // anything else clears it.
            if((attachmentValue = messageVector.elementAt(15)) instanceof Boolean)
                hasAttachment = (Boolean) attachmentValue;
            else if(attachmentValue instanceof Integer)
                hasAttachment = (Integer) attachmentValue == 1;
            setFlag(64, hasAttachment);

            // Column 1 sets flag 4 and column 6 sets flag 1; both casts need Integer values.
            setFlag(4, ((Integer) messageVector.elementAt(1)).intValue() != 0);
            setFlag(1, ((Integer) messageVector.elementAt(6)).intValue() != 0);

            bodyText = Lists.decodeText(MapOverlay.unescapeUnicode(MapOverlay.decodePercent((String) messageVector.elementAt(9))));

            parentKey = (String) messageVector.elementAt(21);
        }
    }

    public final boolean hasParent()
    {
        return parentKey != null && parentKey.length() > 0;
    }

    public final void saveTo(PacketBuffer dataOutput)
    {
        // Layout: timestamp, count and flags, then ten UTF-16 strings (a null body is written as
        // empty), then an image-name marker with the name and an image-data marker with the array,
        // or two zero markers.
        dataOutput.appendLong(timestamp);
        dataOutput.appendIntLE(count).appendIntLE(flags).appendPrefixedUtf16(Lists.nullToEmpty(bodyText)).appendPrefixedUtf16(rowTitle).appendPrefixedUtf16(author).appendPrefixedUtf16(sender).appendPrefixedUtf16(link).appendPrefixedUtf16(category).appendPrefixedUtf16(summary).appendPrefixedUtf16(url).appendPrefixedUtf16(mapX).appendPrefixedUtf16(mapY);
        // The image is written only when Dispatcher.reserveBytes accepts the name's length;
        // otherwise both markers are 0.
        if(imageName != null && Dispatcher.reserveBytes(imageName.length()))
        {
            dataOutput.appendIntLE(1).appendPrefixedUtf16(imageName).appendIntLE(1);
            Task.writeArray(imageData, dataOutput);
        }
        else
        {
            dataOutput.appendIntLE(0).appendIntLE(0);
        }
        // Body and image are gone from memory after this, while the header strings stay.
        dropLargeFields();
    }

    /**
     * Reads the layout written by saveTo; the key is stored separately by the caller.
     */
    public BoardMessage(PacketBuffer dataInput, String key)
    {
        this.key = key;
        // Fields are read in exactly the order saveTo writes them, so a change to one must be made
        // to both.
        timestamp = dataInput.readUnsignedInt64();
        count = dataInput.readInt();
        flags = dataInput.readInt();
        bodyText = dataInput.readStringWithDefault(null);
        rowTitle = dataInput.readStringWithDefault(null);
        author = dataInput.readStringWithDefault(null);
        sender = dataInput.readStringWithDefault(null);
        link = dataInput.readStringWithDefault(null);
        category = dataInput.readStringWithDefault(null);
        summary = dataInput.readStringWithDefault(null);
        url = dataInput.readStringWithDefault(null);
        mapX = dataInput.readStringWithDefault(null);
        mapY = dataInput.readStringWithDefault(null);
        // Each marker is read on its own, so the name and the array load independently.
        if(dataInput.readInt() != 0)
            imageName = dataInput.readStringWithDefault(null);
        if(dataInput.readInt() != 0)
            imageData = Task.readArray(dataInput);
    }

    public final boolean isEditable()
    {
        return !hasFlag(4);
    }

    public final RichElement buildView(final Board board, boolean withMark)
    {
        final boolean readOnly = hasFlag(4);
        final int titleFlags = readOnly ? 18 : 20, bodyFlags = readOnly ? 19 : 21, fontIndex = readOnly ? 1 : 0;
        final ClientSession session;
        // For any board other than session.findRecordById(-1), the key is registered through
        // replaceEntry.
        if(board == (session = Registry.getClientSession()).findRecordById(-1))
        {
            final int pageType = session.findRecordById(board.pageOf(key)).type;
        }
        else
        {
            session.replaceEntry(key, board);
        }
        // The title falls back to sender when rowTitle is null; boards of type 500000 and 500001
        // use link instead.
        String title = rowTitle != null ? rowTitle : sender;
        if(board.type == 500000 || board.type == 500001)
            title = link;
        final RichElement builder = RichElement.createText(key);
        builder.setData(this).setIndent(5).addRepeated(5, 0);
        // With withMark the code is 0x19 when the session contains the key and 0x18 when it does
        // not; without it the code is -1.
        builder.addCodeFlag(withMark ? (session.containsEntry(key) ? 0x19 : 0x18) : -1, withMark);
        final String time;
        final boolean hasBody;
        // The width handed to fitText is the time width plus 20, plus 18 for flag 1 and 18 for the
        // mark; for example, a 30-wide time with both gives 86.
        builder.addTextRange(Lists.fitText(title, fontIndex, Registry.getFont1().stringWidth(time = shortTime()) + 5 + 5 + 10 + ((hasBody = hasFlag(1)) ? 18 : 0) + (withMark ? 18 : 0)), fontIndex, titleFlags).addBreakMarker().addCode(hasBody ? 0xdd : -1).addTextRange(time, 0, 35).addTextRange("\n", 0, 0);

        if(!isEditable())
            builder.addCode(0x18c);
        // The preview width is 15, plus 16 when the message is not editable and 33 with an
        // attachment, so it is at most 64.
        final int reserved = 15 + (!isEditable() ? 16 : 0);
        final boolean hasAttachment;
        final int attachmentWidth = (hasAttachment = hasFlag(64)) ? 33 : 0;
        builder.addTextRange(Lists.fitText(getBodyPreview(), fontIndex, reserved + attachmentWidth), fontIndex, bodyFlags);
        if(hasAttachment)
            builder.addBreakMarker().addCode(0x187).addTextRange("\n", 0, 0);
        return builder.addRepeated(5, 0).addRepeated(1, 24).setColor(readOnly ? 22 : 23);
    }

    public final String formatTime()
    {
        final Calendar calendar = Registry.getCalendar();
        calendar.setTime(new Date(timestamp));
        final StringBuffer sb = BufferPool.acquireStringBuffer();
        // Gives the day, the month name, the year, a comma and HH:mm, for example 5, the month
        // name, 2019, then 07:03.
        sb.append(calendar.get(Calendar.DAY_OF_MONTH)).append(' ').append(Lists.monthName(898, calendar.get(Calendar.MONTH))).append(' ').append(calendar.get(Calendar.YEAR)).append(',').append(' ').append(Lists.twoDigits(calendar.get(Calendar.HOUR_OF_DAY))).append(':').append(Lists.twoDigits(calendar.get(Calendar.MINUTE)));
        return BufferPool.buildNameString(sb);
    }

    // time of day for today's messages, otherwise day and month (and year if not the current one)
    private final String shortTime()
    {
        final Calendar calendar = Registry.getCalendar();
        // The calendar's own date is read before setTime replaces it with the message time, and
        // that date is what counts as today.
        final int thisYear = calendar.get(Calendar.YEAR);
        final int thisMonth = calendar.get(Calendar.MONTH);
        final int thisDay = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTime(new Date(timestamp));
        final StringBuffer builder = BufferPool.acquireStringBuffer();
        if(thisYear == calendar.get(Calendar.YEAR) && thisMonth == calendar.get(Calendar.MONTH) && thisDay == calendar.get(Calendar.DAY_OF_MONTH))
        {
            builder.append(Lists.twoDigits(calendar.get(Calendar.HOUR_OF_DAY))).append(':').append(Lists.twoDigits(calendar.get(Calendar.MINUTE)));
        }
        else
        {
            builder.append(Lists.twoDigits(calendar.get(Calendar.DAY_OF_MONTH))).append(' ').append(Lists.monthName(898, calendar.get(Calendar.MONTH)));
            if(thisYear != calendar.get(Calendar.YEAR))
                builder.append(' ').append(Lists.twoDigits(calendar.get(Calendar.YEAR) - 2000));
        }
        return BufferPool.buildNameString(builder);
    }

    public final void setFlag(final int flag, final boolean value)
    {
        if(value)
            flags |= flag;
        else
            flags &= ~flag;
    }

    public final boolean hasFlag(final int flag)
    {
        return (flags & flag) != 0;
    }

    public final String getBodyPreview()
    {
        // A missing or empty body falls back to the text from Registry.getString(897).
        return Lists.hasText(bodyText) ? bodyText : Registry.getString(897);
    }

    public final boolean hasImage()
    {
        return imageName != null;
    }

    public final void readPrefillFields(final Object request)
    {
        // Fills the image data, image name and avatar from request members; readWholeMessage fills
        // tags, nick and the map position instead of the avatar.
        imageData = Task.parseList(Painter.member(request, 724681));
        loadImage(request);
        avatar = (String) Painter.member(request, 593803);
    }

    public final void readWholeMessage(final Object request)
    {
        imageData = Task.parseList(Painter.member(request, 724681));
        tags = Task.getFieldNames(request);
        nick = (String) Painter.member(request, 921300);
        loadImage(request);
        readMapPosition(request);
    }

    private void readMapPosition(final Object request)
    {
        mapX = Lists.decodeText(MapOverlay.unescapeUnicode(MapOverlay.decodePercent((String) Painter.member(request, 663310))));
        mapY = Lists.decodeText(MapOverlay.unescapeUnicode(MapOverlay.decodePercent((String) Painter.member(request, 663300))));
    }

    private void loadImage(final Object request)
    {
        // The first request member is tried first; when it collapses to no text, the second one is
        // used.
        imageName = collapseRepeats((String) Painter.member(request, 1183415));
        if(!Lists.hasText(imageName))
            imageName = collapseRepeats((String) Painter.member(request, 921257));
    }

    // collapses runs of spaces and runs of line breaks into one
    private static String collapseRepeats(final String text)
    {
        // A null input gives Registry.getAppName() instead.
        if(text == null)
            return Registry.getAppName();
        final StringBuffer sb = BufferPool.acquireStringBuffer();
        final int length = text.length();
        char c;
        // Only runs of the same character shrink, so "a   b\n\n\nc" becomes "a b\nc", while " \n "
        // is left as it is.
        for(int i = 0; i < length; i++)
        {
            switch(c = text.charAt(i))
            {
                case '\n':
                    sb.append(c);
                    while(i + 1 < length && text.charAt(i + 1) == '\n')
                        i++;
                    break;
                case ' ':
                    sb.append(c);
                    while(i + 1 < length && text.charAt(i + 1) == ' ')
                        i++;
                    break;
                default:
                    sb.append(c);
            }
        }
        return BufferPool.buildNameString(sb);
    }

    private void dropLargeFields()
    {
        bodyText = null;
        imageName = null;
        imageData = null;
    }

}
