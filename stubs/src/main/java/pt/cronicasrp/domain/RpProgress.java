// Stand-in of the optional mod Chronicles RP (mod id cronicasrp), written from this mod's calls.
package pt.cronicasrp.domain;

/** A character's reputation (0 to 100) and completed missions. */
public record RpProgress(int reputation, int missions) {
    public static final int MAX_COUNTER = 1_000_000;
    public static final RpProgress NONE = new RpProgress(0, 0);

    public RpProgress {
        if (reputation < 0 || reputation > 100 || missions < 0 || missions > MAX_COUNTER) throw new IllegalArgumentException("Progress out of range");
    }

    public RpProgress withReputation(int value) { return new RpProgress(value, missions); }
    public RpProgress completeMissions(int count) { return new RpProgress(reputation, Math.min(MAX_COUNTER, missions + count)); }
}
