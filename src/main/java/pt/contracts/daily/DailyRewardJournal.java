/*
 * Pays a daily contract reward into a player's inventory or profile as a journaled two-phase
 * change. begin snapshots the inventory and computes a target state: a supplied delivery
 * inventory, a CHRONICLES profile change, or added emeralds. It stores these as an intent through
 * DailyData.prepare and then calls recover. recover installs the intent only if the inventory
 * still matches the snapshot, stamps a receipt, saves and rereads the player file, and only then
 * credits the treasury and finishes the entry. A receipt already present means the change was
 * installed, so a repeated recover goes straight to saving and finishing.
 */
package pt.contracts.daily;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

public final class DailyRewardJournal {
  /**
   * Key in the player's persistent data that holds proof an intent was installed; matches looks
   * for the same key in the saved files.
   */
  public static final String RECEIPT = "contracts_daily_receipt";
  private DailyRewardJournal() {}

  /**
   * Records only non-empty main-inventory slots with their index, in ascending slot order, so two
   * calls on an unchanged inventory give equal lists; recover relies on that equality.
   */
  public static ListTag inventory(ServerPlayer player) {
    ListTag list = new ListTag();
    for (int i = 0; i < player.getInventory().items.size(); ++i) {
      ItemStack stack = player.getInventory().items.get(i);
      if (stack.isEmpty()) continue;
      CompoundTag slot = new CompoundTag(); slot.putInt("slot", i); slot.put("item", stack.save(player.registryAccess())); list.add(slot);
    }
    return list;
  }

  /**
   * Copies each stack so begin can add emeralds to the list without touching the live inventory.
   */
  public static List<ItemStack> items(ServerPlayer p) { List<ItemStack> l = new ArrayList<>(); p.getInventory().items.forEach(s -> l.add(s.copy())); return l; }
  /**
   * Same layout as inventory but built from a given list, so a planned state compares and installs
   * like a live one.
   */
  public static ListTag serialize(ServerPlayer p, List<ItemStack> items) {
    ListTag list = new ListTag();
    for (int i = 0; i < items.size(); ++i) if (!items.get(i).isEmpty()) {
      CompoundTag s = new CompoundTag(); s.putInt("slot", i); s.put("item", items.get(i).save(p.registryAccess())); list.add(s);
    }
    return list;
  }

  /**
   * Every entry is validated before any slot is written, so a bad journal throws with the
   * inventory untouched. Slots missing from the list end up empty. Any out-of-range or duplicate
   * index, or any unparsable, empty or over-stacked item, rejects the whole list.
   */
  private static void installInventory(ServerPlayer player, ListTag list) {
    List<ItemStack> parsed = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    Set<Integer> seen = new HashSet<>();
    for (int i = 0; i < list.size(); ++i) {
      CompoundTag slot = list.getCompound(i); int index = slot.getInt("slot");
      if (index < 0 || index >= 36 || !seen.add(index)) throw new IllegalStateException("Invalid inventory journal");
      ItemStack stack = ItemStack.parse(player.registryAccess(), slot.getCompound("item")).orElseThrow();
      if (stack.isEmpty() || stack.getCount() > stack.getMaxStackSize()) throw new IllegalStateException("Invalid journal stack");
      parsed.set(index, stack);
    }
    for (int i = 0; i < 36; ++i) player.getInventory().items.set(i, parsed.get(i));
    player.getInventory().setChanged();
  }

