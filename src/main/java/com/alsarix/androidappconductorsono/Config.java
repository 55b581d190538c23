/*
 * Holds session and fare values in memory for the whole app process. As the Application subclass,
 * it is reached by casting getApplicationContext(), as CambiarPass does to read the vehicle and
 * driver ids, bajada, ficha and metros. Each field has one plain getter and setter with no checks
 * and no persistence, so a value lasts only while the process lives and is whatever the last
 * setter wrote.
 */
package com.alsarix.androidappconductorsono;

import android.app.Application;

public class Config extends Application {

	private   String key, URLWebservice;
	private   int idVehiculo, idConductor, idSesion, metros;
	private   double bajada, ficha,  costotiempo, costominuto, costopenalidad, servicefee, costominimo;
	private String patente, nroRegistro, apellido, nombre;
	private boolean ini;
	/**
	 * Only idVehiculo and the URL get start values here. The other ints and doubles start at 0,
	 * the strings (key included) at null, and ini at false until a setter runs.
	 */
	public Config()
	{
		URLWebservice= "https://api.example/ws/";//servicio central al cual se conecta
		idVehiculo = -1;
	}
	public String getKey()
	{
		return key;
	}
	public String getURL()
	{
		return URLWebservice;
	}
	public int getIdVehiculo()
	{
		return idVehiculo;
	}

	public int getIdConductor()
	{
		return idConductor;
	}

	public int getIdSesion()
	{
		return idSesion;
	}

	public double getBajada()
	{
		return bajada;
	}

	public double getFicha()
	{
		return ficha;
	}
	public String getPatente()
	{
		return patente;
	}
	public String getNroRegistro()
	{
		return nroRegistro;
	}
	public String getApellido()
	{
		return apellido;
	}
	public String getNombre()
	{
		return nombre;
	}
	public int getMetros()
	{
		return metros;
	}
	public double getCostoTiempo()
	{
		return costotiempo;
	}

	public boolean getIni()
	{
		return ini;
	}
	public double getCostoMinuto()
	{
		return costominuto;
	}
	public double getCostoPenalidad()
	{
		return costopenalidad;
	}

	public double getServiceFee()
	{
		return servicefee;
	}

	public double getCostoMinimo()
	{
		return costominimo;
	}
	public void setKey(String key)
	{
		this.key = key;
	}
	public void setURL(String url)
	{
		URLWebservice = url;
	}
	public void setIdVehiculo(int ID)
	{
		idVehiculo = ID;
	}
	public void setIdConductor(int ID)
	{
        idConductor = ID;
	}
	public void setIdSesion(int ID)
	{
		idSesion = ID;
	}
	public void setBajada(double b)
	{
		bajada = b;
	}
	public void setFicha(double f)
	{
		ficha = f;
	}
	public void setMetros(int m)
	{
		metros= m;
	}
	public void setCostoTiempo(double ct)
	{
		costotiempo= ct;
	}
	public void setPatente(String pat)
	{
		patente = pat;
	}
	public void setNroRegistro(String nr)
	{
		nroRegistro = nr;
	}
	public void setApellido(String a)
	{
		apellido = a;
	}
	public void setNombre(String n)
	{
		nombre = n;
	}
	/**
	 * The Boolean argument is unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setIni(Boolean i)
	{
		ini = i;
	}
	public void setCostoMinuto(double cm)
	{
		costominuto = cm;
	}
	public void setCostoPenalidad(double cp)
	{
		costopenalidad = cp;
	}
	public void setServiceFee(double sf)
	{
		servicefee = sf;
	}
	public void setCostoMinimo(double cmin)
	{
		costominimo = cmin;
	}

}
