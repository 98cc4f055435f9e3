/*
 * Pairs a ChatSession variant that answers login challenges with a large set of static helpers
 * that drive the client's screens and protocol work. Many methods talk through numbered Registry
 * slots and flags rather than parameters: openEditor fills slots that sendMode reads, and
 * showNumbers prepares the list that selectOne indexes. Slots 1239, 1243 and 1402 hold the entry,
 * selection and progress lists, which openNewEntry, clearSelected and saveSelection must create
 * before use. Requests queued on a ProtocolSession are matched back by processEntry, which runs
 * the handler whose code was stored with each request. The other helpers cover status-bar and
 * panel painting, map geometry, an in-place 8-byte block cipher, resource tracking through
 * openResources, sound playback and background text messages.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * A ChatSession whose list type 4 sends buildMenu and runCommand to their display-menu branch;
 * nearly everything else here is static and works on whatever session or entry Registry currently
 * holds.
 */
public final class MenuController extends ChatSession {
   /**
    * Set once the sync reply has been handled and FolderReload started; while true, runSync only
    * polls the reload, and it turns false again when that poll returns non-zero. Being static, it
    * is shared by every caller.
    */
   private static boolean reloadPending;
   /**
    * Every non-null object passed to track stays here until untrack or a closeQuietly overload
    * removes it. This class never assigns the field, so it must hold a Vector before the first
    * track call, or track throws.
    */
   public static Vector openResources;

   /**
    * Host and port are assigned after super returns, so these values replace anything the
    * superclass constructor set.
    */
   public MenuController(int id, String name, String value) {
      super(id, name, value);
      this.host = Registry.getString(1383517);
      this.port = 5222;
   }

   /**
    * 4 matches neither case 0 nor case 1 in buildMenu and runCommand, so this session gets
    * addDisplayMenu and getDisplayCommand.
    */
   public final int getListType() {
      return 4;
   }

   /**
    * Restores a session from a buffer; whatever super read for host and port is overwritten with
    * the same fixed values the other constructor uses.
    */
   public MenuController(PacketBuffer buffer) {
      super(buffer);
      this.host = Registry.getString(1383517);
      this.port = 5222;
   }

   /**
    * Shifts kinds 381 to 384 by 18. Only the low 16 bits are tested and the high bits ride along:
    * 0xFA0000|383 becomes 0xFA0000|401, while 380 and 385 come back unchanged.
    */
   public final int getKind() {
      int kind;
      int code;
      return (code = (kind = super.getKind()) & 0xffff) >= 381 && code <= 384 ? kind + 18 : kind;
   }

   public final String getLabel() {
      return Registry.getString(1055842);
   }

   public final int getExtraFlags() {
      return 728146;
   }

   /**
    * Answers a challenge node. The name is the text from index 3 up to the first comma, and the
    * key is everything after "key=", so "abcNAME,x,key=K1" gives NAME and K1. A missing comma
    * makes substring throw. Without "key=", indexOf gives -1 and the key becomes the text from
    * index 3.
    */
   public final void handleChallenge(XmlNode node) {
      String text = TileLoader.internBuffer(node.text);
      String name = text.substring(3, text.indexOf(44));
      String key = text.substring(4 + text.indexOf("key="));
      PacketBuffer first;
      (first = BufferPool.newPacket().appendAsciiRaw(name)).resetTo16();
      String login = this.name;
      first.appendBuffer(BufferPool.newPacket().appendAsciiRaw(login).resetTo16());
      // copy is taken before the topic is appended to first, so the topic reaches copy only
      // through the resetTo16 result appended next. Reordering these steps changes the key
      // material.
      PacketBuffer copy = first.copyRemainder();
      first.appendAsciiRaw(this.buildTopic());
      copy.appendBuffer(first.resetTo16());
      PacketBuffer second;
      (second = BufferPool.newPacket().appendAsciiRaw(key)).resetTo16();
      second.appendBuffer(copy);
      String topic = this.buildTopic();
      // HMAC over the topic, keyed with the key digest followed by copy.
      byte[] secret = second.toByteArray();
      byte[] message = BufferPool.newPacket().appendAsciiRaw(topic).toByteArray();
      String digest = BufferPool.newPacket().appendBytes(BufferPool.hmac(secret, secret.length, message, message.length)).toBase64String();
      // The base64 digest becomes the text of a new node; its element name and attribute value
      // come from registry codes.
      this.send(XmlNode.fromCode(264222).setName(2104133).setAttribute(596359, Registry.getString(990322)).appendText((Object)digest));
   }

   /**
    * Picks the menu from the current contact list's getListType: 0 gets the fixed default menu, 1
    * the text-protocol menu, and any other value the display menu. runCommand branches on the same
    * values, so a new list type needs a case in both places.
    */
   public static final void buildMenu() {
      ScrollMenu menu = Screens.createMenu(3);
      ContactList session;
      switch((session = Registry.getContactList()).getListType()) {
      case 0:
         addDefaultMenu(menu);
         break;
      case 1:
         addTextMenu((ProtocolSession)session, menu);
         break;
      default:
         addDisplayMenu((ChatSession)session, menu);
         break;
      }

      Screens.show(menu.setIconInfo(Registry.getString(1051), Registry.getString(1053), 199, 12, 199));
   }

   /**
    * Runs the chosen item number against the current contact list. The number is the last argument
    * the matching add method gave addItemByResId or addSpecialItem. The result is 4 on success,
    * the value of AppCommands.showError on failure, or a fixed code for the special items.
    */
   public static final int runCommand(int item) {
      ContactList session;
      switch((session = Registry.getContactList()).getListType()) {
      case 0:
         return getDefaultKeyAction((ClientSession)session, item);
      case 1:
         return getTextKeyCode((ProtocolSession)session, item);
      default:
         return getDisplayCommand((ChatSession)session, item);
      }
   }

   /**
    * Each entry id is the session index with a tag OR-ed into bits 16 and up (0xFA0000, 0xFB0000
    * and so on). The last argument, 0 to 14, is the number getTextKeyCode receives: 0 to 11 index
    * its mode table, 12 ends the load, and 13 and 14 are the two special items.
    */
   private static final void addTextMenu(ProtocolSession session, ScrollMenu menu) {
      int index;
      menu.addItemByResId(index = session.getIndex(), 639, 0).addItemByResId(index | 0xfa0000, 640, 1).addItemByResId(index | 0xfb0000, 642, 3).addItemByResId(index | 0xf90000, 641, 4).addItemByResId(index | 0xfd0000, 645, 5).addItemByResId(index | 0xfe0000, 651, 6).addItemByResId(index | 0x1040000, 646, 7).addItemByResId(index | 0x1030000, 647, 8).addItemByResId(index | 0x1020000, 648, 9).addItemByResId(index | 0x1010000, 649, 10).addItemByResId(index | 0x1050000, 650, 11).addItemByResId(index | 0xfc0000, 643, 2).addItemByResId(255, 644, 12).addSpecialItem(session.getIconIndex(), 652, 14).addSpecialItem(-1, 715, 13);
   }

   /**
    * 13 returns 17 and 14 returns 109 without touching the session. Items 0 to 11 pick a mode from
    * the table below, so item 1 applies 32 and item 11 applies 8193. A number outside 0 to 14 runs
    * past the 12-entry table and throws.
    */
   private static final int getTextKeyCode(ProtocolSession session, int item) {
      if(item == 13) {
         return 17;
      } else if(item == 14) {
         return 109;
      } else {
         int error;
         if(item == 12) {
            // endLoad and applyMode report 0 for success; any other value goes to showError, and
            // its result is returned instead of 4.
            return 0 != (error = session.endLoad()) ? AppCommands.showError(error) : 4;
         } else {
            return 0 != (error = session.applyMode((new int[]{0, 32, 256, 2, 1, 4, 16, 24576, 20480, 16384, 12288, 8193})[item])) ? AppCommands.showError(error) : 4;
         }
      }
   }

   /**
    * Item numbers 0 to 6 feed getDefaultKeyAction; 0 to 4 map onto its five-entry mode list in the
    * order given there.
    */
   private static final void addDefaultMenu(ScrollMenu menu) {
      menu.addItemByResId(156, 639, 0).addItemByResId(159, 640, 1).addItemByResId(157, 641, 2).addItemByResId(160, 642, 3).addItemByResId(158, 643, 4).addItemByResId(155, 644, 5).addSpecialItem(-1, 715, 6);
   }

   /**
    * 6 returns 17, 5 ends the load, and 0 to 4 apply 1, 260, 2, 516 or 3 in that order, so item 3
    * applies mode 516.
    */
   private static final int getDefaultKeyAction(ClientSession session, int item) {
      if(item == 6) {
         return 17;
      } else {
         int error;
         if(item == 5) {
            return 0 != (error = session.endLoad()) ? AppCommands.showError(error) : 4;
         } else {
            return 0 != (error = session.applyMode(Lists.intArray(1, 260, 2, 516, 3)[item])) ? AppCommands.showError(error) : 4;
         }
      }
   }

   /**
    * Group sessions get only two items. For a single chat the ids are 383 with the same high tags
    * addTextMenu uses (16384383 is 0xFA0000 | 383). The item numbers 0 to 6 go straight to
    * setStatus in getDisplayCommand.
    */
   private static final void addDisplayMenu(ChatSession session, ScrollMenu menu) {
      if(session.isGroup()) {
         menu.addItemByResId(387, 639, 1).addItemByResId(385, 644, 0);
      } else {
         menu.addItemByResId(383, 639, 1).addItemByResId(16384383, 640, 4).addItemByResId(16318847, 641, 2).addItemByResId(16449919, 642, 5).addItemByResId(16580991, 645, 6).addItemByResId(16515455, 643, 3).addItemByResId(381, 644, 0);
      }
   }

   /**
    * Item 0 ends the load; every other item number is passed unchanged to setStatus. Either
    * failure goes through showError, otherwise the result is 4.
    */
   private static final int getDisplayCommand(ChatSession session, int item) {
      int error;
      if(item == 0) {
         if(0 != (error = session.endLoad())) {
            return AppCommands.showError(error);
         }
      } else if(0 != (error = session.setStatus(item))) {
         return AppCommands.showError(error);
      }

      return 4;
   }

   /**
    * Passes a null session because collectItems takes the session from the history entry whenever
    * an entry is given.
    */
   public static final void showMenu() {
      Screens.show(collectItems(Screens.create(4189), null, Registry.getHistoryEntry()));
   }

   /**
    * Sends the checked addresses from the whole menu with the current client contact; an empty
    * selection shows error 770 and sends nothing.
    */
   public static final int applyTargets(ScrollMenu menu) {
      Vector targets;
      if((targets = collectChecked(menu, 0)).size() == 0) {
         return AppCommands.showError(770);
      }

      ClientContact contact = Registry.getClientContact();
      int error;
      return 0 != (error = ((ClientSession)contact.session).sendWithArgs(contact, targets)) ? AppCommands.showError(error) : 0;
   }

   /**
    * Adds one checkbox per plain contact, in sorted order, and puts the contact's address in the
    * element's text for collectChecked. A box starts checked when entry, cast to ClientContact,
    * already includes that address. With entry null every box starts clear, and session must then
    * be non-null.
    */
   public static final ScrollMenu collectItems(ScrollMenu menu, ContactList session, HistoryEntry entry) {
      if(entry != null) {
         session = entry.session;
      }

      Vector contacts;
      int index = (contacts = session.getAllContacts()).size();
      // Walking backwards lets removeElementAt drop items without skipping the next one. A contact
      // is dropped when any of isService, isReadable, isPhone or isIgnored holds; only contacts
      // with all four false stay.
      while(--index >= 0) {
         ClientContact contact;
         if(!(contact = (ClientContact)contacts.elementAt(index)).isService() && !contact.isReadable() && !contact.isPhone() && !contact.isIgnored()) {
            continue;
         }

         contacts.removeElementAt(index);
      }

      Task.sortVector(contacts);

      for(int position = 0; position < contacts.size(); ++position) {
         ClientContact contact = (ClientContact)contacts.elementAt(position);
         String address = contact.address;
         String title = contact.getName();
         RichElement item;
         (item = entry != null && ((ClientContact)entry).includes(address) ? RichElement.createCheck(title, true) : RichElement.createCheck(title, false)).text = address;
         menu.addItem(item);
      }

      // The filtered vector goes back to BufferPool here; the menu keeps only the strings taken
      // from it.
      BufferPool.releaseVector(contacts);
      return menu;
   }

