// Stand-in for the messaging runtime's ActorFactoryRegistry: only the members this project calls.
package monterey.actor.factory

/** Actor factories keyed by strategy name (e.g. "pojo"). */
class ActorFactoryRegistry {
    private final Map<String, ActorFactory> factories

    ActorFactoryRegistry(Map<String, ActorFactory> factories) {
        this.factories = new LinkedHashMap<String, ActorFactory>(factories)
    }

    ActorFactory getFactory(String strategy) {
        ActorFactory result = factories.get(strategy)
        if (result == null) throw new IllegalArgumentException("No actor factory for strategy " + strategy + "; known " + factories.keySet())
        return result
    }
}
