/*
 * Keeps a board of delivery contracts, each asking for a quantity of a namespaced item against a
 * reward in one currency, plus the claimable balances, delivered materials and pending progress
 * that contracts produce. publish adds an open contract. complete credits the worker the net
 * reward and the kingdom account the tax, and adds the items to the author's delivery storage.
 * complete also accrues daily-capped reputation and a mission count for kingdom-funded work, while
 * cancel refunds the full reward to the author. The take methods drain those stores, and zero
 * entries are removed so the maps hold only positive amounts. The snapshot methods and the
 * restoring constructor round-trip this state, and copy chains them to build an independent
 * Ledger.
 */
package pt.contracts.domain;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Thread-safe contract state and reconciliation logic. It depends on no Minecraft-loader API.
 * Every public method performs one consistent operation under one intrinsic lock.
 */
public final class Ledger {
    /**
     * Bounds checked by Contract, publish and the restoring constructor.
     */
    public static final int MAX_QUANTITY = 4096;
    public static final long MAX_REWARD = 1_000_000_000L;
    public static final int MAX_OPEN_PER_AUTHOR = 16;
    public static final int MAX_CONTRACTS = 2048;
    public static final int MAX_ITEM_ID_LENGTH = 128;
    /**
     * Upper bound for Progress.missions; complete clamps the counter here rather than failing.
     */
    public static final int MAX_PENDING_MISSIONS = 1_000_000;
    /**
     * Fixed account that is the author of every kingdom-funded contract and that receives the tax
     * from every completion, whatever the funding.
     */
    public static final UUID KINGDOM_ACCOUNT = new UUID(0L, 1L);
    /**
     * Lowercase namespace, a colon, then a path that may contain slashes; "minecraft:oak_log"
     * matches, while "Minecraft:Oak" and "oak_log" do not.
     */
    private static final Pattern ITEM_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    public enum Currency { EMERALD, CHRONICLES }
    public enum Status { OPEN, COMPLETED, CANCELLED }
    public enum Funding { PLAYER, KINGDOM }
    /**
     * Immutable; status changes are made by building a new instance and replacing the map entry
     * under the same ID.
     */
    public record Contract(
            UUID id, UUID author, String authorName, String title, String item,
            int quantity, long reward, Currency currency, Status status, UUID worker,
            Funding funding, UUID issuer, int taxBasisPoints, int reputationReward,
            int dailyReputationLimit) {
        /**
         * Shortcut for a player-funded contract: the issuer is the author, and tax, reputation and
         * daily limit are zero.
         */
        public Contract(UUID id, UUID author, String authorName, String title, String item,
                        int quantity, long reward, Currency currency, Status status, UUID worker) {
            this(id, author, authorName, title, item, quantity, reward, currency,
                    status, worker, Funding.PLAYER, author, 0, 0, 0);
        }
        /**
         * Canonical constructor; it rejects any invalid combination, and the text and itemId
         * checks replace the name, title and item with their trimmed or checked values.
         */
        public Contract(UUID id, UUID author, String authorName, String title, String item,
                        int quantity, long reward, Currency currency, Status status, UUID worker,
                        Funding funding, UUID issuer, int taxBasisPoints, int reputationReward,
                        int dailyReputationLimit) {
            require(id, "Contract ID");
            require(author, "Author");
            authorName = text(authorName, "Author name", 64);
            title = text(title, "Title", 64);
            item = itemId(item);
            if (quantity < 1 || quantity > MAX_QUANTITY) {
                throw new IllegalArgumentException("Quantity must be between 1 and " + MAX_QUANTITY);
            }
            if (reward < 1L || reward > MAX_REWARD) {
                throw new IllegalArgumentException("Reward must be between 1 and " + MAX_REWARD);
            }
            Ledger.require(currency, "Currency");
            Ledger.require(status, "Status");
            Ledger.require(funding, "Funding");
            Ledger.require(issuer, "Issuer");
            if (taxBasisPoints < 0 || taxBasisPoints > 10_000) {
                throw new IllegalArgumentException("Tax must be between 0 and 10000 basis points");
            }
            if (reputationReward < 0 || reputationReward > 100 || dailyReputationLimit < 0
                    || dailyReputationLimit > 100) {
                throw new IllegalArgumentException("Reputation reward and daily limit must be between 0 and 100");
            }
            // Kingdom contracts must be authored by KINGDOM_ACCOUNT on behalf of some other
            // issuer. Player contracts must be issued by their author and may carry tax but no
            // reputation.
            if (funding == Funding.KINGDOM) {
                if (!KINGDOM_ACCOUNT.equals(author) || KINGDOM_ACCOUNT.equals(issuer)) {
                    throw new IllegalArgumentException("Public contracts require the kingdom account and a player issuer");
                }
            } else if (!author.equals(issuer) || reputationReward != 0 || dailyReputationLimit != 0) {
                throw new IllegalArgumentException("Private contracts require their author as issuer and cannot award progress");
            }
            // A worker is present exactly when the contract is completed, so open and cancelled
            // contracts always carry null.
            if (status == Status.COMPLETED) {
                Ledger.require(worker, "Completed contract worker");
                if (author.equals(worker)) throw new IllegalArgumentException("Authors cannot complete their own contracts");
            } else if (worker != null) {
                throw new IllegalArgumentException("Only completed contracts can have a worker");
            }
            this.id = id;
            this.author = author;
            this.authorName = authorName;
            this.title = title;
            this.item = item;
            this.quantity = quantity;
            this.reward = reward;
            this.currency = currency;
            this.status = status;
            this.worker = worker;
            this.funding = funding;
            this.issuer = issuer;
            this.taxBasisPoints = taxBasisPoints;
            this.reputationReward = reputationReward;
            this.dailyReputationLimit = dailyReputationLimit;
        }

        /**
         * Integer division truncates, so a reward of 999 at 250 basis points gives 249750 / 10000
         * = 24 tax and 975 net. The product is at most 10^13, which fits in a long.
         */
        public long tax() { return reward * taxBasisPoints / 10_000L; }
        public long netReward() { return reward - tax(); }
    }
    /**
     * Reputation and missions earned by kingdom work and waiting to be claimed through
     * takeProgress.
     */
    public record Progress(int reputation, int missions) {
        public Progress {
            if (reputation < 0 || reputation > 100 || missions < 0
                    || missions > MAX_PENDING_MISSIONS) {
                throw new IllegalArgumentException("Pending progress is outside the supported limits");
            }
        }
    }
    /**
     * The reputation already granted on one epoch day, used by complete to enforce each contract's
     * daily limit.
     */
    public record DailyProgress(long day, int reputation) {
        public DailyProgress {
            if (reputation < 0 || reputation > 100) {
                throw new IllegalArgumentException("Daily reputation must be between 0 and 100");
            }
        }
    }
    /**
     * The item goes through the same namespaced-ID check as contracts; the quantity has no upper
     * bound here.
     */
    public record Delivery(String item, int quantity) {
        public Delivery {
            item = itemId(item);
            if (quantity < 1) throw new IllegalArgumentException("Delivery quantity must be positive");
        }
    }

