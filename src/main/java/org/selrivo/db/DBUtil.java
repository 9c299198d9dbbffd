/*
 * Keeps a local SQLite copy of chat data: one summary row per conversation in tb_news, one-to-one,
 * group and platform messages, news entries attached to platform messages, saved user accounts,
 * and a log of opened friends. Every public method is static. Each one builds its own DBAdapter,
 * opens it, runs one or a few statements, closes any cursor, and closes the adapter before
 * returning, so no connection is kept between calls. Adding or deleting messages never touches
 * tb_news. A summary changes only through addNews, updateNewsItem, delNews, the pin setters and
 * the rename methods. Paged reads return newest rows first and take a key from the last row shown
 * to fetch the next page.
 */
package org.selrivo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.elvorio.yunlong.items.MessageItem;
import com.elvorio.yunlong.items.NewsItem;
import com.elvorio.yunlong.items.PlatformMsgItem;
import com.elvorio.yunlong.items.PlatformNewsItem;
import com.elvorio.yunlong.items.UserItem;

import java.util.ArrayList;

import org.selrivo.MyUtil;

/**
 * Holds no state. Context is used only to build a DBAdapter, and cursor rows become item objects
 * through the items' own setPropertysDB loaders.
 */
public class DBUtil {
	// Doubles single quotes so the value stays inside an SQL string literal
	private static String escapeSql(String value) {
		// String.valueOf turns a null argument into the text null, so a null keyword or name is
		// matched or stored as that word instead of throwing.
		return String.valueOf(value).replace("'", "''");
	}

	// Rebuilds a comma-separated list of message indexes from its numeric entries
	private static String toNumericList(String values) {
		StringBuilder sb = new StringBuilder();
		// Example: "12, x,7," gives "12,7". Blank and non-numeric entries are dropped, and an
		// input with no numeric entry gives an empty string.
		for(String part : values.split(",")) {
			try {
				long v = Long.parseLong(part.trim());
				if(sb.length() > 0) sb.append(",");
				sb.append(v);
			}
			catch(NumberFormatException e) {
				// not a message index
			}
		}
		return sb.toString();
	}

	/**
	 * Returns at most 20 of the user's conversation summaries. Pinned rows (larger onTop) come
	 * first, then the newest msgDate. An empty lastDate asks for the first page, and a non-empty
	 * keyword keeps only rows whose name contains it.
	 */
	public static ArrayList<NewsItem> readNewsList(Context mContext, long userIdx, String lastDate, String keyword) {

		ArrayList<NewsItem> arrNewsItems = new ArrayList<NewsItem>();

		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	// SQL Query
    	String order_str = " order by onTop desc, msgDate desc limit 20";
    	String where_str = " userIdx=" + userIdx;
    	// lastDate is the msgDate of the last row already shown, so the next page starts just
    	// after that row in the list's order: a lower onTop than its own, or the same onTop and an
    	// older msgDate. msgDate is compared as text, so its format must sort in time order.
    	String[] args = null;
    	if(!MyUtil.isEmpty(lastDate)) {
    		// Example: the last row shown had onTop 0 and msgDate T5, so the subquery yields 0.
    		// The next page then takes rows with onTop below 0 (none) or with onTop 0 and msgDate
    		// older than T5. ?1 is a numbered parameter, so the single lastDate argument fills
    		// both places it appears.
    		String lastTop = "(SELECT min(t.onTop) FROM tb_news t WHERE t.userIdx=tb_news.userIdx AND t.msgDate=?1)";
    		where_str += " AND (onTop < " + lastTop + " OR onTop = " + lastTop + " AND msgDate < ?1)";
    		args = new String[] {lastDate};
    	}
    	if(!MyUtil.isEmpty(keyword)) {
    		where_str += " AND name LIKE '%" + escapeSql(keyword) + "%'";
    	}
    	
    	String sqlstr = "SELECT * FROM tb_news where" + where_str + order_str;
    	Cursor cursor = dbAdapter.getDB().rawQuery(sqlstr, args);
   		// The cursor is closed on either branch before the adapter is closed, and no rows gives an
   		// empty list, never null.
   		if(cursor != null && cursor.getCount() > 0) {
   			while (cursor.moveToNext()) {
    			NewsItem item = new NewsItem();
    			item.setPropertysDB(cursor);
    			arrNewsItems.add(item);
    		}
   			cursor.close();
    	}
    	else if(cursor != null) cursor.close();

		dbAdapter.close();
    	return arrNewsItems;
	}