  public static void begin(ServerPlayer player, DailyLedger.Reward reward, List<ItemStack> deliveryAfter) {
    DailyData data = DailyData.get(player.getServer());
    data.available();
    // Only one open intent per player is allowed.
    if (data.journal(player.getUUID()) != null) {
      throw new IllegalStateException("daily.contracts.payment_pending");
    }
    boolean delivery = deliveryAfter != null;
    CompoundTag intent = new CompoundTag();
    intent.putUUID("id", reward.id); intent.putUUID("player", player.getUUID());
    intent.putBoolean("delivery", delivery); intent.put("inventoryBefore", inventory(player));
    // Without a delivery, the target starts as copies of the current inventory and is changed
    // below.
    List<ItemStack> after = delivery ? deliveryAfter : items(player);
    if (!delivery) {
      // Preflight runs before anything is prepared, so a refusal leaves no intent behind.
      DailyTreasury.preflight(player.getServer(), reward);
      // CHRONICLES rewards change the profile and leave the target inventory equal to the current
      // one. Any other currency adds reward.net / 100 emeralds by integer division, so 2599 yields
      // 25.
      if (reward.currency.equals("CHRONICLES")) {
        CompoundTag before = DailyWallet.current(player), changed = DailyWallet.awarded(player, reward);
        // Reputation is the profile's gain, clamped at zero; 40 before and 55 after stores 15.
        reward.reputation = Math.max(0, changed.getCompound("progress").getInt("reputation") - before.getCompound("progress").getInt("reputation"));
        intent.put("profileBefore", before); intent.put("profileAfter", changed);
      } else insertEmeralds(after, reward.net / 100L);
    }
    // The intent is stored before anything is installed, so a failure inside recover leaves it
    // pending for a later recover.
    intent.put("inventoryAfter", serialize(player, after)); data.prepare(player.getServer(), intent); recover(player);
  }

  /**
   * Tops up existing plain emerald stacks first, skipping stacks with extra components, then fills
   * empty slots with up to 64 each. For 250 emeralds and one stack of 60, it adds 4 there, then
   * 64, 64, 64 and 54 in empty slots. Any leftover throws inventory_full, and only the copied list
   * has changed.
   */
  private static void insertEmeralds(List<ItemStack> items, long count) {
    long left = count;
    for (ItemStack stack : items) if (stack.is(Items.EMERALD) && ItemStack.isSameItemSameComponents(stack, new ItemStack(Items.EMERALD))) {
      int n = (int) Math.min(left, stack.getMaxStackSize() - stack.getCount()); stack.grow(n); left -= n;
    }
    for (int i = 0; i < items.size() && left > 0; ++i) if (items.get(i).isEmpty()) {
      int n = (int) Math.min(left, 64); items.set(i, new ItemStack(Items.EMERALD, n)); left -= n;
    }
    if (left != 0) throw new IllegalStateException("daily.contracts.inventory_full");
  }

  /**
   * Holds only the identity fields, so equality with a stored receipt ties it to this reward,
   * player and mode.
   */
  private static CompoundTag receipt(CompoundTag intent) {
    CompoundTag tag = new CompoundTag();
    tag.putUUID("id", intent.getUUID("id")); tag.putUUID("player", intent.getUUID("player"));
    tag.putBoolean("delivery", intent.getBoolean("delivery")); return tag;
  }

  public static void recover(ServerPlayer player) {
    DailyData data = DailyData.get(player.getServer()); data.available();
    CompoundTag intent = data.journal(player.getUUID());
    if (intent == null) return;
    DailyLedger.Reward reward = data.ledger.rewards.get(intent.getUUID("id"));
    // An unknown reward, one owned by another player or one already paid cannot match this intent,
    // so recover stops before changing anything.
    if (reward == null || !reward.player.equals(player.getUUID()) || reward.paid) {
      throw new IllegalStateException("daily.contracts.wallet_ambiguous");
    }
    CompoundTag proof = receipt(intent);
    // A matching receipt means an earlier pass already installed the inventory and profile.
    boolean receipted = player.getPersistentData().get(RECEIPT) instanceof CompoundTag r && r.equals(proof);
    if (!receipted) {
      // Any change to the inventory since the snapshot makes the planned state stale, so nothing
      // is installed.
      if (!inventory(player).equals(intent.getList("inventoryBefore", Tag.TAG_COMPOUND))) {
        throw new IllegalStateException("daily.contracts.wallet_ambiguous");
      }
      if (intent.contains("profileBefore")) DailyWallet.install(player, intent.getCompound("profileBefore"),
        intent.getCompound("profileAfter"));
      installInventory(player, intent.getList("inventoryAfter", Tag.TAG_COMPOUND));
      player.getPersistentData().put(RECEIPT, proof);
    }
    // The receipt must read back from the saved player file before the treasury is credited and
    // the entry finished. A crash before that leaves the intent open, and the receipt prevents a
    // second install.
    savePlayer(player); if (!savedReceipt(player, intent)) throw new IllegalStateException("daily.contracts.storage_error");
    // A singleplayer host's player data is also kept in level.dat, so that file is saved and
    // checked too.
    if (player.getServer().isSingleplayerOwner(player.getGameProfile())) { saveHost(player);
      if (!savedHostReceipt(player, intent)) throw new IllegalStateException("daily.contracts.storage_error"); }
    // Deliveries supply their own inventory and take no treasury credit.
    if (!intent.getBoolean("delivery")) {
      DailyTreasury.credit(player.getServer(), reward);
    }
    data.finish(player.getServer(), player.getUUID(), reward.id, intent.getBoolean("delivery"));
    DailyWallet.sync(player); player.inventoryMenu.broadcastChanges(); player.containerMenu.broadcastChanges();
  }

