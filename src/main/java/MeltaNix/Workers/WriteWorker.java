package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ISCSI;
import ATADevices.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.BlockWithData;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Writing worker writes queued blocks through ISCSI in a background thread.
 * It uses a tiny blocking queue with maximum 2 elements storage, so one block can be
 * prepared and waiting while another one is being written.
 * Writing stops on the first non-ok result.
 */
public class WriteWorker extends Thread implements IDiskWorker
{
	//<editor-fold desc="Const">
        
        //</editor-fold>
	//<editor-fold desc="Fields">
        
        private static final int WRITE_CACHE_MAX_CAPACITY = 2;

	/** Storage for write blocks */
	private final ArrayBlockingQueue<BlockWithData> __WritingQueue;
	/** Results of performed writes, not yet taken out */
	private final ArrayList<SCSIResultWithData> __Results;
	/**
	 * Guards __Results, which the worker thread fills and TakeOutAllResults drains from another
	 * thread.
	 */
	private final Object __ResultsMonitor;

	/** Indicates that thread is stopped */
	private volatile boolean __Stopped;

	private ISCSI __ISCSI;

	//</editor-fold>

	//<editor-fold desc="Utility methods">

	private BlockWithData GetBlockFromWritingQueue()
	{
		// Polls every 1 ms instead of blocking, so Stop is noticed. It returns null when stopped
		// with an empty queue, and that ends run.
		while (__WritingQueue.isEmpty() && !__Stopped)
		{
			Helper.ThreadSleep(1L);
		}
		return __WritingQueue.poll();
	}

        //</editor-fold>
	//<editor-fold desc="Ctor">
        
        public WriteWorker(ISCSI iscsi)
	{
                setName("WriteWorker " + getId());
		// With two pending blocks, PutBlockToWriteCache blocks until the worker takes one.
		__WritingQueue = new ArrayBlockingQueue<>(WRITE_CACHE_MAX_CAPACITY);
		__Results = new ArrayList<>();
		__ISCSI = iscsi;
		__ResultsMonitor = new Object();
	}
        
        //</editor-fold>
	//<editor-fold desc="IDiskWorker Members">

	@Override
	public void run()
	{
		while (!__Stopped)
		{
			SCSIResultWithData result;
			BlockWithData currentBlock = GetBlockFromWritingQueue();
			if (currentBlock == null)
				return;
			try
			{
                            result = __ISCSI.WriteSectors(currentBlock.GetData(), currentBlock.LBA(), (int) currentBlock.LBCount(), currentBlock.BytesPerLB());
                            // The block's LBA is stored in the result so the caller can match
                            // results to blocks.
                            result.SetLongResult(currentBlock.LBA());
			}
			catch (ATADeviceException ex)
			{
				AtolaLogger.Write(ex);
                                // A device exception becomes a result instead of ending the
                                // thread.
                                result = new SCSIResultWithData(ex);
			}
                        synchronized (__ResultsMonitor)
                        {
                            __Results.add(result);
                        }
			// Writing stops on the first non-ok result, and pending blocks are discarded
			// unwritten.
			if (!result.SCSIResult().equals(SCSIResult.scsiOk))
			{
				__Stopped = true;
				if (!__WritingQueue.isEmpty())
					__WritingQueue.poll();
				__WritingQueue.clear();
			}
		}
	}

	@Override
	public void Stop()
	{
		__Stopped = true;
		if (!__WritingQueue.isEmpty())
			__WritingQueue.poll();
		__WritingQueue.clear();
	}

	//</editor-fold>
	//<editor-fold desc="Process methods">

	public SCSIResultWithData[] TakeOutAllResults()
        {
            // Returns all results gathered since the last call, possibly an empty array, and
            // empties the list.
            SCSIResultWithData[] resultsArray;
            synchronized (__ResultsMonitor)
            {
                resultsArray = new SCSIResultWithData[__Results.size()];
                __Results.toArray(resultsArray);
                __Results.clear();
            }
            return resultsArray;
        }

	/**
	 * Blocks while the queue is full. A block passed in after stopping, or while interrupted, is
	 * dropped.
	 */
	public void PutBlockToWriteCache(BlockWithData blockWithData)
	{
		if (__Stopped)
			return;
		try
		{
			__WritingQueue.put(blockWithData);
		}
		catch (InterruptedException ex)
		{
			AtolaLogger.WriteError(ex);
			Thread.currentThread().interrupt();
		}
	}

	//</editor-fold>
}
