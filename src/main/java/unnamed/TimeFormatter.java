/*
 * Static helpers that turn milliseconds, counts and ISO-8601 duration strings into display text.
 * formatDuration parses a duration into seconds and reuses format for the clock text.
 */
package unnamed;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Texts for times, durations and counts.
 */
public class TimeFormatter {

	/**
	 * Only days, hours, minutes and whole seconds are accepted; years, months, weeks and
	 * fractional seconds do not match.
	 */
	private static final Pattern ISO_DURATION = Pattern
			.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

	/** 185000 gives "3:05", 3723000 gives "1:02:03"; a negative time gets a "-". */
	public static String format(long ms) {
		if (ms < 0) {
			return "-" + format(-ms);
		}
		long seconds = ms / 1000;
		long hours = seconds / 3600;
		// Minutes are zero-padded only after an hour part: 59000 gives "0:59".
		long minutes = (seconds % 3600) / 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	/** 1234567 gives "1,234,567". */
	public static String formatCount(long count) {
		// Locale.US fixes comma grouping whatever the device locale is.
		return NumberFormat.getIntegerInstance(Locale.US).format(count);
	}

	/** An ISO-8601 duration such as "PT3M5S" gives "3:05"; anything else gives "". */
	public static String formatDuration(String iso) {
		if (iso == null) {
			return "";
		}
		Matcher m = ISO_DURATION.matcher(iso);
		// Every part is optional, so a bare "P" would match; the length check rejects it, while
		// "PT" still gives "0:00".
		if (iso.length() < 2 || !m.matches()) {
			return "";
		}
		// Days fold into hours: "P1DT2H" gives 93600 seconds, shown as "26:00:00".
		long seconds = parse(m.group(1)) * 86400 + parse(m.group(2)) * 3600
				+ parse(m.group(3)) * 60 + parse(m.group(4));
		return format(seconds * 1000);
	}

	private static long parse(String number) {
		return number == null ? 0 : Long.parseLong(number);
	}
}
