package pt.contracts;

import java.util.Comparator;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Works the daily screens as a player does: by the words on a button, or the widget on the line of a text the screen draws. */
final class DailyScreens {
    private final BoardTesting world;

    DailyScreens(BoardTesting world) { this.world = world; }

    private Minecraft client() { return world.game.client(); }

    static String tr(String key, Object... args) { return Component.translatable("daily.contracts." + key, args).getString(); }

    /** Right-clicks the board, then presses its Daily tab. */
    void open(ServerPlayer player) {
        world.open(player);
        world.press("daily");
    }

    AbstractWidget button(String key) { return labelled(tr(key)); }

    AbstractWidget labelled(String label) {
        return world.widgets().stream().filter(w -> w instanceof AbstractButton && w.getMessage().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + label + " in\n" + world.shown()));
    }

    void press(String key) { click(button(key)); }

    /** Clicks the middle of the widget, after the 50 ms the server asks between two requests. */
    void click(AbstractWidget widget) {
        BoardTesting.pause();
        tap(widget);
    }

    /** Clicks a widget that only changes the screen, so no pause is needed. */
    private void tap(AbstractWidget widget) { client().click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0); }

    private boolean showing(String text) { return client().render(0, 0).drawnText().contains(text); }

    /** The widget right of the drawn text, on its line. */
    AbstractWidget beside(String text) {
        GuiGraphics.Placed at = client().render(0, 0).placedText().stream().filter(p -> p.text().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no text " + text + " in\n" + world.shown()));
        return world.widgets().stream().filter(w -> w.getX() > at.x() && at.y() < w.getY() + w.getHeight() && at.y() + 8 > w.getY())
                .min(Comparator.comparingInt(AbstractWidget::getX)).orElseThrow(() -> new AssertionError("nothing beside " + text));
    }

    /** What the screen draws with the mouse at a drawn text's line, tooltips included. */
    String hovering(String text) {
        GuiGraphics.Placed at = client().render(0, 0).placedText().stream().filter(p -> p.text().endsWith(text)).findFirst().orElseThrow();
        return String.join("", client().render(at.x() + 4, at.y() + 4).drawnText());
    }

    /** Clicks the text field, erases it and types. */
    void type(EditBox box, String text) {
        client().click(box.getX() + 2, box.getY() + 2);
        for (int i = box.getValue().length(); i > 0; i--) client().pressKey(259, 0);
        client().typeText(text);
    }

    EditBox textField() { return (EditBox) world.widgets().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow(); }

    /** The label of a form row, as the admin and government forms draw it. */
    static String label(String key) {
        if (key.startsWith("enable.")) return tr("category." + key.substring(7).toLowerCase(Locale.ROOT));
        if (key.startsWith("bonus.")) return tr("category_bonus", Component.translatable("daily.contracts.category." + key.substring(6).toLowerCase(Locale.ROOT)));
        return tr("field." + key);
    }

    /** The form's widget for a field, after paging the form back to the start and on until its label shows. */
    AbstractWidget field(String key) {
        if (!showing(label(key))) {
            for (int i = 0; i < 4; i++) tap(labelled("‹"));
            for (int i = 0; i < 4 && !showing(label(key)); i++) tap(labelled("›"));
        }
        return beside(label(key));
    }

    /** Fills a form field: types into a text field, flips an On/Off switch, or steps a choice until it reads the value. */
    void set(String key, String value) {
        AbstractWidget widget = field(key);
        if (widget instanceof EditBox box) { type(box, value); return; }
        for (int i = 0; i < 8 && !widget.getMessage().getString().equals(value); i++) {
            tap(widget);
            widget = beside(label(key));
        }
        if (!widget.getMessage().getString().equals(value)) throw new AssertionError(key + " never reads " + value);
    }

    String value(String key) { return ((EditBox) field(key)).getValue(); }
}
