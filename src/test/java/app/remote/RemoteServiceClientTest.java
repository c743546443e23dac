/*
 * Checks RemoteServiceClient under Robolectric against a RemoteSdkService routed as the binding
 * for the SDK service. The tests cover binding only from an Application, callback registration,
 * seq assignment and wrap-around, and matching replies to requests. They also cover timeouts, the
 * JSON that sendRes sends and its error log line. setUp clears Logger.instance, routes the default
 * binder and makes a new client; route can swap in another binder before initSDK. Both callbacks
 * append to results in order, and the main looper must be idled before binding or replies take
 * effect.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.ipc.aidl.RemoteService;
import app.ipc.aidl.RemoteStub;
import app.ipc.model.ServiceMessage;
import app.ipc.stub.RemoteSdkService;
import app.remote.log.Logger;
import app.remote.queue.PendingRequest;
import app.remote.queue.ResponseCallback;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.chinac.chinacsdk.bean.ResponseCode;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceClientTest {
    /**
     * JUnit builds a new instance for each test, so these fields start fresh each time; fromId
     * depends on app, which is declared above it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final String fromId = "sdk:" + app.getPackageName();
    private final List<Object> results = new ArrayList<>();
    private RemoteSdkService standIn = new RemoteSdkService(fromId);
    private RemoteServiceClient client;

    @Before
    public void setUp() {
        // With the singleton cleared, getInstance builds a new logger instead of reusing the one
        // from an earlier test.
        Logger.instance = null; // a new process's logger
        route(standIn);
        client = new RemoteServiceClient();
    }

    /** The host's part: the bind intent reaches this binder. */
    private void route(IBinder binder) {
        Intent intent = new Intent(RemoteServiceClient.ACTION_BIND_SDK_SERVICE)
                .setPackage(RemoteServiceClient.REMOTE_PACKAGE)
                .putExtra(RemoteServiceClient.KEY_FROM_ID, fromId);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(RemoteServiceClient.REMOTE_PACKAGE, "SdkService"), binder);
    }

    /** A binder reached only through transact, as one from another process is. */
    private static IBinder far(IBinder near) {
        // The wrapper has no attached interface, so asInterface wraps it in a Proxy and every call
        // is packed into Parcels.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return near.transact(code, data, reply, flags);
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceMessage message(String service, int seq) {
        ServiceMessage message = new ServiceMessage();
        message.service = service;
        message.cmd = "get";
        message.seq = seq;
        message.to = "device";
        return message;
    }

    private PendingRequest send(ServiceMessage message) {
        PendingRequest pending = client.sendRequest(message);
        pending.callback = new ResponseCallback<ServiceMessage>() {
            @Override
            public void onResult(ServiceMessage result) {
                results.add(result);
            }

            @Override
            public void onResult(ResponseCode responseCode) {
                results.add(responseCode);
            }
        };
        return pending;
    }

    /**
     * Calls the client's registered callback directly, as the service would, then idles so the
     * client handles the reply; the JSON has no cmd and no to.
     */
    private void reply(int seq, String code) throws RemoteException {
        standIn.callbacks.get(fromId).onMessage(
                "{\"service\":\"user\",\"seq\":" + seq + ",\"code\":\"" + code + "\",\"message\":\"denied\"}");
        idle();
    }

    private void assertCode(int code, String message, Object result) {
        assertEquals(code, ((ResponseCode) result).code);
        assertEquals(message, ((ResponseCode) result).message);
    }

    @Test
    public void initSdkBindsOnlyAnApplicationAndRegistersItsCallback() {
        // A base context is not the Application, so no binding may happen: remoteService stays
        // null and nothing is registered.
        client.initSDK(app.getBaseContext());
        idle();
        assertNull(client.remoteService);
        assertTrue(standIn.callbacks.isEmpty());

        client.initSDK(app);
        idle();
        assertSame(client.remoteCallback, standIn.callbacks.get(fromId));
    }

    @Test
    public void replyResolvesItsRequestOnceByCode() throws Exception {
        client.initSDK(app);
        idle();
        send(message("user", 0));
        idle();
        ServiceMessage answer = (ServiceMessage) results.get(0);
        assertEquals("user", answer.service);
        // The request was sent with seq 0 and drew seq 1, which RemoteSdkService echoed back.
        assertEquals(1, answer.seq);
        assertEquals("get", answer.cmd);
        assertEquals("0000", answer.code);

        // Seq 1 belongs to a request that is already resolved and seq 9 to none, so neither may
        // add a result.
        reply(1, "0000"); // late: its request is resolved
        reply(9, "0000"); // unknown
        assertEquals(1, results.size());

        // After the disconnect the next request is not sent and draws seq 2. The reply with key
        // "user2" and code "2001" resolves it through the error callback with -1 and the reply's
        // message.
        client.onServiceDisconnected(null);
        send(message("user", 0));
        reply(2, "2001");
        assertEquals(2, results.size());
        assertCode(-1, "denied", results.get(1));
    }

    @Test
    public void unansweredRequestsEndInOneTimeout() throws Exception {
        // Neither request reaches the service, so each ends only by timeout, in the order they
        // were sent.
        send(message("early", 0)); // before initSDK: not sent
        client.initSDK(app);
        idle();
        client.onServiceDisconnected(null);
        send(message("late", 0)); // disconnected: not sent
        Thread.sleep(7000);
        idle();
        // Exactly two results, both with code -7, show that each request timed out once.
        assertEquals(2, results.size());
        assertCode(-7, "请求超时", results.get(0));
        assertCode(-7, "请求超时", results.get(1));
    }

    @Test
    public void seqIsKeptOrDrawnAndWraps() {
        // A non-zero seq is kept, and key joins service and seq: "user" with 12 gives "user12".
        ServiceMessage given = message("user", 12);
        client.sendRequest(given);
        assertEquals(12, given.seq);
        assertEquals("user12", given.key);
        ServiceMessage drawn = message("user", 0);
        client.sendRequest(drawn);
        // Seq 0 draws from the counter; the kept 12 did not advance it, so the draw gives 1.
        assertEquals("user1", drawn.key);

        // At MAX_SEQ the next getSeq wraps to 0 and the one after gives 1.
        client.seq = RemoteServiceClient.MAX_SEQ;
        assertEquals(0, client.getSeq());
        assertEquals(1, client.getSeq());
    }

    @Test
    public void requestAndReplyCrossBothProxies() {
        // The callback is wrapped too, so the reply path crosses RemoteStub's Proxy just as the
        // request path crosses RemoteService's.
        standIn = new RemoteSdkService(fromId) {
            @Override
            public void register(String id, RemoteStub callback) {
                super.register(id, RemoteStub.CallbackStub.asInterface(far(callback.asBinder())));
            }
        };
        route(far(standIn));
        client.initSDK(app);
        idle();
        send(message("user", 5));
        idle();
        ServiceMessage answer = (ServiceMessage) results.get(0);
        assertEquals(5, answer.seq);
        // to survives both JSON round trips, because the request's "device" is echoed back.
        assertEquals("device", answer.to);
        assertEquals("0000", answer.code);
    }

    @Test
    public void sendResSendsTheReplyAndLogsAnErrorCode() throws Exception {
        List<String> sent = new ArrayList<>();
        // This service records what is sent and never replies, so only the JSON written by sendRes
        // is checked.
        route(new RemoteService.Stub() {
            @Override
            public void register(String id, RemoteStub callback) {
            }

            @Override
            public void send(String json) {
                sent.add(json);
            }
        });
        client.initSDK(app);
        idle();
        client.sendRes(message("user", 7), "2001", "bad", new JSONObject().put("k", 1));

        JSONObject json = new JSONObject(sent.get(0));
        assertEquals("user", json.getString("service"));
        assertEquals("get", json.getString("cmd"));
        assertEquals(7, json.getInt("seq"));
        assertEquals("2001", json.getString("code"));
        assertEquals("bad", json.getString("message"));
        assertEquals("device", json.getString("to"));
        assertEquals(1, json.getJSONObject("data").getInt("k"));
        // The message's own fields are copied, data is nested as an object, and no "from" key is
        // added.
        assertFalse(json.has("from"));
        // The error line is written on the logger's writer thread, so its looper is idled before
        // the file is read.
        shadowOf(client.logger.writerHandler.getLooper()).idle();
        assertTrue(new String(Files.readAllBytes(client.logger.logFile.toPath()), "UTF-8")
                .contains("errorCode:2001 errMsg:bad"));
    }
}
