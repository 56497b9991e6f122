// Stand-in for the messaging runtime's ActorMigrationMode: only the members this project calls.
package monterey.venue.management

/** How an actor's subscriptions follow it between venues; this stand-in moves them the same way in both modes. */
enum ActorMigrationMode {
    USE_DURABLE_SUBSCRIPTION,
    USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH
}
