package unnamed;

/**
 * A named job.
 */
interface NamedJob {
    /**
     * Name of the job; MapRecord returns its title, which may be null.
     */
    String getName();
}
