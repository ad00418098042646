/*
 * Plays a timed celebration overlay for each daily contract reward the server sends. receive
 * checks the JSON payload, records its id in the saved seen list, queues it or shows a plain
 * notification when the effect is off, then acknowledges it. render runs every frame from the GUI
 * layer that Registration registers; it takes one queued event at a time and draws it from its
 * elapsed age. The skip key, logout and the end of the animation all clear the active event
 * through skip or reset.
 */
package pt.contracts.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

import pt.contracts.daily.CelebrationQueue;
import pt.contracts.daily.DailyNetwork;
import pt.contracts.daily.DailyRules;
import pt.contracts.daily.DailySounds;

@EventBusSubscriber(modid = "contracts", value = Dist.CLIENT)
public final class DailyCinematic {
    public static final KeyMapping SKIP = new KeyMapping("key.contracts.daily_skip", GLFW.GLFW_KEY_BACKSPACE, "key.categories.contracts");
    /**
     * offer can refuse an event; receive then returns without marking it seen or sending an ack.
     */
    private static final CelebrationQueue<JsonObject> QUEUE = new CelebrationQueue<>();
    private static DailyVisualPreferences preferences;
    /**
     * frame holds the nanoTime of the last drawn frame, or 0 after skip; age counts seconds into
     * the active event; sounded keeps the sound to one play per event; soundsPlayed survives skip
     * and is cleared only by reset.
     */
    private static JsonObject active; private static long frame; private static double age; private static boolean sounded; private static int soundsPlayed;
    private DailyCinematic() {}
    /**
     * Loaded lazily once; receive then changes and saves this same instance.
     */
    public static DailyVisualPreferences preferences() { if (preferences == null) preferences = DailyVisualPreferences.load(); return preferences; }
    public static int pending() { return QUEUE.size(); }
    public static boolean active() { return active != null; }
    public static double age() { return age; }
    public static int soundsPlayed() { return soundsPlayed; }
    public static void skip() { active = null; age = 0; frame = 0; }
    public static void reset() { skip(); QUEUE.clear(); soundsPlayed = 0; }

    /**
     * Any exception from parsing or validation is swallowed, and the range checks return early, so
     * a rejected payload is never acknowledged.
     */
    public static void receive(String json) {
        try {
            DailyRules.jsonEnvelope(json, 4096); JsonObject e = JsonParser.parseString(json).getAsJsonObject(); UUID id = UUID.fromString(DailyScreen.str(e, "id")); DailyRules.Difficulty d = DailyRules.Difficulty.valueOf(DailyScreen.str(e, "difficulty"));
            if (DailyScreen.str(e, "title").length() > 120 || DailyScreen.number(e, "money") < 0 || DailyScreen.number(e, "money") > 1_000_000_000L || DailyScreen.number(e, "reputation") < 0 || DailyScreen.number(e, "reputation") > 100) return;
            if (DailyScreen.number(e, "total") < 0 || DailyScreen.number(e, "total") > 1_000_000_000L || DailyScreen.number(e, "tax") < 0 || DailyScreen.number(e, "tax") > 1_000_000_000L) return;
            JsonObject ack = new JsonObject(); ack.addProperty("id", id.toString());
            // An id already seen is acknowledged again but never queued twice.
            if (!preferences().seen.contains(id.toString())) {
                if (preferences().enabled && !QUEUE.offer(new CelebrationQueue.Event<>(id, DailyScreen.number(e, "day"), d == DailyRules.Difficulty.ALL, e))) return;
                // The seen list drops its oldest ids until 512 remain.
                preferences().seen.add(id.toString()); while (preferences().seen.size() > 512) preferences().seen.removeFirst(); preferences().save();
                // With the effect disabled the event is never queued and is shown at once instead.
                if (!preferences().enabled) fallback(e);
            }
            DailyNetwork.request("ack", ack);
        } catch (RuntimeException ignored) {}
    }

