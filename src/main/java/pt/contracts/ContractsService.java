/*
 * Runs the player-facing side of a contract board on the server thread: opening a board session,
 * publishing, completing and cancelling contracts, claiming money and delivered items, and the
 * kingdom-funded variants for managers. Each change works on the ledger returned by
 * `Ledger.copy()`, applies inventory or Chronicles side effects, and then installs that ledger
 * through `commit`, so a throw before `commit` leaves `data.ledger` pointing at the previous
 * ledger. Open sessions are kept per player in a static map. `requireSession` checks the session
 * against the board before actions and snapshots. After each action, `snapshot` builds a JSON view
 * of the board state and sends it to the client.
 */
package pt.contracts;

import com.google.gson.Gson;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import pt.contracts.api.ContractsApi;
import pt.contracts.compat.ChroniclesBridge;
import pt.contracts.compat.NotificationsBridge;
import pt.contracts.daily.DailyData;
import pt.contracts.daily.DailyRules;
import pt.contracts.daily.DailyService;
import pt.contracts.domain.Ledger;
import pt.contracts.network.ContractsNetwork;
import pt.contracts.network.ContractsPackets;

public final class ContractsService {
    /**
     * One shared Gson instance serializes both the board snapshot maps and the close message sent
     * to the client.
     */
    private static final Gson JSON = new Gson();
    /**
     * Holds at most one session per player UUID, because `open` replaces any earlier entry.
     * Entries are removed on logout, on `close`, or all at once by `clearSessions`.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Five minutes in nanoseconds (5 × 60 × 10^9 = 300_000_000_000), measured from the moment a
     * session is created.
     */
    private static final long SESSION_NANOS = 5L * 60L * 1_000_000_000L;
    /**
     * Number of open contracts per snapshot page. The page count and the slice sent to the client
     * are both derived from it.
     */
    private static final int PAGE_SIZE = 8;

    private ContractsService() {}

    /**
     * Per-player board state: which board block was used and in which dimension, when the session
     * lapses, the time of the last accepted action, and the page being viewed.
     */
    private static final class Session {
        final BlockPos board;
        final ResourceKey<Level> dimension;
        /**
         * Set once when the session is built and never extended, so a session ends five minutes
         * after `open` however active the player is.
         */
        final long expires = System.nanoTime() + SESSION_NANOS;
        /**
         * Starts at 0, so the first action after opening always passes the 50 ms throttle in
         * `action`.
         */
        long lastAction;
        /**
         * Only the lower bound is enforced when the page is set. `snapshot` clamps it to the last
         * existing page and writes the clamped value back.
         */
        int page;
        Session(ServerPlayer player, BlockPos board) {
            // Stores an immutable copy of the position, so a mutable position passed by the caller
            // cannot move the session's board later.
            this.board = board == null ? null : board.immutable();
            this.dimension = player.level().dimension();
        }
    }

    /**
     * The session is stored before validation so that `requireSession` can check it. Any failure
     * from validation, progress flushing or the first snapshot is turned into a translation key
     * and closes the screen, which also removes the session again.
     */
    public static void open(ServerPlayer player, BlockPos board) {
        requireThread(player);
        SESSIONS.put(player.getUUID(), new Session(player, board));
        try {
            requireSession(player);
            flushProgress(player);
            send(player, "");
        } catch (IllegalArgumentException | IllegalStateException ex) {
            close(player, errorMessage(ex));
        }
    }

    public static void logout(UUID id) { SESSIONS.remove(id); }

    public static void clearSessions() { SESSIONS.clear(); }

    /**
     * Throws `IllegalStateException` with a translation key when the session is absent or expired,
     * or the player is a spectator (`session_missing`). It also throws when the player has changed
     * dimension, is more than 8 blocks from the board centre (squared distance over 64), the board
     * chunk is not loaded, or the block there is no longer a valid board structure
     * (`board_range`).
     */
    public static void requireSession(ServerPlayer player) {
        requireThread(player);
        Session session = SESSIONS.get(player.getUUID());
        // The expiry test subtracts before comparing, which is the overflow-safe way to compare
        // `System.nanoTime()` values.
        if (session == null || session.board == null || System.nanoTime() - session.expires >= 0
                || player.isSpectator()) {
            throw new IllegalStateException("gui.contracts.session_missing");
        }
        if (!session.dimension.equals(player.level().dimension())
                || player.distanceToSqr(Vec3.atCenterOf(session.board)) > 64.0D
                || !player.level().hasChunkAt(session.board)) {
            throw new IllegalStateException("gui.contracts.board_range");
        }
        BlockState state = player.level().getBlockState(session.board);
        if (!(state.getBlock() instanceof ContractBoardBlock board) || !board.validStructure(player.level(), session.board, state)) {
            throw new IllegalStateException("gui.contracts.board_range");
        }
    }

