package unnamed;

/**
 * Row data of a row that opens a target; such rows are underlined when focused.
 */
public final class LinkTarget {
}
