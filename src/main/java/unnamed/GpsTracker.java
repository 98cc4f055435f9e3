/*
 * Connects the device location API to the map painter and holds many static helpers for screens,
 * network requests and file transfers. An instance registers itself as the location listener when
 * it is built. Fixes and out-of-service events go to Painter until execute detaches it and sets
 * the inherited connected flag. The static code shares state through Registry flags and slots and
 * through class fields: setLaunch fills launchArgs, launchInfo and urlFromArgs, reloadConfig and
 * download read them, runDownload clears launchArgs, and pollPending reads downloadEnded and
 * errorCode afterwards. Most network helpers hold Dispatcher lock 0 until closeConnection or a
 * finally block releases it, and image requests reuse one connection kept in Registry slot 1392.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * Extends PositionSource so that the inherited connected flag can shut off both listener callbacks
 * once execute has run.
 */
public final class GpsTracker extends PositionSource implements LocationListener {
    /**
     * Provider obtained with default criteria in the constructor; execute sets it to null after
     * unregistering this listener.
     */
    private LocationProvider provider;
    /**
     * Set by ensureInit on first use, so the image cache, job list and config are initialised only
     * once.
     */
    public static boolean initialized;
    /**
     * Screen created by startRecording; refreshProviderState changes nothing while it is still
     * null.
     */
    private static ScrollMenu menu;
    /**
     * Last map item that centreOn centred the view on; centreOn only sets it for active items.
     */
    public static MapItem centredItem;
    /**
     * Launch arguments from setLaunch. A non-null value supplies the name in reloadConfig and
     * leads pollPending to 196, and runDownload sets it to null when it finishes.
     */
    private static Object[] launchArgs;
    /**
     * Launch record from setLaunch; download reads its tags, appendArgsUrl reads its key, and
     * download clears it in its finally block.
     */
    private static BoardMessage launchInfo;
    /**
     * Set by runDownload when a download finishes, whether it worked or not; pollPending reads it
     * and clears it.
     */
    private static boolean downloadEnded;
    /**
     * True when setLaunch was called with direct false; download then builds the file name and URL
     * from the arguments instead of the launch record's tags.
     */
    private static boolean urlFromArgs;
    /**
     * First error code recorded since reloadConfig set it to 0; setError does not overwrite a
     * non-zero value.
     */
    public static int errorCode;

