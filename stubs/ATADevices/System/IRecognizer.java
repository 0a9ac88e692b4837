// Stand-in for the ATADevices library's IRecognizer: finds the controllers and their drives.
package ATADevices.System;

import ATADevices.ATAController;

public interface IRecognizer {
	ATAController[] Find();
}
