/*
 * Holds the Quality enum, which chooses the stream link to play.
 */
package unnamed;

public class VideoQuality {
	/** The stream to play: Low and Medium play the low link, High the high one. */
	public enum Quality {
		Low, Medium, High
	}
}
