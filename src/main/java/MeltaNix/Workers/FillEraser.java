package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.PatternBuffer;
import ATADevices.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferAllocationException;
import Common.Enums.FillType;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.Native;
import Common.SCSIResultWithData;

import atadevices.Enums.ATADeviceLocation;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Класс, реализующий заполнение и стирание диска.
 */
public class FillEraser extends Thread implements IDiskWorker
{

    //константы
    /**
     * Стандартная длина блока секторов, записываемого за один раз.
     */
    private static final int BLOCK_SIZE = 4096;
    /**
     * Делитель для вычисления количества пропускаемых секторов.
     */
    private static final long SKIP_SECTORS_DIVIDER = 2000L;

    /**
     * Таймаут операции записи каждого блока.
     */
    private static final int WRITE_TIMEOUT = 20000;

    /**
     * Размер в байтах буфера, используемого при заполнении/стирании.
     */
    private static final int FILL_OR_ERASE_BUFFER_SIZE = BLOCK_SIZE * 512;

    /**
     * Время в миллисекундах без забора результатов, по прошествии которого
     * задание останавливается.
     */
    private static final int ERASE_TAKEOUT_TIMEOUT = 40000;

    /**
     * Максимальное число результатов стирания или заполнения, которое может
     * находится в кэше.
     */
    private static final int ERASE_TAKEOUT_MAX_RESULT_COUNT = 1000;

    //--------------------------------------------------------------------------
    //поля
    /**
     * Начальный LBA.
     */
    private final long __StartLBA;

    /**
     * Конечный LBA.
     */
    private final long __EndLBA;

    /**
     * Тип заполнения или стирания.
     */
    private final FillType __Type;

    /**
     * Шаблон.
     */
    private final String __Pattern;

    /**
     * Диск, над которым производится операции.
     */
    private final ATADisk __Disk;

    /**
     * Считается, что задание остановлено.
     */
    private volatile boolean __Stopped;

    /**
     * Кэш, хранящий пары LBA-результаты.
     */
    private final Hashtable<Long, SCSIResultWithData> __LBAToResultMap;

    /**
     * Время последнего забора результатов.
     */
    private volatile long __LastTakeOutTime;

    /**
     * Буфер, использующийся при заполнении или стирании.
     */
    private final PatternBuffer __FillOrEraseBuffer;

    //--------------------------------------------------------------------------
    //конструкторы

    /**
     * Создаёт FillEraser для диска и типа заполнения.
     *
     * @param disk диск
     * @param startLBA начальный LBA
     * @param endLBA конечный LBA
     * @param type тип заполнения
     * @param pattern шаблон
     */
    public FillEraser(ATADisk disk, long startLBA, long endLBA, FillType type, String pattern)
    {
        super("FillEraser");

        if (endLBA < startLBA)
        {
            throw new IllegalArgumentException("FillEraser: endLBA < startLBA");
        }
        if (type == null)
        {
            throw new IllegalArgumentException("type");
        }
        if (disk == null)
        {
            throw new IllegalArgumentException("disk");
        }

        __Disk = disk;
        __StartLBA = startLBA;
        __EndLBA = endLBA;
        __Type = type;
        __Pattern = pattern;
        __Stopped = false;

        __LBAToResultMap = new Hashtable<Long, SCSIResultWithData>();

        __FillOrEraseBuffer = new PatternBuffer(FILL_OR_ERASE_BUFFER_SIZE);

        // As a daemon, a running fill does not keep the JVM from exiting. This must be set before
        // start().
        setDaemon(true);
        setPriority(Thread.MAX_PRIORITY - 1);
    }

    /**
     * Помещает результат записи/заполнения блока с данным начальным LBA
     * в кэш ожидающих, не съеденных результатов.
     */
    private void PutResultToCache(long currentLBA, SCSIResultWithData res)
    {
        //чтобы не переполнять кэш результатов
        while (__LBAToResultMap.size() >= ERASE_TAKEOUT_MAX_RESULT_COUNT)
        {
            // Waits while 1000 results are uncollected. Only a take-out or Stop() ends this wait,
            // and on stop this result is dropped.
            if (__Stopped)
            {
                return;
            }
            Helper.ThreadSleep(1);
        }

        synchronized (__LBAToResultMap)
        {
            // Keyed by the block's first LBA. A second result for the same LBA replaces the first.
            __LBAToResultMap.put(currentLBA, res);
        }
    }

    /**
     * Определяет, завершено ли выполнение работы.
     */
    private boolean IsEndReached(long currentLBA)
    {
        return currentLBA > __EndLBA;
    }

