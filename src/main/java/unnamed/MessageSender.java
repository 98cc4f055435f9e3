package unnamed;

/**
 * Mail compose tools. The compose form (screen 4854) is filled by RequestTask.prepareSubmit and
 * read back by RequestTask.validateList (recipients 1350, copies 1353, subject 1351, text 1352,
 * attached files 1407, forwarded attachments 1408); send() posts them to the mail address.
 */
final class MessageSender {

    /**
     * Shows the attachment list of the compose form (screen 4854) with the rows already picked,
     * while tools mode (flag 1604, set by Dispatcher.showTools) stays on.
     */
    public static final void openTools() {
        Screens.show(Screens.create(4854));
        TileLoader.markReady();
    }

    // Engine 54: the compose form (RequestTask.applyAll), its rows showing what prepareSubmit left
    // in the slots
    public static final void open() {
        RequestTask.applyAll();
    }

    // Engine 353: the form's rows are read back and checked, then the mail is posted; without a
    // recipient the form stays under notice 868
    public static final int send() {
        // Non-zero means a check failed; nothing is posted and the form stays.
        if (RequestTask.validateList() != 0) {
            return 0;
        }
        PacketBuffer body = BufferPool.newPacket();
        int[] names = { 73528, 73529, 73530, 73531, 73532, 73533 };
        int[] slots = { 1350, 1353, 1351, 1352, 1407, 1408 };
        // names and slots are parallel arrays; a null slot is sent as an empty value.
        for (int i = 0; i < names.length; i++) {
            body.appendAsciiRaw(i > 0 ? "&" : "").appendVarInt(names[i]).appendAsciiRaw("=")
                    .appendAsciiRaw(Encoder.urlEncode(Lists.nullToEmpty(Registry.getString(slots[i]))));
        }
        HttpRequests.submit(Net.build(BufferPool.newPacket().appendVarInt(2230900).appendVarInt(270132).takeString(), body));
        BufferPool.storeResult(353, 822);
        return 0;
    }

    // The send dialog's poll: the reply closes it and the form; an error shows its notice and
    // closes only the dialog, so the form stays under the notice
    public static final int poll() {
        Object[] reply;
        if ((reply = Net.poll(HttpRequests.pendingRequest())) == null) {
            return 0;
        }
        if (Task.handleSelectedOs(reply) != 0) {
            return -1;
        }
        // Only a reply without an error closes the form here.
        Screens.goBack();
        return 4;
    }
}
