/*
 * Acts as the process-wide entry point that starts, stops and polls background disk jobs on the
 * mediator's current disk. Jobs include media scan, fill erase, compare, hash and write. Each disk
 * has at most one worker in the map. Every Start method first stops the current disk's worker and
 * clears its entry, then creates, starts and registers a new one. The Flush and Get methods return
 * an empty array or empty string when no worker is present. Initialize must run before any other
 * instance method, because the router and mediator are only set there.
 */
package MeltaNix;

import ATADevices.ATADisk;
import ATADevices.Enums.CompareMethod;
import ATADevices.Enums.MediaScanType;
import ATADevices.Threading.IDiskWorker;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.BlockWithData;
import Common.Buffers.CopyBufferManager;
import Common.Enums.FillType;
import Common.SCSIResultWithData;

import Communication.CommunicationClassMapping;
import Communication.CommunicationException;
import Communication.IOtherCommandPacketRouter;
import Communication.Tcp.TcpCommunicationException;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.Workers.CalculateHashWorker;
import MeltaNix.Workers.CompareWorker;
import MeltaNix.Workers.FillEraser;
import MeltaNix.Workers.MediaScanner;
import MeltaNix.Workers.WriteWorker;

import Hashing.HashType;

import java.util.HashMap;

public final class UnitCore {

    private static UnitCore __Instance;
    private static final Object __InstanceLock = new Object();

    private CommandPacketRouter __Router;
    private DrivesMediator __DrivesMediator;
    private boolean __IsInitialized;
    private HashMap<ATADisk, IDiskWorker> __DiskToWorkerMap;

    private UnitCore() {
        __IsInitialized = false;
        __DiskToWorkerMap = new HashMap<ATADisk, IDiskWorker>();
    }

    /**
     * Registers pairs of local class names and their names on the other side of the link. All
     * calls share one try block, so a CommunicationException logs the error and skips the
     * remaining mappings.
     */
    private void MapCommunicationClasses() {
        try {
            CommunicationClassMapping.Map("Common.ATAStatus", "ATADevices.ATAStatus");
            CommunicationClassMapping.Map("ATADevices.ATARegisters", "ATADevices.ATARegisters");
            CommunicationClassMapping.Map("atadevices.Enums.ATADeviceLocation", "ATADevices.ATADeviceLocation");
            CommunicationClassMapping.Map("ATADevices.Enums.IDERegister", "ATADevices.IDERegister");
            CommunicationClassMapping.Map("ATADevices.Enums.DataDirection", "ATADevices.DataDirection");
            CommunicationClassMapping.Map("Common.Enums.ATAResult", "ATADevices.ATAResult");
            CommunicationClassMapping.Map("Common.Enums.FillType", "ATADevices.FillType");
            CommunicationClassMapping.Map("Hashing.HashType", "NetFSTools.HashType");
            CommunicationClassMapping.Map("ATADevices.Enums.MediaScanType", "ATADevices.MediaScanType");
            CommunicationClassMapping.Map("ATADevices.Enums.IOMode", "ATADevices.IOMode");
            CommunicationClassMapping.Map("ATADevices.Enums.ATADiskMode", "ATADevices.ATADiskMode");
            CommunicationClassMapping.Map("ATADevices.Enums.CompareMethod", "MainApplication.GUI.Utils.Compare.CompareMethod");
        } catch (CommunicationException e) {
            AtolaLogger.Write(e);
        }
    }

    /**
     * Every worker lookup is keyed by whichever disk the mediator reports as current at the moment
     * of the call.
     */
    private ATADisk Disk() {
        return __DrivesMediator.CurrentDisk();
    }

    private void RemoveWorker() {
        // Stores null rather than removing the key, so after the first worker the map is never
        // empty and later lookups rely on get returning null.
        __DiskToWorkerMap.put(Disk(), null);
    }

    private <T extends IDiskWorker> void AddWorker(T worker) {
        __DiskToWorkerMap.put(Disk(), worker);
    }

    /**
     * Returns null when the map is empty or the current disk has no entry. The cast to T is
     * unchecked, so callers must ask for the worker type last started on this disk.
     */
    private <T extends IDiskWorker> T GetWorker() {
        if(__DiskToWorkerMap.isEmpty())
            return null;
        return (T) __DiskToWorkerMap.get(Disk());
    }

