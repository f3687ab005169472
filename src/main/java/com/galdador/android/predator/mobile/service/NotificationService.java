/*
 * Mirrors incoming-call ringing into bit value 2 of the shared
 * RemoteControlSocket.notificationFlags while this service runs. onCreate registers a
 * CallStateListener with the TelephonyManager and onDestroy unregisters it, so the flag changes
 * only between those two calls. Ringing sets the bit when SettingFragment.incomingCallNotify is
 * on, and a delayed task clears it one second later. Idle, or ringing with the switch off, clears
 * it at once.
 */
package com.galdador.android.predator.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.monitor.protocol.RemoteControlSocket;

import com.galdador.android.predator.mobile.ui.SettingFragment;

/**
 * Turns incoming-call ringing into a flag in RemoteControlSocket.notificationFlags while the user
 * has call notification switched on in SettingFragment.
 */
public class NotificationService extends Service {

	private TelephonyManager telephonyManager;
    private CallStateListener callStateListener;

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service only runs through startService, as MainActivity does.
		return null;
	}
	
	@Override
	public void onCreate() {
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        callStateListener = new CallStateListener();
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
        if (telephonyManager != null && callStateListener != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
		super.onDestroy();
	}

	class CallStateListener extends PhoneStateListener{
	  
        @Override  
        public void onCallStateChanged(int state, String incomingNumber) {  
            super.onCallStateChanged(state, incomingNumber);  
			switch (state) { 
			case TelephonyManager.CALL_STATE_RINGING:
				if (SettingFragment.incomingCallNotify) {
					// Every clear in this listener masks with 1, which drops only this bit and
					// keeps bit value 1; for example 3 becomes 1.
					RemoteControlSocket.notificationFlags |= 2;
					// new Handler() binds to the looper of the thread delivering this callback, so
					// the 1000 ms clear runs back on that thread.
					new Handler().postDelayed(new Runnable(){ 
		                public void run() { 
							RemoteControlSocket.notificationFlags &= 1;
		                }
		        	}, 1000);
				}
				else {
					RemoteControlSocket.notificationFlags &= 1;
				}
			break;
	        case TelephonyManager.CALL_STATE_IDLE:
				RemoteControlSocket.notificationFlags &= 1;
			break;
	        }
        }
    };
	
}
