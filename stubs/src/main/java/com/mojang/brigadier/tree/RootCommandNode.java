// Stand-in for the host library Brigadier (not the real one), written from the mod's own calls.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, source -> true); }

    @Override
    public String getName() { return ""; }
}