    /**
     * Вычисляет размер очередного записываемого блока.
     */
    private int CalculateBlockSize(long currentLBA)
    {
        // Example: end 9999 and current 8192 give 1808. After the last block this is 0, which is
        // never written because IsEndReached is checked first.
        long lbaDifference = __EndLBA - currentLBA + 1;

        //определяем размер блока
        return (int) ((lbaDifference < BLOCK_SIZE) ? lbaDifference : BLOCK_SIZE);
    }

    /**
     * Записывает в начало каждого сектора десятичное представление его LBA.
     */
    private void FillByteBufferWithLBANumber(CopyBuffer copyBuffer, long LBA, int LBCount, int bytesPerLB)
    {

        ByteBuffer byteBuffer = copyBuffer.ByteBuffer();

        byte[] byteData = new byte[512];

        for (int i = 0; i < LBCount; i++)
        {
            int sectorNumber = bytesPerLB * i;
            Long currentLBA = new Long(LBA + i);
            String stringLBA = currentLBA.toString();
            stringLBA.getBytes(0, stringLBA.length(), byteData, 0);
            byteBuffer.position(i * 512);
            byteBuffer.put(byteData);
            sectorNumber += 1;
        }
    }

    /**
     * Записывает в начало каждого сектора десятичное представление его LBA.
     * Для следующего LBA увеличивается только последняя цифра, а при
     * переходе через десяток число записывается заново целиком.
     */
    private void FillByteBufferWithLBANumberOnly(CopyBuffer copyBuffer, long LBA, int LBCount)
    {
        ByteBuffer byteBuffer = copyBuffer.ByteBuffer();

        // Sized for the digits of LBA+LBCount, one past the last LBA written.
        int maxBytesCount = Helper.CalculateNumberCount(LBA + LBCount); // находим количество байтов
        byte[] byteData = new byte[maxBytesCount];
        for (int i = 0; i < LBCount; i++)
        {
            // Example from LBA 8 for 4 sectors: "8" is written whole, 9 bumps the last digit, 10
            // ends in 0 and is written whole, and 11 bumps its second digit.
            byte lastByte = (byte) (LBA % 10); // смотрим, заканчивается ли число на 0
            if (i == 0 || lastByte == 0)
            {
                Helper.ConvertLongToStringBytes(LBA, byteData); //если число заканчивается на 0 или это самое первое число, то просто перезаписываем
            }
            else
            {
                int bytesCount = Helper.CalculateNumberCount(LBA); // находим количество байтов для текущего LBA
                byteData[bytesCount - 1] += 1; // прибавляем к последнему байту единицу
            }
            byteBuffer.position(i * 512);
            byteBuffer.put(byteData, 0, byteData.length);
            LBA += 1;
        }
    }

