/*
 * A base handler that stores a fixed name and enabled flag, plus a state that only subclasses can
 * change. It makes onEvent and close no-ops.
 */
package rtmp;

import java.util.Map;

public abstract class NamedHandler implements MediaHandler {
  private final String name;
  private final boolean enabled;
  /**
   * Closed until a subclass calls setState.
   */
  private int state = STATE_CLOSED;

  public NamedHandler() {
    // The no-argument form gives an empty name and leaves the handler disabled.
    this("", false);
  }

  public NamedHandler(final String handlerName, final boolean handlerEnabled) {
    name = handlerName;
    enabled = handlerEnabled;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public int getState() {
    return state;
  }

  /**
   * Any int is stored; nothing checks that it is one of the STATE_ constants.
   */
  protected final void setState(final int handlerState) {
    state = handlerState;
  }

  @Override
  public void onEvent(final String type, final boolean isShared, final Object data) {
  }

  @Override
  public void close(final Map<String, Object> status) {
  }
}