   /**
    * Returns a pooled vector holding the text of every item at index first or later whose data is
    * Boolean true. Items before first are ignored, and because the scan runs from the end, the
    * result lists them last to first.
    */
   public static final Vector collectChecked(ScrollMenu menu, int first) {
      Vector checked = BufferPool.acquireVector();
      Vector items;
      int index = (items = menu.items).size();

      while(--index >= first) {
         RichElement item;
         Object data;
         if((data = (item = (RichElement)items.elementAt(index)).data) != null && ((Boolean)data).booleanValue()) {
            checked.addElement(item.text);
         }
      }

      return checked;
   }

   public static final void openEditor() {
      ContactList session;
      // A session that reports isBusy blocks the editor with error 304.
      if((session = Registry.getContactList()) != null && session.isBusy()) {
         AppCommands.showError(304);
      } else {
         Encoder.clearInput();
         // Domain index 0 means none. It stays 0 when there is no session or no domain matches,
         // and sendMode then appends nothing.
         Registry.setInt(1488, 0);
         if(session != null) {
            String login = session.name;
            Vector domains;
            // Registry string 690 is a '\0'-separated domain list. The loop tests entries from the
            // last one down to index 1; index 0 is never tested. With entries [d0, d1, d2] and a
            // login containing d2 at position 5, index ends at 2 and the login is cut to its first
            // 5 characters.
            int index = Lists.size(domains = Lists.split(Registry.getString(690), '\0'));
            while(--index > 0) {
               int position;
               if((position = login.indexOf((String)domains.elementAt(index))) >= 0) {
                  login = TileLoader.headIntern(login, position);
                  break;
               }
            }

            // Storing the index lets sendMode put the same domain back after editing.
            Registry.setInt(1488, index);
            Registry.setSlot(1289, login);
            Registry.setSlot(1290, session.alias);
            Registry.setSlot(1294, session.password);
         }

         Screens.show(Screens.create(3455));
      }
   }

   public static final int sendMode(int mode) {
      BufferPool.processCommands();
      String title = Lists.trim(Registry.getString(1290));
      String number;
      // An empty number shows error 305 before any other check.
      if(TileLoader.isEmpty(number = Encoder.readInput())) {
         return AppCommands.showError(305);
      } else {
         int domain;
         // The domain stored in slot 1488 is appended only when indexOfAt reports -1 for the
         // number.
         if((domain = Registry.getInt(1488)) != 0 && TileLoader.indexOfAt(number) < 0) {
            number = TileLoader.concatObject(number, Lists.split(Registry.getString(690), '\0').elementAt(domain));
         }

         // Mode 2 needs indexOfAt to find a position once the domain step is done; otherwise error
         // 694.
         if(mode == 2 && TileLoader.indexOfAt(number) < 0) {
            return AppCommands.showError(694);
         } else {
            int error;
            // validate receives the final number and the trimmed alias from slot 1290; a non-zero
            // result stops before anything is submitted, and the trimmed password from slot 1294
            // is added only on success.
            if(0 != (error = AccountStore.validate(mode, Registry.getContactList(), number, title))) {
               return AppCommands.showError(error);
            } else {
               AppCommands.submit(AccountStore.buildCode(mode, number).appendAsciiRaw(Lists.trim(Registry.getString(1294))));
               return 0;
            }
         }
      }
   }

   /**
    * Clears recipient slots 1311, 1275 and 1312 and returns 65, the same value doAction gives for
    * action 65.
    */
   public static final int clearRecipients() {
      Registry.clearSlot(1311);
      Registry.clearSlot(1275);
      Registry.clearSlot(1312);
      return 65;
   }

   /**
    * Splits the client contact's extra field on commas, joins the parts with '\0' into slot 1311
    * for screen 3646, and resets the chosen index in 1506 to 0. A contact with no parts gets error
    * 710. selectOne indexes the same comma split, so screen positions line up with it.
    */
   public static final void showNumbers() {
      Vector numbers;
      int count;
      if((count = Lists.size(numbers = Lists.split(Registry.getClientContact().extra, ','))) != 0) {
         StringBuffer buffer = BufferPool.acquireStringBuffer();
         for(int index = 0; index < count; ++index) {
            buffer.append(Lists.toText(Lists.elementAt(numbers, index))).append('\0');
         }

         Registry.setBuffer(1311, buffer);
         Registry.setInt(1506, 0);
         Screens.show(Screens.create(3646));
      } else {
         AppCommands.showError(710);
      }
   }

   /**
    * Copies the part at the index in slot 1506 into slot 1312. showNumbers must run first, because
    * the index refers to its split.
    */
   public static final int selectOne() {
      BufferPool.processCommands();
      Registry.setSlot(1312, Lists.split(Registry.getClientContact().extra, ',').elementAt(Registry.getInt(1506)));
      return 0;
   }

   /**
    * Acts only when renewDeadline(9, 3000) returns true and a text box exists. With flag 106 the
    * text is transliterated; otherwise it is cut to the length countExcess allows. setString runs
    * only when the text actually changes. Always returns 0.
    */
   public static final int resetDeadline() {
      TextBox box;
      if(Dispatcher.renewDeadline(9, 3000L) && (box = BufferPool.getTextBox()) != null) {
         String text = TileLoader.readTextBox(box);
         if(Registry.isTrue(106)) {
            String converted;
            if(!TileLoader.sameString(converted = MenuController.transliterate(text), text)) {
               box.setString(converted);
            }
         } else {
            int excess;
            // countExcess is zero or negative while the text is within its limit, so nothing is
            // cut then; 130 ASCII characters give 10 and are cut to 120.
            if((excess = countExcess(text)) > 0) {
               box.setString(TileLoader.headIntern(text, text.length() - excess));
            }
         }
      }

      return 0;
   }

   // Limit is 120 characters for plain ASCII text and 39 once any other character appears.
   private static final int countExcess(String text) {
      Dispatcher.doNothing();
      int length;
      int index = length = text.length();

      // The mask -128 keeps every bit above 0x7F, so the loop walks back while characters are
      // below 128 and stops at the first other one. Falling past index 0 means all ASCII. Text of
      // 50 characters with one non-ASCII character gives 11.
      do {
         if(--index < 0) {
            return length - 120;
         }
      } while((text.charAt(index) & -128) == 0);

      return length - 39;
   }

   /**
    * Prepares the flags that the entry's action screen reads. Service entries get screen 3803 with
    * layout values in 3804 and 3805; every other entry gets screen 3723 and booleans derived from
    * its type.
    */
   public static final void updateMenu() {
      // n+3 of a description is its layout flags: a list with the soft key bar, as 2715 and 3294
      // (0 left a plain view whose focus never moves)
      Registry.setInt(3726, 3);
      HistoryEntry entry;
      if((entry = Registry.getHistoryEntry()).isService()) {
         Registry.setInt(3804, 92);
         Registry.setInt(3805, 3);
         if(ConfigParser.hasFileApi()) {
            Registry.setInt(1513, 1);
         }

         // 1516 is the OR of 1515 and 1513, and this branch sets 1513 to 1 only when the file API
         // is present.
         Registry.setInt(1516, Registry.getInt(1515) | Registry.getInt(1513));
         Screens.show(Screens.create(3803));
      } else {
         Encoder.prepare(entry);
         boolean isContact;
         // isContact guards the ClientContact casts below. Flag 1510 can only be true for a
         // ClientContact, so the cast in the blank-address check holds.
         Registry.setBoolean(1508, isContact = entry instanceof ClientContact);
         boolean isPhone = isContact && ((ClientContact)entry).isPhone();
         Registry.setBoolean(1509, isPhone);
         // The temporary flag needs the protocol contact type and its isBusy result; 1518 joins it
         // with the phone case.
         boolean isTemporary = entry instanceof MailRuContact && ((MailRuContact)entry).isBusy();
         Registry.setBoolean(1519, isTemporary);
         Registry.setBoolean(1518, isPhone || isTemporary);
         Registry.setBoolean(1513, ConfigParser.hasFileApi() && !isPhone);
         Registry.setBoolean(1510, isContact && !isPhone);
         // A contact with a blank address loses flag 1510 again.
         if(Registry.isTrue(1510) && Lists.isBlank(((ClientContact)entry).address)) {
            Registry.setInt(1510, 0);
         }

         Registry.setBoolean(1511, entry.isReadable());
         // 1512 marks entries that are ignored but not readable; 1514 needs a non-phone
         // ClientContact whose canInvite holds.
         Registry.setBoolean(1512, entry.isIgnored() && !entry.isReadable());
         Registry.setBoolean(1514, isContact && !isPhone && ((ClientContact)entry).canInvite());
         Registry.setInt(3725, 3);
         Registry.setInt(3724, 92);
         Screens.show(Screens.create(3723));
      }
   }

   /**
    * Handles an action picked on the entry screen and usually returns the action number. The 63
    * checks and the dismissals run first; after that, the command key decides before any other
    * action number.
    */
   public static final int doAction(String command, int action) {
      Registry.clearSlot(1277);
      HistoryEntry entry = Registry.getHistoryEntry();
      // Action 63 needs a ready session (else error 303) and an entry not awaiting authorization
      // (else error 548). Both checks run before anything is dismissed.
      if(action == 63) {
         if(!entry.session.isReady()) {
            return AppCommands.showError(303);
         }

         if(entry.isAwaitingAuth()) {
            return AppCommands.showError(548);
         }
      }

      // Actions 54, 63 and 85 close the current screen first.
      if(action == 54 || action == 63 || action == 85) {
         Navigator.dismiss();
      }

      // Key 714 is tested before the action numbers below, so it takes the authorization path
      // whatever the action, returning the action unchanged on success.
      if(TileLoader.matchesKey(714, command)) {
         int error;
         // an XMPP contact (ItemNode) is added to the roster and both ways subscribed; a
         // ProtocolSession contact (MailRuContact) is granted its request (0x131A)
         if(0 != (error = entry instanceof ItemNode ? ((ItemNode)entry).applyMode(0) : entry instanceof MailRuContact
               ? entry.session.tryWrite(BufferPool.makeRequestWithIndex((ProtocolSession)entry.session, ((MailRuContact)entry).email))
               : ((ClientContact)entry).authorize())) {
            return AppCommands.showError(error);
         }

         return action;
      }

      // clearRecipients returns 65, so the caller still sees action 65.
      if(action == 65) {
         Navigator.dismiss();
         return clearRecipients();
      }

      // A CommandEntry runs its own command 40 instead; any other entry gets a MessageBuilder
      // stored in slot 1317.
      if(action == 66) {
         if(entry instanceof CommandEntry) {
            return ((CommandEntry)entry).perform(40);
         }

         Registry.setSlot(1317, new MessageBuilder(entry));
      } else if(action == 54) {
         Registry.setScreenSlot(entry.session);
         Vector numbers = AppCommands.parseList(((ClientContact)entry).address);
         RequestTask.prepareSubmit((String)numbers.elementAt(0), (String)null, (String)null, (String)null);
      } else if(action == 6) {
         MapItem mapItem;
         (mapItem = (MapItem)entry).onShow();
         Viewer.open(mapItem);
      }

      return action;
   }

   /**
    * Parks a result in slot 1283 for addChosenContact and returns 75.
    */
   public static final int setResult(Object result) {
      Registry.setSlot(1283, result);
      return 75;
   }

