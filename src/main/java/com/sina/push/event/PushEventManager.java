/*
 * Keeps prepared push events keyed by message ID. addPushEvent builds and sets up an event, stores
 * it, and sends the key to the service's messenger. handleEvent later removes that key, then
 * displays and clears the event, so each stored event is shown at most once.
 */
package com.sina.push.event;

import android.os.Message;
import android.os.RemoteException;

import com.sina.push.response.PushDataPacket;
import com.sina.push.service.ServiceConnMgr;
import com.sina.push.service.SinaPushService;

import java.util.HashMap;

public class PushEventManager {

    private SinaPushService mService;

    private HashMap<String, BasePushEvent> mEvents = null;

    public PushEventManager(SinaPushService service) {
        mService = service;
        mEvents = new HashMap<String, BasePushEvent>();
    }

    public void addPushEvent(PushDataPacket packet) {
        String key = packet.getMsgID();
        BasePushEvent event = PushEventFactory.create(mService, packet);
        // Null events, from no-display packets, are neither stored nor announced.
        if (event != null) {
            event.setup();
            // A repeated message ID replaces the earlier stored event.
            mEvents.put(key, event);

            Message m = Message.obtain(null, ServiceConnMgr.MSG_TYPE_ACTIONS);
            m.obj = key;
            try {
                // The key is stored before the message is sent, so the receiver can pass it back
                // to handleEvent; if sending fails, the error is printed and the event stays
                // stored.
                mService.getServiceConnMgr().getMessenger().send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void handleEvent(String key) {
        // Because the event is removed here, a repeated or unknown key does nothing.
        BasePushEvent event = mEvents.remove(key);
        if (event != null) {
            event.display();
            event.clear();
        }

        System.gc();
    }

}
