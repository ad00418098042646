/*
 * Shows a client-side contracts board that is driven entirely by JSON snapshots from the server.
 * receive parses each snapshot and then, on the client thread, opens this screen, updates the open
 * one through accept, or closes it. Every user action goes through send, which marks the screen as
 * waiting, forwards the request to ContractsNetwork and rebuilds the widgets; the next accepted
 * snapshot clears the waiting state, and tick clears it after five seconds with no reply. Because
 * each rebuild recreates all widgets, capture must copy the form text into the plain value strings
 * before the old fields are discarded. The board view pages through contracts locally in groups of
 * visibleRows on top of the server's own page numbers, and the form view validates a new contract
 * before sending it.
 */
package pt.contracts.client;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

import pt.contracts.domain.Ledger;
import pt.contracts.network.ContractsNetwork;

/**
 * Only receive creates instances, since the constructor is private.
 */
public final class ContractsScreen extends Screen {
    /**
     * Gson fills Snapshot, Contract and Delivery by matching JSON keys to field names.
     */
    private static final Gson JSON = new Gson();
    /**
     * ARGB colours; the leading FF byte makes them opaque.
     */
    private static final int INK = 0xFF392B20;
    private static final int MUTED = 0xFF715F48;
    private static final int EDGE = 0xFF92734A;
    private static final int PAPER = 0xFFEAD7AD;
    private static final int LIGHT = 0xFFF5E6C9;
    private static final int ACCENT = 0xFF315D48;
    /**
     * Vertical pitch of one contract row; the drawn row frame is 3 pixels shorter, and
     * renderRowTooltip ignores that gap.
     */
    private static final int ROW_HEIGHT = 46;
    /**
     * Offset from the panel top to the first contract row, shared by initBoard, renderBoard,
     * renderRowTooltip and mouseScrolled.
     */
    private static final int ROW_TOP = 81;
    /**
     * Replaced as a whole by accept and never edited in place.
     */
    private Snapshot snapshot;
    /**
     * True while the publish form is shown; accept forces it back to false whenever the snapshot
     * no longer allows publishing.
     */
    private boolean creating;
    /**
     * Set by send and cleared by accept or by the timeout in tick; while set, most action buttons
     * are disabled.
     */
    private boolean waiting;
    private long waitingSince;
    /**
     * Counts ticks towards the auto-refresh every 100 ticks.
     */
    private int refreshTicks;
    /**
     * Name of the last request sent; accept uses it to tell a successful publish apart from other
     * replies, then clears it.
     */
    private String pendingOperation = "";
    /**
     * x, y, w and h are the panel bounds from init; rowOffset indexes the first visible contract
     * in the loaded page; pendingRowOffset is -1 when unused, otherwise the offset to apply when
     * the next snapshot arrives.
     */
    private int x, y, w, h, rowOffset, visibleRows, pendingRowOffset = -1;
    /**
     * The value strings keep the form contents across widget rebuilds; notice holds either a
     * translation key or text that is already translated, and render passes both through
     * Component.translatable.
     */
    private String titleValue = "", itemValue = "minecraft:oak_log", quantityValue = "64", rewardValue = "20",
            notice = "";
    /**
     * These exist only in the form view and are null on the board, so capture skips them there.
     */
    private EditBox titleField, itemField, quantityField, rewardField;

    private ContractsScreen(Snapshot snapshot) {
        super(tr("title"));
        this.snapshot = snapshot;
        this.notice = safe(snapshot.message);
    }

    /**
     * A null or blank payload is a close request and only closes the screen if this screen is the
     * one showing.
     */
    public static void receive(String json) {
        if (json == null || json.isBlank()) {
            final var minecraft = Minecraft.getInstance();
            minecraft.execute(() -> {
                if (minecraft.screen instanceof ContractsScreen)
                    minecraft.setScreen(null);
            });
            return;
        }
        // Parsing runs on the calling thread; null lists are replaced so later code can call size
        // and isEmpty without checks.
        final Snapshot incoming;
        try {
            incoming = JSON.fromJson(json, Snapshot.class);
            if (incoming == null)
                return;
            if (incoming.contracts == null)
                incoming.contracts = new ArrayList<>();
            if (incoming.deliveries == null)
                incoming.deliveries = new ArrayList<>();
        } catch (RuntimeException ignored) {
            // Malformed JSON is dropped silently, so an open screen keeps its old snapshot and
            // stays waiting until tick times the request out.
            return;
        }
        final var minecraft = Minecraft.getInstance();
        // The screen changes are deferred to the client thread; an open screen is updated in place
        // so that its view, row offset and form text survive.
        minecraft.execute(() -> {
            if (incoming.close) {
                if (minecraft.screen instanceof ContractsScreen)
                    minecraft.setScreen(null);
            } else if (minecraft.screen instanceof ContractsScreen current)
                current.accept(incoming);
            else
                minecraft.setScreen(new ContractsScreen(incoming));
        });
    }

