/*
 * Collects contact details in a Hashtable keyed by boxed ints and renders them as a single
 * RichElement row (build) or as a detail ScrollMenu (toPanel). Key -2 holds the ContactList
 * source, key 25 an Image, and the other keys hold field strings. Setters store a value only when
 * it is non-empty and return this for chaining, so an empty value leaves an earlier value in
 * place. The source type picks the layout: build separates ClientSession from all others, and
 * toPanel has branches for ClientSession, ProtocolSession and ChatSession.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
    * Table of contact fields used to build display elements
    */
public final class MessageBuilder extends Hashtable {

    /**
        * Instantiate a message builder from existing contact entry
        */
    public MessageBuilder(HistoryEntry contact) {
        // Key -2 always holds the session, and field 0 gets the contact name. At most one
        // identifier field follows, chosen by subclass: 3 for a ClientContact uin, 60 for an
        // email, or 26 for a chat node label.
        put( AppCommands.boxInteger(-2), contact.session );
        setField( 0, contact.getName() );
        if ( contact instanceof ClientContact ) {
            setField( 3, ((ClientContact)contact).uin );
        } else if ( contact instanceof MailRuContact ) {
            setField( 60, ((MailRuContact)contact).email );
        } else if ( contact instanceof ItemNode ) {
            setChatId( ((ItemNode)contact).label );
        }
    }

    /**
        * Instantiate a message builder
        */
    public MessageBuilder() { }

    /**
        * Static factory method
        */
    public static final MessageBuilder of(ContactList source) {
        // of and from both use the private constructor, which stores only the source under key -2.
        return new MessageBuilder(source);
    }

    /**
        * Create a message builder from contact source of any type
        */
    public static final MessageBuilder from(ContactList source) {
        return new MessageBuilder(source);
    }

    /**
        * Instantiate a message builder
        */
    private MessageBuilder(ContactList source) {
        put( AppCommands.boxInteger(-2), source );
    }

    /**
        * True if the entry holds field 26 or comes from a chat session
        */
    public final boolean isChatEntry() {
        // Field 26 alone is enough, even when the source is null or of another type.
        if ( getField(26) == null && ( getSource() == null || !(getSource() instanceof ChatSession) ) ) {
            return false;
        }
        return true;
    }

    /**
        * True if the entry has neither protocol nor chat data
        */
    public final boolean isPlainEntry() {
        // The entry is plain only with no field 60, no field 26, and a source that is neither
        // ProtocolSession nor ChatSession; a null source counts as neither.
        if ( getField(60) == null && ( getSource() == null || !(getSource() instanceof ProtocolSession) ) && getField(26) == null
                && ( getSource() == null || !(getSource() instanceof ChatSession) ) ) {
            return true;
        }
        return false;
    }

    /**
        * Get source
        */
    public final ContactList getSource() {
        return (ContactList) get( AppCommands.boxInteger(-2) );
    }

    /**
        * Get name
        */
    public final String getName() {
        // Key -1 is separate from field 0, which the constructor, setSubject, getDisplayName and
        // the renderers use.
        return (String) get( AppCommands.boxInteger(-1) );
    }

    /**
        * Set name
        */
    public final MessageBuilder setName(String value) {
        Dispatcher.doNothing();
        return setField(-1, value);
    }

    /**
        * Store value if it is not empty
        */
    private MessageBuilder setField(int key, String value) {
        // Values that fail Lists.isNotEmpty are not stored, so no setter can clear or overwrite a
        // field with an empty value.
        if ( Lists.isNotEmpty(value) ) {
            put( AppCommands.boxInteger(key), value );
        }

        return this;
    }

    /**
        * Get field
        */
    private String getField(int key) {
        return (String) get( AppCommands.boxInteger(key) );
    }

    public final MessageBuilder setSubject(String value) {
        return setField(0, value);
    }

    public final MessageBuilder setAuthor(String value) {
        return setField(1, value);
    }

    public final MessageBuilder setHeading(String value) {
        return setField(2, value);
    }

    public final MessageBuilder setUin(String value) {
        return setField(3, value);
    }

    private MessageBuilder setLabelA() {
        // Field 4 holds one of three registry strings (322, 323, 197082); setStatusCode and
        // setGender choose among them.
        return setField(4, Registry.getString(322) );
    }

    private MessageBuilder setLabelB() {
        return setField(4, Registry.getString(323) );
    }

    private MessageBuilder setLabelC() {
        return setField(4, Registry.getString(197082) );
    }

    public final MessageBuilder setBirthday(String value) {
        return setField(6, value);
    }

    public final MessageBuilder setLocation(String value) {
        return setField(9, value);
    }

    public final MessageBuilder setCountry(String value) {
        return setField(10, value);
    }

    public final MessageBuilder setCompany(String value) {
        return setField(32, value);
    }

