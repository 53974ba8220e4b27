/*
 * Returns the hour digits of the default zone's short display name, for example 8 from "GMT+08:00"
 * (characters 4–5). It returns 0 for shorter names or parse failures.
 */
package app.vpn;

import java.util.TimeZone;

public abstract class TimeZoneUtils {

    public static int getTimeZoneOffset() {
        int timezoneOffset = 0;
        try {
            TimeZone tz = TimeZone.getDefault();
            String displayName = tz.getDisplayName(false, TimeZone.SHORT);
            if (displayName != null && displayName.length() > 6) {
                timezoneOffset = Integer.parseInt(displayName.substring(4, 6));
            }
        } catch (Exception e) {

        }
        return timezoneOffset;
    }
}
