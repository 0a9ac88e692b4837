// Stand-in for the ATADevices library's IATAChannel: marker for types that serve channel commands.
package ATADevices;

public interface IATAChannel {
}