   /**
    * A client session that isn't ready shows error 303; otherwise storeResult(75, 786) runs.
    */
   public static final void releaseBuffers() {
      if(!Registry.getClientSession().isReady()) {
         AppCommands.showError(303);
      } else {
         BufferPool.storeResult(75, 786);
      }
   }

   /**
    * Expects slot 1283 to unwrap to {name, String[] numbers}; when nothing unwraps, error 787 is
    * shown.
    */
   public static final int addChosenContact() {
      Object[] args;
      if((args = (Object[])Lists.unwrap(Registry.getVector(1283))) == null) {
         return AppCommands.showError(787);
      } else {
         addPhoneContact((String)args[0], (String[])args[1]);
         return 0;
      }
   }

   // Adds a contact with up to three numbers unless one of them (also without '+' or with a leading 8 turned into 7) is already known.
   private static final void addPhoneContact(String name, String[] numbers) {
      Dispatcher.doNothing();
      Dispatcher.doNothing();
      ClientSession client = Registry.getClientSession();
      boolean found = false;
      String[] normalized = new String[3];

      // The loop stops after three numbers, at the first null, or as soon as any form is found.
      // numbers needs three slots or a null before its end, and an empty string fails at
      // charAt(0). Each number is looked up as given, then without a leading '+', or with 7
      // replacing a leading 8 when it has at least 11 characters: 81234567890 is also tried as
      // 71234567890.
      for(int index = 0; index < 3 && !found && numbers[index] != null; ++index) {
         String number;
         found |= null != client.findEntry(number = numbers[index]);
         char first;
         if((first = number.charAt(0)) == '+') {
            found |= null != client.findEntry(number = TileLoader.tailIntern(number, 1));
         } else if(number.length() >= 11 && first == '8') {
            found |= null != client.findEntry(number = BufferPool.buildNameString(BufferPool.acquireStringBuffer().append('7').append(TileLoader.tailIntern(number, 1))));
         }

         // normalized keeps the last form looked up, so the contact is created with '+' stripped
         // and a leading 8 turned into 7.
         normalized[index] = number;
      }

      if(!found) {
         int count;
         // The array is cut to its filled prefix: {"+100", "200", null} gives {"100", "200"} and a
         // count of 2.
         String[] result = new String[count = normalized[2] != null ? 3 : (normalized[1] != null ? 2 : 1)];
         System.arraycopy(normalized, 0, result, 0, count);
         client.createConference(name, result);
      }
   }

   /**
    * Each element of session.tree is an Object[] whose first slot is an Integer type. Every
    * element of the given type is removed, scanning from the end so a removal doesn't shift
    * unvisited items.
    */
   public static final void removePending(ProtocolSession session, int type) {
      Vector pending;
      int index = Lists.size(pending = session.tree);

      while(--index >= 0) {
         Object first = ((Object[])pending.elementAt(index))[0];
         Dispatcher.doNothing();
         if(((Integer)first).intValue() == type) {
            pending.removeElementAt(index);
         }
      }
   }

   /**
    * Finds the last pending element whose type matches, runs the handler whose code sits in its
    * second slot, and removes the element when that handler returns true. With no match it returns
    * without reading the buffer.
    */
   public static final void processEntry(ProtocolSession session, PacketBuffer buffer, int type, int extra) {
      Vector pending;
      int index = Lists.size(pending = session.tree);
      Object[] args;
      Object first;

      do {
         if(--index < 0) {
            return;
         }

         first = (args = (Object[])pending.elementAt(index))[0];
         Dispatcher.doNothing();
      } while(((Integer)first).intValue() != type);

      // done starts true, so a handler code without a case removes the element without reading it.
      boolean done = true;
      Object handler = args[1];
      Dispatcher.doNothing();
      // Codes 10 to 13, 18 and 19 are the ones the request builders below put in the second slot.
      // Their handlers all return true, so each reply ends its pending element whatever its code.
      switch(((Integer)handler).intValue()) {
      case 0:
         done = AppCommands.onContactRenamed(buffer.readShort(), args);
         break;
      case 1:
         done = AppCommands.onFolderRenamed(buffer.readShort(), args);
         break;
      case 2:
         done = AppCommands.onFolderAdded(session, buffer.readShort(), args);
         break;
      case 3:
         done = Encoder.onReply(session, buffer.readShort());
         break;
      case 4:
         done = AppCommands.onFolderRemoved(session, buffer.readShort(), args);
         break;
      case 5:
         done = AppCommands.onContactRemoved(session, buffer.readShort(), args);
         break;
      case 6:
         done = Encoder.onPacket(session, buffer, extra);
         break;
      case 7:
         done = MapOverlay.readMarker(session, buffer, extra, args);
         break;
      case 8:
         done = MapOverlay.handleReply(session, buffer);
         break;
      case 9:
         done = MapOverlay.readEntries(session, buffer, args);
         break;
      case 10:
         done = onPairReply(session, buffer.readShort(), args);
         break;
      case 11:
         done = onKeyedReply(session, buffer.readShort(), args);
         break;
      case 12:
         done = onReverseReply(session, buffer.readShort(), args);
         break;
      case 13:
         done = onReverseKeyedReply(session, buffer.readShort(), args);
         break;
      case 14:
         done = BufferPool.handleRequest(session, buffer.readShort(), args);
         break;
      case 15:
         done = BufferPool.handleSendRequest(session, buffer.readShort(), args);
         break;
      case 16:
         done = BufferPool.handleCompleteRequest(session, buffer.readShort(), args);
         break;
      case 17:
         done = AppCommands.onDone(session);
         break;
      case 18:
         done = onUpdateReply(buffer.readShort(), args);
         break;
      case 19:
         done = onResetReply(buffer.readShort(), args);
         break;
      case 20:
         done = Encoder.onCode(buffer.readShort());
         break;
      case 21:
         done = MapOverlay.readItems(session, buffer, args);
         break;
      case 22:
         done = MapOverlay.readRecords(session, buffer, args);
         break;
      default:
         break;
      }

      if(done) {
         pending.removeElementAt(index);
      }
   }

   /**
    * Queues packet 4872 with the contact's email, a fresh sequence number and the type. The array
    * handed to queueRequest is {packet, 18, contact, type, sequence}, so on code 0 onUpdateReply
    * sets the contact's flag type to that sequence.
    */
   private static final PacketBuffer buildRequestAt(ProtocolSession session, MailRuContact contact, int type) {
      int sequence;
      return session.queueRequest(Lists.arrayOf(Dispatcher.buildEmptyPacket(session, 4872, BufferPool.newPacket().appendEncodedBytes(contact.email).appendShortBE(0).appendShortBE(sequence = session.nextSequence()).appendShortBE(type).appendShortBE(0)), AppCommands.boxInteger(18), contact, AppCommands.boxInteger(type), AppCommands.boxInteger(sequence)));
   }

   /**
    * Queues packet 4874, reusing a slot value the contact already holds instead of drawing a
    * sequence. Its array {packet, 19, contact, type} makes onResetReply set flag type back to 0 on
    * success.
    */
   private static final PacketBuffer buildSlotRequest(ProtocolSession session, MailRuContact contact, int slot, int type) {
      return session.queueRequest(Lists.arrayOf(Dispatcher.buildEmptyPacket(session, 4874, BufferPool.newPacket().appendEncodedBytes(contact.email).appendShortBE(0).appendShortBE(slot).appendShortBE(type).appendShortBE(0)), AppCommands.boxInteger(19), contact, AppCommands.boxInteger(type)));
   }

   /**
    * On code 0, args[3] is the flag and args[4] its value; any other code goes to
    * TileLoader.sendPut with the whole array. Always returns true.
    */
   private static boolean onUpdateReply(int code, Object[] args) {
      if(code == 0) {
         MailRuContact contact = (MailRuContact)args[2];
         Object first = args[3];
         Dispatcher.doNothing();
         int value = ((Integer)first).intValue();
         Object second = args[4];
         Dispatcher.doNothing();
         contact.setFlag(value, ((Integer)second).intValue());
      } else {
         TileLoader.sendPut(args, code);
      }

      return true;
   }

   /**
    * Same as onUpdateReply, except a success clears the flag to 0.
    */
   private static boolean onResetReply(int code, Object[] args) {
      if(code == 0) {
         MailRuContact contact = (MailRuContact)args[2];
         Object first = args[3];
         Dispatcher.doNothing();
         contact.setFlag(((Integer)first).intValue(), 0);
      } else {
         TileLoader.sendPut(args, code);
      }

      return true;
   }

   /**
    * Type 2. When isOutgoing holds, the request reuses phoneStatus and a success resets flag 2;
    * otherwise a new sequence is sent and a success stores it in flag 2.
    */
   public static final PacketBuffer buildRequest(ProtocolSession session, MailRuContact contact) {
      return contact.isOutgoing() ? buildSlotRequest(session, contact, contact.phoneStatus, 2) : buildRequestAt(session, contact, 2);
   }

   /**
    * Same pattern for type 3, chosen by isIncoming and reusing mobileStatus.
    */
   public static final PacketBuffer buildSecondRequest(ProtocolSession session, MailRuContact contact) {
      return contact.isIncoming() ? buildSlotRequest(session, contact, contact.mobileStatus, 3) : buildRequestAt(session, contact, 3);
   }

   /**
    * Same pattern for type 14, chosen by isService and reusing emailStatus.
    */
   public static final PacketBuffer buildThirdRequest(ProtocolSession session, MailRuContact contact) {
      return contact.isService() ? buildSlotRequest(session, contact, contact.emailStatus, 14) : buildRequestAt(session, contact, 14);
   }

   /**
    * Starts a four-request chain that moves the contact from folder first to folder second, so
    * both must be Folder objects. Each step is queued only after the previous reply carries code
    * 0: handler 10 sends 4874, 11 encodes the source folder with the contact id second, 12 sends
    * 4872 with the target's level, and 13 encodes the target with the id third. A non-zero code
    * goes to sendPut and ends the chain.
    */
   public static final PacketBuffer buildPairRequest(ProtocolSession session, MailRuContact contact, Object first, Object second) {
      return session.queueRequest(Lists.arrayOf(Dispatcher.buildEmptyPacket(session, 4874, contact.buildAddPacket(2, contact.getName(), contact.groupLevel)), AppCommands.boxInteger(10), contact, first, second));
   }

   /**
    * args is {packet, 10, contact, first, second}; args[3] must be a Folder here.
    */
   private static boolean onPairReply(ProtocolSession session, int code, Object[] args) {
      if(code == 0) {
         session.sendPacket(buildKeyedRequest(session, (MailRuContact)args[2], (Folder)args[3], args[4]));
      } else {
         TileLoader.sendPut(args, code);
      }

      return true;
   }

   /**
    * The array is {packet, 11, contact, source folder, target}.
    */
   private static final PacketBuffer buildKeyedRequest(ProtocolSession session, MailRuContact contact, Folder group, Object extra) {
      return session.queueRequest(Lists.arrayOf(Dispatcher.buildEmptyPacket(session, 4873, group.encode(group.title, contact.contactId, -1)), AppCommands.boxInteger(11), contact, group, extra));
   }

   /**
    * The slots go in the order buildReverseRequest takes them, so args[3] (the source) lands in
    * extra and args[4] (the target) in group, which must be a Folder.
    */
   private static boolean onKeyedReply(ProtocolSession session, int code, Object[] args) {
      if(code == 0) {
         session.sendPacket(buildReverseRequest(session, (MailRuContact)args[2], args[3], (Folder)args[4]));
      } else {
         TileLoader.sendPut(args, code);
      }

      return true;
   }

   /**
    * Packet 4872 carries the target folder's level; the array is {packet, 12, contact, source,
    * target}.
    */
   private static final PacketBuffer buildReverseRequest(ProtocolSession session, MailRuContact contact, Object extra, Folder group) {
      return session.queueRequest(Lists.arrayOf(Dispatcher.buildEmptyPacket(session, 4872, contact.buildAddPacket(4, contact.getName(), group.level)), AppCommands.boxInteger(12), contact, extra, group));
   }

