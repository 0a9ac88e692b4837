// Stand-in for the ATADevices library's ATADeviceException: a device command that could not be carried out.
package ATADevices;

public class ATADeviceException extends Exception {
	public ATADeviceException(String message) {
		super(message);
	}
}
