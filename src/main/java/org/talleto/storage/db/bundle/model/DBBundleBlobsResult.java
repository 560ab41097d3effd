/*
 * Lombok data holder pairing a storingRepo value with a data string.
 */
package org.talleto.storage.db.bundle.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DBBundleBlobsResult {
    private String storingRepo;
    private String data;
}
