package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.Enums.ReadingState;
import ATADevices.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.BlockComparisonResult;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferComparer;
import Common.Enums.FillType;
import Common.Enums.SCSIResult;
import Common.Helper;

import atadevices.Enums.ATADeviceLocation;

import java.util.ArrayList;

/**
 * Класс, реализующий двухпоточное сравнение двух дисков (или диска и шаблона).
 */
public class CompareWorker extends Thread implements IDiskWorker
{

    /**
     * Размер стандартного блока секторов.
     */
    private final long STANDART_BLOCK_SIZE = 4096L;

    /**
     * Размер маленького блока секторов.
     */
    private final long SMALL_BLOCK_SIZE = 256L;

    /**
     * Максимальное число результатов сравнения хранимых в кэше.
     */
    private final int MAX_RESULTS_COUNT = 10000;

    /**
     * Диск - источник.
     */
    private ATADisk __SourceDisk;

    /**
     * Диск - приёмник.
     */
    private ATADisk __TargetDisk;

    /**
     * Начальный LBA.
     */
    private long __StartSector;

    /**
     * Конечный LBA.
     */
    private long __EndSector;

    /**
     * Обёрточный класс потока, выполняющего сравнение блоков секторов.
     */
    protected class ComparingThread extends Thread
    {

        /* поля класса */
        /**
         * Компаратор блоков.
         */
        private CopyBufferComparer __BlockComparer;

        /**
         * Шаблонный буфер.
         */
        private CopyBuffer __PatternBuffer;

        /**
         * Built inside run(), after the outer constructor has set the pattern flags and text, so
         * those fields are already set when this reads them.
         */
        public ComparingThread()
        {
            super();

            setName("ComparingThread");
            __BlockComparer = new CopyBufferComparer();

            if (__IsPatternComparing)
            {
                // The pattern is one 512-byte sector. For the LBANumber pattern it is left
                // unfilled here.
                __PatternBuffer = new CopyBuffer(512);
                __PatternBuffer.SetStaticByteBufferType();
                if (!__IsLBAPatternComparing) //если шаблон не "LBANumber"
                {
                    Helper.FillCopyBufferWithPattern(
                            __PatternBuffer,
                            new BlockOfSectors(0L, 1L),
                            512,
                            FillType.Pattern,
                            __Pattern);
                }
            }
        }

        /**
         * Сравнивает один блок секторов и возвращает результат - не совпавшие
         * блоки.
         *
         * @param startSector начальный сектор
         * @param lbCount размер блока секторов
         */
        private ArrayList<Long> CompareBlockOfSectors(long startSector, long lbCount)
        {
            // By default the whole block is one triple flagged 1 (unread, uncompared), for example
            // [8192, 12287, 1] for 4096 sectors from 8192. It is replaced only when both buffers
            // were read with scsiOk.
            ArrayList<Long> result = new ArrayList<Long>();
            result.add(startSector);
            result.add(startSector + lbCount - 1);
            result.add(1L);

            CopyBuffer sourceCopyBuffer = null;
            CopyBuffer targetCopyBuffer = null;
            BlockOfSectors comparedBlock = new BlockOfSectors(startSector, (int) lbCount);

            try
            {
                // Polls until the reading thread has put this exact block into the cache. Block
                // sizes here follow the reader's splitting, so the keys match. A stop ends the
                // wait with a null buffer.
                while ((sourceCopyBuffer = __SourceDisk.TakeBlockFromReadCache(comparedBlock)) == null)
                {
                    if (__Stopped)
                    {
                        break;
                    }
                    Helper.ThreadSleep(1); //если ничего не получили, то немного спать
                }

                while ((targetCopyBuffer = __TargetDisk.TakeBlockFromReadCache(comparedBlock)) == null)
                {
                    if (__Stopped)
                    {
                        break;
                    }
                    Helper.ThreadSleep(1); //если ничего не получили, то немного спать
                }

                if ((sourceCopyBuffer != null 
                        && targetCopyBuffer != null
                        && sourceCopyBuffer.Result() != null
                        && targetCopyBuffer.Result() != null)
                        && (sourceCopyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk)
                        && targetCopyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk)))
                {
                    //если не было ошибок чтения буферов...
                    BlockComparisonResult comparisonResult =
                            __BlockComparer.Compare(sourceCopyBuffer, targetCopyBuffer, comparedBlock);

                    // A fully matching block gives an empty list, not a triple. Each mismatched
                    // range becomes one triple flagged 0.
                    result = new ArrayList<Long>();
                    for (BlockOfSectors block : comparisonResult.UnmatchedBlocks())
                    {
                        result.add(block.LBA());
                        result.add(block.LBA() + block.LBCount() - 1);
                        result.add(0L);
                    }
                }

            }
            finally
            {
                //освобождаем память
                if (sourceCopyBuffer == null)
                {
                    // After a stop the block may have reached the cache since the last poll.
                    // Taking it once more lets it be freed instead of staying cached.
                    sourceCopyBuffer = __SourceDisk.TakeBlockFromReadCache(comparedBlock);
                }
                if (targetCopyBuffer == null)
                {
                    targetCopyBuffer = __TargetDisk.TakeBlockFromReadCache(comparedBlock);
                }

                if (sourceCopyBuffer != null)
                {
                    CopyBufferManager.Instance().Free(sourceCopyBuffer);
                }
                if (targetCopyBuffer != null)
                {
                    CopyBufferManager.Instance().Free(targetCopyBuffer);
                }
            }

