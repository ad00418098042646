/*
 * Shows the daily contracts board from a JSON snapshot sent by the server. receive routes each
 * payload to the open daily or admin screen, or opens a new one, and accept stores it. init builds
 * the tabs, quest buttons and footer from the snapshot, and render draws the panel, rows and
 * tooltip from it. The history tab swaps the current "round" for an entry of the "history" array
 * picked by historyPage and moved with the mouse wheel. Quest and retry requests set waiting,
 * which disables the buttons until a new snapshot arrives or five seconds pass. The static helpers
 * return "", 0, false or an empty array for absent or null keys.
 */
package pt.contracts.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import pt.contracts.daily.DailyNetwork;
import pt.contracts.daily.DailyRules;
import pt.contracts.network.ContractsNetwork;

public final class DailyScreen extends Screen {
    /**
     * Latest snapshot; accept replaces it whole, and every layout and draw pass reads from it.
     */
    private JsonObject data;
    /**
     * Panel rectangle computed in init and reused by render and button, so it only changes when
     * widgets are rebuilt.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Set in init only when a round exists; render reads it only under the same condition.
     */
    private int rowHeight;
    /**
     * Index into the "history" array, kept in range by round() and mouseScrolled.
     */
    private int historyPage;
    private int ticks;
    private boolean history;
    private boolean waiting;
    /**
     * nanoTime when the snapshot arrived; render adds the time since then to the server's "now" so
     * the reset countdown keeps running between snapshots.
     */
    private long receivedAt;
    private long waitingSince;
    /**
     * Tooltip for the quest row under the mouse, cleared at the start of every frame.
     */
    private Component hover;

    public DailyScreen(JsonObject data) {
        super(DailyTheme.tr("title"));
        accept(data);
    }

    public JsonObject data() {
        return data;
    }

    /**
     * Before the screen is shown minecraft is still null, so the constructor's call skips the
     * rebuild and init lays out the widgets later.
     */
    public void accept(JsonObject data) {
        this.data = data;
        receivedAt = System.nanoTime();
        waiting = false;
        if (minecraft != null) {
            rebuildWidgets();
        }
    }

