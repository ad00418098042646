// Stand-in of Mojang's DataFixerUpper, written from this mod's calls.
package com.mojang.serialization;

/** A serialized form, such as NBT tags. */
public interface DynamicOps<T> {}