            return result;
        }

        /**
         * Сравнивает блок секторов с шаблоном.
         *
         * @param startSector начальный сектор
         * @param lbCount размер блока секторов
         */
        private ArrayList<Long> CompareBlockWithPattern(long startSector, long lbCount)
        {
            // Same result convention as CompareBlockOfSectors, but only the source disk is read.
            ArrayList<Long> result = new ArrayList<Long>();
            result.add(startSector);
            result.add(startSector + lbCount - 1);
            result.add(1L);

            CopyBuffer diskBuffer = null;
            BlockOfSectors comparedBlock = new BlockOfSectors(startSector, (int) lbCount);

            try
            {
                while ((diskBuffer = __SourceDisk.TakeBlockFromReadCache(comparedBlock)) == null)
                {
                    if (__Stopped)
                    {
                        break;
                    }
                    Helper.ThreadSleep(1); //если ничего не получили, то немного спать
                }

                if (diskBuffer != null && diskBuffer.Result() != null)
                {
                    if (diskBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk))
                    {
                        BlockComparisonResult comparisonResult =
                                __BlockComparer.CompareBlockWithPattern(
                                diskBuffer,
                                __PatternBuffer,
                                __IsLBAPatternComparing, //надо чтоб у шаблонного буфера автоматически перезаписывался LBA
                                comparedBlock);

                        result = new ArrayList<Long>();
                        for (BlockOfSectors block : comparisonResult.UnmatchedBlocks())
                        {
                            result.add(block.LBA());
                            result.add(block.LBA() + block.LBCount() - 1);
                            result.add(0L);
                        }
                    }
                }
            }
            finally
            {
                //освобождаем память                            
                if (diskBuffer == null)
                {
                    diskBuffer = __SourceDisk.TakeBlockFromReadCache(comparedBlock);
                }

                if (diskBuffer != null)
                {
                    CopyBufferManager.Instance().Free(diskBuffer);
                }
            }

            return result;
        }

        /**
         * Выполняет детальное сравнение секторов, сравнивая каждый сектор,
         * либо маленьким блоком. Применяется, если встретилась ошибка.
         */
        private ArrayList<Long> DetailedComparing(long startSector, long lbCount)
        {
            // Splits into 256-sector pieces when more than 256 remain, otherwise into single
            // sectors. DetailedReading uses the same rule, so each piece asked for here is a block
            // the reader cached. Example: 4096 sectors give 16 pieces of 256, and a failed 256
            // piece is re-split into 256 single sectors.
            long currentStartSector = startSector;
            long sectorsLeft = lbCount;
            lbCount = (sectorsLeft > SMALL_BLOCK_SIZE) ? SMALL_BLOCK_SIZE : 1;

            //цикл по секторам
            ArrayList<Long> tempResults;
            ArrayList<Long> results = new ArrayList<Long>();

            while (sectorsLeft > 0 && !__Stopped)
            {
                //если производится сравнение с шаблоном
                if (__IsPatternComparing)
                {
                    tempResults = __ComparingThread.CompareBlockWithPattern(currentStartSector, lbCount);
                }
                else
                {
                    //если диск с диском
                    tempResults = __ComparingThread.CompareBlockOfSectors(currentStartSector, lbCount);
                }

                //если маленький блок не совпал, то его нужно расщепить
                if (tempResults.size() == 3 && tempResults.get(2) == 1L
                        && lbCount > 1)
                {
                    tempResults = DetailedComparing(currentStartSector, lbCount);
                }
                results.addAll(tempResults);

                sectorsLeft -= lbCount;
                currentStartSector += lbCount;

                // The last piece shrinks to what remains. Example: 600 sectors go 256, 256, 88.
                if (sectorsLeft < lbCount)
                {
                    lbCount = sectorsLeft;
                }
            }

            return results;
        }

        @Override
        public void run()
        {
            /* реализация сравнения дисков целиком */
            long currentStartSector = __StartSector;
            // Blocks are 4096 sectors with a shorter tail, the same as StartReading, so both
            // threads walk the same block keys. Example: LBA 0 to 9999 gives 4096, 4096, 1808.
            long sectorsLeft = __EndSector - __StartSector + 1;
            long lbCount = (sectorsLeft < STANDART_BLOCK_SIZE) ? sectorsLeft : STANDART_BLOCK_SIZE;
            ArrayList<Long> results;

            //цикл по секторам
            while (sectorsLeft > 0 && !__Stopped)
            {
                //если производится сравнение с шаблоном
                if (__IsPatternComparing)
                {
                    results = CompareBlockWithPattern(currentStartSector, lbCount);
                }
                else
                {
                    //если диск с диском
                    results = CompareBlockOfSectors(currentStartSector, lbCount);
                }

                //если блок не совпал, то его нужно расщепить
                if (results.size() == 3 && results.get(2) == 1L)
                {
                    results = DetailedComparing(currentStartSector, lbCount);
                    // A stop during detailed comparing drops this block's partial results instead
                    // of publishing them.
                    if (__Stopped)
                    {
                        return;
                    }
                }

                sectorsLeft -= lbCount;

                //чтобы не переполнять кэш результатов
                while (__ComparisonResults.size() >= MAX_RESULTS_COUNT)
                {
                    if (__Stopped)
                    {
                        return;
                    }
                    Helper.ThreadSleep(10);
                }

                // Results and the compared-sector count change together under the monitor, so
                // TakeOutAllResults never sees ranges whose sectors are not yet counted.
                synchronized (__ComparisonResultsMonitor)
                {
                    __ComparisonResults.addAll(results);
                    __ComparisonResults.trimToSize();
                    currentStartSector += lbCount;
                    __ComparedSectorsCount += lbCount;
                }


                if (sectorsLeft < lbCount)
                {
                    lbCount = sectorsLeft;
                }
            }
        }
    }
    private long __ComparedSectorsCount = 0L;
    /**
     * Шаблон, с которым сравниваются сектора или null, если сравнение
     * происходит диск-диск.
     */
    private String __Pattern;
    /* параметры */
    /**
     * Производится ли сравнение с шаблоном?
     */
    private volatile boolean __IsPatternComparing;
    /**
     * Производится ли сравнение с шаблоном LBANumber?
     */
    private volatile boolean __IsLBAPatternComparing;
    /**
     * Помечается, чтобы остановить выполнение.
     */
    private volatile boolean __Stopped = false;
    /**
     * Поток, выполняющий сравнение блоков секторов.
     */
    private ComparingThread __ComparingThread;
    /**
     * Результаты сравнения блоков секторов.
     */
    private ArrayList<Long> __ComparisonResults;
    /**
     * Объект синхронизации кэша результатов сравнения.
     */
    private final Object __ComparisonResultsMonitor;

    /**
     * Создаёт анализатор диска источника.
     *
     * @param sourceDisk диск источник
     * @param targetDisk диск приёмник
     * @param startSector стартовый сектор
     * @param endSector конечный сектор
     * @param pattern шаблон, с которым выполняется сравнение
     * @param isLBAPatternComparing представляет ли собой шаблон "LBANumber"?
     */
    public CompareWorker(ATADisk sourceDisk, ATADisk targetDisk,
            long startSector, long endSector, String pattern, boolean isLBAPatternComparing)
    {
        if (endSector < startSector)
        {
            throw new IllegalArgumentException("CompareWorker: endSector < startSector");
        }
        if (sourceDisk == null)
        {
            throw new IllegalArgumentException("CompareWorker: sourceDisk == null");
        }

        setName("CompareWorker");

        __SourceDisk = sourceDisk;
        __TargetDisk = targetDisk;

        __StartSector = startSector;
        __EndSector = endSector;
        __Pattern = pattern;
        __IsLBAPatternComparing = isLBAPatternComparing;
        // Pattern mode means the LBANumber flag is set or the pattern is non-empty. In pattern
        // mode only the source disk is read, and a target disk is refused.
        __IsPatternComparing = (__IsLBAPatternComparing)
                ? true : (__Pattern != null && !__Pattern.isEmpty());

        if (__IsPatternComparing && __TargetDisk != null)
        {
            throw new IllegalArgumentException("CompareWorker: __IsPatternComparing && targetDisk != null");
        }

        __ComparisonResults = new ArrayList<Long>();

        __ComparisonResultsMonitor = new Object();
    }

    /**
     * Запускаем непрерывное чтение данных с диска.
     */
    private void StartReading()
    {
        long currentStartSector = __StartSector;
        long sectorsLeft = __EndSector - __StartSector + 1;
        // Same block sizes as ComparingThread.run, so every block read here is the block the
        // comparer asks for.
        long lbCount = (sectorsLeft < STANDART_BLOCK_SIZE)
                ? sectorsLeft
                : STANDART_BLOCK_SIZE;
        boolean readingSucceeded;

        //цикл по секторам
        while (sectorsLeft > 0 && !__Stopped)
        {
            //если чтение блока прошло неудачно, то читаем его детально
            readingSucceeded = PerformNextReading(currentStartSector, lbCount);
            // A failed block is re-read in smaller pieces. The comparing thread splits its flagged
            // blocks the same way.
            if (!readingSucceeded)
            {
                DetailedReading(currentStartSector, lbCount);
            }

            sectorsLeft -= lbCount;
            currentStartSector += lbCount;

            if (sectorsLeft < lbCount)
            {
                lbCount = sectorsLeft;
            }
        }
    }

    /**
     * Производит очередное чтение блока секторов в кэш.
     */
    private boolean PerformNextReading(long startSector, long lbCount)
    {
        // Reads go into the disk's read cache for the comparing thread. Both disks read the same
        // LBA range at 512 bytes per sector.
        __SourceDisk.SetByteBufferUsageMode();
        __SourceDisk.PlanReadingInCache(false, ATADeviceLocation.dlMaster,
                startSector, (int) lbCount, 512, IOMode.DMA, 20000, false);
        __SourceDisk.PerformReadingInCache(20000);
        if (!__IsPatternComparing)
        {
            __TargetDisk.SetByteBufferUsageMode();
            __TargetDisk.PlanReadingInCache(false, ATADeviceLocation.dlMaster,
                    startSector, (int) lbCount, 512, IOMode.DMA, 20000, false);
            __TargetDisk.PerformReadingInCache(20000);

            // Returns only when neither disk is still reading, or on stop.
            while (!__Stopped
                    && (__SourceDisk.WaitReadingWithRarePowerChecks().equals(ReadingState.IsReading)
                    || __TargetDisk.WaitReadingWithRarePowerChecks().equals(ReadingState.IsReading)))
            {
            }

            SCSIResult readOnSourceResult = __SourceDisk.GetLastReadResult();
            SCSIResult readOnTargetResult = __TargetDisk.GetLastReadResult();
            // A timeout starts the disk's recovery, but the block still counts as failed. The
            // result is true only if both disks returned scsiOk.
            if (readOnSourceResult.equals(SCSIResult.scsiTimeout))
            {
                __SourceDisk.RunAutoRecoveryIfTimeout(false);
            }
            if (readOnTargetResult.equals(SCSIResult.scsiTimeout))
            {
                __TargetDisk.RunAutoRecoveryIfTimeout(false);
            }
            return (readOnSourceResult.equals(SCSIResult.scsiOk)
                    && readOnTargetResult.equals(SCSIResult.scsiOk));
        }
        else
        {
            while (!__Stopped
                    && __SourceDisk.WaitReadingWithRarePowerChecks().equals(ReadingState.IsReading))
            {
            }
            SCSIResult readOnSourceResult = __SourceDisk.GetLastReadResult();
            if (readOnSourceResult.equals(SCSIResult.scsiTimeout))
            {
                __SourceDisk.RunAutoRecoveryIfTimeout(false);
            }
            return readOnSourceResult.equals(SCSIResult.scsiOk);
        }
    }

    /**
     * Выполняет детальное чтение секторов маленькими блоками или
     * по одному сектору.
     */
    private void DetailedReading(long startSector, long lbCount)
    {
        long currentStartSector = startSector;
        long sectorsLeft = lbCount;
        lbCount = (sectorsLeft > SMALL_BLOCK_SIZE) ? SMALL_BLOCK_SIZE : 1;
        boolean readingSucceeded;

        //цикл по секторам
        while (sectorsLeft > 0 && !__Stopped)
        {
            readingSucceeded = PerformNextReading(currentStartSector, lbCount);
            if (!readingSucceeded)
            {
                // A failed 256 piece is read again sector by sector. A failed single sector is not
                // retried.
                if (lbCount > 1)
                {
                    DetailedReading(currentStartSector, lbCount);
                }
            }

            sectorsLeft -= lbCount;
            currentStartSector += lbCount;

            if (sectorsLeft < lbCount)
            {
                lbCount = sectorsLeft;
            }
        }
    }

    /**
     * Забирает все хранимые в кэше результаты сравнения.
     *
     * @return массив, в котором каждые три числа:<br/> первое - начальный
     * сектор, второе - конечный сектор, третье - признак: 0 - блок не совпал,
     * 1 - блок не удалось прочитать и сравнить.<br/> Последний элемент - число
     * секторов, сравненных с предыдущего вызова TakeOutAllResults().<br/>
     */
    public Long[] TakeOutAllResults()
    {
        synchronized (__ComparisonResultsMonitor)
        {
            // The count of sectors compared since the last call is appended as the last element,
            // then both are reset. The array holds 3k+1 entries, and has one element even when
            // nothing mismatched.
            __ComparisonResults.add(__ComparedSectorsCount);
            Long[] results = new Long[__ComparisonResults.size()];
            __ComparisonResults.toArray(results);
            __ComparisonResults.clear();
            __ComparedSectorsCount = 0L;
            return results;
        }
    }

    /**
     * Помечает, чтобы остановить выполнения задачи сравнения.
     */
    @Override
    public void Stop()
    {
        __Stopped = true;

        // Gives the comparing thread one short pause to see the flag, then interrupts it if it is
        // still alive. It is null while run() has not built it, or when building it failed.
        if (__ComparingThread != null && __ComparingThread.isAlive())
        {
            Helper.ThreadSleep(100);
        }
        if (__ComparingThread != null && __ComparingThread.isAlive())
        {
            __ComparingThread.interrupt();
        }
    }

    /**
     * Метод, выполняющий задачу сравнения: запускает поток сравнения,
     * выполняет чтение и ожидает завершения сравнения.
     */
    @Override
    public void run()
    {
        // The comparing thread starts before reading so it drains the cache as blocks arrive. The
        // join makes run() end only after comparing finishes or stops.
        __ComparingThread = new ComparingThread();
        __ComparingThread.start();

        try
        {
            StartReading();
            __ComparingThread.join();
        }
        catch (InterruptedException ex)
        {
            //не должно быть
            AtolaLogger.Write(ex);
        }
        finally
        {
            if (__SourceDisk != null)
            {
                // Clearing the caches drops any buffer the comparing thread did not take.
                __SourceDisk.ClearByteBufferUsageMode();
                __SourceDisk.ClearCaches();
            }
            if (!__IsPatternComparing && __TargetDisk != null)
            {
                __TargetDisk.ClearByteBufferUsageMode();
                __TargetDisk.ClearCaches();
            }
        }
    }
}
