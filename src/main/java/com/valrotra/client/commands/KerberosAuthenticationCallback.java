/*
 * Obtains a Kerberos login for the client and turns it into a base64 service token wrapped in
 * AuthenticationData. The constructor reads its settings from the CORE server status when that
 * status reports adapter.sso.enabled as "true", and otherwise from local application settings and
 * resource files. It then copies the Kerberos and JAAS configuration into the system directory.
 * getCredentials points the JVM's Kerberos and JAAS properties at those copies, logs in through a
 * JAAS LoginContext, records the principal name as username and runs run() as that subject to
 * build the token. The static fields are written by each constructor and read by the later calls,
 * so getCredentials needs a constructed instance first.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.webservice.AuthenticationData;
import com.valrotra.client.webservice.IAuthenticationCallback;
import com.valrotra.client.webservice.JsonClient;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedAction;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Serves both as the authentication callback handed to a login plugin and as the privileged action
 * executed under the logged-in subject.
 */
public class KerberosAuthenticationCallback implements PrivilegedAction, IAuthenticationCallback
{
    /**
     * Strip the realm from the kerberos principal name
     */
    public static boolean USERNAMEPREFIXONLY;
    
    /**
     * Request credential delegation for the security context
     */
    public static boolean DELEGATION;

    /**
     * Path of the copied kerberos configuration file
     */
    public static String KERBEROSCONFIGFILE;
    
    /**
     * Path of the copied JAAS configuration file
     */
    public static String JAASCONFIGFILE;
    
    /**
     * Service principal of the IRIS server
     */
    public static String IRISSERVERNAME;
    
    private static Logger log = Logger.getLogger(KerberosAuthenticationCallback.class);
    
    /**
     * Placeholder that getUsername returns until getCredentials replaces it with the principal
     * name.
     */
    private String username = "defaultusername";
    

    public KerberosAuthenticationCallback()
    {
        String coreAdapter = Application.instance().getUrl("CORE");
        JsonClient client = new JsonClient(coreAdapter,"CORE");
        
        Map<String, String> status = client.getServerStatus();
        
        InputStream kerberosconfig;
        InputStream jaasconfig;
        
        // SSO mode needs the key to be present and its value to be exactly "true"; a missing key
        // or another spelling such as "TRUE" selects the local-settings branch.
        boolean issso = (status.containsKey("adapter.sso.enabled") && status.get("adapter.sso.enabled").equals("true"));
        
        if (issso)
        {
            USERNAMEPREFIXONLY = Boolean.parseBoolean(status.get("kerberos-usernameprefixonly"));

            DELEGATION = Boolean.parseBoolean(status.get("kerberos-delegation"));
            
            IRISSERVERNAME = status.get("iris-service-principal");
            // In SSO mode both configuration files arrive as base64 text inside the server status
            // and are decoded into in-memory streams.
            kerberosconfig = new ByteArrayInputStream(StringUtils.decodeBase64(status.get("kerberos-config-file")));            
            jaasconfig = new ByteArrayInputStream(StringUtils.decodeBase64(status.get("jaas-config-file")));
        }
        else
        {
            USERNAMEPREFIXONLY = Boolean.parseBoolean(Application.instance().getSetting("kerberos-usernameprefixonly", "false"));

            DELEGATION = Boolean.parseBoolean(Application.instance().getSetting("kerberos-delegation", "false"));
            
            IRISSERVERNAME = Application.instance().getSetting("iris-service-principal", "pleasesetservicename");

            // Outside SSO mode the resource names come from settings, defaulting to ecskrb5.ini
            // and ecsirisjaasclient.conf, and are opened as resources.
            kerberosconfig = ResourceLoader.getInstance().getResourceLoader().getResourceAsStream(Application.instance().getSetting("kerberos-config-file", "ecskrb5.ini"));
            jaasconfig = ResourceLoader.getInstance().getResourceLoader().getResourceAsStream(Application.instance().getSetting("jaas-config-file", "ecsirisjaasclient.conf"));
        }
        // Both branches end in the same copy step, so the JVM can be given real file paths; the
        // fixed target names mean each construction overwrites the copies made before.
        KERBEROSCONFIGFILE = copyConfigFile("ecskrb5.ini", kerberosconfig); //$NON-NLS-1$
        log.debug("KERBEROSCONFIGFILE: " + KERBEROSCONFIGFILE);
        
        JAASCONFIGFILE = copyConfigFile("ecsirisjaasclient.conf", jaasconfig); //$NON-NLS-1$
        log.debug("JAASCONFIGFILE: " + JAASCONFIGFILE);
    }
    
    @Override
    public String getUsername()
    {
        return username;
    }

