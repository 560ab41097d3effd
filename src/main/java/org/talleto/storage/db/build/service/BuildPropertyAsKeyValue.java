/*
 * Holds one build property as a key and value pair, created directly or copied from a BuildProps.
 * Lombok generates equality and hashing over both fields, so two instances with the same key and
 * value compare equal.
 */
package org.talleto.storage.db.build.service;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talleto.api.build.BuildProps;

@Data
@EqualsAndHashCode()
class BuildPropertyAsKeyValue {

    final String propKey;

    final String propValue;

    @Override
    public String toString() {
        return "BuildPropertyAsKeyValue{" +
                "propKey='" + propKey + '\'' +
                ", propValue='" + propValue + '\'' +
                '}';
    }

    /**
     * Copies the key and value out of the given BuildProps; a null argument fails on the getKey
     * call.
     */
    BuildPropertyAsKeyValue(BuildProps buildProp) {this(buildProp.getKey(), buildProp.getValue());}

    BuildPropertyAsKeyValue(String propKey, String propValue) {
        this.propKey = propKey;
        this.propValue = propValue;
    }
}
