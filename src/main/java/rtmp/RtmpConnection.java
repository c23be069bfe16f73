package rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.stream.MediaData;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The implementation of the RTMP connection.
 */
public final class RtmpConnection implements ProtocolConnection
{
    /**
     * Receives the bytes the transport reports; the adapter holds the shared no-op instance until
     * configure installs an InputParser, and reset puts the no-op back.
     */
    interface InputHandler
    {
        // ---------------------------------------------------------------------
        // Actions
        // ---------------------------------------------------------------------

        void setPlayBuffer(final byte[] value);

        /**
         * available is the byte count the stream reported before the call; an InputParser reads at
         * most that many bytes in one call.
         */
        void readFrom(final InputStream input, final int available);
    }

    /**
     * Moves the control (priority) and data (normal) batches to the output stream on each flush.
     * Its query methods report per-stream queued bytes and timestamps; the Direct and Chained
     * schedulers hold no queue and keep NoOpScheduler's zero answers.
     */
    interface SendScheduler
    {
        // ---------------------------------------------------------------------
        // Queries
        // ---------------------------------------------------------------------

        int clearBuffer(final int streamId);

        int getTotalBufferSize();

        int getBufferTime(final int streamId);

        int getBufferSize(final int streamId);

        // ---------------------------------------------------------------------
        // Actions
        // ---------------------------------------------------------------------

        void setSendBandwidth(final int size);

        /**
         * priority and normal are null when no packet of that kind was queued since the last
         * flush; packetSize is the current outgoing chunk size.
         */
        void sendPackets(final OutputStream output, final Iterable<ChunkWriter> priority,
                         final Iterable<ChunkWriter> normal, final int packetSize) throws Exception;
    }

    /**
     * setListener stores this handler in place of a null listener.
     */
    private static final ProtocolConnection.ProtocolListener defaultHandler = NullProtocolConnection.NO_OP_HANDLER;

    /**
     * Fallback length for buffers requested under 2048 bytes, the initial size of sendBuffer, and
     * the lower bound accepted by setMaxPacketSize.
     */
    private static final int BUFFER_SIZE = 16384;

    /**
     * Shared by every instance as the adapter's starting value and the value reset puts back.
     */
    private static final InputHandler nullInputHandler = new NullInputHandler();

    private static final SendScheduler nullScheduler   = new NoOpScheduler();

    /**
     * Chunk stream ids for channel 0 by index: 0 for protocol control messages, 1 for commands and
     * shared objects, 2 for video and data, 3 for audio, as the send methods use them.
     */
    private static final int[] DEFAULT_CHUNK_IDS = {2, 3, 4, 5};

    /**
     * Needs at least four entries, because getChannelId indexes it up to 3.
     */
    private final int[] channelIds;

    /**
     * Null until connect; performHandshake, getState, getLayerInfo and the adapter's onConnected
     * and flushOutput dereference it.
     */
    private ConnectionParams connection = null;

    private TransportAdapter transport = null;

    /**
     * Holds per-chunk-stream headers, chunk sizes and counts; the send side (setLastHeader,
     * setPreviousHeader) and InputParser (readHeader, readableBytes, pushChunk) both work through
     * it.
     */
    private ChunkTracker chunkParser  = null;

    private ProtocolConnection.ProtocolListener eventHandler = null;

    /**
     * Read only by connect, which attaches it to the connection's bandwidth state; setting it
     * later does not reach that connection.
     */
    private BandwidthMonitor.BandwidthListener bandwidthListener = null;

    /**
     * Passed to every encode and decode call; close sets it to null.
     */
    private IObjectCreator objectCreator = null;

    private TypeRegistry amfEncoder = null;

    /**
     * Applies to the handshake only and is passed on in milliseconds.
     */
    private int timeoutSeconds     = 30; // the timeout amount, in seconds

    /**
     * A value of 0 or less turns off the idle check in onData.
     */
    private int idleTimeoutMillis  = -1; // the idle (max inactivity) timeout, in milliseconds

    /**
     * An incoming message whose declared length is larger stops parsing for that read with a
     * failure report.
     */
    private int maxPacketSize = 2 * 1024 * 1024;

    private boolean useMediaTimestamp = false;

    /**
     * Consulted only for the first media packet of a channel in streaming mode.
     */
    private boolean useZeroTimestamp = true;

    /**
     * Set by performHandshake; when true, the first media packet of each channel gets a new
     * timestamp.
     */
    private boolean streamingMode = false;

    /**
     * Null until performHandshake succeeds; getMediaTimestamp reads its bodyTimestamp.
     */
    private RtmpPacket handshake = null;

    /**
     * Base for the command timestamps from getTimeDelta; set by performHandshake and moved forward
     * by each delta handed out.
     */
    private long lastWriteTime = 0;

    /**
     * Starting scratch buffer for CommandPacket and SharedObjectPacket encoding; on overflow the
     * encoders retry with a larger local ByteArray and leave this field unchanged.
     */
    private ByteArray sendBuffer = new ByteArray(BUFFER_SIZE);

    // ----------------------
    // Initial configuration
    // ----------------------

    public RtmpConnection(final ObjectEncoding defaultEncoding, final int[] chunkStreamIds, final byte[] inputBuffer, final byte[] outputBuffer)
    {
        // The array reference is stored, so later changes to the caller's array change the chunk
        // stream ids used.
        channelIds   = chunkStreamIds;

        chunkParser  = new ChunkWindowTracker();
        // The adapter starts with the no-op input handler and scheduler; connect calls configure
        // to replace them.
        transport    = new TransportAdapter(inputBuffer, outputBuffer);
        eventHandler = defaultHandler;

        // Setup AMF
        amfEncoder = new TypeRegistry();
    }

    public RtmpConnection(final ObjectEncoding defaultEncoding, final int[] chunkStreamIds, final int inputBufferSize, final int outputBufferSize)
    {
        // Sizes under 2048 fall back to BUFFER_SIZE, so the no-argument constructor's (0, 0)
        // yields two 16384-byte arrays, while (4096, 1000) yields 4096 and 16384.
        this(defaultEncoding, chunkStreamIds, new byte[(inputBufferSize < 2048) ? BUFFER_SIZE : inputBufferSize],
                new byte[(outputBufferSize < 2048) ? BUFFER_SIZE : outputBufferSize]);
    }

    public RtmpConnection(final byte[] inputBuffer, final byte[] outputBuffer)
    {
        // Defaults to AMF3 and DEFAULT_CHUNK_IDS, the ids 2 to 5 for channel 0.
        this(ObjectEncoding.AMF3, DEFAULT_CHUNK_IDS, inputBuffer, outputBuffer);
    }

    public RtmpConnection(final int inputBufferSize, final int outputBufferSize)
    {
        this(ObjectEncoding.AMF3, DEFAULT_CHUNK_IDS, inputBufferSize, outputBufferSize);
    }

    public RtmpConnection()
    {
        this(0, 0);
    }

    public void setTimeout(final int timeoutSeconds)
    {
        // Zero or a negative value keeps the current setting, 30 unless it was changed earlier.
        this.timeoutSeconds = (timeoutSeconds > 0) ? timeoutSeconds : this.timeoutSeconds;
    }

    public void setIdleTimeout(final int idleTimeoutSeconds)
    {
        // Takes seconds and stores milliseconds, so 15 becomes 15000; 0 or a negative value
        // disables the idle check.
        this.idleTimeoutMillis = (idleTimeoutSeconds * 1000);
    }

    public void setMaxPacketSize(final int maxPacketSize)
    {
        // Values under 16384 reset to the 2 MiB default instead of being raised to the minimum:
        // 8000 gives 2097152, while 65536 is kept.
        this.maxPacketSize = (maxPacketSize < BUFFER_SIZE) ? (2 * 1024 * 1024) : maxPacketSize;
    }

    public void setUseMediaTimestamp(final boolean value)
    {
        // When true, later packets on a channel take data.timestamp if it is not negative; see
        // getMediaTimestamp.
        useMediaTimestamp = value;
    }

    public void setUseZeroTimestamp(final boolean value)
    {
        useZeroTimestamp = value;
    }

    public void setBandwidthListener(final BandwidthMonitor.BandwidthListener bandwidthListener)
    {
        // Must be set before connect to reach the connection's bandwidth state.
        this.bandwidthListener = bandwidthListener;
    }

