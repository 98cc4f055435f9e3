/*
 * Builds the contact list page as a ScrollMenu and keeps its focused row and scroll offset in the
 * current PageState, so captureState, then buildPage, then the restore in refreshState or
 * commitState return the user to the same row. Builds search, lookup and info request packets for
 * a ProtocolSession and parses the replies into MessageBuilder records, which go to registry
 * slots, the vector in slot 1315 or session.onMessage. Draws map layers on a Graphics, placing a
 * scaled map point at w / 2 + (x - centreX) across and h / 2 + (centreY - y) down, and several
 * marker layers set or clear the shared Focus for the item nearest the centre. Static fields carry
 * the HUD text key, the scale bar, the place grid, the target origin and the upload icon bounds
 * from one frame to the next. Also converts text between UTF-8 bytes, Base64, percent escapes and
 * backslash-u escapes, and cuts tagged records into fields.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map overlay rendering.
 *
 * Draws map overlays: markers, routes, labels, scale bar and HUD.
 * Also builds the contact list page, search request packets and
 * text decoding helpers.
 */
public abstract class MapOverlay {

    // Last HUD zone state, used to rebuild the HUD text only on change; it starts as no zone's state
    private static int hudIndex = Integer.MIN_VALUE;
    /**
     * Paired with hudIndex: drawHud rebuilds the text in slot 1384 only when the zone's index or
     * level differs from these two, and a missing zone counts as index -1 and level -1.
     */
    private static int hudLevel;

    // Cached scale bar state
    private static long cachedNorthing;
    /**
     * cachedNorthing and cachedZoom are the inputs behind cachedBarWidth and cachedLabel;
     * drawScaleBar compares them with the new zoom and northing to decide whether to recompute.
     */
    private static long cachedZoom;
    private static int cachedBarWidth;
    private static String cachedLabel;
    /**
     * False until the first drawScaleBar, so that call computes even when zoom 0 and northing 0
     * equal the zeroed cache keys.
     */
    private static boolean cachedValid;

    /**
     * Screen x, y, width and height of the upload icon, filled by drawBubble. The array and the
     * icon size are set on the first bubble, while x and y change only when a bubble with the
     * upload row is drawn, so they hold the last such position.
     */
    public static int[] uploadBounds;

    // Bounds of the marker grid, in 32-pixel cells
    private static long gridMinX;
    private static long gridMinY;
    private static long gridMaxX;
    private static long gridMaxY;
    /**
     * Row-major cells for drawContactPlaces with gridMaxX - gridMinX + 1 columns; null until the
     * first build, then reused across frames while the visible cell range stays inside the bounds.
     */
    public static MapItem[] placeGrid;

    /**
     * Target point for drawTargetMarker in unscaled map units, with originScale as its circle
     * radius in distance units; all three are set together by setOrigin, and a zero originX or
     * originY means there is no target.
     */
    private static long originX;
    private static long originY;
    private static int originScale;


    /**
     * Rebuilds and shows the contact page without capturing the on-screen position first, so it
     * restores whatever focus label and scroll offset the current PageState already holds from an
     * earlier captureState.
     */
    public static final void refreshState() {
        Registry.clearSlot(1277);
        Registry.clearSlot(1364);
        Registry.setInt(1490, 4);
        PageState.apply(4, PageState.target);

        // Rebuild the page, then restore the saved position
        ScrollMenu page = buildPage();
        PageState pageState = PageState.currentTarget();
        // selectItem focuses the saved label; the menu is shown before the saved offset is
        // applied, and ensureFocusVisible runs last so the focused row is brought into view
        // whatever offset was restored.
        ScrollMenu menu = page.selectItem(pageState.pos);
        Screens.show(menu);
        menu.setScrollOffset(pageState.sub);
        menu.ensureFocusVisible();
    }


    /**
     * Applies the given state under mode 4, the same mode refreshState and commitState apply for
     * the current target.
     */
    public static final void pushState(PageState pageState) {
        PageState.apply(4, pageState.state);
    }


    /**
     * Saves the position, records the focused item's data as the current item (null when no row
     * has focus) and returns the cache size.
     */
    public static final int getCount() {
        captureState();
        RichElement current;
        Registry.setCurrentItem((current = Screens.current().getFocusedItem()) == null ? null : current.data);
        return Cache.size();
    }


    /**
     * Stores the menu's scroll offset and focused label in the current target's PageState.
     * buildPage replaces the menu, so this has to run on the old menu before any rebuild for
     * refreshState or commitState to restore the same row.
     */
    public static final void captureState() {
        PageState pageState = PageState.currentTarget();
        ScrollMenu menu = Screens.current();
        pageState.sub = menu.scrollOffset;
        pageState.pos = menu.getFocusedLabel();
    }


    /**
     * commitState calls this first, so the slots are cleared and the position captured while the
     * old menu is still the current screen.
     */
    public static final void prepareState() {
        Registry.clearSlot(1277);
        Registry.clearSlot(1364);

        // Save scroll position before rebuild
        MapOverlay.captureState();
    }


    /**
     * Same rebuild and restore as refreshState, but it captures the on-screen position first, then
     * applies mode 4 once the new menu is shown and marks the cache dirty.
     */
    public static final void commitState() {
        // Full refresh: rebuild menu and restore position
        prepareState();

        PageState pageState = PageState.currentTarget();
        ScrollMenu menu = buildPage().selectItem(pageState.pos);
        Screens.show(menu);
        menu.setScrollOffset(pageState.sub);
        menu.ensureFocusVisible();

        PageState.apply(4, PageState.target);
        Cache.dirty = true;
    }


    /**
     * A null key does nothing and returns -1. A ContactGroup toggles its collapse state, and a history
     * entry returns its icon code.
     */
    public static final int evalCode(String key, Object item) {
        if (key == null) {
            return -1;
        }

        // The position is saved and the item recorded as current even when the item is null or of
        // another type; those cases fall through to 0.
        captureState();
        Registry.setCurrentItem(item);

        if (item != null) {
            if (item instanceof ContactGroup) {
                // Cache.changed is raised before toggling; the result is whatever toggleCollapsed
                // reports.
                Cache.changed = true;
                return ((ContactGroup) item).toggleCollapsed();
            }
            if (item instanceof HistoryEntry) {
                // Slot 1275 is cleared before the current screen is shown, and the entry's icon
                // code becomes the result.
                Registry.clearSlot(1275);
                Task.showCurrentScreen();
                return ((HistoryEntry) item).getIconCode();
            }
        }
        return 0;
    }


    /**
     * Any non-null item gives 30 and a null one gives -1; both paths first save the position and
     * record the item as current.
     */
    public static final int checkValue(Object item) {
        captureState();
        Registry.setCurrentItem(item);

        if (item != null) {
            return 30;
        }
        return -1;
    }


    /**
     * Keeps menu.softKeys in step with the item. The expected contents are the boxed kind code
     * (when not negative) and the alias for a HistoryEntry, or the app name for a ContactGroup,
     * followed by the boxed icon index when not negative. The vector is compared in place and
     * rebuilt only on a difference, which also sets Cache.dirty. Example: an entry with kind code
     * 3, alias a and icon index -1 expects [3, a]; a vector already holding [3, a] ends with index
     * 2 equal to its size, so nothing changes.
     */
    private static final void syncSoftKeys(ScrollMenu menu, Object item) {
        Vector softKeys = menu.softKeys;
        if (item != null) {
            ContactGroup task = null;
            HistoryEntry entry = null;
            // The item must be a ContactGroup or a HistoryEntry; any other type throws
            // ClassCastException.
            ContactList contact = item instanceof ContactGroup ?
                (task = (ContactGroup) item).owner :
                (entry = (HistoryEntry) item).session;

            // The owning list supplies the group id and search key handed to PageState, unless
            // setting 243 is on.
            int groupId = contact.getKind();
            String searchKey = contact.searchKey;
            if (!Registry.isTrue(243)) {
                PageState.apply(groupId, searchKey);
            }

            if (softKeys != null) {
                boolean changed = false;
                String appName = Registry.getAppName();
                // A vector that is too short, or an element of another type, throws inside this
                // block (index out of range or ClassCastException); the catch turns that into a
                // rebuild.
                try {
                    int index = 0;
                    if (entry != null) {
                        int code;
                        if ((code = entry.getKindCode()) >= 0) {
                            index++;
                            Object value = softKeys.elementAt(0);
                            Dispatcher.doNothing();
                            if (((Integer) value).intValue() != code) {
                                changed = true;
                            }
                        }
                        if (!changed && !softKeys.elementAt(index++) //
                                .equals(entry.getAlias())) {
                            changed = true;
                        }
                    }
                    // For a ContactGroup, entry is null and index is still 0, so the app name is
                    // checked at element 0 and index moves to 1.
                    if (!changed && task != null) {
                        index++;
                        if (!softKeys.elementAt(0) //
                                .equals(appName)) {
                            changed = true;
                        }
                    }
                    int iconIndex;
                    // The icon index is expected after the entry or group elements, at the running
                    // index.
                    if (!changed && (iconIndex = contact.getIconIndex()) >= 0) {
                        Object value = softKeys.elementAt(index++);
                        Dispatcher.doNothing();
                        if (((Integer) value).intValue() != iconIndex) {
                            changed = true;
                        }
                    }

                    // Extra trailing elements also count as a difference.
                    if (!changed && index != softKeys.size()) {
                        changed = true;
                    }
                } catch (Throwable t) {
                    changed = true;
                }
                if (changed) {
                    // The rebuild adds elements in the same order the comparison above expects.
                    softKeys.removeAllElements();
                    if (entry != null) {
                        int code;
                        if ((code = entry.getKindCode()) >= 0) {
                            softKeys.addElement(AppCommands
                                    .boxInteger(code));
                        }
                        softKeys.addElement(entry.getAlias());
                    }
                    if (task != null) {
                        softKeys.addElement(appName);
                    }
                    int iconIndex;
                    if ((iconIndex = contact.getIconIndex()) >= 0) {
                        softKeys.addElement(AppCommands
                                .boxInteger(iconIndex));
                    }
                    Cache.dirty = true;
                    return;
                }
            }
        } else if (softKeys != null && softKeys.size() > 0) {
            softKeys.removeAllElements();
            Cache.dirty = true;
        }
    }


    /**
     * A vector in slot 1288 short-cuts to 122 before anything is saved or synced.
     */
    public static final int handleEntry(ScrollMenu menu, Object item) {
        if (Registry.getVector(1288) != null) {
            return 122;
        }

        // Slot 1485 is set on the first pass, so the age check below runs only once until
        // something clears that slot.
        if (!Registry.isTrue(1485)) {
            Registry.setInt(1485, 1);
            long now = System.currentTimeMillis();
            // 7 * 24 * 60 * 60 * 1000 = 604800000 ms. Example: slot 219 holding a time eight days
            // back gives a larger difference, so slot 1520 is cleared and 57 returned without
            // saving the position or syncing the soft keys.
            if (now - Registry.getLong(219) >
                    7 * 24 * 60 * 60 * 1000L) {
                // More than a week has passed
                Registry.setInt(1520, 0);
                return 57;
            }
        }

        // Save scroll position before re-layout
        captureState();
        // After the sync the result is 163 when setting 1600 is on, otherwise 0.
        syncSoftKeys(menu, item);
        return Registry.isTrue(1600) ? 163 : 0;
    }


    /**
     * scale is 1 + setting 242, and slot 2592 gets 1 for scale 1, otherwise 12. Example: setting
     * 242 at 1 gives scale 2 and slot 2592 = 12; a 240-pixel menu gives width 239, and entry rows
     * wrap at 239 / 2 = 119.
     */
    private static final ScrollMenu buildPage() {
        int scale;
        Registry.setInt(2592, (scale = 1 + Registry.getInt(242)) == 1 ? 1 : 12);

        ScrollMenu menu = Screens.create(2590);

        int width = menu.width - 1;

        // Setting 99 chooses the grouped layouts; otherwise all entries go into one flat list.
        if (Registry.isTrue(99)) {
            fillPage(menu, scale, width);
        } else {
            fillPageFlat(menu, scale, width);
        }
        // PageState is reset only after the fill, so the fill methods still read the current
        // target.
        PageState.reset();
        return menu.prepare();
    }


    /**
     * An entry is eligible when it has a timestamp, all entries are shown (showAll, setting 98
     * off), or it is pending, and it is not of any excluded kind.
     */
    private static final boolean isEligible(boolean showAll, HistoryEntry item) {
        return (item.hasTimestamp() || showAll || //
                        item.pending) &&
                !(item.isService() ||
                        item.isReadable() ||
                        item.isBusy() ||
                        item.isAwaitingAuth() ||
                        item.isWritable());
    }


    /**
     * Lists the entries of the target list, or of all lists, in sorted order with no group
     * headers. A non-service entry is shown when it has a timestamp, is busy, all entries are
     * shown, its session is ready and it is pending, or its session is not ready and it awaits
     * authorization.
     */
    private static final ScrollMenu fillPageFlat( //
                                               ScrollMenu menu, int scale, int width) {
        // Setting 98 on hides entries that meet none of the other conditions.
        boolean showAll = !Registry.isTrue(98);
        Vector entries;
        int count = Task.sortVector(entries = AccountStore.selectFor(PageState.target));
        for (int i = 0; i < count; i++) {
            HistoryEntry item;
            boolean ready;
            // ready is assigned only when showAll is false; when showAll is true the OR stops
            // there, so the !ready branch never reads it unassigned.
            if (!(item = (HistoryEntry) entries.elementAt(i)).isService()
                    && (item.hasTimestamp() || item.isBusy() || !item.isService()
                    && (showAll || (ready = item.session.isReady()) && item.pending
                    || !ready && item.isAwaitingAuth()))) {
                menu.addItem(item.toPacket(). //
                        setWrapWidth(scale, width / scale));
            }
        }
        // The entries vector goes back to the pool, so nothing may keep a reference to it after
        // this.
        BufferPool.releaseVector(entries);
        return menu;
    }


    /**
     * Setting 100 picks fillPageFull, which merges same-titled groups across lists and gathers
     * each special kind from all lists into one group; otherwise fillPageFast shows each list's
     * groups as they are.
     */
    private static final ScrollMenu fillPage( //
                                              ScrollMenu menu, int scale, int width) {
        return Registry.isTrue(100) ? //
                fillPageFull(menu, scale, width) : //
                fillPageFast(menu, scale, width);
    }


