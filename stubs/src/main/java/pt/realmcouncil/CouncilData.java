// Stand-in of the optional mod Realm Council (mod id realmcouncil), written from this mod's calls.
package pt.realmcouncil;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** The council's state: the governor's mandate, which a run sets as an election would. */
public final class CouncilData {
    private static final java.util.Map<MinecraftServer, CouncilData> BY_SERVER = new java.util.WeakHashMap<>();
    public State state = new State();

    public static synchronized CouncilData get(MinecraftServer server) { return BY_SERVER.computeIfAbsent(server, s -> new CouncilData()); }

    public static final class State {
        public Mandate mandate;
    }

    public static final class Mandate {
        public UUID playerId;
        public long claimedAt;
        public long beginsAt;
        public long endsAt;
        public String name;

        public Mandate(UUID playerId, String name, long claimedAt, long beginsAt, long endsAt) {
            this.playerId = playerId; this.name = name; this.claimedAt = claimedAt; this.beginsAt = beginsAt; this.endsAt = endsAt;
        }
    }
}
