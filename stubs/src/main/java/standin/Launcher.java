// Host-only helper of the stand-in (no game class): the launcher of the README's start command.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Starts the server with the mod on a world folder, logs in one operator player, runs each line of
 * standard input as that player's command, prints what the player is told and what the player's
 * inventory holds, and at the end of input logs the player out, stops the server and saves.
 * Arguments: the world folder (default run/world), then --enable=MODID for each optional mod.
 */
public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) throws IOException {
        Path world = Path.of("run/world");
        List<String> mods = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("--enable=")) mods.add(arg.substring("--enable=".length()));
            else world = Path.of(arg);
        }
        Game game = Game.start(world, mods.toArray(String[]::new));
        ServerPlayer player = game.login(Game.HOST, true);
        game.tick(1);
        int told = 0;
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            game.command(player, line);
            game.tick(1);
            var chat = player.connection.chat();
            for (; told < chat.size(); told++) System.out.println("  told: " + chat.get(told).getString());
            for (int slot = 0; slot < player.getInventory().items.size(); slot++) {
                ItemStack stack = player.getInventory().items.get(slot);
                if (!stack.isEmpty()) System.out.println("  slot " + slot + ": " + stack.getCount() + " " + stack.getItem());
            }
        }
        game.logout(player);
        game.stop();
        System.out.println("Server stopped; world saved in " + world.toAbsolutePath().normalize());
    }
}