    /**
     * The two system properties must be set before the LoginContext is created, because JAAS looks
     * up the IrisKerberosClient entry in the login configuration file named here.
     */
    @Override
    public AuthenticationData getCredentials()
    {
        // Standard Java/Functions for Kerberos login
        System.setProperty("java.security.krb5.conf", KERBEROSCONFIGFILE);
        System.setProperty("java.security.auth.login.config", JAASCONFIGFILE);

        // Kerberos debug output is switched on for both the Sun and IBM implementations whenever
        // this logger runs at debug level, and the properties stay set for the rest of the
        // process.
        if (log.isDebugEnabled())
        {
            System.setProperty("sun.security.krb5.debug", "true");
            System.setProperty("com.ibm.security.jgss.debug", "true");

        }
        
        log.debug("primary kerberos login ... creating LoginContext");
        LoginContext lc;
        try
        {
            // The callback handler is given the application frame as its parent window.
            lc = new LoginContext("IrisKerberosClient", new SunDialogCallbackHandler(Application.instance().getFrame()));
        }
        catch (LoginException le)
        {
            log.error("LoginException: Cannot create LoginContext! JAAS failure: check JAAS configfile and if network path (UDP:88) to KDC is free!", le);
            // Both creation failures are wrapped in an unchecked exception carrying the translated
            // KRB_PROBLEM text, so callers see a RuntimeException instead of the JAAS or security
            // type.
            throw new RuntimeException(Translations.get("KRB_PROBLEM"), le);
        } catch (SecurityException se) {
            log.error("SecurityException: check security policy for application! ", se);
            throw new RuntimeException(Translations.get("KRB_PROBLEM"), se);
        }

        log.debug("primary kerberos login ... starting authentication");
        try
        {
            // A rejected login is logged only at debug level and surfaces as the translated
            // login.failed message with the cause attached.
            lc.login();
            log.debug("primary kerberos login ... succeeded!");
        }
        catch (LoginException le)
        {
            log.debug("primary kerberos login ... authentication failed:", le);
            throw new RuntimeException(Translations.get("login.failed"), le);
        }

        String ticket;
        try
        {
            Subject clientSubject = lc.getSubject();

            Set principalset = clientSubject.getPrincipals(KerberosPrincipal.class);

            if (principalset.isEmpty())
            {
                // should never happen, but ...
                log.error("no principals found in subject");
                throw new RuntimeException(Translations.get("login.failed"));
            }

            Iterator iter = principalset.iterator();

            // Only the first Kerberos principal is used; with several, which one comes first
            // depends on the set's iteration order.
            username = ((KerberosPrincipal) iter.next()).getName();

            // username just prefix e.g. user@REALM ==> user
            if (USERNAMEPREFIXONLY)
            {
                log.debug("kerberos-usernameprefixonly was set performing substring on kerberos principal");
                // The cut is at the first @, so everything from the first @ onward is dropped.
                username = username.substring(0, username.indexOf("@"));
            }

            // doAs runs run() with the logged-in subject's credentials available to GSS, and
            // returns the token string built there; the cast relies on run() returning a String.
            ticket = (String) Subject.doAs(clientSubject, this);

        }
        catch (SecurityException e)
        {
            log.error("SecurityException: no doAs() privileg");
            throw new RuntimeException(Translations.get("login.failed"), e);


        }
        // username is the possibly shortened principal name, so getUsername returns this same
        // value after the call.
        return new AuthenticationData(username, ticket);
    }    

    /**
     * Builds the first security-context token for the service principal in IRISSERVERNAME, using
     * the Kerberos credentials of the subject that doAs runs it under.
     */
    @Override
    public Object run() {
        log.debug("starting secondary kerberos login ... ");

        try {

            // standard java/IBM function to create the servicename

            GSSManager manager = GSSManager.getInstance();
            GSSName serverName = manager.createName(IRISSERVERNAME, new Oid("1.2.840.113554.1.2.2.1"));
            final GSSContext secContext = manager.createContext(serverName, new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);

            // Replay detection and mutual authentication are turned off, while confidentiality and
            // integrity are requested; only the first token is produced, so no server reply is
            // processed here.
            secContext.requestReplayDet(false);
            secContext.requestMutualAuth(false);
            secContext.requestConf(true);
            secContext.requestInteg(true);

            // Delegation follows the DELEGATION flag read in the constructor.
            if (DELEGATION) {
                secContext.requestCredDeleg(true);
            } else {
                secContext.requestCredDeleg(false);
            }            

            byte[] token = new byte[0];
            // An empty input token starts the context; the result is sent back as the prefix
            // krb5credential followed by the base64 text of these bytes.
            token = secContext.initSecContext(token, 0, token.length);

            // convert bytes to base64 String and put it to string representation of service ticket
            return "krb5credential" + new String(Base64.getEncoder().encode(token));

        } catch (GSSException e) {

            log.error("coulnd't obtain ticket for server: " + IRISSERVERNAME, e);
            // GSS failures are logged with the server name and rethrown unchecked, so they
            // propagate out of getCredentials through doAs.
            throw new RuntimeException(Translations.get("obtaining service ticket failed"), e);
        }
    }
    
    /**
     * Write the in stream to a new file with the given filename in the iris system folder
     * @param filename The filename to give to destination file
     * @param in The input stream
     * @return the name of the file created
     */
    private String copyConfigFile(String filename, InputStream in)
    {
        try
        {
            File dir = Application.instance().getSystemDirectory();
            File config = new File(dir.getAbsolutePath(), filename);
            // createNewFile does nothing when the file exists; the FileOutputStream then truncates
            // it, so the old content is replaced.
            config.createNewFile();
            FileOutputStream fos = new FileOutputStream(config);
            byte buf[] = new byte[4096];
            int len;

            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            while ((len = in.read(buf)) > 0)
            {
                fos.write(buf, 0, len);
            }

            fos.close();
            // The input stream is closed here as well, so the caller can't read from it
            // afterwards.
            in.close();
            return config.getAbsolutePath();
        }
        catch (IOException e)
        {
            String message = "Problem with " + filename;
            log.error(message, e);
            return message;
        }
    }    
}
