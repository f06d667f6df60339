/*
 * Base for CONTENT-tagged filters that carry a channel and an integer period, both settable later.
 * The two-argument constructor first chains to the no-argument one, so the tag and uid are
 * assigned before the setters run.
 */
package com.evtelor.spark.modules.sports.model;

import com.evtelor.spark.modules.sports.ChannelRecord;

public abstract class ContentFilter<T> extends Filter<T> {
    private static final String TAG = ContentFilter.class.getSimpleName();

    private ChannelRecord channel;
    private int period = -1;

    public ContentFilter() {
        super(FilterType.CONTENT);
    }

    public ContentFilter(ChannelRecord channel, int period) {
        this();
        this.setChannel(channel);
        this.setPeriod(period);
    }

    public ChannelRecord getChannel() {
        return this.channel;
    }

    public int getPeriod() {
        return this.period;
    }

    public void setChannel(ChannelRecord newChannel) {
        this.channel = newChannel;
    }

    public void setPeriod(int newPeriod) {
        this.period = newPeriod;
    }
}
