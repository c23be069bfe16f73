/*
 * Pairs a sent command with the responder that receives its reply; both fields are fixed at
 * construction.
 */
package rtmp;

import com.quanoria.uv.Responder;

/**
 * A sent invoke waiting for its _result or _error.
 */
public final class Slot {
    public final Command command;
    public final Responder responder;

    public Slot(final Command command, final Responder responder) {
        this.command = command;
        this.responder = responder;
    }
}
