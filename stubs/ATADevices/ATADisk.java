// Stand-in for the ATADevices library's ATADisk: a disk that reads and writes the image file of its channel.
package ATADevices;

import ATADevices.Enums.ATADiskMode;
import ATADevices.Enums.ATAIdentifyStatus;
import ATADevices.Enums.IOMode;
import ATADevices.Enums.ReadingState;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import Communication.IBlockReceivedListener;

import Hashing.HashType;

import atadevices.Enums.ATADeviceLocation;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.EncodableDigest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ATADisk extends ATADevice implements ISCSI {
	private static volatile CopyBuffer __ReadBufferToBeSent;

	private volatile SCSIResult __LastReadResult = SCSIResult.scsiOk;

	// Reading into the cache: planned blocks {LBA, LBCount, bytesPerLB} and the blocks read.
	private final ConcurrentLinkedQueue<long[]> __Plan = new ConcurrentLinkedQueue<>();
	private final ConcurrentHashMap<BlockOfSectors, CopyBuffer> __ReadCache = new ConcurrentHashMap<>();
	private IBlockReceivedListener __BlockReadInCacheListener;

	// Disk-to-disk copy: on the source the mode, targets, pattern, digest and the targets' write
	// results; on a target the blocks to write and the source they came from.
	private ATAController[] __Controllers;
	private EnumSet<ATADiskMode> __Modes = EnumSet.of(ATADiskMode.Standard);
	private byte __ImagingTargetMask;
	private String __UnreadablePattern = "00";
	private HashType __HashType = HashType.htMD5;
	private Digest __Digest;
	private final ArrayList<SCSIResultWithData> __WritingResults = new ArrayList<>();
	private final ConcurrentHashMap<BlockOfSectors, byte[]> __SectorsToWrite = new ConcurrentHashMap<>();
	private ATADisk __CopySource;

	// Signature finder: null when disabled.
	private ArrayList<byte[]> __Signatures;
	private HashMap<BlockOfSectors, Integer> __SignatureResults = new HashMap<>();

	public ATADisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] deviceInfo) {
		super(channel, location, osDeviceId, deviceInfo);
	}

	public String ToModelString() {
		return __Channel.Model() + ", " + SectorCount() + " sectors";
	}

	public long SectorCount() {
		return __Channel.SectorCount();
	}

	@Override
	public void Stop() {
		ClearCaches();
	}

	// Power and state

	public void SetPower(boolean on) {
		__Channel.SetPower(on);
	}

	public ATAResult WaitRDY(int timeoutMs) {
		if (__Aborted) {
			return ATAResult.ataUserAborted;
		}
		return __Channel.Powered() ? ATAResult.ataOk : ATAResult.ataRDYTimeout;
	}

	public ATAStatus ReadStatusImmediate() {
		return __Channel.ReadStatusImmediate(__Location);
	}

	public ATAIdentifyStatus RecoverDiskForLinux(boolean b) {
		return __Channel.IdentifyDevice(__Location, 0).Status();
	}

	public void RegisterInLinuxWithoutClearingCache(boolean b) {
		__RegisteredInOS = true;
	}

	public void RunAutoRecoveryIfTimeout(boolean b) {
		__Channel.Reset(__Location);
	}

	// Reads and writes always go through the buffers' arrays, so the modes change nothing here.
	public void SetByteBufferUsageMode() {
	}

	public void ClearByteBufferUsageMode() {
	}

	public void SetWritingMode(boolean writing) {
	}

	// SCSI

	public byte[] Inquiry(byte LUN, ATADeviceLocation location, byte pageCode, short allocationLength, byte control) throws ATADeviceException {
		if (!__Channel.Powered()) {
			throw new ATADeviceException("INQUIRY timed out: " + __Channel + " is powered off");
		}
		// Standard inquiry data: direct-access device, SPC-3, 31 more bytes, vendor, product, revision.
		byte[] data = new byte[36];
		data[2] = 0x05;
		data[3] = 0x02;
		data[4] = 31;
		byte[] text = String.format("%-8s%-16.16s%-4s", "ATA", __Channel.Model(), "1.0").getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(text, 0, data, 8, text.length);
		return Arrays.copyOf(data, Math.min(data.length, allocationLength & 0xFFFF));
	}

	public SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation location, byte control, long LBA) {
		if (!__Channel.Powered()) {
			return new SCSIResultWithData(SCSIResult.scsiTimeout, 0);
		}
		SCSIResultWithData result = new SCSIResultWithData(SCSIResult.scsiOk, 8);
		result.SetLongResult(SectorCount() - 1);
		result.SetIntegerSubresult(ATAChannel.SECTOR_SIZE);
		return result;
	}

	// Verify

	public ATAResultWithData ReadVerify(ATADeviceLocation location, long LBA, short count, int timeout) {
		long start = System.nanoTime();
		if (__Aborted) {
			return new ATAResultWithData(ATAResult.ataUserAborted, 0);
		}
		if (!__Channel.Powered()) {
			return new ATAResultWithData(ATAResult.ataRDYTimeout, 0);
		}
		// A sector count of 0 means 65536, as in the 48-bit commands.
		int sectors = count == 0 ? 65536 : count & 0xFFFF;
		long bad = __Channel.Transfer(false, LBA, sectors, ATAChannel.SECTOR_SIZE, null);
		ATAResultWithData result = new ATAResultWithData(bad < 0 ? ATAResult.ataOk : ATAResult.ataERR, (System.nanoTime() - start) / 1000);
		if (bad >= 0) {
			result.SetLBA(bad);
		}
		return result;
	}

	@Override
	public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) {
		return ReadVerify(location, LBA, LBCount, 0);
	}

	// Reading

	/**
	 * Reads LBCount sectors into data. A read stops at the first unreadable sector (scsiError,
	 * LongResult = that LBA) and the bytes after it are zero, or, given a pattern, each unreadable
	 * sector holds the pattern and the readable ones their data.
	 */
	private SCSIResultWithData ReadBlock(byte[] data, long LBA, int LBCount, int bytesPerLB, String unreadablePattern) {
		SCSIResultWithData result;
		if (__Aborted) {
			result = new SCSIResultWithData(SCSIResult.scsiAborted, 0);
			Arrays.fill(data, 0, LBCount * bytesPerLB, (byte) 0);
		} else if (!__Channel.Powered()) {
			result = new SCSIResultWithData(SCSIResult.scsiTimeout, 0);
		} else {
			long bad = __Channel.Transfer(false, LBA, LBCount, bytesPerLB, data);
			int good = bad < 0 ? LBCount : (int) (bad - LBA);
			FindSignatures(data, LBA, good, bytesPerLB);
			if (bad < 0) {
				result = new SCSIResultWithData(SCSIResult.scsiOk, LBCount * bytesPerLB);
			} else {
				result = new SCSIResultWithData(SCSIResult.scsiError, good * bytesPerLB);
				result.SetLongResult(bad);
				Arrays.fill(data, good * bytesPerLB, LBCount * bytesPerLB, (byte) 0);
				// A range past the end is refused whole, as in Standard mode.
				for (int i = good; unreadablePattern != null && LBA + LBCount <= SectorCount() && i < LBCount; i++) {
					if (__Channel.FirstUnreadable(LBA + i, 1) >= 0) {
						Helper.FillByteDataWithPattern(ByteBuffer.wrap(data, i * bytesPerLB, bytesPerLB).slice(), unreadablePattern, 1, bytesPerLB);
					} else {
						__Channel.Read(LBA + i, data, i * bytesPerLB, bytesPerLB);
					}
				}
			}
		}
		__LastReadResult = result.SCSIResult();
		return result;
	}

	private CopyBuffer ReadToBuffer(long LBA, int LBCount, int bytesPerLB, String unreadablePattern) {
		CopyBuffer buffer = CopyBufferManager.Instance().Allocate(LBCount * bytesPerLB);
		buffer.SetResult(ReadBlock(buffer.ByteData(), LBA, LBCount, bytesPerLB, unreadablePattern));
		return buffer;
	}

	/**
	 * In disk-to-disk copy mode the data goes to the targets and the digest, and only the result
	 * comes back.
	 */
	public CopyBuffer ReadSectors(long LBA, int LBCount, int bytesPerLB, IOMode mode, int timeOut, boolean runRecoveryIfTimeout, boolean b) {
		boolean copying = IsInDiskToDiskCopyMode();
		CopyBuffer buffer = ReadToBuffer(LBA, LBCount, bytesPerLB, copying ? __UnreadablePattern : null);
		if (copying) {
			HandBlockToTargets(buffer, LBA, LBCount, bytesPerLB);
			CopyBufferManager.Instance().Free(buffer);
			buffer = new CopyBuffer(buffer.Result());
		}
		__ReadBufferToBeSent = buffer;
		return buffer;
	}

	public static CopyBuffer ReadBufferToBeSent() {
		return __ReadBufferToBeSent;
	}

	public CopyBuffer ReadSectorsIgnoringDiskMode(long LBA, int LBCount, IOMode mode, int timeOut) {
		return ReadToBuffer(LBA, LBCount, ATAChannel.SECTOR_SIZE, null);
	}

	public SCSIResult GetLastReadResult() {
		return __LastReadResult;
	}

	// Reading into the cache

	public IBlockReceivedListener BlockReadInCacheListener() {
		return __BlockReadInCacheListener;
	}

	public void SetBlockReadInCacheListener(IBlockReceivedListener listener) {
		__BlockReadInCacheListener = listener;
	}

	/**
	 * Adds the block to the plan; with runImmediately the planned blocks are read at once, in
	 * order, and each is handed to the listener (cached when there is none).
	 */
	public boolean PlanReadingInCache(boolean runImmediately, ATADeviceLocation location, long LBA, int LBCount, int bytesPerLB, IOMode mode, int timeout, boolean runRecoveryIfTimeout) {
		__Plan.add(new long[] { LBA, LBCount, bytesPerLB });
		long[] block;
		while (runImmediately && (block = __Plan.poll()) != null) {
			CopyBuffer buffer = ReadToBuffer(block[0], (int) block[1], (int) block[2], null);
			if (__BlockReadInCacheListener != null) {
				__BlockReadInCacheListener.Received(buffer, new BlockOfSectors(block[0], block[1]));
			} else {
				CacheBlock(new BlockOfSectors(block[0], block[1]), buffer);
			}
		}
		return true;
	}

	public void PerformReadingInCache(int timeout) {
		long[] block;
		while ((block = __Plan.poll()) != null) {
			CacheBlock(new BlockOfSectors(block[0], block[1]), ReadToBuffer(block[0], (int) block[1], (int) block[2], null));
		}
	}

	private void CacheBlock(BlockOfSectors block, CopyBuffer buffer) {
		CopyBuffer replaced = __ReadCache.put(block, buffer);
		if (replaced != null) {
			CopyBufferManager.Instance().Free(replaced);
		}
	}

	// Reads are done by the time PerformReadingInCache returns.
	public ReadingState WaitReadingWithRarePowerChecks() {
		return __Channel.Powered() ? ReadingState.Finished : ReadingState.SourcePoweredOff;
	}

	public CopyBuffer TakeBlockFromReadCache(BlockOfSectors block) {
		return __ReadCache.remove(block);
	}

	public void ClearCaches() {
		__Plan.clear();
		for (BlockOfSectors block : __ReadCache.keySet()) {
			CopyBuffer buffer = __ReadCache.remove(block);
			if (buffer != null) {
				CopyBufferManager.Instance().Free(buffer);
			}
		}
	}

	public void FreeAllCopyBuffers() {
		ClearCaches();
	}

	// Writing

	private SCSIResultWithData WriteBlock(byte[] data, long LBA, int LBCount, int bytesPerLB) {
		if (__Aborted) {
			return new SCSIResultWithData(SCSIResult.scsiAborted, 0);
		}
		if (!__Channel.Powered()) {
			return new SCSIResultWithData(SCSIResult.scsiTimeout, 0);
		}
		long bad = __Channel.Transfer(true, LBA, LBCount, bytesPerLB, data);
		if (bad < 0) {
			return new SCSIResultWithData(SCSIResult.scsiOk, LBCount * bytesPerLB);
		}
		SCSIResultWithData result = new SCSIResultWithData(SCSIResult.scsiError, 0);
		result.SetLongResult(bad);
		return result;
	}

	/**
	 * An empty data array writes the block a copy source handed over for this LBA and count; its
	 * result goes to the source's FlushDiskToDiskCopyModeState. Other data shorter than the block
	 * is refused.
	 */
	public SCSIResultWithData WriteSectors(byte[] data, long LBA, int LBCount, int bytesPerLB) throws ATADeviceException {
		if (data.length > 0) {
			if (data.length < LBCount * bytesPerLB) {
				throw new ATADeviceException("WRITE refused: " + data.length + " bytes for " + LBCount + " sectors");
			}
			return WriteBlock(data, LBA, LBCount, bytesPerLB);
		}
		byte[] pending = __SectorsToWrite.remove(new BlockOfSectors(LBA, LBCount));
		if (pending == null) {
			return new SCSIResultWithData(SCSIResult.scsiError, 0);
		}
		SCSIResultWithData result = WriteBlock(pending, LBA, LBCount, bytesPerLB);
		result.SetLongResult(LBA);
		result.SetIntegerSubresult(LBCount);
		synchronized (__CopySource.__WritingResults) {
			__CopySource.__WritingResults.add(result);
		}
		return result;
	}

	public SCSIResultWithData WriteSectors(CopyBuffer buffer, byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB) {
		return WriteBlock(buffer.ByteData(), LBA, LBCount, bytesPerLB);
	}

	// Disk-to-disk copy

	public void SetControllers(ATAController[] controllers) {
		__Controllers = controllers;
	}

	public void InitializeImagingParameters(EnumSet<ATADiskMode> modes, byte targetIndexMask, String unreadableSectorsPattern, boolean calculateChecksum, HashType hashType) {
		__Modes = EnumSet.copyOf(modes);
		__ImagingTargetMask = targetIndexMask;
		__UnreadablePattern = unreadableSectorsPattern;
		__HashType = hashType;
		__Digest = calculateChecksum ? hashType.NewDigest() : null;
		synchronized (__WritingResults) {
			__WritingResults.clear();
		}
		MarkTargets();
	}

	public boolean IsInDiskToDiskCopyMode() {
		return __Modes.contains(ATADiskMode.DiskToDiskCopy);
	}

	public void ChangeDiskMode(EnumSet<ATADiskMode> modes) {
		__Modes = EnumSet.copyOf(modes);
		MarkTargets();
	}

	public void ChangeDiskToDiskCopyUnreadablePattern(String pattern) {
		__UnreadablePattern = pattern;
	}

	public byte ImagingTargetMask() {
		return __ImagingTargetMask;
	}

	public void SetImagingTargetMask(byte mask) {
		__ImagingTargetMask = mask;
		MarkTargets();
	}

	// Channels of the SATA controller; bit i of a target mask names channel i.
	private ArrayList<ATAChannel> SATAChannels() {
		for (ATAController controller : __Controllers == null ? new ATAController[0] : __Controllers) {
			if (controller.FriendlyName().contains("SATA")) {
				return controller.Channels();
			}
		}
		return new ArrayList<>();
	}

	private void MarkTargets() {
		ArrayList<ATAChannel> channels = SATAChannels();
		for (int i = 0; i < channels.size() && i < 8; i++) {
			if (channels.get(i) != __Channel) {
				channels.get(i).SetTarget(IsInDiskToDiskCopyMode() && (__ImagingTargetMask >> i & 1) != 0);
			}
		}
	}

	public ATADisk[] GetTargetDisks(byte mask) {
		ArrayList<ATADisk> result = new ArrayList<>();
		ArrayList<ATAChannel> channels = SATAChannels();
		for (int i = 0; i < channels.size() && i < 8; i++) {
			if ((mask >> i & 1) != 0 && channels.get(i) != __Channel) {
				result.add((ATADisk) channels.get(i).MasterDevice());
			}
		}
		return result.toArray(new ATADisk[0]);
	}

	// A block read in copy mode (unreadable sectors hold the pattern) goes to the digest and, as
	// a block to write, to each target.
	private void HandBlockToTargets(CopyBuffer buffer, long LBA, int LBCount, int bytesPerLB) {
		SCSIResult result = buffer.Result().SCSIResult();
		if (result != SCSIResult.scsiOk && (result != SCSIResult.scsiError || LBA + LBCount > SectorCount())) {
			return;
		}
		byte[] data = Arrays.copyOf(buffer.ByteData(), LBCount * bytesPerLB);
		if (__Digest != null) {
			__Digest.update(data, 0, data.length);
		}
		for (ATADisk target : GetTargetDisks(__ImagingTargetMask)) {
			target.__CopySource = this;
			target.__SectorsToWrite.put(new BlockOfSectors(LBA, LBCount), data);
		}
	}

	public void RemoveBlockFromSectorsToWrite(long LBA, int LBCount) {
		__SectorsToWrite.remove(new BlockOfSectors(LBA, LBCount));
	}

	public SCSIWritingResultSet FlushDiskToDiskCopyModeState() {
		synchronized (__WritingResults) {
			SCSIWritingResultSet result = new SCSIWritingResultSet(false, __WritingResults.toArray(new SCSIResultWithData[0]));
			__WritingResults.clear();
			return result;
		}
	}

	public byte[] GetChecksumCalculationState() {
		return __Digest == null ? new byte[0] : ((EncodableDigest) __Digest).getEncodedState();
	}

	public void UpdateChecksumCalculationState(byte[] state) {
		__Digest = __HashType.NewDigest(state);
	}

	@Override
	public byte[] StopDiskToDiskCopying() {
		byte[] result = new byte[0];
		if (__Digest != null) {
			result = new byte[__Digest.getDigestSize()];
			__Digest.doFinal(result, 0);
			__Digest = null;
		}
		__Modes = EnumSet.of(ATADiskMode.Standard);
		MarkTargets();
		return result;
	}

	// Signature finder

	/**
	 * The tree is a list of signatures, each one length byte then its bytes; signature i is found
	 * in a sector that begins with it.
	 */
	public synchronized void EnableSignatureFinder(byte[] signatureTree) {
		__Signatures = new ArrayList<>();
		for (int i = 0; i < signatureTree.length; i += 1 + (signatureTree[i] & 0xFF)) {
			__Signatures.add(Arrays.copyOfRange(signatureTree, i + 1, i + 1 + (signatureTree[i] & 0xFF)));
		}
	}

	public synchronized void DisableSignatureFinder() {
		__Signatures = null;
	}

	public synchronized HashMap<BlockOfSectors, Integer> FlushSignatureFinderResults() {
		HashMap<BlockOfSectors, Integer> result = __SignatureResults;
		__SignatureResults = new HashMap<>();
		return result;
	}

	private synchronized void FindSignatures(byte[] data, long LBA, int LBCount, int bytesPerLB) {
		for (int sector = 0; __Signatures != null && sector < LBCount; sector++) {
			for (int i = 0; i < __Signatures.size(); i++) {
				byte[] signature = __Signatures.get(i);
				int offset = sector * bytesPerLB;
				if (signature.length <= bytesPerLB && Arrays.equals(data, offset, offset + signature.length, signature, 0, signature.length)) {
					__SignatureResults.put(new BlockOfSectors(LBA + sector, 1), i);
					break;
				}
			}
		}
	}
}
