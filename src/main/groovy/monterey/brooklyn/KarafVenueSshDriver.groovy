/*
 * Installs and prepares a Karaf-based venue over SSH on top of the generic Karaf driver. install
 * takes the version's tarball from the remote maven cache if present, otherwise downloads it, then
 * unpacks it. The optional logging properties path, read once at construction, links customize and
 * the JVM properties: customize copies that file to etc/logging.properties under the run
 * directory, and a system property points there.
 */
package monterey.brooklyn

import brooklyn.location.basic.SshMachineLocation

import monterey.brooklyn.karaf.KarafContainer
import monterey.brooklyn.karaf.KarafSshDriver

public class KarafVenueSshDriver extends KarafSshDriver implements KarafVenueDriver {
    final String suggestedLoggingProperties
    
    public KarafVenueSshDriver(Venue entity, SshMachineLocation machine) {
        super((KarafContainer)entity, machine)
        // Null when no logging properties file is configured, which turns off the JVM property,
        // and the copy as well.
        this.suggestedLoggingProperties = entity.getConfig(KarafVenue.SUGGESTED_LOGGING_PROPERTIES_FILE)
    }

    @Override
    protected String getUntarredDirName() {
        return "monterey-venue-karaf-${version}"
    }

    @Override
    public void install() {
        // For example, version 1.0-RC2 selects this internal URL, while 1.0 selects the public one
        // below.
        String libs = "http://artifacts-internal.example/maven/libs-release-local/monterey/monterey-venue-karaf/${version}/monterey-venue-karaf-${version}.tar.gz"
        String repo = "http://downloads.example/download/maven2/monterey/monterey-venue-karaf/${version}/monterey-venue-karaf-${version}.tar.gz"
        // release candidates come from the internal repository, releases from the public one
        String url = (version.indexOf("-RC")==-1) ? repo : libs
        // The dollar sign is joined on separately so Groovy does not interpolate HOME and the
        // remote shell expands it.
        String file = '$'+"HOME/.m2/repository/monterey/monterey-venue-karaf/${version}/monterey-venue-karaf-${version}.tar.gz"
        String saveAs = "monterey-venue-karaf-${version}.tar.gz"

        // use the local maven copy if present, otherwise download
        newScript(INSTALLING)
            .failOnNonZeroResultCode()
            .body.append(
                "URL=${url}",
                "FILE=${file}",
                "if [ -f \$FILE ]; then cp \$FILE ./${saveAs}; else curl -L \"${url}\" -o ${saveAs}; fi || exit 9",
                "tar xzfv ${saveAs}")
            .execute()
    }

    @Override
    protected Map getCustomJavaSystemProperties() {
        Map result = super.getCustomJavaSystemProperties()
        if (suggestedLoggingProperties!=null) {
            // point java.util.logging at the logging properties copied in customize()
            result << [
                    "java.util.logging.config.file":"${runDir}/etc/logging.properties",
                ]
        }
        return result
    }

    @Override
    public void customize() {
        super.customize()
        if (suggestedLoggingProperties) {
            String remote = "${runDir}/etc/logging.properties"
            // Copies from the local filesystem to the remote path the logging system property
            // names.
            machine.copyTo(new File(suggestedLoggingProperties), remote)
        }
    }
}
