package com.velrinix.motpkey.common.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class HttpsConnectUtil
{
    private SSLSocketFactory pushSSLSocketFactory;
    /**
     * Key Store
     */
    private KeyStore keyStore;
    private KeyStore feedbackKeyStore;
    /**
     * Algorithm
     */
    private static final String ALGORITHM = "sunx509";
    /**
     * Protocol
     */
    private static final String PROTOCOL = "TLS";
    private String strHost;
    private int nPort;
    private String keyStorePass;

    /**
     * Key Store Type
     */
    public static final String KEYSTORE_TYPE_JKS = "JKS";
    public static final String KEYSTORE_TYPE_PKCS12 = "PKCS12";

    public HttpsConnectUtil()
    {
    }

    /**
     * Key Store 초기화
     * 
     * @param strHost
     * @param nPort
     * @param keyStorePath
     * @param keyStorePass
     * @param keyStoreType
     */
    public void initSSLConnection(String strHost, int nPort, String keyStorePath, String keyStorePass, String keyStoreType) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException,
            IOException
    {
        this.strHost = strHost;
        this.nPort = nPort;

        this.keyStorePass = keyStorePass;
        this.keyStore = KeyStore.getInstance(keyStoreType);

        this.keyStore.load(new FileInputStream(keyStorePath), keyStorePass.toCharArray());
    }

    /**
     * Creates a socket factory that checks server certificates with the given managers, or with
     * the platform's trust store when they are null.
     * 
     * @param trustManagers
     */
    public SSLSocketFactory createSSLSocketFactoryWithTrustManagers(TrustManager[] trustManagers) throws NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException,
            KeyManagementException, KeyStoreException
    {
        SSLContext sslContext = SSLContext.getInstance(PROTOCOL);
        sslContext.init(null, trustManagers, new SecureRandom());

        return sslContext.getSocketFactory();
    }

    public static HttpsURLConnection getConnection(String urlstr)
    {
        HttpsConnectUtil httpsConn = new HttpsConnectUtil();
        // each call's own connection, so a failed call gives null and never an earlier call's
        HttpsURLConnection urlCon = null;
        try
        {
            URL url = new URL(urlstr);

            urlCon = (HttpsURLConnection) url.openConnection();
            urlCon.setSSLSocketFactory(httpsConn.createSSLSocketFactoryWithTrustManagers(null));
        }
        catch (Exception e)
        {
            System.out.println("HttpsURLConnection Exception :" + e.getMessage());
        }
        return urlCon;
    }

}
