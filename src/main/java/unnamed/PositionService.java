package unnamed;

/**
 * The kind-3 account: a session with the position service (setting 125 names its address). Its
 * frames are the second framing of Dispatcher (a type byte, a little-endian length, then for type
 * 4 the session id, a code and the payload; type 6 is empty). It signs in with code 1 (login and
 * password); the service answers with its settings (code 1, Dispatcher.readConfig: timers 5 and 3,
 * the query interval, timer 8), its level (code 2, readConfigShort) and places (code 3,
 * PositionAccount.merge). Timer 3 sends an empty frame to keep the line, timer 8 asks for the places
 * around the own position (code 3), and timer 5 ends a session the service has not answered.
 * Images go out through PositionAccount.submit as code 2 frames (imageFrame).
 */
final class PositionService extends PositionAccount {

    private final PacketBuffer input = BufferPool.newPacket();

    // Places come as map objects; the account keeps one empty group
    PositionService(int id, String name, String password) {
        super(id, name, password);
        defaultGroup = new MenuGroup(this, 0, 0, Registry.getString(1041));
    }

    PositionService(PacketBuffer buffer) {
        super(buffer);
        // An int stored ahead of the group is read and dropped, so the group is read from the
        // right position.
        buffer.readInt();
        defaultGroup = new MenuGroup(this, buffer);
    }

    // A code-2 frame with the image bytes, as the capture fills slot 3 of an image send
    public static final PacketBuffer imageFrame(byte[] image) {
        return Dispatcher.buildLengthPacket((byte) 2, BufferPool.newPacket().appendRange(image, 0, image.length));
    }

    public final void onLoaded() {
        // State 1 connects and sends the login frame once. State 2 then waits for the settings
        // reply.
        if (state == 1) {
            pendingTask = new RequestTask(Registry.getString(125));
            pendingTask.send(Dispatcher.buildLengthPacket((byte) 1,
                    BufferPool.newPacket().appendPrefixedAscii(name).appendAsciiRaw(password)));
            // Timer 5 starts at login, so a service that never answers still ends the session.
            Dispatcher.markTime(5);
            state = 2;
        }
        if (pendingTask == null || state <= 0) {
            return;
        }
        int taskState;
        // A negative task state ends the session before any reading.
        if ((taskState = pendingTask.getState()) < 0) {
            finishTask();
            return;
        }
        // Nothing to read before the socket is open
        if (taskState == 2) {
            pendingTask.receive(input);
        }
        PacketBuffer frame;
        while ((frame = input.readFrameOrNull()) != null) {
            // Every complete frame restarts timer 5. Only type 4 frames are read further; other
            // types only count as activity.
            Dispatcher.markTime(5);
            if (frame.readByte() == 4) {
                frame.skip(3);
                int code = frame.readByte();
                if (code == 1) {
                    Dispatcher.readConfig(frame);
                    Dispatcher.markTime(3);
                    Dispatcher.markTime(8);
                    // State 100 is the signed-in state: getKind reports 1 and the timer 8 and
                    // timer 3 sends start.
                    state = 100;
                } else if (code == 2) {
                    Dispatcher.readConfigShort(frame);
                } else if (code == 3) {
                    merge(frame);
                }
            }
        }
        // The timeout is checked first, and the places query before the empty frame, so at most
        // one frame goes out per call.
        if (Dispatcher.isTimedOut(5)) {
            finishTask();
        } else if (state == 100 && Dispatcher.isTimedOut(8)) {
            Dispatcher.markTime(8);
            // Sends the map centre as longitude,latitude text.
            tryWrite(Dispatcher.buildLengthPacket((byte) 3, BufferPool.newPacket().appendStringRaw(
                    Images.formatLongitude(MapState.centreX)).appendByte(',').appendStringRaw(Images.formatLatitude(MapState.centreY))));
        } else if (state == 100 && Dispatcher.isTimedOut(3)) {
            Dispatcher.markTime(3);
            tryWrite(Dispatcher.buildPacketZero());
        }
    }

    public final int getStatusCode() {
        resetTaskState();
        return 0;
    }

    public final int getListType() {
        return 3;
    }

    public final int getKind() {
        // Reports 1 only after the settings reply. While connecting it reports 0.
        return state == 100 ? 1 : 0;
    }

    public final ContactGroup newIgnoreGroup() {
        return new MenuGroup(this, -1, 0, Registry.getString(1042));
    }

    public final ContactGroup newHiddenGroup() {
        return new MenuGroup(this, -1, 0, Registry.getString(1044));
    }

    public final ContactGroup newPendingGroup() {
        return new MenuGroup(this, -1, 0, Registry.getString(1043));
    }

    public final ContactGroup newNotInListGroup() {
        return new MenuGroup(this, -1, 0, Registry.getString(1045));
    }

    // The service keeps no contact list
    public final HistoryEntry createContact(String id) {
        return null;
    }

    public final int addContactRecord(Object record) {
        // Every contact operation reports 303, the same code submit shows when no kind-3 account
        // exists.
        return 303;
    }

    public final int checkContact(HistoryEntry entry) {
        return 303;
    }

    public final int checkToggleIgnore(HistoryEntry entry) {
        return 303;
    }

    public final int checkToggleVisible(HistoryEntry entry) {
        return 303;
    }

    public final int checkToggleInvisible(HistoryEntry entry) {
        return 303;
    }

    /**
     * Empty: setting a mode has no effect on this account.
     */
    public final void setMode(int mode) {
    }
}
