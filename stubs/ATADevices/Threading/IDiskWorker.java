// Stand-in for the ATADevices library's IDiskWorker: a background job on a disk.
package ATADevices.Threading;

public interface IDiskWorker {
	void Stop();
}
