/*
 * Content filter typed to Score, built either empty or with a channel and period passed up to
 * ContentFilter.
 */
package com.evtelor.spark.modules.sports.model;

import com.evtelor.spark.modules.sports.ChannelRecord;
import com.evtelor.spark.modules.sports.Score;

public class ScoreFilter extends ContentFilter<Score> {

    public ScoreFilter() {
    }

    public ScoreFilter(ChannelRecord channel, int period) {
        super(channel, period);
    }
}
