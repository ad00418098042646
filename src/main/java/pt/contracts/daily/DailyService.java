/*
 * Coordinates each player's daily contracts on the server. It checks the calling thread and game
 * mode, sets up the ledger once and creates a new round when one is due. It routes client requests
 * by operation name, counts progress from gameplay, takes delivered items and can roll them back,
 * pays rewards through DailyRewardJournal, and builds JSON snapshots for the client. Three static
 * maps keyed by player UUID hold a request throttle, a progress-notice timer and each admin's
 * catalog view. logout and clear empty those maps. Errors reach the client only as translation
 * keys filtered by safeError.
 */
package pt.contracts.daily;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import pt.contracts.ContractsData;
import pt.contracts.ContractsMod;
import pt.contracts.ContractsService;
import pt.contracts.api.ContractsApi;
import pt.contracts.compat.ChroniclesBridge;
import pt.contracts.compat.NotificationsBridge;
import pt.contracts.domain.Ledger;

public final class DailyService {
	/**
	 * Holds the System.nanoTime of each player's last non-ack request, used by the 50 ms throttle
	 * in request.
	 */
	private static final Map<UUID, Long> LAST = new HashMap<>();
	/**
	 * Holds the System.currentTimeMillis of each player's last progress notice. It is shared
	 * across all quests, so a player gets at most one notice per 10 seconds.
	 */
	private static final Map<UUID, Long> PROGRESS_NOTICE = new HashMap<>();
	/**
	 * Holds each admin's catalog search and page. remember writes it and snapshot reads it.
	 */
	private static final Map<UUID, JsonObject> VIEWS = new HashMap<>();

	private DailyService() {
	}

	/**
	 * These maps are plain HashMaps and the ledger is changed without locking. Any call with a
	 * null player, a null server, or from another thread is therefore rejected with
	 * invalid_request.
	 */
	public static void thread(ServerPlayer player) {
		if (player == null || player.getServer() == null || !player.getServer().isSameThread())
			throw new IllegalStateException("daily.contracts.invalid_request");
	}

	/**
	 * Only survival and adventure count. Creative and spectator players never gain progress or
	 * payouts.
	 */
	public static boolean survivor(ServerPlayer player) {
		return player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL || player.gameMode.getGameModeForPlayer() == GameType.ADVENTURE;
	}

	public static void requireSurvivor(ServerPlayer player) {
		if (!survivor(player) || !player.isAlive())
			throw new IllegalStateException("daily.contracts.survival_only");
	}

	/**
	 * Runs in a fixed order: thread check, load, available(), a one-time settings setup that is
	 * persisted, and then round generation only when needsRound says a new round is due.
	 */
	public static DailyData ensure(ServerPlayer player) {
		thread(player);
		DailyData data = DailyData.get(player.getServer());
		data.available();
		if (!data.ledger.initialized) {
			data.ledger.settings = DailyCatalog.initialSettings();
			data.ledger.initialized = true;
			data.persist(player.getServer());
		}
		if (!data.ledger.needsRound(player.getUUID(), System.currentTimeMillis()))
			return data;
		// The currency is CHRONICLES whenever that bridge is loaded or emerald fallback is off.
		// EMERALD is chosen only when the bridge is absent and the fallback is enabled.
		data.ledger.generate(player.getUUID(), System.currentTimeMillis(), DailyCatalog.available(player, data.ledger), ChroniclesBridge.loaded() || !data.ledger.settings.emeraldFallback ? "CHRONICLES" : "EMERALD");
		data.persist(player.getServer());
		// The new-day notice is skipped when the connection cannot take messages. The round is
		// still generated and saved either way.
		if (player.connection != null && player.connection.isAcceptingMessages())
			NotificationsBridge.notify(player, "contract", Component.translatable("daily.contracts.new_day"));
		return data;
	}

	public static void open(ServerPlayer player) {
		ContractsService.requireSession(player);
		ensure(player);
		DailyNetwork.snapshot(player, snapshot(player, ""));
	}

