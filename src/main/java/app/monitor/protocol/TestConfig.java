package app.monitor.protocol;

public class TestConfig {

    // Label and sample device data for the emulator test connection
    public static String testLinkLabel = "模擬器專用測試連線";

    /**
     * Tab-separated fields, one record per newline-terminated line.
     */
    public static String sampleDeviceData = "PS\tSSI\t1.1\tdesktop-test.example\n" +
            "EN\t0\tIP\t10.25.76.54\n" +
            "WFD\t1\tMAC\tfa:59:71:f4:9a:7a\tssid\tPSMobile_test\tpw\tWIFI_PASSWORD\n";

    /**
     * Constant false.
     */
    public static boolean isTestMode() {
        return false;
    }
}
