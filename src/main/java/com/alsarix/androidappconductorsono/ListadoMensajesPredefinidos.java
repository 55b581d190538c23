package com.alsarix.androidappconductorsono;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ListadoMensajesPredefinidos extends BaseAdapter {
	/**
	 * Holds the single text view of a predefined message row so it is looked up only once per
	 * inflated view.
	 */
	static class ViewHolder {
		private TextView tvTexto;
	}
	 
	private ClaseMensaje[] mjePredef;
	private LayoutInflater mInflater;
	private ViewHolder holder;


	/*Constructor que recibira la lista de mensajes */
	public ListadoMensajesPredefinidos(Context context, ClaseMensaje[] mensajespreformados ) {
		mInflater =  LayoutInflater.from(context); //Activity que llama el metodo
		this.mjePredef = mensajespreformados;
	}
 
	/*Numero de elementos en el control ListView*/
	@Override
	public int getCount() {
		return mjePredef.length;
	}
 
	/*Obtener un item de la lista*/
	@Override
	public Object getItem(int i) {
		return mjePredef[i];
	}
 
	/*Obtener el Id de una fila*/
	@Override
	public long getItemId(int i) {
		// The id is the position; callers must map it back to mjePredef themselves.
		return i;
	}
 

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		/* Cargo la plantilla para el mensaje*/
		if (view == null) {
			// A null view means nothing can be recycled, so a new row is inflated and tagged with
			// its holder.
			view = mInflater.inflate(R.layout.listado_mensajes_predefinidos, null);
			 holder= new ViewHolder();
			holder.tvTexto = (TextView) view.findViewById(R.id.textTexto);
			view.setTag(holder);
		} else
			 holder = (ViewHolder) view.getTag();

			ClaseMensaje mensajes = mjePredef[index];
			holder.tvTexto.setText(mensajes.getTexto());
			
			return view; //siempre retornar view
	}
}
