/*
 * Record of one user control event: an event type, up to three int values where -1 marks an unset
 * one, and a data field that can still be changed after construction. The shorter constructors
 * fill in -1, so the encoded size follows from how many values are set. equals compares all four
 * ints and the data bytes, while hashCode and toString use only the ints.
 */
package rtmp;

import java.io.Serializable;
import java.util.Arrays;

/** All the data associated with a protocol control message. */
public final class UserControlMessage implements Serializable {

    /**
     * Bump this value whenever the serialized field layout changes, or instances written by older
     * code will not read back.
     */
    private static final long serialVersionUID = 1L;

    /** Ask client to handle a stream ID. */
    public static final short STREAM_BEGIN          =  0;
    /** Stream playback complete. */
    public static final short STREAM_EOF            =  1;
    /** Client stream playback buffer is empty. */
    public static final short STREAM_DRY            =  2;
    /** Client buffer length in milliseconds. */
    public static final short SET_BUFFER_LENGTH     =  3;
    /** Stream is recorded. */
    public static final short STREAM_IS_RECORDED    =  4;
    /** Ping request. */
    public static final short PING_REQUEST          =  6;
    /** Ping response. */
    public static final short PING_RESPONSE         =  7;

    /** Swf verification request. */
    public static final short SWF_VERIFICATION_REQUEST  =  0x1a;
    /** Swf verification response. */
    public static final short SWF_VERIFICATION_RESPONSE =  0x1b;

    /** Buffer underrun notification. */
    public static final short BUFFER_EMPTY              =  0x1f;
    /** Buffer readiness notification. */
    public static final short BUFFER_READY              =  0x20;

    /** Type of the message. */
    public final int eventType;

    /** Value1, the meaning depends on the message type. */
    public final int value1;

    /** Value2, the meaning depends on the message type. */
    public final int value2;

    /** Value3, the meaning depends on the message type. */
    public final int value3;

    /** SWF verification response data, if any. */
    public Object data;

    /**
     * Constructor.
     *
     * @param eventType type of the message
     * @param value1 first value
     * @param value2 second value
     * @param value3 third value
     */
    public UserControlMessage(int eventType, int value1, int value2, int value3) {
        // The four-argument form stores every value as given, so passing -1 here is the same as
        // leaving that value out.
        this.eventType = eventType;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
    }

    /**
     * Constructor.
     *
     * @param eventType type of the message
     * @param value1 first value
     * @param value2 second value
     */
    public UserControlMessage(int eventType, int value1, int value2) {
        // Unset trailing values are -1. ControlChunk sizes a message by which values are -1, so
        // this form gives a 10-byte event; a real value of -1 cannot be told apart from an unset
        // one.
        this(eventType, value1, value2, -1);
    }

    /**
     * Constructor.
     *
     * @param eventType type of the message
     * @param value1 first value
     */
    public UserControlMessage(int eventType, int value1) {
        // With value2 and value3 both -1, ControlChunk sizes this as a 6-byte event.
        this(eventType, value1, -1, -1);
    }

    /**
     * Equal messages always have equal hashes, since hashCode reads only fields that equals also
     * compares.
     */
    @Override
    public boolean equals(Object obj) {

        // The checks run from cheapest to costliest: null, identity, type, then each field.
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof UserControlMessage)) {
            return false;
        }

        // If both data fields are null, Arrays.equals treats them as equal, so messages without
        // data are compared on their ints alone.
        final UserControlMessage value = (UserControlMessage) obj;

        // Unset markers take part in the comparison: a three-argument message equals a
        // four-argument one whose value3 is -1.
        if (eventType != value.eventType) {
            return false;
        }

        if (value1 != value.value1) {
            return false;
        }

        if (value2 != value.value2) {
            return false;
        }

        if (value3 != value.value3) {
            return false;
        }

        // data is handled as a byte[] here and in ControlChunk, so only byte arrays may be stored
        // in it. Data on one side only makes the messages differ.
        if (!Arrays.equals((byte[]) data, (byte[]) value.data)) {
            return false;
        }

        return true;
    }

    /**
     * For example, type 6 with value1 1000 and two unset values hashes to 6 + 1000 - 1 - 1 = 1004.
     */
    @Override
    public int hashCode() {
        // The four ints are summed and overflow simply wraps. data is left out, so messages that
        // differ only in data share a hash, which equals allows.
        return eventType + value1 + value2 + value3;
    }

    @Override
    public String toString() {
        // data is left out, so messages that differ only in data print alike.
        return "UserControlMessage [" + eventType + "," + value1 + "," + value2 + "," + value3 + "]";
    }

}