    /**
     * Insertion-ordered so publish can evict the oldest finished contract. Replacing an existing
     * key keeps its position, so completing or cancelling does not reorder entries.
     */
    private final Map<UUID, Contract> contracts = new LinkedHashMap<>();
    /**
     * Claimable balances per recipient; a zero balance is removed rather than stored.
     */
    private final Map<UUID, EnumMap<Currency, Long>> credits = new HashMap<>();
    /**
     * Materials per author, keyed by item, that completions have delivered and that are not yet
     * claimed.
     */
    private final Map<UUID, Map<String, Integer>> deliveries = new HashMap<>();
    private final Map<UUID, Progress> progress = new HashMap<>();
    private final Map<UUID, DailyProgress> daily = new HashMap<>();

    /**
     * Starts empty.
     */
    public Ledger() {
    }

    /**
     * Restores a ledger that has no saved progress or daily data.
     */
    public Ledger(List<Contract> restoredContracts,
                  Map<UUID, Map<Currency, Long>> restoredCredits,
                  Map<UUID, List<Delivery>> restoredDeliveries) {
        this(restoredContracts, restoredCredits, restoredDeliveries, Map.of(), Map.of());
    }

    /**
     * Rebuilds state from snapshots and applies the same limits as live operations. Duplicates and
     * non-positive credits fail the whole restore, while empty credit maps, empty delivery lists
     * and all-zero progress are dropped. This keeps the rule that stored entries are non-empty.
     */
    public Ledger(List<Contract> restoredContracts,
                  Map<UUID, Map<Currency, Long>> restoredCredits,
                  Map<UUID, List<Delivery>> restoredDeliveries,
                  Map<UUID, Progress> restoredProgress,
                  Map<UUID, DailyProgress> restoredDaily) {
        require(restoredContracts, "Contracts");
        require(restoredCredits, "Credits");
        require(restoredDeliveries, "Deliveries");
        require(restoredProgress, "Progress");
        require(restoredDaily, "Daily progress");
        if (restoredContracts.size() > MAX_CONTRACTS) {
            throw new IllegalArgumentException("Too many saved contracts");
        }
        Map<UUID, Integer> openPerAuthor = new HashMap<>();
        for (Contract contract : restoredContracts) {
            require(contract, "Saved contract");
            // putIfAbsent inserts and detects a duplicate ID in one step; the list order becomes
            // the eviction order.
            if (this.contracts.putIfAbsent(contract.id(), contract) != null) {
                throw new IllegalArgumentException("Duplicate saved contract ID: " + contract.id());
            }
            // Counts open contracts per author, so a seventeenth open contract from the same
            // author fails.
            if (contract.status() == Status.OPEN
                    && openPerAuthor.merge(contract.author(), 1, Integer::sum) > MAX_OPEN_PER_AUTHOR) {
                throw new IllegalArgumentException("Too many open saved contracts for one author");
            }
        }
        for (var recipientEntry : restoredCredits.entrySet()) {
            require(recipientEntry.getKey(), "Credit recipient");
            require(recipientEntry.getValue(), "Currency balances");
            EnumMap<Currency, Long> balances = new EnumMap<>(Currency.class);
            for (var balance : recipientEntry.getValue().entrySet()) {
                require(balance.getKey(), "Credit currency");
                require(balance.getValue(), "Credit amount");
                if (balance.getValue() < 1L) {
                    throw new IllegalArgumentException("Saved credit amounts must be positive");
                }
                balances.put(balance.getKey(), balance.getValue());
            }
            if (!balances.isEmpty()) this.credits.put(recipientEntry.getKey(), balances);
        }
        for (var recipientEntry : restoredProgress.entrySet()) {
            require(recipientEntry.getKey(), "Progress recipient");
            require(recipientEntry.getValue(), "Pending progress");
            if (recipientEntry.getValue().reputation() != 0 || recipientEntry.getValue().missions() != 0) {
                this.progress.put(recipientEntry.getKey(), recipientEntry.getValue());
            }
        }
        for (var recipientEntry : restoredDaily.entrySet()) {
            require(recipientEntry.getKey(), "Daily progress recipient");
            require(recipientEntry.getValue(), "Daily progress");
            this.daily.put(recipientEntry.getKey(), recipientEntry.getValue());
        }
        for (var recipientEntry : restoredDeliveries.entrySet()) {
            require(recipientEntry.getKey(), "Delivery recipient");
            require(recipientEntry.getValue(), "Saved deliveries");
            Map<String, Integer> items = new LinkedHashMap<>();
            for (Delivery delivery : recipientEntry.getValue()) {
                require(delivery, "Saved delivery");
                if (items.putIfAbsent(delivery.item(), delivery.quantity()) != null) {
                    throw new IllegalArgumentException("Duplicate saved delivery item: " + delivery.item());
                }
            }
            if (!items.isEmpty()) this.deliveries.put(recipientEntry.getKey(), items);
        }
    }