	/**
	 * Inserts or replaces the summary row keyed by userIdx, targetIdx and isGroup, copying
	 * msgCount from the item unchanged. An update leaves onTop alone, so a pinned conversation
	 * stays pinned, while a new row starts unpinned with onTop 0.
	 */
	public static void addNews(Context mContext, NewsItem item) {
		if(item == null) return;
		
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	// count(*) alongside Idx always returns one row. When nothing matches, cn is 0 and Idx is
    	// not used, so control falls through to the insert.
    	String sqlstr = "SELECT count(*) cn, Idx FROM tb_news where userIdx=" + item.userIdx + " AND targetIdx=" + item.targetIdx + " AND isGroup=" + item.isGroup;
    	Cursor cursor = dbAdapter.execQuery(sqlstr);
   		if(cursor != null && cursor.getCount() > 0) {
   			cursor.moveToNext();
   			int cnt = cursor.getInt(cursor.getColumnIndex("cn"));
   			int Idx = cursor.getInt(cursor.getColumnIndex("Idx"));
   			cursor.close();
   			
   			if(cnt > 0) {
   				// update
   				SQLiteStatement stmt = dbAdapter.getDB().compileStatement("UPDATE tb_news SET fileType=?,msgCount=?,name=?,content=?,extra=?,msgDate=? where Idx=?");
   				stmt.bindLong(1,item.fileType);
   				stmt.bindLong(2, item.msgCount);
   				stmt.bindString(3, item.name);
   				stmt.bindString(4, item.content);
   				stmt.bindString(5, item.extra);
   				stmt.bindString(6, item.msgDate);
   				stmt.bindLong(7, Idx);
   				stmt.execute();
   				
   				// The return keeps the insert below from also running, and the adapter is closed
   				// first because no later line would close it on this path.
   				dbAdapter.close();
   				return;
   			}
   		}
    	else if(cursor != null) cursor.close();
   		
   		// insert
       	SQLiteStatement stmt = dbAdapter.getDB().compileStatement("INSERT INTO tb_news (userIdx,targetIdx,fileType,msgCount,isGroup,name,content,extra,msgDate,onTop) values (?,?,?,?,?,?,?,?,?,0)");
    	stmt.bindLong(1,item.userIdx);
    	stmt.bindLong(2, item.targetIdx);
    	stmt.bindLong(3, item.fileType);
    	stmt.bindLong(4, item.msgCount);
    	stmt.bindLong(5, item.isGroup);
    	stmt.bindString(6, item.name);
    	stmt.bindString(7, item.content);
    	stmt.bindString(8, item.extra);
    	stmt.bindString(9, item.msgDate);
    	
    	stmt.execute();
	    	
		dbAdapter.close();
	}
	
	/**
	 * Same upsert as the two-argument addNews, except the unread count comes from msgCount. A
	 * negative value adds one to the stored count, and zero or more sets the count outright.
	 * Example: a stored count of 3 becomes 4 with msgCount -1 and becomes 0 with msgCount 0.
	 */
	public static void addNews(Context mContext, NewsItem item, int msgCount) {
		if(item == null) return;
		
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "SELECT count(*) cn, Idx FROM tb_news where userIdx=" + item.userIdx + " AND targetIdx=" + item.targetIdx + " AND isGroup=" + item.isGroup;
    	Cursor cursor = dbAdapter.execQuery(sqlstr);
   		if(cursor != null && cursor.getCount() > 0) {
   			cursor.moveToNext();
   			int cnt = cursor.getInt(cursor.getColumnIndex("cn"));
   			int Idx = cursor.getInt(cursor.getColumnIndex("Idx"));
   			cursor.close();
   			
   			if(cnt > 0) {
   				// update
   				SQLiteDatabase db = dbAdapter.getDB(); 
   				if(msgCount < 0) {
	   				// The increment is done inside SQL, so the stored count is raised in one
	   				// statement without first reading it into Java.
	   				SQLiteStatement stmt = db.compileStatement("UPDATE tb_news SET fileType=?,msgCount=msgCount+1,name=?,content=?,extra=?,msgDate=? where Idx=?");
	   				stmt.bindLong(1,item.fileType);
	   				stmt.bindString(2, item.name);
	   				stmt.bindString(3, item.content);
	   				stmt.bindString(4, item.extra);
	   				stmt.bindString(5, item.msgDate);
	   				stmt.bindLong(6, Idx);
	   				stmt.execute();
   				}
   				else {
	   				SQLiteStatement stmt = db.compileStatement("UPDATE tb_news SET fileType=?,msgCount=?,name=?,content=?,extra=?,msgDate=? where Idx=?");
	   				stmt.bindLong(1,item.fileType);
	   				stmt.bindLong(2, msgCount);
	   				stmt.bindString(3, item.name);
	   				stmt.bindString(4, item.content);
	   				stmt.bindString(5, item.extra);
	   				stmt.bindString(6, item.msgDate);
	   				stmt.bindLong(7, Idx);
	   				stmt.execute();
   				}
   				
   				dbAdapter.close();
   				return;
   			}
   		}
    	else if(cursor != null) cursor.close();
   		
   		// insert
       	SQLiteStatement stmt = dbAdapter.getDB().compileStatement("INSERT INTO tb_news (userIdx,targetIdx,fileType,msgCount,isGroup,name,content,extra,msgDate,onTop) values (?,?,?,?,?,?,?,?,?,0)");
    	stmt.bindLong(1,item.userIdx);
    	stmt.bindLong(2, item.targetIdx);
    	stmt.bindLong(3, item.fileType);
    	// A negative msgCount stands for one new message, so a fresh row starts at 1 rather than
    	// storing the negative value.
    	stmt.bindLong(4, msgCount < 0 ? 1 : msgCount);
    	stmt.bindLong(5, item.isGroup);
    	stmt.bindString(6, item.name);
    	stmt.bindString(7, item.content);
    	stmt.bindString(8, item.extra);
    	stmt.bindString(9, item.msgDate);
    	
    	stmt.execute();

    	dbAdapter.close();
	}
	
