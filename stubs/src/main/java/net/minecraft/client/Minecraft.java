// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The one client of the JVM: its screen, its player once it has joined, and a 640x360 window of GUI pixels. */
public class Minecraft {
    private static Minecraft instance;
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public final Font font = new Font();
    /** The game folder; the stand-in points it at each run's folder. */
    public File gameDirectory;
    private final Window window = new Window(640, 360);
    private final SoundManager soundManager = new SoundManager();
    private final List<LayeredDraw.Layer> layers = new ArrayList<>();
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;

    public Minecraft(File gameDirectory) { this.gameDirectory = gameDirectory; instance = this; }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public ClientPacketListener getConnection() { return connection; }
    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }
    public List<LayeredDraw.Layer> layers() { return layers; }
    public boolean isPaused() { return singleplayerServer != null && screen != null && screen.isPauseScreen(); }

    /** The client runs on the thread that drives it, so work handed to it runs now. */
    public void execute(Runnable task) { task.run(); }

    /** Closes the old screen and opens the new one at the window's size. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Joins the server as the given player. */
    public void join(MinecraftServer server, ServerPlayer serverPlayer) {
        singleplayerServer = server;
        level = new ClientLevel(serverPlayer.level().dimension());
        player = new LocalPlayer(level, serverPlayer.getGameProfile());
        connection = new ClientPacketListener();
    }

    public void disconnect() {
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        setScreen(null);
        player = null;
        level = null;
        connection = null;
        singleplayerServer = null;
    }

    public void tick() {
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame: the GUI layers, then the screen, with the mouse where given. */
    public GuiGraphics render(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics(new BufferedImage(window.getGuiScaledWidth(), window.getGuiScaledHeight(), BufferedImage.TYPE_INT_ARGB));
        for (LayeredDraw.Layer layer : layers) layer.render(graphics, DeltaTracker.ONE);
        if (screen != null) screen.render(graphics, mouseX, mouseY, 1.0f);
        return graphics;
    }

    /** A key as the player presses it: to the screen when one is open, else to the key mappings. */
    public void pressKey(int keyCode, int modifiers) {
        Screen.setHeldModifiers(modifiers);
        try {
            if (screen != null) screen.keyPressed(keyCode, 0, modifiers);
            else KeyMapping.click(keyCode);
        } finally {
            Screen.setHeldModifiers(0);
        }
    }

    public void typeText(String text) { if (screen != null) for (char c : text.toCharArray()) screen.charTyped(c, 0); }
    public void click(double mouseX, double mouseY) { if (screen != null) screen.mouseClicked(mouseX, mouseY, 0); }
    public void scroll(double mouseX, double mouseY, double amount) { if (screen != null) screen.mouseScrolled(mouseX, mouseY, 0, amount); }
}
