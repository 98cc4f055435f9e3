package unnamed;

// Applies the reply of the background update check (Dispatcher.fetchAndLog): the reply is handed
// to the update slots (1267) in the shape Task.checkPending reads, element 0 being the reply text
// of version and address.
final class Updates {
    public static final void apply(PacketBuffer reply) {
        // An empty reply leaves slot 1267 as it was, so an earlier reply stays readable.
        if (reply.size > 0) Registry.setSlot(1267, Lists.arrayOf(reply, null, null));
    }
}
