/*
 * Runs RemoteServiceClient end to end under Robolectric and prints what happens. It routes the SDK
 * bind intent to a RemoteSdkService and sends one query before initSDK and two after it. It then
 * answers an incoming message with sendRes, waits past the request timeout and dumps the log file.
 * The main looper is idled after initSDK so the binding completes before requests go out, and
 * idled again after sending so the replies reach their callbacks.
 */
package app.remote.example;

import static org.robolectric.Shadows.shadowOf;

import app.ipc.model.ServiceMessage;
import app.ipc.stub.RemoteSdkService;
import app.remote.RemoteServiceClient;
import app.remote.log.Logger;
import app.remote.queue.PendingRequest;
import app.remote.queue.ResponseCallback;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.chinac.chinacsdk.bean.ResponseCode;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the library as an app would: mvn test -Dtest=RemoteClientExample. Robolectric stands in for
 * Android, and the stand-in from stubs/ for the remote app's SDK service.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteClientExample {
    @Test
    public void run() throws Exception {
        // The host's part: the bind intent reaches the stand-in, and the main looper runs.
        Application app = RuntimeEnvironment.getApplication();
        // RemoteSdkService answers only through the callback registered under this id, so the
        // FROM_ID extra on the bind intent must carry the same value.
        String fromId = "sdk:" + app.getPackageName();
        Intent bind = new Intent(RemoteServiceClient.ACTION_BIND_SDK_SERVICE)
                .setPackage(RemoteServiceClient.REMOTE_PACKAGE)
                .putExtra(RemoteServiceClient.KEY_FROM_ID, fromId);
        // The shadow hands this binder to the bindService call whose intent matches, and reports
        // the given component as connected.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(RemoteServiceClient.REMOTE_PACKAGE, "SdkService"), new RemoteSdkService(fromId));

        // The app's part.
        RemoteServiceClient client = new RemoteServiceClient();
        // The callback is attached only after sendRequest returns, which is early enough because
        // results are delivered later on the main looper.
        request(client, "early"); // before initSDK: ends in the timeout
        client.initSDK(app);
        idle();
        request(client, "user");
        request(client, "device");
        idle();
        ServiceMessage received = new ServiceMessage();
        received.service = "push";
        received.cmd = "notify";
        received.seq = 3;
        // A code other than "0000" is also written to the log as "errorCode:2001
        // errMsg:unsupported", which appears in the dump below.
        client.sendRes(received, "2001", "unsupported", null);

        // The wait outlasts the request timeout, so the following idle delivers code -7 for the
        // "early" request.
        Thread.sleep(6500);
        idle();
        Logger logger = Logger.getInstance();
        // Log lines are queued on the logger's writer handler, so its looper must be idled to
        // write them to the file before the file is read.
        shadowOf(logger.writerHandler.getLooper()).idle();
        System.out.println("log file: " + logger.logFile);
        Files.readAllLines(logger.logFile.toPath()).forEach(line -> System.out.println("  " + line));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a "query" for the given service and prints whichever result arrives, labelled with the
     * request's key.
     */
    private static void request(RemoteServiceClient client, String service) {
        ServiceMessage message = new ServiceMessage();
        message.service = service;
        message.cmd = "query";
        PendingRequest pending = client.sendRequest(message);
        pending.callback = new ResponseCallback<ServiceMessage>() {
            @Override
            public void onResult(ServiceMessage reply) {
                System.out.println("reply to " + pending.request.key + ": " + ServiceMessage.toJson(reply));
            }

            @Override
            public void onResult(ResponseCode responseCode) {
                System.out.println("error for " + pending.request.key + ": " + responseCode.code + " " + responseCode.message);
            }
        };
    }
}
