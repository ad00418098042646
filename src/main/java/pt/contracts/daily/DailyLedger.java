/*
 * Holds every player's daily contract state as one Gson-serialized object and keeps it internally
 * consistent. Rounds of five quests are generated deterministically from the salt, player and day.
 * Each quest then moves from AVAILABLE to ACTIVE, COMPLETED, PENDING and PAID through accept,
 * progress, complete and paid, and special issues a finale receipt once all five are paid.
 * Receipts in rewards are keyed by quest id and are cross-checked against round totals by
 * validate, which fromJson, and therefore copy, runs on every load. Most methods that take a time
 * pass it through observe, which never lowers the stored high-water mark.
 */
package pt.contracts.daily;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import pt.contracts.daily.DailyRules.Category;
import pt.contracts.daily.DailyRules.Difficulty;
import pt.contracts.daily.DailyRules.Settings;
import pt.contracts.daily.DailyRules.State;
import pt.contracts.daily.DailyRules.Template;

/** Persisted state of daily contracts. */
public final class DailyLedger {
    /**
     * Shared Gson instance used both for persistence and for the deep copy made by copy.
     */
    public static final Gson JSON = new Gson();
    public static final int MAX_PLAYERS = 10_000;
    public static final int MAX_RECEIPTS = 65_536;
    public static final int MAX_MARKS = 200_000;

    /**
     * Mixed into the round RNG seed and into every quest and finale key, so rounds and ids depend
     * on it as well as on player and day.
     */
    public UUID salt = UUID.randomUUID();
    public boolean initialized;
    /**
     * Largest clock value seen by observe, which only ever raises it, so a clock that steps back
     * still compares against the later time.
     */
    public long highWater;
    /**
     * Incremented only by audit in this class.
     */
    public long revision;
    public Settings settings = new Settings();
    public Map<UUID, Account> players = new LinkedHashMap<>();
    public Map<UUID, Reward> rewards = new LinkedHashMap<>();
    public Map<String, Template> overrides = new LinkedHashMap<>();
    /**
     * placed and consumed together hold at most MAX_MARKS keys, and mark keeps each key in at most
     * one of them.
     */
    public Set<String> placed = new HashSet<>();
    public Set<String> consumed = new HashSet<>();
    /**
     * Set by mark when the combined mark capacity is reached; nothing in this class clears it.
     */
    public boolean trackingFull;
    public List<Audit> audit = new ArrayList<>();

    /**
     * reputationDay starts at Long.MIN_VALUE, so the first complete always begins a fresh UTC day
     * with zero reserved reputation; history holds replaced rounds newest first.
     */
    public static final class Account { public Round round; public List<Round> history = new ArrayList<>(); public Set<String> biomes = new HashSet<>(); public Set<String> structures = new HashSet<>(); public Set<String> dimensions = new HashSet<>(); public long reputationDay = Long.MIN_VALUE; public int reputationReserved; }
    /**
     * cap bounds allBonus plus every quest gross, and grossCompleted and grossPaid must equal the
     * sums of this round's receipts, finale included.
     */
    public static final class Round { public long day, generatedAt, resetAt, cap, allBonus, grossCompleted, grossPaid; public String currency; public boolean specialConfirmed; public UUID specialId; public List<Quest> quests = new ArrayList<>(); }
    /**
     * gross must equal base plus bonus, and progress runs from 0 to the template quantity.
     */
    public static final class Quest { public UUID id; public Template template; public long base, bonus, gross; public int progress, reputation; public State state = State.AVAILABLE; public long acceptedAt, completedAt; }
    /**
     * Quest receipts use the quest id as their id, finale receipts a derived key; net plus tax
     * equals gross, and missions is 1 for quest receipts and 0 for the finale.
     */
    public static final class Reward { public UUID id, player, quest; public long day, gross, net, tax, completedAt; public String currency, title; public Difficulty difficulty; public int reputation, missions; public boolean paid, notified, prepared, deliveryConfirmed = true; public String error = ""; }
    public record Audit(long at, UUID actor, String operation, String details) {}

