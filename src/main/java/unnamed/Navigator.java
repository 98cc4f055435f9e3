package unnamed;

/**
 * Closes screens on the Screens stack and hands actions to the top one.
 */
public final class Navigator {

    // Closes the top screen only when it is a popup (a tap outside it, a menu before its action)
    public static final void dismiss() {
        ScrollMenu top = Screens.current();
        // A full screen on top is left open.
        if (top != null && Screens.isPopup(top)) {
            Screens.goBack();
        }
    }

    // Asks for action id to run next on the top screen
    public static final void requestAction(int action) {
        ScrollMenu top = Screens.current();
        if (top != null) {
            top.nextAction = action;
        }
        // A repaint is asked for even when no screen is open.
        InputState.repaintNeeded = true;
    }
}
