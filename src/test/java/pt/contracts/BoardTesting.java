package pt.contracts;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import standin.Game;

/** A world with a small board at BOARD, an author who holds the client and a worker, as players use them. */
class BoardTesting {
    static final BlockPos BOARD = new BlockPos(2, 64, 0);
    final Game game;
    final ServerPlayer author;
    final ServerPlayer worker;

    BoardTesting(Path folder, String... optionalMods) {
        game = Game.start(folder.resolve("world"), optionalMods);
        author = game.login("Author", false);
        worker = game.login("Worker", false);
        game.server().overworld().setBlock(BOARD.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        game.server().overworld().setBlock(BOARD, ContractsMod.BOARD.get().defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Right-clicks the board with an empty hand. */
    void open(ServerPlayer player) {
        player.gameMode.useItemOn(ItemStack.EMPTY, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(BOARD), Direction.UP, BOARD, false));
    }

    /** The client joins as this player instead. */
    void play(ServerPlayer player) {
        game.client().disconnect();
        game.client().join(game.server(), player);
    }

    static void give(ServerPlayer player, int emeralds) {
        player.getInventory().add(new ItemStack(Items.EMERALD, emeralds));
    }

    static long count(ServerPlayer player, net.minecraft.world.item.Item item) {
        return player.getInventory().items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    List<AbstractWidget> widgets() { return game.client().screen.children(); }

    AbstractWidget button(String key) {
        Component label = Component.translatable("gui.contracts." + key);
        return widgets().stream().filter(w -> label.equals(w.getMessage())).findFirst().orElseThrow(() -> new AssertionError("no button " + key));
    }

    /** Clicks the middle of the button, after the 50 ms the server asks between two actions. */
    void press(String key) {
        AbstractWidget button = button(key);
        pause();
        game.client().click(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0);
    }

    static void pause() {
        try { Thread.sleep(60); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
    }

    /** Clicks the n-th text field, erases it and types the text. */
    void type(int field, String text) {
        EditBox box = (EditBox) widgets().stream().filter(w -> w instanceof EditBox).toList().get(field);
        game.client().click(box.getX() + 2, box.getY() + 2);
        for (int i = box.getValue().length(); i > 0; i--) game.client().pressKey(259, 0);
        game.client().typeText(text);
    }

    /** Everything the screen draws, one string per line. */
    String shown() { return String.join("\n", game.client().render(0, 0).drawnText()); }

    static String told(ServerPlayer player) { return String.join("\n", player.connection.chat().stream().map(Component::getString).toList()); }

    static String translated(String key, Object... args) { return Component.translatable(key, args).getString(); }
}
