/*
 * Builds the daily quest template catalogue from datapack JSON, config-folder JSON files and
 * ledger overrides, then filters it per player. Each resource reload parses the datapack templates
 * and then rereads the folder; each layer is swapped in whole after parsing, with bad entries
 * logged and skipped. available keeps what a player can attempt now, turning wildcard and tag
 * exploration targets into one biome or structure picked per player and day.
 */
package pt.contracts.daily;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

import pt.contracts.ContractsMod;

public final class DailyCatalog extends SimpleJsonResourceReloadListener {
	/**
	 * Each layer is replaced by an immutable copy, so a reader sees the old or the new map, never
	 * a half-built one.
	 */
	private static Map<String, DailyRules.Template> datapacks = Map.of();
	private static Map<String, DailyRules.Template> files = Map.of();

	public DailyCatalog() { super(DailyLedger.JSON, "daily_quest"); }

	public static Path folder() { return FMLPaths.CONFIGDIR.get().resolve("contracts-daily-quests"); }

	public static void register(AddReloadListenerEvent event) { event.addListener(new DailyCatalog()); }

	@Override
	protected void apply(Map<ResourceLocation, JsonElement> input, ResourceManager manager, ProfilerFiller profiler) {
		Map<String, DailyRules.Template> next = new TreeMap<>();
		for (var entry : input.entrySet()) try {
			var object = entry.getValue().getAsJsonObject().deepCopy();
			// A template without an id takes its resource location as id.
			if (!object.has("id")) object.addProperty("id", entry.getKey().toString());
			var template = DailyLedger.JSON.fromJson(object, DailyRules.Template.class);
			// The first template per id is kept; later duplicates are logged and skipped.
			if (next.putIfAbsent(template.id(), template) != null) throw new IllegalArgumentException("Duplicate quest template");
		} catch (RuntimeException invalid) { ContractsMod.LOG.error("Rejected daily quest datapack {}: {}", entry.getKey(), invalid.getMessage()); }
		// More than 1024 templates aborts the reload before assignment, leaving the previous
		// datapack and file maps in place.
		if (next.size() > 1024) throw new IllegalStateException("Daily quest catalogue exceeds1024 templates");
		datapacks = Map.copyOf(next);
		reloadFiles();
	}

	/**
	 * Rereads only the config folder; an unreadable folder throws and keeps the previous file map.
	 */
	public static void reloadFiles() {
		Map<String, DailyRules.Template> next = new TreeMap<>();
		try {
			Files.createDirectories(folder());
			var settings = folder().resolve("settings.json");
			if (!Files.exists(settings)) Files.writeString(settings, new GsonBuilder().setPrettyPrinting().create().toJson(new DailyRules.Settings()) + "\n");
			try (var paths = Files.list(folder())) {
				// Files go in sorted name order, so for a duplicate id the first name wins;
				// settings.json holds settings, not a template.
				for (var file : paths.filter(p -> p.getFileName().toString().endsWith(".json") && !p.getFileName().toString().equals("settings.json")).sorted().toList()) try {
					if (Files.size(file) > 32768L) throw new IllegalArgumentException("Template file too large");
					var template = DailyLedger.JSON.fromJson(Files.readString(file), DailyRules.Template.class);
					if (next.putIfAbsent(template.id(), template) != null) throw new IllegalArgumentException("Duplicate file template");
				} catch (RuntimeException | IOException invalid) { ContractsMod.LOG.error("Rejected daily quest file {}: {}", file.getFileName(), invalid.getMessage()); }
			}
		} catch (IOException failed) { throw new IllegalStateException("daily.contracts.catalog_error", failed); }
		if (next.size() > 1024) throw new IllegalStateException("Daily quest file catalogue exceeds1024 templates");
		files = Map.copyOf(next);
	}

	/**
	 * Throws rather than using defaults when settings.json is missing, not a regular file, over
	 * 32768 bytes or fails validate.
	 */
	public static DailyRules.Settings initialSettings() {
		try {
			var path = folder().resolve("settings.json");
			if (!Files.isRegularFile(path) || Files.size(path) > 32768L) throw new IllegalStateException("Invalid daily settings file");
			var settings = DailyLedger.JSON.fromJson(Files.readString(path), DailyRules.Settings.class);
			settings.validate();
			return settings;
		} catch (IOException error) { throw new IllegalStateException("daily.contracts.catalog_error", error); }
	}

	/**
	 * Layers override by id in order: files replace datapacks and ledger overrides replace both;
	 * the list comes out sorted by id.
	 */
	public static List<DailyRules.Template> all(DailyLedger ledger) {
		var result = new TreeMap<String, DailyRules.Template>(datapacks);
		result.putAll(files);
		result.putAll(ledger.overrides);
		return List.copyOf(result.values());
	}

