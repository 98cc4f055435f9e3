/*
 * Keeps static paging state for a scrolling list that loads neighbouring pages in the background.
 * start, startInactive and markDirty cancel any pending TaskState and queue a new one through
 * CommandWorker 37. navigateTo watches the focused key and queues a forward or backward load when
 * the focus nears either end of the loaded items. executeTask fetches pages through
 * ScrollMenu.fetchPages. processTask, reached from checkBoundary or handleTask, merges the fetched
 * pages with the session's current board, moves currentPage and publishes the result. Callers poll
 * takeErrorCode, which reports each result once.
 */
package unnamed;

import java.util.Vector;

public abstract class PageNavigator {
    private static boolean dirty;
    /**
     * 1-based; every page spans pageSize << 1 items in the absolute index.
     */
    public static int currentPage;
    /**
     * Total item count of the last kept board; navigateTo derives the page count from it.
     */
    public static int position;
    public static int count;
    public static int pageSize;
    /**
     * How close to either edge of the loaded items the focus must come to trigger a prefetch.
     */
    private static int prefetchCount;
    /**
     * At most one load is tracked; state 3 means cancelled, and processTask clears the field.
     */
    private static TaskState pendingTask;
    /**
     * Index and key of the last focused item. A repeat of the same index is ignored, and lastKey
     * is saved to registry entry 1345 when a task is processed.
     */
    private static int lastIndex;
    private static String lastKey;
    private static boolean resultReady;
    /**
     * True from start until the first processed task, so that load does not advance currentPage.
     */
    private static boolean initialLoad;
    private static boolean active;
    private static boolean loading;
    private static Integer errorCode;

    static {
        dirty = false;
        active = false;
        currentPage = 1;
        position = 0;
        count = 0;
        pageSize = 10;
        prefetchCount = 5;
        lastIndex = 0;
    }

    public static final boolean isLoading() {
        return loading;
    }

    /**
     * Runs the fetch for one task's args; loading is cleared on exit even when the fetch throws.
     */
    public static final void executeTask(Object[] args) {
        try {
            errorCode = null;
            resultReady = false;
            ScrollMenu.fetchPages(args);
        } catch (Throwable e) {
            // The error code is taken from args[4] only when the pending task is in state 1 and
            // the code is non-zero; otherwise a generic lookup code is used only on a screen of
            // style 41 (a wait dialog, which ScrollMenu.handlePointerPress keeps open), and
            // elsewhere the failure of a cancelled task or a background prefetch stays silent.
            if ((pendingTask != null && pendingTask.state == 1) || Screens.current().style != 41) {
                if (pendingTask != null && pendingTask.state == 1
                        && (errorCode = (Integer) pendingTask.args[4]) != null
                        && errorCode.intValue() != 0) {
                    resultReady = true;
                }
            } else {
                errorCode = new Integer(AppCommands.lookupCode(937));
                resultReady = true;
            }
            pendingTask = null;
        } finally {
            loading = false;
        }
    }

    /**
     * Cancels any pending task before replacing it; one already cancelled (cancelPending) is
     * replaced as it is, since setState throws on it.
     */
    public static final void start() {
        if (pendingTask != null && pendingTask.state != 3) {
            pendingTask.setState(3);
        }

        pendingTask = new TaskState();
        pendingTask.backward = false;
        pendingTask.running = true;
        active = true;
        pendingTask.initial = true;
        currentPage = 1;
        initialLoad = true;
        new CommandWorker(37, createTaskArgs(pendingTask));
    }

