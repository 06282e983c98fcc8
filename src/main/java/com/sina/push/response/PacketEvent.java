/*
 * Wraps a PushDataPacket as an event whose payload is that packet, returned as stored.
 */
package com.sina.push.response;

import com.sina.push.IEvent;

public class PacketEvent implements IEvent<PushDataPacket> {
	private PushDataPacket packet;

	@Override
	public PushDataPacket getPayload() {
		return packet;
	}

	public PacketEvent(PushDataPacket packet) {
		this.packet = packet;
	}
}
