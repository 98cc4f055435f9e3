/*
 * Serves as a flat set of static entry points for screens, menus and the network layer, most of
 * which read and write numbered Registry cells and slots and open screens with Screens.create and
 * Screens.show. Menu handlers return int codes: 0 on the plain path, a fixed code for a chosen
 * branch, or the result of AppCommands.showError when a called check reports a non-zero error. The
 * protocol helpers build outgoing PacketBuffers through buildEmptyPacket and turn incoming packets
 * into ProtocolSession calls. The fetch methods download over HTTP while holding lock 0. That lock
 * needs initLocks to have stored its array in slot 1234. The timer methods need initTimers, and
 * the deadline methods need the public deadlines array to have been assigned.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the class is used only through the class name and is never
 * instantiated.
 */
public abstract class Dispatcher {
    /**
     * Running total for reserveBytes. It is private, and reserveBytes is the only code that
     * changes it, so it only ever grows and stays below 10240.
     */
    private static int bytesUsed;

    static {
        new Vector();
        new Hashtable();
    }

    final public static void doNothing() {}

    final public static void showMainScreen() {
        Screens.show(Screens.create(2715));
    }

    final public static void showAltScreen() {
        Screens.show(Screens.create(3563));
    }

    /**
     * Calls BufferPool.processCommands before reading cell 1299. The same pattern appears in
     * checkSearch, checkPrefs, checkNameSlot and checkLabel.
     */
    final public static int fetchSessionStatus() {
        BufferPool.processCommands();
        int error;
        // createConference gets the trimmed string from cell 1299 and the list's selected values.
        // A non-zero error is turned into showError's return value.
        if (0 != (error = Registry.getClientSession().createConference(Lists.trim(Registry.getString(1299)), Lists.selectedValues(false)))) return AppCommands.showError(error);
        return 0;
    }

    final public static void initWorkflow() {
        // Clears cells 1235..1236 before starting the Sender. getStartupCode tests cell 1235, so
        // it returns 0 until something stores a string there again.
        BufferPool.storeResult(180, 517);
        Registry.clearRange(1235, 1236);
        Sender.start(true, Registry.getClientSession());
    }

    final public static int getStartupCode() {
        // Returns 147 once cell 1235 holds a string, and 0 while it is null.
        if (Registry.getString(1235) == null) return 0;
        return 147;
    }

    final public static void showFirstRun() {
        Screens.show(Screens.create(4410));
        // Passes a duration of 0 to the flash. flashBacklightIfAllowed also requires cell 268, so
        // the flash needs both 269 and 268 to be set.
        if (Registry.isTrue(269)) flashBacklightIfAllowed(0);
    }

    final public static void maybeShowLogin() {
        // All four conditions must hold to open screen 5452. If any one fails, cells 1000..1005
        // are cleared through clearSessionFlags instead.
        if (PositionAccount.isConnected() && Registry.getString(1003) != null &&
            !Registry.isTrue(273) &&
            !PositionAccount.isSending()) Screens.show(Screens.create(5452));
        else clearSessionFlags();
    }

    final public static void showTrafficRoot() {
        Screens.show(Screens.create(5452));
    }

    final public static int resetLocal() {
        Registry.setStringById(1232, 1050370);
        // Returns whatever BufferPool.processCommands returns, after string cell 1232 has been
        // set.
        return BufferPool.processCommands();
    }

    final public static void clearSessionFlags() {
        Registry.clearRange(1000, 1005);
    }

    final public static void showChatScreen() {
        Sender.stop();
        Screens.show(Screens.create(3324));
    }

    final public static int handleCode6(int i) {
        if (i == 6) {
            ClientSession account = Registry.getClientSession();
            // pending is set before the readiness check, so it stays true even when error 664 is
            // returned. handleRetry is the shown code that clears it again.
            account.pending = true;
            if (!account.isReady()) return AppCommands.showError(664);
            // The same configure call and cell 281 write are made by handleSendMode for code 6.
            // Only here is the account then submitted to the Sender.
            AppCommands.configure(true, false, !Registry.isTrue(276));
            Registry.setInt(281, 1);
            Sender.submit(account);
        }
        return 0;
    }

    final public static void showSetup() {
        Screens.show(Screens.create(3294));
    }

    final public static int runMenuItem(int i) {
        ClientSession account = Registry.getClientSession();
        // Cases 0 to 3 run one Actions call on the client session and then fall through to the
        // cell 286 check. Values outside 0..4 skip the Actions call but still reach that check.
        switch (i) {
            case 0:
            Actions.open(account);
            break;

            case 1:
            Actions.edit(account);
            break;

            case 2:
            Actions.delete(account);
            break;

            case 3:
            Actions.share(account);
            break;

            case 4:
            // the account's other jobs (2552: the position sender, the phone-book match list)
            return 108;
        }

        // When cell 286 is clear, one screen is popped and 171 is returned. Otherwise the code
        // stored in cell 1490 is returned. enableSomething is the shown code that sets 286.
        if (!Registry.isTrue(286)) {
            Screens.goBack();
            return 171;
        }

        return Registry.getInt(1490);
    }

    final public static void showAlerts() {
        Screens.show(Screens.create(4224));
    }

    final public static void reloadSettings() {
        BufferPool.storeResult(57, 727);
        AppCommands.reload();
        TileLoader.initTileCache();
    }

    final public static int checkIconSet() {
        // Slot 1267 must hold the array from initImageSlot. Element 0 is the value that
        // checkImageSlots reports as an error, so a non-null element 0 gives 59.
        if (((Object[])Registry.getSlot(1267))[0] == null) return 0;
        return 59;
    }

    final public static void refreshAccount() {
        // Slot 1313 is cleared first, so checkPendingAccount and hasDraft, which test it, do not
        // see a value left over from an earlier call.
        Registry.clearSlot(1313);
        // The history entry's session is cast to ClientSession, and the name checked is the one
        // accountName derives from slot 1335.
        BufferPool.handleResult(145, 724, ((ClientSession)Registry.getHistoryEntry().session).checkRecordName(Dispatcher.accountName()));
    }

    final public static int checkPendingAccount() {
        if (Registry.getSlot(1313) == null) return 0;
        return 96;
    }

    /**
     * Slot 1335 may hold null (returns null), a String (returned as is) or a Contact, whose name
     * is used. Any other type fails the cast.
     */
    final public static String accountName() {
        Object o;
        if ((o = Registry.getSlot(1335)) == null) return null;

        if (o instanceof String) return (String)o;

        return ((Contact)o).name;
    }

    final public static void updateSelectedName() {
        AppCommands.prepare();
        // This path needs the current history entry to be a Contact.
        BufferPool.handleResult(150, 517, ((Contact)Registry.getHistoryEntry()).index());
    }

    final public static int hasNewItems() {
        if (Registry.getSlot(1316) == null) return 0;
        return 142;
    }

    /**
     * params must have at least two elements, and the second must be a String. Element 0 goes to
     * slot 1337, where closeContactList later casts it to ContactList. clearSelection empties both
     * cells.
     */
    final public static void storeParams(Object[] params) {
        Registry.setSlot(1337, params[0]);
        Registry.setString(1338, ((String)params[1]));
        Screens.show(Screens.create(4322));
    }

    final public static int closeContactList() {
        ((ContactList)Registry.getSlot(1337)).completeTask();
        return 0;
    }

    final public static void clearSelection() {
        Registry.clearRange(1337, 1338);
    }

    final public static void sendCredentials() {
        BufferPool.putSetting(128, TileLoader.formatField(755, Registry.getHistoryEntry().getName()));
    }

    final public static void sendCredentials2() {
        BufferPool.putSetting(11, TileLoader.formatField(763, Registry.getHistoryEntry().getName()));
    }

    final public static int getUserStatus() {
        int error;
        // Toggles ignore on the current history entry. An error goes to showError; success returns
        // 4. activateItem performs the same toggle on a passed entry but returns 0.
        if (0 != (error = Registry.getHistoryEntry().toggleIgnore())) return AppCommands.showError(error);
        return 4;
    }

    final public static void showFriendList() {
        Screens.show(Screens.create(4199));
    }

    final public static int handleKeyA54(int i) {
        // Both branches pop two screens. Code 54 first makes the selected account's id the current
        // item and prepares a submit with its name; any other code cancels Choices after popping.
        if (i == 54) {
           Contact contact = Registry.selectedAccount();
           Registry.setCurrentItem(contact.id);
           RequestTask.prepareSubmit(contact.name, null, null, null);
           Screens.goBack();
           Screens.goBack();
        } else {
           Screens.goBack();
           Screens.goBack();
           Choices.cancel();
        }

       return 0;
    }

    final public static void resetCounter() {
        // Slot 4373 keeps a snapshot of 243 so checkCounter can call ListLayout.update only when the
        // value has changed.
        Registry.setInt(4373, Registry.getInt(243));
        // the check rows keep their states in their own cells (3133, and 3136/3139 for the contact
        // page's grouped and merged views)
        Registry.setInt(3133, Registry.getInt(243));
        Registry.setInt(3136, Registry.getInt(99));
        Registry.setInt(3139, Registry.getInt(100));
        Screens.show(Screens.create(3121));
    }

