// Stand-in for the Paper API: the handlers registered for one kind of event, run in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class HandlerList {
    private record Handler(EventPriority priority, Consumer<Event> action) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    public synchronized void register(EventPriority priority, Consumer<Event> action) {
        handlers.add(new Handler(priority, action));
        // A stable sort keeps the registration order within one priority.
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public synchronized void unregister(Consumer<Event> action) {
        handlers.removeIf(h -> h.action() == action);
    }

    /** A copy, so a handler may register others while the event runs. */
    public synchronized List<Consumer<Event>> getHandlersInOrder() {
        List<Consumer<Event>> actions = new ArrayList<>();
        for (Handler h : handlers) actions.add(h.action());
        return actions;
    }
}
