/*
 * Client-side preferences for the daily visuals, stored as JSON at
 * config/contracts-daily-visuals.json in the game directory. Gson maps the public fields directly.
 * load ignores oversized files, clamps the values and filters the seen list, and returns defaults
 * if anything fails. save writes a temp file and atomically moves it over the target.
 */
package pt.contracts.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class DailyVisualPreferences {
    public boolean enabled = true;
    public boolean reducedParticles = false;
    public boolean simplified = false;
    public float volume = 0.55F;
    public int duration = 5;
    /**
     * Strings that parse as UUIDs, trimmed at load to the last 512.
     */
    public List<String> seen = new ArrayList<>();

    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config/contracts-daily-visuals.json");
    }

    public static DailyVisualPreferences load() {
        try {
            // A file of 32 KiB or more is ignored and defaults are used.
            if (Files.isRegularFile(file()) && Files.size(file()) < 32_768L) {
                // A file holding only null or nothing makes Gson return null; the next line then
                // throws, and the catch returns defaults.
                var preferences = new Gson().fromJson(Files.readString(file()), DailyVisualPreferences.class);
                // Non-finite volume resets to 0.55, and finite values are clamped to 0–1. Duration
                // is clamped to 3–5, so 9 becomes 5.
                preferences.volume = Float.isFinite(preferences.volume) ? Math.clamp(preferences.volume, 0F, 1F) : .55F;
                preferences.duration = Math.clamp(preferences.duration, 3, 5);
                if (preferences.seen == null) preferences.seen = new ArrayList<>();
                // Entries that fail UUID parsing are dropped; a null entry also throws there and
                // is dropped.
                preferences.seen.removeIf(value -> {
                    try {
                        UUID.fromString(value);
                        return false;
                    } catch (RuntimeException exception) {
                        return true;
                    }
                });
                while (preferences.seen.size() > 512) preferences.seen.removeFirst();
                return preferences;
            }
        } catch (Exception ignored) {
        }
        return new DailyVisualPreferences();
    }

    public boolean save() {
        try {
            Files.createDirectories(file().getParent());
            Path temp = file().resolveSibling("contracts-daily-visuals.json.tmp");
            Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(this));
            // The atomic move means readers see either the old file or the complete new one. Any
            // failure, including a file system that cannot move atomically, returns false.
            Files.move(temp, file(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
