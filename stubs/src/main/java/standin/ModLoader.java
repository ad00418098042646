// Host-only helper of the stand-in (no game class): the mod loader, written from this mod's calls.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Finds mods by META-INF/neoforge.mods.toml, scans that root for @Mod and @EventBusSubscriber
 * classes, constructs each mod with its bus, registers the subscribers, then posts the mod-bus
 * events: registration, payload handlers, and on the client key mappings and GUI layers.
 * A JVM loads its mods once.
 */
public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static IEventBus modBus;
    private static RegisterKeyMappingsEvent keyMappings;

    private ModLoader() {}

    public static synchronized IEventBus load(Dist dist) {
        if (modBus != null) return modBus;
        // All mods share this one bus, whereas NeoForge gives each mod its own mod event bus.
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        try {
            Enumeration<URL> tomls = Thread.currentThread().getContextClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                Matcher ids = MOD_ID.matcher(Resources.read(toml));
                while (ids.find()) ModList.get().setLoaded(ids.group(1), true);
                for (String name : classes(toml)) {
                    Class<?> type = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
                    // Every @Mod class under a toml's root is constructed here. FML, unlike this
                    // stub, matches the annotation's id to a declared mod and honours its dist
                    // element.
                    if (type.isAnnotationPresent(Mod.class)) mods.add(type);
                    EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                    // The annotation's modid is not consulted here.
                    if (subscriber != null && List.of(subscriber.value()).contains(dist)) subscribers.add(type);
                }
            }
            for (Class<?> mod : mods) construct(mod);
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException("Could not load the mods", failed);
        }
        for (Class<?> type : subscribers)
            (type.getAnnotation(EventBusSubscriber.class).bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        BuiltInRegistries.REGISTRIES.values().forEach(registry -> modBus.post(new RegisterEvent((ResourceKey) registry.key(), registry)));
        modBus.post(new RegisterPayloadHandlersEvent());
        if (dist == Dist.CLIENT) {
            if (Minecraft.getInstance() == null) new Minecraft(Path.of(".").toAbsolutePath().normalize().toFile());
            keyMappings = modBus.post(new RegisterKeyMappingsEvent());
            Minecraft.getInstance().layers().addAll(modBus.post(new RegisterGuiLayersEvent()).getLayers().values());
        }
        return modBus;
    }

    public static IEventBus modBus() { return modBus; }
    public static RegisterKeyMappingsEvent keyMappings() { return keyMappings; }

    private static void construct(Class<?> mod) throws ReflectiveOperationException {
        for (Constructor<?> constructor : mod.getConstructors())
            if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == IEventBus.class) { constructor.newInstance(modBus); return; }
        mod.getConstructor().newInstance();
    }

    /** The class names under the root that holds the toml, a folder or a jar. */
    private static List<String> classes(URL toml) throws IOException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) toml.openConnection();
            connection.setUseCaches(false);
            try (var jar = connection.getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class") && !n.contains("module-info"))
                        .forEach(n -> names.add(n.substring(0, n.length() - 6).replace('/', '.')));
            }
        } else {
            Path root = Path.of(URI.create(toml.toString())).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                    String relative = root.relativize(p).toString().replace('\\', '/');
                    names.add(relative.substring(0, relative.length() - 6).replace('/', '.'));
                });
            }
        }
        return names;
    }
}
