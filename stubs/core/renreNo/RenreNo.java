/*
 * Stand-in for the Xray core's gomobile binding (package renreNo). It is not the core and moves no
 * traffic: it answers the JSON requests XrayEngine sends (testXray, runXray, stopXray) with
 * {"success": ...}, accepts a test or run only with a well-formed xrayJson configuration (a JSON
 * object with outbounds), and keeps whether the core runs.
 */
package renreNo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RenreNo {
    private static DialerController dialer;
    private static DialerController listener;
    private static boolean running;

    private RenreNo() {}

    /** Loads the binding; the generated proxies call it before their first use. */
    public static void touch() {}

    /**
     * The controller is only stored. This stub opens no sockets, so protectFd is never called,
     * unlike the real core.
     */
    public static synchronized void registerDialerController(DialerController controller) {
        dialer = controller;
    }

    public static synchronized void registerListenerController(DialerController controller) {
        listener = controller;
    }

    public static synchronized String invoke(String request) {
        boolean success;
        try {
            JSONObject call = new JSONObject(request);
            JSONObject payload = call.optJSONObject("payload");
            switch (call.getString("method")) {
                case "testXray":
                    success = wellFormed(payload);
                    break;
                case "runXray":
                    success = !running && dialer != null && listener != null && wellFormed(payload);
                    running = running || success;
                    break;
                case "stopXray":
                    success = true;
                    running = false;
                    break;
                default:
                    success = false;
            }
        } catch (JSONException e) {
            success = false;
        }
        return "{\"success\":" + success + "}";
    }

    private static boolean wellFormed(JSONObject payload) {
        if (payload == null) return false;
        try {
            JSONObject configuration = new JSONObject(payload.getString("xrayJson"));
            return configuration.getJSONArray("outbounds").length() > 0;
        } catch (JSONException e) {
            return false;
        }
    }
}
