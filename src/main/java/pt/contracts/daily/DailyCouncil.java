/*
 * Reads the active governor from the realmcouncil mod through reflection, so nothing links to that
 * mod at compile time; callers get null when it is absent or no mandate is active.
 */
package pt.contracts.daily;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

public final class DailyCouncil {
	public record Governor(UUID id, String name) {}
	private DailyCouncil() {}

	public static boolean loaded() { return ModList.get().isLoaded("realmcouncil"); }

	/**
	 * Must run on the server thread; a reflection failure, missing state or non-UUID player id
	 * becomes realm_unavailable, unwrapping invocation errors to their cause.
	 */
	public static Governor governor(MinecraftServer server, long now) {
		if (server == null || !server.isSameThread()) throw new IllegalStateException("daily.contracts.invalid_request");
		if (!loaded()) return null;
		try {
			var dataType = Class.forName("pt.realmcouncil.CouncilData", true, DailyCouncil.class.getClassLoader());
			var data = dataType.getMethod("get", MinecraftServer.class).invoke(null, server);
			var state = dataType.getField("state").get(data);
			if (state == null) throw new IllegalStateException("daily.contracts.realm_unavailable");
			var mandate = state.getClass().getField("mandate").get(state);
			if (mandate == null) return null;
			var type = mandate.getClass();
			var rawId = type.getField("playerId").get(mandate);
			long claimedAt = type.getField("claimedAt").getLong(mandate);
			long beginsAt = type.getField("beginsAt").getLong(mandate);
			long endsAt = type.getField("endsAt").getLong(mandate);
			if (!(rawId instanceof UUID id)) throw new IllegalStateException("daily.contracts.realm_unavailable");
			// Active means claimedAt > 0 and beginsAt ≤ claimedAt ≤ now < endsAt; e.g. begins 100,
			// claimed 150, ends 200 gives a governor at now 199 and null at 200.
			if (claimedAt <= 0L || claimedAt < beginsAt || claimedAt > now || beginsAt > now || now >= endsAt || beginsAt >= endsAt) return null;
			var name = type.getField("name").get(mandate);
			// Falls back to the id text when name is not a String.
			return new Governor(id, name instanceof String text ? text : id.toString());
		} catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
			Throwable cause = ex instanceof InvocationTargetException invocation ? invocation.getCause() : ex;
			throw new IllegalStateException("daily.contracts.realm_unavailable", cause);
		}
	}
}
