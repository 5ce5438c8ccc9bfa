/*
 * Sends queued requests on its own thread, splitting each into packets of at most payloadSize
 * bytes, each preceded by a header with sequence number, packet count, packet index and length.
 * enqueue puts request bytes into the chunks slot array, growing it by five when full, and run
 * drains slots in order; both lock marker so queue indices and send progress change together. A
 * chunk whose send fails midway keeps packetsSent and chunkOffset, so the next pass resumes at the
 * same packet, and sequence advances only after a whole chunk has gone out.
 */
package garmelix.link;

import java.io.IOException;
import java.io.OutputStream;

import garmelix.Main2;
import garmelix.net.protocol.OrderRequest;
import garmelix.net.Logger;

/**
 * Будет отдельным треадом для записи,простой поток записи в буфер кэша (оверхедные пакетики)
 */

public final class PacketWriter implements Runnable
{
	/**
	 * Queue slots, each holding one request's bytes or null once sent; they start as five empty
	 * arrays, which the send loop clears as too short.
	 */
	private byte[][] chunks;

	private int totalSent;

	public int bytesQueued,chunksQueued;

	// only for update when chunk sent
	private int chunkOffset;

	/**
	 * Slot being sent; -1 means search again for the first non-null slot.
	 */
	private int readIndex;

	private int writeIndex;
	private String marker;

	/**
	 * Packets of the current chunk already sent; together with chunkOffset it lets a failed send
	 * resume.
	 */
	private int packetsSent;

	private Thread thread;

	/**
	 * Chunks enqueued but not fully sent; the send loop runs only while this is above 0.
	 */
	private int pendingChunks;

	/**
	 * tempo output stream
	 */
	private OutputStream output;
	private final Logger link;
	private short sequence;

	public PacketWriter(Logger link, OutputStream output)
	{
		this.link=link;
		this.marker = new String(new byte[] { 1 });
		this.chunks = new byte[5][0];

		this.chunkOffset = 0;
		this.bytesQueued = 0;
		this.chunksQueued = 0;
		this.writeIndex = 0;
		this.packetsSent = 0;
		this.totalSent = 0;
		this.sequence = 1;
	}

    public final void setOutput(OutputStream output)
	{
		this.output = output;
		if (this.thread == null)
        {
			this.thread = new Thread(this);
			this.thread.start();
		}
    }

	/**
	 * Writes the header, then len bytes of the payload from off, then flushes; returns false when
	 * not connected or on an error, and an IOException also drops the connection.
	 */
	private boolean sendPacket(byte[] buf, byte[] bytes, int off, int len)
	{
		link.ensureConnection();
		if (Logger.isConnected(link))
		{
			try
			{
				this.output.write(buf);
				this.output.write(bytes, off, len);
				this.output.flush();
				return true;
			}
			catch (IOException e)
			{
				// free the recourses and connection status
				Logger.dropConnection(link);

				Logger.log("sendData "+e.getMessage(), false);
			}
			catch (Error e)
			{
				Logger.log(e.getMessage());
			}
		}
		return false;
	}

