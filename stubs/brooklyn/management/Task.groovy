// Stand-in for the management plane's Task: only the members this project calls.
package brooklyn.management

import java.util.concurrent.Future

/** Work submitted to the management plane, such as an effector call. */
public interface Task<T> extends Future<T> {
}