    public void setObjectCreator(final IObjectCreator objectCreator)
    {
        this.objectCreator = objectCreator;
    }

    public void setListener(final ProtocolConnection.ProtocolListener eventHandler)
    {
        // Passing null restores the no-op handler.
        this.eventHandler = (eventHandler == null) ? defaultHandler : eventHandler;
    }

    public void connect(final ConnectionParams params) throws IOException
    {
        // The three parameters are read before the connection is stored; configure builds a new
        // InputParser and scheduler from them, replacing any earlier ones along with their state.
        transport.configure(params.getParameters().get("useTunneling"),
                params.getParameters().get("maxUploadBandwidth"),
                params.getParameters().get("IOTimeout"));

        connection = params; // initialize

        connection.getState().setListener(bandwidthListener);
        // Registers the adapter for the connection's callbacks; its onConnected, onData and
        // onError drive reading, flushing and warnings.
        connection.setListener(transport);
    }

    public void performHandshake(final boolean streamingMode, final Map<String, Object> flags) throws IOException
    {
        // Encryption is requested whenever the "__use_encryption__" key maps to a non-null value,
        // so a stored false also turns it on; the timeout is passed in milliseconds.
        handshake = HandshakeSelector.performSelected(streamingMode, (connection.getParameters().get("__use_encryption__") != null),
                connection.getInputStream(), connection.getOutputStream(), timeoutSeconds * 1000, flags);

        // Stored only after a handshake that did not throw, so a failure leaves the previous mode
        // in effect.
        this.streamingMode = streamingMode;

        // Keeping the cipher streams and setting the flag makes a later performHandshake request
        // encryption again.
        if (handshake.inChunkStream != null || handshake.outChunkStream != null)
        {
            connection.getParameters().put("__use_encryption__", true);
            connection.getParameters().put("__encryption_in__", handshake.inChunkStream);
            connection.getParameters().put("__encryption_out__", handshake.outChunkStream);
        }

        connection.close();

        // From here getTimeDelta measures command deltas, so the first timed command reports the
        // milliseconds since the handshake.
        lastWriteTime = System.currentTimeMillis(); // sync
    }

    public String getHost()
    {
        // Returns null before connect instead of failing, unlike getState.
        return (connection == null) ? null : connection.getHost();
    }

    // --------------
    // Monitoring
    // --------------

    public BandwidthMonitor getState()
    {
        // Needs connect to have run; before that, connection is null.
        return connection.getState();
    }

    public ProtocolLayerInfo getLayerInfo()
    {
        // Combines the connection's bandwidth state with the tracker's read and written counts.
        return ProtocolLayerInfos.fromMonitor(getState(), chunkParser.getReadCount(), chunkParser.getWrittenCount());
    }

    public int clearBuffer(final int streamId)
    {
        // Returns 0 for the Direct, Chained and no-op schedulers; for the queuing ones the value
        // is the timestamp sum from StreamBuffer.drain, not a byte count.
        return transport.clearBuffer(streamId);
    }

    public int getBufferTime(final int streamId)
    {
        // For the queuing schedulers this is the sum of header timestamps still queued for the
        // stream; otherwise it is 0.
        return transport.getBufferTime(streamId);
    }

    public int getBufferSize(final int streamId)
    {
        return transport.getBufferSize(streamId);
    }

    public int getTotalBufferSize()
    {
        // Sum of the queued messages' getChunkSize values not yet written, with chunk headers left
        // out.
        return transport.getTotalBufferSize();
    }

    // ---------------------------------------------------------------------------------
    // Action Methods
    // ---------------------------------------------------------------------------------

    public void sendChunkSize(final int chunkSize) throws IOException
    {
        // Protocol control packets share channelIds[0], message stream 0 and timestamp 0, and land
        // in the control batch because their type ids are neither 9 nor 22.
        final ChunkWriter.Header header = createHeader((byte) 1, channelIds[0]);

        writePacket(new IntChunk(header, chunkSize));
    }

    public void sendAcknowledgement(final long sequence) throws IOException
    {
        final ChunkWriter.Header header = createHeader((byte) 3, channelIds[0]);

        // The long is narrowed to int, so sequence numbers above 2147483647 go out wrapped into
        // the negative range.
        writePacket(new IntChunk(header, (int) sequence));
    }

    public void sendControl(final UserControlMessage ctrl) throws IOException
    {
        final ChunkWriter.Header header = createHeader((byte) 4, channelIds[0]);

        writePacket(new ControlChunk(header, ctrl));
    }

    public void sendWindowAcknowledgementSize(final int windowSize) throws IOException
    {
        final ChunkWriter.Header header = createHeader((byte) 5, channelIds[0]);

        writePacket(new IntChunk(header, windowSize));
    }

    public void sendPeerBandwidth(final int bandwidth) throws IOException
    {
        final ChunkWriter.Header header = createHeader((byte) 6, channelIds[0]);

        writePacket(new IntChunk(header, bandwidth));
    }

    public void sendAudio(final int channel, final int streamId, final MediaData data) throws IOException
    {
        // Index 3 is the audio slot: channelIds[3] on channel 0, otherwise 6 + 3 × channel + 2,
        // for example 11 for channel 1.
        final int channelId = getChannelId(channel, 3);

        ChunkWriter.Header header = null;

        // The header is built and recorded as the channel's last header under one lock, so
        // concurrent sendAudio and sendVideo calls see a consistent first-packet check in
        // getMediaTimestamp.
        synchronized (this)
        {
            header = createHeader((byte) 8, channelId, streamId, getMediaTimestamp(channelId, data));

            chunkParser.setLastHeader(header);
        }

        // Type 8 is not one of the data types in enqueue, so audio travels in the control batch
        // and goes out as priority, ahead of video queued for the same flush.
        writePacket(new MediaChunk(header, data));
    }

    public void sendVideo(final int channel, final int streamId, final MediaData data) throws IOException
    {
        // Index 2 is channelIds[2] on channel 0, or 10 for channel 1.
        final int channelId = getChannelId(channel, 2);

        ChunkWriter.Header header = null;

        synchronized (this)
        {
            header = createHeader((byte) 9, channelId, streamId, getMediaTimestamp(channelId, data));

            chunkParser.setLastHeader(header);
        }

        // Type 9 goes to the data batch, which the Throttled and Buffered schedulers send under
        // their byte budget.
        writePacket(new MediaChunk(header, data));
    }

    public void sendData(final int channel, final int streamId, final MediaData data) throws IOException
    {
        // Uses data.rtime unchanged and records no last header, so a data packet does not make
        // later video on the same chunk stream count as a repeat packet.
        final ChunkWriter.Header header = createHeader((byte) 22, getChannelId(channel, 2), streamId, data.rtime);

        writePacket(new MediaChunk(header, data));
    }

    public void sendNotify(final int channel, final int streamId, final Command command) throws IOException
    {
        // The timestamp comes from getTimeDelta, which yields 0 for a streamId above 0.
        final ChunkWriter.Header header = createHeader((byte) 17, getChannelId(channel, 1), streamId, getTimeDelta(streamId, command));

        // Type 17 takes the default branch of CommandPacket.encode, so the AMF3 argument decides
        // the encoding.
        writePacket(new CommandPacket(header, command, ObjectEncoding.AMF3));
    }

    public void sendSharedObject(final SharedObjectMessage so) throws IOException
    {
        // Always goes on channelIds[1] with stream 0 and timestamp 0, whatever channel the caller
        // uses for other messages.
        final ChunkWriter.Header header = createHeader((byte) 16, channelIds[1]);

        writePacket(new SharedObjectPacket(header, so, ObjectEncoding.AMF3));
    }

    public void sendInvoke(final int channel, final int streamId, final Command command) throws IOException
    {
        // Unlike sendInvokeEncoded, the timestamp stays 0; type 15 makes CommandPacket.encode use
        // the AMF3 message encoder.
        final ChunkWriter.Header header = createHeader((byte) 15, getChannelId(channel, 1), streamId);

        writePacket(new CommandPacket(header, command, ObjectEncoding.AMF3));
    }

