/*
 * Defines three custom network payloads, each a record carrying JSON text. Each record has its own
 * channel id and a stream codec that writes and reads its strings under fixed length caps.
 */
package pt.contracts.daily;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class DailyPackets {
  private DailyPackets() {}

  /**
   * Carries an operation name capped at 24 characters plus a JSON body capped at 16384. The codec
   * writes operation before json, and the reader consumes them in that same order.
   */
  public record Request(String operation, String json) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("contracts:daily_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((b, v) -> { b.writeUtf(v.operation, 24); b.writeUtf(v.json, 16384); }, b -> new Request(b.readUtf(24), b.readUtf(16384)));
    @Override public CustomPacketPayload.Type<Request> type() { return TYPE; }
  }

  public record Snapshot(String json) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Snapshot> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("contracts:daily_snapshot"));
    /**
     * Snapshot allows the largest body, 65536 characters. A string longer than its cap makes
     * encoding or decoding fail rather than being truncated.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of((b, v) -> b.writeUtf(v.json, 65536), b -> new Snapshot(b.readUtf(65536)));
    @Override public CustomPacketPayload.Type<Snapshot> type() { return TYPE; }
  }

  public record Finale(String json) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Finale> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("contracts:daily_finale"));
    /**
     * Finale has the smallest cap, 4096 characters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Finale> CODEC = StreamCodec.of((b, v) -> b.writeUtf(v.json, 4096), b -> new Finale(b.readUtf(4096)));
    @Override public CustomPacketPayload.Type<Finale> type() { return TYPE; }
  }
}
