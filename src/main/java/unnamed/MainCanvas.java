package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main canvas (Registry slot 1370): paints the Screens stack through a Painter and routes keys
 * and pointer events to the top screen.
 */
public final class MainCanvas extends Canvas {

    // Pointer position at the press, and whether it has moved away since
    private int pressX;
    private int pressY;
    private boolean dragging;

    public MainCanvas() {
        // Full-screen mode is set first because it changes what getWidth and getHeight report.
        setFullScreenMode(true);
        Registry.setScreenSize(getWidth(), getHeight());
    }

    public final void beforeShow() {
        // The size is read again here because it may have changed while the canvas was hidden.
        Registry.setScreenSize(getWidth(), getHeight());
        InputState.repaintNeeded = true;
    }

    // The screens are painted on this canvas, so it is what shows the current screen
    public final Canvas getCurrentScreen() {
        return this;
    }

    protected final void sizeChanged(int w, int h) {
        Registry.setScreenSize(w, h);
        InputState.repaintNeeded = true;
    }

    // The top full screen with its title bar, then the popups above it; only the top one is active
    protected final void paint(Graphics g) {
        // Cleared before painting, so a request raised during this paint still leads to another
        // repaint.
        InputState.repaintNeeded = false;
        int w = getWidth();
        int h = getHeight();
        Painter canvas = new Painter(g);
        // The whole canvas is filled with colour 1 so nothing from the previous frame shows
        // through.
        canvas.clip(0, 0, w, h).setColor(1).fillRect(0, 0, w, h);
        // The clock width is measured again on every paint with font 1; a null string measures as
        // empty.
        Clock.clockWidth = Registry.getFontHolder(1).textWidth(Lists.nullToEmpty(Registry.getString(1259)));
        ScrollMenu[] shown = Screens.visible();
        for (int i = 0; i < shown.length; i++) {
            // Popups are painted without the full-screen frame, and only the last one painted, the
            // topmost, is marked active.
            shown[i].paint(canvas, !Screens.isPopup(shown[i]), i == shown.length - 1);
        }
    }

