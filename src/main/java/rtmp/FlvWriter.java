/*
 * Writes incoming audio, video and data messages to an FLV file, interleaving the two media
 * streams by timestamp. computeTimestamp gives each message a time, and the message waits in a
 * per-stream queue. flushQueues then writes from whichever queue holds the earlier head. The file
 * and its header are created on the first write. In append mode the constructor reads the existing
 * duration and shifts every new timestamp past it. Write and close errors go to an ErrorSink
 * instead of the caller, and release flushes and closes the file.
 */
package rtmp;

import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

public final class FlvWriter implements IMediaStreamAcceptor
{
    /**
     * onError receives each failed write or close. onClose receives the path once release
     * finishes.
     */
    public interface ErrorSink
    {
        public void onError(final Exception e);

        public void onClose(final String message);
    }

    public static class SilentErrorSink implements ErrorSink
    {
        public void onError(Exception e)
        {
        }

        public void onClose(String message)
        {
        }
    }

    private static final ErrorSink DEFAULT_SINK = new SilentErrorSink();

    private final String path;
    private final boolean append;
    private final int bufferSize;
    /**
     * Added to every audio timestamp. It is nonzero only when appending to a file whose duration
     * could be read.
     */
    private final long audioOffset;
    private final long videoOffset;

    /**
     * rtime of the first audio or video message, and -1 until one arrives.
     */
    private long startTime = -1;
    /**
     * Running time for each stream, -1 until that stream's first message. It is then seeded
     * negative before computeTimestamp runs.
     */
    private long audioTime = -1;
    private long videoTime = -1;

    private OutputStream out = null;
    private ErrorSink sink = null;
    private LinkedList<QueuedTag> audioQueue = null;
    private LinkedList<QueuedTag> videoQueue = null;

    public FlvWriter(final String path, final int bufferSize) throws Exception
    {
        this(path, false, bufferSize);
    }

    public FlvWriter(final File file, final int bufferSize) throws Exception
    {
        this(file.getAbsolutePath(), false, bufferSize);
    }

    public FlvWriter(final String path, final boolean append, final int bufferSize) throws Exception
    {
        this.path = path;
        this.append = append;
        this.bufferSize = bufferSize;
        this.sink = DEFAULT_SINK;

        if (this.append)
        {
            // readDuration returns -1 on any failure, including a missing file, so such a file
            // starts at 0. Example: a stored duration of 5000 puts new tags from 5100.
            final long duration = readDuration(this.path);

            if (duration <= 0)
            {
                this.audioOffset = 0;
                this.videoOffset = 0;
            }
            else
            {
                this.audioOffset = duration + 100;
                this.videoOffset = duration + 100;
            }
        }
        else
        {
            this.audioOffset = 0;
            this.videoOffset = 0;
        }

        this.audioQueue = new LinkedList<QueuedTag>();
        this.videoQueue = new LinkedList<QueuedTag>();
    }

    public FlvWriter(final File file, final boolean append, final int bufferSize) throws Exception
    {
        this(file.getAbsolutePath(), append, bufferSize);
    }

    public void setSink(final FlvWriter.ErrorSink sink)
    {
        // Passing null brings back the silent default, so sink is never null when writeTag or
        // release reports.
        this.sink = (sink == null) ? DEFAULT_SINK : sink;
    }

    // IMediaStreamAcceptor

    public void onAudioData(final MediaData mediaData)
    {
        // Empty audio messages are dropped before they can touch startTime or audioTime.
        if (mediaData.size() <= 0)
        {
            return;
        }

        if (startTime < 0)
        {
            startTime = mediaData.rtime;
            audioTime = -mediaData.rtime;
        }
        else if (audioTime < 0)
        {
            audioTime = -startTime;
        }

        audioTime = computeTimestamp(audioTime, mediaData);
        audioQueue.add(new QueuedTag(Flv.Tag.TYPE_AUDIO, audioOffset + audioTime, mediaData));
        flushQueues(0, 0);
    }

