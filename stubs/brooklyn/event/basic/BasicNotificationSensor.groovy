// Stand-in for the management plane's BasicNotificationSensor: only the members this project calls.
package brooklyn.event.basic

/** A sensor whose values are delivered to subscribers but not kept by the entity. */
public class BasicNotificationSensor<T> extends BasicSensor<T> {
    public BasicNotificationSensor(Class<T> type, String name, String description = name) {
        super(type, name, description)
    }
}
