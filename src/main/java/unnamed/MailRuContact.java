/*
 * Represents one contact identified by an email address. It is built either from fields together
 * with a session, or from a stored PacketBuffer; either way it registers itself in its list under
 * its email. attach writes it back in the order the buffer constructor reads it. parseRecords
 * turns a status packet's tag/length records into an icon code (type), the pending flag and avatar
 * flags. getKind maps that code to a display code, using a separate table for addresses in the
 * listed domains. contactId -1 marks a busy entry, and the three status fields drive isOutgoing,
 * isIncoming and isService.
 */
package unnamed;

public final class MailRuContact extends HistoryEntry {
	public final int contactId;
	public int groupLevel;
	public String email;
	private boolean blocked;
	public int phoneStatus;
	public int mobileStatus;
	public int emailStatus;
	public boolean hasAvatar;
	public boolean hasBigAvatar;

	private boolean isMailRu;

	/**
	 * sortKey is the lowercased, interned title. recordName is the session header followed by the
	 * email. The contact registers itself before updateFlags runs, and isMailRu is computed last
	 * from the email.
	 */
	public MailRuContact(final ProtocolSession session, final int contactId, final int groupLevel, final String email, final String title, final boolean blocked) {
		super(session);
		this.contactId = contactId;
		this.groupLevel = groupLevel;
		this.email = email;
		this.sortKey = TileLoader.internString((this.title = title).toLowerCase());
		this.blocked = blocked;
		this.type = this.getBaseType();
		this.recordName = session.buildHeader().appendStringRaw(email).readRemainingAscii();
		session.addContact(this);
		this.updateFlags();
		this.alias = this.email;
		this.isMailRu = this.isMailRuDomain();
	}

	/**
	 * True when the email ends with one of five listed domain suffixes. A null email throws.
	 */
	public final boolean isMailRuDomain() {
		final String email = this.email;
		boolean matches = false;
		if (!email.endsWith("@mail.ru") && !email.endsWith("@list.ru")) {
			if (!email.endsWith("@inbox.ru")) {
				if (!email.endsWith("@bk.ru")) {
					if (!email.endsWith("@corp.mail.ru")) {
						return matches;
					}
				}
			}
		}
		matches = true;
		return matches;
	}

	/**
	 * An address with the special suffix shows the application name instead of its own alias.
	 */
	public final String getAlias() {
		String result;
		if (this.hasSpecialSuffix()) {
			result = Registry.getAppName();
		} else {
			result = super.getAlias();
		}
		return result;
	}

	/**
	 * The base code is 233 with the special suffix and 255 otherwise. parseRecords and
	 * clearTimestamp both start from it.
	 */
	private int getBaseType() {
		int icon;
		if (this.hasSpecialSuffix()) {
			icon = 233;
		} else {
			icon = 255;
		}
		return icon;
	}

	public final void clearTimestamp() {
		this.type = this.getBaseType();
		this.hasAvatar = false;
		this.hasBigAvatar = false;
		super.clearTimestamp();
	}

	/**
	 * True if n equals the contact id or any of the three status values. For example, hasId(0) is
	 * true whenever any status is 0.
	 */
	public final boolean hasId(final int n) {
		if (this.contactId != n && this.phoneStatus != n && this.mobileStatus != n && this.emailStatus != n) {
			return false;
		}
		return true;
	}

	public final String getSummaryText() {
		return this.email;
	}

	public MailRuContact(final ContactList contactList, final PacketBuffer buf) {
		super(contactList);
		this.contactId = buf.readInt();
		this.groupLevel = buf.readInt();
		this.email = buf.readCharString();
		this.setName(buf.readStringWithDefault(null));
		this.blocked = buf.readBoolean();
		// Skips the boolean that attach always writes as false.
		buf.readBoolean();
		this.phoneStatus = buf.readShortBE();
		this.mobileStatus = buf.readShortBE();
		this.emailStatus = buf.readShortBE();
		this.flags = buf.readByte();
		// Any nonzero stored flags put the entry on the menu straight away.
		if (this.flags != 0) {
			MenuController.addEntry(this);
		}
		this.type = this.getBaseType();
		this.recordName = contactList.buildHeader().appendStringRaw(this.email).readRemainingAscii();
		contactList.addContact(this);
		this.updateFlags();
		this.alias = this.email;
		this.isMailRu = this.isMailRuDomain();
	}

	public final void attach(final PacketBuffer buf) {
		// The field order must match the buffer constructor: id, group level, email, title,
		// blocked, false, three statuses, flags.
		buf.appendIntLE(this.contactId).appendIntLE(this.groupLevel)
				.appendPrefixedAscii(this.email).appendPrefixedUtf16(this.title)
				.appendBoolean(this.blocked).appendBoolean(false)
				.appendShortBE(this.phoneStatus).appendShortBE(this.mobileStatus)
				.appendShortBE(this.emailStatus).appendByte(this.flags);
	}

