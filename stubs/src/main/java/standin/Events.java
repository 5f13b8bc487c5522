// Stand-in for the Paper server: not part of the API the plug-in sees.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** The handlers of the registered listeners, called in priority order (LOWEST first). */
final class Events implements PluginManager {
    private record Handler(Plugin plugin, Object listener, Method method, Class<?> type, EventHandler info) {}

    private final StandInServer server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    Events(StandInServer server) { this.server = server; }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // Throws IllegalStateException here; Bukkit throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], info));
            }
    }

    /**
     * Runs handlers on the calling thread without checking it; Paper rejects a synchronous event
     * fired off the main thread.
     */
    @Override public void callEvent(Event event) {
        List<Handler> list = handlers.stream().filter(h -> h.type.isInstance(event))
                .sorted(Comparator.comparing(h -> h.info.priority())).toList();
        for (Handler h : list) {
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.error("Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.error("Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e);
            }
        }
    }

    @Override public void disablePlugin(Plugin plugin) { server.disable(plugin); }

    void unregister(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }
}
