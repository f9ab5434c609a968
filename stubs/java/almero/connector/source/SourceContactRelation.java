// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.source;

/**
 * A person related to an item, in the given role.
 */
public record SourceContactRelation(String role, String email, String firstName, String lastName) {

    public static class Builder {
        private final String role;
        private String email;
        private String firstName;
        private String lastName;

        public Builder(String role) {
            this.role = role;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public SourceContactRelation build() {
            return new SourceContactRelation(role, email, firstName, lastName);
        }
    }
}