   private static boolean onReverseReply(ProtocolSession session, int code, Object[] args) {
      if(code == 0) {
         session.sendPacket(buildReverseKeyedRequest(session, (MailRuContact)args[2], args[3], (Folder)args[4]));
      } else {
         TileLoader.sendPut(args, code);
      }

      return true;
   }

   /**
    * Encodes the target folder with the contact id as the third argument, mirroring
    * buildKeyedRequest; the array is {packet, 13, contact, source, target}.
    */
   private static final PacketBuffer buildReverseKeyedRequest(ProtocolSession session, MailRuContact contact, Object extra, Folder group) {
      return session.queueRequest(Lists.arrayOf(Dispatcher.buildEmptyPacket(session, 4873, group.encode(group.title, -1, contact.contactId)), AppCommands.boxInteger(13), contact, extra, group));
   }

   /**
    * Local state changes only after code 0 on this last step: the contact leaves the source
    * folder, joins the target and takes its level, and then the buildEditEnd packet is sent.
    */
   private static boolean onReverseKeyedReply(ProtocolSession session, int code, Object[] args) {
      if(code == 0) {
         MailRuContact contact;
         ((Folder)args[3]).removeItem(contact = (MailRuContact)args[2]);
         Folder group;
         (group = (Folder)args[4]).appendItem((Object)contact);
         contact.groupLevel = group.level;
         session.sendPacket(Dispatcher.buildEditEnd(session));
      } else {
         TileLoader.sendPut(args, code);
      }

      return true;
   }

   /**
    * Reads a 64-bit id, a format, the sender and one ignored short. It then skips count leading
    * tag/length blocks and further pairs until tag 2 or 5, and hands that block's length to the
    * reader for the format.
    */
   public static final void processPacket(ProtocolSession session, PacketBuffer buffer) {
      long id = buffer.readUnsignedInt64();
      int format = buffer.readShortBE();
      String sender = buffer.readPascalString();
      buffer.readShortBE();
      int count = buffer.readShortBE();

      while(--count >= 0) {
         buffer.readShortBE();
         buffer.skip(buffer.readShortBE());
      }

      int length;
      // The loop ends only at tag 2 or 5; length then holds that block's size.
      while(true) {
         int tag = buffer.readShortBE();
         length = buffer.readShortBE();
         if(tag == 2 || tag == 5) {
            break;
         }

         buffer.skip(length);
      }

      String text;
      switch(format) {
      case 1:
         text = readTextField(buffer, length);
         break;
      // Format 2 also sends a packet built from the id and sender, but only when the header reader
      // returned non-empty text.
      case 2:
         if((text = readHeaderField(buffer, length)) != null && text.length() > 0) {
            session.sendPacket(Dispatcher.buildNamedPacket(session, id, sender));
         }
         break;
      case 4:
         text = readShortField(buffer);
         break;
      default:
         text = null;
         break;
      }

      // Text from a sender matching 875573297L is dropped, a sender matching 49L raises a
      // RuntimeException, and any other sender's contact is updated with the text.
      if(Lists.hasText(text) && !TileLoader.matchesLong(sender, 875573297L)) {
         if(TileLoader.matchesLong(sender, 49L)) {
            throw new RuntimeException();
         }

         session.updateContact(sender, 0L, text);
      }
   }

   /**
    * remaining is the outer block's size, and each inner block costs 4 header bytes plus size.
    * Only tag 257 is read: its first short picks the decoding and the second is skipped, leaving
    * size − 4 body bytes. Encodings 3 and 13 both go to decodeUtf8 over that span, 2 to
    * readUtf16Chars, any other to readCharsEncoded. Returns null when no tag 257 appears.
    */
   private static final String readTextField(PacketBuffer buffer, int remaining) {
      int size;
      for(; remaining > 0; remaining -= size) {
         int tag = buffer.readShortBE();
         size = buffer.readShortBE();
         remaining -= 4;
         if(tag == 257) {
            int encoding = buffer.readShortBE();
            buffer.readShortBE();
            if(encoding == 2) {
               return buffer.readUtf16Chars(size - 4);
            }

            if(encoding == 3) {
               return BufferPool.decodeUtf8(buffer.data, buffer.offset, buffer.offset + size - 4);
            }

            if(encoding == 13) {
               return BufferPool.decodeUtf8(buffer.data, buffer.offset, buffer.offset + size - 4);
            }

            return buffer.readCharsEncoded(size - 4);
         }

         buffer.skip(size);
      }

      return null;
   }