    /**
     * Round-tripping through JSON yields a deep copy that has also passed validate, so an
     * inconsistent ledger cannot be copied.
     */
    public DailyLedger copy() { return fromJson(JSON.toJson(this)); }
    /**
     * Gson returns null for an empty document; that case is rejected here instead of producing an
     * empty ledger.
     */
    public static DailyLedger fromJson(String json) { var state = JSON.fromJson(json, DailyLedger.class); if (state == null) throw new IllegalArgumentException("Missing daily data"); state.validate(); return state; }
    public void validate() {
        Objects.requireNonNull(salt); settings.validate();
        // Counts are checked against fixed limits; the 1,000 audit entries match the trimming that
        // audit performs.
        if (highWater < 0 || revision < 0 || players == null || players.size() > MAX_PLAYERS
                || rewards == null || rewards.size() > MAX_RECEIPTS || overrides == null || overrides.size() > 1024
                || placed == null || consumed == null || placed.size() + consumed.size() > MAX_MARKS
                || audit == null || audit.size() > 1_000) throw new IllegalArgumentException("Daily data exceeds limits");
        for (var e : players.entrySet()) {
            Objects.requireNonNull(e.getKey()); var a = Objects.requireNonNull(e.getValue());
            // The 366-round history bound is the same one generate checks before archiving a
            // round.
            if (a.biomes == null || a.structures == null || a.dimensions == null || a.biomes.size() > 16_384
                    || a.structures.size() > 16_384 || a.dimensions.size() > 256 || a.history == null || a.history.size() > 366
                    || a.reputationReserved < 0 || a.reputationReserved > 100) throw new IllegalArgumentException("Invalid exploration or reputation history");
            // Current and archived rounds are each checked against the shared receipts map.
            if (a.round != null) validateRound(e.getKey(), a.round);
            for (var old : a.history) validateRound(e.getKey(), old);
        }
        for (var e : rewards.entrySet()) {
            var r = Objects.requireNonNull(e.getValue());
            // A receipt's map key must equal its id, and gross must split exactly into tax and
            // net; for example, gross 500 with tax 50 needs net 450.
            if (!e.getKey().equals(r.id) || r.player == null || r.quest == null || r.difficulty == null || r.gross < 0
                    || r.gross > 1_000_000_000L || r.tax < 0 || r.net < 0 || r.tax + r.net != r.gross || r.reputation < 0
                    || r.reputation > 100 || r.missions < 0 || r.missions > 1 || !Set.of("CHRONICLES", "EMERALD").contains(r.currency)
                    || r.title == null || r.title.length() > 120 || r.error == null || r.error.length() > 256)
                throw new IllegalArgumentException("Invalid daily receipt");
        }
        // Override map keys must equal the id of the template they hold.
        for (var e : overrides.entrySet()) if (!e.getKey().equals(e.getValue().id())) throw new IllegalArgumentException("Invalid template override");
    }

