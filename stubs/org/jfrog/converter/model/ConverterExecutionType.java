// Stand-in for the maker's library class org.jfrog.converter.model.ConverterExecutionType.
package org.jfrog.converter.model;

/**
 * SEQ_SYNC converters run in order before the program starts; SEQ_ASYNC ones in the background once it runs.
 */
public enum ConverterExecutionType {
    SEQ_SYNC, SEQ_ASYNC
}
