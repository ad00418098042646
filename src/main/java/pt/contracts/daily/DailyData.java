/*
 * Keeps the daily quest ledger in world saved data as a UTF-8 JSON payload beside per-player
 * reward journals, writing to disk synchronously at each step. A reward moves in two phases:
 * prepare stores the journal and flags the reward prepared, finish drops it and records delivery
 * or payment, each ending in persist. Loading requires journals and prepared rewards to match one
 * to one per player, and a failed persist freezes the instance.
 */
package pt.contracts.daily;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.IOUtilities;

public final class DailyData extends SavedData {
	public static final String KEY = "contracts_daily_quests";
	public DailyLedger ledger = new DailyLedger();
	/**
	 * At most one pending reward journal per player, keyed by player id.
	 */
	private final Map<UUID, CompoundTag> journals = new LinkedHashMap<>();
	/**
	 * Set once a checkpoint fails and never cleared.
	 */
	private boolean frozen;

	public static DailyData get(MinecraftServer server) {
		if (server == null || !server.isSameThread()) throw new IllegalStateException("Daily quests require the server thread");
		return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(() -> {
			// Reaching this factory while the file exists means it yielded no data, so this throws
			// instead of starting an empty ledger that would overwrite it.
			if (Files.exists(server.getWorldPath(LevelResource.ROOT).resolve("data/" + KEY + ".dat"))) throw new IllegalStateException("Unreadable daily quest ledger; preserve the world backup");
			return new DailyData();
		}, DailyData::load), KEY);
	}

	public static DailyData load(CompoundTag tag, HolderLookup.Provider lookup) {
		if (!tag.contains("version", Tag.TAG_INT) || tag.getInt("version") != 1 || !tag.contains("payload", Tag.TAG_BYTE_ARRAY) || !(tag.get("journals") instanceof ListTag))
			throw new IllegalStateException("Invalid daily quest storage");
		var bytes = tag.getByteArray("payload");
		// Same 64,000,000 byte cap as save.
		if (bytes.length > 64_000_000) throw new IllegalStateException("Oversized daily quest storage");
		var data = new DailyData();
		data.ledger = DailyLedger.fromJson(new String(bytes, StandardCharsets.UTF_8));
		var list = tag.get("journals") instanceof ListTag value ? value : null;
		if (list == null || list.size() > 10_000 || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) throw new IllegalStateException("Invalid daily journals");
		for (int i = 0; i < list.size(); i++) {
			var intent = list.getCompound(i);
			if (!intent.hasUUID("player") || !intent.hasUUID("id") || !intent.contains("delivery", Tag.TAG_BYTE)) throw new IllegalStateException("Invalid daily journal identity");
			for (var key : List.of("inventoryBefore", "inventoryAfter")) {
				var slots = intent.get(key) instanceof ListTag value ? value : null;
				// Each inventory snapshot holds at most 36 compound slots.
				if (slots == null || slots.size() > 36 || !slots.isEmpty() && slots.getElementType() != Tag.TAG_COMPOUND) throw new IllegalStateException("Invalid daily inventory journal");
			}
			var player = intent.getUUID("player");
			var id = intent.getUUID("id");
			var reward = data.ledger.rewards.get(id);
			// A journal must point to an unpaid reward of the same player already marked prepared,
			// and a second journal for that player is rejected.
			if (reward == null || !reward.prepared || !reward.player.equals(player) || reward.paid || data.journals.putIfAbsent(player, intent.copy()) != null) throw new IllegalStateException("Invalid daily reward journal");
			// Non-delivery CHRONICLES rewards also need profile snapshots from before and after.
			if (!intent.getBoolean("delivery") && reward.currency.equals("CHRONICLES") && (!intent.contains("profileBefore", Tag.TAG_COMPOUND) || !intent.contains("profileAfter", Tag.TAG_COMPOUND)))
				throw new IllegalStateException("Missing daily wallet journal");
		}
		// The reverse check: every prepared reward needs its player's journal to carry its id.
		for (var reward : data.ledger.rewards.values()) if (reward.prepared && (!data.journals.containsKey(reward.player) || !data.journals.get(reward.player).getUUID("id").equals(reward.id)))
			throw new IllegalStateException("Daily prepared receipt lost its journal");
		return data;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
		ledger.validate();
		byte[] json = DailyLedger.JSON.toJson(ledger).getBytes(StandardCharsets.UTF_8);
		if (json.length > 64_000_000) throw new IllegalStateException("Daily quest ledger capacity reached");
		tag.putInt("version", 1); tag.putByteArray("payload", json);
		// Journals are copied so the returned tag does not share entries with the live map.
		var list = new ListTag(); journals.values().forEach(j -> list.add(j.copy())); tag.put("journals", list);
		return tag;
	}

	public void available() { if (frozen) throw new IllegalStateException("daily.contracts.storage_error"); }
	/**
	 * Returns a copy, so callers cannot change the stored intent; null when none is pending.
	 */
	public CompoundTag journal(UUID player) { var intent = journals.get(player); return intent == null ? null : intent.copy(); }

	public void prepare(MinecraftServer server, CompoundTag intent) {
		available();
		var player = intent.getUUID("player");
		// A player with a pending journal must finish it first; a second prepare throws
		// payment_pending.
		if (journals.putIfAbsent(player, intent.copy()) != null) throw new IllegalStateException("daily.contracts.payment_pending");
		ledger.rewards.get(intent.getUUID("id")).prepared = true;
		persist(server);
	}

	public void finish(MinecraftServer server, UUID player, UUID id, boolean delivery) {
		var intent = journals.get(player);
		// Only the journal of this reward id can be finished.
		if (intent == null || !intent.getUUID("id").equals(id)) throw new IllegalStateException("Mismatched daily journal");
		ledger.rewards.get(id).prepared = false;
		// Delivery only confirms the hand-over; other rewards are marked through ledger.paid.
		if (delivery) ledger.rewards.get(id).deliveryConfirmed = true;
		else ledger.paid(id);
		journals.remove(player);
		persist(server);
	}

	public void persist(MinecraftServer server) {
		available();
		try {
			var root = new CompoundTag(); root.put("data", save(new CompoundTag(), server.registryAccess()));
			NbtUtils.addCurrentDataVersion(root);
			var target = server.getWorldPath(LevelResource.ROOT).resolve("data/" + KEY + ".dat");
			var failure = new AtomicReference<Throwable>();
			// The write runs on the IO worker and errors are captured there, since an exception on
			// that thread would not reach this caller; waiting makes the checkpoint synchronous.
			IOUtilities.withIOWorker(() -> { try { write(target, root); } catch (Throwable thrown) { failure.set(thrown); } });
			IOUtilities.waitUntilIOWorkerComplete();
			if (failure.get() != null) throw new IllegalStateException("Daily checkpoint failed", failure.get());
			setDirty(false);
		} catch (RuntimeException | LinkageError error) { frozen = true; throw new IllegalStateException("daily.contracts.storage_error", error); }
	}

	/**
	 * Writes to a temp file in the same folder, syncs it, then atomically renames it over the
	 * target, so a crash leaves either the old or the new file; finally removes the temp if the
	 * move never happened.
	 */
	private static void write(Path file, CompoundTag root) throws IOException {
		Files.createDirectories(file.getParent());
		var temp = Files.createTempFile(file.getParent(), "daily-quest-", ".tmp");
		try {
			NbtIo.writeCompressed(root, temp); force(temp);
			Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); directory(file.getParent());
		} finally { Files.deleteIfExists(temp); }
	}

	public static void force(Path file) throws IOException { try (var channel = FileChannel.open(file, StandardOpenOption.WRITE)) { channel.force(true); } }
	/**
	 * Syncs the directory so the rename itself is durable; skipped when os.name starts with
	 * windows.
	 */
	public static void directory(Path path) throws IOException { if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) { try (var dir = FileChannel.open(path, StandardOpenOption.READ)) { dir.force(true); } } }
}