	public final void run()
	{
        while (!Main2.exiting && Logger.isRunning(link))
		{
			try
			{
				Thread.sleep(200);
            }
			catch (InterruptedException e)
			{
				Logger.log("Thread interrup: "+e.getMessage(), false);
			}
			boolean canClose=false;
			// Closing waits until no chunk is pending and every slot is null or empty, then closes
			// the link and ends the thread.
			if (Logger.isClosing(link))
			{
				canClose = (this.pendingChunks <= 0);
				if (canClose)
				{
					for (int i = 0; i < this.chunks.length; i++)
					{
						if (this.chunks[i] != null && this.chunks[i].length > 0)
						{
							canClose = false;
							break;
						}
					}
				}
				if (canClose)
				{
					link.close();
					break;
				}
			}
			if (this.pendingChunks > 0)
			{
				while(this.pendingChunks >0 && Logger.isConnected(link)
					&& !link.reconnecting)
				{
					// An index past the end or unset is found again from the first non-null slot,
					// with packet progress reset.
					if(this.readIndex >= this.chunks.length)
					{
						this.readIndex = -1;
					}
					if(this.readIndex < 0)
					{
						for (int i = 0; i < this.chunks.length; i++)
						{
							if (this.chunks[i] != null)
							{
								readIndex=i;
								break;
							}
						}
						this.packetsSent=0;
						this.chunkOffset=0;
					}
					if (this.readIndex < 0)
					{
						continue;
					}
					byte[] chunk= this.chunks[this.readIndex];

					if (chunk == null || chunk.length < Logger.headerSize)
					{
						// clear and skip
						this.chunks[this.readIndex] = null;
						this.readIndex ++;
						this.packetsSent = 0;
						this.chunkOffset = 0;

						continue;
					}

					// Bytes 2–3 of the request hold its body size; adding OrderRequest.headerSize
					// gives the bytes to send.
					short chunkMessageSize = (short)(((chunk[2] & 0xff) << 8) | (chunk[3] & 0xff));

					// payload data length
					short messageLength = (short)(chunkMessageSize+OrderRequest.headerSize);
					// number of packets to PEEL
					byte totalPackets = (byte)(chunk.length / Logger.payloadSize());
					// totalPackets is chunk.length divided by payloadSize, rounded up: 250 bytes
					// with payloadSize 100 give 3 packets of 100, 100 and 50 bytes when
					// messageLength is also 250.
					if (chunk.length % Logger.payloadSize() > 0)
					{
						totalPackets ++;
					}
					// the very data storage cache
					byte[] packetData = new byte[Logger.headerSize];
					short bytesSent=0;

					synchronized (this.marker)
					{
						// send as many as needed/possible
						while (this.packetsSent < totalPackets && Logger.isConnected(link))
						{
							int p = Logger.payloadSize();
							// The last packet carries only what remains of messageLength.
							if (messageLength - this.chunkOffset < Logger.payloadSize())
							{
								p = messageLength - this.chunkOffset;
							}
							Logger.writeHeader(packetData,this.sequence,totalPackets,(byte)this.packetsSent,(short)p);
							if (this.sendPacket(packetData, chunk, this.chunkOffset, p))
							{
								this.chunkOffset += p;
								bytesSent += (p+Logger.headerSize);
								this.packetsSent ++;
							}
							else
							{
								break;
							}
						}

						this.totalSent +=bytesSent;

						// all packets of the chunk were sent
						if (this.packetsSent == totalPackets)
						{
							this.chunks[this.readIndex] = null;
							this.readIndex ++;
							this.packetsSent = 0;
							this.chunkOffset = 0;
							this.pendingChunks --;
							this.sequence ++;
							if (this.sequence < 0)
							{
								this.sequence = 1;
							}
						}
					}
				}
			}
		}
		this.thread = null;
	}

	/**
	 * Null requests are ignored. The request's bytes go at writeIndex and count as pending; when
	 * the last slot is used the array grows by five with existing slots copied, so writeIndex
	 * always points at a valid slot.
	 */
	public final void enqueue(OrderRequest request)
	{
		synchronized (marker)
		{
			if (request != null)
			{
                // nothing is pending: start again at the first slot, where the writer looks next
                if (this.pendingChunks == 0)
                {
                    this.writeIndex = 0;
                    this.readIndex = -1;
                }
				this.chunks[this.writeIndex] = request.toBytes();
				this.chunksQueued ++;
				this.bytesQueued += this.chunks[this.writeIndex].length;

				this.writeIndex ++;

				if (this.writeIndex >= this.chunks.length)
				{
					{
						// there are pending buffers and we should extend
						byte[][] newbufs = new byte[this.chunks.length + 5][0];
						System.arraycopy(this.chunks, 0, newbufs, 0, this.chunks.length);

						this.chunks = newbufs;
					}
				}
				this.pendingChunks ++;
			}
		}
	}

	/**
	 * Returns the sequence number the next unsent chunk will carry.
	 */
	static short getSequence(PacketWriter signNet)
	{
		return signNet.sequence;
	}

}
