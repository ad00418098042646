// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A one-line text field: typed characters go in at the cursor when the filter and the length allow. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); this.font = font; }

    public String getValue() { return value; }
    public void setMaxLength(int length) { maxLength = length; if (value.length() > length) { value = value.substring(0, length); changed(); } }
    public void setFilter(Predicate<String> value) { filter = value; }
    public void setHint(Component value) { hint = value; }
    public void setTextColor(int color) { textColor = color; }
    public void setEditable(boolean value) { editable = value; }

    /** Takes the text when the filter allows it, cut to the maximum length. */
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    private void changed() { if (responder != null) responder.accept(value); }

    public void insertText(String text) {
        String clean = text.chars().filter(c -> c >= 32 && c != 127 && c != '§').collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        int room = maxLength - value.length();
        if (room <= 0 || clean.isEmpty()) return;
        String next = value.substring(0, cursor) + clean.substring(0, Math.min(room, clean.length())) + value.substring(cursor);
        if (!filter.test(next)) return;
        cursor += Math.min(room, clean.length());
        value = next;
        changed();
    }

    @Override public boolean charTyped(char character, int modifiers) {
        if (!isFocused() || !editable || !active) return false;
        insertText(String.valueOf(character));
        return true;
    }

    /** Backspace, Delete, Left, Right, Home and End. */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only these six keys act here; unlike the game's EditBox there is no selection, no
        // word-wise delete with Control, and no select-all, copy, cut or paste.
        if (!isFocused() || !active) return false;
        switch (keyCode) {
            case 259 -> { if (editable && cursor > 0) edit(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1); }
            case 261 -> { if (editable && cursor < value.length()) edit(value.substring(0, cursor) + value.substring(cursor + 1), cursor); }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    private void edit(String next, int at) { if (filter.test(next)) { value = next; cursor = at; changed(); } }

    /**
     * A click only takes the focus; the game's EditBox also moves the cursor to the clicked
     * character.
     */
    @Override public void onClick(double mouseX, double mouseY) { setFocused(true); }

    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws no cursor or selection and shows the text from its start, where the game's field
        // scrolls to keep the cursor in view.
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) graphics.drawString(font, font.plainSubstrByWidth(hint.getString(), width - 8), getX() + 4, textY, 0xFF707070, false);
        else graphics.drawString(font, font.plainSubstrByWidth(value, width - 8), getX() + 4, textY, editable ? textColor : 0xFF707070, true);
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput output) { output.add("title", Component.literal(getMessage().getString() + ": " + value)); }
}
