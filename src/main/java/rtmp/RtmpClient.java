/*
 * Runs one RTMP client connection: connect reads sizes and callbacks from the connection's
 * configuration, builds an RtmpConnection, performs the handshake and sends the "connect" command,
 * then moves through the connection states as replies arrive. Outgoing commands go through the
 * sendInvoke/sendNotify chain, and replies that carry an invoke id are matched to their Responder
 * through the invocations slot pool. Incoming messages reach the inner EventHandler. Media is
 * handed straight to the target stream's video, while invokes, notifies and status reports run on
 * the dispatcher executor. Streams and shared objects live in the streams and sharedObjects lists
 * and are found by server stream id or by name. close and resetState tear all of this down and
 * swap in a placeholder protocol layer.
 */
package rtmp;

import com.quanoria.logger.ILogger;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.client.rtmp.INetConnection;
import com.quanoria.uv.client.rtmp.INetStream;
import com.quanoria.uv.client.rtmp.ISharedObject;
import com.quanoria.uv.client.rtmp.IVideo;
import com.quanoria.uv.client.rtmp.video.EmptyVideo;
import com.quanoria.uv.invoker.IMethodInvoker;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the MediaHandler behind the client's net connection, streams and shared objects. All
 * per-connection state is created in connect, so the stream, shared-object and call methods are
 * meant to be used only after connect has run.
 */
public final class RtmpClient extends NamedHandler implements MediaHandler {

    /**
     * After resetState the live layer is replaced by this object, so calls such as
     * getUploadBufferSize still find a layer to call. getProtocolInfo compares against it by
     * identity to decide whether to return the cached layerInfo.
     */
    private static final ProtocolConnection placeholderLayer = new NullProtocolConnection();

    /**
     * Returned by findStream when no stream matches, so callers can dereference it without a null
     * check. Media for an unknown stream id ends up in its EmptyVideo, and events for it reach a
     * listener adapter.
     */
    private static final StreamInfo emptyStreamInfo = new StreamInfo(0, 0, new NullNetStream(), new MediaHandler.ListenerAdapter(), new EmptyVideo());

    /**
     * Returned by lookupSharedObject for a null or unknown name, so sendShared, getSharedData and
     * closeShared act on this dummy instead of failing.
     */
    private static final SharedObjectHandler emptySharedObject = new SharedObjectHandler("test", false, new MediaHandler.ListenerAdapter(), null);

    /**
     * The single protocol listener. It is installed in connect only after the socket connect
     * succeeds, and it receives every incoming message and error report.
     */
    private final EventHandler eventHandler;

    /**
     * Runs every runAsync task. resetState sets it to null, after which runAsync silently drops
     * tasks.
     */
    private ExecutorService   dispatcher;

    private ILogger           logger;

    /**
     * Null before connect, the live RtmpConnection while connected, and placeholderLayer after
     * resetState.
     */
    private ProtocolConnection protocol;

    /**
     * Holds one Slot per outstanding invoke that has a Responder. dispatchInvoke removes the slot
     * when the matching _result or _error arrives.
     */
    private SlotPool          invocations;

    /**
     * Supplies the local channel id of each StreamInfo, starting at 0 and counting up per created
     * stream. It is independent of the stream id the server assigns.
     */
    private AtomicInteger      streamIdCounter;

    /**
     * Copy-on-write lists, so close and onWriting can iterate while disposeSharedObject
     * or closeStream remove entries without ConcurrentModificationException. Each iteration sees a
     * snapshot.
     */
    private List<StreamInfo>   streams;
    private List<SharedObjectHandler> sharedObjects;

    /**
     * Snapshot of the layer info, taken just before the live layer is closed and refreshed on each
     * getProtocolInfo call while connected.
     */
    private ProtocolLayerInfo layerInfo;
    private INetConnection    connection;
    /**
     * Connection-level listener. Several EventHandler callbacks and ConnectResponder use it
     * without a null check, so it must be set by connect before messages flow.
     */
    private MediaHandler.ConnectionListener clientCallback;
    private IMethodInvoker    invoker;

    /**
     * streamBufferSize sizes the shared play buffer, windowAckSize is announced to the server
     * after a successful connect, and chunkSize is announced only when it lies in 129..65536.
     */
    private int streamBufferSize, windowAckSize, chunkSize;
    /**
     * Allocated once on the first playStream and handed to the protocol layer. Later plays reuse
     * it.
     */
    private byte[] playBuffer;

    public final static String getClientName() {
        return "juv-rtmp-client";
    }

    public final static String getVersion() {
        return "1.9.2e";
    }

    /**
     * Builds thread factories whose threads are named from the client name plus the given type.
     */
    public static ThreadFactory newThreadFactory(final String type) {
        return Threads.newFactory(getClientName(), type);
    }

    /**
     * Leaves all per-connection state null until connect and sets only the size defaults, which
     * connect then replaces from the configuration.
     */
    public RtmpClient() {
        super("none", false);
        eventHandler = new EventHandler();

        dispatcher = null;
        logger = null;

        protocol = null;

        invocations = null;
        streamIdCounter = null;
        streams = null;
        sharedObjects = null;

        layerInfo = null;
        connection = null;
        clientCallback = null;
        invoker = null;

        // Defaults: 524288 bytes of play buffer, a 131072-byte acknowledgement window and 128-byte
        // chunks. The chunk default means no SetChunkSize message is sent.
        streamBufferSize = 512 * 1024;
        windowAckSize = 128 * 1024;
        chunkSize = 128;

        playBuffer = null;
    }

