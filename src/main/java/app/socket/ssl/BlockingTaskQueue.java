/*
 * A growable circular array of SslMessage tasks whose take() blocks while it is empty; the talk
 * threads use it as their command queue. put appends at tail and take removes from head, both
 * under the object's monitor. When size reaches capacity, grow copies the entries into a larger
 * array in order from head. put calls notifyAll only when the queue goes from empty to one task,
 * because take waits only while size is 0.
 */
package app.socket.ssl;

public class BlockingTaskQueue {
    private int capacity;
    private int growth;
    private int head;
    private int size;
    private SslMessage[] tasks;
    private int tail;

    public BlockingTaskQueue() {
        this.growth = 50;
        this.tail = 0;
        this.head = 0;
        this.size = 0;
        this.capacity = 50;
        this.tasks = new SslMessage[50];
    }

    private void grow() {
        // Example: with capacity 50, a full queue and head 10, the loop copies indexes 10..49 and
        // then 0..9 into temp[0..49]. Afterwards head is 0, tail is 50 and capacity is 100.
        SslMessage[] temp = new SslMessage[this.capacity + this.growth];
        for (int i = 0; i < this.capacity; i++) {
            temp[i] = this.tasks[this.head];
            this.head++;
            if (this.head == this.capacity) {
                this.head = 0;
            }
        }

        this.head = 0;
        this.tail = this.capacity;
        this.capacity += this.growth;
        this.tasks = temp;
    }

    public synchronized void put(SslMessage task) {
        if (this.size == this.capacity) {
            grow();
        }

        this.tasks[this.tail] = task;

        this.tail++;
        if (this.tail == this.capacity) {
            this.tail = 0;
        }

        if (this.size == 0) {
            notifyAll();
        }

        this.size++;
    }

    /**
     * Drops every queued task by resetting the indexes alone. Old array slots stay as they are
     * until later puts overwrite them.
     */
    public synchronized void reset() {
        this.tail = 0;
        this.head = 0;
        this.size = 0;
    }

    public synchronized SslMessage take() throws InterruptedException {
        while (this.size == 0) {
            wait();
        }

        SslMessage task = this.tasks[this.head];
        this.head++;
        if (this.head == this.capacity) {
            this.head = 0;
        }

        this.size--;
        return task;
    }
}
