package almero.connector.powerbi.utils;

import java.util.StringJoiner;

/**
 * A data source name of the DSN configuration: where the ODBC, Denodo or Athena DSN named in the expressions points.
 */
public class Dsn {
    private String name;
    private String engine;
    private String host;
    private String port;
    private String database;
    private String awsRegion;

    public Dsn() {
        // Empty constructor used by Jackson
    }

    public String getName() {
        return name;
    }

    public String getEngine() {
        return engine;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getDatabase() {
        return database;
    }

    public String getAwsRegion() {
        return awsRegion;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", Dsn.class.getSimpleName() + "[", "]")
                .add("name='" + name + "'")
                .add("engine='" + engine + "'")
                .add("host='" + host + "'")
                .add("port='" + port + "'")
                .add("database='" + database + "'")
                .add("awsRegion='" + awsRegion + "'")
                .toString();
    }
}
