/*
 * Registers altar blocks and matching block items with Minecraft's registries entirely through
 * reflection, then hooks Fabric events for the functional-blocks creative tab and block use. Each
 * add call builds block properties, then constructs and registers a Block and a BlockItem under
 * one identifier, recording both in the shared maps. The type method later maps a block found in
 * the world back to its registered name.
 */
package ru.calrarel.legacy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.ToIntFunction;

public final class RitualBlocks {
    /**
     * Keyed by registry path, such as "heritage_heart"; insertion order makes type scan the heart
     * first, then heroes in HEROES order.
     */
    static final Map<String, Object> blocks = new LinkedHashMap<>();
    static final Map<String, Object> items = new LinkedHashMap<>();
    static final String NS = "calrarel_legacy";

    static Object field(String owner, String name) throws Exception { return Class.forName(owner).getField(name).get(null); }
    static Object stat(String owner, String name, Object... a) throws Exception { return PartyUltimate.staticCall(owner, name, a); }
    static Object call(Object target, String name, Object... a) throws Exception { return PartyUltimate.call(target, name, a); }
    static Object construct(String owner, Object... a) throws Exception {
        // Uses the first public constructor whose parameter types IvanUltimate.compatible accepts
        // for the arguments; getConstructors has no fixed order, so with several matching
        // overloads the choice is not guaranteed.
        for (Constructor<?> c : Class.forName(owner).getConstructors()) if (IvanUltimate.compatible(c.getParameterTypes(), a)) return c.newInstance(a);
        throw new NoSuchMethodException(owner);
    }
    static void event(Object event, String interfaceName, InvocationHandler body) throws Exception {
        Class<?> interfaceType = Class.forName(interfaceName);
        // Object methods are answered inside the proxy, giving it identity-based hashCode and
        // equals and a fixed toString; every other interface method goes to body.
        Object listener = Proxy.newProxyInstance(interfaceType.getClassLoader(), new Class<?>[]{interfaceType}, (p, m, a) ->
            m.getDeclaringClass() == Object.class ? switch(m.getName()) {
                case "hashCode" -> System.identityHashCode(p); case "equals" -> p == a[0]; default -> "CALRAREL ritual callback";
            } : body.invoke(p, m, a));
        Class.forName("net.fabricmc.fabric.api.event.Event").getMethod("register", Object.class).invoke(event, listener);
    }

    static Object id(String path) throws Exception { return stat("net.minecraft.resources.Identifier", "fromNamespaceAndPath", NS, path); }
    static Object key(String registry, Object identifier) throws Exception { return stat("net.minecraft.resources.ResourceKey", "create", field("net.minecraft.core.registries.Registries", registry), identifier); }

    static void add(String name) throws Exception {
        Object identifier = id(name), blockKey = key("BLOCK", identifier), itemKey = key("ITEM", identifier);
        // Every block gets hardness 4.0 and explosion resistance 8.0; setId ties the properties to
        // the block key, and light is 11 for heritage_heart and 5 for each hero altar, whatever
        // the state.
        Object properties = call(call(call(stat("net.minecraft.world.level.block.state.BlockBehaviour$Properties", "of"), "strength", 4.0f, 8.0f), "setId", blockKey),
            "lightLevel", (ToIntFunction<Object>)state -> name.equals("heritage_heart") ? 11 : 5);
        Object block = construct("net.minecraft.world.level.block.Block", properties);
        stat("net.minecraft.core.Registry", "register", field("net.minecraft.core.registries.BuiltInRegistries", "BLOCK"), blockKey, block);
        // useBlockDescriptionPrefix makes the item take the block's translation key; setId ties it
        // to the item key, which shares the block's identifier.
        Object itemProperties = call(call(construct("net.minecraft.world.item.Item$Properties"), "useBlockDescriptionPrefix"), "setId", itemKey);
        Object item = construct("net.minecraft.world.item.BlockItem", block, itemProperties);
        stat("net.minecraft.core.Registry", "register", field("net.minecraft.core.registries.BuiltInRegistries", "ITEM"), itemKey, item);
        blocks.put(name, block); items.put(name, item);
    }

    public static void init() {
        try {
            // The heart is registered before RitualScene.registerAltarBlock runs and before the hero
            // altars.
            add("heritage_heart"); RitualScene.registerAltarBlock();
            for (String hero : HeritageRitual.HEROES) add("heritage_" + hero);
            String events = "net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents";
            event(stat(events, "modifyOutputEvent", field("net.minecraft.world.item.CreativeModeTabs", "FUNCTIONAL_BLOCKS")), events + "$ModifyOutput",
                (p, m, a) -> RitualScene.creative(p, m, a));
            String useBlock = "net.fabricmc.fabric.api.event.player.UseBlockCallback";
            // Only interact is forwarded with its four arguments (player, level, hand, hit
            // result); any other method returns null.
            event(field(useBlock, "EVENT"), useBlock, (p, m, a) -> m.getName().equals("interact")
                ? HeritageRitual.click(a[0], a[1], a[2], a[3]) : null);
            System.out.println("[CALRAREL] registered nine heritage altar blocks");
        } catch (Exception failure) {
            throw new IllegalStateException("CALRAREL altar registration failed", failure);
        }
    }

    static String type(Object level, Object position) throws Exception {
        Object block = call(call(level, "getBlockState", position), "getBlock");
        // Compares by reference against the registered Block instances; returns "" when the block
        // at that position is none of them, for example stone or air.
        for (Map.Entry<String, Object> entry : blocks.entrySet()) if (entry.getValue() == block) return entry.getKey();
        return "";
    }
}
