// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

/** The client's own player; what it is shown in chat and on the action bar is kept. */
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private final List<Component> chat = new ArrayList<>();
    private final List<Component> actionBar = new ArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    public void setGameMode(GameType value) { gameMode = value; }
    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    @Override public void displayClientMessage(Component message, boolean onActionBar) { (onActionBar ? actionBar : chat).add(message); }
    public List<Component> chat() { return chat; }
    public List<Component> actionBar() { return actionBar; }
}
