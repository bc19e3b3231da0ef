/*
 * Holds build-time constants: feature flags, user-facing text for the discovery, calibration,
 * update, footer and profile screens, product identifiers, gateway connection settings and the
 * service choice. Fields with literal primitive or String values are compile-time constants, which
 * the compiler copies into the classes that read them, so changing one means recompiling those
 * classes too.
 */
package com.media.playcast;

import com.media.playcast.service.ServiceSpeciatorFactory;

/*
 * Build-time configuration values. Most names describe the value they hold.
 */

public class Configuration
{
    public static final boolean CONFIG_ALLOWWIRELESS =  false;
    public static final String CONFIG_DISCOVERY_WARNING = "Note: Your device is using a wireless connection. For best performance it is recommended to use a wired connection.";
    public static final String CONFIG_DISCOVERY_SUBTITLE = "We're allocating the best streaming site for you";
    public static final String CONFIG_CALIBRATION_DESCRIPTION = "Testing your network now, stay tuned";
    public static final String CONFIG_CALIBRATION_SUBDESCRIPTION = "We are calibrating our game streaming to provide you with the best gaming experience";
    public static final String CONFIG_APPTYPE = "Android-OUYA.BAA";
    /**
     * Boxed Integer, not int, so the value is not inlined into readers and is read when this class
     * initializes; it is non-null, so unboxing it cannot throw.
     */
    public static final Integer CONFIG_GAMEID = 89;
    public static final String CONFIG_UPDATE_DOWNLOADING = "Downloading update...";
    public static final String CONFIG_UPDATE_CHECKING = "Checking for updates...";
    public static final String CONFIG_FOOTER_FEEDBACK = "Your feedback will be highly appreciated. Do not hesitate to share your experience, suggestions and thoughts with us:";
    public static final String CONFIG_FOOTER_VERSION = "Batman Arkham Asylum";
    public static final String CONFIG_FOOTER_LINK = "http://www.streamhost.example/Support";
    public static final String CONFIG_UI_TITLE = "Welcome to Streamhost";
    public static final String CONFIG_UI_SITE = "Site";
    public static final String CONFIG_UI_PING = "Ping";
    public static final String CONFIG_PROFILE_MESSAGE = "Profile selected!";
    public static final String CONFIG_PROFILE_BITRATE = "Bitrate";
    public static final String CONFIG_OUYA_PRODUCTIDENTIFIER = "30000089";
    public static final String CONFIG_OUYA_DEVELOPERIDENTIFIER = "YOUR_OUYA_DEVELOPER_ID";
    public static final boolean CONFIG_OUYA_SENDPASSWORD = false;
    public static final String CONFIG_PLAYCAST_PRODUCTINDENTIFIER = "30000089";
    public static final String CONFIG_GATEWAYADDR = "ottgw.streamhost.example";
    public static final int CONFIG_GATEWAYPORT = 443;
    public static final boolean CONFIG_GATEWAYSECURED = true;
    /**
     * A null initializer is not a compile-time constant, so any code reading this field must
     * handle the null case.
     */
    public static final String CONFIG_QUITACTION = null;
    public static final boolean CONFIG_USEMEDIACODEC = false;
    public static final String CONFIG_PLAYCAST_UPDATEURL = null;
    /**
     * Enum constants are not inlined, so this selection is read at run time.
     */
    public static final ServiceSpeciatorFactory.SERVICE CONFIG_SERVICE = ServiceSpeciatorFactory.SERVICE.SERVICE_OUYA;
    public static final String CONFIG_CLIENTTYPE_OVERRIDE = null;
    public static final String CONFIG_CUSTOMER_OVERRIDE = null;
}
