/*
 * Supplies address suggestions to an autocomplete field. The filter runs each typed text through
 * buscar on the filter's worker thread, which blocks on the Places API within the given bounds and
 * filter. publishResults then swaps the result into predicciones on the main thread. getCount,
 * getItem and getView read only that list, so ArrayAdapter's own list is never filled, and a
 * chosen row puts the prediction's full text into the field.
 */
package com.alsarix.androidappconductorsono;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Suggestions for the address fields of IngresarViaje. The filter asks the Places API for the
 * typed text and waits for the answer on the filter's own thread.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

	/**
	 * Replaced whole by each non-empty result; an empty or null search leaves the previous
	 * suggestions in place.
	 */
	private List<AutocompletePrediction> predicciones = new ArrayList<AutocompletePrediction>();
	private GoogleApiClient cliente;
	private LatLngBounds limites;
	private AutocompleteFilter filtro;

	public PlaceAutocompleteAdapter(Context context, GoogleApiClient cliente, LatLngBounds limites, AutocompleteFilter filtro) {
		super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
		this.cliente = cliente;
		this.limites = limites;
		this.filtro = filtro;
	}

	@Override
	public int getCount() {
		return predicciones.size();
	}

	@Override
	public AutocompletePrediction getItem(int position) {
		return predicciones.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base view supplies the one-line row, and its text is then set from the prediction
		// rather than from toString.
		View fila = super.getView(position, convertView, parent);
		((TextView) fila.findViewById(android.R.id.text1)).setText(getItem(position).getFullText(null));
		return fila;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence texto) {
				FilterResults resultados = new FilterResults();
				// A null text, as when the field is cleared, yields zero results.
				if (texto != null) {
					List<AutocompletePrediction> lista = buscar(texto.toString());
					resultados.values = lista;
					resultados.count = lista.size();
				}
				return resultados;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence texto, FilterResults resultados) {
				if (resultados != null && resultados.count > 0) {
					predicciones = (List<AutocompletePrediction>) resultados.values;
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}

			@Override
			public CharSequence convertResultToString(Object resultado) {
				return ((AutocompletePrediction) resultado).getFullText(null);
			}
		};
	}

	private List<AutocompletePrediction> buscar(String texto) {
		List<AutocompletePrediction> lista = new ArrayList<AutocompletePrediction>();
		// await blocks this worker thread for up to 60 seconds; a failed status is logged and
		// gives an empty list.
		AutocompletePredictionBuffer respuesta = Places.GeoDataApi
				.getAutocompletePredictions(cliente, texto, limites, filtro)
				.await(60, TimeUnit.SECONDS);
		if (!respuesta.getStatus().isSuccess()) {
			Log.e("PlaceAutocomplete", "Error: " + respuesta.getStatus());
		} else {
			for (AutocompletePrediction prediccion : respuesta) {
				lista.add(prediccion);
			}
		}
		// The buffer is released on both paths once the predictions have been copied into the
		// list.
		respuesta.release();
		return lista;
	}
}
