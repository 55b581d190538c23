/*
 * Relays each Firebase data message as a broadcast with action "GCM", carrying its titulo and
 * mensaje values, to receivers holding the C2D_MESSAGE permission. If either key is missing, the
 * resulting exception is caught and only logged.
 */
package com.alsarix.androidappconductorsono;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GCMIntentService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage message){
		try {
			Map datos = message.getData();

			Log.e("OnMessageReceive", "Entro");
			Log.e("OnMessageReceive", "titulo: "+ datos.get("titulo").toString());
			Intent intent = new Intent();
			intent.setAction("GCM");
			intent.putExtra("titulo",datos.get("titulo").toString());
			intent.putExtra("mensaje", datos.get("mensaje").toString());

			sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);
		}catch(Exception ex)
		{
			Log.e("OnMessageReceive", "Error");
		}
	}
}