    final public static int checkCounter() {
        BufferPool.processCommands();
        // Reverses resetCounter's copies: cell 3133 goes back to 243, 3136 to 99 and 3139 to 100,
        // after pending commands have run.
        Registry.setInt(243, Registry.getInt(3133));
        Registry.setInt(99, Registry.getInt(3136));
        Registry.setInt(100, Registry.getInt(3139));
        // setCounters also writes cell 4373. A call to it between resetCounter and this method
        // therefore changes the value treated as the earlier one.
        if (Registry.getInt(4373) != Registry.getInt(243)) ListLayout.update();
        return 0;
    }

    final public static void clearLogs() {
        Records.clear();
        // The current screen's nextAction is set after the records are cleared.
        Screens.current().nextAction = 105;
    }

    final public static int getPower() {
        int count;
        // A level of 0 is reported as 4, and any other level is returned unchanged. For example,
        // level 0 gives 4 and level 3 gives 3.
        if (0 == (count = Records.level())) return 4;
        return count;
    }

    final public static void sendPing() {
        BufferPool.storeResult(55, 756);
    }

    final public static int finishStartup() {
        // The selection is saved and the tile loader, lists and cell 292 are set up before
        // Loader.start. waitForSlots polls Loader.ready afterwards.
        MenuController.saveSelection();
        TileLoader.startTileLoader();
        Lists.reset();
        Registry.setInt(292, 1);
        Loader.start();
        return 0;
    }

    final public static void openAccount() {
        ContactList session;
        // A busy store session stops the method with notice 304 before Records.stop or
        // Encoder.clearInput runs, so nothing is changed on that path.
        if ((session = AccountStore.current(4)) != null && session.isBusy()) {
            AppCommands.showNotice(304);
            return;
        }

        Records.stop();
        Encoder.clearInput();
        // With no store session, cells 1289, 1290 and 1294 keep whatever they held before the
        // screen opens. openAccountAlt uses store 3 and screen 3475 in the same way.
        if (session != null) {
            Registry.setString(1289, session.name);
            Registry.setString(1290, session.alias);
            Registry.setString(1294, session.password);
        }

        Screens.show(Screens.create(3491));
    }

    final public static int disableLoad() {
        Registry.setInt(1488, 0);
        // Zeroes cell 1488 and passes mode 4 to MenuController.sendMode, matching the store index
        // openAccount uses. disableLoadAlt uses 3.
        return MenuController.sendMode(4);
    }

    final public static void openAccountAlt() {
        ContactList session;
        if ((session = AccountStore.current(3)) != null && session.isBusy()) {
            AppCommands.showNotice(304);
            return;
        }

        Records.stop();
        Encoder.clearInput();
        if (session != null) {
            Registry.setString(1289, session.name);
            Registry.setString(1290, session.alias);
            Registry.setString(1294, session.password);
        }

        Screens.show(Screens.create(3475));
    }

    final public static int disableLoadAlt() {
        Registry.setInt(1488, 0);
        return MenuController.sendMode(3);
    }

    /**
     * icon is written to both 4373 and 4381. getRetryError later reads 4373 together with f3 from
     * 4376.
     */
    final public static int setCounters(int icon, int text, int f3) {
        Registry.setInt(4373, icon);
        Registry.setInt(4381, icon);
        Registry.setInt(4385, text);
        Registry.setInt(4376, f3);
        return 49;
    }

    final public static void showAbout() {
        Screens.show(Screens.create(4370));
    }

    final public static int getRetryError() {
        BufferPool.processCommands();
        int error;
        // Only a mode of 4 in cell 4376 triggers applyMode, with ((cell 4373 - 157) << 8) + 4. For
        // example, 4373 = 158 gives (1 << 8) + 4 = 260.
        if (Registry.getInt(4376) == 4 &&
            0 != (error = Registry.getClientSession().applyMode(((Registry.getInt(4373) - 157) << 8) + 4))) return AppCommands.showError(error);
        return 0;
    }

    final public static void updateDefaults() {
        Prefs.select(413);
        Screens.show(Screens.create(4290));
    }

    final public static int handleSendMode(int i) {
        // The Sender is stopped before the code is checked, so it is also stopped on the error 357
        // path.
        Sender.stop();
        // Code 6 repeats handleCode6's configure and cell 281 steps and sets flag 1493. Code 100
        // sets 1491. Any other code sets 1492 only when Prefs.isAvailable.
        if (i == 6) {
            AppCommands.configure(true, false, !Registry.isTrue(276));
            Registry.setInt(281, 1);
            Registry.setInt(1493, 1);
        } else if (i == 100) {
            Registry.setInt(1491, 1);
        } else if (!Prefs.isAvailable()) return AppCommands.showError(357);
        else Registry.setInt(1492, 1);
        return 0;
    }

    final public static void showSettings() {
        BufferPool.storeResult(161, 867);
    }

    final public static void enableSomething() {
        BufferPool.putString(171, 780);
        // Cell 286 is the flag runMenuItem checks before returning the code in cell 1490.
        Registry.setInt(286, 1);
    }

    final public static int enableState() {
        // enableState and disableState differ only in the value written to cell 285 before
        // Sender.apply. Both return 6.
        Registry.setInt(285, 1);
        Sender.apply();
        return 6;
    }

    final public static int disableState() {
        Registry.setInt(285, 0);
        Sender.apply();
        return 6;
    }

    final public static void refreshStatusAll() {
        Registry.clearSlot(1313);
        // When there is no history entry, 0 is passed in place of the delete result, so the result
        // handler still runs.
        if (Registry.getHistoryEntry() == null) BufferPool.handleResult(85, 724, 0);
        else BufferPool.handleResult(85, 724, Registry.getHistoryEntry().delete());
    }

    final public static int hasDraft() {
        // Performs the same slot 1313 test as checkPendingAccount but returns 96.
        if (Registry.getSlot(1313) == null) return 0;
        return 96;
    }

    final public static void onReadyCurrent() {
        if (Registry.getHistoryEntry() != null) Registry.getHistoryEntry().onReady();
    }

    final public static void showOwnProfile() {
        // Slot 1317 must hold a MessageBuilder. showCurrentInfo puts one there by copying it from
        // slot 1313.
        MessageBuilder task = (MessageBuilder)Registry.getSlot(1317);
        BufferPool.handleResult(107, 725, task.getSource().checkAccessFor(task.getLabel()));
    }

    final public static int hasFirstItem() {
        // Element 2 of the slot 1267 array is the value that showImageOrInt draws as an Image or
        // an Integer code.
        if (((Object[])Registry.getSlot(1267))[2] == null) return 0;
        return 106;
    }

    final public static void showAbout2() {
        // Slot 1292 is cleared before screen 3362 opens. checkSearch later validates the trimmed
        // text found there.
        Registry.clearSlot(1292);
        Screens.show(Screens.create(3362));
    }

    final public static int checkSearch() {
        BufferPool.processCommands();
        int error;
        if (0 != (error = Registry.getContactList().validateName(Lists.trim(Registry.getString(1292))))) return AppCommands.showError(error);
        return 0;
    }

    final public static void loadPrefs() {
        // The client contact's nick is placed in cell 1303 as the starting text. checkPrefs sends
        // the trimmed value back through sendMessage.
        Registry.setString(1303, Registry.getClientContact().nick);
        Screens.show(Screens.create(3581));
    }

    final public static int checkPrefs() {
        BufferPool.processCommands();
        int error;
        if (0 != (error = Registry.getClientContact().sendMessage(Lists.trim(Registry.getString(1303))))) return AppCommands.showError(error);
        return 0;
    }

    final public static void showLogin() {
        Screens.show(Screens.create(3236));
    }

    final public static void showOwnProfile2() {
        // The string cell is chosen by the current screen's cursor. For example, a cursorIndex of
        // 2 reads string 886.
        Screens.show(Screens.create(4934).setIconInfo(Registry.getString(884+Screens.current().cursorIndex), null, 0, 0, -1));
    }

    final public static int getBusyValue(int i) {
        return Screens.current().getFocusedValue();
    }

    final public static void enableAll() {
        // enableAll and resetModeFlags both open screen 4508. They differ in cell 1489 (1 or 0)
        // and cell 4509 (31 or 16).
        Registry.setInt(1489, 1);
        Registry.setInt(4509, 31);
        Screens.show(Screens.create(4508));
    }

    final public static int handleCode165(int i) {
        if (i == 165) {
            // Only code 165 acts: it sets string cell 1232 and returns -1. Every other code
            // returns 0.
            Registry.setStringById(1232, 2099248);
            return -1;
        }

        return 0;
    }

    final public static void appendTitle() {
        Registry.setInt(1600, 0);
        String s1 = Registry.getString(1012);
        // Cell 1600 is zeroed before the setting is built from string cell 1012.
        BufferPool.putSetting(163, BufferPool.acquireStringBuffer().append(s1));
    }

    final public static int finishSync() {
        // Vector.firstElement throws on an empty vector, so this needs at least one selected
        // action.
        Registry.setCurrentItem(Actions.selection().firstElement());
        return 168;
    }

    final public static void checkConnection() {
        // Cell 1565 chooses the path: either a Fetch is started with result pair 89/785, or
        // BufferPool.openDefault runs.
        if (Registry.isTrue(1565)) {
            BufferPool.storeResult(89, 785);
            Fetch.start();
        } else BufferPool.openDefault();
    }

    final public static void showPing() {
        Screens.show(Screens.create(5493));
    }