    public static void receive(String raw) {
        try {
            // Any RuntimeException from this call, from parsing or from a payload that is not an
            // object ends in the empty catch, so a bad message leaves the current screen
            // untouched.
            DailyRules.jsonEnvelope(raw, 65536);
            JsonObject data = JsonParser.parseString(raw).getAsJsonObject();
            Minecraft client = Minecraft.getInstance();
            // A close flag shuts only the daily or admin screen; other open screens stay.
            if (data.has("close") && data.get("close").getAsBoolean()) {
                if (client.screen instanceof DailyScreen || client.screen instanceof DailyAdminScreen) {
                    client.setScreen(null);
                }
                return;
            }
            // Updates are dropped while the visuals screen is open.
            if (client.screen instanceof DailyVisualScreen) return;
            if (client.screen instanceof DailyAdminScreen admin) admin.accept(data);
            else if (client.screen instanceof DailyScreen daily) daily.accept(data);
            else client.setScreen(new DailyScreen(data));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * In history mode this returns the archived round at historyPage, clamping the page first:
     * page 7 with 3 rounds becomes 2. With history off or empty it falls back to "round", which
     * may be null.
     */
    private JsonObject round() {
        if (history) {
            JsonArray rounds = array(data, "history");
            if (!rounds.isEmpty()) {
                historyPage = Math.clamp(historyPage, 0, rounds.size() - 1);
                return rounds.get(historyPage).getAsJsonObject();
            }
        }
        return data.getAsJsonObject("round");
    }

    @Override
    protected void init() {
        // The panel is at most 720×410 and keeps an 8 px margin per side; a height under 300
        // switches every offset to a compact layout.
        w = Math.min(720, width - 16);
        h = Math.min(410, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        int gap = 4;
        // Five tabs share the width less margins and four 4 px gaps: w = 720 gives tabW = 138, and
        // the last tab ends at x + 716.
        int tabW = (w - 28) / 5;
        int tabY = y + (h < 300 ? 27 : 34);
        button(x + 10, tabY, tabW, "quests", () -> {
            history = false;
            rebuildWidgets();
        });
        button(x + 10 + tabW + gap, tabY, tabW, "history", () -> {
            history = !history;
            historyPage = 0;
            rebuildWidgets();
        });
        // Both admin tabs open DailyAdminScreen on this screen and snapshot; the flags from the
        // server decide whether they are clickable.
        Button government = button(x + 10 + (tabW + gap) * 2, tabY, tabW, "government", () -> minecraft.setScreen(new DailyAdminScreen(this, data, false)));
        government.active = bool(data, "governor");
        Button admin = button(x + 10 + (tabW + gap) * 3, tabY, tabW, "admin", () -> minecraft.setScreen(new DailyAdminScreen(this, data, true)));
        admin.active = bool(data, "admin");
        button(x + 10 + (tabW + gap) * 4, tabY, tabW, "visuals", () -> minecraft.setScreen(new DailyVisualScreen(this)));
        JsonObject selectedRound = round();
        // With no round only the tabs exist; the quest and footer buttons are not created.
        if (selectedRound == null) return;
        JsonArray quests = array(selectedRound, "quests");
        // The space between header and footer is split into five rows of at least 18 px: h = 410
        // gives (410 − 135) / 5 = 55.
        rowHeight = Math.max(18, (h - (h < 300 ? 99 : 135)) / 5);
        for (int index = 0; index < quests.size() && index < 5; index++) {
            JsonObject quest = quests.get(index).getAsJsonObject();
            JsonObject template = quest.getAsJsonObject("template");
            String state = str(quest, "state");
            // AVAILABLE maps to accept, ACTIVE DELIVERY quests to deliver and PENDING to pending.
            // Any other state, including ACTIVE non-delivery quests, becomes "state.<lowercase>",
            // so COMPLETED shows state.completed.
            String action = state.equals("AVAILABLE") ? "accept" : state.equals("ACTIVE") && str(template, "category").equals("DELIVERY") ? "deliver" : state.equals("PENDING") ? "pending" : "state." + state.toLowerCase(Locale.ROOT);
            int buttonHeight = Math.min(21, rowHeight - 6);
            int buttonWidth = w < 450 ? 64 : 105;
            // The button is centred in its row: rowHeight 55 and buttonHeight 21 give a 17 px
            // offset.
            Button button = button(x + w - buttonWidth - 16, y + (h < 300 ? 64 : 82) + index * rowHeight + ((rowHeight - buttonHeight) / 2), buttonWidth, action, () -> {
                JsonObject payload = new JsonObject();
                payload.addProperty("id", str(quest, "id"));
                waiting = true;
                waitingSince = System.nanoTime();
                DailyNetwork.request(state.equals("AVAILABLE") ? "accept" : "deliver", payload);
                rebuildWidgets();
            });
            button.active = !history && !waiting && (state.equals("AVAILABLE") || (state.equals("ACTIVE") && str(template, "category").equals("DELIVERY")));
            button.setTooltip(Tooltip.create(details(quest, selectedRound)));
        }
        int footer = y + h - 30;
        // Back sends a "refresh" message over ContractsNetwork with blank arguments rather than
        // changing screens here.
        button(x + 10, footer, Math.min(110, (w - 28) / 3), "back", () -> ContractsNetwork.send("refresh", "", "", "", 0, 0L, ""));
        Button retry = button(x + (w / 2) - Math.min(110, (w - 28) / 3) / 2, footer, Math.min(110, (w - 28) / 3), "retry", () -> request("retry"));
        // Retry is offered only while the snapshot reports pending items.
        retry.active = !waiting && number(data, "pending") > 0;
        button(x + w - Math.min(110, (w - 28) / 3) - 10, footer, Math.min(110, (w - 28) / 3), "close", this::onClose);
    }

    private Button button(int x, int y, int width, String key, Runnable action) {
        return addRenderableWidget(DailyTheme.button(x, y, width, h < 300 ? 17 : 21, DailyTheme.tr(key), action));
    }

    private void request(String operation) {
        waiting = true;
        waitingSince = System.nanoTime();
        DailyNetwork.request(operation, new JsonObject());
    }

    @Override
    public void tick() {
        // After 5 seconds without a reply, waiting is cleared and the buttons are re-enabled.
        if (waiting && System.nanoTime() - waitingSince > 5_000_000_000L) {
            waiting = false;
            rebuildWidgets();
        }
        // ticks keeps counting while waiting, so a multiple of 100 reached then is skipped rather
        // than deferred; at the usual 20 ticks per second this refreshes about every 5 seconds.
        if (++ticks % 100 == 0 && !waiting) request("refresh");
    }

    /**
     * Builds the multi-line tooltip. The reward entry with the same id, if any, supplies
     * reputation, tax and an error key; the quest itself supplies gross and bonus.
     */
    private Component details(JsonObject quest, JsonObject selectedRound) {
        JsonObject template = quest.getAsJsonObject("template");
        String text = label(str(template, "title")).getString() + "\n" + DailyTheme.tr("category." + str(template, "category").toLowerCase(Locale.ROOT)).getString() + " · " + DailyTheme.tr("difficulty." + str(template, "difficulty").toLowerCase(Locale.ROOT)).getString();
        text += "\n" + DailyTheme.tr("objective", number(template, "quantity"), target(template)).getString();
        text += "\n" + DailyTheme.tr("gross", amount(selectedRound, number(quest, "gross"))).getString();
        JsonObject reward = reward(str(quest, "id"));
        text += "\n" + DailyTheme.tr("bonus", amount(selectedRound, number(quest, "bonus"))).getString();
        text += "\n" + DailyTheme.tr("reputation", number(reward == null ? quest : reward, "reputation")).getString();
        // Without a server-side reward entry the tax is estimated locally from the treasury settings.
        long tax = reward == null ? DailyRules.tax(number(quest, "gross"), bool(data, "treasury") ? (int) number(data.getAsJsonObject("settings"), "taxBps") : 0, str(selectedRound, "currency")) : number(reward, "tax");
        text += "\n" + DailyTheme.tr("tax", amount(selectedRound, tax)).getString();
        // Net is gross minus the chosen tax: gross 1000 with tax 150 shows 850.
        text += "\n" + DailyTheme.tr("net", amount(selectedRound, number(quest, "gross") - tax)).getString();
        if (str(selectedRound, "currency").equals("EMERALD")) text += "\n" + DailyTheme.tr("emerald_mode").getString();
        // The error is a translation key sent by the server.
        if (reward != null && !str(reward, "error").isBlank()) text += "\n" + Component.translatable(str(reward, "error")).getString();
        return Component.literal(text);
    }

    /**
     * Linear scan returning the first entry with a matching id, or null.
     */
    private JsonObject reward(String id) {
        for (JsonElement element : array(data, "rewards")) if (str(element.getAsJsonObject(), "id").equals(id)) return element.getAsJsonObject();
        return null;
    }

    /**
     * Left empty because render paints its own full-screen tint.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        hover = null;
        g.fill(0, 0, width, height, 0xC5121D19);
        DailyTheme.panel(g, x, y, w, h);
        DailyTheme.seal(g, x + 12, y + 7, h < 300 ? 20 : 27, "MEDIUM");
        g.drawString(font, DailyTheme.tr("title"), x + 47, y + 13, DailyTheme.GOLD, false);
        String name = font.plainSubstrByWidth(str(data, "name"), w / 3);
        g.drawString(font, name, x + w - 15 - font.width(name), y + 14, DailyTheme.PALE, false);
        JsonObject selectedRound = round();
        if (selectedRound != null) {
            // remaining = resetAt − now − elapsed milliseconds, floored at 0; 3,723,000 ms formats
            // as 01:02:03. Hours are not wrapped, so a countdown past 99 hours prints more digits.
            long elapsed = (System.nanoTime() - receivedAt) / 1_000_000L;
            long remaining = Math.max(0L, number(selectedRound, "resetAt") - number(data, "now") - elapsed);
            String clock = String.format(Locale.ROOT, "%02d:%02d:%02d", remaining / 3_600_000L, (remaining / 60_000L) % 60, (remaining / 1000L) % 60);
            // Archived rounds show the UTC date of generatedAt instead of a countdown.
            Component subtitle = history ? DailyTheme.tr("archive_day", Instant.ofEpochMilli(number(selectedRound, "generatedAt")).atOffset(ZoneOffset.UTC).toLocalDate()) : DailyTheme.tr("reset_in", clock);
            g.drawString(font, subtitle, x + 13, y + (h < 300 ? 49 : 64), DailyTheme.PALE, false);
            Component total = DailyTheme.tr("daily_total", amount(selectedRound, number(selectedRound, "grossCompleted")), amount(selectedRound, number(selectedRound, "cap")));
            if (w > 500) g.drawString(font, total, x + w - 13 - font.width(total), y + (h < 300 ? 49 : 64), DailyTheme.GOLD, false);
            JsonArray quests = array(selectedRound, "quests");
            for (int index = 0; index < quests.size() && index < 5; index++) {
                JsonObject quest = quests.get(index).getAsJsonObject();
                JsonObject template = quest.getAsJsonObject("template");
                int top = y + (h < 300 ? 62 : 80) + index * rowHeight;
                // Right edge of the text area, leaving a column for the quest button.
                int right = x + w - (w < 450 ? 88 : 130);
                int difficulty = DailyTheme.color(str(template, "difficulty"));
                g.fill(x + 11, top, x + w - 11, top + rowHeight - 3, DailyTheme.PAPER);
                g.fill(x + 11, top, x + 15, top + rowHeight - 3, difficulty);
                // Rows taller than 32 px get the seal, category line, amount and progress bar;
                // shorter rows fall to the single compact line.
                if (rowHeight > 32) DailyTheme.seal(g, x + 20, top + 9, 27, str(template, "difficulty"));
                int left = x + (rowHeight > 32 ? 57 : 22);
                int available = right - left;
                g.drawString(font, font.plainSubstrByWidth(label(str(template, "title")).getString(), available - 5), left, top + 6, DailyTheme.INK, false);
                int quantity = (int) number(template, "quantity");
                int progress = (int) number(quest, "progress");
                if (rowHeight > 32) {
                    g.drawString(font, font.plainSubstrByWidth(DailyTheme.tr("category." + str(template, "category").toLowerCase(Locale.ROOT)).getString() + " · " + DailyTheme.tr("difficulty." + str(template, "difficulty").toLowerCase(Locale.ROOT)).getString(), Math.max(30, available - 115)), left, top + 20, DailyTheme.MUTED, false);
                    String gross = amount(selectedRound, number(quest, "gross"));
                    g.drawString(font, gross, right - font.width(gross), top + 20, DailyTheme.INK, false);
                    int barWidth = Math.max(20, available - 65);
                    g.fill(left, top + rowHeight - 11, left + barWidth, top + rowHeight - 7, 0xFFC6B68D);
                    // The fill fraction is capped at 1. With quantity 0, positive progress fills
                    // the bar, and 0/0 is NaN, which casts to 0 and fills nothing.
                    g.fill(left, top + rowHeight - 11, left + (int) (barWidth * Math.min(1.0, progress / (double) quantity)), top + rowHeight - 7, 0xFF42684E);
                    g.drawString(font, progress + "/" + quantity, left + barWidth + 6, top + rowHeight - 14, DailyTheme.MUTED, false);
                } else {
                    String compact = progress + "/" + quantity + " · " + amount(selectedRound, number(quest, "gross"));
                    g.drawString(font, font.plainSubstrByWidth(compact, available), left, top + 16, DailyTheme.MUTED, false);
                }
                // The hover area stops at right, so pointing at the button shows the button
                // tooltip, not the row tooltip.
                if (mouseX >= x + 11 && mouseX < right && mouseY >= top && mouseY < top + rowHeight - 3) hover = details(quest, selectedRound);
            }
            // Tall panels show the footer line outside history and the page counter inside it;
            // compact panels show neither.
            if (!history || h < 300) {
                if (h >= 300) {
                    String message = str(data, "message");
                    // Priority: a server message, then the clock warning, then today's net. A
                    // message is drawn in light red and the others in gold.
                    Component footer = !message.isBlank() ? Component.translatable(message) : bool(data, "clockBackwards") ? DailyTheme.tr("clock_warning") : DailyTheme.tr("net_today", amount(selectedRound, number(data, "netToday")));
                    g.drawCenteredString(font, font.plainSubstrByWidth(footer.getString(), w - 25), x + w / 2, y + h - 47, message.isBlank() ? DailyTheme.GOLD : 0xFFFFC1A1);
                }
            } else g.drawCenteredString(font, DailyTheme.tr("archive_scroll", historyPage + 1, array(data, "history").size()), x + w / 2, y + h - 47, DailyTheme.GOLD);
        }
        // Widgets draw after the panel and the tooltip after the widgets, so each layer sits on
        // top of the previous one.
        super.render(g, mouseX, mouseY, partialTick);
        if (hover != null) g.renderTooltip(font, font.split(hover, Math.min(330, width - 24)), mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (!history || array(data, "history").isEmpty()) return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        // Scrolling up (positive deltaY) moves to a lower page. The rebuild is needed because the
        // quest buttons belong to the shown round.
        historyPage = Math.clamp(historyPage - (int) Math.signum(deltaY), 0, array(data, "history").size() - 1);
        rebuildWidgets();
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // Not pausing keeps the game and tick() running, so countdown and refreshes continue.
        return false;
    }

    /**
     * A present value of the wrong JSON type still throws from Gson's getAs call; only absent and
     * null keys get the default.
     */
    public static String str(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    public static long number(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsLong() : 0;
    }

    public static boolean bool(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean();
    }

    public static JsonArray array(JsonObject object, String key) {
        // A non-array value yields a new empty array, so additions to it never reach data.
        return object != null && object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * Emerald mode truncates cents to whole emeralds: 250 shows as 2.
     */
    private static String amount(JsonObject selectedRound, long cents) {
        return str(selectedRound, "currency").equals("EMERALD") ? DailyTheme.tr("emerald_amount", cents / 100L).getString() : DailyTheme.money(cents);
    }

    /**
     * An untranslated key is shown as the raw key.
     */
    public static Component label(String key) {
        return Component.translatableWithFallback(key, key);
    }

    /**
     * "#ns:tag" maps to daily.contracts.target.tag with "ns:tag" as fallback, and "*name" to a
     * theme key. Otherwise an explicit daily.contracts.target override is tried, then a game key
     * chosen by validation or category: "minecraft:diamond_ore" under MINING gives
     * block.minecraft.diamond_ore, with the raw id as fallback.
     */
    public static String target(JsonObject template) {
        String target = str(template, "target");
        if (target.startsWith("#")) {
            String translation = "daily.contracts.target." + target.substring(target.indexOf(':') + 1);
            return Component.translatableWithFallback(translation, target.substring(1)).getString();
        }
        if (target.startsWith("*")) return DailyTheme.tr("target." + target.substring(1)).getString();
        String category = str(template, "category");
        String validation = str(template, "validation");
        String explicit = "daily.contracts.target." + target.replace(':', '.');
        if (I18n.exists(explicit)) return Component.translatable(explicit).getString();
        String namespace = validation.equals("NEW_BIOME") ? "biome." : validation.equals("NEW_STRUCTURE") ? "structure." : category.equals("COMBAT") ? "entity." : category.equals("MINING") || category.equals("FARMING") ? "block." : "item.";
        String key = namespace + target.replace(':', '.').replace('/', '.');
        return Component.translatableWithFallback(key, target).getString();
    }
}
