/*
 * Moves money and roleplay progress into an optional mod's character profile, reaching that mod
 * only through reflection. Its classes, methods and constants are resolved lazily and checked for
 * matching return types and limits. The resolved handles are cached in two volatile fields under
 * double-checked locking. Every public operation except loaded() must run on the server thread.
 * Each write builds a new profile value through the mod's copy methods and validates ranges and
 * untouched fields. It then stores the result in the player attachment and sends the mod's sync
 * packet. If that send fails, the previous profile is stored and sent again.
 */
package pt.contracts.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Guarded reflection bridge to the optional Chronicles RP mod.
 */
public final class ChroniclesBridge {

    private static final String MOD_ID = "cronicasrp";
    /**
     * Must equal the mod's Money.MAX_CENTS; resolve rejects the integration otherwise, so both
     * sides share one balance ceiling.
     */
    public static final long MAX_CENTS = 900_000_000_000_000_000L;
    /**
     * Null until the first successful resolve; volatile so the unsynchronised read in api() sees a
     * fully built record.
     */
    private static volatile Api resolved;
    private static volatile ProgressApi resolvedProgress;
    /**
     * Local upper bound only; unlike the other two limits it is not compared against a constant in
     * the mod.
     */
    private static final int MAX_REPUTATION = 100;
    /**
     * Must equal the mod's RpProgress.MAX_COUNTER, checked in resolveProgress.
     */
    private static final int MAX_MISSIONS = 1_000_000;

    private ChroniclesBridge() {
    }

    public static boolean loaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    /**
     * Returns false only when the mod is absent; an incompatible profile or a failed resolve still
     * throws.
     */
    public static boolean available(ServerPlayer player) {
        if (!loaded()) return false;
        requireServerThread(player);
        Api api = api();
        return created(api, player.getData(api.attachment()));
    }

    public static long balance(ServerPlayer player) {
        requireServerThread(player);
        Api api = api();
        return readBalance(api, profile(api, player));
    }

    public static void debit(ServerPlayer player, long cents) {
        change(player, cents, false);
    }

    public static void credit(ServerPlayer player, long cents) {
        change(player, cents, true);
    }

    public static int reputation(ServerPlayer player) {
        requireServerThread(player);
        Api api = api();
        Object profile = profile(api, player);
        ProgressApi progressApi = progressApi(api);
        // checkedProgress verifies the type and the 0..100 and 0..1,000,000 ranges before
        // reputation is read.
        Object progress = checkedProgress(progressApi, invoke(progressApi.progress(), profile));
        return (Integer) invoke(progressApi.reputation(), progress);
    }

