/*
 * Builds a panel from the two-team layout and fills its left and right score and name fields from
 * a Score. The constructor stores the Score, then initView inflates the layout into scoreView and
 * sets the font, and only then does displayScore run, because every lookup goes through scoreView.
 * A null Score is sent to clearFields, which blanks the texts and logos.
 */
package com.evtelor.spark.modules.sports;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtelor.spark.R;

/**
 * Displays the scores and names of two players or teams.
 *
 */
public class TwoPlayerView extends CenterPanel {

	/**
	 * Placeholder text written once into both ghost views by initView; displayScore never touches
	 * those views.
	 */
	protected String GHOST_DIGITS = "88";

	private Score score;
	private View scoreView;

	public TwoPlayerView(Context context, Score score) {
		super(context);
		this.score = score;
		initView();
		displayScore();
	}

	private void initView() {
		String font;
		Typeface scoreFont;
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and then attached by addView; scoreView stays null until this
		// line runs.
		scoreView = inflater.inflate(R.layout.sports_two_team_layout, null);
		addView(scoreView);

		font = getResources().getString(R.string.sports_score_font);
		// The font file name comes from a string resource, and the file is loaded from the app
		// assets.
		scoreFont = Typeface.createFromAsset(getContext().getAssets(), font);

		// IDs for views that should be rendered with the score font
		int[] viewIds = {R.id.leftScoreTxtId,
				R.id.leftScoreGhostId,
				R.id.rightScoreTxtId,
				R.id.rightScoreGhostId};

		// Set the score font; ghost views also get their placeholder digits
		for (int i = 0; i < viewIds.length; i++) {
			TextView textView = (TextView) scoreView.findViewById(viewIds[i]);
			textView.setTypeface(scoreFont);
			// Only the two ghost IDs get text here; the score views keep the font and get their
			// text from displayScore.
			switch (textView.getId()) {
				case R.id.leftScoreGhostId:
				case R.id.rightScoreGhostId:
					textView.setText(GHOST_DIGITS);
					break;
			}
		}
	}

	protected void displayScore() {
		if (score == null) {
			clearFields();
		} else {
			String[] scores = score.getScores();
			TextView leftScoreTxt  = (TextView) scoreView
					.findViewById(R.id.leftScoreTxtId);
			TextView rightScoreTxt = (TextView) scoreView.findViewById(R.id.rightScoreTxtId);
	
			// Missing entries fall back to "0": scores {"3"} shows 3 on the left and 0 on the
			// right, and a null or empty array shows 0 on both sides. Entries past index 1 are
			// ignored.
			if (scores != null && scores.length > 0) {
				leftScoreTxt.setText(scores[0]);
				rightScoreTxt.setText(scores.length > 1 ? scores[1] : "0");
			} else {
				leftScoreTxt.setText("0");
				rightScoreTxt.setText("0");
			}

			String[] players = score.getPlayers();

			TextView leftTeamName =
					(TextView) scoreView.findViewById(R.id.leftTeamNameId);
			TextView rightTeamName =
					(TextView) scoreView.findViewById(R.id.rightTeamNameId);
			
			// Same rule for names, with "???" as the placeholder.
			if (players != null && players.length > 0) {
				leftTeamName.setText(players[0]);
				rightTeamName.setText(players.length > 1 ? players[1] : "???");
			} else {
				leftTeamName.setText("???");
				rightTeamName.setText("???");
			}

			ImageView leftTeamImg = (ImageView) scoreView
					.findViewById(R.id.leftTeamLogoImgId);

			ImageView rightTeamImg = (ImageView) scoreView
					.findViewById(R.id.rightTeamLogoImgId);
		}
	}

	/**
	 * Empties the four texts and removes both logo drawables, but leaves the ghost digits in
	 * place.
	 */
	@Override
	protected void clearFields() {
		((TextView) scoreView.findViewById(R.id.leftScoreTxtId)).setText("");
		((TextView) scoreView.findViewById(R.id.rightScoreTxtId)).setText("");
		((TextView) scoreView.findViewById(R.id.leftTeamNameId)).setText("");
		((TextView) scoreView.findViewById(R.id.rightTeamNameId)).setText("");
		ImageView leftTeamImg = (ImageView) scoreView.findViewById(R.id.leftTeamLogoImgId);
		leftTeamImg.setImageDrawable(null);
		ImageView rightTeamImg = (ImageView) scoreView.findViewById(R.id.rightTeamLogoImgId);
		rightTeamImg.setImageDrawable(null);

	} 
}
