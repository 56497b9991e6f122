// Stand-in for the management plane's Startable: only the members this project calls.
package brooklyn.entity.trait

import brooklyn.entity.Effector
import brooklyn.entity.basic.MethodEffector
import brooklyn.entity.basic.NamedParameter
import brooklyn.event.basic.BasicAttributeSensor
import brooklyn.location.Location

/** An entity that is started in locations and stopped. */
public interface Startable {
    public static final BasicAttributeSensor<Boolean> SERVICE_UP = new BasicAttributeSensor<Boolean>(
            Boolean.class, "service.isUp", "Service has been started successfully and is running")

    public static final Effector<Void> START = new MethodEffector<Void>(Startable.class, "start")
    public static final Effector<Void> STOP = new MethodEffector<Void>(Startable.class, "stop")
    public static final Effector<Void> RESTART = new MethodEffector<Void>(Startable.class, "restart")

    void start(@NamedParameter("locations") Collection<? extends Location> locations)
    void stop()
    void restart()
}