    /**
     * Fails when no provider can be had: a null from getInstance is turned into a Throwable and
     * rethrown unchecked, so no instance is ever left without a provider.
     */
    public GpsTracker() {
        super();
        try {
            this.provider = LocationProvider.getInstance(null);
            if (this.provider == null)
                throw new Throwable();
            // In the location API, -1 for the interval, timeout and maximum age asks the provider
            // for its own default values.
            this.provider.setLocationListener(this, -1, -1, -1);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Synchronized with the two callbacks, so a callback that is already running finishes before
     * the listener is detached and connected is set.
     */
    public final synchronized void execute() {
        if (this.provider != null) {
            // Registering a null listener removes this object from the provider.
            this.provider.setLocationListener((LocationListener)null, -1, -1, -1);
        }
        this.provider = null;
        super.connected = true;
    }

    /**
     * Only OUT_OF_SERVICE resets the painter, and only while connected is still false; the other
     * states are ignored.
     */
    public final synchronized void providerStateChanged(LocationProvider source, int state) {
        if (state == LocationProvider.OUT_OF_SERVICE && !super.connected) {
            Painter.reset();
        }
    }

    /**
     * Each update is converted by toFix and handed to Painter until execute sets connected.
     */
    public final synchronized void locationUpdated(LocationProvider source, Location location) {
        if (!super.connected) {
            Painter.addFix(toFix(location));
        }
    }

    /**
     * Copies latitude, longitude and the horizontal and vertical accuracy into a GeoPoint; a null
     * argument gives null.
     */
    private static GeoPoint toCoordinates(QualifiedCoordinates coordinates) {
        if (coordinates == null) {
            return null;
        } else {
            double latitude = ((Coordinates)coordinates).getLatitude();
            double longitude = ((Coordinates)coordinates).getLongitude();
            ((Coordinates)coordinates).getAltitude();

            return new GeoPoint(latitude, longitude, coordinates.getHorizontalAccuracy(), coordinates.getVerticalAccuracy());
        }
    }

    /**
     * Returns null for a null location, an empty holder for an invalid fix and a holder with its
     * point for a valid one.
     */
    private static LocationHolder toFix(Location location) {
        if (location == null) {
            return null;
        } else if (!location.isValid()) {
            return new LocationHolder();
        } else {
            GeoPoint point = toCoordinates(location.getQualifiedCoordinates());
            location.getSpeed();
            location.getCourse();
            location.getTimestamp();
            return new LocationHolder(point);
        }
    }

    /**
     * Builds a list screen from the entries of the directory at path and shows it. Each item
     * carries link data that openLinkImpl reads back later. Lock 2 is held for the whole build.
     * Any failure is swallowed, so no screen appears and the lock is still released.
     */
    public static final void queueDownload(ScrollMenu screen, RichElement element, String base, String path, Object title, String extra) {
        try {
            Dispatcher.doNothing();
            Dispatcher.doNothing();
            Dispatcher.doNothing();
            Dispatcher.doNothing();
            Dispatcher.doNothing();
            Dispatcher.acquireLock(2);
            // The lister's own path field, not the argument, is used from here on for the title,
            // the registry slot and the child paths.
            FileLister listing = new FileLister(path);
            String dir = listing.path;
            if (title == null) {
                title = dir;
            }

            // Slot 1281 holds the directory only while screen 4400 is being created, and is
            // cleared right after.
            Registry.setString(1281, dir);
            ScrollMenu list = Screens.create(4400);
            Registry.clearSlot(1281);
            Vector files = listing.listFiles();

            for (int i = 0; i < Lists.size(files); ++i) {
                // For the parent entry the search starts at dir.length() - 2 so that a trailing
                // slash is skipped. For dir a/b/c/ it starts at index 4, finds the slash at index
                // 3 and passes 4 to headIntern.
                String fileName = Lists.stringAt(files, i);

                // The parent entry maps to the parent directory, any other entry to a child path
                String filePath = TileLoader.matchesKey(201991, fileName) ?
                        TileLoader.headIntern(dir, dir.lastIndexOf('/', dir.length() - 2) + 1)
                        : TileLoader.concat(dir, fileName);

                Dispatcher.doNothing();
                Dispatcher.doNothing();

                // Add downloadable file item
                list.addItem(
                        RichElement.createText(filePath)
                                .addCode(classifyLink(fileName, filePath))
                                .addText(fileName)
                                .setData(Lists.linkData(screen, element, dir, base, fileName, extra))
                );
            }

            // The pooled vector from listFiles goes back to the pool only after every item has
            // been built from it.
            BufferPool.releaseVector(files);
            Dispatcher.doNothing();
            // Only the title is replaced; the subtitle, icon position and icon id are passed back
            // unchanged.
            list.setIconInfo((String) title, list.subtitle, list.iconX, list.iconY, list.iconId);
            Screens.show(list);
        } catch (Throwable ex) {
        } finally {
            // Runs on success and on a swallowed failure alike, so lock 2 is not left held.
            Dispatcher.releaseLock(2);
        }
    }

    /**
     * Returns true when name ends with one of the comma-separated entries in extensions after that
     * entry loses its first character, so an entry such as *.png matches names ending in .png. The
     * name is lowercased before the test and the suffixes are not, so only lowercase suffixes can
     * match. An empty list gives false. Both pooled vectors are released on either path.
     */
    private static final boolean hasExtension(String extensions, String name) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Vector suffixes = BufferPool.acquireVector();
        Vector parts = Lists.split(extensions, ',');

        int i;
        // Walks the parts from last to first, so the suffix order is reversed; this makes no
        // difference because any single match returns true.
        for (i = parts.size(); --i >= 0; suffixes.addElement(TileLoader.substringOfObject(parts.elementAt(i), 1))) {
            ;
        }

        BufferPool.releaseVector(parts);
        String lowered = TileLoader.internString(name.toLowerCase());
        i = Lists.size(suffixes);

        do {
            if (--i < 0) {
                BufferPool.releaseVector(suffixes);
                return false;
            }
        } while (!lowered.endsWith(Lists.stringAt(suffixes, i)));

        BufferPool.releaseVector(suffixes);
        return true;
    }

    /**
     * Tests for a leading slash (character 47); String.charAt throws
     * StringIndexOutOfBoundsException for an empty name.
     */
    private static final boolean startsWithSlash(String name) {
        if (name.charAt(0) == 47) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives the item code shown next to a listing entry: 222 for a name with a leading slash,
     * otherwise 234 when the path ends with a slash and 221 when it does not.
     */
    private static final int classifyLink(String name, String path) {
        if (startsWithSlash(name)) {
            return 222;
        } else {
            String target = path;
            Dispatcher.doNothing();
            return TileLoader.endsWithSlash(target) ? 234 : 221;
        }
    }

    /**
     * Returns 0 and does nothing when ConfigParser reports no file API; otherwise opens inline.
     */
    public static final int openLink(String url, Object data) {
        if (ConfigParser.hasFileApi()) {
            return openLinkImpl(url, data, true);
        } else {
            return 0;
        }
    }

    /**
     * Same as openLink except that a directory is always opened as a new listing, never inline.
     */
    public static final int openLinkInBrowser(String url, Object data) {
        if (ConfigParser.hasFileApi()) {
            return openLinkImpl(url, data, false);
        } else {
            return 0;
        }
    }

    /**
     * The data array is read by position in the same order queueDownload passes to Lists.linkData:
     * screen, element, directory, base, entry name, extra. Returns 0 when the element was updated
     * in place and -1 when nothing was done or a new listing was opened instead.
     */
    private static final int openLinkImpl(String url, Object data, boolean inline) {
        if (url == null || data == null) {
            return -1;
        }
        else {
            Object[] fields;
            ScrollMenu screen = (ScrollMenu)(fields = (Object[])data)[0];
            RichElement rich = (RichElement)fields[1];
            Object directory = fields[2];
            Object baseField = fields[3];
            Dispatcher.doNothing();
            String base = (String)baseField;
            Object nameField = fields[4];
            Dispatcher.doNothing();
            String entryName = (String)nameField;
            Object extraField = fields[5];
            Dispatcher.doNothing();
            String extra = (String)extraField;
            // Entries whose name starts with a slash are refused.
            if (startsWithSlash(entryName)) {
                return -1;
            } else {
                String target = url;
                Dispatcher.doNothing();
                // Directory URL. Only with inline true, a base that matches key 131556 and an
                // entry other than the parent entry is the link added to the current element.
                // Every other case opens a nested listing titled with the URL.
                if (TileLoader.endsWithSlash(target)) {
                    if (inline && TileLoader.matchesKey(131556, base) && !TileLoader.matchesKey(201991, entryName)) {
                        rich.addLinkLabel(base, url, extra);
                        screen.rebuildItems();
                        return 0;
                    } else {
                        queueDownload(screen, rich, base, url, url, extra);
                        return -1;
                    }
                } else if (hasExtension(base, url)) {
                    rich.addLinkLabel(base, url, extra);
                    screen.rebuildItems();
                    TileLoader.queueObject(rich);
                    return 0;
                } else {
                    return -1;
                }
            }
        }
    }

    /**
     * Order matters here. ensureInit runs first, and int 1490 is set before screen 1606 is
     * created. The screen is kept in menu for refreshProviderState, gets its status line, and
     * replaces the current screen. Map updates are reset and aimed at target 6, with enabled
     * copied from flag 1428. Action 178 is requested when flag 281 is clear, and checkPending runs
     * otherwise.
     */
    public static final void startRecording() {
        ensureInit();
        Registry.setInt(1490, 6);
        ScrollMenu screen = Screens.create(1606);
        menu = screen;
        showStatus(screen);
        Screens.replaceScreen(screen);
        MapUpdates.reset();
        MapUpdates.setTarget(6, (ContactList)null);
        MapUpdates.enabled = Registry.isTrue(1428);
        if (!Registry.isTrue(281)) {
            Navigator.requestAction(178);
        } else {
            checkPending();
        }

    }

    /**
     * Flag 1423 records whether the menu currently shows the icon info for flag 1570. Each change
     * of 1570 therefore updates the menu once rather than on every call. Nothing happens while
     * menu is null.
     */
    public static final void refreshProviderState() {
        if (Registry.isTrue(1570)) {
            if (!Registry.isTrue(1423) && menu != null) {
                menu.setIconInfo(Registry.getString(334), Registry.getString(1058), 167, 4, 167);
                Registry.setInt(1423, 1);
            }
        } else if (Registry.isTrue(1423) && menu != null) {
            showStatus(menu);
            Registry.setInt(1423, 0);
        }

    }

    /**
     * Idempotent through the initialized field. The image cache is set up before the job list is
     * taken from a newly created screen 1606, and the config is parsed last.
     */
    private static final void ensureInit() {
        if (!initialized) {
            initialized = true;
            ImageCache.init();
            ContactGroup.setJobs(Screens.create(1606).items);
            ConfigParser.init();
        }
    }

    /**
     * Title from string 1065; the subtitle is string 1053 when flag 1428 is set and string 332
     * when it is clear.
     */
    private static final void showStatus(ScrollMenu screen) {
        screen.setIconInfo(Registry.getString(1065), Registry.getString(Registry.isTrue(1428) ? 1053 : 332), 20, 0, 0);
    }

    /**
     * Only ever turns flag 1428 on: when the flag is clear it toggles it and redraws the status,
     * and when it is set nothing happens.
     */
    public static final void switchMode(ScrollMenu screen) {
        if (!Registry.isTrue(1428)) {
            toggleEnabled();
            showStatus(screen);
        }

    }

    /**
     * Returns 0 in both branches; the mode switch happens only when flag 1570 is clear.
     */
    public static final int onBack(ScrollMenu screen) {
        if (!Registry.isTrue(1570)) {
            switchMode(screen);
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * When flag 1570 is set, the session is deactivated, the view is marked changed and 1428 is
     * toggled without redrawing the status. Otherwise the session item is hidden if flag 1493 is
     * set, then 1428 is toggled and the status is redrawn. Returns 0 either way.
     */
    public static final int onToggle(ScrollMenu screen) {
        if (Registry.isTrue(1570)) {
            Registry.getClientSession().active = false;
            MapState.viewChanged = true;
            toggleEnabled();
        } else {
            if (Registry.isTrue(1493)) {
                MapItem mapItem;
                if ((mapItem = Registry.getClientSession()) != null) {
                    mapItem.onHide();
                }
            }

            toggleEnabled();
            showStatus(screen);
        }

        return 0;
    }

    /**
     * Returns -1 after enabling when flag 1428 is clear. When 1493 is set, it formats the map
     * centre as longitude and latitude with format string int 39, clears 1493 before sending and
     * returns 0. Otherwise it returns 113.
     */
    public static final int onSend(ScrollMenu screen) {
        if (!Registry.isTrue(1428)) {
            switchMode(screen);
            return -1;
        } else if (Registry.isTrue(1493)) {
            String first = Images.formatLongitude(MapState.centreX);
            String second = Images.formatLatitude(MapState.centreY);
            Dispatcher.doNothing();
            Dispatcher.doNothing();
            Registry.setInt(1493, 0);
            AppCommands.send(Lists.format(Registry.getInt(39), first, second), MapState.centreX, MapState.centreY);

            return 0;
        } else {
            return 113;
        }
    }

    /**
     * Refreshes the network state and marks the cache changed when flag 1576 is set. Returns 113
     * while the map is busy, otherwise the result of showTracks.
     */
    public static final int openTracks() {
        ContactGroup.updateNetworkState();
        if (Registry.isTrue(1576)) {
            Cache.changed = true;
        }

        if (MapState.isBusy()) {
            return 113;
        } else {
            return showTracks();
        }
    }

    /**
     * Enables recording when flag 1428 is clear; otherwise stores 3 in int 1587.
     */
    public static final void onMenu(ScrollMenu screen) {
        if (!Registry.isTrue(1428)) {
            switchMode(screen);
        } else {
            Registry.setInt(1587, 3);
        }

    }

    /**
     * Flips flag 1428 and copies the new value into MapUpdates.enabled. Turning it off also clears
     * flag 1493, so a pending send does not outlive the mode.
     */
    public static final void toggleEnabled() {
        boolean enabled = !Registry.isTrue(1428);
        Registry.setBoolean(1428, enabled);
        if (!enabled) {
            Registry.setInt(1493, 0);
        }

        MapUpdates.enabled = enabled;
    }

    /**
     * ensureInit runs first so the job list exists before the job is added.
     */
    public static final void addJob(MapRecord job, boolean visible) {
        ensureInit();
        ContactGroup.addJob(job, visible);
    }

    /**
     * Returns 0 when there is no job list. An empty list returns the result of showError(331).
     * Otherwise it shows screen 1745 with one item per job, using the job's title as text and the
     * job as item data, and returns 0.
     */
    public static final int showTracks() {
        Vector jobs;
        if ((jobs = ContactGroup.getJobs()) == null) {
            return 0;
        } else {
            Cache.changed = true;
            int count;
            if ((count = jobs.size()) == 0) {
                return AppCommands.showError(331);
            } else {
                ScrollMenu list = Screens.create(1745);

                for (int i = 0; i < count; ++i) {
                    MapRecord job = (MapRecord)jobs.elementAt(i);
                    list.addTextItemWithData(-1, job.getTitle(), 6, job);
                }

                Screens.show(list);
                return 0;
            }
        }
    }

    /**
     * Settings are saved before action 6 is requested.
     */
    public static final void onSettings() {
        AppCommands.saveSettings();
        Navigator.requestAction(6);
    }

    public static final void toggleFlag() {
        boolean shown;
        // Flag 41 holds the visibility: when set the records are hidden, and it flips to match.
        if (shown = Registry.isTrue(41)) {
            ContactGroup.setVisible(false);
        } else {
            ContactGroup.setVisible(true);
        }

        Registry.setBoolean(41, !shown);
        Navigator.requestAction(6);
    }

    /**
     * Flips flag 230 and marks the map view changed.
     */
    public static final void toggleOption() {
        Registry.setBoolean(230, !Registry.isTrue(230));
        MapState.viewChanged = true;
    }

    /**
     * Acts only while the image cache is enabled and flag 1431 is set, and clears 1431 afterwards
     * so the check runs once each time the flag is set. A cache that is not ready requests action
     * 139. A ready cache that is not large shows notice 333 when flag 257 is set.
     */
    private static final void checkPending() {
        if (ImageCache.isEnabled() && Registry.isTrue(1431)) {
            if (!ImageCache.ready) {
                Navigator.requestAction(139);
            } else {
                if (Registry.isTrue(257) && ImageCache.ready && !ImageCache.large) {
                    AppCommands.showNotice(333);
                }
            }

            Registry.setInt(1431, 0);
        }

    }

    /**
     * An inactive map item changes nothing. An active one starts recording and moves the position and
     * scale before it is stored.
     */
    public static final void centreOn(MapItem mapItem) {
        if (mapItem.isActive()) {
            // Sets flag 1428 directly instead of toggling it, so centring on an item never turns
            // recording off.
            startRecordingNow();
            MapState.setPosition((long)mapItem.getMapX(), (long)mapItem.getMapY());
            MapState.setScale(mapItem.getLayer());
            GpsTracker.centredItem = mapItem;
        }
    }

    /**
     * Unlike toggleEnabled, this always sets flag 1428 to 1, then sends the status and marks the
     * view changed.
     */
    public static final void startRecordingNow() {
        ensureInit();
        Registry.setInt(1428, 1);
        BufferPool.sendStatus();
        MapState.viewChanged = true;
    }

    /**
     * Record 4104 holds an int 0, the contact id as prefixed ASCII, the text after encodeTokens as
     * prefixed UTF-16 and a trailing int 0. It is wrapped with boxed 10, the contact and the given
     * time before acceptPacket receives it.
     */
    public static final PacketBuffer buildTimedRequest(ClientSession client, ClientContact contact, String text, long time) {
        return client.acceptPacket(Lists.wrap(client.encodeRecord(4104, BufferPool.newPacket().appendIntLE(0).appendPrefixedAscii(contact.id).appendPrefixedUtf16(encodeTokens(text)).appendIntLE(0)), AppCommands.boxInteger(10), contact, new Long(time)));
    }

    /**
     * Same record type 4104 with the caller's flags, but the alias and the unencoded text go in as
     * a string array, and the record is not passed to acceptPacket.
     */
    public static final PacketBuffer buildTextRequest(ClientSession client, String target, String text, int flags) {
        return client.encodeRecord(4104, BufferPool.newPacket().appendIntLE(flags).appendPrefixedAscii(target).appendStringArray(new String[]{client.alias, text}).appendIntLE(0));
    }

    /**
     * args[2] must be the contact. Op 0 marks the record whose id is parsed from args[3] with 64
     * and is not forwarded. Op 32769 queues text 451 instead of forwarding while the contact is
     * pending. Every other case goes to TileLoader.sendRequest.
     */
    public static final void handleCallback(int op, Object[] args) {
        ClientContact contact = (ClientContact)args[2];
        switch (op) {
            case 0:
                contact.markRecord(Lists.parseLong(args[3]), 64);
                return;
            case 32769:
                if (contact.isPending()) {
                    TileLoader.queueText(451);
                    return;
                }
                break;
            default:
                break;
        }
        TileLoader.sendRequest(args, op);
    }

    /**
     * Replaces each token in body with markup. The table maps each of the 78 strings 1066 to 1143
     * to its lowercase form, so tokens match in either case. Codes below 42 become string 856923,
     * the code and '>'. Higher codes become string 660328, a mapped number, string 398212, the
     * token and string 594802. Example: code 50 maps to 308, and codes 74 to 77 map to 410, 412,
     * 417 and 432.
     */
    private static final String encodeTokens(String body) {
        Hashtable table = new Hashtable();

        int i;
        String candidate;
        for (i = 78; --i >= 0; table.put(candidate, TileLoader.internString(candidate.toLowerCase()))) {
            candidate = Registry.getString(i + 1066);
        }

        String symbols = Registry.getString(594811);
        StringBuffer output = BufferPool.acquireStringBuffer();
        int length = body.length();

        for (i = 0; i < length; ++i) {
            char ch = body.charAt(i);
            int code;
            // A character that is not in the symbols string cannot begin a token and is copied
            // unchanged.
            if ((code = findCode(symbols, body, i, table)) >= 0) {
                int active;
                if (code < 42) {
                    output.append(Registry.getString(856923)).append(Integer.toString(code)).append('>');
                } else {
                    active = code < 74 ? code + 258 :
                            (code == 74 ? 410 :
                                    (code == 75 ? 412 :
                                            (code == 76 ? 417 : 432)));
                    output.append(Registry.getString(660328)).append(active).append(Registry.getString(398212)).append(Registry.getString(code + 1066)).append(Registry.getString(594802));
                }

                // Skips the rest of the matched token, so the loop's ++i resumes just past it. A
                // 3-character token at index 5 leaves i at 7, and the next character read is at 8.
                i += Registry.getString(code + 1066).length() - 1;
            } else {
                output.append(ch);
            }
        }

        return BufferPool.buildNameString(output);
    }

    /**
     * Returns -1 for an empty body or when the character at position is not in symbols. Otherwise
     * it tries indices 77 down to 0 and returns the first whose string, or its lowercase form,
     * starts exactly at position, so higher indices win when several tokens match.
     */
    private static final int findCode(String symbols, String body, int position, Hashtable table) {
        if (body.length() <= 0) {
            return -1;
        } else if (symbols.indexOf(body.charAt(position)) < 0) {
            return -1;
        } else {
            int i = 78;

            String candidate;
            do {
                if (--i < 0) {
                    return -1;
                }

                candidate = Registry.getString(i + 1066);
            } while (body.indexOf(candidate, position) != position && body.indexOf((String)table.get(candidate), position) != position);

            return i;
        }
    }

    /**
     * 4194304 is 0x400000, the bit that handleReply tests to take its typed sub-record branch. The
     * body is the contact id, two zero ints, then 4 and 1, wrapped with boxed 10, the contact and
     * Long 1.
     */
    public static final PacketBuffer buildPing(ClientSession client, ClientContact contact) {
        return client.acceptPacket(Lists.wrap(client.encodeRecord(4104, BufferPool.newPacket().appendIntLE(4194304).appendPrefixedAscii(contact.id).appendIntLE(0).appendIntLE(0).appendIntLE(4).appendIntLE(1)), AppCommands.boxInteger(10), contact, new Long(1L)));
    }

    /**
     * Writes the count first and then the names from last to first, so [a, b] is sent as 2, b, a.
     * The list is nested in a prefixed sub-record of type 3 inside record 4104 and wrapped with
     * Long 2.
     */
    public static final PacketBuffer buildListRequest(ClientSession client, ClientContact contact, Vector names) {
        int count;
        PacketBuffer list = BufferPool.newPacket().appendIntLE(count = names.size());

        while (--count >= 0) {
            list.appendPrefixedAscii((String)names.elementAt(count));
        }

        return client.acceptPacket(Lists.wrap(client.encodeRecord(4104, BufferPool.newPacket().appendIntLE(4194304).appendPrefixedAscii(contact.id).appendIntLE(0).appendIntLE(0).appendPrefixed(BufferPool.newPacket().appendIntLE(3).appendPrefixed(list))), AppCommands.boxInteger(10), contact,
                new Long(2L)));
    }

    /**
     * Reads status, flags, the sender (lowercased) and a raw string, then picks a path by the flag
     * bits. Typed sub-records take the 0x400000 branch. Direct messages are those without 0x800
     * and 0x2000. Group and channel replies are written to an existing entry or queued as text.
     */
    public static final void handleReply(ClientSession client, PacketBuffer reply, long time) {
        int status = reply.readInt();
        int flags = reply.readInt();
        String sender = TileLoader.internString(reply.readCharString().toLowerCase());
        String raw = reply.readStringOrNull(flags & 0x200008);
        String text = null;
        String detail = null;
        // With bit 8 clear the raw string is markup to decode. With bit 8 set it is Base64 holding
        // a value list whose second entry becomes detail, and a list of fewer than two values
        // throws ArrayIndexOutOfBoundsException to the caller.
        if ((flags & 8) == 0) {
            text = decodeMarkup(raw);
        } else {
            detail = splitValues(AppCommands.decodeBase64(raw), flags & 0x200000)[1];
        }

        // Bit 0x80 means one more string follows, which is read only to move past it.
        if ((flags & 0x80) != 0) {
            reply.readCharString();
        }

        if ((flags & 0x400000) != 0) {
            // Either bit of 0x4400 ends handling before the inner type is read.
            if ((flags & 0x4400) != 0) {
                return;
            }

            // One int is skipped before the sub-record type. Types 0 and 5 store a text record, 2
            // stores a name list, 3 stores a byte record labelled with string 907, and 1, 4 and
            // others are ignored.
            reply.readInt();
            switch (reply.readInt()) {
                case 0:
                    client.storeRecord(sender, text, reply.readStringWithDefault((String)null), reply.readCharString(), time);
                    return;
                case 1:
                    return;
                case 2:
                    readNames(reply);
                    return;
                case 3: {
                    String label = Registry.getString(907);
                    reply.readStringWithDefault((String)null);
                    client.storeRecordBytes(sender, label, reply.readCharString(), reply, time);
                    return;
                }
                case 4:
                    return;
                case 5:
                    client.storeRecord(sender, Registry.getString(908), reply.readStringWithDefault((String)null), reply.readCharString(), time);
                    break;
                default:
                    break;
            }
            return;
        }

        boolean groupReply = (flags & 0x800) != 0;
        boolean channelReply = (flags & 0x2000) != 0;
        // Without bit 4 the status is sent, keyed by the sender for direct replies and by string
        // 1053578 for group or channel replies.
        if ((flags & 4) == 0) {
            client.sendSetting(!channelReply && !groupReply ? sender : Registry.getString(1053578), status);
        }

        if (!channelReply && !groupReply) {
            ClientContact contact = client.findEntry(sender);
            // Bit 8 on a direct reply: a known contact without bit 0x10000 is reset and removed,
            // while a contact with that bit, or an unknown sender, is updated with time 0 and the
            // decoded detail.
            if ((flags & 8) != 0) {
                if (contact != null) {
                    if ((contact.flags & 0x10000) == 0) {
                        contact.reset();
                        client.removeContact(contact);
                        return;
                    }
                    Dispatcher.markTime(3);
                    client.updateContact(sender, 0L, detail);
                    return;
                }
                Dispatcher.markTime(3);
                client.updateContact(sender, 0L, detail);
                return;
            }

            // Bits 0x4000 and 0x400 only take effect for a known contact that is neither ignored
            // nor readable. A reply with neither bit updates any sender, including an unknown one.
            // Example: an unknown sender with 0x400 set is dropped.
            if (contact != null && !contact.isIgnored() && !contact.isReadable() || (flags & 0x400) == 0 && (flags & 0x4000) == 0) {
                if ((flags & 0x4000) != 0) {
                    client.updateContact(sender, time, Registry.getString(906));
                    return;
                }

                if ((flags & 0x400) != 0) {
                    client.notifyOnline(sender);
                    return;
                }

                client.updateContact(sender, time, text);
                return;
            }
            return;
        }

        ClientContact group;
        // A group or channel reply with a known entry is written there; otherwise it is queued as
        // string 264180, '+', the sender, a newline and the text.
        if ((group = client.findEntry(sender)) != null) {
            group.writeEntry(0L, text, 1);
            return;
        }

        String label = Registry.getString(264180);
        TileLoader.queueBuffer(BufferPool.acquireStringBuffer().append(label).append('+').append(sender).append('\n').append(text));
    }

    /**
     * Skips a string and an int, then reads a count followed by that many strings. A count of 0 or
     * less stores an empty vector. The pooled vector is not released here and stays in slot 1316.
     */
    private static final void readNames(PacketBuffer reply) {
        reply.readStringWithDefault((String)null);
        reply.readInt();
        Vector names = BufferPool.acquireVector();
        int count = reply.readInt();

        while (--count >= 0) {
            names.addElement(reply.readCharString());
        }

        Registry.setSlot(1316, names);
    }

    /**
     * Reads a count followed by that many strings, each read with the given flags. A negative
     * count throws NegativeArraySizeException. The buffer is reset once every value has been read.
     */
    private static final String[] splitValues(PacketBuffer buf, int flags) {
        int count;
        String[] out = new String[count = buf.readInt()];

        for (int i = 0; i < count; ++i) {
            out[i] = buf.readStringOrNull(flags);
        }

        buf.reset();
        return out;
    }

    /**
     * Short-form tags are decoded first, then the long form, the reverse of the two forms that
     * encodeTokens writes.
     */
    private static final String decodeMarkup(String input) {
        Dispatcher.doNothing();
        return decodeBody(decodeTags(input));
    }

    /**
     * Replaces each short tag, string 856923 followed by a number and '>', with token string 1066
     * plus that number. Example: hi followed by the prefix and 5> becomes hi followed by string
     * 1071. A prefix with no '>' after it ends decoding, and the text from that prefix on is
     * dropped.
     */
    private static final String decodeTags(String input) {
        Dispatcher.doNothing();
        StringBuffer out = BufferPool.acquireStringBuffer();
        String prefix = Registry.getString(856923);

        int end;
        for (int pos = 0; pos < input.length(); pos = end + 1) {
            int first = input.indexOf(prefix, pos);
            if (first < 0) {
                out.append(TileLoader.tailIntern(input, pos));
                break;
            }

            out.append(TileLoader.substringRange(input, pos, first));
            // The fixed step of 13 assumes the prefix string is 13 characters long.
            first += 13;

            // 62 is '>', the terminator that encodeTokens writes after the number.
            if ((end = input.indexOf(62, first)) < 0) {
                break;
            }

            String numStr = TileLoader.substringRange(input, first, end);

            try {
                int index;
                // Only indices 0 to 41 are mapped back to strings. This matches encodeTokens, which
                // writes this form only for codes below 42. Other numbers, and text that does not
                // parse, are dropped.
                if ((index = Integer.parseInt(numStr)) < 42 && index >= 0) {
                    out.append(Registry.getString(index + 1066));
                }
            } catch (Throwable ignored) {
            }
        }

        return BufferPool.buildNameString(out);
    }

    /**
     * Undoes the long form: string 660328, a number, string 398212, the token and string 594802.
     * Only the token is kept and the number is dropped. A tag with a missing middle or end marker
     * ends decoding, and the text from its prefix on is dropped.
     */
    private static String decodeBody(String input) {
        Dispatcher.doNothing();
        StringBuffer out = BufferPool.acquireStringBuffer();
        String prefix = Registry.getString(660328);
        String mid = Registry.getString(398212);
        String suffix = Registry.getString(594802);

        int pos = 0;
        while (pos < input.length()) {
            int start = input.indexOf(prefix, pos);
            if (start < 0) {
                out.append(TileLoader.tailIntern(input, pos));
                break;
            }

            out.append(TileLoader.substringRange(input, pos, start));
            // The steps of 10, 6 and 9 assume the prefix, middle and suffix strings have exactly
            // those lengths.
            start += 10;

            int midPos;
            if ((midPos = input.indexOf(mid, start)) < 0) {
                break;
            }

            midPos += 6;

            int end;
            if ((end = input.indexOf(suffix, midPos)) < 0) {
                break;
            }

            out.append(TileLoader.substringRange(input, midPos, end));

            pos = end + 9;
        }

        return BufferPool.buildNameString(out);
    }

    /**
     * True when the painter's last fix is less than 12000 ms, or 12 seconds, old.
     */
    public static final boolean isRecentFix() {
        return System.currentTimeMillis() - Painter.lastFixTime < 12000L;
    }

    /**
     * Builds an XML tree with an info child and sends it, with status and login text, on
     * CommandWorker 23. The first property joins two system properties parsed as integers, two
     * more properties and 0; any failure while building it skips only that child. The position
     * child is added only while isRecentFix holds. full selects code 792463 and false selects
     * 1040.
     */
    public static final void buildSession(boolean full, ClientSession client) {
        XmlNode info;
        XmlNode root = XmlNode.fromCode(268228).addChild(info = XmlNode.fromCode(399286));
        try {
            info.addChild(new XmlNode(99).setAttribute(262602, BufferPool.buildLongName(5067591L))
                    .setAttribute(330088,
                    BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(Registry.getString(530350)).append(Integer.parseInt(TileLoader.internString(System.getProperty(Registry.getString(991)))))
                    .append(',').append(Integer.parseInt(TileLoader.internString(System.getProperty(Registry.getString(992))))).append(',')
                    .append(AppCommands.property(989)).append(',').append(AppCommands.property(990)).append(',').append(0))));
        } catch (Throwable ex) {
        }

        try {
            if (isRecentFix()) {
                info.addChild(new XmlNode(99).setAttribute(262602, BufferPool.buildLongName(5460039L))
                        .setAttribute(330088, BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(Painter.lastLatitude).append(',').append(Painter.lastLongitude).append(Registry.getString(530349)))));
            }
        } catch (Throwable ex) {
        }

        ClientSession peer;
        String loginText;
        String statusText;
        // With a peer session the login and status text come from that peer; without one both are
        // the app name.
        if ((peer = Badge.findPeer(client)) != null) {
            String loginLabel = Registry.getString(464806);
            loginText = BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(loginLabel).append(peer.name));
            String statusLabel = Registry.getString(726939);
            statusText = BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(statusLabel).append(peer.buildModeLabel()));
        } else {
            statusText = loginText = Registry.getAppName();
        }

        new CommandWorker(23,
                BufferPool.newPacket().appendVarInt(5773084).appendObject(BufferPool.newPacket().appendAsciiRaw(root.toString()).takeString()).appendShortCode(full ? 792463 : 1040).appendAsciiRaw(statusText).appendAsciiRaw(loginText).appendVarInt(398997)
                .appendShortCode(223).appendVarInt(595828).appendShortCode(1374).takeString());
    }

