// Stand-in of the optional kingdom treasury mod (mod id kingdomtreasury), written from this mod's calls.
package pt.crownledger;

import java.lang.reflect.Proxy;

import net.minecraft.server.level.ServerPlayer;

/**
 * The treasury's provider for the contracts API, registered when the mod is enabled: its policy is
 * what a run sets here, and its managers are operators. The contracts API is reached by
 * reflection, since the host is built before the mod.
 */
public final class KingdomTreasury {
    public static volatile int minimumReputation;
    public static volatile int taxBasisPoints;
    public static volatile int reputationPerPublicContract = 1;
    public static volatile int dailyReputationLimit = 3;
    private static Object provider;

    private KingdomTreasury() {}

    public static synchronized Object provider() throws ReflectiveOperationException {
        if (provider != null) return provider;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> type = Class.forName("pt.contracts.api.ContractsApi$TreasuryProvider", true, loader);
        var policy = Class.forName("pt.contracts.api.ContractsApi$Policy", true, loader).getConstructor(int.class, int.class, int.class, int.class);
        provider = Proxy.newProxyInstance(loader, new Class<?>[] {type}, (self, method, args) -> switch (method.getName()) {
            case "policy" -> policy.newInstance(minimumReputation, taxBasisPoints, reputationPerPublicContract, dailyReputationLimit);
            case "mayManage" -> ((ServerPlayer) args[0]).hasPermissions(2);
            case "equals" -> self == args[0];
            case "hashCode" -> System.identityHashCode(self);
            default -> "KingdomTreasury";
        });
        return provider;
    }

    /** Registers the provider, as the treasury does when it loads. */
    public static void register() throws ReflectiveOperationException { call("registerTreasury"); }

    /** Unregisters it, as the treasury does when it unloads. */
    public static void unregister() throws ReflectiveOperationException { call("unregisterTreasury"); }

    private static void call(String method) throws ReflectiveOperationException {
        Class<?> api = Class.forName("pt.contracts.api.ContractsApi", true, Thread.currentThread().getContextClassLoader());
        api.getMethod(method, Class.forName("pt.contracts.api.ContractsApi$TreasuryProvider", true, Thread.currentThread().getContextClassLoader())).invoke(null, provider());
    }
}
