// Stand-in for the management plane's FollowTheSunParameters: only the members this project calls.
package brooklyn.policy.followthesun

/** The tuning a FollowTheSunPolicy is given; this stand-in has only the defaults. */
public class FollowTheSunParameters {

    public static FollowTheSunParameters newDefault() {
        return new FollowTheSunParameters()
    }
}
