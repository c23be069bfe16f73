package rtmp;

import java.util.Map;

public abstract class NamedHandler implements MediaHandler {
  private final String name;
  private final boolean enabled;
  /**
   * Level starts at 5, equal to MediaHandler.PRIORITY_MAX, until a subclass calls setLevel.
   */
  private int level = 5;

  /**
   * With no arguments the handler has an empty name and is disabled.
   */
  public NamedHandler() {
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
  public int getLevel() {
    return level;
  }

  protected final void setLevel(final int handlerLevel) {
    level = handlerLevel;
  }

  @Override
  public void onEvent(final String type, final boolean isShared, final Object data) {
  }

  @Override
  public void onStatus(final Map<String, Object> map) {
  }
}
