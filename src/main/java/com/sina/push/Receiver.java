package com.sina.push;

/**
 * <pre>
 * 通知接收类
 * 1. 从网络端接收管理通知 
 * 		a. 应用通知 
 * 	    b. 平台消息 
 * 	    c. 设备管控
 * 	    在startReceive()函数中进此接收 
 * 2. 提供 分发接口 stopReceive() 终止接收
 * 3. 在应用初始化时调用
 * </pre>
 * 
 * 
 */
public abstract class Receiver {
	/**
	 * Holds only one listener. registerListener replaces it and unregisterListener sets it to
	 * null, so subclasses must check for null before dispatching.
	 */
	protected ReceiverListener mListener = null;

	public void registerListener(ReceiverListener listener) {
		mListener = listener;
	}

	public void unregisterListener() {
		mListener = null;
	}

	/**
	 * 开始接收
	 */
	public abstract void startReceive();

	/**
	 * 停止接收
	 */
	public abstract void stopReceive();

	/**
	 * 通知解析后的监听器
	 * 
	 */
	public interface ReceiverListener {
		/**
		 * 接收到内部事件
		 * 
		 * @param event
		 */
		public void onReceiveEvent(IEvent<?> event);
	}

}
