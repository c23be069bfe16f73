/*
 * Reads an FLV file tag by tag and reports each tag to an IMediaStream listener. The constructor
 * opens the file and consumes the FLV header. Each retrieve call then reads one tag, which the
 * inner FlvTagHandler turns into an audio or video MediaDataByteArray, a decoded AMF0
 * notification, or a skip. The listener passed to retrieve is stored in a field because the
 * handler reports through it, and currentTimestamp holds the last tag's time for the end and error
 * callbacks.
 */
package com.quanoria.uv.stream.support;

import rtmp.AmfCodec;
import rtmp.DecodingInputStream;
import rtmp.TypeRegistry;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Short info for {@link IMediaStream} that reads FLV File
 *
 */
public final class FlvFileMediaStream extends FileMediaStream implements IMediaStream {

    private InputStream input = null;
    /**
     * Timestamp of the last tag read; it is passed to onEnd and onException.
     */
    private long currentTimestamp = 0;
    /**
     * Time of the previous audio tag, used to derive each audio item's rtime; it starts at 0, so
     * the first item's rtime equals its timestamp.
     */
    private long lastAudioTimestamp = 0;
    private long lastVideoTimestamp = 0;
    private FlvTagHandler tagHandler = null;
    private IMediaStream.IListener listener = null;
    /**
     * Constructor that allow open FLVFile from some path
     *
     * @param filePath path to FLV file
     * @throws Exception
     */
    public FlvFileMediaStream(String filePath) throws Exception {
        this(new File(filePath));
    }

    public FlvFileMediaStream(File file) throws Exception {
        this(file,-1);
    }
    /**
     * Constructor that allow open FLVFile from some path
     *
     * @param filePath path to FLV file
     * @param bufferSize the read buffer size
     * @throws Exception possible exception during file opening
     */
    public FlvFileMediaStream(String filePath,int bufferSize) throws Exception {
        this(new File(filePath),bufferSize);
    }

    public FlvFileMediaStream(File file,int bufferSize) throws Exception {
        super(file);
        // Only a bufferSize of 128 KiB or more adds a BufferedInputStream of that size; the
        // default of -1, or 65536 for example, reads the file unbuffered.
        input = bufferSize < 128*1024 ? new FileInputStream(file) : new BufferedInputStream(new FileInputStream(file),bufferSize);
        tagHandler = new FlvTagHandler();        
        try {
            Flv.readHeader(input);
        } catch (Exception e) {
            // No stream is returned to release, so the file is closed here.
            input.close();
            throw e;
        }
    }

    public boolean retrieve(IMediaStream.IListener listener) {
        // After release input is null, so retrieve returns false without calling the listener.
        if (input == null) return false;
        this.listener = listener;
        try {
            // A positive result from readTag means a tag was handled; any other result is taken as
            // end of stream and reported through onEnd.
            if (Flv.readTag(input, tagHandler) > 0) {
                return true;
            }
            listener.onEnd(currentTimestamp);
            return false;
        } catch (Exception ex) {
            // Read failures are reported to the listener rather than thrown, and retrieve returns
            // false.
            listener.onException(currentTimestamp, ex);
            return false;
        }
    }

    @Override
    public void release() {
        try {
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (IOException e) {
        }
        super.release();
    }

    final class FlvTagHandler extends Flv.TagProcessorAdapter {

        public FlvTagHandler() {
        }

        @Override
        public void onTag(int type, int size, long timestamp, int streamId, InputStream in) throws IOException {
            currentTimestamp = timestamp;
            switch (type) {
                case Flv.Tag.TYPE_AUDIO: {
                    ByteArray data = new ByteArray(size);
                    // Read first: the MediaData takes its tag from the first byte.
                    in.read(data.array,data.offset,data.length);
                    // rtime is the gap to the previous audio tag: tags at 0, 23 and 46 ms give 0,
                    // 23 and 23.
                    MediaDataByteArray m = new MediaDataByteArray((int) (timestamp - lastAudioTimestamp), timestamp, data);
                    lastAudioTimestamp = timestamp;
                    listener.onAudioData(m);
                    break;
                }
                case Flv.Tag.TYPE_VIDEO: {
                    ByteArray data = new ByteArray(size);
                    in.read(data.array,data.offset,data.length);
                    MediaDataByteArray m = new MediaDataByteArray((int) (timestamp - lastVideoTimestamp), timestamp, data);
                    lastVideoTimestamp = timestamp;
                    listener.onVideoData(m);
                    break;
                }
                case Flv.Tag.TYPE_DATA: {
                    // A decoding failure drops the notification without stopping playback.
                    // Whatever the limited reader still reports as available is then skipped, so
                    // the next tag is read from the right place.
                    DecodingInputStream din = new DecodingInputStream(in, size);
                    try {
                        listener.onNotify(AmfCodec.readAmf0Message(din, new TypeRegistry(), null));
                    } catch (Exception ex) {
                    }
                    int available = din.available();
                    if (available > 0) {
                        in.skip(available);
                    }
                    break;
                }
                default: {
                    // Tags of any other type are skipped in full.
                    DecodingInputStream din = new DecodingInputStream(in, size);
                    if (din.available() > 0) {
                        in.skip(din.available());
                    }
                    break;
                }
            }
        }
    }
}
