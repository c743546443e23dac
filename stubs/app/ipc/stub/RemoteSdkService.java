package app.ipc.stub;

import app.ipc.aidl.RemoteService;
import app.ipc.aidl.RemoteStub;
import app.ipc.model.ServiceMessage;

import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the remote app's SDK service, which these machines lack; not part of the library.
 * Like the real service, one instance serves the binding whose intent carries FROM_ID = fromId. It
 * keeps each callback under the id it was registered with, and answers each request through the
 * callback of its binding: the request's service, cmd, seq and to, with code "0000".
 */
public class RemoteSdkService extends RemoteService.Stub {
    public final Map<String, RemoteStub> callbacks = new ConcurrentHashMap<>();
    private final String fromId;

    public RemoteSdkService(String fromId) {
        this.fromId = fromId;
    }

    @Override
    public void register(String fromId, RemoteStub callback) {
        callbacks.put(fromId, callback);
    }

    @Override
    public void send(String json) throws RemoteException {
        ServiceMessage request = ServiceMessage.fromJson(json);
        ServiceMessage reply = new ServiceMessage();
        reply.service = request.service;
        reply.cmd = request.cmd;
        reply.seq = request.seq;
        reply.to = request.to;
        reply.code = "0000";
        callbacks.get(fromId).onMessage(ServiceMessage.toJson(reply));
    }
}