    /**
     * Checks one round against its own numbers and against the receipts map; validate and the end
     * of generate both call it.
     */
    private void validateRound(UUID player, Round r) {
        if (r == null || r.quests == null || r.quests.size() != 5 || r.generatedAt < 0 || r.resetAt <= r.generatedAt || r.cap < 1
                || r.cap > 1_000_000_000L || r.grossCompleted < 0 || r.grossPaid < 0 || r.grossPaid > r.grossCompleted
                || !Set.of("CHRONICLES", "EMERALD").contains(r.currency)) throw new IllegalArgumentException("Invalid daily round");
        // total starts with the finale bonus and adds each quest gross, giving the most the round
        // could pay out, which the final check compares to cap.
        long total = r.allBonus; Set<UUID> ids = new HashSet<>(); Set<String> objectives = new HashSet<>(); long completed = 0, paid = 0;
        for (var q : r.quests) {
            // Each quest needs an id and an objective key that are unique within the round.
            if (q == null || q.id == null || !ids.add(q.id) || q.template == null || !objectives.add(q.template.objectiveKey())
                    || q.gross < 1 || q.base < 1 || q.bonus < 0 || q.base + q.bonus != q.gross || q.progress < 0
                    || q.progress > q.template.quantity() || q.state == null || q.reputation < 0 || q.reputation > 100)
                throw new IllegalArgumentException("Invalid frozen daily quest");
            // Math.addExact throws ArithmeticException instead of wrapping if the total overflows.
            total = Math.addExact(total, q.gross); var reward = rewards.get(q.id);
            // Only PENDING and PAID quests may own a receipt, and it must name this player, quest,
            // day and gross, be paid exactly when the quest is PAID, and the quest's progress must
            // be full.
            if (q.state == State.PENDING || q.state == State.PAID) {
                if (reward == null || !reward.player.equals(player) || !reward.quest.equals(q.id) || reward.day != r.day
                        || reward.gross != q.gross || reward.paid != (q.state == State.PAID) || q.progress != q.template.quantity())
                    throw new IllegalArgumentException("Quest and reward receipt disagree");
                completed += reward.gross; if (reward.paid) paid += reward.gross;
            } else if (reward != null) throw new IllegalArgumentException("Uncompleted quest has a reward receipt");
        }
        // A finale receipt is accepted only when every quest is PAID, and it must carry exactly
        // allBonus.
        if (r.specialConfirmed) {
            var special = rewards.get(r.specialId);
            if (special == null || special.difficulty != Difficulty.ALL || special.gross != r.allBonus || !special.player.equals(player)
                    || special.day != r.day || r.quests.stream().anyMatch(q -> q.state != State.PAID))
                throw new IllegalArgumentException("Invalid daily finale receipt");
            completed += special.gross; if (special.paid) paid += special.gross;
        }
        // Example: quests of 200 and 300 completed, only the 200 paid and no finale give
        // grossCompleted 500 and grossPaid 200.
        if (r.grossCompleted != completed || r.grossPaid != paid) throw new IllegalArgumentException("Daily reward totals disagree with receipts");
        if (r.allBonus < 0 || total > r.cap || r.grossCompleted > total) throw new IllegalArgumentException("Daily cap violated");
    }

    /**
     * An existing player always gets their account, but a new one is refused once MAX_PLAYERS
     * accounts exist.
     */
    public Account account(UUID player) {
        if (!players.containsKey(player) && players.size() >= MAX_PLAYERS) throw new IllegalStateException("Daily player capacity reached");
        return players.computeIfAbsent(player, id -> new Account());
    }
    /**
     * Stores and returns the larger of the mark and the given time; highWater 1000 with realNow
     * 900 returns 1000.
     */
    public long observe(long realNow) { if (realNow < 0) throw new IllegalArgumentException("Invalid real clock"); return highWater = Math.max(highWater, realNow); }
    /**
     * A new round is due when there is none, or when the reset time has passed and the settings
     * day has also advanced; either condition alone is not enough.
     */
    public boolean needsRound(UUID player, long realNow) { long now = observe(realNow); var r = account(player).round; return r == null || now >= r.resetAt && settings.day(now) > r.day; }

