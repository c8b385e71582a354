package dev.calnovel.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Provides a version-safe {@link MiniMessage} instance.
 *
 * <p>Different Adventure releases expose different ways to obtain a
 * {@link MiniMessage} instance:</p>
 * <ul>
 *   <li>{@code MiniMessage.miniMessage()}</li>
 *   <li>{@code MiniMessage.get()}</li>
 *   <li>{@code MiniMessage.builder().build()}</li>
 * </ul>
 *
 * <p>This class tries each approach in that order and falls back if a
 * method is absent. The instance is constructed once and shared statically.</p>
 */
public final class MiniMessageCompat {

    /**
     * Built once during class initialisation. If every attempt fails, this class cannot be used.
     */
    private static final MiniMessage INSTANCE = createInstance();

    private MiniMessageCompat() {}

    private static MiniMessage createInstance() {
        // Attempt 1 — MiniMessage.miniMessage()
        try {
            // If this method is absent at runtime, the call fails with NoSuchMethodError, which is
            // caught.
            return MiniMessage.miniMessage();
        } catch (NoSuchMethodError ignored) {}

        // Attempt 2 — MiniMessage.get(), looked up reflectively
        try {
            // Reflective lookup means no link to get() is made when this class is compiled or
            // loaded.
            Method m = MiniMessage.class.getMethod("get");
            return (MiniMessage) m.invoke(null);
        } catch (NoSuchMethodException | InvocationTargetException
                | IllegalAccessException | NoSuchMethodError ignored) {}

        // Attempt 3 — builder()
        try {
            // Only Exception is caught here. Its message is carried into the thrown error.
            return MiniMessage.builder().build();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(
                "CalnoVel: Cannot initialise MiniMessage — incompatible Adventure version. "
                + e.getMessage());
        }
    }

    /**
     * Returns the shared {@link MiniMessage} instance.
     *
     * @return MiniMessage parser
     */
    public static MiniMessage get() {
        return INSTANCE;
    }
}