    public void onVideoData(final MediaData mediaData)
    {
        // Video messages of 5 bytes or fewer are dropped.
        if (mediaData.size() <= 5)
        {
            return;
        }

        if (startTime < 0)
        {
            startTime = mediaData.rtime;
            videoTime = -mediaData.rtime;
        }
        else if (videoTime < 0)
        {
            videoTime = -startTime;
        }

        final int tag = mediaData.tag();
        final int codec = VideoTagHeader.codecId(tag);
        final int frametype = VideoTagHeader.frameType(tag);

        // Frame types of 5 and above are never written. For codec 7 with frame type 1, the second
        // payload byte is checked as a packet type.
        if (frametype >= 5)
        {
            return; // Skip Info frames
        }
        else if (codec == 7 && frametype == 1)
        {
            byte packetType = 0;

            if (mediaData instanceof MediaDataByteArray)
            {
            	final MediaDataByteArray byteArray = (MediaDataByteArray)mediaData;
                // A MediaDataByteArray is read in place. Any other MediaData is streamed to get
                // its first two bytes, and if that read fails packetType stays 0 and the frame is
                // kept.
                packetType = byteArray.payload.array[byteArray.payload.offset + 1];
            }
            else
            {
                final byte[] arr = new byte[2];
                
                try
                {
                	new DataInputStream(mediaData.read()).readFully(arr);
                    packetType = arr[1];
                }
                catch (IOException e)
                {
                	// Ignore
                }
            }

            if ((packetType & 0xFF) > 1)
            {
                return; // Skip end-of-sequence and reserved packets
            }
        }

        // The timestamp is computed only after filtering, so dropped frames do not move videoTime.
        videoTime = computeTimestamp(videoTime, mediaData);
        videoQueue.add(new QueuedTag(Flv.Tag.TYPE_VIDEO, videoOffset + videoTime, mediaData));
        flushQueues(0, 0);
    }

    public void onNotify(final Object body)
    {
        if (!(body instanceof Command))
        {
            return;
        }

        // Ties go to the video queue. The timestamp is the later of the two streams' offset times,
        // with the -1 starting value clamped to 0.
        final LinkedList<QueuedTag> queue = (audioQueue.size() > videoQueue.size() ? audioQueue : videoQueue);
        // A data tag before any audio or video goes at the start of the timeline.
        queue.add(new QueuedTag(Flv.Tag.TYPE_DATA, Math.max(audioOffset + Math.max(audioTime, 0), videoOffset + Math.max(videoTime, 0)), body));
        flushQueues(0, 0);
    }

    public void release()
    {
        // out stays null until the first tag is written, so a writer that never wrote skips both
        // the flush and onClose.
        if (out == null)
        {
            return;
        }

        try
        {
            // After every add at most one queue still holds tags, and with the other queue empty
            // this call writes them all.
            flushQueues(0, 0);
            out.flush();
            out.close();
            out = null;
        }
        catch (Exception e)
        {
        	sink.onError(e);
        }
        finally
        {
            // onClose runs even when the flush or close failed, and out is then left as it was.
            sink.onClose(path);
        }
    }

    public final OutputStream getOutputStream() throws IOException
    {
        if (out != null)
        {
            return out;
        }

        // A file appended to already has its header.
        final boolean hasHeader = append && new File(path).length() > 0;
        // With append false, FileOutputStream truncates an existing file.
        out = new FileOutputStream(path, append);
        out = (bufferSize > 0) ? new BufferedOutputStream(out, bufferSize) : out;
        // The FLV header is written only for a new or empty file.
        if (!hasHeader)
        {
            Flv.writeHeader(out, new Flv.Header(true, true));
        }
        return out;
    }

    /**
     * A nonzero minimum holds tags back. With one queue empty, it writes half of the other queue
     * only once that queue reaches 16 audio or 8 video tags. With both queues full, it merges
     * until either is down to its minimum. Every call here passes 0, 0. Example: audio heads at 40
     * and 80 and a video head at 60 write 40, then 60, and leave 80 queued.
     */
    private void flushQueues(final int minAudioTags, final int minVideoTags)
    {
        final int aSize = audioQueue.size();
        final int vSize = videoQueue.size();

        if (aSize == 0)
        {
            final int expCount = (minVideoTags == 0) ? vSize : ((vSize >= 8) ? (vSize / 2) : 0);

            for (int i = 0; i < expCount; ++i)
            {
                writeTag(pollQueue(videoQueue));
            }
        }
        else if (vSize == 0)
        {
            final int expCount = (minAudioTags == 0) ? aSize : ((aSize >= 16) ? (aSize / 2) : 0);

            for (int i = 0; i < expCount; ++i)
            {
                writeTag(pollQueue(audioQueue));
            }
        }
        else
        {
            while (audioQueue.size() > minAudioTags && videoQueue.size() > minVideoTags)
            {
                final QueuedTag aTag = audioQueue.getFirst();
                final QueuedTag vTag = videoQueue.getFirst();
                final QueuedTag tagToWrite;

                // Video wins ties, so a video tag goes before an audio tag with the same
                // timestamp.
                if (vTag.timestamp <= aTag.timestamp)
                {
                    tagToWrite = pollQueue(videoQueue);
                }
                else
                {
                    tagToWrite = pollQueue(audioQueue);
                }

                writeTag(tagToWrite);
            }
        }
    }

