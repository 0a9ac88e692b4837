// Stand-in for the ATADevices library's ATAController: a controller and its channels.
package ATADevices;

import Common.AtolaLogger;

import java.util.ArrayList;

public class ATAController {
	private final String __FriendlyName;
	private final ArrayList<ATAChannel> __Channels;

	public ATAController(String friendlyName, ArrayList<ATAChannel> channels) {
		__FriendlyName = friendlyName;
		__Channels = channels;
	}

	public ArrayList<ATAChannel> Channels() {
		return __Channels;
	}

	public String FriendlyName() {
		return __FriendlyName;
	}

	public void OnConnectionEstablished() {
		AtolaLogger.WriteInfo(__FriendlyName + ": client connected");
	}
}
