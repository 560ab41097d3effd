package org.talleto.converter;

import org.talleto.common.home.ArtifactoryHome;
import org.talleto.version.CompoundVersionDetails;

/**
 * One kind of conversion the start runs when the program meets a database last used by another version: the start
 * asserts its precondition, asks whether it is interested in the move from source to target and, if so, backs up
 * and converts.
 */
public interface ArtifactoryConverterAdapter {

    /**
     * @param source the version the database was last used with; null on a new installation
     * @param target the running version
     */
    void convert(CompoundVersionDetails source, CompoundVersionDetails target);

    boolean isInterested(CompoundVersionDetails source, CompoundVersionDetails target);

    void backup();

    /**
     * @throws ConverterPreconditionException when something the conversion needs is missing
     */
    void assertConversionPrecondition(ArtifactoryHome home, CompoundVersionDetails fromVersion,
            CompoundVersionDetails toVersion);
}