    public void sendNotifyEncoded(final int channel, final int streamId, final Command command, final ObjectEncoding encoding) throws IOException
    {
        // CommandPacket encodes type 15 as AMF3 and 18 as AMF0 regardless of encoding. With a
        // nonzero streamId these ids already match the requested encoding; the other ids use the
        // encoding argument.
        final byte typeId = encoding == ObjectEncoding.AMF0 ? (streamId == 0 ? (byte) 20 : (byte) 18)
                : (streamId == 0 ? (byte) 17 : (byte) 15);

        // The timestamp is 0 for a streamId above 0 and otherwise the milliseconds since
        // lastWriteTime.
        final ChunkWriter.Header header = createHeader(typeId, getChannelId(channel, 1), streamId, getTimeDelta(streamId, command));

        writePacket(new CommandPacket(header, command, encoding));
    }

    public void sendSharedObjectEncoded(final SharedObjectMessage so, final ObjectEncoding encoding) throws IOException
    {
        // SharedObjectPacket passes the encoding argument to encodeSharedObject whichever of the
        // two type ids is chosen.
        final byte typeId = (encoding == ObjectEncoding.AMF0) ? (byte) 19 : (byte) 16;

        final ChunkWriter.Header header = createHeader(typeId, channelIds[1]);

        writePacket(new SharedObjectPacket(header, so, encoding));
    }

    public void sendInvokeEncoded(final int channel, final int streamId, final Command command, final ObjectEncoding encoding) throws IOException
    {
        // Both 20 and 17 fall to the default branch of CommandPacket.encode, so the encoding
        // argument decides the format.
        final byte typeId = (encoding == ObjectEncoding.AMF0) ? (byte) 20 : (byte) 17;

        // Unlike sendInvoke, this stamps the delta from getTimeDelta.
        final ChunkWriter.Header header = createHeader(typeId, getChannelId(channel, 1), streamId, getTimeDelta(streamId, command));

        writePacket(new CommandPacket(header, command, encoding));
    }

    /**
     * Clears tracker state for the three channels; queued packets are not touched.
     */
    public void removeStream(final int channel)
    {
        // Uses the same index mapping as the send methods (1 commands, 3 audio, 2 video and data);
        // for channel 0 this clears channelIds[1] to channelIds[3] and leaves the control id
        // channelIds[0].
        chunkParser.removeStream(getChannelId(channel, 1));

        chunkParser.removeStream(getChannelId(channel, 3));

        chunkParser.removeStream(getChannelId(channel, 2));
    }

    public void close(final String reason)
    {
        if (transport != null) {
            // reset waits up to about 500 ms (10 polls of 50 ms) for onData to take the control
            // batch before installing the no-op handler and scheduler.
            transport.reset();
        }
        if (connection != null) {
            connection.flush2();
        }

        // After close the instance is finished: the send methods, buffer queries and
        // setSendBandwidth all go through transport.
        transport    = null;
        objectCreator = null;
        amfEncoder   = null;
    }

    public void setSendBandwidth(final int bytes)
    {
        // Only the Throttled and Buffered schedulers act on it, recomputing their per-period byte
        // budget; the others ignore it.
        transport.setSendBandwidth(bytes);
    }

    public void setInChunkSize(final int size)
    {
        // Stored in the shared tracker that InputParser consults through readableBytes when sizing
        // incoming chunks.
        chunkParser.setInChunkSize(size);
    }

    public void setOutChunkSize(final int size)
    {
        // flushOutput reads the outgoing chunk size on every flush, so a change applies from the
        // next flush, including packets already queued.
        chunkParser.setOutChunkSize(size);
    }

    public void setPlayBuffer(final byte[] bytes)
    {
        // Before connect the null handler ignores the bytes, and configure replaces it with a
        // parser that has no play buffer set.
        transport.setPlayBuffer(bytes);
    }

    public RtmpPacket getHandshake()
    {
        // Null until performHandshake has returned.
        return handshake;
    }

    // ---------------
    // Implementation
    // ---------------

    private final ChunkWriter.Header createHeader(final byte typeId, final int channelId)
    {
        // Message stream 0 and timestamp 0, as used for protocol control and shared-object
        // packets.
        return new ChunkWriter.Header(channelId, 0, 0, typeId, 0);
    }

    private ChunkWriter.Header createHeader(final byte typeId, final int channelId, final int streamId)
    {
        return new ChunkWriter.Header(channelId, 0, 0, typeId, streamId);
    }

    private ChunkWriter.Header createHeader(final byte typeId, final int channelId, final int streamId, final long timestamp)
    {
        // The long timestamp is narrowed to int, so values above 2147483647 wrap.
        return new ChunkWriter.Header(channelId, (int) timestamp, 0, typeId, streamId);
    }

    private void writePacket(final ChunkWriter chunk) throws IOException
    {
        // Only queues the packet; nothing reaches the socket until the adapter's next onData
        // flush.
        transport.enqueue(chunk);
    }

    // channel 0 uses the configured chunk stream ids, other channels get three consecutive ids each
    private int getChannelId(final int channel, final int index)
    {
        // Channel 0 indexes channelIds directly with index 0..3. Other channels get three ids
        // starting at 6 + 3 * channel for index 1..3: channel 1 gives 9, 10, 11 and channel 2 gives
        // 12, 13, 14, so callers pass only index 1..3 there.
        switch (channel)
        {
            case 0:
                return channelIds[index];
        }

        return 6 + 3 * channel + (index - 1);
    }

    /**
     * On stream 0 returns the milliseconds since lastWriteTime and moves the mark: with the
     * handshake at 1000, a notify at 1250 gets 250 and one at 1300 gets 50. Streams above 0 and
     * commands named _result or _error get 0 and leave the mark alone.
     */
    private long getTimeDelta(final int streamId, final Command command)
    {
        if (streamId > 0)
        {
            return 0;
        }
        // Calling equals on the literal keeps a null command name from throwing here.
        if ("_result".equals(command.name) || "_error".equals(command.name))
        {
            return 0;
        }

        final long time  = System.currentTimeMillis();
        final long delta = (time - lastWriteTime);

        lastWriteTime = time; // sync

        return delta;
    }

    /**
     * On the first packet of a channel (no last header), streaming mode uses 0 or the milliseconds
     * since handshake.bodyTimestamp; outside streaming mode it keeps data.rtime. On later packets
     * data.timestamp replaces rtime only when useMediaTimestamp is set and it is not negative.
     * handshake is never null when streamingMode is true, because performHandshake sets both.
     */
    private long getMediaTimestamp(final int channelId, final MediaData data)
    {
        long timestamp = data.rtime;

        if (chunkParser.getLastHeader(channelId) == null)
        {
            if (streamingMode)
            {
                timestamp = useZeroTimestamp ? 0 : (System.currentTimeMillis() - handshake.bodyTimestamp);
            }
        }
        else if (useMediaTimestamp && (data.timestamp >= 0))
        {
            timestamp = data.timestamp;

            final ChunkWriter.Header header = chunkParser.getPreviousHeader(channelId);

            if (header != null)
            {
                header.streamId = -1;
            }
        }

        return timestamp;
    }