    public Round generate(UUID player, long realNow, List<Template> templates, String currency) {
        // When no new round is due, the current one is returned unchanged, so repeated calls
        // within a day do not reroll it.
        long now = observe(realNow); var a = account(player); if (!needsRound(player, now)) return a.round;
        // Only enabled templates whose category is enabled in settings are candidates.
        var catalog = templates.stream().filter(t -> t.enabled() && settings.enabled.contains(t.category())).toList();
        var distribution = settings.distribution(); var chosen = new ArrayList<Template>(); var used = new HashSet<String>(); var categories = new HashSet<Category>();
        // The same salt, player, day and catalog produce the same draws, so regenerating gives the
        // same round.
        long day = settings.day(now); var rng = new Random(salt.getMostSignificantBits() ^ salt.getLeastSignificantBits() ^ player.getMostSignificantBits()
                ^ Long.rotateLeft(player.getLeastSignificantBits(), 17) ^ day * 0x9E3779B97F4A7C15L);
        for (int i = 0; i < distribution.size(); i++) {
            var difficulty = distribution.get(i); int slot = i + 1;
            var pool = catalog.stream().filter(t -> t.difficulty() == difficulty && !used.contains(t.objectiveKey())).toList();
            // A candidate stays only if every later slot can still get a distinct objective after
            // it is taken, so a greedy pick never strands a later slot.
            pool = pool.stream().filter(t -> { var next = new HashSet<>(used); next.add(t.objectiveKey()); return canComplete(distribution.subList(slot, distribution.size()), catalog, next); }).toList();
            if (pool.isEmpty()) throw new IllegalStateException("Insufficient supported templates for five distinct daily quests");
            // Unused categories are preferred but not required; if every candidate repeats a
            // category, the full pool is kept.
            var distinct = pool.stream().filter(t -> !categories.contains(t.category())).toList(); if (!distinct.isEmpty()) pool = distinct;
            // Weighted pick: with weights 3 and 1 the ticket runs from 0 to 3, so tickets 0 to 2
            // stop on the first template, while ticket 3 passes it (3-3=0) and lands on the
            // second.
            int ticket = rng.nextInt(pool.stream().mapToInt(Template::weight).sum()); Template selected = pool.getLast();
            for (var t : pool) { ticket -= t.weight(); if (ticket < 0) { selected = t; break; } }
            chosen.add(selected); used.add(selected.objectiveKey()); categories.add(selected.category());
        }
        var r = new Round(); r.day = day; r.generatedAt = now; r.resetAt = settings.nextReset(now); r.cap = settings.dailyCap; r.currency = currency;
        // The finale bonus is reduced so every slot can still reach its minimum: cap 1000,
        // minimums totalling 600 and a configured bonus of 500 give allBonus 400 and a quest
        // budget of 600.
        long minimum = distribution.stream().mapToLong(d -> settings.range(d).minimum()).sum(); r.allBonus = Math.min(settings.allBonus, r.cap - minimum);
        long budget = r.cap - r.allBonus;
        for (int i = 0; i < chosen.size(); i++) {
            var t = chosen.get(i); var range = settings.range(t.difficulty()); long futureMinimum = 0;
            for (int j = i + 1; j < chosen.size(); j++) futureMinimum += settings.range(chosen.get(j).difficulty()).minimum();
            // A negative template reward draws a random value in whole units within the range;
            // EMERALD units are 100, so a 150 to 420 range draws 2 to 4 units, giving 200, 300 or
            // 400. Fixed rewards are rounded down to a unit and then clamped to the range.
            long unit = currency.equals("EMERALD") ? 100 : 1; long value = t.reward() < 0
                    ? rng.nextLong((range.minimum() + unit - 1) / unit, range.maximum() / unit + 1) * unit
                    : Math.clamp(t.reward() / unit * unit, range.minimum(), range.maximum());
            // The id is derived from salt, player, day and template id, so it stays the same for
            // the same inputs.
            var q = new Quest(); q.id = DailyRules.key(salt + ":" + player + ":" + day + ":" + t.id()); q.template = t; q.reputation = settings.reputation(t.difficulty());
            // base is capped so later slots keep their minimums: budget 600, later minimums 300
            // and value 400 give base 300.
            q.base = Math.min(value, budget - futureMinimum);
            // The bonus is the category's basis points of base, rounded down to a unit and capped
            // by the remaining budget; base 300 at 2500 gives 75 in CHRONICLES but 0 in EMERALD.
            q.bonus = Math.min(q.base * settings.bonuses.get(t.category()) / 10_000L / unit * unit, budget - futureMinimum - q.base);
            q.gross = q.base + q.bonus; budget -= q.gross; r.quests.add(q);
        }
        if (a.round != null) {
            // The replaced round goes to the front, so history stays newest first.
            a.history.addFirst(a.round);
            // History keeps 7 rounds. Older rounds still holding PENDING quests are kept, and the
            // oldest removable one is dropped first.
            while (a.history.size() > 7) {
                int removable = -1;
                for (int i = a.history.size() - 1; i >= 7; i--) if (a.history.get(i).quests.stream().noneMatch(q -> q.state == State.PENDING)) { removable = i; break; }
                // If every round beyond the seventh still holds a PENDING quest, pruning stops and
                // history grows.
                if (removable < 0) break;
                a.history.remove(removable);
            }
            // Matches the 366 limit enforced by validate(), so a saved ledger stays loadable. Nothing
            // was pruned when this throws, so taking the round back out leaves the account as it was.
            if (a.history.size() > 366) { a.history.removeFirst(); throw new IllegalStateException("Pending daily round archive is full"); }
            // Quests of the replaced round without a receipt can no longer progress or complete.
            for (var q : a.round.quests) if (q.state == State.AVAILABLE || q.state == State.ACTIVE || q.state == State.COMPLETED) q.state = State.EXPIRED;
        }
        // The new round must pass the same round checks that validate applies before it is
        // returned.
        a.round = r; validateRound(player, r); return r;
    }
    // Whether every remaining slot can still get its own distinct objective (bipartite matching).
    private static boolean canComplete(List<Difficulty> slots, List<Template> catalog, Set<String> used) {
        // Builds each remaining slot's set of unused objective keys, and a slot with none fails at
        // once.
        var choices = new ArrayList<Set<String>>();
        for (var difficulty : slots) {
            var keys = new HashSet<String>();
            for (var t : catalog) if (t.enabled() && t.difficulty() == difficulty && !used.contains(t.objectiveKey())) keys.add(t.objectiveKey());
            if (keys.isEmpty()) return false; choices.add(keys);
        }
        Map<String, Integer> assigned = new HashMap<>();
        // Each slot in turn searches for an augmenting path, and any slot that cannot be placed
        // means no full matching exists.
        for (int slot = 0; slot < choices.size(); slot++) if (!match(slot, choices, assigned, new HashSet<>())) return false;
        return true;
    }
    /**
     * Tries each of the slot's keys not yet visited in this search; a key held by another slot is
     * taken only if that slot can move to a different key, recursively, and seen stops any key
     * being tried twice.
     */
    private static boolean match(int slot, List<Set<String>> choices, Map<String, Integer> assigned, Set<String> seen) {
        for (String key : choices.get(slot)) if (seen.add(key)) {
            Integer previous = assigned.get(key); if (previous == null || match(previous, choices, assigned, seen)) { assigned.put(key, slot); return true; }
        }
        return false;
    }

