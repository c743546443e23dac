/*
 * Holds one outstanding request, its send time for the five-second timeout check, and the caller's
 * callback.
 */
package app.remote.queue;

import app.ipc.model.ServiceMessage;

public class PendingRequest {
    public long sentAt;
    public ServiceMessage request;
    public ResponseCallback<ServiceMessage> callback;

    public PendingRequest(ServiceMessage request) {
        this.request = request;
        this.sentAt = System.currentTimeMillis();
    }
}
