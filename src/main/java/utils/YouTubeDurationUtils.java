package utils;

/**
 * Converts YouTube's ISO 8601 durations to milliseconds.
 */
public class YouTubeDurationUtils {

    /**
     * Reads "PT#H#M#S" with any of its parts left out ("PT4M13S", "PT45S", "PT1H"), and the form
     * with days that YouTube uses from 24 hours on ("P1DT2H3M4S"). "PT1H2M3S" gives 3723000.
     */
    public static long convertYouTubeDuration(String duration) {
        long milliseconds = 0;
        long number = 0;
        boolean timePart = false;
        for (char c : duration.toCharArray()) {
            if (Character.isDigit(c)) {
                // Digits accumulate until the next letter: in "PT13S" the number is 13 when S
                // applies it.
                number = number * 10 + (c - '0');
                continue;
            }
            switch (c) {
                case 'T':
                    timePart = true;
                    break;
                case 'D':
                    milliseconds += number * 86400000L;
                    break;
                case 'H':
                    milliseconds += number * 3600000L;
                    break;
                case 'M':
                    // Before the T an M would be months, which YouTube never sends.
                    if (timePart)
                        milliseconds += number * 60000L;
                    break;
                case 'S':
                    milliseconds += number * 1000L;
                    break;
            }
            // The number is reset after every letter, including P and T, so it counts only for the
            // letter right after it. Letters with no case are passed over.
            number = 0;
        }
        return milliseconds;
    }
}