    final public static int getBoolItem(int i) {
        ((Options)Registry.getHistoryEntry()).setOption(i);
        return 0;
    }

    final public static void showTerms() {
        Screens.show(Screens.create(5426));
    }

    final public static long getTimeout() {
        // Values 1 to 4 select 15 s, 30 s, 1 min or 5 min. Any other value gives 0xffffffffL,
        // which is 4294967295 ms, about 49.7 days. flashIfEnabled uses this as a delay for
        // deadline slot 0.
        switch (Registry.getInt(271)) {
            case 1: return 15000L;
            case 2: return 30000L;
            case 3: return 60000L;
            case 4: return 300000L;
        }
        return 0xffffffffL;
    }

    final public static void showEmailContacts() {
        Vector contacts;
        // A non-empty list is added to screen 4070 before it is shown. An empty list shows notice
        // 757 instead.
        if ((contacts = Registry.getContactList().getEmailContacts()).size() > 0) Screens.show(BufferPool.addAll(Screens.create(4070), contacts));
        else AppCommands.showNotice(757);
        // The vector is handed to releaseVector on both paths, and only after BufferPool.addAll
        // has been given it.
        BufferPool.releaseVector(contacts);
    }

    final public static int activateItem(Object o) {
        HistoryEntry item;
        int error;
        // A null object returns 0 without any toggle. A non-null object must be a HistoryEntry,
        // otherwise the cast fails. acceptItem and rejectItem follow the same rule for the visible
        // and invisible lists.
        if (null != (item = (HistoryEntry)o) && 0 != (error = item.toggleIgnore())) return AppCommands.showError(error);
        return 0;
    }

    final public static void showPhoneContacts() {
        Vector contacts;
        if ((contacts = Registry.getContactList().getPhoneContacts()).size() > 0) Screens.show(BufferPool.addAll(Screens.create(4080), contacts));
        else AppCommands.showNotice(757);
        BufferPool.releaseVector(contacts);
    }

    final public static int acceptItem(Object o) {
        HistoryEntry item;
        int error;
        if (null != (item = (HistoryEntry)o) && 0 != (error = item.toggleVisibleList())) return AppCommands.showError(error);
        return 0;
    }

    final public static void showNotes() {
        Screens.show(Screens.create(3507));
    }

    final public static void showMobileContacts() {
        Vector contacts;
        if ((contacts = Registry.getContactList().getMobileContacts()).size() > 0) Screens.show(BufferPool.addAll(Screens.create(4090), contacts));
        else AppCommands.showNotice(757);
        BufferPool.releaseVector(contacts);
    }

    final public static int rejectItem(Object o) {
        HistoryEntry item;
        int error;
        if (null != (item = (HistoryEntry)o) && 0 != (error = item.toggleInvisibleList())) return AppCommands.showError(error);
        return 0;
    }

    final public static void setMultiFlag() {
        // Cell 1476 is true only for two or more selected actions. An empty or single selection
        // stores false.
        Registry.setBoolean(1476, Lists.size(Actions.selection()) > 1);
        Screens.show(Screens.create(2552));
    }

    final public static int handleMultiCode(int i) {
        // Only codes 147, 133 and 89 are handled. No selection gives error 562. One item becomes
        // the current item and the code is returned unchanged. More items go to
        // Task.storeAndCheck, for example three items with code 89.
        if (i == 147 || i == 133 || i == 89) {
            Vector selection = Actions.selection();
            int count = Lists.size(selection);

            if (count == 0) return AppCommands.showError(562);

            if (count == 1) {
                Registry.setCurrentItem(selection.firstElement());
                return i;
            }

            return Task.storeAndCheck(selection, i, false);
        }

        return 0;
    }

    final public static void showHelp() {
        Screens.show(Screens.create(2450));
    }

    final public static int handleSystemCode(int i) {
        // Code 4 pops one screen and code 137 pops two. Both return 0, like every other code.
        if (i == 4) Screens.goBack();
        else if (i == 137) {
            Screens.goBack();
            Screens.goBack();
        }

        return 0;
    }

    final public static void showCurrentInfo() {
        // the entry menu's row: the entry's history texts; after the info dialogs the info the
        // reply stored in 1313, as the entry's details panel (showTask) shows it
        if (Registry.getSlot(1313) == null) {
            Screens.show(Registry.getHistoryEntry().buildSummary());
            return;
        }
        // The reply moves into slot 1317, where showTask reads it as a MessageBuilder. showTask
        // then clears slot 1313.
        Registry.setSlot(1317, Registry.getSlot(1313));
        showTask();
    }

    final public static int appendObjectText(Object o) {
        // A null object leaves cell 1275 untouched. appendText has no such check. flushText later
        // reads cell 1275 as a string.
        if (o != null) Registry.setBuffer(1275, BufferPool.buildPrefix().append(o));
        return 0;
    }

    final public static int appendObjectTextAlt(Object o) {
        return appendObjectText(o);
    }

    final public static void showImageOrInt() {
        ScrollMenu screen = Screens.create(3860);
        Object icon;

        // Element 2 of slot 1267 is either an Image, drawn through a Painter, or otherwise cast to
        // Integer and added as a code on a blank element.
        if ((icon = ((Object[])Registry.getSlot(1267))[2]) instanceof Image) {
            screen.addItem(RichElement.createImageFrom(new Painter((Image)icon)));
        } else screen.addItem(RichElement.createBlank().addCode(((Integer)icon).intValue()));

        Screens.show(screen);
        // Slot 1267 is cleared after the screen is shown. Later readers such as checkIconSet,
        // hasFirstItem and checkImageSlots need initImageSlot to run again.
        Registry.clearSlot(1267);
    }

    final public static void showStatusIcons() {
        HistoryEntry item = Registry.getHistoryEntry();
        // Cells 4133 and 4138 get 25 when the entry is incoming or outgoing respectively, and 24
        // otherwise. getStatusIcon toggles the matching lists.
        Registry.setInt(4133, item.isIncoming() ? 25 : 24);
        Registry.setInt(4138, item.isOutgoing() ? 25 : 24);
        Screens.show(Screens.create(4120));
    }

    final public static int getStatusIcon(int m) {
        HistoryEntry item = Registry.getHistoryEntry();

        // m = 0 toggles the invisible list and m = 1 the visible list. Either returns 4 on success
        // or showError's value. Any other m returns 0.
        switch (m) {
            case 0:
            int closeError;
            if (0 != (closeError = item.toggleInvisibleList())) return AppCommands.showError(closeError);
            return 4;

            case 1:
            int openError;
            if (0 != (openError = item.toggleVisibleList())) return AppCommands.showError(openError);
            return 4;
        }

        return 0;
    }

    final public static void resetModeFlags() {
        Registry.setInt(1489, 0);
        Registry.setInt(4509, 16);
        Screens.show(Screens.create(4508));
    }

    final public static void showLock() {
        Screens.show(Screens.create(3189));
    }

    final public static void showLock2() {
        Screens.show(Screens.create(2997));
    }

    final public static void runOpenEntry(Object o) {
        // o must be a RichElement whose data is an Object[] with an Integer at index 0. That value
        // becomes the event, signalled without vibration.
        signalEvent(((Integer)((Object[])((RichElement)o).data)[0]).
          intValue(), false);
    }

    final public static void showLock3() {
        Screens.show(Screens.create(2660));
    }

    final public static void initImageSlot() {
        BufferPool.storeResult(165, 518);
        // Stores the array that checkIconSet, hasFirstItem, showImageOrInt and both
        // checkImageSlots variants index into.
        Registry.setSlot(1267, Sender.createSlots());
    }

    final public static int checkImageSlots() {
        Object[] slots;
        Object error;
        // A non-null element 0 is shown as a message formatted with field 519, and 0 is returned
        // without submitting.
        if ((error = (slots = (Object[])Registry.getSlot(1267))[0]) != null) {
            AppCommands.showMessage(TileLoader.formatField(519, error));
            return 0;
        }

        // Without element 3 there is nothing to submit, so 0 is returned. Otherwise the whole
        // array goes to PositionAccount.submit.
        if (slots[3] == null) return 0;

        return PositionAccount.submit(slots);
    }

    final public static void showLock4() {
        BufferPool.storeResult(13, 518);
    }

    final public static int checkImageSlotsAlt() {
        Object[] slots;
        Object error;
        if ((error = (slots = (Object[])Registry.getSlot(1267))[0]) != null) {
            AppCommands.showMessage(TileLoader.formatField(519, error));
            return 0;
        }

        String comment;
        // 0 is returned only when element 3 is null and element 20 is either null or non-empty. So
        // a submit happens when element 3 is set, or when element 20 is an empty string.
        if (((comment = (String)slots[20]) == null ||
             Lists.length(comment) != 0) &&
            slots[3] == null) return 0;

        return PositionAccount.submit(slots);
    }

    final public static void showList() {
        BufferPool.putSetting(77, TileLoader.formatField(668, Registry.getContactList().getName()));
    }

    final public static int getValidationCode() {
        int error;
        // An error from saveList is shown; success returns 25.
        if (0 != (error = Registry.getContactList().saveList())) return AppCommands.showError(error);
        return 25;
    }

