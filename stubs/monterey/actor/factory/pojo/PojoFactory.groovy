// Stand-in for the messaging runtime's PojoFactory: only the members this project calls.
package monterey.actor.factory.pojo

import monterey.actor.Actor
import monterey.actor.ActorSpec
import monterey.actor.factory.ActorFactory

/** Instantiates the class named by the spec's type through its no-argument constructor. */
class PojoFactory implements ActorFactory {
    public static final String POJO = "pojo"

    Actor newActor(ActorSpec spec) {
        Class<?> clazz = Class.forName(spec.getType(), true, PojoFactory.class.getClassLoader())
        return (Actor) clazz.newInstance()
    }
}
