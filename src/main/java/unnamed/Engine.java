package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import main.Midlet;

/**
 * Starts and stops the program. new Engine(midlet, true) loads the constant table and the stored
 * settings, puts up the main canvas, runs the first action and starts the loop; new Engine(null,
 * false) saves the settings and stops the loop.
 *
 * Actions: every screen row carries an action id (its value). 0 means stay, -1 close and 4 back
 * (both close the top screen), 6 OK (the form is done and closes); any other id runs its hook in
 * the switch of action(int), and the id the hook returns runs next. A screen whose description
 * names an action (word n+1, which callers may patch) hands the chosen row's value to that
 * action's select hook instead.
 */
public final class Engine implements Runnable {

    // Milliseconds between two ticks of the loop
    private static final long TICK = 50L;

    /**
     * Written by start() and stop() on the caller's thread and read by the loop thread, so it is
     * volatile.
     */
    private static volatile boolean running;

    // The row chosen on a screen, waiting for the loop thread
    private static ScrollMenu selectedScreen;
    private static int selectedValue;
    private static RichElement selectedRow;

    // The chosen row while its select hook runs: the row, its data and its text
    private static RichElement row;
    private static Object data;
    private static String text;

    public Engine(Midlet midlet, boolean start) {
        if (start) {
            start(midlet);
            // start() sets running before the thread exists. The loop therefore sees true on its
            // first check and does not exit at once.
            new Thread(this).start();
        } else {
            stop();
        }
    }