    public final MessageBuilder setDepartment(String value) {
        return setField(33, value);
    }

    public final MessageBuilder setPosition(String value) {
        return setField(34, value);
    }

    public final MessageBuilder setWebsite(String value) {
        return setField(35, value);
    }

    public final MessageBuilder setNote(String value) {
        return setField(36, value);
    }

    public final MessageBuilder setComment(String value) {
        return setField(37, value);
    }

    public final void setSite(String value) {
        setField(12, value);
    }

    public final void setPlace(String value) {
        setField(13, value);
    }

    /**
     * setCaption and setSubcaption both write key 11, so the later call wins. toPanel shows it
     * only for chat sources.
     */
    public final MessageBuilder setCaption(String value) {
        return setField(11, value);
    }

    private void setChatId(String value) {
        setField(26, value);
    }

    public final MessageBuilder setSubcaption(String value) {
        return setField(11, value);
    }

    public final MessageBuilder setImage(Image image) {
        if ( image != null ) {
            put( AppCommands.boxInteger(25), image );
        }

        return this;
    }

    /**
     * The int is stored as an interned string under key 24. toPanel parses it back with
     * Lists.parseInt as the text item id.
     */
    public final MessageBuilder setType(int value) {
        return setField( 24, TileLoader.internString(Integer.toString(value)) );
    }

    public final MessageBuilder self() {
        return this;
    }

    public final MessageBuilder setNickname(String value) {
        return setField(8, value);
    }

    /**
        * Store age with the matching plural suffix
        */
    public final MessageBuilder setAge(int value) {
        // Suffix choice: 1 and 21 to 99 ending in 1 take string 325, and endings 2 to 4 take 326.
        // Other endings, and all of 5 to 20, take 324, while values outside 1 to 99 store string
        // 327 alone. Examples: 21 gives 325, 23 gives 326, 11 gives 324, 0 and 100 give 327.
        int ones = ( value % 10 );
        String result = null;
        if ( value > 0 && value < 100 ) {
            if ( value < 5 || value > 20) {
                switch ( ones ) {
                    case 1:
                        result = lookupText(value, 325);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        result = lookupText(value, 326);
                        break;
                    default:
                        result = lookupText(value, 324);
                        break;
                }
            } else {
                result = lookupText(value, 324);
            }
        } else {
            result = Registry.getString(327);
        }
        return setField(5, result);
    }

    /**
     * The number is followed directly by the registry suffix, with no separator.
     */
    private static final String lookupText(int value, int key) {
        return BufferPool.buildNameString( BufferPool.acquireStringBuffer().append(value).append( Registry.getString(key) ) );
    }

    public final MessageBuilder setDate(int year, int value2, int value3) {
        // value3 is a zero-based month and value2 the day, stored month first: value3 2 and value2
        // 7 give month 3, then 7, then the year. A negative month leaves field 6 untouched.
        if ( value3 >= 0 ) {
            String m = Lists.twoDigits(value3 + 1);
            String d = Lists.twoDigits(value2);
            return setField( 6, BufferPool.buildNameString( BufferPool.acquireStringBuffer().append(m).append('/').append(d).append('/').append(year) ) );
        }

        return this;
    }

    /**
        * Set field 4 from a numeric code
        */
    public final MessageBuilder setStatusCode(int code) {
        // Code 1 stores string 323 and code 2 stores 322, the reverse of setGender's mapping for 1
        // and 2; any other code stores 197082.
        if ( code == 1 ) {
            return setLabelB();
        } else if ( code == 2 ) {
            return setLabelA();
        }

        return setLabelC();
    }

    public final MessageBuilder setMonth(String value) {
        // The parsed number indexes the '\0'-separated list from registry string 681 directly, so
        // list entry 0 is never chosen and month 12 needs 13 entries. A result of 0 leaves field 7
        // unset.
        int month = Lists.parseIntInRange(value, 1, 12, 0);
        if ( month != 0 ) {
            Vector months = Lists.split( Registry.getString(681), '\0' );
            setField(7, (String)months.elementAt(month) );
            BufferPool.releaseVector( months );
        }

        return this;
    }

    public final MessageBuilder setGender(String value) {
        // Gender 1 stores string 322 and 2 stores 323 into field 4; any other result leaves field
        // 4 as it was.
        int gender = Lists.parseIntInRange(value, 1, 2, 0);

        if ( 1 == gender) {
            setLabelA();
        } else if ( 2 == gender ) {
            setLabelB();
        }

        return this;
    }

    public final MessageBuilder setPrimary(String value) {
        return setField(50, value);
    }

    public final MessageBuilder setSecondary(String value) {
        return setField(51, value);
    }

    public final MessageBuilder setTertiary(String value) {
        return setField(52, value);
    }