    final public static void showSelect() {
        BufferPool.processCommands();
        AppCommands.prepare();
        // Eight fields are packed: trimmed cell 1300 first, trimmed cell 1299 third, and empty
        // strings in the other six.
        BufferPool.handleResult(44, 726, Registry.getContactList().addContactRecord(Lists.packFields(Lists.trim(Registry.getString(1300)), "",
                Lists.trim(Registry.getString(1299)), "", "", "", "", "")));
    }

    final public static int getFlagCode() {
        int error;
        // Cell 1521 holds an error code, and any non-zero value is shown. Otherwise a present slot
        // 1316 gives 73, the same slot that hasNewItems turns into 142.
        if (0 != (error = Registry.getInt(1521))) return AppCommands.showError(error);
        if (Registry.getSlot(1316) == null) return 0;
        return 73;
    }

    final public static void showDetails() {
        Screens.show(Screens.create(4964));
    }

    final public static int setTempInt(int i) {
        // Pops a screen and keeps i in cell 4967. It returns the code in cell 3669, which showTask
        // sets to 107.
        Screens.goBack();
        Registry.setInt(4967, i);
        return Registry.getInt(3669);
    }

    final public static void showGrid() {
        ScrollMenu screen = Screens.create(2620);
        // Fills the screen with 15 labels from string cells 48..62. showGrid2 and showGrid3 fill
        // the same labels into screens 2630 and 4100.
        for (int i = 0; i < 15; i++) screen.addLabel(Registry.getString(48 + i));
        Screens.show(screen);
    }

    final public static int appendText(String s) {
        Registry.setBuffer(1275, BufferPool.buildPrefix().append(s));
        return 0;
    }

    final public static int appendTextAlt(String s) {
        return appendText(s);
    }

    final public static void showGrid2() {
        ScrollMenu screen = Screens.create(2630);
        for (int i = 0; i < 15; i++) screen.addLabel(Registry.getString(48 + i));
        Screens.show(screen);
    }

    final public static void showGrid3() {
        ScrollMenu screen = Screens.create(4100);
        for (int i = 0; i < 15; i++) screen.addLabel(Registry.getString(48 + i));
        Screens.show(screen);
    }

    final public static int flushText(String s) {
        BufferPool.normalizeEntry(s, Registry.getString(1275));
        return 0;
    }

    final public static void showEmpty() {
        Screens.show(Screens.create(3979));
    }

    final public static int setWidthCode(int value) {
        Registry.setInt(1525, value);
        return 34;
    }

    final public static void showTask() {
        // Shows the MessageBuilder in slot 1317 as panel 3898. It then clears slot 1313 so
        // hasDraft and checkPendingAccount return 0 until it is set again.
        Screens.show(((MessageBuilder)Registry.getSlot(1317)).toPanel(3898));
        Registry.clearSlot(1313);
        Registry.setInt(3669, 107);
    }

    final public static int checkTaskState() {
        // A chat entry returns 130 regardless of cell 3669. Otherwise the code showTask left in
        // 3669 is returned.
        if (((MessageBuilder)Registry.getSlot(1317)).isChatEntry()) return 130;
        return Registry.getInt(3669);
    }

    final public static void showWarn() {
        Screens.show(Screens.create(2840));
    }

    final public static void showDefault() {
        BufferPool.putString(10, 707);
    }

    final public static void startCapture() {
        // Cell 1526 is 1 while capture runs, and stopCapture resets it. Cell 217 is zeroed before
        // the popup opens.
        Registry.setInt(217, 0);
        Registry.setInt(1526, 1);
        Screens.showPopup(Screens.create(4058));
    }

    final public static void stopCapture() {
        // Cell 218 is copied into 71 before the capture stops. saveAll runs last, so it sees the
        // cleared 1526.
        Registry.setBoolean(71, Registry.isTrue(218));
        Registry.capture().stop();
        Registry.setInt(1526, 0);
        Registry.saveAll(true);
    }

    final public static void showPending() {
        Screens.showPopup(Screens.create(4422));
    }

    final public static void showQueue4() {
        Choices.prepareQueue();
        Screens.show(Screens.create(4386));
    }

    final public static int checkNameSlot() {
        BufferPool.processCommands();
        // An empty trimmed cell 1281 gives error 791.
        if (TileLoader.isEmpty(Lists.trim(Registry.getString(1281)))) return AppCommands.showError(791);
        return 0;
    }

    final public static void showSend() {
        // showSend and showSend3 differ only in result id 45 or 46 before Fetch.start.
        // handleFetchedCode later reads the fetch result.
        BufferPool.storeResult(45, 785);
        Fetch.start();
    }

    final public static void showSend2() {
        BufferPool.putString(23, 784);
    }

    final public static void showSend3() {
        BufferPool.storeResult(46, 785);
        Fetch.start();
    }

    final public static int handleFetched() {
        return handleFetchedCode(75);
    }

    final public static int handleFetchedCode(int code) {
        Object result;
        // A null result returns 0 silently. A String result is shown as a message and also returns
        // 0. Any other object is routed by code and the code is returned.
        if ((result = Fetch.result()) != null) {
            if (!(result instanceof String)) {
                // Code 75 goes to MenuController.setResult and 74 to Records.open. Any other code
                // goes to BufferPool.storeAddressBook.
                if (code == 75) MenuController.setResult(result);
                else if (code == 74) Records.open(result);
                else BufferPool.storeAddressBook(result);

                return code;
            }

            AppCommands.showMessage(((String)result));
        }

        return 0;
    }

    final public static void showSend4() {
        BufferPool.putString(24, 783);
    }

    final public static void applyMenuCode(int i) {
        int offset = 0;
        // The offset selects a pair of cells: the event at 75 + offset and the vibrate flag at 76
        // + offset. For example, i = 3 reads cells 81 and 82, and i = 6 reads 240 and 241.
        // Unlisted values use 75 and 76.
        if (i == 1) offset = 2;
        else if (i == 0) offset = 4;
        else if (i == 3) offset = 6;
        else if (i == 4) offset = 8;
        else if (i == 5) offset = 10;
        else if (i == 6) offset = 165;
        int event = Registry.getInt(75+offset);
        signalEvent(event, Registry.isTrue(76+offset));
    }

    final private static void signalEvent(int event, boolean pulse) {
        // Cell 1463 gates both vibration and sound. enableAlerts and disableAlerts set it.
        // Vibration does not depend on the event value or cell 89.
        if (Registry.isTrue(1463)) {
            if (pulse) Registry.vibrateShort();
            // deadline slot 8 limits alerts to one per second
            if (event != 0 && !Registry.isTrue(89) && renewDeadline(8, 1000L)) MenuController.playSound(event);
        }
    }

    final public static void disableAlerts() {
        Registry.setInt(1463, 0);
    }

    final public static void enableAlerts() {
        Registry.setInt(1463, 1);
    }

    final public static int readFlagHeader(PacketBuffer packet) {
        // Rebuilds the flags that buildEmptyPacket writes as two 16-bit words. Flags 288 sit as
        // bytes 00 01 00 20 at 6..9. Reading bytes 7 and 9 gives (1 << 8) | 0x20 = 288, while
        // bytes 6 and 8 stay 0 for any flags below 65536.
        return (packet.peekUnsignedByte(6) << 24) |
               (packet.peekUnsignedByte(8) << 16) |
               (packet.peekUnsignedByte(7) << 8) |
               packet.peekUnsignedByte(9);
    }

    /**
     * The high and low byte of flags are written as two 16-bit words (readFlagHeader reads them
     * back from bytes 6..9). For example, 288 (0x0120) is written as 0x0001 then 0x0020. A zero
     * flags word and the request id follow.
     */
    final public static PacketBuffer buildEmptyPacket(ProtocolSession session, int flags, PacketBuffer body) {
        PacketBuffer packet = AppCommands.newPacket(session, 2)
          .appendShortBE(flags >> 8)
          .appendShortBE(flags & 0xff)
          .appendShortBE(0)
          .appendIntBE(session.nextId());

        // A null body, as in buildEditStart and buildEditEnd, leaves the packet ending after the
        // request id. fixHeader runs after the body is in place.
        return packet.appendIfNotNull(body)
          .fixHeader();
    }

    final public static PacketBuffer buildDataPacket(ProtocolSession session, PacketBuffer packet) {
        // Consumes four 16-bit words from the incoming packet and copies them, in the same order,
        // after a 0x10 byte. That gives a 9-byte body sent with flags 288.
        PacketBuffer body = BufferPool.newPacket()
          .appendByte(0x10)
          .appendShortBE(packet.readShortBE())
          .appendShortBE(packet.readShortBE())
          .appendShortBE(packet.readShortBE())
          .appendShortBE(packet.readShortBE());

        return buildEmptyPacket(session, 288, body);
    }

    final public static PacketBuffer buildSimplePacket(ProtocolSession session) {
        return AppCommands.newPacket(session, 4);
    }

    final public static PacketBuffer buildNamedPacket(ProtocolSession session, long l, String who) {
        // The body holds, in order: the long, a byte 2, the length-prefixed name, a varint, the
        // session's protocol version as a 16-bit word, and another varint.
        return buildEmptyPacket(session, 1035, BufferPool.newPacket().
          appendLong(l).
          appendByte(2).
          appendLengthAndChars(who).
          appendVarInt(3215599).
          appendShortBE(session.getProtocolVersion()).
          appendVarInt(3215648));
    }

