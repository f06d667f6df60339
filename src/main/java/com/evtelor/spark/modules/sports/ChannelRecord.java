/*
 * Mutable holder for one channel's id, name, icon names, sponsor data, flags and preferred layout.
 * The constructor sets every field through its setter, so logic added to a setter also runs at
 * construction. ChannelsPanelMgr reads the name, the icon names and the preferred and active flags
 * to build its buttons. ScoresPanelMgr reads the preferred layout to choose a score view.
 */
package com.evtelor.spark.modules.sports;

public class ChannelRecord {
	
	private String id;
	private String name;
	/**
	 * Both icon values are field names in R.drawable that ChannelsPanelMgr resolves by reflection;
	 * a name that matches no public field makes that lookup return null.
	 */
	private String iconActive;
	private String iconIdle;
	private String sponsorIcon;
	private String sponsorLink;
	private boolean hasNews;
	/**
	 * Only preferred channels get a button in ChannelsPanelMgr, and an active channel's button
	 * starts checked.
	 */
	private boolean isPreferred;
	private boolean isActiveChannel;
	/**
	 * ScoresPanelMgr calls equals on this value, so it must be non-null for any channel that has
	 * scores. It is compared with fully qualified view class names, and a value that matches none
	 * falls back to TwoPlayerView.
	 */
	private String preferredLayout;
	
	public ChannelRecord(String id, String name, String iconActive, 
			String iconIdle, String sponsorIcon, String sponsorLink, 
			boolean hasNews, boolean isPreferred, boolean isActiveChannel, String preferredLayout) {
		super();
		this.setId(id);
		this.setName(name);
		this.setIconActive(iconActive);
		this.setIconIdle(iconIdle);
		this.setSponsorIcon(sponsorIcon);
		this.setSponsorLink(sponsorLink);
		this.setHasNews(hasNews);
		this.setPreferred(isPreferred);
		this.setActiveChannel(isActiveChannel);
		this.setPreferredLayout(preferredLayout);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconActive() {
		return iconActive;
	}

	public void setIconActive(String iconActive) {
		this.iconActive = iconActive;
	}

	public String getIconIdle() {
		return iconIdle;
	}

	public void setIconIdle(String iconIdle) {
		this.iconIdle = iconIdle;
	}

	public String getSponsorIcon() {
		return sponsorIcon;
	}

	public void setSponsorIcon(String sponsorIcon) {
		this.sponsorIcon = sponsorIcon;
	}

	public String getSponsorLink() {
		return sponsorLink;
	}

	public void setSponsorLink(String sponsorLink) {
		this.sponsorLink = sponsorLink;
	}

	public boolean hasNews() {
		return hasNews;
	}

	public void setHasNews(boolean hasNews) {
		this.hasNews = hasNews;
	}

	public boolean isPreferred() {
		return isPreferred;
	}

	public void setPreferred(boolean isPreferred) {
		this.isPreferred = isPreferred;
	}

	public boolean isActiveChannel() {
		return isActiveChannel;
	}

	public void setActiveChannel(boolean isActiveChannel) {
		this.isActiveChannel = isActiveChannel;
	}

	public String getPreferredLayout() {
		return preferredLayout;
	}

	public void setPreferredLayout(String preferredLayout) {
		this.preferredLayout = preferredLayout;
	}

}
