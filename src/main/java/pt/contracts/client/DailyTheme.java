/*
 * Shared look of the daily screens: palette constants, translation keys under daily.contracts.,
 * euro formatting, the framed panel, a flat custom-drawn button, difficulty colours and seal
 * textures. It holds no state, and the drawing methods paint at once into the GuiGraphics they are
 * given.
 */
package pt.contracts.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class DailyTheme {
    public static final int INK = 0xFF382C24;
    public static final int MUTED = 0xFF807052;
    public static final int PAPER = 0xFFF0DEB6;
    public static final int DARK = 0xFF183C33;
    public static final int GOLD = 0xFFDDBA6D;
    public static final int PALE = 0xFFF9E9C5;

    private DailyTheme() {
    }

    /**
     * tr("title") resolves the key daily.contracts.title.
     */
    public static Component tr(String key, Object... args) {
        return Component.translatable("daily.contracts." + key, args);
    }

    // Euros with space-separated thousands and a comma before the cents.
    public static String money(long cents) {
        // For non-negative amounts, 123456789 cents first formats as "1,234,567,89 €". Replacing
        // the commas gives "1 234 567 89 €", and the regex restores the last separator as a comma:
        // "1 234 567,89 €".
        return String.format(Locale.ROOT, "%,d,%02d €", cents / 100L, cents % 100L).replace(',', ' ').replaceFirst(" ([0-9]{2}) €$", ",$1 €");
    }

    public static void panel(GuiGraphics graphics, int x, int y, int w, int h) {
        // Layers paint back to front: a shadow offset by 5 and 6 px, a brown border, a gold rim
        // and a dark field, each inset 2 px from the last.
        graphics.fill(x + 5, y + 6, x + w + 5, y + h + 6, 0x80201814);
        graphics.fill(x, y, x + w, y + h, 0xFF46352A);
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, GOLD);
        graphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, DARK);
        // Faint 1 px stripes every 9 px, then gold 2 px dots in all four corners.
        for (int stripe = y + 9; stripe < y + h - 6; stripe += 9) graphics.fill(x + 7, stripe, x + w - 7, stripe + 1, 0x09101008);
        for (int left : new int[]{x + 8, x + w - 10}) for (int top : new int[]{y + 8, y + h - 10}) graphics.fill(left, top, left + 2, top + 2, GOLD);
    }

    public static Button button(int x, int y, int w, int h, Component label, Runnable action) {
        return new Button(x, y, w, h, label, b -> action.run(), s -> s.get()) {
            @Override
            protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
                // The border brightens when the button is hovered or focused and active, and dims
                // when it is inactive.
                int border = active ? (isHoveredOrFocused() ? 0xFFFFD78A : 0xFFB59253) : 0xFF75674E;
                g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), border);
                g.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, isHoveredOrFocused() && active ? 0xFF3B6550 : 0xFF24473A);
                g.fill(getX() + 2, getY() + 2, getX() + getWidth() - 2, getY() + 3, 0xFF506D4D);
                Font font = Minecraft.getInstance().font;
                // The label is cut to the width less 8 px and centred vertically for the 8 px
                // font.
                String text = font.plainSubstrByWidth(getMessage().getString(), getWidth() - 8);
                g.drawCenteredString(font, text, getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, active ? PALE : 0xFF9C927B);
            }
        };
    }

    /**
     * Unknown or empty difficulties get a fallback yellow.
     */
    public static int color(String difficulty) {
        return switch (difficulty) {
            case "EASY" -> 0xFF91AAA8;
            case "MEDIUM" -> GOLD;
            case "HARD" -> 0xFFC79DEC;
            default -> 0xFFF3D573;
        };
    }

    public static void seal(GuiGraphics graphics, int x, int y, int size, String difficulty) {
        var texture = ResourceLocation.parse("contracts:textures/gui/daily/seal_" + difficulty.toLowerCase(Locale.ROOT) + ".png");
        // The whole 96×96 texture is scaled into a size×size square.
        graphics.blit(texture, x, y, size, size, 0.0F, 0.0F, 96, 96, 96, 96);
    }
}
