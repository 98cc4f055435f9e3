package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The sign-up form around GpsTracker's request array (slot 1267, see createEmptyRequest): a wait
 * dialog polls the array until the challenge image (element 3) arrives, the form shows it below
 * the name (1295) and the answer typed from it (1296), and OK sends the form (buildFields) with
 * the challenge id (element 6) as its token. Element 20 of the reply 0 means accepted; a new image
 * means the answer was refused and a new challenge is shown.
 */
final class SignUp {

    // Engine 340: ask for the form's fields and challenge
    public static final void open() {
        Registry.setSlot(1267, GpsTracker.createEmptyRequest());
        BufferPool.storeResult(340, 822);
    }

    // The dialog's poll: 341 once the image is in, 0 while waiting; an error is shown
    public static final int poll() {
        Object[] request = (Object[]) Registry.getSlot(1267);
        // An error is shown before acceptance is checked.
        if (request[0] != null) {
            AppCommands.showMessage(TileLoader.formatField(519, request[0]));
            return 4;
        }
        // A reply code other than 0 falls through to the image test below.
        if (request[20] != null && Integer.parseInt((String) request[20]) == 0) {
            AppCommands.showNotice(1059);
            return 4;
        }
        return request[3] != null ? 341 : 0;
    }

    // Engine 341: the form with the challenge image
    public static final void show() {
        Object[] request = (Object[]) Registry.getSlot(1267);
        Screens.show(Screens.create(1650).addItem(RichElement.createImageFrom(new Painter((Image) request[3]))));
    }

    // Engine 342: sends the filled form and waits for the reply
    public static final void submit() {
        // The form values go to slots 1295 and 1296 before they are read below.
        BufferPool.processCommands();
        Screens.goBack();
        // Read before the slot is replaced, so the challenge id comes from the shown challenge and
        // a failure lands in the array that the poll still reads.
        Object[] request = (Object[]) Registry.getSlot(1267);
        String none = Registry.getAppName();
        try {
            Registry.setSlot(1267, GpsTracker.buildFields(Lists.trim(Registry.getString(1295)), none, none, none, none, none, none, 0, 0, 0,
                    0, 0, (String) request[6], Lists.trim(Registry.getString(1296))));
        } catch (RuntimeException e) {
            // a name without '@' (TileLoader.beforeAt): the dialog's poll shows the failure, as
            // it shows the request's own
            request[0] = e;
        }
        // The same wait dialog as open(), now polling the new request.
        BufferPool.storeResult(340, 822);
    }
}
