// Stand-in for the management plane's Group: only the members this project calls.
package brooklyn.entity

/** An entity whose members are other entities. */
public interface Group extends Entity {
    Collection<Entity> getMembers()
    boolean hasMember(Entity member)
    Entity addMember(Entity member)
    boolean removeMember(Entity member)
    Integer getCurrentSize()
}
