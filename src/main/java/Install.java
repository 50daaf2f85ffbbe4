import com.ibm.sls.install.IBMiLabsInstaller;

/**
 * Main entry point class to execute the installer with debug output enabled.
 */
public class Install {

	public static void main (String args[]) {
		IBMiLabsInstaller installer = new IBMiLabsInstaller();
		installer.setDebugmode(true);
		installer.run();
		// isInstalled is true only when run found the library, directory or installed version out
		// of date.
		if (installer.isInstalled()) {
			System.err.println("Installer installed something - here is the log:");
			System.err.print(installer.getLog());
		} else {
			System.err.println("Nothing was installed");
		}
	}
}
