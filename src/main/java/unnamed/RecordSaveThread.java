package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * An asynchronous thread to save the record.
 */
final class RecordSaveThread extends Thread
{
	private String recordName;
	private String url;
	String userId;
	String token;
	String syncFlag;
	String level;
	String score;
	byte [] payload;
	
	/**
	 * The error raised while saving, if any.
	 */
	private Exception error;
	
	public RecordSaveThread (
		String recordName, String url,
		String userId, String token,
		String syncFlag, String level, String score,
		byte [] payload)
	{
		this.recordName = recordName;
		this.url = url;
		this.userId = userId;
		this.token = token;
		this.syncFlag = syncFlag;
		this.level = level;
		this.score = score;
		this.payload = payload;
	}
	
	public final void run ()
	{
		// A sync flag of "0" skips saving entirely, and error stays null.
		if ("0".equals(syncFlag)) return;
        	
        	RecordStore store = null;
              try
		{
			// Records 1 to 7 hold url, user id, token, sync flag, level, score and payload, in
			// that order. The store is created if missing.
			store = RecordStore.openRecordStore(recordName, true);
			Thread.yield();
			AdCache.writeRecordString(store, 1, url);
			AdCache.writeRecordString(store, 2, userId);
			AdCache.writeRecordString(store, 3, token);
			AdCache.writeRecordString(store, 4, syncFlag);
			AdCache.writeRecordString(store, 5, level);
			AdCache.writeRecordString(store, 6, score);
			Thread.yield();
			AdCache.writeRecord(store, 7, payload);
			// The payload is dropped once written. Failures are kept for getError, and the store
			// is closed either way.
			payload = null;
		}
		catch (Exception error1)
		{
			error = error1;
		}
		finally
		{
			AdHost.closeStore(store);
		}
        	
	}
	
	public final Exception getError () {
        	// Null when the save succeeded or was skipped.
        	return error;
        	
       	}
}