    public void setDispatcher(final ExecutorService dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setLogger(final ILogger logger) {
        this.logger = logger;
    }

    /**
     * setDispatcher and setLogger must be called before this, or validateConfig fails. The
     * configuration must hold Integer values for the three size keys, because a missing one fails
     * the unboxing with NullPointerException. The state moves from STATE_CONNECTING through
     * STATE_HANDSHAKE and STATE_CONNECT_SENT to STATE_CONNECTED on a successful connect result, and
     * to STATE_CLOSED once closed.
     */
    public void connect(final INetConnection connection,
            final ConnectionParams params, final String swfUrl,
            final String pageUrl, final MediaHandler.ConnectionListener listener,
            final Object ... args) {

        // invoker is read before validateConfig, so its null check covers the value taken from the
        // configuration.
        invoker = (IMethodInvoker) connection.configuration().get(
                "methodInvoker");
        streamBufferSize = (Integer) connection.configuration().get(
                "streamBufSize");
        windowAckSize = (Integer) connection.configuration().get(
                "windowAcknowledgementSize");
        chunkSize = (Integer) connection.configuration().get(
                "chunkSize");
        // Fails before any lists are built, the state changes or the network is touched.
        validateConfig();

        // Fresh collections on each connect, so a client connected again starts with no pending
        // calls, streams or shared objects.
        invocations = new SlotPool(8);
        streamIdCounter = new AtomicInteger();
        streams = new CopyOnWriteArrayList<StreamInfo>();
        sharedObjects = new CopyOnWriteArrayList<SharedObjectHandler>();

        this.connection = connection;
        this.clientCallback = listener;

        setState(STATE_CONNECTING);

        // The layer is created outside the try blocks, so an exception while building it
        // propagates to the caller of connect. AckResponder receives its acknowledgement
        // callbacks.
        protocol = createProtocolLayer(connection.configuration(),
                new AckResponder());
        try {
            // On failure two closes are scheduled: one carrying Connect.Failed, and one from
            // onWarning carrying Connect.Closed. resetState acts only on the first to run, while
            // onWarning also reports the message as a security error.
            protocol.connect(params);
        } catch (final Exception e) {
            notifyNetStatus(ConnectObjects.errorObject(
                    "NetConnection.Connect.Failed", e.getMessage()), true);
            eventHandler.onWarning(e.getMessage());
            return;
        }
        // Set only once the connection exists, so a failed connect never installs the event
        // handler.
        protocol.setListener(eventHandler);

        try {
            setState(STATE_HANDSHAKE);
            // The handshake must complete before any command is sent on the connection.
            protocol.performHandshake(true, connection.configuration());

            // The connect command is always encoded in AMF0 on channel 0 and stream 0, whatever
            // the connection's own encoding. ConnectResponder later decides the encoding used for
            // other commands.
            sendInvokeEncoded(0, 0, "connect", BaseNetConnection
                    .createConnectParameters(connection, swfUrl, pageUrl),
                    // specify empty parameters
                    args == null ? ValueConverters.EMPTY_ARRAY : args,
                    new ConnectResponder(), ObjectEncoding.AMF0);

            setState(STATE_CONNECT_SENT);
        } catch (final Exception e) {
            // A handshake or send failure schedules a close that carries Connect.Failed, without
            // the onWarning path used above.
            notifyNetStatus(ConnectObjects.errorObject(
                    "NetConnection.Connect.Failed", e.getMessage()), true);
        }
    }

    /**
     * Without a responder the call goes out as a notify with no invoke id, so no reply can be
     * matched. With one, it gets a new id and a registered slot. The arguments travel as the
     * dynamic arguments and the command object is null.
     */
    public void call(final String function, final Responder responder,
            final Object... arguments) {
        if (responder == null) {
            sendNotify(0, 0, function, null, arguments);
        } else {
            sendInvoke(0, 0, function, null, arguments, responder);
        }
    }

    /**
     * Each shared object is synced and removed, and each stream's INetStream is closed. resetState
     * then does the one-time teardown and reports the status.
     */
    @Override
    public void close(final Map<String, Object> status) {
        for (final SharedObjectHandler sharedObject : sharedObjects) {
            disposeSharedObject(sharedObject);
        }

        for (final StreamInfo streamInfo : streams) {
            streamInfo.stream.close();
        }
        resetState(status);
    }

    /*
     * Accessors
     */

    public ProtocolLayerInfo getProtocolInfo() {
        // After teardown the live layer is gone, so the snapshot captured in resetState is
        // returned. While connected, each call copies fresh info and caches it.
        if (protocol == placeholderLayer) {
            return layerInfo;
        }
        final ProtocolLayerInfo info = protocol.getLayerInfo();
        return layerInfo = new ProtocolLayerInfo(info);
    }

    public int getUploadBufferSize() {
        return protocol.getTotalBufferSize();
    }

    public void setMaxUploadBandwidth(final int bandwidth) {
        protocol.setSendBandwidth(bandwidth);
    }

    /*
     * Internal helpers
     */

    private void sendInvoke(final int channel, final int streamId,
            final String invoke, final Object args,
            final Object dynamicArgs, final Responder responder) {
        // Takes the next id from the slot pool. The chain is sendInvoke, then sendInvokeOnChannel
        // with the connection's encoding, then sendInvokeOnChannelEncoded.
        sendInvokeOnChannel(invocations.nextId(), channel, streamId,
                invoke, args, dynamicArgs, responder);
    }

    private void sendInvokeEncoded(final int channel, final int streamId,
            final String invoke, final Object args,
            final Object dynamicArgs, final Responder responder,
            final ObjectEncoding encoding) {
        // Same as sendInvoke but with an explicit encoding. connect uses it to force AMF0.
        sendInvokeOnChannelEncoded(invocations.nextId(), channel, streamId,
                invoke, args, dynamicArgs, responder, encoding);
    }

    private void sendInvokeOnChannel(final int invokeId, final int channel,
            final int streamId, final String invoke, final Object data,
            final Object args, final Responder responder) {
        // Uses the connection's current encoding, which ConnectResponder switches to AMF0 when the
        // server reports encoding 0.
        sendInvokeOnChannelEncoded(invokeId, channel, streamId,
                invoke, data, args, responder, connection.objectEncoding());
    }

    private void sendInvokeOnChannelEncoded(final int invokeId, final int channel,
            final int streamId, final String invoke, final Object data,
            final Object args, final Responder responder, final ObjectEncoding encoding) {
        final Command command = new Command(invokeId, invoke, data, args);
        try {
            // The slot is registered before the send, so a reply that comes at once finds it. A
            // failed send removes it again, and reportIoError closes the connection.
            if (responder != null) {
                invocations.addSlot(new Slot(command, responder));
            }
            protocol.sendInvokeEncoded(channel, streamId, command, encoding);
        } catch (final IOException e) {
            if (responder != null) {
                invocations.removeSlot(command);
            }
            // The I/O error is logged now. The listener is told and the connection closed later on
            // the dispatcher.
            reportIoError(clientCallback,
                    "Failed to invoke '" + invoke + "' with " + data + ","
                            + args + "!", e);
        }
    }

    private void sendNotify(final int channel, final int streamId,
            final String invoke, final Object data,
            final Object args) {
        try {
            // Notifies carry no invoke id and register no slot, so the server sends no reply to
            // them.
            final Command command = new Command(invoke, data, args);
            protocol.sendNotifyEncoded(channel, streamId,
                    command, connection.objectEncoding());
        } catch (final IOException e) {
            reportIoError(clientCallback,
                    "Failed to notify '" + invoke + "' with " + data + ","
                            + args + "!", e);
        }
    }

    private void sendUserControl(final UserControlMessage message) {
        try {
            // Sent for buffer lengths, ping responses and SWF verification replies. A failure
            // closes the connection through reportIoError.
            protocol.sendControl(message);
        } catch (final IOException e) {
            reportIoError(
                    clientCallback,
                    "Failed to send UserControlMessage", e);

        }
    }

    private void sendStreamCommand(final StreamInfo streamInfo,
            final String name, final Object args) {
        // Invoke id 0 with no responder registers nothing. A _result that comes back with id 0 is
        // dropped in dispatchInvoke without logging.
        sendInvokeOnChannel(0, streamInfo.channelId, streamInfo.streamId,
                name, null, args, null);
    }

    // ===========================================================================
    // Stream section
    // ===========================================================================

    /**
     * Asks the server to create a stream for the given NetStream; the stream
     * info is attached to it once the result arrives.
     */
    public void attachStream(final INetConnection connection,
            final INetStream stream, final ConnectionListener callback) {
        // The connection argument is not used. The stream only becomes usable once
        // CreateStreamResponder stores its StreamInfo, which is why publishStream and playStream
        // wait for it.
        call("createStream", new CreateStreamResponder(stream, callback));
    }

    public int clearStreamBuffer(final INetStream stream) {
        final StreamInfo streamInfo = getStreamInfo(stream);
        // Returns 0 until the server has created the stream. The query is keyed by the server
        // stream id.
        if (streamInfo == null) {
            return 0;
        }
        return protocol.clearBuffer(streamInfo.streamId);
    }

    public int getStreamBufferTime(final INetStream stream) {
        final StreamInfo streamInfo = getStreamInfo(stream);
        if (streamInfo == null) {
            return 0;
        }
        return protocol.getBufferTime(streamInfo.streamId);
    }

    public int getStreamBufferSize(final INetStream stream) {
        final StreamInfo streamInfo = getStreamInfo(stream);
        if (streamInfo == null) {
            return 0;
        }
        return protocol.getBufferSize(streamInfo.streamId);
    }

    /*
     * NetStream Publishing Methods
     */

    /**
     * Publishes the stream under the given name and mode, waiting for the
     * stream to be created first.
     */
    public void publishStream(final INetStream stream, final String name,
            final String mode) {
        // Blocks the calling thread for up to about 30 seconds. On timeout the publish is dropped
        // without any notice.
        final StreamInfo streamInfo = waitForStream(stream);
        if (streamInfo == null) {
            return;
        }

        // active marks a publishing stream. The playback-only methods and the STREAM_BEGIN, EOF
        // and RECORDED handlers test it, and a publishing stream keeps no video.
        streamInfo.active = true;
        streamInfo.video = null;
        // Sets a buffer length of 0 for the publishing stream before the publish command is sent.
        sendUserControl(new UserControlMessage(UserControlMessage.SET_BUFFER_LENGTH,
                streamInfo.streamId, 0));
        // The publish command's arguments are the stream name followed by the publish mode.
        sendStreamCommand(streamInfo, "publish", new Object[] { name, mode });
    }

    public void pushAudio(final INetStream stream, final MediaData data) {
        // Media sent before the stream exists is dropped silently. It goes out on the local
        // channel id together with the server stream id.
        final StreamInfo streamInfo = getStreamInfo(stream);
        if (streamInfo == null) {
            return;
        }
        try {
            protocol.sendAudio(streamInfo.channelId,
                    streamInfo.streamId, data);
        } catch (final IOException e) {
            reportIoError(streamInfo.listener, "Failed to send AudioData",
                    e);
        }
    }

    public void pushVideo(final INetStream stream, final MediaData data) {
        final StreamInfo streamInfo = getStreamInfo(stream);
        if (streamInfo == null) {
            return;
        }
        try {
            protocol.sendVideo(streamInfo.channelId,
                    streamInfo.streamId, data);
        } catch (final IOException e) {
            reportIoError(streamInfo.listener, "Failed to send VideoData",
                    e);
        }
    }

    public void pushData(final INetStream stream, final MediaData data) {
        final StreamInfo streamInfo = getStreamInfo(stream);
        if (streamInfo == null) {
            return;
        }
        try {
            protocol.sendData(streamInfo.channelId,
                    streamInfo.streamId, data);
        } catch (final IOException e) {
            // A send failure is reported to the stream's listener and also closes the whole
            // connection.
            reportIoError(streamInfo.listener, "Failed to send FlvData", e);
        }
    }

    public void sendStream(final INetStream stream,
            final String action, final Object... params) {
        // Data messages go out only for publishing streams. Playing or not-yet-created streams
        // drop them silently.
        final StreamInfo streamInfo = getStreamInfo(stream);
        if (streamInfo == null) {
            return;
        }
        if (!streamInfo.active) {
            return;
        }
        Object data = null;
        Object args = null;
        switch (params.length) {
        case 0:
            // no parameters
            break;
        // For example, sendStream(s, "x", obj) sends data null and args obj, while sendStream(s,
        // "x", a, b) sends data a and the remaining b as args.
        case 1:
            // a single parameter is sent as the arguments
            args = params[0];
            break;
        default:
            // first parameter is sent as the command object, the rest as arguments
            data = params[0];
            args = CallArgs.dropFirst(params);
            break;
        }
        sendNotify(streamInfo.channelId, streamInfo.streamId, action, data,
                args);
    }

    /*
     * NetStream Playing Methods
     */

    public void playStream(final INetStream stream,
            final IVideo video,
            final Object... args) {
        // Same wait as publishStream. A playing stream is marked inactive and keeps the video that
        // will receive its media.
        final StreamInfo streamInfo = waitForStream(stream);
        if (streamInfo == null) {
            return;
        }
        streamInfo.active = false;
        streamInfo.video = video;

        // One buffer serves all plays. A configured streamBufSize of 0 or less means no play
        // buffer is handed to the protocol layer.
        if (playBuffer == null && streamBufferSize > 0) {
            protocol.setPlayBuffer(playBuffer = new byte[streamBufferSize]);
        }

        // The play command goes first, and the client's buffer length for the stream follows it.
        sendStreamCommand(
                streamInfo,
                "play",
                CallArgs.toArgArray(args));

        sendUserControl(new UserControlMessage(UserControlMessage.SET_BUFFER_LENGTH,
                streamInfo.streamId, streamInfo.getBufferLength()));
    }

    public void receiveAudio(final INetStream stream,
            final boolean receive) {
        final StreamInfo streamInfo = getStreamInfo(stream);
        if (streamInfo == null) {
            return;
        }
        // receiveAudio and receiveVideo apply only to playing streams. Publishing streams are
        // skipped.
        if (streamInfo.active) {
            return;
        }
        sendStreamCommand(streamInfo, "receiveAudio", receive);
    }

    public void receiveVideo(final INetStream stream, final boolean receive) {
        final StreamInfo streamInfo = getStreamInfo(stream);
        if (streamInfo == null) {
            return;
        }
        if (streamInfo.active) {
            return;
        }
        sendStreamCommand(streamInfo, "receiveVideo", receive);
    }

    public void pauseStream(final INetStream stream) {
        final StreamInfo streamInfo = getStreamInfo(stream);
        // pauseStream, resumeStream and seekStream apply only to playing streams. Publishing ones
        // are skipped, which also keeps the null video from being read.
        if (streamInfo == null || streamInfo.active) {
            return;
        }
        // The pause position is the video's time scaled by 1000, so a time of 2.5 is sent as 2500.
        sendStreamCommand(streamInfo, "pause",
                new Object[] { true, streamInfo.video.time() * 1000 });
    }

    public void resumeStream(final INetStream stream) {
        final StreamInfo streamInfo = getStreamInfo(stream);
        if (streamInfo == null || streamInfo.active) {
            return;
        }
        // Resuming is a pause command with false and the current position.
        sendStreamCommand(streamInfo, "pause", new Object[] { false,
                streamInfo.video.time() * 1000 });
    }

    public void seekStream(final INetStream stream,
            final double seekTime) {
        final StreamInfo streamInfo = getStreamInfo(stream);
        if (streamInfo == null || streamInfo.active) {
            return;
        }
        // seekTime is passed through unscaled, unlike the pause position.
        sendStreamCommand(streamInfo, "seek", seekTime);
    }

    public void closeStream(final INetStream stream) {
        final StreamInfo streamInfo = getStreamInfo(stream);
        if (streamInfo == null) {
            return;
        }

        // Makes a second close of the same stream a no-op, so the status below is reported at most
        // once per stream.
        if (!streams.contains(streamInfo)) {
            return;
        }

        sendStreamCommand(streamInfo, "closeStream", null);
        // Removed before the status is reported, so media or invokes arriving afterwards fall back
        // to emptyStreamInfo.
        streams.remove(streamInfo);

        if (streamInfo.active) {
            // Publishing streams are also deleted on the server. Because call is given no
            // responder, deleteStream goes out as a notify.
            call("deleteStream", null, streamInfo.streamId);
            // metadata holds the last onStatus map stored by dispatchInvoke. A synthetic
            // Unpublish.Success or Play.Stop is sent only when the server has not already reported
            // it.
            if (!"NetStream.Unpublish.Success".equals(streamInfo.metadata
                    .get("code"))) {
                streamInfo.listener.onNetStatus(ConnectObjects.statusObjectOf(
                        "NetStream.Unpublish.Success", "Stream is closed."));
            }
        } else {
            if (!"NetStream.Play.Stop".equals(streamInfo.metadata.get("code"))) {
                streamInfo.listener.onNetStatus(ConnectObjects.statusObjectOf(
                        "NetStream.Play.Stop", "Stream is closed."));
            }
        }
    }

    // ===========================================================================
    // SharedObject manipulation section
    // ===========================================================================

    public void attachSharedObject(final INetConnection connection,
            final ISharedObject sharedObject, final String name,
            final ConnectionListener listener) {

        // The sync handler is invoked on each flush. It sends the pending update in the shared
        // object's own encoding and reports failures to this object's listener.
        final SharedObjectHandler sharedObjectHandler = new SharedObjectHandler(
                sharedObject, listener, new SharedObjectHandler.SyncHandler() {
                    public void onFlush(final SharedObjectMessage message) {
                        sendSharedObjectUpdate(message,
                                sharedObject.objectEncoding(), listener);
                    }
                });
        // The handler is registered before connect runs.
        sharedObjectHandler.setMethodInvoker(invoker);
        sharedObjects.add(sharedObjectHandler);
        sharedObjectHandler.connect();
    }

    public void sendShared(final ISharedObject sharedObject,
            final String method, final Object... params) {
        // An unknown or null shared object resolves to emptySharedObject, so the message goes to
        // that dummy.
        findSharedObject(sharedObject).sendMessage(method, params);
    }

    public void setSharedProperty(final ISharedObject sharedObject,
            final String propertyName, final Object propertyValue) {
        // Writes straight into the map returned by the handler for this shared object.
        getSharedData(sharedObject).put(propertyName, propertyValue);
    }

    public Map<String, Object> getSharedData(
            final ISharedObject sharedObject) {
        return findSharedObject(sharedObject).getData();
    }

    public int getSharedVersion(final ISharedObject sharedObject) {
        return findSharedObject(sharedObject).getVersion();
    }

    public void closeShared(final ISharedObject sharedObject) {
        disposeSharedObject(findSharedObject(sharedObject));
    }

    /**
     * Any exception, not only an IOException, is reported and closes the connection, and the
     * method then returns false.
     */
    private boolean sendSharedObjectUpdate(
            final SharedObjectMessage message, final ObjectEncoding objectEncoding,
            final MediaHandler.ConnectionListener listener) {
        try {
            protocol.sendSharedObjectEncoded(message, objectEncoding);
            return true;
        } catch (final Exception e) {
            reportIoError(listener,
                    "Failed to send SharedObject message: " + message, e);
        }
        return false;
    }

    /**
     * Syncs before removing. This is called while close iterates the list, which is safe only
     * because the list is copy-on-write.
     */
    private void disposeSharedObject(final SharedObjectHandler sharedObjectHandler) {
        sharedObjectHandler.sync();
        sharedObjects.remove(sharedObjectHandler);
    }

    /**
     * Every layer setting comes from the configuration map, read by fixed keys and cast to
     * Integer, Boolean or IObjectCreator.
     */
    private ProtocolConnection createProtocolLayer(
            final Map<String, Object> params,
            final BandwidthMonitor.BandwidthListener ackHandler) {
        final RtmpConnection protocol = new RtmpConnection(
                (Integer) params.get("rcvBufSize"),
                (Integer) params.get("sndBufSize"));

        protocol.setTimeout((Integer) params.get("handshakeTimeout"));

        protocol.setIdleTimeout((Integer) params
                .get("inactivityTimeout"));
        protocol.setMaxPacketSize((Integer) params
                .get("maxRtmpPacketSize"));
        protocol.setUseMediaTimestamp((Boolean) params
                .get("enableMediaStreamAbsoluteTimestamp"));
        protocol.setUseZeroTimestamp((Boolean) params
                .get("setFirstMediaFrameRtimeToZero"));

        protocol.setObjectCreator((IObjectCreator) params
                .get("objectCreator"));
        protocol.setBandwidthListener(ackHandler);

        return protocol;
    }

    /**
     * Runs at most once per connection: STATE_CLOSED marks it done, and synchronized stops two
     * shutdown paths from both passing the check.
     */
    private synchronized void resetState(final Map<String,Object> status) {
        if (getState() == STATE_CLOSED) {
            return;
        }
        setState(STATE_CLOSED);

        if (invocations != null) {
            invocations.reset();
        }
        if (sharedObjects != null) {
            sharedObjects.clear();
        }

        if (streams != null) {
            streams.clear();
        }

        if (protocol != placeholderLayer) {
            // Captured before the layer closes, so getProtocolInfo can still return it afterwards.
            layerInfo = protocol.getLayerInfo();
            protocol.close(null);
        }
        // With the dispatcher gone, work scheduled later through runAsync is dropped. The status
        // callback below runs directly on this thread.
        dispatcher = null;
        connection = null;
        protocol = placeholderLayer;

        if (clientCallback != null) {
            // The listener gets the given status, or a NetConnection.Connect.Closed status when
            // none was passed.
            clientCallback.onNetStatus(status == null ?
                    ConnectObjects.statusObjectOf(
                            "NetConnection.Connect.Closed",
                    "NetConnection.Connect.Closed") : status);
        }
    }

    private void runAsync(final String taskName, final Runnable command) {
        // Does nothing before setDispatcher or after resetState. Exceptions from the task are
        // logged at level 2 with the task name and not rethrown.
        if (dispatcher == null) {
            return;
        }
        dispatcher.execute(new Runnable() {
            public void run() {
                try {
                    command.run();
                } catch (final Exception e) {
                    logger.log(2,
                            "Exception during task execution", e, taskName);
                }
            }
        });
    }

    private void dispatchInvoke(final int type, final Object clientRef,
            final Command invocation) {
        // type is the stream id of the message. Stream 0 is the connection, and any other id is
        // looked up as a stream.
        runAsync("onInvoke", new Runnable() {
            public void run() {
                if (type == 0) {
                    // Names starting with '_' other than _result and _error fall through to the
                    // onStatus check and the method invoker.
                    if (invocation.name.charAt(0) == '_') {
                        if ("_result".equals(invocation.name)) {
                            final Slot slot = invocations.removeSlot(invocation);
                            if (slot == null) {
                                // Id 0 marks a reply that needs no matching, so only unknown
                                // non-zero ids are logged.
                                if (invocation.invokeId != 0) {
                                    logger.log(2, "Received _result of unknown invocation", null,
                                            invocations.getLastId(), invocation.invokeId,
                                            invocation.data, invocation.arguments);
                                }
                            } else {
                                slot.responder.onResult(invocation.arguments);
                            }
                            return;
                        }
                        if ("_error".equals(invocation.name)) {
                            final Slot slot = invocations.removeSlot(invocation);
                            if (slot == null) {
                                if (invocation.invokeId != 0) {
                                    logger.log(2, "Received _error of unknown invocation", null,
                                            invocations.getLastId(), invocation.invokeId,
                                            invocation.data, invocation.arguments);
                                }
                            } else {
                                // An _error's arguments are turned into a map and given to the
                                // waiting responder's onStatus.
                                slot.responder.onStatus(ValueConverters.toMap(invocation.arguments));
                            }
                            return;
                        }
                    }
                    if ("onStatus".equals(invocation.name)) {
                        clientCallback.onNetStatus(ValueConverters.messageMap(invocation));
                    } else {
                        // Other connection-level names are called as methods on the connection
                        // client. MethodCallback answers the server when the invoke carried an id.
                        invoker.invoke(clientRef, invocation.name,
                                new MethodCallback(invocation),
                                ValueConverters.toArray(invocation.arguments));
                    }
                } else {
                    // Logs unknown ids and falls back to emptyStreamInfo, so the listener calls
                    // below never see null.
                    final StreamInfo streamInfo = findStream(type, true, invocation);
                    if ("onStatus".equals(invocation.name)) {
                        // The stored onStatus map is what closeStream checks before reporting a
                        // synthetic stop or unpublish.
                        streamInfo.listener.onNetStatus(streamInfo.metadata = ValueConverters.messageMap(invocation));
                    } else if ("onMetaData".equals(invocation.name)) {
                        streamInfo.listener.onMetaData(ValueConverters.messageMap(invocation));
                    } else if ("onPlayStatus".equals(invocation.name)) {
                        streamInfo.listener.onPlayStatus(ValueConverters.messageMap(invocation));
                    } else if ("onCuePoint".equals(invocation.name)) {
                        streamInfo.listener.onCuePoint(ValueConverters.messageMap(invocation));
                    } else if ("@setDataFrame".equals(invocation.name)) {
                        // For @setDataFrame the command object is used as the event name, and the
                        // arguments become the map.
                        streamInfo.listener.onCustomEvent((String) invocation.data,
                                ValueConverters.toMap(invocation.arguments));
                    } else if (!"closeStream".equals(invocation.name)) {
                        streamInfo.listener.onCustomEvent(invocation.name,
                                ValueConverters.messageMap(invocation));
                        invoker.invoke(clientRef, invocation.name,
                                new MethodCallback(invocation),
                                ValueConverters.concatArrays(invocation.data, invocation.arguments));
                    }
                }
            }
        });
    }

    private void dispatchSharedObjectMessage(final SharedObjectMessage message) {
        // Routed by shared object name. An unknown name is logged and the update is applied to
        // emptySharedObject.
        lookupSharedObject(message.name).applyUpdates(message);
    }

    private void reportIoError(final MediaHandler.StreamListener listener,
            final String message, final Exception error) {
        // The message is logged at once. The listener is told on the dispatcher, and a close with
        // a Connect.Closed status is then scheduled from that task.
        logger.log(0, message, error);
        runAsync("onIOError", new Runnable() {
            public void run() {
                // The listener text is the message, plus the exception class and its message when
                // an exception is given.
                listener.onIOError(message
                        + (error == null ? "" : " : " + error.getClass()
                                + (error.getMessage() == null ? ""
                                        : error.getMessage())));
                notifyNetStatus(ConnectObjects.statusObjectOf(
                        "NetConnection.Connect.Closed", "Closed 'cause of I/O error: "
                                + message), true);
            }
        });
    }

    /**
     * Only a shutdown request has any effect, and it runs onStatus asynchronously.
     */
    private void notifyNetStatus(final Map<String, Object> info,
            final boolean shutdown) {
        runAsync("onNetStatus", new Runnable() {
            public void run() {
                if (shutdown) {
                    close(info);
                }
            }
        });
    }

    private StreamInfo waitForStream(final INetStream stream) {
        final long timeout = 30000L;
        final long step = 10L;
        // A 30000 ms timeout in 10 ms steps gives a count of 3000, and the loop runs from 3000
        // down to 0. That makes up to 3001 lookups with a 10 ms sleep after each miss.
        for (long waitTime = timeout / step; waitTime >= 0; --waitTime) {
            final StreamInfo streamInfo = getStreamInfo(stream);
            if (streamInfo != null) {
                return streamInfo;
            }
            Threads.sleep(step);
        }
        return null;
    }

    /**
     * Never returns null. It matches on the server stream id, not on the local counter
     * (channelId).
     */
    private final StreamInfo findStream(final int streamId,
            final boolean report, final Object info) {
        StreamInfo result = null;
        // Scans a snapshot of the list, and the first stream with that server id wins.
        for (final StreamInfo streamInfo : streams) {
            if (streamInfo.streamId == streamId) {
                result = streamInfo;
                break;
            }
        }
        if (result == null) {
            if (report) {
                // Only dispatchInvoke asks for logging. Media and control paths fall back to the
                // empty stream without a log line.
                logger.log(1,
                    "Failed to retrieve stream for", null,
                    streamId, info);
            }
            result = emptyStreamInfo;
        }
        return result;
    }

    private final StreamInfo getStreamInfo(final INetStream stream) {
        // Every INetStream passed in must be a BaseNetStream. The result is null until
        // CreateStreamResponder has stored the stream info.
        return ((BaseNetStream)stream).getStreamInfo();
    }

    private final SharedObjectHandler findSharedObject(final ISharedObject sharedObject) {
        // A null shared object maps to emptySharedObject without logging.
        return lookupSharedObject(sharedObject == null ? null : sharedObject.getName());
    }

    private final SharedObjectHandler lookupSharedObject(final String name) {
        if (name == null) {
            return emptySharedObject;
        }
        for (final SharedObjectHandler sharedObjectHandler : sharedObjects) {
            if (name.equals(sharedObjectHandler.getName())) {
                return sharedObjectHandler;
            }
        }
        // Logs the missing name together with the handlers currently registered.
        logger.log(2,
            "Failed to retrieve SharedObject manager for",
            null, name, CallArgs.formatList(sharedObjects));
        return emptySharedObject;
    }

    /**
     * Checks the three collaborators that connect needs before any connection work starts.
     */
    private final void validateConfig() throws IllegalArgumentException {
        Preconditions.requireNonNull("dispatcher", dispatcher);
        Preconditions.requireNonNull("logger", logger);
        Preconditions.requireNonNull("methodInvoker", invoker);
    }

    /**
     * Turns protocol callbacks into client actions. Media and control messages are handled in the
     * calling thread, while invokes and notifies are handed to dispatchInvoke.
     */
    final class EventHandler extends ProtocolConnection.ProtocolListenerAdapter {
        @Override
        public void onWriting(final long time) {
            // Each flush pushes that shared object's pending changes through its SyncHandler to
            // sendSharedObjectUpdate.
            if (sharedObjects.isEmpty()) {
                return;
            }
            for (final SharedObjectHandler sharedObjectHandler : sharedObjects) {
                sharedObjectHandler.flush();
            }
        }

        @Override
        public void onHeader(final ChunkWriter.Header header) {
        }

        @Override
        public void onAudio(final int timestamp, final int streamId, final MediaData data) {
            // Media is passed straight to the stream's video. Unknown ids reach EmptyVideo through
            // emptyStreamInfo.
            findStream(streamId, false, data).video.onAudioData(data);
        }

        @Override
        public void onVideo(final int timestamp, final int streamId, final MediaData data) {
            findStream(streamId, false, data).video.onVideoData(data);
        }

        @Override
        public void onData(final int timestamp, final int streamId, final MediaData data) {
            findStream(streamId, false, data).video.onFlvData(data);
        }

        @Override
        public void onAcknowledgement(final int timestamp, final long count) {
            logger.log(0, "onAcknowledgement", null, count);
            // The acknowledged byte count and the current upload buffer size are reported together
            // on the dispatcher.
            if (clientCallback != null) {
                runAsync("onAcknowledgement", new Runnable() {
                    public void run() {
                        clientCallback.onBandwidthReport(count, protocol.getTotalBufferSize());
                    }
                });
            }
        }

        @Override
        public void onChunkSize(final int timestamp, final int size) {
            logger.log(0, "onSetChunkSize", null, size);
            // The size is taken before the range check, so a size outside 128..65536 is only
            // logged, never refused.
            protocol.setInChunkSize(size);
            if (size < 128 || size > 65536) {
                logger.log(2, "Invalid chunk size", null, size);
            }
        }

        @Override
        public void onPeerBandwidth(final int timestamp, final int bandwidth) {
            logger.log(0, "onSetPeerBandwidth", null, bandwidth);
            if (clientCallback != null) {
                // Reported synchronously on the protocol's calling thread.
                clientCallback.onPeerBandwidth(bandwidth);
            }
        }

        @Override
        public void onInvoke(final int timestamp, final int streamId, final Command invocation) {
            // Invokes always target the connection client, and dispatchInvoke then routes them by
            // stream id.
            dispatchInvoke(streamId, connection.client(), invocation);
        }

        @Override
        public void onSharedObject(final int timestamp, final SharedObjectMessage message) {
            dispatchSharedObjectMessage(message);
        }

        @Override
        public void onNotify(final int timestamp, final int streamId, final Command invocation) {
            // Unlike onNotifyAmf0, stream id 0 is not special here. It resolves through
            // findStream, which falls back to emptyStreamInfo's stream client when no stream has
            // that id.
            final StreamInfo streamInfo = findStream(streamId, false, null);
            dispatchInvoke(streamId, streamInfo.stream.client(), invocation);
        }

        @Override
        public void onInvokeAmf0(final int timestamp, final int streamId, final Command invocation) {
            dispatchInvoke(streamId, connection.client(), invocation);
        }

        @Override
        public void onNotifyAmf0(final int timestamp, final int streamId, final Command invocation) {
            // Stream id 0 is the connection, so its data messages target the connection client.
            if (streamId == 0) {
                dispatchInvoke(streamId, connection.client(), invocation);
            } else {
                final StreamInfo streamInfo = findStream(streamId, false, null);
                dispatchInvoke(streamId, streamInfo.stream.client(), invocation);
            }
        }

        @Override
        public void onControl(final int timestamp, final UserControlMessage message) {
            switch (message.eventType) {
            case UserControlMessage.STREAM_BEGIN:{
                // value1 carries the stream id. Id 0 is the connection and is skipped.
                final int streamId = message.value1;
                if (streamId > 0) {
                    final StreamInfo streamInfo = findStream(streamId, false, message);
                    // A playing stream that begins clears its video and tells the server its
                    // buffer length again.
                    if (!streamInfo.active) {
                        streamInfo.video.clear();
                        sendUserControl(new UserControlMessage(UserControlMessage.SET_BUFFER_LENGTH,
                                streamInfo.streamId, streamInfo.getBufferLength()));
                    }
                }
                break;
            }
            case UserControlMessage.STREAM_EOF:{
                final int streamId = message.value1;
                if (streamId > 0) {
                    final StreamInfo streamInfo = findStream(streamId, false, null);
                    if (!streamInfo.active) {
                        // At end of stream the playing stream's play buffer is cleared.
                        streamInfo.video.clearPlayBuffer();
                    }
                }
                break;
            }
            case UserControlMessage.STREAM_IS_RECORDED:{
                final int streamId = message.value1;
                if (streamId > 0) {
                    final StreamInfo streamInfo = findStream(streamId,
                            false, null);
                    if (!streamInfo.active) {
                        // A recorded stream resets the playing stream's video.
                        streamInfo.video.reset();
                    }
                }
                break;
            }
            case UserControlMessage.PING_REQUEST:{
                // The ping response echoes the request's value1 back to the server.
                final UserControlMessage reply = new UserControlMessage(
                        UserControlMessage.PING_RESPONSE, message.value1);
                sendUserControl(reply);
                break;
            }
            case UserControlMessage.SWF_VERIFICATION_REQUEST: {
                final UserControlMessage reply = new UserControlMessage(
                        UserControlMessage.SWF_VERIFICATION_RESPONSE, -1);
                // Assumes the live layer is an RtmpConnection. Nothing is sent when the handshake
                // made no SWF verification reply.
                reply.data = ((RtmpConnection) protocol).getHandshake().swfVerification;
                if (reply.data != null) {
                    sendUserControl(reply);
                }
                break;
            }
            default:
                logger.log(0, "onUserControlMessage", null, message);
                break;

            }
        }

        @Override
        public void onWindowAcknowledgementSize(final int timestamp, final int windowSize) {
            logger.log(0, "onWindowAcknowledgementSize", null, windowSize);
            // The window becomes half the server's size but at least 65536. For example, 2500000
            // gives 1250000, while 100000 gives 50000, which is raised to 65536.
            protocol.getState().setWindowSize(true, Math.max(65536, windowSize / 2));
            if (clientCallback != null) {
                clientCallback.onWindowAcknowledgementSize(windowSize);
            }
        }

        @Override
        public void onSharedObjectAmf0(final int timestamp, final SharedObjectMessage message) {
            dispatchSharedObjectMessage(message);
        }

        @Override
        public void onUnknownMessage(final int timestamp, final int typeId, final int streamId,
                final byte[] data, final Exception cause) {
            // Unknown messages are only logged, at level 3 with their raw bytes. The connection
            // stays open.
            logger.log(3, "onUnknownMessage",
                    cause, Arrays.toString(data));
        }

        // error handler section
        @Override
        public void onInfo(final String info) {
            // An inactivity notice is reported as a status only and does not close the connection.
            clientCallback.onNetStatus(ConnectObjects.statusObjectOf(
                    "NetConnection.Connect.InactivityTimeout", info));
        }

        @Override
        public void onError(final String description, final Exception exception) {
            // Protocol errors close the connection through reportIoError.
            reportIoError(clientCallback, description, exception);
        }

        @Override
        public void onWarning(final String warning) {
            // Schedules a close with the warning as a Closed status, then reports the same text
            // synchronously as a security error.
            notifyNetStatus(ConnectObjects.statusObjectOf(
                    "NetConnection.Connect.Closed", warning), true);
            clientCallback.onSecurityError(warning);
        }

        @Override
        public void onDebug(final String format, final Object... params) {
            logger.log(0, format, null, params);
        }

        @Override
        public void onFailure(final int code, final String format, final Exception error) {
            // Failures with code 3 or above are ignored, and lower codes are logged at level 3.
            if (code >= 3) {
                return;
            }
            logger.log(3, format, error);
        }
    }

    /**
     * Answers a server-initiated call once the client method has run. An invoke id of 0 marks a
     * notify, which gets no reply.
     */
    final class MethodCallback implements IMethodInvoker.ICallback {
        private final Command invocation;

        public MethodCallback(final Command invocation) {
            this.invocation = invocation;
        }

        public void onException(final Exception e) {
            logger.log(
                    2,
                    "Method invocation failure",
                    e,
                    invocation.name,
                    Arrays.toString(ValueConverters.concatArrays(
                            invocation.data, invocation.arguments)));

            if (invocation.invokeId == 0) {
                return;
            }
            // The error reply always carries NetConnection.Call.Failed with "Not found", whatever
            // the exception was. It goes out on channel 0, stream 0, with the server's invoke id.
            sendInvokeOnChannel(invocation.invokeId, 0, 0,
                    "_error", null,
                    ConnectObjects.errorObject("NetConnection.Call.Failed",
                    "Not found"), null);
        }

        public void onResult(final Object arguments) {
            if (invocation.invokeId == 0) {
                return;
            }
            // The method's return value is sent back as the _result arguments under the same
            // invoke id.
            sendInvokeOnChannel(invocation.invokeId, 0, 0, "_result",
                    null, arguments, null);
        }
    }

    final class CreateStreamResponder implements Responder {
        private final INetStream              stream;
        private final MediaHandler.ConnectionListener callback;

        public CreateStreamResponder(final INetStream stream,
                final MediaHandler.ConnectionListener callback) {
            this.stream = stream;
            this.callback = callback;
        }

        public void onResult(final Object data) {
            if (data instanceof Number) {
                // The numeric result is the server's stream id. The local channel id comes from
                // the counter, so the first stream created gets 0 and the second gets 1.
                final int streamId = ((Number) data).intValue();
                // The info is attached to the stream before it is added to the list. waitForStream
                // sees the stream from that point, and incoming media finds it once it is in the
                // list.
                final StreamInfo streamInfo = new StreamInfo(streamIdCounter.getAndIncrement(),
                        streamId, stream, callback);
                ((BaseNetStream) stream).setStreamInfo(streamInfo);
                streams.add(streamInfo);
            } else {
                // A non-numeric result leaves the stream without info, so a waiting publishStream
                // or playStream times out.
                logger.log(3, RtmpClient.getClientName()
                        + ": Invalid result for 'createStream' action : " + data,
                        null);
            }
        }

        public void onStatus(final Map<String,Object> data) {
            // A refused createStream is reported to the stream's callback as a status.
            callback.onNetStatus(data);
        }
    }

    /*
     * Handles the result of the "connect" call to the remote server.
     */
    final class ConnectResponder implements Responder {
        public void onResult(final Object result) {
            final Map<String,Object> map = ValueConverters.toMap(result);
            if ("NetConnection.Connect.Success".equals(map.get("code"))) {
                // Only an Integer 0 switches the connection to AMF0. Any other value leaves its
                // encoding as it was.
                if (new Integer(0).equals(map.get("objectEncoding"))) {
                    connection.objectEncoding(ObjectEncoding.AMF0);
                }

                setState(STATE_CONNECTED);

                try {
                    // A failed window announcement is only logged, and the connection stays up.
                    protocol.sendWindowAcknowledgementSize(windowAckSize);
                } catch (final IOException e) {
                    logger.log(2, "Failed to send 'WindowAcknowledgementSize' event",
                            e,  windowAckSize);
                }

                // Sent only for 129..65536, so the default of 128 sends nothing. The outgoing size
                // changes only after the message is sent, so the message itself still goes out in
                // the old chunk size.
                if (chunkSize > 128 && chunkSize <= 65536) {
                    try {
                        protocol.sendChunkSize(chunkSize);
                        protocol.setOutChunkSize(chunkSize);
                    } catch (final IOException e) {
                        logger.log(2, "Failed to send 'SetChunkSize' event",
                                e, chunkSize);
                    }
                }
                // The listener hears of the success after the encoding, state, window and chunk
                // settings are all applied.
                clientCallback.onNetStatus(map);
            } else {
                // Any other code closes the client, and the server's map becomes the status the
                // listener receives.
                notifyNetStatus(map, true);
            }
        }

        public void onStatus(final Map<String,Object> data) {
            // A refused connect closes the client too; the listener gets the refusal.
            notifyNetStatus(data, true);
        }
    }

    final class AckResponder implements BandwidthMonitor.BandwidthListener {
        /**
         * Sends an acknowledgement only when the bandwidth monitor reports it for the client side.
         * The other side's reports are ignored, and a send failure closes the connection.
         */
        public void onAckSent(final boolean client, final long sequence) {
            if (!client) {
                return;
            }
            try {
                protocol.sendAcknowledgement(sequence);
            } catch (final IOException e) {
                reportIoError(
                        clientCallback,
                        "Failed to send 'Acknowledgement' " + sequence
                                + " event", e);
            }
        }

        public void onAckReceived(final boolean client, final long sequence) {
        }
    }
}
