/*
 * A growable circular array of SslMessage objects that never blocks; the talk threads use it as a
 * pool of spent write messages. add appends at tail and grows by 50 slots when full, and poll
 * removes from head. poll expects a non-empty queue, so callers check getSize() first.
 */
package app.socket.ssl;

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
        // Copies the entries in order starting at head, as BlockingTaskQueue.grow does, so after
        // growing they sit at 0..capacity-1.
        for (int i = 0; i < this.capacity; i++) {
            temp[i] = this.tasks[(this.head + i) % this.capacity];
        }
        this.head = 0;
        // Because the entries were copied in order, the next add lands right after them, at the
        // old capacity.
        this.tail = this.capacity;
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
