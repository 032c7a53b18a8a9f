/*
 * Sends synchronous HTTP and HTTPS requests and turns each outcome into a ConnectionResponse that
 * holds a status code and the response body joined into one string. Every method that casts to
 * HttpsURLConnection installs the socket factory from getSocketFactory, which trusts only the
 * certificate bundled as an app asset, so that certificate is reloaded on every request. The
 * request methods that take only an action build their URL by appending it to a fixed base address
 * and send the token as the Authorization header, and the POST and PUT bodies come from getQuery.
 * Failures are never thrown to the caller: they become code 100 with an empty body, or 5000 for a
 * TLS handshake failure in the two POST methods.
 */
package com.melsavo.app.conexiones;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.NameValuePair;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Clase: Classe que se encarga de las la conexion por https para el get,post,put,delete
 *
 */
public class Connector {

    /**
     * The private constructor keeps the class static-only, so every method is called on the class
     * itself.
     */
    private Connector()
    {
    }
    
    /**
     * Builds a new TLS socket factory on each call. It parses the bundled X.509 certificate,
     * stores it under the alias "ca" in an empty KeyStore of the default type, builds a
     * TrustManagerFactory from that store and then a TLSv1.2 SSLContext from its trust managers.
     * Any failure, such as a missing asset, an unparsable certificate or an unsupported protocol,
     * is logged to Log and Crashlytics and returns null rather than throwing.
     */
    public static SSLSocketFactory getSocketFactory()
    {


        // The one-element array only carries the factory from the try block to the final return
        // and starts out holding null.
        final SSLSocketFactory[] mSSLSocketFactory = new SSLSocketFactory[1];

        try
        {
            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The asset is read through the application singleton, so this needs
            // AppMelsavo.getInstance() to be ready before any request runs.
            InputStream caInput = AppMelsavo.getInstance().getAssets().open("certificate_mbfrs.crt");

            Certificate ca;
            // The inner try exists so the asset stream is closed in the finally block even when
            // certificate parsing throws.
            try
            {
                // Reads exactly one certificate from the stream, and it becomes the only trust
                // anchor.
                ca = cf.generateCertificate(caInput);
                // The cast cannot fail, because a factory of type "X.509" produces X509Certificate
                // instances.
                System.out.println("ca=" + ((X509Certificate)ca).getSubjectDN());
            }
            finally
            {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream initialises an empty store, and setCertificateEntry on an
            // uninitialised KeyStore would throw KeyStoreException.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // Only the single certificate entry is trusted, so a server chain that does not lead
            // to it fails the handshake.
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // makes the context use its default source.
            context.init(null, tmf.getTrustManagers(), null);
            mSSLSocketFactory[0] = context.getSocketFactory();
        }
        catch (Exception e)
        {
        	Log.e("Err", "Error: " + e.toString());
        	
        	FirebaseCrashlytics.getInstance().log("Error en certificado " + e.toString());
        	return null;
        }

        return mSSLSocketFactory[0];
        
    }    
    
	/**
	 * Sends a GET to a full URL given by the caller, with no Authorization header, using the
	 * certificate-restricted socket factory. The URL must be https, because the connection is cast
	 * to HttpsURLConnection; an http URL throws ClassCastException, which the outer catch turns
	 * into code 100.
	 */
	public static ConnectionResponse call_get_unsafe_secure(String url) {
		ConnectionResponse conRes = new ConnectionResponse();
		String cadena = "";
        int responseCode;
        try {
        	URL urlconnect = new URL(url);
        	
        	// Logging sits in its own try so that a failure while logging cannot abort the
        	// request.
        	try {	                		
        		FirebaseCrashlytics.getInstance().log("call_get_unsafe_secure: "+url);
        		Log.e("call_get_unsafe_secure: "+url);
	        }
	        catch(Exception r)
	        {
	        	
	        }    	        	        
        	
            HttpsURLConnection urlConnection = (HttpsURLConnection) urlconnect.openConnection();
            
            urlConnection.setSSLSocketFactory(getSocketFactory());
            // Both timeouts are in milliseconds, so 50000 allows 50 seconds each to connect and to
            // read.
            urlConnection.setReadTimeout(50000);
            urlConnection.setConnectTimeout(50000);
            urlConnection.setRequestMethod("GET");            
            urlConnection.setDoInput(true);
            
            urlConnection.connect();
            
            // getResponseCode blocks until the status line arrives, and the code it returns
            // chooses which stream to read.
            responseCode = urlConnection.getResponseCode();
            
            // Only 200 is read from getInputStream; every other code, including other 2xx values,
            // is read from getErrorStream.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // readLine drops line terminators, so a body of "a\nb" is stored as "ab".
                while ((line = br.readLine()) != null) {
                    cadena += line;
                }
            } else {
            	
            	BufferedReader br_err = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                String line;
                
                while ((line = br_err.readLine()) != null) {
                	cadena += line;
                }                
            }
            
            conRes.setCode(responseCode);
            conRes.setCadena(cadena);
            
        } catch (Exception e) {
        	
			FirebaseCrashlytics.getInstance().log("call_get_unsafe_secure: RC: " + e.toString());
        	// Any exception, whether from a malformed URL, a timeout or an I/O error, ends up as
        	// code 100 with an empty body.
        	conRes.setCode(100);
			cadena = "";
            conRes.setCadena(cadena);
        }
        
        // This log line and the return run on both the success path and the failure path.
        FirebaseCrashlytics.getInstance().log("call_get_unsafe_secure: RC: " + conRes.getCode());

        Log.e("call_get_unsafe_secure: RC: " + conRes.getCode());
        
        return conRes;
	}
	/**
	 * Sends a plain GET to a full URL given by the caller, with no custom socket factory and no
	 * Authorization header. An https URL here uses the platform's default trust and not the
	 * bundled certificate.
	 */
	public static ConnectionResponse call_get_unsafe(String url) {
		ConnectionResponse conRes = new ConnectionResponse();
		String cadena = "";
        int responseCode;
        try {
        	URL urlconnect = new URL(url);
        	

        	try {	                		
        		FirebaseCrashlytics.getInstance().log("call_get_unsafe: "+url);
        		Log.e("call_get_unsafe: "+url);
	        }
	        catch(Exception r)
	        {
	        	
	        }    	        	        
        	
            // The cast to HttpURLConnection accepts both http and https URLs, because
            // HttpsURLConnection is a subclass.
            HttpURLConnection urlConnection = (HttpURLConnection) urlconnect.openConnection();
            
            
            urlConnection.setReadTimeout(50000);
            urlConnection.setConnectTimeout(50000);
            urlConnection.setRequestMethod("GET");            
            urlConnection.setDoInput(true);
            
            urlConnection.connect();
            
            responseCode = urlConnection.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    cadena += line;
                }
            } else {
            	
            	BufferedReader br_err = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                String line;
                
                while ((line = br_err.readLine()) != null) {
                	cadena += line;
                }                
            }
            
