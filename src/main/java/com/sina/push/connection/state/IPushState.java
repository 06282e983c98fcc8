package com.sina.push.connection.state;

/**
 * socket 长连接状态机的一个状态
 */
public interface IPushState {

	/**
	 * 执行本状态的一步。
	 * 
	 * @return 0 表示成功，其他为 SocketPushTask 的切换/错误代码
	 */
	public int request();
}
