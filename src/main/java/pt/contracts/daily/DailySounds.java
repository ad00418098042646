/*
 * Creates one sound event for each Difficulty value, including ALL, under IDs such as
 * "contracts:daily_hard" on a deferred register. The register must be attached to the mod event
 * bus through register before sound can resolve any of these events.
 */
package pt.contracts.daily;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers one completion sound per daily difficulty. */
public final class DailySounds {
    private static final DeferredRegister<SoundEvent> REGISTER=DeferredRegister.create(Registries.SOUND_EVENT,"contracts");
    private static final Map<DailyRules.Difficulty,Supplier<SoundEvent>> SOUNDS=new EnumMap<>(DailyRules.Difficulty.class);
    static{for(DailyRules.Difficulty difficulty:DailyRules.Difficulty.values()){String id="daily_"+difficulty.name().toLowerCase(Locale.ROOT);SOUNDS.put(difficulty,REGISTER.register(id,()->SoundEvent.createVariableRangeEvent(ResourceLocation.parse("contracts:"+id))));}}
    public static void register(IEventBus bus){REGISTER.register(bus);}
    /**
     * Resolves the deferred holder, so this only works once registration has run.
     */
    public static SoundEvent sound(DailyRules.Difficulty difficulty){return SOUNDS.get(difficulty).get();}
    private DailySounds(){}
}
