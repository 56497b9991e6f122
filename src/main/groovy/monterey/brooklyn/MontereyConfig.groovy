/*
 * Groovy builder for a MontereyNetwork. network(args, owner) { ... } runs the descriptor closure
 * against a builder that records brokers, bundle URLs, actor types, initial actors and venue
 * settings, then creates the network under the owner with the recorded values as its flags and
 * config. Inside the descriptor:
 *   brokers(config..., BrokerClass) { broker(url) }  broker type, its flags, pre-existing broker URLs
 *   bundles { url(u) }                               bundle URLs (url may also be called anywhere)
 *   actors(defaultStrategy: s) { ... }               default strategy; type and start calls inside
 *   type(props..., name) { url(u) }                  declares an actor type with its properties
 *   start(type: t, config:, description:, immovable:, name) { url(u) }
 *                                                    declares an initial actor and returns its id
 *   environment(vars...), javaOptions(props...)      environment and system properties of venues
 */
package monterey.brooklyn

import brooklyn.entity.Entity
import brooklyn.entity.messaging.MessageBroker
import brooklyn.util.IdGenerator

import com.google.common.base.Preconditions

public class MontereyConfig {

    public MontereyNetwork network(Entity owner, Closure descriptor) {
        return network([:], owner, descriptor)
    }

    public MontereyNetwork network(Map args=[:], Entity owner=null, Closure descriptor=null) {
        Preconditions.checkArgument(owner != null, "network must have an owner")
        Preconditions.checkArgument(descriptor != null, "network must have a descriptor closure")

        NetworkBuilder builder = new NetworkBuilder()
        builder.run(descriptor)

        Map flags = [:] << args
        flags << [
                brokerConfig: builder.brokerConfig,
                bundles: builder.bundles,
                actorTypes: builder.actorTypes,
                initialActors: builder.initialActors ]
        if (builder.brokerType != null) flags.brokerType = builder.brokerType
        if (builder.externalBrokers) flags.externalBrokers = builder.externalBrokers
        if (builder.defaultStrategy != null) flags.defaultActorStrategy = builder.defaultStrategy

        MontereyNetwork network = new MontereyNetwork(flags, owner)
        if (builder.javaOptions) network.setConfig(KarafVenue.JAVA_SYSPROPS, builder.javaOptions)
        if (builder.environment) network.setConfig(KarafVenue.SHELL_ENVIRONMENT, builder.environment)
        return network
    }

    /**
     * Delegate of the descriptor and of every closure nested in it.
     */
    private static class NetworkBuilder {
        Class brokerType
        Map brokerConfig = [:]
        List<String> externalBrokers = []
        List<String> bundles = []
        String defaultStrategy
        Map<String, Map> actorTypes = [:]
        Set<String> declaredTypes = []
        List<Map<String, Object>> initialActors = []
        Map javaOptions = [:]
        Map environment = [:]

        Object run(Closure c) {
            if (c == null) return null
            Closure copy = (Closure) c.clone()
            copy.resolveStrategy = Closure.DELEGATE_FIRST
            copy.delegate = this
            return copy.call()
        }

        void network(Object... args) {
            throw new IllegalArgumentException("A network cannot be declared inside another network")
        }

        void brokers(Class type, Closure c=null) {
            brokers([:], type, c)
        }

        void brokers(Map config, Class type, Closure c=null) {
            Preconditions.checkArgument(MessageBroker.isAssignableFrom(type), "Invalid broker type %s", type)
            brokerType = type
            brokerConfig.putAll(config)
            run(c)
        }

        void broker(String url) {
            externalBrokers.add(url)
        }

        void bundles(Closure c) {
            run(c)
        }

        void url(String url) {
            bundles.add(url)
        }

        Object actors(Map args=[:], Closure c=null) {
            if (args.defaultStrategy != null) defaultStrategy = args.defaultStrategy
            return run(c)
        }

        Object actors(Closure c) {
            return actors([:], c)
        }

        void type(String name, Closure c=null) {
            type([:], name, c)
        }

        /**
         * A type may be declared once; a start call naming an undeclared type registers it with
         * no properties, and a later declaration replaces that.
         */
        void type(Map props, String name, Closure c=null) {
            Preconditions.checkNotNull(name, "type name")
            Preconditions.checkArgument(declaredTypes.add(name), "Duplicate actor type %s", name)
            actorTypes.put(name, new LinkedHashMap(props))
            run(c)
        }

        String start(String name, Closure c=null) {
            return start([:], name, c)
        }

        /**
         * Records an initial actor: its given properties plus the generated actorId and the name
         * as displayName; the type's config, if any, is merged under the actor's own config.
         */
        String start(Map args, String name=null, Closure c=null) {
            Preconditions.checkNotNull(name, "actor name")
            String type = Preconditions.checkNotNull(args.type, "actor type")
            if (!actorTypes.containsKey(type)) actorTypes.put(type, [:])

            String actorId = IdGenerator.makeRandomId(8)
            Map actor = new LinkedHashMap(args)
            actor.actorId = actorId
            actor.displayName = name
            Map typeConfig = actorTypes.get(type).config
            if (typeConfig != null || args.config != null) {
                actor.config = [:] << (typeConfig ?: [:]) << (args.config ?: [:])
            }
            initialActors.add(actor)
            run(c)
            return actorId
        }

        void environment(Map vars) {
            environment.putAll(vars)
        }

        void javaOptions(Map props) {
            javaOptions.putAll(props)
        }
    }
}
