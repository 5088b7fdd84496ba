// Stand-in for the Floodgate API (shared/HOST.md): only what xLogin calls.
package org.geysermc.floodgate.api;

import java.util.UUID;

public class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();
    public static FloodgateApi getInstance() { return INSTANCE; }
    /** Floodgate gives Bedrock players UUIDs whose most significant 64 bits are zero. */
    public boolean isFloodgatePlayer(UUID uuid) { return uuid.getMostSignificantBits() == 0; }
}
