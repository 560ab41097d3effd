package org.talleto.util;

import lombok.experimental.UtilityClass;

import org.talleto.common.ConstantValues;

/**
 * Whether this server runs as the hosted service (setting {@code artifactory.aol}).
 */
@UtilityClass
public class AolUtils {

    public static boolean isAol() {
        return ConstantValues.aol.getBoolean();
    }
}
