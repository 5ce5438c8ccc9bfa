/*
 * Reads the link's input stream on its own thread and assembles each piece from a fixed-size
 * header followed by a body whose length the header gives. Each complete piece goes to putPkg,
 * which counts the pieces of a batch and, when the last one arrives, hands the decoded message
 * codes to the Logger link. While connected, run also sends keep-alive pings after idle periods
 * and drops the link when they go unanswered. On reconnect it resets the assembly state and asks
 * the server to resume after lastPacketId.
 */
package garmelix.link;

import java.io.IOException;
import java.io.InputStream;

import garmelix.Main2;
import garmelix.common.Action;
import garmelix.common.Strings;
import garmelix.game.model.ItemRegistry;
import garmelix.battle.GameCanvas;
import garmelix.net.protocol.MessageCodes;
import garmelix.net.protocol.OrderRequest;
import garmelix.link.protocol.PacketCodec;
import garmelix.net.Logger;

/**
 * Будет отдельным треадом для чтения сетки, простого ввода-вывода
 */

public final class PacketReader implements Runnable
{
	private InputStream input;

	/**
	 * Holds one piece, with the header at offset 0 and the body right after it; run drops the link
	 * rather than read a body that would not fit.
	 */
	private byte[] buffer;

	public short packetId;

	/**
	 * Pings sent since bytes last arrived; each one pushes the next ping deadline out by another
	 * pingInterval.
	 */
	private byte idleCount;

	private long lastActivityTime;

	public int bytesReceived;

	public boolean reading = false;

	private boolean idle = true;

	private Thread thread;

	/**
	 * Pieces still expected in the current batch; zero means the next piece starts a new batch.
	 */
	private byte pendingCount;

	/**
	 * Id of the last fully handled batch, sent with the resume request after a reconnect.
	 */
	private short lastPacketId;
	private final Logger link;

	public PacketReader(Logger link, InputStream input)
	{
		this.link=link;

		packetId = 0;
		reading=false;
		bytesReceived = 0;
		idle = true;

		pendingCount = 0;
		buffer = new byte[Logger.payloadSize()+10];    ///  for 100% guarantee
	}

    /**
     * Only the first call starts the reader thread; later calls just swap the stream the running
     * thread reads from.
     */
    public final void setInput(InputStream input)
	{
		this.input = input;
		if (thread == null)
        {
			thread = new Thread(this);
			thread.start();
		}
    }

	// читаем данные из входного буфера кэша чтения (оверхедные пакетики)
	private short readChunk(int p, int si)
	{
		link.ensureConnection();
		if (!Logger.isConnected(link))
		{
			return 0;
		}
		int i = 0;
		try
		{
			if (this.input.available() > 0)
			{
				i = (short)this.input.read(buffer, p, si);
			}
		}
		catch (IOException e)
		{
			Logger.log("readData: " + e.getMessage(), false);
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
			Logger.log(e.getMessage());
		}

		return (short)i;
	}

