package app.socket.ssl;

/**
 * Unsynchronized-growth FIFO used as a pool of reusable messages; poll() on an empty queue is not
 * guarded.
 */
public class TaskQueue {
    private int capacity;
    private int growth;
    private int head;
    private int size;
    private SslMessage[] tasks;
    private int tail;

    public TaskQueue() {
        this.growth = 50;
        this.tail = 0;
        this.head = 0;
        this.size = 0;
        this.capacity = 50;
        this.tasks = new SslMessage[50];
    }

    private void grow() {
        SslMessage[] temp = new SslMessage[(this.capacity + this.growth)];
        // Copies by raw index, so the order is kept only when head is 0. Once wrapped, tail can
        // point into old entries.
        System.arraycopy(this.tasks, 0, temp, 0, this.capacity);
        this.capacity += this.growth;
        this.tasks = temp;
    }

    public synchronized void add(SslMessage task) {
        if (this.size == this.capacity) {
            grow();
        }

        this.tasks[this.tail] = task;

        this.tail++;
        if (this.tail == this.capacity) {
            this.tail = 0;
        }

        this.size++;
    }

    /**
     * Callers check getSize() first; that check and this call are separate, not one atomic step.
     */
    public synchronized SslMessage poll() {
        SslMessage task = this.tasks[this.head];
        this.head++;
        if (this.head == this.capacity) {
            this.head = 0;
        }

        this.size--;
        return task;
    }

    public synchronized int getSize() {
        return this.size;
    }
}
