package unnamed;

/**
 * Title bar clock.
 */
public final class Clock {

    // Width in pixels of the clock text; the MainCanvas measures it before each paint
    public static int clockWidth;
}
