// Stand-in for the ATADevices library's ISCSI: the SCSI commands of a disk.
package ATADevices;

import Common.SCSIResultWithData;

import atadevices.Enums.ATADeviceLocation;

public interface ISCSI {
	byte[] Inquiry(byte LUN, ATADeviceLocation location, byte pageCode, short allocationLength, byte control) throws ATADeviceException;

	SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation location, byte control, long LBA) throws ATADeviceException;

	SCSIResultWithData WriteSectors(byte[] data, long LBA, int LBCount, int bytesPerLB) throws ATADeviceException;
}
