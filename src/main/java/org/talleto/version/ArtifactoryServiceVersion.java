package org.talleto.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

/**
 * A release of the server, {@code major.minor[.patch]} with an optional milestone ({@code 7.11.0-m033}). A milestone
 * comes before the release of the same number.
 */
public final class ArtifactoryServiceVersion {

    private static final Pattern FORMAT = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:-m(\\d+))?");

    @Getter
    private final String version;
    private final long[] order;

    private ArtifactoryServiceVersion(String version, long[] order) {
        this.version = version;
        this.order = order;
    }

    /**
     * @return the version, or null when the text is no version
     */
    static ArtifactoryServiceVersion parse(String version) {
        Matcher m = version == null ? null : FORMAT.matcher(version.trim());
        if (m == null || !m.matches()) {
            return null;
        }
        return new ArtifactoryServiceVersion(version.trim(), new long[]{Long.parseLong(m.group(1)),
                Long.parseLong(m.group(2)), m.group(3) == null ? 0 : Long.parseLong(m.group(3)),
                m.group(4) == null ? Long.MAX_VALUE : Long.parseLong(m.group(4))});
    }

    public boolean after(ArtifactoryServiceVersion other) {
        return compare(other) > 0;
    }

    public boolean afterOrEqual(ArtifactoryServiceVersion other) {
        return compare(other) >= 0;
    }

    private int compare(ArtifactoryServiceVersion other) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] != other.order[i]) {
                return Long.compare(order[i], other.order[i]);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return version;
    }
}