    /**
     * Dispatches a client request by its operation name. The session is re-validated on every
     * call. Each successful operation answers with a fresh snapshot carrying a translation key as
     * its message.
     */
    public static void action(ServerPlayer player, ContractsPackets.Action packet) {
        try {
            requireSession(player);
            Session session = SESSIONS.get(player.getUUID());
            long now = System.nanoTime();
            // Requests arriving within 50 ms (50_000_000 ns) of the last accepted one are not
            // executed. The client just receives the current snapshot again.
            if (now - session.lastAction < 50_000_000L) { send(player, ""); return; }
            session.lastAction = now;
            // Handled before the switch and returns without sending a snapshot, so the daily
            // screen is left to `DailyService`.
            if (packet.operation().equals("daily_open")) { DailyService.open(player); return; }
            String message = switch (packet.operation()) {
                case "publish" -> {
                    // Rejects a publish when the currency shown to the client differs from the one
                    // `currency()` now selects, for example when the Chronicles bridge stopped
                    // being loaded after the screen was sent.
                    if (!currency().name().equals(packet.currency())) {
                        throw new IllegalArgumentException("gui.contracts.currency_changed");
                    }
                    publish(player, packet.title(), packet.item(), packet.quantity(), packet.reward());
                    session.page = 0;
                    yield "gui.contracts.published";
                }
                // A malformed contract id makes `UUID.fromString` throw
                // `IllegalArgumentException`, which the catch below reports like any other request
                // error.
                case "complete" -> { complete(player, UUID.fromString(packet.contractId())); yield "gui.contracts.completed"; }
                case "cancel" -> { cancel(player, UUID.fromString(packet.contractId())); yield "gui.contracts.cancelled"; }
                case "claim_money" -> {
                    // `valueOf` throws `IllegalArgumentException` for an unknown currency name, so
                    // a bad name becomes an error message instead of a crash.
                    long amount = claimMoney(player, Ledger.Currency.valueOf(packet.currency()));
                    yield amount > 0L ? "gui.contracts.money_claimed" : "gui.contracts.nothing_money";
                }
                case "claim_items" -> {
                    int count = collect(player);
                    yield count > 0 ? "gui.contracts.items_claimed" : "gui.contracts.nothing_items";
                }
                // The page number is carried in the quantity field. Negative values become 0, and
                // `snapshot` applies the upper bound.
                case "page" -> { session.page = Math.max(0, packet.quantity()); yield ""; }
                case "refresh" -> { flushProgress(player); yield ""; }
                default -> throw new IllegalArgumentException("gui.contracts.invalid_request");
            };
            send(player, message);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            // After a failed operation, the session is checked again first. If it is no longer
            // valid, the screen is closed with that reason instead of showing the original error.
            // If building or sending the error snapshot itself fails, the screen is closed as
            // well.
            try { requireSession(player); }
            catch (IllegalArgumentException | IllegalStateException invalid) { close(player, errorMessage(invalid)); return; }
            try { send(player, errorMessage(ex)); }
            catch (RuntimeException invalid) { close(player, errorMessage(invalid)); }
        }
    }

    /**
     * Publishes a player-funded contract. The reputation requirement and item id are checked
     * first. The contract is then created on the ledger copy, the reward is taken from the player,
     * and only then is the copy committed, so a failed debit leaves the stored ledger untouched.
     */
    public static Ledger.Contract publish(ServerPlayer player, String title, String itemId, int quantity, long reward) {
        requireThread(player);
        ContractsApi.Policy policy = ContractsApi.policy(player.server);
        requireReputation(player, policy);
        Item item = item(itemId);
        if (item == Items.AIR) throw new IllegalArgumentException("O ar não pode ser entregue.");
        ContractsData data = ContractsData.get(player.server);
        Ledger next = copy(data.ledger);
        Ledger.Currency currency = currency();
        // The player is both author and issuer. Reputation reward and daily reputation limit are 0
        // for player-funded contracts, unlike the kingdom contracts made by `publishPublic`.
        var contract = next.publish(UUID.randomUUID(), player.getUUID(), player.getGameProfile().getName(),
                title, itemId, quantity, reward, currency, Ledger.Funding.PLAYER,
                player.getUUID(), policy.taxBasisPoints(), 0, 0);
        // The debit follows `next.publish`, so anything that call rejects is refused before the
        // player is charged.
        debit(player, reward, currency);
        commit(data, next, player);
        NotificationsBridge.notify(player, "contract", Component.translatable(
                "notification.contracts.published", contract.title()));
        return contract;
    }

