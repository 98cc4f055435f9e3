package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ProtocolSession extends ContactList {
	public int serverId;

	private int sequence2;
	private byte[] keyData;
	public String[] pendingArgs;

	public int auxValue;
	public int activeCount;

	private Hashtable flagOverrides;
	private Hashtable modeOverrides;
	private Hashtable levelOverrides;


	private int currentLevel;
	private int requestedLevel;
	private int mode;
	private boolean authenticated;

	public final int getListType() { return 1; }

	public final int updateIdentity(String name, String description) {
		int code;
		if ((code = super.updateIdentity(name, description)) != 0) {
			return code;
		}
		return 0;
	}

	public ProtocolSession(int i, String s, String s1) {
		super(i, s, s1);
		result = -1;
		remoteId = 0;
		currentLevel = 4;
		Folder d1;
		(d1 = new Folder(this, 0, Registry.getString(1041))).collapsed = true;
		defaultGroup = d1;
		flagOverrides = new Hashtable();
		modeOverrides = new Hashtable();
		levelOverrides = new Hashtable();
	}


	public ProtocolSession(PacketBuffer bk1) {
		super(bk1);
		// the level is stored in the upper half of the saved remoteId
		currentLevel = remoteId >>> 16;
		// A stored level outside 1..5 falls back to 4, the same default the other constructor
		// uses.
		if (currentLevel <= 0 || currentLevel > 5)
			currentLevel = 4;
		// Keeps only the lower 16 bits so remoteId holds just the mode once the level has been taken
		// out.
		remoteId &= 65535;
		// Groups are read in stored order, and the default group's record must come after them,
		// matching what writeList writes.
		for (int h2 = bk1.readInt(); --h2 >= 0;)
			addGroup(new Folder(this, bk1));

		Folder d1;
		(d1 = new Folder(this, bk1)).collapsed = true;
		defaultGroup = d1;
		flagOverrides = new Hashtable();
		modeOverrides = new Hashtable();
		levelOverrides = new Hashtable();
	}

	public final ContactList writeList(PacketBuffer bk1, boolean full, boolean incremental) {
		// Packs the level into the upper 16 bits of remoteId before saving, mirroring the unpacking
		// in the reading constructor; e.g. level 4 with remoteId 32 is saved as 4<<16 + 32 = 262176.
		remoteId = (remoteId & 65535) + (currentLevel << 16);
		ContactList list = super.writeList(bk1, full, incremental);
		// Once written, the level is taken out again so remoteId keeps holding just the mode.
		remoteId &= 65535;
		return list;
	}

	public final Task3 newIgnoreGroup() { return new Folder(this, -1, Registry.getString(1042)); }

	public final Task3 newHiddenGroup() { return new Folder(this, -2, Registry.getString(1044)); }

	public final Task3 newPendingGroup() { return new Folder(this, -3, Registry.getString(1043)); }

	public final Task3 newNotInListGroup() { return new Folder(this, -4, Registry.getString(1045)); }

	public final int beginLoad(int i) {
		int code;
		if ((code = super.beginLoad(i)) != 0) {
			return code;
		}
		// a numeric account logs in at the login server itself; any other waits for the tunnel
		if (Lists.checksum(name) != 0) {
			parseServerId(null);
		}
		return 0;
	}

	/**
	 * Returns 256 when nothing is dirty and 268 plus the dirty count otherwise.
	 */
	public final int getIndex() { return dirtyCount == 0 ? 256 : 268 + dirtyCount; }

	/**
	 * Tears down timers, counters and queued items and always returns -1, which callers store as
	 * the idle result.
	 */
	public final int getStatusCode() {
		resetTaskState();

		deadline = 0L;
		timeout = 0L;
		refreshContacts();
		tree.removeAllElements();
		return -1;
	}
	/**
	 * States 1..99 mean a login is under way; otherwise the result code selects the high bits,
	 * which are combined with the index.
	 */
	public final int getKind() {
		if (state > 0 && state < 100)
			return 265;
		int h = getIndex();
		switch (result) {

		case -1:
			return 255;

		case 1:
			return 0xf90000 | h;

		case 2:
			return 0xfb0000 | h;

		case 4:
			return 0xfd0000 | h;

		case 16:
			return 0xfe0000 | h;

		case 32:
			return 0xfa0000 | h;

		case 256:
			return 0xfc0000 | h;

		case 12288:
			return 0x1010000 | h;

		case 16384:
			return 0x1020000 | h;

		case 20480:
			return 0x1030000 | h;

		case 24576:
			return 0x1040000 | h;

		case 8193:
			return 0x1050000 | h;
		}
		return h;
	}

	/**
	 * Only while busy: the packet's trailing int replaces slot 0 of the array, and the array is
	 * queued on tree.
	 */
	public final PacketBuffer dequeueMessage(Object obj)
	{
		if (isBusy())
		{
			Object aobj[];
			PacketBuffer bk1;
			(aobj = (Object[])obj)[0] = AppCommands.boxInteger((bk1 = (PacketBuffer)aobj[0]).peekLastInt());
			tree.addElement(obj);
			return bk1;
		} else
		{
			return null;
		}
	}

	/**
	 * Searches from the last group down and returns the first whose level equals the id, or null
	 * if none matches.
	 */
	public final Folder findItemById(int i) {
		int size = groups.size();
		Folder d1;
		do
		if (--size < 0)
			return null;
		while ((d1 = (Folder)getGroup(size)).level != i);
		return d1;
	}

	/**
	 * Wraps the counter to 24 bits and then into 0..32767; e.g. a counter reaching 32768 yields 0.
	 */
	public final int nextId() { return (++serial & 0xffffff) % 32768; }

	public final int nextSequence() { return ++sequence2; }

	private final void failWith(Throwable error) {
		result = getStatusCode();
		TileLoader.queueItemStr(this, error.toString());
		state = 0;
	}

	/**
	 * A name that is not a number ends the login with the error passed in, not the parse error.
	 */
	public final void parseServerId(Throwable throwable) {
		try {
			serverId = Integer.parseInt(name);
			authenticated = true;
			state = 1;
			return;
		} catch(Throwable throwable1) {
			failWith(throwable);
		}
		return;
	}

	/**
	 * Polled step of the login state machine: each call advances state by at most one stage,
	 * except the redirect and error paths, and once state reaches 8 it drains incoming packets on
	 * every call.
	 */
	public final void onLoaded() {
		// A state of zero or below clears the task and result before state 0 resets the buffers,
		// so a fresh login starts from nothing.
		if (state <= 0) {
			resetTaskState();
			result = -1;
		}
		switch(state) {
		case 0: {
			outBuffer.reset();
			if (pendingArgs != null) {
				// Clears the first slot of the shared array as well as dropping the reference, so
				// another holder of the array no longer sees the id.
				pendingArgs[0] = null;
			}
			pendingArgs = null;
			sequence = 0;
			authenticated = false;
			break;
		}

		case 1: {
			Cache.progressDirty = true;
			// The authenticated path is set only by parseServerId, when the name parses as a
			// number.
			if (authenticated) {
				sequence = 20;
				serial = 1292;
				pendingTask = new RequestTask(1180498);
				state = 2;
				Cache.progressDirty = true;
				break;
			}
			sequence = 10;
			mode = Task.checkFlagTimed();
			if (mode != -1) {
				state = 2;
				break;
			}
			// Only reached when mode is -1, so this test never matches and state stays at 1.
			if (mode == 1) {
				state = 2;
			}
			break;
		}

		case 2: {
			if (authenticated) {
				if (pendingTask.getState() == 2) {
					state = 3;
					sequence = 30;
					Cache.progressDirty = true;
				}
				break;
			}
			if (mode == 0) {
				state = 3;
				break;
			}

			Vector list;
			int d1 = Lists.size(list = Codec.getSessions());
			// Walks backwards so removeElementAt does not shift entries that are still to be
			// visited.
			while (--d1 >= 0) {
				ContactList g1;
				if ((g1 = ContactList.listAt(list, d1)).isReady()) {
					state = 3;
					break;
				}

				if (!g1.isBusy()) {
					list.removeElementAt(d1);
				}
			}

			// No ready or busy entry is left, so login stops with an error and returns to state 0.
			if (Lists.size(list) == 0) {
				AppCommands.showError(482);
				state = 0;
			}
			// The list is handed back after use; it must not be touched after this line.
			BufferPool.releaseVector(list);
			break;
		}

		case 3: {
			if (authenticated) {
				pendingTask.receive(outBuffer);
				PacketBuffer bk1;
				if ((bk1 = outBuffer.readNestedOrNull()) != null) {
					Cache.progressDirty = true;
					sequence = 40;
					Task.countReceived(this, bk1);
					if (AppCommands.isSuccess(bk1)) {
						dispatchRequest(AppCommands.buildStart(this));
						dispatchRequest(AppCommands.buildRegister(this, name));
						state = 4;
					}
				}
				break;
			}
			Canvas2.refreshDisplay(this);
			sequence = 20;
			state = 5;
			Cache.progressDirty = true;
			break;
		}

		case 4: {
			pendingTask.receive(outBuffer);
			PacketBuffer bk1;
			if ((bk1 = outBuffer.readNestedOrNull()) != null) {
				Cache.progressDirty = true;
				sequence = 50;

				Task.countReceived(this, bk1);
				if (AppCommands.isError(bk1)) {
					dispatchRequest(AppCommands.buildAuth(this, bk1));
					state = 5;
				}
			}
			break;
		}

		case 5: {
			if (authenticated) {
				pendingTask.receive(outBuffer);
				PacketBuffer bk2;
				if ((bk2 = outBuffer.readNestedOrNull()) != null) {
					sequence = 70;
					Cache.progressDirty = true;

					Task.countReceived(this, bk2);
					if (AppCommands.isFinal(bk2)) {
						reportError466();
						break;
					}
					if (AppCommands.isError(bk2)) {
						// Raises sequence to at least 75 and never lowers it, so the progress only
						// moves forward.
						if (sequence < 75) {
							sequence = 75;
							Cache.progressDirty = true;
						}
						if (Dispatcher.readFlagHeader(bk2) == 5891) {
							sequence = 80;
							Cache.progressDirty = true;
							PacketBuffer bk3;
							byte address[] = AppCommands.readBlock(bk3 = AppCommands.unwrap(bk2), 5);
							keyData = AppCommands.readBlock(bk3, 6);
							int failureCode = AppCommands.readFlags(bk3);
							// The current task is dropped before choosing between a redirect and
							// an error report.
							resetTaskState();
							// a redirect to another server carries its address and a key
							if (address != null && keyData != null) {
								serial = 28180;
								pendingTask = new RequestTask(TileLoader.internString(new String(address)));
								state = 6;
								break;
							}
							switch(failureCode) {
							case 1:
								reportError462();
								break;

							case 4:
							case 5:
								finishWithRetry();
								break;

							case 7:
							case 8:
								reportError463();
								break;

							case 21:
							case 22:
								reportError464();
								break;

							case 24:
							case 29:
								reportError465();
								break;

							default:
								reportErrorCode(failureCode);
								break;
							}
						}
					}
				}
				break;
			}
			if (pendingArgs != null) {
				sequence = 70;
				Cache.progressDirty = true;
				serial  = 28179;
				// pendingArgs holds the server id in slot 0, the address in slot 1 and a base64
				// key in slot 2; it is cleared once used so it is applied only once.
				keyData = AppCommands.decodeBase64(pendingArgs[2]).toByteArray();
				serverId = Integer.parseInt(pendingArgs[0]);
				pendingTask = new RequestTask(pendingArgs[1]);
				state = 6;
				pendingArgs = null;
			}
			break;
		}

		case 6: {
			if (pendingTask.getState() == 2) {
				state = 7;
				break;
			}
			// A task state of zero or below means the connection failed, so the session is torn
			// down.
			if (pendingTask.getState() <= 0) {
				resetTaskState();
				result = getStatusCode();
			}
			break;
		}

		case 7: {
			pendingTask.receive(outBuffer);
			PacketBuffer bk4;
			if ((bk4 = outBuffer.readNestedOrNull()) != null) {
				Cache.progressDirty = true;
				sequence = 85;
				Task.countReceived(this, bk4);
				if (AppCommands.isSuccess(bk4)) {
					// Keep-alive interval is 25 s or 60 s; timeout keeps the interval and deadline
					// the next due time.
					long delay = timeout = ConfigParser.isShortTimeout()
						? 25000L : 60000L;
					deadline = System.currentTimeMillis() + delay;
					markRenamed();
					// The key is sent once and then dropped; the order of the following commands
					// is the order they are queued.
					dispatchRequest(AppCommands.buildKey(this, keyData));
					keyData = null;
					dispatchRequest(Dispatcher.buildKeyedPacket(this));
					dispatchRequest(Dispatcher.buildPacket1026(this));
					dispatchRequest(AppCommands.buildFooter(this));
					if (Registry.isTrue(296))
						dispatchRequest(buildExtraPacket());
					dispatchRequest(MapOverlay.buildQuery(this, TileLoader.internString(Integer.toString(serverId))));
					state = 8;
				}
			}
			break;
		}

		default:
			break;
		}

		if (state >= 8) {
			pendingTask.receive(outBuffer);
			// In mode 1 the session ends when there is nothing outgoing to send.
			if (mode == 1) {
				Vector list1;
				if (Lists.size(list1 = Codec.collectOutgoing()) == 0) {
					BufferPool.releaseVector(list1);
					resetTaskState();
					result = getStatusCode();
					return;
				}
				BufferPool.releaseVector(list1);
			}
			// Every queued reply is handled in this call; each buffer is reset after handling,
			// whether or not its type matched.
			PacketBuffer bk1;
			while ((bk1 = outBuffer.readNestedOrNull()) != null)  {
				Task.countReceived(this, bk1);
				sequence = 90;
				if (AppCommands.isError(bk1)) {
					// Type, trailing int and the short at offset 10 are read before unwrap
					// replaces the buffer.
					int i1 = Dispatcher.readFlagHeader(bk1);
					int j1 = bk1.peekLastInt();
					int k1 = bk1.peekShortBE(10);
					bk1 = AppCommands.unwrap(bk1);
					switch(i1) {
					case 259:
						Dispatcher.sendAck(this);
						dispatchRequest(Images.buildAck(this));
						break;

					case 271:
						Dispatcher.forwardD(this, bk1, j1);
						break;

					case 287:
						AppCommands.handleItem(this, bk1);
						break;

					case 779:
						Dispatcher.handleChatPacket(this, bk1);
						break;

					case 780:
						Dispatcher.handleChatPacketAlt(this, bk1);
						break;

					case 1025:
						Dispatcher.forwardB(this, j1);
						break;

					case 1031:
						MenuController.processPacket(this, bk1);
						break;

					case 1035:
						Dispatcher.readTimedPacket64(this, bk1);
						break;

					case 1036:
						Dispatcher.readTimedPacket128(this, bk1);
						break;

					case 1044:
						Dispatcher.handleGroupPacket(this, bk1);
						break;

					case 4870:
						Dispatcher.forwardA(this, bk1, j1, k1);
						break;

					case 4878:
						Dispatcher.forwardE(this, bk1, j1);
						break;

					case 4885:
						Dispatcher.removeContactByName(this, bk1);
						break;

					case 4889:
						Dispatcher.handleNamedRequest(this, bk1);
						break;

					case 4891:
						AppCommands.handleEntry(this, bk1);
						break;

					case 4892:
						Dispatcher.handleTimedPacket(this, bk1);
						break;

					case 5377:
						Dispatcher.logIndexed(this, bk1, j1);
						break;

					case 5379:
						Dispatcher.forwardC(this, bk1, j1, k1);
						break;

					case 4872:
						processBlock(bk1);
						break;

					case 9475:
						MenuController.processEntry(this, bk1, j1, k1);
						break;

					default:
						break;
					}
					Cache.dataDirty = true;
				} else
				if (AppCommands.isFinal(bk1)) {
					Dispatcher.readCodeBlock(this, bk1);
					Cache.dataDirty = true;
				}
				bk1.reset();
			}

			// A set result together with a task back in state 0 means the link closed, so the
			// session is torn down.
			if (result != -1 && pendingTask != null && pendingTask.getState() == 0) {
				resetTaskState();
				result = getStatusCode();
			}
			// Sends a keep-alive only when one is configured, the session is ready and the
			// deadline has passed.
			if (timeout > 0L && isReady() && Dispatcher.isPast(deadline))
				tryWrite(AppCommands.buildKeepAlive(this, 5));
			return;
		}
	}

	private void reportError462() {  TileLoader.queueItemCode(this, 462); completeTask(); }
	private void reportError463() {  TileLoader.queueItemCode(this, 463); completeTask(); }
	private void reportError464() {  TileLoader.queueItemCode(this, 464); completeTask(); }
	private void reportError465() {  TileLoader.queueItemCode(this, 465); completeTask(); }
	private final void reportErrorCode(int i) { TileLoader.queueItemInt(this, i); completeTask(); }
	private final void reportError466() {  TileLoader.queueItemCode(this, 466); completeTask(); }
	public final void updateContact(int j, long l, String s) { updateContact(Integer.toString(j), l, s); }



	/**
	 * Login data passed on by a ClientSession tunnel: the server id, the server address and the
	 * base64 key, each a length-prefixed string. State 5 picks them up.
	 */
	public final void receive(PacketBuffer bk1) {
		String[] args = new String[3];
		for (int i = 0; i < 3; i++)
			args[i] = bk1.readCharString();
		pendingArgs = args;
	}

	/**
	 * The server closed the connection with code 1 in its closing frame: the session ends
	 * without an error.
	 */
	public final void onAccepted() {
		completeTask();
	}

	/**
	 * The server closed the connection with another code, or with none (-1).
	 */
	public final void onRejected(int i) {
		reportErrorCode(i);
	}

	public final void deliverToItem(String s, PacketBuffer bk1, boolean flag) {
		MailRuContact y1;
		if ((y1 = (MailRuContact)getContact(s)) != null && !y1.isBusy())
			y1.parseRecords(bk1, flag);
	}

	public final int checkRename(HistoryEntry an1, String s, long l) {
		int code;
		if (0 != (code = super.checkRename(an1, s, l))) {
			return code;
		}

		updateStamp++;
		return tryWrite(Task.buildPacket(this, (MailRuContact) an1, s, l));
	}

	public final int checkCommand(HistoryEntry an1, Object[] aobj) {
		int code;
		if (0 != (code = super.checkCommand(an1, aobj))) {
			return code;
		}

		return tryWrite(AppCommands.buildCommand(this, (MailRuContact)an1, (String)aobj[0]));
	}

	/**
	 * Mode 256 requests level 3; any other mode moves a current level of 3 back to 4.
	 */
	public final int applyMode(int i) {
		if (i == 256) {
			setNextLevel(3);
		}
		else if (currentLevel == 3) {
			setNextLevel(4);
		}

		remoteId = i;
		if (isReady()) {
			tryWrite(Images.buildResult(this, activeCount));
			tryWrite(AppCommands.buildPresence(this));
			return tryWrite(Dispatcher.buildKeyedPacket(this));
		}
		// 499 is returned while a login is under way, so a mode change does not start a second
		// one.
		if (isBusy()) {
			return 499;
		}
		return beginLoad(0);
	}

	public final int checkContact(HistoryEntry an1) {

		if (!isReady()) {
			return 303;
		}

		MailRuContact u1;
		String s;
		Registry.setSlot(1314, MessageBuilder.from(this).setLengthText(s=(u1=(MailRuContact)an1).email));

		return tryWrite(MapOverlay.buildQuery(this, s));
	}

	public final int checkMove(HistoryEntry an1, Task3 bg1, Task3 bg2) {
		int code;
		if (0 != (code = super.checkMove(an1, bg1, bg2))) {
			return code;
		}

		tryWrite(Dispatcher.buildPacket4881(this));
		return tryWrite(MenuController.buildPairRequest(this, (MailRuContact)an1, bg1, bg2));
	}

	public final int checkMoveToGroup(Task3 bg1, String s) {
		int code;
		if ((code = super.checkMoveToGroup(bg1, s)) != 0) {
			return code;
		}

		return tryWrite(AppCommands.buildFolderAction(this, (Folder)bg1, s));
	}

	public final int validateName(String s) {
		int code;
		if ((code = super.validateName(s)) != 0) {
			return code;
		}

		tryWrite(Dispatcher.buildPacket4881(this));
		return tryWrite(AppCommands.buildValidate(this, s));
	}

	public final int checkGroupRemove(Task3 bg1) {
		int code;
		if (0 != (code = super.checkGroupRemove(bg1))) {
			return code;
		}

		tryWrite(Dispatcher.buildPacket4881(this));
		return tryWrite(AppCommands.buildFolderRemove(this, (Folder)bg1));
	}

	public final int checkRemoveContact(HistoryEntry an1) {
		MailRuContact y1;
		int code;
		if (0 != (code = super.checkRemoveContact(y1 = (MailRuContact)an1))) {
			return code;
		}

		if (y1.isBusy()) {
			removeContact(y1);
			return 0;
		}
		if (y1.isService()) {
			tryWrite(MenuController.buildThirdRequest(this, y1));
		}
		if (y1.isOutgoing()) {
			tryWrite(MenuController.buildRequest(this, y1));
		}
		if (y1.isIncoming()) {
			tryWrite(MenuController.buildSecondRequest(this, y1));
		}
		return tryWrite(AppCommands.buildRemoveContact(this, y1));
	}

	public final int checkAddContact(String s, String s1, String s2, Task3 g12, boolean flag) {
		int code;
		if (0 != (code = super.checkAddContact(s, s1, s2, g12, flag))) {
			return code;
		}

		tryWrite(BufferPool.makeRequest(this, s));
		tryWrite(BufferPool.makeRequestWithIndex(this, s));

		MailRuContact u1;
		if (null != (u1 = (MailRuContact)getContact(s)) && !u1.isBusy()) {
			return tryWrite(BufferPool.makeCompleteRequest(this, u1, s2));
		}
		tryWrite(Dispatcher.buildPacket4881(this));
		return tryWrite(BufferPool.makeMessageRequest(this, s, s1, s2, (Folder)g12, false));
	}

	public final PacketBuffer buildPayload() {
		// Header lengths count two bytes per group id; e.g. 3 groups give 10 and 6.
		PacketBuffer bk1 = BufferPool.newPacket().appendIntBE(0).appendShortBE(0).appendShortBE(1).appendShortBE(4 + (groups.size() << 1)).appendShortBE(200).appendShortBE(groups.size() << 1);
		for (int i = 0; i < groups.size(); i++) {
			bk1.appendShortBE(((Folder)getGroup(i)).level);
		}
		return bk1;
	}

	/**
	 * Modes 2, 4 and 16 map to fixed values; any other remoteId value is returned masked to 16 bits.
	 */
	public final int getProtocolVersion() {
		switch (remoteId) {
		case 2:
			return 19;
		case 4:
			return 5;
		case 16:
			return 17;
		default :
			return remoteId & 65535;
		}
	}

	// picks a random id not used by this list, any group or any contact
	public final int allocateFreeId() {
		boolean taken;
		int id;
		do {
			taken = false;
			if ((id = (Lists.nextRandom() & 0x6fff) + 4096) != activeCount) {
				Vector v1 = this.groups;
				// The scan keeps going after a match; a single match is enough to draw again.
				for (int k = v1.size(); --k >= 0;) {
					Folder d1 = (Folder)v1.elementAt(k);
					Task3 g1 = d1;
					if (d1.level == id) {
						taken = true;
					}
					Vector v2 = g1.items;
					for (int j = v2.size(); --j >= 0;) {
						if (((MailRuContact)v2.elementAt(j)).trimRecords(id)) {
							taken = true;
						}
					}
				}
			} else {
				taken = true;
			}
		} while (taken);
		return id;
	}

	public final int checkContactUpdate(HistoryEntry an1) {
		if (an1.isBusy()) {
			return 314;
		}
		return tryWrite(MenuController.buildThirdRequest(this, (MailRuContact)an1));
	}

	public final int checkContactDelete(HistoryEntry an1) {
		MailRuContact y1;
		if ((y1 = (MailRuContact)an1).isIncoming() && !y1.isOutgoing()) {
			tryWrite(MenuController.buildSecondRequest(this, y1));
		}
		return tryWrite(MenuController.buildRequest(this, y1));
	}

	public final int checkContactMove(HistoryEntry an1) {
		MailRuContact y1;
		if (!(y1 = (MailRuContact)an1).isIncoming() && y1.isOutgoing()) {
			tryWrite(MenuController.buildRequest(this, y1));
		}
		return tryWrite(MenuController.buildSecondRequest(this, y1));
	}

	/**
	 * The shared argument array is cleared before super runs, so it is dropped even when super
	 * returns an error.
	 */
	public final int endLoad() {
		if (pendingArgs != null) {
			pendingArgs[0] = null;
		}
		pendingArgs = null;

		int code;
		if (0 != (code = super.endLoad())) {
			return code;
		}

		tryWrite(Dispatcher.buildSimplePacket(this));
		resetTaskState();
		result = getStatusCode();
		return 0;
	}

	public final int addContactRecord(Object obj) {
		return tryWrite(MapOverlay.buildBatch(this, (String[])obj));
	}

	public final HistoryEntry createContact(String s) {
		MailRuContact y1;
		defaultGroup.appendItem(y1 = new MailRuContact(this, -1, -1, s, s, true));
		tryWrite(MapOverlay.buildSearch(this, s));
		return y1;
	}

	public final void onMessage(MessageBuilder al1) {
		HistoryEntry an1;
		if (null != (an1 = (MailRuContact)contacts.get(al1.getLengthText())))
			an1.setName(al1.getDisplayName());
	}

	public final void rememberFlag(String s, int i) { flagOverrides.put(s, AppCommands.boxInteger(i)); }

	public final void rememberMode(String s, int i) { modeOverrides.put(s, AppCommands.boxInteger(i)); }

	public final void rememberLevel(String s, int i) { levelOverrides.put(s, AppCommands.boxInteger(i)); }

	/**
	 * Each override is applied only to contacts present now; all maps are cleared afterwards, so
	 * unmatched entries are discarded.
	 */
	public final void applyRememberedValues() {
		MailRuContact u1;
		Object obj;
		for(Enumeration enumeration = contacts.elements(); enumeration.hasMoreElements();) {
			if (null != (obj = flagOverrides.get((u1 = (MailRuContact)enumeration.nextElement()).email))) {
				Dispatcher.doNothing();
				u1.phoneStatus = ((Integer)obj).intValue();
			}
			if (null != (obj = modeOverrides.get(u1.email))) {
				Dispatcher.doNothing();
				u1.mobileStatus = ((Integer)obj).intValue();
			}
			if (null != (obj = levelOverrides.get(u1.email))) {
				Dispatcher.doNothing();
				u1.emailStatus = ((Integer)obj).intValue();
			}
		}

		flagOverrides.clear();
		modeOverrides.clear();
		levelOverrides.clear();
	}

	/**
	 * Values 0..4 map to mode codes; anything else closes the session.
	 */
	public final void setMode(int i) {
		switch(i) {
		case 0:
			applyMode(0);
			break;

		case 1:
			applyMode(32);
			break;

		case 2:
			applyMode(1);
			break;

		case 3:
			applyMode(2);
			break;

		case 4:
			applyMode(256);
			break;

		default:
			endLoad();
			break;
		}
	}

	/**
	 * A pending level in 1..5 becomes current once and is then cleared; other values are ignored.
	 */
	public final int getLevel() {
		if (requestedLevel > 0 && requestedLevel <= 5) {
			currentLevel = requestedLevel;
			requestedLevel = 0;
		}
		return currentLevel;
	}
	public final int getIconIndex() {
		return 369 + currentLevel;
	}

	public final int setNextLevel(int i) {
		requestedLevel = i;
		if (isReady()) {
			tryWrite(Images.buildResult(this, activeCount));
			return 4;
		}
		return 0;
	}

	public final void resetTempCounters()
	{
		super.resetTempCounters();
		pendingUpdates = 0;
	}

	public final int getExtraFlags()
	{
		return 197448;
	}

	public final void sendPacket(PacketBuffer bk1) {
		tryWrite(bk1);
	}

	private final PacketBuffer buildExtraPacket() {
		return Dispatcher.buildEmptyPacket(this, 770, BufferPool.newPacket().appendVarInt(328548));
	}

	private final void processBlock(PacketBuffer bk1)
	{
		try {
			// Each record is a name, four shorts and a list of tagged fields; the fourth short is
			// the byte length of those fields.
			while (bk1.size > 0) {
				String s1 = null;
				String s2 = bk1.readStringFromNext();
				int i = bk1.readShortBE();
				int j = bk1.readShortBE();
				int k = bk1.readShortBE();
				int l = bk1.readShortBE();
				while (l > 0) {
					int i1 = bk1.readShortBE();
					int j1 = bk1.peekShortBE(0);
					if (i1 == 305)
						s1 = bk1.readStringFromNext();
					else
						bk1.skip(j1 + 2);
					// Each field uses its value length plus 4 bytes, 2 for the tag and 2 for the
					// length.
					l -= j1 + 4;
				}
				Task3 g12;
				// Only records with a zero third short, a name with the expected suffix and a
				// known group replace the existing contact.
				if (k == 0 && s2.endsWith(Registry.getString(1180521)) && (g12 = findItemById(i)) != null) {
					removeContact(getContact(s2));
					g12.appendItem(new MailRuContact(this, j, i, s2, s1, false));
				}
			}
		} catch(Throwable t) {
			// a malformed block ends parsing
		} }

	public final Vector getChildren() {
		Vector v1 = super.getChildren();
		Vector v2 = BufferPool.acquireVector();
		for (int i = 0; i < Lists.size(v1); i++) {
			Folder d1;
			// Keeps only the groups that are editable.
			if ((d1 = (Folder)v1.elementAt(i)).isEditable()) {
				v2.addElement(d1);
			}
		}
		return v2;
	}
}