    /** Persists reputation and completed work without touching Chronicles' wallet/profile identity. */
    public static void applyProgress(ServerPlayer player, int reputationPoints, int missions) {
        requireServerThread(player);
        if (reputationPoints < 0 || missions < 0) {
            throw new IllegalStateException(
                    "A reputação e as missões atribuídas não podem ser negativas.");
        }
        Api api = api();
        Object before = profile(api, player);
        ProgressApi progressApi = progressApi(api);
        Object beforeProgress = checkedProgress(progressApi, invoke(progressApi.progress(), before));
        // Rejects a profile whose balance is already out of range before anything is written.
        readBalance(api, before);
        int currentReputation = (Integer) invoke(progressApi.reputation(), beforeProgress);
        int currentMissions = (Integer) invoke(progressApi.missions(), beforeProgress);
        // The long addition keeps a huge grant from wrapping: current 95 plus 10 gives min(100,
        // 105) = 100.
        int nextReputation = (int) Math.min(MAX_REPUTATION, (long) currentReputation + reputationPoints);
        // Missions are capped at the limit: with 999,998 done and 5 granted, only 2 are added.
        int missionDelta = Math.min(MAX_MISSIONS - currentMissions, missions);
        // Nothing is written or synced when reputation is already at 100 and no missions fit, or
        // when both inputs are zero.
        if (nextReputation == currentReputation && missionDelta == 0) return;
        Object afterProgress = beforeProgress;
        if (nextReputation != currentReputation) {
            afterProgress = invoke(progressApi.withReputation(), afterProgress, nextReputation);
        }
        if (missionDelta > 0) afterProgress = invoke(progressApi.completeMissions(), afterProgress, missionDelta);
        // Validates what the mod's copy methods returned before comparing it with the expected
        // totals.
        checkedProgress(progressApi, afterProgress);
        if ((Integer) invoke(progressApi.reputation(), afterProgress) != nextReputation
                || (Integer) invoke(progressApi.missions(), afterProgress)
                        != currentMissions + missionDelta) {
            throw new IllegalStateException(
                    "O Chronicles RP devolveu progresso inválido; operação cancelada.");
        }
        // Confirms that withReputation and completeMissions changed no progress component other
        // than reputation and missions.
        unchanged(progressApi.progressFields(), beforeProgress, afterProgress);
        // withProgress is expected to return a new profile that differs only in its progress
        // component; the checks below enforce that.
        Object after = invoke(progressApi.withProgress(), before, afterProgress);
        if (!api.profileClass().isInstance(after) || !created(api, after)
                || !Objects.equals(invoke(progressApi.progress(), after), afterProgress)) {
            throw new IllegalStateException(
                    "O Chronicles RP devolveu um perfil inválido; operação cancelada.");
        }
        // Every profile component except progress, including the balance and identity data, must
        // compare equal to the original.
        unchanged(progressApi.profileFields(), before, after);
        readBalance(api, after);
        // The attachment is replaced before syncing, so the client receives the new profile.
        player.setData(api.attachment(), after);
        try {
            // A null receiver calls the static send method with the mod's SYNC packet id and an
            // empty string.
            invoke(api.send(), null, player, api.sync(), "");
        } catch (RuntimeException | LinkageError failure) {
            try {
                // Rollback stores the original profile and re-sends it; a second failure is
                // attached as suppressed so the caller still sees the first cause.
                player.setData(api.attachment(), before);
                invoke(api.send(), null, player, api.sync(), "");
            } catch (RuntimeException | LinkageError restoreFailure) {
                failure.addSuppressed(restoreFailure);
            }
            throw new IllegalStateException(
                    "Não foi possível sincronizar o Chronicles RP; progresso reposto.", failure);
        }
    }

    private static Object checkedProgress(ProgressApi api, Object progress) {
        if (!api.progressClass().isInstance(progress)) {
            throw new IllegalStateException("O progresso do Chronicles RP não é compatível.");
        }
        int reputation = (Integer) invoke(api.reputation(), progress);
        int missions = (Integer) invoke(api.missions(), progress);
        if (reputation < 0 || reputation > MAX_REPUTATION
                || missions < 0 || missions > MAX_MISSIONS) {
            throw new IllegalStateException(
                    "O progresso do Chronicles RP está fora dos limites permitidos.");
        }
        return progress;
    }

    private static void unchanged(List<Method> fields, Object before, Object after) {
        for (Method field : fields) {
            if (!Objects.equals(invoke(field, before), invoke(field, after))) {
                throw new IllegalStateException(
                        "O Chronicles RP alteraria outros dados da personagem; operação cancelada.");
            }
        }
    }

    private static void change(ServerPlayer player, long cents, boolean credit) {
        requireServerThread(player);
        // Amounts must be 1 to MAX_CENTS cents; zero and negatives are refused for both
        // directions.
        if (cents <= 0L || cents > MAX_CENTS) {
            throw new IllegalStateException(
                    "O valor deve estar entre 0,01 € e o limite do Chronicles RP.");
        }
        Api api = api();
        Object before = profile(api, player);
        long current = readBalance(api, before);
        if (!credit && current < cents) {
            throw new IllegalStateException("Não tens saldo digital suficiente no Chronicles RP.");
        }
        // Written as cents > MAX_CENTS - current so the check itself cannot overflow a long; with
        // a balance of MAX_CENTS - 10, a credit of 11 is refused.
        if (credit && cents > MAX_CENTS - current) {
            throw new IllegalStateException("O saldo digital ultrapassaria o limite do Chronicles RP.");
        }
        long next = credit ? current + cents : current - cents;
        Object after = invoke(api.withBalance(), before, next);
        // Only the profile type and the new balance are checked here; unlike applyProgress, other
        // components are not compared.
        if (!api.profileClass().isInstance(after) || readBalance(api, after) != next) {
            throw new IllegalStateException("O Chronicles RP devolveu um saldo inválido; operação cancelada.");
        }
        player.setData(api.attachment(), after);
        try {
            invoke(api.send(), null, player, api.sync(), "");
        } catch (RuntimeException | LinkageError failure) {
            // The original profile is restored before the re-send, so even if the re-send fails
            // the server holds the old balance.
            player.setData(api.attachment(), before);
            try {
                invoke(api.send(), null, player, api.sync(), "");
            } catch (RuntimeException | LinkageError resyncFailure) {
                failure.addSuppressed(resyncFailure);
            }
            throw new IllegalStateException("Não foi possível sincronizar o Chronicles RP; saldo reposto.", failure);
        }
    }