    final public static PacketBuffer buildEditStart(ProtocolSession session) {
        return buildEmptyPacket(session, 4881, null);
    }

    final public static PacketBuffer buildEditEnd(ProtocolSession session) {
        return buildEmptyPacket(session, 4882, null);
    }

    final public static PacketBuffer buildGroupListPacket(ProtocolSession session) {
        // Attaches a boxed 3 to the flags 4873 packet, and returns whatever session.queueRequest
        // gives back rather than the built packet.
        return session.queueRequest(Lists.attach(buildEmptyPacket(session, 4873, session.buildPayload()), AppCommands.boxInteger(3)));
    }

    /**
     * A TLV of type 5 whose 16-bit length is 64 without a key and 80 with one. In that case 16
     * extra key bytes are appended.
     */
    final public static PacketBuffer buildKeyedPacket(ProtocolSession session) {
        int keyIndex = session.dirtyCount;
        PacketBuffer tlv = BufferPool.newPacket().appendShortBE(5).appendShortBE(64 + ((keyIndex == 0) ? 0 : 16));

        // i counts from 3 down to 0, so the varints for 904, 903, 902 and 901 are appended in that
        // order.
        int i = 4;
        while (--i >= 0) tlv.appendVarInt(901+(i));
        // dirtyCount selects a 16-byte block. For example, dirtyCount 2 copies bytes 16..31 of
        // array 905, so the array needs at least dirtyCount * 16 bytes.
        if (keyIndex != 0) tlv.appendRange(Registry.getBytes(905), ((keyIndex - 1) << 4), 16);

        return buildEmptyPacket(session, 516, tlv);
    }

    final public static void setKeyBytes(byte b1, byte b2, byte b3) {
        byte[] bytes;
        (bytes = Registry.getBytes(904))[13] = b1;
        bytes[14] = b2;
        bytes[15] = b3;
    }

    final public static PacketBuffer buildPacket258(ProtocolSession session) {
        return buildEmptyPacket(session, 258, BufferPool.newPacket().appendVarInt(5247135));
    }

    final public static PacketBuffer buildPacket1026(ProtocolSession session) {
        return buildEmptyPacket(session, 1026, BufferPool.newPacket().appendVarInt(1048576 | 4459));
    }

    final public static void readTimedPacket64(ProtocolSession session, PacketBuffer packet) {
        // Reads the 64-bit value, skips one byte, then reads the name. readTimedPacket128 differs
        // only in passing 128 instead of 64.
        long l = packet.readUnsignedInt64();
        packet.readUnsignedByte();
        session.updateContactStatus(packet.readPascalString(), l, 64);
    }

    final public static void readTimedPacket128(ProtocolSession session, PacketBuffer packet) {
        long l = packet.readUnsignedInt64();
        packet.readUnsignedByte();
        session.updateContactStatus(packet.readPascalString(), l, 128);
    }

    final public static void removeContactByName(ProtocolSession session, PacketBuffer packet) {
        HistoryEntry item;
        // An unknown name is ignored. A known entry has load called on it.
        if (null != (item = session.getContact(packet.readPascalString()))) item.load();
    }

    final public static void handleNamedRequest(ProtocolSession session, PacketBuffer packet) {
        String who = packet.readPascalString();
        HistoryEntry item;

        // An unknown or busy contact raises event code 3 (cells 81 and 82) and updates the contact
        // from the rest of the packet. Otherwise a request with an index is sent, and the rest of
        // the packet is not read.
        if ((item = session.getContact(who)) == null ||
            item.isBusy()) {
            applyMenuCode(3);
            session.updateContact(who, 0L, packet.readStringFromNext());
        } else {
            session.sendPacket(BufferPool.makeRequestWithIndex(session, who));
        }
    }

    final public static void readCodeBlock(ProtocolSession session, PacketBuffer packet) {
        // The first 6 bytes are skipped. Entries then follow as tag byte, length byte and value,
        // and any entry other than tag 9 with length 2 is skipped by its length.
        packet.skip(6);

        while (packet.size > 0) {
            int tag = packet.readUnsignedByte();
            int i = packet.readUnsignedByte();

            if (tag == 9 && i == 2) {
                // For example, 09 02 01 gives onAccepted, while 09 02 03 gives onRejected(3). Both
                // return after reading only the first value byte.
                if ((i = packet.readUnsignedByte()) == 1) {
                    session.onAccepted();
                    return;
                }

                session.onRejected(i);
                return;
            }

            packet.skip(i);
        }

        // The loop ends when packet.size is no longer positive without a tag 9 entry of length 2,
        // and that case is reported as rejection code -1.
        session.onRejected(-1);
    }

    final public static void logIndexed(ProtocolSession session, PacketBuffer packet, int packetType) {
        String s = Registry.getString(484);
        // The queued text is string 484, the number 1501, '/', the next unsigned byte and string
        // 485. The pending entry for packetType is removed after that.
        TileLoader.queueBuffer(BufferPool.acquireStringBuffer().append(s).append(1501).append('/').append(packet.readUnsignedByte()).
          append(Registry.getString(485)));

        MenuController.removePending(session, packetType);
    }

    final public static void sendAck(ProtocolSession session) {
        session.sendPacket(buildAckPacket(session));
    }

    final private static PacketBuffer buildAckPacket(ProtocolSession session) {
        // The acknowledgement uses flags 279 and a 4-byte body.
        return buildEmptyPacket(session, 279, BufferPool.newPacket().appendIntBE(1245188));
    }

    final public static void forwardA(ProtocolSession session, PacketBuffer packet, int packetType, int extra) {
        MenuController.processEntry(session, packet, packetType, extra);
    }

    final public static void forwardB(ProtocolSession session, int packetType) {
        MenuController.removePending(session, packetType);
    }

    final public static void forwardC(ProtocolSession session, PacketBuffer packet, int packetType, int extra) {
        // A session still in state 0 starts loading before the entry is processed.
        if (session.state == 0) {
            session.beginLoad(0);
        }

        MenuController.processEntry(session, packet, packetType, extra);
    }

    final public static void forwardD(ProtocolSession session, PacketBuffer packet, int packetType) {
        Vector requests;
        int i = (requests = session.tree).size();
        // Walks session.tree backwards. Each element must be an Object[] with an Integer at index
        // 1, and any with value 17 gets its index 0 replaced by the boxed packetType.
        while (--i >= 0) {
        Object[] request;
            if (((Integer)(request = (Object[])requests.elementAt(i))[1]).
              intValue() == 17) request[0] = AppCommands.boxInteger(packetType);
        }
        MenuController.processEntry(session, packet, packetType, 0);
    }

    final public static void forwardE(ProtocolSession session, PacketBuffer packet, int packetType) {
        MenuController.processEntry(session, packet, packetType, 0);
    }

    final public static void handleGroupPacket(ProtocolSession session, PacketBuffer packet) {
        // After the 10 skipped bytes and the name, an unknown group returns before the 16-bit word
        // is read. A word of 0 clears the open state and any other value sets it.
        packet.skip(10);

        String groupName = packet.readPascalString();
        HistoryEntry item;
        if (null == (item = session.getContact(groupName))) return;
        if (packet.readShortBE() == 0) item.clearOpen();
        else item.setOpen();
    }

    final public static void handleChatPacket(ProtocolSession session, PacketBuffer packet) {
        String destination = packet.readPascalString();
        // handleChatPacket and handleChatPacketAlt differ only in the boolean given to
        // deliverToItem.
        session.deliverToItem(destination, packet, false);
    }

    final public static void handleChatPacketAlt(ProtocolSession session, PacketBuffer packet) {
        String destination = packet.readPascalString();
        session.deliverToItem(destination, packet, true);
    }

    final public static void handleTimedPacket(ProtocolSession session, PacketBuffer packet) {
        String destination = packet.readPascalString();
        // The contact is updated with time 0 and string cell 483 as its text.
        session.updateContact(destination, 0L, Registry.getString(483));
    }

    final public static void showBack() {
        BufferPool.putString(173, 418);
    }

    final public static int updateTimes() {
        LivePosition source;
        long second, first;

        // A present source takes priority over the position stored in Tracker.storedFirst and storedSecond.
        if ((source = Tracker.source) != null) {
            first = source.firstCoordinate();
            second = source.secondCoordinate();
        } else {
            first = Tracker.storedFirst;
            second = Tracker.storedSecond;
        }

        // Clears flag 1493 before sending. handleSendMode code 6 and handleRetry code 0 set it,
        // and showFlagScreen only shows when it is clear.
        Registry.setInt(1493, 0);
        AppCommands.send(Lists.format(Registry.getInt(39), Records.formatStart(first), Records.formatEnd(second)),
          first, second);

        return 6;
    }

    final public static void toggleFlag1455() {
        // Cell 1455 is set only when 1456 is clear and 1595 is set. markOwnPosition and
        // clearOwnPosition write 1595, and toggleMode writes 1456.
        Registry.setBoolean(1455, (!Registry.isTrue(1456) && Registry.isTrue(1595)));
        // String id 409 is chosen when 1456 is set, and 410 otherwise.
        Registry.setInt(2151, Registry.isTrue(1456) ? 409 : 410);

        Prefs.select(413);
        Screens.show(Screens.create(2140));
    }

