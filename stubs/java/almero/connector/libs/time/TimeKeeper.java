// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.libs.time;

import java.time.Instant;

public final class TimeKeeper {

    private TimeKeeper() {
    }

    public static Instant now() {
        return Instant.now();
    }
}