    private static Object profile(Api api, ServerPlayer player) {
        Object profile = player.getData(api.attachment());
        // created() throws for an incompatible or missing profile and returns false for an
        // uncreated character, which this method turns into an error.
        if (!created(api, profile)) {
            throw new IllegalStateException("Cria primeiro a tua personagem no Chronicles RP.");
        }
        return profile;
    }

    private static boolean created(Api api, Object profile) {
        // isInstance is false for null, so a player without the attachment value is reported as
        // incompatible.
        if (!api.profileClass().isInstance(profile)) {
            throw new IllegalStateException("O perfil do Chronicles RP não é compatível.");
        }
        return (Boolean) invoke(api.created(), profile);
    }

    private static long readBalance(Api api, Object profile) {
        long cents = (Long) invoke(api.balance(), profile);
        // Applied to every balance read, so a corrupt value from the mod stops the operation
        // instead of being used in arithmetic.
        if (cents < 0L || cents > MAX_CENTS) {
            throw new IllegalStateException("O saldo do Chronicles RP está fora do limite permitido.");
        }
        return cents;
    }

    private static void requireServerThread(ServerPlayer player) {
        // A missing player or server counts as the wrong thread.
        if (player == null || player.getServer() == null || !player.getServer().isSameThread()) {
            throw new IllegalStateException("A economia só pode ser usada na thread principal do servidor.");
        }
    }

    private static Api api() {
        // Checked on every call, before the cache, so no mod class is touched when the mod is
        // absent.
        if (!loaded()) {
            throw new IllegalStateException("O Chronicles RP não está instalado.");
        }
        Api value = resolved;
        if (value != null) return value;
        synchronized (ChroniclesBridge.class) {
            // If resolve throws, resolved stays null and the next call retries the lookup.
            if (resolved == null) resolved = resolve();
            return resolved;
        }
    }

    private static Api resolve() {
        try {
            ClassLoader loader = ChroniclesBridge.class.getClassLoader();
            // Classes are initialised through this class's loader.
            Class<?> profile = Class.forName(
                    "pt.cronicasrp.domain.CharacterProfile", true, loader);
            Class<?> attachments = Class.forName("pt.cronicasrp.ModAttachments", true, loader);
            Class<?> money = Class.forName("pt.cronicasrp.domain.Money", true, loader);
            Class<?> network = Class.forName("pt.cronicasrp.network.ProfileNetwork", true, loader);
            Class<?> packets = Class.forName("pt.cronicasrp.network.ProfilePackets", true, loader);

            Object supplier = attachments.getField("PROFILE").get(null);
            // PROFILE must be a Supplier yielding an AttachmentType, and the mod's money ceiling
            // must match MAX_CENTS, before any method is looked up.
            if (!(supplier instanceof Supplier<?> factory) || !(factory.get() instanceof AttachmentType<?> type)
                    || money.getField("MAX_CENTS").getLong(null) != MAX_CENTS) {
                throw new IllegalStateException(
                        "A economia do Chronicles RP não é compatível com esta versão.");
            }
            @SuppressWarnings("unchecked")
            AttachmentType<Object> attachment = (AttachmentType<Object>) type;
            Method created = profile.getMethod("created");
            Method balance = profile.getMethod("balance");
            Method withBalance = profile.getMethod("withBalance", long.class);
            Method send = network.getMethod("send", ServerPlayer.class, int.class, String.class);
            // Return types are compared exactly, so a signature change is refused here instead of
            // failing on the first economy call.
            if (created.getReturnType() != boolean.class
                    || balance.getReturnType() != long.class
                    || withBalance.getReturnType() != profile
                    || send.getReturnType() != void.class) {
                throw new IllegalStateException(
                        "A API do Chronicles RP não é compatível com esta versão.");
            }
            int sync = packets.getField("SYNC").getInt(null);
            return new Api(attachment, profile, created, balance, withBalance, send, sync);
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new IllegalStateException(
                    "Não foi possível preparar a integração com o Chronicles RP 0.5.2.", exception);
        }
    }