    final public static int handleOption(int i) {
        // Code 120 needs Prefs.isAvailable and gives error 357 otherwise. Code 100 sets cell 1457
        // without that check. Code 0 resets the Tracker and returns 6.
        if (i == 120) {
           if (!Prefs.isAvailable()) return AppCommands.showError(357);
           else Registry.setInt(1457, 1);
        } else if (i == 100) Registry.setInt(1457, 1);
        else if (i == 0) {
            Tracker.reset();
            return 6;
        }

        return 0;
    }

    final public static void updateFlags() {
        boolean g1 = Registry.isTrue(277);
        boolean g2 = Registry.isTrue(230);
        // 1432 and 1433 split cell 277 by cell 230, so at most one of them is true.
        // handleSelectCode codes 2 and 3 write 230.
        Registry.setBoolean(1432, g1 && !g2);
        Registry.setBoolean(1433, g1 && g2);
        Screens.show(Screens.create(1628));
    }

    final public static int handleSelectCode(int i) {
        switch (i) {
            case 0: Prefs.enableSound();
            break;
            case 1: Prefs.disableSound();
            break;
            case 2: Registry.setInt(230, 1);
            break;
            case 3: Registry.setInt(230, 0);
            break;
            default:
                // a row of the other flags (2900) turns its setting on or off; vibrate (76) holds
                // for every event's flag (applyMenuCode), and the folder row goes to 233 first
                if (i < 76) return 0;
                // Pending commands run before the flag is read, so the toggle applies to the value
                // they leave.
                BufferPool.processCommands();
                // Flips the cell between 0 and 1. Any non-true value becomes 1.
                Registry.setInt(i, Registry.isTrue(i) ? 0 : 1);
                if (i == 76) {
                    // Copies vibrate flag 76 to cells 78, 80, 82, 84 and 86 and to 241, which are
                    // the 76 + offset cells that applyMenuCode reads.
                    for (int k = 78; k <= 86; k += 2) Registry.setInt(k, Registry.getInt(76));
                    Registry.setInt(241, Registry.getInt(76));
                }
        }

        // Reached for cases 0 to 3 and for i of 76 or more. Smaller values in the default branch
        // return 0 without marking the Tracker changed.
        Tracker.changed = true;
        return 6;
    }

    final public static void updateLabel() {
        // The app name is the default, and a non-null Tracker.lastName replaces it. checkLabel
        // later requires the trimmed text to be non-empty.
        Registry.setString(1246, Registry.getAppName());
        String name;

        if ((name = Tracker.lastName()) != null) Registry.setString(1246, name);
        Screens.show(Screens.create(1904));
    }

    final public static int checkLabel() {
        BufferPool.processCommands();
        String label;
        // Error 375 for an empty label. Otherwise the trimmed label goes to Prefs.setLabel.
        // checkLabelAlt checks cell 1245 with error 355 but stores nothing.
        if (TileLoader.isEmpty(label = Lists.trim(Registry.getString(1246)))) return AppCommands.showError(375);

        Prefs.setLabel(label);
        return 0;
    }

    final public static int handleBoardCode(int i) {
        Entry entry;
        // With no current entry, every code gives error 357. Code 6 opens the entry in the
        // Tracker, 118 copies its name to cell 43, and 120 edits it in Prefs.
        if ((entry = AppCommands.current) == null) return AppCommands.showError(357);

        if (i == 6) Tracker.open(AppCommands.current);
        else if (i == 118) Registry.setString(43, entry.name());
        else if (i == 120) Prefs.edit(entry);

        return 0;
    }

    final public static void showIntro() {
        Prefs.select(378);
        Screens.show(Screens.create(1930));
    }

    final public static int handleNamedFlag(String text) {
        // Keys are tried in the order 1247, 379, 380, and only the first match acts. Key 1247 pops
        // a screen before the Prefs availability check.
        if (TileLoader.matchesKey(1247, text)) {
            Screens.goBack();
            if (!Prefs.isAvailable()) return AppCommands.showError(357);
        } else if (TileLoader.matchesKey(379, text)) {
            // Cell 253 records the state: 379 sets it and runs every entry of vector 1401, and 380
            // clears it and stops them.
            Registry.setInt(253, 1);

            BufferPool.runAll(Registry.getVector(1401));
            Tracker.changed = true;
        } else if (TileLoader.matchesKey(380, text)) {
            Registry.setInt(253, 0);

            BufferPool.stopAll(Registry.getVector(1401));
            Tracker.changed = true;
        }

        return 0;
    }

    final public static void showFlagScreen() {
        // Does nothing while flag 1493 is set.
        if (!Registry.isTrue(1493)) BufferPool.putString(139, 405);
    }

    final public static int handleSync() {
        BufferPool.processCommands();
        // A sync is requested only when cell 280 is set after pending commands have run.
        if (Registry.isTrue(280)) MenuController.requestSync();
        return 0;
    }

    final public static void updateLabelAlt() {
        Registry.setString(1245, Registry.getAppName());
        String name;
        if ((name = Tracker.lastName()) != null) Registry.setString(1245, name);
        Screens.show(Screens.create(1755));
    }

    final public static int checkLabelAlt() {
        BufferPool.processCommands();
        if (TileLoader.isEmpty(Lists.trim(Registry.getString(1245)))) return AppCommands.showError(355);
        return 0;
    }

    final public static int applyAudioMode(int i) {
        // i = 0 passes true,false and any other i passes false,true as the first two flags. The
        // third is always true, and cell 281 is set afterwards.
        AppCommands.configure(i == 0, i != 0, true);
        Registry.setInt(281, 1);
        return 0;
    }

    final public static int toggleMode(int i) {
        // After switching, a failed Audio check writes 1 (switching on) or 0 (switching off) to
        // cell 1456 and returns 158. Success returns 6.
        if (i == 0) {
            Prefs.switchOn();
            if (!Audio.canEnable()) {
                Registry.setInt(1456, 1);
                return 158;
            }
        } else {
            Prefs.switchOff();
            if (!Audio.canDisable()) {
                Registry.setInt(1456, 0);
                return 158;
            }
        }

        return 6;
    }

    final public static int checkRoster() {
        BufferPool.processCommands();
        String name = Registry.getString(1249);
        // The stored Tracker position is the fallback when there is no running source.
        long first = Tracker.storedFirst;
        long second = Tracker.storedSecond;

        LivePosition source;

        // The position is taken from the running source, and the source is stopped only after it
        // is read, so the stored and sent entry uses its live position.
        if ((source = Tracker.source) != null && source.isRunning()) {
            first = source.firstCoordinate();
            second = source.secondCoordinate();
            source.stop();
        }

        String message = Registry.getString(1250);
        // The same name, coordinates and message from cell 1250 are added locally first and then
        // sent.
        BufferPool.addEvent(name, first, second, message);
        BufferPool.sendEvent(name, first, second, message);
        Tracker.changed = true;
        return 0;
    }

    final public static void clearRoster() {
        Registry.clearSlot(1249);
        Registry.clearSlot(1250);
    }

    final public static int handleRetry(int i) {
        // Code 0 sets flag 1493, clears the pending mark that handleCode6 sets, and returns 12.
        // Every other code sets cell 1491 and returns 100.
        if (i == 0) {
            Registry.setInt(1493, 1);
            Registry.getClientSession().pending = false;
            return 12;
        } else {
            Registry.setInt(1491, 1); return 100;
        }
    }

    // polls every 500 ms for up to 15 s; logs the slots if the loader never becomes ready
    final public static void waitForSlots(Object[] slots) throws
      InterruptedException {
        // The count is decremented before the test. That allows 30 sleeps (14500 down to 0), and
        // every call sleeps at least once even when the loader is already ready.
        int count = 15000;

        while ((count -= 500) >= 0) {
            Thread.sleep(500);
            if (!Loader.ready) continue;
            return;
        }

        TileLoader.queueObject(slots);
    }

    final public static void applyUnit(ClientSession account, PacketBuffer packet, int slot) {
        // The second int is read only when the first is 1, and the string only when the second is
        // positive, so packet consumption depends on these values.
        if (packet.readInt() == 1 && packet.readInt() > 0) account.removeOps(slot, packet.readCharString());
    }

    final public static void startFetchAndLog() {
        new CommandWorker(6);
    }

    final public static void fetchAndLog() {
        HttpClient connection = null;

        try {
            // The four fetch methods all take lock 0, so only one of them downloads at a time. A
            // non-200 response throws into the empty catch, so a failure leaves no trace.
            acquireLock(0);
            if ((connection = HttpClient.openFollowingRedirects(
              BufferPool.newPacket().appendVarInt(1967733).appendVarInt(988941).takeString(), null, 3)).getResponseCode() != 200) throw
              new Throwable();

            // The trimmed response body goes to Updates.apply only after a 200 response.
            Updates.apply(new PacketBuffer(connection).trim());
        } catch (Throwable err) {
        } finally {
            try {
                // connection stays null if HttpClient.openFollowingRedirects itself threw. The resulting NullPointerException is
                // absorbed by this inner catch, so releaseLock still runs.
                connection.close();
            } catch (Throwable err) {
            }

            // The lock is released in finally after the close attempt, whether the request
            // succeeded, failed or threw.
            releaseLock(0);
        }
    }

    final public static void startFetchAndStore(String s) {
        new CommandWorker(16, s);
    }