   /**
    * Accepts only a block whose first short is 0; the 26 subtracted bytes are that short plus the
    * 24 skipped. Inner blocks are then skipped until tag 10001, returning null if remaining runs
    * out first.
    */
   private static final String readHeaderField(PacketBuffer buffer, int remaining) {
      if(buffer.readShort() == 0) {
         buffer.skip(24);
         remaining -= 26;

         while(true) {
            if(remaining <= 0) {
               return null;
            }

            int tag = buffer.readShort();
            int size = buffer.readShort();
            remaining -= size + 4;
            if(tag == 10001) {
               break;
            }

            buffer.skip(size);
         }

         // The 10001 block starts with two bytes and four ints; all four must be zero for any text
         // to be returned.
         buffer.readByte();
         buffer.readByte();
         int first = buffer.readInt();
         int second = buffer.readInt();
         int third = buffer.readInt();
         int fourth = buffer.readInt();
         buffer.readShort();
         buffer.readByte();
         buffer.readInt();
         buffer.readShort();
         // skipped counts bytes that begin with the short read next, so only skipped − 2 remain:
         // 14 means that short plus 12 more bytes.
         int skipped = buffer.readByte();
         buffer.readShort();
         buffer.skip(skipped - 2);
         if((first | second | third | fourth) == 0) {
            buffer.readShort();
            buffer.readByte();
            buffer.readByte();
            return buffer.readOptionalString();
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Skips an int and accepts kinds 1 and 4 only, then reads one fewer character than the
    * following length byte: a length byte of 6 reads 5. Other kinds give null and leave the rest
    * unread.
    */
   private static final String readShortField(PacketBuffer buffer) {
      buffer.readInt();
      int kind;
      return (kind = buffer.readShort()) != 1 && kind != 4 ? null : buffer.readCharsEncoded(buffer.readByte() - 1);
   }

   /**
    * Starts an empty entry list in slot 1239. addEntry, removeEntry, combineFlags, isSelected and
    * getEntryIcon all read that slot, so this must run before them.
    */
   public static final void openNewEntry() {
      Registry.setSlot(1239, BufferPool.acquireVector());
   }

   /**
    * ORs the flags of every listed entry; 0 means paintBackground draws no entry icon and
    * getOffset has no entry slot to hit.
    */
   public static final int combineFlags() {
      int flags = 0;
      Vector entries;
      int index = (entries = Registry.getVector(1239)).size();

      while(--index >= 0) {
         flags |= ((HistoryEntry)entries.elementAt(index)).flags;
      }

      return flags;
   }

   /**
    * Adds only entries not yet listed and refreshes the page only when something was added.
    */
   public static final void addEntry(HistoryEntry entry) {
      Dispatcher.doNothing();
      Vector entries;
      if(!(entries = Registry.getVector(1239)).contains(entry)) {
         entries.addElement(entry);
         PageState.refresh();
      }
   }

   public static final void removeEntry(HistoryEntry entry) {
      Vector entries;
      if((entries = Registry.getVector(1239)).contains(entry)) {
         Lists.removeElement(entries, entry);
         PageState.refresh();
      }
   }

   /**
    * Draws status-bar icons from the right edge. The entry icon sits 17 pixels in from the width
    * in slot 1552 when combineFlags is non-zero; the notice icon goes in the next 17-pixel slot to
    * its left, or in the first slot when no entry has flags. getOffset hit-tests this same layout.
    */
   public static final void paintBackground(Painter canvas) {
      if(Screens.hasStatusBar()) {
         canvas.clip(0, 0, 2048, 2048);
         int x = Registry.getInt(1552) - 17;
         if(combineFlags() != 0) {
            canvas.drawIcon(16384, x, 1);
            x -= 17;
         }

         if(AppCommands.hasPendingNotice()) {
            canvas.drawIcon(16385, x, 1);
         }
      }
   }

   /**
    * Maps a tap in the top 17 rows onto the icons paintBackground draws. With width 240 and flags
    * set, x above 223 gets getDefaultOffset, and x from 207 to 223 gets 36 when a notice is
    * pending. Without flags, the notice slot starts at x 224. Every other tap returns 0.
    */
   public static final int getOffset(int x, int y) {
      if(y <= 17 && Screens.hasStatusBar()) {
         int left = Registry.getInt(1552) - 17;
         if(combineFlags() != 0) {
            if(x > left) {
               return getDefaultOffset();
            }

            left -= 17;
         }

         if(AppCommands.hasPendingNotice() && x > left) {
            return 36;
         }
      }

      return 0;
   }

   /**
    * True when an entry in slot 1239 belongs to this very session object; the comparison is by
    * reference, and a null session is never selected.
    */
   public static final boolean isSelected(ContactList session) {
      if(session != null) {
         Vector entries;
         int index = (entries = Registry.getVector(1239)).size();

         do {
            if(--index < 0) {
               return false;
            }
         } while(((HistoryEntry)entries.elementAt(index)).session != session);

         return true;
      } else {
         return false;
      }
   }

   /**
    * With a null session the first listed entry decides, so the list must not be empty. Otherwise
    * the entry of this session nearest the end decides: bit 2 of its flags gives 16386, else
    * 16384. A session with no entry falls back to its own getKind.
    */
   public static final int getEntryIcon(ContactList session) {
      Vector entries = Registry.getVector(1239);
      if(session == null) {
         if((((HistoryEntry)entries.elementAt(0)).flags & 2) != 0) {
            return 16386;
         } else {
            return 16384;
         }
      } else {
         int index = entries.size();
         HistoryEntry entry;

         do {
            if(--index < 0) {
               return session.getKind();
            }
         } while((entry = (HistoryEntry)entries.elementAt(index)).session != session);

         if((entry.flags & 2) != 0) {
            return 16386;
         } else {
            return 16384;
         }
      }
   }

   /**
    * 4 unless flag 243 is set, then 0.
    */
   private static int getDefaultOffset() {
      if(!Registry.isTrue(243)) {
         return 4;
      } else {
         return 0;
      }
   }

   /**
    * Replaces selection list 1243 with an empty one, which brings the panel height in slot 1422 to
    * 0.
    */
   public static final void clearSelected() {
      Registry.setSlot(1243, BufferPool.acquireVector());
      updateSelectionCount();
   }

   /**
    * Sessions already listed are ignored; otherwise the session is added and the panel height
    * recomputed.
    */
   public static final void addSelected(ContactList session) {
      Vector selected;
      if(!(selected = Registry.getVector(1243)).contains(session)) {
         selected.addElement(session);
         updateSelectionCount();
      }
   }

   public static final void removeSelected(ContactList session) {
      Vector selected;
      if((selected = Registry.getVector(1243)).contains(session)) {
         Lists.removeElement(selected, session);
         updateSelectionCount();
      }
   }

   /**
    * Paints a panel as tall as slot 1422 just above the bottom of the usable area: a one-pixel
    * frame in color 13, the interior in color 1, then one row per selected session drawn upwards,
    * so the last session in the list sits lowest. Nothing is drawn while the height is 0.
    */
   public static final void paintSelection(Painter canvas) {
      int height;
      if((height = Registry.getInt(1422)) > 0) {
         canvas.setFont(Registry.getFontHolder(0));
         int y = Registry.getUsableHeight() - 1;
         int width;
         canvas.clip(0, y - height - 1, width = Registry.getInt(1552), height + 1);
         canvas.setColor(13);
         canvas.fillRect(0, y - height - 1, width, height + 1);
         canvas.clip(1, y - height, width - 2, height);
         // The clip set just before limits this full-screen fill to the interior.
         canvas.setColor(1);
         canvas.fillRect(0, 0, 2048, 2048);
         int rowHeight = Lists.max(Registry.getInt(1464), 16);
         Vector selected;
         int index = Lists.size(selected = Registry.getVector(1243));

         while(--index >= 0) {
            paintSelectedItem(canvas, ContactList.listAt(selected, index), y);
            y -= rowHeight;
         }
      }
   }

   /**
    * Draws one row whose bar fills sequence percent of the inner width: width 240 and sequence 50
    * give a 119-pixel bar. The icon comes from getKind, the label is the name plus the percentage,
    * and the text's bottom edge sits on y.
    */
   private static final void paintSelectedItem(Painter canvas, ContactList session, int y) {
      int lineHeight;
      int rowHeight = Lists.max(lineHeight = Registry.getInt(1464), 16);
      canvas.setColor(12);
      int top;
      canvas.fillRect(1, top = y - lineHeight, (Registry.getInt(1552) - 2) * session.sequence / 100, rowHeight);
      canvas.drawIcon(session.getKind(), 3, top + Screens.textOffset());
      canvas.setColor(0);
      String name = session.getName();
      canvas.drawString(BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(name).append(' ').append(session.sequence).append('%')), 21, y, Graphics.BOTTOM | Graphics.LEFT);
   }

   /**
    * Height is the count times the row height, at least 16 per row: three sessions with line
    * height 14 give 48. Cache.dirty is raised after every change.
    */
   private static final void updateSelectionCount() {
      Registry.setInt(1422, Registry.getVector(1243).size() * Lists.max(16, Registry.getInt(1464)));
      Cache.dirty = true;
   }

   /**
    * Lists the records from slot 1400; each item carries code 6 and its record, which handleKey
    * passes to handleRecord.
    */
   public static final void showRecordList() {
      ScrollMenu menu = Screens.create(1729);
      Vector records = Registry.getVector(1400);

      for(int index = 0; index < records.size(); ++index) {
         MapRecord record = (MapRecord)records.elementAt(index);
         menu.addTextItemWithData(-1, record.getTitle(), 6, record);
      }

      Screens.show(menu);
   }

   /**
    * Key 6 opens the record. Any other key searches the trimmed text in slot 1244. An empty query
    * gives error 354; text that looks like coordinates centers the map, at zoom 13 inside Region
    * and 10 outside; anything else goes to the place search.
    */
   public static final int handleKey(int key, Object data) {
      if(key == 6) {
         return handleRecord(data);
      } else {
         BufferPool.processCommands();
         String query;
         if(TileLoader.isEmpty(query = Lists.trim(Registry.getString(1244)))) {
            return AppCommands.showError(354);
         } else {
            searched: {
               if(MapRecord.looksLikeCoordinates(query)) {
                  try {
                     long latitude = Encoder.parseLatitude(Encoder.latitudeText(query));
                     long longitude = Encoder.parseLongitude(Encoder.longitudeText(query));
                     MapState.setCenter(latitude, longitude);
                     MapState.setZoom(Region.contains(latitude, longitude) ? 13 : 10);
                     // The labelled break skips the place search only when both coordinates parsed
                     // and the map moved; any exception falls through to the search.
                     break searched;
                  } catch (Throwable ignored) {
                  }
               }

               ContactGroup.search(PlaceSearch.query(query));
            }

            // Returns 161 while flag 1491 is set, otherwise 6.
            return Registry.isTrue(1491) ? 161 : 6;
         }
      }
   }

   public static final int clearSearchFlags() {
      Registry.setInt(1457, 0);
      Registry.setInt(1491, 0);
      return 0;
   }

   /**
    * Flag 1457 shows the record on the map. Otherwise flag 1491 logs it to the client session,
    * saves the list, clears 1491 and returns 160. With neither flag the viewer opens it.
    * clearSearchFlags resets both flags.
    */
   public static final int handleRecord(Object record) {
      if(Registry.isTrue(1457)) {
         MapState.showRecord((MapRecord)record);
      } else if(Registry.isTrue(1491)) {
         ClientSession client;
         (client = Registry.getClientSession()).logEvent((MapRecord)record);
         client.saveList();
         Registry.setInt(1491, 0);
         return 160;
      } else {
         Viewer.show((MapRecord)record, true);
      }

      return 6;
   }

   /**
    * Hands background command 20 the encoded view bounds and the zoom level from slot 39.
    */
   public static final void openNewEntryRecord() {
      new CommandWorker(20, Lists.arrayOf(buildCache(), AppCommands.boxInteger(Registry.getInt(39))));
   }

   /**
    * Fetches args[0] under lock 0 through openFollowingRedirects with 3 as its last argument, and
    * passes the body to sendEntries with the type in args[1]. A status other than 200 throws into
    * the empty catch, so every failure ends quietly. The progress entry from readObjects(518) is
    * listed for paintTooltip while the download runs.
    */
   public static final void download(Object[] args) {
      HttpClient client = null;
      Object[] progress = null;

      try {
         Dispatcher.acquireLock(0);
         progress = lockEntry(Dispatcher.readObjects(518));
         if((client = HttpClient.openFollowingRedirects(args[0], null, 3)).getResponseCode() != 200) {
            throw new Throwable();
         }

         PacketBuffer buffer = new PacketBuffer(client);
         Object type = args[1];
         Dispatcher.doNothing();
         BufferPool.sendEntries(buffer, ((Integer)type).intValue());
      } catch (Throwable ignored) {
      } finally {
         // client is still null when opening failed; the exception from close is swallowed here,
         // so the progress entry and the lock are released either way.
         try {
            client.close();
         } catch (Throwable ignored) {
         }

         unlockEntry(progress);
         Dispatcher.releaseLock(0);
      }
   }

   /**
    * Encodes the current map bounds and zoom as a string and copies the same numbers into Lists'
    * static fields at the same moment, so the fields and the string describe one view.
    */
   private static final String buildCache() {
      PacketBuffer buffer = BufferPool.newPacket().appendVarInt(1901229).appendAsciiRaw(MapState.leftText()).appendVarInt(393996).appendAsciiRaw(MapState.topText()).appendVarInt(394002).appendAsciiRaw(MapState.rightText()).appendVarInt(394008).appendAsciiRaw(MapState.bottomText()).appendVarInt(1376970).appendAsciiRaw(MapState.levelText());
      Lists.left = MapState.left();
      Lists.top = MapState.top();
      Lists.right = MapState.right();
      Lists.bottom = MapState.bottom();
      Lists.level = Registry.getInt(39);
      return buffer.takeString();
   }

   /**
    * Creates progress list 1402, whose Vector is also the monitor for changed flag 1589.
    */
   public static final void saveSelection() {
      Registry.setSlot(1402, BufferPool.acquireVector());
   }

   public static final void markEntriesChanged() {
      synchronized(Registry.getVector(1402)) {
         Registry.setInt(1589, 1);
      }
   }

   private static final void clearEntriesChanged() {
      synchronized(Registry.getVector(1402)) {
         Registry.setInt(1589, 0);
      }
   }

   /**
    * Reads and clears flag 1589 inside one synchronized block, so a mark from another thread can't
    * land between the test and the clear; true is returned once per run of changes.
    */
   public static final boolean takeEntriesChanged() {
      synchronized(Registry.getVector(1402)) {
         if(Registry.isTrue(1589)) {
            clearEntriesChanged();
            return true;
         }

         return false;
      }
   }

   /**
    * Adds a progress entry only once; null is ignored and returned as is. The changed flag is
    * raised even when the entry was already listed.
    */
   public static final Object[] lockEntry(Object[] entry) {
      if(entry != null) {
         Vector entries = Registry.getVector(1402);
         synchronized(entries) {
            if(!entries.contains(entry)) {
               entries.addElement(entry);
            }

            // Any change to the entry list raises flag 1589, which takeEntriesChanged consumes once.
            markEntriesChanged();
         }
      }

      return entry;
   }

   /**
    * Removes the entry and raises the changed flag only when it was listed.
    */
   public static final void unlockEntry(Object[] entry) {
      if(entry != null) {
         Vector entries = Registry.getVector(1402);
         synchronized(entries) {
            if(entries.contains(entry)) {
               entries.removeElement(entry);
               markEntriesChanged();
            }
         }
      }
   }

   /**
    * Shows slot 1 of the entry whose readCountObj is largest. On a tie the entry nearer the end
    * wins, because the scan runs backwards and needs a strictly larger value. The box sits at
    * (5,5), is as wide as the text plus 10 and as tall as the line height, uses theme colors, and
    * the caller's font and color are restored.
    */
   public static final void paintTooltip(Graphics graphics) {
      Vector entries = Registry.getVector(1402);
      synchronized(entries) {
         int size;
         if((size = entries.size()) > 0) {
            String text = null;
            int best = 0;
            int index = size;

            while(--index >= 0) {
               Object[] entry;
               int priority;
               if((priority = Dispatcher.readCountObj(entry = (Object[])entries.elementAt(index))) > best) {
                  best = priority;
                  text = (String)entry[1];
               }
            }

            Font oldFont = graphics.getFont();
            int oldColor = graphics.getColor();
            Font font;
            graphics.setFont(font = Registry.getFont1());
            int theme;
            graphics.setColor(Registry.getInt(5202 + (theme = Registry.getInt(72))));
            int width;
            int height;
            graphics.fillRoundRect(5, 5, width = font.stringWidth(text) + 10, height = Registry.getInt(1464), 10, 10);
            graphics.setColor(Registry.getInt(theme + 4986));
            graphics.drawRoundRect(5, 5, width, height, 10, 10);
            graphics.drawString(text, 10, 5, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(oldFont);
            graphics.setColor(oldColor);
         }
      }
   }

   // Raises the value to the power 0.040909595464 using logarithm and exponential series.
   public static final double inverseSeries(double value) {
      // large picks the series. For |value − 1| ≤ 1 the logarithm is u − u²/2 + u³/3 … with u =
      // value − 1; otherwise it is the sum of 1/(n·bⁿ) with b = value/(value − 1).
      boolean large = Math.sqrt((value - 1.0D) * (value - 1.0D)) > 1.0D;
      int sign = -1;
      if(0.040909595464D - Math.floor(0.040909595464D) == 0.0D) {
         return value;
      }

      double base = large ? value / (value - 1.0D) : value - 1.0D;
      double sum = large ? 1.0D / base : base;

      // Orders 1 to 29 are summed here, against 39 terms in seriesSum, so the two logarithms can
      // differ slightly for the same input.
      for(int order = 2; order < 30; ++order) {
         double power = base;

         for(int step = 1; step < order; ++step) {
            power *= base;
         }

         double term = large ? 1.0D / (order * power) : power / order;
         sum = large ? sum + term : sum + term * sign;
         sign = -sign;
      }

      double exponent;
      // exponent is the logarithm times 0.040909595464; the loop then adds the exponential series
      // in it up to order 30, starting from 1 + exponent.
      double result = (exponent = sum * 0.040909595464D) + 1.0D;

      for(int order = 2; order <= 30; ++order) {
         double power = exponent;

         for(int step = 1; step < order; ++step) {
            power *= exponent;
         }

         int factorial = 2;

         for(int factor = order; factor > 2; --factor) {
            factorial *= factor;
         }

         result += power / factorial;
      }

      return result;
   }

   // Natural logarithm by power series.
   private static double seriesSum(double value) {
      // Same two series as the first half of inverseSeries, with ten more terms; for value 0.5, u
      // is −0.5 and the alternating sum approaches −0.693.
      boolean large = Math.sqrt((value - 1.0D) * (value - 1.0D)) > 1.0D;
      int sign = -1;
      double base = large ? value / (value - 1.0D) : value - 1.0D;
      double sum = large ? 1.0D / base : base;

      for(int order = 2; order < 40; ++order) {
         double power = base;

         for(int step = 1; step < order; ++step) {
            power *= base;
         }

         double term = large ? 1.0D / (order * power) : power / order;
         sum = large ? sum + term : sum + term * sign;
         sign = -sign;
      }

      return sum;
   }

   /**
    * Returns 6378137 times the angle in radians, truncated: 1 degree gives 111319.
    */
   public static final long toRadians(double degrees) {
      return (long)(6378137.0D * (degrees * 0.017453292519943278D));
   }

   /**
    * Latitude is clamped to ±89.5 degrees because tan of the half-angle reaches 0 at the poles and
    * its logarithm diverges. With s = 0.081819190928·sin φ and f = inverseSeries((1 − s)/(1 + s)),
    * the result is −6378137·ln(tan((π/2 − φ)/2)/f). At the equator s is 0, f is 1 and the result
    * is 0; northern latitudes give positive values.
    */
   public static final long meridianDistance(double degrees) {
      if(degrees > 89.5D) {
         degrees = 89.5D;
      }

      if(degrees < -89.5D) {
         degrees = -89.5D;
      }

      double radians;
      double scaled = Math.sin(radians = degrees * 0.017453292519943278D) * 0.081819190928D;
      double factor = inverseSeries((1.0D - scaled) / (scaled + 1.0D));
      return (long)(0.0D - 6378137.0D * seriesSum(Math.tan(0.5D * (1.570796326794895D - radians)) / factor));
   }

   /**
    * Rotates (x, y) about (centerX, centerY) and returns the new x, truncated toward zero; the sum
    * expands centerX + (x − centerX)cos − (y − centerY)sin. Rotating (10, 0) about the origin by
    * 90 gives 0, since the cosine term is only a tiny positive value.
    */
   public static final int rotateX(int x, int y, int centerX, int centerY, int degrees) {
      double radians = degrees * 0.017453292519943278D;
      return (int)(x * Math.cos(radians) - y * Math.sin(radians) - centerX * (Math.cos(radians) - 1.0D) + centerY * Math.sin(radians));
   }

   /**
    * The matching y, centerY + (x − centerX)sin + (y − centerY)cos; the same example gives 10.
    */
   public static final int rotateY(int x, int y, int centerX, int centerY, int degrees) {
      double radians = degrees * 0.017453292519943278D;
      return (int)(x * Math.sin(radians) + y * Math.cos(radians) - centerY * (Math.cos(radians) - 1.0D) - centerX * Math.sin(radians));
   }

   /**
    * Returns the clockwise angle from the +y direction to the second point. angleIndex gives the
    * angle from the y axis, and the signs of dx and dy pick the quadrant: dx 1 and dy −1 give 45,
    * then 135. Straight along +y gives 360, not 0, and two equal points give 270.
    */
   public static final int bearingDegrees(long x1, long y1, long x2, long y2) {
      long dy = y2 - y1;
      long dx;
      int angle = angleIndex(Math.abs(dx = x2 - x1) / Math.sqrt(dx * dx + dy * dy));
      if(dx > 0L) {
         if(dy < 0L) {
            return 180 - angle;
         }

         return angle;
      }

      if(dy > 0L) {
         return 360 - angle;
      }

      return 180 + angle;
   }

   /**
    * Returns the negative of bearingDegrees folded into −180 to 180: dx 1 and dy −1 give −135, and
    * dx −1 and dy 1 give 45.
    */
   public static final int bearingDegreesSigned(long x1, long y1, long x2, long y2) {
      long dy = y2 - y1;
      long dx;
      int angle = angleIndex(Math.abs(dx = x2 - x1) / Math.sqrt(dx * dx + dy * dy));
      if(dx > 0L) {
         angle = -angle;
         if(dy < 0L) {
            angle = -(angle + 180);
         }
      } else if(dy < 0L) {
         angle = 180 - angle;
      }

      return angle;
   }

   // Whole degrees of the arcsine, found by stepping through sine values.
   private static int angleIndex(double sine) {
      // Returns the largest whole degree whose sine doesn't exceed the input: 0.5 gives 30, since
      // sin 31° is above it. A NaN input, as from two equal points, fails every comparison and
      // ends at 90, and so does any input of 1 or more.
      int result = 90;

      for(int degrees = 0; degrees <= 90 && !(sine < Math.sin(degrees * 0.017453292519943278D)); ++degrees) {
         result = degrees;
      }

      return result;
   }

   /**
    * Returns 0 when either x is 0. Otherwise it returns the straight-line distance times the
    * cosine of the degrees Encoder.toDegrees gives for y1, truncated: dx 3, dy 4 and a cosine of
    * 0.5 give 2.
    */
   public static final long distanceEstimate(long x1, long y1, long x2, long y2) {
      if(x1 != 0L && x2 != 0L) {
         long dy = y2 - y1;
         long dx = x2 - x1;
         return (long)(Math.cos(Encoder.toDegrees(y1) * 3.14159265358979D / 180.0D) * Math.sqrt(dx * dx + dy * dy));
      } else {
         return 0L;
      }
   }

   /**
    * Sets result 78/858 through storeResult and submits the sync request; runSync then polls for
    * its reply.
    */
   public static final void requestSync() {
      BufferPool.storeResult(78, 858);
      finishSync();
   }

   public static final int runSync() {
      // This runs in two phases. It first waits for the request reply, then polls FolderReload
      // until it returns non-zero, which ends the phase.
      if(reloadPending) {
         int result;
         if((result = FolderReload.poll()) != 0) {
            reloadPending = false;
         }

         return result;
      } else {
         Object[] request;
         // With no pending request there is nothing to wait for, so each call returns 0.
         if((request = HttpRequests.pendingRequest()) == null) {
            return 0;
         } else {
            Object[] reply;
            if((reply = Net.poll(request)) != null) {
               int error;
               // An error in the reply is returned, and reloadPending stays false, so the reload
               // does not start.
               if((error = Task.handleSelectedOs(reply)) != 0) {
                  return error;
               }

               // Success switches to the reload phase: the client's update flag is cleared and
               // FolderReload starts, and the next call polls it.
               reloadPending = true;
               ClientSession client = Registry.getClientSession();
               client.setUpdateFlag(false);
               FolderReload.start();
            }

            return 0;
         }
      }
   }

   /**
    * Builds the URL from six registry strings and a body of registry codes, picking one of two
    * codes by flag 1547. Each id from slot 1355 is then appended behind code 264638 before
    * submitting; startSend and pollSend use the same slot.
    */
   private static final void finishSync() {
      String base = Registry.getString(2230900);
      StringBuffer url = BufferPool.acquireStringBuffer().append(base).append(Registry.getString(1182672)).append(Registry.getString(789758)).append(Registry.getString(1182461)).append(Registry.getString(724260)).append(Registry.getString(658751));
      PacketBuffer body;
      (body = BufferPool.newPacket()).appendVarInt(724454).appendVarInt(462336).appendVarInt(790023).appendVarInt(593427).appendVarInt(Registry.isTrue(1547) ? 131095 : 65647).appendVarInt(855580).appendVarInt(527967).appendAsciiRaw(TileLoader.internString(Integer.toString(500002)));
      Enumeration items = Registry.getVector(1355).elements();

      while(items.hasMoreElements()) {
         body.appendVarInt(264638).appendObject(items.nextElement());
      }

      HttpRequests.submit(Net.build(BufferPool.buildNameString(url), body));
   }

   /**
    * Sets the flags screen 4643 reads for the message id in slot 1346. Each pair holds a value and
    * its negation: 1539/1540 whether the current board contains the id, 1543/1544 editability,
    * 1545/1546 flag 64, and 1541/1542 whether any items are selected. 1538 tells whether the
    * current board differs from record −1, and slot 1347 gets a label ending in the selection
    * count and ')'.
    */
   public static final void refreshStatus() {
      String id = Registry.getString(1346);
      ClientSession client = Registry.getClientSession();
      // 1541 first records whether an id exists; when one does, the selection test below
      // overwrites it.
      Registry.setBoolean(1541, id != null);
      if(id != null) {
         Board board = Dispatcher.currentBoard();
         Registry.setBoolean(1538, board != client.findRecordById(-1));
         boolean present = board.contains(id);
         Registry.setBoolean(1539, present);
         Registry.setBoolean(1540, !present);
         BoardMessage message = board.getItem(id);
         Registry.setBoolean(1543, !message.isEditable());
         Registry.setBoolean(1544, message.isEditable());
         Registry.setBoolean(1545, !message.hasFlag(64));
         Registry.setBoolean(1546, message.hasFlag(64));
         int size = board.selected.size();
         Registry.setBoolean(1541, size != 0);
         Registry.setBoolean(1542, size == 0);
         String label = Registry.getString(843);
         Registry.setSlot(1347, BufferPool.acquireStringBuffer().append(label).append(size).append(')'));
      } else {
         Registry.setInt(1542, 0);
         Registry.setInt(1539, 0);
         Registry.setInt(1540, 0);
         Registry.setInt(1543, 0);
         Registry.setInt(1544, 0);
      }

      Screens.show(Screens.create(4643));
   }

   /**
    * 54 closes the screen and opens an empty compose, 43 toggles the mark on the current message,
    * 67 stores the board's selection, and 68 only closes the screen. Every option except 54
    * returns 0.
    */
   public static final int handleOption(int option) {
      String id = Registry.getString(1346);
      Board board = Dispatcher.currentBoard();
      if(option == 54) {
         Navigator.dismiss();
         return RequestTask.prepareSubmit((String)null, (String)null, (String)null, (String)null);
      } else if(option == 43) {
         board.toggleMark(id);
      } else if(option == 67) {
         Task.storeObject(board.selected);
      } else if(option == 68) {
         Navigator.dismiss();
      }

      return 0;
   }

   /**
    * Flag 1348 is true exactly when the board in slot 1531 is 500002; handleSendOption honours
    * command 835 only in that case.
    */
   public static final void showSendOptions() {
      if(Registry.getInt(1531) == 500002) {
         Registry.setBoolean(1348, true);
      } else {
         Registry.setBoolean(1348, false);
      }

      Screens.show(Screens.create(4732));
   }

   /**
    * Works on message id 1346 of board 1530 after Task.addString(id). Commands 829 and 830 start a
    * compose to the sender, 830 with mapX and a space before the address, using header plus title
    * and the footer; with flag 96 set they set counter 54 to 0 or 1 instead, and 831 sets it to 2.
    * Commands 850 to 853 put 2, 1, 6 or 7 in slot 1548, and 834 and 835 pick the move target in
    * slot 1551.
    */
   public static final int handleSendOption(String command, int action) {
      String id;
      Task.addString(id = Registry.getString(1346));
      int boardId = Registry.getInt(1530);
      BoardMessage message;
      String text = (message = Registry.getClientSession().findRecordById(boardId).getItem(id)).rowTitle;
      String address = message.sender;
      String prefix = message.mapX;
      boolean forward = Registry.isTrue(96);
      String header = Registry.getString(199479);
      Registry.getString(199476);
      // The reply footer is text 826 followed by the escaped message body, as in BufferPool.finishSend.
      String footer = TileLoader.internString(new StringBuffer().append(Registry.getString(826)).append(Lists.escape(message.imageName)).toString());
      // Action 48 closes two screens before the command runs.
      if(action == 48) {
         Navigator.dismiss();
         Navigator.dismiss();
      }

      if(TileLoader.matchesKey(829, command)) {
         if(!forward) {
            return RequestTask.prepareSubmit(address, (String)null, header + text, footer);
         }

         BufferPool.setCounters(54, 0);
      } else if(TileLoader.matchesKey(830, command)) {
         if(!forward) {
            return RequestTask.prepareSubmit(BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(prefix).append(' ').append(address)), (String)null, header + text, footer);
         }

         BufferPool.setCounters(54, 1);
      } else if(TileLoader.matchesKey(831, command)) {
         BufferPool.setCounters(54, 2);
      } else if(TileLoader.matchesKey(850, command)) {
         Registry.setInt(1548, 2);
      } else if(TileLoader.matchesKey(851, command)) {
         Registry.setInt(1548, 1);
      } else if(TileLoader.matchesKey(852, command)) {
         Registry.setInt(1548, 6);
      } else if(TileLoader.matchesKey(853, command)) {
         Registry.setInt(1548, 7);
      } else if(Registry.getInt(1531) == 500002 && TileLoader.matchesKey(835, command)) {
         Registry.setInt(1551, -1);
      } else if(TileLoader.matchesKey(834, command)) {
         Registry.setInt(1551, 500002);
      }

      return 0;
   }

   /**
    * Sets result 42/859 and submits the move request; pollSend handles the reply.
    */
   public static final void confirmSend() {
      BufferPool.storeResult(42, 859);
      startSend();
   }

   /**
    * Returns 0 until the pending reply arrives. It then moves every id in slot 1355 from the
    * current board to the board in slot 1551, adjusting unread counts and totals, and unwinds
    * three screens.
    */
   public static final int pollSend() {
      Object[] reply;
      if((reply = Net.poll(HttpRequests.pendingRequest())) != null) {
         int error;
         if((error = Task.handleSelectedOs(reply)) != 0) {
            return error;
         }

         Vector ids = null;

         try {
            // The ids are copied into a pooled vector, so the loop doesn't read slot 1355
            // directly; the finally block returns the copy.
            Lists.copyInto(Registry.getVector(1355), ids = BufferPool.acquireVector());
            if(ids != null && ids.size() > 0) {
               int target = Registry.getInt(1551);
               Board board = Dispatcher.currentBoard();
               ClientSession client;
               Board targetBoard = (client = Registry.getClientSession()).findRecordById(target);

               for(int index = 0; index < ids.size(); ++index) {
                  String messageId = (String)ids.elementAt(index);
                  BoardMessage message = board.getItem(messageId);
                  // Flag 1414, set by handleContactAction for 834 and 835, skips the count
                  // adjustment for the first message only and is cleared there; later messages in
                  // the same list are adjusted.
                  if(!Registry.isTrue(1414)) {
                     // an unread message moved stays unread in the mailbox (the account's count)
                     // and in its new folder; a deleted one leaves the account's count
                     if(!message.isEditable()) {
                        board.adjustCount(false);
                        if(target != -1) {
                           targetBoard.adjustCount(true);
                        } else {
                           client.setUpdateFlag(false);
                        }
                     }
                  } else {
                     Registry.setInt(1414, 0);
                  }

                  board.remove(messageId);
                  // the folder list shows the total where no message is unread (Board.buildList)
                  --board.total;
                  ++targetBoard.total;
               }

               // dirty is raised once, after all totals have changed.
               targetBoard.dirty = true;
            }
         } finally {
            if(ids != null) {
               BufferPool.releaseVector(ids);
            }
         }

         // The dialog, the moved message's view and the folder's page close: the folder list (43,
         // Task.showFolders) is built again in place of the old one, and the page (351) over it.
         Screens.goBack();
         Screens.goBack();
         Screens.goBack();
         Task.showFolders();
         return 351;
      } else {
         return 0;
      }
   }

   /**
    * The body is code 723738 followed by each id in slot 1355 behind 264638, as in finishSync; the
    * URL is spelled from registry codes and ends with appendConstantInt.
    */
   private static final void startSend() {
      PacketBuffer body = BufferPool.newPacket().appendVarInt(723738);
      Enumeration items = Registry.getVector(1355).elements();

      while(items.hasMoreElements()) {
         body.appendVarInt(264638).appendObject(items.nextElement());
      }

      HttpRequests.submit(Net.build(BufferPool.newPacket().appendVarInt(2230900).appendVarInt(1051566).appendVarInt(65755).appendVarInt(462384).appendVarInt(724260).appendVarInt(658751).appendVarInt(1182461).appendVarInt(527967).appendConstantInt().takeString(), body));
   }

   /**
    * Same flag 1348 as showSendOptions. 1536 is reset to 0 after the screen is shown, and
    * handleContactAction's 838 and 839 set it again.
    */
   public static final void showContactOptions() {
      if(Registry.getInt(1531) == 500002) {
         Registry.setBoolean(1348, true);
      } else {
         Registry.setBoolean(1348, false);
      }

      Screens.show(Screens.create(4588));
      Registry.setInt(1536, 0);
   }

   /**
    * Like handleSendOption but without the forward flag. 829 composes to the sender, and 830 to
    * mapX, a space and the sender with mapY in the second field; both use header plus body preview
    * and the formatted key. 834 and 835 set the target and flag 1414. 838 and 839 set 1536 to 1 or
    * 0, set 1537 and reset counter 52.
    */
   public static final int handleContactAction(String command) {
      String id = Registry.getString(1346);
      int boardId = Registry.getInt(1530);
      BoardMessage message;
      String address = (message = Registry.getClientSession().findRecordById(boardId).getItem(id)).sender;
      String prefix = message.mapX;
      String text = message.getBodyPreview();
      String header = Registry.getString(199479);
      Registry.getString(199476);
      Registry.getClientSession().getName();
      Task.addString(id);
      if(TileLoader.matchesKey(829, command)) {
         Navigator.dismiss();
         RequestTask.prepareSubmit(address, (String)null, TileLoader.concat(header, text), Lists.format(message.key));
      } else if(TileLoader.matchesKey(830, command)) {
         Navigator.dismiss();
         RequestTask.prepareSubmit(BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(prefix).append(' ').append(address)), message.mapY, TileLoader.concat(header, text), Lists.format(message.key));
      } else if(TileLoader.matchesKey(831, command)) {
         Navigator.dismiss();
         BufferPool.setCounters(54, 2);
      } else if(TileLoader.matchesKey(834, command)) {
         Registry.setInt(1414, 1);
         Registry.setInt(1551, 500002);
      } else if(TileLoader.matchesKey(835, command)) {
         Registry.setInt(1414, 1);
         Registry.setInt(1551, -1);
      } else if(TileLoader.matchesKey(838, command)) {
         Registry.setInt(1536, 1);
         Registry.setInt(1537, 1);
         BufferPool.setCounters(52, 0);
      } else if(TileLoader.matchesKey(839, command)) {
         Registry.setInt(1536, 0);
         Registry.setInt(1537, 1);
         BufferPool.setCounters(52, 0);
      }

      return 0;
   }

   /**
    * Expands the key again on every call, then encrypts length bytes in place, 8 at a time;
    * decryptBlock with the same key undoes it.
    */
   public static final void encryptBlock(byte[] key, int keyLength, byte[] data, int length) {
      encipher(expandKey(key, keyLength), data, length);
   }

   public static final void decryptBlock(byte[] key, int keyLength, byte[] data, int length) {
      decipher(expandKey(key, keyLength), data, length);
   }

   // Blowfish-style key schedule: four 256-entry boxes followed by 18 round keys.
   private static final int[] expandKey(byte[] key, int keyLength) {
      PacketBuffer buffer;
      int[] table;
      // The starting 1042 ints are copied from the buffer built from buildLongName(24879L); only
      // this copy is changed below.
      System.arraycopy(Lists.toIntArray((buffer = new PacketBuffer(BufferPool.buildLongName(24879L), 4200)).data), 0, table = new int[1042], 0, 1042);
      buffer.reset();
      int position = 0;

      // Key bytes are taken high byte first, four per round key, wrapping with %: a 5-byte key k0
      // to k4 gives k0k1k2k3 for the first word and k4k0k1k2 for the second.
      for(int word = 0; word < 18; ++word) {
         int value = 0;

         for(int step = 0; step < 4; ++step) {
            value = value << 8 | key[position++ % keyLength] & 255;
         }

         table[word + 1024] ^= value;
      }

      byte[] block = BufferPool.newBuffer(8);

      // The 8-byte block is encrypted again and again with the partly built table. Each result
      // overwrites the next two round keys, then, pair by pair, all 1024 box entries, so every
      // later entry depends on the ones before it: 9 plus 512 encryptions per call.
      for(int word = 0; word < 18; word += 2) {
         encipher(table, block, 8);
         table[word + 1024] = readWord(block, 0);
         table[word + 1025] = readWord(block, 4);
      }

      for(int box = 0; box < 4; ++box) {
         for(int entry = 0; entry < 256; entry += 2) {
            encipher(table, block, 8);
            table[(box << 8) + entry] = readWord(block, 0);
            table[(box << 8) + entry + 1] = readWord(block, 4);
         }
      }

      BufferPool.releaseBuffer(block);
      return table;
   }

   /**
    * Round function over the four bytes of value, high byte first: ((box0[a] + box1[b]) ^ box2[c])
    * + box3[d], since + binds tighter than ^. >>> keeps the top byte within 0 to 255, and the
    * other bytes are masked.
    */
   private static final int cipherRound(int[] table, int value) {
      return (table[value >>> 24] + table[256 + (value >> 16 & 255)] ^ table[512 + (value >> 8 & 255)]) + table[768 + (value & 255)];
   }

   /**
    * Little-endian: bytes 01 02 03 04 read as 0x04030201. The top byte needs no mask because
    * shifting it by 24 drops its sign extension.
    */
   private static final int readWord(byte[] data, int offset) {
      return data[offset + 3] << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset] & 255;
   }