    protected final void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        handleKey(keyCode);
    }

    private void handleKey(int keyCode) {
        Dispatcher.flashIfEnabled();
        ScrollMenu screen = Screens.current();
        // The blank placeholder screen has no rows to move through
        if (screen == null || screen.items == null) {
            return;
        }
        switch (keyCode) {
            case KEY_NUM1:
                screen.goFirst();
                break;
            case KEY_NUM7:
                screen.goLast();
                break;
            case KEY_NUM3:
                screen.pageUp();
                break;
            case KEY_NUM9:
                screen.pageDown();
                break;
            case KEY_POUND:
                // the contact page: the focused entry's menu; a mail folder's list: its options (4643);
                // the message view (4578): the message's options (4732, MenuController.showSendOptions)
                if (screen.baseIndex == 2590) {
                    screen.nextAction = 371;
                } else if (screen.baseIndex == 1680) {
                    screen.nextAction = 354;
                } else if (screen.baseIndex == 4578) {
                    screen.nextAction = 267;
                }
                break;
            case -6:
                // left soft key
                InputState.fireSelect();
                break;
            case -7:
                // right soft key
                Screens.goBack();
                break;
            default:
                int action;
                // getGameAction throws for a code that is not a valid key; such a key is dropped
                // without a repaint.
                try {
                    action = getGameAction(keyCode);
                } catch (Throwable t) {
                    return;
                }
                if (action == UP) {
                    screen.scrollUp();
                } else if (action == DOWN) {
                    screen.scrollDown();
                } else if (action == LEFT) {
                    screen.moveUp();
                } else if (action == RIGHT) {
                    screen.moveDown();
                } else if (action == FIRE) {
                    InputState.fireSelect();
                }
                break;
        }
        // Every other key, mapped or not, ends with a repaint.
        repaint();
    }

    // A tap in the status row runs its action; other presses go to the top screen
    protected final void pointerPressed(int x, int y) {
        Dispatcher.flashIfEnabled();
        pressX = x;
        pressY = y;
        // Each press starts as a tap until it moves far enough.
        dragging = false;
        ScrollMenu screen = Screens.current();
        if (screen != null && screen.items != null) {
            int action;
            // A non-zero action from the status row takes the press; only zero passes it on to the
            // screen.
            if ((action = MenuController.getOffset(x, y)) != 0) {
                screen.nextAction = action;
            } else {
                screen.handlePointerPress(x, y);
            }
        }
        repaint();
    }

    protected final void pointerDragged(int x, int y) {
        // Moves of a few pixels are taken as a shaky tap, not a drag
        if (!dragging && Lists.abs(x - pressX) + Lists.abs(y - pressY) < 6) {
            return;
        }
        dragging = true;
        ScrollMenu screen = Screens.current();
        if (screen != null && screen.items != null) {
            screen.handleDrag(x, y, x, y);
        }
        repaint();
    }

    protected final void pointerReleased(int x, int y) {
        ScrollMenu screen = Screens.current();
        if (screen != null && screen.items != null) {
            screen.handlePointerRelease(x, y, x, y, dragging);
        }
        // Cleared only after the release is handled, so the screen still learns whether this
        // gesture was a drag.
        dragging = false;
        repaint();
    }

    /**
     * Worker 28, args[0] the MainCanvas: while it is the canvas in slot 1370, runs the UI event queue
     * (Registry vector 1262) and repaints when something asked for it.
     */
    public static final void handle(Object[] args) {
        MainCanvas canvas = (MainCanvas) args[0];
        // The loop ends once another canvas is in slot 1370.
        while (Registry.getMainCanvas() == canvas) {
            Object event;
            // All queued events are applied before the flags are checked.
            while ((event = TileLoader.dequeueCommand()) != null) {
                apply(event);
            }
            if (Focus.ready) {
                Focus.ready = false;
                InputState.repaintNeeded = true;
            }
            if (Cache.dirty) {
                Cache.dirty = false;
                InputState.repaintNeeded = true;
            }
            // A network job started or ended (slot 1402), so the busy text changes
            if (MenuController.takeEntriesChanged()) {
                InputState.repaintNeeded = true;
            }
            // The map view moved or zoomed
            if (MapState.viewChanged) {
                MapState.viewChanged = false;
                InputState.repaintNeeded = true;
            }
            if (InputState.repaintNeeded) {
                // Only a repaint request; paint itself clears the flag.
                canvas.repaint();
            }
            try {
                // At most about 20 passes a second; an interrupt only cuts one sleep short.
                Thread.sleep(50L);
            } catch (Throwable t) {
            }
        }
    }

    // Texts are shown in a popup; the move markers (slots 1263..1266) move the top screen; a row a
    // chooser has set (GpsTracker.openLinkImpl, Task.selectIndex) brings its screen back to the top
    private static void apply(Object event) {
        ScrollMenu screen = Screens.current();
        if (event instanceof RichElement) {
            // a contact checked or cleared in the contacts picker joins or leaves the picks
            if (screen != null && screen.baseIndex == 5527 && ((RichElement) event).kind == 2) {
                BufferPool.addItemEntry((RichElement) event);
                BufferPool.listChanged = true;
            }
            // Every row event goes to backTo, also those that were not added to the picks.
            Screens.backTo(event);
        } else if (event instanceof String) {
            // The note is 8 pixels narrower than slot 1552 and half the usable height tall.
            ScrollMenu note = new ScrollMenu(0, 0, Registry.getInt(1552) - 8, Registry.getUsableHeight() >> 1, false);
            Screens.showPopup(note.addLabel((String) event));
        } else if (screen != null && screen.items != null && event instanceof int[] && ((int[]) event).length == 1) {
            switch (((int[]) event)[0]) {
                case 1:
                    screen.moveUp();
                    break;
                case 2:
                    screen.moveDown();
                    break;
                case 3:
                    screen.scrollUp();
                    break;
                case 4:
                    screen.scrollDown();
                    break;
                default:
                    break;
            }
        }
        // Every event, even an ignored one, asks for a repaint.
        InputState.repaintNeeded = true;
    }
}