    public final MessageBuilder selfBuilder() {
        return this;
    }

    public final MessageBuilder chain() {
        return this;
    }

    public final MessageBuilder setQuaternary(String value) {
        return setField(53, value);
    }

    public final String getPrimary() {
        return getField(50);
    }

    public final String getSecondary() {
        return getField(51);
    }

    public final MessageBuilder setLength(int value) {
        // setLength and setEmail share key 60. getEmail, getLabel, isPlainEntry, build and toPanel
        // all read that key.
        return setField(60, TileLoader.internString(Integer.toString(value)) );
    }

    public final MessageBuilder setEmail(String value) {
        return setField(60, value);
    }

    public final MessageBuilder itself() {
        return this;
    }

    public final MessageBuilder setWidth(int value) {
        // Key 61 is read by build to choose the row's icon.
        return setField(61, TileLoader.internString(Integer.toString(value)) );
    }

    private final String getFieldOrEmpty(int key) {
        return Lists.nullToEmpty( getField(key) );
    }

    public final String getEmail() {
        return getField(60);
    }

    public final String getLabel() {
        // Prefers the uin in field 3, then falls back to field 60 through getFieldOrEmpty.
        String label = getField(3);

        if ( label != null ) {
            return label;
        }

        return getFieldOrEmpty(60);
    }

    public final String getDisplayName() {
        // Returns the trimmed field 0, or field 60 when the trimmed name is empty; field 60 may be
        // absent and give null.
        String name = Lists.trim( getFieldOrEmpty(0) );

        if ( TileLoader.isEmpty(name) ) {
            return getField(60);
        }

        return name;
    }

    public final String getFullName() {
        // Joins the trimmed fields 1 and 2. If the join is empty, field 0 is returned untrimmed,
        // and getLabel is used only when field 0 is also missing.
        String name = Lists.trim( TileLoader.concat( Lists.trim( getFieldOrEmpty(1) ), Lists.trim( getFieldOrEmpty(2) ) ) );

        if ( TileLoader.isEmpty(name) && null == (name = getField(0)) ) {
            name = getLabel();
        }

        return name;
    }

    public final RichElement build() {
        RichElement element;
        int code;

        if ( getSource() instanceof ClientSession )  {
            String uin = getField(3);
            if ( getFieldOrEmpty(0).length() > 0 ) {
                // The icon comes from field 10 passed through Lists.parseIntInRange(…, 0, 4, 0),
                // the site in field 12 and the uin. The name range is added only when field 0 is
                // non-empty, and the formatted uin always follows.
                element = RichElement.createBlank().addCode( AppCommands.resolveIcon( Lists.parseIntInRange( getField(10), 0, 4, 0), getField(12), uin) ).addTextRange( Lists.trim( getFieldOrEmpty(0) ), 1, 0).addText( Lists.formatUin(uin) );
            } else {
                element = RichElement.createBlank().addCode( AppCommands.resolveIcon( Lists.parseIntInRange( getField(10), 0, 4, 0), getField(12), uin) ).addText( Lists.formatUin(uin) );
            }
        } else {
            // Field 61 selects the icon: 0 gives 255, 1 gives 256, anything else 263. A missing
            // width goes through Lists.parseInt.
            code = Lists.parseInt( getField(61) );

            element = RichElement.createBlank().addCode(
                code == 0 ? 255 : ( code == 1 ? 256 : 263 )

            ).addText( Lists.trim( getField(60) ) ).addTextRange( Lists.trim( getFieldOrEmpty(0) ), 1, 0).addText(
                TileLoader.concat( Lists.trim( getFieldOrEmpty(1) ), getFieldOrEmpty(2) )
            );
        }

        // setData attaches this builder to the row, so every stored field travels with it.
        return element.setData(this);
    }