    void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType, int timeout) {
        StopRemoveWorker();
        MediaScanner mediaScanner = new MediaScanner(__DrivesMediator.CurrentDisk(), startLBA, endLBA, mediaScanType, timeout);
        mediaScanner.start();

        AddWorker(mediaScanner);
    }

    void MediaScanEnd() {
        // Looks up the map directly rather than through GetWorker. The entry is stopped and
        // cleared only if one exists.
        MediaScanner scanner = (MediaScanner) __DiskToWorkerMap.get(Disk());
        if(scanner != null) {
            scanner.Stop();
            RemoveWorker();
        }
    }

    ATAResultWithData[] MediaScanFlushResults() {
        MediaScanner scanner = GetWorker();
        if(scanner == null)
            return new ATAResultWithData[0];

        return scanner.TakeOutAllResults();
    }

    void StartFillEraser(Long startLBA, Long endLBA, FillType type, String pattern) {
        StopRemoveWorker();
        FillEraser eraser = new FillEraser(Disk(), startLBA, endLBA, type, pattern);
        eraser.start();
        AddWorker(eraser);
    }

    void StartDisksComparing(ATADisk targetDisk, long startSector, long endSector) {
        StopRemoveWorker();
        // A null pattern and false flag select disk-to-disk comparison against targetDisk.
        CompareWorker worker = new CompareWorker(__DrivesMediator.CurrentDisk(), targetDisk, startSector, endSector, null, false);
        worker.start();
        AddWorker(worker);
    }

    void StartComparingWithPattern(long startSector, long endSector, CompareMethod compareMethod, String pattern) {
        StopRemoveWorker();
        // Only the LBANumber method marks the pattern as an LBA pattern; the pattern string is
        // passed through unchanged in every case.
        boolean isLBAPattern = (compareMethod == CompareMethod.LBANumber);
        CompareWorker worker = new CompareWorker(__DrivesMediator.CurrentDisk(), null, startSector, endSector, pattern, isLBAPattern);
        worker.start();
        AddWorker(worker);
    }

    Long[] FlushComparingResults() {
        Long[] result = new Long[0];
        CompareWorker worker = GetWorker();
        if(worker != null)
            result = worker.TakeOutAllResults();

        return result;
    }

    void StartCalculateHash(
            long startSector,
            long endSector,
            int hashCalculatorIndex,
            HashType hashType,
            String pattern,
            short maxPowerCyclesIfTimeout,
            long maxConsecutiveErrorsCount,
            int readyTimeoutAfterPowerCycle)
    {
        StopRemoveWorker();
        CalculateHashWorker worker = new CalculateHashWorker(
                Disk(),
                startSector,
                endSector,
                hashType,
                hashCalculatorIndex,
                pattern,
                maxPowerCyclesIfTimeout,
                maxConsecutiveErrorsCount,
                readyTimeoutAfterPowerCycle
        );
        worker.start();
        AddWorker(worker);
    }

    void StopWorker() {
        // Stops the worker but leaves it in the map, so its results can still be flushed
        // afterwards.
        IDiskWorker worker = GetWorker();
        if(worker != null)
            worker.Stop();
    }

    String GetCalculateHashChecksum() {
        String result = "";
        CalculateHashWorker worker = GetWorker();
        if(worker != null)
            result = worker.GetChecksum();

        return result;
    }

    Object[] FlushCalculateHashResults() {
        Object[] result = new Object[0];
        CalculateHashWorker worker = GetWorker();
        if(worker != null)
            result = worker.TakeOutCalculatedSectorsNumber();

        return result;
    }


    void StartWriteWorker() {
        StopRemoveWorker();
        WriteWorker writer = new WriteWorker(Disk());
        writer.start();
        AddWorker(writer);
    }

    /**
     * Silently drops the block when no worker is registered for the current disk, so
     * StartWriteWorker must be called first.
     */
    void PutBlockInWritingQueue(long LBA, long LBCount, int bytesPerLB, byte[] data) {
        WriteWorker writer = GetWorker();
        if(writer != null)
            writer.PutBlockToWriteCache(new BlockWithData(LBA, LBCount, bytesPerLB, data));
    }

    SCSIResultWithData[] FlushWritingResults() {
        SCSIResultWithData[] result = new SCSIResultWithData[0];
        WriteWorker writer = GetWorker();
        if(writer != null)
            result = writer.TakeOutAllResults();

        return result;
    }

    SCSIResultWithData[] FlushFillEraserResults() {
        SCSIResultWithData[] result = new SCSIResultWithData[0];
        FillEraser eraser = GetWorker();
        if(eraser != null) {
            result = eraser.TakeOutAllResults();

            if(result.length == 0)
                ;
        }

        return result;
    }

    /**
     * Uses double-checked locking, so concurrent first calls create only one instance. Later calls
     * skip the lock once the field is set.
     */
    public static UnitCore Instance() {
        if (__Instance == null) {
            synchronized (__InstanceLock) {
                if (__Instance == null) {
                    __Instance = new UnitCore();
                }
            }
        }
        return __Instance;
    }

    public void Initialize(DrivesMediator mediator, IOtherCommandPacketRouter dseRouter) throws TcpCommunicationException {
        if (mediator == null)
            throw new IllegalArgumentException("mediator");

        __DrivesMediator = mediator;
        // The router is built from the mediator and the optional second router. Construction can
        // throw TcpCommunicationException, in which case the core stays uninitialized.
        __Router = new CommandPacketRouter(__DrivesMediator, dseRouter);

        MapCommunicationClasses();
        
        // Configures the shared copy-buffer pool with fixed arguments before the core reports
        // itself initialized.
        CopyBufferManager.Instance().Configure(4, 2097152);
        
        __IsInitialized = true;
    }

    public boolean IsInitialized() {
        return __IsInitialized;
    }

    public int ControllerCount() {
        return __DrivesMediator.GetControllers().length;
    }

    public void Stop() {
        // Stops only the communication router. Running disk workers are not stopped here.
        __Router.Stop();
    }

    /**
     * Ensures a new job never runs alongside the previous job on the same disk. The old worker is
     * signalled to stop and its map entry is cleared before the replacement is registered.
     */
    private void StopRemoveWorker() {
        StopWorker();
        RemoveWorker();
    }

}