            conRes.setCode(responseCode);
            conRes.setCadena(cadena);
            
        } catch (Exception e) {
        	FirebaseCrashlytics.getInstance().log("call_get_unsafe: RC: " + e.getMessage());
        	conRes.setCode(100);
			cadena = "";
            conRes.setCadena(cadena);
        }
        
        FirebaseCrashlytics.getInstance().log("call_get_unsafe: RC: " + conRes.getCode());

        Log.e("call_get_unsafe: RC: " + conRes.getCode());
        
        return conRes;
	}

	/**
     * Metodo: Se encarga de realizar la llamada get a la api
     *@param accion: nombre de la accion a solicitar
     *@param parametros: parametros de la peticion  <b>URI</b>
     *@return conres : con los datos devueltos en la peticion ConnectionResponse
     */
	public static ConnectionResponse call_get(String accion,String parametros, String token) {
		// Sends an authenticated GET. The URL is the base, then accion, then parametros, joined
		// with no separator, so accion "x" and parametros "?a=1" yield base + "x?a=1". Any query
		// separator and encoding must already be in parametros.
		ConnectionResponse conRes = new ConnectionResponse();
		String cadena = "";
        int responseCode;
        try {
        	URL url = new URL("https://www.dating-app.example/"+accion+parametros);

        	
        	try {	                		
        		FirebaseCrashlytics.getInstance().log("call_get: "+"https://www.dating-app.example/"+accion+parametros);
        		Log.e("call_get: "+"https://www.dating-app.example/"+accion+parametros);
	        }
	        catch(Exception r)
	        {
	        	
	        }    	        	        
        	
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            
            urlConnection.setReadTimeout(50000);
            urlConnection.setConnectTimeout(50000);
            urlConnection.setRequestMethod("GET");
            
            // The token is sent exactly as given in the Authorization header, with no scheme
            // prefix added.
            urlConnection.setRequestProperty("Authorization", token);
                        
            // The socket factory must be set before connect(), because changing it on a connected
            // HttpsURLConnection throws IllegalStateException.
            urlConnection.setSSLSocketFactory(getSocketFactory());                
            
            urlConnection.setDoInput(true);
            
            urlConnection.connect();
            
            responseCode = urlConnection.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    cadena += line;
                }
            } else {
            	
            	BufferedReader br_err = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                String line;
                
                while ((line = br_err.readLine()) != null) {
                	cadena += line;
                }                
            }
            
            conRes.setCode(responseCode);
            conRes.setCadena(cadena);
            
        } catch (Exception e) {
            // Unlike most of the other methods, this catch also reports the exception itself to
            // Crashlytics as a non-fatal error, not just a log line.
            FirebaseCrashlytics.getInstance().recordException(e);
			FirebaseCrashlytics.getInstance().log("call_get: RC: " + e.toString());

            conRes.setCode(100);
			cadena = "";
            conRes.setCadena(cadena);
        }
        
        FirebaseCrashlytics.getInstance().log("call_get: RC: " + conRes.getCode());

        Log.e("call_get: RC: " + conRes.getCode());
        
        return conRes;
	}	
	
	
	/**
     * Metodo: Se encarga de realizar la llamada post a la api SIN la autenticacion
     *@param accion: nombre de la accion a solicitar
     *@param nameValuePairs: parametros de la peticion como array en tipo post
     *@return conres : con los datos devueltos en la peticion ConnectionResponse
     */
	public static ConnectionResponse call_postOff(String accion, List<NameValuePair> nameValuePairs, String accionWilo) {
		// Sends a POST without an Authorization header to base + accion + accionWilo, with a
		// form-encoded body built from nameValuePairs. The timeouts are 55 seconds here, not 50. A
		// null list makes getQuery throw, which ends as code 100.
		ConnectionResponse conRes = new ConnectionResponse();
		String cadena = "";
        int responseCode;
        try {
        	URL url = new URL("https://www.dating-app.example/"+accion+accionWilo);

        	try {	                		
        		FirebaseCrashlytics.getInstance().log("call_postOff: "+"https://www.dating-app.example/"+accion+accionWilo);
        		Log.e("call_postOff: "+"https://www.dating-app.example/"+accion+accionWilo);
	        }
	        catch(Exception r)
	        {
	        	
	        }    	        	        
        	
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            
            urlConnection.setSSLSocketFactory(getSocketFactory());
            urlConnection.setReadTimeout(55000);
            urlConnection.setConnectTimeout(55000);
            urlConnection.setRequestMethod("POST");
            
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // getOutputStream connects implicitly, which is why no explicit connect() call
            // appears, and the body must be fully written before getResponseCode.
            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is enough here because
            // URLEncoder output is ASCII.
            dos.writeBytes(getQuery(nameValuePairs));
            dos.flush();
            dos.close();
            
            responseCode = urlConnection.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    cadena += line;
                }
            } else {
            	
            	BufferedReader br_err = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                String line;
                
                while ((line = br_err.readLine()) != null) {
                	cadena += line;
                }                
            }
            
            conRes.setCode(responseCode);
            conRes.setCadena(cadena);
            
        } catch (Exception e) {
        	
            FirebaseCrashlytics.getInstance().recordException(e);
			FirebaseCrashlytics.getInstance().log("call_postOff: RC: " + e.toString());

			// A handshake failure gets its own code, 5000, so callers can tell a certificate or
			// TLS mismatch apart from other failures, which get 100.
			if (e instanceof SSLHandshakeException){
                conRes.setCode(5000);
                cadena = "";
                conRes.setCadena(cadena);
            }else {
                conRes.setCode(100);
                cadena = "";
                conRes.setCadena(cadena);
            }
        }
        
        FirebaseCrashlytics.getInstance().log("call_postOff: RC: " + conRes.getCode());

        Log.e("call_postOff: RC: " + conRes.getCode());
        
        return conRes;
	}	
	
	/**
     * Metodo: Se encarga de realizar la llamada post a la api
     *@param accion: nombre de la accion a solicitar
     *@param nameValuePairs: parametros de la peticion como array en tipo post
     *@return conres : con los datos devueltos en la peticion ConnectionResponse
     */
	public static ConnectionResponse call_post(String accion,String token, List<NameValuePair> nameValuePairs) {
		// Sends an authenticated POST to base + accion with the token as the Authorization header.
		// The body is written only when nameValuePairs is non-null, so a null list sends a POST
		// with an empty body.
		ConnectionResponse conRes = new ConnectionResponse();
		String cadena = "";
        int responseCode;
        try {
        	
        	
            URL url = new URL("https://www.dating-app.example/"+accion);

            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            	
        	try {	                		
        		FirebaseCrashlytics.getInstance().log("call_post: "+"https://www.dating-app.example/"+accion);
        		Log.e("call_post: "+"https://www.dating-app.example/"+accion);
	        }
	        catch(Exception r)
	        {
	        	
	        }    	        	        
        	
            
            urlConnection.setSSLSocketFactory(getSocketFactory());
            urlConnection.setReadTimeout(50000);
            urlConnection.setConnectTimeout(50000);
            urlConnection.setRequestMethod("POST");
            
            urlConnection.setRequestProperty("Authorization", token);
            
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
        
            // With a null list the output stream is never opened, and getResponseCode then opens
            // the connection.
            if (nameValuePairs != null) {
            	DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            	dos.writeBytes(getQuery(nameValuePairs));
                dos.flush();
          		dos.close();
            }            
            
            responseCode = urlConnection.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    cadena += line;
                }
            } else {
            	
            	BufferedReader br_err = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                String line;
                
                while ((line = br_err.readLine()) != null) {
                	cadena += line;
                }                
            }
            
            conRes.setCode(responseCode);
            conRes.setCadena(cadena);
            
        } catch (Exception e) {
        	
            // A handshake failure returns 5000 without a Crashlytics log of its own; only the
            // other exceptions are logged here before returning 100.
            if (e instanceof SSLHandshakeException){
                conRes.setCode(5000);
                cadena = "";
                conRes.setCadena(cadena);
            }else {
                conRes.setCode(100);

                FirebaseCrashlytics.getInstance().log("call_post: RC: " + e.toString());

                cadena = "";
                conRes.setCadena(cadena);
            }
        }

        FirebaseCrashlytics.getInstance().log("call_post: RC: " + conRes.getCode());

        Log.e("call_post: RC: " + conRes.getCode());
        
        return conRes;
	}
	
	/**
     * Metodo: Se encarga de realizar la llamada put a la api
     *@param accion: nombre de la accion a solicitar
     *@return conres : con los datos devueltos en la peticion ConnectionResponse
     */
	public static ConnectionResponse call_put(String accion, String token, List<NameValuePair> nameValuePairs) {
		// Sends an authenticated PUT to base + accion with the header Content-Type:
		// application/json. The body written is the form-encoded string from getQuery.
		ConnectionResponse conRes = new ConnectionResponse();
		String cadena = "";
        int responseCode;
        try {
            URL url = new URL("https://www.dating-app.example/"+accion);

        	
        	try {	                		
        		FirebaseCrashlytics.getInstance().log("call_put: "+"https://www.dating-app.example/"+accion);
        		Log.e("call_put: "+"https://www.dating-app.example/"+accion);
	        }
	        catch(Exception r)
	        {
	        	
	        }    	        	        
        	
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            
            
            urlConnection.setReadTimeout(50000);
            urlConnection.setConnectTimeout(50000);
            
            urlConnection.setRequestMethod("PUT");
            urlConnection.setSSLSocketFactory(getSocketFactory());
            
            urlConnection.setRequestProperty("Content-Type", "application/json");
            
            urlConnection.setRequestProperty("Authorization", token);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
        
            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            // The getQuery body is written only when nameValuePairs is non-null.
            if (nameValuePairs != null) {
            	dos.writeBytes(getQuery(nameValuePairs));
                dos.flush();
                dos.close();
            }            
           
            responseCode = urlConnection.getResponseCode();
            
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    cadena += line;
                }
            } else {
            	
            	BufferedReader br_err = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                String line;
                
                while ((line = br_err.readLine()) != null) {
                	cadena += line;
                }                
                
                
            }
            
            conRes.setCode(responseCode);
            conRes.setCadena(cadena);
            
        } catch (Exception e) {
        	
            FirebaseCrashlytics.getInstance().log("call_put: RC: " + e.getMessage());

        	conRes.setCode(100);
			cadena = "";
            conRes.setCadena(cadena);
        }
        
        FirebaseCrashlytics.getInstance().log("call_put: RC: " + conRes.getCode());

        Log.e("call_put: CODE: " + conRes.getCode());
        
        return conRes;
	}    
	
	/**
     * Metodo: Se encarga de realizar la llamada delete a la api
     *@param accion: nombre de la accion a solicitar, los parametros si los hubiera se envian en la propia direccion
     *@return conres : con los datos devueltos en la peticion ConnectionResponse
     */
	public static ConnectionResponse call_delete(String accion, String token, List<NameValuePair> nameValuePairs) {
		// Sends an authenticated DELETE to base + accion with no body. As the method comment says,
		// any parameters must already be in accion.
		ConnectionResponse conRes = new ConnectionResponse();
		String cadena = "";
        int responseCode;
        try {
        	URL url = new URL("https://www.dating-app.example/"+accion);
        	
        	try {	                		
        		FirebaseCrashlytics.getInstance().log("call_delete: "+"https://www.dating-app.example/"+accion);
        		Log.e("call_delete: "+"https://www.dating-app.example/"+accion);
	        }
	        catch(Exception r)
	        {
	        	
	        }    	        	        
        	
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            
            urlConnection.setReadTimeout(50000);
            urlConnection.setConnectTimeout(50000);
            urlConnection.setSSLSocketFactory(getSocketFactory());
            urlConnection.setRequestMethod("DELETE");
            
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization", token);
                        
            urlConnection.setDoInput(true);
            
            // No explicit connect() is made; getResponseCode opens the connection and sends the
            // request.
            responseCode = urlConnection.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    cadena += line;
                }
            } else {
            	
            	BufferedReader br_err = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                String line;
                
                while ((line = br_err.readLine()) != null) {
                	cadena += line;
                }                
            }
            
            conRes.setCode(responseCode);
            conRes.setCadena(cadena);
            
        } catch (Exception e) {
        	
            FirebaseCrashlytics.getInstance().log("call_delete: RC: " + e.toString());
            
        	conRes.setCode(100);
			cadena = "";
            conRes.setCadena(cadena);
        }
        
        FirebaseCrashlytics.getInstance().log("call_delete: RC: " + conRes.getCode());

        Log.e("call_delete: RC: " + conRes.getCode());
        
        return conRes;
	}		
	
    /**
     * Uploads one file as a multipart part named "photo" through MultipartRequest, with UTF-8 and
     * the token. Code 200 is set whenever finish() returns without throwing, because this method
     * does not read the server's status code itself.
     */
    public static ConnectionResponse call_file(String accion, String token, File file) {
        ConnectionResponse cR = new ConnectionResponse();
        
        try {
        	String urlString = "https://www.dating-app.example/"+accion;
        	
        	try {	                		
        		FirebaseCrashlytics.getInstance().log("call_file: "+"https://www.dating-app.example/"+accion);
        		Log.e("call_file: "+"https://www.dating-app.example/"+accion);
	        }
	        catch(Exception r)
	        {
	        	
	        }    	        	        
        	
        	
            MultipartRequest multipart = new MultipartRequest(urlString, "UTF-8", token);

            multipart.addFilePart("photo", file);
            
            List<String> response = multipart.finish();
            
            String str = "";

            // The response lines are joined with no separator, the same way the other methods
            // build their bodies.
            for (String line : response) {
                str = str + line;
            }
            
            cR.setCode(200);
            cR.setCadena(str);
            
        } catch (IOException e)
            {
            	// An IOException is only printed to stderr, while any other exception is logged to
            	// Crashlytics and Log; both end as code 100.
            	System.err.println(e);

            	cR.setCode(100);
                cR.setCadena("");
            }
        catch (Exception e) 
            { 
            	FirebaseCrashlytics.getInstance().log("call_file: RC: " + e.toString());
            	Log.e("error "+e.toString());
            	    	
            	cR.setCode(100);
                cR.setCadena("");
            }

        
        FirebaseCrashlytics.getInstance().log("call_file: RC: " + cR.getCode());

        Log.e("call_file: RC: " + cR.getCode());
        return cR;
    }
    
	/**
	 * Builds an application/x-www-form-urlencoded string by encoding each name and value with
	 * URLEncoder in UTF-8. For example, [("a","1 2"),("b","x&y")] gives "a=1+2&b=x%26y". An empty
	 * list gives "", and a null list, name or value throws NullPointerException.
	 */
	private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
        	// The first flag puts "&" only between pairs, so there is never a leading or trailing
        	// separator.
        	if(first)
        		first = false;
            else
            	result.append("&"); 
            	
            result.append(URLEncoder.encode(pair.getName(),"UTF-8"));
            result.append("="); 
            result.append(URLEncoder.encode(pair.getValue(),"UTF-8"));               
            
        }

        return result.toString();
    }    
}
