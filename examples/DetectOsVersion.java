/*
 * Builds the deployment service with a main and a dump logger, sends one detect request for a
 * Linux endpoint reached over SSH, and prints the reply's name and version separated by one space.
 */
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import org.slf4j.LoggerFactory;

/** Prints the OS name and version of a Linux host reached over SSH: host, port, user and password as arguments. */
public class DetectOsVersion {
    public static void main(String[] args) throws Exception {
        PackageDeploymentService service = new PackageDeploymentServiceImpl(LoggerFactory.getLogger("deploy"), LoggerFactory.getLogger("deploy.dump"));
        // The port goes through Integer.parseInt, so a non-numeric port, or fewer than four
        // arguments, throws before detectOsVersion is called.
        DetectOsVersionResponse response = service.detectOsVersion(new DetectOsVersionRequest().setEndpointInfo(new EndpointInfo()
                .setHostname(args[0]).setPort(Integer.parseInt(args[1]))
                .setOs(PackageDeploymentService.OS.LINUX).setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setCredentials(new UsernamePasswordCredentials(args[2], args[3]))));
        System.out.println(response.getOsName() + " " + response.getOsVersion());
    }
}