    /**
     * Acquires lock 0, and closeConnection releases it even when the open itself failed. Any
     * failure, a non-200 status included, goes to showPositionFailure.
     */
    public static final void requestPosition(String url) {
        HttpClient connection = null;

        try {
            try {
                Dispatcher.acquireLock(0);
                // The lock is taken before opening, so closeConnection in the outer finally
                // releases it even when opening throws.
                if ((connection = HttpClient.openFollowingRedirects(url, (ClientSession)null, 3)).getResponseCode() != 200) {
                    throw new Throwable();
                }

                // Parses the body as XML and walks two coded children. An exception anywhere while
                // parsing or applying goes to showPositionFailure.
                applyPosition(url, new PacketBuffer(connection).parseBuffer().findChildCoded(595846).findChildCoded(202001));
            } catch (Throwable ex) {
                showPositionFailure(url);
            }
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * For a URL that isMatched accepts, five attributes go to Badge.show. Any other URL moves the
     * map to the parsed coordinates, sets the scale, marks the view changed and sets the overlay
     * origin to the same x and y.
     */
    private static final void applyPosition(String url, XmlNode node) {
        Dispatcher.doNothing();
        if (isMatched(url)) {
            Badge.show(node.getAttribute(197050), node.getAttribute(197054), node.getAttribute(530364), node.getAttribute(525113), node.getAttribute(399080));
        } else {
            long x;
            long y;
            MapState.setPosition(x = AccountStore.parseX(node.getAttribute(197050)), y = AccountStore.parseY(node.getAttribute(197054)));
            MapState.setScale(Lists.parseInt(node.getAttribute(726984)));
            MapState.viewChanged = true;
            MapOverlay.setOrigin(x, y, Lists.parseInt(node.getAttribute(595837)));
        }

    }

    /**
     * Only a match at a position greater than 0 counts, so the string found at the very start of
     * the URL gives false.
     */
    private static final boolean isMatched(String url) {
        if (Registry.indexOfStr(url, 792463) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Follows the same split as applyPosition: a matched URL clears the badge with five nulls, and
     * any other URL queues text 312.
     */
    private static final void showPositionFailure(String url) {
        Dispatcher.doNothing();
        if (isMatched(url)) {
            Badge.show((String)null, (String)null, (String)null, (String)null, (String)null);
        } else {
            TileLoader.queueText(312);
        }
    }

    /**
     * Under lock 0, closes the handle in slot 1392 and opens a new one, which setConnection stores
     * back in that slot. Returns false on any failure, and the lock is released either way.
     */
    private static final boolean reconnect() {
        try {
            Dispatcher.acquireLock(0);
            TileLoader.closeHandle((Object[])Registry.getSlot(1392), false);
            setConnection(TileLoader.openConnection(BufferPool.newPacket().appendVarInt(594853).appendShortCode(120).takeString(), false));
        } catch (Throwable ex) {
            return false;
        } finally {
            Dispatcher.releaseLock(0);
        }

        return true;
    }

    /**
     * Sends the request on the kept connection and, if sending fails, reconnects once and resends.
     * It then reads the header; a non-200 reply returns null, and a 200 reply is read, stored and
     * decoded. A failed send, a missing header, a missing body or a decode failure raises
     * IOException, which is rethrown unchecked. The handle is closed before the last three.
     */
    public static final Image loadImage(Task transfer) {
        try {
            PacketBuffer request = buildRequest(transfer);
            try {
                int length;
                TileLoader.sendBytes((Object[])Registry.getSlot(1392), request.data, length = request.size);
                Task.countSentThird(length);
            } catch (Throwable ex) {
                if (!reconnect()) {
                    throw new IOException();
                }
                try {
                    int length;
                    TileLoader.sendBytes((Object[])Registry.getSlot(1392), request.data, length = request.size);
                    Task.countSentThird(length);
                } catch (Throwable retryEx) {
                    throw new IOException();
                }
            } finally {
                // The request buffer is reset once, after the first send or the retry, whichever
                // was the last attempt.
                request.reset();
            }

            String header;
            if ((header = readHeaderLine()) == null) {
                TileLoader.closeHandle((Object[])Registry.getSlot(1392), false);
                throw new IOException();
            }

            // Int 1571 adds up header and body bytes, which formatLoaded displays.
            Registry.addInt(1571, header.getBytes().length);
            if (parseStatus(header) != 200) {
                int length = parseLength(header);

                try {
                    // Skipping the body of a non-200 reply leaves the kept connection at the start
                    // of the next response; with no usable length the handle is closed instead.
                    if (length > 0) {
                        TileLoader.skipBytes((Object[])Registry.getSlot(1392), length);
                    } else {
                        TileLoader.closeHandle((Object[])Registry.getSlot(1392), false);
                    }
                } catch (Throwable ex) {
                }

                return null;
            }

            PacketBuffer body;
            if ((body = readBody(parseLength(header))) == null) {
                TileLoader.closeHandle((Object[])Registry.getSlot(1392), false);
                throw new IOException();
            }

            Registry.addInt(1571, body.size);
            storeBody(transfer, body.data, body.size);

            try {
                // The received count includes 255 bytes on top of the body size.
                Task.countReceivedThird(body.size + 255);
                return body.readImage();
            } catch (Throwable ex) {
                TileLoader.closeHandle((Object[])Registry.getSlot(1392), false);
                throw new IOException();
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Reads byte by byte from the stream at index 1 of the connection array until the blank line
     * that ends the headers. Returns null at end of stream or on any exception.
     */
    private static final String readHeaderLine() {
        Object[] connection = (Object[])Registry.getSlot(1392);
        PacketBuffer header = BufferPool.newPacket();

        try {
            // CR adds 16 and LF adds 1, so 34 is reached at the blank line ending the headers
            int marker = 0;
            while (true) {
                int read;
                if ((read = ((InputStream)connection[1]).read()) == -1) {
                    return null;
                }

                header.appendByte(read);
                // Trace for CR LF CR LF: 16, 17, 33, then 34 on the last LF. Any other byte resets
                // the marker to 0, and two bare LFs reach only 2.
                if (read == 10) {
                    if (++marker == 34) {
                        return header.takeString();
                    }
                    continue;
                }

                if (read == 13) {
                    marker += 16;
                    continue;
                }

                marker = 0;
            }
        } catch (Throwable ex) {
        }

        return null;
    }

    /**
     * Reads exactly length bytes in chunks no bigger than the pooled buffer. Example: 20000 bytes
     * with an 8192-byte buffer arrive as 8192, 8192 and 3616. Returns null for a length of 0 or
     * less and on any exception.
     */
    private static final PacketBuffer readBody(int length) {
        if (length > 0) {
            try {
                PacketBuffer out = BufferPool.newPacket();
                int chunk = 0;
                byte[] buf;
                int size = (buf = BufferPool.newBuffer(8192)).length;
                Object[] connection = (Object[])Registry.getSlot(1392);

                for (int total = 0; total != length && chunk != -1; total += chunk) {
                    chunk = TileLoader.readRange(connection, buf, 0, Lists.min(size, length - total));
                    out.appendRange(buf, 0, chunk);
                }

                BufferPool.releaseBuffer(buf);
                return out;
            } catch (Throwable ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Takes characters 9 to 11 of the status line, so HTTP/1.1 200 OK gives 200. Text that does
     * not parse gives 0, which callers treat as non-200.
     */
    private static final int parseStatus(String input) {
        Dispatcher.doNothing();

        try {
            return Integer.parseInt(TileLoader.substringRange(input, 9, 12));
        } catch (Throwable ex) {
            return 0;
        }
    }

    /**
     * Finds string 1053614 in a lowercased copy, starts 16 characters past where it begins, and
     * parses up to the next CR (13). Example: a match at 40 reads the digits from 56. Any failure
     * gives -1.
     */
    private static final int parseLength(String input) {
        Dispatcher.doNothing();

        try {
            String normalized = TileLoader.internString(input.toLowerCase());
            // Positions found in the lowercased copy are used on the original text, which needs
            // lowercasing to keep the length.
            int pos = Registry.indexOfStr(normalized, 1053614) + 16;
            int end = input.indexOf(13, pos);
            return Integer.parseInt(TileLoader.substringRange(input, pos, end));
        } catch (Throwable ex) {
            return -1;
        }
    }

    /**
     * Wraps the transfer key between fixed request pieces.
     */
    private static final PacketBuffer buildRequest(Task transfer) {
        return BufferPool.newPacket().appendVarInt(2233787).appendAsciiRaw(transfer.getKey())
                .appendVarInt(3872128).appendVarInt(2950494).appendShortCode(222).appendVarInt(7017949);
    }

    /**
     * Formats the running byte count that loadImage adds to int 1571.
     */
    public static String formatLoaded() {
        return Lists.formatSize(Registry.getInt(1571));
    }

    /**
     * Slot 1392 holds the connection shared by loadImage, readHeaderLine, readBody and reconnect.
     */
    private static final void setConnection(Object[] connection) {
        Dispatcher.doNothing();
        Registry.setSlot(1392, connection);
    }

    /**
     * With the file API and persistent caching on, only transfers of kind 1 are stored, in the
     * image cache. Without them the body is saved as a record only when flag 1574 is set.
     */
    private static final void storeBody(Task transfer, byte[] data, int length) {
        if (ConfigParser.hasFileApi() && ImageCache.isPersistentEnabled()) {
            if (transfer.kind == 1) {
                ImageCache.storeImage(transfer, data, length);
            }
        } else if (Registry.isTrue(1574)) {
            BufferPool.saveRecord(transfer, data, length);
        }

    }

    /**
     * args must be an Object[] or null. direct true makes download build the file name and URL
     * from the launch record's tags.
     */
    public static final void setLaunch(Object args, boolean direct, BoardMessage info) {
        urlFromArgs = !direct;
        launchArgs = (Object[])args;
        launchInfo = info;
    }

    /**
     * Resets errorCode, then takes the name from launchArgs[0] or, when launchArgs is null, from
     * launchInfo.tags[1], so one of the two must be set. String 1032 plus the name goes into
     * buffer slot 1419 before the download starts on a worker.
     */
    public static final void reloadConfig() {
        errorCode = 0;
        String name;
        if (launchArgs != null) {
            name = (String)launchArgs[0];
        } else {
            name = launchInfo.tags[1];
        }

        Registry.setBuffer(1419, BufferPool.acquireStringBuffer().append(Registry.getString(1032)).append(name));
        BufferPool.storeResult(196, 1419);
        startDownload();
    }

    /**
     * The first error wins until reloadConfig resets errorCode to 0.
     */
    private static final void setError(int code) {
        if (errorCode == 0) {
            errorCode = code;
        }

    }

    /**
     * Returns 0 until a download has ended, then reports it once. It returns 196 when launchArgs
     * is non-null; otherwise it records error 1033 and returns 197.
     */
    public static final int pollPending() {
        if (downloadEnded) {
            downloadEnded = false;
            if (launchArgs != null) {
                return 196;
            } else {
                setError(1033);
                return 197;
            }
        } else {
            return 0;
        }
    }

    /**
     * Hands the current launch arguments to CommandWorker 39.
     */
    private static void startDownload() {
        new CommandWorker(39, launchArgs);
    }

    /**
     * Downloads into the directory named by string 1418. A failure records error 1034, unless an
     * earlier error is already kept. The finally block clears launchArgs and then sets
     * downloadEnded, so pollPending sees the end of every attempt.
     */
    public static void runDownload(Object[] args) {
        String base = Registry.getString(1418);

        try {
            download(base, args);
        } catch (Throwable ex) {
            setError(1034);
        } finally {
            launchArgs = null;
            downloadEnded = true;
        }

    }

    /**
     * Uses tags 0 to 3 of the launch record; tag 1 appears twice in the URL.
     */
    private static void appendInfoUrl(StringBuffer url, String[] parts) {
        url.append(Registry.getString(459297)).append(parts[0]).append(Registry.getString(1510423)).append(parts[1]).append(Registry.getString(265313)).append(Registry.getString(265317)).append(parts[2]).append(Registry.getString(592961)).append(parts[3]).append(Registry.getString(1510474)).append(parts[1]).append(Registry.getString(1182461));
    }

    /**
     * Builds the URL from the launch record's key and from args[4] and args[3].
     */
    private static void appendArgsUrl(StringBuffer url, Object[] args) {
        String third = (String)args[3];
        String fourth = (String)args[4];
        url.append(Registry.getString(459297)).append(launchInfo.key).append(Registry.getString(1051550)).append(Registry.getString(65552));
        url.append(fourth).append(Registry.getString(65755)).append(Registry.getString(264638)).append(third);
        url.append(Registry.getString(1511043)).append(Registry.getString(1182461));
    }

    /**
     * Tag 1 followed by string 265313, the same piece that follows tag 1 in appendInfoUrl.
     */
    private static String buildFileName(String[] parts) {
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(parts[1]).append(Registry.getString(265313)));
    }

    /**
     * Copies into the file in 2048-byte reads until the running total equals length. End of stream
     * before that throws, and the error is rethrown unchecked.
     */
    private static void copyStream(HttpClient connection, FileStore file, int length) {
        try {
            byte[] buffer = BufferPool.newBuffer(2048);
            int total = 0;

            int read;
            do {
                if ((read = connection.readCounted(buffer)) == -1) {
                    throw new Throwable();
                }

                total += read;
                file.writeBytes(buffer, read);
            } while (total != length);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * A failure to close, including a null connection, is ignored. Lock 0 is released either way,
     * and requestPosition, download and fetchFields each rely on this for the lock they took.
     */
    private static void closeConnection(HttpClient connection) {
        try {
            connection.close();
        } catch (Throwable ex) {
        }

        Dispatcher.releaseLock(0);
    }

    /**
     * Under lock 0, picks the file name and URL from the arguments or the launch record, connects
     * with the current session and sets two headers. A 200 reply is copied into base plus the file
     * name, with the length taken from a header looked up by its lowercase name. A file that
     * already exists is left untouched. Any other status throws.
     */
    private static void download(String base, Object[] args) {
        try {
            Dispatcher.acquireLock(0);
            HttpClient connection = null;

            try {
                StringBuffer url = BufferPool.acquireStringBuffer();
                String[] parts = launchInfo.tags;
                String fileName;
                if (!urlFromArgs) {
                    fileName = buildFileName(parts);
                    appendInfoUrl(url, parts);
                } else {
                    fileName = (String)args[0];
                    appendArgsUrl(url, args);
                }

                ClientSession client = Registry.getClientSession();
                (connection = HttpClient.connect(BufferPool.buildNameString(url), client, 3)).setHeader(Registry.getString(659531), Registry.getString(331861));
                connection.setHeader(Registry.getString(397419), client.getName3());
                int status;
                if ((status = connection.getResponseCode()) == 200) {
                    // A missing length header gives parseInt a null and throws
                    // NumberFormatException, which ends the download with an error.
                    int length = Integer.parseInt((String)connection.getHeaders().get(TileLoader.internString(Registry.getString(921635).toLowerCase())));
                    FileStore file = null;

                    try {
                        if ((file = MenuController.openFileStore(TileLoader.concat(base, fileName))).exists()) {
                            return;
                        }

                        file.create();
                        copyStream(connection, file, length);
                    } finally {
                        MenuController.closeQuietly(file);
                    }
                    return;
                }

                new Integer(status);
                throw new Throwable();
            } finally {
                // Runs on every exit, so lock 0 is released and the launch record is cleared even
                // after an early return.
                closeConnection(connection);
                launchInfo = null;
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static final void showMessage() {
        String key = Registry.getString(1346);
        Board folder;
        BoardMessage message;
        // Folder int 1530 supplies the message stored under key string 1346. An empty attachment
        // array is treated as none, and flag 1535 records whether any exist.
        Object[] attachments = nonEmpty((message = (folder = Registry.getClientSession().findRecordById(Registry.getInt(1530))).getLoadedItem(key)).imageData);
        Registry.setBoolean(1535, attachments != null);
        // Opening an unread message marks it read (BoardView.mark: the server, the message flags,
        // the account and the folder) and in the transfer log.
        if (!message.isEditable()) {
            Registry.setInt(1548, 2);
            Task.addString(key);
            BoardView.mark();
            AccountStore.reset();
        }

        ScrollMenu screen;
        (screen = Screens.create(4578)).isListView = false;
        Screens.show(screen.addItem(buildHeaderItem(message.sender, message.mapX, message.formatTime(), message.mapY, message.nick)).addItem(buildSpacer()).addItems(buildAttachmentHeader(attachments)).addItems(buildBodyItems(message.imageName)).addItems(buildFooterItems(attachments)));
    }

    /**
     * True only when text is not empty, contains login, and contains string 65621 exactly once.
     * Because the search restarts at pos + 1, overlapping occurrences are each counted, so two of
     * them give false.
     */
    private static boolean hasSingleMatch(String text, String login) {
        if (Lists.hasText(text)) {
            if (text.indexOf(login) != -1) {
                int count = 0;

                for (int pos = -1; -1 != (pos = text.indexOf(Registry.getString(65621), pos + 1)); ++count) {
                    ;
                }

                if (count == 1) {
                    return true;
                }

                return false;
            }

            return false;
        } else {
            return false;
        }
    }

    private static final RichElement buildHeaderItem(String from, String to, String date, String cc, String bcc) {
        ContactList account = Registry.getClientSession();
        // The first argument is always shown, trimmed and with style 1.
        RichElement item = RichElement.createBlank().setIndent(5).addRepeated(5, 0).addTextRange(Lists.trim(from), 1, 0);
        // The second argument is skipped when int 1531 equals 500000 or when it names only the
        // account.
        if (Registry.getInt(1531) != 500000 && !hasSingleMatch(to, account.name)) {
            item.addTextRange(Lists.trim(to), 0, 0);
        }

        item.addTextRange(Lists.trim(date), 0, 40);
        // The labelled block with string 862 shows cc when either cc or bcc has a position from
        // indexOfAt and does not name only the account.
        if (TileLoader.indexOfAt(cc) != -1 && !hasSingleMatch(cc, account.name) || TileLoader.indexOfAt(bcc) != -1 && !hasSingleMatch(bcc, account.name)) {
            item.addTextRange(Lists.label(Registry.getString(862)), 1, 0);
            item.addTextRange(Lists.trim(cc), 0, 20);
        }

        // The bcc block appears whenever bcc has text, independent of the checks above.
        if (Lists.hasText(bcc)) {
            item.addTextRange(Lists.label(Registry.getString(866)), 1, 0);
            item.addTextRange(Lists.trim(bcc), 0, 20);
        }

        item.setColor(23);
        return item;
    }

    /**
     * Collapses null and empty arrays into null, so callers test a single case.
     */
    private static final Object[] nonEmpty(Object[] items) {
        if (items != null && items.length != 0) {
            return items;
        } else {
            return null;
        }
    }

    /**
     * Blank element with a fixed height, used as the gap between blocks.
     */
    private static final RichElement buildSpacer() {
        RichElement spacer = RichElement.createBlank();
        spacer.fixedHeight = true;
        return spacer.addRepeated(5, 0);
    }

    /**
     * Label string 827 followed by the attachment count, then a spacer; null when there are no
     * attachments.
     */
    private static final RichElement[] buildAttachmentHeader(Object[] items) {
        if (items == null) {
            return null;
        } else {
            RichElement[] result = new RichElement[2];
            RichElement header = RichElement.createBlank().setIndent(5).addRepeated(5, 0).setColor(22);
            String label = Registry.getString(827);
            result[0] = header.addTextRange(BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(label).append(items.length)), 1, 18);
            RichElement spacer;
            (spacer = RichElement.createBlank()).fixedHeight = true;
            result[1] = spacer.addRepeated(5, 0);
            return result;
        }
    }

    /**
     * The trimmed body followed by a spacer; unlike the attachment parts it is never null.
     */
    private static final RichElement[] buildBodyItems(String body) {
        RichElement[] result = new RichElement[2];
        result[0] = RichElement.createBlank().setIndent(5).addRepeated(5, 0).addText(Lists.trim(body));
        RichElement spacer;
        (spacer = RichElement.createBlank()).fixedHeight = true;
        result[1] = spacer.addRepeated(5, 0);
        return result;
    }

    private static final RichElement[] buildFooterItems(Object[] items) {
        if (items == null) {
            // Null when there are no attachments, matching buildAttachmentHeader.
            return null;
        } else {
            RichElement footer = RichElement.createBlank().setIndent(5).addRepeated(5, 0).setColor(22);

            // Each attachment is a String array: its key gives the timestamp and entry 2 is shown
            // as the name. Its line ends after the name, as the break marker needs (layoutItems).
            for (int i = 0; i < items.length; ++i) {
                String stamp = AccountStore.format(MapOverlay.toLocalTime(MapOverlay.parseTime(Task.firstNonNull((String[])items[i]))));
                footer.addCode(221).addTextRange(stamp, 1, 0).addBreakMarker().addText(((String[])items[i])[2]).addText(Lists.trim(Registry.getString(828))).addTextRange("\n", 0, 0);
            }

            RichElement[] result = new RichElement[2];
            result[0] = footer;
            RichElement spacer;
            (spacer = RichElement.createBlank()).fixedHeight = true;
            // The closing spacer repeats 1 time, where the other spacers repeat 5.
            result[1] = spacer.addRepeated(1, 0);
            return result;
        }
    }

    /**
     * Starts a mode 0 request to URL string 3278928 with the 22-slot array that fetchFields fills.
     * Slots 0 to 2 are set by buildFieldsInternal, and slots 3 to 6 and 20 start null for the
     * reply. The app name fills 7, 9, 10 and 12 to 15, smallIntegers[0] fills 8, 11, 16, 17 and
     * 19, and -1 fills 18 and 21.
     */
    public static final Object[] createEmptyRequest() {
        String empty;
        Integer defaultNumber;
        Integer noValue;
        return buildFieldsInternal(0, Registry.getString(3278928),
                new Object[]{null, null, null, null, null, null, null, empty = Registry.getAppName(), defaultNumber = AppCommands.smallIntegers[0], empty, empty, defaultNumber,
                empty, empty, empty, empty, defaultNumber, defaultNumber, noValue = AppCommands.boxInteger(-1), defaultNumber, null, noValue});
    }

    /**
     * Builds a mode 2 request URL from string 2099280 and one parameter per argument, with name
     * split by beforeAt and afterAt. The returned array uses the same 22-slot layout as
     * createEmptyRequest, filled with the caller's values.
     */
    public static final Object[] buildFields(String name, String secondValue, String thirdValue, String fourthValue, String fifthValue, String sixthValue, String seventhValue, int firstNumber,
            int secondNumber, int thirdNumber, int fourthNumber, int fifthNumber, String token, String comment) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        String prefix = Registry.getString(2099280);
        StringBuffer url = BufferPool.acquireStringBuffer().append(prefix);
        url = Lists.appendParam(url, 1312898, token);
        url = Lists.appendParam(url, 1116310, TileLoader.beforeAt(name));
        url = Lists.appendParam(url, 1247399, TileLoader.afterAt(name));
        url = Lists.appendParam(url, 592058, secondValue);
        url = Lists.appendParam(url, 1050819, thirdValue);
        url = Lists.appendParam(url, 1181907, fourthValue);
        url = Lists.appendParam(url, 1050853, fifthValue);
        url = Lists.appendParam(url, 657653, sixthValue);
        url = Lists.appendParam(url, 592127, seventhValue);
        url = Lists.appendNumberParam(url, 592136, firstNumber);
        url = Lists.appendNumberParam(url, 723217, secondNumber);
        url = Lists.appendNumberParam(url, 657692, thirdNumber);
        url = Lists.appendNumberParam(url, 264486, fourthNumber);
        url = Lists.appendParam(url, 1181994, comment);
        url = Lists.appendNumberParam(url, 1444156, fifthNumber);
        url = Lists.appendParam(url, 198994, Registry.getString(807));
        return buildFieldsInternal(2, BufferPool.buildNameString(url),
                new Object[]{null, null, null, null, null, null, null, name, AppCommands.boxInteger(0), secondValue, thirdValue, AppCommands.smallIntegers[0], fourthValue, fifthValue, sixthValue, seventhValue,
                AppCommands.boxInteger(firstNumber), AppCommands.boxInteger(secondNumber), AppCommands.boxInteger(thirdNumber), AppCommands.boxInteger(fourthNumber), null, AppCommands.boxInteger(fifthNumber)});
    }

    /**
     * Clears slot 3, which receives the image, and reissues the same array in mode 1 with a URL
     * built around slot 6.
     */
    private static final void requestImage(Object[] args) {
        Dispatcher.doNothing();
        args[3] = null;
        buildFieldsInternal(1, BufferPool.newPacket().appendVarInt(2099280).appendObject(args[6]).takeString(), args);
    }

    /**
     * Clears the error in slot 0, stores the mode in slot 1 and the URL in slot 2, and hands the
     * array to CommandWorker 24. The same array is returned before the worker has written any
     * result to it.
     */
    private static final Object[] buildFieldsInternal(int mode, String url, Object[] args) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        args[0] = null;
        args[1] = AppCommands.boxInteger(mode);
        args[2] = url;
        new CommandWorker(24, args);
        return args;
    }

    /**
     * Under lock 0, opens args[2]. On a 200 reply, modes 0 and 2 parse the reply as fields, and
     * mode 1 stores the decoded image in slot 3. Any other status or mode throws a Throwable
     * carrying the status text. Every exception ends up in slot 0 instead of propagating.
     */
    public static final void fetchFields(Object[] args) {
        Dispatcher.doNothing();
        HttpClient connection = null;

        try {
            Dispatcher.acquireLock(0);
            int status;
            if ((status = (connection = HttpClient.openFollowingRedirects(args[2], (ClientSession)null, 3)).getResponseCode()) == 200) {
                PacketBuffer reply = new PacketBuffer(connection);
                Object mode = args[1];
                Dispatcher.doNothing();
                // Unboxes the mode that buildFieldsInternal stored as an Integer.
                switch ((Integer)mode) {
                    case 0:
                        parseFields(args, reply.parseBuffer());
                        return;
                    case 1:
                        args[3] = reply.readImage();
                        return;
                    case 2:
                        parseFields(args, reply.parseBuffer());
                        return;
                    default:
                        break;
                }
            }

            throw new Throwable(TileLoader.internString(Integer.toString(status)));
        } catch (Throwable ex) {
            args[0] = ex;
        } finally {
            closeConnection(connection);
        }

    }

    /**
     * Walks the children from last to first and stores values by tag in slots 4, 5, 6 and 20. A
     * child with tag 395629 and value 0 ends parsing at once, with no image request and no error.
     * Otherwise slots 4, 5 and 6 must all be set, or a RuntimeException goes to fetchFields, which
     * stores it in slot 0.
     */
    private static final void parseFields(Object[] args, XmlNode xml) {
        Dispatcher.doNothing();
        Vector children = xml.children;
        int index = children.size();

        while (--index >= 0) {
            XmlNode child = (XmlNode)children.elementAt(index);
            String value = child.getAttribute(330088);
            String tag = child.getAttribute(262614);
            if (TileLoader.matchesKey(133268, tag)) {
                args[4] = value;
            } else if (TileLoader.matchesKey(1116459, tag)) {
                args[5] = value;
            } else if (TileLoader.matchesKey(1247573, tag)) {
                args[6] = value;
            } else if (TileLoader.matchesKey(395629, tag)) {
                args[20] = value;
                if (Integer.parseInt(value) == 0) {
                    return;
                }
            }
        }

        if (args[4] != null && args[6] != null && args[5] != null) {
            requestImage(args);
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave methods that declare no throws
     * clause. It never returns, and the return type lets callers write throw sneakyThrow(ex).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