    /**
     * Writes the chunks in order, collecting them in the given byte array and flushing it when the
     * next chunk would not fit; a chunk at least as large as the array is streamed straight to the
     * output. The parameter sendBuffer is the scheduler's byte array and hides the ByteArray field
     * of the same name.
     */
    private void writeAll(final OutputStream output, final Iterable<ChunkWriter> chunks, final int packetSize, final byte[] sendBuffer) throws Exception
    {
        if (chunks == null)
        {
            return; // no pending chunks
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream(sendBuffer);

        for (ChunkWriter chunk : chunks)
        {
            // The estimate counts 12 header bytes per chunk: a 300-byte message at packetSize 128
            // gives 1 + 2 = 3 chunks, 36 header bytes and 336 bytes in total.
            final int chunkCount     = (1 + (chunk.getChunkSize() / packetSize));   // total number of chunks
            final int headerBytes    = (chunkCount * 12);                           // total number of header bytes
            final int totalBytes     = (chunk.getChunkSize() + headerBytes);

            final int writtenBytes = buffer.getWritten();

            // The tracker's previous header follows the order in which chunks are written.
            chunkParser.setPreviousHeader(chunk.header);

            // With a 16384-byte array already holding 16000 bytes, a 500-byte estimate flushes the
            // pending bytes first, so the order on the wire is kept.
            if ((writtenBytes + totalBytes) >= sendBuffer.length)
            {
                if (writtenBytes > 0)
                {
                    flushBuffer(output, buffer); // write out the pending bytes
    
                    buffer = new ByteArrayOutputStream(sendBuffer); // reset
                }
                // A message whose estimate reaches the whole array goes out through
                // writeChunksBuffered with the array as scratch; the pending bytes were flushed
                // just before, so it still follows the earlier chunks.
                if (totalBytes >= sendBuffer.length) // beyond the buffer size
                {
                    AmfCodec.writeChunksBuffered(output, chunk, packetSize, sendBuffer); // streaming

                    continue;
                }
            }

            AmfCodec.writeChunks(buffer, chunk, packetSize); // write to buffer
        }

        flushBuffer(output, buffer); // write out the pending bytes
    }

    /**
     * Like writeAll, but it never writes to the socket: when a chunk would not fit, the bytes move
     * into a larger array. The caller must use the returned stream, which may no longer wrap the
     * scheduler's array; the scheduler keeps its original array, so the growth lasts for one
     * flush.
     */
    private ByteArrayOutputStream writeGrowing(ByteArrayOutputStream buffer, final Iterable<ChunkWriter> chunks, final int packetSize) throws Exception
    {
        if (chunks == null)
        {
            return buffer; // no pending chunks
        }

        byte[] sndBuffer = buffer.getArray().array;

        for (ChunkWriter chunk : chunks)
        {
            final int chunkCount     = (1 + (chunk.getChunkSize() / packetSize));   // total number of chunks
            final int headerBytes    = (chunkCount * 12);                           // total number of header bytes
            final int totalBytes     = (chunk.getChunkSize() + headerBytes);

            final int writtenBytes = buffer.getWritten();

            chunkParser.setPreviousHeader(chunk.header);

            if ((writtenBytes + totalBytes) >= sndBuffer.length)
            {
                // The new size is written + estimate + old length, for example 16000 + 1000 +
                // 16384 = 33384 bytes.
                final byte[] extended = new byte[writtenBytes + totalBytes + sndBuffer.length];

                final ByteArrayOutputStream m = new ByteArrayOutputStream(extended);

                m.write(sndBuffer, 0, writtenBytes);

                eventHandler.onDebug("'sndBufSize' is temporarily increased (from,to)", sndBuffer.length, extended.length);

                sndBuffer = extended;
                buffer = m; // resize
            }

            AmfCodec.writeChunks(buffer, chunk, packetSize); // write to buffer
        }

        return buffer;
    }

    /**
     * Writes and flushes the staged bytes in one call; an empty stream causes no write and no
     * flush.
     */
    private void flushBuffer(final OutputStream output, final ByteArrayOutputStream buffer) throws IOException
    {
        final int writtenBytes = buffer.getWritten();

        if (writtenBytes == 0)
        {
            return; // no pending bytes
        }

        output.write(buffer.getArray().array, 0, writtenBytes); // send
        output.flush(); // empty
    }

    // ----------------------
    // Inner Class Definition
    // ----------------------

    static class NullInputHandler implements InputHandler
    {
        public void setPlayBuffer(final byte[] bytes)
        {
            /* No-op */
        }

        public void readFrom(final InputStream input, final int available)
        {
            /* No-op */
        }
    }

    /**
     * Base for the four schedulers; Direct and Chained keep its zero queries and ignore
     * setSendBandwidth.
     */
    static class NoOpScheduler implements SendScheduler
    {
        public int clearBuffer(final int streamId)
        {
            return 0;
        }

        public int getTotalBufferSize()
        {
            return 0;
        }

        public int getBufferTime(final int streamId)
        {
            return 0;
        }

        public int getBufferSize(final int streamId)
        {
            return 0;
        }

        public void setSendBandwidth(final int size)
        {
            /* No-op */
        }

        public void sendPackets(final OutputStream output, final Iterable<ChunkWriter> priority,
                                final Iterable<ChunkWriter> normal, final int packetSize) throws Exception
        {
            /* No-op */
        }
    }

    // Command Chunk Object
    final class CommandPacket extends ChunkWriter
    {
        /**
         * Copied from the header at construction and used only to pick the encoder.
         */
        private final int typeId;

        private final Command command;

        private final ObjectEncoding encoding;

        /**
         * Filled by the first getChunkSize call; write reads it without a check, so getChunkSize
         * must run first, as writeAll and StreamBuffer.enqueue do.
         */
        private ByteArray encoded = null;

        // ---------------
        // Initialization
        // ---------------

        public CommandPacket(final ChunkWriter.Header header, final Command command, final ObjectEncoding encoding)
        {
            super(header);

            this.typeId   = header.typeId;
            this.command  = command;
            this.encoding = encoding;
        }

        // ---------------
        // Implementation
        // ---------------

        @Override
        public int getChunkSize()
        {
            // Encoding happens here once and also sets header.length, which
            // StreamBuffer.writeChunks and drain read.
            if (encoded == null)
            {
                encoded = encode(); // ensure

                header.length = encoded.length;
            }

            return encoded.length;
        }

        /**
         * Copies up to limit bytes of the encoded message, starting offset bytes in, and returns
         * how many were copied, so callers advance their offset by the result.
         */
        @Override
        public int write(final OutputStream output, final int offset, final int limit) throws IOException
        {
            final int count = Math.min(encoded.array.length - offset, limit);

            output.write(encoded.array, encoded.offset + offset, count);

            return count;
        }

        private ByteArray encode()
        {
            // Each encode starts from the shared sendBuffer field.
            ByteArray buffer = sendBuffer;

            ByteArray encoded = null;

            // Retries until the encoder returns a result. Each IndexOutOfBoundsException
            // multiplies the buffer length by four, while any other exception is reported and ends
            // the loop with an empty ByteArray, giving a zero-length packet.
            while (encoded == null)
            {
                try
                {
                    switch (typeId)
                    {
                        // Type 15 forces AMF3 and type 18 forces AMF0; types 17 and 20 from the
                        // send methods fall to the default branch and use the encoding field.
                        case 15:
                            encoded = AmfCodec.encodeAmf3Message(buffer, command, amfEncoder, objectCreator);
                            break;

                        case 18:
                            encoded = AmfCodec.encodeAmf0Message(buffer, command, amfEncoder, objectCreator);
                            break;

                        default:
                            encoded = AmfCodec.encodeMessage(buffer, command, encoding, amfEncoder, objectCreator);
                            break;
                    }
                }
                catch (final IndexOutOfBoundsException full)
                {
                    buffer = new ByteArray(buffer.length * 4); // grow and retry
                }
                catch (final Exception exception)
                {
                    // The empty result returned below is still queued and sent as a zero-length
                    // message.
                    eventHandler.onFailure(0, "Method invocation (" + command.name + ") encoding failure", exception);

                    return new ByteArray(0);
                }
            }

            return encoded;
        }
    }

    // Input Parser Buffer
    final class InputParser implements InputHandler
    {
        /**
         * The constructor's array: the starting read buffer, and the compaction target once a
         * grown buffer has been used.
         */
        private final byte[] initialBuffer;

        /**
         * Current read buffer; it holds the unparsed bytes from offset to offset + available.
         */
        private byte[] buffer = null;

        /**
         * Where the next compaction copies the unparsed bytes; it is the same array as
         * initialBuffer unless it was grown for a large incoming message.
         */
        private byte[] spareBuffer = null;

        private int offset    = 0;

        private int available = 0;

        /**
         * A header already consumed from the buffer whose chunk body has not fully arrived; while
         * it is set, no new header is parsed.
         */
        private ChunkWriter.Header pendingHeader = null;

        /**
         * Null unless setPlayBuffer was given bytes; it is handed to AmfCodec.readValue with each
         * complete message.
         */
        private BufferedMediaWriter playBuffer = null;

        // ---------------
        // Initialization
        // ---------------

        public InputParser(final byte[] inputBuffer)
        {
            initialBuffer = inputBuffer;

            buffer      = initialBuffer;
            spareBuffer = initialBuffer;
        }

        // ---------------
        // Implementation
        // ---------------

        public void setPlayBuffer(final byte[] bytes)
        {
            // A null argument removes the play buffer.
            playBuffer = (bytes == null) ? null : new BufferedMediaWriter(bytes);
        }

        /**
         * Alternates reading and parsing: each pass reads at most the reported bytes into free
         * space, then consumes as many whole chunks as the buffer holds, and the remainder waits
         * for the next pass or call.
         */
        public void readFrom(final InputStream input, int bytesAvailable)
        {
            for (; bytesAvailable > 0; )
            {
                try
                {
                    // With a 16384-byte buffer, offset 16000, available 200 and 500 bytes
                    // reported, the sum 16700 triggers a compaction. The 200 bytes move to the
                    // start of spareBuffer, reading resumes at 200, and spareBuffer returns to
                    // initialBuffer; System.arraycopy handles source and target being the same
                    // array.
                    if ((offset + available + bytesAvailable) >= buffer.length) // full
                    {
                        System.arraycopy(buffer, offset, spareBuffer, 0, available); // move start boundary
    
                        offset = 0;
    
                        buffer      = spareBuffer;
                        spareBuffer = initialBuffer;
                    }
    
                    // The read length is capped both by the free space and by the bytes still
                    // reported.
                    final int totalBytes = input.read(buffer, offset + available, Math.min(buffer.length - (offset + available), bytesAvailable));

                    // A negative count means the stream ended; raising EOFException sends it
                    // through the same error report as a failed read.
                    if (totalBytes < 0)
                    {
                        throw new EOFException("End of the transport input stream");
                    }
    
                    available      += totalBytes;
                    bytesAvailable -= totalBytes;
                }
                catch (Exception exception)
                {
                    // Bytes already buffered stay in place and are parsed on a later call.
                    eventHandler.onError("Failed to read bytes from the transport input stream", exception);

                    return; // the reported bytes cannot be read
                }

                for (; available > 0; )
                {
                    if (pendingHeader == null) // packet header
                    {
                        // readHeader returns null while the buffered bytes do not hold a complete
                        // header; offset then stays put, so the header is parsed again when more
                        // bytes arrive.
                        pendingHeader = AmfCodec.readHeader(buffer, offset, available, chunkParser);
    
                        if (pendingHeader == null)
                        {
                            break; // out of data
                        }
    
                        final int headerBytes = AmfCodec.measureHeader(pendingHeader);
    
                        offset    += headerBytes;
                        available -= headerBytes;
                    }
    
                    // The tracker decides how many body bytes this chunk carries for its chunk
                    // stream.
                    final int parsableBytes = chunkParser.readableBytes(pendingHeader);
    
                    // A chunk is consumed only when its whole body is buffered; otherwise the
                    // header stays pending.
                    if (available >= parsableBytes) // enough data to parse
                    {
                        final ChunkWriter inChunk = new ByteArrayChunk(pendingHeader, buffer, offset, parsableBytes);
    
                        pendingHeader = null;
    
                        offset    += parsableBytes;
                        available -= parsableBytes;
    
                        if (eventHandler != null)
                        {
                            eventHandler.onHeader(inChunk.header);
                        }
    
                        // pushChunk returns null until every chunk of the message has arrived,
                        // then returns the assembled message.
                        final ChunkWriter packet = chunkParser.pushChunk(inChunk); // parse
                        if (packet == null)
                        {
                            continue; // partial packet
                        }
    
                        try
                        {
                            // parse command / packet
                            final Object result = AmfCodec.readValue(packet, eventHandler, amfEncoder, objectCreator, playBuffer);
                            // A null result is treated as a failure, so the message is reported as
                            // unknown rather than dropped.
                            if (result == null) { throw new Exception("Unknown event"); }
                        }
                        catch (final Exception exception)
                        {
                            // parsing failed - catch exception
                            final ChunkWriter.Header header = packet.header;
    
                            // The raw copy is the type id followed by the body, for example 101
                            // bytes for a 100-byte message, with the type at index 0.
                            final byte[] bytes = new byte[(1 + packet.getChunkSize())];
                            bytes[0] = (byte) header.typeId;
    
                            try
                            {
                                // A failed copy is ignored, so the report below still goes out
                                // with whatever was copied.
                                packet.write(new ByteArrayOutputStream(bytes, 1), 0, bytes.length - 1); // skip typeId
                            }
                            catch (final Exception e)
                            {
                                /* ignore ... */
                            }
    
                            // After the report, parsing continues with the next chunk.
                            eventHandler.onUnknownMessage(header.timestamp, header.typeId, header.streamId, bytes, exception);
                        }
                    }
                    else
                    {
                        // Failure code 3 is reported and parsing stops for this call; the header
                        // stays pending, so a later call reaches this check again.
                        if (pendingHeader.length > maxPacketSize)
                        {
                            eventHandler.onFailure(3, "Packet size exceeds 'maxPacketSize'. Please review.", null);
    
                            break;
                        }
    
                        // The target is one and a half times the message length: 40000 bytes gives
                        // 60000, and if neither array reaches that, spareBuffer becomes 60000 +
                        // 16384 = 76384 with a 16384-byte buffer and is used at the next
                        // compaction.
                        final int eofSize = 3 * pendingHeader.length / 2;
    
                        if (eofSize > buffer.length && eofSize > spareBuffer.length) // partial packet
                        {
                            spareBuffer = new byte[eofSize + buffer.length]; // grow
                            
                            eventHandler.onDebug("'rcvBufSize' is temporarily increased (from,to)", buffer.length, spareBuffer.length);
                        }
    
                        // Waits for more input with the header still pending.
                        break;
                    }
                }
            }
        }
    }

    // Shared Object Chunk
    final class SharedObjectPacket extends ChunkWriter
    {
        private final SharedObjectMessage sharedObject;

        private final ObjectEncoding encoding;

        private ByteArray encoded = null;

        // ---------------
        // Initialization
        // ---------------

        public SharedObjectPacket(final ChunkWriter.Header header, final SharedObjectMessage sharedObject, final ObjectEncoding encoding)
        {
            super(header);

            this.sharedObject = sharedObject;
            this.encoding     = encoding;
        }

        // ---------------
        // Implementation
        // ---------------

        @Override
        public int getChunkSize()
        {
            // As in CommandPacket, the first call encodes once and sets header.length, and write
            // relies on that having happened.
            if (encoded == null)
            {
                encoded = encode(); // ensure

                header.length = encoded.length;
            }

            return encoded.length;
        }

        @Override
        public int write(final OutputStream output, final int offset, final int limit) throws IOException
        {
            final int count = Math.min(encoded.array.length - offset, limit);

            output.write(encoded.array, encoded.offset + offset, count);

            return count;
        }

        private ByteArray encode()
        {
            ByteArray buffer = sendBuffer;

            ByteArray encoded = null;

            while (encoded == null)
            {
                try
                {
                    encoded = AmfCodec.encodeSharedObject(buffer, sharedObject, encoding, amfEncoder, objectCreator);
                }
                catch (final IndexOutOfBoundsException exception)
                {
                    // Multiplies the length by four and retries; any other failure is reported and
                    // yields an empty message.
                    buffer = new ByteArray(buffer.length * 4); // grow and retry
                }
                catch (final Exception exception)
                {
                    eventHandler.onFailure(0, "SharedObject (" + sharedObject.name + ") message encoding failure", exception);

                    return new ByteArray(0);
                }
            }

            return encoded;
        }
    }

    // Output Queue
    class OutputQueue
    {
        /**
         * One StreamBuffer per chunk stream id, in the order the ids were first seen; getStream
         * replaces the array rather than changing it in place.
         */
        private StreamBuffer[] streams = {};

        /**
         * Sum of queued getChunkSize values not yet written, headers excluded; it is volatile, so
         * readers on other threads see the latest value.
         */
        private volatile int pendingBytes = 0;

        // ---------------
        // Implementation
        // ---------------

        public OutputQueue() {}

        /**
         * Looks the stream up by message stream id and returns the timestamp sum reported by
         * drain.
         */
        public int clearBuffer(final int streamId)
        {
            final StreamBuffer stream = findStream(streamId);

            if (stream == null)
            {
                return 0;
            }

            // The bytes the drain discards are no longer pending.
            final int size = stream.getPendingSize();
            // If pendingSize is 5000 and the head packet has 800 bytes left, the drain leaves 800,
            // so pendingBytes drops by 4200.
            final int drained = stream.drain();
            pendingBytes -= size - stream.getPendingSize();

            return drained;
        }

        public int getBufferTime(final int streamId)
        {
            final StreamBuffer stream = findStream(streamId);

            // Sum of the header timestamps of queued packets not yet started.
            return (stream == null) ? 0 : stream.getPendingTime();
        }

        public int getTotalBufferSize()
        {
            return pendingBytes;
        }

        public int getBufferSize(final int streamId)
        {
            final StreamBuffer stream = findStream(streamId);

            return (stream == null) ? 0 : stream.getPendingSize();
        }

        // -------------------
        // Packet Scheduling
        // -------------------

        public void writeQueued(final OutputStream output, final Iterable<ChunkWriter> packets, final int budget, final int chunkSize) throws Exception
        {
            // getChunkSize here also encodes command and shared-object packets and sets their
            // header.length before any write.
            if (packets != null) // enqueue packets
            {
                int length = 0;

                for (ChunkWriter packet : packets)
                {
                    getStream(packet.header.channelId).enqueue(packet);

                    length += packet.getChunkSize();
                }

                pendingBytes += length;
            }

            // Rounds continue while bytes are pending and more than one chunk of budget remains.
            // Per round each ready stream may send 1 + remaining / chunkSize / ready chunks: 6553
            // remaining at chunkSize 128 with 2 ready streams gives 1 + 51 / 2 = 26.
            for (int remaining = budget; (pendingBytes > 0 && remaining > chunkSize); )
            {
                final int numChunks = (1 + remaining / chunkSize / countReadyStreams());

                int bytesWritten = 0;

                // The local reference keeps this round on one array even if getStream swaps the
                // field.
                final StreamBuffer[] streams = this.streams;

                for (StreamBuffer stream : streams)
                {
                    bytesWritten += stream.writeChunks(output, numChunks, chunkSize); // might 'return 0'
                }

                // Only body bytes are subtracted, so chunk headers are not charged against the
                // budget.
                remaining    -= bytesWritten;
                pendingBytes -= bytesWritten;
            }
        }

        /**
         * Number of queues holding packets, the divisor for the per-round chunk allowance.
         */
        private int countReadyStreams()
        {
            int readyStreams = 0;

            for (int i = 0; i < streams.length; i++)
            {
                if (streams[i].hasPackets()) { ++readyStreams; }
            }

            return readyStreams;
        }

        /**
         * Finds the queue by chunk stream id and appends a new one for an unseen id, growing, for
         * example, a two-element array to three.
         */
        private StreamBuffer getStream(final int streamId)
        {
            for (int i = 0; i < streams.length; i++)
            {
                if (streamId == streams[i].channelId) { return streams[i]; }
            }

            final StreamBuffer[] extendedStreams = new StreamBuffer[streams.length + 1];

            System.arraycopy(streams, 0, extendedStreams, 0, streams.length);
            extendedStreams[streams.length] = new StreamBuffer(streamId);

            streams = extendedStreams;

            return streams[(streams.length - 1)];
        }

        /**
         * Matches the last enqueued message stream id; when several chunk streams carry the same
         * id, the first in array order wins.
         */
        private StreamBuffer findStream(final int streamId)
        {
            for (StreamBuffer stream : streams)
            {
                if (stream.getStreamId() == streamId) { return stream; }
            }

            return null;
        }

        // Stream Monitor [buffered size]
        class StreamBuffer
        {
            /**
             * Chunk stream id this queue serves; getStream matches on it.
             */
            public final int channelId;

            /**
             * Bytes of the head packet already written; 0 means the head has not started.
             */
            private int writtenOffset = 0;

            private LinkedList<ChunkWriter> packets = null;

            private int streamId = 0;

            /**
             * Sum of the header timestamps of packets not yet started; writeChunks subtracts a
             * packet's timestamp when it begins.
             */
            private volatile int pendingTime = 0;

            /**
             * Bytes of queued bodies not yet written, including the unwritten tail of a partly
             * written head.
             */
            private volatile int pendingSize = 0;

            // ---------------
            // Initialization
            // ---------------

            public StreamBuffer(final int channelId)
            {
                this.channelId = channelId;

                writtenOffset = 0;

                packets = new LinkedList<ChunkWriter>();
            }

            // ---------------
            // Implementation
            // ---------------

            public synchronized void enqueue(final ChunkWriter packet)
            {
                streamId = packet.header.streamId;

                pendingTime += packet.header.timestamp;
                // getChunkSize also encodes the packet if that has not happened yet.
                pendingSize    += packet.getChunkSize();

                packets.add(packet);
            }

            /**
             * Discards the queued packets and returns the sum of their header timestamps. If the
             * head packet is partly written, it is kept so the chunk already begun can be
             * completed, and its value is excluded from the result. writeChunks holds the same
             * lock, so it waits while this runs.
             */
            public synchronized int drain()
            {
                // The early return tests pendingTime, so a queue whose pending timestamps sum to 0
                // is returned as it is.
                if (pendingTime == 0)
                {
                    return 0; // empty queue
                }

                int drainedTime = 0;

                for (ChunkWriter packet : packets)
                {
                    drainedTime += packet.header.timestamp;
                }

                if (writtenOffset == 0)
                {
                    packets.clear();

                    pendingTime = 0;
                    pendingSize    = 0;
                }
                else
                {
                    // keep the partially written packet
                    final ChunkWriter packet = packets.getFirst();

                    final LinkedList<ChunkWriter> list = new LinkedList<ChunkWriter>();
                    list.add(packet);

                    packets = list;

                    pendingTime = packet.header.timestamp;
                    pendingSize    = (packet.header.length - writtenOffset);

                    // With timestamps 40, 40 and 40 and the head partly written, 120 is summed,
                    // the kept head's 40 is removed and 80 is returned; pendingSize becomes the
                    // head's length minus writtenOffset, such as 1000 − 384 = 616.
                    drainedTime -= pendingTime;
                }

                return drainedTime;
            }

            // The stream id of the packet enqueued last
            public int getStreamId()
            {
                return streamId;
            }

            public int getPendingSize()
            {
                return pendingSize;
            }

            public int getPendingTime()
            {
                return pendingTime;
            }

            public boolean hasPackets()
            {
                return (packets.size() > 0);
            }

            /**
             * Writes up to numChunks chunks from the head of the queue, resuming a partly sent
             * packet at writtenOffset. writeChunksLimited returns a positive offset when it
             * stopped mid-packet and -1 when the packet finished; it writes nothing once
             * the allowance of chunks is used up.
             */
            public synchronized int writeChunks(final OutputStream output, final int numChunks, final int packetSize) throws Exception
            {
                int remainder = numChunks;

                int bytesWritten = 0;

                for (; hasPackets() && remainder > 0; )
                {
                    final ChunkWriter packet = packets.getFirst();

                    // Each packet's header becomes the tracker's previous header before its bytes
                    // go out.
                    chunkParser.setPreviousHeader(packet.header);

                    if (writtenOffset == 0)
                    {
                        // A packet's timestamp leaves pendingTime when the packet starts, so a
                        // partly sent head no longer counts as buffered time.
                        pendingTime -= packet.header.timestamp;
                    }

                    final int newOffset = AmfCodec.writeChunksLimited(output, packet, writtenOffset, remainder, packetSize);

                    // A partial write accounts only for the new bytes and ends this stream's turn;
                    // the next call resumes from writtenOffset.
                    if (newOffset > 0) // hit a limit
                    {
                        bytesWritten += (newOffset - writtenOffset);

                        pendingSize -= (newOffset - writtenOffset);

                        writtenOffset = newOffset;

                        break;
                    }

                    bytesWritten += (packet.header.length - writtenOffset);
                    // The chunk allowance drops by whole chunks of what was sent, rounded down:
                    // 300 bytes at packetSize 128 uses 2.
                    remainder    -= (packet.header.length - writtenOffset) / packetSize;

                    pendingSize -= (packet.header.length - writtenOffset);

                    writtenOffset = 0; // next packet starts from '0'

                    packets.removeFirst();
                }

                return bytesWritten;
            }
        }
    }

    // ---------------------------------------------------------------
    // Throttled Send Scheduler
    // ---------------------------------------------------------------

    final class ThrottledScheduler extends NoOpScheduler
    {
        private final byte[] buffer;

        private final OutputQueue queue;

        /**
         * Bytes allowed for the data batch per sendPackets call, derived from bandwidth and
         * ioPeriod.
         */
        private int byteLimit = 0;

        /**
         * Bytes per second; the constructor overwrites it through setSendBandwidth.
         */
        private int bandwidth = (128 * 1024);

        /**
         * Length of one I/O period in milliseconds.
         */
        private int ioPeriod = 50;

        // ---------------
        // Initialization
        // ---------------

        public ThrottledScheduler(final byte[] sendBuffer, final int bandwidth, final int ioPeriod)
        {
            buffer = sendBuffer;
            queue  = new OutputQueue();

            this.ioPeriod = ioPeriod;

            // Derives byteLimit from the given rate and period.
            setSendBandwidth(bandwidth);
        }

        // ---------------
        // Implementation
        // ---------------

        @Override
        public int clearBuffer(final int streamId)
        {
            return queue.clearBuffer(streamId);
        }

        @Override
        public int getTotalBufferSize()
        {
            return queue.getTotalBufferSize();
        }

        @Override
        public int getBufferTime(final int streamId)
        {
            return queue.getBufferTime(streamId);
        }

        @Override
        public int getBufferSize(final int streamId)
        {
            return queue.getBufferSize(streamId);
        }

        @Override
        public void setSendBandwidth(final int size)
        {
            bandwidth = size;

            // The budget is the bytes of one I/O period; 131072 with 50 ms gives 6553 bytes per call.
            byteLimit = (bandwidth * ioPeriod / 1000);
        }

        @Override
        public void sendPackets(final OutputStream output, final Iterable<ChunkWriter> priority,
                                final Iterable<ChunkWriter> normal, final int packetSize) throws Exception
        {
            // Snapshot of the monitor's acknowledged outgoing bytes, so the budget can subtract
            // what the priority write adds.
            final long baseBytes = connection.getState().getOutAcknowledged();

            // Priority packets go out in full through writeAll and are not budgeted.
            writeAll(output, priority, packetSize, buffer);

            // The same array is reused to stage the data batch, because writeAll has already
            // flushed its contents.
            final ByteArrayOutputStream secondary = new ByteArrayOutputStream(buffer);

            // With byteLimit 6553 and 1500 bytes counted for the priority write, 5053 is left,
            // capped at the array length minus 1024 (15360 for 16384). A budget no larger than one
            // chunk writes no data this call and leaves it queued.
            final int maxBytes = Math.min(buffer.length - 1024, (byteLimit - (int) (connection.getState().getOutAcknowledged() - baseBytes)));

            queue.writeQueued(secondary, normal, maxBytes, packetSize);

            // The data portion goes out in one write per call.
            flushBuffer(output, secondary); // flush
        }
    }

    // ---------------------------------------------------------------
    // Direct Send Scheduler
    // ---------------------------------------------------------------

    final class DirectScheduler extends NoOpScheduler
    {
        private final byte[] buffer;

        // ---------------
        // Initialization
        // ---------------

        public DirectScheduler(final byte[] sendBuffer)
        {
            buffer = sendBuffer;
        }

        // ---------------
        // Implementation
        // ---------------

        @Override
        public void sendPackets(final OutputStream output, final Iterable<ChunkWriter> priority,
                                final Iterable<ChunkWriter> normal, final int packetSize) throws Exception
        {
            // Control packets go first, then data, each collected in the same array with no
            // budget.
            writeAll(output, priority, packetSize, buffer);

            writeAll(output, normal, packetSize, buffer);
        }
    }

    // ---------------------------------------------------------------
    // Buffered Send Scheduler
    // ---------------------------------------------------------------

    final class BufferedScheduler extends NoOpScheduler
    {
        /**
         * Staging array; grown copies from writeGrowing replace it only within one call.
         */
        private final byte[] buffer;

        private final OutputQueue queue;

        private int byteLimit = 0;

        private int bandwidth = (128 * 1024);

        private int ioPeriod = 50;

        // ---------------
        // Initialization
        // ---------------

        public BufferedScheduler(final byte[] sendBuffer, final int bandwidth, final int ioPeriod)
        {
            buffer = sendBuffer;
            queue  = new OutputQueue();

            this.ioPeriod = ioPeriod;

            setSendBandwidth(bandwidth);
        }

        // ---------------
        // Implementation
        // ---------------

        @Override
        public int clearBuffer(final int streamId)
        {
            return queue.clearBuffer(streamId);
        }

        @Override
        public int getTotalBufferSize()
        {
            return queue.getTotalBufferSize();
        }

        @Override
        public int getBufferTime(final int streamId)
        {
            return queue.getBufferTime(streamId);
        }

        @Override
        public int getBufferSize(final int streamId)
        {
            return queue.getBufferSize(streamId);
        }

        @Override
        public void setSendBandwidth(final int size)
        {
            bandwidth = size;

            byteLimit = (bandwidth * ioPeriod / 1000);
        }

        @Override
        public void sendPackets(final OutputStream output, final Iterable<ChunkWriter> priority,
                                final Iterable<ChunkWriter> normal, final int packetSize) throws Exception
        {
            final ByteArrayOutputStream primary = new ByteArrayOutputStream(buffer);

            // Priority packets are staged first, growing the stream if needed, and nothing is
            // written yet.
            final ByteArrayOutputStream secondary = writeGrowing(primary, priority, packetSize);

            // The budget subtracts the staged priority bytes: byteLimit 6553 with 2000 staged
            // leaves 4553. If priority alone exceeds the limit, the data batch stays queued for a
            // later call.
            final int maxBytes = Math.min(buffer.length - 1024, byteLimit) - secondary.getWritten();

            queue.writeQueued(secondary, normal, maxBytes, packetSize);

            // Priority and data leave together in one write.
            flushBuffer(output, secondary);
        }
    }

    // ---------------------------------------------------------------
    // Chained Send Scheduler
    // ---------------------------------------------------------------

    final class ChainedScheduler extends NoOpScheduler
    {
        private final byte[] buffer;

        // ---------------
        // Initialization
        // ---------------

        public ChainedScheduler(final byte[] sendBuffer)
        {
            buffer = sendBuffer;
        }

        // ---------------
        // Implementation
        // ---------------

        @Override
        public void sendPackets(final OutputStream output, final Iterable<ChunkWriter> priority,
                                final Iterable<ChunkWriter> normal, final int packetSize) throws Exception
        {
            // Both batches are staged in full, growing the array as needed, and written in one
            // call with no budget.
            final ByteArrayOutputStream primary = new ByteArrayOutputStream(buffer);

            final ByteArrayOutputStream secondary = writeGrowing(primary, priority, packetSize);

            final ByteArrayOutputStream tertiary = writeGrowing(secondary, normal, packetSize);

            flushBuffer(output, tertiary);
        }
    }

    // Transport Adapter
    final class TransportAdapter extends ConnectionParams.ConnectionListenerAdapter implements ConnectionParams.ConnectionListener
    {
        /**
         * Input array handed to each InputParser that configure creates.
         */
        private final byte[] inputBuffer;

        /**
         * Output array shared by whichever scheduler configure creates.
         */
        private final byte[] outputBuffer;

        private InputHandler inputHandler = nullInputHandler;

        private SendScheduler scheduler = nullScheduler;

        /**
         * Guards pendingControl, pendingData and batchIndex between enqueue and the drain methods.
         */
        private final Object lock = new Object();

        private int batchIndex = 0;

        /**
         * Four reusable lists taken in rotation; a drained list is cleared when its turn comes
         * again, so the scheduler must be done with it by the time four more batches have been
         * opened.
         */
        private ChunkList[] batches = null;

        /**
         * Null when no control packet waits; it is volatile, so reset can poll it without the
         * lock.
         */
        private volatile List<ChunkWriter> pendingControl = null;

        private volatile List<ChunkWriter> pendingData = null;

        /**
         * Set in onConnected; onData reads its counters, so onConnected must come first.
         */
        private BandwidthMonitor monitor = null;

        /**
         * Counter value at the previous report, used to compute the delta passed to
         * onBytesWritten.
         */
        private long lastBytesWritten = 0;

        private long lastBytesRead = 0;

        /**
         * Time of the last read; together with lastSendTime it is the base for the idle timeout.
         */
        private long lastReadTime  = 0;

        private long lastSendTime = 0;

        // ---------------
        // Initialization
        // ---------------

        public TransportAdapter(final byte[] inBuffer, final byte[] outBuffer)
        {
            inputBuffer = inBuffer;
            outputBuffer = outBuffer;

            batches = new ChunkList[4];
            for (int i = 0; i < batches.length; i++)
            {
                batches[i] = new ChunkList();
            }
        }

        // ---------------
        // Implementation
        // ---------------

        // Querying
        public int clearBuffer(final int streamId)
        {
            return scheduler.clearBuffer(streamId);
        }

        public int getBufferTime(final int streamId)
        {
            return scheduler.getBufferTime(streamId);
        }

        public int getBufferSize(final int streamId)
        {
            return scheduler.getBufferSize(streamId);
        }

        public int getTotalBufferSize()
        {
            return scheduler.getTotalBufferSize();
        }

        // Actions
        public void setPlayBuffer(final byte[] bytes)
        {
            inputHandler.setPlayBuffer(bytes);
        }

        public void setSendBandwidth(final int size)
        {
            scheduler.setSendBandwidth(size);
        }

        public void configure(final Object useTunneling, final Object maxUploadBandwidth, final Object ioTimeout)
        {
            // Absent parameters mean no tunneling, an unlimited rate (-1) and a 50 ms period. Present
            // values must be Boolean and Integer because of the casts. A rate of 0 or less selects
            // an unlimited scheduler.
            inputHandler = new InputParser(inputBuffer);

            final int byteRate = ((maxUploadBandwidth == null) ? -1 : (Integer) maxUploadBandwidth);
            final int ioPeriod = ((ioTimeout == null) ? 50 : (Integer) ioTimeout);

            // Tunneling with a rate picks BufferedScheduler, tunneling alone ChainedScheduler, a
            // rate alone ThrottledScheduler and neither DirectScheduler. For example,
            // maxUploadBandwidth 65536 with IOTimeout 100 and no tunneling gives a
            // ThrottledScheduler with a 6553-byte budget per call.
            if (Boolean.TRUE.equals(useTunneling)) // tunneling mode
            {
                if (byteRate > 0)
                {
                    scheduler = new BufferedScheduler(outputBuffer, byteRate, ioPeriod);
                }
                else
                {
                    scheduler = new ChainedScheduler(outputBuffer); // unlimited buffer space
                }
            }
            else if (byteRate > 0)
            {
                scheduler = new ThrottledScheduler(outputBuffer, byteRate, ioPeriod);
            }
            else
            {
                scheduler = new DirectScheduler(outputBuffer);
            }
        }

        /**
         * Types 9 and 22 go to the data batch and every other type to the control batch; a new
         * list is opened from the rotation when the batch has none.
         */
        public void enqueue(final ChunkWriter packet)
        {
            synchronized (lock)
            {
                switch (packet.header.typeId)
                {
                    case 9:
                    case 22:
                    {
                        if (pendingData == null)
                        {
                            // The index wraps over the four lists: a batchIndex of 6 picks
                            // batches[2] and leaves 7.
                            pendingData = batches[(batchIndex++ % batches.length)];

                            // Clearing drops entries left from the list's previous use.
                            pendingData.clear();
                        }

                        pendingData.add(packet);
                    }
                    break;

                    default:
                    {
                        if (pendingControl == null)
                        {
                            pendingControl = batches[(batchIndex++ % batches.length)];

                            pendingControl.clear();
                        }

                        pendingControl.add(packet);
                    }
                    break;
                }
            }
        }

        // --------------------------------
        // Connection Listener Method Hooks
        // --------------------------------

        @Override
        public void onConnected()
        {
            monitor = connection.getState();

            // Both idle marks start at connect time.
            lastSendTime = lastReadTime = SocketUtils.nowMillis();
        }

        @Override
        public void onData(final InputStream inputStream, int bytesAvailable)
        {
            final long systemTime = SocketUtils.nowMillis();

            // A call with no bytes only checks idleness; the queued batches are still flushed
            // below.
            if (bytesAvailable == 0)
            {
                if (idleTimeoutMillis > 0)
                {
                    // With a 10000 ms timeout, last read at 1000, last send at 4000 and now at
                    // 15000, the gap is 11000, so onInfo fires and both marks move to now,
                    // restarting the count.
                    final long elapsedTime = (systemTime - Math.max(lastReadTime, lastSendTime));

                    // NOTE: When the clock goes backwards, both marks restart from now.
                    if (elapsedTime < 0)
                    {
                        lastReadTime  = systemTime;
                        lastSendTime = systemTime;
                    }
                    else if (elapsedTime > idleTimeoutMillis)
                    {
                        // The timeout is only reported through onInfo; the connection is not
                        // closed here.
                        eventHandler.onInfo(SocketUtils.inactivityTimeoutMessage(idleTimeoutMillis));

                        lastReadTime  = systemTime;
                        lastSendTime = systemTime;
                    }
                }
            }
            else
            {
                eventHandler.onReading(systemTime);

                // Reads and parses until the stream reports nothing more.
                readAvailable(inputStream, bytesAvailable);

                // A total of 5000 after 3200 reports 1800.
                final long bytesRead = monitor.getInAcknowledged();

                eventHandler.onBytesRead(systemTime, bytesRead - lastBytesRead);

                lastBytesRead = bytesRead;

                lastReadTime = systemTime; // set
            }

            // The write phase runs on every call, even when nothing is queued.
            eventHandler.onWriting(systemTime);

            try
            {
                // The control batch is taken first and sent as priority, the data batch as normal;
                // packets enqueued after the drains wait for the next call.
                flushOutput(drainControl(), drainData());
            }
            catch (final Exception exception)
            {
                eventHandler.onError("Failed to write bytes to the transport output stream", exception);

                return;
            }
            finally
            {
                // This runs even after a write failure, so the outbound byte delta is still
                // reported.
                final long bytesWritten = monitor.getOutAcknowledged();
                final long bytesSent    = (bytesWritten - lastBytesWritten);

                eventHandler.onBytesWritten(systemTime, bytesSent);

                lastBytesWritten = bytesWritten; // set

                // Only a flush that moved the counter refreshes lastSendTime, so empty flushes do
                // not hold off the idle timeout.
                if (bytesSent > 0)
                {
                    lastSendTime = systemTime; // set
                }
            }
        }

        @Override
        public void onError(final String errorMessage)
        {
            // A null message becomes a generic disconnect warning.
            eventHandler.onWarning((errorMessage == null) ? "Disconnected from the transport layer" : errorMessage);
        }

        // ---------------
        // Internal Logic
        // ---------------

        public void reset() // stop
        {
            // Only the control batch is waited for, up to about 500 ms; pendingData is left as it
            // is.
            for (int attempts = 0; (pendingControl != null) && (attempts++ < 10); )
            {
                Threads.sleep(50); // wait
            }

            inputHandler = nullInputHandler;
            scheduler    = nullScheduler;

            pendingControl = null;
        }

        /**
         * Hands over the current control list and clears the field, so the next enqueue opens a
         * new list.
         */
        private Iterable<ChunkWriter> drainControl()
        {
            synchronized (lock)
            {
                if (pendingControl == null)
                {
                    return null; // no data
                }

                final List<ChunkWriter> pending = pendingControl;
                pendingControl = null;

                return pending;
            }
        }

        /**
         * Does the same for the data list.
         */
        private Iterable<ChunkWriter> drainData()
        {
            synchronized (lock)
            {
                if (pendingData == null)
                {
                    return null; // no data
                }

                final List<ChunkWriter> pending = pendingData;
                pendingData = null;

                return pending;
            }
        }

        private final void readAvailable(final InputStream input, int bytesAvailable)
        {
            // keep reading while the stream still reports available bytes
            for (; bytesAvailable > 0; )
            {
                inputHandler.readFrom(input, bytesAvailable);

                try
                {
                    // After each readFrom the stream is asked again, so bytes that arrived in the
                    // meantime are handled in the same callback; an IOException ends the loop.
                    bytesAvailable = input.available();
                }
                catch (final IOException exception)
                {
                    bytesAvailable = 0;
                }
            }
        }

        private void flushOutput(final Iterable<ChunkWriter> priority, final Iterable<ChunkWriter> normal) throws Exception
        {
            // The connection's output stream is fetched again on every flush.
            final OutputStream sndBuffer = connection.getOutputStream();

            // The outgoing chunk size splits the messages; it must be positive.
            scheduler.sendPackets(sndBuffer, priority, normal, chunkParser.getOutChunkSize());
            // Flushed after every sendPackets call, even when nothing was written.
            sndBuffer.flush(); // clear up
        }
    }
}
