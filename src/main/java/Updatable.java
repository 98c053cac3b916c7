public abstract class Updatable {
    private static Updatable head;
    private Updatable next;

    /**
     * New entries go to the front, so stopAll visits the most recently registered first.
     */
    static void register(Updatable updatable) {
        updatable.next = head;
        head = updatable;
    }

    static void stopAll() {
        Updatable current = head;
        while (current != null) {
            if (current.isActive()) {
                current.stop();
            }
            current = current.next;
        }
    }

    public void play() {}

    public void setLoopCount(int count) {}

    /**
     * This defaults to false, so a subclass must return true to receive stop.
     */
    public boolean isActive() {
        return false;
    }

    public void stop() {}

    public void setVolume(int level) {}
}
