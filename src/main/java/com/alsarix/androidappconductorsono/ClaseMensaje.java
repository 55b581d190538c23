package com.alsarix.androidappconductorsono;

//Clase encargada de permitir abstraer los mensajes manejados de entre las actividades de la app
public class ClaseMensaje{

    private String texto;


    public ClaseMensaje(String texto){

        this.texto=texto;

    }

    public String getTexto(){
        return texto;
    }

}//Fin Clase ClaseMensaje
