/*
 * Lombok data holder pairing a name with its storingRepo value, both strings.
 */
package org.talleto.storage.db.bundle.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DBBundleResult {
    private String name;
    private String storingRepo;

}
