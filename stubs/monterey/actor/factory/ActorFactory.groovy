// Stand-in for the messaging runtime's ActorFactory: only the members this project calls.
package monterey.actor.factory

import monterey.actor.Actor
import monterey.actor.ActorSpec

/** Makes actor instances for one strategy. */
interface ActorFactory {
    Actor newActor(ActorSpec spec)
}