    /**
     * groupWidth wraps headers and groupWidth / scale wraps entries. A header shows when setting
     * 101 is on or the group is collapsed; an expanded group gets its header only just before its
     * first eligible entry, so with setting 101 off an expanded group with no eligible entries
     * does not appear at all.
     */
    private static final ScrollMenu fillPageFull( //
                                                  ScrollMenu menu, int scale, int groupWidth) {
        int width = groupWidth / scale;
        boolean disableFilter = Registry.isTrue(101);
        boolean showAll = //
                !Registry.isTrue(98);
        Vector groups, combined = BufferPool.acquireVector();

        // Groups are read from last to first and merged by title through addGroup, so combined
        // group ids follow that order until the sort.
        int count = (groups = AccountStore.listFor(PageState.target)).size();
        while (--count >= 0) {
            addGroup(combined, (ContactGroup) groups.elementAt(count));
        }

        // The source vector is released once every group is merged into combined.
        BufferPool.releaseVector(groups);
        count = Task.sortVector(combined);
        for (int i = 0; i < count; i++) {
            ContactGroup group = (ContactGroup) combined.elementAt(i);
            boolean headerShown = false;
            if (disableFilter || !group.isExpanded()) {
                menu.addItem(group.buildLabel(-1).
                        setWrapWidth(scale, groupWidth));
                headerShown = true;
            }
            if (group.isExpanded()) {
                HistoryEntry item;
                Vector items;
                int len = Task.sortVector(items = group.items);
                for (int j = 0; j < len; j++) {
                    if (isEligible(showAll, item = (HistoryEntry) items.
                            elementAt(j))) {
                        if (!headerShown) {
                            menu.addItem(group.buildLabel(-1).setWrapWidth(scale, groupWidth));
                            headerShown = true;
                        }
                        menu.addItem(item.toPacket(). //
                                setWrapWidth(scale, width));
                    }
                }
            }
        }
        BufferPool.releaseVector(combined);

        ContactGroup extraGroup = null, pendingGroup = null,
                absentGroup = null, ignoredGroup = null;
        int n;
        // Lists in slot 1237 are visited from last to first; when a target is set, only that list
        // contributes.
        int listIndex = Lists.size(Registry.getVector(1237));
        while (--listIndex >= 0) {
            ContactList list = ContactList.
                    listAt(Registry.getVector(1237), listIndex);
            ContactList target;
            if ((target = PageState.target) != null && target != list) {
                continue;
            }
            Vector items;
            // Each special kind is gathered across lists into one group, created from the first
            // contributing list's group with a fixed id: -4 for getExtraItems, -1 for
            // getPendingContacts, -2 for getNotInListContacts and -3 for getIgnoredContacts.
            if ((n = (items = list.getExtraItems()).size()) > 0) {
                if (extraGroup == null) {
                    extraGroup = new AppCommands(
                            list.notInListGroup, -4);
                }
                while (--n >= 0) {
                    extraGroup.appendItem(items.elementAt(n));
                }
            }
            BufferPool.releaseVector(items);
            if ((n = (items = list.getPendingContacts()).size()) > 0) {
                if (pendingGroup == null) {
                    pendingGroup = new AppCommands(
                            list.pendingGroup, -1);
                }
                while (--n >= 0) {
                    pendingGroup.appendItem(items.elementAt(n));
                }
            }
            BufferPool.releaseVector(items);
            if ((n = (items = list.getNotInListContacts()).size()) > 0) {
                if (absentGroup == null) {
                    absentGroup = new AppCommands(
                            list.defaultGroup, -2);
                }
                while (--n >= 0) {
                    absentGroup.appendItem(items.elementAt(n));
                }
            }
            BufferPool.releaseVector(items);
            if ((n = (items = list.getIgnoredContacts()).size()) > 0) {
                if (ignoredGroup == null) {
                    ignoredGroup = new AppCommands(
                            list.ignoreGroup, -3);
                }
                while (--n >= 0) {
                    ignoredGroup.appendItem(items.elementAt(n));
                }
            }
            BufferPool.releaseVector(items);
        }

        // A special group that exists shows its header labelled with its item count, in the order
        // extra, pending, ignored, not-in-list; its entries follow only when it is expanded and
        // skip the eligibility test.
        if (extraGroup != null) {
            Vector items;
            count = Task.sortVector(items = extraGroup.items);
            menu.addItem(extraGroup.buildLabel(count).setWrapWidth(scale, groupWidth));
            if (extraGroup.isExpanded()) {
                for (int j = 0; j < count; j++) {
                    menu.addItem(((HistoryEntry) items.
                            elementAt(j)).toPacket(). //
                            setWrapWidth(scale, width));
                }
                BufferPool.releaseVector(items);
            }
        }

        if (pendingGroup != null) {
            Vector items;
            count = Task.sortVector(items = pendingGroup.items);
            menu.addItem(pendingGroup.buildLabel(count).setWrapWidth(scale, groupWidth));
            if (pendingGroup.isExpanded()) {
                for (int j = 0; j < count; j++) {
                    menu.addItem(((HistoryEntry) items.
                            elementAt(j)).toPacket(). //
                            setWrapWidth(scale, width));
                }
                BufferPool.releaseVector(items);
            }
        }

        if (ignoredGroup != null) {
            Vector items;
            count = Task.sortVector(items = ignoredGroup.items);
            menu.addItem(ignoredGroup.buildLabel(count).setWrapWidth(scale, groupWidth));
            if (ignoredGroup.isExpanded()) {
                for (int j = 0; j < count; j++) {
                    menu.addItem(((HistoryEntry) items.
                            elementAt(j)).toPacket(). //
                            setWrapWidth(scale, width));
                }
                BufferPool.releaseVector(items);
            }
        }

        if (absentGroup != null) {
            Vector items;
            count = Task.sortVector(items = absentGroup.items);
            menu.addItem(absentGroup.buildLabel(count).setWrapWidth(scale, groupWidth));
            if (absentGroup.isExpanded()) {
                for (int j = 0; j < count; j++) {
                    menu.addItem(((HistoryEntry) items.
                            elementAt(j)).toPacket(). //
                            setWrapWidth(scale, width));
                }
                BufferPool.releaseVector(items);
            }
        }

        return menu;
    }


    /**
     * Same header rule and eligibility test as fillPageFull, but on each list's own sorted groups
     * without merging, with width for headers and width / scale for entries. Then four passes over
     * the lists, one per special kind, so all extra-item groups come before all pending groups,
     * then not-in-list, then ignored; within a pass lists go from last to first, and a group
     * appears only when it has items.
     */
    private static final ScrollMenu fillPageFast( //
                                                  ScrollMenu menu, int scale, int width) {
        int itemWidth = width / scale;
        Vector groups;
        int i, count = Task.sortVector(groups = AccountStore.listFor(PageState.target));
        boolean disableFilter = Registry.isTrue(101);
        boolean showAll = !Registry.isTrue(98);

        for (i = 0; i < count; i++) {
            int j;
            boolean headerShown = false;
            ContactGroup group = (ContactGroup) groups.elementAt(i);
            if (disableFilter || !group.isExpanded()) {
                menu.addItem(group.buildLabel(-1).setWrapWidth(scale, width));
                headerShown = true;
            }
            if (group.isExpanded()) {
                int len;
                Vector items;
                len = Task.sortVector(items = group.items);
                for (j = 0; j < len; j++) {
                    HistoryEntry item = (HistoryEntry) items.
                            elementAt(j);
                    if (isEligible(showAll, item)) {
                        if (!headerShown) {
                            menu.addItem(group.buildLabel(-1).setWrapWidth(scale, width));
                            headerShown = true;
                        }
                        menu.addItem(item.toPacket(). //
                                setWrapWidth(scale, itemWidth));
                    }
                }
            }
        }
        BufferPool.releaseVector(groups);
        count = Lists.size(Registry.getVector(1237));
        for (i = count; --i >= 0; ) {
            ContactList list = ContactList.
                    listAt(Registry.getVector(1237), i);
            ContactList target;
            if ((target = PageState.target) != null && target != list) {
                continue;
            }
            Vector items;
            int len;
            // Each list's own group object supplies the label, with the item count as its
            // argument, and the expanded state.
            ContactGroup group = list.notInListGroup;
            if ((len = (items = list.getExtraItems()).size()) > 0) {
                menu.addItem(group.buildLabel(len).setWrapWidth(scale, width));
                if (group.isExpanded()) {
                    Task.sortVector(items);
                    for (int j = 0; j < len; j++) {
                        HistoryEntry item = (HistoryEntry) items.
                                elementAt(j);
                        menu.addItem(item.toPacket(). //
                                setWrapWidth(scale, itemWidth));
                    }
                }
            }
            BufferPool.releaseVector(items);
        }
        for (i = count; --i >= 0; ) {
            ContactList list = ContactList.
                    listAt(Registry.getVector(1237), i);
            ContactList target;
            if ((target = PageState.target) != null && target != list) {
                continue;
            }
            Vector items;
            int len;
            ContactGroup group = list.pendingGroup;
            if ((len = (items = list.getPendingContacts()).size()) > 0) {
                menu.addItem(group.buildLabel(len).setWrapWidth(scale, width));
                if (group.isExpanded()) {
                    Task.sortVector(items);
                    for (int j = 0; j < len; j++) {
                        HistoryEntry item = (HistoryEntry) items.
                                elementAt(j);
                        menu.addItem(item.toPacket(). //
                                setWrapWidth(scale, itemWidth));
                    }
                }
            }
            BufferPool.releaseVector(items);
        }
        for (i = count; --i >= 0; ) {
            ContactList list = ContactList.
                    listAt(Registry.getVector(1237), i);
            ContactList target;
            if ((target = PageState.target) != null && target != list) {
                continue;
            }
            Vector items;
            int len;
            ContactGroup group = list.defaultGroup;
            if ((len = (items = list.getNotInListContacts()).size()) > 0) {
                menu.addItem(group.buildLabel(len).setWrapWidth(scale, width));
                if (group.isExpanded()) {
                    Task.sortVector(items);
                    for (int j = 0; j < len; j++) {
                        HistoryEntry item = (HistoryEntry) items.
                                elementAt(j);
                        menu.addItem(item.toPacket(). //
                                setWrapWidth(scale, itemWidth));
                    }
                }
            }
            BufferPool.releaseVector(items);
        }
        for (i = count; --i >= 0; ) {
            ContactList list = ContactList.
                    listAt(Registry.getVector(1237), i);
            ContactList target;
            if ((target = PageState.target) != null && target != list) {
                continue;
            }
            Vector items;
            int len;
            ContactGroup group = list.ignoreGroup;
            if ((len = (items = list.getIgnoredContacts()).size()) > 0) {
                menu.addItem(group.buildLabel(len).setWrapWidth(scale, width));
                if (group.isExpanded()) {
                    Task.sortVector(items);
                    for (int j = 0; j < len; j++) {
                        HistoryEntry item = (HistoryEntry) items.
                                elementAt(j);
                        menu.addItem(item.toPacket(). //
                                setWrapWidth(scale, itemWidth));
                    }
                }
            }
            BufferPool.releaseVector(items);
        }

        return menu;
    }


    /**
     * Scans from the end and returns the last element whose title equals name, or null for an
     * empty vector or no match; every element must be an AppCommands.
     */
    private static final AppCommands findByKey(Vector v, String name) {
        int i = v.size();
        AppCommands group;
        do {
            if (--i < 0) {
                return null;
            }
        } while (!(group = (AppCommands) v.
                elementAt(i)).title.equals(name));
        return group;
    }


    /**
     * Adds the group's items, last to first, to the combined group with the same title, creating
     * it first with id groups.size(). Example: titles A, B, A in that order give two combined
     * groups with ids 0 and 1, and the second A's items land in group 0.
     */
    private static final void addGroup(Vector groups, //
                                       ContactGroup group) {
        ContactGroup combined;
        if ((combined = findByKey(groups, group.title)) //
                == null) {
            groups.addElement(combined = new AppCommands(group, //
                    groups.size()));
        }
        Vector items;
        int i = (items = group.items).size();
        while (--i >= 0) {
            combined.appendItem(items.elementAt(i));
        }
    }


    /**
     * Body layout: BE 1, BE 10, LE 8, LE server id, LE 60, BE 0. The 10 counts the bytes after it
     * (2 + 4 + 2 + 2) and the 8 counts those after the 8 (4 + 2 + 2), the same nesting buildBatch
     * computes from body.size. Family 5378 is 0x15 << 8 | 2, as in buildBatch, and the request is
     * queued tagged 8.
     */
    public static PacketBuffer buildRequest(ProtocolSession session) {
        PacketBuffer body, packet;

        body = BufferPool.newPacket(). //
                appendShortBE(1).appendShortBE(10).appendShortLE(8). //
                appendIntLE(session.serverId).appendShortLE(60).appendShortBE(0);

        packet = Dispatcher.buildEmptyPacket(session, 5378, body);

        return session.queueRequest(Lists.tagged(packet, AppCommands.boxInteger(8)));
    }


    /**
     * auxValue counts replies. The reader skips 10 bytes, reads an LE subtype and drops the next
     * LE short. Subtype 0x41 carries an int code, a date, a BE short and a string, and updates the
     * contact unless the code is 1004, in which case the string is not read; 0x42 is answered at
     * once with buildPing. Only 0x42 returns true.
     */
    public static boolean handleReply( //
                                       ProtocolSession session, PacketBuffer reply) {
        if (0 != session.auxValue++) {
            Dispatcher.doNothing();
        }

        reply.skip(10);

        int type = reply.readShortLE();
        reply.readShortLE();
        switch (type) {
            case 0x41: {
                int code = reply.readInt();
                long time = reply.readDate();
                reply.readShortBE();
                if (1004 != code) {
                    session.updateContact( //
                            code, //
                            time, reply.readPrefixedMaybeUtf8());
                }
                return false;
            }
            case 0x42: {
                session.sendPacket(buildPing(session));
                return true;
            }
            default: {
                return false;
            }
        }
    }


    /**
     * Same packet as buildRequest with subtype 62 in place of 60; handleReply sends it directly
     * instead of queueing it.
     */
    private static PacketBuffer buildPing(ProtocolSession session) { // 0x42
        Dispatcher.doNothing();
        return Dispatcher.buildEmptyPacket(session, 5378, BufferPool.newPacket().appendShortBE(1).appendShortBE(10)
                .appendShortLE(8).appendIntLE(session.serverId).appendShortLE(62).appendShortBE(0));
    }


    /**
     * Family 37 << 8 | 2 is 0x2502; the body holds the raw ASCII id between varints 899 and 900,
     * and the request is tagged 22 with the id as key.
     */
    private static PacketBuffer buildLookup(ProtocolSession session, String uin) {
        PacketBuffer packet;

        packet = Dispatcher.buildEmptyPacket(session, 37 << 8 | 2, BufferPool.newPacket().appendVarInt(899).appendAsciiRaw(uin).appendVarInt(900));
        return session.queueRequest(Lists.taggedWithKey(packet, AppCommands.boxInteger(22), uin));
    }


    /**
     * Parses a property-list reply into the builder in slot 1314, or a fresh one for the session
     * when that slot is empty. Layout: an int, a block skipped by its BE length, two ints, then a
     * property count; each property is a string, 8 skipped bytes, a BE field count, fields of a BE
     * id plus value, and a closing int. Only properties whose string matches pending[2] fill
     * fields, and slot 1314's contents are then copied into slot 1313.
     */
    public static boolean readRecords( //
                                      ProtocolSession session, PacketBuffer reply, Object[] pending) {
        MessageBuilder info;
        if ((info = (MessageBuilder) Registry.getSlot(1314)) == null) {
            info = MessageBuilder.from(session);
        }
        reply.readInt();
        reply.skip(reply.readShortBE());
        reply.readInt();
        reply.readInt();
        int propertyCount = reply.readInt(); // Properties count
        while (--propertyCount >= 0) {
            String value = reply.readStringFromNext();
            reply.skip(8);

            int j = reply.readShortBE();
            while (--j >= 0) {
                int field = reply.readShortBE();
                // Ids 0x66, 0x67 and 0x80B read their value as a string, and continue jumps past
                // the length skip below because that read already consumed it; other ids, and
                // every field of a non-matching property, are skipped by their BE length.
                if (TileLoader.matchesObject(value, pending[2])) {
                    switch (field) {
                        case 0x66: {
                            info.setAuthor(reply.readStringFromNext());
                            continue;
                        }
                        case 0x67: {
                            info.setHeading(reply.readStringFromNext());
                            continue;
                        }
                        case 0x80B: {
                            info.setSubject(reply.readStringFromNext());
                            continue;
                        }
                        default: {
                            break;
                        }
                    }
                }
                reply.skip(reply.readShortBE()); // Skip dynamic value
            }
            reply.readInt();
        }
        Registry.setSlot(1313, Registry.getSlot(1314));
        AppCommands.refreshLayout();
        return true;
    }


