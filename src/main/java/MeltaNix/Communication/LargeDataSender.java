/*
 * Runs a dedicated thread that takes one buffer and sector block at a time from Received and sends
 * them over the router's large-data channel. The two volatile fields act as a one-slot handoff.
 * Received waits until the run loop has cleared both fields, stores the new pair under the monitor
 * and wakes the thread. The run loop compresses the buffer when compression is switched on and the
 * read succeeded, sends an "SLD" packet, clears the slot, then waits on the monitor until the next
 * pair arrives.
 */
package MeltaNix.Communication;

import Common.AtolaLogger;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import Communication.CommandPacket;
import Communication.IBlockReceivedListener;

public class LargeDataSender extends Thread implements IBlockReceivedListener {

    private final CommandPacketRouter __Router;
    private volatile boolean __Stopped;
    private volatile CopyBuffer __BufferToSend;
    private volatile BlockOfSectors __BlockToSend;
    private final Object __SendMonitor;
    private boolean __CompressData;

    public LargeDataSender(CommandPacketRouter router) {
        if(router == null)
            throw new IllegalArgumentException("router");

        setName("LargeDataSender");
        // NORM_PRIORITY is 5, so the thread runs at priority 9, just below MAX_PRIORITY.
        setPriority(Thread.NORM_PRIORITY + 4);
        
        __Router = router;
        __BlockToSend = null;
        __BufferToSend = null;
        __SendMonitor = new Object();
        __CompressData = false;
    }

    /**
     * Packs the SCSI result fields, the block's position and the buffer into one packet. LBCount
     * is narrowed to int, and the compression flag is read from the buffer that is actually sent.
     */
    private void Send(CopyBuffer buffer, BlockOfSectors block) {
        final SCSIResultWithData result = buffer.Result();

        if (result == null)
            throw new UnsupportedOperationException("CopyBuffer.Result() == null");

        final CommandPacket command = new CommandPacket("SLD", new Object[] {
                (byte) result.SCSIResult().ordinal(),
                block.LBA(),
                (int) block.LBCount(),
                result.LongResult(),
                result.StatusRegister(),
                result.ErrorRegister(),
                buffer.IsByteBufferCompressed(),
                buffer});
        
        __Router.SendToLargeChannel(command);
    }

    public void run(){
        while (!__Stopped) {
            if (__BufferToSend != null && __BlockToSend != null) {
                try {
                    // Only successful reads are compressed. If allocating the compressed buffer
                    // fails, the error is logged and the original uncompressed buffer is sent
                    // instead.
                    if (__CompressData) {
                        if (__BufferToSend.Result().SCSIResult().equals(SCSIResult.scsiOk)) {
                            final CopyBuffer bufferToSend = CopyBufferManager.Instance()
                                .AllocateCompressedBuffer(__BufferToSend);
                            
                            __BufferToSend = bufferToSend;
                        }
                    }
                } catch (CopyBufferAllocationException ex) {
                    AtolaLogger.WriteCritical(ex);
                }
                
                Send(__BufferToSend, __BlockToSend);

                // Clearing both fields frees the slot, which lets the busy-wait in Received go on.
                __BufferToSend = null;
                __BlockToSend = null;
            }

            // A block handed over before the monitor is taken is sent without waiting.
            synchronized (__SendMonitor) {
                try {
                    if (__BufferToSend == null || __BlockToSend == null)
                        __SendMonitor.wait();
                } catch (InterruptedException ex) {
                    AtolaLogger.WriteError(ex);
                }
            }
        }
    }

    public void Stop() {
        // The loop checks this flag only at the top of each pass, so a thread waiting on the
        // monitor stays blocked until another block arrives or it is interrupted.
        __Stopped = true;
    }

    @Override
    public void Received(CopyBuffer buffer, BlockOfSectors block) {
        if(buffer == null)
            throw new IllegalArgumentException("buffer");

        // wait until the previous block has been sent
        while (__BufferToSend != null || __BlockToSend != null)
            Helper.ThreadSleep(0, 100);

        synchronized (__SendMonitor) {
            __BufferToSend = buffer;
            __BlockToSend = block;
            __SendMonitor.notify();
        }
    }

    public void SwitchCompression(boolean turnOnCompression) {
        __CompressData = turnOnCompression;
    }
}
