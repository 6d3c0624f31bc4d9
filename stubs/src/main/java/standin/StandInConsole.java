// Stand-in for the Paper server: the console, which may run every command.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

public class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;
    private final List<String> messages = new ArrayList<>();

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    /** The messages the console got, as plain text. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        receive(StandInServer.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        receive(StandInServer.plain(message));
    }

    private void receive(String text) {
        messages.add(text);
        server.print("[Console] " + text);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Always true here, even for a permission registered with default false, which Bukkit's
        // console lacks unless granted.
        return true;
    }

}
