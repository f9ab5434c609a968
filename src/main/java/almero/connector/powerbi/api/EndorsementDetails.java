/*
 * Carries an endorsement string and the name of whoever certified it, created either empty for
 * Jackson or with both values given at once. There are no setters, and both fields take part in
 * equals, hashCode and toString.
 */
package almero.connector.powerbi.api;

import java.util.Objects;
import java.util.StringJoiner;

public class EndorsementDetails {
    private String endorsement;
    private String certifiedBy;

    public EndorsementDetails() {
        // Empty constructor used by Jackson
    }

    public EndorsementDetails(String endorsement, String certifiedBy) {
        this.endorsement = endorsement;
        this.certifiedBy = certifiedBy;
    }

    public String getEndorsement() {
        return endorsement;
    }

    public String getCertifiedBy() {
        return certifiedBy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EndorsementDetails that = (EndorsementDetails) o;
        // Both fields must match; Objects.equals treats null as equal to null, so two empty
        // instances are equal.
        return Objects.equals(endorsement, that.endorsement) && Objects.equals(certifiedBy, that.certifiedBy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endorsement, certifiedBy);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", EndorsementDetails.class.getSimpleName() + "[", "]")
                .add("endorsement='" + endorsement + "'")
                .add("certifiedBy='" + certifiedBy + "'")
                .toString();
    }
}