    /**
     * Publishes a player-funded contract with no tax or reputation.
     */
    public synchronized Contract publish(
            UUID id, UUID author, String authorName, String title, String item,
            int quantity, long reward, Currency currency) {
        return publish(id, author, authorName, title, item, quantity, reward, currency,
                Funding.PLAYER, author, 0, 0, 0);
    }

    /**
     * Building the record first runs every field check before the ledger is consulted. Nothing
     * changes until all checks, including eviction, have passed.
     */
    public synchronized Contract publish(
            UUID id, UUID author, String authorName, String title, String item,
            int quantity, long reward, Currency currency, Funding funding, UUID issuer,
            int taxBasisPoints, int reputationReward, int dailyReputationLimit) {
        Contract contract = new Contract(
                id, author, authorName, title, item, quantity, reward,
                currency, Status.OPEN, null, funding, issuer, taxBasisPoints,
                reputationReward, dailyReputationLimit);
        if (contracts.containsKey(id)) throw new IllegalArgumentException("Contract ID already exists");
        // A linear count. All kingdom contracts share KINGDOM_ACCOUNT as author, so they share a
        // single limit of 16 open contracts across every issuer.
        long openForAuthor = contracts.values().stream()
                .filter(candidate -> candidate.author().equals(author)
                        && candidate.status() == Status.OPEN)
                .count();
        if (openForAuthor >= MAX_OPEN_PER_AUTHOR) {
            throw new IllegalStateException("You already have " + MAX_OPEN_PER_AUTHOR + " open contracts");
        }
        UUID evicted = null;
        // At capacity, the oldest completed or cancelled contract in insertion order is removed.
        // If all 2048 are open, publishing fails and nothing is removed.
        if (contracts.size() >= MAX_CONTRACTS) {
            evicted = contracts.values().stream()
                    .filter(candidate -> candidate.status() != Status.OPEN)
                    .map(Contract::id)
                    .findFirst().orElseThrow(() -> new IllegalStateException(
                            "The contract archive is full of open contracts"));
        }
        if (evicted != null) contracts.remove(evicted);
        contracts.put(id, contract);
        return contract;
    }

