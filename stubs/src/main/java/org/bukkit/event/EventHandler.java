// Stand-in for the Paper server API (org.bukkit.event.EventHandler): marks a listener's handler method.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    /** The stand-in fires no cancellable events, so this changes nothing. */
    boolean ignoreCancelled() default false;
}
