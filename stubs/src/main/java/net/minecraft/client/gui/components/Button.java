// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class Button extends AbstractButton {
    protected final OnPress onPress;
    protected final CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = createNarration;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    @Override public void onPress() { onPress.onPress(this); }
    /**
     * Adds only the title, while the game's button narration also adds usage hints.
     */
    @Override protected void updateWidgetNarration(NarrationElementOutput output) { output.add("title", createNarration.createNarrationMessage(this::getMessage)); }

    @FunctionalInterface public interface OnPress { void onPress(Button button); }
    @FunctionalInterface public interface CreateNarration { Component createNarrationMessage(Supplier<Component> defaultNarration); }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;
        private Tooltip tooltip;

        private Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Builder bounds(int bx, int by, int bw, int bh) { x = bx; y = by; width = bw; height = bh; return this; }
        public Builder tooltip(Tooltip value) { tooltip = value; return this; }
        public Button build() { Button button = new Button(x, y, width, height, message, onPress, Supplier::get); button.setTooltip(tooltip); return button; }
    }
}
