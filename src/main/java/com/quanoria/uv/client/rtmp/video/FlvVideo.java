/*
 * Rebuilds per-track timestamps for incoming RTMP media and forwards audio, video and notify
 * messages to an IMediaStreamAcceptor, counting frames, bytes and duration in a MediaStreamInfo.
 * onAudioData and onVideoData turn each packet's rtime into an absolute timestamp using the
 * running per-track timestamps and the shared lastTagType and lastRtime state. onFlvData splits an
 * aggregate packet into FLV tags and maps their tag timestamps onto the same timeline through
 * per-track base offsets. Media paths end in dispatchAudio or dispatchVideo, which store the
 * timestamp the next packet builds on. resetMediaStream returns all of this state to its start
 * values.
 */
package com.quanoria.uv.client.rtmp.video;

import rtmp.Command;
import rtmp.AsyncMediaStream;
import rtmp.ExecutorFactory;
import rtmp.FlvWriter;
import rtmp.HandshakeIO;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.rtmp.IVideo;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;
import com.quanoria.uv.stream.MediaStreamInfo;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.util.concurrent.ExecutorService;

/**
 * Passes audio, video and notify data to an {@code IMediaStreamAcceptor},
 * e.g. an FLV file writer.
 */
public class FlvVideo extends AbstractVideo {

    /**
     * Receives every dispatched packet and notification; release() is passed on to it.
     */
    private final IMediaStreamAcceptor acceptor;
    private final MediaStreamInfo streamInfo;

    /**
     * Last timestamp dispatched per track; dispatchAudio and dispatchVideo overwrite them, and
     * each new packet's timestamp is built from them.
     */
    private long audioTimestamp = 0;
    private long videoTimestamp = 0;

    /**
     * Offset from FLV tag timestamps to the output timeline per track, -1 until the first
     * aggregate tag of that track fixes it; after that the output timestamp equals tag timestamp
     * minus base.
     */
    private long audioBase = -1;
    private long videoBase = -1;

    /**
     * Set once an absolute-timestamp packet arrives with nonzero rtime; from then on a relative
     * packet that follows a tag of the other track has lastRtime added to its rtime.
     */
    private boolean hasRelativeTimestamps = false;
    /**
     * Tag type of the previously handled packet, compared with TYPE_AUDIO and TYPE_VIDEO to choose
     * how the next rtime is interpreted; -1 before any packet.
     */
    private int lastTagType = -1;
    private int lastRtime = -1;

    /**
     * Wraps an acceptor in AsyncMediaStream with the given executor and thread flag, the same
     * wrapper the file constructors use.
     */
    public static IMediaStreamAcceptor createDispatcherMediaStreamAcceptor(IMediaStreamAcceptor acceptor, ExecutorService executor, boolean originalThread) {
        return new AsyncMediaStream(acceptor, executor, originalThread);
    }

    public FlvVideo(IMediaStreamAcceptor acceptor) {
        this(acceptor, new MediaStreamInfo());
    }

    public FlvVideo(IMediaStreamAcceptor acceptor, MediaStreamInfo streamInfo) {
        this.acceptor = acceptor;
        this.streamInfo = streamInfo;
    }

    /**
     * Adapts an IVideo as the acceptor, so the timestamps rebuilt here feed another IVideo.
     */
    public FlvVideo(IVideo video) {
        this(new VideoAcceptorAdapter(video));
    }

    public FlvVideo(String file) throws Exception {
        this(file, true);
    }

    public FlvVideo(String file, boolean synchronous) throws Exception {
        this(file, -1, synchronous);
    }

    public FlvVideo(String file, int bufferSize) throws Exception {
        this(file, bufferSize, true);
    }

    /**
     * When synchronous, no executor is passed and the thread flag is false; otherwise writes go
     * through a single executor named "video-flv" with the flag true. The shorter file
     * constructors default to bufferSize -1 and synchronous true.
     */
    public FlvVideo(String file, int bufferSize, boolean synchronous) throws Exception {
        this(new AsyncMediaStream(
                new FlvWriter(file, false, bufferSize),
                synchronous ? null : ExecutorFactory.newSingleExecutor("video-flv"),
                !synchronous
        ));
    }

    /**
     * Puts every timestamp, base and rtime tracker back to its start value so the next packets
     * begin a new timeline, then returns what MediaStreamInfo.reset gives.
     */
    public MediaStreamInfo resetMediaStream() {
        this.audioTimestamp = 0;
        this.videoTimestamp = 0;

        this.audioBase = -1;
        this.videoBase = -1;

        this.hasRelativeTimestamps = false;
        this.lastTagType = -1;
        this.lastRtime = -1;

        return this.streamInfo.reset();
    }

