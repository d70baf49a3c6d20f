/*
 * Holds shared MQTT settings: an enum giving each topic type a text label, topic strings for
 * presence, alarms, commands and device traffic, plain and TLS broker URIs, and a PEM CA
 * certificate. All fields are static, and BROKER, BROKER_TLS and the two client topics are not
 * final, so reassigning one changes it for every caller.
 */
package vn.briveren.technology.mqtt.constant;

public class Constants {
    public enum TOPIC_TYPE {
        SUB,
        PUB;

        /**
         * Returns the constant's name as text; a null argument throws NullPointerException at the
         * switch, and "INVALID" only appears if a constant without a case is added.
         */
        public static String getTopicValue(TOPIC_TYPE topicType) {
            switch (topicType) {
                case SUB:
                    return "SUB";
                case PUB:
                    return "PUB";
                default:
                    return "INVALID";
            }
        }

    }
    public static String CLIENT_ONLINE="/Client/go/online";
    public static String CLIENT_OFFLINE="/Client/go/offline";

    /**
     * The tcp scheme uses port 1883, the usual unencrypted MQTT port.
     */
    public static String BROKER = "tcp://203.0.113.10:1883";

    /**
     * The ssl scheme selects a TLS connection on port 1884.
     */
    public static String BROKER_TLS  = "ssl://203.0.113.10:1884";

    /**
     * These two end in a hyphen, so they read as prefixes that need a value appended.
     */
    public static final String TOPIC_ALARM = "/IN-CSB1/alarm/userid-";
    public static final String TOPIC_COMMAND = "/IN-CSB1/command/serial-";
    /**
     * MQTT's "#" wildcard matches every level below /IN-CSB1/DEVICE/.
     */
    public static final String TOPIC_DEVICEINFO = "/IN-CSB1/DEVICE/#";
    /**
     * Unlike the others this has no leading slash; MQTT treats a leading slash as an extra empty
     * level, so the two forms never match each other.
     */
    public static final String TOPIC_DEVICE_REGISTER = "IN-CSB/REG_COMMAND/#";


    /**
     * Each line ends in an explicit newline so the PEM layout survives concatenation.
     */
    public static final String CA_CERT_PUSHMESSAGE_PEM = "-----BEGIN CERTIFICATE-----\n" +
            "MIID4zCCAsugAwIBAgIJANUeWImHVqb5MA0GCSqGSIb3DQEBBQUAMIGHMQswCQYD\n" +
            "VQQGEwJWTjELMAkGA1UECAwCVk4xCzAJBgNVBAcMAkhOMQ0wCwYDVQQKDARWTlBU\n" +
            "MRgwFgYDVQQLDA9WTlBUIFRFQ0hOT0xPR1kxDDAKBgNVBAMMA0lUQzEnMCUGCSqG\n" +
            "SIb3DQEJARYYYmFvYmRAdm5wdC10ZWNobm9sb2d5LnZuMB4XDTE2MDYxMDAyMjU0\n" +
            "M1oXDTE4MDUzMTAyMjU0M1owgYcxCzAJBgNVBAYTAlZOMQswCQYDVQQIDAJWTjEL\n" +
            "MAkGA1UEBwwCSE4xDTALBgNVBAoMBFZOUFQxGDAWBgNVBAsMD1ZOUFQgVEVDSE5P\n" +
            "TE9HWTEMMAoGA1UEAwwDSVRDMScwJQYJKoZIhvcNAQkBFhhiYW9iZEB2bnB0LXRl\n" +
            "Y2hub2xvZ3kudm4wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDqlEfu\n" +
            "0yF3B5keOrur/h9AxRclMBIm2sDTQp8UQ/rEcV5D0qGupZlVNNMn+8JsPleAijMa\n" +
            "3JiZQ9oCFFL5C3p+eiLMSIUxGSnrCJxy+dEY1eOirq7LsC1R+/d9KTZa6lhJxjHp\n" +
            "Q6M/lANL9a8GDxW0VHC+Jdlra1DMcGJrl0S2xHjssCu05mnqoN9hny5BjQTEG0NQ\n" +
            "q6OFYHzotM0x6h098/uxtZ22xcXerO0lfNw6EEC1LcNiA1BMav+P/zkthAvla3Od\n" +
            "wVVdQJ4oXJdKGgp+CL75G7ZbxDgqQn18r329r4vb6Qdc82Ve0jzS/2lnfho1F8N2\n" +
            "gZ9yaf3czj9L7qBJAgMBAAGjUDBOMB0GA1UdDgQWBBR7xKKr/GDXMc+A4RVd79DM\n" +
            "8lr05TAfBgNVHSMEGDAWgBR7xKKr/GDXMc+A4RVd79DM8lr05TAMBgNVHRMEBTAD\n" +
            "AQH/MA0GCSqGSIb3DQEBBQUAA4IBAQDk/VpTEffDn3xwGf1RnoztL6RhmWlRejP4\n" +
            "M0lPSH4rSw1Cxd65sxGjkzDIDaOUM/mAS3tQDoyqb0IQd1fHkhnJ+voLfD9RqpoY\n" +
            "h3R1VQGa7ngETR3gQ3ai+hxuGO/JyHF9MixAuZQLnU9uorlPYcrjbsGRQuhqM30i\n" +
            "PQD1AO2McYTwMRHg3864IDhaDhnhprRGiDV6BbWtoGDX+Eke63aKemaa0lY0Z95X\n" +
            "1+ysRHsR3qm3s6g1t3CN/ylOtd35pZ2bopfXKZlE7ksAingM98uXUiq8rFx0kqgw\n" +
            "8QCeHPbMhHcpgiHLicD8NBuUSu4MyTUlNwbYWdF55cwdVraduGY6\n" +
            "-----END CERTIFICATE-----";
}