  private static boolean matches(CompoundTag root, ServerPlayer p, CompoundTag intent) {
    // The file must belong to this player, and the receipt may sit under either persistent-data
    // key.
    if (!root.hasUUID("UUID") || !root.getUUID("UUID").equals(p.getUUID())) return false;
    for (String key : List.of("NeoForgeData", "ForgeData")) if (root.get(key) instanceof CompoundTag data
      && data.get(RECEIPT) instanceof CompoundTag r && r.equals(receipt(intent))) return true;
    return false;
  }
  /**
   * Any read or parse failure counts as not saved; reading is capped at 64,000,000 bytes.
   */
  public static boolean savedReceipt(ServerPlayer p, CompoundTag intent) {
    try { return matches(NbtIo.readCompressed(p.getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR)
      .resolve(p.getUUID() + ".dat"), NbtAccounter.create(64_000_000L)), p, intent); } catch (IOException | RuntimeException failed) { return false; }
  }

  /**
   * The host's player tag sits at Data.Player in level.dat; reading is capped at 104,857,600
   * bytes, which is 100 MiB.
   */
  public static boolean savedHostReceipt(ServerPlayer p, CompoundTag intent) {
    try { return matches(NbtIo.readCompressed(p.getServer().getWorldPath(LevelResource.LEVEL_DATA_FILE), NbtAccounter.create(104_857_600L))
      .getCompound("Data").getCompound("Player"), p, intent); } catch (IOException | RuntimeException failed) { return false; }
  }

  // Writes the player file through PlayerList's private save and syncs it to disk.
  private static void savePlayer(ServerPlayer p) {
    try {
      // Reflection and disk failures are rethrown with the storage_error key.
      Method method = PlayerList.class.getDeclaredMethod("save", ServerPlayer.class);
      if (!method.trySetAccessible()) throw new IllegalAccessException();
      method.invoke(p.getServer().getPlayerList(), p);
      Path file = p.getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(p.getUUID() + ".dat");
      DailyData.force(file);
      DailyData.directory(file.getParent());
    } catch (ReflectiveOperationException | IOException exception) {
      throw new IllegalStateException("daily.contracts.storage_error", exception);
    }
  }

  // Writes level.dat with the host player's data embedded and syncs it to disk.
  private static void saveHost(ServerPlayer p) {
    try {
      MinecraftServer server = p.getServer();
      // The server's storage access comes from its private storageSource field, which is needed to
      // write level.dat with this player's tag.
      Field field = MinecraftServer.class.getDeclaredField("storageSource");
      if (!field.trySetAccessible() || !(field.get(server) instanceof LevelStorageSource.LevelStorageAccess storage))
        throw new IllegalAccessException();
      storage.saveDataTag(server.registryAccess(), server.getWorldData(), p.saveWithoutId(new CompoundTag()));
      Path file = server.getWorldPath(LevelResource.LEVEL_DATA_FILE);
      DailyData.force(file);
      DailyData.directory(file.getParent());
    } catch (ReflectiveOperationException | IOException exception) {
      throw new IllegalStateException("daily.contracts.storage_error", exception);
    }
  }
}
