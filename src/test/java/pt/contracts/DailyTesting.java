package pt.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import pt.contracts.daily.DailyData;
import pt.contracts.daily.DailyLedger;
import pt.contracts.daily.DailyRules;
import standin.Game;

/**
 * A world whose daily round for the worker (not the client's player, so finales stay on its
 * connection) holds the three datapack quests of one category and the
 * two exploration quests: the config's settings enable only those two categories and ask for two
 * easy, one medium and two hard slots, which is exactly that pool. Rewards are paid in emeralds.
 */
final class DailyTesting {
    final BoardTesting world;
    final Game game;
    final ServerLevel level;
    ServerPlayer player;

    DailyTesting(Path folder, DailyRules.Category category, boolean progressNotices) {
        DailyRules.Settings settings = new DailyRules.Settings();
        settings.easyCount = 2; settings.mediumCount = 1; settings.hardCount = 2;
        settings.enabled = EnumSet.of(category, DailyRules.Category.EXPLORATION);
        settings.emeraldFallback = true;
        settings.progressNotices = progressNotices;
        try {
            Path config = folder.resolve("config/contracts-daily-quests");
            Files.createDirectories(config);
            Files.writeString(config.resolve("settings.json"), DailyLedger.JSON.toJson(settings));
        } catch (IOException failed) { throw new UncheckedIOException(failed); }
        world = new BoardTesting(folder);
        game = world.game;
        level = game.server().overworld();
        player = world.worker;
    }

    DailyLedger ledger() { return DailyData.get(game.server()).ledger; }

    DailyLedger.Quest quest(String template) {
        return ledger().account(player.getUUID()).round.quests.stream().filter(q -> q.template.id().equals(template)).findFirst().orElseThrow();
    }

    int progress(String template) { return quest(template).progress; }

    /** Opens the board from the spawn and accepts the quests as the daily screen asks the server. */
    void accept(String... templates) {
        double x = player.getX(), y = player.getY(), z = player.getZ();
        player.setPos(0.5, 64, 0.5);
        world.open(player);
        for (String template : templates) {
            BoardTesting.pause();
            pt.contracts.daily.DailyService.request(player, "accept", "{\"id\":\"" + quest(template).id + "\"}");
            assertEquals(DailyRules.State.ACTIVE, quest(template).state, template);
        }
        player.setPos(x, y, z);
    }

    /** A block the world made: no player, piston or fluid put it there. */
    BlockPos natural(BlockState state, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        level.setBlock(pos, state, Block.UPDATE_ALL);
        return pos;
    }

    void pickaxe() {
        player.getInventory().items.set(0, new ItemStack(Items.IRON_PICKAXE));
        player.getInventory().selected = 0;
    }

    /** Long enough for the once-a-second exploration check. */
    void second() { game.tick(20); }

    void moveTo(double x, double z) { player.setPos(x, 64, z); }
}
