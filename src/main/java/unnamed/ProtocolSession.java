/*
 * A contact-list session that logs in to a server through a numbered state machine advanced by
 * repeated onLoaded calls, then sorts incoming packets by type and turns list edits into outgoing
 * requests. A numeric login takes the authenticated path and talks to the login task directly. Any
 * other login waits for a tunnel session to hand over server id, address and base64 key through
 * receive. Both paths join at states 6 to 8, after which every call drains and dispatches packets.
 * The privacy level is packed into the upper 16 bits of remoteId only while saving. Per-contact
 * values from the remember methods are held until applyRememberedValues copies them onto contacts.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ProtocolSession extends ContactList {
	/**
	 * Comes from the numeric login name or from pendingArgs[0], and is sent in the query issued at
	 * state 7.
	 */
	public int serverId;

	/**
	 * Counter behind nextSequence; it is never reset here.
	 */
	private int requestSequence;
	/**
	 * Key from block 6 of a redirect or from the decoded tunnel key; state 7 sends it once and
	 * then nulls it.
	 */
	private byte[] keyData;
	/**
	 * The three strings set by receive (id, address, key); state 5 consumes them, and state 0 and
	 * endLoad drop them.
	 */
	public String[] pendingArgs;

	public int auxValue;
	/**
	 * Sent with every privacy update, and allocateFreeId never returns this value.
	 */
	public int activeCount;

	/**
	 * Email to boxed int; the three maps hold values until applyRememberedValues applies and
	 * clears them.
	 */
	private Hashtable flagOverrides;
	private Hashtable modeOverrides;
	private Hashtable levelOverrides;


	/**
	 * Always kept in 1..5 with 4 as default, and saved in the upper half of remoteId.
	 */
	private int currentLevel;
	/**
	 * Pending level; getLevel promotes it to currentLevel only when it lies in 1..5.
	 */
	private int requestedLevel;
	/**
	 * Set from Task.checkFlagTimed in state 1. A value of 0 skips the wait for client sessions,
	 * and 1 makes state 8 and later end when no connected sessions exist.
	 */
	private int mode;
	/**
	 * True only after parseServerId read a numeric name, and it picks the direct path over the
	 * tunnel path in states 1 to 5.
	 */
	private boolean authenticated;

	public final int getListType() { return 1; }

	public final int updateIdentity(String name, String password) {
		int code;
		if ((code = super.updateIdentity(name, password)) != 0) {
			return code;
		}
		return 0;
	}

	/**
	 * A result of -1 marks the session idle, so getKind reports 255 until a login starts.
	 */
	public ProtocolSession(int id, String login, String password) {
		super(id, login, password);
		result = -1;
		remoteId = 0;
		currentLevel = 4;
		Folder group;
		(group = new Folder(this, 0, Registry.getString(1041))).collapsed = true;
		defaultGroup = group;
		flagOverrides = new Hashtable();
		modeOverrides = new Hashtable();
		levelOverrides = new Hashtable();
	}


	public ProtocolSession(PacketBuffer buf) {
		super(buf);
		// the level is stored in the upper half of the saved remoteId
		currentLevel = remoteId >>> 16;
		// A stored level outside 1..5, such as 0, falls back to the default 4.
		if (currentLevel <= 0 || currentLevel > 5)
			currentLevel = 4;
		// Keeps only the lower 16 bits so remoteId holds just the mode once the level has been taken
		// out.
		remoteId &= 65535;
		// The saved layout is a group count and that many folders, followed by the default folder,
		// which is always collapsed.
		for (int count = buf.readInt(); --count >= 0;)
			addGroup(new Folder(this, buf));

		Folder group;
		(group = new Folder(this, buf)).collapsed = true;
		defaultGroup = group;
		flagOverrides = new Hashtable();
		modeOverrides = new Hashtable();
		levelOverrides = new Hashtable();
	}

	public final ContactList writeList(PacketBuffer buf, boolean keepGroups, boolean full) {
		// Packs the level into the upper 16 bits of remoteId before saving, mirroring the unpacking
		// in the reading constructor; e.g. level 4 with remoteId 32 is saved as 4<<16 + 32 = 262176.
		remoteId = (remoteId & 65535) + (currentLevel << 16);
		ContactList list = super.writeList(buf, keepGroups, full);
		// Once written, the level is taken out again so remoteId keeps holding just the mode.
		remoteId &= 65535;
		return list;
	}

	/**
	 * Each special-group factory builds a folder with its own fixed negative id, -1 to -4, and a
	 * title from the registry.
	 */
	public final ContactGroup newIgnoreGroup() { return new Folder(this, -1, Registry.getString(1042)); }

	public final ContactGroup newHiddenGroup() { return new Folder(this, -2, Registry.getString(1044)); }

	public final ContactGroup newPendingGroup() { return new Folder(this, -3, Registry.getString(1043)); }

	public final ContactGroup newNotInListGroup() { return new Folder(this, -4, Registry.getString(1045)); }

	/**
	 * A nonzero code from the superclass is passed on unchanged, and no login step starts.
	 */
	public final int beginLoad(int passwordCase) {
		int code;
		if ((code = super.beginLoad(passwordCase)) != 0) {
			return code;
		}
		// a numeric account logs in at the login server itself; any other waits for the tunnel
		if (Lists.numericValue(name) != 0) {
			parseServerId(null);
		}
		return 0;
	}

	/**
	 * Gives 256 when nothing is dirty, otherwise 268 plus the dirty count; for example, 3 dirty
	 * entries give 271.
	 */
	public final int getIndex() { return dirtyCount == 0 ? 256 : 268 + dirtyCount; }

	/**
	 * Resets the task, clears both timers, refreshes contacts and drops every request queued by
	 * queueRequest. It returns -1, which callers store in result to mark the session idle.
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
	 * States 1 to 99 mean loading and give 265, and an idle result gives 255. Each known result
	 * code puts a fixed tag above getIndex. For example, result 2 with nothing dirty gives
	 * 0xfb0000 | 256 = 0xfb0100. An unknown result returns getIndex alone.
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
	 * Only while busy: request must be an Object[] whose element 0 is a PacketBuffer. That element
	 * is swapped for the boxed last int of the packet, the array is queued in tree, and the packet
	 * is returned for sending. When not busy, nothing is queued and null is returned.
	 */
	public final PacketBuffer queueRequest(Object request)
	{
		if (isBusy())
		{
			Object parts[];
			PacketBuffer packet;
			(parts = (Object[])request)[0] = AppCommands.boxInteger((packet = (PacketBuffer)parts[0]).peekLastInt());
			tree.addElement(request);
			return packet;
		} else
		{
			return null;
		}
	}

	/**
	 * Searches from the last group down and returns the first whose level equals the given one,
	 * or null if none matches.
	 */
	public final Folder findGroupByLevel(int level) {
		int size = groups.size();
		Folder group;
		do
		if (--size < 0)
			return null;
		while ((group = (Folder)getGroup(size)).level != level);
		return group;
	}

	/**
	 * Keeps 24 bits of the incremented serial and reduces it mod 32768, so ids run 0..32767. After
	 * state 1 sets serial to 1292, the next id is 1293.
	 */
	public final int nextId() { return (++serial & 0xffffff) % 32768; }

	public final int nextSequence() { return ++requestSequence; }

	/**
	 * Marks the session idle, queues the error text and sets state 0, so the next onLoaded clears
	 * the login data.
	 */
	private final void failWith(Throwable error) {
		result = getStatusCode();
		TileLoader.queueItemStr(this, error.toString());
		state = 0;
	}

	/**
	 * On a parse failure the error passed in is reported, not the parse exception itself.
	 */
	public final void parseServerId(Throwable error) {
		try {
			serverId = Integer.parseInt(name);
			authenticated = true;
			state = 1;
			return;
		} catch(Throwable e) {
			failWith(error);
		}
		return;
	}

	/**
	 * Called repeatedly. Each call moves states 0 to 7 forward by at most one step, and from state
	 * 8 on it handles all buffered incoming packets.
	 */
	public final void onLoaded() {
		// While state is 0 or below, every call resets the task and keeps result idle.
		if (state <= 0) {
			resetTaskState();
			result = -1;
		}
		switch(state) {
		case 0: {
			outBuffer.reset();
			if (pendingArgs != null) {
				pendingArgs[0] = null;
			}
			pendingArgs = null;
			sequence = 0;
			authenticated = false;
			break;
		}

		case 1: {
			Cache.progressDirty = true;
			// The direct path opens the login task and sets serial to 1292, so nextId starts at
			// 1293.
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
			if (mode == 1) {
				state = 2;
			}
			break;
		}

		case 2: {
			// Waits until the login task reports state 2 before reading replies in state 3.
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

			// Scans client sessions from the end, and any ready one lets the login go on. Sessions
			// that are neither ready nor busy are dropped from the vector. If none remain, error
			// 482 is shown and state falls to 0. The vector goes back to the pool either way.
			Vector list;
			int i = Lists.size(list = AccountStore.clientSessions());
			while (--i >= 0) {
				ContactList session;
				if ((session = ContactList.listAt(list, i)).isReady()) {
					state = 3;
					break;
				}

				if (!session.isBusy()) {
					list.removeElementAt(i);
				}
			}

			if (Lists.size(list) == 0) {
				AppCommands.showError(482);
				state = 0;
			}
			BufferPool.releaseVector(list);
			break;
		}

		case 3: {
			if (authenticated) {
				pendingTask.receive(outBuffer);
				PacketBuffer reply;
				// Only one nested reply is taken per call. A reply that is not a success leaves
				// state 3 to read the next one.
				if ((reply = outBuffer.readNestedOrNull()) != null) {
					Cache.progressDirty = true;
					sequence = 40;
					Task.countReceived(this, reply);
					if (AppCommands.isSuccess(reply)) {
						dispatchRequest(AppCommands.buildStart(this));
						dispatchRequest(AppCommands.buildRegister(this, name));
						state = 4;
					}
				}
				break;
			}
			// The tunnel path asks for a tunnel login, then waits in state 5 until receive fills
			// pendingArgs.
			Painter.requestTunnelLogin(this);
			sequence = 20;
			state = 5;
			Cache.progressDirty = true;
			break;
		}

		case 4: {
			pendingTask.receive(outBuffer);
			PacketBuffer reply;
			if ((reply = outBuffer.readNestedOrNull()) != null) {
				Cache.progressDirty = true;
				sequence = 50;

				Task.countReceived(this, reply);
				// The auth request is built from the reply that AppCommands.isError accepts, and
				// it moves the login to state 5.
				if (AppCommands.isError(reply)) {
					dispatchRequest(AppCommands.buildAuth(this, reply));
					state = 5;
				}
			}
			break;
		}

		case 5: {
			if (authenticated) {
				pendingTask.receive(outBuffer);
				PacketBuffer reply;
				if ((reply = outBuffer.readNestedOrNull()) != null) {
					sequence = 70;
					Cache.progressDirty = true;

					Task.countReceived(this, reply);
					if (AppCommands.isFinal(reply)) {
						reportError466();
						break;
					}
					if (AppCommands.isError(reply)) {
						if (sequence < 75) {
							sequence = 75;
							Cache.progressDirty = true;
						}
						// Header 5891 holds block 5 (address), block 6 (key) and a login error
						// code, all read from the unwrapped payload.
						if (Dispatcher.readFlagHeader(reply) == 5891) {
							sequence = 80;
							Cache.progressDirty = true;
							PacketBuffer payload;
							byte address[] = AppCommands.readBlock(payload = AppCommands.unwrap(reply), 5);
							keyData = AppCommands.readBlock(payload, 6);
							int failureCode = AppCommands.readLoginError(payload);
							resetTaskState();
							// a redirect to another server carries its address and a key
							if (address != null && keyData != null) {
								serial = 28180;
								pendingTask = new RequestTask(TileLoader.internString(new String(address)));
								state = 6;
								break;
							}
							// With no redirect, failure codes map to messages: 1 to 462, 4 and 5
							// to finishWithRetry, 7 and 8 to 463, 21 and 22 to 464, 24 and 29 to
							// 465. Any other code is queued as its raw number.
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
			// Tunnel data fills what the redirect supplies on the direct path, with serial 28179
			// instead of 28180. pendingArgs is cleared so it is used only once.
			if (pendingArgs != null) {
				sequence = 70;
				Cache.progressDirty = true;
				serial  = 28179;
				keyData = AppCommands.decodeBase64(pendingArgs[2]).toByteArray();
				serverId = Integer.parseInt(pendingArgs[0]);
				pendingTask = new RequestTask(pendingArgs[1]);
				state = 6;
				pendingArgs = null;
			}
			break;
		}

		case 6: {
			// Waits for the redirected task to reach state 2; a state of 0 or below ends the login
			// as idle.
			if (pendingTask.getState() == 2) {
				state = 7;
				break;
			}
			if (pendingTask.getState() <= 0) {
				resetTaskState();
				result = getStatusCode();
			}
			break;
		}

		case 7: {
			pendingTask.receive(outBuffer);
			PacketBuffer reply;
			if ((reply = outBuffer.readNestedOrNull()) != null) {
				Cache.progressDirty = true;
				sequence = 85;
				Task.countReceived(this, reply);
				if (AppCommands.isSuccess(reply)) {
					// The keep-alive timeout is 25 s or 60 s depending on the config, counted from
					// now. The requests then go out in fixed order: key, keyed packet, 1026
					// packet, footer, the extra packet only when registry flag 296 is set, and the
					// server-id query.
					long delay = timeout = ConfigParser.isShortTimeout()
						? 25000L : 60000L;
					deadline = System.currentTimeMillis() + delay;
					markRenamed();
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

		// In mode 1 the session ends at once when no connected sessions remain, before any packet
		// is read.
		if (state >= 8) {
			pendingTask.receive(outBuffer);
			if (mode == 1) {
				Vector outgoing;
				if (Lists.size(outgoing = AccountStore.connectedSessions()) == 0) {
					BufferPool.releaseVector(outgoing);
					resetTaskState();
					result = getStatusCode();
					return;
				}
				BufferPool.releaseVector(outgoing);
			}
			PacketBuffer packet;
			// Drains every buffered nested packet in one call.
			while ((packet = outBuffer.readNestedOrNull()) != null)  {
				Task.countReceived(this, packet);
				sequence = 90;
				if (AppCommands.isError(packet)) {
					// Type, request id and the short at offset 10 are read before unwrap, because
					// unwrap replaces packet with its payload.
					int type = Dispatcher.readFlagHeader(packet);
					int requestId = packet.peekLastInt();
					int extra = packet.peekShortBE(10);
					packet = AppCommands.unwrap(packet);
					switch(type) {
					case 259:
						Dispatcher.sendAck(this);
						dispatchRequest(Images.buildRateRequest(this));
						break;

					case 271:
						Dispatcher.forwardD(this, packet, requestId);
						break;

					case 287:
						AppCommands.handleItem(this, packet);
						break;

					case 779:
						Dispatcher.handleChatPacket(this, packet);
						break;

					case 780:
						Dispatcher.handleChatPacketAlt(this, packet);
						break;

					case 1025:
						Dispatcher.forwardB(this, requestId);
						break;

					case 1031:
						MenuController.processPacket(this, packet);
						break;

					case 1035:
						Dispatcher.readTimedPacket64(this, packet);
						break;

					case 1036:
						Dispatcher.readTimedPacket128(this, packet);
						break;

					case 1044:
						Dispatcher.handleGroupPacket(this, packet);
						break;

					case 4870:
						Dispatcher.forwardA(this, packet, requestId, extra);
						break;

					case 4878:
						Dispatcher.forwardE(this, packet, requestId);
						break;

					case 4885:
						Dispatcher.removeContactByName(this, packet);
						break;

					case 4889:
						Dispatcher.handleNamedRequest(this, packet);
						break;

					case 4891:
						AppCommands.handleEntry(this, packet);
						break;

					case 4892:
						Dispatcher.handleTimedPacket(this, packet);
						break;

					case 5377:
						Dispatcher.logIndexed(this, packet, requestId);
						break;

					case 5379:
						Dispatcher.forwardC(this, packet, requestId, extra);
						break;

					case 4872:
						processBlock(packet);
						break;

					case 9475:
						MenuController.processEntry(this, packet, requestId, extra);
						break;

					default:
						break;
					}
					// Marks data dirty for every packet AppCommands.isError accepts, even when its
					// type has no handler.
					Cache.dataDirty = true;
				} else
				if (AppCommands.isFinal(packet)) {
					Dispatcher.readCodeBlock(this, packet);
					Cache.dataDirty = true;
				}
				packet.reset();
			}

			// A non-idle session whose task has fallen to state 0 is ended and marked idle.
			if (result != -1 && pendingTask != null && pendingTask.getState() == 0) {
				resetTaskState();
				result = getStatusCode();
			}
			// A keep-alive is sent only when a timeout was set in state 7, the session is ready
			// and the deadline has passed.
			if (timeout > 0L && isReady() && Dispatcher.isPast(deadline))
				tryWrite(AppCommands.buildKeepAlive(this, 5));
			return;
		}
	}

	/**
	 * Each report helper queues a message code for this session and completes the task;
	 * reportErrorCode queues the raw number instead.
	 */
	private void reportError462() {  TileLoader.queueItemCode(this, 462); completeTask(); }
	private void reportError463() {  TileLoader.queueItemCode(this, 463); completeTask(); }
	private void reportError464() {  TileLoader.queueItemCode(this, 464); completeTask(); }
	private void reportError465() {  TileLoader.queueItemCode(this, 465); completeTask(); }
	private final void reportErrorCode(int code) { TileLoader.queueItemInt(this, code); completeTask(); }
	private final void reportError466() {  TileLoader.queueItemCode(this, 466); completeTask(); }
	public final void updateContact(int key, long timestamp, String text) { updateContact(Integer.toString(key), timestamp, text); }



	/**
	 * Login data passed on by a ClientSession tunnel: the server id, the server address and the
	 * base64 key, each a length-prefixed string. State 5 picks them up.
	 */
	public final void receive(PacketBuffer buf) {
		String[] args = new String[3];
		for (int i = 0; i < 3; i++)
			args[i] = buf.readCharString();
		// pendingArgs is set only after all three strings have been read.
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
	public final void onRejected(int code) {
		reportErrorCode(code);
	}

	/**
	 * Records reach only an existing contact that is not busy; other emails are ignored.
	 */
	public final void deliverToItem(String email, PacketBuffer buf, boolean forceIcon) {
		MailRuContact contact;
		if ((contact = (MailRuContact)getContact(email)) != null && !contact.isBusy())
			contact.parseRecords(buf, forceIcon);
	}

	/**
	 * Like the other check methods, a nonzero superclass code is returned unchanged and nothing is
	 * sent. Otherwise the result of tryWrite is returned.
	 */
	public final int checkSendMessage(HistoryEntry entry, String text, long time) {
		int code;
		if (0 != (code = super.checkSendMessage(entry, text, time))) {
			return code;
		}

		updateStamp++;
		return tryWrite(Task.buildPacket(this, (MailRuContact) entry, text, time));
	}

	public final int checkEdit(HistoryEntry entry, Object[] args) {
		int code;
		if (0 != (code = super.checkEdit(entry, args))) {
			return code;
		}

		return tryWrite(AppCommands.buildRenameContact(this, (MailRuContact)entry, (String)args[0]));
	}

	/**
	 * Mode 256 requests level 3, and leaving any mode while at level 3 requests level 4. When
	 * ready, three updates are sent. When busy, 499 is returned. Otherwise a load starts with the
	 * new mode.
	 */
	public final int applyMode(int newMode) {
		if (newMode == 256) {
			setNextLevel(3);
		}
		else if (currentLevel == 3) {
			setNextLevel(4);
		}

		remoteId = newMode;
		if (isReady()) {
			tryWrite(Images.buildPrivacyUpdate(this, activeCount));
			tryWrite(AppCommands.buildPresence(this));
			return tryWrite(Dispatcher.buildKeyedPacket(this));
		}
		if (isBusy()) {
			return 499;
		}
		return beginLoad(0);
	}

	public final int checkContact(HistoryEntry entry) {

		// Without a ready session, 303 is returned and no builder is stored.
		if (!isReady()) {
			return 303;
		}

		MailRuContact contact;
		String email;
		Registry.setSlot(1314, MessageBuilder.from(this).setEmail(email=(contact=(MailRuContact)entry).email));

		return tryWrite(MapOverlay.buildQuery(this, email));
	}

	public final int checkMove(HistoryEntry entry, ContactGroup fromGroup, ContactGroup toGroup) {
		int code;
		if (0 != (code = super.checkMove(entry, fromGroup, toGroup))) {
			return code;
		}

		// An edit-start request always precedes the list change, as in validateName,
		// checkGroupRemove and checkAddContact.
		tryWrite(Dispatcher.buildEditStart(this));
		return tryWrite(MenuController.buildPairRequest(this, (MailRuContact)entry, fromGroup, toGroup));
	}

	public final int checkRenameGroup(ContactGroup group, String title) {
		int code;
		if ((code = super.checkRenameGroup(group, title)) != 0) {
			return code;
		}

		return tryWrite(AppCommands.buildRenameFolder(this, (Folder)group, title));
	}

	public final int validateName(String groupName) {
		int code;
		if ((code = super.validateName(groupName)) != 0) {
			return code;
		}

		tryWrite(Dispatcher.buildEditStart(this));
		return tryWrite(AppCommands.buildAddFolder(this, groupName));
	}

	public final int checkGroupRemove(ContactGroup group) {
		int code;
		if (0 != (code = super.checkGroupRemove(group))) {
			return code;
		}

		tryWrite(Dispatcher.buildEditStart(this));
		return tryWrite(AppCommands.buildFolderRemove(this, (Folder)group));
	}

	public final int checkRemoveContact(HistoryEntry entry) {
		MailRuContact contact;
		int code;
		if (0 != (code = super.checkRemoveContact(contact = (MailRuContact)entry))) {
			return code;
		}

		// A busy contact is only removed locally. Otherwise, up to three membership requests
		// chosen by the contact's flags go out before the remove request.
		if (contact.isBusy()) {
			removeContact(contact);
			return 0;
		}
		if (contact.isService()) {
			tryWrite(MenuController.buildThirdRequest(this, contact));
		}
		if (contact.isOutgoing()) {
			tryWrite(MenuController.buildRequest(this, contact));
		}
		if (contact.isIncoming()) {
			tryWrite(MenuController.buildSecondRequest(this, contact));
		}
		return tryWrite(AppCommands.buildRemoveContact(this, contact));
	}

	public final int checkAddContact(String email, String title, String text, ContactGroup group, boolean flag) {
		int code;
		if (0 != (code = super.checkAddContact(email, title, text, group, flag))) {
			return code;
		}

		// Both lookup requests go out first. An existing contact that is not busy then gets the
		// complete request; any other email gets edit-start and a new-contact request.
		tryWrite(BufferPool.makeRequest(this, email));
		tryWrite(BufferPool.makeRequestWithIndex(this, email));

		MailRuContact contact;
		if (null != (contact = (MailRuContact)getContact(email)) && !contact.isBusy()) {
			return tryWrite(BufferPool.makeCompleteRequest(this, contact, text));
		}
		tryWrite(Dispatcher.buildEditStart(this));
		return tryWrite(BufferPool.makeMessageRequest(this, email, title, text, (Folder)group, false));
	}

	public final PacketBuffer buildPayload() {
		// Header is int 0, shorts 0 and 1, 4+2n, 200 and 2n, followed by each group's level as a
		// short. For 3 groups the length fields are 10 and 6.
		PacketBuffer packet = BufferPool.newPacket().appendIntBE(0).appendShortBE(0).appendShortBE(1).appendShortBE(4 + (groups.size() << 1)).appendShortBE(200).appendShortBE(groups.size() << 1);
		for (int i = 0; i < groups.size(); i++) {
			packet.appendShortBE(((Folder)getGroup(i)).level);
		}
		return packet;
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
			// Candidates run from 4096 to 32767. One equal to activeCount, any group level or any
			// contact id is drawn again.
			if ((id = (Lists.nextRandom() & 0x6fff) + 4096) != activeCount) {
				Vector groupList = this.groups;
				for (int k = groupList.size(); --k >= 0;) {
					Folder folder = (Folder)groupList.elementAt(k);
					ContactGroup group = folder;
					if (folder.level == id) {
						taken = true;
					}
					Vector items = group.items;
					for (int j = items.size(); --j >= 0;) {
						if (((MailRuContact)items.elementAt(j)).hasId(id)) {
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

	public final int checkToggleIgnore(HistoryEntry entry) {
		if (entry.isBusy()) {
			// A busy entry gives 314 and sends nothing.
			return 314;
		}
		return tryWrite(MenuController.buildThirdRequest(this, (MailRuContact)entry));
	}

	public final int checkToggleVisible(HistoryEntry entry) {
		MailRuContact contact;
		// An entry that is incoming but not outgoing first gets the second request, and the first
		// request is always sent. checkToggleInvisible does the reverse.
		if ((contact = (MailRuContact)entry).isIncoming() && !contact.isOutgoing()) {
			tryWrite(MenuController.buildSecondRequest(this, contact));
		}
		return tryWrite(MenuController.buildRequest(this, contact));
	}

	public final int checkToggleInvisible(HistoryEntry entry) {
		MailRuContact contact;
		if (!(contact = (MailRuContact)entry).isIncoming() && contact.isOutgoing()) {
			tryWrite(MenuController.buildRequest(this, contact));
		}
		return tryWrite(MenuController.buildSecondRequest(this, contact));
	}

	public final int endLoad() {
		// Tunnel data is dropped even when the superclass refuses to end the load.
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

	public final int addContactRecord(Object criteria) {
		return tryWrite(MapOverlay.buildBatch(this, (String[])criteria));
	}

	public final HistoryEntry createContact(String email) {
		MailRuContact contact;
		// The placeholder uses ids -1 and sits in the default group until the search reply
		// arrives.
		defaultGroup.appendItem(contact = new MailRuContact(this, -1, -1, email, email, true));
		tryWrite(MapOverlay.buildSearch(this, email));
		return contact;
	}

	public final void onMessage(MessageBuilder info) {
		HistoryEntry entry;
		// Only an existing contact gets the new display name.
		if (null != (entry = (MailRuContact)contacts.get(info.getEmail())))
			entry.setName(info.getDisplayName());
	}

	public final void rememberFlag(String email, int value) { flagOverrides.put(email, AppCommands.boxInteger(value)); }

	public final void rememberMode(String email, int value) { modeOverrides.put(email, AppCommands.boxInteger(value)); }

	public final void rememberLevel(String email, int value) { levelOverrides.put(email, AppCommands.boxInteger(value)); }

	public final void applyRememberedValues() {
		MailRuContact contact;
		Object value;
		for(Enumeration enumeration = contacts.elements(); enumeration.hasMoreElements();) {
			// The flag map sets phoneStatus, the mode map sets mobileStatus and the level map sets
			// emailStatus. Entries whose email matches no contact are lost when the maps are
			// cleared.
			if (null != (value = flagOverrides.get((contact = (MailRuContact)enumeration.nextElement()).email))) {
				Dispatcher.doNothing();
				contact.phoneStatus = ((Integer)value).intValue();
			}
			if (null != (value = modeOverrides.get(contact.email))) {
				Dispatcher.doNothing();
				contact.mobileStatus = ((Integer)value).intValue();
			}
			if (null != (value = levelOverrides.get(contact.email))) {
				Dispatcher.doNothing();
				contact.emailStatus = ((Integer)value).intValue();
			}
		}

		flagOverrides.clear();
		modeOverrides.clear();
		levelOverrides.clear();
	}

	public final void setMode(int i) {
		// Choices 0 to 4 become modes 0, 32, 1, 2 and 256; any other choice ends the load.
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

	public final int getLevel() {
		// Promotion happens on read. For example, setNextLevel(3) followed by getLevel returns 3
		// and clears the request.
		if (requestedLevel > 0 && requestedLevel <= 5) {
			currentLevel = requestedLevel;
			requestedLevel = 0;
		}
		return currentLevel;
	}
	public final int getIconIndex() {
		// Uses currentLevel without promoting a pending level; level 4 gives 373.
		return 369 + currentLevel;
	}

	public final int setNextLevel(int level) {
		requestedLevel = level;
		// When ready, a privacy update is sent and 4 is returned. Otherwise 0 is returned and the
		// level waits for getLevel.
		if (isReady()) {
			tryWrite(Images.buildPrivacyUpdate(this, activeCount));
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

	public final void sendPacket(PacketBuffer packet) {
		tryWrite(packet);
	}

	private final PacketBuffer buildExtraPacket() {
		// Builds a type 770 packet whose payload is one varint.
		return Dispatcher.buildEmptyPacket(this, 770, BufferPool.newPacket().appendVarInt(328548));
	}

	private final void processBlock(PacketBuffer buf)
	{
		try {
			// Each record holds an email, group id, contact id, k and the byte length of its
			// fields. Each field is a tag short plus a length short plus data, so a 6-byte field
			// uses 10 bytes. Tag 305 gives the title.
			while (buf.size > 0) {
				String title = null;
				String email = buf.readStringFromNext();
				int groupId = buf.readShortBE();
				int contactId = buf.readShortBE();
				int k = buf.readShortBE();
				int remaining = buf.readShortBE();
				while (remaining > 0) {
					int tag = buf.readShortBE();
					int fieldLength = buf.peekShortBE(0);
					if (tag == 305)
						title = buf.readStringFromNext();
					else
						buf.skip(fieldLength + 2);
					remaining -= fieldLength + 4;
				}
				ContactGroup group;
				// A record adds a contact only when k is 0, the email ends with registry string
				// 1180521 and a group with that level exists. Any contact with that email is
				// removed first.
				if (k == 0 && email.endsWith(Registry.getString(1180521)) && (group = findGroupByLevel(groupId)) != null) {
					removeContact(getContact(email));
					group.appendItem(new MailRuContact(this, contactId, groupId, email, title, false));
				}
			}
		} catch(Throwable t) {
			// a malformed block ends parsing
		} }

	public final Vector getChildren() {
		Vector all = super.getChildren();
		// The result is a new pooled vector; the superclass list is left unchanged.
		Vector editable = BufferPool.acquireVector();
		for (int i = 0; i < Lists.size(all); i++) {
			Folder folder;
			// Keeps only the groups that are editable.
			if ((folder = (Folder)all.elementAt(i)).isEditable()) {
				editable.addElement(folder);
			}
		}
		return editable;
	}
}
