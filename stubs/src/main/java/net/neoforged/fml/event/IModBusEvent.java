// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.neoforged.fml.event;

/** Marks the events that go on a mod's own bus. */
public interface IModBusEvent {}
