package com.sina.push;

/**
 * 交给 {@link Receiver.ReceiverListener} 的内部事件
 */
public interface IEvent<T> {

	/**
	 * Returns the data the event carries; its type is fixed by the implementing event class, such
	 * as PacketEvent or GdidEvent.
	 */
	public T getPayload();
}