    /**
     * Releases resources.
     */
    public void release() {
        // Only the acceptor is released; timing state and statistics are left as they are.
        this.acceptor.release();
    }

    @Override
    public void onAudioData(MediaData data) {
        // An empty audio packet acts as a restart marker: all timing state is reset, the audio
        // timeline resumes at the packet's own timestamp, and nothing is dispatched.
        if (data.size() == 0) {

            resetMediaStream();

            this.audioTimestamp = data.timestamp;
            return;
        }

        // The incoming rtime is kept as lastRtime and then reduced by the last audio timestamp,
        // e.g. audioTimestamp 1000 and rtime 1040 give rtime 40.
        if (data.hasAbsoluteTimestamp()) {
            this.lastRtime = data.rtime;
            if (data.rtime != 0) {
                this.hasRelativeTimestamps = true;
            }
            data.rtime -= this.audioTimestamp;
        } else {
            // After a video tag, lastRtime is added in and the original rtime saved; a sum more
            // than 100 above audioTimestamp becomes a delta. E.g. lastRtime 20, rtime 10,
            // audioTimestamp 1000 give 30 and timestamp 1030, while a sum of 1250 exceeds 1100 and
            // becomes 250.
            final int lastRtime  = data.rtime;
            if (this.hasRelativeTimestamps) {
                if (this.lastTagType == Flv.Tag.TYPE_VIDEO) {
                    data.rtime += this.lastRtime;
                    this.lastRtime = lastRtime;
                    if (data.rtime > this.audioTimestamp + 100L) {
                        data.rtime -= this.audioTimestamp;
                    }
                } else {
                    // After a tag that is not video, lastRtime accumulates the rtime and the rtime
                    // itself stays unchanged.
                    this.lastRtime += data.rtime;
                }
            }
            data.timestamp = this.audioTimestamp + data.rtime;
        }

        dispatchAudio(data);
        this.lastTagType = Flv.Tag.TYPE_AUDIO;
    }

    @Override
    public void onVideoData(MediaData data) {
        // Packets of five bytes or less get rtime 0 and timestamp -1 before the timestamp branches
        // below run.
        if (data.size() <= 5) {
            data.rtime = 0;
            data.timestamp = -1;
        }

        // Same steps as onAudioData with the tracks swapped: the 100 threshold and the delta use
        // videoTimestamp, and the carry applies after an audio tag.
        if (data.hasAbsoluteTimestamp()) {
            this.lastRtime = data.rtime;
            if (data.rtime != 0) {
                this.hasRelativeTimestamps = true;
            }
            data.rtime -= this.videoTimestamp;
        } else {
            final int lastRtime  = data.rtime;
            if (this.hasRelativeTimestamps) {
                if (this.lastTagType == Flv.Tag.TYPE_AUDIO) {
                    data.rtime += this.lastRtime;
                    this.lastRtime = lastRtime;
                    if (data.rtime > this.videoTimestamp + 100L) {
                        data.rtime -= this.videoTimestamp;
                    }
                } else {
                    this.lastRtime += data.rtime;
                }
            }
            data.timestamp = this.videoTimestamp + data.rtime;
        }

        dispatchVideo(data);
        this.lastTagType = Flv.Tag.TYPE_VIDEO;
    }

