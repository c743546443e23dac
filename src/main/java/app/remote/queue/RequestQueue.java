/*
 * Tracks requests awaiting a reply and completes each at most once, with either the reply or a
 * timeout. pending maps service plus seq to a PendingRequest; handleResponse removes the entry and
 * calls its callback, mapping the reply code to a result. TimeoutChecker runs on a Timer thread,
 * turns requests older than five seconds into timeout replies and posts them to handler, which
 * feeds them back through handleResponse on its Looper thread.
 */
package app.remote.queue;

import app.ipc.model.ServiceMessage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.chinac.chinacsdk.bean.ResponseCode;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class RequestQueue {
    public Timer timer;
    public RequestQueue.TimeoutChecker timeoutChecker;
    public ConcurrentHashMap<String, PendingRequest> pending = new ConcurrentHashMap<>();
    /**
     * Bound to the Looper of the thread that constructs the queue; timeout replies arrive as what
     * 3 with the JSON under "data".
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 3 && message.getData() != null && message.getData().getString("data") != null) {
                ServiceMessage response = ServiceMessage.fromJson(message.getData().getString("data"));
                handleResponse(response);

            }

        }
    };

    public synchronized boolean handleResponse(ServiceMessage response) {
        // A reply carries service and seq but no key: the key is rebuilt as sendRequest builds it.
        String key = response.service + response.seq;
        // Removing the entry makes delivery happen at most once: a real reply after the timeout,
        // or a second timeout post for the same key, finds nothing and returns false.
        PendingRequest request = pending.remove(key);
        if (request == null) {
            return false;
        } else {
            if (request.callback != null) {
                ResponseCode result = null;
                // "0000" passes the reply itself; "1304", the timeout code, becomes ResponseCode
                // -7; any other code becomes -1, each carrying the reply's message.
                if (TextUtils.equals(response.code, "0000")) {
                    request.callback.onResult(response);
                } else if (TextUtils.equals(response.code, "1304")) {
                    result = new ResponseCode(-7, response.message);
                    request.callback.onResult(result);
                } else {
                    result = new ResponseCode(-1, response.message);
                    request.callback.onResult(result);
                }
            }

            return true;
        }
    }

    public class TimeoutChecker extends TimerTask {
        @Override
        public void run() {
            synchronized(RequestQueue.this) {
                long now = System.currentTimeMillis();
                Iterator<PendingRequest> iterator = RequestQueue.this.pending.values().iterator();

                while(iterator.hasNext()) {
                    PendingRequest pendingRequest = iterator.next();
                    // The entry stays in pending until handler processes the post, so the next
                    // check may post it again; with checks every second, a request times out
                    // between 5 and about 6 seconds after sentAt.
                    if (now - pendingRequest.sentAt >= 5000L) {
                        ServiceMessage request = pendingRequest.request;
                        // The response is the request object itself with code and message
                        // overwritten. Its service and seq are kept, so handleResponse finds the
                        // entry.
                        request.code = "1304";
                        request.message = "请求超时";
                        Message message = new Message();
                        message.what = 3;
                        Bundle bundle = new Bundle();
                        bundle.putString("data", ServiceMessage.toJson(request));
                        message.setData(bundle);
                        RequestQueue.this.handler.sendMessage(message);
                    }
                }

            }
        }
    }
}
