// Stand-in of Mojang's DataFixerUpper, written from this mod's calls.
package com.mojang.serialization;

import java.util.function.Function;

/** A block's codec: here only the factory that builds the block from its properties. */
public class MapCodec<A> {
    private final Function<?, A> factory;

    public MapCodec(Function<?, A> factory) { this.factory = factory; }

    public Function<?, A> factory() { return factory; }
}
