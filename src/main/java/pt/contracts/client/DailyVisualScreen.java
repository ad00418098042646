/*
 * Presents a centred panel where each of five visual preferences is shown beside a button that
 * cycles its value. Every click changes the shared preferences object from DailyCinematic, saves
 * it at once and rebuilds the widgets so the button captions show the new values. A failed save
 * shows an error line until a later save succeeds. Closing saves again before returning to the
 * screen that opened this one.
 */
package pt.contracts.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DailyVisualScreen extends Screen {

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Panel bounds, recomputed by init on every rebuild or resize and shared by the buttons and
     * render.
     */
    private int x, y, w, h;
    /**
     * Whether the last save from changed() failed; render draws the error line while this is true.
     */
    private boolean failed;

    public DailyVisualScreen(Screen parent) {
        super(DailyTheme.tr("visuals"));
        this.parent = parent;
    }

    private DailyVisualPreferences preferences() {
        return DailyCinematic.preferences();
    }

    /**
     * rebuildWidgets runs init again, which is the only place captions are built, so without it
     * the buttons would keep showing the old values.
     */
    private void changed() {
        failed = !preferences().save();
        rebuildWidgets();
    }

    @Override
    protected void init() {
        // The panel is capped at 440 by 270 but keeps an 8-pixel margin on each side in small
        // windows.
        w = Math.min(440, width - 16);
        h = Math.min(270, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Row spacing shrinks so five rows fit: h=270 gives (270-79)/5=38, capped to 32, while
        // h=184 gives 21. render repeats this formula so the labels stay level with the buttons.
        int row = Math.min(32, (h - 79) / 5);
        option(0, row, "animations", preferences().enabled ? "on" : "off",
                () -> { preferences().enabled = !preferences().enabled; changed(); });
        option(1, row, "particles", preferences().reducedParticles ? "reduced" : "normal",
                () -> { preferences().reducedParticles = !preferences().reducedParticles; changed(); });
        option(2, row, "simplified", preferences().simplified ? "on" : "off",
                () -> { preferences().simplified = !preferences().simplified; changed(); });
        option(3, row, "volume", Math.round(preferences().volume * 100F) + "%",
                () -> { preferences().volume = preferences().volume >= 0.99F ? 0F : Math.min(1F, preferences().volume + 0.25F); changed(); });
        option(4, row, "duration", preferences().duration + "s",
                () -> { preferences().duration = preferences().duration == 5 ? 3 : preferences().duration + 1; changed(); });
        addRenderableWidget(DailyTheme.button(x + w / 2 - 60, y + h - 29, 120, 20,
                DailyTheme.tr("back"), this::onClose));
    }

    private void option(int index, int row, String key, String value, Runnable action) {
        // Volume and duration captions are already formatted numbers, so they are shown as literal
        // text; the other values are looked up as translation keys.
        addRenderableWidget(DailyTheme.button(x + w - 137, y + 42 + index * row, 122, 19,
                key.equals("volume") || key.equals("duration")
                        ? Component.literal(value) : DailyTheme.tr(value), action));
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is filled in render().
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xCB101B16);
        DailyTheme.panel(graphics, x, y, w, h);
        graphics.drawCenteredString(font, title, x + w / 2, y + 15, DailyTheme.GOLD);
        int row = Math.min(32, (h - 79) / 5);
        String[] labels = {"animations", "particles", "simplified", "volume", "duration"};
        for (int i = 0; i < labels.length; i++) {
            // Labels are drawn 5 pixels lower than the buttons' y + 42 origin.
            graphics.drawString(font, DailyTheme.tr(labels[i]),
                    x + 15, y + 47 + i * row, DailyTheme.PALE, false);
        }
        if (failed) {
            graphics.drawCenteredString(font, DailyTheme.tr("preference_error"),
                    x + w / 2, y + h - 42, 0xFFFFAAAA);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // The save result is not checked here; closing always returns to parent.
        preferences().save();
        minecraft.setScreen(parent);
    }
}