    private void accept(Snapshot data) {
        capture();
        // A publish counts as successful only if this screen sent it and the server answered with
        // the published message; titleField is nulled so that the capture inside init cannot copy
        // the old title back.
        if ("publish".equals(pendingOperation) && "gui.contracts.published".equals(data.message)) {
            creating = false;
            titleValue = "";
            titleField = null;
        }
        // Compares the new snapshot with the old one before replacing it, so that switching pages
        // starts at the first row.
        if (data.page != snapshot.page)
            rowOffset = 0;
        this.snapshot = data;
        if (!snapshot.canPublish)
            creating = false;
        // Example for Integer.MAX_VALUE with 23 contracts and visibleRows 5: (23 - 1) / 5 * 5 =
        // 20, so rows 21 to 23 appear. visibleRows still holds the value from the last init.
        if (pendingRowOffset >= 0) {
            // Integer.MAX_VALUE means: jump to the last rows of the newly loaded page
            rowOffset = pendingRowOffset == Integer.MAX_VALUE
                    ? Math.max(0, (data.contracts.size() - 1) / Math.max(1, visibleRows) * Math.max(1, visibleRows))
                    : pendingRowOffset;
            pendingRowOffset = -1;
        }
        // Any snapshot clears waiting, including replies to an automatic refresh.
        waiting = false;
        pendingOperation = "";
        notice = safe(data.message);
        // rebuildWidgets runs init again, which clamps rowOffset and recreates every button with
        // the new data.
        rebuildWidgets();
    }

    /**
     * Turns nulls from JSON fields into empty strings.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Adds the gui.contracts. prefix to every translation key used on this screen.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.contracts." + key, args);
    }

    private String text(String key, Object... args) {
        return tr(key, args).getString();
    }

    /**
     * The board currency decides how rewards are read: CHRONICLES amounts are kept in hundredths,
     * emerald amounts in whole units.
     */
    private boolean chronicles() {
        return "CHRONICLES".equals(snapshot.currency);
    }

    /**
     * Must run before the fields are dropped or rebuilt, or typed text is lost.
     */
    private void capture() {
        if (titleField != null)
            titleValue = titleField.getValue();
        if (itemField != null)
            itemValue = itemField.getValue();
        if (quantityField != null)
            quantityValue = quantityField.getValue();
        if (rewardField != null)
            rewardValue = rewardField.getValue();
    }

