/*
 * Persists the contracts Ledger as world saved data under the name contracts_ledger in the
 * overworld's data storage. get() loads or creates the instance, and load() validates every field
 * of a version 1 or version 2 tag before building a Ledger, throwing on any problem instead of
 * dropping bad entries. Version 1 contracts are filled with defaults for the fields that version 2
 * added. save() always writes version 2 with every list present, flattening per-player maps into
 * one compound per entry, which is the form load() regroups.
 */
package pt.contracts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import pt.contracts.domain.Ledger;

public final class ContractsData extends SavedData {
    /**
     * load() replaces this field wholesale, and save() serializes whatever Ledger it holds at the
     * time.
     */
    public Ledger ledger = new Ledger();

    public static ContractsData get(MinecraftServer server) {
        // The supplier runs only when the storage returned no data for this name.
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(() -> {
            Path file = server.getWorldPath(LevelResource.ROOT).resolve("data/contracts_ledger.dat");
            // A file that is present, or whose existence Files cannot determine, while no data was
            // loaded makes this throw instead of returning an empty ledger that a later save would
            // write over that file.
            if (!Files.notExists(file)) {
                throw new IllegalStateException(
                    "Não foi possível ler contracts_ledger.dat. "
                        + "Preserva o ficheiro e recupera uma cópia de segurança.");
            }
            return new ContractsData();
        }, ContractsData::load), "contracts_ledger");
    }

    public static ContractsData load(CompoundTag tag, HolderLookup.Provider lookup) {
        // The version must be an int tag, and only 1 and 2 are accepted.
        requireType(tag, "version", Tag.TAG_INT);
        int version = tag.getInt("version");
        if (version != 1 && version != 2) {
            throw new IllegalStateException(
                "Unsupported contracts ledger version; preserve the world backup.");
        }
        // Version 2 adds the progress and daily lists, and every required key must be present even
        // when its list is empty.
        List<String> required = version == 1
                ? List.of("contracts", "credits", "deliveries")
                : List.of(
                    "contracts",
                    "credits",
                    "deliveries",
                    "progress",
                    "daily");
        for (String key : required) {
            // An empty ListTag carries no element type of its own, so emptiness is accepted
            // separately from compound elements.
            if (!(tag.get(key) instanceof ListTag list)
                    || !(list.isEmpty() || list.getElementType() == Tag.TAG_COMPOUND)) {
                throw new IllegalStateException("Invalid contracts ledger list: " + key);
            }
        }
        List<Ledger.Contract> contracts = new ArrayList<>();
        ListTag all = tag.getList("contracts", Tag.TAG_COMPOUND);
        for (int i = 0; i < all.size(); i++) {
            CompoundTag c = all.getCompound(i);
            for (String key : List.of("id", "author")) {
                requireUuid(c, key);
            }
            for (String key : List.of(
                    "authorName",
                    "title",
                    "item",
                    "currency",
                    "status")) {
                requireType(c, key, Tag.TAG_STRING);
            }
            requireType(c, "quantity", Tag.TAG_INT);
            requireType(c, "reward", Tag.TAG_LONG);
            // worker is optional, but if the key exists it must hold a UUID; save() omits it when
            // a contract has none.
            if (c.contains("worker")) {
                requireUuid(c, "worker");
            }
            UUID author = c.getUUID("author");
            // Version 1 contracts get defaults: player funding, the author as issuer, and zero tax
            // and reputation values.
            Ledger.Funding funding = Ledger.Funding.PLAYER;
            UUID issuer = author;
            int taxBasisPoints = 0;
            int reputationReward = 0;
            int dailyReputationLimit = 0;
            if (version == 2) {
                requireType(c, "funding", Tag.TAG_STRING);
                requireUuid(c, "issuer");
                for (String key : List.of(
                        "taxBasisPoints",
                        "reputationReward",
                        "dailyReputationLimit")) {
                    requireType(c, key, Tag.TAG_INT);
                }
                // valueOf throws IllegalArgumentException for a name the enum does not define, so
                // an unknown funding, currency or status name also stops the load.
                funding = Ledger.Funding.valueOf(c.getString("funding"));
                issuer = c.getUUID("issuer");
                taxBasisPoints = c.getInt("taxBasisPoints");
                reputationReward = c.getInt("reputationReward");
                dailyReputationLimit = c.getInt("dailyReputationLimit");
            }
            contracts.add(new Ledger.Contract(
                c.getUUID("id"),
                author,
                c.getString("authorName"),
                c.getString("title"),
                c.getString("item"),
                c.getInt("quantity"),
                c.getLong("reward"),
                Ledger.Currency.valueOf(c.getString("currency")),
                Ledger.Status.valueOf(c.getString("status")),
                c.hasUUID("worker") ? c.getUUID("worker") : null,
                funding,
                issuer,
                taxBasisPoints,
                reputationReward,
                dailyReputationLimit));
        }
        // Credits are grouped by player in file order. Example: two entries for one player with
        // different currencies fill one map with two keys, while two entries with the same
        // currency throw instead of being summed or overwritten.
        Map<UUID, Map<Ledger.Currency, Long>> credits = new LinkedHashMap<>();
        all = tag.getList("credits", Tag.TAG_COMPOUND);
        for (int i = 0; i < all.size(); i++) {
            CompoundTag c = all.getCompound(i);
            requireUuid(c, "player");
            requireType(c, "currency", Tag.TAG_STRING);
            requireType(c, "amount", Tag.TAG_LONG);
            Map<Ledger.Currency, Long> values = credits.computeIfAbsent(
                    c.getUUID("player"),
                    ignored -> new EnumMap<>(Ledger.Currency.class));
            if (values.put(
                    Ledger.Currency.valueOf(c.getString("currency")),
                    c.getLong("amount")
            ) != null) {
                throw new IllegalStateException("Duplicate credit in contracts ledger.");
            }
        }
        // Deliveries are grouped by player in file order, and unlike credits, repeated entries are
        // all kept.
        Map<UUID, List<Ledger.Delivery>> deliveries = new LinkedHashMap<>();
        all = tag.getList("deliveries", Tag.TAG_COMPOUND);
        for (int i = 0; i < all.size(); i++) {
            CompoundTag c = all.getCompound(i);
            requireUuid(c, "player");
            requireType(c, "item", Tag.TAG_STRING);
            requireType(c, "quantity", Tag.TAG_INT);
            deliveries.computeIfAbsent(c.getUUID("player"), ignored -> new ArrayList<>())
                    .add(new Ledger.Delivery(
                        c.getString("item"),
                        c.getInt("quantity")));
        }
        Map<UUID, Ledger.Progress> progress = new LinkedHashMap<>();
        Map<UUID, Ledger.DailyProgress> daily = new LinkedHashMap<>();
        // Version 1 tags leave progress and daily empty.
        if (version == 2) {
            all = tag.getList("progress", Tag.TAG_COMPOUND);
            for (int i = 0; i < all.size(); i++) {
                CompoundTag c = all.getCompound(i);
                requireUuid(c, "player");
                requireType(c, "reputation", Tag.TAG_INT);
                requireType(c, "missions", Tag.TAG_INT);
                // putIfAbsent returns the earlier value for a repeated player, and that repeat
                // stops the load.
                if (progress.putIfAbsent(c.getUUID("player"), new Ledger.Progress(
                        c.getInt("reputation"),
                        c.getInt("missions"))) != null) {
                    throw new IllegalStateException(
                        "Duplicate pending progress in contracts ledger.");
                }
            }
            all = tag.getList("daily", Tag.TAG_COMPOUND);
            for (int i = 0; i < all.size(); i++) {
                CompoundTag c = all.getCompound(i);
                requireUuid(c, "player");
                requireType(c, "day", Tag.TAG_LONG);
                requireType(c, "reputation", Tag.TAG_INT);
                if (daily.putIfAbsent(c.getUUID("player"), new Ledger.DailyProgress(
                        c.getLong("day"),
                        c.getInt("reputation"))) != null) {
                    throw new IllegalStateException(
                        "Duplicate daily progress in contracts ledger.");
                }
            }
        }

        // The Ledger is built only after every list has passed, so a failure never yields partly
        // loaded data.
        ContractsData data = new ContractsData();
        data.ledger = new Ledger(
            contracts,
            credits,
            deliveries,
            progress,
            daily);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        // Serializes the result of ledger.copy() rather than iterating the live ledger.
        Ledger snapshot = this.ledger.copy();
        // Always written as version 2, so a version 1 file is upgraded on its first save.
        tag.putInt("version", 2);
        ListTag contracts = new ListTag();
        for (Ledger.Contract c : snapshot.list()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", c.id());
            t.putUUID("author", c.author());
            t.putString("authorName", c.authorName());
            t.putString("title", c.title());
            t.putString("item", c.item());
            t.putInt("quantity", c.quantity());
            t.putLong("reward", c.reward());
            t.putString("currency", c.currency().name());
            t.putString("status", c.status().name());
            t.putString("funding", c.funding().name());
            t.putUUID("issuer", c.issuer());
            t.putInt("taxBasisPoints", c.taxBasisPoints());
            t.putInt("reputationReward", c.reputationReward());
            t.putInt("dailyReputationLimit", c.dailyReputationLimit());
            // A missing worker is expressed by leaving out the key, which load() accepts.
            if (c.worker() != null) {
                t.putUUID("worker", c.worker());
            }
            contracts.add(t);
        }
        tag.put("contracts", contracts);
        ListTag credits = new ListTag();
        // Each player and currency pair becomes its own compound, which load() regroups into
        // per-player maps.
        snapshot.creditsSnapshot().forEach((id, values) -> values.forEach((currency, amount) -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("player", id);
            t.putString("currency", currency.name());
            t.putLong("amount", amount);
            credits.add(t);
        }));
        tag.put("credits", credits);
        ListTag deliveries = new ListTag();
        snapshot.deliveriesSnapshot().forEach((id, values) -> values.forEach(delivery -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("player", id);
            t.putString("item", delivery.item());
            t.putInt("quantity", delivery.quantity());
            deliveries.add(t);
        }));
        tag.put("deliveries", deliveries);
        // Progress and daily are written even when empty, because load() requires both lists for
        // version 2.
        ListTag pending = new ListTag();
        snapshot.progressSnapshot().forEach((id, progress) -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("player", id);
            t.putInt("reputation", progress.reputation());
            t.putInt("missions", progress.missions());
            pending.add(t);
        });
        tag.put("progress", pending);
        ListTag daily = new ListTag();
        snapshot.dailySnapshot().forEach((id, progress) -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("player", id);
            t.putLong("day", progress.day());
            t.putInt("reputation", progress.reputation());
            daily.add(t);
        });
        tag.put("daily", daily);
        return tag;
    }

    private static void requireType(CompoundTag tag, String key, int type) {
        // A type id check fails both when the key is absent and when it holds another tag type,
        // for example a short where an int is expected.
        if (!tag.contains(key, type)) {
            throw new IllegalStateException(
                "Invalid or missing contracts ledger field: " + key);
        }
    }

    private static void requireUuid(CompoundTag tag, String key) {
        // hasUUID requires the value in the four-int array form that putUUID writes.
        if (!tag.hasUUID(key)) {
            throw new IllegalStateException(
                "Invalid or missing contracts ledger UUID: " + key);
        }
    }
}
