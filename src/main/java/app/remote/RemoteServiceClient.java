/*
 * Connects an app process to a remote service over AIDL and carries JSON-encoded ServiceMessage
 * requests and replies. initSDK must run first: it sets up file logging, stores the context and,
 * for an Application context, binds. onServiceConnected then registers remoteCallback so the
 * service can push messages back. sendRequest numbers a request, parks it in requestQueue and
 * sends it. Replies arrive on a binder thread in RemoteCallback.onMessage and pass through
 * mhandler to RequestQueue.handleResponse, which matches them by service plus seq, while sendRes
 * answers an incoming message with a code and data.
 */
package app.remote;

import app.ipc.aidl.RemoteService;
import app.ipc.aidl.RemoteStub;
import app.ipc.model.ServiceMessage;
import app.remote.log.LogContext;
import app.remote.log.Logger;
import app.remote.queue.PendingRequest;
import app.remote.queue.RequestQueue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteServiceClient implements ServiceConnection {
    public Handler mhandler;
    public static final String ACTION_BIND_SDK_SERVICE = "com.chinac.remote.action.BIND_SDK_SERVICE";
    public static final String REMOTE_PACKAGE= "com.chinac.remote";
    public static final String KEY_FROM_ID = "FROM_ID";
    public RemoteService remoteService;
    public RemoteCallback remoteCallback = new RemoteCallback();
    public Context mContext;
    public RequestQueue requestQueue = new RequestQueue();
    public Logger logger = Logger.getInstance();
    public int seq = 0; // 消息序列号
    public static final int MAX_SEQ = Integer.MAX_VALUE;

    public RemoteServiceClient(){

        // The no-argument Handler constructor binds to the Looper of the thread that builds this
        // client, and construction throws on a thread without one; replies are routed here so
        // their callbacks run on that thread rather than on the binder thread.
        mhandler=new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (msg.what ==1)
                {
                    ServiceMessage reply = (ServiceMessage) msg.getData().getSerializable("WsPkg");

                    requestQueue.handleResponse(reply);

                }
            }
        };
    }

    /**
     * Only mContext is checked here; if the service is not bound, sendPkg drops the text without
     * notice, yet the request stays in requestQueue and later times out with code 1304.
     */
    private void sendMsg(ServiceMessage message){
        if (mContext != null) {
            sendPkg(ServiceMessage.toJson(message));

        }else {
            logger.debug("context 对象为空");
        }

    }
    public class RemoteCallback extends RemoteStub.CallbackStub{
        @Override
        public void onMessage(String json) {
            handlerMsg(ServiceMessage.fromJson(json));
        }
    }

    private ServiceMessage setSeq(ServiceMessage serviceMessage) {
        // A seq of 0 means unset and gets the next counter value; a nonzero seq set by the caller
        // is kept, so it must be unique per service for the reply key to match.
        serviceMessage.seq = serviceMessage.seq == 0 ? this.getSeq() : serviceMessage.seq;
        return serviceMessage;
    }

    private void initLog(Context context) {
        Logger.LogConfig logConfig = new Logger.LogConfig();
        LogContext.context=context;
        // With external storage mounted the path is <external storage>/RC/log/<process name>,
        // otherwise <cache dir>/log/<process name>; for a process named app:remote on mounted
        // storage it ends in RC/log/app:remote, and if the process lookup returns null the last
        // segment is the text null.
        String logPath = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory().toString() + File.separator + "RC" + File.separator : LogContext.context.getCacheDir()
                .getPath()
                + File.separator)
                + "log"
                + "/"
                + getCurProcessName(context);
        System.out.println("logPath：" + logPath);

        logConfig.consoleLevel = Log.VERBOSE;
        logConfig.enabled = true;
        logConfig.fileLevel = Log.VERBOSE;
        logConfig.logDir = logPath;
        logConfig.maxFiles = 10;
        // A limit of 5 characters means almost every line reaches the limit in
        // LogWriter.handleMessage, so nearly each line is written to disk at once rather than
        // batched.
        logConfig.bufferSize = 5;
        Logger loggerInstance = Logger.getInstance();
        loggerInstance.context = context;
        loggerInstance.config = logConfig;
        Logger.consoleLevel = logConfig.consoleLevel;
        Logger.fileLevel = logConfig.fileLevel;
        if (!logConfig.enabled) {
            Log.d(loggerInstance.tag, "Not need to save log.");
        } else {
            Log.d(loggerInstance.tag, "initLogFile " + logConfig.logDir);
            // enabled was set true just above, so this branch runs; a dedicated thread owns the
            // writer so file I/O stays off the caller's thread.
            HandlerThread thread = new HandlerThread("LOGGER thread");
            thread.start();
            Looper looper = thread.getLooper();
            loggerInstance.writerHandler = loggerInstance.new LogWriter(looper, loggerInstance.config.bufferSize);
        }
        // Set only once the writer exists, as another thread may log meanwhile.
        loggerInstance.fileLoggingEnabled = logConfig.enabled;

    }
    public void initSDK(Context context) {
        mContext = context;
        initLog(context);
        // Binding happens only for an Application context; with an Activity, logging is still set
        // up but nothing is sent until bindRemoteService is called.
        if (CheckInit()) {
            bindRemoteService();
        }
        logger = Logger.getInstance();
    }
    public boolean CheckInit() {
            if (mContext == null) return false;
            else if (mContext instanceof Application) {
                return true;
        }
        return false;
    }
    public void bindRemoteService(){
        try {
            Intent intent = new Intent();
            intent.setAction(ACTION_BIND_SDK_SERVICE);
            intent.setPackage(REMOTE_PACKAGE);
            intent.putExtra(KEY_FROM_ID,"sdk:"+mContext.getPackageName());
            mContext.bindService(intent,this, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PendingRequest sendRequest(ServiceMessage request) {
        PendingRequest pending = new PendingRequest(request);
        this.setSeq(request);
        // The key is plain concatenation: service "user" with seq 12 gives "user12".
        String key = request.service + request.seq;
        request.key = key;
        RequestQueue queue = this.requestQueue;
        // The entry is stored before sending so a fast reply finds it; the timeout timer starts
        // lazily on first use, first checking after one second and then every second, under the
        // same lock TimeoutChecker takes.
        synchronized (queue) {
            queue.pending.put(key, pending);
            if (queue.timer == null) {
                queue.timer = new Timer();
                queue.timeoutChecker = queue.new TimeoutChecker();
                queue.timer.schedule(queue.timeoutChecker, 1000L, 1000L);
            }
        }
        // The caller attaches its callback to the returned PendingRequest; handleResponse calls it
        // only if it is set when the reply or timeout arrives.
        this.sendMsg(request);
        return pending;
    }
    public void handlerMsg(ServiceMessage serviceMessage){
        // Runs on the binder thread for messages the service pushes; the message is serialized
        // into a Bundle under "WsPkg", the key mhandler reads, and handled on mhandler's thread.
        Message message = new Message();
        message.what =1;
        Bundle bundle = new Bundle();
        bundle.putSerializable("WsPkg",serviceMessage); //序列化
        message.setData(bundle);
        mhandler.sendMessage(message);
    }

    public synchronized int getSeq() {
        // Counts 1, 2, ... up to MAX_SEQ; a call when seq equals MAX_SEQ resets it and returns 0
        // once, and the following call returns 1.
        if (this.seq >= MAX_SEQ) {
            this.seq = 0;
            return this.seq;
        } else {
            return ++this.seq;
        }
    }
    /**
     * 获取当前进程名字
     */
    public String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        logger.debug("onServiceConnected");
        remoteService = RemoteService.Stub.asInterface(service);
        try {
            // Registering gives the service remoteCallback, through which it calls onMessage;
            // without it no reply reaches requestQueue.
            remoteService.register("sdk:"+mContext.getPackageName(),remoteCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        logger.debug("onServiceDisconnected");
        remoteService = null;
    }


    public void sendRes(ServiceMessage serviceMessage,String code,String msg,JSONObject data) {

        // Any code other than "0000" is logged at info level, inlining what debug does;
        // formatMessage gets no arguments, so text with a stray % such as "100%" fails to format
        // and is logged raw.
        if(!code.equals("0000"))
        {
            // info-level log entry
            String text = "errorCode:" + code + " errMsg:" + msg;
            if (Logger.consoleLevel <= Log.INFO) {
                logger.lock.lock();
                try {
                    String log = logger.formatLine(logger.formatMessage(text));
                    logger.writeAsync(Log.INFO, log);
                    Log.i(logger.tag, log);
                } finally {
                    logger.lock.unlock();
                }
            }

        }
        String service = serviceMessage.service;
        String cmd = serviceMessage.cmd;
        int seq = serviceMessage.seq;
        String to = serviceMessage.to;
        // Putting a null value into an org.json JSONObject removes the name, so the reply carries
        // no from field.
        String from=null ;
        // The reply echoes service, cmd, seq and to of the incoming message so the peer can match
        // it; a JSONException leaves only the fields put before it.
        JSONObject json = new JSONObject();
        try {
            json.put("service",service);
            json.put("cmd",cmd);
            json.put("seq",seq);
            json.put("code",code);
            json.put("message",msg);
            json.put("from",from);
            json.put("to",to);
            json.put("data",data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPkg(json.toString());
    }
    public void sendPkg(String json){
        if (remoteService!=null){
            try {
                remoteService.send(json);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
