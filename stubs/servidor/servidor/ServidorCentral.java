// Stand-in, for tests and the README's start, of the servers this app talks to and no machine here has:
// the central web service (https://api.example/ws/...), the reverse geocoder (geo.example/ws/geo5/reverse.php)
// and Google's web APIs on maps.googleapis.com (geocode, directions, place autocomplete and details).
// It listens on 127.0.0.1 port 80, and port 443 with TLS for the central (the key in the trust store that the
// build makes and the tests' JVM is given); stubs/hosts, given as -Djdk.net.hosts.file, points those names here.
// State lives in memory, seeded from stubs/datos.json; every answer is computed from the request and that state.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServidorCentral {
    private static final String ISO = "ISO-8859-1";
    private static HttpServer servidor;
    private static HttpsServer servidorTls;

    private static JSONObject datos;
    private static final Map<Integer, Integer> sesiones = new HashMap<>();      // vehicle -> historial (session) id
    private static final Map<Integer, JSONObject> viajes = new HashMap<>();
    private static final Map<Integer, double[]> posiciones = new HashMap<>();
    private static final Map<Integer, Boolean> disponibles = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final List<Integer> panicos = new ArrayList<>();
    private static final List<String[]> peticiones = new ArrayList<>();        // path, body or query
    private static int siguienteId;

    private ServidorCentral() {
    }

    /** Starts the server once, with the data file's state. */
    public static synchronized void iniciar() throws Exception {
        if (servidor == null) {
            servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            servidor.createContext("/", ServidorCentral::atender);
            servidor.setExecutor(Executors.newCachedThreadPool());
            servidor.start();
            KeyStore almacen = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType"));
            char[] clave = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                almacen.load(in, clave);
            }
            KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            claves.init(almacen, clave);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(claves.getKeyManagers(), null, null);
            servidorTls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            servidorTls.setHttpsConfigurator(new HttpsConfigurator(tls));
            servidorTls.createContext("/", ServidorCentral::atender);
            servidorTls.setExecutor(Executors.newCachedThreadPool());
            servidorTls.start();
        }
        reiniciar();
    }

    /** Back to the data file's state, with no requests recorded. */
    public static synchronized void reiniciar() throws Exception {
        datos = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/datos.json")), StandardCharsets.UTF_8));
        sesiones.clear();
        viajes.clear();
        posiciones.clear();
        disponibles.clear();
        tokens.clear();
        panicos.clear();
        peticiones.clear();
        siguienteId = 1000;
        JSONArray v = datos.getJSONArray("viajes");
        for (int i = 0; i < v.length(); i++) {
            JSONObject viaje = v.getJSONObject(i);
            viaje.put("estado", "pendiente");
            viajes.put(viaje.getInt("id"), viaje);
        }
    }

    /** The bodies (or query parameters) of the requests whose path ends with the given one, oldest first. */
    public static synchronized List<JSONObject> peticiones(String ruta) {
        List<JSONObject> lista = new ArrayList<>();
        try {
            for (String[] p : peticiones) {
                if (p[0].endsWith(ruta)) lista.add(new JSONObject(p[1]));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return lista;
    }

    /** Opens a session for the vehicle, as a login does; returns its id. */
    public static synchronized int abrirSesion(int vehiculo) {
        sesiones.put(vehiculo, ++siguienteId);
        return siguienteId;
    }

    public static synchronized boolean sesionAbierta(int vehiculo) {
        return sesiones.containsKey(vehiculo);
    }

    public static synchronized JSONObject viaje(int id) {
        return viajes.get(id);
    }

    public static synchronized Boolean disponible(int vehiculo) {
        return disponibles.get(vehiculo);
    }

    public static synchronized double[] posicion(int vehiculo) {
        return posiciones.get(vehiculo);
    }

    public static synchronized List<Integer> panicos() {
        return new ArrayList<>(panicos);
    }

    public static synchronized String token(String tipo, int id) {
        return tokens.get(tipo + ":" + id);
    }

    public static synchronized JSONArray mensajes() throws Exception {
        return datos.getJSONArray("mensajes");
    }

    /** A pending trip offered to a vehicle, as the central does when a passenger asks for one. */
    public static synchronized JSONObject ofrecerViaje(int vehiculo, String dirOrigen, double lat, double lng, String observaciones) throws Exception {
        JSONObject viaje = new JSONObject();
        viaje.put("id", ++siguienteId).put("vehiculo_id", vehiculo).put("estado", "pendiente")
                .put("dirOrigen", dirOrigen).put("latitudOrigen", lat).put("longitudOrigen", lng)
                .put("dirDestino", "").put("latitudDestino", 0).put("longitudDestino", 0)
                .put("observaciones", observaciones).put("descuento", 0);
        viajes.put(viaje.getInt("id"), viaje);
        return viaje;
    }

    private static void atender(HttpExchange ex) {
        try {
            // The central answers only over TLS, as credentials travel to it.
            if ("api.example".equals(ex.getRequestHeaders().getFirst("Host")) && !(ex instanceof HttpsExchange)) {
                ex.sendResponseHeaders(403, -1);
                return;
            }
            String ruta = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            String consulta = ex.getRequestURI().getRawQuery();
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) cuerpo.write(b, 0, n);
            JSONObject p = cuerpo.size() > 0 ? new JSONObject(cuerpo.toString(ISO)) : new JSONObject();
            if (consulta != null) {
                for (String par : consulta.split("&")) {
                    String[] kv = par.split("=", 2);
                    // Values are decoded as ISO-8859-1, while Google's web APIs take UTF-8
                    // percent-encoding, so an accented address sent UTF-8 encoded reaches the
                    // Google routes here as one character per byte and may match nothing.
                    p.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], ISO) : "");
                }
            }
            Object respuesta;
            synchronized (ServidorCentral.class) {
                peticiones.add(new String[]{ruta, p.toString()});
                respuesta = responder(ruta, p);
            }
            int estado = respuesta == null ? 404 : 200;
            byte[] salida = respuesta == null ? new byte[0] : ascii(respuesta.toString()).getBytes(StandardCharsets.US_ASCII);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(estado, salida.length == 0 ? -1 : salida.length);
            OutputStream out = ex.getResponseBody();
            out.write(salida);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Any failure in a route, such as a missing or malformed parameter, ends in status
                // 500 with no body, where Google's web APIs answer with a JSON status such as
                // INVALID_REQUEST.
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignorada) {
            }
        } finally {
            ex.close();
        }
    }

    private static Object responder(String ruta, JSONObject p) throws Exception {
        switch (ruta) {
            case "/ws/conductor/login/ingresar.php": return ingresar(p);
            case "/ws/conductor/inicio/verifica_habilitacion.php": return verificarHabilitacion(p);
            case "/ws/conductor/cambiar_contrasena/confirmar.php": return cambiarContrasena(p);
            case "/ws/conductor/navegando/ap.php":
            case "/ws/conductor/recoger_pasajero/actualizar_posicion.php":
                posiciones.put(p.getInt("IdVehiculo"), new double[]{p.getDouble("Latitud"), p.getDouble("Longitud")});
                return ok("OK");
            case "/ws/conductor/mi_estado/confirmar.php":
                disponibles.put(p.getInt("IdVehiculo"), p.getBoolean("Estado"));
                return ok("OK");
            case "/ws/conductor/navegando/aceptar_viaje.php": return aceptarViaje(p);
            case "/ws/conductor/recoger_pasajero/delegar_viaje.php": return delegarViaje(p);
            case "/ws/conductor/recoger_pasajero/notificar_llegada.php": return notificarLlegada(p);
            case "/ws/conductor/recoger_pasajero/comenzar_viaje.php": return comenzarViaje(p);
            case "/ws/conductor/recoger_pasajero/pasajero_ausente.php": return cerrarViaje(p, "pasajero ausente");
            case "/ws/conductor/recoger_pasajero/canceladosistemand.php": return cerrarViaje(p, "cancelado por el sistema");
            case "/ws/conductor/ingresar_viaje/ingresar.php": return ingresarViaje(p);
            case "/ws/conductor/llevar_pasajero/finalizar_viaje2.php": return finalizarViaje(p);
            case "/ws/conductor/navegando/panico.php":
                panicos.add(p.getInt("IdVehiculo"));
                return ok("Alerta enviada");
            case "/ws/conductor/navegando/salir.php":
                disponibles.put(p.getInt("IdVehiculo"), false);
                return ok("OK");
            case "/ws/conductor/navegando/cerrar_sesion.php":
                if (!Integer.valueOf(p.getInt("IdSesion")).equals(sesiones.get(p.getInt("IdVehiculo")))) return error("Sesión inexistente");
                sesiones.remove(p.getInt("IdVehiculo"));
                return ok("Sesión cerrada");
            case "/ws/conductor/mensajes/enviar.php": return enviarMensaje(p);
            case "/ws/conductor/mensajes/listado_mensajes.php": return listarMensajes(p.getInt("IdVehiculo"));
            case "/ws/conductor/mensajes/mensajes_predefinidos.php": {
                JSONArray lista = new JSONArray();
                JSONArray textos = datos.getJSONArray("mensajes_predefinidos");
                for (int i = 0; i < textos.length(); i++) lista.put(new JSONObject().put("texto", enc(textos.getString(i))));
                return lista;
            }
            case "/ws/usuario/mapa_termico/listado_eventos.php": return eventos(p.optString("Localidad"));
            case "/ws/gcm/registro_GCM.php":
                tokens.put(p.getString("Tipo") + ":" + p.getInt("Id"), p.optString("IdGCM"));
                return ok("OK");
            case "/ws/geo5/reverse.php": return reverso(p.getDouble("lat"), p.getDouble("lng"));
            // None of the Google routes looks at a key parameter, where Google's web APIs answer
            // REQUEST_DENIED to a request without a valid key.
            case "/maps/api/geocode/json": return geocodificar(p.optString("address"));
            case "/maps/api/directions/json": return direcciones(p.getString("origin"), p.getString("destination"));
            case "/maps/api/place/autocomplete/json": return autocompletar(p.optString("input"));
            case "/maps/api/place/details/json": return lugar(p.optString("placeid"));
            default: return null;
        }
    }

    private static JSONObject ok(String texto) throws Exception {
        return new JSONObject().put("OK", texto);
    }

    private static JSONObject error(String texto) throws Exception {
        return new JSONObject().put("error", texto);
    }

    private static String enc(String texto) throws Exception {
        return URLEncoder.encode(texto, ISO);
    }

    private static String dec(JSONObject p, String campo) throws Exception {
        return URLDecoder.decode(p.optString(campo), ISO);
    }

    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray()) {
            if (c < 128) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    private static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JSONObject conductor(String campo, Object valor) throws Exception {
        JSONArray lista = datos.getJSONArray("conductores");
        for (int i = 0; i < lista.length(); i++) {
            if (String.valueOf(lista.getJSONObject(i).get(campo)).equals(String.valueOf(valor))) return lista.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject ingresar(JSONObject p) throws Exception {
        JSONObject c = conductor("usuario", dec(p, "Usuario"));
        if (c == null || !c.getString("contrasena").equals(dec(p, "Contrasena"))
                || !c.getString("patente").equalsIgnoreCase(dec(p, "Patente"))) {
            return error(enc("Usuario, contraseña o patente incorrectos"));
        }
        int sesion = ++siguienteId;
        sesiones.put(c.getInt("vehiculo_id"), sesion);
        return ok(enc("Bienvenido, " + c.getString("nombre") + " " + c.getString("apellido")))
                .put("conductor_id", c.getInt("conductor_id")).put("vehiculo_id", c.getInt("vehiculo_id"))
                .put("historial_id", sesion).put("bajada", c.getDouble("bajada")).put("ficha", c.getDouble("ficha"))
                .put("metros", c.getInt("metros")).put("apellido", c.getString("apellido")).put("nombre", c.getString("nombre"))
                .put("patente", c.getString("patente")).put("nroRegistro", c.getString("nroRegistro"))
                .put("costotiempo", c.getDouble("costotiempo"));
    }

    private static JSONObject verificarHabilitacion(JSONObject p) throws Exception {
        JSONObject c = conductor("conductor_id", p.getInt("IdConductor"));
        if (c == null || c.getInt("vehiculo_id") != p.getInt("IdVehiculo") || !sesiones.containsKey(c.getInt("vehiculo_id"))) {
            return new JSONObject().put("loginno", "Sesión cerrada");
        }
        if (!c.getBoolean("habilitado")) return error(c.getString("motivo"));
        if (c.getDouble("deuda") > 0) return new JSONObject().put("facturacion", String.valueOf(c.getDouble("deuda")));
        return ok("OK").put("Key", datos.getString("clave_google")).put("Bajada", c.getDouble("bajada"))
                .put("Ficha", c.getDouble("ficha")).put("Metros", c.getInt("metros")).put("CostoTiempo", c.getDouble("costotiempo"))
                .put("CostoMinuto", c.getDouble("costominuto")).put("CostoPenalidad", c.getDouble("costopenalidad"))
                .put("ServiceFee", c.getDouble("servicefee")).put("CostoMinimo", c.getDouble("costominimo"));
    }

    private static JSONObject cambiarContrasena(JSONObject p) throws Exception {
        JSONObject c = conductor("conductor_id", p.getInt("IdConductor"));
        if (c == null || !c.getString("contrasena").equals(dec(p, "ContrasenaAntigua"))) {
            return new JSONObject().put("contrasena", "La contraseña actual no es correcta");
        }
        c.put("contrasena", dec(p, "ContrasenaNueva"));
        return new JSONObject().put("ok", "Contraseña cambiada");
    }

    private static JSONObject viajeDe(JSONObject p, String... estados) throws Exception {
        JSONObject v = viajes.get(p.optInt("IdViaje", -1));
        if (v == null || v.getInt("vehiculo_id") != p.optInt("IdVehiculo", -1)) return null;
        for (String estado : estados) {
            if (estado.equals(v.getString("estado"))) return v;
        }
        return null;
    }

    private static JSONObject aceptarViaje(JSONObject p) throws Exception {
        JSONObject v = viajeDe(p, "pendiente");
        if (v == null) return error("El viaje ya no está disponible");
        v.put("estado", "asignado");
        return ok("OK").put("DirOrigen", enc(v.getString("dirOrigen"))).put("DirDestino", enc(v.getString("dirDestino")))
                .put("LatitudOrigen", v.getDouble("latitudOrigen")).put("LongitudOrigen", v.getDouble("longitudOrigen"))
                .put("LatitudDestino", v.getDouble("latitudDestino")).put("LongitudDestino", v.getDouble("longitudDestino"))
                .put("Observaciones", enc(v.getString("observaciones")));
    }

    private static JSONObject delegarViaje(JSONObject p) throws Exception {
        JSONObject v = viajeDe(new JSONObject().put("IdViaje", p.optInt("IdViaje", -1)).put("IdVehiculo", p.optInt("IdVehiculo", -1)),
                "pendiente", "asignado");
        if (v == null) return error("El viaje no es de este vehículo");
        if (p.optInt("IdVehiculoCerca", -1) < 0) {
            v.put("estado", "sin_vehiculo");
            return ok("Sin vehículos cercanos");
        }
        v.put("vehiculo_id", p.getInt("IdVehiculoCerca")).put("estado", "pendiente");
        return ok("Viaje delegado");
    }

    private static JSONObject notificarLlegada(JSONObject p) throws Exception {
        JSONObject v = viajes.get(p.optInt("IdViaje", -1));
        if (v == null) return error("Viaje inexistente");
        if (!v.has("mensajes_pasajero")) v.put("mensajes_pasajero", new JSONArray());
        v.getJSONArray("mensajes_pasajero").put(dec(p, "Mensaje"));
        return ok("OK");
    }

    private static JSONObject comenzarViaje(JSONObject p) throws Exception {
        JSONObject v = viajeDe(p, "asignado");
        if (v == null) return error("El viaje no puede comenzar");
        v.put("estado", "comenzado").put("inicio", ahora());
        return ok("OK");
    }

    private static JSONObject cerrarViaje(JSONObject p, String motivo) throws Exception {
        JSONObject v = viajeDe(p, "pendiente", "asignado", "comenzado");
        if (v == null) return error("El viaje ya está cerrado");
        v.put("estado", "cerrado").put("motivo", motivo).put("fin", ahora());
        return ok("OK");
    }

    private static JSONObject ingresarViaje(JSONObject p) throws Exception {
        if (!sesiones.containsKey(p.optInt("IdVehiculo", -1))) return error("Sesión cerrada");
        JSONObject v = new JSONObject().put("id", ++siguienteId).put("vehiculo_id", p.getInt("IdVehiculo"))
                .put("estado", "comenzado").put("inicio", ahora())
                .put("dirOrigen", dec(p, "DirOrigen")).put("localidad", dec(p, "Localidad"))
                .put("latitudOrigen", p.getDouble("LatitudOrigen")).put("longitudOrigen", p.getDouble("LongitudOrigen"))
                .put("dirDestino", dec(p, "DirDestino")).put("latitudDestino", p.optDouble("LatitudDestino", 0))
                .put("longitudDestino", p.optDouble("LongitudDestino", 0)).put("observaciones", "").put("descuento", 0);
        viajes.put(v.getInt("id"), v);
        return ok("Viaje ingresado").put("id", v.getInt("id")).put("dirOrigen", p.getString("DirOrigen"));
    }

    private static JSONObject finalizarViaje(JSONObject p) throws Exception {
        JSONObject v = viajeDe(p, "comenzado");
        if (v == null) return error("El viaje no está en curso");
        JSONObject c = conductor("vehiculo_id", v.getInt("vehiculo_id"));
        double costo = Math.max(p.getDouble("Costo"), c.getDouble("costominimo"));
        double descuento = Math.min(v.getDouble("descuento"), costo);
        String fin = ahora();
        v.put("estado", "finalizado").put("fin", fin).put("recorrido", p.getInt("Recorrido")).put("costo", costo);
        JSONObject detalles = new JSONObject().put("Status", "1001").put("Fecha_ini", v.getString("inicio")).put("Fecha_fin", fin)
                .put("Transaccion", "TX-" + v.getInt("id")).put("Costo", String.format("%.2f", costo))
                .put("Descuento", String.format("%.2f", descuento)).put("Total", String.format("%.2f", costo - descuento))
                .put("Det1", "Origen: " + v.getString("dirOrigen"))
                .put("Det2", "Destino: " + (v.getString("dirDestino").isEmpty() ? "no definido" : v.getString("dirDestino")))
                .put("Det3", "Recorrido: " + p.getInt("Recorrido") + " m")
                .put("Det4", "Tarifa: bajada $" + c.getDouble("bajada") + ", ficha $" + c.getDouble("ficha") + " cada " + c.getInt("metros") + " m")
                .put("Det5", "Costo mínimo: $" + c.getDouble("costominimo"))
                .put("Det6", "Conductor: " + c.getString("nombre") + " " + c.getString("apellido"));
        return ok("OK").put("Detalles", detalles);
    }

    private static JSONObject enviarMensaje(JSONObject p) throws Exception {
        String texto = p.optString("Texto");
        if (texto.isEmpty()) return error("Mensaje vacío");
        mensajes().put(new JSONObject().put("vehiculo_id", p.getInt("IdVehiculo")).put("texto", texto)
                .put("fecha", ahora()).put("operador", 0));
        return ok("Mensaje enviado");
    }

    private static JSONArray listarMensajes(int vehiculo) throws Exception {
        JSONArray lista = new JSONArray();
        JSONArray todos = mensajes();
        for (int i = 0; i < todos.length(); i++) {
            JSONObject m = todos.getJSONObject(i);
            if (m.getInt("vehiculo_id") == vehiculo) {
                lista.put(new JSONObject().put("id", i + 1).put("texto", enc(m.getString("texto")))
                        .put("fecha", m.getString("fecha")).put("operador", m.getInt("operador")));
            }
        }
        return lista;
    }

    private static JSONArray eventos(String localidad) throws Exception {
        JSONArray lista = new JSONArray();
        JSONArray todos = datos.getJSONArray("eventos");
        for (int i = 0; i < todos.length(); i++) {
            JSONObject e = todos.getJSONObject(i);
            if (normalizar(e.getString("localidad")).equals(normalizar(localidad))) {
                lista.put(new JSONObject(e.toString()).put("descripcion", enc(e.getString("descripcion"))));
            }
        }
        return lista;
    }

    private static String normalizar(String texto) {
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
    }

    private static String completa(JSONObject d) throws Exception {
        return d.getString("calle") + ", " + d.getString("localidad") + ", " + d.getString("provincia") + ", " + d.getString("pais");
    }

    /** Metres between two points on a sphere of the Earth's mean radius. */
    private static double metros(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JSONArray reverso(double lat, double lng) throws Exception {
        JSONArray dirs = datos.getJSONArray("direcciones");
        JSONObject mejor = null;
        double menor = 300;
        for (int i = 0; i < dirs.length(); i++) {
            JSONObject d = dirs.getJSONObject(i);
            double m = metros(lat, lng, d.getDouble("latitud"), d.getDouble("longitud"));
            if (m < menor) {
                menor = m;
                mejor = d;
            }
        }
        return new JSONArray().put(mejor == null ? "" : completa(mejor));
    }

    /** The addresses holding every word of the text, case and accents ignored. */
    private static List<JSONObject> buscar(String texto) throws Exception {
        // Matching is literal: an address counts only if each word of the text begins one of its
        // words, so "av san" finds one whose words include "avenida" and "santa", but a
        // misspelling finds nothing, unlike Google's geocoding and autocomplete, which also give
        // near matches.
        List<JSONObject> lista = new ArrayList<>();
        String[] palabras = normalizar(texto).split("[\\s,]+");
        JSONArray dirs = datos.getJSONArray("direcciones");
        for (int i = 0; i < dirs.length(); i++) {
            JSONObject d = dirs.getJSONObject(i);
            String todo = " " + normalizar(completa(d)).replace(",", " ") + " ";
            boolean coincide = !texto.trim().isEmpty();
            for (String palabra : palabras) {
                coincide &= palabra.isEmpty() || todo.contains(" " + palabra);
            }
            if (coincide) lista.add(new JSONObject(d.toString()).put("indice", i));
        }
        return lista;
    }

    private static JSONObject ubicacion(JSONObject d) throws Exception {
        return new JSONObject().put("location", new JSONObject().put("lat", d.getDouble("latitud")).put("lng", d.getDouble("longitud")));
    }

    /**
     * Blank text gives ZERO_RESULTS here, where the Geocoding API answers INVALID_REQUEST to a
     * missing address; each result also lacks the address_components, place_id and viewport that
     * the real API returns.
     */
    private static JSONObject geocodificar(String texto) throws Exception {
        JSONArray resultados = new JSONArray();
        for (JSONObject d : buscar(texto)) {
            // Every result is typed street_address, where the Geocoding API gives route, locality
            // and other types by what it matched.
            resultados.put(new JSONObject().put("formatted_address", completa(d)).put("geometry", ubicacion(d))
                    .put("types", new JSONArray().put("street_address")));
        }
        return new JSONObject().put("status", resultados.length() == 0 ? "ZERO_RESULTS" : "OK").put("results", resultados);
    }

    private static JSONObject punto(double lat, double lng) throws Exception {
        return new JSONObject().put("lat", lat).put("lng", lng);
    }

    /** One route of two straight legs: along the origin's latitude, then along the destination's longitude. */
    private static JSONObject direcciones(String origen, String destino) throws Exception {
        // Origin and destination must be "lat,lng" numbers here; a place name fails to parse and
        // ends in status 500, where the Directions API also accepts addresses.
        String[] o = origen.split(","), d = destino.split(",");
        double lat1 = Double.parseDouble(o[0]), lng1 = Double.parseDouble(o[1]);
        double lat2 = Double.parseDouble(d[0]), lng2 = Double.parseDouble(d[1]);
        JSONArray pasos = new JSONArray()
                .put(new JSONObject().put("start_location", punto(lat1, lng1)).put("end_location", punto(lat1, lng2)))
                .put(new JSONObject().put("start_location", punto(lat1, lng2)).put("end_location", punto(lat2, lng2)));
        // The L-shaped length, not a road distance: from 0,0 to 0.01,0.01 each leg is about 1112
        // m, so the value is 2224.
        int distancia = (int) Math.round(metros(lat1, lng1, lat1, lng2) + metros(lat1, lng2, lat2, lng2));
        // The leg holds only its distance and bare steps; the Directions API also returns
        // durations, addresses, instructions and encoded polylines.
        JSONObject tramo = new JSONObject().put("distance", new JSONObject().put("value", distancia)).put("steps", pasos);
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(tramo))));
    }

    /**
     * All matches are returned, where Place Autocomplete gives at most five predictions; place ids
     * are "dir-" plus the address's index in the data file rather than Google's opaque ids,
     * secondary_text is absent, and blank input gives ZERO_RESULTS, not INVALID_REQUEST.
     */
    private static JSONObject autocompletar(String texto) throws Exception {
        JSONArray predicciones = new JSONArray();
        for (JSONObject d : buscar(texto)) {
            predicciones.put(new JSONObject().put("place_id", "dir-" + d.getInt("indice")).put("description", completa(d))
                    .put("structured_formatting", new JSONObject().put("main_text", d.getString("calle"))));
        }
        return new JSONObject().put("status", predicciones.length() == 0 ? "ZERO_RESULTS" : "OK").put("predictions", predicciones);
    }

    private static JSONObject lugar(String id) throws Exception {
        JSONArray dirs = datos.getJSONArray("direcciones");
        // An id of "dir-" followed by a non-number throws and ends in status 500, where Place
        // Details answers with a JSON status; the result carries only name, formatted_address and
        // geometry.
        int i = id.startsWith("dir-") ? Integer.parseInt(id.substring(4)) : -1;
        if (i < 0 || i >= dirs.length()) return new JSONObject().put("status", "NOT_FOUND");
        JSONObject d = dirs.getJSONObject(i);
        return new JSONObject().put("status", "OK").put("result", new JSONObject().put("name", d.getString("calle"))
                .put("formatted_address", completa(d)).put("geometry", ubicacion(d)));
    }
}
