/*
 * Filter over ChannelRecord, tagged CHANNEL, that carries a choice between all channels and
 * preferred ones, fixed at construction.
 */
package com.evtelor.spark.modules.sports.model;

import com.evtelor.spark.modules.sports.ChannelRecord;

public class ChannelFilter extends Filter<ChannelRecord> {

    private ChannelFilterType channelFilterType;

    public ChannelFilter(ChannelFilterType channelFilterType) {
        super(FilterType.CHANNEL);
        this.channelFilterType = channelFilterType;
    }

    public ChannelFilterType getChannelFilterType() {
        return this.channelFilterType;
    }

    public enum ChannelFilterType {
        ALL, PREFERRED
    }
}