    /**
     * Выполняет заполнение или стирание диска блоками, помещая результаты
     * записи в кэш.
     */
    private void Execute(ATADeviceLocation location)
            throws CopyBufferAllocationException, ATADeviceException
    {
        long currentLBA = __StartLBA;
        int blockSize = CalculateBlockSize(currentLBA);
        BlockOfSectors block = new BlockOfSectors(currentLBA, blockSize);

        // Each run starts with an empty cache and a fresh 40000 ms take-out window.
        __LBAToResultMap.clear();
        __LastTakeOutTime = System.nanoTime();
        boolean isDiskHangUp = false;

        __Disk.SetByteBufferUsageMode();


        __FillOrEraseBuffer.SetPatternType(__Type, __Pattern);

        // Each type writes what EraseWithPattern writes for it: NIST the pattern "00", DoD3 and
        // DoD7 their pattern, or fresh random bytes per block below when it is empty. Only
        // LBANumber and random fills rewrite the buffer per block.
        boolean isRandom = __Pattern.isEmpty() && (__Type == FillType.DoD3 || __Type == FillType.DoD7);
        if (__Type == FillType.LBANumber)
        {
            FillByteBufferWithLBANumber(__FillOrEraseBuffer.Buffer(),
                    block.LBA(), (int) block.LBCount(), 512);
        }
        else if (!isRandom)
        {
            Helper.FillCopyBufferWithPattern(__FillOrEraseBuffer.Buffer(),
                    block, 512, FillType.Pattern, (__Type == FillType.NIST) ? "00" : __Pattern);
        }

        try
        {
            //цикл заполнения или стирания
            while (true)
            {
                //выход, если достигнут конец
                if (IsEndReached(currentLBA))
                {
                    return;
                }
                //выход, если задание остановлено
                if (__Stopped)
                {
                    return;
                }

                if (__Type == FillType.LBANumber)
                {
                    FillByteBufferWithLBANumberOnly(__FillOrEraseBuffer.Buffer(),
                            currentLBA, blockSize);
                }
                else if (isRandom)
                {
                    Native.FillRandomly(__FillOrEraseBuffer.Buffer().ByteBuffer(), blockSize * 512);
                }

                if (__Stopped)
                {
                    return;
                }

                __Disk.Channel().EmulateBusy();

                long startTime = System.nanoTime();
                SCSIResultWithData res =
                        __Disk.WriteSectors(__FillOrEraseBuffer.Buffer(), (byte) 0,
                        location, currentLBA, blockSize, (byte) 0, 512);
                // Write time in ms is kept with the result. Example: 250,000,000 ns gives 250.
                int operationTime = (int) ((System.nanoTime() - startTime) / 1000000L);
                res.SetIntegerSubresult(operationTime);

                PutResultToCache(currentLBA, res);

                if (__Stopped)
                {
                    return;
                }

                currentLBA += blockSize;
                blockSize = CalculateBlockSize(currentLBA);


                //если результаты не забирают 40 с и больше - останавливаемся
                long currentTakeOutTime = System.nanoTime();
                // Checked only between writes, so the time of one long write also counts toward
                // the limit.
                int time = (int) ((currentTakeOutTime - __LastTakeOutTime) / 1000000);
                if (time >= ERASE_TAKEOUT_TIMEOUT)
                {
                    //прекратить выполнение
                    Stop();
                }
            }

        }
        finally
        {
            //в любом случае не забываем пометить, что диск больше не пишется
            __Disk.SetWritingMode(false);
            // The end marker, keyed EndLBA+1, is added on normal end, stop or exception. It is
            // skipped only if the cache is full once the task is stopped.
            __Disk.ClearByteBufferUsageMode();

            //помещаем результат, обозначающий конец стирания
            PutResultToCache(__EndLBA + 1, new SCSIResultWithData(SCSIResult.scsiOk, 0));
        }
    }

    /**
     * Выполняет заполнение или стирание диска.
     */
    @Override
    public void run()
    {
        try
        {
            ATADeviceLocation location = __Disk.Location();
            Execute(location);
        }
        catch (Exception e)
        {
            AtolaLogger.WriteError(e);
        }
    }

    /**
     * Останавливает работу задачи заполнения или стирания диска.
     */
    @Override
    public void Stop()
    {
        __Stopped = true;
    }

    /**
     * Возвращает результат записи блока с данным начальным LBA. Если результат
     * не пришёл, или был уже забран, возвращает null.
     */
    public SCSIResultWithData TakeOutResult(long LBA)
    {
        // Every call resets the timeout, even one that finds nothing, so polling alone keeps the
        // task running.
        __LastTakeOutTime = System.nanoTime();
        SCSIResultWithData result = __LBAToResultMap.get(LBA);
        if (result != null)
        {
            __LBAToResultMap.remove(LBA);
        }
        return result;
    }

    /**
     * Возвращает все результаты записи блоков в кэше.
     */
    public SCSIResultWithData[] TakeOutAllResults()
    {
        __LastTakeOutTime = System.nanoTime();
        Long LBA;
        SCSIResultWithData ataRes;
        int currentResultCount = 0;

        synchronized (__LBAToResultMap)
        {
            // Keys are copied first because entries are removed during the loop. Hashtable order
            // is unspecified, so results are not sorted by LBA.
            Object[] LBAs = __LBAToResultMap.keySet().toArray();
            ArrayList<SCSIResultWithData> result = new ArrayList<SCSIResultWithData>(LBAs.length);

            for (int i = 0; i < LBAs.length; i++)
            {
                LBA = (Long) LBAs[i];
                ataRes = __LBAToResultMap.get(LBA);
                // Each result carries its block's first LBA so the caller can match it.
                ataRes.SetLongResult(LBA);
                result.add(ataRes);
                currentResultCount++;

                __LBAToResultMap.remove(LBA);

                //чтобы не забирать за раз больше максимального числа результатов
                if (currentResultCount >= ERASE_TAKEOUT_MAX_RESULT_COUNT)
                {
                    // At most 1000 results per call. The rest stay for the next call.
                    break;
                }
            }
            return (SCSIResultWithData[]) Helper.ConvertToArray(result, SCSIResultWithData.class);
        }
    }
}
