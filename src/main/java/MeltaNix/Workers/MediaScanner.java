package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.Enums.MediaScanType;
import ATADevices.Threading.IDiskWorker;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import atadevices.Enums.ATADeviceLocation;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Media scanner runs verify commands over an LBA range in a background thread.
 * Linear and Backward modes verify the whole range (forward or backward).
 * Fast mode verifies a few blocks, then skips a part of the disk, and so on up to the end LBA.
 */
public class MediaScanner extends Thread implements IDiskWorker 
{
        //<editor-fold desc="Const">
        
        private static final int BLOCK_SIZE = 2048;
        /**
         * Fast mode skips SectorCount / 2000 sectors between groups of blocks. For example, a disk
         * of 1,000,000 sectors gives a skip of 500 sectors.
         */
        private static final long SKIP_SECTORS_DIVIDER = 2000;
        /**
         * This value serves two purposes. It is the ready-wait limit after a channel reset, and it
         * is the longest time in ms the scan runs without a take-out before it stops itself.
         */
        private static final int MEDIA_SCAN_TAKEOUT_TIMEOUT = 40000;
        /**
         * Caps the cache size, which also makes PutResultToCache wait. It is also the maximum
         * number of results returned by one TakeOutAllResults call.
         */
        private static final int MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT = 1000;
        
        //</editor-fold>
        //<editor-fold desc="Fields">
        
        /** Start scan LBA (inclusive) */
        private final long __StartLBA;
        /** End scan LBA (inclusive) */
        private final long __EndLBA;
        /** Verify command timeout */
        private final int __Timeout;
        /** Media scan type */
        private final MediaScanType __Type;
        private final ATADisk __Disk;
        
        /** Indicates that thread is stopped */
        private volatile boolean __Stopped;
        /** Storage for verify block results. Key is a lba, value - its verify result */
        private final ConcurrentHashMap<Long, ATAResultWithData> __LBAToVerifyResultMap;
        /**
         * Holds the System.nanoTime of the scan start or of the last take-out. The scan loops
         * compare against it to stop after 40 s without a consumer.
         */
        private volatile long __LastTakeOutTime;
        
        //</editor-fold>
	//<editor-fold desc="Utility methods">
        
        /**
         * Stores a verify result, waiting while the cache is full
         * @param currentLBA Current testing LBA
         * @param res Verify command result for the currentLBA
         */
        private void PutResultToCache(long currentLBA, ATAResultWithData res)
        {
            // Waits for the consumer to drain the cache. Stop, or 40 s without a take-out, ends
            // the wait and the result is dropped.
            while (__LBAToVerifyResultMap.size() >= MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT)
            {
                if ((System.nanoTime() - __LastTakeOutTime) / 1000000 >= MEDIA_SCAN_TAKEOUT_TIMEOUT)
                    Stop();
                if (__Stopped)
                    return;
                Helper.ThreadSleep(1L);
            }
            // A second result for the same LBA replaces the first.
            __LBAToVerifyResultMap.put(currentLBA, res);
        }
        
        /**
         * Check that the stop condition is matched
         * @param currentLBA Current testing lba
         * @return Is endLBA of the scan reached
         */
        private boolean IsEndReached(long currentLBA)
        {
            boolean result;
            if (__Type == MediaScanType.Linear || __Type == MediaScanType.Fast)
                result = currentLBA > __EndLBA;
            else if (__Type == MediaScanType.Backward)
                result = currentLBA < __StartLBA;
            else
                throw new UnsupportedOperationException("MediaScanType: " + __Type);
            return result;
        }
        
        /**
         * Defines block change size between current testing block and next block for the testing
         * @param currentLBA Current testing lba
         * @param lastLBA Mode dependant - for linear scan it is endLBA, for backward scan it is the startLBA
         * @return Block change size
         */
        private long SetVerifiedBlockChange(long currentLBA, long lastLBA)
        {
            // Returns a signed step whose size is the distance to lastLBA, capped at BLOCK_SIZE.
            // Forward from 1000 to 1500 gives 500; forward from 0 to 10000 gives 2048; backward
            // from 10000 to 0 gives -2048. It returns 0 once currentLBA equals lastLBA.
            long lbaDifference = __Type.equals(MediaScanType.Backward) ? currentLBA - lastLBA : lastLBA - currentLBA;
            long size = lbaDifference < BLOCK_SIZE ? lbaDifference : BLOCK_SIZE;
            return __Type.equals(MediaScanType.Backward) ? -size : size;
        }
        
