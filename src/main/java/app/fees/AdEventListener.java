package app.fees;

/**
 * Told of an ad slot's events by AdController.
 */
public interface AdEventListener {
    void onAdEvent(int slotId);
}