    /**
        * Build detail panel for the entry
        */
    public final ScrollMenu toPanel(int adapterId) {
        String value;
        String label;
        ClientContact contact;
        ContactList src = getSource();
        ScrollMenu menu = Screens.createMenu(adapterId);
        Vector labels;

        // Label i of the '\0'-separated registry string 316 names field i in the loops below.
        labels = Lists.split(Registry.getString(316), '\0');

        int labelCount = labels.size();

        if ( src instanceof ClientSession ) {

            // The contact is looked up by getLabel in the session and can be null; the rows below
            // then fall back to stored fields.
            contact = (ClientContact) src.getContact( getLabel() );

            fields:
            for (int i = 0; i < labelCount; i++) {
                // Each field has its own try, so an exception while adding one field drops only
                // that row and the loop moves on.
                try {
                    label = (String)labels.elementAt(i);
                    label = BufferPool.buildNameString(Lists.formatLabel( BufferPool.acquireStringBuffer().append(label) ));

                    if ( null != (value = getField(i)) ) {
                        switch ( i ) {
                            case 6:

                                // stored as year-month-day, shown as day/month/year
                                String day = TileLoader.substringRange(value, 8, 10);

                                menu.addTitledItem( label, BufferPool.buildNameString( BufferPool.acquireStringBuffer().append(day).append('/').append( TileLoader.substringRange(value, 5, 7) ).append('/').append( TileLoader.headIntern(value, 4) ) ) );
                                break;
                            case 10:
                                // The country row shows the contact's own icon when the contact
                                // was found, else one resolved from fields 10, 12 and 3, with
                                // field 13 as its text. break fields then ends the loop, so no
                                // labelled field after index 10 is shown.
                                menu.addItem( RichElement.createNewline().addTextRange( label, 0, 6).addCode( null == contact ? AppCommands.resolveIcon( Lists.parseIntInRange(value, 0, 4, 0), Lists.nullToEmpty( getField(12) ), getField(3) ) : contact.getIcon() ).addText( Lists.nullToEmpty( getField(13) ) ) );
                                break fields;
                            case 3:
                                // When Lists.isUin accepts field 3, the label is replaced and the
                                // value is reformatted with Lists.formatUin.
                                if (Lists.isUin( getField(3) )) {
                                    label = "ICQ UIN: ";
                                    value = Lists.formatUin( getField(3) );
                                }
                                menu.addTitledItem(label, value);
                                break;
                            case 9:
                                // Location is sanitized and trimmed, then falls through to the
                                // default titled row.
                                value = Lists.sanitize(value);
                                value = Lists.trim(value);
                            default:
                                menu.addTitledItem(label, value);
                                break;
                        }
                    }
                } catch ( Throwable e) { }
            }

            // A found contact adds up to four rows, labelled by registry strings 321, 328, 329 and
            // 330, each only when its text is non-empty.
            if ( contact != null ) {
                if ( Lists.isNotEmpty( value = contact.getExtraText() ) ) {
                    menu.addItem( RichElement.createNewline().addTextRange( Registry.getString(321), 0, 6).addCode( contact.getIcon() ).addText( value ) );
                }

                if ( Lists.isNotEmpty( value = contact.detailText ) ) {
                    menu.addItem( RichElement.createNewline().addTextRange( Registry.getString(328), 0, 6).addCode(242).addText(value) );
                }

                if ( Lists.isNotEmpty( value = contact.statusText ) ) {
                    menu.addItem( RichElement.createNewline().addTextRange( Registry.getString(329), 0, 6).addCode(2).addText(value) );
                }

                if ( Lists.isNotEmpty( value = contact.getExtraInfo() ) ) {
                    menu.addItem( RichElement.createNewline().addTextRange( Registry.getString(330), 0, 6).addCode(365).addText(value) );
                }
            }
        } else if ( src instanceof ProtocolSession ) {

            // Field 60 comes first, labelled with registry string 264151. Then come fields 0 to 4
            // with their list labels, and finally fields 5, 32, 37 and 36 with fixed registry
            // labels.
            if ( null != (value = getField(60)) ) {
                menu.addTitledItem( Lists.trim( Registry.getString(264151) ), value );
            }

            for (int i = 0; i < 5; i ++) {
                try {
                    if ( null != (value = getField(i)) ) {
                        label = (String) labels.elementAt(i);
                        label = BufferPool.buildNameString( Lists.formatLabel(BufferPool.acquireStringBuffer().append(label)) );

                        menu.addTitledItem(label, value);
                    }
                } catch (Throwable e) { }
            }

            if ( null != (value = getField(5)) ) {
                menu.addTitledItem( Registry.getString(319), value);
            }

            if ( null != (value = getField(32)) ) {
                menu.addTitledItem( Registry.getString(317), value);
            }

            if ( null != (value = getField(37)) ) {
                menu.addTitledItem( Registry.getString(318), value);
            }

            if ( null != (value = getField(36)) ) {
                menu.addTitledItem( Registry.getString(320), value);
            }

        } else if ( src instanceof ChatSession ) {
            Image image;
            // Chat sources show the image under key 25, then a text item whose id is field 24, the
            // name, chat id 26, and caption 11 as a plain label.
            if ( null != (image = (Image) get( AppCommands.boxInteger(25) )) ) {
                menu.addItem( RichElement.createImageFrom( new Painter(image) ) );
            }

            menu.addTextItem( Lists.parseInt( getField(24) ), getFieldOrEmpty(0), 0);

            menu.addLabeledItem( Registry.getString(264176), getField(26), 0);

            if ( null != (value = getField(11)) ) {
                menu.addLabel(value);
            }
        }

        // The label vector is released after every branch, including when the source matches none
        // of them.
        BufferPool.releaseVector(labels);

        return menu;
    }
}
