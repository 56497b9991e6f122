// Stand-in for the management plane's AbstractGroup: only the members this project calls.
package brooklyn.entity.basic

import java.util.concurrent.CopyOnWriteArraySet

import brooklyn.entity.Entity
import brooklyn.entity.Group

/** An entity holding a set of member entities, in the order they joined. */
public abstract class AbstractGroup extends AbstractEntity implements Group {
    private final Set<Entity> members = new CopyOnWriteArraySet<Entity>()

    public AbstractGroup(Map flags = [:], Entity owner = null) {
        super(flags, owner)
    }

    public Collection<Entity> getMembers() {
        return new ArrayList<Entity>(members)
    }

    public boolean hasMember(Entity member) {
        return members.contains(member)
    }

    public Entity addMember(Entity member) {
        members.add(member)
        return member
    }

    public boolean removeMember(Entity member) {
        return members.remove(member)
    }

    public Integer getCurrentSize() {
        return members.size()
    }
}
