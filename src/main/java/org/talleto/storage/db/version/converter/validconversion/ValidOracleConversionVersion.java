package org.talleto.storage.db.version.converter.validconversion;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.talleto.common.ConstantValues;

@RequiredArgsConstructor
@Getter
public enum ValidOracleConversionVersion {

    /*
        RAC - The conversion is valid only if oracleNodeEventsSequenceIsNoCache config is true.

     */
    RAC(ConstantValues.oracleNodeEventsSequenceIsNoCache);

    /**
     * Each constant binds one config flag whose boolean value decides whether the Oracle
     * conversion may run.
     */
    private final ConstantValues value;

}
