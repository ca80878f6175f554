// Stand-in for the JSON object type of the Box SDK (not served), under the name the Box model files import: an org.json object.
package app.codec;

import org.json.JSONException;
import org.json.JSONObject;

public class ByteDecoder extends JSONObject {
    public ByteDecoder() {
        super();
    }

    public ByteDecoder(String json) throws JSONException {
        super(json);
    }
}
