// Stand-in for the ATADevices library's ATADeviceLocation: master or slave slot of a channel (ordinal on the wire).
package atadevices.Enums;

public enum ATADeviceLocation {
	dlMaster,
	dlSlave
}