    @Override
    public void onFlvData(MediaData data) {
        // The payload is a run of FLV tags, each an 11-byte header (type, UI24 size, UI24
        // timestamp, extension byte, UI24 stream id), then the body and a 4-byte previous tag
        // size.
        final ByteArray bytes = MediaDataFactory.getMediaDataPayload(data);

        int offset = bytes.offset;
        int length = bytes.length;
        long startTimestamp = -1;

        // Stops when fewer than 11 bytes remain or a header declares a body larger than the bytes
        // left, so a truncated tag is never read.
        while (length >= 11) {
            final int tagType                   = bytes.array[offset + 0] & 0xFF;
            final int dataSize                  = HandshakeIO.readUI24(bytes.array, offset + 1);
            if (dataSize < 0 || dataSize > length - 11) {
                break;
            }
            // The extension byte supplies bits 24 to 31, e.g. lower bytes 00 03 E8 and extension
            // 01 give 1000 + 16777216 = 16778216.
            final long timestamp                = HandshakeIO.readUI24(bytes.array, offset + 4) + ((long) (bytes.array[offset + 7] & 0xFF) << 24);
            final ByteArray flvPayload          = new ByteArray(bytes.array, offset + 11, dataSize);

            // The first tag's timestamp goes to every handler call for this packet, so bases are
            // computed from where the packet starts.
            if (startTimestamp < 0) {
                startTimestamp = timestamp;
            }

            // Only audio and video tags are dispatched; other tag types are skipped, but the
            // offset still moves past them.
            switch (tagType) {
                case Flv.Tag.TYPE_AUDIO:
                    handleAudioTag(
                            timestamp,
                            flvPayload,
                            data,
                            startTimestamp
                    );
                    break;

                case Flv.Tag.TYPE_VIDEO:
                    handleVideoTag(
                            timestamp,
                            flvPayload,
                            data,
                            startTimestamp
                    );
                    break;
            }

            // tag header, payload and previous tag size
            final int tagLength = 11 + dataSize + 4;
            // If the last tag lacks its previous-tag-size field, length drops below zero and the
            // loop ends.
            offset += tagLength;
            length -= tagLength;
        }
        // 22 matches neither TYPE_AUDIO nor TYPE_VIDEO, so checks against either type fail for the
        // packet that follows.
        this.lastTagType = 22;
    }

    @Override
    public void onCuePoint(Object parameters) {
        dispatchNotify(new Command("onCuePoint", parameters));
    }

    @Override
    public void onMetaData(Object parameters) {
        dispatchNotify(new Command("onMetaData", parameters));
    }

    @Override
    public void onSetDataFrame(String method, Object parameters) {
        // Uses the caller's method name, while cue points and metadata use fixed names; each
        // notify increments the data frame count.
        dispatchNotify(new Command(method, parameters));
    }

    private void handleAudioTag(long flvTimestamp, ByteArray flvPayload, MediaData data, long startTimestamp) {
        // On the first audio tag since a reset, when the packet has an absolute timestamp and this
        // is its first tag, the packet's own timestamp is used instead of one derived from the
        // tag.
        boolean useMediaTimestamp = this.audioBase < 0 && data.hasAbsoluteTimestamp() && flvTimestamp == startTimestamp;
        if (this.audioBase < 0) {
            if (data.hasAbsoluteTimestamp()) {
                this.audioBase = startTimestamp - data.rtime;
            } else if (flvTimestamp == startTimestamp) {
                if (this.hasRelativeTimestamps) {
                    if (this.lastTagType == Flv.Tag.TYPE_AUDIO) {
                        // The base places this first tag at audioTimestamp + rtime, e.g.
                        // flvTimestamp 6000, audioTimestamp 1000 and rtime 40 give base 4960.
                        this.audioBase = flvTimestamp - (this.audioTimestamp + data.rtime);
                    } else {
                        // A sum above audioTimestamp counts as absolute, otherwise as a delta:
                        // audioTimestamp 1000, rtime 30 and lastRtime 20 give 50 and base
                        // flvTimestamp - 1050.
                        int delta = data.rtime + this.lastRtime;
                        this.audioBase = flvTimestamp - (delta > this.audioTimestamp ? delta : (this.audioTimestamp + delta));
                    }
                } else if (this.lastTagType == Flv.Tag.TYPE_AUDIO) {
                    this.audioBase = flvTimestamp - (this.audioTimestamp + data.rtime);
                } else {
                    // The track's average rtime spaces this tag from the last audio timestamp, and
                    // videoBase is set here as well, replacing any earlier value.
                    final int avgRtime = this.streamInfo.audio.getAvgRtime();
                    this.audioBase = flvTimestamp - (this.audioTimestamp + avgRtime);
                    this.videoBase = flvTimestamp - (this.videoTimestamp + data.rtime);
                }
            } else {
                // For a later tag in the packet, after audio the base comes from startTimestamp,
                // rtime and audioTimestamp; otherwise the video base is copied, which is -1 if
                // video has none yet.
                if (this.lastTagType == Flv.Tag.TYPE_AUDIO) {
                    this.audioBase = startTimestamp - data.rtime - this.audioTimestamp;
                } else {
                    // Both tracks share the FLV timeline, so the other track's base holds.
                    this.audioBase = this.videoBase;
                }
            }
        }

        // Adding delta makes audioTimestamp equal flvTimestamp - audioBase, e.g. base 5000,
        // audioTimestamp 1000 and tag 6040 give delta 40 and timestamp 1040; the long difference
        // is narrowed to int.
        int delta;
        if (useMediaTimestamp) {
            delta = (int) (data.timestamp - this.audioTimestamp);
        } else {
            // calculate onTag timestamps by FLV timestamps
            delta = (int) ((flvTimestamp - (this.audioBase + this.audioTimestamp)));
        }

        this.audioTimestamp += delta;
        dispatchAudio(new MediaDataByteArray(delta, this.audioTimestamp, flvPayload));
    }

