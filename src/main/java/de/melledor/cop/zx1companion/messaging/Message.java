package de.melledor.cop.zx1companion.messaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the camera link. On the wire it is one JSON object a line:
 * {"message": NAME, "params": {FIELD: value, ...}}. NAME is the command, reply or indication
 * (e.g. HELLO_RESPONSE); the fields are the values that go with it (e.g. CAUSE_CODE).
 */
public class Message {
    private final String messageId;
    private final JSONObject params;

    public Message(String messageId, JSONObject params) {
        this.messageId = messageId;
        this.params = params != null ? params : new JSONObject();
    }

    public Message(JSONObject json) {
        this(json.optString("message"), json.optJSONObject("params"));
    }

    public String getMessageId() {
        return messageId;
    }

    public JSONObject getParams() {
        return params;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("message", messageId).put("params", params);
        } catch (JSONException e) {
            return null;
        }
    }
}