    /**
     * Body: BE 1, BE 16, LE 14, LE server id, LE 2000, BE 0, LE 1202, LE number. 16 = 2 + 4 + 2 +
     * 2 + 2 + 4 counts the bytes after it, and 14 leaves out the first of those shorts. The
     * request is tagged 7 with the boxed number as key.
     */
    public static PacketBuffer buildQuery(ProtocolSession session, String uid) {
        int number;
        // A zero numeric value means the id is not numeric and needs a lookup by name.
        if ((number = Lists.numericValue(uid)) == 0) {
            return buildLookup(session, uid);
        }

        PacketBuffer body, packet;
        body = BufferPool.newPacket(). //
                appendShortBE(1). //
                appendShortBE(16). //
                appendShortLE(14). //
                appendIntLE(session.serverId). //
                appendShortLE(2000). //
                appendShortBE(0). //
                appendShortLE(1202). //
                appendIntLE(number);

        packet = Dispatcher.buildEmptyPacket(session, 37 << 8 | 2, body);
        return session.queueRequest(Lists.taggedWithKey(packet, AppCommands.boxInteger(7), AppCommands.boxInteger(number)));
    }


    /**
     * Reads one fixed-layout info reply: 10 skipped bytes, then an LE marker that must be 0x07DA
     * (2010), otherwise the reply is ignored and true returned. After a dropped LE short come the
     * LE record type and one byte. Type 200 fills names and places, 220 age, status, comment and a
     * date, 230 a note; any other type reads nothing more.
     */
    public static boolean readMarker( //
                                      ProtocolSession session, PacketBuffer reply, int flag, Object[] pending) {
        reply.skip(10);

        if (reply.readShortLE() == 0x07DA) {
            reply.readShortLE();

            int type = reply.readShortLE();
            reply.readByte();

            MessageBuilder info;
            if ((info = (MessageBuilder) Registry.getSlot(1314)) == null) {
                info = MessageBuilder.from(session);
            }
            switch (type) {
                case 200: {
                    String alias;
                    // The chained reads run left to right, so the setter order is the wire order;
                    // the sixth string is read and dropped.
                    MessageBuilder details = info.setSubject(alias = reply.readOptionalString()).
                            setAuthor(reply.readOptionalString()).
                            setHeading(reply.readOptionalString()).
                            setUin(reply.readOptionalString()).
                            setCompany(reply.readOptionalString());
                    reply.readOptionalString();
                    details.self().
                            setLocation(reply.readOptionalString()).
                            setDepartment(reply.readOptionalString()).
                            setPosition(reply.readOptionalString()).
                            setWebsite(reply.readOptionalString());
                    int serverId = session.serverId;
                    // pending[2] must be an Integer; when it equals the session's own server id,
                    // the first string also becomes the session alias.
                    Object uin = pending[2];
                    Dispatcher.doNothing();
                    if (serverId == ((Integer) uin).intValue()) {
                        session.setAlias(alias);
                    }
                    break;
                }
                // Arguments evaluate left to right, so the date's LE short is read before its two
                // bytes.
                case 220: info.setAge(reply.readShortLE()).
                        setStatusCode(reply.readByte()).
                        setComment(reply.readOptionalString()).
                        setDate(reply.readShortLE(), reply.readByte(), reply.readByte()); break;
                case 230: info.setNote(reply.readOptionalString()); break;
                default: {
                    break;
                }
            }
            boolean last;
            // A clear bit 0 in flag marks the last part: only then is slot 1314 copied into 1313,
            // the layout refreshed and true returned. Example: flag 1 returns false with nothing
            // published; flag 0 returns true.
            if (last = ((flag & 1) == 0)) {
                Registry.setSlot(1313, Registry.getSlot(1314));
                AppCommands.refreshLayout();
            }
            return last;
        }
        return true;
    }


    /**
     * Same packet form as buildLookup (0x25 is 37), tagged 9 with the id as key.
     */
    private static final PacketBuffer buildIdQuery(ProtocolSession session, String uid) {
        PacketBuffer packet;

        packet = Dispatcher.buildEmptyPacket(session, 0x25 << 8 | 2, BufferPool.newPacket().appendVarInt(899).appendAsciiRaw(uid). //
                appendVarInt(900));
        return session.queueRequest(Lists.taggedWithKey(packet, AppCommands.boxInteger(9), uid));
    }


    /**
     * A non-empty id that is not numeric goes to buildIdQuery. Otherwise, after LE server id, LE
     * 2000, BE 0 and LE 1375, the body holds either the numeric id under BE 13825 with LE length
     * 4, or, for an empty id, BE 12290, LE 1, one byte with the length of criteria[1] and tagged
     * prefixes for criteria[2] to criteria[7], so that branch needs at least eight criteria.
     */
    public static PacketBuffer buildBatch(ProtocolSession session, String[] criteria) {
        String uid;
        if ((uid = criteria[0]).length() > 0 && Lists.numericValue(uid) == 0) {
            return buildIdQuery(session, uid);
        }

        PacketBuffer body = BufferPool.newPacket().
                appendIntLE(session.serverId). //
                appendShortLE(2000). //
                appendShortBE(0). //
                appendShortLE(1375);
        if (uid.length() > 0) {
            body.appendShortBE(13825).appendShortLE(4).appendIntLE(Lists.numericValue(uid));
        } else {
            body.appendShortBE(12290).appendShortLE(1).appendByte(criteria[1].length()).
                    appendTaggedPrefix(21505, criteria[2]).
                    appendTaggedPrefix(16385, criteria[3]).
                    appendTaggedPrefix(18945, criteria[4]).
                    appendTaggedPrefix(24065, criteria[5]).
                    appendTaggedPrefix(36865, criteria[6]).
                    appendTaggedPrefix(9730, criteria[7]);
        }

        // Wraps the body with BE 1, BE size + 2 and LE size. Example: a numeric id gives a body of
        // 4 + 2 + 2 + 2 + 2 + 2 + 4 = 18 bytes, so the header is 1, 20, 18.
        int size;
        PacketBuffer packet = BufferPool.newPacket().
                appendShortBE(1).
                appendShortBE((size = body.size) + 2).
                appendShortLE(size).
                appendIfNotNull(body);
        packet = Dispatcher.buildEmptyPacket(session, 0x15 << 8 | 2, packet);

        return session.queueRequest(Lists.tagged(packet, AppCommands.boxInteger(9)));
    }


    /**
     * Parses the same property list as readRecords, except that 6 bytes are skipped after each
     * property string and the field count is an int. Each matching field also stores the property
     * string as email, and the builder joins the slot 1315 vector only when at least one field
     * matched; pending slots are restored either way.
     */
    private static final boolean readGroup(ProtocolSession session, PacketBuffer reply, Object[] pending) {
        Vector persistent = Registry.getVector(1315);

        MessageBuilder info = MessageBuilder.from(session);
        reply.readInt();
        reply.skip(reply.readShortBE());
        reply.readInt();
        reply.readInt();

        int propertyCount = reply.readInt(); // Properties count
        boolean matched = false;
        while (--propertyCount >= 0) {
            String value = //
                    reply.readStringFromNext();
            reply.skip(6);

            int j = reply.readInt();
            while (--j >= 0) {
                int field = reply.readShortBE();
                if (TileLoader.matchesObject(value, pending[2])) {
                    matched = true;
                    info.setEmail(value);
                    switch (field) {
                        case 0x66: {
                            info.setAuthor(reply.readStringFromNext());
                            continue;
                        }
                        case 0x67: {
                            info.setHeading(reply.readStringFromNext());
                            continue;
                        }
                        case 0x80B: {
                            info.setSubject(reply.readStringFromNext());
                            continue;
                        }
                        default: {
                            break;
                        }
                    }
                }
                reply.skip(reply.readShortBE()); // Skip dynamic value
            }
            reply.readInt();
        }
        if (matched) {
            persistent.addElement(info);
        }
        AppCommands.restorePendingSlots();
        return true;
    }


    /**
     * A three-element pending array goes to readGroup. Otherwise the layout is fixed: 10 skipped
     * bytes, marker 0x7DA, a dropped LE short and the LE type. Types 420 and 430 followed by byte
     * 10 carry one record, added to the slot 1315 vector; 430 ends the batch by restoring pending
     * slots and returning true, while 420 and other types return false. A missing marker returns
     * true at once.
     */
    public static boolean readEntries( //
                                       ProtocolSession session, PacketBuffer reply, Object[] pending) {
        if (pending.length == 3) {
            return readGroup(session, reply, pending);
        }

        Vector persistent = Registry.getVector(1315);
        reply.skip(10);
        if (reply.readShortLE() == 0x7DA) {
            reply.readShortLE();
            int type;
            // The byte is read only for types 420 and 430, because && stops after a failed type
            // test.
            if ((420 == (type = reply.readShortLE()) || 430 == type) && reply.readByte() == 10) {
                reply.readShortBE();
                MessageBuilder info = MessageBuilder.from(session).
                        setLength(reply.readInt()).
                        setSubject(reply.readOptionalString()).
                        setAuthor(reply.readOptionalString()).
                        setHeading(reply.readOptionalString()).
                        setUin(reply.readOptionalString());
                reply.readByte();
                persistent.addElement(info.self().
                        setWidth(reply.readShortLE()).
                        setStatusCode(reply.readByte()).
                        setAge(reply.readShortLE()));
            }
            if (type == 430) { // Batch end
                AppCommands.restorePendingSlots();
                return true;
            }
            return false;
        }
        return true;
    }


    /**
     * Same packet form as buildLookup, tagged 21 with the id as key, like buildSearch.
     */
    private static PacketBuffer buildNameQuery(ProtocolSession session, String uid) {
        PacketBuffer packet;

        packet = Dispatcher.buildEmptyPacket(session, 37 << 8 | 2, BufferPool.newPacket().appendVarInt(899).appendAsciiRaw(uid). //
                appendVarInt(900));
        return session.queueRequest(Lists.taggedWithKey(packet, AppCommands.boxInteger(21), uid));
    }


    /**
     * A non-numeric id goes to buildNameQuery; a numeric one uses the numeric branch of
     * buildBatch's body and the same wrapping, tagged 21 with the id as key.
     */
    public static PacketBuffer buildSearch(ProtocolSession session, String uin) {
        if (Lists.numericValue(uin) == 0) {
            return buildNameQuery(session, uin);
        }

        PacketBuffer wrapped, packet;
        packet = BufferPool.newPacket(). //
                appendIntLE(session.serverId). //
                appendShortLE(2000). //
                appendShortBE(0). //
                appendShortLE(1375). //
                appendShortBE(13825). //
                appendShortLE(4). //
                appendIntLE(Lists.numericValue(uin));

        int size;
        wrapped = BufferPool.newPacket(). //
                appendShortBE(1). //
                appendShortBE((size = packet.size) + 2). //
                appendShortLE(size). //
                appendIfNotNull(packet);
        packet = Dispatcher.buildEmptyPacket(session, 0x15 << 8 | 2, wrapped);

        return session.queueRequest(Lists.taggedWithKey(packet, AppCommands.boxInteger(21), uin));
    }


