/*
 * Handles Spring's deleted-binaries event by removing the blob info rows for the deleted
 * checksums. The call goes back through the bean from the application context instead of a direct
 * method call on this object.
 */
package org.talleto.storage.db.binstore.service;

import java.util.List;

import org.talleto.api.blob.infos.BlobInfosDBService;
import org.talleto.api.context.ContextHelper;
import org.jfrog.storage.events.DeletedBinariesEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class DeleteBlobInfosWrapperImpl implements ApplicationListener<DeletedBinariesEvent>, DeleteBlobInfosWrapper {

    private BlobInfosDBService blobInfosDBService;

    @Override
    public void deleteBlobInfosAsync(List<String> checksums) {
        blobInfosDBService.deleteBlobInfos(checksums);
    }

    @Override
    public void onApplicationEvent(DeletedBinariesEvent event) {
        // Calls through the context bean rather than this, so any behaviour a Spring proxy adds
        // around deleteBlobInfosAsync applies; a self-call would skip the proxy.
        getMe().deleteBlobInfosAsync(event.getDeletedBinaries());
    }

    private DeleteBlobInfosWrapper getMe() {
        return ContextHelper.get().beanForType(DeleteBlobInfosWrapper.class);
    }

    @Autowired
    public void setBlobInfosDBService(BlobInfosDBService blobInfosDBService) {
        this.blobInfosDBService = blobInfosDBService;
    }
}