	/**
	 * Removes only the conversation's summary row. Its messages in tb_msg_friend or tb_msg_group
	 * stay, and clearMessageList is the method that deletes those.
	 */
	public static void delNews(Context mContext, NewsItem item) {
		if(item == null) return;
		
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "DELETE FROM tb_news where userIdx=" + item.userIdx + " AND targetIdx=" + item.targetIdx + " AND isGroup=" + item.isGroup;
    	dbAdapter.execRawQuery(sqlstr);
    	
		dbAdapter.close();
	}
	
	/**
	 * Pages a conversation's messages newest first by msgIdx. A lastIdx of 0 or less asks for the
	 * latest 6, and a positive lastIdx asks for up to 20 messages older than it. Example: if
	 * msgIdx 120 down to 115 is shown, lastIdx 115 returns up to 20 rows from 114 downward.
	 */
	public static ArrayList<MessageItem> readMessageList(Context mContext, long userIdx, int isGroup, long targetIdx, long lastIdx, String keyword) {
		
		ArrayList<MessageItem> arrItems = new ArrayList<MessageItem>();

		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String order_str = "";
    	if(lastIdx > 0) order_str = " order by msgIdx desc limit 20";
    	else order_str = " order by msgIdx desc limit 6";
    	
    	String where_str;
    	if(isGroup == 0) {
    		// A one-to-one chat has no conversation id, so messages match in either direction.
    		// With userIdx 5 and targetIdx 9, rows sent from 5 to 9 and from 9 to 5 both qualify.
    		// The leading userIdx limits rows to the local owner's copy.
    		where_str = " userIdx=" + userIdx + " and ((senderIdx=" + userIdx + " and receiverIdx=" + targetIdx + ") or (senderIdx=" + targetIdx + " and receiverIdx=" + userIdx + "))";
    	}
    	else {
    		where_str = " userIdx=" + userIdx + " and groupIdx=" + targetIdx;
    	}
    	if(lastIdx > 0) {
    		where_str += " AND msgIdx < " + lastIdx;
    	}
    	if(!MyUtil.isEmpty(keyword)) {
    		where_str += " AND content LIKE '%" + escapeSql(keyword) + "%'";
    	}
    	
    	String sqlstr;
    	if(isGroup == 0) {
    		sqlstr = "SELECT * FROM tb_msg_friend where" + where_str + order_str;
    	}
    	else {
    		sqlstr = "SELECT * FROM tb_msg_group where" + where_str + order_str;
    	}
    	
    	Cursor cursor = dbAdapter.execQuery(sqlstr);
   		if(cursor != null && cursor.getCount() > 0) {
    		while (cursor.moveToNext()) {
    			MessageItem item = new MessageItem();
    			// Friend and group tables have different columns, so MessageItem has a separate
    			// loader for each.
    			if(isGroup == 0) item.setPropertysDB(cursor);
    			else item.setPropertysDB2(cursor);
    			
    			arrItems.add(item);
    		}
    		cursor.close();
    	}
    	else if(cursor != null) cursor.close();

		dbAdapter.close();
		
    	return arrItems;
	}
	
	/**
	 * Fetches the newest message of one conversation by msgIdx, using the same filters as
	 * readMessageList. Returns null when the conversation has none, and updateNewsItem uses that
	 * null to drop the summary row.
	 */
	public static MessageItem getLastMessage(Context mContext, long userIdx, int isGroup, long targetIdx) {

		MessageItem msgItem = null;

		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	// SQL Query
    	String order_str = " order by msgIdx desc limit 1";
    	String where_str;
    	if(isGroup == 0) {
    		where_str = " userIdx=" + userIdx + " and ((senderIdx=" + userIdx + " and receiverIdx=" + targetIdx + ") or (senderIdx=" + targetIdx + " and receiverIdx=" + userIdx + "))";
    	}
    	else {
    		where_str = " userIdx=" + userIdx + " and groupIdx=" + targetIdx;
    	}
    	String sqlstr;
    	if(isGroup == 0) {
    		sqlstr = "SELECT * FROM tb_msg_friend where" + where_str + order_str;
    	}
    	else {
    		sqlstr = "SELECT * FROM tb_msg_group where" + where_str + order_str;
    	}
    	
    	Cursor cursor = dbAdapter.execQuery(sqlstr);
   		if(cursor != null && cursor.getCount() > 0) {
   			if(cursor.moveToNext()) {
    			MessageItem item = new MessageItem();
    			if(isGroup == 0) item.setPropertysDB(cursor);
    			else item.setPropertysDB2(cursor);
    			msgItem = item;
    		}
   			cursor.close();
    	}
    	else if(cursor != null) cursor.close();

		dbAdapter.close();
    	return msgItem;
	}
	
	/**
	 * type picks the table: 0 friend, 1 group, 2 platform. A message counts as present when any
	 * row has the same userIdx and msgIdx, whichever conversation it belongs to.
	 */
	public static boolean checkMsgExist(Context mContext, long userIdx, long msgIdx, int type) {
		
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	// SQL Query
    	String sqlstr = "";
    	String where_str = " userIdx=" + userIdx + " and msgIdx=" + msgIdx;
    	if(type == 0) {
			sqlstr = "SELECT * FROM tb_msg_friend where" + where_str;
    	}
    	else if(type == 1) {
    		sqlstr = "SELECT * FROM tb_msg_group where" + where_str;
    	}
    	else if(type == 2) {
    		sqlstr = "SELECT * FROM tb_msg_platform where" + where_str;
    	}
    	
    	Cursor cursor = dbAdapter.execQuery(sqlstr);
   		if(cursor != null && cursor.getCount() > 0) {
   			// The cursor and the adapter are both closed before returning true, because the shared
   			// cleanup at the end is skipped on this path.
   			if(cursor.moveToNext()) {
   				cursor.close();
		   	   	dbAdapter.close();
		   	   	return true;
   			}
   			cursor.close();
    	}
    	else if(cursor != null) cursor.close();

		dbAdapter.close();
    	return false;
	}
	
