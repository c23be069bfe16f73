/*
 * Holds one notify or invoke message, with invokeId 0 marking a notify. Equality delegates to
 * ObjectComparator, and toString prints the arguments element by element when they form an Object
 * array.
 */
package rtmp;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A notify (invoke id 0) or invoke command with its name, data and arguments.
 *
 */
public final class Command implements Serializable {

    private static final long serialVersionUID = 1L;

    public int invokeId;
    public String name;
    public Object data;
    public Object arguments;

    // NOTE we are able to serialize it as long as following objects are serializable or null
    public Command(final int invokeId, final String name, final Object data, final Object arguments) {
        this.invokeId = invokeId;
        this.name = name;
        this.data = data;
        this.arguments = arguments;
    }

    public Command(final String name, final Object data, final Object arguments) {
        this.invokeId = 0;
        this.name = name;
        this.data = data;
        this.arguments = arguments; 
    }
    
    public Command(final String name, final Object data) {
        this.invokeId = 0;
        this.name = name;
        this.data = data;
        this.arguments = null;
    }
    
    /**
     * Leaves invokeId 0 and name null, so hashCode and equals throw NullPointerException until
     * name is set.
     */
    public Command() {
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) return false;
        if(obj == this) return true;
        if (!(obj instanceof Command)) return false;
        return ObjectComparator.isSameCommand(this, (Command)obj);
    }

    @Override
    public int hashCode() {
        // Notifies hash by name and invokes by id, so an invoke with id 5 hashes to 5 whatever its
        // name.
        return invokeId == 0 ? name.hashCode() : invokeId;
    }

    @Override
    public String toString() {
        // An invoke with id 5, name play, data null and arguments {1} prints as Invoke
        // [5,play,null,[1]].
        return (invokeId == 0 ? "Notify [" : "Invoke [" + invokeId + ",") + name + "," + data + "," + (arguments instanceof Object[] ? 
                                                                                                        Arrays.toString((Object[])arguments) : arguments) + "]";
    }
    
}