    private static ProgressApi progressApi(Api api) {
        ProgressApi value = resolvedProgress;
        if (value != null) return value;
        synchronized (ChroniclesBridge.class) {
            // Built from whichever Api is passed; since api() caches a single Api, every caller
            // passes the same one.
            if (resolvedProgress == null) {
                resolvedProgress = resolveProgress(api);
            }
            return resolvedProgress;
        }
    }

    private static ProgressApi resolveProgress(Api api) {
        try {
            Class<?> progressClass = Class.forName(
                    "pt.cronicasrp.domain.RpProgress", true, ChroniclesBridge.class.getClassLoader());
            Method progress = api.profileClass().getMethod("progress");
            Method withProgress = api.profileClass().getMethod("withProgress", progressClass);
            Method reputation = progressClass.getMethod("reputation");
            Method missions = progressClass.getMethod("missions");
            Method withReputation = progressClass.getMethod("withReputation", int.class);
            Method completeMissions = progressClass.getMethod("completeMissions", int.class);
            // Each accessor and copy method must keep its exact return type, and the mission
            // ceiling must match MAX_MISSIONS.
            if (progress.getReturnType() != progressClass
                    || withProgress.getReturnType() != api.profileClass()
                    || reputation.getReturnType() != int.class
                    || missions.getReturnType() != int.class
                    || withReputation.getReturnType() != progressClass
                    || completeMissions.getReturnType() != progressClass
                    || progressClass.getField("MAX_COUNTER").getInt(null) != MAX_MISSIONS) {
                throw new IllegalStateException(
                        "A API de progresso do Chronicles RP não é compatível com esta versão.");
            }
            return new ProgressApi(progressClass, progress, withProgress, reputation, missions,
                    withReputation, completeMissions,
                    stableRecordFields(api.profileClass(), "progress"),
                    stableRecordFields(progressClass, "reputation", "missions"));
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new IllegalStateException(
                    "Não foi possível preparar o progresso do Chronicles RP 0.5.2.", exception);
        }
    }

    /**
     * Returns the accessors of every record component except the named ones, as an unmodifiable
     * list. A name that matches no component excludes nothing.
     */
    private static List<Method> stableRecordFields(Class<?> type, String... changedFields) {
        if (!type.isRecord()) {
            throw new IllegalStateException("Os dados do Chronicles RP não são compatíveis com esta versão.");
        }
        ArrayList<Method> fields = new ArrayList<>();
        List<String> changed = List.of(changedFields);
        for (RecordComponent component : type.getRecordComponents()) {
            if (!changed.contains(component.getName())) fields.add(component.getAccessor());
        }
        return List.copyOf(fields);
    }

    private static Object invoke(Method method, Object receiver, Object... arguments) {
        try {
            return method.invoke(receiver, arguments);
        } catch (InvocationTargetException exception) {
            // Unwraps the mod's own exception so the cause chain shows the real failure, with the
            // method name in the message.
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            throw new IllegalStateException("Falhou a operação no Chronicles RP: " + method.getName(), cause);
        } catch (ReflectiveOperationException | LinkageError exception) {
            // Access and linkage failures get a separate message from failures thrown inside the
            // mod's method.
            throw new IllegalStateException("A integração com o Chronicles RP está indisponível.", exception);
        }
    }

    /**
     * Handles from resolve; sync is the packet id passed to every send call.
     */
    private record Api(AttachmentType<Object> attachment, Class<?> profileClass,
                   Method created, Method balance, Method withBalance,
                   Method send, int sync) {}

    /**
     * profileFields are the profile's components other than progress, and progressFields are the
     * progress components other than reputation and missions; applyProgress requires both sets to
     * stay unchanged.
     */
    private record ProgressApi(Class<?> progressClass, Method progress, Method withProgress,
                   Method reputation, Method missions, Method withReputation,
                   Method completeMissions, List<Method> profileFields,
                   List<Method> progressFields) {}
}