	public final void run()
	{
		int command = 0;
		short p = 0,d;

		short si = Logger.headerSize;
        // Polls every 200 ms until the app exits or the link stops or starts closing.
        while (!Main2.exiting && Logger.isRunning(link) && !Logger.isClosing(link))
		{
			try
			{
				Thread.sleep(200);
				if (link.reconnecting)
                {
					link.reconnect();
					// a new stream starts at a piece's header, and its pings count from now
					p = 0;
					si = Logger.headerSize;
					command = 0;
					pendingCount = 0;
					idleCount = 0;
					lastActivityTime = System.currentTimeMillis();

					// The resume request carries the player id and lastPacketId so the server can
					// continue after the last handled batch.
					if (link.ensureConnection())
					{
						OrderRequest request = new OrderRequest(MessageCodes.codes[55]);
						request.writeInt(ItemRegistry.instance.playerId);
						request.writeShort(lastPacketId);
						link.send(request);
					}
					else
					{
						Logger.countRetry(link);
					}
					// After maxRetries failed attempts the user gets a dialog whose confirm
					// restarts the app, and reconnecting is cleared so this branch stops;
					// otherwise it waits 5 s before the next try.
					if (Logger.retryCount(link)>Logger.maxRetries)
                    {
						// кончаем коннект
                        Action doRestart = new ReconnectTask(this);
						GameCanvas.showDialog(Strings.get(29), Strings.get(31), doRestart);
                        link.reconnecting = false;
                    }
					else
					{
						Thread.sleep(5000);
					}
                }

				if (Logger.isConnected(link) && !link.reconnecting)
				{
					// если была работа ранее
					if (!this.idle)
					{
						long time = System.currentTimeMillis();
						// Ping deadlines grow linearly: with pingInterval 10, the first ping goes
						// out after 10 s of silence and the second after 20 s, until idleCount
						// passes maxRetries and the connection is dropped.
						if ((time - this.lastActivityTime) > (this.idleCount + 1) * Logger.pingInterval * 1000 && ItemRegistry.instance != null)
						{
							if (this.idleCount > Logger.maxRetries)
							{
								// признаем что коннекта у нас нет
								Logger.dropConnection(this.link);
							}
							else
							{
								++this.idleCount;
								this.link.send(new OrderRequest(MessageCodes.codes[54],(short)0,(short)0));
							}
						}
					}
				}

				// Keeps reading while bytes are waiting; each call asks for si bytes, which is
				// what is still missing from the current header or body.
				while (this.input!=null && (d = readChunk(p, si)) > 0 && Logger.isConnected(link))
				{
					this.lastActivityTime = System.currentTimeMillis();
					this.idle = false;
					this.idleCount = 0;
					p += d;
					// прогресс
					bytesReceived += d;
					reading = true;
					// In header mode, once p reaches headerSize, bytes 0–1 give packetId and bytes
					// 4–5 the body length, each big-endian with the top bit masked, so 0x01 0x2C
					// reads as 300; a length that will not fit after the header drops the link and
					// restarts at a header.
					if (command == 0)
					{
						// A short header read shrinks si to the bytes still missing, e.g.
						// headerSize 8 with 3 bytes read leaves si 5 and p 3.
						if (d != Logger.headerSize)
						{
							si = (short)(si - d);
						}
						// если считали начальный пакет
						if (p == Logger.headerSize)
						{
							// определяем номер пакета
							packetId = (short)(((buffer[0] & 0x7f) << 8) | (buffer[1] & 0xff));

							// из тех же исходных байтов определяем и размер пакета
							si = (short)(((buffer[4] & 0x7f) << 8) | (buffer[5] & 0xff));

							// размер не помещается в буфер -- поток рассинхронизирован
							if (si > buffer.length - p)
							{
								Logger.dropConnection(this.link);
								p = 0;
								si = Logger.headerSize;
								command = 0;
								break;
							}
							
							// Body mode: each read lowers si until the whole body is in.
							command = 1;
						}
					}
					else
					{
						// иначе вынимаем данные пакета
						si = (short)(si - d);
						// When si reaches 0 the full body is in buffer, so it is handled before p
						// and si are reset for the next header.
						if (si ==0)
						{
							// если все прочитали
							putPkg();
							// сбрасываем все
							p = 0;
							si = Logger.headerSize;
							command = 0;
						}
					}
					Thread.sleep(100);
				}
				reading = false;
			}
			catch (Exception e)
			{
				Logger.log("inputRun "+e.toString());
			}
			catch (Error e)
			{
				Logger.log(e.getMessage());
			}
		}

		// Clearing thread lets a later setInput start a new reader.
		thread = null;
	}

	/**
	 * Runs once per complete piece. The piece count read from the first piece of a batch sets
	 * pendingCount and each piece lowers it; only at 0 are the message and awaited codes acted on.
	 */
	private synchronized void putPkg()
	{
		try
		{
			int piecesCount = Logger.readPiecesCount(buffer);

			if (pendingCount == 0)
			{
				pendingCount = (byte)piecesCount;
			}

			PacketCodec.decode(buffer);

			pendingCount--;

			PacketCodec.messageCode();

			short reportCode = MessageCodes.codes[16];

			// прогресс ожидаемого ответа
			if (reportCode == Logger.outbox.waitCode && Logger.outbox.sentAt > 0L)
            {
                Logger.outbox.sentAt = System.currentTimeMillis();

                // Example: 4 pieces with 1 still pending gives (4-1)*100/4 = 75.
                int percentDone = (piecesCount - pendingCount) * 100 / piecesCount;

                GameCanvas.setProgress((short)percentDone);
			}

			// если все принято (вся пачка пакетов)
			if (pendingCount == 0)
            {
                // поехали дальше -- реагируем на пакеты
                try
                {
                    GameCanvas canvas = GameCanvas.canvas;
                	boolean isTimeDisplayed = canvas.isTimeShown();
                    short messageCode = PacketCodec.messageCode();
					short awaitedCode = PacketCodec.awaitedCode();
					MessageCodes.reset();
						
					// если сообщение успешно обработано - сбрасываем время покоя
					if (link.handleMessage(messageCode))
					{
						link.resetIdleTime();
					}

					// и наконец если в пакете пришла команда для игры 
					if (awaitedCode != 0)
					{
						link.awaitReply(awaitedCode, isTimeDisplayed);
					}
				}
				catch (Exception e)
				{
					Logger.log("compileGameCommand: "+e.getMessage());
				}
				
				// Kept as the resume point sent after a reconnect.
				lastPacketId = packetId;
				packetId = 0;
            }
		}
		catch (Exception e)
		{
			Logger.log("putPkg "+e.getMessage());
		}
	}

	/**
	 * Zeroes every byte of the receive buffer in place.
	 */
	static void clearBuffer(PacketReader input)
	{
		if (input.buffer != null)
        {
			for (int i = 0; i < input.buffer.length ; i++)
            {
				input.buffer[i] = 0;
			}
		}
	}

	static void resetState(PacketReader input)
	{
	}
}
