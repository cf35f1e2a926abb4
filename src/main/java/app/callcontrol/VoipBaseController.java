/*
 * Controls the lifecycle of the VoIP engine singleton. startVoip hands every callback handler to
 * the engine's Init once, then initializes the service holder, and stopVoip shuts the engine down
 * with Exit. Each step goes through setState, which logs the state, stores it and broadcasts its
 * int code, so listeners see Starting, Started, Stopping and Stopped in order. The started flag
 * makes a repeated start, or a stop before any start, return false without touching the engine.
 */
package app.callcontrol;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.content.Context;
import android.content.Intent;

import app.core.util.LockTracer;
import app.core.util.ServiceHolder;

import shared.MobileVoip.events.EventLog;
import shared.MobileVoip.events.EventLog.EventType;

public class VoipBaseController {
    //
    //  This attribute indicates whether or not this object has been started
    //
    private boolean started = false;
    private VoipState state = VoipState.Unstarted;
    private Context context;

    public VoipBaseController(Context context) {
        super();
        this.context = context;

        //
        //  Create the VoIP codebase interface instance
        //
        CGarleLin.getInstance();
    }


    /**
     * Synchronized with getState, so readers see a complete update. The engine lock is held only
     * around the trace, and the broadcast is sent after it is released.
     */
    private synchronized void setState(VoipState state) {
        LockTracer.enter();
        try {
            EventLog.INSTANCE.log(EventType.Application, "Voip base is " + state.toString());
            this.state = state;
            final Intent intent = new Intent("solredor.MobileVoip.Value.VCCB_STATE");
            intent.putExtra("solredor.MobileVoip.Value.CURRENT_STATE", state.getValue());

            CLock.getInstance().myLock();
            try {
                LockTracer.trace(this,"SENDING VALUE_CURRENT_VCCB_STATE{%s}", state.toString());
            } finally {
                CLock.getInstance().myUnlock();
            }
            context.sendBroadcast(intent);
        } finally {
            LockTracer.leave();
        }
    }

    public synchronized VoipState getState(){
        return this.state;
    }

    //
    //  Initializes the VoIP codebase with a handler for each of its interfaces.
    //
    public boolean startVoip(ICallControl callControl,
                             IConnections connections,
                             IUserAlert userAlert,
                             IConfigurationStorage configStorage,
                             IMedia media,
                             IUserAccount userAccount,
                             IP2P P2P,
                             IChat chat,
                             IStorage chatStorage,
                             ICharge charge,
                             IPhone2PhoneControl P2PControl,
                             ISms sms,
                             ILocalAccess localaccess,
                             ITest test,
                             INotiboxMessage notiboxMessage)
    {
        // If Init or the service setup throws, started stays false and the state stays Starting,
        // so a later call retries. A call after a successful start returns false and changes
        // nothing.
        if (!this.started) {     // only start once
            LockTracer.enter();
            try {
                setState(VoipState.Starting);
                CGarleLin.getInstance().Init(callControl, connections, userAlert, configStorage, media, userAccount,
                        P2P, chat, chatStorage, charge, P2PControl, sms, localaccess, test, notiboxMessage);

                ServiceHolder.getInstance().initialize();

                setState(VoipState.Started);
                this.started = true;
            } finally {
                LockTracer.leave();
            }

            return true;
        }

        return false;
    }


    public boolean stopVoip() {
        LockTracer.enter();
        try {
            // Returns false without any state change if the engine was never started or has
            // already been stopped.
            if (!started) {
                return false;
            }

            //
            //  Shut down the VoIP codebase.
            //
            setState(VoipState.Stopping);
            CGarleLin.getInstance().Exit();
            setState(VoipState.Stopped);

            // Cleared last, so startVoip can run the whole sequence again.
            started = false;
        } finally {
            LockTracer.leave();
        }

        return true;
    }
}