	/**
	 * Removes the player's entries from all three maps, so they do not keep entries for players
	 * who have left.
	 */
	public static void logout(UUID id) {
		LAST.remove(id);
		PROGRESS_NOTICE.remove(id);
		VIEWS.remove(id);
	}

	public static void clear() {
		LAST.clear();
		PROGRESS_NOTICE.clear();
		VIEWS.clear();
	}

	/**
	 * "ack" is handled before the session check and the throttle, under a 256 limit, and returns
	 * without sending a snapshot. Every other operation needs a session, passes the throttle, and
	 * ends with a fresh snapshot.
	 */
	public static void request(ServerPlayer player, String operation, String rawJson) {
		thread(player);
		try {
			if (operation.equals("ack")) {
				DailyRules.jsonEnvelope(rawJson, 256);
				JsonObject ack = JsonParser.parseString(rawJson).getAsJsonObject();
				acknowledge(player, UUID.fromString(string(ack, "id", 36)));
				return;
			}
			ContractsService.requireSession(player);
			// Drop requests that arrive within 50 ms of the previous one
			long now = System.nanoTime();
			// The new time is stored even when the request is then dropped, so steady spam keeps
			// being dropped. For requests at 0, 40 and 80 ms, the second is dropped (40 < 50) and
			// so is the third, because 80 − 40 = 40.
			Long last = LAST.put(player.getUUID(), now);
			if (last != null && now - last < 50_000_000L)
				return;
			DailyRules.jsonEnvelope(rawJson, 16_384);
			JsonObject json = JsonParser.parseString(rawJson).getAsJsonObject();
			// ensure runs before every operation, so a due round is generated before the operation
			// sees the ledger.
			DailyData data = ensure(player);
			String message = "";
			switch (operation) {
				case "refresh" -> {
					remember(player, json);
					// Refresh stores the view and then retries pending payouts. No message key is
					// shown for it.
					retry(player);
				}
				case "accept" -> {
					requireSurvivor(player);
					data.ledger.accept(player.getUUID(), UUID.fromString(string(json, "id", 36)), System.currentTimeMillis());
					data.persist(player.getServer());
				}
				case "deliver" -> {
					deliver(player, UUID.fromString(string(json, "id", 36)));
				}
				case "retry" -> {
					retry(player);
					message = "daily.contracts.retry_done";
				}
				case "policy" -> {
					govern(player, json);
					message = "daily.contracts.policy_saved";
				}
				case "settings" -> {
					adminSettings(player, json);
					message = "daily.contracts.settings_saved";
				}
				case "template" -> {
					adminTemplate(player, json);
					message = "daily.contracts.template_saved";
				}
				case "reload" -> {
					DailyPermissions.requireAdmin(player);
					DailyCatalog.reloadFiles();
					data.ledger.audit(player.getUUID(), "catalog_reload", "Server file templates reloaded", System.currentTimeMillis());
					data.persist(player.getServer());
					message = "daily.contracts.catalog_reloaded";
				}
				case "inspect" -> {
					DailyPermissions.requireAdmin(player);
					remember(player, json);
				}
				case "retry_player" -> {
					DailyPermissions.requireAdmin(player);
					// The retry runs only if the target is online, but the audit entry is written
					// either way.
					UUID target = UUID.fromString(string(json, "player", 36));
					ServerPlayer online = player.getServer().getPlayerList().getPlayer(target);
					if (online != null)
						retry(online);
					data.ledger.audit(player.getUUID(), "retry_player", target.toString(), System.currentTimeMillis());
					data.persist(player.getServer());
				}
				case "repair_progress" -> {
					repair(player, json);
					message = "daily.contracts.repair_saved";
				}
				// An unknown operation throws, and the catch below reports it like any other
				// failure.
				default -> throw new IllegalStateException("daily.contracts.invalid_request");
			}
			DailyNetwork.snapshot(player, snapshot(player, message));
		} catch (RuntimeException | LinkageError error) {
			String message = safeError(error);
			try {
				ContractsService.requireSession(player);
				DailyNetwork.snapshot(player, snapshot(player, message));
			} catch (RuntimeException | LinkageError invalidSession) {
				try {
					DailyNetwork.snapshot(player, "{\"close\":true}");
					player.displayClientMessage(Component.translatable(message), false);
				} catch (RuntimeException ignored) {
				}
			}
		}
	}