    private void handleVideoTag(long flvTimestamp, ByteArray flvPayload, MediaData data, long startTimestamp) {
        // Mirrors handleAudioTag for video, except that the average-rtime case also adds that
        // average when setting audioBase.
        boolean useMediaTimestamp = this.videoBase < 0 && data.hasAbsoluteTimestamp() && flvTimestamp == startTimestamp;
        if (this.videoBase < 0) {
            if (data.hasAbsoluteTimestamp()) {
                this.videoBase = startTimestamp - data.rtime;
            } else if (flvTimestamp == startTimestamp) {
                if (this.hasRelativeTimestamps) {
                    if (this.lastTagType == Flv.Tag.TYPE_VIDEO) {
                        this.videoBase = flvTimestamp - (this.videoTimestamp + data.rtime);
                    } else {
                        int delta = data.rtime + this.lastRtime;
                        this.videoBase = flvTimestamp - (delta > this.videoTimestamp ? delta : (this.videoTimestamp + delta));
                    }
                } else if (this.lastTagType == Flv.Tag.TYPE_VIDEO) {
                    this.videoBase = flvTimestamp - (this.videoTimestamp + data.rtime);
                } else {
                    final int avgRtime = this.streamInfo.video.getAvgRtime();
                    this.videoBase = flvTimestamp - (this.videoTimestamp + avgRtime);
                    this.audioBase = flvTimestamp - (this.audioTimestamp + data.rtime + avgRtime);
                }
            } else {
                if (this.lastTagType == Flv.Tag.TYPE_VIDEO) {
                    this.videoBase = startTimestamp - data.rtime - this.videoTimestamp;
                } else {
                    this.videoBase = this.audioBase;
                }
            }
        }

        // calculate onTag timestamps by FLV timestamps
        int delta;
        if (useMediaTimestamp) {
            delta = (int) (data.timestamp - this.videoTimestamp);
        } else {
            delta = (int) (flvTimestamp - (this.videoBase + this.videoTimestamp));
        }

        // The dispatched packet carries this delta and the new video timestamp.
        this.videoTimestamp += delta;
        dispatchVideo(new MediaDataByteArray(delta, this.videoTimestamp, flvPayload));
    }

    private void dispatchAudio(MediaData data) {
        // Every audio packet passes here, so frames, byte size and duration stay in step with the
        // timestamp later packets build on.
        this.audioTimestamp = data.timestamp;

        ++this.streamInfo.audio.frames;
        this.streamInfo.audio.size += data.size();
        this.streamInfo.audio.duration = this.audioTimestamp;

        this.acceptor.onAudioData(data);
    }

    private void dispatchVideo(MediaData data) {
        this.videoTimestamp = data.timestamp;

        ++this.streamInfo.video.frames;
        this.streamInfo.video.size += data.size();
        this.streamInfo.video.duration = this.videoTimestamp;

        this.acceptor.onVideoData(data);
    }

    private void dispatchNotify(Command command) {
        // Notifications only count as frames; no size or duration is kept for them.
        ++this.streamInfo.data.frames;
        this.acceptor.onNotify(command);
    }

    /**
     * Pipes audio and video data to {@code IVideo} implementation.
     */
    static final class VideoAcceptorAdapter implements IMediaStreamAcceptor {

        private final IVideo video;

        public VideoAcceptorAdapter(IVideo video) {
            this.video = video;
        }

        @Override
        public void onAudioData(MediaData data) {
            this.video.onAudioData(data);
        }

        @Override
        public void onVideoData(MediaData data) {
            this.video.onVideoData(data);
        }

        @Override
        public void onNotify(Object notify) {
            // Every Command reaches the wrapped IVideo as onMetaData with a two-element array of
            // name and data, whatever its name; other notify objects are dropped.
            if (notify instanceof Command) {
                final Command command = (Command) notify;
                this.video.onMetaData(new Object[] { command.name, command.data });
            }
        }

        /**
         * Releases nothing; the wrapped IVideo is left untouched.
         */
        @Override
        public void release() {
        }
    }

}