    final public static void fetchAndStore(String remote) {
        HttpClient connection = null;

        try {
            acquireLock(0);

            if ((connection = HttpClient.openFollowingRedirects(remote, null, 3)).getResponseCode() != 200) throw
              new Throwable();

            // The response body is taken as a string for BufferPool.storeSubscriptions.
            BufferPool.storeSubscriptions(new PacketBuffer(connection).takeString());
        } catch (Throwable err) {
        } finally {
            try {
                connection.close();
            } catch (Throwable err) {
            }

            releaseLock(0);
        }
    }

    final public static void startFetchAndMerge(String s) {
        new CommandWorker(14, s);
    }

    final public static void fetchAndMerge(String remote) {
        HttpClient connection = null;

        try {
            acquireLock(0);

            if ((connection = HttpClient.openFollowingRedirects(remote, null, 3)).getResponseCode() != 200) throw
              new Throwable();

            // The response PacketBuffer goes to PositionAccount.merge.
            PositionAccount.merge(new PacketBuffer(connection));
        } catch (Throwable err) {
        } finally {
            try {
                connection.close();
            } catch (Throwable err) {
            }

            releaseLock(0);
        }
    }

    final public static void startFetchAndWrite(String s) {
        new CommandWorker(15, s);
    }

    final public static void fetchAndWrite(String remote) {
        HttpClient connection = null;

        try {
            acquireLock(0);

            if ((connection = HttpClient.openFollowingRedirects(remote, null, 3)).getResponseCode() != 200) throw
              new Throwable();
            // The response is read as a Vector, and every entry is run through BufferPool.runAll.
            BufferPool.runAll(new PacketBuffer(connection).readVector());
        } catch (Throwable err) {
        } finally {
            try {
                connection.close();
            } catch (Throwable err) {
            }

            releaseLock(0);
        }
    }

    /**
     * Both arrays are indexed by which - 1, so the shown callers use timers 1..9 after initTimers.
     */
    private static long[] timerStarts;
    private static long[] timerLimits;
    
    final public static void initTimers() {
        timerStarts = new long[9];
        timerLimits = new long[9];
    }

    final public static void markTime(int which) {
        timerStarts[which-1] = System.currentTimeMillis();
    }

    final public static void setTimeout(int which, long limit) {
        timerLimits[which-1] = limit;
    }

    final public static boolean isTimedOut(int which) {
        // A limit of 0 never times out. Before markTime, the start is 0, so any non-zero limit
        // already counts as timed out.
        if (timerLimits[which-1] == 0L) return false;
        // For example, markTime(5) at t followed by setTimeout(5, 3000) reports true only once
        // more than 3000 ms have passed.
        if (System.currentTimeMillis()-timerStarts[which-1] > timerLimits[which-1]) return true;
        return false;
    }

    final public static PacketBuffer copyFrame(PacketBuffer packet) {
        // A frame is a type byte, a little-endian 16-bit length at offset 1, and then that many
        // bytes. For example, a length of 7 copies 10 bytes.
        return BufferPool.newPacket().appendSlice(packet, 3 + packet.peekShortLE(1));
    }

    final public static PacketBuffer buildPacketZero() {
        // Builds a 3-byte frame of type 6 with length 0.
        return BufferPool.newPacket().appendByte(6).appendShortLE(0);
    }

    final public static PacketBuffer buildLengthPacket(byte code, PacketBuffer packet) {
        // The length counts the session-id and code bytes plus the body. For example, a 5-byte
        // body gives 7, and copyFrame on the result copies 10 bytes.
        int len = packet.size+2;
        return BufferPool.newPacket().appendByte(4).appendShortLE(len).appendByte(AppCommands.sessionId()).appendByte(code).appendIfNotNull(packet);
    }

    final public static void readConfig(PacketBuffer packet) {
        PositionAccount.setVersion(packet.readByte());
        // The four-byte int is passed through Lists.swapBytes before it is reinterpreted with
        // Float.intBitsToFloat.
        PositionAccount.setScale(Float.intBitsToFloat(Lists.swapBytes(packet.readInt())));
        PositionAccount.setMode(packet.readByte());

        byte seconds;
        // The seconds are Java bytes (-128..127) turned into milliseconds. For example, 30 gives
        // timer limit 30000.
        Registry.setInt(260, seconds=packet.readByte());
        setTimeout(5, seconds*1000);

        Registry.setInt(261, seconds=packet.readByte());
        setTimeout(3, seconds*1000);

        short interval;
        Registry.setInt(262, interval=packet.readShort());
        // The first 16-bit value goes to PositionAccount.interval, and the second becomes timer
        // 8's limit in milliseconds.
        PositionAccount.interval = interval;
        Registry.setInt(263, interval=packet.readShort());
        setTimeout(8, interval*1000);
    }

    final public static void readConfigShort(PacketBuffer packet) {
        PositionAccount.setLevel(packet.readByte());
    }

    final public static void storeOwnPosition(long x, long y, int heading) {
        // Cells 1590 and 1592 are read back through scaleLong by scaledOwnX and scaledOwnY.
        Registry.setLong(1590, x);
        Registry.setLong(1592, y);
        Registry.setInt(1594, heading);
    }

    final public static void markOwnPosition() {
        Registry.setInt(1595, 1);
    }

    final public static void clearOwnPosition() {
        Registry.setInt(1595, 0);
    }

    final public static long scaledOwnX(int index) {
        return scaleLong(Registry.getLong(1590), index);
    }

    final public static long scaledOwnY(int index) {
        return scaleLong(Registry.getLong(1592), index);
    }

    final public static Object[] readObjects(int index) {
        return parseObjects(20, Registry.getString(index));
    }

    final public static Object[] parseObjects(int i, String text) {
        // Pairs a boxed int with the text. readCountObj reads that int back from index 0, and
        // readObjects always uses 20.
        return Lists.pair(AppCommands.boxInteger(i), text);
    }

    final public static int readCountObj(Object[] pair) {
        return ((Integer)pair[0]).intValue();
    }

    final public static long scaleFactor(int index) {
        int base = 1194329;
        // Indexes 8..17 use base 1194329, and others use 119432. For example, index 10 gives
        // 1194329 * 128 = 152874112, and index 5 gives 119432 * 4096 = 489193472.
        if (index < 8 || index > 17) base = 119432;
        return (long)base*(1<<(17-index));
    }

    /**
     * This divisor pairs with scaleFactor: 1000000 inside 8..17 and 100000 outside. In both ranges the
     * ratio is about 1.194329 * 2^(17-index).
     */
    final public static long scaleDivisor(int index) {
        if (index >= 8 && index <= 17) return 1000000L;
        return 100000L;
    }

    final public static int scaleInt(int index) {
        // For example, index 17 gives 1 and index 10 gives (int) 152.87 = 152.
        return (int)(1.194329 * (double)(1<<(17-index)));
    }

    /**
     * This is the inverse of scaleFromInt. The multiplication comes before the division so
     * precision is kept, at the cost of possible long overflow for very large values.
     */
    public static long scaleLong(long value, int index) {
        long divisor = scaleDivisor(index);
        long factor = scaleFactor(index);

        // For example, 1194 at index 17 gives 1194 * 1000000 / 1194329 = 999, so a round trip from
        // scaleFromInt(1000, 17) comes back one lower because of integer division.
        return value*divisor/factor;
    }

    /**
     * Example: pixels=1000 at index 17 gives 1000 * 1194329 / 1000000 = 1194.
     */
    final public static long scaleFromInt(int pixels, int index) {
        long value = pixels;
        long factor = scaleFactor(index);
        long divisor = scaleDivisor(index);

        return value*factor/divisor;
    }

    final public static long scaleFromShifted(int shifted, int index) {
        // The value is multiplied by 128 before scaling. For example, 10 at index 17 becomes 1280,
        // then 1280 * 1194329 / 1000000 = 1528.
        return scaleFromInt(shifted << 7, index);
    }

    final public static long scaleFromShiftedAlt(int shifted, int index) {
        return scaleFromInt(shifted << 7, index);
    }

    final public static int distanceSum(int origX, int origY, int otherX, int otherY) {
        int xd = origX-otherX;
        int yd = origY-otherY;

        // Sum of absolute axis differences. For example, (0,0) to (3,-4) gives 7.
        return Lists.abs(yd) + Lists.abs(xd);
    }

    final public static Board currentBoard() {
        // Looks up the record whose id is in cell 1531. checkBoardCode allows for a null result.
        return Registry.getClientSession().findRecordById(Registry.getInt(1531));
    }

    final public static boolean reserveBytes(int unitSize) {
        // The test is strict. With 10000 used, 239 more is accepted but 240 is refused, because
        // 10240 is not below the limit.
        if (bytesUsed+unitSize < 10240) {
            bytesUsed += unitSize;
            return true;
        }
        return false;
    }

    final public static void showAlertBar() {
        BufferPool.storeResult(193, 824);

        // Pending items are flushed only when TileLoader.takeReady reports true.
        if (TileLoader.takeReady()) BufferPool.flushPending();
    }

    final public static int releaseAll() {
        // Clears slot 1267 before images and the tile loader. Readers of that slot need
        // initImageSlot to run again.
        Registry.clearSlot(1267);
        Images.clear();
        TileLoader.stop();

        return 0;
    }

    final public static int setLabelText(String text) {
        // Cell 1547 records whether text matches key 856.
        Registry.setBoolean(1547, TileLoader.matchesKey(856, text));
        return 0;
    }