	/**
	 * Replaces the whole view, so an omitted field falls back to defaults (search "", page 0). A
	 * bad search over 128 chars or a page outside 0..100000 throws before the put, which leaves
	 * the old view in place.
	 */
	private static void remember(ServerPlayer player, JsonObject json) {
		JsonObject view = new JsonObject();
		if (json.has("search"))
			view.addProperty("search", string(json, "search", 128));
		if (json.has("page"))
			view.addProperty("page", integer(json, "page", 0, 100_000));
		VIEWS.put(player.getUUID(), view);
	}

	/**
	 * Ignores dead players, non-survival players and amounts below 1. It loops over a copy of
	 * round.quests, so ledger calls inside the loop cannot disturb the iteration.
	 */
	public static void activity(ServerPlayer player, DailyRules.Category category, DailyRules.Validation validation, Predicate<DailyRules.Template> target, int amount) {
		thread(player);
		if (!survivor(player) || !player.isAlive() || amount < 1)
			return;
		DailyData data = ensure(player);
		DailyLedger.Round round = data.ledger.account(player.getUUID()).round;
		if (round == null)
			return;
		long now = System.currentTimeMillis();
		boolean changed = false;
		for (DailyLedger.Quest quest : List.copyOf(round.quests)) {
			// A quest counts only when all of these hold: it is ACTIVE, its category and
			// validation match, it passes the dimension and biome requirements, and the caller's
			// predicate accepts its template.
			if (quest.state != DailyRules.State.ACTIVE || quest.template.category() != category || quest.template.validation() != validation || !requirements(player, quest.template) || !target.test(quest.template))
				continue;
			// A true result is treated as completion. The reward is created with delivery=false,
			// which confirms and persists it, and retry then tries to pay it.
			boolean complete = data.ledger.progress(player.getUUID(), quest.id, amount, now);
			changed = true;
			if (complete) {
				complete(player, quest.id, false);
				retry(player);
			} else if (data.ledger.settings.progressNotices) {
				long last = PROGRESS_NOTICE.getOrDefault(player.getUUID(), 0L);
				// The 10_000 ms window limits notices. With a notice at t=0 s, progress at 4 s is
				// silent and progress at 10 s is announced.
				if (now - last >= 10_000L) {
					PROGRESS_NOTICE.put(player.getUUID(), now);
					NotificationsBridge.notify(player, "contract", Component.translatable("daily.contracts.progress_notice", label(quest.template.title()), quest.progress, quest.template.quantity()));
				}
			}
		}
		// Only marks the data dirty instead of calling persist, even after progress on several
		// quests.
		if (changed)
			data.setDirty();
	}

	/**
	 * An empty dimension or biome list means anywhere. An unregistered biome yields "", which
	 * matches only an empty list or a list containing "".
	 */
	public static boolean requirements(ServerPlayer player, DailyRules.Template template) {
		String dimension = player.level().dimension().location().toString();
		String biome = player.level().getBiome(player.blockPosition()).unwrapKey().map(key -> key.location().toString()).orElse("");
		return (template.dimensions().isEmpty() || template.dimensions().contains(dimension))
			&& (template.biomes().isEmpty() || template.biomes().contains(biome));
	}

	/**
	 * Empty stacks never match. A target starting with "#" is read as an item tag, so
	 * "#minecraft:logs" tests tag membership. Any other target must equal the item's registry id
	 * exactly, and a malformed tag id makes ResourceLocation.parse throw.
	 */
	public static boolean item(DailyRules.Template template, ItemStack stack) {
		if (stack.isEmpty())
			return false;
		String expected = template.target();
		if (expected.startsWith("#"))
			return stack.is(TagKey.create(Registries.ITEM, ResourceLocation.parse(expected.substring(1))));
		return stack.getItem().builtInRegistryHolder().key().location().toString().equals(expected);
	}