    public synchronized void complete(UUID id, UUID worker) {
        // Derives a UTC epoch day from the wall clock; floorDiv keeps pre-1970 times on the
        // correct day.
        complete(id, worker, Math.floorDiv(System.currentTimeMillis(), 86_400_000L));
    }

    public synchronized void complete(UUID id, UUID worker, long epochDay) {
        // Completes with no daily quest reputation counted against the limit.
        complete(id, worker, epochDay, 0);
    }

    /**
     * All new values are computed first, and each computation may throw. Only then are credits,
     * deliveries, the contract and progress written, so a failure leaves the ledger unchanged.
     */
    public synchronized void complete(UUID id, UUID worker, long epochDay,
                                      int dailyQuestReputation) {
        if (dailyQuestReputation < 0 || dailyQuestReputation > 100) {
            throw new IllegalArgumentException("Invalid daily quest reputation");
        }
        require(worker, "Worker");
        Contract contract = openContract(id);
        if (contract.author().equals(worker)) {
            throw new IllegalArgumentException("Authors cannot complete their own contracts");
        }
        long workerCredit = checkedCredit(worker, contract.currency(), contract.netReward());
        // When the worker is the kingdom account, both amounts go to one balance. The tax is then
        // added to the worker's new total: a balance of 10 with net 90 and tax 10 becomes 100,
        // then 110, and is written once.
        long kingdomCredit = KINGDOM_ACCOUNT.equals(worker)
                ? workerCredit : credits(KINGDOM_ACCOUNT, contract.currency());
        try {
            kingdomCredit = Math.addExact(kingdomCredit, contract.tax());
        } catch (ArithmeticException e) {
            throw new IllegalStateException("Kingdom credit would overflow", e);
        }
        int quantity;
        try {
            // For kingdom contracts the author is KINGDOM_ACCOUNT, so the materials accumulate
            // there.
            quantity = Math.addExact(deliveryQuantity(contract.author(), contract.item()), contract.quantity());
        } catch (ArithmeticException e) {
            throw new IllegalStateException("The author's delivery storage would overflow", e);
        }
        Contract completed = new Contract(contract.id(), contract.author(), contract.authorName(),
                contract.title(), contract.item(), contract.quantity(), contract.reward(),
                contract.currency(), Status.COMPLETED, worker, contract.funding(), contract.issuer(),
                contract.taxBasisPoints(), contract.reputationReward(), contract.dailyReputationLimit());
        Progress newProgress = null;
        DailyProgress newDaily = null;
        // Progress is earned only on kingdom-funded contracts and never by the player who issued
        // them.
        if (contract.funding() == Funding.KINGDOM && !worker.equals(contract.issuer())) {
            DailyProgress old = daily.get(worker);
            // The recorded day never moves backwards. If the clock reports an earlier day, the old
            // day and its usage are kept.
            long today = old == null ? epochDay : Math.max(epochDay, old.day());
            // Usage resets only when epochDay is later than the recorded day.
            int used = old != null && epochDay <= old.day() ? old.reputation() : 0;
            // The award is what is left of the limit after today's usage and the quest reputation.
            // With reward 10, limit 25, used 20 and quest 3, it is min(10, max(0, 2)) = 2, and the
            // day records 22. The quest amount itself is not stored.
            int award = Math.min(contract.reputationReward(), Math.max(0,
                    contract.dailyReputationLimit() - used - dailyQuestReputation));
            Progress current = pendingProgress(worker);
            // Reputation is capped at 100 and missions at MAX_PENDING_MISSIONS. The mission count
            // rises even when the award is zero.
            newProgress = new Progress(Math.min(100, current.reputation() + award),
                    Math.min(MAX_PENDING_MISSIONS, current.missions() + 1));
            newDaily = new DailyProgress(today, used + award);
        }
        // Preflight all values before mutating so an arithmetic failure cannot strand materials.
        setCredit(worker, contract.currency(), KINGDOM_ACCOUNT.equals(worker) ? kingdomCredit : workerCredit);
        // The kingdom balance was already folded into the single write above when the kingdom is
        // the worker.
        if (!KINGDOM_ACCOUNT.equals(worker)) setCredit(KINGDOM_ACCOUNT, contract.currency(), kingdomCredit);
        deliveries.computeIfAbsent(contract.author(), ignored -> new LinkedHashMap<>())
                .put(contract.item(), quantity);
        // Replaces the open record in place, keeping its eviction position.
        contracts.put(id, completed);
        if (newProgress != null) {
            progress.put(worker, newProgress);
            daily.put(worker, newDaily);
        }
    }

