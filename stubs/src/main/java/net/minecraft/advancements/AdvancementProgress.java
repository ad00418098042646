// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final AdvancementHolder advancement;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(AdvancementHolder advancement) { this.advancement = advancement; }

    public boolean grantProgress(String criterion) { return advancement.criteria().contains(criterion) && done.add(criterion); }
    public Iterable<String> getCompletedCriteria() { return List.copyOf(done); }
    /** Done once every criterion is granted. */
    public boolean isDone() { return !advancement.criteria().isEmpty() && done.containsAll(advancement.criteria()); }
}
