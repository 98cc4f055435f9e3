package unnamed;

/**
 * A named job.
 */
interface Task2 {
    String getName();
}
