/*
 * Gives the base server URL for the service clients: the comicchat.server system property when
 * set, otherwise an address chosen by the fixed build environment.
 */
package com.galviren.comicchat.ServiceClients;

public class Config {

    public static final boolean DEVELOPER_MODE = false;
    public static final int MIN_CONTACT_COUNT = 5;

    /**
     * Fixed at PRODUCTION, so without the setting getServerAddress returns the HTTPS production
     * address; only DEBUG uses plain HTTP.
     */
    private static final BuildEnvironment environment = BuildEnvironment.PRODUCTION;

    private static final String HTTPS = "https://";
    private static final String HTTP = "http://";

    private static final String DOMAIN_STAGING = "stage-host.example";
    private static final String DOMAIN_PROD = "live-host.example";
    private static final String DOMAIN_DEBUG = "dev-host.example";

    public static String getServerAddress()
    {
        // A run on this machine names its own server in the comicchat.server setting.
        String setting = System.getProperty("comicchat.server");
        if (setting != null)
            return setting;

        // STAGING and PRODUCTION map to HTTPS addresses; the remaining value, DEBUG, falls to the
        // default and gets the HTTP debug address.
        switch (environment)
        {
            case STAGING:
                return getStagingServer();
            case PRODUCTION:
                return getProdServer();
            default:
                return getDebugServer();
        }
    }

    private static String getDebugServer()
    {
        return HTTP + DOMAIN_DEBUG;
    }

    private static String getStagingServer()
    {
        return HTTPS + DOMAIN_STAGING;
    }

    private static String getProdServer()
    {
        return HTTPS.concat(DOMAIN_PROD);
    }

    private enum BuildEnvironment {
        DEBUG,
        STAGING,
        PRODUCTION
    }
}
