/*
 * Serializable holder for one database session or query row, with a constructor that takes all
 * seven fields in declaration order and a getter for each.
 */
package org.talleto.storage.db.support.database.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class DatabaseActivity implements Serializable {

    private int pid;
    private String age;
    private String userName;
    private String state;
    private String waitEventType;
    private String waitEvent;
    private String query;
}
