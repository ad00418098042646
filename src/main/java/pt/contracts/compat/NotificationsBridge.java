package pt.contracts.compat;

import java.lang.reflect.Method;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Optional reflection bridge to Realm Notifications. */
public final class NotificationsBridge {

    private NotificationsBridge() {
    }

    /**
     * Resolved once when the class initialises. Null means notifications stay unavailable for as
     * long as this class is loaded.
     */
    private static final Method SEND = resolve();

    private static Method resolve() {
        try {
            Class<?> api = Class.forName("pt.realmnotifications.api.NotificationsApi");
            // Only API version 1 is accepted. Any other version leaves the bridge disabled.
            if (api.getField("VERSION").getInt(null) != 1) return null;
            return api.getMethod("send", ServerPlayer.class, String.class, Component.class);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * Sends through Realm Notifications on the server thread; returns false when the
     * API is unavailable, the call fails or it does not accept the message.
     */
    public static boolean send(ServerPlayer player, String kind, Component message) {
        if (SEND == null || player == null
                || player.getServer() == null || !player.getServer().isSameThread()) return false;
        try {
            // Only Boolean.TRUE counts as accepted. Null or any other result returns false.
            return Boolean.TRUE.equals(SEND.invoke(null, player, kind, message));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /** Uses Realm Notifications when possible, falling back to a system chat message. */
    public static void notify(ServerPlayer player, String kind, Component message) {
        // Off the server thread nothing is sent at all, not even the chat fallback.
        if (player == null || player.getServer() == null
                || !player.getServer().isSameThread()) return;
        // Any false from send, whether unavailable, failed or refused, falls back to a system chat
        // message.
        if (!send(player, kind, message)) {
            try {
                player.sendSystemMessage(message);
            } catch (RuntimeException | LinkageError ignored) {
                // Feedback is best-effort.
            }
        }
    }
}
