// Stand-in for the maker's library class org.jfrog.storage.wrapper.BlobWrapper.
package org.jfrog.storage.wrapper;

import java.nio.charset.StandardCharsets;

import lombok.Getter;

/**
 * Binary content bound by JdbcHelper into a BYTEA column. Null content binds SQL NULL.
 */
@Getter
public class BlobWrapper {

    private final byte[] data;

    public BlobWrapper(String content) {
        this.data = content == null ? null : content.getBytes(StandardCharsets.UTF_8);
    }

    public BlobWrapper(byte[] data) {
        this.data = data;
    }
}