    private static void fallback(JsonObject e) {
        Component title = DailyTheme.tr(DailyScreen.str(e, "difficulty").equals("ALL") ? "all_complete" : "complete_title");
        // Emerald amounts divide by 100 with integer division, so 250 shows as 2.
        Component body = Component.literal(DailyScreen.label(DailyScreen.str(e, "title")).getString() + " · +" + (DailyScreen.str(e, "currency").equals("EMERALD") ? DailyTheme.tr("emerald_amount", DailyScreen.number(e, "money") / 100).getString() : DailyTheme.money(DailyScreen.number(e, "money"))));
        // Routes the reward to the notifications class if it can be found and called; any failure
        // falls back to an action-bar message.
        try { Class.forName("pt.realmnotifications.client.NotificationsClient").getMethod("receive", String.class, Component.class, Component.class).invoke(null, "reward", title, body); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) { LocalPlayer player = Minecraft.getInstance().player; if (player != null) player.displayClientMessage(Component.literal(title.getString() + " " + body.getString()), true); }
    }
    /**
     * Drains every queued press, but a press made while a screen is open is consumed without
     * skipping.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) { while (SKIP.consumeClick()) if (Minecraft.getInstance().screen == null) skip(); }
    @SubscribeEvent public static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) { reset(); }
    /**
     * Smoothstep: clamps to 0..1 and eases both ends, so 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private static double smooth(double x) { x = Math.clamp(x, 0, 1); return x * x * (3 - 2 * x); }
    public static void render(GuiGraphics g, int w, int h) {
        // While nothing may be drawn, frame tracks the clock so age does not jump forward on
        // return.
        Minecraft mc = Minecraft.getInstance(); long now = System.nanoTime(); if (mc.player == null || mc.level == null || mc.screen != null || mc.options.hideGui || mc.isPaused()) { frame = now; return; }
        if (active == null) { CelebrationQueue.Event<JsonObject> next = QUEUE.poll(); if (next == null) { frame = now; return; } active = next.value(); age = 0; frame = now; sounded = false; }
        // Covers the effect being disabled after the event was queued.
        if (!preferences().enabled) { fallback(active); skip(); return; }
        // A stall advances age by at most 0.1 s.
        double dt = frame == 0 ? 0 : Math.clamp((now - frame) / 1_000_000_000D, 0, .1); frame = now; age += dt;
        DailyRules.Difficulty diff = DailyRules.Difficulty.valueOf(DailyScreen.str(active, "difficulty")); boolean all = diff == DailyRules.Difficulty.ALL;
        // With a duration preference of 6, EASY lasts 4.8 s, MEDIUM 5.5, HARD 6 and ALL 7.5;
        // non-ALL events never drop below 3 s.
        double duration = all ? preferences().duration + 1.5 : Math.max(3, preferences().duration - (diff == DailyRules.Difficulty.EASY ? 1.2 : diff == DailyRules.Difficulty.MEDIUM ? .5 : 0));
        // p runs 0..5 (0..6.5 for ALL). The alpha fades in over p 0..0.5 and fades out from p 4
        // (5.5) over 0.9. For a 4.8 s EASY event the fade-out starts at 3.84 s.
        double p = age / duration * (all ? 6.5 : 5); double a = smooth(p / .5) * (1 - smooth((p - (all ? 5.5 : 4)) / .9)); if (age >= duration) { skip(); return; }
        // Plays once the fade-in ends; the counter moves only when a sound is actually played.
        if (p >= .5 && !sounded) { sounded = true; if (preferences().volume > 0) { mc.getSoundManager().play(SimpleSoundInstance.forUI(DailySounds.sound(diff), 1, preferences().volume)); soundsPlayed++; } }
        // Fits a 512×230 card with margins and never enlarges it: at 400×300 base is min(374/512,
        // 260/230) ≈ 0.73.
        boolean simple = preferences().simplified; double base = Math.min(1, Math.min((w - 26) / 512.0, (h - 40) / 230.0)); if (diff == DailyRules.Difficulty.EASY) base *= .85;
        int cx = w / 2; int cy = (int) (h * (simple ? .19 : .25));
        // Seven nested border bands, the outer ones darkest: alpha reaches 8 (13 for ALL) at the
        // edge and falls inward.
        if (!simple) for (int i = 0; i < 7; i++) { int va = (int) (a * (all ? 13 : 8) * (7 - i) / 7.0); int col = va << 24 | 0x18101F; g.fill(i * 6, i * 4, w - i * 6, i * 4 + 4, col); g.fill(i * 6, h - i * 4 - 4, w - i * 6, h - i * 4, col); g.fill(i * 6, i * 4, i * 6 + 6, h - i * 4, col); g.fill(w - i * 6 - 6, i * 4, w - i * 6, h - i * 4, col); }
        // Seeding with the id's hash gives the same particle layout on every frame of one event.
        int particles = preferences().reducedParticles ? 6 : simple ? 8 : diff == DailyRules.Difficulty.EASY ? 12 : all ? 44 : diff == DailyRules.Difficulty.HARD ? 30 : 20; Random r = new Random(DailyScreen.str(active, "id").hashCode());
        // Particles spread on a wide ellipse as p grows and drift upward; every third one also
        // gets a vertical bar, and for HARD it is purple.
        if (!simple) for (int i = 0; i < particles; i++) { double ang = r.nextDouble() * Math.PI * 2, sp = 14 + r.nextDouble() * 36, d = (22 + p * sp) * base; int px = cx + (int) (Math.cos(ang) * d * 2.5), py = cy + (int) (Math.sin(ang) * d * .65 - p * 5); int size = (int) Math.max(1, (1 + r.nextInt(2)) * base); int col = (int) (a * (110 + r.nextInt(100))) << 24 | (diff == DailyRules.Difficulty.HARD && i % 3 == 0 ? 0xD4A5FF : 0xFFDA76); g.fill(px - size, py, px + size + 1, py + size, col); if (i % 3 == 0) g.fill(px, py - size, px + 1, py + size * 2, col); }
        // The card grows from 90% to full size, shrinks by up to 8% while fading out, and slides
        // down from 20 units above its centre.
        double scale = base * (.9 + .1 * smooth(p / .6)) * (1 - smooth((p - (all ? 5.5 : 4)) / .9) * .08); double oy = cy + (1 - smooth(p / .5)) * -20;
        // The tint alpha applies to the glow and the scroll texture; text carries its own alpha.
        g.pose().pushPose(); g.pose().translate(cx, oy, 0); g.pose().scale((float) scale, (float) scale, 1); g.setColor(1, 1, 1, (float) a);
        if (!simple) for (int i = 4; i >= 1; i--) { int gc = (int) (a * (diff == DailyRules.Difficulty.HARD ? 9 : 12)) << 24 | (diff == DailyRules.Difficulty.HARD ? 0xAA72D0 : 0xF1CB6D); g.fill(-256 - i * 2, -96 - i * 2, 256 + i * 2, 96 + i * 2, gc); }
        // Flushes so the faded tint reaches the queued drawing before the colour resets to opaque.
        ResourceLocation texture = ResourceLocation.parse("contracts:textures/gui/daily/scroll_" + diff.name().toLowerCase(Locale.ROOT) + ".png"); g.blit(texture, -256, -96, 0, 0, 512, 192, 512, 192); g.flush(); g.setColor(1, 1, 1, 1);
        // Text alpha stays at 4 or more: the font draws a colour with a lower alpha as opaque.
        int alpha = Math.max(4, (int) (255 * a)) << 24; int ink = alpha | (all ? 0x795219 : diff == DailyRules.Difficulty.HARD ? 0x65416F : 0x382C24); String heading = DailyTheme.tr(all ? "all_complete" : "complete_title").getString(); g.drawCenteredString(mc.font, mc.font.plainSubstrByWidth(heading, 420), 0, -66, ink);
        // Lines appear in stages by p: title at 1, amount at 1.5 and reputation with seal at 3.
        if (p >= 1) { String t = all ? DailyTheme.tr("all_total").getString() : DailyScreen.label(DailyScreen.str(active, "title")).getString().toUpperCase(Locale.ROOT); g.drawCenteredString(mc.font, mc.font.plainSubstrByWidth(t, 400), 0, -39, alpha | 0x382C24); }
        // The amount counts up from 0 to its target over p 1.5..2.75. It is drawn at double scale,
        // so y −3 lands at −6.
        if (p >= 1.5) { long target = all ? DailyScreen.number(active, "total") : DailyScreen.number(active, "money"); long shown = Math.round(target * smooth((p - 1.5) / 1.25)); String amount = (all ? "" : "+") + (DailyScreen.str(active, "currency").equals("EMERALD") ? DailyTheme.tr("emerald_amount", shown / 100).getString() : DailyTheme.money(shown)); g.pose().pushPose(); g.pose().scale(2, 2, 1); g.drawString(mc.font, amount, -mc.font.width(amount) / 2, -3, alpha | 0x315C3F, false); g.pose().popPose(); }
        // The seal shrinks from 87 to 52 units over p 3..3.35 while fading in, and stays centred
        // on (177, 24).
        if (p >= 3) { int rep = (int) DailyScreen.number(active, "reputation"); String sub = all ? DailyTheme.tr("five_of_five").getString() : DailyTheme.tr("reputation", rep).getString(); g.drawCenteredString(mc.font, sub, 0, 29, ink); double b = smooth((p - 3) / .35); int s = (int) (52 + (1 - b) * 35); g.setColor(1, 1, 1, (float) (a * b)); DailyTheme.seal(g, 177 - s / 2, 24 - s / 2, s, diff.name()); g.flush(); g.setColor(1, 1, 1, 1); }
        g.drawCenteredString(mc.font, DailyTheme.tr("skip_hint", SKIP.getTranslatedKeyMessage()), 0, 51, alpha | 0x8B795A); g.pose().popPose();
    }
    /**
     * Registers the skip key and draws the overlay above every other GUI layer, at gui-scaled
     * window size.
     */
    @EventBusSubscriber(modid = "contracts", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration { @SubscribeEvent public static void keys(RegisterKeyMappingsEvent event) { event.register(SKIP); } @SubscribeEvent public static void layers(RegisterGuiLayersEvent event) { event.registerAboveAll(ResourceLocation.parse("contracts:daily_cinematic"), (g, t) -> { var w = Minecraft.getInstance().getWindow(); render(g, w.getGuiScaledWidth(), w.getGuiScaledHeight()); }); } }
}
