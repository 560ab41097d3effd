package org.talleto.version;

/**
 * A server version as the conversion sees it: the version the database was last used with, or the running one,
 * which is the newest release of {@link ArtifactoryServiceVersionProvider}.
 */
public class CompoundVersionDetails {

    private final ArtifactoryServiceVersion version;

    public CompoundVersionDetails(ArtifactoryServiceVersion version) {
        this.version = version;
    }

    /**
     * The running version.
     */
    public static CompoundVersionDetails running() {
        ArtifactoryServiceVersionProvider[] releases = ArtifactoryServiceVersionProvider.values();
        return new CompoundVersionDetails(releases[releases.length - 1].get());
    }

    public ArtifactoryServiceVersion getVersion() {
        return version;
    }

    public String getVersionName() {
        return version.getVersion();
    }

    /**
     * Whether this is the running version.
     */
    public boolean isCurrent() {
        ArtifactoryServiceVersion running = running().getVersion();
        return version.afterOrEqual(running) && running.afterOrEqual(version);
    }

    public boolean before(CompoundVersionDetails other) {
        return other.getVersion().after(version);
    }

    @Override
    public String toString() {
        return getVersionName();
    }
}