    /**
     * Completes a contract for the delivering player. It settles the ledger copy, takes the
     * requested items from the inventory, and commits. Pending progress is flushed afterwards so
     * the completion's reputation and missions reach the Chronicles profile at once when it is
     * available.
     */
    public static void complete(ServerPlayer player, UUID id) {
        requireThread(player);
        ContractsData data = ContractsData.get(player.server);
        Ledger next = copy(data.ledger);
        // The settlement day is the current UTC epoch day. For kingdom contracts it may be raised
        // by the daily ledger below.
        long day = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        int reputation = 0;
        // Only kingdom-funded contracts consult the daily ledger. For player contracts the
        // reputation passed to `next.complete` stays 0.
        if (contract(next, id).funding() == Ledger.Funding.KINGDOM) {
            try {
                var daily = DailyData.get(player.getServer());
                daily.available();
                // DailyRules.DAY is milliseconds per day. A high-water mark of 172_800_000 gives
                // day 2, so a kingdom completion never uses a day earlier than the daily ledger has
                // already reached.
                day = Math.max(day, Math.floorDiv(daily.ledger.highWater, DailyRules.DAY));
                reputation = daily.ledger.reputation(player.getUUID(), System.currentTimeMillis());
            } catch (RuntimeException | LinkageError unavailable) {
                reputation = 100;
                ContractsMod.LOG.warn("Daily reputation is unavailable; public delivery and money remain usable with no additional reputation");
            }
        }
        next.complete(id, player.getUUID(), day, reputation);
        // The contract is read again from the ledger after `complete`, so the title, item,
        // quantity and net reward used below come from the settled entry.
        Ledger.Contract contract = next.list().stream().filter(c -> c.id().equals(id)).findFirst().orElseThrow();
        List<ItemStack> inventory = inventory(player);
        // `remove` throws `insufficient_items` when the player holds too few plain stacks. Because
        // that happens before `apply` and `commit`, neither the inventory nor the stored ledger
        // change.
        remove(inventory, item(contract.item()), contract.quantity());
        apply(player, inventory);
        commit(data, next, player);
        flushProgress(player);
        NotificationsBridge.notify(player, "contract", Component.translatable(
                "notification.contracts.completed", contract.title(), money(contract.netReward(), contract.currency())));
        // The author is only notified when online. Kingdom contracts use `Ledger.KINGDOM_ACCOUNT`
        // as author, which is looked up like any other UUID.
        ServerPlayer author = player.server.getPlayerList().getPlayer(contract.author());
        if (author != null)
            NotificationsBridge.notify(author, "contract", Component.translatable("notification.contracts.delivery", contract.title()));
    }

    /**
     * Cancels a player-funded contract. Kingdom contracts are refused here and must go through
     * `cancelPublic`.
     */
    public static void cancel(ServerPlayer player, UUID id) {
        requireThread(player);
        ContractsData data = ContractsData.get(player.server);
        Ledger next = copy(data.ledger);
        if (contract(next, id).funding() == Ledger.Funding.KINGDOM)
            throw new IllegalStateException("gui.contracts.public_only");
        // The title is captured before `cancel` so that the notification can still name the
        // contract afterwards.
        Ledger.Contract cancelled = contract(next, id);
        next.cancel(id, player.getUUID());
        commit(data, next, player);
        NotificationsBridge.notify(player, "contract", Component.translatable(
                "notification.contracts.cancelled", cancelled.title()));
    }

