/*
 * Loads a paged list through one in-flight State request, queues drawing and text commands for
 * another thread, and builds and applies ClientSession record packets. It also runs a tile image
 * loader with an LRU cache and retries, uploads an environment report, and manages connection
 * handles stored as Object arrays. Paging keeps its state in static fields: loadPage or startLoad
 * creates a request, a CommandWorker fills its values array, and handleResponse turns that into
 * currentPage, resultA/resultB and a code read by consumeResult. The command queue, image cache,
 * failed-tile list, wanted list and open-handle list all live in Registry slots that
 * registerDefaults, startTileLoader and saveState create before use. The last group of methods
 * format and intern strings for the rest of the program.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so all callers share one paging state, one command queue and one tile
 * loader.
 */
public abstract class TileLoader {
  /**
   * Test-and-clear flag: takeReady hands it out once, and markReady, consumeResult and
   * handleResponse set it again.
   */
  private static boolean ready=true;
  public static int currentPage=1;
  private static int prefetchDistance=100;
  public static int halfPageRows=10;
  private static int edgeMargin=3;
  /**
   * The single request in flight, or null; only one request runs at a time, and it is cleared once
   * its response is handled or when loading stops or fails.
   */
  private static State pendingRequest;
  /**
   * Starts as the app name, so the first switchUrl with a different value always starts a load.
   */
  private static String currentUrl=Registry.getAppName();
  /**
   * Failure code from values[4] of a failed response; clearResult sets it to -1, which makes
   * consumeResult report 0xbd instead.
   */
  private static int loadResult;
  /**
   * Last scroll index seen, so repeated calls for the same row do nothing.
   */
  private static int lastIndex=0;
  private static boolean hasResult;
  /**
   * While true, a forward response does not advance currentPage, because the first page is already
   * page 1.
   */
  private static boolean firstLoad;
  private static Object resultA;
  private static Object resultB;
  private static String currentKey;
  public static String getCurrentKey() {
    return currentKey;}
  public static Object getResultB() {
    return resultB;}
  public static Object getResultA() {
    return resultA;}
  /**
   * Not synchronized, so two threads can both see true if they call this at the same moment.
   */
  public static final boolean takeReady() {
    boolean was=ready;
    ready=false;return was;}
  public static final void markReady() {
    ready=true;}
  /**
   * Any failure of the job drops the pending request, so the next loadPage can start a new one.
   */
  public static final void releaseQuietly(Object[] args) {
	try {
	  Job.execute(args);}
	catch(Throwable failure) {pendingRequest=null;}}
  /**
   * Cancels any running request (state 3) and starts a forward request (dirty false) from page 1.
   */
  public static final void startLoad() {
	if(pendingRequest!=null) {pendingRequest.setState(3);}
	State request=new State();
	pendingRequest=request;
	request.dirty=false;
	request.enabled=true;
	currentPage=1;
	firstLoad=true;
	hasResult=false;
	// a new list: the row focused in the last one (BufferPool.resetState scrolls to it) is gone
	currentKey=null;
	// Worker 38 receives the values array; slot 0 holds the request and the worker fills the other
	// slots.
	new CommandWorker(38,attachBuffer(request));}
  private static int computeOffset(int scroll) {
    // Each page spans halfPageRows*2 rows, so with halfPageRows 10 and currentPage 3 the offset starts at
    // 40 before the scroll position is added.
    int pageStart=(currentPage-1)*(halfPageRows<<1);
    return pageStart+scroll;}
  /**
   * Returns 0 when no paging happens, otherwise the code from prefetchAround. For example, with 20
   * items, edgeMargin 3 and currentPage 2, scroll 17 satisfies 17>=20-3 and pages forward, while
   * scroll 1 pages backward.
   */
  public static final int loadPage(int scroll,String key) {
	boolean decrement=false;
	int increment=0;
	if(scroll==lastIndex) {return 0;}
	currentKey=key;
	ScrollMenu view;
	Vector items=(view=Screens.current()).items;
	int top=view.getTopIndex();
	// Scroll bar range covers the whole prefetch range, positioned at the absolute row of the top
	// item.
	view.setScrollBarRange(prefetchDistance,computeOffset(top));
	Cache.changed=true;
	// Number of whole pages in the prefetch range; with prefetchDistance 100 and halfPageRows 10 this
	// gives 5, and paging forward stops at page 4.
	int pages=prefetchDistance/(halfPageRows<<1);
	// Within edgeMargin items of the top pages backward, within edgeMargin of the bottom pages
	// forward; backward wins when both apply.
	if((scroll<edgeMargin)&&(currentPage>1))
	  {decrement=true;}
	else
	if((scroll>=items.size()-edgeMargin)&&(currentPage<pages-1))
	  {increment=1;}
	// Stored even when no paging follows, so the next call with the same index returns early.
	lastIndex=scroll;
	if(!decrement&&increment==0) {return 0;}
	// A request already running in the same direction is left alone and no second one starts; a
	// cancelled request stays in pendingRequest until its response is handled.
	if(pendingRequest!=null)
	  {
	  // a request running in the other direction is cancelled
	  if((!pendingRequest.dirty||!decrement)&&(pendingRequest.dirty||increment==0))
	    {pendingRequest.setState(3);}}
	else
	  {(pendingRequest=new State()).dirty=decrement;
	   new CommandWorker(38,attachBuffer(pendingRequest));}
	return prefetchAround(scroll);}
  /**
   * Only the first and last rows return 0xc1. For those rows, a request already in state 1 or 2
   * has its response applied at once, and one still in state 0 is marked enabled. The lock on the
   * request keeps this apart from other code that synchronizes on it.
   */
  private static int prefetchAround(int index) {
	if(pendingRequest==null) {return 0;}
	int cmd=0;
	synchronized(pendingRequest) {
		Vector items=Screens.current().items;
		boolean atEnd=false;
		boolean atStart=false;
		if(index==0)
		  {cmd=0xc1;
	      atStart=true;}
		else if(index==items.size()-1)
		  {cmd=0xc1;
	      atEnd=true;}
		if(atStart||atEnd)
		  {switch(pendingRequest.state)
		    {case 2:
		    case 1:
			  handleResponse(pendingRequest);
			  break;
			case 0:
			  pendingRequest.enabled=true;}}}
	return cmd;}
  /**
   * Returns 0 until a response is handled. A successful response does not change loadResult, so
   * the caller gets the last stored code. Only the non -1 path sets ready again.
   */
  public static int consumeResult() {
	if(hasResult) {
	  hasResult=false;
      if(loadResult!=-1)
	    {ready=true;
	     return loadResult;
	      }
      else 
	    {return 0xbd;}}
	else return 0;}
  /**
   * State 2 means success: values[3] and values[5] hold the two parsed pages. Any other state is a
   * failure whose Integer code is in values[4]. Member 335400, when present, replaces
   * prefetchDistance with the total the server reports.
   */
  private static void handleResponse(State response) {
	Cache.dirty=true;
	if(response.state==2)
	  {Object[] results=response.values;
	   Object first=results[3];
	   Object second=results[5];
	   Object node=Painter.member(first,2);
	   if(Painter.member(node,335400)!=null)
	     {prefetchDistance=Painter.toInt(Painter.member(node,335400));}
	   // An empty result queues text 1024, clears both results and reports code 0 through
	   // consumeResult.
	   if(prefetchDistance==0)
	     {queueText(1024);
	      ready=true;
	      pendingRequest=null;
	      resultB=null;
	      resultA=null;
	      loadResult=0;
	      hasResult=true;return;}
	   Object nodeValue=Painter.member(node,396592);
	   Object nextValue=Painter.member(Painter.member(second,2),396592);
	   // dirty marks a backward request: the page number goes down and the two values swap roles.
	   // For example, a forward response on page 2 (not the first load) moves to page 3 with
	   // resultB set to the later page.
	   if(response.dirty)
	     {--currentPage;
	      resultB=nodeValue;resultA=nextValue;}
	   else
	     {if(!firstLoad)
	        ++currentPage;
	      resultB=nextValue;resultA=nodeValue;}
	   if(firstLoad)firstLoad=false;
	   // Records the direction of the last applied page under Registry key 1603.
	   Registry.setBoolean(1603,response.dirty);
	   hasResult=true;}
	else
	  {hasResult=true;
	   loadResult=((Integer)(response.values[4])).intValue();}
	// Clearing this lets the next loadPage start a new request.
	pendingRequest=null;}
	
