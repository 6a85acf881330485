/*
 * Registers four skill key mappings under a calrarel_legacy "skills" category through Fabric's
 * KeyMappingHelper. It also reads the keys' display labels, opens the vanilla key binds screen,
 * and turns key presses into "archeonskill n" commands on each tick. The keys array is shared by
 * install, label and tick, and label and tick only see the slots that install has filled.
 */
package ru.calrarel.legacy.client;

import java.lang.reflect.Constructor;

public final class SkillKeys {
    /**
     * A null slot means that skill key has not been registered yet.
     */
    static final Object[] keys = new Object[4]; static boolean warned; static Object category;
    public static void install() {
        try {
            Object id = PartyMenu.stat("net.minecraft.resources.Identifier", "fromNamespaceAndPath", "calrarel_legacy", "skills");
            // The category is registered once and reused when install is called again.
            if (category == null) category = PartyMenu.stat("net.minecraft.client.KeyMapping$Category", "register", id);
            Class<?> keyClass = Class.forName("net.minecraft.client.KeyMapping");
            // The constructor is looked up by the runtime class of the registered category.
            Constructor<?> create = keyClass.getConstructor(String.class, int.class, category.getClass());
            // default keys: numpad 1..4
            for (int i=0;i<4;i++) if (keys[i]==null) {
                Object key = create.newInstance("key.calrarel_legacy.skill"+(i+1), 321+i, category);
                keys[i] = PartyMenu.stat("net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper", "registerKeyMapping", key);
            }
        } catch (Exception error) { System.err.println("[CALRAREL keys] " + error); }
    }
    /**
     * An index outside 0..3 also lands in the catch. For example, label(4) gives "Num 5".
     */
    public static String label(int i) {
        // On any failure it falls back to a "Num n" label.
        try { return String.valueOf(PartyMenu.call(PartyMenu.call(keys[i],"getTranslatedKeyMessage"),"getString")); }
        catch (Exception e) { return "Num "+(i+1); }
    }
    public static void settings(Object parent) {
        try {
            Object mc=PartyMenu.mc(), options=PartyMenu.field(mc,"options");
            // Screen classes are tried in order. The first public constructor accepting (parent,
            // options) is used.
            String[] names={"net.minecraft.client.gui.screens.options.controls.KeyBindsScreen","net.minecraft.client.gui.screens.options.controls.ControlsScreen"};
            for(String name:names) {
                try {
                    // Each public constructor is checked with PartyMenu.ok against the parent and
                    // options arguments.
                    for(Constructor<?> c:Class.forName(name).getConstructors()) if(PartyMenu.ok(c.getParameterTypes(),new Object[]{parent,options})) {
                        Object screen=c.newInstance(parent,options);
                        // If setScreen fails on the client object, it is tried on its gui field.
                        try{PartyMenu.call(mc,"setScreen",screen);}catch(Exception firstError){PartyMenu.call(PartyMenu.field(mc,"gui"),"setScreen",screen);}
                        return;
                    }
                } catch(ReflectiveOperationException ignored){}
            }
            // Reaching this line means no screen fit. The catch below logs it and sends the player
            // a chat hint with the menu path.
            throw new IllegalStateException("Key binding screen unavailable; use Options > Controls > Key Binds");
        } catch(Exception error){
            System.err.println("[CALRAREL keys] " + error);
            // A failure to show the hint is swallowed, so this method does not throw.
            try { PartyMenu.call(PartyMenu.field(PartyMenu.mc(),"player"),"displayClientMessage",PartyMenu.comp("Настройки → Управление → Настройка клавиш → CALRAREL"),false); } catch(Exception hint){}
        }
    }
    public static void tick(Object mc) {
        try {
            // Skill commands are sent only when no screen is open and a player exists.
            boolean play=PartyMenu.call(PartyMenu.field(mc,"gui"),"screen")==null&&PartyMenu.field(mc,"player")!=null;
            // Unregistered slots are skipped, and the command number is the slot index plus 1.
            for(int i=0;i<4;i++) if(keys[i]!=null) {
                // All queued clicks are drained every tick. Presses made in menus are discarded,
                // and several presses in one tick send one command.
                boolean clicked=false; while(Boolean.TRUE.equals(PartyMenu.call(keys[i],"consumeClick"))) clicked=true;
                if(play&&clicked) PartyMenu.send("archeonskill "+(i+1));
            }
        } catch(Exception e){ if(!warned){warned=true;System.err.println("[CALRAREL keys] "+e);} }
    }
}
