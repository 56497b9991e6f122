// Stand-in for the management plane's DefaultFollowTheSunModel: only the members this project calls.
package brooklyn.policy.followthesun

/** The model a FollowTheSunPolicy is given; this stand-in only holds its name. */
public class DefaultFollowTheSunModel<ContainerType, ItemType> {
    final String name

    public DefaultFollowTheSunModel(String name) {
        this.name = name
    }

    public String getName() {
        return name
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()+"("+name+")"
    }
}
