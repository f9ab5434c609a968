/*
 * Data holder for one user entry of a report: display name, email address, access right on the
 * report and principal type, all kept as the raw strings Jackson deserialized and exposed through
 * getters.
 */
package almero.connector.powerbi.api;

import java.util.StringJoiner;

/**
 * User of a report, with its access right on it.
 */
public class User {
    private String displayName;
    private String emailAddress;
    private String reportUserAccessRight;
    private String principalType;

    public User() {
        // Empty constructor used by Jackson
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getReportUserAccessRight() {
        return reportUserAccessRight;
    }

    public String getPrincipalType() {
        return principalType;
    }

    @Override
    public String toString() {
        // The email address is included, so logging this object writes it out.
        return new StringJoiner(", ", User.class.getSimpleName() + "[", "]")
                .add("displayName='" + displayName + "'")
                .add("emailAddress='" + emailAddress + "'")
                .add("reportUserAccessRight='" + reportUserAccessRight + "'")
                .add("principalType='" + principalType + "'")
                .toString();
    }
}