	/**
	 * Checks run before anything changes: session, survival mode, no open journal for the player,
	 * and an ACTIVE delivery quest that meets its requirements.
	 */
	public static void deliver(ServerPlayer player, UUID id) {
		ContractsService.requireSession(player);
		requireSurvivor(player);
		DailyData data = ensure(player);
		if (data.journal(player.getUUID()) != null)
			throw new IllegalStateException("daily.contracts.payment_pending");
		DailyLedger.Quest quest = data.ledger.quest(player.getUUID(), id);
		if (quest.state != DailyRules.State.ACTIVE || quest.template.category() != DailyRules.Category.DELIVERY || !requirements(player, quest.template))
			throw new IllegalStateException("daily.contracts.invalid_request");
		// The stacks in this list are shrunk in place, and the same list is later handed to
		// DailyRewardJournal.begin.
		List<ItemStack> after = DailyRewardJournal.items(player);
		int left = quest.template.quantity();
		for (ItemStack stack : after) {
			// A stack counts only if its components equal those of a fresh stack of the same item.
			// Renamed, enchanted or damaged items are skipped.
			if (!item(quest.template, stack) || !ItemStack.isSameItemSameComponents(stack, new ItemStack(stack.getItem())))
				continue;
			// For a quantity of 10 and stacks of 6 and 8, the loop takes 6 (4 left), then takes 4
			// from the second stack (0 left) and stops.
			int take = Math.min(left, stack.getCount());
			stack.shrink(take);
			left -= take;
			if (left == 0)
				break;
		}
		// A shortfall throws here, before the ledger is touched.
		if (left != 0)
			throw new IllegalStateException("gui.contracts.insufficient_items");
		// This copy is the rollback point if completion or the journal start fails.
		DailyLedger before = data.ledger.copy();
		DailyLedger.Reward reward;
		try {
			if (!data.ledger.progress(player.getUUID(), id, quest.template.quantity(), System.currentTimeMillis()))
				throw new IllegalStateException("daily.contracts.expired");
			reward = complete(player, id, true);
			DailyRewardJournal.begin(player, reward, after);
		} catch (RuntimeException | LinkageError error) {
			// The ledger is restored only when no journal was opened and the reward exists but is
			// still unconfirmed. Otherwise the state is kept and the error is simply rethrown.
			if (data.journal(player.getUUID()) == null && data.ledger.rewards.get(id) != null && !data.ledger.rewards.get(id).deliveryConfirmed) {
				data.ledger = before;
				data.setDirty();
			}
			throw error;
		}
		retry(player);
	}

	/**
	 * Builds the reward for a finished quest. The day uses max(now, highWater), so a clock that
	 * moves backwards cannot fall into an earlier day. Public reputation counts only when the
	 * contracts snapshot is for today or later.
	 */
	public static DailyLedger.Reward complete(ServerPlayer player, UUID quest, boolean delivery) {
		DailyData data = DailyData.get(player.getServer());
		long now = System.currentTimeMillis();
		long day = Math.floorDiv(Math.max(now, data.ledger.highWater), DailyRules.DAY);
		int publicReputation = 0;
		int localLimit = data.ledger.settings.reputationLimit;
		Ledger.DailyProgress progress = ContractsData.get(player.getServer()).ledger.dailySnapshot().get(player.getUUID());
		if (progress != null && progress.day() >= day)
			publicReputation = progress.reputation();
		try {
			// The local reputation limit becomes the smaller of the ledger setting and the API
			// policy. If the API call fails, the limit drops to 0.
			localLimit = Math.min(localLimit, ContractsApi.policy(player.getServer()).dailyReputationLimit());
		} catch (RuntimeException | LinkageError incompatibleReputation) {
			localLimit = 0;
		}
		DailyLedger.Reward reward = data.ledger.complete(player.getUUID(), quest, now, DailyTreasury.installed() ? data.ledger.settings.taxBps : 0, publicReputation, localLimit);
		// Delivery rewards stay unconfirmed and unsaved here. Other rewards are confirmed and
		// persisted at once, so retry can pay them.
		reward.deliveryConfirmed = !delivery;
		if (!delivery)
			data.persist(player.getServer());
		return reward;
	}