    /**
     * Only the author may cancel. For kingdom contracts the author is KINGDOM_ACCOUNT, so the full
     * reward, tax included, is refunded to that account.
     */
    public synchronized void cancel(UUID id, UUID author) {
        require(author, "Author");
        Contract contract = openContract(id);
        if (!contract.author().equals(author)) {
            throw new IllegalArgumentException("Only the author can cancel this contract");
        }
        // The overflow check runs before anything changes, so a failure leaves the contract open.
        long refund = checkedCredit(author, contract.currency(), contract.reward());
        Contract cancelled = new Contract(
                contract.id(), contract.author(), contract.authorName(), contract.title(),
                contract.item(), contract.quantity(), contract.reward(), contract.currency(),
                Status.CANCELLED, null, contract.funding(), contract.issuer(),
                contract.taxBasisPoints(), contract.reputationReward(), contract.dailyReputationLimit());
        setCredit(author, contract.currency(), refund);
        contracts.put(id, cancelled);
    }

    public synchronized List<Contract> list() {
        // An immutable copy in insertion order; it does not follow later changes.
        return List.copyOf(contracts.values());
    }

    public synchronized long credits(UUID recipient, Currency currency) {
        require(recipient, "Credit recipient");
        require(currency, "Currency");
        var balances = credits.get(recipient);
        // Zero for an unknown recipient or currency.
        return balances == null ? 0L : balances.getOrDefault(currency, 0L);
    }

