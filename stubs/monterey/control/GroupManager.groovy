// Stand-in for the control plane's GroupManager: only the members this project calls.
package monterey.control

/** A named group of venues or brokers. */
class GroupManager {
    final String name

    GroupManager(String name) {
        this.name = name
    }
}
