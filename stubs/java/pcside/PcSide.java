// Stand-in for the PC side program, which cannot be had here: listens on TCP 8988 and answers the
// app's device-info (1), monitor (2) and tuning (3) requests with this machine's readings, the
// laptop that laptop.properties describes and the state that the app sets. Prints its pairing
// text, writes it as a QR picture and prints the phone's incoming-call notices.
package pcside;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class PcSide implements Closeable {

    public static final int PORT = 8988;
    private static final byte[] SERVICE_UUID = {(byte) 0xC2, (byte) 0xF6, 0x26, (byte) 0xED, 0x33, (byte) 0xED, 0x48,
            (byte) 0xFA, (byte) 0x8E, 0x34, (byte) 0x94, 0x2A, (byte) 0xF4, 0x4B, 0x6B, (byte) 0x9E};
    private static final String[] OC_MODES = {"", "Normal", "Fast", "Boosted", "Extreme"};

    private final Properties laptop;
    private final ServerSocket server;
    private final String[][] options = new String[6][];
    public volatile int fanMode = 1;
    public volatile int keyboard;
    public volatile int callNotices;
    private boolean ringing;
    private long[] lastCpu = new long[2];
    private long[] lastNet = new long[5];

    public PcSide(Properties laptop) throws IOException {
        this.laptop = laptop;
        for (int page = 1; page <= 5; page++) {
            options[page] = laptop.getProperty("options." + page, "None").split(",");
        }
        keyboard = number("keyboard");
        server = new ServerSocket(PORT, 50, InetAddress.getByName(laptop.getProperty("address")));
    }

    /** Reads a properties file, then applies key=value overrides. */
    public static Properties load(String file, String... overrides) throws IOException {
        Properties p = new Properties();
        try (Reader in = new FileReader(file)) {
            p.load(in);
        }
        for (String o : overrides) {
            p.setProperty(o.substring(0, o.indexOf('=')), o.substring(o.indexOf('=') + 1));
        }
        return p;
    }

    public static void main(String[] args) throws IOException, WriterException {
        PcSide pc = new PcSide(load("stubs/pcside/laptop.properties", args));
        System.out.println("pairing text:\n" + pc.pairingText());
        System.out.println("QR picture: " + pc.writeQr());
        System.out.println("listening on " + pc.laptop.getProperty("address") + ":" + PORT);
        pc.serve();
    }

    /** Serves on a thread of its own; close() stops it. */
    public PcSide start() {
        Thread t = new Thread(this::serve, "pcside");
        t.setDaemon(true);
        t.start();
        return this;
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> session(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** The text that ScanqrcodeActivity parses. */
    public String pairingText() {
        return "PS\tSSI\t1.1\t" + laptop.getProperty("name") + "\n"
                + "EN\t0\tIP\t" + laptop.getProperty("address") + "\tport\t" + PORT + "\n"
                + "WFD\t1\tMAC\t" + laptop.getProperty("wifi.mac") + "\tssid\t" + laptop.getProperty("wifi.ssid")
                + "\tpw\t" + laptop.getProperty("wifi.password") + "\n";
    }

    public File writeQr() throws IOException, WriterException {
        BitMatrix m = new QRCodeWriter().encode(pairingText(), BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File out = new File(laptop.getProperty("qr"));
        out.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write(img, "png", out);
        return out;
    }

    /** The current option of a tuning sub page (1..5). */
    public synchronized String current(int page) {
        return options[page][0];
    }

    private void session(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] request = new byte[128];
            while (true) {
                in.readFully(request);
                if (!Arrays.equals(Arrays.copyOf(request, 16), SERVICE_UUID)) {
                    return;
                }
                // what the phone asks for may come in any frame; its closing frame (minor 4) gets no reply
                apply(request);
                if (request[19] != 4) {
                    out.write(reply(request));
                    out.flush();
                }
            }
        } catch (EOFException e) {
            // the phone closed the connection
        } catch (IOException e) {
            System.out.println("connection ended: " + e.getMessage());
        }
    }

    private synchronized void apply(byte[] request) {
        boolean ring = (request[38] & 2) != 0;
        if (ring && !ringing) {
            callNotices++;
            System.out.println("incoming call on the phone");
        }
        ringing = ring;
        if (request[109] != 0) {
            fanMode = request[109];
            System.out.println("fan mode set to " + fanMode);
        }
        // with a tuning choice ([46] = 1) byte 48 is part of the option name
        if (request[46] != 1 && request[48] != (byte) 0xFF) {
            keyboard = request[48] & 0xFF;
            System.out.println("keyboard backlight set to " + keyboard);
        }
        int page = request[23];
        if (request[46] == 1 && page >= 1 && page <= 5) {
            String text = new String(request, 47, 80, StandardCharsets.UTF_16LE);
            String name = text.substring(0, (text + "\0").indexOf('\0'));
            options[page] = Stream.concat(Stream.of(name), Arrays.stream(options[page]).filter(o -> !o.equals(name)))
                    .toArray(String[]::new);
            System.out.println("tuning page " + page + " set to " + name);
        }
    }

    private synchronized byte[] reply(byte[] request) throws IOException {
        byte[] r = new byte[2048];
        System.arraycopy(request, 0, r, 0, 24);
        r[19] = 1;
        r[20] = (byte) 82;
        switch (request[18]) {
            case 1:
                String pair = laptop.getProperty("pair");
                r[46] = (byte) (pair.equals("accept") ? 1 : pair.equals("deny") ? 2 : 0);
                System.out.println("pairing request from phone " + String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                        request[32], request[33], request[34], request[35], request[36], request[37]) + ": " + pair);
                r[48] = (byte) number("machine.type");
                r[50] = (byte) number("gpu.count");
                r[55] = (byte) number("cpu.fans");
                r[56] = (byte) number("gpu.fans");
                r[58] = (byte) number("item.cpu.oc");
                r[59] = (byte) number("item.gpu.oc");
                r[60] = (byte) number("item.hotkey");
                r[61] = (byte) number("item.lighting");
                r[62] = (byte) number("item.misc");
                r[63] = (byte) number("item.trueharmony");
                r[64] = (byte) number("four.fans");
                break;
            case 2:
                monitor(r);
                break;
            case 3:
                int page = request[23];
                if (page == 0) {
                    r[48] = (byte) keyboard;
                    putText(r, 55, current(1) + "\0" + current(2) + "\0" + current(3) + "\0" + current(4) + "\0"
                            + current(5) + "\0");
                } else if (page <= 5) {
                    putText(r, 47, current(page) + "\0" + String.join("\0", options[page]) + "\0\0");
                }
                break;
            default:
                r[19] = 3;
        }
        return r;
    }

    private void monitor(byte[] r) throws IOException {
        putShort(r, 46, cpuMhz());
        r[48] = ocMode(current(2));
        r[49] = (byte) cpuLoad();
        // no GPU readings here: frequency, load and temperature have no value
        int[][] gpuAt = {{50, 52, 53}, {54, 56, 57}, {58, 60, 61}, {62, 97, 98}};
        for (int[] at : gpuAt) {
            putShort(r, at[0], 0xFFFF);
            r[at[1]] = ocMode(current(3));
            r[at[2]] = (byte) 0xFF;
        }
        long[] net = netBytes();
        long ms = Math.max(1, net[0] - lastNet[0]);
        for (int i = 0; i < 4; i++) {
            long kbps = lastNet[0] == 0 ? 0 : Math.max(0, net[i + 1] - lastNet[i + 1]) * 8 / ms;
            int at = 64 + 3 * i;
            putShort(r, at, (int) (kbps > 0xFFFF ? kbps / 1000 : kbps));
            r[at + 2] = (byte) (kbps > 0xFFFF ? 1 : 0);
        }
        lastNet = net;
        r[82] = (byte) ramPercent();
        List<Integer> fans = fanSpeeds();
        putShort(r, 83, fans.size() > 0 ? fans.get(0) : 0xFFFF);
        int[] gpuFanAt = {85, 87, 93, 95};
        for (int gpu = 0; gpu < 4; gpu++) {
            putShort(r, gpuFanAt[gpu], fans.size() > gpu + 1 ? fans.get(gpu + 1) : 0xFFFF);
        }
        int[] temps = temperatures();
        r[99] = (byte) temps[0];
        r[100] = (byte) 0xFF;
        r[101] = (byte) 0xFF;
        r[102] = (byte) temps[1];
        r[103] = (byte) 0xFF;
        r[104] = (byte) 0xFF;
        r[109] = (byte) fanMode;
    }

    private static byte ocMode(String option) {
        return (byte) Math.max(0, Arrays.asList(OC_MODES).indexOf(option));
    }

    private int number(String key) {
        return Integer.parseInt(laptop.getProperty(key).trim());
    }

    private static void putShort(byte[] r, int at, int value) {
        r[at] = (byte) value;
        r[at + 1] = (byte) (value >> 8);
    }

    private static void putText(byte[] r, int at, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(b, 0, r, at, Math.min(b.length, r.length - at));
    }

    private static List<String> lines(String file) {
        try {
            return Files.readAllLines(Paths.get(file));
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private int cpuLoad() {
        List<String> stat = lines("/proc/stat");
        if (stat.isEmpty()) {
            return 0xFF;
        }
        String[] f = stat.get(0).trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < f.length; i++) {
            total += Long.parseLong(f[i]);
        }
        long idle = Long.parseLong(f[4]) + Long.parseLong(f[5]);
        long dt = total - lastCpu[0];
        int load = dt <= 0 ? 0 : (int) (100 * (dt - (idle - lastCpu[1])) / dt);
        lastCpu = new long[]{total, idle};
        return load;
    }

    private static int cpuMhz() {
        for (String line : lines("/proc/cpuinfo")) {
            if (line.startsWith("cpu MHz")) {
                return (int) Double.parseDouble(line.substring(line.indexOf(':') + 1).trim());
            }
        }
        List<String> freq = lines("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
        return freq.isEmpty() ? 0xFFFF : Integer.parseInt(freq.get(0).trim()) / 1000;
    }

    private static int ramPercent() {
        long total = 0, available = 0;
        for (String line : lines("/proc/meminfo")) {
            String[] f = line.split("\\s+");
            if (f[0].equals("MemTotal:")) total = Long.parseLong(f[1]);
            if (f[0].equals("MemAvailable:")) available = Long.parseLong(f[1]);
        }
        return total == 0 ? 0xFF : (int) (100 * (total - available) / total);
    }

    /** Time, then Ethernet up, Ethernet down, Wi-Fi up, Wi-Fi down byte counts. */
    private static long[] netBytes() {
        long[] n = new long[5];
        n[0] = System.currentTimeMillis();
        for (String line : lines("/proc/net/dev")) {
            if (!line.contains(":")) continue;
            String name = line.substring(0, line.indexOf(':')).trim();
            String[] f = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
            int kind = name.startsWith("wl") ? 3 : name.startsWith("e") ? 1 : 0;
            if (kind > 0) {
                n[kind] += Long.parseLong(f[8]);
                n[kind + 1] += Long.parseLong(f[0]);
            }
        }
        return n;
    }

    private static List<Integer> fanSpeeds() throws IOException {
        List<Integer> fans = new ArrayList<>();
        Path hwmon = Paths.get("/sys/class/hwmon");
        if (Files.isDirectory(hwmon)) {
            try (Stream<Path> dirs = Files.list(hwmon)) {
                for (Path dir : (Iterable<Path>) dirs.sorted()::iterator) {
                    for (int i = 1; i <= 8; i++) {
                        List<String> rpm = lines(dir + "/fan" + i + "_input");
                        if (!rpm.isEmpty()) fans.add(Integer.parseInt(rpm.get(0).trim()));
                    }
                }
            }
        }
        return fans;
    }

    /** CPU and system temperatures in C, 0xFF where there is none. */
    private static int[] temperatures() throws IOException {
        int[] t = {0xFF, 0xFF};
        Path thermal = Paths.get("/sys/class/thermal");
        if (Files.isDirectory(thermal)) {
            try (Stream<Path> zones = Files.list(thermal)) {
                for (Path zone : (Iterable<Path>) zones.sorted()::iterator) {
                    List<String> type = lines(zone + "/type");
                    List<String> temp = lines(zone + "/temp");
                    if (type.isEmpty() || temp.isEmpty()) continue;
                    int which = type.get(0).matches("(?i).*(cpu|pkg|core|soc).*") ? 0 : 1;
                    if (t[which] == 0xFF) t[which] = Integer.parseInt(temp.get(0).trim()) / 1000;
                }
            }
        }
        return t;
    }
}