  /**
   * Stops the paged load: a request still running is moved to state 3, so its worker gives up at
   * its next step and its result is never applied, and the url is forgotten so that the next
   * switchUrl starts a fresh load.
   */
  public static final void stop() {
	State request=pendingRequest;
	pendingRequest=null;
	if(request!=null&&request.state!=3)
	  {request.setState(3);}
	currentUrl=Registry.getAppName();}
  /**
   * Compares with null-safe sameString; a changed url is stored under 1415 and restarts loading
   * from page 1, returning 0xc1, and an unchanged url returns 0.
   */
  public static int switchUrl(String url) {
	if(!sameString(currentUrl,url))
    {currentUrl=url;
	 Registry.setString(1415,url);
	 startLoad();
	 return 0xc1;}
	return 0;}
  public static int getCurrentPage() {
	return currentPage;}
  /**
   * Six-slot array shared between the request and its worker; slot 0 points back to the request,
   * and handleResponse later reads slots 3, 4 and 5.
   */
  private static Object[] attachBuffer(State request) {
	Object[] values={request,null,null,null,null,null};
	request.values=values;
	return values;}
  public static boolean isFirstLoad() {
	return firstLoad;}
  
  public static void onResponse(State req){
	  handleResponse(req);}
  /**
   * Makes the next consumeResult after a response return 0xbd.
   */
  public static int clearResult() {return (loadResult=-1);}
  public static String getCurrentUrl() { return currentUrl;}
  /**
   * Must run before any queue method, since they all read the vector in slot 1262. The four
   * one-element arrays are shared scroll commands 1 to 4, and each scroll method enqueues the same
   * instance.
   */
  public static final void registerDefaults(){
	  Registry.setSlot(1262,BufferPool.acquireVector());
	  Registry.setSlot(1263,new int[]{1});
	  Registry.setSlot(1264, new int[]{2});
	  Registry.setSlot(1265,new int[]{3});
	  Registry.setSlot(1266,new int[]{4});}
  public static final void scrollLeft(){  queueObject(Registry.getSlot(1263));}
  public static final void scrollRight(){ queueObject(Registry.getSlot(1264));}
  public static final void scrollUp(){    queueObject(Registry.getSlot(1265));}
  public static final void scrollDown(){  queueObject(Registry.getSlot(1266));}
  /**
   * Command 0 carries the three ints as given.
   */
  public static final void queueRect(int code,int key,int code2){
	  queueObject(Lists.makeCommand(0,code,key,code2));}
  /**
   * Queue writers lock the vector, so commands from different threads are not interleaved halfway.
   */
  public static final void queueFill(int color,int color2){
	  Vector msgQueue=Registry.getVector(1262);
	  synchronized(msgQueue){
	  msgQueue.addElement(Lists.makeCommand(5,color,color2));}}
  /**
   * For example, a queue of fill, clip, text and clip becomes fill, text and the new clip. Strings
   * and non-clip commands are skipped, and the scan stops at the nearest fill (5) or transform
   * (7).
   */
  public static final void queueClip(int a,int b,int c,int d){
     Object command;
	 Vector msgQueue=Registry.getVector(1262);
	 synchronized(msgQueue){
	 // drop earlier clip commands back to the last fill or transform
	 int n=Lists.size(msgQueue);int cmd;
	 while(--n>=0)
	    {if(!((command=msgQueue.elementAt(n)) instanceof int[]))
	      {continue;}
		 else if((cmd=((int[])command)[0])==6)
	      {msgQueue.removeElementAt(n);}
		 else if(cmd!=5&&cmd!=7)
		  {continue;}
		 else  break;}
	msgQueue.addElement(Lists.makeCommand(6,a,b,c,d));}}
  /**
   * Command 7 stores the flag as 1 or 0, so every element of the command is an int.
   */
  public static final void queueTransform(int code,int code2,int code3,int code4,boolean flag){
	Vector msgQueue=Registry.getVector(1262);
	synchronized(msgQueue){
	msgQueue.addElement(Lists.makeCommand(7,code,code2,code3,code4,flag?1:0));}}
  public static final void queueNumberPair(int code,int code2){
	Vector msgQueue=Registry.getVector(1262);
	synchronized(msgQueue){
	msgQueue.addElement(Lists.makeCommand(8,code,code2));}}
  /**
   * Entries can be int arrays, Strings, tuples or Pairs; dequeueCommand takes them from the front
   * in the order they were added.
   */
  public static final void queueObject(Object o){
	Vector msgQueue=Registry.getVector(1262);
	synchronized(msgQueue){
	msgQueue.addElement(o);}}
  public static final Object dequeueCommand(){
	return Lists.popFirst(Registry.getVector(1262));}
  /**
   * Queues the registry text for the given id rather than the number itself.
   */
  public static final void queueText(int code){
		String text=Registry.getString(code);
		Dispatcher.doNothing();
		queueObject(text);}
  public static final void queueBuffer(StringBuffer sb){
		String text=BufferPool.buildNameString(sb);
		Dispatcher.doNothing();
		queueObject(text);}
  /**
   * Produces the registry text 457 followed by the decimal code.
   */
  public static final void queueNumber(int code){
		String field=Registry.getString(457);
		queueBuffer(BufferPool.acquireStringBuffer().append(field).append(code));}
  public static final void sendRequest(Object[] handle,int code){
		sendCoded(handle,code,504);}
  public static final void sendPost(Object[] handle,int code){
		sendCoded(handle,code,454);}
  public static final void sendPut(Object[] handle,int code){
		sendCoded(handle,code,455);}
  public static final void sendDelete(Object[] handle,int code){
		sendCoded(handle,code,453);}
  public static final void sendHead(Object[] handle,int code){
		sendCoded(handle,code,452);}
  /**
   * The template text must contain '%': it is replaced by handle[2] in single quotes, and text 456
   * and the status number are appended after it.
   */
  private static final void sendCoded(Object[] handle,int status,int templateKey){
		Dispatcher.doNothing();
		StringBuffer buf=formatQuoted(templateKey,handle[2]);
		queueBuffer(buf.append(Registry.getString(456)).append(status));}
  public static final void queueLog(int code){
		String field=Registry.getString(467);
		queueBuffer(BufferPool.acquireStringBuffer().append(field).append(Registry.getString(456)).append(code));}
  public static final void queueItemCode(ContactList contact,int textId){
		Dispatcher.doNothing();
		queueBuffer(formatQuoted(458,contact).append(Registry.getString(textId)));}
  public static final void queueItemInt(ContactList contact,int code){
		Dispatcher.doNothing();
		queueBuffer(formatQuoted(458,contact).append(Registry.getString(456)).append(code));}
  public static final void queueItemStr(ContactList contact,String suffix){
		Dispatcher.doNothing();
		queueBuffer(formatQuoted(458,contact).append(suffix));}
  public static final void queueItemStrFormatted(ContactList contact,String suffix){
		Dispatcher.doNothing();
		StringBuffer buf=formatQuoted(458,contact);
		buf=buf.append(suffix);String text=BufferPool.buildNameString(buf);
		queueObject(Lists.tuple(contact,text,null));}
  public static final void queueItemDirect(ContactList contact,String text){
		Dispatcher.doNothing();
		Dispatcher.doNothing();
		queueObject(Lists.tuple(contact,text));}
  public static final void queueSession(ClientSession controller){
		Dispatcher.doNothing();
		queueObject(new Pair(6,controller));}
  public static final void queueMarker(){
		queueObject(new Pair(3,null));}
  public static final void queueOnce(Object contact){
		Dispatcher.doNothing();
		queueObject(new Pair(4,contact));}
  public static final void queueFlush(){
		queueObject(new Pair(5,null));}
  public static final void queueEnd(){
		queueObject(new Pair(7,null));}
  public static final void queueFormatted(Object handle){
		String text=formatField(1014,handle);
		Dispatcher.doNothing();
		queueObject(text);}
  /**
   * Writes the count as a little-endian int and then the names from the last to the first. When ok
   * is true, the name block is padded by appendAlignedFrom using controller.buildSize. The record
   * type is 4121, and the tuple tags the request with 15 and the text.
   */
  public static final PacketBuffer buildSubmitPacket(ClientSession controller,String text,boolean ok,Vector strings){
		Dispatcher.doNothing();
		int n;
		PacketBuffer names=BufferPool.newPacket().appendIntLE(n=strings.size());
		while(--n>=0)
		  {names.appendPrefixedAscii((String)strings.elementAt(n));}
		PacketBuffer body=BufferPool.newPacket().appendBuffer(names);
		return controller.acceptPacket(Lists.tuple(controller.encodeRecord(4121
		                 ,BufferPool.newPacket().appendIntLE(128).appendByte(8).appendPrefixedUtf16(text).appendByte(12)
		                 .appendBuffer(ok?body.appendAlignedFrom(controller.buildSize()):body))
		                 ,AppCommands.boxInteger(15),text));}
  /**
   * Code 0 means success: the reply holds the new item id followed by its name, and a contact with
   * flags 128 is added under the root group. Any other code is reported through sendPut.
   */
  public static final void applyReply(ClientSession controller,int code,Object[] handle,PacketBuffer reply){
		if(code==0)
		  {MenuGroup group=controller.getRoot();
		   int itemId=reply.readInt();
		   int groupId=group.parentId;String name=reply.readCharString();
		   Object text=handle[2];
		   Dispatcher.doNothing();
		   String nick=(String)text;
		   String appName=Registry.getAppName();
		   group.add(new ClientContact(controller, itemId, 128, groupId, name, nick, 0, 1, appName
				      ,appName, appName));
		   return;}
		sendPut(handle,code);}
  /**
   * The first int packs the group count into the top byte with 2 in the low bits; for example, 3
   * groups give 0x03000002, and that value is also stored in the tuple.
   */
  public static final PacketBuffer buildQueryPacket(ClientSession controller,String text){
		int size;
		return controller.acceptPacket(Lists.tuple(controller.encodeRecord(4121
				,BufferPool.newPacket().appendIntLE(size=controller.groups.size()<<24|0x2).appendByte(8).appendPrefixedUtf16(text).appendByte(12))
				,AppCommands.boxInteger(4),text,AppCommands.boxInteger(size)));}
  /**
   * On success, a new group takes a free id, the count from handle[3] and the name from handle[2].
   * Any other code is reported.
   */
  public static final void addCreatedItem(ClientSession controller,int code,Object[] handle){
		if(code==0)
		  {Vector groups=controller.groups;
		   int id=controller.findFreeGroupId();
		   Object count=handle[3];
		   Dispatcher.doNothing();
		   int value=((Integer)count).intValue();
		   Object name=handle[2];
		   Dispatcher.doNothing();
		   groups.addElement(new MenuGroup(controller,id,value,(String)name));
		   return;}
		sendPut(handle,code);}
  /**
   * Names are joined into one ASCII field, and the joined string and the target group travel in
   * the tuple for the reply handler.
   */
  public static final PacketBuffer buildListPacket(ClientSession controller,String text,String[] names,MenuGroup group){
		Dispatcher.doNothing();
		Dispatcher.doNothing();
		String joined;
		return controller.acceptPacket(Lists.tuple(controller.encodeRecord(4121
		        ,BufferPool.newPacket().appendIntLE(0x100000).appendIntLE(0x67).appendPrefixedAscii(Registry.getString(1230)).appendPrefixedUtf16(text)
		        .appendPrefixedAscii(joined=Lists.join(names)).appendByte(0x8))
		        ,AppCommands.boxInteger(5),text,joined,group));}
  /**
   * On success, the contact is added to the group from handle[4] with flags 0x100000 and kind
   * 0x67, matching the values buildListPacket wrote.
   */
  public static final void applyRename(ClientSession controller,int code,Object[] handle,PacketBuffer reply){
		if(code==0)
		  {ContactGroup target=(MenuGroup)handle[4];int itemId=reply.readInt();
           String id=Registry.getString(1230);
		   Object text=handle[2];
		   Dispatcher.doNothing();
		   String nick=(String)text;Object text3=handle[3];
		   Dispatcher.doNothing();
		   String joined=(String)text3;
		   String appName=Registry.getAppName();
		   target.add(new ClientContact(controller,itemId,0x100000,0x67,id,nick,0,1,joined,appName,appName));
		   return;}
		sendPut(handle,code);}
  /**
   * Writes the flags, the parent id of the group, id, nick, a zero int, the controller alias and
   * text3 as a string array, and then flag3 as 1 or 0.
   */
  public static final PacketBuffer buildMovePacket(ClientSession controller,int flags,String id,String nick,String text3,MenuGroup group,boolean flag3){
		return controller.acceptPacket(Lists.tuple(controller.encodeRecord(4121
		        ,BufferPool.newPacket().appendIntLE(flags).appendIntLE(group.parentId).appendPrefixedAscii(id).appendPrefixedUtf16(nick).appendIntLE(0)
		        .appendStringArray(new String[]{controller.alias,text3}).appendIntLE(flag3?1:0))
		        ,AppCommands.boxInteger(9),id,nick,group,AppCommands.boxInteger(flags)));}
  /**
   * Reply code 5 is ignored without a message; other nonzero codes are reported through sendPut.
   */
  public static final void applyRemove(ClientSession controller,int code,Object[] handle,PacketBuffer reply){
		if(code==0)
		  {MenuGroup group=(MenuGroup)handle[4];int itemId=reply.readInt();
           Object boxedFlags=handle[5];
		   Dispatcher.doNothing();
		   int flags=((Integer)boxedFlags).intValue();int groupId=group.parentId;
		   Object text2=handle[2];
		   Dispatcher.doNothing();
		   String id=(String)text2;Object text3=handle[3];
		   Dispatcher.doNothing();
		   String nick=(String)text3;
		   String appName=Registry.getAppName();
		   group.add(new ClientContact(controller,itemId,flags,groupId,id,nick,1,0,appName,appName,appName));
		   Object text4=handle[2];
		   Dispatcher.doNothing();
           // Marks the id from handle[2] as pending with Task once its contact is added.
           Task.setPending((String)text4);
		   return;}
	 	if(code!=5){
		  sendPut(handle,code);}}
  /**
   * The cache is sized first because later lookups go through slot 1394. Slot 1396 holds failed
   * tiles, slot 1395 the locked status entry, slot 1393 the placeholder, and slot 1397 the wanted
   * list, all before worker 8 starts.
   */
  public static final void startTileLoader(){
		initTileCache();
		Task.initRequestQueue();
		Registry.setSlot(1396,BufferPool.acquireVector());
		Object[] status;
		Registry.setSlot(1395,status=Dispatcher.parseObjects(20, Registry.getAppName()));
		MenuController.lockEntry(status);
		buildTileImage();
		Registry.setSlot(1397,BufferPool.acquireVector());
		new CommandWorker(8);}
  /**
   * Capacity counts 128-pixel tiles that cover the two Registry sizes plus a margin of two on each
   * axis. For example, 240 and 320 give (1+2)*(2+2) = 12, or 24 when flag 277 doubles it.
   */
  public static final void initTileCache(){
		int cacheSize;
	    if(Registry.isTrue(277)){
	    cacheSize=((Registry.getInt(1429)>>7)+2)*((Registry.getInt(1430)>>7)+2)<<1;}
	    else
	    cacheSize=((Registry.getInt(1429)>>7)+2)*((Registry.getInt(1430)>>7)+2);
        Registry.setSlot(1394,new LruCache(cacheSize));
	    Registry.setInt(1573,cacheSize);}
  /**
   * Squares are 2 by 2 pixels, one column pair at a time. Rows step by 4 and their start toggles
   * between 0 and 2, so the filled squares alternate.
   */
  private static final void buildTileImage(){
		Image image=Image.createImage(128,128);
		Graphics g=image.getGraphics();
		int offset=0;
		g.setColor(0xc8c8c8);
		// checkerboard placeholder
		for(int i=0;i<128;i+=2){
		for(int j=offset;j<128;j+=4){
		g.fillRect(i,j,2,2);}
	    offset^=2;}
		// Icon 312 is drawn at 56,56, the spot that centers a 16-pixel icon in the 128-pixel tile.
		new Painter(g).drawIcon(312,56,56);
		Registry.setSlot(1393,image);}
  /**
   * Replaces the wanted list under its lock and returns the given vector to the pool, so the
   * caller must not use it afterwards.
   */
  public static final void setQueue(Vector queue){
	  Vector wanted=Registry.getVector(1397);
	  synchronized(wanted){
	  wanted.removeAllElements();int n,c;
		   for( c=0,n=queue.size();c<n;c++)
	      {wanted.addElement(queue.elementAt(c));}
	  BufferPool.releaseVector(queue);}}
  /**
   * A miss returns null and queues a load, so callers draw something else and ask again later.
   */
  public static final Image getImage(Task loadKey){
	Image image;
    if((image =(Image)imageCache().get(loadKey))!=null)
    {return image;}
	enqueueLoad(loadKey);return null;}
  private static final void flushQueue(){
		Vector wanted=Registry.getVector(1397);
		synchronized(wanted){
		  Task.removeMissing(wanted);}}
  /**
   * Runs until slot 1572 becomes nonzero. While no task is queued, the status entry is unlocked
   * and the loop polls every 100 ms. Each task is looked up locally first and then loaded through
   * GpsTracker.
   */
  public static final void runLoop(){
	Image image;
	int retries=4;Task loadKey;Object[] status;
	while(0==Registry.getInt(1572))
	 {String field;int kind;
	  status=(Object[])Registry.getSlot(1395);
	  while(Task.isQueueEmpty()){
	    MenuController.unlockEntry(status);
		try{
		Thread.sleep(100);}
	    catch(Throwable t){}}
      // The status text depends on the kind: 982 for kind 3, 983 for kind 1, 984 otherwise.
      field=Registry.getString((kind=(loadKey=Task.firstTask()).kind)==3?982
    		  :kind==1?983:984);
	  status[1]=field+GpsTracker.formatLoaded();
	  MenuController.lockEntry(status);
	  try{
        if((image =lookupImage(loadKey))==null)
	    {image=GpsTracker.loadImage(loadKey);}
	    if(image==null)
	      {if(kind==3)
		  {Vector failed=Registry.getVector(1396);
		   while(failed.size()>=Registry.getInt(1573))
		   {failed.removeElementAt(0);}
		   failed.addElement(loadKey);
		   MenuController.markEntriesChanged();}
	     else
		   {cacheImage(loadKey, Registry.getImage(1393));}
		   // A plain Throwable goes to the last catch, which drops the task without retrying.
		   throw new Throwable();}
		 retries=4;cacheImage(loadKey,image);
		 Task.removeTask(loadKey);}
	  catch(IOException e){
		// The counter only resets after a success, so the fifth IOException in a row, after four
		// requeues, stops the loop by setting 1572.
		if(retries-- > 0)
		  {flushQueue();
		   Task.requeueTask(loadKey);}
		else
		  {Registry.setInt(1572,1);}}
	  catch(final Throwable t){
	    Task.removeTask(loadKey);}
	  flushQueue();}
    }
  private static final void enqueueLoad(Task key){
		if(!Registry.getVector(1396).contains(key))
		  {Task.insertTask(key);}}
  /**
   * If the put fails, Focus.ready is left unchanged, so a redraw is only signalled for a cached
   * image.
   */
  private static final void cacheImage(Task key,Image value){
	  try{imageCache().put(key,value);}
		catch(final Throwable t){return;}
	  Focus.ready=true;}
  /**
   * Only kind-3 entries are removed; tiles of other kinds stay cached.
   */
  public static final void clearCache(){
  Enumeration e=imageCache().keys();
  Task key;
   while(e.hasMoreElements())
     {if((key=(Task)e.nextElement()).kind==3)
       imageCache().remove(key);}}
  private static final LruCache imageCache(){
	  return(LruCache)Registry.getSlot(1394);}
  /**
   * Only kind 1 has local sources: the image cache when files and memory caching are enabled,
   * otherwise BufferPool when flag 1574 is set.
   */
  private static final Image lookupImage(Task key){
	if(key.kind==1){
		if(ConfigParser.canKeepFiles()&&ImageCache.isMemoryEnabled())
	 return ImageCache.getImage(key);
     else if(Registry.isTrue(1574))
     return BufferPool.loadImage(key);}
    return null;}
  public static final void checkExpiry(){
	  long now;
	  // 90 days
	  if((now =System.currentTimeMillis())>Registry.getLong(274)+90L*86400L*1000L){
		  Registry.setLong(274,now);
		  Registry.saveAll(true);
		  new CommandWorker(18);}}
  private static final void postTask(String nick){
		  new CommandWorker(18,nick);}
  /**
   * Waits two seconds with a collection in between, then holds Dispatcher lock 0 for the whole
   * exchange. A null value fetches a request list and reports on it when the status is 200; any
   * other value is posted as base64. Every failure is swallowed, and the finally block always
   * closes the client and returns the buffer.
   */
  public static final void uploadData(String value){
	  HttpClient http=null;byte[]buffer=BufferPool.newBuffer(3000);
	      try{Thread.sleep(1000);
		      System.gc();
		      Thread.sleep(1000);
		      Dispatcher.acquireLock(0);
		      if(value==null)
		       {if((http=HttpClient.openFollowingRedirects(BufferPool.newPacket()
				    					.appendVarInt(1443503)
				    				    .appendVarInt(524319)
				                        .appendVarInt(720916)
				                        .takeString(),null, 3)).getResponseCode()==200)
		        	{reportEnvironment(new PacketBuffer(http).parseBuffer());}}
	          else
	            {PacketBuffer body
	            =BufferPool.newPacket().appendVarInt(131082)
	           ,source=BufferPool.newPacket().appendEncodedSlice(value);
		        // Each 600-byte slice becomes 800 base64 characters, which fit in the 3000-byte
		        // buffer.
		        for(int n=0;n<source.size;n+=600)
		          {body.appendRange(buffer,0,source.encodeBase64Into(n,buffer,600));}
				source.reset();
				(http=HttpClient.create(BufferPool.newPacket().appendVarInt(1312411).appendVarInt(1245196).takeString(),3))
				  .send(body.size).writeBuffer(body).getResponseCode();}}
	  catch (Throwable failure) {}
	  finally {
        try {
          if  (http !=null) http.close();}
        catch (Throwable failure)
          {}
        Dispatcher.releaseLock(0);
        BufferPool.releaseBuffer(buffer);}}
  /**
   * The report node holds the memory totals, the two numbers from buildFooterText and the
   * application properties. Each child tag of the response asks for one item: 'p' a system
   * property, 'j' an application property, 'e' whether a class exists. Other tags are ignored, and
   * an empty tag throws, which the catch in uploadData absorbs.
   */
  private static final void reportEnvironment(XmlNode response) {
    Vector  children   =response.children;
    XmlNode report     =   new XmlNode(0x67).setAttributeEncoded(0x67,Registry.getString(223))
        .setAttributeEncoded(0x66,Task.totalMemoryText())
        .setAttributeEncoded(0x74,Task.freeMemoryText())
        .setAttributeEncoded(0x70,internString(Integer.toString(0)))
        .setAttributeEncoded(0x63,buildFooterText())
        .setAttributeEncoded(0x73,Lists.makeAttr(ConfigParser.getProperties()));
    for  (int idx=0;idx<children.size();idx++) {
      XmlNode child =(XmlNode)children.elementAt(idx);
      String  tag  =child.tag;
      String  name  =internBuffer(child.text);
      if   (startsWith(tag, 'p'))       report.addChild(buildEntry('p', name, readSystemProp(name)));
      else if (startsWith(tag, 'j'))  report.addChild(buildEntry('j', name, readAppProp(name)));
      else if (startsWith(tag, 'e'))  report.addChild(buildEntry('e', name, probeClass(name)));}
  postTask(report.toString());}
  /**
   * Joins Registry ints 1552 and 1553 with an 'x', for example 240x320.
   */
  private static final String buildFooterText() {
    return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(Registry.getInt(1552)).append('x').append(Registry.getInt(1553)));}
  private static final XmlNode buildEntry(char kind, String name, Object value) {
    Dispatcher.doNothing();
    Dispatcher.doNothing();
    return (new XmlNode(kind)).setAttributeEncoded(0x6e,name).appendText(value);}
  private static final boolean startsWith(String value, char prefix) {
  Dispatcher.doNothing();return value.charAt(0)==prefix;}
  private static final Boolean probeClass(String name) {
    Dispatcher.doNothing();
    try {
      Class.forName(name);
      return AppCommands.TRUE;}
    catch (Throwable t) {
      return AppCommands.FALSE;}}
  /**
   * A failure returns the Throwable itself, so the report records the error text instead of a
   * value.
   */
  private static final Object readSystemProp(String name) {
    Dispatcher.doNothing();
    try {
      return internString(System.getProperty(name));}
    catch (Throwable t) {
      return t;}}
  private static final Object readAppProp(final String name) {
    Dispatcher.doNothing();
    try {
      return internString(((MIDlet)Registry.getMidlet()).getAppProperty(name));}
    catch (Throwable t) {
      return t;}}
  /**
   * Starts a new list of open handles; openConnection adds to it and closeHandle removes from it.
   */
  public static final void saveState() {
    Registry.setSlot(1372,BufferPool.acquireVector());}
  /**
   * Walks from the end because closeHandle removes each entry from this same vector. Passing true
   * closes the connections directly instead of through a worker.
   */
  public static final void restoreState() {
    Vector stack =Registry.getVector(1372);
    for  (int idx=Lists.size(stack);--idx>=0;)
        closeHandle((Object[])stack.elementAt(idx), true);}
  public static final void closeStream(Object handle[]) {
    closeHandle(handle, false);}
  /**
   * Handle layout is connection, input, output, then for buffered handles the stored failure and
   * the packet buffer. Without an error, the connection is handed to worker 7; with one, it is
   * closed here. The slots are nulled, so a second call does no more closing.
   */
  public static final void closeHandle(Object handle[], boolean error) {
    if (handle !=null) {
      MenuController.closeQuietly((InputStream)handle[1]);
      MenuController.closeQuietly((OutputStream)handle[2]);
      Connection conn =(Connection)handle[0];
      if  (conn!=null&&!error)new CommandWorker(7, conn);
      else MenuController.closeQuietly(conn);
      handle[0]=null;
      handle[1]=null;
      handle[2]=null;
      Lists.removeElement(Registry.getVector(1372),handle);}}
  /**
   * A buffered handle has five slots, and worker 4 fills its buffer in the background. If any step
   * fails, the partly opened handle is closed and the exception is rethrown unchecked.
   */
  public static final Object[] openConnection(String url, boolean buffered) {
    Object handle[]=new Object[buffered?5:3];
    try {
          StreamConnection conn;
          handle[0]=conn=(StreamConnection)MenuController.openConnection(url);
          try {
            if (conn  instanceof SocketConnection) {
              byte option=5;
              // Option bytes 4, 3 and 2 read Registry ints 111, 110 and 109; a negative setting
              // leaves that option unchanged.
              while (--option>=2) applySocketOption((SocketConnection)conn, option, option+0x6b);}}
          catch (Throwable t) {}
          handle[1]=MenuController.track(conn.openInputStream());
          handle[2]=MenuController.track(conn.openOutputStream());
          if  (buffered) {
            handle[4]=BufferPool.newPacket();
            new CommandWorker(4, handle);}
        Registry.getVector(1372).addElement(handle);
        return handle;}
      catch (Throwable t) {
        closeHandle(handle, true);
		throw sneakyThrow(t);}}
  private static boolean isBuffered(Object handle[]) {
    return handle.length>3;}
  public static final void skipBytes(Object handle[], int max) throws IOException {
    ((InputStream)handle[1]).skip(max);}
  /**
   * For buffered handles, bytes already received are reported first. The pump's stored failure is
   * only thrown once the buffer is empty, and 0 means nothing yet.
   */
  public static final int availableBytes(Object handle[]) {
    Throwable failure;
    try {
      if (isBuffered(handle)) {
        synchronized (handle) {
          int size =((PacketBuffer)handle[4]).size;
          if (size>0)  return size;
          if ((failure =(Throwable)handle[3])!=null) throw failure;
          return 0;}}
      return ((InputStream)handle[1]).available();}
    catch (Throwable t) {
      throw sneakyThrow(t);}}
  public static final void sendBytes(Object handle[], byte data[], int size) throws IOException {
    ((OutputStream)handle[2]).write(data, 0, size);
     ((OutputStream)handle[2]).flush();}
  private static int readBytes(Object handle[], byte data[]) throws IOException {
    return ((InputStream)handle[1]).read(data);}
  /**
   * In buffered mode the result is always max, so callers should read no more than availableBytes
   * reported.
   */
  public static final int readRange(Object handle[], byte data[], int offset, int max) throws IOException {
    if (isBuffered(handle)) {
      synchronized (handle) {
        ((PacketBuffer)handle[4]).readInto(data, offset, max);
        return max;}}
      return ((InputStream)handle[1]).read(data, offset, max);}
  private static final void applySocketOption(SocketConnection connection, byte direction, int key) {
    try {
      int setting =Registry.getInt(key);
      if (setting>=0) connection.setSocketOption(direction, setting);}
    catch (Throwable t) {}}
  /**
   * A failure that Lists.isTimeout accepts for the elapsed time counts as a zero-byte read, so the
   * pump keeps going.
   */
  private static final int readWithTimeout(Object handle[], byte data[]) throws IOException {
    long start =System.currentTimeMillis();
    try {
      return readBytes(handle, data);}
    catch (Throwable t) {
      if (Lists.isTimeout(System.currentTimeMillis()-start)) return 0;
      throw t;}}
  /**
   * Appends 1 KB reads to handle[4] under the handle lock and pauses 100 ms after short reads. End
   * of stream becomes an EOFException, and every failure is stored in handle[3] after a 3-second
   * wait.
   */
  public static final void pumpInput(Object handle[]) {
    byte[] data =new byte[0x400];
	try {
      int bytes;
      do {
        if ((bytes=readWithTimeout(handle, data))>0) {
          synchronized (handle) {
            ((PacketBuffer)handle[4]).appendRange(data, 0, bytes);}}
        if (bytes<0x400) Thread.sleep(100);}
      while (bytes>=0);
      throw new EOFException();}
    catch(Throwable t){
      try {
        Thread.sleep(3000);}
      catch (Throwable t2) {}
      handle[3]=t;
      BufferPool.releaseBuffer(data);}}
	
	/**
	 * A null string gives false; only a non-null string of length 0 counts.
	 */
	public static final boolean isEmpty(String s) {
	    return s!=null&&s.length()==0;}
	/**
	 * Characters are compared low byte first, and no bits may be left over. For example, "ab"
	 * matches 0x6261, but "a" does not, because 0x62 remains.
	 */
	public static final boolean matchesLong(String s, long value) {
	    int length =s.length(),idx;
	    for (idx=0;idx<length;idx++) {
	      if (s.charAt(idx)!=(value&0xff)) return false;
	      value=value>>>8;}
	    return value==0L;}
	/**
	 * Indexes below 0x15e0 name Registry strings. Larger ones pack a length and an offset into
	 * byte table 300; for example, 0x00050010 compares s with the 5 bytes starting at 16.
	 */
	public static final boolean matchesKey(int index, String s) {
	    byte data[];
	    if  (s==null)        return false;
	    if  (index<0x15e0) return sameString(Registry.getString(index),s);
	    data =Registry.getBytes(300);
	    // high half is the length, low half the offset into the table
	    int length =index>>16;
	    if (length!=s.length()) return false;
	    int base =index&0xffff;
	    while (--length>=0)
	      if  (s.charAt(length)!=data[base+length]) return false;
	    return true;}
	/**
	 * The template must contain '%' (0x25), because a missing one makes substring throw. For
	 * example, "open %." with x gives "open 'x'.".
	 */
	public static final StringBuffer formatQuoted(int key, Object value) {
	    String template =Registry.getString(key);
	    int idx =template.indexOf(0x25);
	    String prefix =template.substring(0,idx);
	    return BufferPool.acquireStringBuffer().append(prefix).append('\'').append(     value).append('\'').append(template.substring(idx+1));}
	public static final boolean matchesVectorAt(String s, Vector vector, int idx) {
	    Object value =vector.elementAt(idx);
	    Dispatcher.doNothing();
	    return sameString(s,  (String)value);}
	public static final boolean matchesObject(String s, Object value) {
	    Dispatcher.doNothing();
	    return sameString(s,(String)value);}
	/**
	 * Without an '@', indexOfAt returns -1 and substring throws; afterAt then returns the whole
	 * string.
	 */
	public static final String beforeAt(String s) {
	    return headIntern(s,indexOfAt(s));}
	public static final String afterAt(String s) {
	    return tailIntern(s,indexOfAt(s)+1);}
	/**
	 * Two nulls count as equal, and one null never equals a string.
	 */
	public static final boolean sameString(String s, String s2) {
	    if  (s==s2) return    true;
	    if  (s2==null||s==null)  return false;
	    return s.equals(s2);}
	/**
	 * An empty string throws, because charAt(-1) is out of range.
	 */
	public static final boolean endsWithSlash(String s) {
	    Dispatcher.doNothing();
	    return s.charAt(s.length()-1)==0x2f;}
	public static final int indexOfAt(String s) {
	    Dispatcher.doNothing();
	    return s.indexOf(0x40);}
	public static final String formatPrefixed(int code, String s) {
	    Dispatcher.doNothing();
	    return BufferPool.buildNameString(BufferPool.stringBufferFor(code).append(s));}
	public static final String formatField(int code, Object value) {
	    Dispatcher.doNothing();
	    return BufferPool.buildNameString(BufferPool.stringBufferFor(code).append(value));}
	public static final String concat(String s1, String s2) {
	    Dispatcher.doNothing();
	    Dispatcher.doNothing();
	    return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(s1).append(s2));}
	public static final String concatObject(String s1, Object value) {
	    Dispatcher.doNothing();
	    Dispatcher.doNothing();
	    return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(s1).append(value));}
	public static final String formatSlash(Object value) {
	    Dispatcher.doNothing();
	    return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append('/').   append(value));}
	public static final String concatInt(String s, int value) {
	    Dispatcher.doNothing();
	    return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(s).append(value));}
	/**
	 * Changes the given array in place and returns the same array; null is passed through.
	 */
	public static final String[] internAll(String values[]) {
	    if  (values!=null) {
	        int idx;
	        for (idx=values.length;--idx>=0;)
	          values[idx]=internString(values[idx]);
	        return values;}
	    return values;}
	public static final String internBuffer(StringBuffer sb) {
	    if   (sb!=null) return internString(sb.toString());
	    return null;}
	public static final String substringRange(String s, int start, int end) {
	    return internCopy(s.substring(start,end));}
	public static final String headIntern(String s, int end) {
	    return internCopy(s.substring(0,end));}
	/**
	 * Interning makes equal results share one instance, so later comparisons can hit the s==s2
	 * check in sameString.
	 */
	private static final String internCopy(String s) {
	    return new String(s).intern();}
	/**
	 * Clears the buffer after copying, so it can be reused at once.
	 */
	public static final String takeString(StringBuffer sb) {
	    String value =internBuffer(sb);
	    sb.setLength(0);
	    return value;}
	public static final String tailIntern(String s, int start) {
	    return internCopy(s.substring(start));}
	public static final String substringOfObject(Object value, int start) {
	    Dispatcher.doNothing();
	    return tailIntern((String)value,start);}
	public static final String readTextBox(TextBox tb) {
	    return Lists.sanitize(internString(tb.getString()));}
	public static final String internString(String s) {
	    if  (s==null) return null;
	    return s.intern();}
	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	    throw (T) thrown;}
}
