package com.evtelor.spark.modules.sports;

import android.content.Context;

/**
 * Used by channels whose scores can reach three digits, such as "nba" and "ncaabb" in
 * SportsModule.
 */
public class TwoPlayer3DigitView extends TwoPlayerView {

  // same as the parent view, but with three ghost digits instead of two
  protected String GHOST_DIGITS = "888";

  public TwoPlayer3DigitView(Context context, Score score) {
    super(context, score);
  }
}
