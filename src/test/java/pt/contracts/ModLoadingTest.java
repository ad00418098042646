/*
 * Starts a game in a temporary folder and checks what loading the mod leaves behind: three board
 * blocks with same-named items, a creative tab listing them, four daily sounds, five network
 * payloads, the subscribers on the game and client buses, the daily settings file, and the board
 * commands. It also checks the size limits of the action and board codecs. Each test that needs a
 * game calls start(), which keeps the game in the field so stop() can end it after the test. The
 * codec test needs no game.
 */
package pt.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.contracts.client.DailyCinematic;
import pt.contracts.network.ContractsPackets;
import standin.Game;
import standin.ModLoader;

class ModLoadingTest {
    @TempDir Path folder;
    private Game game;

    /**
     * The null check covers a test that never called start(), such as the codec test.
     */
    @AfterEach void stop() { if (game != null) game.stop(); }

    private Game start() { return game = Game.start(folder.resolve("world")); }

    private static ResourceLocation id(String path) { return ResourceLocation.parse(path); }

    @Test void loaderRegistersBlocksItemsTabSoundsAndPayloads() {
        start();
        // Each board id must resolve to a ContractBoardBlock whose item is registered under that
        // same id, so a board placed and broken gives back the item of the same name.
        for (String board : List.of("contracts:contract_board", "contracts:tall_contract_board", "contracts:wide_contract_board")) {
            Block block = BuiltInRegistries.BLOCK.get(id(board));
            assertTrue(block instanceof ContractBoardBlock, board);
            assertEquals(board, BuiltInRegistries.ITEM.getKey(block.asItem()).toString());
        }
        var tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("contracts:contracts"));
        // The comparison is on a list, so the tab must show exactly these three items and in this
        // order.
        assertEquals(List.of("contracts:contract_board", "contracts:tall_contract_board", "contracts:wide_contract_board"),
                tab.getDisplayItems().stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList());
        assertEquals("Contracts", tab.getDisplayName().getString());
        for (String sound : List.of("easy", "medium", "hard", "all"))
            assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(id("contracts:daily_" + sound)), sound);
        // Each payload id is namespaced under "contracts:"; a missing registration for any of the
        // five fails with that payload's name.
        for (String payload : List.of("action", "board", "daily_request", "daily_snapshot", "daily_finale"))
            assertTrue(PacketDistributor.registered(id("contracts:" + payload)), payload);
    }

    @Test void subscribersListenOnTheBusesTheirAnnotationsName() {
        start();
        ServerPlayer original = game.login("Alex", false);
        original.getPersistentData().put("contracts_daily_receipt", new CompoundTag());
        ServerPlayer respawned = new ServerPlayer(game.server(), game.server().overworld(), original.getGameProfile());
        // The third argument marks the clone as a death respawn, so the receipt tag must be copied
        // even when the player died.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, original, true));
        assertTrue(respawned.getPersistentData().contains("contracts_daily_receipt"));

        assertTrue(ModLoader.keyMappings().getMappings().contains(DailyCinematic.SKIP));
        // Exactly one layer is on the client before the skip key is touched.
        assertEquals(1, game.client().layers().size());
        KeyMapping.click(DailyCinematic.SKIP.getKey());
        // The key press is queued by click(); after one client tick the press must already be used
        // up, so consumeClick() finds nothing left. That shows a tick listener reads the skip key.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertFalse(DailyCinematic.SKIP.consumeClick());
    }

    @Test void dailyCatalogueLoadsWhenTheServerStarts() {
        start();
        // Only starting the server is needed; the file sits under the test folder itself, not
        // under the world folder the game was started in.
        assertTrue(Files.isRegularFile(folder.resolve("config/contracts-daily-quests/settings.json")));
    }

    @Test void boardCommandsGiveOperatorsBoards() {
        start();
        ServerPlayer player = game.login("Steve", true);
        assertEquals(1, game.command(player, "/contracts board"));
        assertEquals(1, game.command(player, "/contracts boards"));
        var items = player.getInventory().items;
        // "/contracts board" puts one standard board in slot 0, and "/contracts boards" adds one
        // of each kind, so the second standard board stacks there to make 2. The tall and wide
        // boards land in slots 1 and 2.
        assertEquals("2 contracts:contract_board", items.get(0).toString());
        assertEquals("1 contracts:tall_contract_board", items.get(1).toString());
        assertEquals("1 contracts:wide_contract_board", items.get(2).toString());
    }

    @Test void boardCommandsRefuseNonOperatorsAndTheConsole() {
        start();
        ServerPlayer player = game.login("Alex", false);
        assertEquals(0, game.command(player, "/contracts board"));
        assertEquals(0, game.command(player, "/contracts boards"));
        // Console lines go without the slash through performPrefixedCommand; a result of 0 means
        // the command did nothing for the console either.
        for (String line : List.of("contracts board", "contracts boards"))
            assertEquals(0, game.server().getCommands().performPrefixedCommand(game.server().createCommandSourceStack(), line), line);
        assertTrue(player.getInventory().items.stream().allMatch(ItemStack::isEmpty));
        assertTrue(game.server().overworld().getEntities().stream().noneMatch(e -> e instanceof ItemEntity), "no board was dropped");
    }

    @Test void boardDropsAtThePlayerWhenTheInventoryIsFull() {
        start();
        ServerPlayer player = game.login("Steve", true);
        // Filling all 36 main inventory slots with full dirt stacks leaves no room, so the given
        // board must appear as exactly one item entity in the world.
        for (int slot = 0; slot < 36; slot++) player.getInventory().items.set(slot, new ItemStack(Items.DIRT, 64));
        game.command(player, "/contracts board");
        var dropped = game.server().overworld().getEntities().stream().filter(e -> e instanceof ItemEntity).map(e -> ((ItemEntity) e).getItem().toString()).toList();
        assertEquals(List.of("1 contracts:contract_board"), dropped);
    }

    @Test void actionAndBoardCodecsRefuseWhatIsOverTheirLimits() {
        // The third string may hold at most 64 characters and the fourth at most 128; one
        // character more in either must fail. The board payload allows 16384 characters.
        var action = new ContractsPackets.Action("publish", "", "t".repeat(64), "m".repeat(128), 64, 20L, "EMERALD");
        assertEquals(action, roundTrip(action, ContractsPackets.Action.CODEC));
        assertThrows(RuntimeException.class, () -> roundTrip(new ContractsPackets.Action("publish", "", "t".repeat(65), "i", 1, 1L, "EMERALD"), ContractsPackets.Action.CODEC));
        assertThrows(RuntimeException.class, () -> roundTrip(new ContractsPackets.Action("publish", "", "t", "m".repeat(129), 1, 1L, "EMERALD"), ContractsPackets.Action.CODEC));
        var board = new ContractsPackets.Board("j".repeat(16384));
        assertEquals(board, roundTrip(board, ContractsPackets.Board.CODEC));
        assertThrows(RuntimeException.class, () -> roundTrip(new ContractsPackets.Board("j".repeat(16385)), ContractsPackets.Board.CODEC));
    }

    /**
     * Encodes into a fresh buffer and decodes from it. Any failure surfaces as a RuntimeException
     * from encode or decode, and the tests accept either.
     */
    private static <T> T roundTrip(T value, net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, value);
        return codec.decode(buffer);
    }
}
