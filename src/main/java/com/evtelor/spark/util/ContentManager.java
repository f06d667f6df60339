/*
 * Runs HTTP GET and POST requests against BASE_URL on one background thread and delivers each
 * result to ContentUpdateListener callbacks. requestContent builds a key from the URL and
 * arguments. If a request with that key is already waiting or running, it only adds the listener
 * to the key's entry in contentListenerQueue. RequestContentTask performs the request, then
 * removes the key and notifies every listener gathered under it, so one network call answers all
 * duplicates. Listeners are called on the worker thread, not on the caller's thread.
 */
package com.evtelor.spark.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ContentManager {
	private static final String TAG = "util.ContentManager";
	/**
	 * One worker thread, so requests run one at a time in submission order.
	 */
	private static final int THREAD_POOL_SIZE = 1;
	public static final String BASE_URL = System.getProperty("spark.base.url", "http://mt.example/");
	public static final String REQUEST_CONTEXT_ARG = "REQUEST_CONTEXT_ARG";
	public static final String POST_DATA_ARG = "POST_DATA_ARG";
	public static final String OPAQUE_DATA_ARG = "OPAQUE_DATA_ARG";
	/**
	 * Connect timeout in milliseconds; RESPONSE_TIMEOUT is the socket read timeout.
	 */
	private static final int REQUEST_TIMEOUT = 10000; 
	private static final int RESPONSE_TIMEOUT = 60000; 
		
	private static ContentManager instance;
	/**
	 * Used only in debug logs, to pair a task's start line with its end line.
	 */
	private AtomicLong requestCount = new AtomicLong(0); // unique number tagged to every request
	/**
	 * Maps a request key to a single ListenerQueueItem or, once a duplicate arrives, to a list of
	 * them. The entry exists from submission until the task removes it just before notifying.
	 */
	private Map<String,Object> contentListenerQueue = new HashMap<String,Object>(); // send a single response to each unique request (url/params)
	private ExecutorService requestContentService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
	
	private ContentManager() {}
	
	public synchronized static ContentManager getInstance() {
		if(instance == null) {
			instance = new ContentManager();
		}
		return instance;
	}
	
	public void getContent(ContentUpdateListener listener, String uri, Map<String,Object> arguments, Map<String, String> headers) {
		requestContent(listener, uri, arguments, headers, false);
	}

	public void getContent(ContentUpdateListener listener, String uri, Map<String,Object> arguments) {
		requestContent(listener, uri, arguments, null, false);
	}

	public void postContent(ContentUpdateListener listener, String uri, Map<String,Object> arguments, Map<String, String> headers) {
		requestContent(listener, uri, arguments, headers, true);
	}
	
	public void postContent(ContentUpdateListener listener, String uri, Map<String,Object> arguments) {
		requestContent(listener, uri, arguments, null, true);
	}

	/**
	 * Throws IllegalArgumentException for a null uri before anything is queued. For example, a GET
	 * for uri "a" with arguments {q="x y"} gives BASE_URL + "a?q=x+y". Parameters follow the map's
	 * iteration order.
	 */
	private void requestContent(ContentUpdateListener listener, String uri, Map<String,Object> arguments, Map<String, String> headers, boolean doPost) {

		// create full uri with arguments
		if(uri == null)
			throw new IllegalArgumentException("Illegal null uri");
		StringBuilder sbReq = new StringBuilder(BASE_URL);
		sbReq.append(uri);
	
		// add arguments to request if GET 
		if(!doPost) {
			// append all parameters from map
			char seperator = '?';
			if(arguments != null) {
				for(String key : arguments.keySet()) {
					// REQUEST_CONTEXT_ARG stays out of the query string but still reaches the
					// listener through the event's arguments.
					if(key.equals(REQUEST_CONTEXT_ARG))
						continue;
					Object val = arguments.get(key);
					if(val == null) {
						Log.error(TAG, "Null parameter sent to ContentManager for: "+key);
						continue;
					}
					String arg = val.toString();
					try {
						arg = URLEncoder.encode(arg, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					// Only values are URL-encoded; keys are appended as given.
					sbReq.append(seperator).append(key).append('=').append(arg);
					seperator = '&';
				}
			}
		}
		String uriReq = sbReq.toString();
		// a POST's arguments go in its body, so they tell its requests apart here
		if(doPost && arguments != null)
			uriReq += "#" + arguments;
		
		Log.debug(TAG, "requestContent: "+uriReq);
		
		// synchronized on contentListenerQueue,
		// because multiple threads setting up requests 
		synchronized(contentListenerQueue) {
			// The lock is held across lookup and put, so a second caller cannot submit its own
			// task for the same key in between.
			Object listenerGroup = contentListenerQueue.get(uriReq);
			if(listenerGroup == null) {
				// first request of a given type is allowed to pass
				contentListenerQueue.put(uriReq, new ListenerQueueItem(listener, arguments));
				RequestContentTask requestTask = new RequestContentTask(uri, uriReq, arguments, headers, doPost);
				// With one worker, this task may wait behind earlier ones while more listeners
				// join its entry.
				requestContentService.submit(requestTask);
			} else if (listenerGroup instanceof ListenerQueueItem) {
				// second listener: turn the single waiting listener into a list
				List<ListenerQueueItem> listeners = new LinkedList<ListenerQueueItem>();
				listeners.add((ListenerQueueItem)listenerGroup);
				listeners.add(new ListenerQueueItem(listener, arguments));
				contentListenerQueue.put(uriReq, listeners);
				Log.debug(TAG, "Second listener for request [count="+listeners.size()+",uri="+uriReq+"]");
			} else {
				@SuppressWarnings("unchecked")
				List<ListenerQueueItem> listeners = (List<ListenerQueueItem>)listenerGroup;
				listeners.add(new ListenerQueueItem(listener, arguments));
				Log.debug(TAG, "Multiple listeners for request [count="+listeners.size()+",uri="+uriReq+"]");
			}
		}
	}

	// queue items
	private static class ListenerQueueItem {
		private ContentUpdateListener listener;
		private Map<String, Object> arguments;
		
		ListenerQueueItem(ContentUpdateListener listener, Map<String, Object> arguments) {
			this.listener = listener;
			this.arguments = arguments;
		}
	}
	
	// background task
	class RequestContentTask implements Runnable {
		private String uri;
		private String uriReq;
		private Map<String, Object> arguments;
		private Map<String, String> headers;
		private boolean doPost;
		
		RequestContentTask(String uri, String uriReq, Map<String,Object> arguments, Map<String, String> headers, boolean doPost) {
			this.uri = uri;
			this.uriReq = uriReq;
			this.arguments = arguments;
			this.headers = headers;
			this.doPost = doPost;
		}
		
		@Override
		public void run() {

			long reqCount = requestCount.getAndIncrement();
			Log.debug(TAG, "RequestContentTask start uri="+uriReq+" req#"+reqCount);

			// request content
			Map<String, Object> rspContent = new HashMap<String, Object>();
			int status;
			try {

		        HttpParams httpParameters = new BasicHttpParams();
		        HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);
		        HttpConnectionParams.setSoTimeout(httpParameters, RESPONSE_TIMEOUT);
		        HttpClient client = new DefaultHttpClient(httpParameters);

		        HttpUriRequest request;
		        if(!doPost) {
			        HttpGet httpGet = new HttpGet();
					// GET uses the full key, which carries the encoded query string.
					URI requestURI = new URI(uriReq);
			        httpGet.setURI(requestURI);
			        request = httpGet;
		        } else {
			        HttpPost httpPost = new HttpPost();
					// POST uses the bare path, because uriReq may carry the "#" suffix with the
					// argument map.
					URI requestURI = new URI(BASE_URL + uri);
					httpPost.setURI(requestURI);		        		
					
					// Unlike GET, every argument key, REQUEST_CONTEXT_ARG included, goes into the
					// form body. A null value throws here and ends as STATUS_UNKNOWNERROR.
					if(arguments != null && arguments.size() > 0) {
						List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
						for(String key : arguments.keySet()) {
							postParameters.add(new BasicNameValuePair(key, arguments.get(key).toString()));
						}
						UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
        				httpPost.setEntity(formEntity);
					}
			        request = httpPost;
		        }

		        // add headers
		        if(headers != null) {
			        for(String key : headers.keySet()) {
			        	request.addHeader(new BasicHeader(key, headers.get(key)));
			        }       	
		        }
		        
		        HttpResponse response = client.execute(request);
		        
		        // Any HTTP status, error codes included, takes this path and still reads the body;
		        // listeners decide what the code means.
		        status = response.getStatusLine().getStatusCode();
		        
		        HttpEntity rspEntity = response.getEntity();
				// Content length is -1 when unknown, which falls back to an initial capacity of
				// 8192. The read buffer is always 8192 bytes.
				int len = (int)rspEntity.getContentLength();
				if(len < 1)
					len = 8192;
				byte[] bytes = new byte[8192];
				ByteArrayOutputStream bos = new ByteArrayOutputStream(len);
				
				InputStream is = rspEntity.getContent();
				int n;
				while( (n = is.read(bytes, 0, bytes.length)) != -1) {
					bos.write(bytes, 0, n);
				}
				bos.flush();
				is.close();

				Log.debug(TAG, "RESP="+status+" SIZE="+bos.toByteArray().length+" from "+uriReq);
				
				// Only this path fills the map; after an exception, listeners get an empty content
				// map and a negative status.
				rspContent.put(OPAQUE_DATA_ARG, bos.toByteArray());
				
		    } catch(SocketException ex) {
		    	status = ContentUpdateEvent.STATUS_NETWORKERROR;
				Log.error(TAG, "Content Request Error", ex);
		    } catch (IOException ex) {
		    	status = ContentUpdateEvent.STATUS_REQUESTERROR;
				Log.error(TAG, "Content Request Error", ex);
			} catch (Throwable ex) {
				status = ContentUpdateEvent.STATUS_UNKNOWNERROR;
				Log.error(TAG, "Content Request Error", ex);
			}

			Log.debug(TAG, "RequestContentTask done uri="+uriReq+" status="+status+" req#"+reqCount);
			try {

				// get listener queue
				Object listenerGroup;
				synchronized(contentListenerQueue) {
					// Removing the key under the lock means a request arriving after this point
					// starts a new task rather than joining an entry that is no longer notified.
					listenerGroup = contentListenerQueue.remove(uriReq);
				}
				
				// A single listener's exception falls to the outer catch. In the list branch each
				// call is guarded, so one failing listener does not stop the rest.
				if(listenerGroup instanceof ListenerQueueItem) {
					((ListenerQueueItem)listenerGroup).listener.onContentUpdate(
							new ContentUpdateEvent(uri, rspContent, arguments, status));
				} else {
					@SuppressWarnings("unchecked")
					List<ListenerQueueItem> listeners = (List<ListenerQueueItem>)listenerGroup;
					// All listeners share the same rspContent map, and each gets back the
					// arguments it passed in.
					Log.debug(TAG, "Respond to multiple listeners for request [count="+listeners.size()+" uri="+uri+"]");
					for(ListenerQueueItem listenerQueueItem : listeners) {
						try {
							listenerQueueItem.listener.onContentUpdate(
									new ContentUpdateEvent(
											uri, rspContent, listenerQueueItem.arguments, status));
						} catch (Throwable ex) {
							Log.error(TAG, "ContentManager listener error", ex);
						}
					}
				}
			} catch (Throwable t) {
				Log.error(TAG, "ContentManager notifying listeners", t);
			}
		}
	}
	
}
