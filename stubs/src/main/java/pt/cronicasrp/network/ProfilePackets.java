// Stand-in of the optional mod Chronicles RP (mod id cronicasrp), written from this mod's calls.
package pt.cronicasrp.network;

public final class ProfilePackets {
    /** The kind of message that sends the whole profile to its player. */
    public static final int SYNC = 1;
    private ProfilePackets() {}
}
