// Stand-in for the host (Minecraft), not the real game: written from the mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

/** Owns the dispatcher: the vanilla subset (VanillaCommands) plus what the mod registers. */
public class Commands {
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public Commands() { VanillaCommands.register(dispatcher); }
    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }
    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
    /** Runs one command line (with or without a slash) and gives its result count; errors go to the source. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        source.getServer().log("[command] " + line);
        try { return dispatcher.execute(line, source); }
        catch (CommandSyntaxException e) { source.sendFailure(Component.literal(e.getMessage())); return 0; }
        catch (RuntimeException e) { source.sendFailure(Component.literal("Command failed: " + e)); e.printStackTrace(); return 0; }
    }
}
