/*
 * Keeps the program's shared values in tables addressed by integer ids. Ids 0–1419 live in the
 * Object table slots, which init fills from a packed constant table; ids 1420 and up map to the
 * int array intSlots at offset n - 1420. Ids below 300 can also hold an override in overrideSlots
 * that shadows the base value. Only these overrides are written by saveAll, and loadRecords reads
 * them back at startup. init must run before any accessor, because it allocates the tables, loads
 * the constants and then the stored overrides, and only then seeds runtime objects such as the
 * midlet, date and calendar.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import main.Midlet;

public abstract class Registry {
	/**
	 * Created lazily by put and null until the first put; dumpEntries returns the app name while
	 * it is null.
	 */
	private static Hashtable entries;

	/**
	 * Null keys are ignored; a null value makes Hashtable.put throw NullPointerException.
	 */
	public static final void put(final Object key, final Object value) {
		if (Registry.entries == null) {
			Registry.entries = new Hashtable();
		}
		if (key != null) {
			Registry.entries.put(key, value);
		}
	}

	/**
	 * Writes at most two entries whose keys end with suffix, or any keys when suffix is null. Each
	 * line is a label, a separator string, the value and a line string. The first key starting
	 * with the first label is written under that label, and the first other key is written under
	 * the alternate label. Because Hashtable enumeration order is unspecified, which keys are
	 * picked can vary. Every key must be a String or the cast throws.
	 */
	public static final String dumpEntries(final String suffix) {
		if (Registry.entries != null) {
			final Enumeration<?> keys = Registry.entries.keys();
			final StringBuffer buffer;
			(buffer = BufferPool.acquireStringBuffer()).append(getString(65730));
			boolean hasFirst = false;
			boolean hasSecond = false;
			while (keys.hasMoreElements()) {
				final String key = (String) keys.nextElement();
				// Once both labels are used, the remaining keys are still enumerated but add
				// nothing.
				if ((suffix == null || key.endsWith(suffix)) && (!hasFirst || !hasSecond)) {
					String label = getString(597784);
					String altLabel = getString(663329);
					// A second key that starts with the first label is not skipped here; if the
					// alternate label is still free, it is written under that label.
					if (key.startsWith(label) && !hasFirst) {
						hasFirst = true;
					}
					else if (hasSecond) {
						continue;
					}
					else {
						label = altLabel;
						hasSecond = true;
					}
					buffer.append(label).append(getString(65547)).append(Registry.entries.get(key)).append(getString(65730));
				}
			}
			return BufferPool.buildNameString(buffer);
		}
		return getAppName();
	}
	/**
	 * Text that stands for null in the packed tables; it must be set before loadConstants, since
	 * readValue compares every decoded string with it.
	 */
	private static String nullMarker;
	private static Object[] overrideSlots;

	public static final void init(final Object midlet) {
		AppCommands.initCaches();
		BufferPool.initPools();
		MenuController.openResources = BufferPool.acquireVector();
		Registry.nullMarker = BufferPool.buildLongName(1819047278L);
		Registry.strings = new String[0];
		Registry.rawBytes = new byte[0];
		Registry.overrideSlots = new Object[300];
		Registry.slots = new Object[1420];
		Registry.intSlots = new int[4179];
		// The constant table holds 1420 object values followed by 4179 counts, read in that order.
		loadConstants(new PacketBuffer(BufferPool.buildLongName(1734763311L), 60614));
		final Object title = getSlot(1040);
		Dispatcher.doNothing();
		Registry.appTitle = (String) title;
		// Stored overrides are read after the constants, because storeSlot, used by loadRecords'
		// setInt(0, ...), compares against the base values.
		loadRecords(Images.loadStored(BufferPool.buildLongName(1164404323L)));
		setString(1368, Registry.nullMarker);
		setSlot(1365, midlet);
		setSlot(1369, new int[0]);
		final Date date;
		setSlot(1367, date = new Date());
		setSlot(1366, Calendar.getInstance());
		// Slots 1556–1557 hold the gap between the new Date's time and the system clock;
		// getCalendarDate subtracts it.
		setLong(1556, date.getTime() - System.currentTimeMillis());
		updateClock();
		Lists.initMath();
		BufferPool.resetHashes();
		Images.resetImages();
		TileLoader.registerDefaults();
		DeviceInfo.probeDevice();
		Dispatcher.deadlines = new long[14];
		Dispatcher.initLocks();
		// setFlag writes the base table directly, so this value is not an override and is never
		// saved.
		setFlag(!DeviceInfo.isSpecialDevice() && !DeviceInfo.isEmulated());
		try {
			// Any failure leaves the value from the constant table in place.
			setBoolean(1559, Display.getDisplay(getMidlet()).numAlphaLevels() > 2);
		}
		catch (Throwable t) {}
	}

	public static final boolean hasFreeMemory() {
		// Compares the heap size the runtime has reserved, not the free memory, with 1,572,864
		// bytes (1.5 MiB).
		return Runtime.getRuntime().totalMemory() > 1572864L;
	}

	public static final void clearTempSlots() {
		// Both ids are 300 or above, so their base slots are emptied.
		clearRange(336, 337);
	}

	public static final void updateClock() {
		final long now = System.currentTimeMillis();
		setLong(1554, now);
		// True in the first half of each 2000 ms period of the masked low 32 bits; masking off the
		// sign bit keeps the remainder non-negative, so a masked value of 3500 gives 1500 and
		// false.
		setBoolean(1558, (Integer.MAX_VALUE & (int) now) % 2000 < 1000);
	}

	public static final byte[] getBytes(final int n) {
		// Reads the base table only; overrides are never consulted.
		return (byte[]) Registry.slots[n];
	}
	public static byte[] rawBytes;

	public static final MainCanvas getMainCanvas() {
		return (MainCanvas) getSlot(1370);
	}

	public static final void setMainCanvas(final MainCanvas canvas) {
		setSlot(1370, canvas);
	}

	public static final String getDecodedString(final int n) {
		final String text = Lists.decodeText(getString(n));
		// Below id 300 this removes only the override, so a later read returns the base value
		// again.
		clearSlot(n);
		return text;
	}

	// Slots below 300 may hold a stored override that shadows the base table.
	private static final Object peekSlot(final int n) {
		Object o;
		// For ids below 300, an override in overrideSlots wins when it is non-null. A null override
		// falls through to the base value in slots, so a stored null cannot hide a base value.
		if (n >= 300 || (o = Registry.overrideSlots[n]) == null) {
			o = Registry.slots[n];
		}
		return o;
	}
	public static String[] strings;

	// Ids above 5599 pack offset (low 16 bits) and length (high bits) into the text block in slot 300.
	public static final String getString(final int n) {
		if (n > 5599) {
			// Example: n = (5 << 16) | 12 reads 5 bytes from offset 12, decoded with the
			// platform's default charset.
			return TileLoader.internString(new String(getBytes(300), n & 0xFFFF, n >> 16));
		}
		final Object value;
		if ((value = peekSlot(n)) == null) {
			return null;
		}
		if (value instanceof byte[]) {
			// Ids 300–1037 are loaded as raw bytes, so they are decoded again on every call.
			return BufferPool.decodeUtf8((byte[]) value, 0, ((byte[]) value).length);
		}
		return (String) value;
	}
	public static Object[] slots;
	private static Object pendingScreen;

	public static final Object getObject(final int n) {
		// Slot n holds another id. Ids in 268–304 or 161–210 are returned boxed rather than looked
		// up, so 170 gives Integer 170 and 500 gives getString(500).
		final int value;
		if ((value = getInt(n)) >= 268 && value <= 304) {
			return AppCommands.boxInteger(value);
		}
		if (value >= 161 && value <= 210) {
			return AppCommands.boxInteger(value);
		}
		return getString(value);
	}

	public static final int takeInt(final int n) {
		// Resets the id to 0; below id 300 this drops the override when the base value is also 0.
		final int value = getInt(n);
		setInt(n, 0);
		return value;
	}

	public static final int getInt(final int n) {
		// The slot must hold an Integer: a null slot fails on unboxing and another type fails on
		// the cast.
		if (n < 1420) {
			final Object o = Registry.peekSlot(n);
			Dispatcher.doNothing();
			return (Integer) o;
		}
		return Registry.intSlots[n - 1420];
	}

	public static final boolean isTrue(final int n) {
		return getInt(n) != 0;
	}

	public static final void setString(final int n, final String s) {
		Dispatcher.doNothing();
		storeSlot(n, s);
	}

	public static final void setBuffer(final int n, final StringBuffer sb) {
		storeSlot(n, BufferPool.buildNameString(sb));
	}

	public static final void setStreamData(final PacketBuffer data) {
		// takeString pulls the next string out of the packet into slot 1381.
		storeSlot(1381, data.takeString());
	}

	public static final void setStringById(final int n, final int textId) {
		setString(n, getString(textId));
	}

	public static final void clearRange(int first, final int last) {
		// The range is inclusive; when first > last nothing is cleared.
		while (first <= last) {
			clearSlot(first++);
		}
	}

	public static final void clearSlot(final int n) {
		if (n >= 300) {
			Registry.slots[n] = null;
			return;
		}
		Registry.overrideSlots[n] = null;
	}

	public static final void setDecoded(final int n, final String s) {
		Dispatcher.doNothing();
		setString(n, Lists.decodeText(s));
	}

	public static final void setStringAt(final int n, final String s) {
		Dispatcher.doNothing();
		// Indirect: slot n holds the id that receives the string.
		setString(getInt(n), s);
	}
	private static int[] intSlots;

	public static final void setInt(final int n, final int value) {
		if (n < 1420) {
			storeSlot(n, AppCommands.boxInteger(value));
			return;
		}
		Registry.intSlots[n - 1420] = value;
	}

	public static final void addInt(final int n, final int delta) {
		// No overflow check; the sum wraps around as Java int arithmetic does.
		setInt(n, getInt(n) + delta);
	}

	public static final void setIntAt(final int n, final int value) {
		// Indirect, like setStringAt: the target id is read from slot n.
		setInt(getInt(n), value);
	}

	public static final void setLong(final int n, final long value) {
		// The high word goes to n and the low word to n + 1, so 0x100000002 stores 1 and 2.
		setInt(n, (int) (value >>> 32));
		setInt(n + 1, (int) value);
	}

	public static final long getLong(final int n) {
		// The low word is masked so that a stored -1 adds 0xFFFFFFFF instead of sign-extending
		// over the high word.
		return (long) getInt(n) << 32 | (getInt(n + 1) & 0xFFFFFFFFL);
	}

	public static final boolean setBoolean(final int n, final boolean b) {
		setInt(n, b ? 1 : 0);
		return b;
	}

	public static final boolean toggle(final int n) {
		// Returns the new value.
		return setBoolean(n, !isTrue(n));
	}

	public static final void setBooleanAt(final int n, final boolean b) {
		setBoolean(getInt(n), b);
	}

	private static final void setFlag(final boolean b) {
		Registry.slots[112] = AppCommands.boxInteger(b ? 1 : 0);
	}

	// Below 300 only values differing from the base table are kept as overrides.
	private static Object storeSlot(final int n, final Object o) {
		Dispatcher.doNothing();
		// From id 300 upward there is no override, so the base table is written.
		if (n >= Registry.overrideSlots.length) {
			Registry.slots[n] = o;
		}
		else {
			final Object base;
			// Example: with base 5, storing 7 keeps override 7 and storing 5 drops it. Storing
			// null over a non-null base leaves a null override, which peekSlot ignores, so a base
			// value below 300 cannot be nulled here.
			if ((base = Registry.slots[n]) == null && o != null) {
				Registry.overrideSlots[n] = o;
			}
			else if (base != null && !base.equals(o)) {
				Registry.overrideSlots[n] = o;
			}
			else {
				Registry.overrideSlots[n] = null;
			}
		}
		return o;
	}

	public static final Midlet getMidlet() {
		// Slot 1365 is set by init; calling before init fails.
		return (Midlet) Registry.slots[1365];
	}

	public static final String getAppPropertyById(final int n) {
		return TileLoader.internString(getMidlet().getAppProperty(getString(n)));
	}

	public static final void setPendingScreen(final Object pendingScreen) {
		Dispatcher.doNothing();
		// Only recorded here; showPending does the switch, and deadline 0 is rearmed so that this
		// happens soon.
		Registry.pendingScreen = pendingScreen;
		Dispatcher.setDeadline(0, Dispatcher.getTimeout());
	}

	/**
	 * Returns true when a pending screen was handled, and always clears it afterwards.
	 */
	public static final boolean showPending() {
		final Object screen;
		if (null != (screen = Registry.pendingScreen)) {
			// The main canvas is prepared before it is shown, not after.
			if (screen == getMainCanvas()) {
				getMainCanvas().beforeShow();
			}
			// A pending object that is not a Displayable is passed as null. The shown text box is
			// not set again: MicroEmulator hides it after showing it again, and then it takes no
			// keys (Task.tick relabels the chat editor's key while it is typed in)
			if (screen != BufferPool.getTextBox() || !((Displayable) screen).isShown()) {
				Display.getDisplay(getMidlet()).setCurrent((Displayable) ((screen instanceof Displayable) ? screen : null));
			}
			Dispatcher.setDeadline(0, Dispatcher.getTimeout());
			Registry.pendingScreen = null;
			return true;
		}
		return false;
	}

	/**
	 * True while the main canvas (slot 1370) is the one on the display.
	 */
	public static final boolean isActive() {
		final MainCanvas canvas;
		return (canvas = getMainCanvas()) != null && canvas.isShown();
	}

	public static final void vibrateShort() {
		Display.getDisplay(getMidlet()).vibrate(250);
	}

	public static final void requestPlatform(final String url) {
		try {
			Dispatcher.doNothing();
			getMidlet().platformRequest(url);
			// Always ends by throwing, also after a successful request.
			throw new Throwable();
		}
		catch (Throwable t) {
			// sneakyThrow rethrows t unchanged through an unchecked cast, so checked throwables
			// escape without a throws clause; it never returns a value.
			throw sneakyThrow(t);
		}
	}

	public static final int getUsableHeight() {
		// Screen height minus 4 plus the height of font holder 1 when flag 71 is set; with height
		// 320 and font height 16 this gives 300.
		return getInt(1553) - (isTrue(71) ? (4 + getInt(1465)) : 0);
	}

	public static final void setScreenSize(final int width, final int height) {
		setInt(1552, width);
		setInt(1553, height);
	}
	private static String appTitle;

	public static final String getAppName() {
		final String title = Registry.appTitle;
		Dispatcher.doNothing();
		return Registry.appTitle;
	}

	public static final Painter getFontHolder(final int n) {
		// Font holders start at slot 1269; getFont1 and getFont2 read holders 0 and 1.
		return (Painter) Registry.slots[n + 1269];
	}

	public static final Object getSlot(final int n) {
		// Reads the base table directly with no override lookup, like the other typed getters
		// below.
		final Object[] slots = Registry.slots;
		Dispatcher.doNothing();
		return Registry.slots[n];
	}

	public static final Object setSlot(final int n, final Object o) {
		Dispatcher.doNothing();
		Registry.slots[n] = o;
		return o;
	}

	/**
	 * Slot 1364 is read as several types by getTask, getHistoryEntry and getClientContact; callers
	 * must know which type is stored there, or the cast throws.
	 */
	public static final ContactGroup getTask() {
		final Object[] slots = Registry.slots;
		Dispatcher.doNothing();
		return (ContactGroup) Registry.slots[1364];
	}

	public static final HistoryEntry getHistoryEntry() {
		return (HistoryEntry) Registry.slots[1364];
	}

	public static final ClientContact getClientContact() {
		return (ClientContact) Registry.slots[1364];
	}

	public static final void setCurrentItem(final Object o) {
		Registry.slots[1364] = o;
	}

	// The contact chosen in an account chooser (slot 1335).
	public static final Contact selectedAccount() {
		return (Contact) Registry.slots[1335];
	}

	// The running capture, while Camera.start has one.
	public static final Camera capture() {
		return Camera.current;
	}

	public static final Vector getVector(final int n) {
		final Object[] slots = Registry.slots;
		Dispatcher.doNothing();
		return (Vector) Registry.slots[n];
	}

	public static final Image getImage(final int n) {
		return (Image) Registry.slots[n];
	}

	/**
	 * getClientSession and getProtocolSession cast this same slot 1277 object to other types.
	 */
	public static final ContactList getContactList() {
		final Object[] slots = Registry.slots;
		Dispatcher.doNothing();
		return (ContactList) Registry.slots[1277];
	}

	public static final ClientSession getClientSession() {
		final Object[] slots = Registry.slots;
		Dispatcher.doNothing();
		return (ClientSession) getContactList();
	}

	public static final ProtocolSession getProtocolSession() {
		final Object[] slots = Registry.slots;
		Dispatcher.doNothing();
		return (ProtocolSession) getContactList();
	}

	public static final void setScreenSlot(final Object o) {
		Dispatcher.doNothing();
		Registry.slots[1277] = o;
	}

	private static final void loadConstants(final PacketBuffer table) {
		// Each value is read with its own id, so ids 300–1037 stay raw byte arrays.
		for (int i = 0; i < 1420; ++i) {
			Registry.slots[i] = readValue(table, i, false);
		}
		for (int j = 0; j < 4179; ++j) {
			// The counts use readValue's integer encoding but have no text branch.
			Registry.intSlots[j] = readCount(table);
		}
	}

	// Reads stored overrides; if the format marker in slot 0 is not 3097 they are dropped and all record stores wiped.
	private static final void loadRecords(final PacketBuffer records) {
		try {
			boolean rawChars = false;
			// The data is read as id/value pairs until it is used up; a read error just ends the
			// loop.
			while (records.size > 0) {
				final Object key = readValue(records, 0, false);
				Dispatcher.doNothing();
				final int id = (Integer) key;
				// Values are read with position 0, so none of them is kept as raw bytes.
				Registry.overrideSlots[id] = readValue(records, 0, rawChars);
				if (id == 0) {
					final Object o = Registry.overrideSlots[id];
					Dispatcher.doNothing();
					// Marker 3096 is upgraded to 3097, and later strings are read one byte per
					// char through Lists.toChar.
					if (((Integer) o).intValue() == 3096) {
						setInt(0, 3097);
						rawChars = true;
					}
				}
			}
		}
		catch (Throwable t) {}
		try {
			final Object o = Registry.overrideSlots[0];
			Dispatcher.doNothing();
			// A missing or non-Integer marker fails the cast and also takes the wipe path.
			if (((Integer) o).intValue() != 3097) {
				throw new Throwable();
			}
		}
		catch (Throwable t2) {
			Registry.overrideSlots = new Object[300];
			try {
				final String[] storeNames;
				if ((storeNames = TileLoader.internAll(RecordStore.listRecordStores())) != null) {
					int n = storeNames.length;
					while (--n >= 0) {
						try {
							RecordStore.deleteRecordStore(storeNames[n]);
						}
						catch (Throwable t4) {}
					}
				}
			}
			catch (Throwable t3) {}
		}
		finally {
			// Stamped on every path, so the next save writes marker 3097.
			setInt(0, 3097);
		}
	}

	private static final int readCount(final PacketBuffer in) {
		final byte b;
		if (((b = in.readByte()) & 0x40) != 0x0) {
			// Examples: 0x45 gives 5; 0x21 0x10 gives (1 << 8) + 16 = 272; 0x02 0x01 0x00 gives
			// 256.
			return b & 0x3F;
		}
		if ((b & 0x20) != 0x0) {
			return ((b & 0x1F) << 8) + in.readUnsignedByte();
		}
		int value = 0;
		int byteCount = b & 0x7;
		while (--byteCount >= 0) {
			value = (value << 8) + in.readUnsignedByte();
		}
		return value;
	}

	// High bit set: text or byte data with a 6- or 13-bit length; otherwise a packed integer.
	private static final Object readValue(final PacketBuffer in, final int n, final boolean rawChars) {
		final byte b;
		if (((b = in.readByte()) & 0x80) != 0x0) {
			int length;
			if ((b & 0x40) != 0x0) {
				length = (b & 0x3F);
			}
			else {
				// The two-byte form has a 13-bit length, up to 8191.
				length = ((b & 0x1F) << 8) + in.readUnsignedByte();
			}
			final byte[] array;
			if (n >= 300 && n < 1038) {
				in.readAvailable(array = new byte[length]);
				return array;
			}
			String value;
			if (rawChars) {
				final StringBuffer buffer = BufferPool.acquireStringBuffer();
				for (int i = 0; i < length; ++i) {
					buffer.append(Lists.toChar(in.readUnsignedByte()));
				}
				value = BufferPool.buildNameString(buffer);
			}
			else {
				// Two length bytes are put in front, so readUtf8 receives a length-prefixed
				// string.
				in.readInto(array = BufferPool.newBuffer(length + 2), 2, length);
				array[0] = (byte) (length >> 8);
				array[1] = (byte) length;
				value = BufferPool.readUtf8(array, 0);
				BufferPool.releaseBuffer(array);
			}
			if (Registry.nullMarker.equals(value)) {
				return null;
			}
			return value;
		}
		else {
			if ((b & 0x40) != 0x0) {
				return AppCommands.boxInteger(b & 0x3F);
			}
			if ((b & 0x20) != 0x0) {
				return AppCommands.boxInteger(((b & 0x1F) << 8) + in.readUnsignedByte());
			}
			int value = 0;
			// The low three bits give a count of 0–7 bytes; a count of 0 yields 0, and beyond 4
			// bytes the earlier bytes are shifted out.
			int byteCount = b & 0x7;
			while (--byteCount >= 0) {
				value = (value << 8) + in.readUnsignedByte();
			}
			return AppCommands.boxInteger(value);
		}
	}

	/**
	 * Writes only the non-null overrides as id/value pairs, into the same store loadRecords reads.
	 * Any value that is not a String is cast to Integer. A failure anywhere abandons the whole
	 * save silently.
	 */
	public static void saveAll(final boolean now) {
		try {
			final PacketBuffer out = BufferPool.newPacket();
			for (int i = 0; i < 300; ++i) {
				Object o;
				if ((o = Registry.overrideSlots[i]) != null) {
					writeInt(out, i);
					if (o instanceof String) {
						Dispatcher.doNothing();
						writeString(out, (String) o);
					}
					else {
						Dispatcher.doNothing();
						writeInt(out, ((Integer) o).intValue());
					}
				}
			}
			Images.save(BufferPool.buildLongName(1164404323L), out, now);
		}
		catch (Throwable t) {}
	}

	private static final void writeString(final PacketBuffer out, final String s) {
		Dispatcher.doNothing();
		final byte[] bytes;
		final int length;
		// Lengths 1–63 use one byte, so 10 gives 0xCA. Empty strings and longer ones use two bytes
		// with 0x40 clear, matching readValue's 13-bit length.
		if ((length = (bytes = Lists.encodeText(s)).length) > 0 && length < 64) {
			out.appendByte(0xC0 | length);
		}
		else {
			out.appendShortBE(length | 0x8000);
		}
		out.appendBytes(bytes);
	}

	private static final void writeInt(final PacketBuffer out, final int n) {
		// Example: 300 encodes as 0x01 0x2C after header 0x0A; readValue ignores the 0x08 bit.
		// Negative values take four bytes and come back unchanged through int wrapping.
		if (n < 0 || n > 63) {
			final byte[] encoded = encodeInt(n);
			out.appendByte(0x8 | encoded.length);
			out.appendBytes(encoded);
			return;
		}
		out.appendByte(0x40 | n);
	}

	// Big-endian bytes of the value without leading zero bytes (at least one byte).
	private static final byte[] encodeInt(int value) {
		final PacketBuffer out = BufferPool.newPacket();
		final int[] bytes = new int[8];
		int shift = 24;
		int first = -1;
		for (int j = 0; j < 4; ++j) {
			bytes[j] = (value >> shift & 0xFF);
			shift -= 8;
			if (first == -1 && bytes[j] != 0) {
				first = j;
			}
		}
		// Zero still encodes as one 0x00 byte.
		if (first < 0) {
			first = 3;
		}
		for (int k = first; k < 4; ++k) {
			out.appendByte(bytes[k]);
		}
		return out.toByteArray();
	}

	private static final Date getCalendarDate() {
		final Date date;
		(date = (Date) Registry.slots[1367]).setTime(getLong(1554) - getLong(1556) + (getInt(246) - 13) * 3600000);
		return date;
	}

	public static final Calendar getCalendar() {
		final Calendar calendar;
		(calendar = (Calendar) Registry.slots[1366]).setTime(getCalendarDate());
		return calendar;
	}

	public static final int getFontHeight(final int n) {
		return getInt(n + 1464);
	}

	public static final int getDateKey() {
		final Calendar calendar;
		// Packs year, zero-based month and day into one int, so later dates compare as larger
		// ints.
		return ((calendar = getCalendar()).get(Calendar.YEAR) << 16) + (calendar.get(Calendar.MONTH) << 8) + calendar.get(Calendar.DAY_OF_MONTH);
	}

	public static final Font getFont1() {
		return ((Painter) Registry.slots[1269]).font;
	}

	public static final Font getFont2() {
		return ((Painter) Registry.slots[1270]).font;
	}

	public static final int indexOfId(final String s, final int n) {
		Dispatcher.doNothing();
		// The three indexOf helpers search s for text built from a number or taken from the string
		// table.
		return s.indexOf(BufferPool.buildLongName(n));
	}

	public static final int indexOfLong(final String s, final long n) {
		Dispatcher.doNothing();
		return s.indexOf(BufferPool.buildLongName(n));
	}

	public static final int indexOfStr(final String s, final int n) {
		Dispatcher.doNothing();
		return s.indexOf(getString(n));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
