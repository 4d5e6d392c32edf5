/*
 * Keeps ad slots, each with an ad object, a type code and a close time, in a SparseArray keyed by
 * slot id, and lists the ids in allocation order in slotIds. Ids come from one static counter
 * shared by all instances and advanced under the class lock. getAd and getType treat -1 or an
 * unknown id as empty, returning null and -1 respectively.
 */
package app.fees;

import android.content.Context;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AdSlotCache implements Predicate {
    public static class Slot {
        public long closedAt;
        public int type;
        public Object ad;
    }

    public final WeakReference<Context> contextRef;
    public final SparseArray<Slot> slots;
    public final List<Integer> slotIds;

    public AdSlotCache(final Context ctx) {
        this.contextRef = new WeakReference<Context>(ctx);
        this.slots = new SparseArray<AdSlotCache.Slot>();
        this.slotIds = new ArrayList<Integer>();
    }

    /**
     * Starts at 1, away from the -1 that callers pass for no slot.
     */
    public static int nextId = 1;

    public int allocate(int type) {
        final Slot s = new Slot();
        final int slotId;
        synchronized (AdSlotCache.class) {
            slotId = nextId++;
        }
        s.type = type;
        s.ad = null;
        this.slots.append(slotId, s);
        this.slotIds.add(slotId);
        return slotId;
    }

    public Context getContext() {
        return this.contextRef.get();
    }

    public Object getAd(int slot) {
        if (slot != -1) {
            final Slot s = this.slots.get(slot);
            if (s != null) {
                return s.ad;
            }
        }
        return null;
    }

    public int getType(int slot) {
        if (slot != -1) {
            final Slot s = this.slots.get(slot);
            if (s != null) {
                return s.type;
            }
        }
        return -1;
    }
}
