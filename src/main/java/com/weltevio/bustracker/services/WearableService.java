/*
 * Sends one data item to a connected wearable and then stops itself. onCreate builds a
 * GoogleApiClient for the Wearable API and starts connecting, and the onConnected callback then
 * calls sendNotification. That method, if the client is still connected, puts a data map holding a
 * title string and the notification icon as a PNG asset at a fixed path. Both a send attempt and a
 * failed connection end in stopSelf, and onDestroy disconnects the client.
 */
package com.weltevio.bustracker.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;

import nexti.android.bustaipei.R;

public class WearableService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private GoogleApiClient apiClient;

	private static Asset bitmapToAsset(Bitmap bitmap)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The quality argument is ignored for lossless PNG, and the compressed bytes become the
		// asset payload.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return Asset.createFromBytes(stream.toByteArray());
	}

	private void sendNotification()
	{
		if (apiClient.isConnected())
		{
			PutDataMapRequest request = PutDataMapRequest.create("/com/weltevio.bustracker/wearable/notification");

			request.getDataMap().putString("com.moayzpp.bustracker.wearable.notification.title", "hello world!");

			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification);
			Asset asset = bitmapToAsset(icon);
			request.getDataMap().putAsset("com.moayzpp.bustracker.wearable.notification.image", asset);

			PutDataRequest updateRequest = request.asPutDataRequest();
			Wearable.DataApi.putDataItem(apiClient, updateRequest);
		}

		// Runs whether or not the item was sent, so a connection lost before this point ends the
		// service without sending.
		stopSelf();
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		sendNotification();
	}

	@Override
	public void onConnectionSuspended(int i)
	{

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Asks the system to recreate the service if it is killed; the work starts from
		// onConnected, not from the intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		apiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(Wearable.API)
			.build();
		apiClient.connect();
	}

	@Override
	public void onDestroy()
	{
		if (apiClient.isConnected())
			apiClient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		stopSelf();
	}
}