    public synchronized void addCredit(UUID recipient, Currency currency, long amount) {
        // An amount of zero is accepted and leaves the balance unchanged.
        if (amount < 0L) throw new IllegalArgumentException("Credit amount cannot be negative");
        setCredit(recipient, currency, checkedCredit(recipient, currency, amount));
    }

    /**
     * Moves a balance between accounts. The sender's balance is checked before the shortcut for a
     * self-transfer or zero amount, so overdrawing fails even then. The receiver's overflow is
     * checked before either write.
     */
    public synchronized void transferCredit(
            UUID from, UUID to, Currency currency, long amount) {
        require(from, "Credit sender");
        require(to, "Credit recipient");
        require(currency, "Currency");
        if (amount < 0L) throw new IllegalArgumentException("Transfer amount cannot be negative");
        long available = credits(from, currency);
        if (amount > available) throw new IllegalStateException("Not enough claimable credit");
        if (from.equals(to) || amount == 0L) return;
        long receiver = checkedCredit(to, currency, amount);
        setCredit(from, currency, available - amount);
        setCredit(to, currency, receiver);
    }

    public synchronized Progress pendingProgress(UUID recipient) {
        require(recipient, "Progress recipient");
        // Unknown recipients get a fresh zero Progress, which is not stored.
        return progress.getOrDefault(recipient, new Progress(0, 0));
    }

    /**
     * Removes progress only if it still equals the value passed in. A completion that lands
     * between reading and taking makes this throw instead of silently dropping the newer progress.
     */
    public synchronized void takeProgress(UUID recipient, Progress exact) {
        require(exact, "Exact pending progress");
        if (!pendingProgress(recipient).equals(exact)) {
            throw new IllegalStateException("Pending progress changed before it was claimed");
        }
        progress.remove(recipient);
    }

    public synchronized Map<UUID, Progress> progressSnapshot() {
        // An immutable copy; the records inside are themselves immutable.
        return Map.copyOf(progress);
    }

    public synchronized Map<UUID, DailyProgress> dailySnapshot() {
        return Map.copyOf(daily);
    }

    public synchronized Ledger copy() {
        // Each snapshot call re-enters this lock, so all five views come from one state. The
        // constructor then copies and revalidates them into new mutable maps.
        return new Ledger(list(), creditsSnapshot(), deliveriesSnapshot(), progressSnapshot(), dailySnapshot());
    }

    /**
     * The balances map is non-null here because the available amount is at least one. A balance
     * drained to zero is removed along with any emptied recipient map.
     */
    public synchronized void takeCredit(UUID recipient, Currency currency, long amount) {
        if (amount < 1L) throw new IllegalArgumentException("Claim amount must be positive");
        long available = credits(recipient, currency);
        if (amount > available) throw new IllegalStateException("Not enough claimable credit");
        var balances = credits.get(recipient);
        long remaining = available - amount;
        if (remaining == 0L) {
            balances.remove(currency);
            if (balances.isEmpty()) credits.remove(recipient);
        } else {
            balances.put(currency, remaining);
        }
    }

