package unnamed;

/**
 * Receives each element a markup reader has parsed from a stream (Task.openReader, worker 29).
 * ChatSession queues them for its state machine.
 */
interface NodeSink {

    /**
     * Called once for each element the reader completes.
     */
    void enqueue(XmlNode node);
}
