/*
 * Reads an inclusive sector range from an ATA disk block by block and feeds each block to a
 * background checksum calculator, while queueing intermediate results for a client to poll. run
 * starts the calculator, sizes the first block and walks the range through StartProcess, then
 * calls Stop, which waits for the last hash update and stores the checksum for GetChecksum. A
 * failed block is reread recursively in smaller blocks, and a failed single sector is hashed as a
 * pattern-filled sector instead. Timeouts lead to resets, ready waits and a bounded number of
 * power cycles. The volatile __Stopped flag ends every loop, and __ResultsMonitor guards the
 * result queue shared with TakeOutCalculatedSectorsNumber.
 */
package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.Enums.ATAIdentifyStatus;
import ATADevices.Enums.IOMode;
import ATADevices.Enums.ReadingState;
import ATADevices.HDDChannel;
import ATADevices.IntermediateResult;
import ATADevices.Threading.IDiskWorker;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.FillType;
import Common.Enums.SCSIResult;
import Common.Helper;

import Hashing.ChecksumCalculator;
import Hashing.HashType;

import atadevices.Enums.ATADeviceLocation;

import java.util.ArrayList;

public class CalculateHashWorker extends Thread implements IDiskWorker
{
       // Parameters      
        private final int STANDART_BLOCK_SIZE = 4096;
        /**
         * Middle retry size: a failed block larger than this is reread in blocks of this size, and
         * a failed block of this size or smaller is reread one sector at a time, e.g. a failed
         * last block of 100 sectors goes straight to single sectors.
         */
        private final int SMALL_BLOCK_SIZE = 256;            
        /**
         * Used when the given pattern is empty; the pattern fills the sector hashed in place of an
         * unreadable one.
         */
        private final String DEFAULT_PATTERN = "00";  
        /**
         * Timeout for the last ready wait in CheckTimeout before it falls back to power cycling.
         */
        private final int RECOVERY_TIMEOUT = 60000;  
        /**
         * PutResultToCache polls every 10 ms while the queue holds this many results, so a client
         * that stops polling stalls the reading loop until the worker is stopped.
         */
        private final int MAX_RESULTS_COUNT = 1000;    
      
        private ChecksumCalculator __ChecksumCalculator;
        private ATADisk __Disk;
        private long __StartSector, __EndSector;
        /**
         * __Monitor is shared with the checksum calculator and notified after each update;
         * __ResultsMonitor guards __Results and __CalculatedSectorsNumber.
         */
        private final Object __Monitor, __ResultsMonitor;
        /**
         * Volatile so that a Stop from another thread is seen by the reading loop and by
         * PutResultToCache.
         */
        private volatile boolean __Stopped = false;        
        private String __Pattern;
        private String __Checksum;  
        private long __CalculatedSectorsNumber = 0;
        /**
         * Holds IntermediateResult entries; TakeOutCalculatedSectorsNumber also appends a Long
         * sector count, hence the Object element type.
         */
        private ArrayList<Object> __Results;        
        /**
         * One 512-byte sector filled with the pattern; it is reused for every unreadable single
         * sector.
         */
        private CopyBuffer __PatternStandartCopyBuffer;
        /**
         * Counts failed power cycles; only DataWasRead resets it, so the budget spans several
         * hangs until a read succeeds.
         */
        private int __ConsecutivePowerCycles = 0;
        private int __ConsecutiveErrorsCount = 0;
        /**
         * Both defaults are overwritten by the constructor.
         */
        private short __MaxPowerCycles = 2;
        private long __MaxConsecutiveErrorsCount = 1500;
        private int __ReadyTimeoutAfterPowerCycle;
        