   /**
    * Inverse of readWord, low byte first.
    */
   private static final void writeWord(int value, byte[] data, int offset) {
      data[offset] = (byte)value;
      data[offset + 1] = (byte)(value >> 8);
      data[offset + 2] = (byte)(value >> 16);
      data[offset + 3] = (byte)(value >> 24);
   }

   /**
    * Handles length / 8 whole blocks and leaves trailing bytes as they are, so 20 bytes encrypt
    * only the first 16. Each of the 16 rounds XORs the next round key into left and swaps halves
    * through cipherRound; the last two round keys are XORed into the output.
    */
   private static final void encipher(int[] table, byte[] data, int length) {
      for(int block = 0; block < length >> 3; ++block) {
         int offset = block << 3;
         int left = readWord(data, offset);
         int right = readWord(data, offset + 4);
         int round = 0;

         while(round < 16) {
            int mixed = left ^ table[1024 + round++];
            int next = cipherRound(table, mixed) ^ right;
            left = next;
            right = mixed;
         }

         writeWord(right ^ table[1041], data, offset);
         writeWord(left ^ table[1040], data, offset + 4);
      }
   }

   /**
    * Walks the round keys from 17 down to 2 and finishes with 0 and 1, the exact reverse of
    * encipher, so the same table decrypts what it encrypted.
    */
   private static final void decipher(int[] table, byte[] data, int length) {
      for(int block = 0; block < length >> 3; ++block) {
         int offset = block << 3;
         int left = readWord(data, offset);
         int right = readWord(data, offset + 4);
         int round = 17;

         while(--round > 0) {
            int mixed = left ^ table[round + 1025];
            int next = cipherRound(table, mixed) ^ right;
            left = next;
            right = mixed;
         }

         writeWord(right ^ table[1024], data, offset);
         writeWord(left ^ table[1025], data, offset + 4);
      }
   }