    /**
     * Each tag is written as a header with type, timestamp and size, then the body, then a trailer
     * with that size. The tag has already been removed from its queue, so a failure reported to
     * the sink drops it.
     */
    private void writeTag(final QueuedTag tag)
    {
        try
        {
            final OutputStream writeTo = getOutputStream();

            switch (tag.type)
            {
                case Flv.Tag.TYPE_AUDIO:
                case Flv.Tag.TYPE_VIDEO:
                {
                    final MediaData mediaData = (MediaData)tag.body;
                    final int size = mediaData.size();

                    Flv.writeTagHeader(writeTo, tag.type, tag.timestamp, size);
                    mediaData.write(writeTo, 0, size);
                    Flv.writeTagTrailer(writeTo, size);
                    break;
                }

                case Flv.Tag.TYPE_DATA:
                {
                    final Command cmd = (Command)tag.body;
                    // The command is encoded into a 16384-byte buffer first, because
                    // writeTagHeader needs its byte count before the body.
                    final byte[] buffer = new byte[16384];
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream(buffer);
                    AmfCodec.writeAmf0MessageBody(baos, cmd, new TypeRegistry(), null);
                    final int count = baos.getWritten();
                    
                    Flv.writeTagHeader(writeTo, tag.type, tag.timestamp, count);
                    writeTo.write(buffer, 0, count);
                    Flv.writeTagTrailer(writeTo, count);
                    break;
                }
            }
        }
        catch (Exception e)
        {
        	sink.onError(e);
        }
    }

    private QueuedTag pollQueue(final LinkedList<QueuedTag> queue)
    {
        // Returns null for an empty queue. flushQueues polls only after a size check, so writeTag
        // always receives a tag.
        return queue.isEmpty() ? null : queue.removeFirst();
    }

    /**
     * An absolute timestamp is used as it is. Otherwise an rtime larger than the running time
     * becomes the new time, and a smaller one is added as a delta. Example: a running time of 500
     * with rtime 40 gives 540, and with rtime 900 gives 900.
     */
    private static long computeTimestamp(final long currentTime, final MediaData mediaData)
    {
        if (mediaData.hasAbsoluteTimestamp())
        {
            return mediaData.timestamp;
        }

        return ((mediaData.rtime > currentTime) ? mediaData.rtime : (currentTime + mediaData.rtime));
    }

    /**
     * Reads the last 4 bytes as the size of a trailing block and seeks back that far from the end.
     * It then decodes a 24-bit low part and an 8-bit high part. Example: a low part of 0x001388
     * and a high part of 0 give 5000. Any failure returns -1.
     */
    private static long readDuration(final String path)
    {
        SeekableInput input = null;

        try
        {
            input = new FileInput(path);

            final int len = input.available();
            input.seek(len - 4);
            final int trailerSize = HandshakeIO.readInt32(input);
            input.seek(len - trailerSize);
            final int encodedDurationLow = HandshakeIO.readUInt24(input);
            final int encodedDurationHigh = input.read();
            return ((long) encodedDurationHigh << 24) + encodedDurationLow;
        }
        catch (Exception e)
        {
            return -1;
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * body is MediaData for audio and video tags and a Command for data tags, and writeTag casts
     * it by type.
     */
    final class QueuedTag
    {
        public final int type;
        public final long timestamp;
        public final Object body;

        public QueuedTag(final int type, final long timestamp, final Object body)
        {
            this.type = type;
            this.timestamp = timestamp;
            this.body = body;
        }
    }
}
