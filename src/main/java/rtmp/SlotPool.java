package rtmp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread-safe RTMP slot pool. Used for managing invoke IDs.
 *
 */
public final class SlotPool {

	/** Callbacks are stored in slots. */
    private Slot[] slots = null;

    /** Atomic counter. */
    private AtomicInteger counter = null;

    /** Last valued id. */
    private volatile int lastId = -1;

	/**
	 * Constructor
	 * 
	 * @param size
	 */
	public SlotPool(int size) {
		this(size, 1);
	}

	/**
	 * Constructor
	 * 
	 * @param size
	 * @param seqCount
	 */
	public SlotPool(int size, int seqCount) {
		slots = new Slot[size];
		// Ids start at seqCount, which is 1 by default, and rise by one with each nextId call.
		counter = new AtomicInteger(seqCount);
	}

	/**
	 * Returns the lastId.
	 * 
	 * @return last id
	 */
	public int getLastId() {
		return lastId;
	}

	/**
	 * Returns the next id in the sequence.
	 * 
	 * @return next id in the sequence
	 */
    public int nextId() {
        // getAndIncrement gives each caller a distinct id across threads. lastId holds the last
        // value stored, which under contention may not be the largest id handed out.
        return (lastId = counter.getAndIncrement());
    }

    /**
     * Resets to empty.
     */
    public synchronized void reset() {
    	// Only the slots are cleared, keeping their capacity. The id counter carries on, so ids
    	// are not reused after a reset.
    	slots = new Slot[slots.length];
    }

    /**
     * Adds a callback holder.
     * 
     * @param slot
     *            callback holder
     */
    public synchronized void addSlot(Slot slot) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = slot;
                return;
            }
        }
        // With no free slot, capacity doubles and the slot goes at the first new index, e.g. 8
        // full slots become 16, with the new slot stored at 8.
        Slot[] holding = new Slot[2 * slots.length];
        System.arraycopy(slots, 0, holding, 0, slots.length);
        holding[slots.length] = slot;
        slots = holding;
    }

    /**
     * Removes a slot referenced by command.
     * 
     * @param command
     *            command object
     * @return slot object
     */
    public synchronized Slot removeSlot(Command command) {
        for (int i = 0; i < slots.length; i++) {
        	Slot slot = slots[i];
            if (slot != null) {
                // Slots match on invokeId only. The first match is removed and returned; any
                // duplicates need further calls.
                if (slot.command.invokeId == command.invokeId) {
                    slots[i] = null;
                    return slot;
                }
            }
        }
        // return null if no match at all
        return null;
    }

}
