/*
 * Holds one game's paired team names and score strings, its ScoreType state, its channel and a
 * timePeriod integer, all fixed at construction.
 */
package com.evtelor.spark.modules.sports;

/**
 * One game's score: index 0 is the left team, index 1 the right.
 */
public class Score {

	public enum ScoreType { FINAL, INPROGRESS, SCHEDULED }

	private String[] players;
	private String[] scores;
	private ScoreType scoreType;
	private ChannelRecord channel;
	private int timePeriod;

	/**
	 * The arrays are stored as given, not copied, and the getters return those same arrays, so a
	 * caller's change to one shows through.
	 */
	public Score(String[] players, String[] scores, ScoreType scoreType, ChannelRecord channel, int timePeriod) {
		this.players = players;
		this.scores = scores;
		this.scoreType = scoreType;
		this.channel = channel;
		this.timePeriod = timePeriod;
	}

	public String[] getPlayers() {
		return players;
	}

	public String[] getScores() {
		return scores;
	}

	public ChannelRecord getChannel() {
		return channel;
	}
}
