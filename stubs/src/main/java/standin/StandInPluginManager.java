// Stand-in for the Paper server: registers listeners by their @EventHandler methods and calls events.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class StandInPluginManager implements PluginManager {
    private record Registration(HandlerList list, Consumer<Event> action) {
    }

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Plugin, List<Registration>> registrations = new LinkedHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler handler = m.getAnnotation(EventHandler.class);
                if (handler == null || m.isBridge() || m.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    continue;
                }
                Class<?> type = m.getParameterTypes()[0];
                m.setAccessible(true);
                Consumer<Event> action = event -> {
                    if (!type.isInstance(event)) return;
                    if (handler.ignoreCancelled() && event instanceof Cancellable c2 && c2.isCancelled()) return;
                    try {
                        m.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        server.error("Could not pass event " + event.getClass().getSimpleName() + " to " + plugin.getName(),
                                e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                };
                HandlerList list = handlerList(type);
                list.register(handler.priority(), action);
                registrations.computeIfAbsent(plugin, p -> new ArrayList<>()).add(new Registration(list, action));
            }
        }
    }

    /** The list of the event class or of the nearest superclass that declares getHandlerList. */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method getter = c.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName());
    }

    void unregisterListeners(Plugin plugin) {
        List<Registration> own = registrations.remove(plugin);
        if (own == null) return;
        for (Registration r : own) r.list().unregister(r.action());
    }

    @Override
    public void callEvent(Event event) {
        // Paper refuses a synchronous event called off the main thread, and an asynchronous one
        // called from it; this stub runs every handler on the calling thread without that check.
        for (Consumer<Event> handler : event.getHandlers().getHandlersInOrder()) handler.accept(event);
    }
}
