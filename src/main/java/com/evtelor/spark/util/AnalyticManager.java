/*
 * Collects analytics events in a local file and uploads them in batches. record appends one
 * comma-separated line per event. The update service calls update, which uses EventProcessor to
 * move the log into a backup file, merge countable repeats and post the batch as JSON through
 * ContentManager. The result comes back in onContentUpdate: on failure the backup lines are
 * appended back to the log for the next attempt, and on success the backup is dropped and the
 * server's time and interval are kept. init must run before the first getInstance, and the
 * synchronized methods keep appends from interleaving with the move to the backup.
 */
package com.evtelor.spark.util;

import android.content.Context;

import com.evtelor.spark.Updateable;
import com.evtelor.spark.os.Telephony;
import com.evtelor.spark.os.UpdateIntent;
import com.evtelor.spark.os.UpdateService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class AnalyticManager implements Updateable, ContentUpdateListener {
	
	private static final String TAG = "AnalyticMgr";
	/**
	 * Append-only event log, one line per event, written as channel,event,detail,coalesce.
	 */
	private static final String DATAFILE = "sparkanalytics.dat";
	/**
	 * Holds the lines moved out of DATAFILE until the upload result shows whether to restore them.
	 */
	private static final String BACKUPFILE = "sparkanalytics.bak";
	private static final String UPLOAD_URI = "client3/Analyticsupload";
	
	private static Context sContext;
	private static AnalyticManager instance;
	/**
	 * Replaced by the server's "interval" after each successful upload.
	 */
	private int mUpdateFrequency = 1;
	private long mLastUpdated = -1;
	/**
	 * Server "utc" from the last successful upload; -1 until then, which makes update use the
	 * device clock.
	 */
	private int mServerTime = -1;
	
	/**
	 * Throws if init has not stored a Context. A failure while registering with UpdateService or
	 * starting the service is only logged, and the instance is still returned.
	 */
	private AnalyticManager() {
		if(sContext == null) {
			throw new IllegalStateException("AnalyticManager has not been initialized");
		}
		mLastUpdated = System.currentTimeMillis();
		try {
			UpdateService.scheduleUpdateable(this);
			sContext.startService(new UpdateIntent(sContext));
		} catch (Throwable t) {
			Log.error(TAG, "Problem instantiating AnalyticManager", t);
		}
	}

	public static void init(Context context) {
		sContext = context;
	}
	
	/**
	 * Synchronized so two threads cannot each build an instance and register it twice with
	 * UpdateService.
	 */
	public synchronized static AnalyticManager getInstance() {
		if(instance == null) {
			instance = new AnalyticManager();
		}
		return instance;
	}
	
	/**
	 * Commas and line breaks in each field become spaces, so every line splits back into exactly
	 * four fields in Event; for example, detail "a,b" is stored as "a b". A null field throws and
	 * is only logged.
	 */
	public synchronized void record(String channel, String event, String detail, boolean coalesce) {
		try {
			StringBuilder sb = new StringBuilder();
			channel = channel.replaceAll("[,\r\n]", " ");
			sb.append(channel);
			event = event.replaceAll("[,\r\n]", " ");
			sb.append(",");
			sb.append(event);
			detail = detail.replaceAll("[,\r\n]", " ");
			sb.append(",");
			sb.append(detail);
			sb.append(",");
			sb.append(coalesce ? "true" : "false");
			sb.append("\n");
			// MODE_APPEND creates the file when it is missing, so the first event starts a new
			// log.
			FileOutputStream fos = sContext.openFileOutput(DATAFILE, Context.MODE_APPEND);
		    fos.write(sb.toString().getBytes());
		    fos.close();
		    Log.debug(TAG, "Analytic recorded[" + channel + ", " + event + ", " + detail);
		} catch (Throwable t) {
			Log.error(TAG, "Problem recording event", t);
		}
		
	}

	@Override
	public long getLastUpdated() {
		return mLastUpdated;
	}

	@Override
	public int getUpdateFrequency(int network) {
		return mUpdateFrequency;
	}

	@Override
	public synchronized void update() {
		Log.debug(TAG, "AnalyticManager doing update...");
		
		mLastUpdated = System.currentTimeMillis();
		
		try {
			// Building the processor already moves the log into BACKUPFILE and deletes DATAFILE,
			// so events recorded after this point go into a fresh log. A missing log surfaces as
			// the FileNotFoundException caught below.
			EventProcessor processor = new EventProcessor();
			if(processor.hasEvents()) {
				String imei = Telephony.getIMEI();
				
				// Default date to current time. If service has already been contacted, use it's time
				int unixTime = (int) (System.currentTimeMillis()/1000);
				String date = Integer.toString(unixTime);
				// The server time is not advanced locally, so every upload after a success carries
				// that same value until the next response replaces it.
				if(mServerTime > 0) {
					date = Integer.toString(mServerTime);
				}
				
				String mcc = Telephony.getCountryCode();
				String mnc = Telephony.getNetworkId();
				String events = processor.toJSON();
				
				StringBuilder sb = new StringBuilder();
				sb.append("{");
				sb.append("\"deviceid\":");
				sb.append("\"");
				sb.append(imei);
				sb.append("\",");
				sb.append("\"date\":");
				sb.append(date);
				sb.append(",");
				sb.append("\"mcc\":");
				sb.append("\"");
				sb.append(mcc);
				sb.append("\",");
				sb.append("\"mnc\":");
				sb.append("\"");
				sb.append(mnc);
				sb.append("\",");
				sb.append("\"events\":");
				sb.append(events);
				sb.append("}");
				
				String jsonString = sb.toString();
				
				// Check JSON validity			
				try {
					// A parse failure is only logged; the upload below still goes out.
					new JSONObject(jsonString);
				} catch (Throwable t) {
					Log.error(TAG, "Problem with the json text", t);
				}
				
				// Upload
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("data", sb.toString());
				
				Log.debug(TAG, "AnalyticManager uploading:");
				Log.debug(TAG, params.get("data").toString());
				
				ContentManager cm = ContentManager.getInstance();
				// The response arrives in onContentUpdate on ContentManager's worker thread, with
				// this manager as the listener.
				cm.postContent(this, UPLOAD_URI, params);
				
			} else {
				Log.debug(TAG, "AnalyticMgr aborting upload due to empty events...");
			}

		} catch (FileNotFoundException e) {
			Log.debug(TAG, "Skipping analytic upload, no events recorded");
		} catch (Throwable t) {
			Log.error(TAG, "Problem uploading analytics", t);
		}
	}

	@Override
	public synchronized void onContentUpdate(ContentUpdateEvent event) {
		
		try {		
			// ContentManager's own failure codes are negative, so network and request errors also
			// take this restore branch.
			if (event.status != HttpURLConnection.HTTP_OK) {
				
				// Copy contents of backup file back to events file
				OutputStreamWriter osw = new OutputStreamWriter(sContext.openFileOutput(DATAFILE, Context.MODE_APPEND));
				BufferedWriter bw = new BufferedWriter(osw);
				InputStreamReader isr = new InputStreamReader(sContext.openFileInput(BACKUPFILE));
				BufferedReader br = new BufferedReader(isr);
				String line;
				while((line = br.readLine()) != null) {
					bw.write(line);
					bw.newLine();
				}
				br.close();
				bw.close();
				// Once copied, the lines exist only in DATAFILE again, and the next update moves
				// them out with any new events.
				sContext.deleteFile(BACKUPFILE);
				
				// DEBUG
				byte[] jsonData = (byte[])event.content.get(ContentManager.OPAQUE_DATA_ARG);
				String jsonString = new String(jsonData);
				Log.warn(TAG, "Analytics upload failed, response code: " + event.status);
				Log.debug(TAG, jsonString);
			} else {
				
				// Delete the backup file
				sContext.deleteFile(BACKUPFILE);
				
				// Read the response
				byte[] jsonData = (byte[])event.content.get(ContentManager.OPAQUE_DATA_ARG);
				String jsonString = new String(jsonData);
				Log.debug(TAG, "Analytics upload successful, Response:\n");
				Log.debug(TAG, jsonString);
				
				// Set the following parameters
				JSONObject sr = new JSONObject(jsonString);
				mServerTime = sr.getInt("utc");
				mUpdateFrequency = sr.getInt("interval");
			}
		} catch (Throwable t) {
			Log.error(TAG, "Problem in AnalyticManager update", t);
		}
	}
	
	/*
	 * An Event represents one row in the event log
	 */
	class Event {
		String channel;
		String event;
		String detail;
		boolean coalesce;
		
		/**
		 * A line such as "ch,ev,3,true" gives detail "3" and coalesce true. A line with fewer than
		 * four fields throws out of EventProcessor into update's catch.
		 */
		public Event(String line) {
			line = line.trim();
			String[] elements = line.split(",");
			channel = elements[0];
			event = elements[1];
			detail = elements[2];
			coalesce = elements[3].equals("true");
		}
		
		/* 
		 * Returns a JSON representation of the event
		 * Example: ["channel","event","detail"]
		 * Does not check for valid JSON content :(
		 */
		public String toJSON() {
			// If the last element is an integer, do not include quotes around it
			try {
				// For example, detail "42" yields ["ch","ev",42], while detail "abc" yields
				// ["ch","ev","abc"].
				Integer.parseInt(detail);
				return "[" + JSONObject.quote(channel) + "," + JSONObject.quote(event) + "," + detail +"]";
			} catch (NumberFormatException e) {
				return "[" + JSONObject.quote(channel) + "," + JSONObject.quote(event) + "," + JSONObject.quote(detail) +"]";
			}
		}
		
		/*
		 * Coalesce this event with another event
		 * Returns true iff coalesced
		 */
		public boolean coalesce(Event e) {
			// Check the passed in event is valid for coalescing and coalesce it
			if(!e.coalesce) return false;
			if(!this.coalesce) return false;
			if(!e.channel.equals(this.channel)) return false;
			if(!e.event.equals(this.event)) return false;
			try {
				// Both details must parse as integers; for example, 3 merged into 5 leaves this
				// event at 8. If either parse fails, detail is left unchanged.
				int added = Integer.parseInt(e.detail);
				int existing = Integer.parseInt(this.detail);
				this.detail = Integer.toString(added + existing);
			} catch (NumberFormatException nfe) {
				// A detail that is no number (an app's url) stays an event of its own
				return false;
			}
			return true;
		}
	}
	
	/*
	 * Moves the event log into a backup file while reading it,
	 * and coalesces the events read
	 */
	class EventProcessor {
		
		Vector<Event> events;
		
		/**
		 * Throws FileNotFoundException when no log exists. The backup is deleted first, so it
		 * holds only this round's lines. Each raw line is copied as read, so the backup keeps the
		 * unmerged text.
		 */
		public EventProcessor() throws Exception {
			
			sContext.deleteFile(BACKUPFILE);
			
			OutputStreamWriter osw = new OutputStreamWriter(sContext.openFileOutput(BACKUPFILE, Context.MODE_PRIVATE));
			BufferedWriter bw = new BufferedWriter(osw);
			InputStreamReader isr = new InputStreamReader(sContext.openFileInput(DATAFILE));
			BufferedReader br = new BufferedReader(isr);
			
			events = new Vector<Event>();
			String line;
			while((line = br.readLine()) != null) {
				events.add(new Event(line));
				bw.write(line);
				bw.newLine();
			}
			br.close();
			bw.close();
			// DATAFILE is deleted only after every line has been parsed and copied; an exception
			// earlier leaves it in place.
			sContext.deleteFile(DATAFILE);
			
			// Coalesce events
			coalesce();
		}
		
		public boolean hasEvents() {
			if(events != null && events.size() > 0) {
				return true;
			} else {
				return false;
			}
		}
		
		// Return the JOSN representation of the events
		public String toJSON() {
			if(events == null) return "[]";
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for(int i = 0; i < events.size(); i++) {
				sb.append(events.get(i).toJSON());
				if(i < events.size() -1 )
					sb.append(",");
			}
			sb.append("]");
			return sb.toString();
		}
		
		/**
		 * Walks backwards, folding each event into the nearest earlier match and removing it, so
		 * the counts collect in the first occurrence. For example, counts 1, 2, 3 at indices 0–2
		 * become 5 at index 1, then 6 at index 0. Removing index i is harmless because only lower
		 * indices are visited afterwards.
		 */
		private void coalesce() {
			for(int i = events.size() - 1; i > 0; i--) {
				Event e = events.elementAt(i);
				for(int j = i -1; j >= 0; j--) {
					Event e2 = events.elementAt(j);
					if(e2.coalesce(e)) {
						events.remove(i);
						// Continue outer loop
						break;
					}
				}
			}
		}
	}
}
