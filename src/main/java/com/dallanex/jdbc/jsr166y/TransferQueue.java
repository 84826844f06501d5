package com.dallanex.jdbc.jsr166y;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 传送队列：生产者可以把元素直接传递给等待着的消费者。
 *
 * @param <E>
 */
public interface TransferQueue<E> extends BlockingQueue<E> {
    /**
     * 尝试立即传递给当前正在等待的消费者。
     * @param e
     * @return 传递成功返回<tt>true</tt>，否则返回<tt>false</tt>.
     */
    boolean tryTransfer(E e);
    /**
     * 将元素传递给消费者。
     * @param e
     * @throws InterruptedException
     */
    void transfer(E e) throws InterruptedException;
    /**
     * 尝试在timeout时间内传递给一个消费者。
     * @param e
     * @param timeout
     * @param unit
     * @return
     * @throws InterruptedException
     */
    boolean tryTransfer(E e, long timeout, TimeUnit unit)
        throws InterruptedException;

    /**
     * 是否有等待的消费者。
     * @return
     */
    boolean hasWaitingConsumer();
    /**
     * 返回等待的消费者的数量，可能返回一个近似值。
     * @return
     */
    int getWaitingConsumerCount();
}
