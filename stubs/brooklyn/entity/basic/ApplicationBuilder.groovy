// Stand-in for the management plane's ApplicationBuilder: only the members this project calls.
package brooklyn.entity.basic

import brooklyn.entity.proxying.ImplementedBy

public class ApplicationBuilder {
    /** Makes the application (the {@link ImplementedBy} class, for an interface) and manages it. */
    public static <T extends StartableApplication> T newManagedApp(Class<T> type) {
        Class impl = type.isInterface() ? type.getAnnotation(ImplementedBy).value() : type
        T app = (T) impl.newInstance()
        Entities.manage(app)
        return app
    }
}
