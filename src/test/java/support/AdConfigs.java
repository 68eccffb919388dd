package support;

import stubs.StubServer;

/**
 * Builds ad configs for the stand-in server to serve from /sdk/config.
 */
public final class AdConfigs {

    private AdConfigs() {
    }

    /** An entry of supplier name, with appId name_app and slot "slot"; its platform id is name_name_app_posId. */
    public static String entry(String name, String posId, int priority, int weight, int limit) {
        return String.format("{\"name\":\"%s\",\"appId\":\"%s_app\",\"posId\":\"%s\",\"slotId\":\"slot\","
                + "\"priority\":%d,\"weight\":%d,\"limit\":%d}", name, name, posId, priority, weight, limit);
    }

    /** A block with these comma-joined prior and general entries. */
    public static String block(String blockId, String prior, String general) {
        return "{\"blockId\":\"" + blockId + "\",\"prior\":[" + prior + "],\"general\":[" + general + "]}";
    }

    /** Serves a config of these blocks from now on. */
    public static void serve(String... blocks) {
        StubServer.serve("/sdk/config", 200, "{\"blocks\":[" + String.join(",", blocks) + "]}");
    }
}