    public CalculateHashWorker(ATADisk disk, long startSector, long endSector, HashType hashType, 
            int hashCalculatorIndex, String pattern, short maxPowerCyclesIfTimeout, long maxConsecutiveErrorsCount,
            int readyTimeoutAfterPowerCycle)
    {
        setName("CalculateHashWorker - " + hashCalculatorIndex);
        
        __Disk = disk;
        
        __StartSector = startSector;
        __EndSector = endSector;
        
        __Monitor = new Object();
        __ResultsMonitor = new Object();
        
        __ChecksumCalculator = new ChecksumCalculator(hashCalculatorIndex, hashType, __Monitor);
        
        __Pattern = pattern;
        
        // The pattern must not be null, as isEmpty is called on it directly.
        if(__Pattern.isEmpty())
            __Pattern = DEFAULT_PATTERN;  
        
        __PatternStandartCopyBuffer = new CopyBuffer(512);
        
        Helper.FillCopyBufferWithPattern(__PatternStandartCopyBuffer, new BlockOfSectors(0, 1), 512, 
                FillType.Pattern, __Pattern);        
        
        __Results = new ArrayList<>();
        
        __MaxPowerCycles = maxPowerCyclesIfTimeout;
        
        __MaxConsecutiveErrorsCount = maxConsecutiveErrorsCount;   
      
        __ReadyTimeoutAfterPowerCycle = readyTimeoutAfterPowerCycle;
    }
    
    
    @SuppressWarnings("empty-statement")
    private SCSIResult PerformNextReading(long startSector, int lbCount)
    {   
        __Disk.SetByteBufferUsageMode();
        
        // Plans a DMA read of lbCount 512-byte sectors into the read cache, from which
        // StartProcess later takes the block.
        __Disk.PlanReadingInCache(false, ATADeviceLocation.dlMaster, startSector,
                lbCount, 512, IOMode.DMA, 20000, false);        
           
        __Disk.PerformReadingInCache(20000);        

        
        // When already stopped the wait is skipped and the reading counts as finished.
        ReadingState readingState = ReadingState.Finished;
        if(!__Stopped)
            readingState = __Disk.WaitReadingWithRarePowerChecks(); 
        
        // Send to client signal about power breaking
        if(readingState.equals(ReadingState.SourcePoweredOff) || readingState.equals(ReadingState.TargetPoweredOff))
        {
            AddInfoForClient((byte)7);
            __Stopped = true;
        }        
            
            
        SCSIResult readingResult = __Disk.GetLastReadResult();  
         
        // Recovery is tried only for timeouts or a disabled device and only while not stopped; a
        // false result from CheckTimeout ends the whole calculation.
        if((readingResult.equals(SCSIResult.scsiTimeout) 
                || readingResult.equals(SCSIResult.scsiLinuxDeviceDisabled)) 
                && !__Stopped)
        {
            if(!CheckTimeout(lbCount))
            {
                // Connection is broken, we can't recover the situation
                
                StopProcessAndInformClient();
            }
        }
        else
            if(readingResult.equals(SCSIResult.scsiError))
            {
                // The counter grows only on failed single-sector reads, so with a limit of 1500
                // the stop comes on the next error after 1500 consecutive unreadable sectors.
                if(__ConsecutiveErrorsCount >= __MaxConsecutiveErrorsCount)
                {        
                    // Stop calculation          
                
                    AddInfoForClient((byte)8);          
                    
                    StopProcessAndInformClient();
                }   
            }
            
        
         // The result is returned even after a stop; callers check __Stopped themselves.
         return readingResult;            
    }
        
        
    /**
    * Test disk availability.
    */
    private boolean CheckTimeout(int curLbCount)
    {      
        boolean result = true;
        boolean powerCycleWasMade = false;  
        
        __Disk.Channel().Reset(__Disk.Location());                             

        ATAResult waitReadySoftReset = __Disk.WaitRDY(3000);                          

        if(waitReadySoftReset == ATAResult.ataRDYTimeout)
        {                        
            HDDChannel channel = (HDDChannel)__Disk.Channel();
            // A failed cast throws, and a null channel casts to null, so only the null case needs
            // this check.
            if(channel == null)
                throw new IllegalArgumentException("Current channel is not identified");

            channel.HardReset();

            Helper.ThreadSleep(1000);
        }    
        
        ATAResult waitRdyRes = __Disk.WaitRDY(10000);

        if(waitRdyRes == ATAResult.ataUserAborted)      
            result = false;
        else
            if(waitRdyRes == ATAResult.ataRDYTimeout)
            {
                AddInfoForClient((byte)1, curLbCount);

                __Disk.Channel().Reset(__Disk.Location());
        
            Helper.ThreadSleep(500);

            // waitRdyRes is overwritten so the check further down sees the outcome of the last
            // wait.
            waitRdyRes = __Disk.WaitRDY(RECOVERY_TIMEOUT);

            if(waitRdyRes == ATAResult.ataUserAborted)
                result = false;
            else    
                if(waitRdyRes == ATAResult.ataRDYTimeout)
                {        
                    result = RunPowerCycleWhenDiskHungUp();     
                    powerCycleWasMade = true;                   
                }                               
        }    

       
        // Without a power cycle the disk is identified again; if it is not detected, a power cycle
        // follows unless the user aborted, in which case result is already false.
        if(!powerCycleWasMade)
        {
            ATAIdentifyStatus idStatus = __Disk.RecoverDiskForLinux(false);

            if(idStatus != ATAIdentifyStatus.idsDiskDetected && waitRdyRes != ATAResult.ataUserAborted)

            {                
                result = RunPowerCycleWhenDiskHungUp();                 
                powerCycleWasMade = true;       
            }
        }
   
        return result;
    }
    
    
    /**
     * Power cycles until one succeeds or the counter reaches the maximum. With a maximum of 2 and
     * a counter at 0, two failures raise it to 2, the disk is left powered off and false is
     * returned. A counter already at the maximum skips the loop.
     */
    private boolean RunPowerCycleWhenDiskHungUp()
    {
        boolean res = false;
            
        __Disk.UnregisterFromLinux();      
                        
        while(!res && __ConsecutivePowerCycles < __MaxPowerCycles)
        {                 
            res = MakePowerCycle(0);

            if(!res)      
                __ConsecutivePowerCycles++;
            
        }            
            
        
        if(__ConsecutivePowerCycles >= __MaxPowerCycles)
        {                    
            __Disk.SetPower(false);
        
            AddInfoForClient((byte)4);                
            
            return false;
        }                                  
        
        
        // Runs only after a successful cycle, to register the disk again after unregistering it
        // above.
        __Disk.RegisterInLinuxWithoutClearingCache(true);
        
        return res;
    }
    
    
    private boolean MakePowerCycle(int errorsCount)
    {
        ATAStatus status = __Disk.ReadStatusImmediate();
        
            
        // The only call passes 0, so the first info code is the one sent.
        if(errorsCount == 0)
            AddInfoForClient((byte)2);
        else                    
            AddInfoForClient((byte)3);                

        // The disk is spun down only when it reports ready; a hung disk goes straight to power
        // off.
        if(status.IsReady())
        {                      
            HDDChannel channel = (HDDChannel)__Disk.Channel();
            if(channel == null)
                throw new IllegalArgumentException("Current channel is not identified");
            
            channel.SpinDown(__Disk.Location(), 3000);		        
        }
            
        
        
        // Power stays off for 3 s and the disk gets 1 s after power on before the reset.
        __Disk.SetPower(false);        
            
        Helper.ThreadSleep(3000);                   
            
        __Disk.SetPower(true);             
        
        Helper.ThreadSleep(1000);
            
        AddInfoForClient((byte)5);
                
        

               
        
        // After power cycle is done, disk controller must be reset the command registers.	
                
        __Disk.Channel().Reset(__Disk.Location());

            
        // Waiting when is disk avaliable and trying to detect it again :
            
        if(__Disk.WaitRDY(__ReadyTimeoutAfterPowerCycle) == ATAResult.ataOk)
        {                        
            // Success needs both a ready disk within the configured timeout and a detected disk on
            // identify.
            if(__Disk.Channel().IdentifyDevice(__Disk.Location(), 20000).Status() == ATAIdentifyStatus.idsDiskDetected)
                return true;                    
        }
        
        return false;
    }
    
    
    /**
     * Called after each successful read, so both error budgets count only consecutive failures.
     */
    private void DataWasRead()
    {        
        __ConsecutiveErrorsCount = 0;
        
        __ConsecutivePowerCycles = 0;
    }
    
    
    private void AddInfoForClient(byte additionalInfo, int lbCount)
    {
        // Info codes travel as a timeout result with a fixed status; a sector count of 0 leaves
        // the running count unchanged.
        PutResultToCache(new IntermediateResult(lbCount, SCSIResult.scsiTimeout, 
                    new ATAStatus((byte)0x50, (byte)0x00), additionalInfo), 0);
    }
    
    
    private void AddInfoForClient(byte additionalInfo)
    {
        AddInfoForClient(additionalInfo, 0);
    }
    
    
    private void StopProcessAndInformClient()
    {
        // The flag is set first, so with a full queue PutResultToCache returns at once and drops
        // this info instead of blocking.
        __Stopped = true;
        
        AddInfoForClient((byte)6);  
    }
    
    
    /**
     * Recursive: a failed block is reread through a nested call over the same range with a smaller
     * block size, and that call hashes and reports its own sectors. For 4096 failed sectors at S
     * the nested call makes 16 reads of 256, and any of those that fail make 256 single-sector
     * reads.
     */
    private void StartProcess(long startSector, long lbCount, long blockSize)
    {
        long currentStartSector = startSector;
        long sectorsLeft = lbCount;
        CopyBuffer diskBuffer = null;        
        int i = 0;        
        BlockOfSectors curBlockOfSectors = null;        

        try
        {
            while(sectorsLeft > 0 && !__Stopped)
            {    
                i++;                                

                // blockSize never exceeds 4096, so the int cast keeps its value.
                SCSIResult scsiResult = PerformNextReading(currentStartSector, (int)blockSize);                               

                if(__Stopped)                                     
                    break;                                
               
                curBlockOfSectors = new BlockOfSectors(currentStartSector, blockSize);                     

                // Computed before the failure branch because the pattern buffer is also hashed
                // with this size, 512 for one sector.
                int bufferSize = (int)blockSize * 512;                           
                
                diskBuffer = __Disk.TakeBlockFromReadCache(curBlockOfSectors);
                
                boolean isReadingOk = scsiResult.equals(SCSIResult.scsiOk);                

                ATAStatus status = __Disk.ReadStatusImmediate();                          

                if(!isReadingOk)
                {                          
                    if(diskBuffer != null)
                        CopyBufferManager.Instance().Free(diskBuffer);                            
                    
                    // Cleared so that after a nested call this level neither hashes nor reports
                    // the block again.
                    diskBuffer = null;

                    if(blockSize == 1)
                    {                
                        diskBuffer = __PatternStandartCopyBuffer;
                                                           
                        __ConsecutiveErrorsCount++;                        
                    }
                    else                    
                        StartProcess(currentStartSector, blockSize, blockSize > SMALL_BLOCK_SIZE ? 
                                SMALL_BLOCK_SIZE : 1);                            
                }                                     
                else                    
                    DataWasRead();    
                                 
                if(diskBuffer != null)
                {                                                 
                    // Waits until the previous buffer has been hashed before updating with the
                    // next, then wakes the calculator through __Monitor.
                    __ChecksumCalculator.WaitForHashCalculation();                          

                    if(__Stopped)   
                    {                        
                        CopyBufferManager.Instance().Free(diskBuffer);

                        break;                                    
                    }                       
                    
                    if(diskBuffer.IsStaticByteBuffer())
                        __ChecksumCalculator.Update(diskBuffer, bufferSize);  
                    else
                        __ChecksumCalculator.Update(diskBuffer.ByteData(), bufferSize);  
                    
                    synchronized(__Monitor)
                    {
                        __Monitor.notify();
                    }
                }
                                
                // The position advances even after a failure, since the nested call or the pattern
                // sector has already covered these sectors.
                sectorsLeft = sectorsLeft - blockSize;
                
                currentStartSector = currentStartSector + blockSize;

                // Reported only when this level hashed the block; PutResultToCache adds blockSize
                // to the running count.
                if(diskBuffer != null)
                {
                    PutResultToCache(new IntermediateResult((int)blockSize, 
                        scsiResult, status, (byte)0), blockSize);                                                  

                    if(scsiResult.equals(SCSIResult.scsiLinuxDeviceDisabled))
                    {
                        // Stop calculation    

                        AtolaLogger.WriteError("CalculateHash was stopped beacause of reading result: " + SCSIResult.scsiLinuxDeviceDisabled);          

                        __Stopped = true;
                    }
                }                    

                // Shrinks the last block: 10000 sectors give 4096, 4096, then 1808, after which
                // blockSize becomes 0 and the loop ends.
                if(sectorsLeft < blockSize)
                    blockSize = sectorsLeft;
            }
        }
        catch(Exception ex)
        {            
            // Any exception stops the whole calculation, and the client is told, as the checksum
            // would miss sectors.
            AtolaLogger.WriteError(ex);

            if(diskBuffer != null)
                CopyBufferManager.Instance().Free(diskBuffer);

            StopProcessAndInformClient();
        }         
        
        
        
        // Runs at the end of every call, nested ones included; each read sets the mode again
        // first.
        __Disk.ClearByteBufferUsageMode();
    }
    
    
    public String GetChecksum()
    {
        // Null until Stop has run.
        return __Checksum;
    }
    
 
    @Override
    public void Stop()
    {
        // The abort makes a pending read return before the flag is set and the last hash is
        // awaited.
        __Disk.AbortCurrentOperation();
		
        __Stopped = true;		
        
        __ChecksumCalculator.WaitForHashCalculation();
        
        // Read only after the wait, so the checksum includes the final update.
        __Checksum = __ChecksumCalculator.GetChecksum();			

        __ChecksumCalculator.Stop();

        Helper.ThreadSleep(500);

        __Disk.CancelAbortCurrentOperation();
    }
    
    
    public void PutResultToCache(IntermediateResult intermediateResult, long lbCount)
    {
        // The size is polled without the lock, and the wait gives up as soon as the worker is
        // stopped, dropping the result.
        while(__Results.size() >= MAX_RESULTS_COUNT)
        {
            if(__Stopped)
                return;
            
            Helper.ThreadSleep(10);
        }
        
        synchronized(__ResultsMonitor)
        {
            __Results.add(intermediateResult);        

            __CalculatedSectorsNumber += lbCount;
        }
    }
    
    
    public Object[] TakeOutCalculatedSectorsNumber()
    {               
        Object[] results;
        
        synchronized(__ResultsMonitor)
        {
            // The running sector count is appended as the last element, so the client gets the
            // queued results followed by the number of sectors hashed since its last call.
            __Results.add(__CalculatedSectorsNumber);

            results = new Object[__Results.size()];        

            __Results.toArray(results);

            __Results.clear();

            __CalculatedSectorsNumber = 0;
        }

        
        return results;
    }
    
    
    @Override
    public void run() 
    {
        __ChecksumCalculator.start();               
        
        // The range is inclusive: sectors 0 to 9999 give 10000.
        long sectorsLeft = __EndSector - __StartSector + 1;
        
        long blockSize = (sectorsLeft > STANDART_BLOCK_SIZE) ? STANDART_BLOCK_SIZE : sectorsLeft;
        
        StartProcess(__StartSector, sectorsLeft, blockSize);        

        // Always called at the end so the checksum is stored and the calculator thread is stopped.
        Stop();  
    } 
}
