/*
 * Routes Android broadcasts to one handler per action. Callers subscribe an IntentReceiver for
 * each action string, then registerReceivers registers one shared BroadcastReceiver with the
 * context, using a separate IntentFilter per subscribed action. Every delivered intent goes
 * through dispatch, which finds the handler by the intent's action. The registered flag links the
 * calls: subscribe first, then registerReceivers, with unregisterReceivers undoing it, and
 * dispatch ignores intents while the flag is false.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import app.core.util.AppLog;
import app.core.util.LockTracer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;

public class BroadcastManager implements BroadcastSubscription
{
	public interface IntentReceiver
	{
		public void receive(Intent intent);
	}

	private BroadcastReceiver receiver;
	/**
	 * Keyed by action; subscribing the same action again replaces the earlier handler, so each
	 * action has at most one.
	 */
	private HashMap<String, IntentReceiver> receivers;
	private boolean registered = false;
	private Context context;

	public BroadcastManager(Context applicationContext)
	{
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				CLock.getInstance().myLock();
				try
				{
					// Inside this anonymous receiver the parameter context shadows the field, so
					// the manager's own context is reached through BroadcastManager.this.
					LockTracer.trace(this,
							"onReceive - context=%s, intent=%s, mContext=%s",
							context,
							intent,
							BroadcastManager.this.context);
				}
				finally
				{
					CLock.getInstance().myUnlock();
				}

				try
				{
					// Any exception from a handler is caught and logged here, so it never
					// propagates out of onReceive.
					dispatch(intent);
				}
				catch (Throwable err)
				{
                    AppLog.error("MobileVoip", "", err);
				}
			}
		};

		receivers = new HashMap<String, BroadcastManager.IntentReceiver>();
		registered = false;
		this.context = applicationContext;
	}

	private void dispatch(Intent intent)
	{
		// Intents that arrive before registration, after unregistration or with no subscriptions
		// are only traced and never reach a handler.
		if (!registered || receiver == null || receivers.size() == 0)
		{
			CLock.getInstance().myLock();
			try
			{
				LockTracer.trace(this,
						"onIntentReceived - ############ NOT REGISTERED while receiving intent=%s ############# (mContext=%s)",
						intent,
						context);
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
		else
		{
			IntentReceiver receiver = receivers.get(intent.getAction());

			if (receiver != null)
				receiver.receive(intent);
			else
			{
				CLock.getInstance().myLock();
				try
				{
					LockTracer.trace(this, "onIntentReceived - No receiver found for intent=%s", intent);
				}
				finally
				{
					CLock.getInstance().myUnlock();
				}
			}
		}
	}

	@Override
	public void subscribe(String action, IntentReceiver intentReceiver)
	{
		receivers.put(action, intentReceiver);
	}

	public void registerReceivers()
	{
		if (!registered)
		{
			// The key set is read at this moment, so an action must be subscribed before this call
			// to get a filter.
			for (String intentString : receivers.keySet())
			{
				CLock.getInstance().myLock();
				try
				{
					LockTracer.trace(this,
							"registerReceivers - register mReceiver=%s for '%s', mContext=%s",
							receiver,
							intentString,
							context);
				}
				finally
				{
					CLock.getInstance().myUnlock();
				}

				IntentFilter intentFilter = new IntentFilter(intentString);
				// Registering the same receiver object again adds another filter for it;
				// Context.unregisterReceiver removes all of them in one call.
				context.registerReceiver(receiver, intentFilter);
			}

			// With no action there is nothing registered with the context.
			registered = receivers.size() > 0;
		}
		else
		{
			CLock.getInstance().myLock();
			try
			{
				LockTracer.trace(this, "registerReceivers - ############ ALREADY REGISTERED ############# mContext=%s", context);
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
	}

	public void unregisterReceivers()
	{
		if (registered)
		{
			if (receiver != null)
			{
				// This loop only traces each action; the actual removal is the single call below.
				for (String intentString : receivers.keySet())
				{
					CLock.getInstance().myLock();
					try
					{
						LockTracer.trace(this,
								"unregisterReceivers - unregister mReceiver=%s for '%s' (mContext=%s)",
								receiver,
								intentString,
								context);
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}
				}

				// Mirrors registerReceivers, which registers nothing for an empty map; calling
				// unregisterReceiver for a receiver that was never registered would throw.
				if (receivers.size() > 0)
				{
					CLock.getInstance().myLock();
					try
					{
						LockTracer.trace(this, "unregisterReceivers - mReceiver=%s (mContext=%s)", receiver, context);
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}
					context.unregisterReceiver(receiver);
				}
			}

			registered = false;

		}
		else
		{
			AppLog.warn("BROADCASTRECEIVER", "unregisterReceivers - ############ ALREADY UNREGISTERED #############  (mContext= " + context + " )");
		}
	}

	public boolean isRegistered()
	{
		return registered;
	}
}
