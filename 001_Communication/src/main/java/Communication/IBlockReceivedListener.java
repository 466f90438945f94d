/*
 * Callback that receives a block together with its transfer source and copy buffer.
 */
package Communication;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.TransferSource;

public interface IBlockReceivedListener {
    public void Received(final TransferSource source, final CopyBuffer buffer, final Block block);
}