   /**
    * Opens through Connector.open and records the connection in openResources;
    * closeQuietly(Connection) removes it again.
    */
   public static final Object openConnection(String url) throws IOException {
      Dispatcher.doNothing();
      return track(Connector.open(url));
   }

   /**
    * Same as openConnection, asking for read-write access.
    */
   public static final Object openReadWrite(String url) throws IOException {
      Dispatcher.doNothing();
      return track(Connector.open(url, Connector.READ_WRITE));
   }

   /**
    * Null is not recorded and is returned unchanged, so callers can wrap an open call directly.
    */
   public static final Object track(Object resource) {
      Dispatcher.doNothing();
      if(resource != null) {
         openResources.addElement(resource);
      }

      return resource;
   }

   public static final void untrack(Object resource) {
      Dispatcher.doNothing();
      if(resource != null) {
         Lists.removeElement(openResources, resource);
      }
   }

   /**
    * Each closeQuietly overload untracks before closing and swallows any error, so a close that
    * fails still leaves openResources without the object.
    */
   public static final void closeQuietly(InputStream stream) {
      try {
         if(stream != null) {
            untrack(stream);
            stream.close();
         }
      } catch (Throwable ignored) {
      }
   }

   public static final void closeQuietly(OutputStream stream) {
      try {
         if(stream != null) {
            untrack(stream);
            stream.close();
         }
      } catch (Throwable ignored) {
      }
   }