	/**
	 * Recovers any open journal first. If that fails, it records the error, sends finales and
	 * starts no new payments.
	 */
	public static void retry(ServerPlayer player) {
		thread(player);
		if (!survivor(player) || !player.isAlive())
			return;
		DailyData data = DailyData.get(player.getServer());
		data.available();
		try {
			DailyRewardJournal.recover(player);
		} catch (RuntimeException | LinkageError error) {
			error(data, player, error);
			sendFinales(player);
			return;
		}
		int paid = 0;
		// Begins at most six confirmed, unpaid rewards per call, and stops at the first failure.
		// With 9 eligible rewards, six are begun now and three on a later call.
		for (DailyLedger.Reward reward : List.copyOf(data.ledger.rewards.values())) {
			if (!reward.player.equals(player.getUUID()) || reward.paid || !reward.deliveryConfirmed)
				continue;
			try {
				DailyRewardJournal.begin(player, reward, null);
				paid++;
			} catch (RuntimeException | LinkageError error) {
				error(data, player, error);
				break;
			}
			if (paid >= 6)
				break;
		}
		DailyLedger.Account account = data.ledger.account(player.getUUID());
		List<DailyLedger.Round> rounds = new ArrayList<>(account.history);
		if (account.round != null)
			rounds.add(account.round);
		for (DailyLedger.Round round : rounds) {
			// Special rewards are checked for every history round plus the current round. Each one
			// found is persisted before its journal starts, and its failures are recorded without
			// stopping the loop.
			DailyLedger.Reward reward = data.ledger.special(player.getUUID(), round, System.currentTimeMillis(), DailyTreasury.installed() ? data.ledger.settings.taxBps : 0);
			if (reward == null)
				continue;
			data.persist(player.getServer());
			try {
				DailyRewardJournal.begin(player, reward, null);
			} catch (RuntimeException | LinkageError error) {
				error(data, player, error);
			}
		}
		sendFinales(player);
	}

	/**
	 * Stamps the error code on every unpaid reward of this player whose code differs. Data is
	 * marked dirty only when something actually changed.
	 */
	private static void error(DailyData data, ServerPlayer player, Throwable error) {
		String code = safeError(error);
		for (DailyLedger.Reward reward : data.ledger.rewards.values()) {
			if (reward.player.equals(player.getUUID()) && !reward.paid && !reward.error.equals(code)) {
				reward.error = code;
				data.setDirty();
			}
		}
		ContractsMod.LOG.debug("Daily reward remains reserved for {}: {}", player.getUUID(), code);
	}

	/**
	 * Sends nothing unless the connection accepts messages and the client has the Finale channel
	 * registered.
	 */
	public static void sendFinales(ServerPlayer player) {
		DailyData data = DailyData.get(player.getServer());
		if (player.connection == null || !player.connection.isAcceptingMessages() || !player.connection.hasChannel(DailyPackets.Finale.TYPE.id()))
			return;
		int sent = 0;
		for (DailyLedger.Reward reward : data.ledger.rewards.values()) {
			if (!reward.player.equals(player.getUUID()) || !reward.paid || reward.notified)
				continue;
			Map<String, Object> values = new LinkedHashMap<>();
			values.put("id", reward.id.toString());
			values.put("title", reward.title);
			values.put("difficulty", reward.difficulty.name());
			values.put("money", reward.net);
			values.put("tax", reward.tax);
			values.put("currency", reward.currency);
			values.put("reputation", reward.reputation);
			values.put("day", reward.day);
			// total adds the net of every paid reward of this player on the same day, including
			// this one.
			long total = data.ledger.rewards.values().stream().filter(entry -> entry.player.equals(player.getUUID()) && entry.day == reward.day && entry.paid).mapToLong(entry -> entry.net).sum();
			values.put("total", total);
			values.put("completed", reward.difficulty == DailyRules.Difficulty.ALL ? 5 : 1);
			DailyNetwork.finale(player, DailyLedger.JSON.toJson(values));
			// At most 8 finales are sent per call. Rewards stay unnotified until acknowledged, so
			// they are sent again on each call until then.
			if (++sent >= 8)
				break;
		}
	}

