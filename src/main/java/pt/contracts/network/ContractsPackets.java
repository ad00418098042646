package pt.contracts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class ContractsPackets {
  private ContractsPackets() {}

  public record Action(String operation, String contractId, String title, String item, int quantity, long reward, String currency) implements CustomPacketPayload {
    /**
     * The codec's write and read limits must stay equal: an operation over 24 characters, an id
     * over 36, a title over 64, an item id over 128 or a currency over 16 fails to encode, and
     * longer input fails to decode.
     */
    public static final CustomPacketPayload.Type<Action> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("contracts:action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of((b, v) -> {
      b.writeUtf(v.operation, 24); b.writeUtf(v.contractId, 36); b.writeUtf(v.title, 64); b.writeUtf(v.item, 128);
      b.writeInt(v.quantity); b.writeLong(v.reward); b.writeUtf(v.currency, 16);
    }, b -> new Action(b.readUtf(24), b.readUtf(36), b.readUtf(64), b.readUtf(128), b.readInt(), b.readLong(), b.readUtf(16)));
    @Override public CustomPacketPayload.Type<Action> type() { return TYPE; }
  }

  public record Board(String json) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Board> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("contracts:board"));
    /**
     * A board snapshot holds at most eight contracts and nine deliveries, which stays under 16384
     * characters of JSON; both directions use the same cap.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Board> CODEC = StreamCodec.of((b, v) -> b.writeUtf(v.json, 16384), b -> new Board(b.readUtf(16384)));
    @Override public CustomPacketPayload.Type<Board> type() { return TYPE; }
  }
}
