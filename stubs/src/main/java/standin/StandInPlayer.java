// Stand-in for the Paper server: an online player with exactly the permissions given at join. What it
// receives is printed under its name in MiniMessage form, chat and action bar apart.
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;

public class StandInPlayer extends StandInSender implements Player {

    /** Every action bar received, in order. */
    public final List<Component> actionBar = new ArrayList<>();
    private final Set<String> permissions;

    public StandInPlayer(String name, Set<String> permissions, PrintStream out) {
        super(name, out);
        this.permissions = permissions;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        chat.add(message);
        out.println("[" + getName() + "] chat: " + MiniMessage.miniMessage().serialize(message));
    }

    @Override
    public void sendActionBar(Component message) {
        actionBar.add(message);
        out.println("[" + getName() + "] action bar: " + MiniMessage.miniMessage().serialize(message));
    }
}
