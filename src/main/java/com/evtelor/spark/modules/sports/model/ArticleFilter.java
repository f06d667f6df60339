/*
 * Content filter typed to Article; the no-argument constructor leaves the channel null and the
 * period at -1.
 */
package com.evtelor.spark.modules.sports.model;

import com.evtelor.spark.modules.sports.Article;
import com.evtelor.spark.modules.sports.ChannelRecord;

public class ArticleFilter extends ContentFilter<Article> {

    public ArticleFilter() {
    }

    public ArticleFilter(ChannelRecord channel, int period) {
        super(channel, period);
    }
}
