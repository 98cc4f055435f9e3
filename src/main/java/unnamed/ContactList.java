/*
 * Models one account's contact list: its credentials, a map of contacts keyed by each entry's
 * summary text, user groups, four fixed special groups made by subclass factories, and traffic
 * counters for several periods. A request cycle runs on state. beginLoad moves it from 0 to 1, and
 * isReady needs state 100. Each finish, abort or fail method sends it back to 0 through
 * resetTaskState and then refreshes result from getStatusCode. The check methods return 0 to allow
 * an action, or a numeric code such as 303 when the list is not ready or 305 for an empty name,
 * and subclasses can override them. writeList and the PacketBuffer constructor share one field
 * order, so a written list can be read back.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ContactList {
	public String name;
	public String password;
	public int id;
	public int remoteId;
	public int updateStamp;
	public int contactCount;

	public String alias;
	public String searchKey;
	public int serial;
	public ContactGroup defaultGroup;
	/**
	 * The four special groups are made once in the constructor, start collapsed and are never
	 * replaced. checkRenameGroup refuses the ignore, pending and not-in-list groups, but it does
	 * not check the hidden group.
	 */
	public final ContactGroup ignoreGroup;
	public final ContactGroup pendingGroup;
	public final ContactGroup hiddenGroup;
	public final ContactGroup notInListGroup;

	public int version;
	/**
	 * Keys are each entry's getSummaryText, as addContact stores them. Values are HistoryEntry
	 * objects.
	 */
	public final Hashtable contacts;

	/**
	 * Holds 1, 2 or 3 as set by beginLoad. Only 3 changes what getLoginPassword returns.
	 */
	private int passwordCase;
	public RequestTask pendingTask;
	public int sequence;
	public int state;
	public int result;
	// pairs of (incoming, outgoing) counters; slot 8 keeps the current period key
	private int[] counters;

	public final PacketBuffer outBuffer;
	public int dirtyCount;
	public int pendingUpdates;
	private boolean reconnectPending;
	/**
	 * When positive, dispatchRequest sets deadline to the current time in milliseconds plus this
	 * value. Otherwise deadline is left unchanged.
	 */
	public long timeout;
	public long deadline;

	/**
	 * Holds only user groups. The default and special groups are kept outside it, so every loop
	 * over groups must treat them separately.
	 */
	public final Vector groups = BufferPool.acquireVector();
	public final Vector tree;

	public ContactList(int id, String name, String password) {
		this.id = id;
		this.name = name;
		this.alias = name;
		this.password = password;
		// Slots 0 to 7 are four (incoming, outgoing) pairs, one pair per period. Slot 8 holds the
		// last key given to updatePeriod.
		counters = new int[9];
		outBuffer = BufferPool.newPacket();
		contacts = new Hashtable();
		tree = BufferPool.acquireVector();

		// Each factory is an abstract method called from this constructor, so a subclass override
		// runs before that subclass's own field initialisers have run.
		ContactGroup group;
		group = this.newIgnoreGroup();
		group.collapsed = true;
		ignoreGroup = group;
		group = this.newPendingGroup();
		group.collapsed = true;
		pendingGroup = group;
		group = this.newHiddenGroup();
		group.collapsed = true;
		hiddenGroup = group;
		group = this.newNotInListGroup();
		group.collapsed = true;
		notInListGroup = group;
		// updateIdentity recomputes searchKey whenever the name changes, so the two stay in step.
		this.searchKey = Lists.toSearchKey(name);
	}

	/**
	 * Field order must match writeList: id, name, password, one skipped int, counters 2..8,
	 * remoteId, alias.
	 */
	public ContactList(final PacketBuffer buf) {
		// The stored name is lowercased and interned before this() runs. The alias starts as that
		// name and is then replaced by the stored alias, which may be null.
		this(buf.readInt(), TileLoader.internString(buf.readCharString().toLowerCase()), buf.readPrefixedString());
		// Consumes the zero int that writeList writes after the password.
		buf.readInt();
		// Only slots 2 to 8 are stored, so slots 0 and 1 start again at zero after each load.
		for (int i = 2; i < 9; ++i) {
			this.counters[i] = buf.readInt();
		}
		this.remoteId = buf.readInt();
		this.alias = buf.readStringWithDefault(null);
		this.checkFields();
	}

	public static final ContactList listAt(final Vector vector, final int index) {
		return (ContactList) vector
				.elementAt(index);
	}

	// runs the dispatcher checks over every field
	private void checkFields() {
		final String name;
		name = this.name;
		Dispatcher.doNothing();
		final String password;
		password = this.password;
		Dispatcher.doNothing();
		final RequestTask pendingTask;
		pendingTask = this.pendingTask;
		Dispatcher.doNothing();
		final Hashtable contacts = this.contacts;
		Dispatcher.doNothing();
		Dispatcher.doNothing();
		final Vector tree;
		tree = this.tree;
		Dispatcher.doNothing();
		final ContactGroup defaultGroup;
		defaultGroup = this.defaultGroup;
		Dispatcher.doNothing();
		final String alias;
		alias = this.alias;
		Dispatcher.doNothing();
		final String searchKey;
		searchKey = this.searchKey;
		Dispatcher.doNothing();
	}

	/**
	 * Starts a fresh packet with the id as text followed by byte 95, the ASCII underscore.
	 * Contacts append their email to it to build their record name.
	 */
	public final PacketBuffer buildHeader() {
		return BufferPool.newPacket()
				.appendIntText(id).appendByte(95);
	}

	/**
	 * Builds '#', id, '#', name as text (byte 35 is ASCII '#'). buildQuery and buildAuthQuery use
	 * it as their element text.
	 */
	public final String buildKey() {
		return BufferPool.newPacket()
				.appendByte(35).appendIntText(id).appendByte(35)
				.appendStringRaw(name).readRemainingAscii();
	}

	public abstract ContactGroup newIgnoreGroup();

	public abstract ContactGroup newPendingGroup();

	public abstract ContactGroup newHiddenGroup();

	public abstract ContactGroup newNotInListGroup();

	public abstract int getKind();

	/**
	 * Only a leading tag of 12 is followed by version, updateStamp, contactCount and one ignored
	 * int. Any other tag consumes just the tag. This mirrors writeExtra, which always writes tag
	 * 12 and a trailing zero.
	 */
	public void readExtra(final PacketBuffer buf) {
		final int tag;
		tag = buf.readInt();
		if (tag == 12) {
			this.version = buf.readInt();
			this.updateStamp = buf.readInt();
			this.contactCount = buf
					.readInt();
			buf.readInt();
		}
	}

	public void writeExtra(final PacketBuffer buf) {
		buf.appendIntLE(12)
				.appendIntLE(this.version).appendIntLE(this.updateStamp)
				.appendIntLE(this.contactCount).appendIntLE(0);
	}

	/**
	 * The type byte is written with bit 0x8 set, followed by fields in the order the buffer
	 * constructor reads them. A full write stores the group count and each group's state from last
	 * to first, then the default group. If keepGroups is false, the groups are cleared first, so
	 * the count written is 0. A non-full write stores a zero count and the default group's state
	 * with false.
	 */
	public ContactList writeList(final PacketBuffer buf, final boolean keepGroups, final boolean full) {
		buf.appendByte(this.getListType() | 0x8).appendIntLE(this.id)
				.appendPrefixedAscii(this.name).appendLengthTrimmed(this.password).appendIntLE(0);
		int n = 2;
		while (n < 9) {
			buf.appendIntLE(this.counters[n]);
			++n;
		}
		buf.appendIntLE(this.remoteId);
		if (this.alias != null) {
			buf.appendPrefixedUtf16(this.alias);
		} else {
			buf.appendIntLE(0);
		}
		if (full) {
			if (!keepGroups) {
				this.groups.removeAllElements();
			}
			int i;
			i = this.groups.size();
			buf.appendIntLE(i);
			--i;
			while (i >= 0) {
				this.getGroup(i).writeState(buf, true);
				--i;
			}
			this.defaultGroup.writeState(buf, true);
			// The contact map is emptied after a full write, so getContact finds nothing until
			// entries are added again.
			this.contacts.clear();
		} else {
			this.defaultGroup.writeState(buf.appendIntLE(0), false);
		}
		return this;
	}

	/**
	 * Returns 303 unless the list is ready. Otherwise it returns whatever dispatchRequest returns.
	 */
	public final int tryWrite(final PacketBuffer buf) {
		if (this.isReady()) {
			return this.dispatchRequest(buf);
		}
		return 303;
	}

	/**
	 * The buffer is counted through Task.countSent before it is sent. pendingTask must be set, or
	 * the send call throws.
	 */
	public final int dispatchRequest(final PacketBuffer buf) {
		Task.countSent(this, buf);
		this.pendingTask.send(buf);
		if (this.timeout > 0L) {
			final long timeout = this.timeout;
			this.deadline = System.currentTimeMillis() + timeout;
		}
		return 0;
	}

	public final ContactList setAlias(final String alias) {
		Dispatcher.doNothing();
		this.alias = Lists.orDefault(alias, this.name);
		return this;
	}

	public final String getName() {
		final String name;
		name = this.name;
		Dispatcher.doNothing();
		return this.name;
	}

	/**
	 * True for every positive state, including 100, so a ready list is also busy. For that reason
	 * start() on a ready list goes to endLoad.
	 */
	public final boolean isBusy() {
		if (this.state > 0) {
			return true;
		}
		return false;
	}

	public final boolean isReady() {
		if (this.state == 100) {
			return true;
		}
		return false;
	}

	public final RichElement buildQuery() {
		return RichElement.createText(this.buildKey())
				.addCode(this.getKind()).addText(this.getName()).setData(this);
	}

	public final RichElement buildAuthQuery() {
		final RichElement query;
		query = RichElement
				.createText(this.buildKey()).addCode(this.getKind())
				.addText(this.getName()).addCode(244);
		query.selectable = true;
		return query.setData(this);
	}

	public abstract int getListType();

	public Vector getChildren() {
		return this.groups;
	}

	/**
	 * A busy list goes to endLoad and an idle one to beginLoad(0). In the base class, both return
	 * 0 whenever this path reaches them.
	 */
	public final int start() {
		if (this.isBusy()) {
			return this.endLoad();
		}
		return this.beginLoad(0);
	}

	/**
	 * With n == 0 the password case comes from the password's first letter: 2 for an ASCII capital,
	 * else 1. An empty password throws here.
	 */
	public int beginLoad(final int n) {
		// A list that is already busy is refused with code 301, and passwordCase is left
		// unchanged.
		if (this.isBusy()) {
			return 301;
		}
		if (n == 0) {
			final char first;
			first = this.password.charAt(0);
			int passwordCase;
			if (first >= 'A' && first <= 'Z') {
				passwordCase = 2;
			} else {
				passwordCase = 1;
			}

			this.passwordCase = passwordCase;
		} else {
			this.passwordCase = n;
		}
		// Resetting sequence and setting state to 1 marks a new load as started, which isBusy then
		// reports.
		this.sequence = 0;
		this.state = 1;
		return 0;
	}

	/**
	 * Returns 302 when there is no load to end. The base class does nothing else.
	 */
	public int endLoad() {
		if (!this.isBusy()) {
			return 302;
		}
		return 0;
	}

	/**
	 * Adds n to the even slot of every period. For example, addIncoming(5) raises getCounter(1,
	 * 0), which is slot 2, by 5.
	 */
	public final void addIncoming(final int n) {
		final int[] counters = this.counters;
		counters[0] += n;
		counters[2] += n;
		counters[4] += n;
		counters[6] += n;
	}

	public final void addOutgoing(final int n) {
		final int[] counters = this.counters;
		counters[1] += n;
		counters[3] += n;
		counters[5] += n;
		counters[7] += n;
	}

	/**
	 * A new key clears period 1 (slots 2 and 3). A change in key >>> 8 also clears period 2 (slots
	 * 4 and 5). For example, with last 0x0102, key 0x0103 clears only slots 2 and 3, while key
	 * 0x0201 clears both pairs. Slots 0, 1, 6 and 7 are never cleared here.
	 */
	public final void updatePeriod(final int key) {
		final int[] counters = this.counters;
		final int last = counters[8];
		if (key != last) {
			counters[2] = 0;
			counters[3] = 0;
			if (key >>> 8 != last >>> 8) {
				counters[4] = 0;
				counters[5] = 0;
			}
			counters[8] = key;
		}
	}

	public final int getCounter(final int period, final int direction) {
		// The slot is 2 * period + direction, with direction 0 for incoming and 1 for outgoing, so
		// periods 0 to 3 map onto slots 0 to 7. For example, getCounter(2, 1) reads slot 5.
		return this.counters[period + period + direction];
	}

	public final void resetCounter(final int period) {
		final int[] counters = this.counters;
		// Clears both counters of one period. For example, resetCounter(3) clears slots 6 and 7.
		this.counters[period + period + 1] = 0;
		counters[period + period] = 0;
	}

	public abstract void onLoaded();

	public abstract int getStatusCode();

	/**
	 * An idle or ready list is removed from the menu selection, and a list in any middle state is
	 * added to it. Any Throwable from these calls or from onLoaded ends the task through
	 * finishTask.
	 */
	public final void resetTask() {
		try {
			if (this.state <= 0 || this.state == 100) {
				MenuController.removeSelected(this);
			} else {
				MenuController.addSelected(this);
			}
			this.onLoaded();
		} catch (Throwable t) {
			this.finishTask();
		}
	}

	/**
	 * Sets the dropped task's state to 3 before the reference is cleared, then returns the list to
	 * state 0.
	 */
	public final void resetTaskState() {
		if (this.pendingTask != null) {
			this.pendingTask.state = 3;
		}
		this.pendingTask = null;
		this.state = 0;
	}

	/**
	 * pendingTask must still be set, because it is read before resetTaskState clears it. I/O
	 * errors are reported with the formatted error text only after markRenamed has set
	 * reconnectPending; otherwise describeFailure is used.
	 */
	public final void finishTask() {
		if (this.reconnectPending && this.pendingTask.isIoError()) {
			TileLoader.queueItemStrFormatted(this, this.pendingTask.getErrorText());
		} else {
			TileLoader.queueItemStr(this, this.pendingTask.describeFailure());
		}
		this.resetTaskState();
		this.result = this.getStatusCode();
	}

	public final void abortTask() {
		// Queues code 460 before the task state is reset.
		TileLoader.queueItemCode(this, 460);
		this.resetTaskState();
		this.result = this.getStatusCode();
	}

	/**
	 * The password the login sends: password case 3 adds 32 to the first char, lowering an ASCII
	 * capital: "Abc" becomes "abc".
	 */
	public final String getLoginPassword() {
		String password;
		if (this.passwordCase != 3) {
			password = this.password;
		} else {
			final StringBuffer sb;
			sb = BufferPool.acquireStringBuffer()
					.append((char) (this.password.charAt(0) + 32))
					.append(TileLoader.tailIntern(this.password, 1));
			password = BufferPool.buildNameString(sb);
		}
		return password;
	}

	/**
	 * Case 2 gets one more try with case 3, so a password starting with a capital is retried with it
	 * lowered before failure 459 is reported.
	 */
	public final void finishWithRetry() {
		// The reset must come first, because beginLoad(3) would otherwise see the list as busy and
		// return 301.
		this.resetTaskState();
		this.result = this.getStatusCode();
		if (this.passwordCase == 2) {
			this.beginLoad(3);
		} else {
			TileLoader.queueItemCode(this, 459);
		}
	}

	/**
	 * Resets the task state without queueing any message, then refreshes result.
	 */
	public final void completeTask() {
		this.resetTaskState();
		this.result = this.getStatusCode();
	}

	public final void failWithStatus(final int code) {
		// The caller's code is queued for this list before the task state is reset.
		TileLoader.queueItemInt(this, code);
		this.resetTaskState();
		this.result = this.getStatusCode();
	}

	public final void clearGroups() {
		// Walks user groups last to first, and each group's items last to first. Because removal
		// shrinks both vectors, counting down keeps the remaining indexes valid. Each item leaves
		// the map, every group and the menu. The default and special groups are not visited.
		for (int size = this.groups.size(), i = size - 1; i >= 0; --i) {
			final ContactGroup group;
			group = this.getGroup(i);
			int j;
			j = group.items
					.size();
			--j;
			while (j >= 0) {
				final HistoryEntry item;
				item = group
						.getItem(j);
				this.removeContact(item);
				MenuController.removeEntry(item);
				--j;
			}
			this.removeGroup(group);
		}
	}

	/**
	 * Clears every contact's timestamp, then sets Cache.dirty.
	 */
	public final void refreshContacts() {
		final Enumeration elements;
		elements = this.contacts.elements();
		while (elements.hasMoreElements()) {
			final HistoryEntry entry;
			entry = (HistoryEntry) elements
					.nextElement();
			entry.clearTimestamp();
		}
		Cache.dirty = true;
	}

	public final HistoryEntry getContact(final Object key) {
		return (HistoryEntry) this.contacts.get(key);
	}

	public final void notifyOnline(final String s) {
		final HistoryEntry contact;
		contact = this.getContact(s);
		// Typing-start fires only for a known contact that is not busy, readable or writable. An
		// unknown key is ignored.
		if (contact != null && !contact.isBusy() && !contact.isReadable()
				&& !contact.isWritable()) {
			AppCommands.onTypingStarted(contact);
		}
	}

	public final void notifyOffline(final String s) {
		final HistoryEntry contact;
		contact = this.getContact(s);
		if (contact != null) {
			AppCommands.onTypingStopped(contact);
		}
	}

	/**
	 * An unknown key creates the contact through the subclass. contactCount counts every message
	 * and is reset by buildSyncPacket.
	 */
	public final void updateContact(final String key, final long timestamp, final String message) {
		HistoryEntry contact;
		contact = this.getContact(key);
		if (contact == null) {
			contact = this.createContact(key);
		}
		++this.contactCount;
		contact.writeEntry(timestamp, message, 1);
	}

	public abstract HistoryEntry createContact(final String key);

	public final void updateContactStatus(final String key, final long timestamp, final int flags) {
		Dispatcher.doNothing();
		final HistoryEntry contact;
		contact = this.getContact(key);
		if (contact != null) {
			contact.markRecord(timestamp, flags);
		}
	}

	public int checkSendMessage(final HistoryEntry entry, final String text, final long time) {
		if (!this.isReady()) {
			return 303;
		}
		return 0;
	}

	public final void collapseGroup(final String s) {
		Dispatcher.doNothing();
		// User groups are matched with TileLoader.sameString and the default and special groups
		// with equals, so s must not be null. Every group with a matching name collapses. The
		// hidden group is not checked.
		for (int i = this.groups.size() - 1; i >= 0; --i) {
			final ContactGroup group;
			group = this.getGroup(i);
			if (TileLoader.sameString(s, group.name)) {
				group.collapsed = true;
			}
		}
		if (s.equals(this.defaultGroup.name)) {
			this.defaultGroup.collapsed = true;
		}
		if (s.equals(this.ignoreGroup.name)) {
			this.ignoreGroup.collapsed = true;
		}
		if (s.equals(this.notInListGroup.name)) {
			this.notInListGroup.collapsed = true;
		}
		if (s.equals(this.pendingGroup.name)) {
			this.pendingGroup.collapsed = true;
		}
	}

	public final void expandGroup(final String s) {
		Dispatcher.doNothing();
		// Mirrors collapseGroup: the same groups are matched in the same way and set to expanded.
		for (int i = this.groups.size() - 1; i >= 0; --i) {
			final ContactGroup group;
			group = this.getGroup(i);
			if (TileLoader.sameString(s, group.name)) {
				group.collapsed = false;
			}
		}
		if (s.equals(this.defaultGroup.name)) {
			this.defaultGroup.collapsed = false;
		}
		if (s.equals(this.ignoreGroup.name)) {
			this.ignoreGroup.collapsed = false;
		}
		if (s.equals(this.notInListGroup.name)) {
			this.notInListGroup.collapsed = false;
		}
		if (s.equals(this.pendingGroup.name)) {
			this.pendingGroup.collapsed = false;
		}
	}

	/**
	 * The map is keyed by summary text, so the entry's key is found by an identity scan, and only
	 * the first matching key is removed. The entry then leaves every user group, the default group
	 * and the menu. A null entry changes nothing, and every path returns 0.
	 */
	public final int removeContact(final HistoryEntry entry) {
		if (entry != null) {
			final Enumeration keys;
			keys = this.contacts.keys();
			while (keys.hasMoreElements()) {
				final Object key;
				key = keys.nextElement();
				if (this.contacts.get(key) == entry) {
					this.contacts.remove(key);
					break;
				}
			}
			int i;
			i = this.groups.size();
			--i;
			while (i >= 0) {
				this.getGroup(i).removeItem(entry);
				--i;
			}
			this.defaultGroup.removeItem(entry);
			MenuController.removeEntry(entry);
			return 0;
		}
		return 0;
	}

	public int checkAddContact(final String address, final String nick, final String text,
			final ContactGroup group,
			final boolean b) {
		Dispatcher.doNothing();
		Dispatcher.doNothing();
		Dispatcher.doNothing();
		// Checks run in order: not ready gives 303, then an empty nick gives 305, then empty text
		// gives 306.
		if (!this.isReady()) {
			return 303;
		}
		if (TileLoader.isEmpty(nick)) {
			return 305;
		}
		if (TileLoader.isEmpty(text)) {
			return 306;
		}
		return 0;
	}

	public int checkEdit(final HistoryEntry entry, final Object[] args) {
		Dispatcher.doNothing();
		if (!this.isReady()) {
			return 303;
		}
		// args[0] is cast to the new name, so it must be a String.
		if (TileLoader.isEmpty((String) args[0])) {
			return 305;
		}
		return 0;
	}

	public abstract int addContactRecord(final Object values);

	public abstract int checkContact(final HistoryEntry entry);

	public int validateName(final String s) {
		Dispatcher.doNothing();
		if (!this.isReady()) {
			return 303;
		}
		// Returns 303 when not ready and 305 for an empty name, checked in that order.
		if (TileLoader.isEmpty(s)) {
			return 305;
		}
		return 0;
	}

	public int checkRenameGroup(final ContactGroup group, final String name) {
		Dispatcher.doNothing();
		// Code 308 for the default and three special groups is returned before readiness is
		// checked.
		if (group != this.defaultGroup && group != this.ignoreGroup
				&& group != this.notInListGroup
				&& group != this.pendingGroup) {
			if (!this.isReady()) {
				return 303;
			}
			if (TileLoader.isEmpty(name)) {
				return 305;
			}
			return 0;
		} else {
			return 308;
		}
	}

	public int updateIdentity(final String name, final String password) {
		Dispatcher.doNothing();
		Dispatcher.doNothing();
		// Returns 305 for an empty name. Unchanged credentials return 0 without touching anything,
		// and a change is refused with 304 while busy. A successful change also recomputes
		// searchKey.
		if (TileLoader.isEmpty(name)) {
			return 305;
		}
		if (!this.name.equals(name) || !this.password.equals(password)) {
			if (this.isBusy()) {
				return 304;
			}
			this.name = name;
			this.searchKey = Lists.toSearchKey(name);
			this.password = password;
			return 0;
		}
		return 0;
	}

	public final int saveList() {
		// Returns 304 while a load is in progress; otherwise the list is saved.
		if (this.isBusy()) {
			return 304;
		}
		AccountStore.saveList(this);
		return 0;
	}

	public int checkGroupRemove(final ContactGroup group) {
		// Returns 308 for the default and ignore groups, and 307 for any other group that still
		// has items. No readiness check is made.
		if (group != this.defaultGroup && group != this.ignoreGroup) {
			if (group.items.size() > 0) {
				return 307;
			}
			return 0;
		} else {
			return 308;
		}
	}

	public int checkRemoveContact(final HistoryEntry entry) {
		// Busy entries can be removed even when the list is not ready.
		if (!entry.isBusy() && !this.isReady()) {
			return 303;
		}
		return 0;
	}

	public final int checkAccess(final HistoryEntry entry) {
		// The request uses the same summary text that keys the contact map.
		return Task.sendRequest(entry.getSummaryText(), this);
	}

	public final int checkAccessFor(final Object path) {
		Dispatcher.doNothing();
		return Task.sendRequest((String) path, this);
	}

	public abstract int checkToggleIgnore(final HistoryEntry entry);

	public abstract int checkToggleVisible(final HistoryEntry entry);

	public abstract int checkToggleInvisible(final HistoryEntry entry);

	public int checkSendTyping(final HistoryEntry entry) {
		if (!this.isReady()) {
			return 303;
		}
		return 0;
	}

	/**
	 * Collects entries whose isService is true into a fresh pooled vector. Like the collectors
	 * below, its order follows Hashtable enumeration, not insertion.
	 */
	public final Vector getEmailContacts() {
		final Vector result;
		result = BufferPool.acquireVector();
		final Enumeration elements;
		elements = this.contacts.elements();
		while (elements.hasMoreElements()) {
			final HistoryEntry entry;
			entry = (HistoryEntry) elements
					.nextElement();
			if (entry.isService()) {
				result.addElement(entry);
			}
		}
		return result;
	}

	public final Vector getMobileContacts() {
		final Vector result;
		result = BufferPool.acquireVector();
		final Enumeration elements;
		elements = this.contacts.elements();
		while (elements.hasMoreElements()) {
			final HistoryEntry entry;
			entry = (HistoryEntry) elements
					.nextElement();
			if (entry.isIncoming()) {
				result.addElement(entry);
			}
		}
		return result;
	}

	public final Vector getPhoneContacts() {
		final Vector result;
		result = BufferPool.acquireVector();
		final Enumeration elements;
		elements = this.contacts.elements();
		while (elements.hasMoreElements()) {
			final HistoryEntry entry;
			entry = (HistoryEntry) elements
					.nextElement();
			if (entry.isOutgoing()) {
				result.addElement(entry);
			}
		}
		return result;
	}

	public final Vector getIgnoredContacts() {
		final Vector result;
		result = BufferPool.acquireVector();
		final Enumeration elements;
		elements = this.contacts.elements();
		while (elements.hasMoreElements()) {
			final HistoryEntry entry;
			entry = (HistoryEntry) elements
					.nextElement();
			if (entry.isReadable()) {
				result.addElement(entry);
			}
		}
		return result;
	}

	public final Vector getPendingContacts() {
		final Vector result;
		result = BufferPool.acquireVector();
		final Enumeration elements;
		elements = this.contacts.elements();
		while (elements.hasMoreElements()) {
			final HistoryEntry entry;
			entry = (HistoryEntry) elements
					.nextElement();
			if (entry.isAwaitingAuth()) {
				result.addElement(entry);
			}
		}
		return result;
	}

	public Vector getExtraItems() {
		return BufferPool.acquireVector();
	}

	/**
	 * Copies every map value into a fresh pooled vector, unfiltered.
	 */
	public final Vector getAllContacts() {
		final Vector result;
		result = BufferPool.acquireVector();
		final Enumeration elements;
		elements = this.contacts.elements();
		while (elements.hasMoreElements()) {
			result.addElement(elements.nextElement());
		}
		return result;
	}

	public int checkMove(final HistoryEntry entry, final ContactGroup fromGroup, final ContactGroup toGroup) {
		// Moving to the same group gives 309 even before readiness is checked.
		if (fromGroup == toGroup) {
			return 309;
		}
		if (!this.isReady()) {
			return 303;
		}
		return 0;
	}

	/**
	 * Collects the entries whose isBusy is true.
	 */
	public final Vector getNotInListContacts() {
		final Vector result;
		result = BufferPool.acquireVector();
		final Enumeration elements;
		elements = this.contacts.elements();
		while (elements.hasMoreElements()) {
			final HistoryEntry entry;
			entry = (HistoryEntry) elements
					.nextElement();
			if (entry.isBusy()) {
				result.addElement(entry);
			}
		}
		return result;
	}

	public final ContactGroup findGroup(final HistoryEntry entry) {
		ContactGroup group;
		// The first match wins: busy or already in the default group, then writable, then
		// readable, then awaiting authorisation. Otherwise it returns the last user group that
		// holds the entry, or null. The hidden group is never returned.
		if (entry.isBusy() || this.defaultGroup.containsItem(entry)) {
			group = this.defaultGroup;
		} else if (entry.isWritable()) {
			group = this.notInListGroup;
		} else if (entry.isReadable()) {
			group = this.ignoreGroup;
		} else if (entry.isAwaitingAuth()) {
			group = this.pendingGroup;
		} else {
			int found;
			ContactGroup candidate;
			for (int size = this.groups.size(), i = size - 1; i >= 0; --i) {
				candidate = this.getGroup(i);
				found = candidate
						.containsItem(entry) ? 1 : 0;
				if (found != 0) {
					return candidate;
				}
			}
			group = null;
		}

		return group;
	}

	/**
	 * If a different entry already holds the same key, that displaced entry is taken out of the
	 * default and every special group and off the menu before the new one replaces it.
	 */
	public final void addContact(final HistoryEntry entry) {
		final Object existing;
		existing = this.contacts.get(entry
				.getSummaryText());
		if (existing != null && existing != entry) {
			final HistoryEntry displaced;
			displaced = (HistoryEntry) existing;
			removeFromGroup(this.defaultGroup, displaced);
			removeFromGroup(this.ignoreGroup, displaced);
			removeFromGroup(this.pendingGroup, displaced);
			removeFromGroup(this.hiddenGroup, displaced);
			removeFromGroup(this.notInListGroup, displaced);
			MenuController.removeEntry(displaced);
		}
		// Stores the entry under its summary text, replacing any earlier value. A displaced entry
		// is not taken out of user groups.
		this.contacts.put(entry.getSummaryText(), entry);
	}

	private static void removeFromGroup(final ContactGroup group, final HistoryEntry entry) {
		if (group != null) {
			group.removeItem(entry);
		}
	}

	public final ContactGroup getGroup(final int index) {
		return (ContactGroup) this.groups
				.elementAt(index);
	}

	public final void addGroup(final ContactGroup group) {
		this.groups.addElement(group);
	}

	public final void removeGroup(final ContactGroup group) {
		Lists.removeElement(this.groups, group);
	}

	public abstract void setMode(final int index);

	public final String toString() {
		return this.getName();
	}

	/**
	 * Collects entries that are neither awaiting authorisation nor busy.
	 */
	public final Vector getEmailAndPending() {
		final Vector result;
		result = BufferPool.acquireVector();
		final Enumeration elements;
		elements = this.contacts.elements();
		while (elements.hasMoreElements()) {
			final HistoryEntry entry;
			entry = (HistoryEntry) elements
					.nextElement();
			if (!entry.isAwaitingAuth() && !entry.isBusy()) {
				result.addElement(entry);
			}
		}
		return result;
	}

	public int getIconIndex() {
		return -1;
	}

	/**
	 * Stores the login form of the password as the password, so with case 3 the first letter is
	 * kept lowered. Setting reconnectPending makes finishTask report I/O errors with formatted
	 * text. The version bump shows up in writeExtra and buildSyncPacket.
	 */
	public final void markRenamed() {
		this.password = this.getLoginPassword();
		this.reconnectPending = true;
		++this.version;
	}

	public void resetTempCounters() {
		this.updateStamp = 0;
		this.contactCount = 0;
	}

	public int getExtraFlags() {
		return 0;
	}

	/**
	 * Writes unsigned-short tags, each followed by its value, with values taken from Registry
	 * strings and the list's fields. updateStamp and contactCount are then reset, so each sync
	 * reports only the changes made since the previous one.
	 */
	public PacketBuffer buildSyncPacket() {
		final PacketBuffer packet;
		packet = BufferPool.newPacket()
				.appendUnsignedShort(515)
				.appendIntLE(Lists.parseInt(Lists
						.trim(Registry.getString(222))))
				.appendUnsignedShort(300)
				.appendPrefixedAscii(
						Lists.trim(Registry.getString(223)))
				.appendUnsignedShort(305).appendPrefixedAscii(this.name)
				.appendUnsignedShort(306)
				.appendPrefixedAscii(Registry.getString(this.getExtraFlags()))
				.appendUnsignedShort(563).appendIntLE(this.version)
				.appendUnsignedShort(564).appendIntLE(this.updateStamp)
				.appendUnsignedShort(565).appendIntLE(this.contactCount);
		this.resetTempCounters();
		return packet;
	}
}
