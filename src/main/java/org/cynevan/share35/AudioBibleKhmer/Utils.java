/*
 * Converts a whole number of seconds into an h:mm:ss string.
 */
package org.cynevan.share35.AudioBibleKhmer;

public class Utils {
    /**
	 * 依照傳入的秒數，返回 時:分:秒 的時間格式
	 * 如要使用：Utils.durationInSecondsToString(xxx);
     */
    public static String durationInSecondsToString(int duration) {
		String formatStr = "%d:%02d:%02d";

		int hours = duration / 3600;
		// E.g. 3725 gives hours 1, minutes 62-60=2, seconds 5, so 1:02:05.
		int minutes = (duration / 60) - (hours * 60) ;
		int seconds = duration - (hours * 3600) - (minutes * 60);

		return String.format(formatStr, hours, minutes, seconds);
	}
}