    /**
     * Only quests of the current round can be found; archived rounds are not searched.
     */
    public Quest quest(UUID player, UUID id) { var r = account(player).round; if (r == null) throw new IllegalArgumentException("No current daily round"); return r.quests.stream().filter(q -> q.id.equals(id)).findFirst().orElseThrow(() -> new IllegalArgumentException("Quest is unavailable")); }
    /**
     * Acceptance is refused at or after the round's reset time, even if no new round has been
     * generated yet.
     */
    public void accept(UUID player, UUID id, long now) { now = observe(now); var q = quest(player, id); if (now >= account(player).round.resetAt || q.state != State.AVAILABLE) throw new IllegalStateException("Quest cannot be accepted"); q.state = State.ACTIVE; q.acceptedAt = now; }
    /**
     * Progress is summed as a long and clamped to the quantity, so a large amount cannot overflow;
     * only the call that reaches the quantity returns true, because later calls find the quest no
     * longer ACTIVE.
     */
    public boolean progress(UUID player, UUID id, int amount, long now) { now = observe(now); var q = quest(player, id); if (amount < 1) throw new IllegalArgumentException("Positive progress required"); if (q.state != State.ACTIVE || now >= account(player).round.resetAt) return false; q.progress = (int) Math.min(q.template.quantity(), (long) q.progress + amount); if (q.progress == q.template.quantity()) q.state = State.COMPLETED; return q.state == State.COMPLETED; }
    public Reward complete(UUID player, UUID id, long now, int taxBps, int publicReputation, int reputationLimit) {
        now = observe(now); var q = quest(player, id); var a = account(player); var r = a.round; if (q.state != State.COMPLETED || q.progress != q.template.quantity() || now >= r.resetAt) throw new IllegalStateException("Daily quest is not complete");
        if (rewards.size() >= MAX_RECEIPTS) throw new IllegalStateException("Daily receipt capacity reached");
        // Reserved reputation resets when the UTC day, now floor-divided by DailyRules.DAY, moves
        // past the stored day.
        long utcDay = Math.floorDiv(now, DailyRules.DAY); if (utcDay > a.reputationDay) { a.reputationDay = utcDay; a.reputationReserved = 0; }
        // The granted reputation is whatever the stricter limit leaves after public reputation and
        // today's reservations: a quest worth 10, limits of 50 and 40, public 25 and reserved 10
        // grant 5.
        int reputation = Math.min(q.reputation, Math.max(0, Math.min(reputationLimit, settings.reputationLimit) - publicReputation - a.reputationReserved));
        var reward = reward(player, id, r.day, q.gross, taxBps, r.currency, q.template.title(), q.template.difficulty(), reputation, 1, now);
        // The receipt id is the quest id, so a second completion of the same quest is rejected
        // here.
        if (rewards.putIfAbsent(reward.id, reward) != null) throw new IllegalStateException("Duplicate daily completion");
        // The quest stays PENDING until paid marks its receipt.
        q.completedAt = now; q.state = State.PENDING; r.grossCompleted += q.gross; a.reputationReserved += reputation; return reward;
    }
    private Reward reward(UUID player, UUID quest, long day, long gross, int taxBps, String currency, String title, Difficulty difficulty, int reputation, int missions, long now) {
        // net is whatever remains of gross after DailyRules.tax.
        var r = new Reward(); r.id = quest; r.player = player; r.quest = quest; r.day = day; r.gross = gross; r.tax = DailyRules.tax(gross, taxBps, currency); r.net = gross - r.tax;
        r.currency = currency; r.title = title; r.difficulty = difficulty; r.reputation = reputation; r.missions = missions; r.completedAt = now; return r;
    }
    public Reward special(UUID player, long now, int taxBps) { return special(player, account(player).round, now, taxBps); }
    /**
     * Returns null without changes unless the round exists, has no finale yet and all its quests
     * are PAID; passing the round explicitly lets an archived round claim its finale.
     */
    public Reward special(UUID player, Round r, long now, int taxBps) {
        if (r == null || r.specialConfirmed || r.quests.stream().anyMatch(q -> q.state != State.PAID)) return null;
        if (rewards.size() >= MAX_RECEIPTS) throw new IllegalStateException("Daily receipt capacity reached");
        // The key comes from salt, player, day and a fixed suffix, giving one finale key per
        // player and day.
        var id = DailyRules.key(salt + ":" + player + ":" + r.day + ":all");
        var reward = reward(player, id, r.day, r.allBonus, taxBps, r.currency, "daily.contracts.all_complete", Difficulty.ALL, 0, 0, observe(now));
        if (rewards.putIfAbsent(id, reward) != null) throw new IllegalStateException("Duplicate daily finale"); r.specialConfirmed = true; r.specialId = id; r.grossCompleted += r.allBonus; return reward;
    }
    /**
     * A repeat call returns early, so grossPaid is never added twice. Each round of the receipt's
     * day, whether archived or current, gets the gross added and its matching quest set to PAID; a
     * finale receipt matches no quest and only raises grossPaid.
     */
    public void paid(UUID id) { var r = Objects.requireNonNull(rewards.get(id)); if (r.paid) return; r.paid = true; r.error = ""; var a = account(r.player); var rounds = new ArrayList<Round>(a.history); if (a.round != null) rounds.add(a.round); for (var round : rounds) if (round.day == r.day) { round.grossPaid += r.gross; for (var q : round.quests) if (q.id.equals(r.quest)) q.state = State.PAID; } }
    /**
     * Reads without moving highWater and returns 0 once the UTC day is past the stored one,
     * matching the reset that complete would perform.
     */
    public int reputation(UUID player, long now) { var a = account(player); return Math.floorDiv(Math.max(highWater, now), DailyRules.DAY) > a.reputationDay ? 0 : a.reputationReserved; }
    /**
     * The newest entry goes first, details are truncated to 1024 characters, and the oldest
     * entries are dropped beyond 1,000.
     */
    public void audit(UUID actor, String operation, String details, long now) { audit.addFirst(new Audit(observe(now), actor, operation, details.substring(0, Math.min(details.length(), 1024)))); while (audit.size() > 1_000) audit.removeLast(); revision++; }
    /**
     * A key counts once across both sets; once the two sets together hold MAX_MARKS keys, new keys
     * are refused and trackingFull is set.
     */
    public boolean mark(String key, boolean placedBlock) { if (placed.contains(key) || consumed.contains(key)) return false; if (placed.size() + consumed.size() >= MAX_MARKS) { trackingFull = true; return false; } return (placedBlock ? placed : consumed).add(key); }
}
