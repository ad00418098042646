// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Paints fills, text and textures into an image with Java2D; the text it draws is also kept in order, with where it went. */
public class GuiGraphics {
    /** A string as drawn: its text and the top-left corner it was painted at, in GUI pixels after the pose. */
    public record Placed(String text, int x, int y) {}

    private static final Map<ResourceLocation, BufferedImage> TEXTURES = new HashMap<>();
    /**
     * Glyphs come from Java's monospaced font in 6-pixel cells rather than the game's font, so the
     * image only roughly matches.
     */
    private static final java.awt.Font TEXT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    private final BufferedImage image;
    private final PoseStack pose = new PoseStack();
    /**
     * Neither list exists in the game's GuiGraphics; they let callers read back what was drawn.
     */
    private final List<String> text = new ArrayList<>();
    private final List<Placed> placed = new ArrayList<>();
    private float[] color = {1, 1, 1, 1};

    public GuiGraphics(BufferedImage image) { this.image = image; }

    public BufferedImage image() { return image; }
    public List<String> drawnText() { return text; }
    public List<Placed> placedText() { return placed; }
    public PoseStack pose() { return pose; }
    /**
     * Only blit reads this, and only its alpha; in the game the colour tints what is drawn after
     * it in all channels.
     */
    public void setColor(float r, float g, float b, float a) { color = new float[] {r, g, b, a}; }
    /**
     * Empty, because every call here paints at once, so nothing is left to flush as in the game's
     * batched drawing.
     */
    public void flush() {}

    private Graphics2D canvas() {
        Graphics2D g = image.createGraphics();
        g.setTransform(pose.last());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }


    public void fill(int x1, int y1, int x2, int y2, int argb) {
        Graphics2D g = canvas();
        // A colour whose alpha byte is 0 is made opaque here, while the game's fill draws it
        // invisible.
        int color = (argb >>> 24) == 0 && argb != 0 ? argb | 0xFF000000 : argb;
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        g.dispose();
    }

    public int drawString(Font font, String value, int x, int y, int argb, boolean shadow) {
        // Returns x for null, where the game's GuiGraphics returns 0.
        if (value == null) return x;
        text.add(value);
        java.awt.geom.Point2D at = pose.last().transform(new java.awt.geom.Point2D.Double(x, y), null);
        placed.add(new Placed(value, (int) Math.round(at.getX()), (int) Math.round(at.getY())));
        Graphics2D g = canvas();
        g.setFont(TEXT);
        int color = (argb & 0xFC000000) == 0 ? argb | 0xFF000000 : argb;
        for (int i = 0; i < value.length(); i++) {
            if (shadow) { g.setColor(new Color((color & 0xFCFCFC) >> 2 | color & 0xFF000000, true)); g.drawString(value.substring(i, i + 1), x + i * Font.CHAR_WIDTH + 1, y + 9); }
            g.setColor(new Color(color, true));
            g.drawString(value.substring(i, i + 1), x + i * Font.CHAR_WIDTH, y + 8);
        }
        g.dispose();
        return x + font.width(value);
    }

    public int drawString(Font font, String value, int x, int y, int color) { return drawString(font, value, x, y, color, true); }
    public int drawString(Font font, Component value, int x, int y, int color, boolean shadow) { return drawString(font, value.getString(), x, y, color, shadow); }
    public int drawString(Font font, Component value, int x, int y, int color) { return drawString(font, value.getString(), x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence value, int x, int y, int color, boolean shadow) { return drawString(font, value.text(), x, y, color, shadow); }
    public int drawString(Font font, FormattedCharSequence value, int x, int y, int color) { return drawString(font, value.text(), x, y, color, true); }
    public void drawCenteredString(Font font, String value, int x, int y, int color) { drawString(font, value, x - font.width(value) / 2, y, color, true); }
    public void drawCenteredString(Font font, Component value, int x, int y, int color) { drawCenteredString(font, value.getString(), x, y, color); }

    /** A tooltip box at the mouse with one line per entry. */
    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        if (lines.isEmpty()) return;
        int width = lines.stream().mapToInt(font::width).max().orElse(0);
        int left = x + 12, top = y - 12;
        fill(left - 3, top - 3, left + width + 3, top + lines.size() * 10 + 1, 0xF0100010);
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i), left, top + i * 10, 0xFFFFFFFF, true);
    }

    /** Draws a region of a texture from assets/<namespace>/<path>, tinted by setColor's alpha; a missing texture shows magenta. */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        BufferedImage source = texture(texture);
        Graphics2D g = canvas();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.clamp(color[3], 0f, 1f)));
        if (source == null) { g.setColor(Color.MAGENTA); g.fillRect(x, y, width, height); }
        else {
            int sx = (int) (u * source.getWidth() / textureWidth), sy = (int) (v * source.getHeight() / textureHeight);
            int sw = width * source.getWidth() / textureWidth, sh = height * source.getHeight() / textureHeight;
            g.drawImage(source, x, y, x + width, y + height, sx, sy, sx + sw, sy + sh, null);
        }
        g.dispose();
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        BufferedImage source = texture(texture);
        Graphics2D g = canvas();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.clamp(color[3], 0f, 1f)));
        if (source == null) { g.setColor(Color.MAGENTA); g.fillRect(x, y, width, height); }
        else g.drawImage(source, x, y, x + width, y + height, (int) u, (int) v, (int) u + uWidth, (int) v + vHeight, null);
        g.dispose();
    }

    private static synchronized BufferedImage texture(ResourceLocation id) {
        return TEXTURES.computeIfAbsent(id, key -> {
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("assets/" + key.getNamespace() + "/" + key.getPath())) {
                return in == null ? null : ImageIO.read(in);
            } catch (IOException failed) {
                return null;
            }
        });
    }
}