	public final RichElement toPacket() {
		// The range style is 3 for incoming, else 2 for outgoing, else 0; incoming is checked
		// first.
		return RichElement.createText(this.recordName)
				.addCode(this.getKind()).addTextRange(this.getName(), this.isIncoming() ? 3 : (this.isOutgoing() ? 2 : 0), this.getTextFlags()).setData(this);
	}

	private final int getTextFlags() {
		// The two base codes give 0. Otherwise it returns 4 for outgoing, else 5 for incoming,
		// else 3; outgoing is checked first here.
		if (this.type != 255 && this.type != 233) {
			if (this.isOutgoing()) {
				return 4;
			}
			if (this.isIncoming()) {
				return 5;
			}
			return 3;
		} else {
			return 0;
		}
	}

	// reads the tag/length records of a status packet
	public final void parseRecords(final PacketBuffer buf, final boolean forceIcon) {
		final boolean wasPending;
		wasPending = this.pending;
		this.type = this.getBaseType();
		int hasIcon;
		this.pending = false;
		this.hasAvatar = false;
		this.hasBigAvatar = false;
		hasIcon = 0;
		int hasOutgoing = 0;
		int hasBadge = 0;
		boolean hasMarker = false;
		this.modified = true;
		int subTag = 0;
		try {
			// Skips two bytes, reads the record count, then reads each record as a tag followed by
			// a body length.
			buf.skip(2);
			int count;
			count = buf.readShortBE();
			int i = 0;
			while (i < count) {
				final int tag = buf.readShortBE();
				int length = buf.readShortBE();
				// Tags 3 and 55 only mark the entry as outgoing. Their bodies are skipped along
				// with every other tag's body.
				if (tag != 3 && tag != 55) {
					if (tag == 4) {
						hasBadge = 1;
					} else if (tag == 6) {
						// Uses the low 16 bits of the value. Codes 19 and 17 are matched first,
						// then masks from 0x6000 down to 0x1, and the first mask that fits wins.
						// For example, 0x6001 matches 0x6000. A zero or unmatched code gives 256.
						// The four bytes read are taken off length so that the final skip lands on
						// the next record.
						final int code = buf.readInt() & 0xFFFF;
						int icon;
						if (code != 0) {
							if (code == 19) {
								icon = 16449792;
							} else if (code == 17) {
								icon = 16646400;
							} else if ((code & 0x6000) == 0x6000) {
								icon = 17039616;
							} else if ((code & 0x5000) == 0x5000) {
								icon = 16974080;
							} else if ((code & 0x4000) == 0x4000) {
								icon = 16908544;
							} else if ((code & 0x3000) == 0x3000) {
								icon = 16843008;
							} else if ((code & 0x2000) == 0x2000) {
								icon = 17105152;
							} else if ((code & 0x100) == 0x100) {
								icon = 16515328;
							} else if ((code & 0x20) == 0x20) {
								icon = 16384256;
							} else if ((code & 0x10) == 0x10) {
								icon = 16646400;
							} else if ((code & 0x4) == 0x4) {
								icon = 16580864;
							} else if ((code & 0x2) == 0x2) {
								icon = 16449792;
							} else if ((code & 0x1) == 0x1) {
								icon = 16318720;
							} else {
								icon = 256;
							}
						} else {
							icon = 256;
						}

						this.type = icon;
						length -= 4;
						this.pending = true;
						hasIcon = 1;
					} else if (tag == 13) {
						final byte[] avatarMark;
						avatarMark = Registry.getBytes(902);
						final byte[] bigAvatarMark;
						bigAvatarMark = Registry.getBytes(903);
						final byte[] iconTable;
						iconTable = Registry.getBytes(905);
						final byte[] data;
						// Reads the body in place without advancing, as 16-byte blocks. Each block
						// is compared with the 36 entries of table 905, and a match at entry k
						// sets the low 16 bits of type to 269 + k. Each block is also compared
						// with the two avatar markers.
						data = buf.data;
						final int offset;
						offset = buf.offset;
						int blockOffset = 0;
						while (blockOffset < length) {
							final int pos = offset + blockOffset;
							int tableOffset = 0;
							while (tableOffset < 576) {
								if (Lists.regionMatches(iconTable, tableOffset, data, pos, 16)) {
									this.type &= 0xFFFF0000;
									this.type |= (tableOffset >> 4) + 269;
								}
								tableOffset += 16;
							}
							if (Lists.regionMatches(avatarMark, 0, data, pos, 16)) {
								this.hasAvatar = true;
							} else if (Lists.regionMatches(bigAvatarMark, 0, data, pos, 16)) {
								this.hasBigAvatar = true;
							}
							blockOffset += 16;
						}
					} else if (tag == 29) {
						while (subTag < length - 4) {
							final int subType = buf.readShortBE();
							int afterType = length - 2;
							final int subLength = buf.readShortBE() & 0xFF;
							int afterHeader = afterType - 2;
							if ((subLength & 0x80) != 0x0 || afterHeader < (subLength & 0x80)) {
								buf.skip(subLength);
								length = afterHeader - subLength;
							} else if (subType == 14) {
								final byte[] valueBytes;
								valueBytes = new byte[subLength];
								buf.readAvailable(valueBytes);
								final String value;
								value = TileLoader.internString(new String(valueBytes));
								int number;
								if (value.startsWith(BufferPool.buildLongName(28270022039266153L))) {
									number = Lists.parseIntInRange(TileLoader.tailIntern(value, 7), 0, 23, -1);
									if (number >= 0) {
										this.type &= 0xFFFF0000;
										this.type |= number + 269;
									}
								}
								BufferPool.releaseBuffer(valueBytes);
								length = afterHeader - subLength;
							} else {
								buf.skip(subLength);
								length = afterHeader - subLength;
							}
						}
					} else if (tag == 39) {
						hasMarker = true;
					}
				} else {
					hasOutgoing = 1;
				}
				buf.skip(length);
				++i;
			}
		} catch (Throwable t) {
		}

		// With forceIcon, an outgoing marker and no icon record, a default icon is chosen; a
		// pending flag set now also fires the online alert.
		if (forceIcon && hasIcon == 0 && hasOutgoing != 0) {
			if (this.hasSpecialSuffix()) {
				if (hasBadge != 0) {
					subTag = 388;
				} else {
					subTag = 241;
				}
			} else {
				subTag = 256;
			}
			this.type = subTag;
			this.pending = true;
		} else if (this.hasSpecialSuffix() && this.type == 256) {
			this.type = 241;
		}
		if (hasMarker) {
			// A tag 39 record overrides any icon chosen above.
			this.type = 16318720;
		}
		this.updateFlags();
		// The online alert (event 1) fires only when pending goes from false to true, so parsing
		// the same entry again does not alert twice.
		if (!wasPending && this.pending) {
			Dispatcher.applyMenuCode(1);
		}
	}