        private SCSIResultWithData ConvertATAResultToSCSIResult(ATAResultWithData ataResult)
        {
            SCSIResultWithData result;
            switch(ataResult.Result())
            {
                case ataOk:
                    result = new SCSIResultWithData(SCSIResult.scsiOk,0);
                    break;
                case ataERR:
                    result = new SCSIResultWithData(SCSIResult.scsiError, 0);
                    break;
                default:
                    result = new SCSIResultWithData(SCSIResult.scsiTimeout, 0);
                    break;
            }
            result.SetLongResult(ataResult.Time());
            return result;
        }
        
        /**
         * Perform common verify scan paradigm (from beginLBA to endLBA or from endLBA to beginLBA in backward mode)
         * with big block size
         * @param location Location of device for the command push
         */
        private void ScanLinearOrBackward(ATADeviceLocation location)
        {
            long currentLBA;
            long lastLBA;
            if (__Type.equals(MediaScanType.Backward))
            {
                currentLBA = __EndLBA;
                lastLBA = __StartLBA;
            }
            else
            {
                currentLBA = __StartLBA;
                lastLBA = __EndLBA;
            }
            // Backward mode moves down before its first verify, so each command covers
            // [currentLBA, currentLBA + size). With end 10000 and a full block, currentLBA becomes
            // 7952, and the increment makes it 7953. The block 7953..10000 is then 2048 sectors
            // and includes the inclusive end LBA.
            long verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
            if (__Type.equals(MediaScanType.Backward))
            {
                currentLBA += verifyChange;
                if (Math.abs(verifyChange) == BLOCK_SIZE)
                    ++currentLBA;
            }
            __LastTakeOutTime = System.nanoTime();
            boolean isDiskHangUp = false;
            // A one-sector probe with a 1 s timeout; its result is not kept. If it fails, the scan
            // waits up to 10 s for the drive to become ready before scanning.
            ATAResultWithData testResult = __Disk.ReadVerify(location, currentLBA, (short)1, 1000);
            if (testResult.Result() != ATAResult.ataOk)
                __Disk.WaitRDY(10000);
            try
            {
                int time;
                do
                {
                    if (IsEndReached(currentLBA))
                        return;
                    if (__Stopped)
                        return;
                    long verifySize = Math.abs(verifyChange);
                    // A short step is widened by one so the inclusive boundary is covered. For
                    // example, start 0 and end 1000 give a step of 1000 and a verify of 1001
                    // sectors (0..1000). A zero step becomes a one-sector verify. The size never
                    // exceeds 2048, so it fits the short cast.
                    if (verifySize < BLOCK_SIZE && (currentLBA != 0 || __EndLBA < BLOCK_SIZE))
                        ++verifySize;
                    __Disk.ReadStatusImmediate();
                    if (__Stopped)
                        return;
                    ATAResultWithData res = __Disk.ReadVerify(location, currentLBA, (short)verifySize, __Timeout);
                    PutResultToCache(currentLBA, res);
                    // After a ready timeout, the channel is reset and the scan waits up to 40 s.
                    // If the drive is still not ready, the scan stops and the finally block posts
                    // ataHangUp.
                    if (res.Result() == ATAResult.ataRDYTimeout)
                    {
                        __Disk.Channel().Reset(__Disk.Location());
                        if (__Disk.WaitRDY(MEDIA_SCAN_TAKEOUT_TIMEOUT) != ATAResult.ataOk)
                        {
                            isDiskHangUp = true;
                            Stop();
                            return;
                        }
                    }
                    if (__Stopped)
                        return;
                    // Linear mode advances after the verify. A zero step still moves one sector,
                    // so IsEndReached eventually becomes true.
                    if (__Type == MediaScanType.Linear)
                    {
                        currentLBA += verifyChange;
                        if (verifyChange == 0)
                            ++currentLBA;
                    }
                    verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
                    // Backward mode steps down before the next verify, matching the first step
                    // above. A zero step moves down one sector past StartLBA.
                    if (__Type == MediaScanType.Backward)
                    {
                        currentLBA += verifyChange;
                        if (verifyChange == 0)
                            --currentLBA;
                    }
                    long currentTakeOutTime = System.nanoTime();
                    // The time is in ms since the last take-out. The loop only continues while a
                    // consumer has taken results within the last 40 s.
                    time = (int)((currentTakeOutTime - __LastTakeOutTime) / 1000000);
                } while(time < MEDIA_SCAN_TAKEOUT_TIMEOUT);
                // Stop clears the cache, so the marker put in finally is then the only entry.
                Stop();
            }
            finally
            {
                // Always ends with a marker at the LBA where the scan stopped. It is ataHangUp if
                // the drive did not recover, otherwise ataOk with time 0. Stop clears the cache
                // first, so the marker still fits.
                if (isDiskHangUp)
                    PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp, 0));
                else
                    PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataOk, 0));
            }
        }
        
        /**
         * Perform small verify scan paradigm with fixed block size and number of steps after skip
         * @param location Location of device for the command push
         */
        private void ScanFast(ATADeviceLocation location)
        {
            long currentLBA = __StartLBA;
            long endLBA = __EndLBA;
            long lastLBA = endLBA;
            long verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
            __LastTakeOutTime = System.nanoTime();
            // ScanFast runs only for Fast mode, so the skip here is always SectorCount / 2000.
            long skipChange = __Type.equals(MediaScanType.Fast) ? __Disk.SectorCount() / SKIP_SECTORS_DIVIDER : 0;
            boolean isDiskHangUp = false;
            ATAResultWithData testResult = __Disk.ReadVerify(location, currentLBA, (short)1, 1000);
            if (testResult.Result() != ATAResult.ataOk)
                __Disk.WaitRDY(10000);
            try
            {
                while (!IsEndReached(currentLBA))
                {
                    if (__Stopped)
                        return;
                    //Fixed block size
                    for (int i = 0; i < 2; ++i)
                    {
                        // Fast mode verifies exactly the step size, with no extra sector. A zero
                        // step (at the end LBA) becomes a one-sector verify. A full round is 2
                        // blocks, then the skip, then 3 blocks.
                        long verifySize = Math.max(Math.abs(verifyChange), 1);
                        __Disk.ReadStatusImmediate();
                        if (__Stopped)
                            return;
                        ATAResultWithData res = __Disk.ReadVerify(location, currentLBA, (short)verifySize, __Timeout);
                        PutResultToCache(currentLBA, res);
                        if (res.Result() == ATAResult.ataRDYTimeout)
                        {
                            __Disk.Channel().Reset(__Disk.Location());
                            if (__Disk.WaitRDY(MEDIA_SCAN_TAKEOUT_TIMEOUT)!= ATAResult.ataOk)
                            {
                                isDiskHangUp = true;
                                Stop();
                                return;
                            }
                        }
                        if (__Stopped)
                            return;
                        currentLBA += verifyChange;
                        verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
                        if (verifyChange == 0)
                            break;
                    }
                    //Skip size
                    currentLBA += skipChange;
                    // The round ends once the skip jumps past the end LBA.
                    if (currentLBA > lastLBA)
                        break;
                    verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
                    if (verifyChange == 0)
                        break;
                    //Fixed block size
                    for (int i = 0; i < 3; ++i)
                    {
                        long verifySize = Math.abs(verifyChange);
                        __Disk.ReadStatusImmediate();
                        if (__Stopped)
                            return;
                        ATAResultWithData res = __Disk.ReadVerify(location, currentLBA, (short)verifySize, __Timeout);
                        PutResultToCache(currentLBA, res);
                        if (res.Result() == ATAResult.ataRDYTimeout)
                        {
                            __Disk.Channel().Reset(__Disk.Location());
                            if (__Disk.WaitRDY(MEDIA_SCAN_TAKEOUT_TIMEOUT)!= ATAResult.ataOk)
                            {
                                isDiskHangUp = true;
                                Stop();
                                return;
                            }
                        }
                        if (__Stopped)
                                return;
                        currentLBA += verifyChange;
                        verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
                        if (verifyChange == 0)
                            break;
                    }
                    long currentTakeOutTime = System.nanoTime();
                    int time = (int)((currentTakeOutTime - __LastTakeOutTime) / 1000000);
                    // The idle take-out limit is checked once per round rather than per command.
                    if (time >= MEDIA_SCAN_TAKEOUT_TIMEOUT)
                    {
                        Stop();
                        return;
                    }
                }
            }
            finally
            {
                // The normal end marker is placed at endLBA + 1, while a hang-up is reported at
                // the LBA where the scan stopped.
                if (isDiskHangUp)
                    PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp, 0));
                else
                    PutResultToCache(endLBA + 1, new ATAResultWithData(ATAResult.ataOk, 0));
            }
        }
        
        //</editor-fold>
        //<editor-fold desc="Ctor">
        
        public MediaScanner(ATADisk disk, long startLBA, long endLBA, MediaScanType type, int timeout)
        {
            super("MediaScanner");
            // endLBA == startLBA is allowed and scans a single LBA. The timeout is not validated.
            if (endLBA < startLBA)
                throw new IllegalArgumentException("MediaScanner: endLBA < startLBA");
            if (type == null)
                throw new IllegalArgumentException("type");
            if (disk == null)
                throw new IllegalArgumentException("disk");
            __Disk = disk;
            __StartLBA = startLBA;
            __EndLBA = endLBA;
            __Timeout = timeout;
            __Type = type;
            __Stopped = false;
            __LBAToVerifyResultMap = new ConcurrentHashMap<>();
        }
        
        //</editor-fold>
	//<editor-fold desc="IDiskWorker Members">
        
        @Override
        public void run()
        {
            try
            {
                ATADeviceLocation location = __Disk.Location();
                if (__Type.equals(MediaScanType.Fast))
                    ScanFast(location);
                else
                    ScanLinearOrBackward(location);
            }
            catch (Exception e)
            {
                // Any exception ends the scan thread after being logged.
                AtolaLogger.WriteError(e);
            }
        }
        
        /**
         * Scan loops check the flag between commands, so a verify already sent completes first.
         * All results not yet taken are discarded.
         */
        @Override
        public void Stop()
        {
            __Stopped = true;
            __LBAToVerifyResultMap.clear();
        }
	//</editor-fold>
	//<editor-fold desc="Process methods">
        
        public ATAResultWithData TakeOutResult(long LBA)
        {
            // Any call refreshes the idle timer, even when no result exists for the LBA. It
            // returns null in that case.
            __LastTakeOutTime = System.nanoTime();
            ATAResultWithData result = __LBAToVerifyResultMap.get(LBA);
            if (result != null)
                __LBAToVerifyResultMap.remove(LBA);
            return result;
        }
        
        /**
         * Takes out up to MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT cached verify results, each stamped with its LBA
         */
        public ATAResultWithData[] TakeOutAllResults()
        {
            // Refreshing the timer keeps the scan running. Entries come in ConcurrentHashMap
            // iteration order, not LBA order.
            __LastTakeOutTime = System.nanoTime();
            int currentResultCount = 0;
            Set<Map.Entry<Long, ATAResultWithData>> entrySet = __LBAToVerifyResultMap.entrySet();
            int size = entrySet.size();
            ArrayList<ATAResultWithData> result = new ArrayList<>(size);
            while (entrySet.iterator().hasNext())
            {
                Map.Entry<Long, ATAResultWithData> entry = entrySet.iterator().next();
                if (entry == null)
                    break;
                ATAResultWithData ataRes = entry.getValue();
                // The key is written into the result object itself, so the caller knows which LBA
                // it belongs to.
                ataRes.SetLBA(entry.getKey());
                result.add(ataRes);
                ++currentResultCount;
                entrySet.remove(entry);
                // Entries left over stay cached for the next call.
                if (currentResultCount >= MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT)
                    break;
            }
            return (ATAResultWithData[]) Helper.ConvertToArray(result, ATAResultWithData.class);
        }

        //</editor-fold>
}
