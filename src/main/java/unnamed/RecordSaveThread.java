package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * An asynchronous thread to save the record.
 */
final class RecordSaveThread extends Thread
{
	private String recordName;
	private String url;
	String transactionIds;
	String placement;
	String count;
	String expiry;
	String mediaType;
	byte [] data;
	
	/**
	 * The error raised while saving, if any.
	 */
	private Exception error;
	
	public RecordSaveThread (
		String recordName, String url,
		String transactionIds, String placement,
		String count, String expiry, String mediaType,
		byte [] data)
	{
		this.recordName = recordName;
		this.url = url;
		this.transactionIds = transactionIds;
		this.placement = placement;
		this.count = count;
		this.expiry = expiry;
		this.mediaType = mediaType;
		this.data = data;
	}
	
	public final void run ()
	{
		// A count of "0" skips saving entirely, and error stays null.
		if ("0".equals(count)) return;
        	
        	RecordStore store = null;
              try
		{
			// Records 1 to 7 hold url, transaction ids, placement, count, expiry, media type and
			// data, in that order. The store is created if missing.
			store = RecordStore.openRecordStore(recordName, true);
			Thread.yield();
			AdCache.writeRecordString(store, 1, url);
			AdCache.writeRecordString(store, 2, transactionIds);
			AdCache.writeRecordString(store, 3, placement);
			AdCache.writeRecordString(store, 4, count);
			AdCache.writeRecordString(store, 5, expiry);
			AdCache.writeRecordString(store, 6, mediaType);
			Thread.yield();
			AdCache.writeRecord(store, 7, data);
			// The data is dropped once written. Failures are kept for getError, and the store
			// is closed either way.
			data = null;
		}
		catch (Exception e)
		{
			error = e;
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
