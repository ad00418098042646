// Stand-in of the optional mod Chronicles RP (mod id cronicasrp), written from this mod's calls.
package pt.cronicasrp.domain;

/** Wallet amounts are in cents. */
public final class Money {
    public static final long MAX_CENTS = 900_000_000_000_000_000L;
    private Money() {}
}
