package app.remote.queue;

import com.chinac.chinacsdk.bean.ResponseCode;

/**
 * Set by the caller on a PendingRequest. RequestQueue calls one of the two, once, on the client's
 * thread: the reply for code "0000", otherwise an error code (-7 for a timeout, -1 for the rest).
 */
public interface ResponseCallback<T> {
    void onResult(T result);

    void onResult(ResponseCode responseCode);
}