    /**
     * Parses the property list as readGroup does, but hands the builder to session.onMessage
     * whether or not a field matched. Any exception ends parsing without calling onMessage, and
     * the result is true in every case.
     */
    private static boolean readEntriesSafe(ProtocolSession session, PacketBuffer reply, Object[] pending) {
        try {
            MessageBuilder info = MessageBuilder.from(session);

            reply.readInt();
            reply.skip(reply.readShortBE());
            reply.readInt();
            reply.readInt();

            int propertyCount = reply.readInt(); // Properties count
            while (--propertyCount >= 0) {
                String value = //
                        reply.readStringFromNext();
                reply.skip(6);

                int j = reply.readInt();
                while (--j >= 0) {
                    int field = reply.readShortBE();
                    if (TileLoader.matchesObject(value, pending[2])) {
                        info.setEmail(value);
                        switch (field) {
                            case 0x66: {
                                info.setAuthor(reply.readStringFromNext());
                                continue;
                            }
                            case 0x67: {
                                info.setHeading(reply.readStringFromNext());
                                continue;
                            }
                            case 0x80B: {
                                info.setSubject(reply.readStringFromNext());
                                continue;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    reply.skip(reply.readShortBE()); // Skip dynamic value
                }
                reply.readInt();
            }
            session.onMessage(info);
            return true;
        } catch (Throwable t) {
        }
        return true;
    }


    public static boolean readItems( //
                                     ProtocolSession session, PacketBuffer reply, Object[] pending) {
        // A zero numeric value is treated as a non-numeric id, and the reply is parsed as a property
        // list; other ids use the fixed-layout reply.
        if (Lists.numericValue(pending[2]) == 0) {
            return readEntriesSafe(session, reply, pending);
        }

        // Same fixed layout as readEntries, but each record goes to session.onMessage instead of
        // slot 1315, and type 430 returns true without restoring pending slots.
        reply.skip(10);
        if (reply.readShortLE() == 0x7DA) {
            reply.readShortLE();
            int type;
            if ((420 == (type = reply.readShortLE()) || 430 == type) && reply.readByte() == 10) {
                reply.readShortBE();
                MessageBuilder info = MessageBuilder.from(session).
                        setLength(reply.readInt()).
                        setSubject(reply.readOptionalString()).
                        setAuthor(reply.readOptionalString()).
                        setHeading(reply.readOptionalString()).
                        setUin(reply.readOptionalString());
                reply.readByte();
                session.onMessage(info.self().
                        setWidth(reply.readShortLE()).
                        setStatusCode(reply.readByte()).
                        setAge(reply.readShortLE()));
            }
            if (type == 430) { // Batch end
                return true;
            }
            return false;
        }
        return true;
    }


    /**
     * Nothing is drawn unless active is set or setting 1493 is on. Four 2-pixel bars of length 5
     * leave a gap at the centre. Example: y = 100 fills rows 93 to 97 and 102 to 106, leaving rows
     * 98 to 101 clear.
     */
    public static void drawCrosshair(Graphics g, int x, int y, boolean active) {
        if (!active && !Registry.isTrue(1493)) {
            return;
        }

        int oldColor = g.getColor();

        g.setColor(0x0);

        // Vertical line (top)
        g.fillRect(x - 1, y - 7, 2, 4 + 1);

        // Vertical line (btm)
        g.fillRect(x - 1, y + 2, 2, 4 + 1);

        // Horizontal line (-)
        g.fillRect(x - 7, y - 1, 4 + 1, 2);

        // Horizontal line (+)
        g.fillRect(x + 2, y - 1, 4 + 1, 2);

        g.setColor(oldColor);
    }


    /**
     * Outlines a dotted 124-pixel square inset 2 pixels inside the 128-pixel box centred on x, y.
     */
    public static void drawGrid(Graphics g, int x, int y) {
        int oldColor = g.getColor();
        g.setColor(0x646464);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawRect(x - 64 + 2, y - 64 + 2, 2 * 62, 2 * 62);

        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(oldColor);

        // With settings 1559 and 1428 on, the box is dimmed by drawing one 128-pixel row of ARGB
        // 0x3C000000 (black at alpha 60 of 255) 128 times; the last drawRGB argument turns alpha
        // on.
        if (Registry.isTrue(1559) && Registry.isTrue(1428)) {
            int[] dots = new int[128];
            int i;
            for (i = 128; --i >= 0; ) {
                dots[i] = 0x3C000000;
            }
            for (i = 128; --i >= 0; ) {
                g.drawRGB(dots, 0, 128, x - 64, y - 64 + i, 128, 1, true);
            }
        }
    }


    /**
     * Zoom values outside 0 to 17 are drawn as zoom 0.
     */
    public static void drawScaleBar(Graphics g, int zoom, long northing) {
        if (zoom < 0 || zoom > 17) {
            zoom = 0;
        }
        // Recomputes only when the zoom changes, the centre has moved more than 10000 map metres
        // north or south, or on first use; otherwise the cached label and width are reused.
        if (zoom != cachedZoom || //
                Lists.abs(northing - cachedNorthing) > 10000L || //
                !cachedValid) {
            cachedValid = true;
            cachedNorthing = northing;
            cachedZoom = zoom;
            int scale;
            // scaleFor gives a rounded distance and scaleDistance turns it back into pixels at
            // this zoom and latitude, so the bar's length corresponds to the distance in the
            // label.
            cachedBarWidth = scaleDistance(scale = scaleFor(zoom, northing), zoom, northing);
            cachedLabel = formatDistance(scale);
        }

        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        Font font;
        g.setFont(font = Registry.getFont1());

        int padding = Registry.getInt(1464);
        int boxWidth = Lists.max(cachedBarWidth, font.
                stringWidth(cachedLabel));
        int fontHeight = font.getHeight();
        // With setting 230 on, the whole scale bar moves up by setting 1464 when that exceeds 16,
        // otherwise by 18 pixels.
        int shift = Registry.isTrue(230) ? -(padding > 16 ? padding : 18) : 0;

        // The box hangs from the bottom-right of the clip, 5 pixels from the right and 13 plus a
        // font height from the bottom, and is widened to the label when the label is longer than
        // the bar.
        int x = g.getClipWidth() - boxWidth - 5;
        int y = g.getClipHeight() - fontHeight - 13;

        // The label uses the caller's colour, since the colour is changed only after it.
        g.drawString(cachedLabel, x, shift + y, Graphics.LEFT | Graphics.TOP);

        // The halves alternate: the left is black on top and white below, the right the reverse,
        // inside a 6-pixel outline.
        g.setColor(0xFFFFFF);
        g.fillRect(x, shift + y + fontHeight + 5, //
                cachedBarWidth / 2, 3);
        g.fillRect(x + cachedBarWidth / 2, shift + y + fontHeight + 2, //
                cachedBarWidth / 2, 3);
        g.setColor(0);
        g.fillRect(x, shift + y + fontHeight + 2, //
                cachedBarWidth / 2, 4);
        g.fillRect(x + cachedBarWidth / 2, shift + y + fontHeight + 5, //
                cachedBarWidth / 2, 3);
        g.drawRect(x, shift + y + fontHeight + 2, //
                cachedBarWidth, 6);

        g.setColor(oldColor);
        g.setFont(oldFont);
    }


    /**
     * Drawn only with setting 1595 on and when the own position is within half the screen of the
     * centre. A heading up to 360 adds a pointer, a triangle 22 pixels wide at its base on the
     * position and 26 tall, turned about the position by MenuController; a larger value draws only
     * the disc.
     */
    public static void drawMarkerPointer(Graphics g, long centreX, long centreY, int zoom, int w, int h) {

        if (!Registry.isTrue(1595)) {
            return;
        }

        if (Lists.abs(centreX - Dispatcher.scaledOwnX(zoom)) > w / 2 ||
                Lists.abs(centreY - Dispatcher.scaledOwnY(zoom)) > h / 2) {
            return;
        }
        int oldColor = g.getColor();
        int x = (int) (w / 2 + (Dispatcher.scaledOwnX(zoom) - centreX));
        int y = (int) (h / 2 + (centreY - Dispatcher.scaledOwnY(zoom)));
        g.setColor(0xFF0000);
        int heading = Registry.getInt(1594);
        if (heading <= 360) {
            g.
                    fillTriangle(  //
                            MenuController.rotateX(x - 12 + 1, y, x, y, heading),
                            MenuController.rotateY(x - 12 + 1, y, x, y, heading),
                            MenuController.rotateX(x + 12 - 1, y, x, y, heading),
                            MenuController.rotateY(x + 12 - 1, y, x, y, heading),
                            MenuController.rotateX(x, y - 26, x, y, heading),
                            MenuController.rotateY(x, y - 26, x, y, heading));
            g.
                    drawLine(
                            MenuController.rotateX(x - 12 + 1, y, x, y, heading),
                            MenuController.rotateY(x - 12 + 1, y, x, y, heading),
                            MenuController.rotateX(x, y - 26, x, y, heading),
                            MenuController.rotateY(x, y - 26, x, y, heading));
            g.
                    drawLine(
                            MenuController.rotateX(x + 12 - 1, y, x, y, heading),
                            MenuController.rotateY(x + 12 - 1, y, x, y, heading),
                            MenuController.rotateX(x, y - 26, x, y, heading),
                            MenuController.rotateY(x, y - 26, x, y, heading));
        }
        // A red disc of radius 11 with a light outline of radius 12 marks the position in both
        // cases.
        g.fillArc(x - 12 + 1, y - 12 + 1, 2 * 11, 2 * 11, 0, 360);
        g.setColor(0xDCDCDC);
        g.drawArc(x - 12, y - 12, 2 * 12, 2 * 12, 0, 360);
        g.setColor(oldColor);

    }


    /**
     * Needs a target from setOrigin, is skipped while setting 1595 is on (when drawMarkerPointer
     * draws), and the target must map inside the screen. A blue 12-pixel dot marks it, plus a
     * circle whose radius is originScale converted to pixels by scaleDistance.
     */
    public static void drawTargetMarker(Graphics g, long centreX, long centreY, int zoom, int w, int h, long northing) {
        if (originX == 0 || originY == 0) {
            return;
        }

        if (Registry.isTrue(1595)) {
            return;
        }

        int x = (int) (w / 2 + (Dispatcher.scaleLong(originX, zoom) - centreX));
        int y = (int) (h / 2 + (centreY - Dispatcher.scaleLong(originY, zoom)));

        if (x < 0 || y < 0 || x >= w || y >= h) {
            return;
        }

        int oldColor = g.getColor();
        g.setColor(255);
        g.fillArc(x - 6, y - 6, 12, 12, 0, 360);
        int radius = scaleDistance(originScale, zoom, northing);
        g.drawArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);

        g.setColor(0xDCDCDC);
        g.drawArc(x - 7, y - 7, 14, 14, 0, 360);

        g.setColor(oldColor);
    }


    /**
     * Colour and text are chosen together: a recent fix gives green 0x00FF00 with string 974 when
     * ContactGroup.isInverted, otherwise blue 0x0000FF with 975; no recent fix gives red with 976.
     * The badge is a white box 2 pixels from the top and 10 from the right edge w, framed in that
     * colour.
     */
    public static void drawStatusBadge(Graphics g, int w) {
        int oldColor = g.getColor();
        int color;

        color = Painter.hasRecentFix() ? ContactGroup.isInverted() ? 65280 : 255 : 0xFF0000;

        String text = Registry.getString(Painter.hasRecentFix() ? //
                ContactGroup.isInverted() ? 974 : 975 : 976);
        Font oldFont, font;

        font = Registry.getFont1();
        oldFont = g.getFont();
        g.setFont(font);

        int width;
        int x = w - 10 - (width = font.stringWidth(text));
        g.setColor(0xFFFFFF);
        int height;
        g.fillRect(x, 2, width + 8, (height = font.getHeight()) + 9);
        g.setColor(color);
        g.drawRect(x + 2, 4, width + 3, height + 2 + 2);
        g.drawString(text, x + 4, 6, Graphics.LEFT | Graphics.TOP);
        g.setColor(oldColor);
        g.setFont(oldFont);
    }


    /**
     * A zero x or y turns drawTargetMarker off.
     */
    public static void setOrigin( //
                                   long x, long y, int scale) {
        originX = x;
        originY = y;
        originScale = scale;
    }


    /**
     * Focus is cleared first, so every early return (null, hidden, no content or off screen)
     * leaves nothing focused. iconType 2 draws icon 25 centred on the point, any other type icon
     * 24 starting at it, both standing on the point; Focus then goes to the item when it lies
     * within 20 map units of the centre on both axes.
     */
    public static void drawSelectedIcon( //
                                          Graphics g, MapRecord item, long centreX, long centreY, int zoom, int w, int h) {
        Focus.clear();
        if (item == null) {
            return;
        }
        if (!item.visible) {
            return;
        }
        if (item.getContent() == null) {
            return;
        }

        if (Lists.abs(centreX - item.mapX(zoom)) > w / 2 ||
                Lists.abs(centreY - item.mapY(zoom)) > h / 2) {
            return;
        }

        int x = (int) (w / 2 + (item.mapX(zoom) - centreX));
        int y = (int) (h / 2 + (centreY - item.mapY(zoom)));

        Image icon;
        int align;
        if (item.iconType == 2) {
            icon = Images.icon(25);
            align = Graphics.HCENTER;
        } else {
            icon = Images.icon(24);
            align = Graphics.LEFT;
        }

        g.drawImage(icon, x, y, Graphics.BOTTOM | align);

        if (Lists.abs(centreX - item.mapX(zoom)) < 20L &&
                Lists.abs(centreY - item.mapY(zoom)) < 20L) {
            Focus.set(item);
            return;
        }
        Focus.clear();
    }

    /**
     * Returns at least 20, also for an empty vector.
     */
    private static int maxTextWidth(Vector v, Font f) {
        int max = 20;
        for (int i = v.size(); --i >= 0;) {
            max = Lists.max(max, f.stringWidth((String) v.elementAt(i)));
        }
        return max;
    }

    /**
     * Draws a rounded box of the wrapped lines above x, y with a tail down to that point: width is
     * the widest line + 10, height is 6 + lines × font height. The tail size is width / 25 capped
     * at 3, and the tail height twice that. Example: 3 lines of 100 pixels at font height 14 give
     * a 110 × 48 box with size 3 and a 6-pixel tail, so the box top is y - 54.
     */
    private static void drawTextBox(Graphics g, String text, Font font,
                                     int maxWidth, int x, int y) {
        Vector lines = Lists.wrapText(text, font, maxWidth);
        int lineCount = lines.size();
        int widest = maxTextWidth(lines, font);
        int width = 10 + widest;
        int fontHeight = font.getHeight();
        int height = 6 + lineCount * fontHeight;

        Font oldFont = g.getFont();
        int oldColor = g.getColor();

        // Setting 72 selects the theme: the fill colour comes from slot 5202 + theme and the text
        // colour from slot 4986 + theme, as in the other boxes here.
        int theme = Registry.getInt(72);
        g.setColor(Registry.getInt(5202 + theme));

        int size, tailHeight = (size = Lists.min(width / 25, 3)) << 1;
        int x1 = x - width / 2, y1 = y - tailHeight - height;
        g.fillRoundRect(x1, y1, width, height, 10, 10);
        g.setColor(0x000000);
        g.drawRoundRect(x1, y1, width, height, 10, 10);
        g.setFont(font);
        g.setColor(Registry.getInt(4986 + theme));

        for (int i = lineCount; --i >= 0;) {
            g.drawString((String) lines.elementAt(i), x1 + 5,
                    y1 + 3 + i * fontHeight, Graphics.LEFT | Graphics.TOP);
        }

        g.setColor(Registry.getInt(5202 + theme));
        // The tail runs from x + size and x + 4 × size on the box's lower edge down to x, y, so
        // the anchor point sits left of the tail's base.
        g.fillTriangle(x + size, y - tailHeight, x + size * 4, y - tailHeight, x, y);
        g.setColor(0x000000);
        g.drawLine(x + size, y - tailHeight, x, y);
        g.drawLine(x + size * 4, y - tailHeight, x, y);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    /**
     * Like drawTextBox, but the first row is at least 16 pixels tall, text moves 16 pixels right
     * when an icon is shown, an optional second row holds the upload icon and string 972, and the
     * width never drops below that row (width of 972 + 30). Here the tail size is width / 25
     * raised to at least 3.
     */
    private static void drawBubble(Graphics g, String text, int iconId, Font font,
                                    int w, int x, int y, boolean showUpload) {
        Vector lines = Lists.wrapText(text, font, w);
        int lineCount = lines.size();
        int textW = maxTextWidth(lines, font);

        int uploadW = font.stringWidth(Registry.getString(972)) + 6 + 24;

        int fontHeight = font.getHeight();
        Font oldFont = g.getFont();
        int oldColor = g.getColor();

        int rowHeight = fontHeight > 16 ? fontHeight : 16;

        // Example: two lines at font height 12 with the upload row give 6 + 2 × 16 + 12 = 50.
        int height = (6 + (showUpload ? 2 : 1) * rowHeight + (lineCount - 1) * fontHeight);

        int width;
        if ((width = textW + (iconId != 0 ? 16 : 0) + 6) < uploadW) {
            width = uploadW;
        }

        int theme = Registry.getInt(72);
        g.setColor(Registry.getInt(5202 + theme));

        int size;
        if ((size = width / 25) < 3) {
            size = 3;
        }
        int top;
        // A bubble whose top would sit less than 10 pixels from the top asks Focus.grow for |top|
        // + 20 more, unless Focus is already grown. Example: top = -5 grows it by 25.
        if ((top = y - height - size) < 10 && !Focus.isGrown()) {
            Focus.grow(Lists.absInt(top) + 20);
        }
        int tailHeight = size << 1;
        g.fillRoundRect(x - width / 2, y - tailHeight - height, width, height, 10, 10);
        g.setColor(0x000000);
        g.drawRoundRect(x - width / 2, y - tailHeight - height, width, height, 10, 10);
        Painter canvas = new Painter(g);

        if (iconId != 0) {
            canvas.drawIcon(iconId,
                    x - width / 2 + 2, y - tailHeight - height + 2);
        }
        g.setFont(font);
        g.setColor(Registry.getInt(4986 + theme));

        for (int i = 0; i < lineCount; i++) {
            g.drawString((String) lines.elementAt(i), x - width / 2 +
                            2 + (iconId != 0 ? 16 : 0), y - tailHeight - height
                            + rowHeight + 2 + (i - 1) * fontHeight,
                    Graphics.LEFT | Graphics.TOP);
        }
        Image icon = Images.icon(19);
        // The array is created on the first bubble, holding the icon's size, even when no upload
        // row is drawn.
        if (uploadBounds == null) {
            uploadBounds = new int[4];
            uploadBounds[2] = icon.getWidth();
            uploadBounds[3] = icon.getHeight();
        }
        if (showUpload) {
            // The assignments inside the arguments record where the icon lands, vertically centred
            // in the second row, for readers of uploadBounds.
            g.drawImage(icon,
                    uploadBounds[0] = x - width / 2 + 2 + (width - uploadW) / 2,
                    uploadBounds[1] = y - tailHeight - height + 4 + rowHeight + fontHeight *
                    (lineCount - 1) + rowHeight / 2,
                    Graphics.VCENTER | Graphics.LEFT);

            g.drawString(Registry.getString(972),
                    x - width / 2 + 2 + (width - uploadW) / 2 + 24 + 2, y - tailHeight -
                    height + 4 + rowHeight
                    + fontHeight * (lineCount - 1),
                    Graphics.LEFT | Graphics.TOP);
        }

        g.setColor(Registry.getInt(5202 + theme));
        g.fillTriangle(x + size, y - tailHeight, x + size * 4, y - tailHeight, x, y);
        g.setColor(0x000000);
        g.drawLine(x + size, y - tailHeight, x, y);
        g.drawLine(x + size * 4, y - tailHeight, x, y);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }


    /**
     * Nothing is drawn for a null or inactive item. Setting 73 picks the font size (0 small, 1
     * medium, otherwise large). The map kind picks the bubble's icon and its offset from the
     * item's point: by default icon 360 with the tail 8 pixels right of and 22 above the point;
     * kinds 3, 6 and 9 have no icon, and kinds 3 and 5 to 9 anchor 4 pixels above the point.
     */
    public static void drawFocusBubble( //
                                       Graphics g, int w, int h, int zoom, long centreX, long centreY, MapItem item) {
        int fontSize, x, y;

        if (item == null || !item.isActive()) {
            return;
        }

        fontSize = Registry.getInt(73);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize == 0 ? Font.SIZE_SMALL :
                fontSize == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);

        x = (int) (w / 2 + (item.mapXAt(zoom) - centreX));
        y = (int) (h / 2 + (centreY - item.mapYAt(zoom)));
        int iconId = 360, dx = 8, dy = 22; // Label padding
        boolean showUpload;

        showUpload = item.isEnabled();
        switch (item.getMapKind()) {
            default:
                break;
            case 1:
                iconId = 303;
                break;
            case 2:
                iconId = 308;
                dx = 0;
                break;
            case 3:
            case 9:
            case 6: {
                iconId = 0;
                dx = 0;
                dy = 4;
                break;
            }
            case 8: {
                // Kind 8 items must be Images; mode 1 gives icon 377, mode 2 gives 378 and any
                // other mode 379.
                int variant = ((Images) item).mode;
                iconId = variant == 1 ? 377 :
                        variant == 2 ? 378 : 379;

                dx = 0;
                dy = 4;
                break;
            }
            case 7:
            case 5: {
                dx = 0;
                dy = 4;
                iconId = 380;
                break;
            }
        }
        // The label may wrap at w - 40, and the upload row shows when the item is enabled.
        drawBubble(g, Lists.toLabel(item.getLabel()), iconId, font, w - 40, x + dx, y - dy, showUpload);
    }


    /**
     * Runs only with setting 277 on. Setting 230 switches to a panel spanning the clip width minus
     * 4 along the bottom, carrying the label and, for a level above 0, a level icon; without it
     * only the coloured dot is drawn. The dot shows for a zone index of 0 or more: green up to 45,
     * orange from 46 to 74 and red from 75.
     */
    public static void drawHud( //
                                Graphics g, Zone zone) {

        if (!Registry.isTrue(277)) {
            return;
        }

        boolean panel;
        int panelWidth = (panel = Registry.isTrue(230)) ? g.getClipWidth() - 4 : 18;

        int zoneIndex = -1, level = 0, dotShown = 0, color = 0;
        if (zone != null) {
            zoneIndex = zone.index;
            level = zone.level;
            if (zoneIndex >= 0) {
                dotShown = 1;
                color = zoneIndex <= 45 ? 0xFF00 : zoneIndex > 45 && zoneIndex < 75 ? 0xF98001 :
                        0xFF0000;
            }
        }

        int newIndex, newLevel;
        if (zone != null) {
            newIndex = zone.index;
            newLevel = zone.level;
        } else {
            newIndex = -1;
            newLevel = -1;
        }

        // The text is rebuilt only when index or level change; since hudIndex starts at
        // Integer.MIN_VALUE, a first call with no zone, which compares as -1, builds it.
        if (hudIndex != newIndex ||
                hudLevel != newLevel) {
            Registry.setSlot(1384, buildHudText(zoneIndex, zone));
            hudIndex = newIndex;
            hudLevel = newLevel;
        }

        String label = Registry.getString(1384);
        Font oldFont = g.getFont(), labelFont;
        int oldColor = g.getColor();
        g.setFont(labelFont = Registry.getFont1());
        int textHeight = Registry.getInt(1464);
        int theme;
        int fg = Registry.getInt((theme = Registry.getInt(72)) + 4986);
        // The bar is at least 18 pixels tall and ends 1 pixel above the clip bottom; the 10-pixel
        // dot is centred in it.
        int padding = textHeight > 18 ? textHeight : 18;
        int y = g.getClipHeight() - padding - 1;
        if (panel) {
            g.setColor(Registry.getInt(theme + 5202));
            g.fillRoundRect(2, y, panelWidth, padding, 10, 10);
        }
        g.setColor(fg);
        if (panel) {
            g.drawRoundRect(2, y, panelWidth, padding, 10, 10);
        }
        int gap = 0;
        if (dotShown != 0) {
            g.setColor(color);
            g.fillRoundRect(6, y + (padding - 10) / 2, 10, 10, 5, 5);

            gap = 10;

            g.setColor(fg);
            g.drawRoundRect(6, y + (padding - 10) / 2, 10, 10, 5, 5);
            if (level > 0 && panel) {
                // Level 1 uses icon 212 and higher levels 211, drawn 4 pixels after the label,
                // which starts at x = 20 when the dot is shown.
                int iconId = level == 1 ? 212 : 211;
                // The icon follows the label, measured in the label's font.
                new Painter(g).drawIcon(iconId, 20 +
                                labelFont.stringWidth(label) + 4,
                        y + (padding - 16) / 2);
            }
            g.setColor(fg);
        }
        if (panel) {
            // The label starts 10 pixels in, or 20 when the dot takes the first 10, and is centred
            // in the bar using setting 1464 as its height.
            g.drawString(label, gap + 10, y + (padding - textHeight) /
                    2, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(oldColor);
        g.setFont(oldFont);
    }


    /**
     * Builds string 964, then for a zone with index 0 or more the index and a suffix, otherwise
     * suffix 965 alone. For indexes up to 4 or from 21, a last digit 1 takes 967 and 2 to 4 take
     * 968; every other case, 5 to 20 included, takes 966. Example: 22 appends 22 and 968, 12
     * appends 966, 31 appends 967.
     */
    private static String buildHudText(int zoneIndex, Zone zone) {
        String localized = Registry.getString(964);
        StringBuffer buffer = BufferPool.acquireStringBuffer().append(localized);
        int suffixId;
        if (zoneIndex >= 0 && zone != null) {
            buffer.append(zoneIndex);
            if (zoneIndex <= 4 || zoneIndex >= 21) {
                suffixId = zoneIndex % 10 == 1 ? 967 :
                        zoneIndex % 10 > 1 && zoneIndex % 10 < 5 ? 968 : 966;
            } else {
                suffixId = 966;
            }
        } else {
            suffixId = 965;
        }
        return BufferPool.buildNameString(buffer.append(Registry.getString(suffixId)));
    }


    /**
     * Compares the spans x2-x1 and y2-y1, the screen dx and dy of a route step (note the order
     * of the parameters, x1, x2, y1, y2, as drawRoute passes them).
     */
    public static boolean isFarEnough( //
                                  int x1, int x2, int y1, int y2) {
        // The step counts when the larger span is at least 5, or exactly 4 with the smaller span
        // at least 3. Example: spans 4 and 3 pass, 4 and 2 do not, 5 and 0 pass.
        int dx, dy, max;
        if ((max = Lists.max(
                dx = Lists.absInt(x2 - x1),
                dy = Lists.absInt(y2 - y1))) >= 4 + 1) {
            return true;
        } else if (max == 4) {
            if (Lists.min(dx, dy) >= 3) {
                return true;
            }
        }
        return false;
    }


    /**
     * Draws a blue box at 5, 5 with a rotated arrow and the value beneath it. The box is w / 8
     * wide (or the text width if wider) and h / 8 plus a text height tall; the arrow uses units of
     * (min(width, h / 8) - 4) / 7. Example: w / 8 = 50 and h / 8 = 40 give unit 5, a shaft 10 wide
     * from 15 below to 5 above the centre, a head 30 wide and the tip 20 above the centre.
     */
    private static void drawCompass(Graphics g, int angle, long value, int w, int h) {
        double radians = 3.141592653589793 * angle / 180.0;
        int oldColor = g.getColor();
        Font font = g.getFont();
        int boxW = w / 8;
        int boxH = h / 8;
        String text = Long.toString(value);
        Font small;
        int textW = (small = Registry.getFont1()).stringWidth(text);
        int textH = small.getHeight();
        int width = boxW > textW ? boxW : textW;
        g.setColor(13311);
        g.fillRoundRect(5, 5, width, boxH + textH, 10, 10);
        g.setColor(0xDCDCDC);
        g.drawRoundRect(5, 5, width, boxH + textH, 10, 10);
        int cx = 5 + width / 2;
        int cy = 5 + boxH / 2;
        int unit;
        int ax = -(unit = ((width < boxH ? width : boxH) - 4) / 7);
        int ay = unit * 3;
        int bx = unit;
        int by = unit * 3;
        int ccx = unit;
        int ccy = -unit;
        int dx = -unit;
        int dy = -unit;
        int ex = unit * -3;
        int ey = -unit;
        int fx = unit * 3;
        int fy = -unit;
        int tipY = unit * -4;
        int x1 = cx + rotateX(ax, ay, radians);
        int y1 = cy + rotateY(ax, ay, radians);
        int x2 = cx + rotateX(bx, by, radians);
        int y2 = cy + rotateY(bx, by, radians);
        int x3 = cx + rotateX(ccx, ccy, radians);
        int y3 = cy + rotateY(ccx, ccy, radians);
        int x4 = cx + rotateX(dx, dy, radians);
        int y4 = cy + rotateY(dx, dy, radians);
        int x5 = cx + rotateX(ex, ey, radians);
        int y5 = cy + rotateY(ex, ey, radians);
        int x6 = cx + rotateX(fx, fy, radians);
        int y6 = cy + rotateY(fx, fy, radians);
        int x7 = cx + rotateX(0, tipY, radians);
        int y7 = cy + rotateY(0, tipY, radians);
        g.setColor(0xFFFFFF);
        // Arrow head and shaft
        g.fillTriangle(x5, y5, x6, y6, x7, y7);
        fillQuad(g, x1, y1, x2, y2, x3, y3, x4, y4);
        g.setFont(small);
        g.drawString(text, 5 + width / 2, boxH + 5 + textH / 2, Graphics.BASELINE | Graphics.HCENTER);
        g.setFont(font);
        g.setColor(oldColor);
    }


    /**
     * Rotates a point about the origin by angle radians in screen coordinates, truncating toward
     * zero; with y growing downward, a positive angle turns counterclockwise on screen. Example:
     * the tip (0, -20) at 90 degrees maps to (-20, 0), pointing left.
     */
    private static int rotateX(int x, int y, double angle) {
        return (int) (x * Math.cos(angle) + y * Math.sin(angle));
    }


    /**
     * Companion of rotateX; callers pass the same x, y and angle to both.
     */
    private static int rotateY(int x, int y, double angle) {
        return (int) (-x * Math.sin(angle) + y * Math.cos(angle));
    }


    /**
     * Splits the quadrilateral along the diagonal from point 1 to point 3, so the points must go
     * round its outline in order.
     */
    private static void fillQuad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.fillTriangle(x1, y1, x3, y3, x4, y4);
    }


    // Cohen-Sutherland outcode for a point against the viewport
    private static int regionCode(int x, int y, int width, int height) {
        // Bits: 1 below (y > height), 2 above (y < 0), 4 right (x > width), 8 left (x < 0); a
        // point on an edge counts as inside. Example: (-5, 300) with height 200 gives 1 + 8 = 9.
        int code = 0;
        if (y > height) {
            code += 1;
        } else if (y < 0) {
            code += 2;
        }
        if (x > width) {
            code += 4;
        } else if (x < 0) {
            code += 8;
        }
        return code;
    }

    /**
     * True when both points lie beyond the same edge, so the segment cannot reach the viewport.
     */
    private static boolean anyBitSet(int c1, int c2) {
        return (c1 & c2) != 0;
    }

    /**
     * True when both points are inside.
     */
    private static boolean noBitsSet(int c1, int c2) {
        return (c1 | c2) == 0;
    }


    /**
     * Answers only whether the segment reaches the viewport; the clipped endpoints stay in these
     * local copies, and drawRoute draws the original ones. Each pass moves the outside point onto
     * the edge its code names, then both codes are recomputed.
     */
    private static boolean clipLine( //
                                      int x1, int y1, int x2, int y2, int width, int height) {
        int code, code2, swapY, swapX;
        while (true) {
            code = regionCode(x1, y1, width, height);
            code2 = regionCode(x2, y2, width, height);

            if (anyBitSet(code, code2)) {
                // cull
                return false;
            } else if (noBitsSet(code, code2)) {
                // inside
                return true;
            }
            if (code == 0) {
                // swap points so p1 is always off viewport
                swapX = x1;
                x1 = x2;
                x2 = swapX;
                swapY = y1;
                y1 = y2;
                y2 = swapY;
                code = code2;
            }

            // The shared-bit test above guarantees the other point is not beyond the same edge, so
            // the divisor is not zero. Example: (0, 300) to (100, 100) with height 200 moves the
            // first point to x = 0 + 100 × (200 - 300) / (100 - 300) = 50, y = 200.
            if ((code & 1) != 0) {
                x1 += (x2 - x1) * (height - y1) / (y2 - y1);
                y1 = height;
            } else if ((code & 2) != 0) {
                // Example: (0, -100) to (100, 100) moves the first point to x = 0 + (0 - 100) ×
                // (-100) / 200 = 50, y = 0.
                x1 += (x1 - x2) * y1 / (y2 - y1);
                y1 = 0;
            } else if ((code & 4) != 0) {
                y1 += (y2 - y1) * (width - x1) / (x2 - x1);
                x1 = width;
            } else if ((code & 8) != 0) {
                y1 += (y1 - y2) * x1 / (x2 - x1);
                x1 = 0;
            }
        }
    }


    /**
     * Computes 50 × scaleFactor(zoom) / scaleDivisor(zoom), multiplies it by the cosine of the
     * latitude (0.0174532925... is pi / 180), truncates to int and rounds down with roundScale.
     */
    private static int scaleFor( //
                                 int zoom, long northing) {
        return roundScale((int) (Math.cos( //
                Images.latitudeDegrees(northing) //
                        * 0.017453292519943278)
                * (50L * Dispatcher.scaleFactor(zoom) /
                Dispatcher.scaleDivisor(zoom))));
    }


    /**
     * Rounds down to a step of 25 below 100, 100 below 1000, 1000 below 10000, 10000 below 100000
     * and 100000 from there on. Example: 87 gives 75, 1234 gives 1000, 23 gives 0.
     */
    private static int roundScale(int scale) {
        int step = scale < 100 ? 25 :
                scale < 1000 ? (100) :
                        scale < 10000 ? (10 * 100) : scale < 100000 ?
                                (100 * 100) : 1000 * 100;
        return scale / step * step;
    }


    /**
     * Inverse of scaleFor without the rounding: the distance scaled to this zoom and divided by
     * the cosine of the latitude, truncated to an int pixel length.
     */
    private static int scaleDistance( //
                                      int distance, int zoom, long northing) {
        double cosine = Math.cos( //
                Images.latitudeDegrees(northing) //
                        * 0.017453292519943278);
        return (int) (Dispatcher.scaleLong( //
                (long) distance, zoom) / cosine);
    }


    /**
     * Below 1000 prints the number with unit string 977; from 1000 prints distance / 1000,
     * truncated, with 978. Example: 2500 prints 2 followed by 978.
     */
    private static String formatDistance(int distance) {
        StringBuffer buffer = BufferPool.acquireStringBuffer();
        if (distance < 1000) {
            buffer.append(distance).append(Registry.getString(977));
        } else {
            buffer.append(distance / 1000).append(Registry.getString(978));
        }
        return BufferPool.buildNameString(buffer);
    }


    /**
     * Draws a band 6 pixels thick between the points as two triangles, offset 3 pixels sideways:
     * horizontally for a steep step (|dy| > |dx|), vertically otherwise. Both ends get a round
     * node, 11 pixels wide for setting 39 at 15 or 16, 9 for 14, otherwise 6.
     */
    private static void drawArrow( //
                                   Graphics g, int x1, int y1, int x2, int y2) {
        int absDx, absDy, offset = 3;
        absDx = Lists.absInt(x2 - x1);
        absDy = Lists.absInt(y2 - y1);
        int nodeSize;

        nodeSize = (nodeSize = Registry.getInt(39)) == 15 || nodeSize == 16 ? 11 :
                nodeSize == 14 ? 9 : 6;

        boolean steep = absDy > absDx;
        int x1a = steep ? x1 - offset : x1;
        int y1a = steep ? y1 : y1 - offset;
        int x1b = steep ? x1 + offset : x1;
        int y1b = steep ? y1 : y1 + offset;
        int x2a = steep ? x2 + offset : x2;
        int y2a = steep ? y2 : y2 + offset;
        int x2b = steep ? x2 - offset : x2;
        int y2b = steep ? y2 : y2 - offset;
        g.fillTriangle(x1a, y1a, x1b, y1b, x2a, y2a);
        g.fillTriangle(x2a, y2a, x2b, y2b, x1a, y1a);
        g.fillArc(x1 - nodeSize / 2, y1 - nodeSize / 2, nodeSize, nodeSize, 0, 360);
        g.fillArc(x2 - nodeSize / 2, y2 - nodeSize / 2, nodeSize, nodeSize, 0, 360);
    }


    /**
     * Draws icon 29 for each visible entry of ContactGroup.listEntries within half the screen of
     * the centre, standing on its point. Focus goes to the first one whose point is within 20
     * across and between 10 above and 20 below the centre, the range where the upward-drawn icon
     * covers the centre; a locked Focus is left alone.
     */
    public static void drawNearby( //
                                    Graphics g, long centreX, long centreY, int zoom, int w, int h) {
        boolean found = false;
        Enumeration nearby;
        MapRecord nearest = null;

        nearby = ContactGroup.listEntries();
        while (nearby.hasMoreElements()) {
            MapRecord entry;
            long x, y;
            if (Lists.abs(x = (entry = (MapRecord) nearby.nextElement()).mapX(zoom) - //
                    centreX) < w / 2 && //
                    Lists.abs(
                            y = centreY - entry.mapY(zoom)) < h / 2 &&
                    entry.visible) {
                g.drawImage(Images.icon(29),
                        (int) x + w / 2, (int) y + h / 2,
                        Graphics.BOTTOM | Graphics.LEFT);
                int dy;
                if (Lists.abs(centreX - entry.mapX(zoom)) < 20L &&
                        (dy = (int) (centreY - entry.mapY(zoom))) < 20 &&
                        dy > -10 &&
                        !found) {
                    nearest = entry;
                    found = true;
                }
            }
        }
        if (!Focus.isLocked()) {
            if (found) {
                Focus.set(nearest);
                return;
            }
            Focus.clear();
        }
    }


    /**
     * Draws the places from AccountStore.contactPlaces on a grid of 32-pixel cells so that places
     * sharing a cell share one icon: kind 3 gets icon 26, a kind-5 group icon 23, other kinds no
     * icon. Needs settings 276 and 279.
     */
    public static void drawContactPlaces( //
                                   Graphics g, long centreX, long centreY, int zoom, int w, int h) {

        if (!Registry.isTrue(276)) {
            return;
        }
        if (!Registry.isTrue(279)) {
            return;
        }
        if (BufferPool.isRecent()) {
            return;
        }

        Vector places;
        int size;

        if ((size = (places = AccountStore.contactPlaces()).
                size()) > 0) {
            // Visible cell range. Example: centreX 1000 and w 240 give minU = 880 / 32 = 27 and
            // maxU = 1120 / 32 = 35.
            long minU = (centreX - w / 2) / 32L;
            long minV = (centreY - w / 2) / 32L;
            long maxU = (centreX + w / 2) / 32L;
            long maxV = (centreY + w / 2) / 32L;
            MapItem centred = GpsTracker.centredItem;

            if (placeGrid == null || minU < gridMinX || minV < gridMinY || maxU > gridMaxX || maxV > gridMaxY) {
                // A 10-cell margin on each side lets small pans reuse the grid. Example: cells 27
                // to 35 become 17 to 45, which is 29 columns.
                gridMinX = minU - 10L;
                gridMinY = minV - 10L;
                gridMaxX = maxU + 10L;
                gridMaxY = maxV + 10L;
                int columns = (int) (gridMaxX - gridMinX) + 1;
                // Each cell holds one place. A second one in the same cell is merged into a
                // MapItemGroup, or added to one already there. Other kinds keep the first occupant.
                MapItem[] grid = placeGrid = new MapItem[columns * ((int) (gridMaxY - gridMinY) + 1)];
                for (int i = 0; i < size; i++) {
                    MapItem place;
                    // The centred item is left out here; drawCentredItem draws it separately.
                    if ((place = (MapItem) places.elementAt(i)).isActive() && centred != place) {
                        long x = place.mapXAt(zoom);
                        long y = place.mapYAt(zoom);
                        int u = (int) (x / 32L);
                        int v = (int) (y / 32L);
                        if (u >= gridMinX && u <= gridMaxX && v >= gridMinY && v <= gridMaxY) {
                            int col = (int) (u - gridMinX);
                            int row = (int) (v - gridMinY);
                            MapItem occupant;
                            if ((occupant = grid[row * columns + col]) == null) {
                                grid[row * columns + col] = place;
                            } else if (occupant.getMapKind() == 5) {
                                // Cell already holds a group
                                ((MapItemGroup) occupant).addChild(place);
                            } else if (occupant.getMapKind() == 3) {
                                MapItemGroup group;
                                (group = new MapItemGroup((byte) 0)).addChild(place);
                                group.addChild(occupant);
                                grid[row * columns + col] = group;
                            }
                        }
                    }
                }
            }

            // Cells are scanned from last to first; the first item found within 20 map units of
            // the centre on both axes takes Focus unless it is locked, and with no such item Focus
            // is cleared.
            MapItem[] grid = placeGrid;
            MapItem nearest = null;
            int len = grid.length;
            while (--len >= 0) {
                MapItem item;
                if ((item = grid[len]) != null) {
                    long x = item.mapXAt(zoom);
                    long y = item.mapYAt(zoom);
                    int px = (int) (w / 2 + (x - centreX));
                    int py = (int) (h / 2 + (centreY - y));
                    int type;
                    Image icon;
                    if ((icon = (type = item.getMapKind()) == 3 ? Images.icon(26) :
                            type == 5 ? Images.icon(23) : null) != null) {
                        g.drawImage(icon, px, py, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (Lists.abs(centreX - x) < 20L &&
                            Lists.abs(centreY - y) < 20L && nearest == null) {
                        nearest = item;
                    }
                }
            }
            if (!Focus.isLocked()) {
                if (nearest != null) {
                    Focus.set(nearest);
                } else {
                    Focus.clear();
                }
            }
        }

        // The places vector is released whether or not the grid was rebuilt.
        BufferPool.releaseVector(places);
    }


    /**
     * Draws the centred item with icon 26 and focuses it when within 20 map units of the centre;
     * unlike the other layers it sets Focus without checking Focus.isLocked and does not clear it.
     */
    public static void drawCentredItem( //
                                         Graphics g, long centreX, long centreY, int zoom, int w, int h) {
        if (!Registry.isTrue(276)) {
            return;
        } else if (BufferPool.isRecent()) {
            return;
        }
        MapItem tracked;
        if ((tracked =
                GpsTracker.centredItem) != null) {
            long x, y;
            x = tracked.mapXAt(zoom);
            y = tracked.mapYAt(zoom);
            g.drawImage(Images.icon(26),
                    (int) (w / 2 + (x - centreX)),
                    (int) (h / 2 + (centreY - y)),
                    Graphics.VCENTER | Graphics.HCENTER);

            if (Lists.abs(centreX - x) < 20L &&
                    Lists.abs(centreY - y) < 20L) {
                Focus.set(tracked);
            }
        }
    }


    /**
     * Needs settings 276 and 278. Slot 1570 is reset on each call and set to 1 only when the
     * focused session's status is pending.
     */
    public static void drawAccounts( //
                                    Graphics g, long centreX, long centreY, int zoom, int w, int h) {
        if (!Registry.isTrue(276)) {
            return;
        } else if (!Registry.isTrue(278)) {
            return;
        } else if (BufferPool.isRecent()) {
            return;
        }

        Registry.setInt(1570, 0);

        Vector sessions;
        int size;
        if ((size = (sessions =
                AccountStore.clientSessions()).
                size()) == 0) {
            return;
        }

        ClientSession nearest = null;
        for (int i = 0; i < size; i++) {
            ClientSession session;
            if ((session = (ClientSession) sessions.elementAt(i)).isEnabled()) {
                long x = session.mapXAt(zoom);
                long y = session.mapYAt(zoom);
                int px = (int) (w / 2 + (x - centreX));
                int py = (int) (h / 2 + (centreY - y));

                if (px > 0 && px < w && py > 0 && py < h) {
                    g.drawImage(Images.icon(22), px, py,
                            Graphics.VCENTER | Graphics.HCENTER);
                }

                if (Lists.abs(centreX - x) < 20L &&
                        Lists.abs(centreY - y) < 20L && nearest == null) {
                    nearest = session;
                }
            }
        }

        // Focus and the screen slot go to the first enabled session within 20 map units of the
        // centre; with none, Focus is cleared. Provider state is refreshed afterwards, but not
        // when there are no sessions, which returns early.
        if (!Focus.isLocked()) {
            if (nearest != null) {
                Focus.set(nearest);
                if (nearest.status.pending) {
                    Registry.setInt(1570, 1);
                }
                Registry.setScreenSlot(nearest);
            } else {
                Focus.clear();
            }
        }

        GpsTracker.refreshProviderState();
    }


    /**
     * Needs settings 276 and 280 and draws only active markers from the slot 1404 vector whose
     * layer equals setting 39. Kind 8 markers must be Images: modes 0 and 1 get icon 27, other
     * modes 28; every other kind uses icon 23.
     */
    public static void drawMarkers( //
                                     Graphics g, long centreX, long centreY, int zoom, int w, int h) {

        if (!Registry.isTrue(276)) {
            return;
        } else if (!Registry.isTrue(280)) {
            return;
        } else if (BufferPool.isRecent()) {
            return;
        }

        Vector markers;
        int size;

        if ((markers = Registry.getVector(1404)) == null || //
                (size = markers.size()) == 0) {
            return;
        }

        MapItem marker;
        MapItem nearest = null;
        int fill = Registry.getInt(39);

        for (int i = 0; i < size; i++) {
            if (!(marker = (MapItem) markers.elementAt(i)).isActive()) {
                continue;
            }
            if (fill != marker.getLayer()) {
                continue;
            }

            long x = marker.mapXAt(zoom);
            long y = marker.mapYAt(zoom);
            int px = (int) (w / 2 + (x - centreX));
            int py = (int) (h / 2 + (centreY - y));
            if (px > 0 && px < w && py > 0 && py < h) {
                Image icon;
                if (marker.getMapKind() == 8) {
                    int variant;
                    icon = (variant = ((Images) marker).mode) != 1 &&
                            variant != 0
                            ? Images.icon(28) : Images.icon(27);
                } else {
                    icon = Images.icon(23);
                }

                g.drawImage(icon, px, py,
                        Graphics.VCENTER | Graphics.HCENTER);
            }

            // The first active marker on this layer within 20 map units of the centre takes Focus,
            // whether or not its icon was drawn.
            if (Lists.abs(centreX - x) < 20L &&
                    Lists.abs(centreY - y) < 20L && nearest == null) {
                nearest = marker;
            }
        }
        if (!Focus.isLocked()) {
            if (nearest != null) {
                Focus.set(nearest);
                return;
            }
            Focus.clear();
        }
    }


    /**
     * Draws label icons from BufferPool.entries at zoom 9 and above, one per 32-pixel cell. Each
     * entry is an array with the image name at 0 and text at 2, and its position comes from
     * BufferPool.getLeftValue and getRightValue in unscaled units; names that
     * DeviceInfo.containsFilter accepts are skipped, as are entries without an image.
     */
    public static void drawLabels( //
                                    Graphics g, long centreX, long centreY, int zoom, int w, int h) {
        if (!Registry.isTrue(277)) {
            return;
        } else if (BufferPool.isRecent()) {
            return;
        }

        Object[] pair;
        Vector entries;
        int size;

        // Labels are shown only at zoom 9 and above.
        if (zoom < 9 ||
                (entries = //
                        BufferPool.entries) == null ||
                (size = //
                        entries.size()) == 0) {
            return;
        }

        long minU = (centreX - w / 2) / 32L, minV = (centreY - w / 2) / 32L, maxU = (centreX +
                w / 2) / 32L, maxV = (centreY + w / 2) / 32L;
        int columns = (int) (maxU - minU) + 1;
        // One label icon per 32-pixel cell
        int[] counts = new int[columns * ((int) (maxV - minV) + 1)];
        String label = null;
        int labelX = 0, labelY = 0;

        for (int i = 0; i < size; i++) {
            if (DeviceInfo.containsFilter(
                    (String) (pair = (Object[]) entries.
                            elementAt(i))[0])) {
                continue;
            }

            long x = BufferPool.getLeftValue(pair);
            long y = BufferPool.getRightValue(pair);
            long scaledX = Dispatcher.scaleLong(x, zoom);
            long scaledY = Dispatcher.scaleLong(y, zoom);

            int u = (int) (scaledX / 32L);
            int v = (int) (scaledY / 32L);
            if (u < minU || u > maxU ||
                    v < minV || v > maxV) {
                continue;
            }

            Image icon;
            if ((icon = DeviceInfo.loadImage(
                    (String) pair[0])) == null) {
                continue;
            }
            int col = (int) (u - minU);
            int row = (int) (v - minV);
            // A cell already used keeps its first icon; later entries there are neither drawn nor
            // labelled.
            if (counts[row * columns + col] != 0) {
                continue;
            }
            int sx = (int) (w / 2 + (scaledX - centreX));
            int sy = (int) (h / 2 + (centreY - scaledY));
            g.drawImage(icon, sx, sy, Graphics.VCENTER | Graphics.HCENTER);
            counts[row * columns + col] = 1;
            String text;
            // The first drawn entry within 20 map units of the centre with non-empty text gets the
            // label box, its tail pointing 2 pixels below the icon's top edge.
            if (label == null &&
                    Lists.abs(centreX - scaledX) < 20L &&
                    Lists.abs(centreY - scaledY) < 20L &&
                    Lists.isPresent(text = (String) pair[2])) {
                label = text;
                labelX = sx;
                labelY = sy - icon.getHeight() / 2 + 2;
            }
        }
        if (label != null) {
            drawTextBox(g, label, Registry.getFont1(),
                    w - 40, labelX, labelY);
        }
    }


    /**
     * Places the hint at the bottom left, 22 pixels in; with setting 230's panel it moves up by
     * the panel height, max(font height, 18), plus 2 and to 2 pixels from the left. The centre and
     * the first route point are compared in scaled map units.
     */
    private static void drawRouteStartHint(Graphics g, int x, int y, Font font, int zoom) {
        Font oldFont = g.getFont();
        g.setFont(font);
        int[] start;
        int sx = (int) Dispatcher.scaleLong((long) (start = Route.pointAt(0))[0], zoom);
        int sy = (int) Dispatcher.scaleLong((long) start[1], zoom);
        // The hint is shown only while the centre is within 7 pixels of the first route point.
        if (Lists.absInt(x - sx) < 7 && Lists.absInt(y - sy) < 7) {
            int height = font.getHeight();
            int top = g.getClipHeight() - height - 1;
            int left = 22;
            if (Registry.isTrue(230)) {
                top -= (height > 18 ? height : 18) + 2;
                left -= 20;
            }
            String text = Registry.getString(971);
            int width = font.stringWidth(text) + 6;
            int theme = Registry.getInt(72);
            g.setColor(Registry.getInt(theme + 5202));
            g.fillRoundRect(left, top, width, height, 10, 10);
            g.setColor(Registry.getInt(theme + 4986));
            g.drawRoundRect(left, top, width, height, 10, 10);
            g.drawString(text, left + 3, top, Graphics.LEFT | Graphics.TOP);
        }
        g.setFont(oldFont);
    }


    /**
     * Draws start icon 20 and end icon 21 on the route's first and last points. When the centre is
     * within 7 units of the start and the start has labels, the start's first label replaces its
     * icon, and nothing is drawn for it if that label is null; the end gets the same treatment
     * only when the start showed no label. Returns whether a label box was drawn, so drawRoute
     * skips its own.
     */
    private static boolean drawRouteEnds(Graphics g, int w, int h, int cx, int cy, Font font, int zoom) {
        int count;
        if ((count = Route.pointCount()) < 2) {
            return false;
        }
        boolean shown = false;
        String label = null;
        int lx = 0;
        int ly = 0;
        int[] first;
        int fx = (int) Dispatcher.scaleLong((long) (first = Route.pointAt(0))[0], zoom);
        int fy = (int) Dispatcher.scaleLong((long) first[1], zoom);
        // Screen position from scaled map position: sx = fx - (cx - w / 2), sy = cy + h / 2 - fy.
        int sx = fx - (cx - w / 2);
        int sy = cy + h / 2 - fy;
        String[] labels = Route.labelsAt(0);
        if (Lists.absInt(cx - fx) < 7 && Lists.absInt(cy - fy) < 7 && labels != null) {
            if (labels[0] != null) {
                label = labels[0];
                lx = sx;
                ly = sy;
                shown = true;
            }
        } else {
            g.drawImage(Images.icon(20), sx, sy, Graphics.BOTTOM | Graphics.LEFT);
        }
        int[] last;
        int ex = (int) Dispatcher.scaleLong((long) (last = Route.pointAt(count - 1))[0], zoom);
        int ey = (int) Dispatcher.scaleLong((long) last[1], zoom);
        int tx = ex - (cx - w / 2);
        int ty = cy + h / 2 - ey;
        String[] lastLabels = Route.labelsAt(count - 1);
        if (Lists.absInt(cx - ex) < 7 && Lists.absInt(cy - ey) < 7 && lastLabels != null && !shown) {
            if (lastLabels[0] != null) {
                label = lastLabels[0];
                lx = tx;
                ly = ty;
                shown = true;
            }
        } else {
            g.drawImage(Images.icon(21), tx, ty, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (shown) {
            drawTextBox(g, label, font, w - 40, lx, ly);
        }
        return shown;
    }


    /**
     * Nothing is drawn, and slot 1569 is cleared, when there is no active route and no start or
     * end point. With two or more points, route segments in a square around queryX, queryY are
     * drawn as bands; otherwise only the start and end icons. Waypoints, end labels, the compass,
     * a node label and the start hint follow in that order, so later ones paint over earlier ones.
     */
    public static void drawRoute(Graphics g, long centreX, long centreY, long queryX, long queryY, int zoom, int w, int h) {
        if (!Route.active && !Route.hasStart() && !Route.hasEnd()) {
            Registry.setInt(1569, 0);
            return;
        }
        int oldColor = g.getColor();
        int fontSize;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, (fontSize = Registry.getInt(73)) == 0 ? Font.SIZE_SMALL
                : fontSize == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        // Half-width of the query square in unscaled units: w / 2 pixels times scaleInt(zoom). The
        // square is passed as left, top, right, bottom with top = queryY + span, so y grows upward
        // in map units.
        int span = w / 2 * Dispatcher.scaleInt(zoom);
        Vector segments;
        int count = (segments = Route.segmentsIn((int) (queryX - span), (int) (queryY + span),
                (int) (queryX + span), (int) (queryY - span))).size();
        int points = Route.pointCount();
        // Slot 1569 records whether any segment lies in the query square.
        Registry.setBoolean(1569, count > 0);
        String label = null;
        int lx = 0;
        int ly = 0;
        if (points > 1) {
            g.setColor(13311);
            for (int i = 0; i < count; i++) {
                Object[] nodes;
                int length;
                // Each segment is an array whose element 1 holds nodes; a node is an array with
                // its point as int[] at 0 and, when it has three elements, two names at 1 and 2.
                // Nodes are walked from last to first, one step from node j to node j - 1 at a
                // time.
                for (int j = (length = (nodes = (Object[]) ((Object[]) segments.elementAt(i))[1]).length) - 1; j > 0; j--) {
                    if (nodes[j] != null) {
                        int x1 = (int) (Dispatcher.scaleLong((long) ((int[]) ((Object[]) nodes[j])[0])[0], zoom) - (centreX - w / 2));
                        int y1 = (int) (centreY + h / 2 - Dispatcher.scaleLong((long) ((int[]) ((Object[]) nodes[j])[0])[1], zoom));
                        while (true) {
                            // Names come from the node mirrored across the array, nodes[length -
                            // j]; its first name becomes the label when that node is within 7
                            // units of the centre and no label is set yet.
                            Object[] mirror = (Object[]) nodes[length - j];
                            String[] names = null;
                            if (mirror != null && mirror.length == 3) {
                                (names = new String[2])[0] = (String) mirror[1];
                                names[1] = (String) mirror[2];
                            }
                            if (names != null) {
                                int mx = (int) Dispatcher.scaleLong((long) ((int[]) mirror[0])[0], zoom);
                                int my = (int) Dispatcher.scaleLong((long) ((int[]) mirror[0])[1], zoom);
                                int sx = (int) (Dispatcher.scaleLong((long) ((int[]) mirror[0])[0], zoom) - (centreX - w / 2));
                                int sy = (int) (centreY + h / 2 - Dispatcher.scaleLong((long) ((int[]) mirror[0])[1], zoom));
                                if (Lists.abs(centreX - mx) < 7L && Lists.abs(centreY - my) < 7L && label == null) {
                                    label = names[0];
                                    lx = sx;
                                    ly = sy;
                                }
                            }
                            if (nodes[j - 1] == null) {
                                break;
                            }
                            int x2 = (int) (Dispatcher.scaleLong((long) ((int[]) ((Object[]) nodes[j - 1])[0])[0], zoom) - (centreX - w / 2));
                            int y2 = (int) (centreY + h / 2 - Dispatcher.scaleLong((long) ((int[]) ((Object[]) nodes[j - 1])[0])[1], zoom));
                            // Skip points too close to the current one
                            if (!isFarEnough(x1, x2, y1, y2) && j - 1 != 0) {
                                if (j > 0) {
                                    j--;
                                    continue;
                                }
                                break;
                            }
                            // clipLine only decides visibility; the band is drawn between the
                            // unclipped points.
                            if (clipLine(x1, y1, x2, y2, w, h)) {
                                drawArrow(g, x1, y1, x2, y2);
                            }
                            break;
                        }
                    }
                }
            }
        } else {
            if (Route.hasStart()) {
                int sx = (int) (Dispatcher.scaleLong(Route.start[0], zoom) - (centreX - w / 2));
                int sy = (int) (centreY + h / 2 - Dispatcher.scaleLong(Route.start[1], zoom));
                if (sx > 0 && sx < w && sy > 0 && sy < h) {
                    g.drawImage(Images.icon(20), sx, sy, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (Route.hasEnd()) {
                int sx = (int) (Dispatcher.scaleLong(Route.end[0], zoom) - (centreX - w / 2));
                int sy = (int) (centreY + h / 2 - Dispatcher.scaleLong(Route.end[1], zoom));
                if (sx > 0 && sx < w && sy > 0 && sy < h) {
                    g.drawImage(Images.icon(21), sx, sy, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
        drawWaypoints(g, centreX, centreY, zoom, w, h);
        boolean shown = drawRouteEnds(g, w, h, (int) centreX, (int) centreY, font, zoom);
        // With settings 238 and 1595 on and two or more route points, the compass shows the
        // bearing from the position in slots 1590 and 1592 toward the nearest route point; a
        // RuntimeException from bearingTo hides it, as does a distance of 80 or more.
        if (Registry.isTrue(238) && points > 1 && Registry.isTrue(1595)) {
            long lat = Registry.getLong(1590);
            long lon = Registry.getLong(1592);
            int nearest = Route.nearestIndex(lat, lon);
            int[] bearing = null;
            try {
                bearing = Route.bearingTo(lat, lon, nearest);
            } catch (RuntimeException e) {
            }
            long distance = Route.distanceTo(lat, lon, nearest);
            if (bearing != null && distance < 80L) {
                // bearing[1] is the arrow angle in degrees and bearing[0] the number printed under
                // it.
                drawCompass(g, bearing[1], (long) bearing[0], g.getClipWidth(), g.getClipHeight());
            }
        }
        // A node label is drawn only when drawRouteEnds drew none.
        if (label != null && !shown) {
            drawTextBox(g, label, font, w - 40, lx, ly);
        }
        if (points > 1) {
            drawRouteStartHint(g, (int) centreX, (int) centreY, font, zoom);
        }
        g.setColor(oldColor);
    }


    /**
     * Draws each waypoint at the route point its entry[0] index resolves to, otherwise at the
     * int[] in entry[1]; entries with neither are skipped. The first on-screen waypoint within 20
     * map units of the centre is drawn larger (11 pixels) and brighter and becomes
     * Route.selectedWaypoint; on-screen waypoints before it clear the selection, those after it
     * leave it, and off-screen ones do neither.
     */
    private static void drawWaypoints(Graphics g, long centreX, long centreY, int zoom, int w, int h) {
        Vector waypoints;
        int size = (waypoints = Route.waypoints).size();
        int oldColor = g.getColor();
        boolean selected = false;
        for (int i = 0; i < size; i++) {
            Object[] entry = (Object[]) waypoints.elementAt(i);
            int[] point = null;
            if (entry[0] != null) {
                point = Route.pointAt(((Integer) entry[0]).intValue());
            }
            if (point == null) {
                point = (int[]) entry[1];
            }
            if (point != null) {
                int px = (int) Dispatcher.scaleLong((long) point[0], zoom);
                int py = (int) Dispatcher.scaleLong((long) point[1], zoom);
                int sx = px - ((int) centreX - w / 2);
                int sy = (int) centreY + h / 2 - py;
                if (sx > 0 && sx < w && sy > 0 && sy < h) {
                    int diameter;
                    if (Lists.abs(centreX - px) < 20L && Lists.abs(centreY - py) < 20L && !selected) {
                        // Slots 1598 and 1597 are updated from setting 1596 whenever a waypoint
                        // here sets or clears the selection.
                        Registry.setBoolean(1598, Registry.isTrue(1596));
                        Registry.setBoolean(1597, Registry.isTrue(1596) && !Registry.isTrue(1598));
                        diameter = 11;
                        g.setColor(45, 253, 24);
                        Route.selectedWaypoint = entry;
                        selected = true;
                    } else {
                        if (!selected) {
                            Registry.setInt(1598, 0);
                            Registry.setBoolean(1597, Registry.isTrue(1596) && !Registry.isTrue(1598));
                            Route.selectedWaypoint = null;
                        }
                        diameter = 9;
                        g.setColor(40, 221, 22);
                    }
                    g.fillArc(sx - diameter / 2, sy - diameter / 2, diameter, diameter, 0, 360);
                    g.setColor(13311);
                    g.drawArc(sx - diameter / 2, sy - diameter / 2, diameter, diameter, 0, 360);
                }
            }
        }
        g.setColor(oldColor);
    }


    /**
     * A startTime of 0 means no pulse. Nothing shows for the first 200 ms; then the disc diameter
     * steps through 40, 80 and 120 pixels at each further 100 ms and stays at 140 from 500 ms.
     * Example: 350 ms after start draws an 80-pixel disc centred on x, y in the theme's fill
     * colour.
     */
    public static void drawPulse(Graphics g, int x, int y, long startTime) {
        if (startTime == 0L) {
            return;
        }
        int elapsed;
        if ((elapsed = (int) (System.currentTimeMillis() - startTime)) < 200) {
            return;
        }
        int size = elapsed < 300 ? 40 : elapsed < 400 ? 80 : elapsed < 500 ? 120 : 140;
        int oldColor = g.getColor();
        g.setColor(Registry.getInt(5202 + Registry.getInt(72)));
        g.fillArc(x - size / 2, y - size / 2, size, size, 0, 360);
        g.setColor(oldColor);
    }


    /**
     * Replaces every occurrence of registry string 1049 with string 201306 through replaceAll.
     */
    public static String replaceMarkers(String input) {
        return replaceAll(input, 1049, 201306);
    }


    /**
     * Returns a pooled vector: the whole input when it is not composite, otherwise pieces cut at
     * each occurrence of registry string 1245816 and at the next space (character 32) after it.
     * Example with that string at index 3 and the next space at 7: ranges 0 to 3 and 3 to 7, then
     * the tail from 7. Any exception ends the split and returns what was gathered so far.
     */
    public static final Vector splitWords(String input) {
        Dispatcher.doNothing();
        Vector words = BufferPool.
                acquireVector();
        if (!isComposite(input)) {
            words.addElement(input);
        } else {
            try {
                int found, from = 0, last = 0;
                while ((found = input.indexOf(
                        Registry.getString(1245816), from)) >= 0) {
                    last = found;
                    if (from != found) {
                        words.addElement(TileLoader.substringRange(input, from, found));
                    }
                    // When no space follows the occurrence, the rest of the input from it becomes
                    // the last piece and the loop stops.
                    if ((from = input.indexOf(32, found)) < 0) {
                        words.addElement(TileLoader.tailIntern(input, found));
                        break;
                    }
                    words.addElement(TileLoader.substringRange(input, found, from));
                }
                // After the loop, the text from the first space after the last occurrence is added
                // as the tail.
                if ((from = input.indexOf(32, last)) >= 0) {
                    words.addElement(TileLoader.tailIntern(input, from));
                }
            } catch (Throwable t) {
            }
        }
        Dispatcher.doNothing();
        return words;
    }


    /**
     * Position of the registry text with this id in input through Registry.indexOfId; the contains
     * helpers below treat a negative result as absent.
     */
    private static final int indexOfText(String input, int text) {
        Dispatcher.doNothing();
        return Registry.indexOfId(input, text);
    }


    /**
     * Looks for the marker text built by BufferPool.buildLongName, starting at from; extractValue
     * uses it to find the next such marker after the first one.
     */
    private static final int indexOfMarker(String input, int from) {
        Dispatcher.doNothing();
        return input.indexOf(BufferPool.buildLongName(1031302438L),
                from);
    }


    public static final int indexOfChar(String input, int code) {
        Dispatcher.doNothing();
        return Registry.indexOfStr(input, code);
    }

    /**
     * For a full record, the value runs from 4 characters past the text of id 1031040294 up to the
     * next marker found from 4 characters past the first text of id 1031302438, or to the end when
     * there is none, and goes through decodeText. A partial record gives string 979; anything
     * else, or any exception, gives null.
     */
    public static final String extractValue(String input) {
        Dispatcher.doNothing();

        try {

            if (isFullRecord(input)) {
                int b = indexOfText(input, 1031040294);
                int a = indexOfText(input, 1031302438);
                int end = indexOfMarker(input,
                        a + 4);
                if (end < 0) {
                    return decodeText(TileLoader.tailIntern(input, b + 4));
                }

                return decodeText(TileLoader.substringRange(input, b +
                        4, end));
            } else if (isPartialRecord(input)) {
                return Registry.getString(979);
            }
        } catch (Throwable t) {
        }
        return null;
    }


    /**
     * Full records give the text from 4 characters past id 1031302438 up to id 1031367974; partial
     * records from 3 characters past id 4028451 up to id 4028710. Anything else, or any exception,
     * gives null.
     */
    public static final String extractKey(String input) {
        Dispatcher.doNothing();

        try {

            if (isFullRecord(input)) {
                int a = indexOfText(input, 1031302438);
                int b = indexOfText(input,
                        1031367974);
                return TileLoader.substringRange(input, a + 4, b);
            } else if (isPartialRecord(input)) {
                int a = indexOfText(input, 4028451);
                int b = indexOfText(input,
                        4028710);
                return TileLoader.substringRange(input, a + 3, b);
            }
        } catch (Throwable t) {
        }
        return null;
    }


    /**
     * Full records give the text from 4 characters past id 1031367974 up to id 1031040294; partial
     * records from 3 characters past id 4028710 up to id 4028966.
     */
    public static final String extractSuffix(String input) {
        Dispatcher.doNothing();

        try {

            if (isFullRecord(input)) {
                int b = indexOfText(input, 1031367974);
                int a = indexOfText(input, 1031040294);
                return TileLoader.substringRange(input, b + 4, a);
            } else if (isPartialRecord(input)) {
                int a = indexOfText(input, 4028710);
                int b = indexOfText(input,
                        4028966);
                return TileLoader.substringRange(input, a + 3, b);
            }
        } catch (Throwable t) {
        }
        return null;
    }


    /**
     * Runs from 3 characters past id 4028966 up to the string for code 396362, with no record
     * check; null on any exception.
     */
    public static final String extractTail(String input) {
        Dispatcher.doNothing();

        try {

            int a = indexOfText(input, 4028966);
            int b = indexOfChar(input, 396362);
            return TileLoader.substringRange(input, a + 3, b);
        } catch (Throwable t) {
            return null;
        }
    }


    private static final boolean containsSeparator(String input) {
        return indexOfChar(input, 1245816) >= 0;
    }


    public static final boolean containsChar(String input, int c) {
        return Registry.indexOfStr(input, c) >= 0;
    }


    private static final boolean containsText(String input, int index) {
        return indexOfText(input, index) >= 0;
    }


    /**
     * Composite means the separator plus all three short ids (4028451, 4028710, 4028966) or all
     * three long ids (1031302438, 1031367974, 1031040294).
     */
    public static final boolean isComposite(String input) {
        return containsSeparator(input) && ((
                containsText(input, 4028451) &&
                        containsText(input, 4028710) &&
                        containsText(input,
                                4028966))
                ||
                (containsText(input,
                        1031302438)
                        && containsText(input,
                        1031367974) &&
                        containsText(input,
                                1031040294)));
    }


    /**
     * Full needs the separator and all six ids.
     */
    private static final boolean isFullRecord(String input) {
        Dispatcher.doNothing();
        return containsSeparator(input) &&
                (containsText(input, 4028451)
                        && containsText(input,
                        4028710)
                        && containsText(input, 4028966))
                && (containsText(input,
                1031302438)
                && containsText(input, 1031367974)
                && containsText(input, 1031040294));
    }


    /**
     * Partial needs the separator and the three short ids with none of the long ones. Input with
     * only the long set is composite but neither full nor partial, so extractValue, extractKey and
     * extractSuffix return null for it.
     */
    private static final boolean isPartialRecord(String input) {
        Dispatcher.doNothing();
        return containsSeparator(input) &&
                (containsText(input, 4028451)
                        && containsText(input,
                        4028710)
                        && containsText(input, 4028966))
                && !(containsText(input, 1031302438)
                || containsText(input,
                1031367974) || containsText(input,
                1031040294));
    }


    /**
     * Input TileLoader.isEmpty accepts gives the text built from 1094795585L, which decodeText
     * maps to the app name. Other input is encoded as UTF-8 and Base64, then string 65547 becomes
     * 202028 and 65552 becomes 202031.
     */
    public static final String normalizeText(String input) {
        Dispatcher.doNothing();
        if (TileLoader.isEmpty(input)) {
            return BufferPool.buildLongName(1094795585L);
        }
        return replaceAll(replaceAll(encodeBytes(input).
                toBase64String(), //
                65547, 202028
        ), 65552, 202031);
    }


    /**
     * Replaces each non-overlapping occurrence from left to right and returns the input itself
     * when there is none. Example: aXbX with X replaced by YY gives aYYbYY.
     */
    private static final String replaceAll(String input,
                                            int oldPattern, int newPattern) {
        Dispatcher.doNothing();
        String old;
        if (input.indexOf(old = Registry.getString(oldPattern)) < 0) {
            return input;
        }
        String replacement = Registry.getString(newPattern);
        StringBuffer replaced = BufferPool.
                acquireStringBuffer();
        int from, found;
        // Each pass copies the text between the previous match's end and this match, then the
        // replacement; the rest after the last match is appended at the end.
        for (from = 0; (found = input.indexOf(old, from)) >= 0; from = found + old.length()) {
            replaced.append(TileLoader.substringRange(input, from,
                    found)). //
                    append(replacement);
        }
        return BufferPool.buildNameString(replaced.append(TileLoader.tailIntern(input, from)));
    }


    /**
     * The UTF-8 bytes of input with a length prefix written by appendWithLength.
     */
    public static final PacketBuffer encodeUtf8(String input) {
        return BufferPool.newPacket().appendWithLength(encodeBytes(input));
    }


    /**
     * Writes each char as one, two or three UTF-8 bytes by its 16-bit value, so a surrogate pair
     * becomes two three-byte sequences, one per char. Example: é (0xE9) gives C3 A9, and 0x20AC
     * gives E2 82 AC.
     */
    public static final PacketBuffer encodeBytes(String input) {
        Dispatcher.doNothing();
        PacketBuffer buffer = BufferPool.newPacket();
        int c, len = input.length();
        for (int i = 0; i < len; i++) {
            if ((c = input.charAt(i) & 65535) < 128) {
                buffer.appendByte(c);
            } else if (c < 2048) {
                buffer.appendByte(0xC0 + (c >> 6)).
                        appendByte(0x80 + (c & 0x3F));
            } else {
                buffer.appendByte(0xE0 + (c >> 12)).
                        appendByte(0x80 + ((c >> 6) & 0x3F)).
                        appendByte(0x80 + (c & 0x3F));
            }
        }
        return buffer;
    }


    /**
     * Reverses normalizeText: the text built from 1094795585L gives the app name; otherwise
     * strings 202025, 202028 and 202031 become 65752, 65547 and 65552, then Base64 decoding and
     * readUtf8 give the text.
     */
    private static final String decodeText(String input) {
        Dispatcher.doNothing();
        if (TileLoader.matchesLong(input, 1094795585L)) {
            return Registry.getAppName();
        }
        return readUtf8(AppCommands.decodeBase64(replaceAll(replaceAll(replaceAll(input,
                202025, 65752), 202028, 65547), 202031, 65552)));
    }


    /**
     * Consumes the whole buffer, choosing the sequence length from the first byte: above 127 two
     * bytes, above 223 three, above 239 four; the following bytes are not checked. A four-byte
     * value exceeds 0xFFFF and the char cast keeps its low 16 bits. Subtraction binds tighter than
     * the shift, so C3 A9 gives (195 - 192) << 6 + (169 - 128) = 192 + 41 = 233.
     */
    private static String readUtf8(PacketBuffer bytes) {
        StringBuffer buffer = BufferPool.acquireStringBuffer();
        while (bytes.size > 0) {
            int first;
            int second = (first = bytes.readUnsignedByte()) > 127 ? bytes.readUnsignedByte() : 0;
            int third = first > 223 ? bytes.readUnsignedByte() : 0;
            int fourth = first > 239 ? bytes.readUnsignedByte() : 0;
            buffer.append(first < 128 ? (char) first
                    : first < 224 ? (char) ((first - 192 << 6) + (second - 128))
                    : first < 240 ? (char) ((first - 224 << 12) + (second - 128 << 6) + (third - 128))
                    : (char) ((first - 240 << 18) + (second - 128 << 12) + (third - 128 << 6) + (fourth - 128)));
        }
        return BufferPool.buildNameString(buffer);
    }


    // UTF-8 sequence length for a lead byte: 0 for ASCII, -1 if malformed
    private static int sequenceLength(PacketBuffer bytes, int lead) {
        // Counts continuation bytes from the lead's high bits (1111 gives 3, 1110 gives 2, 110
        // gives 1), then checks with peekUnsignedByte, without consuming, that that many bytes
        // remain and each has the form 10xxxxxx. Example: lead 0xC3 followed by 0xA9 gives 2.
        int extra;
        if ((0xf0 & lead) == 240) {
            extra = 3;
        } else if ((0xe0 & lead) == 224) {
            extra = 2;
        } else {
            if ((0xc0 & lead) != 192) {
                if (lead < 127) {
                    return 0;
                }
                return -1;
            }
            extra = 1;
        }
        if (bytes.size < extra) {
            return -1;
        }
        for (int i = 0; i < extra; i++) {
            if ((bytes.peekUnsignedByte(i) & 0xc0) != 128) {
                return -1;
            }
        }
        return extra + 1;
    }


    /**
     * The lead byte is consumed first. A malformed lead goes through Lists.toChar, a single-byte
     * lead returns as is, a two-byte sequence is decoded, and three- and four-byte sequences are
     * consumed and returned as '?'.
     */
    public static char readChar(PacketBuffer bytes) {
        int lead = bytes.readUnsignedByte();
        int length;
        if ((length = sequenceLength(bytes, lead)) == -1) {
            return Lists.toChar(lead);
        }
        if (length == 0) {
            return (char) lead;
        }
        if (length == 2) {
            return (char) ((lead - 192 << 6) + (bytes.readUnsignedByte() - 128));
        }
        for (int i = 0; i < length - 1; i++) {
            bytes.readUnsignedByte();
        }
        return '?';
    }


    /**
     * Null or empty input gives the app name. Neighbouring character pairs are scanned: % or
     * backslash followed by u takes up to four hex digits as one char, %% becomes one %, and
     * otherwise the first of the pair is copied. Example: %u00e9x gives é then x, and a%%b gives
     * a%b. Non-hex digits make Integer.parseInt throw NumberFormatException, which is not caught
     * here.
     */
    public static final String unescapeUnicode(String input) {
        if (input == null || input.length() == 0) {
            return Registry.getAppName();
        }
        StringBuffer buf = BufferPool.
                acquireStringBuffer();
        int i, end, len;
        for (i = 1, len = input.length(); i < len; i++) {
            if ((input.charAt(i - 1) == '%' ||
                    input.charAt(i - 1) == '\\') &&
                    input.charAt(i) == 'u') {
                char t = (char) Integer.parseInt(
                        input.substring(
                                i + 1, (end = Math.min(i + 5,
                                        input.length()))), 16);
                // Setting i to end, plus the loop's i++, makes the next pair start at the
                // character after the digits.
                i = end;
                buf.append(t);
            } else if (input.charAt(i - 1) == '%' &&
                    input.charAt(i) == '%') {
                // The second % is skipped, so the next pair starts after it.
                i++;
                buf.append(input.charAt(i - 1));
            } else {
                buf.append(input.charAt(i - 1));
            }
        }
        // The pair scan never emits the last index itself, so the last character is appended
        // unless an escape or a doubled percent sign took it (the loop then ends past the length).
        if (i == len) {
            buf.append(input.charAt(input.length() - 1));
        }
        return BufferPool.buildNameString(buf);
    }


    /**
     * Text for which Lists.isPresent is false is returned as is. Each % followed by one or two
     * characters from registry string 1449645 adds a byte parsed in base 16, and runs of such
     * bytes are decoded together as UTF-8, so %C3%A9 gives é. A % followed by u, by a character
     * outside that set, or by nothing stays literal.
     */
    public static final String decodePercent(String input) {
        if (!Lists.isPresent(input)) {
            return input;
        }
        String hexDigits = Registry.getString(1449645);
        StringBuffer buf = BufferPool.
                acquireStringBuffer();
        PacketBuffer bytes = BufferPool.newPacket();
        {
            char c;
            int count, i, j;
            for (i = 0; i < input.length(); i++) {
                if ((c = input.charAt(i)) == '%') {
                    char digit;
                    boolean validSuffix = true;
                    StringBuffer hex = BufferPool.
                            acquireStringBuffer();
                    // count allows two digits; a single digit is taken only when the input ends
                    // after it, because a following character outside the set marks the whole
                    // escape invalid.
                    for (j = i + 1, count = 2;
                         j < input.length(); j++) {
                        if ((digit = input.charAt(j)) == 'u') {
                            validSuffix = false;
                            break;
                        } else if (hexDigits.indexOf(digit) == -1) {
                            validSuffix = false;
                            break;
                        }
                        hex.append(digit);
                        if (--count == 0) {
                            break;
                        }
                    }
                    if (validSuffix && hex.length() > 0) {
                        bytes.appendByte(
                                Integer.parseInt(hex.
                                                toString()
                                        , 16));
                        // i moves to the last digit read; the loop's i++ then moves past it.
                        i = j;
                    } else {
                        if (bytes.size > 0) {
                            buf.append(readUtf8String(bytes));
                        }
                        buf.append(c);
                    }
                } else {
                    // Flushes pending bytes before a literal character (here and for a percent sign
                    // that starts no escape) so the output keeps input order.
                    if (bytes.size > 0) {
                        buf.append(readUtf8String(bytes));
                    }
                    buf.append(c);
                }
            }
        }
        // Bytes still pending at the end are decoded last.
        if (bytes.size > 0) {
            buf.append(readUtf8String(bytes));
        }
        return BufferPool.buildNameString(buf);
    }

    /**
     * A server time in decimal seconds, as milliseconds (the same unit conversion as the message
     * times of BoardMessage); text that is not a number gives 0.
     */
    public static final long parseTime(String text) {
        // Example: 90 gives 90000.
        return Lists.parseLong(text) * 1000L;
    }

    /**
     * Shifts a UTC time by the zone of setting 246, where 13 stands for UTC (as the history
     * records and the calendar date do).
     */
    public static final long toLocalTime(long time) {
        // Example: setting 246 at 15 adds 2 × 3600000 = 7200000 ms, and 13 adds nothing.
        return time + (Registry.getInt(246) - 13) * 3600000L;
    }

    /**
     * Decodes the pending bytes as UTF-8 and empties the buffer; if the platform lacks UTF-8, the
     * app name is returned and the bytes stay in the buffer.
     */
    private static String readUtf8String(PacketBuffer bytes) {
        String text = Registry.getAppName();
        try {
            text = (new String(bytes.data, 0, bytes.size,
                    "UTF-8"));
            bytes.reset();
        } catch (UnsupportedEncodingException e) {
        }
        return text;
    }
}
