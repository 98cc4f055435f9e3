package unnamed;

/**
 * Row data of a row whose action runs over the network; such rows are underlined when focused.
 */
public final class LinkAction {

    // 0 while usable, 1 once its last run failed
    public int state;
}
