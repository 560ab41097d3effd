/*
 * Spring application event that carries only its source.
 */
package org.talleto.storage.db.mbean;

import org.springframework.context.ApplicationEvent;

public class NewDbInstallation extends ApplicationEvent {

    public NewDbInstallation(Object source) {
        super(source);
    }
}
