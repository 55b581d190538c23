/*
 * Turns coordinates into an address and text into coordinates, building android.location.Address
 * objects from JSON fetched over HTTP. ObtenerDireccion asks a reverse-geocoding service that
 * answers with a JSON array whose first element is a comma-separated address, and retries only
 * when a call throws. ObtenerLatLng asks the Google Geocoding API after passing the text through
 * remove, and keeps only street_address results. The Context serves only to reach Config for part
 * of that URL. Failures come back as null or an empty list, never as exceptions.
 */
package com.alsarix.androidappconductorsono;

import android.content.Context;
import android.location.Address;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MyGeocoder {
	Context c;

	public MyGeocoder(Context c){
		this.c=c;
	}

	@SuppressWarnings("deprecation")
	//Convertir unas coordenadas a Address
	public Address ObtenerDireccion(double latitud, double longitud ){
		try{
			String URLCall = "http://geo.example/ws/geo5/reverse.php?lat="+ latitud +"&lng=" + longitud;
			// Counts attempts across loop iterations; it decides when the retry loop gives up.
			int x=0;

			StringBuilder stringBuilder = new StringBuilder(URLCall);
			while(true) {


				try{
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(stringBuilder.toString());
					get.setHeader("content-type", "application/json");
					get.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
					get.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);
					HttpResponse resp = client.execute(get);
					String respStr = EntityUtils.toString(resp.getEntity());

					JSONArray array= new JSONArray(respStr);

					// An empty first element means no address, and the call returns null at once.
					// ++x is always above 0 here, however many earlier attempts threw.
					if (!array.get(0).equals("")){
						//Construir la dirección
						Address a = new Address(Locale.getDefault());
						// Expects "street, city, ...". A result without ", " throws at index 1 and
						// is treated as a failed attempt. The second address line holds the city.
						String direccion =array.get(0).toString().split(", ")[0];
						a.setAddressLine(0,direccion);
						String ciudad=array.get(0).toString().split(", ")[1];
						a.setAddressLine(1, ciudad);
						a.setLatitude(latitud);
						a.setLongitude(longitud);
						a.setLocality(ciudad);
						return a;					
					}else{
						if (++x>0){
							return null;
						}
					}
				}catch(Exception ex2){
					Log.e("JSONObjectMyGeocoder","Error!", ex2);
					// A thrown attempt is retried: x becomes 1, then 2, and the third failure
					// makes it 3 and returns null, so at most three requests are made.
					if (++x >2){
						return null;
					}
				}

			}
		}catch(Exception ex){
			Log.e("URLGeocoder","Error!", ex);
			return null;
		}
	}

	//Convertir la direccion de una cadena de texto a Address
	public List<Address> ObtenerLatLng(String direccion){
		try{
			Config appState = ((Config)c.getApplicationContext());	
			// getKey() is concatenated with no separator of its own between '?' and sensor=false.
			StringBuilder stringBuilder = new StringBuilder("http://maps.googleapis.com/maps/api/geocode/json?"+appState.getKey()+"sensor=false");

			stringBuilder.append("&language=ES");
			try {
				// Accented letters are replaced before encoding, so "Peñalolén" is sent as
				// "Penalolen". A null direccion throws inside remove and ends in the outer catch
				// with an empty list.
				stringBuilder.append("&address=").append(URLEncoder.encode(remove(direccion), "ISO-8859-1"));
			} catch (UnsupportedEncodingException e) {
				return new ArrayList<Address>();
			}

			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(stringBuilder.toString());
			get.setHeader("content-type", "application/json");
			get.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000); 
			get.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);
			HttpResponse resp = client.execute(get);
			String respStr = EntityUtils.toString(resp.getEntity());

			JSONObject respJSON = new JSONObject(respStr);
			Log.d("ObtenerLatLng",stringBuilder.toString());
			Log.d("ObtenerLatLng",respJSON.toString());
			// Any status other than "OK" gives an empty list.
			if (respJSON.getString("status").equals("OK")){
				//Construir la dirección		
				try{
					JSONArray JSONResultados= new JSONArray(respJSON.getString("results"));
					final List<Address> addresses = new ArrayList<Address>(JSONResultados.length());
					for (int i=0; i<JSONResultados.length();i++){
						JSONObject resultado = JSONResultados.getJSONObject(i);
						Address a = new Address(Locale.getDefault());
						a.setLatitude(resultado.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
						a.setLongitude(resultado.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
						a.setAddressLine(0,resultado.getString("formatted_address"));
						// A formatted_address without ", " (a region, a country) has no locality.
						String[] partes = resultado.getString("formatted_address").split(", ");
						if (partes.length > 1) a.setLocality(partes[1]);
						// types is read as the text of its JSON array, so this is a substring
						// test. A result typed only ["route"] is dropped, and the list can end
						// shorter than its initial capacity.
						if (resultado.getString("types").contains("street_address")){
							addresses.add(a);
						}
					}

					return addresses;
				}catch(Exception ex2){
					Log.e("JSONObjectMyGeocoder","Error!", ex2);
					return  new ArrayList<Address>();
				}
			}else{
				return  new ArrayList<Address>();
			}


		}catch(Exception ex){
			Log.e("ServicioRestMyGeocoder","Error!", ex);
			return  new ArrayList<Address>();
		}
	}


	/**
	 * Each character of original is replaced by the one at the same index in ascii, so the two
	 * strings must stay equal in length and aligned. Characters not listed pass through unchanged,
	 * and null input throws.
	 */
	public static String remove(String input) {

		// Cadena de caracteres original a sustituir.
		String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
		// Cadena de caracteres ASCII que reemplazarán los originales.
		String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
		String output = input;
		for (int i=0; i<original.length(); i++) {
			// Reemplazamos los caracteres especiales.
			output = output.replace(original.charAt(i), ascii.charAt(i));
		}//for i
		return output;
	}//remove
}
