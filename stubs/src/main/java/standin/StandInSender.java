// Stand-in for the Paper server: the console, which holds every permission and prints what it receives as plain text.
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

public class StandInSender implements CommandSender {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    /** Every chat message received, in order. */
    public final List<Component> chat = new ArrayList<>();
    protected final PrintStream out;
    private final String name;

    public StandInSender(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        chat.add(message);
        out.println(PLAIN.serialize(message));
    }

    /** The chat received so far as plain text, a message a line. */
    public String chatText() {
        return chat.stream().map(PLAIN::serialize).collect(Collectors.joining("\n"));
    }
}
