/*
 * A Qpid broker entity whose SSH-based setup on a machine is built by QpidMontereySetup.
 */
package monterey.brooklyn.qpid

import brooklyn.entity.Entity
import brooklyn.entity.basic.lifecycle.legacy.SshBasedAppSetup
import brooklyn.entity.messaging.qpid.QpidBroker
import brooklyn.location.basic.SshMachineLocation

public class QpidMontereyBroker extends QpidBroker {
	/**
	 * Both arguments are optional, so with none given the entity starts with empty properties and
	 * no owner.
	 */
	public QpidMontereyBroker(Map properties=[:], Entity owner=null) {
		super(properties, owner)
	}

	public SshBasedAppSetup newDriver(SshMachineLocation machine) {
		return QpidMontereySetup.newInstance(this, machine)
	}
}
