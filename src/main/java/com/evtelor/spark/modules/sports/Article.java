/*
 * Bundles an article's text, icon and owning ChannelRecord, set once by the constructor and kept
 * private with no accessors.
 */
package com.evtelor.spark.modules.sports;

/**
 * One sports news item of a channel.
 */
public class Article {

	private String text;
	private String icon;
	private ChannelRecord channel;

	public Article(String text, String icon, ChannelRecord channel) {
		this.text = text;
		this.icon = icon;
		this.channel = channel;
	}
}
