/*
 * Formats the time until a Unix timestamp in seconds as days, hours and minutes with
 * caller-supplied labels, giving an empty string for zero, past or under-a-minute times.
 */
package com.evtelor.spark.modules.deals;

public class TimeLeft {
	
	private static final int minsInHour = 60;
	private static final int hoursInDay = 24;
	private static final int secsInMinute = 60;

	private TimeLeft() {
		;
	}

	/**
	 * Each unit appears only when strictly more than one of it remains. Example: 90061 s left
	 * gives 1 day, leaving 3661 s, which gives 1 hour, leaving 61 s, which gives 1 minute. Exactly
	 * 3600 s skips hours and yields 60 minutes. Leftover seconds are dropped.
	 */
	public static String getTimeLeftFormatted(int untilUnixTimeStamp, String dayLabel, String hoursLabel, String minutesLabel) {
		String displayString = "";
		if (untilUnixTimeStamp != 0) {
			int nowSeconds = (int) (System.currentTimeMillis() / 1000);
			int secondsLeft = untilUnixTimeStamp - nowSeconds;
			if ((secondsLeft > 0) && (untilUnixTimeStamp > nowSeconds)) {
				if (secondsLeft > secsInMinute * minsInHour * hoursInDay) {
					int daysLeft = secondsLeft / (secsInMinute * minsInHour * hoursInDay);
					secondsLeft -= daysLeft * secsInMinute * minsInHour * hoursInDay;
					displayString += Integer.toString(daysLeft) + dayLabel;
				}
				if (secondsLeft > secsInMinute * minsInHour) {
					int hoursLeft = secondsLeft / (secsInMinute * minsInHour);
					secondsLeft -= hoursLeft * secsInMinute * minsInHour;
					displayString += Integer.toString(hoursLeft) + hoursLabel;
				}
				if (secondsLeft > secsInMinute) {
					int minutesLeft = secondsLeft / secsInMinute;
					displayString += Integer.toString(minutesLeft) + minutesLabel;
				}
			}
		}
		return displayString;
	}
}