    @Override
    protected void init() {
        // Saves the form text first, because this method discards every field reference.
        capture();
        titleField = itemField = quantityField = rewardField = null;
        // The panel is at most 610 by 390 pixels and keeps an 8 pixel margin on smaller windows.
        w = Math.min(610, width - 16);
        h = Math.min(390, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Three equal tabs with 4 pixel gaps; with w = 610 each tab is (610 - 28) / 3 = 194 pixels
        // wide.
        int top = y + 31, tab = (w - 28) / 3;
        // Browse is active only in the form view, so the inactive tab marks the current view.
        button(x + 10, top, tab, "browse", () -> switchView(false)).active = creating;
        var create = button(x + 14 + tab, top, tab, "create", () -> switchView(true));
        button(x + 18 + tab * 2, top, tab, "daily",
                () -> send("daily_open", "", "", "", 0, 0, ""));
        // Create is disabled while the form is shown, without permission, or during a request.
        create.active = !creating && snapshot.canPublish && !waiting;
        create.setTooltip(Tooltip.create(Component.literal(publicationDetails())));
        if (creating)
            initForm();
        else
            initBoard();
    }

    /**
     * Refuses to open the form without permission and clears the notice when the view changes.
     */
    private void switchView(boolean create) {
        if (create && !snapshot.canPublish)
            return;
        capture();
        creating = create;
        notice = "";
        rebuildWidgets();
    }

    private void initBoard() {
        // With h = 390, (390 - 81 - 67) / 46 = 5 rows; at least one row is always shown.
        visibleRows = Math.max(1, (h - ROW_TOP - 67) / ROW_HEIGHT);
        // Clamps the offset to the last index of the loaded list, or to 0 when the list is empty.
        rowOffset = Math.max(0, Math.min(rowOffset, Math.max(0, snapshot.contracts.size() - 1)));
        for (int i = 0; i < visibleRows && rowOffset + i < snapshot.contracts.size(); i++) {
            var contract = snapshot.contracts.get(rowOffset + i);
            var rowTop = y + ROW_TOP + i * ROW_HEIGHT;
            // The author's own contracts get a cancel button and all others get a deliver button,
            // which sends the complete operation.
            boolean own = safe(contract.author).equals(snapshot.me);
            var button = button(x + w - 82, rowTop + 11, 69, own ? "cancel" : "deliver",
                    () -> send(own ? "cancel" : "complete", safe(contract.id), "", "", 0, 0,
                            safe(contract.currency)));
            button.active = !waiting;
            button.setTooltip(Tooltip.create(Component.literal(contractDetails(contract))));
        }
        int buttonY = y + h - 61, small = 61;
        var previous = button(x + 10, buttonY, 54, "previous", () -> move(-1));
        // Previous and next stay usable after the last local rows if the server reports another
        // page in that direction.
        previous.active = !waiting && (rowOffset > 0 || snapshot.page > 0);
        var next = button(x + w - 64, buttonY, 54, "next", () -> move(1));
        next.active = !waiting && (rowOffset + visibleRows < snapshot.contracts.size()
                || snapshot.page + 1 < snapshot.pages);
        // Refresh is not disabled while waiting, so a stalled request can be sent again, and send
        // restarts the timeout.
        var refresh = button(x + 68, buttonY, small, "refresh", () -> {
            waiting = false;
            send("refresh", "", "", "", 0, 0, "");
        });
        refresh.setTooltip(Tooltip.create(tr("refresh_hint")));

        // Three claim buttons share the bottom row with the same spacing as the tabs.
        int claimWidth = (w - 28) / 3, claimY = y + h - 38;
        var claimEmeralds = button(x + 10, claimY, claimWidth, "claim_emeralds",
                () -> send("claim_money", "", "", "", 0, 0, "EMERALD"));
        // Each claim button is enabled only when the snapshot reports something to claim.
        claimEmeralds.active = !waiting && snapshot.emeraldCredit > 0;
        claimEmeralds.setTooltip(
                Tooltip.create(tr("credit", money(snapshot.emeraldCredit, "EMERALD"))));
        var claimChronicles = button(x + 14 + claimWidth, claimY, claimWidth, "claim_coins",
                () -> send("claim_money", "", "", "", 0, 0, "CHRONICLES"));
        claimChronicles.active = !waiting && snapshot.chroniclesCredit > 0;
        claimChronicles
                .setTooltip(Tooltip.create(tr("credit", money(snapshot.chroniclesCredit, "CHRONICLES"))));
        var deliveriesButton = button(x + 18 + claimWidth * 2, claimY, claimWidth, "claim_items",
                () -> send("claim_items", "", "", "", 0, 0, ""));
        deliveriesButton.active = !waiting && !snapshot.deliveries.isEmpty();
        deliveriesButton.setTooltip(Tooltip.create(Component.literal(deliveryDetails())));
    }

    private void initForm() {
        // In the compact layout the title and item share the first row at half width; otherwise
        // each takes its own full-width row.
        int left = x + 12, full = w - 24, mid = (full - 10) / 2, row = y + 83;
        boolean compact = compactForm();
        titleField = field(left, row, compact ? mid : full, "label_title", titleValue, 64);
        titleField.setHint(tr("title_hint"));
        itemField = field(compact ? left + mid + 10 : left, y + (compact ? 83 : 119),
                compact ? mid : full, "label_item", itemValue, 128);
        itemField.setHint(Component.literal("minecraft:oak_log"));
        itemField.setTooltip(Tooltip.create(tr("item_hint")));
        quantityField = field(left, y + (compact ? 119 : 155), mid, "label_quantity", quantityValue, 4);
        // Digits only, at most four of them; the real limit, Ledger.MAX_QUANTITY, is checked in
        // publish.
        quantityField.setFilter(value -> value.matches("[0-9]*"));
        quantityField.setTooltip(Tooltip.create(tr("quantity_hint")));
        rewardField = field(left + mid + 10, y + (compact ? 119 : 155), mid,
                "label_reward", rewardValue, 18);
        // Allows partial input such as "5." or "12,5" with at most two decimals; whether the value
        // is whole or in range is checked in publish.
        rewardField.setFilter(value -> value.matches("[0-9]*([.,][0-9]{0,2})?"));
        rewardField.setTooltip(Tooltip.create(
                tr(chronicles() ? "reward_coins_hint" : "reward_emeralds_hint")));
        var publish = button(x + w - 123, y + h - (compact ? 38 : 61), 111, "publish", this::publish);
        publish.active = !waiting && snapshot.canPublish;
        publish.setTooltip(Tooltip.create(Component.literal(publicationDetails() + "\n"
                + text("tax_lock_hint") + "\n" + text("escrow_hint"))));
        button(x + 12, y + h - (compact ? 38 : 61), 76, "back", () -> switchView(false));
        setInitialFocus(titleField);
    }

    private EditBox field(int left, int top, int fieldWidth, String label, String value, int maximum) {
        EditBox field = addRenderableWidget(new EditBox(font, left, top, fieldWidth, 20, tr(label)));
        field.setMaxLength(maximum);
        field.setValue(value);
        field.setTextColor(LIGHT);
        return field;
    }

    /**
     * Validates in order title, item, quantity and reward, and stops at the first error with a
     * notice; nothing is sent unless all four pass.
     */
    private void publish() {
        if (!snapshot.canPublish || waiting)
            return;
        capture();
        try {
            String title = titleValue.trim();
            // Rejects control characters and the section sign.
            if (title.isEmpty() || title.length() > 64
                    || title.chars().anyMatch(c -> Character.isISOControl(c) || c == '§')) {
                invalid("error_title");
                return;
            }
            // The item must parse, be registered and not be air; the namespaced form from toString
            // is what gets sent.
            var itemLocation = ResourceLocation.tryParse(itemValue.trim());
            if (itemLocation == null || !BuiltInRegistries.ITEM.containsKey(itemLocation)
                    || "minecraft:air".equals(itemLocation.toString())) {
                invalid("error_item");
                return;
            }
            // The filter allows only digits, so an empty box is the usual NumberFormatException
            // here.
            int quantity = Integer.parseInt(quantityValue);
            if (quantity < 1 || quantity > Ledger.MAX_QUANTITY) {
                invalid("error_quantity");
                return;
            }
            // A comma counts as a decimal point. In CHRONICLES "12,5" becomes 1250 hundredths; in
            // emeralds "12.5" makes RoundingMode.UNNECESSARY throw, which leads to the
            // whole-emeralds error.
            var value = new BigDecimal(rewardValue.replace(',', '.'));
            long reward = (chronicles() ? value.movePointRight(2) : value).setScale(0, RoundingMode.UNNECESSARY)
                    .longValueExact();
            if (reward <= 0) {
                invalid("error_reward");
                return;
            }
            if (reward > Ledger.MAX_REWARD) {
                // This notice is already translated text, not a key.
                notice = text("error_reward_limit", money(Ledger.MAX_REWARD, snapshot.currency));
                return;
            }
            send("publish", "", title, itemLocation.toString(), quantity, reward, safe(snapshot.currency));
        } catch (NumberFormatException invalidNumber) {
            // A failure with an empty quantity is blamed on the quantity and any other number
            // failure on the reward.
            invalid(quantityValue.isEmpty() ? "error_quantity" : "error_reward");
        } catch (ArithmeticException invalidAmount) {
            // Also catches the overflow from longValueExact.
            invalid(chronicles() ? "error_reward" : "error_whole_emeralds");
        }
    }

    /**
     * Stores a key for render to translate.
     */
    private void invalid(String key) {
        notice = "gui.contracts." + key;
    }

    /**
     * Every action goes through here; waiting and the timer are set before the network call, and
     * the rebuild shows the disabled buttons at once.
     */
    private void send(String operation, String id, String title, String item, int quantity, long reward,
            String currency) {
        waiting = true;
        waitingSince = System.nanoTime();
        pendingOperation = operation;
        notice = "gui.contracts.waiting";
        ContractsNetwork.send(operation, id, title, item, quantity, reward, currency);
        rebuildWidgets();
    }

    /**
     * Moves by whole groups of rows within the loaded page first, and asks the server for the
     * neighbouring page only when the loaded rows run out.
     */
    private void move(int direction) {
        if (direction < 0 && rowOffset > 0) {
            rowOffset = Math.max(0, rowOffset - visibleRows);
            rebuildWidgets();
            return;
        }
        if (direction > 0 && rowOffset + visibleRows < snapshot.contracts.size()) {
            rowOffset += visibleRows;
            rebuildWidgets();
            return;
        }
        // Example: on page 2 at offset 0, previous requests page 1 with pendingRowOffset set to
        // Integer.MAX_VALUE, so that page opens at its last rows. The page number travels in the
        // quantity argument.
        int target = snapshot.page + direction;
        if (target < 0 || target >= snapshot.pages)
            return;
        pendingRowOffset = direction < 0 ? Integer.MAX_VALUE : 0;
        send("page", "", "", "", target, 0, "");
    }

    /**
     * Shows the localized item name when the id is registered, otherwise the raw string.
     */
    private String itemName(String item) {
        var location = ResourceLocation.tryParse(safe(item));
        return location == null || !BuiltInRegistries.ITEM.containsKey(location) ? safe(item)
                : BuiltInRegistries.ITEM.get(location).getDescription().getString();
    }

    /**
     * CHRONICLES values are hundredths: 1250 becomes "12.50 €". Emerald values go through a
     * translated template.
     */
    private String money(long value, String currency) {
        return "CHRONICLES".equals(currency) ? BigDecimal.valueOf(value, 2).toPlainString() + " €"
                : text("emerald_amount", value);
    }

    /**
     * Builds the row tooltip; the reputation line appears only for kingdom-funded contracts with a
     * positive reputation reward.
     */
    private String contractDetails(Contract contract) {
        String details = safe(contract.title) + "\n"
                + text(publicContract(contract) ? "funding_kingdom" : "funding_player") + "\n"
                + text("author", safe(contract.authorName)) + "\n"
                + contract.quantity + " × " + itemName(contract.item) + "\n"
                + text("gross_reward", money(contract.reward, contract.currency)) + "\n"
                + text("kingdom_tax", percentage(contract.taxBasisPoints),
                        money(contract.tax, contract.currency))
                + "\n" + text("net_reward", money(contract.netReward, contract.currency)) + "\n"
                + text("tax_lock_hint");
        if (publicContract(contract) && contract.reputationReward > 0)
            details += "\n" + text("public_reputation", contract.reputationReward,
                    contract.dailyReputationLimit);
        return details;
    }

    private static boolean publicContract(Contract contract) {
        return "KINGDOM".equals(contract.funding);
    }

    private boolean compactForm() {
        return h < 310;
    }

    /**
     * Clamps basis points to 0 to 10000 and shows them as a percentage: 750 gives 7.50, shown as
     * "7.5", and 1000 gives "10" because toPlainString avoids the "1E+1" that stripTrailingZeros
     * would produce.
     */
    private String percentage(int basisPoints) {
        return BigDecimal.valueOf(Math.max(0, Math.min(10_000, basisPoints)), 2).stripTrailingZeros()
                .toPlainString();
    }

    private String reputation() {
        // A negative value, the default -1, means the server did not report reputation.
        return snapshot.reputation < 0 ? text("reputation_unknown") : Integer.toString(snapshot.reputation);
    }

    private String publicationDetails() {
        // Falls back to the generic reputation message when the server sends no reason key.
        String details = text("publication_requirement", reputation(), snapshot.requiredReputation) + "\n"
                + (snapshot.canPublish ? text("publication_allowed")
                        : Component.translatable(safe(snapshot.publicationReason).isBlank()
                                ? "gui.contracts.reputation_required" : snapshot.publicationReason)
                                .getString());
        details += "\n" + (!snapshot.treasuryAvailable ? text("treasury_not_connected") : text("ratio_hint"));

        if (snapshot.reputationPending > 0 || snapshot.missionsPending > 0)
            details += "\n" + text("progress_pending", snapshot.reputationPending, snapshot.missionsPending);
        return details;
    }

    /**
     * Repeats publish's conversion but reads the live field text, so the preview follows typing
     * every frame; it returns -1 for any invalid or out-of-range input.
     */
    private long estimatedReward() {
        try {
            var value = new BigDecimal((rewardField == null ? rewardValue : rewardField.getValue()).replace(',', '.'));
            long reward = (chronicles() ? value.movePointRight(2) : value)
                    .setScale(0, RoundingMode.UNNECESSARY).longValueExact();
            return reward >= 1 && reward <= Ledger.MAX_REWARD ? reward : -1;
        } catch (RuntimeException invalid) {
            return -1;
        }
    }

    private String deliveryDetails() {
        if (snapshot.deliveries.isEmpty())
            return text("no_deliveries");
        var result = new StringBuilder(text("deliveries_hint"));
        int shown = 0;
        for (var delivery : snapshot.deliveries) {
            // Lists at most eight deliveries; the ninth one adds an ellipsis and stops the loop.
            if (shown++ == 8) {
                result.append("\n…");
                break;
            }
            result.append('\n').append(delivery.quantity).append(" × ")
                    .append(itemName(delivery.item));
        }
        return result.toString();
    }

    /**
     * Left empty because render draws its own dim overlay.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Draws the panel and view content first, then super.render draws the widgets, then tooltips
     * go last so they cover the buttons.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xAB17130F);
        frame(g, x, y, w, h, PAPER, EDGE);
        g.fill(x + 4, y + 4, x + w - 4, y + 27, 0xFFDFC694);
        String title = getTitle().getString();
        String wallet = text("wallet", money(snapshot.wallet, snapshot.currency));
        // The wallet text may use at most half the panel; the title gets the rest minus the
        // margins.
        int walletWidth = Math.min(font.width(wallet), w / 2);
        line(g, title, x + 11, y + 10, w - walletWidth - 38, INK);
        line(g, wallet, x + w - walletWidth - 11, y + 11, walletWidth, INK);
        line(g, text("publication_requirement", reputation(), snapshot.requiredReputation), x + 12,
                y + 56, w - 24, snapshot.canPublish ? ACCENT : MUTED);
        if (!creating)
            line(g, text("board_policy", percentage(snapshot.taxBasisPoints),
                    text(snapshot.canPublish ? "publication_allowed" : "publication_locked")), x + 12,
                    y + 68, w - 24, MUTED);
        if (creating)
            renderForm(g);
        else
            renderBoard(g, mouseX, mouseY);
        super.render(g, mouseX, mouseY, partialTick);
        if (!creating)
            renderRowTooltip(g, mouseX, mouseY);
        // Hovering the requirement and policy lines shows the full publication details.
        if (mouseX >= x + 10 && mouseX <= x + w - 10 && mouseY >= y + 54 && mouseY < y + 79)
            g.renderTooltip(font, font.split(Component.literal(publicationDetails()), Math.min(300, w - 24)),
                    mouseX, mouseY);
        if (!notice.isEmpty()) {
            String message = Component.translatable(notice).getString();
            line(g, message, x + 10, y + h - 12, w - 20, ACCENT);
            // A notice that is cut off shows its full text as a tooltip when hovered.
            if (mouseY >= y + h - 14 && mouseY <= y + h && mouseX >= x && mouseX <= x + w
                    && font.width(message) > w - 20)
                g.renderTooltip(font, font.split(Component.literal(message), Math.max(120, w - 20)), mouseX, mouseY);
        }
    }

    private void renderBoard(GuiGraphics g, int mouseX, int mouseY) {
        if (snapshot.contracts.isEmpty())
            line(g, text("empty"), x + 14, y + ROW_TOP + 12, w - 28, MUTED);
        // Uses the same loop bounds as initBoard, so each row lines up with its button.
        for (int i = 0; i < visibleRows && rowOffset + i < snapshot.contracts.size(); i++) {
            var contract = snapshot.contracts.get(rowOffset + i);
            int rowY = y + ROW_TOP + i * ROW_HEIGHT;
            frame(g, x + 10, rowY, w - 20, ROW_HEIGHT - 3, i % 2 == 0 ? LIGHT : 0xFFE4CFA5, 0xFFBEA375);
            // Leaves room on the right for the row button at x + w - 82.
            int textWidth = w - 105;
            String origin = text(publicContract(contract) ? "funding_kingdom_short" : "funding_player_short");
            if (publicContract(contract) && contract.reputationReward > 0)
                origin += " · " + text("reputation_reward_short", contract.reputationReward);
            line(g, "[" + origin + "] " + safe(contract.title), x + 15, rowY + 3, textWidth, INK);
            line(g, contract.quantity + " × " + itemName(contract.item) + " · "
                    + text("gross_reward", money(contract.reward, contract.currency)), x + 15, rowY + 15,
                    textWidth, MUTED);
            line(g, text("net_and_tax", money(contract.netReward, contract.currency),
                    money(contract.tax, contract.currency), percentage(contract.taxBasisPoints)), x + 15, rowY + 28,
                    textWidth, ACCENT);
        }
        // Shows a 1-based range: with 12 contracts, offset 5 and 5 visible rows it reads 6 to 10.
        int from = snapshot.contracts.isEmpty() ? 0 : rowOffset + 1;
        int to = Math.min(rowOffset + visibleRows, snapshot.contracts.size());
        line(g, text("page", snapshot.page + 1, Math.max(1, snapshot.pages), from, to), x + 135,
                y + h - 55, w - 205, MUTED);
    }

    private void renderRowTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // Excludes the button column, so a row button shows its own tooltip instead.
        if (mouseX < x + 10 || mouseX >= x + w - 86 || mouseY < y + ROW_TOP)
            return;
        // Example: a relative y of 100 gives row 2 with remainder 8; a remainder of 43 or more
        // falls in the gap between rows.
        int row = (mouseY - y - ROW_TOP) / ROW_HEIGHT;
        if (row < 0 || row >= visibleRows || rowOffset + row >= snapshot.contracts.size()
                || (mouseY - y - ROW_TOP) % ROW_HEIGHT >= ROW_HEIGHT - 3)
            return;
        g.renderTooltip(font,
                font.split(Component.literal(contractDetails(snapshot.contracts.get(rowOffset + row))),
                        Math.min(280, w - 28)),
                mouseX, mouseY);
    }

    private void renderForm(GuiGraphics g) {
        boolean compact = compactForm();
        // Equal to initForm's (full - 10) / 2, so the labels sit 11 pixels above their fields.
        int mid = (w - 34) / 2;
        line(g, text("label_title"), x + 12, y + 72, compact ? mid : w - 24, INK);
        line(g, text("label_item"), compact ? x + 22 + mid : x + 12, y + (compact ? 72 : 108),
            compact ? mid : w - 24, INK);
        line(g, text("label_quantity"), x + 12, y + (compact ? 108 : 144), mid, INK);
        line(g, text(chronicles() ? "label_reward_coins" : "label_reward_emeralds"),
            x + 22 + mid, y + (compact ? 108 : 144), mid, INK);
        int preview = y + (compact ? 150 : 190);
        long gross = estimatedReward();
        // Tax is rounded down by integer division: 1250 hundredths at 750 basis points gives 937,
        // and the net is gross minus that.
        long tax = gross < 0 ? 0
            : gross * Math.max(0, Math.min(10_000, snapshot.taxBasisPoints)) / 10_000L;
        if (!compact)
            frame(g, x + 10, preview - 8, w - 20, 66, LIGHT, 0xFFBEA375);
        line(g, text("gross_reward", gross < 0 ? "—" : money(gross, snapshot.currency)), x + 15, preview,
                w - 30, INK);
        line(g, text("kingdom_tax", percentage(snapshot.taxBasisPoints),
                gross < 0 ? "—" : money(tax, snapshot.currency)), x + 15, preview + 12, w - 30, MUTED);
        line(g, text("net_reward", gross < 0 ? "—" : money(gross - tax, snapshot.currency)), x + 15,
                preview + 24, w - 30, ACCENT);
        if (!compact) {
            // Each hint shows at most two wrapped lines, and only in the roomy layout.
            for (int i = 0, rows = Math.min(2, font.split(tr("tax_lock_hint"), w - 30).size()); i < rows; i++)
                g.drawString(font, font.split(tr("tax_lock_hint"), w - 30).get(i), x + 15,
                        preview + 39 + i * 9, MUTED, false);
            for (int i = 0, rows = Math.min(2, font.split(tr("escrow_hint"), w - 24).size()); i < rows; i++)
                g.drawString(font, font.split(tr("escrow_hint"), w - 24).get(i), x + 12,
                        y + h - 36 + i * 9, MUTED, false);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel pages the board only over the row area; scrolling up goes back.
        if (!creating && !waiting && scrollY != 0 && mouseY >= y + ROW_TOP && mouseY < y + h - 66) {
            move(scrollY > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void tick() {
        super.tick();
        // Auto-refreshes every 100 ticks while connected. The refresh is skipped if a request is
        // still pending, or while the publish form is open, so its rebuild cannot move the focus.
        if (++refreshTicks >= 100) {
            refreshTicks = 0;
            // Runs only with a live player and connection.
            if (!waiting && !creating && minecraft != null && minecraft.player != null && minecraft.getConnection() != null)
                send("refresh", "", "", "", 0, 0, "");
        }
        // Uses nanoTime for the five-second limit; the pending row jump is discarded, so a late
        // page reply opens at its normal offset.
        if (waiting && System.nanoTime() - waitingSince >= 5_000_000_000L) {
            waiting = false;
            pendingRowOffset = -1;
            notice = "gui.contracts.no_response";
            rebuildWidgets();
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Page Up and Page Down page the board, and Ctrl+Enter publishes from the form; both are
        // ignored while waiting.
        if (!waiting && !creating && (keyCode == GLFW.GLFW_KEY_PAGE_UP || keyCode == GLFW.GLFW_KEY_PAGE_DOWN)) {
            move(keyCode == GLFW.GLFW_KEY_PAGE_UP ? -1 : 1);
            return true;
        }
        if (!waiting && creating && hasControlDown()
                && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            publish();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Cuts the text to the given pixel width and draws nothing when the width is not positive.
     */
    private void line(GuiGraphics g, String value, int lineX, int lineY, int maximum, int color) {
        if (maximum > 0)
            g.drawString(font, font.plainSubstrByWidth(value, maximum), lineX, lineY, color, false);
    }

    /**
     * Fills the box, then draws a 1-pixel border along each edge.
     */
    private static void frame(GuiGraphics g, int fx, int fy, int fw, int fh, int fill, int border) {
        g.fill(fx, fy, fx + fw, fy + fh, fill);
        g.fill(fx, fy, fx + fw, fy + 1, border);
        g.fill(fx, fy + fh - 1, fx + fw, fy + fh, border);
        g.fill(fx, fy, fx + 1, fy + fh, border);
        g.fill(fx + fw - 1, fy, fx + fw, fy + fh, border);
    }

    private PaperButton button(int left, int top, int buttonWidth, String key, Runnable action) {
        return addRenderableWidget(new PaperButton(left, top, buttonWidth, tr(key), action));
    }

    /**
     * A fixed-height 20-pixel button that runs its action when pressed and draws itself in the
     * paper palette.
     */
    private static final class PaperButton extends AbstractButton {
        private final Runnable action;

        PaperButton(int left, int top, int widthValue, Component message, Runnable action) {
            super(left, top, widthValue, 20, message);
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            frame(g, getX(), getY(), width, height, !active ? 0xFFD8C7A4 : isHoveredOrFocused() ? LIGHT : 0xFFE1C697,
                    isHoveredOrFocused() && active ? ACCENT : EDGE);
            var drawFont = Minecraft.getInstance().font;
            // Shrinks the label to fit the width minus 8 pixels but never enlarges it: a 120-pixel
            // label on a 69-pixel button gets a scale of 61 / 120, about 0.51. The label is
            // centred using the scaled width and the font's 9-pixel line height.
            float scale = Math.min(1.0F, (width - 8.0F) / Math.max(1, drawFont.width(getMessage())));
            g.pose().pushPose();
            g.pose().translate(getX() + (width - drawFont.width(getMessage()) * scale) / 2.0F,
                    getY() + (height - 9.0F * scale) / 2.0F, 0.0F);
            g.pose().scale(scale, scale, 1.0F);
            g.drawString(drawFont, getMessage(), 0, 0, active ? INK : MUTED, false);
            g.pose().popPose();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /**
     * The field initialisers act as defaults for keys the JSON leaves out; an explicit null still
     * overwrites them, which is why receive checks the lists again and strings go through safe.
     */
    private static final class Snapshot {
        String me = "", currency = "EMERALD", message = "", publicationReason = "";
        long wallet, emeraldCredit, chroniclesCredit;
        int page, pages = 1, reputation = -1, requiredReputation, reputationPending, missionsPending, taxBasisPoints;
        boolean canPublish, treasuryAvailable, close;
        List<Contract> contracts = new ArrayList<>();
        List<Delivery> deliveries = new ArrayList<>();
    }

    /**
     * reward, tax and netReward use the same units as money, so they are hundredths for
     * CHRONICLES.
     */
    private static final class Contract {
        String id = "", author = "", authorName = "", title = "", item = "", currency = "EMERALD",
                status = "", funding = "PLAYER", issuer = "";
        int quantity, taxBasisPoints, reputationReward, dailyReputationLimit;
        long reward, tax, netReward;
    }

    /**
     * An item stack waiting to be claimed through the claim items button.
     */
    private static final class Delivery {
        String item = "";
        long quantity;
    }
}
