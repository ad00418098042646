// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.advancements;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, List<String> criteria) {}