    /**
     * Pays out a player's pending credit in one currency and returns how much was paid. It returns
     * 0 without touching the ledger when nothing is pending or nothing fits.
     */
    public static long claimMoney(ServerPlayer player, Ledger.Currency currency) {
        requireThread(player);
        ContractsData data = ContractsData.get(player.server);
        long pending = data.ledger.credits(player.getUUID(), currency);
        if (pending == 0L) return 0L;
        Ledger next = copy(data.ledger);
        long amount;
        if (currency == Ledger.Currency.CHRONICLES) {
            // Credit is capped so the balance never passes MAX_CENTS. With a balance of
            // 899_999_999_999_999_900 and 500 pending, only 100 is paid and 400 stays as credit.
            amount = Math.min(pending, ChroniclesBridge.MAX_CENTS - ChroniclesBridge.balance(player));
            if (amount == 0L) return 0L;
            next.takeCredit(player.getUUID(), currency, amount);
            ChroniclesBridge.credit(player, amount);
        } else {
            // Emerald credit is paid only as far as free or partly filled inventory slots allow.
            // For example, 100 pending emeralds with room for 70 pay 70 and leave 30 as credit.
            List<ItemStack> inventory = inventory(player);
            amount = insert(inventory, Items.EMERALD, pending);
            if (amount == 0L) return 0L;
            next.takeCredit(player.getUUID(), currency, amount);
            apply(player, inventory);
        }
        commit(data, next, player);
        NotificationsBridge.notify(player, "money", Component.translatable(
                "notification.contracts.claimed", money(amount, currency)));
        return amount;
    }

    /**
     * Collects the calling player's delivered items into their own inventory and returns how many
     * items were moved.
     */
    public static int collect(ServerPlayer player) {
        requireThread(player);
        return collect(player, player.getUUID());
    }