    // The end of a download (GpsTracker.pollPending): its text 1033, or 1034 when it failed
    final public static void showDownloadResult() {
        BufferPool.putString(197, GpsTracker.errorCode);
    }

    final public static int noFailure() {
        // Pops four screens and returns -1, the same return as handleCode165 and the fallback of
        // checkBoardCode.
        Screens.goBack();
        Screens.goBack();
        Screens.goBack();
        Screens.goBack();
        return -1;
    }

    final public static void showRetry() {
        BufferPool.putString(79, 860);
    }

    final public static int setModeMenu(int cmd) {
        Board board = Dispatcher.currentBoard();
        // The board's selection is tracked and cell 1551 set before the switch, so even unknown
        // commands change them.
        Choices.track(board.selected);
        Registry.setInt(1551, 500002);

        // Commands 1 to 4 store 2, 1, 6 or 7 in cell 1548 and return 72. Command 5 empties the
        // selection and returns 43. Others return 0.
        switch (cmd) {
            case 1:
                Registry.setInt(1548, 2);
            break;
            case 2:
                Registry.setInt(1548, 1);
            break;
            case 3:
                Registry.setInt(1548, 6);
            break;
            case 4:
                Registry.setInt(1548, 7);
            break;
            case 5:
                board.selected.removeAllElements();
                return 43;
            default:
                return 0;
        }

        return 72;
    }

    final public static int checkSlot90() {
        BufferPool.processCommands();
        if (Registry.isTrue(90)) AppCommands.restart();
        return 0;
    }

    final public static void showRetry2() {
        BufferPool.putString(61, 854);
    }

    final public static int handleSubmitCode(int i) {
        // Code 54 pops one screen and prepares a submit with no name. handleKeyA54 pops two and
        // passes the selected contact's name.
        if (i == 54) {
            Screens.goBack();

            RequestTask.prepareSubmit(null, null, null, null);
            return 0;
        }

        if (i == 68) Screens.goBack();
        else if (i == 37) Registry.getClientSession().dirty = true;
        return 0;
    }

    final public static int handleConfirmCode(int i) {
        if (i == 10) return Task.selectCurrent();
        return 0;
    }

    final public static void showRetry3() {
        BufferPool.putString(187, 1021);
    }

    final public static int showTools() {
        Screens.goBack();
        // Cell 1604 selects string 884 rather than 883 in showBlank. hideTools clears it.
        Registry.setBoolean(1604, true);
        MessageSender.openTools();
        return 0x52;
    }

    final public static int hideTools() {
        Screens.goBack();
        Registry.setBoolean(1604, false);
        return 0;
    }

    final public static void showCapture() {
        BufferPool.storeResult(81, 867);
        Camera.start();
    }

    final public static void showPanel() {
        Registry.clearSlot(1349);
        Screens.show(Screens.create(4838));
    }

    final public static void flushRecord() {
        // Assumes a record with id -1 exists, because reset is called on the lookup result.
        Registry.getClientSession().findRecordById(-1).reset();
    }

    final public static void showBlank() {
        // Raises event code 4 (cells 83 and 84) before the string is put.
        applyMenuCode(4);
        BufferPool.putString(83, Registry.isTrue(1604) ? 884 : 883);
    }

    final public static int checkBoardCode() {
        // A finished current board gives 41. Otherwise a present screen 43 gives 43. Failing both,
        // two screens are popped and -1 is returned.
        if (null != currentBoard() &&
            currentBoard().finished) return 41;

        if (Screens.hasScreen(43)) return 43;

        Screens.goBack();
        Screens.goBack();

        return -1;
    }

    final public static int[] appendIntArray(int[] array, int first, int second) {
        // The array may be replaced when it grows, so callers must keep the returned reference.
        array = appendToArray(array, first);
        array = appendToArray(array, second);
        return array;
    }

    // element 0 holds the count; the array doubles when full
    final private static int[] appendToArray(int[] array, int addition) {
        int[] grown = array;
        // Element 0 holds the count and count + 1 is the next free index. The array must have at
        // least one element.
        int count = 1 + grown[0];

        // For example, length 4 holding [3,a,b,c] is full, so it grows to 8, the four entries are
        // copied, and the new value lands at index 4.
        if (count == grown.length) {
            grown = new int[count << 1];
            System.arraycopy(array, 0, grown, 0, count);
        }

        grown[count] = addition;
        grown[0] += 1;

        return grown;
    }

    final public static void flashIfEnabled() {
        if (Registry.isTrue(270)) {
            // The backlight flashes with Integer.MAX_VALUE as the duration. Deadline slot 0 is
            // then set getTimeout() ahead, and resetDeadlineCheck tests it.
            flashBacklightIfAllowed(Integer.MAX_VALUE);
            setDeadline(0, getTimeout());
        }
    }

    final public static void flashBacklightIfAllowed(int duration) {
        // Cell 268 gates the flash, and any Throwable from Display is absorbed, so a display
        // failure does not reach the caller.
        if (Registry.isTrue(268))
            try {
                Display.getDisplay(Registry.getMidlet()).flashBacklight(duration);
            } catch (Throwable t) {
        }
    }

    final public static void initLocks() {
        // Creates three lock slots, 0..2. A null entry means free and a Thread means held.
        Registry.setSlot(1234, new Object[3]);
    }

    final private static Object[] lockSlots() {
        return (Object[])Registry.getSlot(1234);
    }

    // spins until the slot is free, sleeping outside the monitor
    final public static void acquireLock(int index) {
        Thread owner = Thread.currentThread();
        Object[] slots = lockSlots();

        while (true) {
            synchronized (slots) {
                // The check and the store happen under one monitor, so only one thread can fill an
                // empty slot. The stored thread is not compared with the caller, so a holder that
                // acquires again also waits.
                if (slots[index] == null) {
                    slots[index] = owner;
                    return;
                }
            }

            try {
                Thread.sleep(100);
            } catch (Throwable err) {
            }
        }
    }

    final public static void releaseLock(int index) {
        Object[] slots;
        synchronized (slots = lockSlots()) {
            // Clears the slot whoever holds it. Every acquireLock must be paired with exactly one
            // release.
            slots[index] = null;
        }
    }

    final public static boolean isLocked(int index) {
        return (lockSlots()[index] != null);
    }

    /**
     * Indexed by slot number directly; the shown code uses slots 0, 6 and 8. isPast and
     * checkSixDeadline treat 0 as unset, while isDeadlinePassed and renewDeadline treat 0 as
     * already passed.
     */
    public static long[] deadlines;

    final public static void setDeadline(int slot, long delay) {
        deadlines[slot] = System.currentTimeMillis() + delay;
    }

    final public static boolean isDeadlinePassed(int slot) {
        if (deadlines[slot] < System.currentTimeMillis()) return true;
        return false;
    }

    final public static boolean resetDeadlineCheck() {
        return isPast(deadlines[0]);
    }
    
    final public static boolean isPast(long deadline) {
        if (deadline != 0L && deadline < System.currentTimeMillis()) return true;
        return false;
    }

    final public static boolean checkSixDeadline() {
        long deadline;
        long[] array;
        if ((deadline = (array = deadlines)[6]) != 0L &&
            deadline < System.currentTimeMillis()) {
            // The slot is zeroed when it fires, so each setDeadline(6, ...) produces at most one
            // true.
            array[6] = 0L;
            return true;
        }

        return false;
    }

    final public static boolean renewDeadline(int slot, long delay) {
        long[] array;
        long time;

        // Renews only after expiry. For example, renewDeadline(8, 1000) at t = 5000 sets 6000 and
        // returns true, at 5500 returns false, and at exactly 6000 is still false because the test
        // is strict.
        if ((array = deadlines)[slot] < (time = System.currentTimeMillis())) {
            array[slot] = time+delay;
            return true;
        }

        return false;
    }

    final public static int readTableA(int i) {
        // The byte is returned sign-extended, in the range -128..127.
        return Registry.getBytes(1035)[i];
    }

    final public static int readTableB(int i) {
        byte[] bytes = Registry.getBytes(1037);
        // Entries come in threes. Position 0 is a full byte, position 1 keeps the low 7 bits, and
        // position 2 adds the previous byte's top bit as bit 8 (0..511). For example, previous
        // 0x85 and current 0x10 give 272.
        if (i%3 == 0) return bytes[i]&255;
        if (i%3 == 1) return bytes[i]&127;
        return bytes[i]&255|(bytes[i-1]&128)<<1;
    }

    final public static int readTableC(int i) {
        byte[] bytes = Registry.getBytes(1036);
        if (i%3 == 0) return bytes[i]&255;
        // Position 1 always yields 5 regardless of the stored byte. At position 2 the previous
        // byte is not masked, so a previous byte of 0x80 or above gives a negative result, while
        // 0x01 then 0x2C gives 300.
        if (i%3 == 1) return 5;
        return bytes[i]&255|bytes[i-1]<<8;
    }

    final public static String[] splitText(String text) {
        Vector parts = Lists.split(text, text);
        String[] result = new String[parts.size()];
        // The parts are copied into the array before the vector goes to releaseVector, so the
        // caller keeps an array independent of the released vector.
        parts.copyInto(result);
        BufferPool.releaseVector(parts);
        return result;
    }
}