    public synchronized List<Delivery> deliveries(UUID recipient) {
        require(recipient, "Delivery recipient");
        var items = deliveries.get(recipient);
        if (items == null) return List.of();
        // Items come back in the order they were first delivered.
        return items.entrySet().stream()
                .map(entry -> new Delivery(entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * Validates the item so a malformed ID fails as invalid input rather than as missing
     * materials. A store drained to zero is removed as in takeCredit.
     */
    public synchronized void takeDelivery(UUID recipient, String item, int quantity) {
        require(recipient, "Delivery recipient");
        itemId(item);
        if (quantity < 1) throw new IllegalArgumentException("Claim quantity must be positive");
        int available = deliveryQuantity(recipient, item);
        if (quantity > available) {
            throw new IllegalStateException("Not enough claimable materials");
        }
        var items = deliveries.get(recipient);
        int remaining = available - quantity;
        if (remaining == 0) {
            items.remove(item);
            if (items.isEmpty()) deliveries.remove(recipient);
        } else {
            items.put(item, remaining);
        }
    }

    public synchronized Map<UUID, Map<Currency, Long>> creditsSnapshot() {
        Map<UUID, Map<Currency, Long>> snapshot = new HashMap<>();
        // Each recipient's balances are copied so the caller cannot reach the live EnumMap.
        credits.forEach((recipient, balances) -> snapshot.put(recipient, Map.copyOf(balances)));
        return Map.copyOf(snapshot);
    }

    public synchronized Map<UUID, List<Delivery>> deliveriesSnapshot() {
        Map<UUID, List<Delivery>> snapshot = new HashMap<>();
        // Each recipient's list keeps that recipient's item order; the order of recipients is not
        // preserved.
        deliveries.forEach((recipient, items) -> snapshot.put(recipient, items.entrySet().stream()
                .map(entry -> new Delivery(entry.getKey(), entry.getValue()))
                .toList()));
        return Map.copyOf(snapshot);
    }

    /**
     * A missing ID is an argument error, while a contract that is no longer open is a state error.
     */
    private Contract openContract(UUID id) {
        require(id, "Contract ID");
        Contract contract = contracts.get(id);
        if (contract == null) throw new IllegalArgumentException("Contract does not exist");
        if (contract.status() != Status.OPEN) throw new IllegalStateException("Contract is no longer open");
        return contract;
    }

    /**
     * Returns the would-be balance without storing it, so callers can check for overflow before
     * mutating.
     */
    private long checkedCredit(UUID recipient, Currency currency, long amount) {
        try { return Math.addExact(credits(recipient, currency), amount); }
        catch (ArithmeticException e) {
            throw new IllegalStateException("Claimable credit would overflow", e);
        }
    }

    /**
     * Writing zero deletes the currency entry and any emptied recipient map, which keeps the
     * positive-only rule used by the restoring constructor.
     */
    private void setCredit(UUID recipient, Currency currency, long amount) {
        if (amount == 0L) {
            var balances = credits.get(recipient);
            if (balances != null) {
                balances.remove(currency);
                if (balances.isEmpty()) credits.remove(recipient);
            }
        } else {
            credits.computeIfAbsent(recipient, ignored -> new EnumMap<>(Currency.class))
                    .put(currency, amount);
        }
    }

    private int deliveryQuantity(UUID recipient, String item) {
        var items = deliveries.get(recipient);
        return items == null ? 0 : items.getOrDefault(item, 0);
    }

    private static String itemId(String item) {
        // The length is checked before the regular expression, so overlong input is rejected
        // without matching.
        if (item == null || item.length() > MAX_ITEM_ID_LENGTH || !ITEM_ID.matcher(item).matches()) {
            throw new IllegalArgumentException("Item must be a namespaced ID of at most "
                    + MAX_ITEM_ID_LENGTH + " characters, such as minecraft:oak_log");
        }
        return item;
    }

    /**
     * Control characters and '§' are rejected before trimming, and the length limit applies to the
     * trimmed text, so "  Wood  " is stored as "Wood".
     */
    private static String text(String value, String name, int maxLength) {
        if (value == null) throw new IllegalArgumentException(name + " is required");
        if (value.chars().anyMatch(character -> Character.isISOControl(character) || character == '§')) {
            throw new IllegalArgumentException(name + " cannot contain control characters or formatting codes");
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || trimmed.length() > maxLength) {
            throw new IllegalArgumentException(name + " must contain 1 to " + maxLength + " characters");
        }
        return trimmed;
    }

    /**
     * Turns a null into IllegalArgumentException, matching the other validation errors.
     */
    private static void require(Object value, String name) {
        if (value == null) throw new IllegalArgumentException(name + " is required");
    }
}
