// Stand-in of the optional mod Chronicles RP (mod id cronicasrp), written from this mod's calls.
package pt.cronicasrp.domain;

/** A player's character: made once the player creates it, with a wallet in cents and progress. */
public record CharacterProfile(boolean created, String name, long balance, RpProgress progress) {
    public static final CharacterProfile NONE = new CharacterProfile(false, "", 0L, RpProgress.NONE);

    public CharacterProfile {
        if (balance < 0 || balance > Money.MAX_CENTS) throw new IllegalArgumentException("Balance out of range");
    }

    public CharacterProfile withBalance(long value) { return new CharacterProfile(created, name, value, progress); }
    public CharacterProfile withProgress(RpProgress value) { return new CharacterProfile(created, name, balance, value); }
}
