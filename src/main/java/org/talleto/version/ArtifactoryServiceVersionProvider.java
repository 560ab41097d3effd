package org.talleto.version;

/**
 * The server releases the storage layer refers to, oldest first.
 */
public enum ArtifactoryServiceVersionProvider {
    v600m023("6.0.0-m023"),
    v610m002("6.1.0-m002"),
    v620("6.2.0"),
    v640m007("6.4.0-m007"),
    v650m001("6.5.0-m001"),
    v660m001("6.6.0-m001"),
    v682m001("6.8.2-m001"),
    v690m001("6.9.0-m001"),
    v6110m001("6.11.0-m001"),
    v6120m079("6.12.0-m079"),
    v6170m001("6.17.0-m001"),
    v732m017("7.3.2-m017"),
    v740m081("7.4.0-m081"),
    v750m145("7.5.0-m145"),
    v760m001("7.6.0-m001"),
    v770("7.7.0"),
    v7110m033("7.11.0-m033"),
    v7130m001("7.13.0-m001"),
    v7170m040("7.17.0-m040"),
    v7201m001("7.20.1-m001"),
    v7230m012("7.23.0-m012"),
    v731m007("7.31.0-m007"),
    v734m001("7.34.0-m001"),
    v7380("7.38.0"),
    v7400("7.40.0"),
    v7460m001("7.46.0-m001");

    private final ArtifactoryServiceVersion version;

    ArtifactoryServiceVersionProvider(String version) {
        this.version = ArtifactoryServiceVersion.parse(version);
    }

    public ArtifactoryServiceVersion get() {
        return version;
    }

    /**
     * @return the version of the text ({@code 7.46.0}, {@code 7.11.0-m033}), or null when it is blank or no version
     */
    public static ArtifactoryServiceVersion get(String version) {
        return ArtifactoryServiceVersion.parse(version);
    }
}
