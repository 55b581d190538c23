package com.alsarix.androidappconductorsono;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/*
 * Clase que arma el listado de mensajes
 */
public class ListadoMensajes extends BaseAdapter {
	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		private ImageView imgOperador;
		private TextView tvTexto;
		private TextView tvFecha;
		private TextView tvidMensaje; //Lo uso para id mensaje
	}
	 
	private Mensajes.Mensaje[] mensajes;
	private LayoutInflater mInflater; //establece los Layouts y crea los Estilos si los hubiere
	/**
	 * Shared field, overwritten on every getView call; it only holds the holder of the row being
	 * filled.
	 */
	private ViewHolder holder;  //Reutiliza las vistas de la lista


	/*Constructor que recibira la lista de mensajes */
	public ListadoMensajes(Context context, Mensajes.Mensaje[] m ) {
		mInflater =  LayoutInflater.from(context); //Activity que llama el metodo
		this.mensajes = m;
	}
 
	/*Numero de elementos en el control ListView*/
	@Override
	public int getCount() {
		return mensajes.length;
	}
 
	/*Obtener un item de la lista*/
	@Override
	public Object getItem(int i) {
		return mensajes[i];
	}
 
	/*Obtener el Id de una fila*/
	@Override
	public long getItemId(int i) {
		// The row position is used as the id, so ids are not stable if the array changes.
		return i;
	}
 
	/* Devuelve la vista para cada ítem que se pintará */
	@Override
	public View getView(int index, View view, ViewGroup parent) {
		// Cargo la plantilla para el mensaje
		if (view == null) {
			// Inflated without a parent, so the root layout parameters of the row template are not
			// applied.
			view = mInflater.inflate(R.layout.listado_mensajes, null);
			holder = new ViewHolder();
			holder.imgOperador = (ImageView) view.findViewById(R.id.imgOperador);
			holder.tvTexto = (TextView) view.findViewById(R.id.textTexto);
			holder.tvFecha = (TextView) view.findViewById(R.id.textFecha);
			holder.tvidMensaje = (TextView) view.findViewById(R.id.idMensaje);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		Mensajes.Mensaje mensaje = mensajes[index];
		holder.tvTexto.setText(mensaje.getTexto());
		holder.tvFecha.setText(mensaje.getFecha());
		holder.tvidMensaje.setText(mensaje.getIdMensaje()+"");

		//icono según operador
		holder.imgOperador.setImageResource(mensaje.getOperador() == 1 ? R.drawable.mje_entrante : R.drawable.mje_saliente);
			return view; //siempre retornar view
	}
}
