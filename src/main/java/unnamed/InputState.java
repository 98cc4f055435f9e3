package unnamed;

/**
 * Input state shared by the canvas and the screens.
 */
public final class InputState {

    // Set when the screens must be painted again; the MainCanvas clears it when it repaints
    public static boolean repaintNeeded;

    /**
     * Selects the focused row of the top screen: a row with its own action (check, edit, options,
     * link) runs it; any other row hands its value to the Engine, which runs it as an action.
     */
    public static final void fireSelect() {
        ScrollMenu screen = Screens.current();
        if (screen != null) {
            RichElement row = screen.getFocusedItem();
            // A negative result means the row has no action of its own. A screen with no focused
            // row also falls through to the Engine.
            if (row == null || row.execute(screen) < 0) {
                Engine.select(screen, screen.getFocusedValue());
            }
        }
        // Set even when there is no screen.
        repaintNeeded = true;
    }
}