	/**
	 * Accepts only a paid reward owned by the caller. Repeat acks are harmless and persist only
	 * the first time.
	 */
	public static void acknowledge(ServerPlayer player, UUID id) {
		DailyData data = DailyData.get(player.getServer());
		DailyLedger.Reward reward = data.ledger.rewards.get(id);
		if (reward == null || !reward.player.equals(player.getUUID()) || !reward.paid)
			throw new IllegalStateException("daily.contracts.invalid_request");
		if (!reward.notified) {
			reward.notified = true;
			data.persist(player.getServer());
		}
	}

	/**
	 * The client must echo the ledger revision it last saw. A missing or different value is
	 * rejected as stale, and a non-numeric value throws and ends as invalid_request.
	 */
	private static void revision(DailyData data, JsonObject json) {
		if (!json.has("revision") || json.get("revision").getAsLong() != data.ledger.revision)
			throw new IllegalStateException("daily.contracts.stale_policy");
	}

	public static void govern(ServerPlayer player, JsonObject json) {
		DailyPermissions.requireGovernor(player);
		DailyData data = DailyData.get(player.getServer());
		revision(data, json);
		// The JSON round-trip makes a separate settings object, so a failed check leaves the live
		// settings untouched.
		DailyRules.Settings next = DailyLedger.JSON.fromJson(DailyLedger.JSON.toJson(data.ledger.settings), DailyRules.Settings.class);
		// The tax is bounded to 0..taxCapBps and each category bonus to 0..bonusCapBps. A missing
		// bonuses object makes integer throw, which fails the request.
		next.taxBps = integer(json, "taxBps", 0, next.taxCapBps);
		if (next.taxBps > 0 && !DailyTreasury.available())
			throw new IllegalStateException("daily.contracts.treasury_error");
		JsonObject bonuses = json.getAsJsonObject("bonuses");
		for (DailyRules.Category category : DailyRules.Category.values())
			next.bonuses.put(category, integer(bonuses, category.name(), 0, next.bonusCapBps));
		next.validate();
		data.ledger.audit(player.getUUID(), "presidential_policy", DailyLedger.JSON.toJson(next), System.currentTimeMillis());
		data.ledger.settings = next;
		data.persist(player.getServer());
	}

	public static void adminSettings(ServerPlayer player, JsonObject json) {
		DailyPermissions.requireAdmin(player);
		DailyData data = DailyData.get(player.getServer());
		revision(data, json);
		// The client supplies the whole settings object. It is validated before the treasury
		// check, and the audit entry is written before the settings are swapped in.
		DailyRules.Settings next = DailyLedger.JSON.fromJson(json.get("settings"), DailyRules.Settings.class);
		next.validate();
		if (next.taxBps > 0 && !DailyTreasury.available())
			throw new IllegalStateException("daily.contracts.treasury_error");
		data.ledger.audit(player.getUUID(), "admin_settings", DailyLedger.JSON.toJson(next), System.currentTimeMillis());
		data.ledger.settings = next;
		data.persist(player.getServer());
	}

	public static void adminTemplate(ServerPlayer player, JsonObject json) {
		DailyPermissions.requireAdmin(player);
		DailyData data = DailyData.get(player.getServer());
		revision(data, json);
		DailyRules.Template template = DailyLedger.JSON.fromJson(json.get("template"), DailyRules.Template.class);
		// Allows at most 1024 distinct override ids. Replacing an existing id is still allowed
		// once the cap is reached.
		if (!data.ledger.overrides.containsKey(template.id()) && data.ledger.overrides.size() >= 1024)
			throw new IllegalStateException("daily.contracts.catalog_error");
		data.ledger.overrides.put(template.id(), template);
		data.ledger.audit(player.getUUID(), "template", DailyLedger.JSON.toJson(template), System.currentTimeMillis());
		data.persist(player.getServer());
	}