	public static List<DailyRules.Template> available(ServerPlayer player, DailyLedger ledger) {
		var account = ledger.account(player.getUUID());
		var result = new ArrayList<DailyRules.Template>();
		for (var template : all(ledger)) {
			// Skips disabled templates and those needing an unloaded mod, a dimension this server
			// lacks or an unregistered biome.
			if (!template.enabled() || template.mods().stream().anyMatch(m -> !ModList.get().isLoaded(m))
				|| template.dimensions().stream().anyMatch(d -> player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(d))) == null)
				|| template.biomes().stream().anyMatch(b -> !player.registryAccess().registryOrThrow(Registries.BIOME).containsKey(ResourceLocation.parse(b)))) continue;
			if (template.category() == DailyRules.Category.EXPLORATION) {
				// Listed dimensions must include one the account has recorded.
				if (!template.dimensions().isEmpty() && Collections.disjoint(template.dimensions(), account.dimensions)) continue;
				var biome = template.validation() == DailyRules.Validation.NEW_BIOME;
				// Candidates are biomes when validation is NEW_BIOME, else structures, in either
				// case ones the account has not recorded.
				var candidates = exploration(player, biome, template, account);
				// A # target keeps only members of that tag; an unknown tag leaves none.
				if (template.target().startsWith("#")) {
					var id = ResourceLocation.parse(template.target().substring(1));
					var tagged = new HashSet<String>();
					if (biome) player.registryAccess().registryOrThrow(Registries.BIOME).getTag(TagKey.create(Registries.BIOME, id)).ifPresent(set -> set.forEach(holder -> holder.unwrapKey().ifPresent(k -> tagged.add(k.location().toString()))));
					else player.registryAccess().registryOrThrow(Registries.STRUCTURE).getTag(TagKey.create(Registries.STRUCTURE, id)).ifPresent(set -> set.forEach(holder -> holder.unwrapKey().ifPresent(k -> tagged.add(k.location().toString()))));
					candidates.removeIf(candidate -> !tagged.contains(candidate));
				}
				// Patterns need a candidate and sort the list so the pick ignores hash order; a
				// literal target is offered only while it is still a candidate.
				if (template.target().startsWith("*") || template.target().startsWith("#")) {
					if (candidates.isEmpty()) continue;
					Collections.sort(candidates);
					// Mixing salt, player id, day number and template id hash gives the same
					// target all day and usually a new one the next; taking the later of highWater
					// and the clock keeps the day from going back.
					var seed = ledger.salt.getLeastSignificantBits() ^ player.getUUID().getMostSignificantBits() ^ ledger.settings.day(Math.max(ledger.highWater, System.currentTimeMillis())) ^ template.id().hashCode();
					var target = candidates.get(new Random(seed).nextInt(candidates.size()));
					// Copies the template with the picked target in place of the pattern.
					result.add(new DailyRules.Template(template.id(), template.title(), template.category(), template.difficulty(), target,
						template.quantity(), template.reward(), template.weight(), template.mods(), template.dimensions(), template.biomes(), true, template.validation()));
				} else if (candidates.contains(template.target())) result.add(template);
			} else if (supported(player.getServer(), template)) result.add(template);
		}
		return result;
	}

	/**
	 * Gathers unrecorded ids over every level whose dimension the account lists and, if the
	 * template names dimensions, is among them; the set merges ids seen in several levels.
	 */
	private static List<String> exploration(ServerPlayer player, boolean biome, DailyRules.Template template, DailyLedger.Account account) {
		var candidates = new HashSet<String>();
		for (var level : player.getServer().getAllLevels()) {
			var dimension = level.dimension().location().toString();
			if (!account.dimensions.contains(dimension) || !template.dimensions().isEmpty() && !template.dimensions().contains(dimension)) continue;
			var possible = level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes();
			if (biome) possible.forEach(holder -> holder.unwrapKey().ifPresent(k -> {
				var id = k.location().toString();
				if (!account.biomes.contains(id)) candidates.add(id);
			}));
			else if (player.getServer().getWorldData().worldGenOptions().generateStructures()) for (var set : level.getChunkSource().getGeneratorState().possibleStructureSets())
				for (var selection : set.value().structures()) {
					var holder = selection.structure();
					var id = holder.unwrapKey().orElseThrow().location().toString();
					// Structures count only if the world generates structures and one of their
					// allowed biomes can occur in this level.
					if (!account.structures.contains(id) && holder.value().biomes().stream().anyMatch(possible::contains)) candidates.add(id);
				}
		}
		return new ArrayList<>(candidates);
	}

	/**
	 * Non-exploration targets must exist: a plain id must be registered, and a # tag must exist
	 * with at least one entry.
	 */
	public static boolean supported(MinecraftServer server, DailyRules.Template t) {
		var target = t.target();
		// Accepted wildcards are *hostile for combat and *fish or *treasure for fishing only.
		if (target.startsWith("*")) return switch (t.category()) {
			case COMBAT -> target.equals("*hostile");
			case FISHING -> target.equals("*fish") || target.equals("*treasure");
			default -> false;
		};
		var tag = target.startsWith("#");
		var id = ResourceLocation.parse(tag ? target.substring(1) : target);
		return switch (t.category()) {
			// Combat checks entity types, mining and farming check blocks, fishing and delivery
			// check items; exploration is handled in available.
			case COMBAT -> tag ? BuiltInRegistries.ENTITY_TYPE.getTag(TagKey.create(Registries.ENTITY_TYPE, id)).map(v -> v.size() > 0).orElse(false) : BuiltInRegistries.ENTITY_TYPE.containsKey(id);
			case MINING, FARMING -> tag ? BuiltInRegistries.BLOCK.getTag(TagKey.create(Registries.BLOCK, id)).map(v -> v.size() > 0).orElse(false) : BuiltInRegistries.BLOCK.containsKey(id);
			case FISHING, DELIVERY -> tag ? BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, id)).map(v -> v.size() > 0).orElse(false) : BuiltInRegistries.ITEM.containsKey(id);
			case EXPLORATION -> false;
		};
	}
}
