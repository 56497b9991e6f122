// Stand-in for the management plane's JmxReachableAdapter: only the members this project calls.
package brooklyn.event.adapter

import com.google.common.base.Function

/** Each period tells a function whether the MBean can be reached: true if registered, false if not or on a connection failure. */
public class JmxReachableAdapter {
    final JmxObjectNameAdapter objectNameAdapter
    private Function<Boolean, ?> function

    JmxReachableAdapter(JmxObjectNameAdapter objectNameAdapter) {
        this.objectNameAdapter = objectNameAdapter
    }

    public void poll(Function<Boolean, ?> function) {
        this.function = function
    }

    void poll() {
        if (function == null) return
        boolean reachable
        try {
            reachable = objectNameAdapter.adapter.getHelper().getConnection().isRegistered(objectNameAdapter.objectName)
        } catch (Exception e) {
            reachable = false
        }
        function.apply(reachable)
    }
}
