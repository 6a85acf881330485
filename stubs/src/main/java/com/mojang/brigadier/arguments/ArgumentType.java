// Stand-in for the host library Brigadier (not the real one), written from the mod's own calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Reads one value starting at the reader's cursor and leaves the cursor after it. */
    T parse(StringReader reader) throws CommandSyntaxException;
}