	/**
	 * Returns false for a null item or when a message with the same msgIdx is already stored, so a
	 * message delivered more than once is inserted once. An msgIdx of 0 or less skips that check
	 * and always inserts. The duplicate check runs on its own adapter before this method opens
	 * one.
	 */
	public static boolean addMessage(Context mContext, MessageItem item) {
		if(item == null) return false;
		
		if(item.msgIdx > 0) {
			if(item.isGroup == 0) {
				if(checkMsgExist(mContext, item.userIdx, item.msgIdx, 0)) return false;
			}
			else {
				if(checkMsgExist(mContext, item.userIdx, item.msgIdx, 1)) return false;
			}
		}

		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	SQLiteDatabase db = dbAdapter.getDB();
    	SQLiteStatement stmt;
    	if(item.isGroup == 0) {
    		stmt = db.compileStatement("INSERT INTO tb_msg_friend (userIdx,msgIdx,fileType,senderIdx,receiverIdx,content,extra,msgDate,localPath) values (?,?,?,?,?,?,?,?,'')");
    	}
    	else {
    		stmt = db.compileStatement("INSERT INTO tb_msg_group (userIdx,msgIdx,fileType,senderIdx,groupIdx,content,extra,msgDate,localPath,senderName) values (?,?,?,?,?,?,?,?,'',?)");
    	}
    		
    	// Positions 1 to 8 line up in both statements, so one set of binds serves both. In the
    	// group statement, position 5 is groupIdx and receives item.receiverIdx, and position 9 is
    	// senderName, bound only when isGroup is 1. localPath is written as an empty string in
    	// both tables.
    	stmt.bindLong(1, item.userIdx);
    	stmt.bindLong(2, item.msgIdx);
    	stmt.bindLong(3, item.fileType);
    	stmt.bindLong(4, item.senderIdx);
    	stmt.bindLong(5, item.receiverIdx);
    	stmt.bindString(6, item.content);
    	stmt.bindString(7, item.extra);
    	stmt.bindString(8, item.msgDate);
    	if(item.isGroup == 1) stmt.bindString(9, item.senderName);
    	
    	stmt.execute();
	    	
		dbAdapter.close();
		return true;
	}
	
	/**
	 * Adds up msgCount across all of the user's summary rows. SUM without GROUP BY returns exactly
	 * one row, so the first branch runs whenever the query succeeds.
	 */
	public static int getTotalUnreadCount(Context mContext, long userIdx) {
		
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "SELECT sum(msgCount) cn FROM tb_news where userIdx=" + userIdx;
    	Cursor cursor = dbAdapter.execQuery(sqlstr);
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToNext();
			int total = cursor.getInt(cursor.getColumnIndex("cn"));
			cursor.close();
			dbAdapter.close();
			
			return total;
		}
		else if(cursor != null) cursor.close();
		
		dbAdapter.close();
		
