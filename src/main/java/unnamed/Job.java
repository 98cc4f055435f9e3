/*
 * Holds the connection fields and map-item values of one named job, and its static execute runs a
 * two-request paged fetch for a shared State. Each request is built by report, which saves the
 * request handle through Task.saveState, and fetchResult then takes that handle back and waits for
 * the reply, so the two calls must stay paired in that order. Parsed replies land in env[5] and
 * env[3], an error code in env[4], and State moves to 1 on error and to 2 at the end.
 */
package unnamed;

public final class Job
        implements NamedJob, MapItem {

    public String path;
    public String host;
    public String fragment;
    public String query;
    public int port;

    private boolean active;
    private int priority;
    private int mode;
    private String jobName;
    private int kind;
    private KeyedPairCache sink;

    /**
     * A new job starts active with its own KeyedPairCache for per-index coordinates.
     */
    public Job(String jobName, int priority, int kind, String host, String path, String query, String fragment, int port, int mode) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        this.jobName = jobName;
        this.kind = kind;
        this.priority = priority;
        this.host = host;
        this.path = path;
        this.query = query;
        this.fragment = fragment;
        this.port = port;
        this.mode = mode;
        this.active = true;
        this.sink = new KeyedPairCache();
    }

    public final int getMapKind() {
        return 7;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Showing the job clears active and hiding it sets it again.
     */
    public final void onShow() {
        active = false;
    }

    public final void onHide() {
        active = true;
    }

    /**
     * Map coordinates reuse priority as X and kind as Y.
     */
    public final int getMapX() {
        return priority;
    }

    public final int getMapY() {
        return kind;
    }

    /**
     * The label is prefix 449, the port, a plural-form word taken from slot 446 plus
     * Lists.pluralIndex(port), and a closing parenthesis.
     */
    public final String getLabel() {
        String prefix = Registry.getString(449);
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer()
                .append(prefix)
                .append(port)
                .append(Registry.getString(446 + Lists.pluralIndex(port)))
                .append(')'));
    }

    public final int getLayer() {
        return mode;
    }

    public final boolean isEnabled() {
        return true;
    }

    public final int mapXAt(int index) {
        return sink.firstFor(index, this);
    }

    public final int mapYAt(int index) {
        return sink.secondFor(index, this);
    }

    public final String getName() {
        return jobName;
    }

    public Job() {
    }

    /**
     * env[0] must be a State. With currentPage 4, a state that is not dirty and not a first load
     * gives page 5 for the first request and 6 for the second; a dirty state gives 4 and then 3.
     */
    public static void execute(Object[] env) {
        int page = TileLoader.currentPage;
        State state;
        if (!(state = (State) env[0]).dirty) {
            if (!TileLoader.isFirstLoad()) {
                ++page;
            }
        }
        report(env, page);
        fetchResult(env, 5);
        // The second page moves up when state is inactive and down when it is active.
        if (!state.dirty) {
            ++page;
        } else {
            page--;
        }
        report(env, page);
        fetchResult(env, 3);
        // The final state is set under the state's lock, and onResponse runs only if the state is
        // enabled.
        synchronized (state) {
            state.setState(2);
            if (state.enabled) {
                TileLoader.onResponse(state);
            }
        }
    }

    /**
     * checkState runs before the request is built. The query carries the page and the rows per
     * page, twice halfPageRows, so 10 half rows ask for 20.
     */
    private static void report(Object[] env, int page) {
        Dispatcher.doNothing();
        ((State) env[0]).checkState();
        int rowsPerPage = TileLoader.halfPageRows << 1;
        String base = Registry.getString(2230900);
        Task.saveState(HttpRequests.request(BufferPool.acquireStringBuffer()
                .append(base)
                .append(Registry.getString(1313674))
                .append(Registry.getString(789758))
                .append(Registry.getString(1248302))
                .append(Registry.getString(527663))
                .append(Registry.getString(663062))
                .append(Registry.getString(1182461))
                .append(Registry.getString(527671))
                .append(TileLoader.getCurrentUrl())
                .append(Registry.getString(396918))
                .append(TileLoader.internString(Integer.toString(page)))
                .append(Registry.getString(462460))
                .append(TileLoader.internString(Integer.toString(rowsPerPage)))));
    }

    private static void fetchResult(Object[] env, int index) {
        State state;
        (state = (State) env[0]).checkState();
        Object[] reply;
        while ((reply = HttpRequests.getResponse(Task.takeState())) == null) ;
        Object decoded = null;
        // A reply that fails to parse still stores null into env[index].
        try {
            decoded = Painter.parse(((PacketBuffer) reply[3]).copyRemainder());
        } catch (Throwable t) {
            // Ignore the error.
        }
        // Under the lock, readers of the state see the stored result and any error code together;
        // a nonzero code from the reply goes to env[4] and moves the state to 1.
        synchronized (state) {
            env[index] = decoded;
            int code = Task.handleSelectedOs(reply);
            if (code != 0) {
                env[4] = new Integer(code);
                state.setState(1);
            }
        }
    }
}
