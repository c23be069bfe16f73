/*
 * Keeps the local side of a shared object: a fixed name and persistence flag, a client target, fps
 * and encoding settings, a key-value data map, and a listener set notified through the protected
 * fire methods. setProperty and clear change only the local map and fire nothing. Changes reach
 * listeners only when a subclass calls fireSync.
 */
package rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.client.rtmp.ISharedObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class SharedObjectBase implements ISharedObject {
  private final String name;
  private final boolean persistent;
  private Object clientTarget = this;
  /**
   * Starts at 10, and fps(int) stores any value without a range check.
   */
  private int frameRate = 10;
  private ObjectEncoding encoding = ObjectEncoding.AMF0;
  private Map<String, Object> data = new HashMap<>(16);
  /**
   * A CopyOnWriteArraySet ignores duplicate listeners and lets listeners change the set during a
   * fire loop.
   */
  private Collection<IListener> listeners = new CopyOnWriteArraySet<>();

  public SharedObjectBase(final String shName, final boolean shPersistent) {
    name = shName;
    persistent = shPersistent;
  }

  public final String getName() {
    return name;
  }

  @Override
  public boolean isPersistent() {
    return persistent;
  }

  @Override
  public void client(final Object value) {
    clientTarget = (value == null) ? this : value;
  }

  @Override
  public Object client() {
    return clientTarget;
  }

  @Override
  public void fps(final int v) {
    frameRate = v;
  }

  @Override
  public int fps() {
    return frameRate;
  }

  @Override
  public ObjectEncoding objectEncoding() {
    return encoding;
  }

  @Override
  public void objectEncoding(final ObjectEncoding v) {
    // Unlike BaseNetConnection, a null encoding is stored as given.
    encoding = v;
  }

  @Override
  public void clear() {
    // Goes through data(), so a subclass that overrides data() has that map cleared instead of the
    // field.
    data().clear();
  }

  @Override
  public Map<String, Object> data() {
    // Returns the live map, so changes made by callers alter this object's data directly.
    return data;
  }

  @Override
  public void setProperty(final String k, final Object v) {
    // Writes the field directly, not through data(), so an overridden data() is bypassed here.
    data.put(k, v);
  }

  @Override
  public void addEventListener(final IListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeEventListener(final IListener listener) {
    listeners.remove(listener);
  }

  protected final void fireAsyncError(final String message, final Exception e) {
    for (final IListener listener : listeners) {
      listener.onAsyncError(this, message, e);
    }
  }

  protected final void fireNetStatus(final Map<String, Object> map) {
    for (final IListener listener : listeners) {
      listener.onNetStatus(this, map);
    }
  }

  protected final void fireSync(final List<Change> changes) {
    for (final IListener listener : listeners) {
      listener.onSync(this, changes);
    }
  }
}