	public static void repair(ServerPlayer actor, JsonObject json) {
		DailyPermissions.requireAdmin(actor);
		DailyData data = DailyData.get(actor.getServer());
		UUID playerId = UUID.fromString(string(json, "player", 36));
		UUID questId = UUID.fromString(string(json, "quest", 36));
		// The stripped reason must be 8 to 256 characters, and the target player must be online.
		String reason = string(json, "reason", 256).strip();
		if (reason.length() < 8)
			throw new IllegalStateException("daily.contracts.invalid_request");
		ServerPlayer player = actor.getServer().getPlayerList().getPlayer(playerId);
		if (player == null)
			throw new IllegalStateException("daily.contracts.player_offline");
		DailyLedger.Quest quest = data.ledger.quest(playerId, questId);
		// Repair is refused for non-ACTIVE quests, for players with an open journal, after the
		// round's reset time, and for delivery quests.
		if (quest.state != DailyRules.State.ACTIVE || data.journal(playerId) != null || System.currentTimeMillis() >= data.ledger.account(playerId).round.resetAt || quest.template.category() == DailyRules.Category.DELIVERY)
			throw new IllegalStateException("daily.contracts.invalid_request");
		int progress = integer(json, "progress", 0, quest.template.quantity());
		int previous = quest.progress;
		quest.progress = progress;
		data.ledger.audit(actor.getUUID(), "repair_progress", playerId + "/" + questId + ":" + previous + ">" + progress + ":" + reason, System.currentTimeMillis());
		// Setting progress to the full quantity completes the quest, and complete persists it. Any
		// lower value is persisted directly.
		if (progress == quest.template.quantity()) {
			quest.state = DailyRules.State.COMPLETED;
			complete(player, quest.id, false);
		} else
			data.persist(actor.getServer());
		retry(player);
	}

	public static String snapshot(ServerPlayer player, String message) {
		ContractsService.requireSession(player);
		DailyData data = DailyData.get(player.getServer());
		DailyLedger.Account account = data.ledger.account(player.getUUID());
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("name", DailyWallet.name(player));
		values.put("message", message);
		// now never goes below highWater. clockBackwards is set only when system time lags
		// highWater by more than 2000 ms.
		values.put("now", Math.max(data.ledger.highWater, System.currentTimeMillis()));
		values.put("clockBackwards", System.currentTimeMillis() < data.ledger.highWater - 2000L);
		values.put("revision", data.ledger.revision);
		values.put("round", roundState(account.round, true));
		values.put("history", account.history.stream().limit(7).map(round -> roundState(round, false)).toList());
		values.put("settings", data.ledger.settings);
		values.put("admin", DailyPermissions.administrator(player));
		values.put("governor", DailyPermissions.governor(player));
		values.put("treasury", DailyTreasury.available());
		values.put("trackingFull", data.ledger.trackingFull);
		List<DailyLedger.Reward> myRewards = data.ledger.rewards.values().stream().filter(reward -> reward.player.equals(player.getUUID())).toList();
		List<DailyLedger.Reward> rewards = new ArrayList<>(myRewards);
		// Reverses the player's rewards and keeps the first 24, so the list runs newest-first,
		// assuming the map keeps insertion order.
		Collections.reverse(rewards);
		values.put("rewards", rewards.stream().limit(24).toList());
		values.put("pending", myRewards.stream().filter(reward -> !reward.paid).mapToLong(reward -> reward.net).sum());
		if (account.round != null)
			values.put("netToday", myRewards.stream().filter(reward -> reward.day == account.round.day && reward.paid).mapToLong(reward -> reward.net).sum());
		if (DailyPermissions.administrator(player)) {
			JsonObject view = VIEWS.getOrDefault(player.getUUID(), new JsonObject());
			String search = view.has("search") ? view.get("search").getAsString().toLowerCase(Locale.ROOT) : "";
			int page = view.has("page") ? view.get("page").getAsInt() : 0;
			List<DailyRules.Template> all = DailyCatalog.all(data.ledger).stream()
				.filter(template -> template.id().toLowerCase(Locale.ROOT).contains(search) || template.title().toLowerCase(Locale.ROOT).contains(search))
				.toList();
			int largest = all.stream().mapToInt(template -> DailyLedger.JSON.toJson(template).length()).max().orElse(1);
			// Page size is 18000 divided by the longest template JSON, clamped to 1..8. With a
			// 3000-char template the size is 6, and 20 templates give a last page index of (19)/6
			// = 3, so the requested page is clamped to 3. An empty catalog yields page 0 and an
			// empty list.
			int size = Math.clamp(18_000 / Math.max(1, largest), 1, 8);
			int pages = Math.max(0, (all.size() - 1) / size);
			page = Math.min(page, pages);
			values.put("catalog", all.subList(page * size, Math.min(all.size(), page * size + size)));
			values.put("catalogPageSize", size);
			values.put("catalogPage", page);
			values.put("catalogTotal", all.size());
			values.put("audit", data.ledger.audit.stream().limit(12).toList());
			// Lists unpaid rewards with a non-blank error across all players, up to 12.
			values.put("errors", data.ledger.rewards.values().stream().filter(reward -> !reward.paid && !reward.error.isBlank()).limit(12).toList());
		} else if (DailyPermissions.governor(player)) {
			// Governors who are not admins see only presidential_policy audit entries.
			values.put("audit", data.ledger.audit.stream().filter(entry -> entry.operation().equals("presidential_policy")).limit(12).toList());
		}
		String json = DailyLedger.JSON.toJson(values);
		// A snapshot longer than 65536 characters is refused instead of being sent.
		if (json.length() > 65536)
			throw new IllegalStateException("daily.contracts.snapshot_limit");
		return json;
	}

