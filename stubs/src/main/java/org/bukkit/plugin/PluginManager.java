// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/** Enables and disables plug-ins and passes events to their handlers, in registration order. */
public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Registers each @EventHandler method of the listener, by its parameter type. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m));
            }
        }
    }

    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                StandInServer.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + h.plugin.getName(), e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    /** Drops every handler of the plug-in. */
    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }

    /** Calls onEnable; a plug-in whose onEnable throws is disabled again. */
    public void enablePlugin(Plugin plugin) {
        JavaPlugin p = (JavaPlugin) plugin;
        p.getLogger().info("Enabling " + p.getName() + " v" + p.getDescription().getVersion());
        try {
            p.setEnabled(true);
        } catch (Throwable e) {
            StandInServer.log(Level.SEVERE, "Error occurred while enabling " + p.getName(), e);
            disablePlugin(p);
        }
    }

    /** Calls onDisable, then cancels the plug-in's tasks and drops its handlers. */
    public void disablePlugin(Plugin plugin) {
        JavaPlugin p = (JavaPlugin) plugin;
        if (!p.isEnabled()) return;
        p.getLogger().info("Disabling " + p.getName() + " v" + p.getDescription().getVersion());
        try {
            p.setEnabled(false);
        } catch (Throwable e) {
            StandInServer.log(Level.SEVERE, "Error occurred while disabling " + p.getName(), e);
        }
        StandInServer.current.scheduler.cancel(p);
        unregisterAll(p);
    }
}