    /**
     * Moves deliveries owed to `recipient` into `player`'s inventory, as far as space allows.
     * Deliveries whose item id no longer parses or is no longer registered are skipped and stay in
     * the ledger. A partly inserted delivery keeps its remainder.
     */
    private static int collect(ServerPlayer player, UUID recipient) {
        ContractsData data = ContractsData.get(player.server);
        Ledger next = copy(data.ledger);
        List<ItemStack> inventory = inventory(player);
        int collected = 0;
        // Iterates the stored ledger's deliveries while recording the takes on the copy, so the
        // list being looped over is not the one being changed.
        for (Ledger.Delivery delivery : data.ledger.deliveries(recipient)) {
            ResourceLocation key = ResourceLocation.tryParse(delivery.item());
            if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) continue;
            Item item = BuiltInRegistries.ITEM.get(key);
            int count = insert(inventory, item, delivery.quantity());
            if (count > 0) {
                next.takeDelivery(recipient, delivery.item(), count);
                collected += count;
            }
        }
        // The inventory and ledger are written only when at least one item moved, so an empty
        // collect changes nothing.
        if (collected > 0) { apply(player, inventory); commit(data, next, player); }
        return collected;
    }

    /**
     * Publishes a kingdom-funded contract for a manager. The item id is validated by `item` and
     * its result discarded. The reward is taken from the kingdom account's credit on the same
     * ledger copy before commit.
     */
    public static Ledger.Contract publishPublic(ServerPlayer manager, String title, String itemId, int quantity, long reward) {
        requireThread(manager); ContractsApi.requireManager(manager);
        ContractsApi.Policy policy = ContractsApi.policy(manager.server); item(itemId);
        ContractsData data = ContractsData.get(manager.server); Ledger next = copy(data.ledger);
        Ledger.Contract contract = next.publish(UUID.randomUUID(), Ledger.KINGDOM_ACCOUNT, "Kingdom", title, itemId,
                quantity, reward, currency(), Ledger.Funding.KINGDOM, manager.getUUID(), policy.taxBasisPoints(),
                policy.reputationPerPublicContract(), policy.dailyReputationLimit());
        next.takeCredit(Ledger.KINGDOM_ACCOUNT, contract.currency(), reward); commit(data, next, manager);
        NotificationsBridge.notify(manager, "contract", Component.translatable(
                "notification.contracts.public_published", contract.title())); return contract;
    }

    /**
     * Moves currency from a donor into the kingdom account. It requires the treasury to be
     * available, the current currency, and an amount from 1 to 900_000_000_000_000_000 inclusive.
     * The donor is debited before commit, so a failed debit leaves the ledger as it was.
     */
    public static void depositKingdom(ServerPlayer donor, long amount, String currencyName) {
        requireThread(donor);
        if (!ContractsApi.treasuryAvailable()) throw new IllegalStateException("gui.contracts.treasury_unavailable");
        ContractsApi.policy(donor.server);
        Ledger.Currency currency = Ledger.Currency.valueOf(currencyName);
        if (currency != currency()) throw new IllegalArgumentException("gui.contracts.currency_changed");
        if (amount < 1L || amount > 900_000_000_000_000_000L) throw new IllegalArgumentException("Invalid treasury deposit amount");
        ContractsData data = ContractsData.get(donor.server); Ledger next = copy(data.ledger);
        next.addCredit(Ledger.KINGDOM_ACCOUNT, currency, amount);
        debit(donor, amount, currency); commit(data, next, donor);
    }

    /**
     * Read-only query, so only the server thread is checked, with no player session. An unknown
     * currency name throws `IllegalArgumentException` from `valueOf`.
     */
    public static long kingdomBalance(MinecraftServer server, String currencyName) {
        ContractsApi.requireServerThread(server);
        return ContractsData.get(server).ledger.credits(Ledger.KINGDOM_ACCOUNT, Ledger.Currency.valueOf(currencyName));
    }

    public static List<Ledger.Delivery> kingdomDeliveries(MinecraftServer server) {
        ContractsApi.requireServerThread(server);
        return ContractsData.get(server).ledger.deliveries(Ledger.KINGDOM_ACCOUNT);
    }

    /**
     * Cancels a kingdom-funded contract on the manager's behalf, with the kingdom account as the
     * cancelling party. Player contracts are refused with `public_only`.
     */
    public static void cancelPublic(ServerPlayer manager, UUID id) {
        requireThread(manager); ContractsApi.requireManager(manager);
        ContractsData data = ContractsData.get(manager.server); Ledger next = copy(data.ledger);
        if (contract(next, id).funding() != Ledger.Funding.KINGDOM) throw new IllegalArgumentException("gui.contracts.public_only");
        Ledger.Contract cancelled = contract(next, id); next.cancel(id, Ledger.KINGDOM_ACCOUNT); commit(data, next, manager);
        NotificationsBridge.notify(manager, "contract", Component.translatable(
                "notification.contracts.public_cancelled", cancelled.title()));
    }

    /**
     * Same as `collect` for a player, but the deliveries owed to the kingdom account go into the
     * manager's inventory.
     */
    public static int collectKingdom(ServerPlayer manager) {
        requireThread(manager); ContractsApi.requireManager(manager);
        return collect(manager, Ledger.KINGDOM_ACCOUNT);
    }

    /**
     * Returns the first contract with the given id. A missing id throws with the message that
     * `errorMessage` maps to `gui.contracts.unavailable`.
     */
    private static Ledger.Contract contract(Ledger ledger, UUID id) {
        return ledger.list().stream().filter(c -> c.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Contract does not exist"));
    }

    /**
     * Chronicles amounts are cents shown with a comma: 12345 becomes "123,45 €" and 7 becomes
     * "0,07 €". Emerald amounts are passed as a plain count into a translated string.
     */
    private static Component money(long amount, Ledger.Currency currency) {
        return currency == Ledger.Currency.CHRONICLES
                ? Component.literal(String.format(Locale.ROOT, "%d,%02d €", amount / 100L, amount % 100L))
                : Component.translatable("notification.contracts.emeralds", Long.toString(amount));
    }

    /**
     * A minimum reputation of 0 disables the check. Any other minimum requires the Chronicles
     * bridge to be loaded and the player's profile to be available before the reputation is
     * compared.
     */
    private static void requireReputation(ServerPlayer player, ContractsApi.Policy policy) {
        if (policy.minimumReputation() == 0) return;
        if (!ChroniclesBridge.loaded() || !ChroniclesBridge.available(player)) {
            throw new IllegalStateException("gui.contracts.profile_required");
        }
        if (ChroniclesBridge.reputation(player) < policy.minimumReputation()) {
            throw new IllegalStateException("gui.contracts.reputation_required");
        }
    }

    /**
     * Chronicles debits go through the bridge. Emerald debits remove plain emeralds from an
     * inventory copy and write it back, throwing `insufficient_items` when the player holds too
     * few.
     */
    private static void debit(ServerPlayer player, long amount, Ledger.Currency currency) {
        if (currency == Ledger.Currency.CHRONICLES) ChroniclesBridge.debit(player, amount);
        else {
            List<ItemStack> inventory = inventory(player);
            remove(inventory, Items.EMERALD, amount); apply(player, inventory);
        }
    }

    /**
     * Pushes reputation and mission counts that the ledger holds for the player to the Chronicles
     * profile. Progress stays pending when there is none, when the profile is unavailable, or when
     * the bridge throws. Failures are logged instead of propagated, so opening a board or
     * completing a contract is not blocked by them.
     */
    private static void flushProgress(ServerPlayer player) {
        ContractsData data = ContractsData.get(player.server);
        Ledger.Progress pending = data.ledger.pendingProgress(player.getUUID());
        if (pending.reputation() == 0 && pending.missions() == 0) return;
        try {
            if (!ChroniclesBridge.available(player)) return;
            Ledger next = copy(data.ledger);
            next.takeProgress(player.getUUID(), pending);
            // The bridge is called before `commit`, so an exception from it leaves the pending
            // progress in the stored ledger for a later flush.
            ChroniclesBridge.applyProgress(player, pending.reputation(), pending.missions());
            commit(data, next, player);
        } catch (RuntimeException | LinkageError ex) {
            ContractsMod.LOG.warn("Contract progress remains pending for {}", player.getUUID(), ex);
        }
    }

    /**
     * Chosen again on every call: Chronicles money whenever that bridge is loaded, emeralds
     * otherwise.
     */
    private static Ledger.Currency currency() {
        return ChroniclesBridge.loaded() ? Ledger.Currency.CHRONICLES : Ledger.Currency.EMERALD;
    }

    private static Ledger copy(Ledger ledger) { return ledger.copy(); }

    /**
     * Installs the ledger copy as the stored ledger, marks the saved data dirty so it is written
     * on the next save, then syncs the player's open container. A sync failure is only logged,
     * because the ledger change has already been made at that point.
     */
    private static void commit(ContractsData data, Ledger next, ServerPlayer player) {
        data.ledger = next;
        data.setDirty();
        try { player.containerMenu.broadcastChanges(); }
        catch (RuntimeException ex) {
            ContractsMod.LOG.warn("Contract settled, but inventory synchronization failed for {}", player.getUUID(), ex);
        }
    }

    /**
     * Rejects a null player, a player without a server, calls made off the server thread, and
     * spectators, with fixed messages.
     */
    private static void requireThread(ServerPlayer player) {
        if (player == null || player.getServer() == null || !player.getServer().isSameThread()) {
            throw new IllegalStateException("Os contratos só podem ser usados na thread principal do servidor.");
        }
        if (player.isSpectator())
            throw new IllegalStateException("Espectadores não podem alterar contratos.");
    }

    /**
     * Accepts only ids that parse and name a registered item other than air. An id such as "not an
     * id" or an unknown item fails with the same message.
     */
    private static Item item(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null || !BuiltInRegistries.ITEM.containsKey(key) || BuiltInRegistries.ITEM.get(key) == Items.AIR) {
            throw new IllegalArgumentException("Indica um objeto válido, por exemplo minecraft:oak_log.");
        }
        return BuiltInRegistries.ITEM.get(key);
    }

    /**
     * Copies every stack of the main inventory list. `remove` and `insert` work on these copies,
     * and nothing reaches the player until `apply` writes them back.
     */
    private static List<ItemStack> inventory(ServerPlayer player) {
        return player.getInventory().items.stream().map(ItemStack::copy).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * A stack counts only when it has the same item and the same components as a fresh stack of
     * that item, so renamed or otherwise changed stacks are neither counted, removed nor merged
     * into.
     */
    private static boolean plain(ItemStack stack, Item item) {
        return !stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, new ItemStack(item));
    }

    private static long count(List<ItemStack> inventory, Item item) {
        return inventory.stream().filter(stack -> plain(stack, item)).mapToLong(ItemStack::getCount).sum();
    }

    /**
     * Checks the total first and throws before shrinking anything, so the list is never left
     * partly reduced. Zero or negative amounts are refused as well.
     */
    private static void remove(List<ItemStack> inventory, Item item, long amount) {
        if (amount < 1L || count(inventory, item) < amount) throw new IllegalStateException("gui.contracts.insufficient_items");
        long remaining = amount;
        for (ItemStack stack : inventory) {
            if (!plain(stack, item)) continue;
            // The cast is within int range because `take` is at most the stack's own count.
            int take = (int) Math.min(remaining, stack.getCount());
            stack.shrink(take);
            remaining -= take;
            if (remaining == 0L) break;
        }
    }

    /**
     * Tops up matching plain stacks first, then fills empty slots with new stacks, and returns how
     * many items were placed. For example, 10 emeralds with one stack of 60 (max 64) and one empty
     * slot add 4 to the stack, create a stack of 6, and return 10.
     */
    private static int insert(List<ItemStack> inventory, Item item, long amount) {
        ItemStack prototype = new ItemStack(item);
        // Guards against items whose fresh stack is empty, which could never be placed.
        if (prototype.isEmpty()) return 0;
        long remaining = amount;
        for (ItemStack stack : inventory) {
            if (!plain(stack, item)) continue;
            int add = (int) Math.min(remaining, Math.max(0, stack.getMaxStackSize() - stack.getCount()));
            stack.grow(add); remaining -= add;
            if (remaining == 0L) return (int) amount;
        }
        for (int i = 0; i < inventory.size() && remaining > 0L; i++) {
            if (inventory.get(i).isEmpty()) {
                int add = (int) Math.min(remaining, prototype.getMaxStackSize());
                inventory.set(i, new ItemStack(item, add));
                remaining -= add;
            }
        }
        // When space runs out, the shortfall is not reported separately. Callers keep it as credit
        // or as an undelivered remainder.
        return (int) (amount - remaining);
    }

    /**
     * Writes the edited copies back slot by slot, relying on the list having the same size and
     * order as the live main inventory, then marks the inventory changed.
     */
    private static void apply(ServerPlayer player, List<ItemStack> inventory) {
        for (int i = 0; i < inventory.size(); i++) player.getInventory().items.set(i, inventory.get(i));
        player.getInventory().setChanged();
    }

    /**
     * Builds the JSON the board screen renders. It throws through `requireSession` when the
     * session is no longer valid, which `send` passes on to its callers.
     */
    public static String snapshot(ServerPlayer player, String message) {
        requireSession(player);
        ContractsData data = ContractsData.get(player.server);
        Session session = SESSIONS.get(player.getUUID());
        // Only open contracts are listed. The order of `list()` is reversed before paging.
        List<Ledger.Contract> open = new ArrayList<>(data.ledger.list().stream()
                .filter(c -> c.status() == Ledger.Status.OPEN).toList());
        Collections.reverse(open);
        // Rounds up and keeps at least one page: 17 open contracts give (17 + 7) / 8 = 3 pages,
        // and none give 1 page.
        int pages = Math.max(1, (open.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // A stored page of 5 with 3 pages becomes 2. Page 2 then shows contracts 16 up to
        // `open.size()`.
        int page = Math.min(session == null ? 0 : session.page, pages - 1);
        if (session != null) session.page = page;
        Ledger.Currency currency = currency();
        // With emeralds, the wallet is the count of plain emeralds in the inventory. With
        // Chronicles it starts at 0 and is replaced by the bridge balance below when the profile
        // is available.
        long wallet = currency == Ledger.Currency.EMERALD ? count(inventory(player), Items.EMERALD) : 0L;
        boolean profileAvailable = currency == Ledger.Currency.EMERALD;
        if (currency == Ledger.Currency.CHRONICLES) {
            try {
                if (ChroniclesBridge.available(player)) {
                    wallet = ChroniclesBridge.balance(player);
                    profileAvailable = true;
                } else if (message.isBlank()) {
                    message = "gui.contracts.profile_required";
                }
            } catch (IllegalStateException ex) {
                if (message.isBlank()) message = ex.getMessage();
            }
        }
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("me", player.getUUID().toString());
        state.put("currency", currency.name());
        state.put("wallet", wallet);
        state.put("emeraldCredit", data.ledger.credits(player.getUUID(), Ledger.Currency.EMERALD));
        state.put("chroniclesCredit", data.ledger.credits(player.getUUID(), Ledger.Currency.CHRONICLES));
        state.put("page", page);
        state.put("pages", pages);
        state.put("message", message);
        state.put("contracts", open.subList(page * PAGE_SIZE, Math.min(open.size(), (page + 1) * PAGE_SIZE))
                .stream().map(ContractsService::contractState).toList());
        // -1 marks a reputation that could not be read.
        int reputation = -1;
        try { if (ChroniclesBridge.available(player)) reputation = ChroniclesBridge.reputation(player); }
        catch (RuntimeException | LinkageError e) { /* Reputation stays unknown (-1) when the profile cannot be read. */ }
        // Starts from the default policy so that the fields below still have values if loading the
        // server policy throws.
        ContractsApi.Policy policy = ContractsApi.Policy.DEFAULT;
        String publicationReason = profileAvailable ? "" : "gui.contracts.profile_required";
        boolean canPublish = profileAvailable;
        try {
            policy = ContractsApi.policy(player.server);
            // With an unknown reputation (-1), any positive minimum blocks publishing with
            // `profile_required`. A known but low reputation gives `reputation_required` instead.
            if (policy.minimumReputation() > 0 && reputation < policy.minimumReputation()) {
                canPublish = false;
                publicationReason = reputation < 0 ? "gui.contracts.profile_required" : "gui.contracts.reputation_required";
            }
        } catch (RuntimeException | LinkageError ex) {
            canPublish = false;
            publicationReason = "gui.contracts.treasury_unavailable";
        }
        Ledger.Progress pending = data.ledger.pendingProgress(player.getUUID());
        state.put("reputation", reputation);
        state.put("requiredReputation", policy.minimumReputation());
        state.put("canPublish", canPublish);
        state.put("treasuryAvailable", ContractsApi.treasuryAvailable());
        state.put("publicationReason", publicationReason);
        state.put("taxBasisPoints", policy.taxBasisPoints());
        state.put("reputationPending", pending.reputation());
        state.put("missionsPending", pending.missions());
        // At most the first 9 pending deliveries are sent to the client.
        state.put("deliveries", data.ledger.deliveries(player.getUUID()).stream().limit(9).toList());
        return JSON.toJson(state);
    }

    /**
     * Flattens a contract into an ordered map for Gson. The worker key is left out when no worker
     * is set.
     */
    private static Map<String, Object> contractState(Ledger.Contract contract) {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("id", contract.id());
        state.put("author", contract.author());
        state.put("authorName", contract.authorName());
        state.put("title", contract.title());
        state.put("item", contract.item());
        state.put("quantity", contract.quantity());
        state.put("reward", contract.reward());
        state.put("currency", contract.currency());
        state.put("status", contract.status());
        if (contract.worker() != null) state.put("worker", contract.worker());
        state.put("funding", contract.funding());
        state.put("issuer", contract.issuer());
        state.put("taxBasisPoints", contract.taxBasisPoints());
        state.put("tax", contract.tax());
        state.put("netReward", contract.netReward());
        state.put("reputationReward", contract.reputationReward());
        state.put("dailyReputationLimit", contract.dailyReputationLimit());
        return state;
    }

    /**
     * Any exception from `snapshot`, including a failed session check, propagates to the caller.
     */
    private static void send(ServerPlayer player, String message) {
        ContractsNetwork.send(player, snapshot(player, message));
    }

    /**
     * The session is removed first, so no later action can use it even if the close packet cannot
     * be sent. The reason is also shown in chat as a translatable component.
     */
    private static void close(ServerPlayer player, String message) {
        logout(player.getUUID());
        try { ContractsNetwork.send(player, JSON.toJson(Map.of("close", true, "message", message))); }
        catch (RuntimeException ex) { ContractsMod.LOG.debug("Could not close contract screen for {}", player.getUUID(), ex); }
        player.displayClientMessage(Component.translatable(message), false);
    }

    /**
     * `String.valueOf` turns a null message into "null", so the switch never receives null. Null
     * messages then fall through to the Portuguese fallback.
     */
    private static String errorMessage(RuntimeException exception) {
        // Maps known ledger exception texts to translation keys. Any other message is passed
        // through unchanged, whether it is already a key or plain text.
        return switch (String.valueOf(exception.getMessage())) {
            case "You already have 16 open contracts" -> "gui.contracts.too_many";
            case "The contract archive is full of open contracts" -> "gui.contracts.archive_full";
            case "Contract does not exist" -> "gui.contracts.unavailable";
            case "Contract is no longer open" -> "gui.contracts.settled";
            case "Authors cannot complete their own contracts" -> "gui.contracts.own_contract";
            case "Only the author can cancel this contract" -> "gui.contracts.only_author";
            default -> Objects.toString(exception.getMessage(), "Não foi possível concluir a operação.");
        };
    }
}
