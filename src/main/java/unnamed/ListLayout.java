package unnamed;

// The contact list layout depends on setting 243 (grouped or flat, MapOverlay and MenuController
// read it). After it changes every list and count is rebuilt.
final class ListLayout {
    /**
     * Raises both Cache flags for the rebuild described above.
     */
    public static final void update() {
        Cache.dirty = true;
        Cache.changed = true;
    }
}
