/*
 * Registers a Fabric ALLOW_GAME chat predicate, built as a dynamic proxy through reflection, that
 * hides game messages whose formatting-stripped text begins with the cinema prefix and hands them
 * to the owner's receive(Object) method instead. A failure in any lookup or in registration is
 * only printed, so chat stays unfiltered.
 */
package ru.calrarel.legacy.client;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** Swallows "[CALRAREL CINEMA] " chat lines and forwards them to the owner's receive method. */
public final class CinemaChat {
    public static void install(Object owner) {
        try {
            Class<?> eventsClass = Class.forName("net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents");
            Class<?> allowClass = Class.forName(eventsClass.getName() + "$AllowGame");
            // The owner's own class must declare receive taking Object, because getDeclaredMethod
            // ignores inherited methods; if it is missing, install ends here.
            Method receive = owner.getClass().getDeclaredMethod("receive", Object.class);
            receive.setAccessible(true);
            Method getString = Class.forName("net.minecraft.network.chat.Component").getMethod("getString");
            Object predicate = Proxy.newProxyInstance(allowClass.getClassLoader(), new Class<?>[] {allowClass},
                    (proxy, method, arguments) -> {
                        // Object methods get identity-based answers instead of being treated as
                        // chat checks.
                        if (method.getDeclaringClass() == Object.class) {
                            return switch (method.getName()) {
                                case "hashCode" -> System.identityHashCode(proxy);
                                case "equals" -> proxy == arguments[0];
                                default -> "CALRAREL cinema filter";
                            };
                        }
                        // Returning true lets the line through, so a call without a message is
                        // never filtered.
                        if (arguments == null || arguments.length == 0) return true;
                        // Each section sign and the character after it are dropped, which removes
                        // formatting codes before the prefix test.
                        String text = ((String) getString.invoke(arguments[0])).replaceAll("§.", "");
                        if (!text.startsWith("[CALRAREL CINEMA] ")) return true;
                        try {
                            // The owner gets the line here, and returning false hides it from
                            // chat; if receive throws, the line is shown instead.
                            receive.invoke(owner, arguments[0]);
                            return false;
                        } catch (Exception error) {
                            System.err.println("[CALRAREL cinema filter] " + error);
                            return true;
                        }
                    });
            Object allowEvent = eventsClass.getField("ALLOW_GAME").get(null);
            Class.forName("net.fabricmc.fabric.api.event.Event").getMethod("register", Object.class).invoke(allowEvent, predicate);
        } catch (Exception | LinkageError error) {
            System.err.println("[CALRAREL cinema filter] " + error);
        }
    }
}
