/*
 * Carries one request or reply as public fields and converts it to and from a flat JSON object
 * using the same six key names. key is neither written by toJson nor read by fromJson, so it
 * exists only in the local object. Both conversions catch JSONException, print its stack and
 * return what they built so far.
 */
package app.ipc.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message to or from the remote SDK service. Its JSON has the keys that
 * RemoteServiceClient.sendRes writes; key is local and is not sent.
 */
public class ServiceMessage implements Serializable {
    public String service;
    public String cmd;
    public int seq;
    public String code;
    public String message;
    public String to;
    public String key;

    public static String toJson(ServiceMessage serviceMessage) {
        JSONObject jsonObject = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so null fields are left out of
            // the JSON.
            jsonObject.put("service", serviceMessage.service);
            jsonObject.put("cmd", serviceMessage.cmd);
            jsonObject.put("seq", serviceMessage.seq);
            jsonObject.put("code", serviceMessage.code);
            jsonObject.put("message", serviceMessage.message);
            jsonObject.put("to", serviceMessage.to);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static ServiceMessage fromJson(String json) {
        ServiceMessage serviceMessage = new ServiceMessage();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The null fallback keeps a missing key as null instead of an empty string.
            serviceMessage.service = jsonObject.optString("service", null);
            serviceMessage.cmd = jsonObject.optString("cmd", null);
            // optInt gives 0 for a missing or non-numeric seq, and malformed JSON gives a message
            // with every field null and seq 0.
            serviceMessage.seq = jsonObject.optInt("seq");
            serviceMessage.code = jsonObject.optString("code", null);
            serviceMessage.message = jsonObject.optString("message", null);
            serviceMessage.to = jsonObject.optString("to", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return serviceMessage;
    }
}