	/**
	 * Kinds 16384 and 26 pass through unchanged. Listed-domain contacts are mapped by
	 * mapStatusIcon. Other contacts keep their kind unless they are readable or busy, in which
	 * case they get 263.
	 */
	public final int getKind() {
		final int kind;
		kind = super.getKind();
		int result;
		if (kind != 16384 && kind != 26) {
			if (this.isMailRu) {
				result = this.mapStatusIcon(kind);
			} else if (!this.isReadable() && !this.isBusy()) {
				result = kind;
			} else {
				result = 263;
			}
		} else {
			result = kind;
		}
		return result;
	}

	private int mapStatusIcon(final int kind) {
		// Readable or busy entries get 154. Otherwise fixed codes are remapped, for example
		// 16449792 to 160, and any unlisted kind is returned unchanged.
		if (!this.isReadable() && !this.isBusy()) {
			switch (kind) {
				default: {
					return kind;
				}
				case 255: {
					return 155;
				}
				case 256: {
					return 156;
				}
				case 16449792:
				case 16646400: {
					return 160;
				}
				case 16515328: {
					return 158;
				}
				case 16318720:
				case 16580864: {
					return 157;
				}
				case 16384256: {
					return 159;
				}
			}
		} else {
			return 154;
		}
	}

	/**
	 * Mode 2 leaves the body empty; any other mode puts tag 305 and the encoded name into it.
	 */
	public final PacketBuffer buildAddPacket(final int mode, final String name, final int groupId) {
		final PacketBuffer body;
		body = BufferPool.newPacket();
		if (mode != 2) {
			body.appendShortBE(305).appendEncodedBytes(name);
		}
		// Writes the encoded email, group id, contact id and a zero short, then the body with its
		// length prefix.
		return BufferPool.newPacket().appendEncodedBytes(this.email)
				.appendShortBE(groupId).appendShortBE(this.contactId)
				.appendShortBE(0).appendWithLength(body);
	}

	public final boolean isOutgoing() {
		return this.phoneStatus != 0;
	}

	public final boolean isIncoming() {
		return this.mobileStatus != 0;
	}

	public final boolean isService() {
		return this.emailStatus != 0;
	}

	public final boolean isBusy() {
		// An id of -1 marks the entry as busy, and findGroup then places it in the default group.
		return this.contactId == -1;
	}

	public final boolean isReadable() {
		// A blocked entry counts as readable only if it is not busy.
		return this.blocked && this.contactId != -1;
	}

	public final void load() {
		// Unblocks the entry only when it is not busy, and refreshes its flags.
		if (!this.isBusy()) {
			this.blocked = false;
			this.updateFlags();
		}
	}

	/**
	 * Any kind other than 2 or 3 sets the email status.
	 */
	public final void setFlag(final int kind, final int value) {
		if (kind == 2) {
			this.phoneStatus = value;
		} else if (kind == 3) {
			this.mobileStatus = value;
		} else {
			this.emailStatus = value;
		}
	}

	/**
	 * A status record has been received since the entry was last reset.
	 */
	public final boolean isOnline() {
		return this.pending;
	}

	public final boolean hasSpecialSuffix() {
		// Compares the end of the email with Registry string 1048.
		return this.email.endsWith(Registry.getString(1048));
	}
}
