// Stand-in for the host (Fabric), not the real loader: written from the mod's calls.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Listeners are called in order; a boolean answer stops at the first false, any other answer at the first that is not PASS/null. */
public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    /**
     * Fabric builds events through EventFactory.createArrayBacked, each with its own invoker
     * logic; here one reflective rule serves every listener interface.
     */
    @SuppressWarnings("unchecked")
    public Event(Class<T> type) {
        invoker = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "invoker";
            Class<?> r = method.getReturnType();
            for (T listener : new ArrayList<>(listeners)) {
                method.setAccessible(true);
                Object out;
                try { out = method.invoke(listener, args); } catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause(); }
                if (r == boolean.class && !(Boolean) out) return false;
                if (r != void.class && r != boolean.class && out != null && !"PASS".equals(String.valueOf(out))) return out;
            }
            if (r == boolean.class) return true;
            if (r != void.class && r.isEnum()) return Enum.valueOf(r.asSubclass(Enum.class), "PASS");
            return null;
        });
    }

    public void register(T listener) { listeners.add(listener); }
    public T invoker() { return invoker; }
}
