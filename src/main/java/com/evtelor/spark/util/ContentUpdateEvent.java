/*
 * Immutable result of one finished request handed to a ContentUpdateListener. It carries the path,
 * the response content map, the request arguments, and a status that is either the HTTP code or
 * one of the negative constants below.
 */
package com.evtelor.spark.util;

import java.util.Map;

public class ContentUpdateEvent {
	/**
	 * Negative, so they never clash with HTTP status codes.
	 */
	public static final int STATUS_NETWORKERROR = -1;
	public static final int STATUS_REQUESTERROR = -2;
	public static final int STATUS_UNKNOWNERROR = -3;
	
	/**
	 * name of resource
	 */
	public final String uri;	
		
	/**
	 * the resource content
	 */
	public final Map<String,Object> content;
	
	/**
	 * special arguments passed in request
	 */
	public final Map<String,Object> arguments;
	
	/**
	 * http status or other status
	 */
	public final int status;

	public ContentUpdateEvent(String uri, Map<String,Object> content, Map<String,Object> arguments, int status) {
		super();
		this.uri=uri;
		this.content=content;
		this.arguments=arguments;
		this.status=status;
	}

	public ContentUpdateEvent(String uri) {
		this(uri, null, null, 0);
	}
	
  	@Override
  	public String toString() {
  		return "ContentUpdateEvent[uri="+uri+", status="+status+"]";
  	}	
}
