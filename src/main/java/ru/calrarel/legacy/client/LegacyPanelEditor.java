/*
 * Screen that edits the ability panel's anchor, size, opacity and offset stored in static
 * AbilityPanel fields. Every button runs its change through change(), which saves the settings and
 * rebuilds the widgets so the labels show the new values. Anchor, size and opacity cycle through
 * fixed label arrays by modulo, and X/Y nudges move the offset by 4, clamped to -200..200.
 * Rendering draws a live panel preview behind a framed box whose geometry repeats init's layout
 * math. Closing returns to the screen that opened the editor.
 */
package ru.calrarel.legacy.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class LegacyPanelEditor extends Screen {
    /**
     * AbilityPanel.size and AbilityPanel.opacity index these arrays, so they must stay in 0..2,
     * which the modulo cycling keeps.
     */
    private static final String[] SIZES = {"22", "28", "34"};
    private static final String[] OPACITY = {"35%", "65%", "90%"};
    private final Screen parent;

    private LegacyPanelEditor(Screen parent) {
        super(Component.literal("Панель Legacy"));
        this.parent = parent;
    }

    public static void open(Screen parent) {
        Minecraft client = Minecraft.getInstance();
        client.gui.setScreen(new LegacyPanelEditor(parent));
    }

    @Override
    protected void init() {
        AbilityPanel.load();
        // Panel is at most 246 wide with 8 pixels of margin per side: a width of 200 gives 184, x
        // = 8 and half = 90.
        int panelWidth = Math.min(246, width - 16);
        int x = (width - panelWidth) / 2;
        // The 150-pixel block is centred vertically, but its top never goes above 26: a height of
        // 300 gives y = 75.
        int y = Math.max(26, (height - 150) / 2);
        int half = (panelWidth - 4) / 2;
        // AbilityPanel.anchor indexes these four labels, so it must stay in 0..3.
        String[] anchors = {"Справа снизу", "Слева снизу", "Справа сверху", "Слева сверху"};
        add(anchors[AbilityPanel.anchor], x, y, panelWidth,
            () -> change(() -> AbilityPanel.anchor = (AbilityPanel.anchor + 1) % anchors.length));
        add("Размер: " + SIZES[AbilityPanel.size], x, y + 22, half,
            () -> change(() -> AbilityPanel.size = (AbilityPanel.size + 1) % SIZES.length));
        // The right column takes panelWidth - half - 4, which absorbs an odd remainder: 245 gives
        // a left column of 120 and a right column of 121.
        add("Прозрачность: " + OPACITY[AbilityPanel.opacity], x + half + 4, y + 22, panelWidth - half - 4,
            () -> change(() -> AbilityPanel.opacity = (AbilityPanel.opacity + 1) % OPACITY.length));
        add("X - 4", x, y + 44, half, () -> move(-4, 0));
        add("X + 4", x + half + 4, y + 44, panelWidth - half - 4, () -> move(4, 0));
        add("Y - 4", x, y + 66, half, () -> move(0, -4));
        add("Y + 4", x + half + 4, y + 66, panelWidth - half - 4, () -> move(0, 4));
        // Reset sets anchor 0, size 1 (the middle "28"), opacity 2 ("90%") and zero offsets.
        add("Сброс", x, y + 88, half, () -> change(() -> {
            AbilityPanel.anchor = 0;
            AbilityPanel.size = 1;
            AbilityPanel.opacity = 2;
            AbilityPanel.dx = 0;
            AbilityPanel.dy = 0;
        }));
        add("Готово", x + half + 4, y + 88, panelWidth - half - 4, this::onClose);
    }

    private void add(String label, int x, int y, int w, Runnable action) {
        addRenderableWidget(Button.builder(Component.literal(label), b -> action.run())
            .bounds(x, y, w, 20).build());
    }

    /**
     * Both axes are clamped on every nudge: dx 198 plus 4 gives 202, stored as 200.
     */
    private void move(int dx, int dy) {
        change(() -> {
            AbilityPanel.dx = AbilityPanel.clamp(AbilityPanel.dx + dx, -200, 200);
            AbilityPanel.dy = AbilityPanel.clamp(AbilityPanel.dy + dy, -200, 200);
        });
    }

    /**
     * Saving comes before rebuildWidgets, which runs init again, including its AbilityPanel.load,
     * and rebuilds every label from the new values.
     */
    private void change(Runnable action) {
        action.run();
        AbilityPanel.save();
        rebuildWidgets();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        graphics.fill(0, 0, width, height, 0xA5100B12);
        // This repeats init's geometry, so both places must change together or the frame and
        // buttons drift apart.
        int w = Math.min(246, width - 16);
        int x = (width - w) / 2;
        int y = Math.max(26, (height - 150) / 2);
        try {
            // The preview shows "niks" when no hero is set, in the "ready" state with 0 passed.
            String hero = "none".equals(UltimateHud.hero) ? "niks" : UltimateHud.hero;
            AbilityPanel.render(graphics, font, width, height, hero, "ready", 0, UltimateHud.key());
        } catch (Exception error) {
            // A failing preview is reported to QualitySettings.warn and the editor still draws.
            QualitySettings.warn(error);
        }
        // The inner fill sits one pixel inside the outer fill and leaves a one-pixel border; the
        // box runs from 20 above y to 112 below it, around the last button row, which ends at y +
        // 108.
        graphics.fill(x - 4, y - 20, x + w + 4, y + 112, 0xFF8A6545);
        graphics.fill(x - 3, y - 19, x + w + 3, y + 111, 0xFF1B111C);
        graphics.text(font, getTitle(), x + 4, y - 15, 0xFFE4BC8A, false);
        // Widgets are drawn last so they appear over the frame.
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