		return 0;
	}
	
	/**
	 * Returns the onTop value of one summary row, or 0 when no row matches. A non-zero value is
	 * the value setTopStatus stored when pinning.
	 */
	public static long getTopStatus(Context mContext, long userIdx, int isGroup, long targetIdx) {
		
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "SELECT onTop FROM tb_news where userIdx=" + userIdx + " AND targetIdx=" + targetIdx + " AND isGroup=" + isGroup;
    	Cursor cursor = dbAdapter.execQuery(sqlstr);
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToNext();
			long topTime = cursor.getInt(cursor.getColumnIndex("onTop"));
			cursor.close();
			dbAdapter.close();
			
			return topTime;
		}
		else if(cursor != null) cursor.close();
		
		dbAdapter.close();
		
		return 0;
	}
	
	/**
	 * Pins a conversation by writing the current timestamp divided by 1000 into onTop, and returns
	 * that value. Because readNewsList sorts by onTop descending, a conversation pinned later
	 * lists above one pinned earlier, and both list above unpinned rows at 0. If no summary row
	 * matches, nothing is updated but the value is still returned.
	 */
	public static long setTopStatus(Context mContext, long userIdx, int isGroup, long targetIdx) {
		long now = (int)(MyUtil.getNowTimestamp() / 1000);
		
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
		
    	String sqlstr = "UPDATE tb_news SET onTop=" + now + " where userIdx=" + userIdx + " AND targetIdx=" + targetIdx + " AND isGroup=" + isGroup;
    	dbAdapter.execRawQuery(sqlstr);
    	
   		dbAdapter.close();
		
		return now;
	}
	
	/**
	 * Unpins by resetting onTop to 0, the value new summary rows get, so the row falls back into
	 * plain msgDate order.
	 */
	public static void clearTopStatus(Context mContext, long userIdx, int isGroup, long targetIdx) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
		
    	String sqlstr = "UPDATE tb_news SET onTop=0 where userIdx=" + userIdx + " AND targetIdx=" + targetIdx + " AND isGroup=" + isGroup;
    	dbAdapter.execRawQuery(sqlstr);
    	
   		dbAdapter.close();
	}
	
	/**
	 * Deletes messages of one conversation, using the same either-direction match as
	 * readMessageList for one-to-one chats. When msgIdxs is valid, only the listed msgIdx values
	 * are removed; otherwise the whole history is removed. The tb_news summary is left as it was.
	 */
	public static void clearMessageList(Context mContext, long userIdx, int isGroup, long targetIdx, String msgIdxs) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String where_str;
    	if(isGroup == 0) {
    		where_str = " userIdx=" + userIdx + " AND ((senderIdx=" + userIdx + " AND receiverIdx=" + targetIdx + ") OR (senderIdx=" + targetIdx + " AND receiverIdx=" + userIdx + "))";
    	}
    	else {
    		where_str = " userIdx=" + userIdx + " AND groupIdx=" + targetIdx;
    	}
    	// The list passes through toNumericList, so only numbers reach the IN clause: "31,abc,33"
    	// becomes IN (31,33).
    	if(MyUtil.isValid(msgIdxs)) where_str += " AND msgIdx IN (" + toNumericList(msgIdxs) + ")";
    	
    	String sqlstr;
    	if(isGroup == 0) {
    		sqlstr = "DELETE FROM tb_msg_friend where " + where_str;
    	}
    	else {
    		sqlstr = "DELETE FROM tb_msg_group where " + where_str;
    	}
    	
    	dbAdapter.execRawQuery(sqlstr);

		dbAdapter.close();
	}
	
	/**
	 * Brings the summary row in line with the messages left after a deletion. With isClear set,
	 * the row is simply dropped. Otherwise the newest remaining message is looked up. If none
	 * remain, the row is dropped. If one remains, its fileType, content, extra and msgDate become
	 * the summary and msgCount resets to 0, while name and onTop are kept.
	 */
	public static void updateNewsItem(Context mContext, long userIdx, int isGroup, long targetIdx, boolean isClear) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr;
    	
    	if(!isClear) {
    		// getLastMessage opens and closes its own adapter while this method's adapter is still
    		// open.
    		MessageItem lastItem = getLastMessage(mContext, userIdx, isGroup, targetIdx);
    		if(lastItem == null) {
    			sqlstr = "DELETE FROM tb_news where userIdx=" + userIdx + " AND targetIdx=" + targetIdx + " AND isGroup=" + isGroup;
    			dbAdapter.execRawQuery(sqlstr);
    		}
    		else {
    			SQLiteDatabase db = dbAdapter.getDB(); 
    			
   	   			SQLiteStatement stmt = db.compileStatement("UPDATE tb_news SET fileType=?,msgCount=0,content=?,extra=?,msgDate=? where userIdx=" + userIdx + " AND targetIdx=" + targetIdx + " AND isGroup=" + isGroup);
   	   			stmt.bindLong(1,lastItem.fileType);
   	   			stmt.bindString(2, lastItem.content);
   	   			stmt.bindString(3, lastItem.extra);
   	   			stmt.bindString(4, lastItem.msgDate);
   	   			stmt.execute();
    		}
    	}
    	else {
    		sqlstr = "DELETE FROM tb_news where userIdx=" + userIdx + " AND targetIdx=" + targetIdx + " AND isGroup=" + isGroup;
			dbAdapter.execRawQuery(sqlstr);
    	}
    	
    	dbAdapter.close();
	}
	
	/**
	 * Pages the user's platform messages newest first by msgDate. An empty lastDate gives the
	 * newest 6; otherwise up to 20 rows with msgDate before lastDate are returned. msgDate is
	 * compared as text, so its format must sort in time order.
	 */
	public static ArrayList<PlatformMsgItem> readPlatformMessageList(Context mContext, long userIdx, String lastDate, String keyword) {
		
		ArrayList<PlatformMsgItem> arrItems = new ArrayList<PlatformMsgItem>();

		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String order_str = "";
    	if(!MyUtil.isEmpty(lastDate)) order_str = " order by msgDate desc limit 20";
    	else order_str = " order by msgDate desc limit 6";
    	
    	String where_str = " userIdx=" + userIdx;
    	if(!MyUtil.isEmpty(lastDate)) {
    		where_str += " AND msgDate < '" + escapeSql(lastDate) + "'";
    	}
    	if(!MyUtil.isEmpty(keyword)) {
    		where_str += " AND content LIKE '%" + escapeSql(keyword) + "%'";
    	}
    	
    	String sqlstr = "SELECT * FROM tb_msg_platform where" + where_str + order_str;
    	
    	Cursor cursor = dbAdapter.execQuery(sqlstr);
   		if(cursor != null && cursor.getCount() > 0) {
    		while (cursor.moveToNext()) {
    			PlatformMsgItem item = new PlatformMsgItem();
    			item.setPropertysDB(cursor);
    			
    			arrItems.add(item);
    		}
    		cursor.close();
    	}
    	else if(cursor != null) cursor.close();

		dbAdapter.close();
		
		// Platform news list
		for(int i=0;i<arrItems.size();i++) {
			PlatformMsgItem item = arrItems.get(i);
			// Rows with fileType 10 carry a list of platform news entries, loaded by the row's
			// local Idx. This runs after the adapter above is closed, and each lookup opens its
			// own adapter.
			if(item.fileType == 10) {
				item.arrNews = readPlatformNewsList(mContext, userIdx, item.Idx);
			}
		}
		
    	return arrItems;
	}
	
	/**
	 * Reads the news entries under one platform message, matching parentIdx against the parent's
	 * local Idx. Entries with a larger mainFlag come first, then subIdx ascending.
	 */
	public static ArrayList<PlatformNewsItem> readPlatformNewsList(Context mContext, long userIdx, long parentIdx) {
		ArrayList<PlatformNewsItem> arrNewsItems = new ArrayList<PlatformNewsItem>();

		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	// SQL Query
    	String order_str = " order by mainFlag desc, subIdx asc";
    	String where_str = " userIdx=" + userIdx + " AND parentIdx=" + parentIdx;
    	
    	String sqlstr = "SELECT * FROM tb_msg_platform_news where" + where_str + order_str;
    	Cursor cursor = dbAdapter.execQuery(sqlstr);
   		if(cursor != null && cursor.getCount() > 0) {
    		while (cursor.moveToNext()) {
    			PlatformNewsItem item = new PlatformNewsItem();
    			item.setPropertysDB(cursor);
    			arrNewsItems.add(item);
    		}
    		cursor.close();
    	}
    	else if(cursor != null) cursor.close();

		dbAdapter.close();
    	return arrNewsItems;
	}
	
	/**
	 * Returns false for a null item, for an msgIdx already stored in tb_msg_platform, or when the
	 * insert throws. On an exception, the stack trace is printed and the adapter closed before
	 * returning. An msgIdx of 0 or less skips the duplicate check.
	 */
	public static boolean addPlatformMessage(Context mContext, PlatformMsgItem item) {
		if(item == null) return false;
		
		if(item.msgIdx > 0) {
			if(checkMsgExist(mContext, item.userIdx, item.msgIdx, 2)) return false;
		}

		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	try {
    		SQLiteDatabase db = dbAdapter.getDB();
	    	SQLiteStatement stmt = db.compileStatement("INSERT INTO tb_msg_platform (userIdx,msgIdx,fileType,senderIdx,content,extra,msgDate,localPath) values (?,?,?,?,?,?,?,'')");
	    	stmt.bindLong(1, item.userIdx);
	    	stmt.bindLong(2, item.msgIdx);
	    	stmt.bindLong(3, item.fileType);
	    	stmt.bindLong(4, item.senderIdx);
	    	stmt.bindString(5, item.content);
	    	stmt.bindString(6, item.extra);
	    	stmt.bindString(7, item.msgDate);
	    	stmt.execute();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		dbAdapter.close();
    		return false;
    	}
	    
		dbAdapter.close();
		return true;
	}
	
	/**
	 * Inserts one news entry under a platform message. An exception is printed and not rethrown,
	 * and the adapter is closed either way.
	 */
	public static void addPlatformNewsMessage(Context mContext, PlatformNewsItem item) {
		if(item == null) return;
		
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	try {
	    	SQLiteDatabase db = dbAdapter.getDB();
	    	SQLiteStatement stmt = db.compileStatement("INSERT INTO tb_msg_platform_news (userIdx,newsIdx,subIdx,mainFlag,linkFlag,title,content,imagePath,linkPath,makeName,makeDate,parentIdx) values (?,?,?,?,?,?,?,?,?,?,?,?)");
	    	stmt.bindLong(1, item.userIdx);
	    	stmt.bindLong(2, item.newsIdx);
	    	stmt.bindLong(3, item.subIdx);
	    	stmt.bindLong(4, item.mainFlag);
	    	stmt.bindLong(5, item.linkFlag);
	    	stmt.bindString(6, item.title);
	    	stmt.bindString(7, item.content);
	    	stmt.bindString(8, item.imagePath);
	    	stmt.bindString(9, item.linkPath);
	    	stmt.bindString(10, item.makeName);
	    	stmt.bindString(11, item.makeDate);
	    	// parentIdx must hold the local Idx of the parent tb_msg_platform row, since
	    	// readPlatformNewsList is called with that Idx and not with msgIdx.
	    	stmt.bindLong(12, item.parentIdx);
	    	stmt.execute();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
	    
		dbAdapter.close();
	}
	
	/**
	 * Returns the platform message inserted last, judged by local Idx, or null when the user has
	 * none. If messages are stored out of order, this can differ from the one with the highest
	 * msgIdx.
	 */
	public static PlatformMsgItem getLastPlatformMessage(Context mContext, long userIdx) {

		PlatformMsgItem msgItem = null;

		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	// SQL Query
    	String order_str = " order by Idx desc limit 1";
    	String where_str = " userIdx=" + userIdx;
    	String sqlstr = "SELECT * FROM tb_msg_platform where" + where_str + order_str;
    	Cursor cursor = dbAdapter.execQuery(sqlstr);
   		if(cursor != null && cursor.getCount() > 0) {
   			if(cursor.moveToNext()) {
    			PlatformMsgItem item = new PlatformMsgItem();
    			item.setPropertysDB(cursor);
    			msgItem = item;
    		}
   			cursor.close();
    	}
    	else if(cursor != null) cursor.close();

		dbAdapter.close();
    	return msgItem;
	}
	
  	/**
  	 * Inserts or updates the tb_user row for the item's userIdx. The password is written only when
  	 * save_flag is true; otherwise an empty string replaces any stored one. In both statements the
  	 * userCode column takes getParentPhone, so the two bind lists must change together when a
  	 * column is added.
  	 */
  	public static void updateUser(Context mContext, UserItem item, boolean save_flag) {
    	if(item == null) return;
    	
    	DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	// count(*) yields one row even when nothing matches, so cnt alone decides between update
    	// and insert.
    	String sqlstr = "SELECT count(*) cn FROM tb_user where userIdx=" + item.getUserIdx();
    	Cursor cursor = dbAdapter.execQuery(sqlstr);
   		if(cursor != null && cursor.getCount() > 0) {
   			cursor.moveToNext();
   			int cnt = cursor.getInt(cursor.getColumnIndex("cn"));
   			cursor.close();
   			
   			if(cnt > 0) {
   				// update
   				SQLiteStatement stmt = dbAdapter.getDB().compileStatement("UPDATE tb_user SET userName=?,userPhone=?,userPassword=?,userSign=?,userToken=?,userCode=?,noFriendIdx=?,userAddress=?,security=?,weixin=?,weixinQR=? where userIdx=?");
   				stmt.bindString(1, item.getUserName());
   				stmt.bindString(2, item.getUserPhone());
   				stmt.bindString(3, (save_flag ? item.getUserPassword() : ""));
   				stmt.bindString(4, item.getUserSign());
   				stmt.bindString(5, item.getUserToken());
   				stmt.bindString(6, item.getParentPhone());
   				stmt.bindString(7, item.getNoFriendIdx());
   				stmt.bindString(8, item.getUserAddress());
   				stmt.bindLong(9, item.getSecurity());
   				stmt.bindString(10, item.getWeixin());
   				stmt.bindString(11, item.getWeixinQR());
   				stmt.bindLong(12, item.getUserIdx());
   				stmt.execute();
   				
   				dbAdapter.close();
   				return;
   			}
   		}
    	else if(cursor != null) cursor.close();
       	
   		// insert
    	SQLiteStatement stmt = dbAdapter.getDB().compileStatement("INSERT INTO tb_user (userIdx,userName,userPhone,userPassword,userSign,userToken,userCode,noFriendIdx,userAddress,security,weixin,weixinQR) values (?,?,?,?,?,?,?,?,?,?,?,?)");
    	stmt.bindLong(1, item.getUserIdx());
    	stmt.bindString(2, item.getUserName());
    	stmt.bindString(3, item.getUserPhone());
    	stmt.bindString(4, (save_flag ? item.getUserPassword() : ""));
    	stmt.bindString(5, item.getUserSign());
    	stmt.bindString(6, item.getUserToken());
    	stmt.bindString(7, item.getParentPhone());
    	stmt.bindString(8, item.getNoFriendIdx());
    	stmt.bindString(9, item.getUserAddress());
    	stmt.bindLong(10, item.getSecurity());
    	stmt.bindString(11, item.getWeixin());
    	stmt.bindString(12, item.getWeixinQR());
    	stmt.execute();
	    	
		dbAdapter.close();
  	}
  	
  	/**
  	 * Does nothing for a null phone. The value is quoted through escapeSql, and when no row has
  	 * this userIdx, nothing is inserted.
  	 */
  	public static void updateUserPhone(Context mContext, long userIdx, String phone) {
  		if(phone == null) return;
    	
    	DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
   		String sqlstr = "UPDATE tb_user SET userPhone='" + escapeSql(phone) + "' where userIdx=" + userIdx;
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
  	}
  	
  	/**
  	 * Does nothing for a null password. Otherwise the stored password is overwritten in place for
  	 * an existing row.
  	 */
  	public static void updateUserPass(Context mContext, long userIdx, String pass) {
    	if(pass == null) return;
    	
    	DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
   		String sqlstr = "UPDATE tb_user SET userPassword='" + escapeSql(pass) + "' where userIdx=" + userIdx;
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
  	}
  	
  	/**
  	 * Accepts only 0 or 1; any other value returns without touching the database.
  	 */
  	public static void updateUserSecurity(Context mContext, long userIdx, int security) {
  		if(security < 0 || security > 1) return;
    	
    	DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
   		String sqlstr = "UPDATE tb_user SET security=" + security + " where userIdx=" + userIdx;
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
  	}
  	
  	/**
  	 * Lists every saved user ordered by userIdx. An empty table gives an empty list.
  	 */
  	public static ArrayList<UserItem> readUserList(Context mContext) {
    	ArrayList<UserItem> arrUserItems = new ArrayList<UserItem>();
    	
    	DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	// SQL Query
    	String order_str = " order by userIdx";
    	String sqlstr = "SELECT * FROM tb_user " + order_str;
    	Cursor cursor = dbAdapter.execQuery(sqlstr);
   		if(cursor != null && cursor.getCount() > 0) {
    		while (cursor.moveToNext()) {
    			UserItem item = new UserItem();
    			item.setPropertysDB(cursor);
    			
    			arrUserItems.add(item);
    		}
    		cursor.close();
    	}
    	else if(cursor != null) cursor.close();
    	
		dbAdapter.close();
    	return arrUserItems;
  	}
  	
  	/**
  	 * Finds a saved user whose phone and password both match exactly, using only the first
  	 * matching row, and returns null when none match. A user saved with save_flag false has an
  	 * empty stored password, so it matches only an empty userPassword.
  	 */
  	public static UserItem getUserInfo(Context mContext, String userPhone, String userPassword) {
    	UserItem userItem = null;
    	
    	DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	// SQL Query
    	String where_str = " userPhone='" + escapeSql(userPhone) + "' AND userPassword='" + escapeSql(userPassword) + "'";
    	String sqlstr = "SELECT * FROM tb_user where" + where_str;
    	Cursor cursor = dbAdapter.execQuery(sqlstr);
   		if(cursor != null && cursor.getCount() > 0) {
   			if(cursor.moveToNext()) {
	    		userItem = new UserItem(); 
	    		userItem.setPropertysDB(cursor);
	    	}
    		cursor.close();
    	}
    	else if(cursor != null) cursor.close();
    	
		dbAdapter.close();
    	return userItem;
  	}
  	
  	/**
  	 * Removes only the tb_user row. Messages and summaries stored under that userIdx stay.
  	 */
  	public static void deleteUser(Context mContext, UserItem item) {
    	if(item == null) return;
    	
    	DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "DELETE FROM tb_user where userIdx=" + item.getUserIdx();
    	dbAdapter.execRawQuery(sqlstr);
    	
		dbAdapter.close();
  	}
  	
  	/**
  	 * Returns the largest platform msgIdx stored for the user, narrowed to int, or 0 when the
  	 * query returns no row.
  	 */
  	public static int getLastPlatformMsgIdx(Context mContext, long userIdx) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "SELECT MAX(msgIdx) cn FROM tb_msg_platform where userIdx=" + userIdx;
    	Cursor cursor = dbAdapter.execQuery(sqlstr);
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToNext();
			int maxIdx = cursor.getInt(cursor.getColumnIndex("cn"));
			cursor.close();
			dbAdapter.close();
			return maxIdx;
		}
		else if(cursor != null) cursor.close();
    	
		dbAdapter.close();
		return 0;
	}
  	
  	/**
  	 * Records that userIdx opened friendIdx. An insert error is printed and ignored, and the
  	 * result is true in every case.
  	 */
  	public static boolean addOpenUserLog(Context mContext, long userIdx, long friendIdx) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
	    try {
	    	SQLiteStatement stmt = dbAdapter.getDB().compileStatement("INSERT INTO tb_user_open_log (userIdx,friendIdx) values (?,?)");
	    	stmt.bindLong(1, userIdx);
	    	stmt.bindLong(2, friendIdx);
	    	stmt.execute();
	    }
	    catch(Exception e) {
	    	e.printStackTrace();
	    }
	    dbAdapter.close();
		return true;
	}
  	
  	/**
  	 * True when at least one log row exists for the pair, so calling addOpenUserLog again does not
  	 * change the answer.
  	 */
  	public static boolean checkOpenUser(Context mContext, long userIdx, long friendIdx) {
  		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();

    	String sqlstr = "SELECT userIdx FROM tb_user_open_log where userIdx=" + userIdx + " AND friendIdx=" + friendIdx;
    	Cursor cursor = dbAdapter.execQuery(sqlstr);
		if(cursor != null && cursor.getCount() > 0) {
			cursor.close();
			dbAdapter.close();
			return true;
		}
		else if(cursor != null) cursor.close();
    	
		dbAdapter.close();
		return false;
  	}
  	
  	/**
  	 * Sets played to 1 on one message, in the table chosen by type (0 friend, 1 group, 2
  	 * platform), matched by userIdx and msgIdx.
  	 */
  	public static void setMsgRead(Context mContext, long userIdx, long msgIdx, int type) {
  		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "";
    	if(type == 0) {
    		sqlstr = "UPDATE tb_msg_friend SET played=1 where userIdx=" + userIdx + " AND msgIdx=" + msgIdx;
    	}
    	else if(type == 1) {
    		sqlstr = "UPDATE tb_msg_group SET played=1 where userIdx=" + userIdx + " AND msgIdx=" + msgIdx;
    	}
    	else if(type == 2) {
    		sqlstr = "UPDATE tb_msg_platform SET played=1 where userIdx=" + userIdx + " AND msgIdx=" + msgIdx;
    	}
    	dbAdapter.execRawQuery(sqlstr);

		dbAdapter.close();
  	}
  	
  	/**
  	 * Renames only the group summary row (isGroup 1). A later addNews update for the same
  	 * conversation writes name again from its item.
  	 */
  	public static void updateGroupName(Context mContext, long userIdx, long groupIdx, String groupName) {
  		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "UPDATE tb_news SET name='" + escapeSql(groupName) + "' where userIdx=" + userIdx + " AND isGroup = 1 and targetIdx=" + groupIdx;
    	dbAdapter.execRawQuery(sqlstr);

		dbAdapter.close();
  	}
  	
  	/**
  	 * friendIdx is the friend's targetIdx, and only the one-to-one summary row (isGroup 0) is
  	 * renamed.
  	 */
  	public static void updateFriendName(Context mContext, long userIdx, long friendIdx, String friendName) {
  		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "UPDATE tb_news SET name='" + escapeSql(friendName) + "' where userIdx=" + userIdx + " AND isGroup = 0 and targetIdx=" + friendIdx;
    	dbAdapter.execRawQuery(sqlstr);

		dbAdapter.close();
  	}
}