    private static void start(Midlet midlet) {
        Dispatcher.initTimers();
        Registry.init(midlet);
        // the unread entries (1239); saved accounts
        MenuController.openNewEntry();
        AccountStore.load();
        // Font holders 0..5 and their line heights in 1464..1469: 1 and 4 bold (titles), 2 and 4
        // medium, the others small plain (RichElement draws 3 struck through and 5 underlined)
        for (int i = 0; i < 6; i++) {
            Font font = Font.getFont(Font.FACE_SYSTEM, i == 1 || i == 4 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                    i == 2 || i == 4 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
            Registry.setSlot(1269 + i, new Painter(font));
            // Holder i's line height goes to slot 1464+i. For example, holder 2 (plain, medium)
            // goes to 1466.
            Registry.setInt(1464 + i, font.getHeight());
        }
        // The connecting-accounts list (MenuController.addSelected), the open-socket list
        // (TileLoader.openConnection) and the poller of the session sockets (RequestTask)
        MenuController.clearSelected();
        TileLoader.saveState();
        Task.startListening();
        MainCanvas canvas = new MainCanvas();
        Registry.setMainCanvas(canvas);
        // The screen size the map and its tile cache are laid out for
        Registry.setInt(1429, canvas.getWidth());
        Registry.setInt(1430, canvas.getHeight());
        Registry.setPendingScreen(canvas);
        running = true;
        Dispatcher.showMainScreen();
        Task.initFlag();
        // The startup step: status list, tile loader, file loader (the stored background picture
        // and image cache load on their own thread)
        Dispatcher.finishStartup();
        // The repaint loop reads the running network jobs (slot 1402) that the startup step makes
        new CommandWorker(28, new Object[] { canvas });
        Painter.startSource();
        // alerts sound from here on (Dispatcher.signalEvent is gated by 1463)
        Dispatcher.enableAlerts();
        // The startup action runs only after alerts are enabled and the loop state is set up.
        perform(Dispatcher.getStartupCode());
        TileLoader.checkExpiry();
    }

    private static void stop() {
        // running is cleared first, so the loop stops at its next check. A tick already under way
        // still runs to its end.
        running = false;
        Task.stopListening();
        TileLoader.restoreState();
        Dispatcher.disableAlerts();
        // Falls through: 93 and 131 both show the same grid.
        Vector accounts = AccountStore.accounts();
        // The loop counts down from size-1 to 0, and does nothing for an empty list. Each list's
        // task state is reset before the list is saved.
        for (int i = accounts.size(); --i >= 0; ) {
            ((ContactList) accounts.elementAt(i)).resetTaskState();
            AccountStore.saveList((ContactList) accounts.elementAt(i));
        }
        // The settings are saved after every account list has been saved.
        Registry.saveAll(true);
        // Stops the position source
        Painter.stopSource();
        Registry.setMainCanvas(null);
    }

    /**
     * Called on the UI thread when a row is chosen; the loop thread runs it.
     */
    public static final void select(ScrollMenu screen, int value) {
        // The lock pairs with the one in tick(). A second choice made before the next tick
        // overwrites the first, so only the latest choice runs.
        synchronized (Engine.class) {
            selectedScreen = screen;
            selectedValue = value;
            // The focused row is taken here, on the UI thread at the moment of the choice. The
            // focus may move before the loop thread reaches the row.
            selectedRow = screen.getFocusedItem();
        }
    }

    public final void run() {
        while (running) {
            try {
                // Throwable is caught, errors included. The loop still sleeps and keeps running;
                // only running == false ends it.
                tick();
            } catch (Throwable t) {
                // One failing hook must not stop the program
            }
            try {
                // An interrupt only cuts the sleep short. It never ends the loop.
                Thread.sleep(TICK);
            } catch (Throwable t) {
            }
        }
    }

    private static void tick() {
        Registry.updateClock();
        Registry.showPending();
        // The backlight timeout (deadline 0) has run out
        if (Dispatcher.resetDeadlineCheck()) {
            Dispatcher.deadlines[0] = 0L;
            Dispatcher.flashBacklightIfAllowed(0);
        }
        if (Dispatcher.checkSixDeadline()) {
            InputState.repaintNeeded = true;
        }
        // While a message to a number picked from the numbers menu (1312) is composed, its text
        // is kept within the SMS length or transliterated (MenuController.resetDeadline)
        TextBox box = BufferPool.getTextBox();
        // The box is checked for null and isShown before 1312 is read. With no editor shown,
        // nothing is trimmed.
        if (box != null && box.isShown() && Registry.getSlot(1312) != null) {
            MenuController.resetDeadline();
        }
        // The chat editor (Task.openChatEditor, left key 1062) runs its tick (214): the right key's
        // label follows the text and, with setting 104, typing notices go out (Task.tick)
        if (box != null && box.isShown() && Registry.getInt(1461) == 1062) {
            perform(214);
        }
        Vector accounts = AccountStore.accounts();
        // Each account has its own try, so one account's failure skips only that account for this
        // tick.
        for (int i = accounts.size(); --i >= 0; ) {
            try {
                ((ContactList) accounts.elementAt(i)).resetTask();
            } catch (Throwable t) {
                // An account whose step fails must not stop the screens or the other accounts
            }
        }
        ScrollMenu screen;
        int value;
        // The choice is taken and cleared in one locked step, so screen, value and row always come
        // from the same select() call. selectedValue is not cleared, but it is only read when a
        // screen was taken.
        synchronized (Engine.class) {
            screen = selectedScreen;
            value = selectedValue;
            row = selectedRow;
            selectedScreen = null;
            selectedRow = null;
        }
        if (screen != null) {
            // row is null when the screen had no focused row. data and text are then null as well.
            data = row != null ? row.data : null;
            text = row != null ? row.text : null;
            int handler = handler(screen);
            try {
                // a text the accounts queued (MainCanvas.apply) is a popup without rows: Fire closes it
                int next = handler != 0 ? select(handler, value) : row == null && Screens.isPopup(screen) ? 4 : value;
                // A hook that put a new screen of the same description in place of its own (the
                // file picker opening a folder) has closed that screen already
                ScrollMenu top = Screens.current();
                // Only a -1 is changed, and only when the top screen is a different object with
                // the same baseIndex as the chosen screen. Turning it into 0 keeps that
                // replacement open instead of closing it. Comparing baseIndex rather than the
                // object is what tells a replacement apart from an unrelated screen.
                if (next == -1 && top != screen && top != null && top.baseIndex == screen.baseIndex) {
                    next = 0;
                }
                perform(next);
            } finally {
                row = null;
                data = null;
                text = null;
            }
        }
        // The main screen is always at the bottom of the stack
        if (Screens.current() == null) {
            Dispatcher.showMainScreen();
        }
        // nextAction is cleared before it runs. An action that throws therefore runs once, not on
        // every tick. An action that sets nextAction again runs on the next tick.
        if ((screen = Screens.current()) != null && (value = screen.nextAction) != 0) {
            screen.nextAction = 0;
            perform(value);
        }
        // The open chat is built again when its entry changed (buildHistory clears the mark)
        Object entry;
        // buildHistory clears the modified mark. Without that, the chat would be rebuilt on every
        // tick.
        if ((screen = Screens.current()) != null && screen.baseIndex == 2610
                && (entry = Registry.getSlot(1364)) instanceof HistoryEntry && ((HistoryEntry) entry).modified) {
            Task.showCurrentScreen();
        }
        // The contact page is built again when a list, entry or group changed (PageState.refresh)
        if ((screen = Screens.current()) != null && screen.baseIndex == 2590 && Cache.changed) {
            // The page is closed and rebuilt through 370. MapOverlay.captureState runs first,
            // while the old page is still on top.
            MapOverlay.captureState();
            Screens.goBack();
            perform(370);
        }
        poll();
        MapInput.poll();
        // A mail folder's list: the focused message goes to PageNavigator.navigateTo, which
        // fetches the pages ahead near the list's ends; at an end (41) the list waits for them
        RichElement focused;
        // A navigateTo result of 41 opens the wait dialog for 350. markDialog then sets that
        // dialog's kind, so poll() hands it to BoardView.poll.
        if ((screen = Screens.current()) != null && screen.baseIndex == 1680 && (focused = screen.getFocusedItem()) != null
                && focused.data instanceof BoardMessage && PageNavigator.navigateTo(((BoardMessage) focused.data).key) == 41) {
            BufferPool.storeResult(350, 822);
            markDialog();
        }
        // The compose form: the contacts picker's picks go to its recipient rows, and rows
        // typed in are taken (RequestTask.syncStatus)
        if ((screen = Screens.current()) != null && screen.baseIndex == 4854) {
            perform(RequestTask.syncStatus());
        }
        // The contacts picker: a changed filter, or the focus near the list's ends, loads pages
        // behind the wait dialog 193 (BufferPool.loadFocusedRow)
        if ((screen = Screens.current()) != null && screen.baseIndex == 5527 && screen.getFocusedItem() != null) {
            perform(BufferPool.loadFocusedRow(screen));
        }
    }

    // The select action of a screen: its cell n+1, except the session menu MenuController.buildMenu
    // makes from createMenu(3), whose rows go to runCommand
    private static int handler(ScrollMenu screen) {
        // This session menu has baseIndex 0, so it would otherwise get no handler.
        if (screen.baseIndex == 0 && screen.kind == 3) {
            return 243;
        }
        // Only descriptions from 1628 upward carry a select action. For example, screen 4485 reads
        // its action from cell 4486. Below 1628 the result is 0, so the row's value itself runs.
        return screen.baseIndex >= 1628 ? Registry.getInt(screen.baseIndex + 1) : 0;
    }

    /**
     * The OK of a form whose hook returns 0 both when it took the form and after showing its notice
     * (conference 3563, group 3362, list view 3121, rename 4435): the form closes when it is still on top.
     */
    private static int closeForm(ScrollMenu form, int next) {
        // next is replaced only when it is 0 and the form is still the top screen. When the hook
        // has put a notice over the form, next stays 0 and the form stays under the notice.
        return next == 0 && form != null && Screens.current() == form ? 4 : next;
    }

    // The shared dialogs of BufferPool (4526, 4538) keep the action they were opened with as
    // their kind (Task.setPending looks for kind 184)
    private static void markDialog() {
        ScrollMenu top = Screens.current();
        // A kind already set is never overwritten. The dialog keeps the kind from the first tick
        // it was seen. Only the two shared dialog descriptions are marked.
        if (top != null && top.kind == 0 && (top.baseIndex == 4526 || top.baseIndex == 4538)) {
            top.kind = Registry.getInt(top.baseIndex + 1);
        }
    }

    // Runs the poll of the dialog on top; a result closes the dialog (also under the notice the
    // poll showed) and runs next. A poll that closed the dialog itself to close the form under it
    // (MessageSender.poll) and returns back has that form closed.
    private static void poll() {
        ScrollMenu top = Screens.current();
        if (top == null || (top.baseIndex != 4526 && top.baseIndex != 4538)) {
            return;
        }
        int next;
        try {
            // Polls are dispatched on the dialog's kind. A kind still 0 (markDialog has not set
            // it) falls to the default of poll(int), which returns 0, so the dialog just waits.
            next = poll(top.kind);
        } catch (Throwable t) {
            // State the poll needs is missing; leave the dialog to the user
            return;
        }
        if (next != 0) {
            // -1, 4 and 6 only close the dialog. Any other non-zero result closes it and then runs
            // as the next action.
            boolean back = next == -1 || next == 4 || next == 6;
            // Screens.close(top) returning false means the dialog is already gone. With a close
            // code, goBack then closes whatever screen is on top at that point.
            if (!Screens.close(top) && back) {
                Screens.goBack();
            }
            if (!back) {
                perform(next);
            }
        }
    }

    /*
     * Action ids (action(id); D = Dispatcher, T = Task, MC = MenuController, BP = BufferPool,
     * GT = GpsTracker). 0 stay, -1 close, 4 back, 6 OK.
     * 1 D.showMainScreen, 2 D.updateFlags, 5 D.showAltScreen, 7 D.fetchSessionStatus, 8 D.showFirstRun
     * 10 D.showDefault, 11 D.sendCredentials2, 12 D.showMainScreen, 13 D.showLock4
     * 14 D.showTrafficRoot, 15 D.resetLocal, 18 D.showSetup, 19 D.showAlerts, 22 D.closeContactList
     * 23 D.showSend2, 24 D.showSend4, 25 T.reloadScreen, 26 D.clearSelection, 27 D.getUserStatus
     * 28 D.showFriendList, 30 D.resetCounter, 32 D.checkCounter, 33 D.clearLogs, 34 T.showTraffic
     * 35 D.finishStartup, 36 D.openAccount, 37 T.openFolders, 38 D.disableLoad, 39 T.updateFromList
     * 40 T.showCurrentScreen, 42 MC.confirmSend, 43 T.showFolders, 44 D.showSelect, 45 D.showSend
     * 46 D.showSend3, 47 D.openAccountAlt, 48 BP.init, 49 D.showAbout, 50 D.disableLoadAlt
     * 51 D.getRetryError, 52 D.updateDefaults, 55 D.sendPing, 56 D.onReadyCurrent, 57 D.reloadSettings
     * 58 D.enableState, 59 D.checkImageSlots, 60 D.disableState, 61 D.showRetry2, 62 D.showAbout2
     * 63 T.openChatEditor, 64 D.checkSearch, 65 MC.showNumbers, 66 D.showTask, 69 D.loadPrefs
     * 84 T.showEditorMenu (editor menu), 93 D.showGrid, 95 D.showGrid3 (from the editor menu)
     * 302 HistoryEntry.initRecords of the current entry (clear its history)
     * 70 D.checkPrefs, 72 MC.refreshStatus, 73 the search results (3110), 75 MC.releaseBuffers
     * 76 D.showOwnProfile2, 77 D.showList, 78 MC.requestSync, 79 D.showRetry, 80 D.enableAll
     * 81 D.showCapture, 82 T.handleSettings, 83 D.showBlank, 85 D.refreshStatusAll, 86 D.finishSync
     * 87 D.showPing, 89 D.checkConnection, 90 D.showTerms, 91 D.showEmailContacts, 96 D.showCurrentInfo
     * 98 D.showPhoneContacts, 100 D.checkConnection, 101 D.showNotes, 102 D.showMobileContacts, 105 D.getPower
     * 106 D.showImageOrInt, 107 D.showOwnProfile, 108 D.setMultiFlag, 110 D.showHelp
     * 112 D.showStatusIcons, 113 GT.startRecording, 115 T.submitLogin, 116 D.resetModeFlags
     * 117 D.showLock, 119 D.showLock2, 122 D.showLock3, 124 D.checkImageSlotsAlt
     * 125 D.getValidationCode, 126 D.getFlagCode, 127 D.showDetails, 128 D.sendCredentials
     * 130 T.openChat, 131 D.showGrid, 134 D.showGrid2, 135 D.showGrid3, 138 D.showEmpty
     * 139 D.showFlagScreen, 141 T.checkVersion, 142 T.syncRoster, 143 D.checkTaskState
     * 144 D.startCapture, 145 D.refreshAccount, 146 D.stopCapture, 147 D.initWorkflow
     * 148 D.showQueue4, 149 D.checkNameSlot, 150 D.updateSelectedName, 151 D.handleFetched
     * 152 MC.openEditor (after the account chooser)
     * 153 D.updateTimes, 155 D.toggleFlag1455, 158 D.showWarn, 159 D.updateLabel, 160 MC.showRecordList
     * 161 D.showSettings, 162 D.checkLabel, 163 D.appendTitle, 165 D.initImageSlot, 166 D.showIntro
     * 168 MC.updateMenu, 169 D.handleSync, 170 D.updateLabelAlt, 171 D.enableSomething
     * 172 D.checkLabelAlt, 173 D.showBack, 176 D.checkRoster, 177 D.clearRoster, 178 D.showChatScreen
     * 179 T.openMenu, 181 D.startFetchAndLog, 182 D.releaseAll, 184 T.resetState, 185 D.noFailure
     * 187 D.showRetry3, 188 D.checkSlot90, 190 D.showLogin, 192 D.showTools, 193 D.showAlertBar
     * 194 D.hideTools, 195 D.showPanel, 196 GT.reloadConfig, 197 D.showDownloadResult, 198 D.flushRecord
     * 199 D.checkBoardCode, 201 D.checkIconSet, 202 D.checkPendingAccount, 203 D.hasNewItems
     * 204 D.hasDraft, 205 D.hasFirstItem, 206 T.processPending, 207 T.validateLogin, 208 T.clearStatus
     * 209 T.startSession, 210 T.saveContacts, 213 T.sendCommand, 214 T.tick, 215 T.loadList
     * 216 T.collectSelected, 217 T.processQueue, 218 T.submitLoginResult, 219 T.loadConfig
     * 220 T.saveLogin, 223 T.showEmoticons, 225 T.showSmsMenu, 227 T.showPriceForm, 228 T.savePrice
     * 229 T.showEditorMenu, 231 T.resetTrafficPeriod, 232 T.clearFlagsResult, 233 T.clearFlags
     * 234 T.handleUpdateResult, 235 T.clearVersionFlags, 236 T.initFlag, 237 T.resetTrafficCounters
     * 239 T.clearPageState, 240 T.showRecords, 241 T.saveRecords, 242 T.updateNames, 244 T.checkNames
     * 246 T.adjustContext, 247 T.runPendingTask, 248 T.handleRemote, 249 T.startListening
     * 250 T.stopListening, 251 T.showMemoryInfo, 252 MC.buildMenu, 253 MC.showMenu
     * 254 MC.applyTargets, 255 MC.openEditor, 256 MC.selectOne, 257 MC.resetDeadline
     * 259 MC.addChosenContact, 260 MC.openNewEntry, 261 MC.clearSelected, 263 MC.clearSearchFlags
     * 264 MC.openNewEntryRecord, 265 MC.runSync, 267 MC.showSendOptions, 269 MC.pollSend
     * 270 MC.showContactOptions, 272 MC.clearSlots, 273 MC.clearBackground, 274 MC.stopIfDone
     * 276 BP.reloadSettings, 277 BP.loadCommands, 278 BP.flushSettings, 279 BP.getLimit
     * 280 BP.refreshStoreSize, 281 BP.clearFlag, 283 BP.checkTimeout, 284 BP.resetState
     * 285 BP.loadFocusedRow, 286 BP.runPending, 289 D.showPending, 290 T.checkPending, 291 GT.onBack
     * 292 GT.onToggle, 293 GT.onSend, 294 GT.openTracks, 295 GT.onSettings, 296 GT.toggleFlag
     * 297 GT.toggleOption, 298 GT.pollPending, 299 GT.showMessage
     * 310 Painter.chooseGps, 311 Painter.scanReceivers, 312 GT.buildSession (network position)
     * 320 the background picture form (3920), 321 its OK: 234 and 235 kept, the picture loaded
     * 370 MapOverlay.refreshState (the contact page 2590), 371 the focused entry's menu (168)
     * 393 the other flags (2900)
     * 354 BoardView.options (# on a mail folder's list: 4643 for the focused message)
     * 390 BoardView.mark (the marks 1548 of the messages in 1355)
     * 401 the map events (D.startFetchAndStore with setting 122: worker 16, BP.storeSubscriptions)
     * 440 the open message's attachment downloads (GT.setLaunch, then 196 GT.reloadConfig)
     * 380..389 the entry menu's list edits (3723): 380 add group (62), 381 conference (5), 382 rename
     * (4435 -> 213), 383 delete, 384/388/389 the groups (3831) to move to, delete or rename (4485 -> 385),
     * 386 add contact (4454 -> 387), 391 the directory search (3080 -> 44; results 3110, 73)
     * 400 the compose form's select (4854): a pick row (RequestTask.checkRole) loads the contacts
     * picker (TileLoader.startLoad) behind the wait dialog 193, whose poll shows it (284)
     * Select ids (select(id, value): the screen's cell n+1; o = row data, t = row text, r = row):
     * 3 D.handleSelectCode, 9 D.handleCode6, 16 D.handleSystemCode, 20 D.runMenuItem
     * 21 D.storeParams o, 29 D.handleKeyA54, 31 D.handleCode165, 53 D.handleSendMode
     * 71 D.getBusyValue, 88 D.getBoolItem, 92 MC.doAction t+v, 97 D.activateItem o, 99 D.acceptItem o
     * 103 D.rejectItem o, 109 D.handleMultiCode, 111 D.appendObjectTextAlt o, 114 D.getStatusIcon
     * 121 D.runOpenEntry r, 129 D.setTempInt, 132 D.appendTextAlt t, 136 D.flushText t
     * 140 D.setWidthCode, 157 D.handleOption, 164 D.handleBoardCode, 167 D.handleNamedFlag t
     * 174 D.applyAudioMode, 175 D.toggleMode, 183 D.setLabelText t, 186 D.setModeMenu
     * 189 D.handleSubmitCode, 191 D.handleConfirmCode, 211 T.handleMessage o, 212 T.storeValue o
     * 221 T.setFlag r, 222 T.restoreResult o, 224 T.insertEmoticon, 226 T.applyCommand t
     * 230 T.dispatchOp t+v, 238 T.handleSelected o+v, 243 MC.runCommand, 245 T.handleBoard o
     * 258 MC.setResult o, 262 MC.handleKey v+o, 266 MC.handleOption, 268 MC.handleSendOption t+v
     * 271 MC.handleContactAction t, 275 BP.storeAddressBook o, 282 BP.storeSubscriptions t
     * 287 GT.openLink t+o, 288 GT.openLinkInBrowser t+o, 300 D.handleRetry, 345 T.handleResult o
     * 313 Painter.chooseReceiver o, 330 T.selectIndex t+r (the option chooser 2380 of Task.fillForm)
     * 340 MapOverlay.evalCode t+o (a group toggles and the page is rebuilt)
     * 385 the group chosen in 3831 o, 392 a found user of 3110 o
     * 303 MC.sendMode v (the account editor: the row's value is the kind of account it saves)
     * Dialogs (BufferPool.storeResult/putSetting/putString/handleResult): the dialog's
     * id is the action of the hook that opens it. Choosing its row runs (OK = 6): 11 OK -> 27
     * 75 OK -> 259, 77 OK -> 125, 128 OK -> 27, 139 OK -> 169, 163 OK -> 86, 171 OK -> 58 else 60
     * 173 OK -> 153, 193 any -> 182, 81 OK -> 144 else stopCapture; screen 5527's select 285 runs
     * BufferPool.loadFocusedRow
     * While a dialog is on top, its poll runs each tick: 13 -> 124, 37 -> 247, 42 -> 269, 44 -> 126
     * 45 -> 151, 46 -> 151, 48 -> 286, 57 -> 201, 78 -> 265, 82 -> 248, 85 -> 204, 89 -> handleFetchedCode(276)
     * 107 -> 205, 141 -> 234, 145 -> 202, 150 -> 203, 165 -> 201, 179 -> 217, 184 -> 206, 196 -> 298
     * 81 -> 59 once the capture has stopped (the row of 4058, 146, closes that popup)
     * 193 -> 284 (the contacts picker's pages loaded)
     */

    // The group whose rename form (4485) is open
    private static ContactGroup chosenGroup;

    // A list edit row of the entry menu 3723: the menu closes and the entry's account is current
    private static HistoryEntry entryRow() {
        if (Screens.current() != null && Screens.current().baseIndex == 3723) {
            Screens.goBack();
        }
        // The entry menu closes only if it is still on top. The entry's account then becomes
        // current, so the list edit works on that account.
        HistoryEntry entry = Registry.getHistoryEntry();
        Registry.setScreenSlot(entry.session);
        return entry;
    }

    // The options of a folder's list (4643) and of a message (4732) close when their row runs, so
    // what the row shows (the compose form, a dialog, a notice) goes over the list or the message:
    // the hooks' hides (Navigator.dismiss) close only popups
    private static void closeOptions(int id) {
        // Only the given options screen is closed, and only when it is on top.
        if (Screens.current() != null && Screens.current().baseIndex == id) {
            Screens.goBack();
        }
    }

    // Rows that work on the current account (one of the ClientSession kind where the hook takes
    // that kind). Without one, Task.storeAndCheck makes the only such account current, or offers
    // them in the chooser, and the row runs again; without any account they end in notice 303.
    private static boolean hasAccount(int action, boolean clientSession) {
        // A ClientSession account is one whose list type is 0. With clientSession false, any
        // current account is accepted.
        ContactList list = Registry.getContactList();
        if (list != null && (!clientSession || list.getListType() == 0)) {
            return true;
        }
        Vector accounts = BufferPool.acquireVector();
        // The account count is read once, before the loop.
        for (int i = 0, n = AccountStore.count(); i < n; i++) {
            if (!clientSession || AccountStore.accountAt(i).getListType() == 0) {
                accounts.addElement(AccountStore.accountAt(i));
            }
        }
        if (accounts.size() == 0) {
            // No suitable account exists at all, current or stored, so only notice 303 shows.
            AppCommands.showError(303);
        } else {
            // The chooser chain runs here, nested inside the caller's perform. hasAccount then
            // returns false, so the caller's own step does not run this time.
            perform(Task.storeAndCheck(accounts, action, false));
        }
        return false;
    }

    /**
     * Runs an action and then each action its hook returns, until one stays (0) or closes.
     */
    static final void perform(int action) {
        // The chain stops at 0, or at -1, 4 or 6. Each of those three closes exactly one screen,
        // whichever is on top at that point.
        while (action != 0) {
            if (action == -1 || action == 4 || action == 6) {
                Screens.goBack();
                return;
            }
            action = action(action);
            // Marking after every hook gives a dialog opened by that hook its kind before the next
            // tick's poll() looks at it.
            markDialog();
        }
        InputState.repaintNeeded = true;
    }

    /**
     * The select hook of a screen's action, given the chosen row's value; returns the next action.
     * An action that takes no value hands the value on as the action itself.
     */
    static final int select(int action, int value) {
        switch (action) {
            case 3:
                return Dispatcher.handleSelectCode(value);
            case 9:
                // the share question (3324): back, or an OK that shares (281 set), closes it; an OK
                // the account cannot take yet (notice 664) leaves it open
                Dispatcher.handleCode6(value);
                // An OK that did not set 281 returns 0, so the question stays open. Back, and an
                // OK that did set 281, return the value and close it.
                return value == 6 && !Registry.isTrue(281) ? 0 : value;
            case 16:
                return Dispatcher.handleSystemCode(value);
            case 20:
                return Dispatcher.runMenuItem(value);
            case 21:
                Dispatcher.storeParams((Object[]) data);
                return 0;
            case 29:
                return Dispatcher.handleKeyA54(value);
            case 31:
                return Dispatcher.handleCode165(value);
            case 53:
                return Dispatcher.handleSendMode(value);
            case 71:
                return Dispatcher.getBusyValue(value);
            case 88:
                return Dispatcher.getBoolItem(value);
            case 92:
                return MenuController.doAction(text, value);
            case 97:
                return Dispatcher.activateItem(data);
            case 99:
                return Dispatcher.acceptItem(data);
            case 103:
                return Dispatcher.rejectItem(data);
            case 109:
                return Dispatcher.handleMultiCode(value);
            case 111:
                return Dispatcher.appendObjectTextAlt(data);
            case 114:
                return Dispatcher.getStatusIcon(value);
            case 121:
                Dispatcher.runOpenEntry(row);
                return 0;
            case 129:
                return Dispatcher.setTempInt(value);
            case 132:
                return Dispatcher.appendTextAlt(text);
            case 136:
                return Dispatcher.flushText(text);
            case 140:
                return Dispatcher.setWidthCode(value);
            case 157:
                return Dispatcher.handleOption(value);
            case 164:
                return Dispatcher.handleBoardCode(value);
            case 167:
                return Dispatcher.handleNamedFlag(text);
            case 174:
                return Dispatcher.applyAudioMode(value);
            case 175:
                return Dispatcher.toggleMode(value);
            case 183:
                return Dispatcher.setLabelText(text);
            case 186:
                return Dispatcher.setModeMenu(value);
            case 189:
                return Dispatcher.handleSubmitCode(value);
            case 191:
                return Dispatcher.handleConfirmCode(value);
            case 211:
                return Task.handleMessage(data);
            case 212:
                return Task.storeValue(data);
            case 221:
                Task.setFlag(row);
                return 0;
            case 222:
                // the account chooser closes with its choice
                Screens.goBack();
                return Task.restoreResult(data);
            case 224:
                return Task.insertEmoticon(value);
            case 226: {
                // the SMS menu: its send row's value (4) closes it, as the editor menu's send does
                int next = Task.applyCommand(text);
                // When the hook returns 0, the row's value runs next.
                return next != 0 ? next : value;
            }
            case 230: {
                // the row's value runs next: the editor menu's lists and the way back to the editor
                int next = Task.dispatchOp(text, value);
                return next != 0 ? next : value;
            }
            case 238:
                return Task.handleSelected(data, value);
            case 243:
                return MenuController.runCommand(value);
            case 245:
                // a folder's messages are fetched next (BoardView)
                return Task.handleBoard(data) == 0 ? 350 : 12;
            case 258:
                return MenuController.setResult(data);
            case 352:
                return BoardView.select(data);
            case 400: {
                // Only the pick row's value 193 goes through RequestTask.checkRole, which may
                // return another action. A result of 193 starts the contacts load, and action 193
                // then opens the wait dialog.
                int next = value == 193 ? RequestTask.checkRole() : value;
                if (next == 193) {
                    TileLoader.startLoad();
                }
                return next;
            }
            case 262:
                return MenuController.handleKey(value, data);
            case 266:
                closeOptions(4643);
                return MenuController.handleOption(value);
            case 268: {
                // a row's value runs next: 42 sends the move (MenuController.confirmSend), 48
                // fetches the message for the forward or the marks (BufferPool.init)
                closeOptions(4732);
                int next = MenuController.handleSendOption(text, value);
                return next == 0 ? value : next;
            }
            case 271:
                return MenuController.handleContactAction(text);
            case 275:
                return BufferPool.storeAddressBook(data);
            case 282:
                BufferPool.storeSubscriptions(text);
                return 0;
            case 287:
                return GpsTracker.openLink(text, data);
            case 288:
                return GpsTracker.openLinkInBrowser(text, data);
            case 345:
                return Task.handleResult(data);
            case 11:
                // On OK the hook runs directly and its result becomes the next action. Any other
                // value, such as 4 (back), passes on unchanged and closes the dialog.
                return value == 6 ? action(27) : value;
            case 75:
                return value == 6 ? action(259) : value;
            case 77:
                return value == 6 ? action(125) : value;
            case 128:
                return value == 6 ? action(27) : value;
            case 139:
                return value == 6 ? action(169) : value;
            case 163:
                return value == 6 ? action(86) : value;
            case 171:
                // Both choices run a hook, 58 on OK and 60 otherwise. The dialog closes only if
                // that hook returns a close code.
                return value == 6 ? action(58) : action(60);
            case 173:
                return value == 6 ? action(153) : value;
            case 81:
                // back ends the capture (the title bar comes back) without sending
                if (value != 6) {
                    Dispatcher.stopCapture();
                }
                return value == 6 ? 144 : value;
            case 193:
                // Whatever row is chosen, 182 runs and its result is dropped. The row's own value
                // then runs.
                action(182);
                return value;
            case 285:
                // The focused row is loaded from whatever screen is on top when action 285 starts.
                return action(285);
            case 300:
                return Dispatcher.handleRetry(value);
            case 313:
                return Painter.chooseReceiver(data);
            case 303:
                // Negative values, such as -1 (back), pass through without saving an account.
                return value < 0 ? value : MenuController.sendMode(value);
            case 330:
                return Task.selectIndex(text, row);
            case 385: {
                // a group of 3831: the entry moves there (kind 0), the group is deleted (1) or renamed (2)
                ContactGroup group = (ContactGroup) data;
                // goBack returns the closed group menu (3831), whose kind was set in action 384,
                // 388 or 389. Kind 0 moves the entry, kind 1 deletes the group, kind 2 renames it.
                int kind = Screens.goBack().kind;
                if (kind == 2) {
                    chosenGroup = group;
                    Registry.setString(1292, group.title);
                    // The rename form's OK is action 385, which reads chosenGroup. Select 385 and
                    // action 385 are different hooks in the two switches.
                    Screens.show(Screens.create(4485));
                    return 0;
                }
                int error = kind == 0 ? Registry.getHistoryEntry().moveToGroup(group) : group.owner.checkGroupRemove(group);
                return error != 0 ? AppCommands.showError(error) : 0;
            }
            case 392: {
                // a found user of 3110: the add-contact form (4454) with its number and nick
                MessageBuilder found = (MessageBuilder) data;
                Registry.setString(1300, found.getEmail());
                Registry.setString(1299, found.getDisplayName());
                Screens.show(Screens.create(4454));
                return 0;
            }
            case 340:
                // a row of the contact page: a group opens or closes, an entry opens its chat
                MapOverlay.evalCode(text, data);
                if (data instanceof ContactGroup) {
                    // Toggling a group closes the page and rebuilds it through 370. An entry row
                    // stays on the page.
                    Screens.goBack();
                    return 370;
                }
                return 0;
            default:
                return value;
        }
    }

    /**
     * The poll of a dialog, by the action that opened it; returns the next action (0 = not yet).
     */
    static final int poll(int dialog) {
        switch (dialog) {
            case 13:
                return action(124);
            case 37:
                return action(247);
            case 42:
                return action(269);
            case 44:
                return action(126);
            case 45:
                return action(151);
            case 46:
                return action(151);
            case 48:
                return action(286);
            case 57:
                return action(201);
            case 78:
                return action(265);
            case 82:
                return action(248);
            case 85:
                return action(204);
            case 89:
                // the address book goes to 1283 and its match list (5477) opens
                return Dispatcher.handleFetchedCode(276);
            case 107:
                return action(205);
            case 141:
                return action(234);
            case 145:
                return action(202);
            case 150:
                return action(203);
            case 165:
                return action(201);
            case 179:
                return action(217);
            case 184:
                return action(206);
            case 196:
                return action(298);
            case 81:
                // The dialog closes and 59 runs only once Registry.capture() is null.
                return Registry.capture() == null ? 59 : 0;
            case 181:
                // The wait dialog of 181 ends only when the reply has filled slot 1267.
                return Registry.getSlot(1267) != null ? 290 : 0;
            case 340:
                return SignUp.poll();
            case 350:
                return BoardView.poll();
            case 353:
                return MessageSender.poll();
            case 193: {
                // the contacts picker's pages (TileLoader): loaded (0xbd) they show, an error
                // (its notice shown) closes the dialog
                int result = TileLoader.consumeResult();
                // The results map as follows: 0xbd shows the picker (284); any other non-zero
                // value closes the dialog (-1); 0 keeps waiting.
                return result == 0xbd ? 284 : (result != 0 ? -1 : 0);
            }
            default:
                return 0;
        }
    }

    /**
     * The hook of an action id; returns the next action (0 when the hook opens a screen or has
     * nothing to follow).
     */
    static final int action(int id) {
        // The top screen is read once, before the hook runs. Hooks given `screen` see the screen
        // that was on top when the action started, even after another hook in the chain opened a
        // new one.
        ScrollMenu screen = Screens.current();
        switch (id) {
            case 1:
                Dispatcher.showMainScreen();
                return 0;
            case 2:
                Dispatcher.updateFlags();
                return 0;
            case 5:
                Dispatcher.showAltScreen();
                return 0;
            case 7:
                return closeForm(screen, Dispatcher.fetchSessionStatus());
            case 8:
                Dispatcher.showFirstRun();
                return 0;
            case 10:
                Dispatcher.showDefault();
                return 0;
            case 11:
                Dispatcher.sendCredentials2();
                return 0;
            case 12:
                Dispatcher.showMainScreen();
                return 0;
            case 13:
                Dispatcher.showLock4();
                return 0;
            case 14:
                Dispatcher.showTrafficRoot();
                return 0;
            case 15:
                return Dispatcher.resetLocal();
            case 18:
                // the account menu works on the current ClientSession account (runMenuItem)
                if (hasAccount(18, true)) {
                    Dispatcher.showSetup();
                }
                return 0;
            case 19:
                Dispatcher.showAlerts();
                return 0;
            case 22:
                return Dispatcher.closeContactList();
            case 23:
                Dispatcher.showSend2();
                return 0;
            case 24:
                Dispatcher.showSend4();
                return 0;
            case 25:
                if (hasAccount(25, false)) {
                    Task.reloadScreen();
                }
                return 0;
            case 26:
                Dispatcher.clearSelection();
                return 0;
            case 27:
                return Dispatcher.getUserStatus();
            case 28:
                Dispatcher.showFriendList();
                return 0;
            case 30:
                Dispatcher.resetCounter();
                return 0;
            case 32:
                return closeForm(screen, Dispatcher.checkCounter());
            case 33:
                Dispatcher.clearLogs();
                return 0;
            case 34:
                Task.showTraffic();
                return 0;
            case 35:
                return Dispatcher.finishStartup();
            case 36:
                Dispatcher.openAccount();
                return 0;
            case 37:
                if (hasAccount(37, true)) {
                    Task.openFolders();
                }
                return 0;
            case 38:
                return Dispatcher.disableLoad();
            case 39:
                Task.updateFromList();
                return 0;
            case 40:
                Task.showCurrentScreen();
                return 0;
            case 42:
                MenuController.confirmSend();
                return 0;
            case 43:
                Task.showFolders();
                return 0;
            case 44:
                Dispatcher.showSelect();
                return 0;
            case 45:
                Dispatcher.showSend();
                return 0;
            case 46:
                Dispatcher.showSend3();
                return 0;
            case 47:
                Dispatcher.openAccountAlt();
                return 0;
            case 48:
                BufferPool.init();
                return 0;
            case 49:
                Dispatcher.showAbout();
                return 0;
            case 50:
                return Dispatcher.disableLoadAlt();
            case 51:
                return Dispatcher.getRetryError();
            case 52:
                Dispatcher.updateDefaults();
                return 0;
            case 55:
                Dispatcher.sendPing();
                return 0;
            case 56:
                Dispatcher.onReadyCurrent();
                return 0;
            case 57:
                Dispatcher.reloadSettings();
                return 0;
            case 58:
                return Dispatcher.enableState();
            case 59:
                return Dispatcher.checkImageSlots();
            case 60:
                return Dispatcher.disableState();
            case 61:
                Dispatcher.showRetry2();
                return 0;
            case 62:
                Dispatcher.showAbout2();
                return 0;
            case 63:
                Task.openChatEditor();
                return 0;
            case 84:
                // the message editor's other soft key (Task.openDraftMenu): its menu
                Task.showEditorMenu();
                return 0;
            case 64:
                return closeForm(screen, Dispatcher.checkSearch());
            case 65:
                MenuController.showNumbers();
                return 0;
            case 66:
                Dispatcher.showTask();
                return 0;
            case 69:
                Dispatcher.loadPrefs();
                return 0;
            case 70:
                return Dispatcher.checkPrefs();
            case 72:
                MenuController.refreshStatus();
                return 0;
            case 73:
                // the search results of 1316 (MessageBuilder.build rows)
                Screens.show(BufferPool.addAll(Screens.create(3110), Registry.getVector(1316)));
                return 0;
            case 75:
                MenuController.releaseBuffers();
                return 0;
            case 76:
                Dispatcher.showOwnProfile2();
                return 0;
            case 77:
                Dispatcher.showList();
                return 0;
            case 78:
                MenuController.requestSync();
                return 0;
            case 79:
                Dispatcher.showRetry();
                return 0;
            case 80:
                Dispatcher.enableAll();
                return 0;
            case 81:
                Dispatcher.showCapture();
                return 0;
            case 82:
                Task.handleSettings();
                return 0;
            case 83:
                Dispatcher.showBlank();
                return 0;
            case 85:
                Dispatcher.refreshStatusAll();
                return 0;
            case 86:
                return Dispatcher.finishSync();
            case 87:
                Dispatcher.showPing();
                return 0;
            case 89:
                Dispatcher.checkConnection();
                return 0;
            case 90:
                Dispatcher.showTerms();
                return 0;
            case 91:
                if (hasAccount(91, false)) {
                    Dispatcher.showEmailContacts();
                }
                return 0;
            case 96:
                Dispatcher.showCurrentInfo();
                return 0;
            case 302:
                // the entry's menu: its history emptied (HistoryEntry.initRecords), then its chat
                Registry.getHistoryEntry().initRecords();
                return 40;
            case 98:
                Dispatcher.showPhoneContacts();
                return 0;
            case 100:
                Dispatcher.checkConnection();
                return 0;
            case 101:
                Dispatcher.showNotes();
                return 0;
            case 102:
                Dispatcher.showMobileContacts();
                return 0;
            case 105:
                return Dispatcher.getPower();
            case 106:
                Dispatcher.showImageOrInt();
                return 0;
            case 107:
                Dispatcher.showOwnProfile();
                return 0;
            case 108:
                Dispatcher.setMultiFlag();
                return 0;
            case 110:
                Dispatcher.showHelp();
                return 0;
            case 112:
                Dispatcher.showStatusIcons();
                return 0;
            case 113:
                GpsTracker.startRecording();
                return 0;
            case 115:
                Task.submitLogin();
                return 0;
            case 116:
                Dispatcher.resetModeFlags();
                return 0;
            case 117:
                Dispatcher.showLock();
                return 0;
            case 119:
                Dispatcher.showLock2();
                return 0;
            case 122:
                Dispatcher.showLock3();
                return 0;
            case 124:
                return Dispatcher.checkImageSlotsAlt();
            case 125:
                return Dispatcher.getValidationCode();
            case 126:
                return Dispatcher.getFlagCode();
            case 127:
                Dispatcher.showDetails();
                return 0;
            case 128:
                Dispatcher.sendCredentials();
                return 0;
            case 130:
                Task.openChat();
                return 0;
            case 93:
                // quick texts from the editor menu, which Task.dispatchOp keeps open under them
            case 131:
                Dispatcher.showGrid();
                return 0;
            case 134:
                Dispatcher.showGrid2();
                return 0;
            case 95:
            case 135:
                Dispatcher.showGrid3();
                return 0;
            case 138:
                Dispatcher.showEmpty();
                return 0;
            case 139:
                Dispatcher.showFlagScreen();
                return 0;
            case 141:
                Task.checkVersion();
                return 0;
            case 142:
                Task.syncRoster();
                return 0;
            case 143:
                return Dispatcher.checkTaskState();
            case 144:
                Dispatcher.startCapture();
                return 0;
            case 145:
                Dispatcher.refreshAccount();
                return 0;
            case 146:
                Dispatcher.stopCapture();
                // 4 closes the capture popup once the capture has stopped.
                return 4;
            case 147:
                Dispatcher.initWorkflow();
                return 0;
            case 148:
                Dispatcher.showQueue4();
                return 0;
            case 149:
                return Dispatcher.checkNameSlot();
            case 150:
                Dispatcher.updateSelectedName();
                return 0;
            case 151:
                return Dispatcher.handleFetched();
            case 153:
                return Dispatcher.updateTimes();
            case 155:
                Dispatcher.toggleFlag1455();
                return 0;
            case 158:
                Dispatcher.showWarn();
                return 0;
            case 159:
                Dispatcher.updateLabel();
                return 0;
            case 160:
                MenuController.showRecordList();
                return 0;
            case 161:
                Dispatcher.showSettings();
                return 0;
            case 162:
                return Dispatcher.checkLabel();
            case 163:
                Dispatcher.appendTitle();
                return 0;
            case 165:
                Dispatcher.initImageSlot();
                return 0;
            case 166:
                Dispatcher.showIntro();
                return 0;
            case 168:
                MenuController.updateMenu();
                return 0;
            case 169:
                return Dispatcher.handleSync();
            case 170:
                Dispatcher.updateLabelAlt();
                return 0;
            case 171:
                Dispatcher.enableSomething();
                return 0;
            case 172:
                return Dispatcher.checkLabelAlt();
            case 173:
                Dispatcher.showBack();
                return 0;
            case 176:
                return Dispatcher.checkRoster();
            case 177:
                Dispatcher.clearRoster();
                return 0;
            case 178:
                Dispatcher.showChatScreen();
                return 0;
            case 179:
                Task.openMenu();
                return 0;
            case 181:
                // the reply lands in 1267 (Updates.apply); the wait dialog's poll then runs 290
                Task.clearFlags();
                Dispatcher.startFetchAndLog();
                // The flags are cleared before the fetch starts. The wait dialog is opened with
                // action 181, so its poll checks slot 1267.
                BufferPool.storeResult(181, 822);
                return 0;
            case 182:
                return Dispatcher.releaseAll();
            case 184:
                Task.resetState();
                return 0;
            case 185:
                return Dispatcher.noFailure();
            case 187:
                Dispatcher.showRetry3();
                return 0;
            case 188:
                return Dispatcher.checkSlot90();
            case 190:
                Dispatcher.showLogin();
                return 0;
            case 192:
                return Dispatcher.showTools();
            case 193:
                // a page load reads as loaded (0xbd) unless it fails
                TileLoader.clearResult();
                Dispatcher.showAlertBar();
                return 0;
            case 194:
                return Dispatcher.hideTools();
            case 195:
                Dispatcher.showPanel();
                return 0;
            case 196:
                GpsTracker.reloadConfig();
                return 0;
            case 197:
                Dispatcher.showDownloadResult();
                return 0;
            case 198:
                Dispatcher.flushRecord();
                return 0;
            case 199:
                return Dispatcher.checkBoardCode();
            case 201:
                return Dispatcher.checkIconSet();
            case 202:
                return Dispatcher.checkPendingAccount();
            case 203:
                return Dispatcher.hasNewItems();
            case 204:
                return Dispatcher.hasDraft();
            case 205:
                return Dispatcher.hasFirstItem();
            case 206:
                return Task.processPending();
            case 207:
                return Task.validateLogin();
            case 208:
                Task.clearStatus();
                return 0;
            case 209:
                if (hasAccount(209, true)) {
                    Task.startSession();
                }
                return 0;
            case 210:
                return Task.saveContacts(screen);
            case 213:
                return closeForm(screen, Task.sendCommand());
            case 214:
                return Task.tick();
            case 215:
                if (hasAccount(215, true)) {
                    Task.loadList();
                }
                return 0;
            case 216:
                return Task.collectSelected();
            case 217:
                return Task.processQueue();
            case 218:
                return Task.submitLoginResult();
            case 219:
                Task.loadConfig();
                return 0;
            case 220:
                return Task.saveLogin();
            case 223:
                Task.showEmoticons();
                return 0;
            case 225:
                Task.showSmsMenu();
                return 0;
            case 227:
                Task.showPriceForm();
                return 0;
            case 228:
                return Task.savePrice();
            case 229:
                Task.showEditorMenu();
                return 0;
            case 231:
                return Task.resetTrafficPeriod();
            case 232:
                return Task.clearFlagsResult();
            case 233:
                Task.clearFlags();
                return 0;
            case 234:
                return Task.handleUpdateResult(screen);
            case 235:
                Task.clearVersionFlags();
                return 0;
            case 236:
                Task.initFlag();
                return 0;
            case 237:
                Task.resetTrafficCounters();
                return 0;
            case 239:
                Task.clearPageState();
                return 0;
            case 240:
                Task.showRecords();
                return 0;
            case 241:
                return Task.saveRecords(screen);
            case 242:
                Task.updateNames();
                return 0;
            case 244:
                return Task.checkNames();
            case 246:
                return Task.adjustContext();
            case 247:
                return Task.runPendingTask();
            case 248:
                return Task.handleRemote(screen);
            case 249:
                Task.startListening();
                return 0;
            case 250:
                Task.stopListening();
                return 0;
            case 251:
                Task.showMemoryInfo();
                return 0;
            case 252:
                if (hasAccount(252, false)) {
                    MenuController.buildMenu();
                }
                return 0;
            case 253:
                MenuController.showMenu();
                return 0;
            case 254:
                return MenuController.applyTargets(screen);
            case 255:
                // With accounts, the chooser first (Task.updateFromList: one row per account and
                // the new-account row, which clears the current one); 152 opens the editor
                if (AccountStore.count() > 0) {
                    // The chooser runs 152 once an account is chosen. With no accounts the editor
                    // opens directly.
                    return Task.storeAndCheck(AccountStore.choices(), 152, false);
                }
                MenuController.openEditor();
                return 0;
            case 152:
                MenuController.openEditor();
                return 0;
            case 256:
                return MenuController.selectOne();
            case 257:
                return MenuController.resetDeadline();
            case 259:
                return MenuController.addChosenContact();
            case 260:
                MenuController.openNewEntry();
                return 0;
            case 261:
                MenuController.clearSelected();
                return 0;
            case 263:
                return MenuController.clearSearchFlags();
            case 264:
                MenuController.openNewEntryRecord();
                return 0;
            case 265:
                return MenuController.runSync();
            case 267:
                MenuController.showSendOptions();
                return 0;
            case 269:
                return MenuController.pollSend();
            case 270:
                MenuController.showContactOptions();
                return 0;
            case 272:
                MenuController.clearSlots();
                return 0;
            case 273:
                MenuController.clearBackground();
                return 0;
            case 274:
                MenuController.stopIfDone();
                return 0;
            case 276:
                BufferPool.reloadSettings();
                return 0;
            case 277:
                return BufferPool.loadCommands(screen);
            case 278:
                BufferPool.flushSettings();
                return 0;
            case 279:
                return BufferPool.getLimit();
            case 280:
                BufferPool.refreshStoreSize();
                return 0;
            case 281:
                BufferPool.clearFlag();
                return 0;
            case 283:
                BufferPool.checkTimeout();
                return 0;
            case 284:
                BufferPool.resetState();
                return 0;
            case 285:
                return BufferPool.loadFocusedRow(screen);
            case 310:
                return Painter.chooseGps();
            case 311:
                return Painter.scanReceivers();
            case 312:
                GpsTracker.buildSession(false, Registry.getClientSession());
                // 4 closes the screen the row was chosen from.
                return 4;
            case 286:
                return BufferPool.runPending();
            case 289:
                Dispatcher.showPending();
                return 0;
            case 290:
                Task.checkPending();
                return 0;
            case 291:
                return GpsTracker.onBack(screen);
            case 292:
                return GpsTracker.onToggle(screen);
            case 293:
                return GpsTracker.onSend(screen);
            case 294:
                return GpsTracker.openTracks();
            case 295:
                GpsTracker.onSettings();
                return 0;
            case 296:
                GpsTracker.toggleFlag();
                return 0;
            case 297:
                GpsTracker.toggleOption();
                return 0;
            case 298:
                return GpsTracker.pollPending();
            case 299:
                GpsTracker.showMessage();
                return 0;
            case 320:
                // The background picture form: its picker row keeps the file in 234, its check
                // row (cell 3936) shows and sets 235
                Registry.setInt(3936, Registry.getInt(235));
                Screens.show(Screens.create(3920));
                return 0;
            case 321:
                // processCommands runs before cell 3936 is read. The same order is used in actions
                // 385 and 387 before the form's strings are read.
                BufferPool.processCommands();
                Registry.setInt(235, Registry.getInt(3936));
                MenuController.loadBackground();
                // 6 closes the picture form once the picture is loaded.
                return 6;
            case 370: {
                // the contact page (2590) of every account; the current account stays current (an
                // entry menu's row clears it, and the page is built again all the same)
                ContactList current = Registry.getContactList();
                if (current == null && AccountStore.count() == 0) {
                    // There is no current account and no stored one, so there is no page to build.
                    return AppCommands.showError(303);
                }
                MapOverlay.refreshState();
                // The account current before refreshState is put back into the screen slot. It may
                // be null when only stored accounts exist.
                Registry.setScreenSlot(current);
                return 0;
            }
            case 371: {
                // the context menu of the focused entry of the contact page
                RichElement focused = Screens.current().getFocusedItem();
                // Only a HistoryEntry row that checkValue does not reject (-1) opens its menu
                // (168).
                return focused != null && focused.data instanceof HistoryEntry && MapOverlay.checkValue(focused.data) != -1 ? 168 : 0;
            }
            case 380:
                entryRow();
                return 62;
            case 381:
                entryRow();
                Task.clearChatFields();
                return 5;
            case 382: {
                HistoryEntry entry = entryRow();
                Task.clearChatFields();
                Registry.setString(1299, entry.getName());
                Screens.show(Screens.create(4435));
                return 0;
            }
            case 383: {
                int error = entryRow().requestRemove();
                return error != 0 ? AppCommands.showError(error) : 0;
            }
            case 384:
            case 388:
            case 389: {
                // the groups of the entry's account; the menu's kind says what the chosen one is for
                ScrollMenu menu = Screens.create(3831);
                // 384 gives kind 0 (move), 388 gives kind 1 (delete) and 389 gives kind 2
                // (rename). Select 385 reads this kind back when a group is chosen.
                menu.kind = id == 384 ? 0 : id == 388 ? 1 : 2;
                Vector groups = entryRow().session.groups;
                for (int i = 0; i < groups.size(); i++) {
                    menu.addItem(((ContactGroup) groups.elementAt(i)).buildLabel(-1));
                }
                Screens.show(menu);
                return 0;
            }
            case 385: {
                // the rename form of the chosen group (4485)
                BufferPool.processCommands();
                int error = chosenGroup.owner.checkRenameGroup(chosenGroup, Lists.trim(Registry.getString(1292)));
                // Success returns 4, which closes the rename form. An error shows its notice and
                // leaves the form open.
                return error != 0 ? AppCommands.showError(error) : 4;
            }
            case 386:
                entryRow();
                Task.clearChatFields();
                Screens.show(Screens.create(4454));
                return 0;
            case 391:
                entryRow();
                Task.clearChatFields();
                Screens.show(Screens.create(3080));
                return 0;
            case 387: {
                // the add-contact form (4454): the contact goes to the group of the focused entry
                BufferPool.processCommands();
                HistoryEntry entry = Registry.getHistoryEntry();
                int error = entry.session.checkAddContact(Lists.trim(Registry.getString(1300)), Lists.trim(Registry.getString(1299)),
                        Lists.trim(Registry.getString(1301)), entry.session.findGroup(entry), false);
                // Success returns 4, which closes the add-contact form. An error shows its notice
                // and the form stays open.
                return error != 0 ? AppCommands.showError(error) : 4;
            }
            case 340:
                SignUp.open();
                return 0;
            case 341:
                SignUp.show();
                return 0;
            case 342:
                SignUp.submit();
                return 0;
            case 54:
                MessageSender.open();
                return 0;
            case 353:
                return MessageSender.send();
            case 350:
                BoardView.open();
                return 0;
            case 351:
                BoardView.show();
                return 0;
            case 354:
                BoardView.options();
                return 0;
            case 390:
                return BoardView.mark();
            case 393:
                // the alerts screen's row: the notice, typing, transliteration, vibrate and file
                // cache flags (2900, rows to handleSelectCode as the sound and map flags')
                Screens.show(Screens.create(2900));
                return 0;
            case 401:
                // the map menu's events row: the event list for the map's labels (worker 16)
                Dispatcher.startFetchAndStore(Registry.getString(122));
                // 4 closes the map menu after the fetch has started.
                return 4;
            case 440:
                // the open message's attachment, as showMessage finds the message (a direct launch)
                GpsTracker.setLaunch(null, true, Registry.getClientSession().findRecordById(Registry.getInt(1530))
                        .getLoadedItem(Registry.getString(1346)));
                // 196 reloads the tracker configuration after the launch target is set.
                return 196;
            default:
                return 0;
        }
    }
}
