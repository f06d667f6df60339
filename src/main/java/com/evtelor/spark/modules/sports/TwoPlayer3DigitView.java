package com.evtelor.spark.modules.sports;

import android.content.Context;
import android.widget.TextView;

import com.evtelor.spark.R;

/**
 * Used by channels whose scores can reach three digits, such as "nba" and "ncaabb" in
 * SportsModule.
 */
public class TwoPlayer3DigitView extends TwoPlayerView {

  // same as the parent view, but with three ghost digits instead of two
  protected String GHOST_DIGITS = "888";

  public TwoPlayer3DigitView(Context context, Score score) {
    super(context, score);
    // The parent wrote its own ghost digits while this field was still unset
    ((TextView) findViewById(R.id.leftScoreGhostId)).setText(GHOST_DIGITS);
    ((TextView) findViewById(R.id.rightScoreGhostId)).setText(GHOST_DIGITS);
  }
}