    public static void deactivate() {
        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Same as start, but the task's initial flag stays false and active becomes false, so page
     * boards are later looked up in the raw pages rather than built empty.
     */
    public static final void startInactive() {
        if (pendingTask != null && pendingTask.state != 3) {
            pendingTask.setState(3);
        }

        pendingTask = new TaskState();
        pendingTask.backward = false;
        pendingTask.running = true;
        active = false;
        currentPage = 1;
        initialLoad = true;
        new CommandWorker(37, createTaskArgs(pendingTask));
    }

    /**
     * Looks the key up in the ordered keys of the board selected by registry entry 1530; returns
     * -1 when absent.
     */
    private static final int indexOf(String key) {
        Vector keys = Registry.getClientSession().findRecordById(Registry.getInt(1530))
                .orderedKeys();

        for (int i = 0; i < keys.size(); i++) {
            if (TileLoader.sameString(key, (String) keys.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For example, page 3 with pageSize 10 and local index 5 gives 2 * 20 + 5 = 45.
     */
    public static final int toAbsoluteIndex(int localIndex) {
        return (currentPage - 1) * (pageSize << 1) + localIndex;
    }

    /**
     * Reloads without resetting currentPage or initialLoad, and leaves dirty set until clearDirty.
     */
    public static final void markDirty() {
        if (pendingTask != null && pendingTask.state != 3) {
            pendingTask.setState(3);
        }
        pendingTask = new TaskState();
        pendingTask.backward = false;
        pendingTask.running = true;
        dirty = true;
        new CommandWorker(37, createTaskArgs(pendingTask));
    }

    /**
     * Returns 0 for an empty key or for the same index as last time. Otherwise it moves the scroll
     * bar, decides whether the focus is close enough to an edge to prefetch, and returns
     * checkBoundary's result.
     */
    public static final int navigateTo(String key) {
        if (!Lists.hasText(key)) {
            return 0;
        }
        boolean nearBegin = false;
        boolean nearEnd = false;
        int index = indexOf(key);
        if (index == lastIndex) {
            return 0;
        } else {
            ScrollMenu screen = Screens.current();
            Vector items = screen.items;
            // Ceiling of position over the page span, e.g. position 45 with a span of 20 gives 2 +
            // 1 = 3 pages.
            int totalPages = position / (pageSize << 1) + (position % (pageSize << 1) == 0 ? 0 : 1);
            screen.setScrollBarRange(position, toAbsoluteIndex(index));
            Cache.dirty = true;
            // Near the start means within prefetchCount of index 0 on any page after the first.
            // Near the end needs at least two more pages after the current one and an index within
            // prefetchCount of the last item, one item earlier on page 1; e.g. 40 items on page 1
            // trigger from index 34.
            if (index < prefetchCount && currentPage > 1) {
                nearBegin = true;
            } else if (currentPage + 2 <= totalPages) {
                if (currentPage == 1
                        && index >= items.size() - 1 - prefetchCount) {
                    nearEnd = true;
                } else if (currentPage < totalPages - 1
                        && index >= items.size() - prefetchCount) {
                    nearEnd = true;
                }
            }

            lastIndex = index;
            lastKey = key;
            if (!nearBegin && !nearEnd) {
                return 0;
            } else {
                // A cancelled task is dropped. A live task heading the other way is cancelled,
                // while one heading the wanted way is kept rather than restarted.
                if (pendingTask != null && pendingTask.state == 3) {
                    pendingTask = null;
                }
                if (pendingTask == null || (pendingTask.backward && nearBegin)
                        || (!pendingTask.backward && nearEnd)) {
                    ;
                } else {
                    pendingTask.setState(3);
                }
                // The new task's direction follows nearBegin, and its initial flag copies active.
                if (pendingTask == null || pendingTask.state == 3) {
                    loading = true;
                    pendingTask = new TaskState();
                    pendingTask.initial = active;
                    pendingTask.backward = nearBegin;
                    new CommandWorker(37, createTaskArgs(pendingTask));
                }
                return checkBoundary(index);
            }
        }
    }

    /**
     * Returns 41 when the focus is on the first item or on the last one, which on page 1 is
     * items.size() - 2, e.g. 38 of 40. At those edges, under the task's lock, a task in state 1 or
     * 2 is processed at once and one in state 0 is flagged running. Returns 0 when there is no
     * task.
     */
    private static int checkBoundary(int index) {
        if (pendingTask == null) {
            return 0;
        } else {
            int result = 0;
            synchronized (pendingTask) {
                Vector items = Screens.current().items;
                boolean atStart = false;
                boolean atEnd = false;
                if (index == 0) {
                    atStart = true;
                    result = 41;
                } else if (index == items.size() - (currentPage == 1 ? 2 : 1)) {
                    atEnd = true;
                    result = 41;
                }
                if (atStart || atEnd) {
                    int state = pendingTask.state;
                    if (state != 2 && state != 1) {
                        if (state == 0) {
                            pendingTask.running = true;
                        }
                    } else {
                        processTask(pendingTask);
                    }
                }

            }
            return result;
        }
    }

    /**
     * Initial tasks get an empty board. Otherwise member 8 of the raw page is scanned for the
     * entry whose int field 0 equals type, and boardData stays null when none matches.
     */
    private static Board buildPageState(int type, Object rawPage, TaskState task) {
        if (task.initial) {
            return new Board();
        }
        Vector boardList = (Vector) Painter.member(rawPage, 8);
        Object boardData = null;
        for (int i = 0; i < boardList.size(); i++) {
            Object candidate = boardList.elementAt(i);
            if (Painter.getIntField(candidate, 0) == type) {
                boardData = candidate;
                break;
            }
        }

        return new Board(boardData);
    }

    /**
     * 0 when nothing is ready; otherwise the stored code, or 43 when none is stored. The success
     * path of processTask sets resultReady without touching errorCode.
     */
    public static int takeErrorCode() {
        if (resultReady) {
            resultReady = false;
            return errorCode != null ? errorCode.intValue() : 43;
        }
        return 0;
    }

    /**
     * Runs over each key the two boards share whose target message is local. The source message
     * takes the inverse of the target's editable state as flag 4 and copies its flag 64, then
     * replaces the target's entry. The target then marks the source's selected keys and takes the
     * source's order and byKey.
     */
    private static void mergePageState(Board target, Board source) {
        Vector targetKeys = target.orderedKeys();
        Vector sourceKeys = source.orderedKeys();

        for (int i = 0; i < targetKeys.size(); i++) {
            String targetKey = (String) targetKeys.elementAt(i);
            for (int j = 0; j < sourceKeys.size(); j++) {
                String sourceKey;
                if (TileLoader
                        .sameString(sourceKey = (String) sourceKeys.elementAt(j), targetKey)) {
                    BoardMessage targetMsg = target.getItem(targetKey);
                    BoardMessage sourceMsg = source.getItem(sourceKey);
                    if (targetMsg.local) {
                        sourceMsg.setFlag(4, !targetMsg.isEditable());
                        sourceMsg.setFlag(64, targetMsg.hasFlag(64));
                        target.put(sourceKey, sourceMsg);
                    }
                }
            }
        }

        if (source.selected != null) {
            Vector selected = source.selected;
            for (int i = 0; i < selected.size(); i++) {
                target.mark((String) selected.elementAt(i));
            }
        }
        target.order = source.order;
        target.byKey = source.byKey;
    }

    /**
     * Puts every source entry into the target, replacing any entry under the same key.
     */
    private static void copyPageState(Board target, Board source) {
        Vector sourceKeys = source.orderedKeys();
        for (int i = 0; i < sourceKeys.size(); i++) {
            String key = (String) sourceKeys.elementAt(i);
            target.put(key, source.getItem(key));
        }
    }

    public static void setPosition(int value) {
        position = value;
    }

    /**
     * Only a task in state 2 changes anything, and every call ends with pendingTask cleared
     * whatever the state or outcome.
     */
    private static void processTask(TaskState task) {
        try {
            ClientSession session = Registry.getClientSession();
            // Initial tasks use type -1 for the board lookup and get empty page boards.
            int type = !task.initial ? Registry.getInt(1530) : -1;
            Board board = session.findRecordById(type);
            Registry.setString(1345, lastKey);
            Board kept = null;
            if (task.state == 2) {
                Object[] args = task.args;
                Object page1Raw = args[3];
                Object page2Raw = args[5];
                Board page1 = buildPageState(type, page1Raw, task);
                Board page2 = buildPageState(type, page2Raw, task);
                if (task.initial) {
                    page1.update((Vector) page1Raw);
                    page2.update((Vector) page2Raw);
                } else {
                    page1.refresh(page1Raw);
                    page2.refresh(page2Raw);
                }

                mergePageState(page1, board);
                mergePageState(page2, board);
                // Backward keeps page1 with page2 folded into it and steps back a page. Forward
                // keeps page2 with page1 folded in and steps ahead, except on the initial load,
                // where page 1 is already current.
                if (task.backward) {
                    currentPage--;
                    copyPageState(page1, page2);
                    kept = page1;
                } else {
                    if (!initialLoad) {
                        currentPage++;
                    }

                    copyPageState(page2, page1);
                    kept = page2;
                }

                if (initialLoad) {
                    initialLoad = false;
                }

                // The new total feeds navigateTo's page arithmetic on the next focus change.
                position = kept.total;
                count = kept.orderedKeys().size();
                session.replacePending(kept);
                Registry.setBoolean(1603, task.backward);
                resultReady = true;
                Registry.setInt(1530, kept.type);
                if (task.initial) {
                    kept.name = Registry.getString(1020);
                }

                if (currentPage == 1) {
                    kept.rebuildOrder();
                }
            }
        } catch (Throwable t) {
            errorCode = new Integer(AppCommands.lookupCode(937));
            resultReady = true;
        }
        pendingTask = null;
    }

    /**
     * Marks the pending task cancelled but leaves it in place; a second call while it is still
     * pending throws from setState.
     */
    public static void cancelPending() {
        TaskState task;
        if ((task = pendingTask) != null) {
            task.setState(3);
        }
    }

    public static void handleTask(TaskState task) {
        processTask(task);
    }

    private static void fillTaskArgs(Object[] args) {
        ClientSession session = Registry.getClientSession();
        int type = Registry.getInt(1530);
        Board board = session.findRecordById(type);
        args[1] = new Integer(type);
        args[2] = board.orderedKeys();
    }

    /**
     * Slot 0 holds the task, slot 1 the board type and slot 2 its ordered keys. processTask reads
     * slots 3 and 5 as the two raw pages, and executeTask reads slot 4 as the error code. The task
     * keeps a reference to the same array.
     */
    private static Object[] createTaskArgs(TaskState state) {
        Object[] args = new Object[] { state, null, null, null, null, null };
        state.args = args;
        fillTaskArgs(args);
        return args;
    }

    public static boolean isInitialLoad() {
        return initialLoad;
    }

    public static boolean isDirty() {
        return dirty;
    }

    /**
     * Always returns false.
     */
    public static boolean clearDirty() {
        dirty = false;
        return false;
    }
}
