// Stand-in for the ATADevices library's IOMode: the transfer mode of a read (ordinal on the wire).
package ATADevices.Enums;

public enum IOMode {
	PIO,
	DMA,
	UDMA
}