   public static final void closeQuietly(Connection connection) {
      try {
         if(connection != null) {
            untrack(connection);
            connection.close();
         }
      } catch (Throwable ignored) {
      }
   }

   public static final void closeQuietly(RecordStore store) {
      try {
         if(store != null) {
            untrack(store);
            store.closeRecordStore();
         }
      } catch (Throwable ignored) {
      }
   }

   public static final void closeQuietly(FileStore file) {
      try {
         if(file != null) {
            untrack(file);
            file.closeAll();
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * stop and close sit in separate tries, so a player that fails to stop is still closed.
    */
   private static void closePlayer(Player player) {
      if(player != null) {
         untrack(player);

         try {
            player.stop();
         } catch (Throwable ignored) {
         }

         try {
            player.close();
         } catch (Throwable ignored) {
         }
      }
   }

   /**
    * Records the opened store; closeQuietly(RecordStore) untracks and closes it.
    */
   public static final RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
      Dispatcher.doNothing();
      return (RecordStore)track(RecordStore.openRecordStore(name, create));
   }

   public static final FileStore openFileStore(String name) {
      Dispatcher.doNothing();
      return (FileStore)track(new FileStore(name));
   }

   /**
    * Clears Encoder slots 29 down to 19, eleven in all.
    */
   public static final void clearSlots() {
      int slot = 11;

      while(--slot >= 0) {
         Encoder.clearSlot(slot + 19);
      }
   }

   /**
    * Clears the slot range from 1359 to 1363, which begins with the background image slot.
    */
   public static final void clearBackground() {
      Registry.clearRange(1359, 1363);
   }

   /**
    * With the file API, clears slot 1359 and, when flag 235 is set, loads the image file named in
    * slot 234. An image already of screen size is stored as is; any other size is tiled into a
    * screen-sized image. A failure leaves the slot cleared, and the file and lock 2 are released
    * either way.
    */
   public static final void loadBackground() {
      if(ConfigParser.hasFileApi()) {
         Registry.clearSlot(1359);
         if(Registry.isTrue(235)) {
            FileStore file = null;

            try {
               Dispatcher.acquireLock(2);
               PacketBuffer buffer;
               (file = openFileStore(Registry.getString(234))).readInto(buffer = BufferPool.newPacket(), (int)file.size());
               Image image = buffer.readImage();
               int screenHeight = Registry.getInt(1553);
               int height = image.getHeight();
               int width;
               int screenWidth;
               if((width = image.getWidth()) == (screenWidth = Registry.getInt(1552)) && height == screenHeight) {
                  Registry.setSlot(1359, image);
               } else {
                  // Tile the picture over the whole screen.
                  Image tiled;
                  Graphics graphics = (tiled = Image.createImage(screenWidth, screenHeight)).getGraphics();

                  // Tiles are laid column by column from the left. Each column is stacked upward
                  // from the bottom edge, so any partial tile falls at the top.
                  for(int x = 0; x < screenWidth; x += width) {
                     // On a 240×320 screen with a 100×150 image, columns start at x 0, 100 and
                     // 200, and rows are drawn at y 170, 20 and −130, the last cut off at the top.
                     for(int y = screenHeight; y >= 0; y -= height) {
                        graphics.drawImage(image, x, y - height, Graphics.TOP | Graphics.LEFT);
                     }
                  }

                  Registry.setSlot(1359, tiled);
               }
            } catch (Throwable ignored) {
            } finally {
               closeQuietly(file);
               Dispatcher.releaseLock(2);
            }
         }
      }
   }

   /**
    * Stops any current sound, builds an audio stream from a packet template plus the index, and
    * plays it. The stream and player are stored in slots 1260 and 1261 and tracked, so
    * stopPlayback can close both. Each player step has its own try, so one failing step doesn't
    * skip the rest, and the method itself never throws.
    */
   public static final void playSound(int index) {
      stopPlayback();

      try {
         ByteArrayInputStream stream;
         if(null != Registry.setSlot(1260, track(stream = BufferPool.newPacketWith(590360).appendVarInt(index + 429).appendIntLE(3145472).toInputStream()))) {
            Player player;
            Registry.setSlot(1261, track(player = Manager.createPlayer(stream, Registry.getString(655873))));

            try {
               player.realize();
            } catch (Throwable ignored) {
            }

            // Volume is set only when flag 87 is on, to the level in slot 88.
            if(Registry.isTrue(87)) {
               try {
                  ((VolumeControl)((Controllable)player).getControl(Registry.getString(852491))).setLevel(Registry.getInt(88));
               } catch (Throwable ignored) {
               }
            }

            try {
               player.prefetch();
            } catch (Throwable ignored) {
            }

            try {
               player.start();
            } catch (Throwable ignored) {
            }

            // stopIfDone closes the playback once checkSixDeadline reports deadline 6, set here
            // with 10000.
            Dispatcher.setDeadline(6, 10000L);
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * Closes the player first, then its source stream, then clears both slots; empty slots work
    * too, since both close helpers skip null.
    */
   private static final void stopPlayback() {
      closePlayer(getPlayer());
      closeQuietly(getStream());
      Registry.clearRange(1260, 1261);
   }

   private static final InputStream getStream() {
      return (InputStream)Registry.getSlot(1260);
   }

   private static final Player getPlayer() {
      return (Player)Registry.getSlot(1261);
   }

   public static final void stopIfDone() {
      if(Dispatcher.checkSixDeadline()) {
         stopPlayback();
      }
   }

   // Replaces character groups of up to three letters by their mapped text, keeping an initial capital.
   public static final String transliterate(String text) {
      // keys and values are parallel '\0'-separated lists, so values needs at least as many parts
      // as keys.
      Vector keys = Lists.split(Registry.getString(14291902), '\0');
      Vector values = Lists.split(Registry.getString(948), '\0');
      Dispatcher.doNothing();
      Dispatcher.doNothing();
      Hashtable table = new Hashtable();
      int index = keys.size();

      while(--index >= 0) {
         table.put(keys.elementAt(index), values.elementAt(index));
      }

      // capitals maps each character of string 946 to the character at the same position in 947,
      // as one-character strings; 947 must be at least as long.
      String lower = Registry.getString(946);
      String upper = Registry.getString(947);
      Hashtable capitals = new Hashtable();
      StringBuffer buffer = BufferPool.acquireStringBuffer();
      index = lower.length();

      while(--index >= 0) {
         capitals.put(TileLoader.takeString(buffer.append(lower.charAt(index))), TileLoader.takeString(buffer.append(upper.charAt(index))));
      }

      int length = text.length();

      for(int position = 0; position < length; ++position) {
         String replacement = null;

         // The longest match wins: spans of 3, 2 and 1 characters are tried in that order, and any
         // exception inside a span moves on to the next shorter one. If the table maps "ab" to
         // "xy" and capitals maps "x" to "X", "Abc" becomes "Xyc": "Abc" misses, "Ab" matches with
         // a capital, and "c" is copied.
         for(int span = 3; span > 0; --span) {
            try {
               String part;
               boolean upperCase = Character.isUpperCase((part = TileLoader.substringRange(text, position, position + span)).charAt(0));
               if((replacement = (String)table.get(TileLoader.internString(part.toLowerCase()))) != null) {
                  String capital;
                  if(upperCase && (capital = (String)capitals.get(TileLoader.headIntern(replacement, 1))) != null) {
                     replacement = replacement.length() == 1 ? capital : TileLoader.concat(capital, TileLoader.tailIntern(replacement, 1));
                  }

                  // Skips the rest of the matched span; the loop's ++ then moves past its last
                  // character.
                  position += span - 1;
                  buffer.append(replacement);
                  break;
               }
            } catch (Throwable ignored) {
            }
         }

         // A character with no match at any span is copied unchanged.
         if(replacement == null) {
            buffer.append(text.charAt(position));
         }
      }

      BufferPool.releaseVector(keys);
      BufferPool.releaseVector(values);
      return BufferPool.buildNameString(buffer);
   }

   /**
    * Without form encoding, a space becomes %20.
    */
   public static final String encodeString(String text) {
      return encodeStringFlag(text, false);
   }

   // Percent-encodes the UTF-8 bytes of the text for a URL. Letters, digits and "-_.*" pass
   // through; with plusForSpace a space becomes '+' (form encoding) instead of "%20".
   public static final String encodeStringFlag(String text, boolean plusForSpace) {
      PacketBuffer buffer = BufferPool.newPacket();
      byte[] bytes = Lists.toBytes(text);
      // Lists.toBytes writes the 2-byte length first, as appendEncodedSlice expects.
      for(int index = 2; index < bytes.length; ++index) {
         int value = bytes[index] & 0xff;
         // With plusForSpace, "a b" gives "a+b"; without it, "a%20b". Each byte of a multi-byte
         // character gets its own escape.
         if(value >= 'a' && value <= 'z' || value >= 'A' && value <= 'Z' || value >= '0' && value <= '9' || value == '-' || value == '_' || value == '.' || value == '*') {
            buffer.appendByte(value);
         } else if(value == ' ' && plusForSpace) {
            buffer.appendByte('+');
         } else {
            buffer.appendPercentHex(value);
         }
      }

      BufferPool.releaseBuffer(bytes);
      return buffer.takeString();
   }

   /**
    * Queues the value for background command 26 and returns it unchanged, so the call can wrap an
    * expression.
    */
   public static final Object recordObject(Object value) {
      Dispatcher.doNothing();
      new CommandWorker(26, value);
      return value;
   }

   /**
    * Returns {address, formatted encoded text, null}, the shape sendBackground expects; the third
    * slot stays null until sending ends.
    */
   public static final Object buildSmsKey(String address, String text) {
      Dispatcher.doNothing();
      Dispatcher.doNothing();
      return Lists.arrayOf((Object)address, (Object)TileLoader.formatPrefixed(5511361, Encoder.encode(text, true)), (Object)null);
   }

   /**
    * Waits 100 ms, opens a message connection to address through openConnection, and sends one
    * text message. The connection is always closed, which also untracks it, and errors reach the
    * caller.
    */
   private static void sendSms(String address, String text) throws IOException, InterruptedException {
      Dispatcher.doNothing();
      Dispatcher.doNothing();
      MessageConnection connection = null;

      try {
         Thread.sleep(100L);
         TextMessage message;
         (message = (TextMessage)(connection = (MessageConnection)openConnection(address)).newMessage(Registry.getString(268471))).setAddress(address);
         message.setPayloadText(text);
         connection.send(message);
      } finally {
         closeQuietly(connection);
      }
   }

   // Sends the message and stores either the arguments themselves (success) or the error in the third slot.
   public static final void sendBackground(Object[] args) {
      Dispatcher.doNothing();

      try {
         // Lock 0 is also the lock download holds.
         Dispatcher.acquireLock(0);
         // args[0] passes through formatField(399547) to become the address. Afterwards args[2] is
         // null while sending is still pending, args itself on success and the Throwable on
         // failure, so a poller can tell the three apart by identity.
         sendSms(TileLoader.formatField(399547, args[0]), (String)args[1]);
         args[2] = args;
      } catch (Throwable error) {
         args[2] = error;
      } finally {
         Dispatcher.releaseLock(0);
      }
   }
}
