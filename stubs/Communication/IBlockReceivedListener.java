// Stand-in for the Communication library's IBlockReceivedListener: takes blocks read in cache.
package Communication;

import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;

public interface IBlockReceivedListener {

	void Received(CopyBuffer buffer, BlockOfSectors block);
}
