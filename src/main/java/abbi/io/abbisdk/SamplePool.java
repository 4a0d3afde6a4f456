package abbi.io.abbisdk;

/**
 * Singly linked free list of ShakeSample; obtain allocates only when the list is empty.
 */
class SamplePool {

    private ShakeSample head;

    /**
     * Acquires a sample from the pool.
     */
    ShakeSample obtain() {
        ShakeSample result = head;
        if (result == null) {
            result = new ShakeSample();
        } else {
            head = result.next;
        }
        return result;
    }

    /**
     * Releases a sample to the pool.
     */
    void release(ShakeSample sample) {
        sample.next = head;
        head = sample;
    }

}