	/**
	 * Copies the round as JSON without template "mods". The full view keeps the first two biomes
	 * and dimensions plus a count of the rest, so 5 biomes give 2 entries and biomesMore=3.
	 * History rounds get empty arrays.
	 */
	private static JsonObject roundState(DailyLedger.Round round, boolean full) {
		if (round == null)
			return null;
		JsonObject object = DailyLedger.JSON.toJsonTree(round).getAsJsonObject();
		for (JsonElement element : object.getAsJsonArray("quests")) {
			JsonObject templateObject = element.getAsJsonObject().getAsJsonObject("template");
			templateObject.remove("mods");
			for (String field : List.of("biomes", "dimensions")) {
				JsonArray array = templateObject.getAsJsonArray(field);
				JsonArray preview = new JsonArray();
				if (full)
					for (int i = 0; i < Math.min(2, array.size()); i++)
						preview.add(array.get(i));
				templateObject.add(field, preview);
				if (full && array.size() > 2)
					templateObject.addProperty(field + "More", array.size() - 2);
			}
		}
		return object;
	}

	public static Component label(String key) {
		// The key itself is used as text when no translation exists.
		return Component.translatableWithFallback(key, key);
	}

	/**
	 * Only messages starting with the daily or gui contracts prefixes pass through. Any other
	 * message, or a null one, becomes invalid_request.
	 */
	public static String safeError(Throwable error) {
		String message = Objects.toString(error.getMessage(), "");
		return message.startsWith("daily.contracts.") || message.startsWith("gui.contracts.") ? message : "daily.contracts.invalid_request";
	}

	/**
	 * The field must be a JSON string of at most max characters. Numbers, objects and absent
	 * fields all throw.
	 */
	public static String string(JsonObject object, String field, int max) {
		JsonElement element = object.get(field);
		if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString() || element.getAsString().length() > max)
			throw new IllegalStateException("daily.contracts.invalid_request");
		return element.getAsString();
	}

	public static int integer(JsonObject object, String field, int min, int max) {
		JsonElement element = object.get(field);
		if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber())
			throw new IllegalStateException("daily.contracts.invalid_request");
		// intValueExact throws on fractions or values outside int, so 2.5 fails. That
		// ArithmeticException carries no allowed prefix and is reported as invalid_request.
		int value = element.getAsBigDecimal().intValueExact();
		if (value < min || value > max)
			throw new IllegalStateException("daily.contracts.invalid_request");
		return value;
	}
}
