/*
 * Holds process-wide static settings for the store classes: a log tag prefix, identifiers, the
 * user agent used for page fetches, and per-store flags. The init methods simply overwrite these
 * fields, with no synchronization.
 */
package com.mirino.AppStores;

public class L {
    /**
     * Store classes add their own name, for example "Blue.AppStores.GoogleMarket".
     */
    public static String    TAG = "Blue.AppStores.";
    public static String    GUID = "xxx-xxx-xxx-xxx-xxx";
    /**
     * Empty until setAndroidId runs. OneMobile sends it as the deviceId header, so it should be
     * set before any request.
     */
    public static String    ANDROID_ID = "";
    public static String    ANDROID_UA = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.153 Safari/537.36";

    public static Boolean   m_useOM = true;
    public static Boolean   m_useGJ = false;
    public static Boolean   m_useAZ = true;
	public static Boolean   m_useGM = true;

	public static Boolean   m_ddOM = true;
	public static Boolean   m_ddGJ = false;    
	public static Boolean   m_ddAZ = true;
	public static Boolean   m_ddGM = true;

    public static void init(String guid) {
        GUID = guid;
    }
    public static void initStores(Boolean useOM, Boolean useGJ, Boolean useAZ, Boolean useGM) {
        m_useOM = useOM;
        m_useGJ = useGJ;
        m_useAZ = useAZ;
		m_useGM = useGM;
    }    
    public static void initDD (Boolean useOM, Boolean useGJ, Boolean useAZ, Boolean useGM) {
		m_ddOM = useOM;
		m_ddGJ = useGJ;
		m_ddAZ = useAZ;
		m_ddGM = useGM;
	}
    public static void setAndroidId(String id) {
        ANDROID_ID = id;
    }
}
