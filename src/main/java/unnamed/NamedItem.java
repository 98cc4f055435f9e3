package unnamed;

/**
 * A map object that can be found by its name (BufferPool looks objects up by getName()).
 */
interface NamedItem {
    /**
     * The name the object is looked up by in BufferPool.
     */
    public String getName();
}
