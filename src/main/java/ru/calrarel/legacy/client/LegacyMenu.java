/*
 * Registers a menu key mapping and a per-tick handler that toggles a native menu screen. Each
 * press closes the screen if it is this menu, opens it if no screen is open, and otherwise does
 * nothing. The current screen is read and set through reflection: a public `gui` field on the
 * client, then `screen()` and `setScreen(Screen)` looked up by name at runtime. If opening or
 * closing throws, the handler clears the screen and sends "legacyvir menu" to the server instead.
 * PartyMenu.tick runs on every client tick, before any key handling.
 */
package ru.calrarel.legacy.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class LegacyMenu implements ClientModInitializer {
    /**
     * Stays null if registration throws, and tick checks for null before reading clicks.
     */
    private KeyMapping menuKey;

    @Override
    public void onInitializeClient() {
        try {
            menuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.calrarel_legacy.menu", 296,
                KeyMapping.Category.register(Identifier.fromNamespaceAndPath("calrarel_legacy", "legacy"))));
            // The tick handler and AbilitiesGuide.install are reached only after the key mapping
            // registered, so a failure there skips both.
            ClientTickEvents.END_CLIENT_TICK.register(this::tick);
            AbilitiesGuide.install();
            System.out.println("[CALRAREL menu] Registered F7 key mapping and native client screen");
        } catch (RuntimeException | LinkageError error) {
            System.err.println("[CALRAREL menu] Registration failed");
            error.printStackTrace();
        }
    }

    private static Object gui(Minecraft client) throws ReflectiveOperationException {
        return Minecraft.class.getField("gui").get(client);
    }

    /**
     * Invokes the no-argument `screen()` on the gui object; null means no screen is open.
     */
    private static Screen current(Minecraft client) throws ReflectiveOperationException {
        var gui = gui(client);
        return (Screen) gui.getClass().getMethod("screen").invoke(gui);
    }

    /**
     * Passing null closes whatever screen is shown.
     */
    private static void show(Minecraft client, Screen screen) throws ReflectiveOperationException {
        var gui = gui(client);
        gui.getClass().getMethod("setScreen", Screen.class).invoke(gui, screen);
    }

    /**
     * Swallows and logs every failure, so callers such as onClose and send never throw from
     * closing.
     */
    private static void close(Minecraft client) {
        try {
            show(client, null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            System.err.println("[CALRAREL menu] Close failed: " + error);
        }
    }

    private void tick(Minecraft client) {
        PartyMenu.tick(client);
        try {
            // Drains every click queued this tick. consumeClick() runs before
            // F7Diagnostics.owner(), so a click that arrives while owner() is false is consumed
            // and lost.
            while (menuKey != null && menuKey.consumeClick() && F7Diagnostics.owner()) {
                // The click is already consumed here, so a press with no player or level is
                // dropped and the loop moves on to the next queued click.
                if (client.player == null || client.level == null) continue;
                try {
                    Screen open = current(client);
                    // When another screen is open, neither branch runs and the press does nothing.
                    if (open instanceof LegacyScreen) {
                        show(client, null);
                    } else if (open == null) {
                        show(client, new LegacyScreen());
                        System.out.println("[CALRAREL menu] Opened native screen using "
                            + gui(client).getClass().getName());
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                    System.err.println("[CALRAREL menu] Native screen failed: " + error);
                    error.printStackTrace();
                    // Clearing the screen first is best effort; its failure is ignored so the
                    // server fallback is still attempted.
                    try {
                        show(client, null);
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                    }
                    try {
                        // Without a connection the fallback is skipped and only the log entries
                        // remain.
                        if (client.getConnection() != null)
                            client.getConnection().sendCommand("legacyvir menu");
                    } catch (RuntimeException | LinkageError sendError) {
                        System.err.println("[CALRAREL menu] Fallback failed: " + sendError);
                    }
                }
            }
        } catch (RuntimeException | LinkageError error) {
            System.err.println("[CALRAREL menu] Key handler failed: " + error);
        }
    }

    public static final class LegacyScreen extends Screen {
        public LegacyScreen() {
            super(Component.literal("CALRAREL · Наследие"));
        }

        /**
         * Returning false keeps the game running while the menu is open.
         */
        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        protected void init() {
            // Widget creation is handed to AbilitiesGuide.menuInit with this screen.
            AbilitiesGuide.menuInit(this);
        }

        private void add(String label, String command, int x, int y, int width) {
            // Button height follows the screen height through MenuLayout: a height of 240 gives
            // step min(24, 232 / 7 = 33) = 24 and a button of 20.
            addRenderableWidget(Button.builder(Component.literal(label), button -> send(command))
                .bounds(x, y, width, MenuLayout.button(height)).build());
        }

        private void send(String command) {
            Minecraft client = Minecraft.getInstance();
            try {
                // The command is sent and the screen closed only with a connection; otherwise the
                // click does nothing and the screen stays open.
                if (client.getConnection() != null) {
                    client.getConnection().sendCommand(command);
                    LegacyMenu.close(client);
                }
            } catch (RuntimeException | LinkageError error) {
                System.err.println("[CALRAREL menu] Command failed: " + command);
                error.printStackTrace();
            }
        }

        @Override
        public void onClose() {
            // Closing goes through the same reflective setter used to open, with null.
            LegacyMenu.close(Minecraft.getInstance());
        }
    }
}
