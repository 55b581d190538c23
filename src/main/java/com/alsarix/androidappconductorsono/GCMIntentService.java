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
			Log.e("OnMessageReceive", "titulo: "+ datos.values().toArray()[0].toString());
			Intent intent = new Intent();
			intent.setAction("GCM");
			intent.putExtra("titulo",datos.values().toArray()[0].toString());
			intent.putExtra("mensaje", datos.values().toArray()[1].toString());

			sendBroadcast(intent);
		}catch(Exception ex)
		{
			Log.e("OnMessageReceive", "Error");
		}
	}
}
