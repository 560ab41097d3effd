// Stand-in for the maker's library class org.jfrog.storage.events.DeletedBinariesEvent.
package org.jfrog.storage.events;

import java.util.List;

import org.springframework.context.ApplicationEvent;

/**
 * Published when binaries were deleted from the binary store.
 */
public class DeletedBinariesEvent extends ApplicationEvent {

    private final List<String> deletedBinaries;

    /**
     * @param deletedBinaries the checksums of the deleted binaries
     */
    public DeletedBinariesEvent(Object source, List<String> deletedBinaries) {
        super(source);
        this.deletedBinaries = deletedBinaries;
    }

    public List<String> getDeletedBinaries() {
        return deletedBinaries;
    }
}
