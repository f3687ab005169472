/*
 * Tests RemoteControlSocket framing and ProtocolUtility parsing. session acts as the remote peer
 * on loopback port 8988: it reads a 128-byte request, sends a 2048-byte reply (optionally in two
 * writes) and reads a 128-byte closing frame. The pairing test then checks both frames and the
 * values ProtocolUtility parsed. The other tests build reply buffers with reply() and pass them
 * straight to ProtocolUtility.parseInputData. ProtocolUtility's getters are static, so each parse
 * or session overwrites what the previous one left.
 */
package app.monitor.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlSocketTest {

    /**
     * Sixteen bytes that reply() copies to the start of every reply; the pairing test also expects
     * them at the start of the request.
     */
    static final byte[] UUID = {(byte) 0xC2, (byte) 0xF6, 0x26, (byte) 0xED, 0x33, (byte) 0xED, 0x48, (byte) 0xFA,
            (byte) 0x8E, 0x34, (byte) 0x94, 0x2A, (byte) 0xF4, 0x4B, 0x6B, (byte) 0x9E};

    /**
     * Runs one RemoteControlSocket session against a peer that gives this reply, its first bytes
     * first and the rest a moment later; returns the frames it got.
     */
    static byte[][] session(int command, byte[] reply, int firstBytes) throws Exception {
        try (ServerSocket server = new ServerSocket(8988)) {
            DataTransferMgr mgr = new DataTransferMgr(RuntimeEnvironment.getApplication());
            mgr.setDeviceInfo("127.0.0.1");
            new RemoteControlSocket(RuntimeEnvironment.getApplication(), mgr, command);
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // Both frames are exactly 128 bytes. readFully blocks until all 128 arrive and
                // throws EOFException if the client closes first, so a shorter frame fails the
                // test instead of being accepted.
                byte[] request = new byte[128], closing = new byte[128];
                in.readFully(request);
                // Flushing the first firstBytes and sleeping 200 ms before sending the rest tends
                // to give the client two separate reads. Its parser must then join them into one
                // reply. When firstBytes equals reply.length, the second write sends nothing.
                s.getOutputStream().write(reply, 0, firstBytes);
                s.getOutputStream().flush();
                Thread.sleep(200);
                s.getOutputStream().write(reply, firstBytes, reply.length - firstBytes);
                // Reading the client's second frame means session returns only once the client has
                // acted on the reply, so the assertions see the parsed values.
                in.readFully(closing);
                return new byte[][]{request, closing};
            }
        }
    }

    /**
     * Example: reply(3, 5) gives a 2048-byte array with UUID in bytes 0–15, 3 at byte 18, 1 at
     * byte 19, 5 at byte 23, and zeros everywhere else.
     */
    static byte[] reply(int command, int subPage) {
        byte[] r = new byte[2048];
        System.arraycopy(UUID, 0, r, 0, 16);
        r[18] = (byte) command;
        r[19] = 1;
        r[23] = (byte) subPage;
        return r;
    }

    @Test
    public void pairingRequestIsFramedAndItsReplyParsedThenTheSessionCloses() throws Exception {
        byte[] reply = reply(1, 0);
        // Byte 46 is what getPairResult reports: the second session changes only this byte, from 2
        // to 1, and the pair result follows it.
        reply[46] = 2;
        reply[50] = 2;
        reply[55] = 1;
        reply[58] = 0;
        reply[64] = 1;
        byte[][] frames = session(1, reply, reply.length);
        byte[] request = frames[0];
        assertArrayEquals(UUID, Arrays.copyOf(request, 16));
        assertArrayEquals(new byte[]{1, 46, 1, 0, 82, 0}, Arrays.copyOfRange(request, 16, 22));
        assertEquals(0, request[23]);
        assertArrayEquals(new byte[8], Arrays.copyOfRange(request, 38, 46));
        assertEquals((byte) 0xFF, request[48]);
        assertEquals(0, request[109]);
        // result 1: the client closes with minor 4
        assertEquals(4, frames[1][19]);
        assertEquals(2, ProtocolUtility.getPairResult());
        assertEquals(2, ProtocolUtility.getGpuCount());
        assertEquals(1, ProtocolUtility.getCpuFanCount());
        assertEquals(0, ProtocolUtility.getCpuOcSupport());
        assertEquals(1, ProtocolUtility.getSilentModeSupport());

        // the same reply in two pieces, the first shorter than a header
        reply[46] = 1;
        // Here the first write stops at byte 40, before byte 46. The pair result comes out as 1
        // only if the parser waits for the remaining 2008 bytes before reading fields.
        session(1, reply, 40);
        assertEquals(1, ProtocolUtility.getPairResult());
        assertEquals(2, ProtocolUtility.getGpuCount());
    }

    @Test
    public void aSocketWithoutListenerStaysIdle() {
        // With no manager and no peer listening, the test passes as long as construction returns
        // without throwing.
        new RemoteControlSocket(RuntimeEnvironment.getApplication(), null, 1);
    }

    @Test
    public void monitorReplyReadsLowByteFirstAndNoValueMarkers() {
        byte[] r = reply(2, 0);
        // Multi-byte values are little-endian: 0xC4, 0x09 is 0x09C4 = 2500, 0xB0, 0x04 at 83–84 is
        // 0x04B0 = 1200, and 0xE8, 0x03 at 67–68 is 0x03E8 = 1000.
        r[46] = (byte) 0xC4; r[47] = 0x09;            // 2500 MHz
        r[48] = 3; r[49] = 42;
        r[54] = (byte) 0xFF; r[55] = (byte) 0xFF;     // GPU2 MHz: no value
        r[64] = 10; r[66] = 1; r[67] = (byte) 0xE8; r[68] = 3; r[69] = 0;
        r[82] = 57;
        r[83] = (byte) 0xB0; r[84] = 0x04;            // 1200 rpm
        r[99] = 61; r[100] = (byte) 0xFF; r[102] = 40;
        r[109] = 2;
        // The first argument is the buffer's first 128 bytes and the second is the full array.
        // Each getter below reports the static value set by this call.
        ProtocolUtility.parseInputData(Arrays.copyOf(r, 128), r);
        assertEquals(2500, ProtocolUtility.getCpuFrequency());
        assertEquals(3, ProtocolUtility.getCpuOcMode());
        assertEquals(42, ProtocolUtility.getCpuUsage());
        // 0xFF, 0xFF at bytes 54–55 comes back unchanged as 65535 for GPU frequency index 1.
        assertEquals(65535, ProtocolUtility.getGpuFrequency(1));
        assertEquals(10, ProtocolUtility.getEthernetUpload());
        assertEquals(1, ProtocolUtility.getEthernetUploadUnit());
        assertEquals(1000, ProtocolUtility.getEthernetDownload());
        assertEquals(0, ProtocolUtility.getEthernetDownloadUnit());
        assertEquals(57, ProtocolUtility.getRamUsage());
        assertEquals(1200, ProtocolUtility.getCpuFanSpeed());
        assertEquals(61, ProtocolUtility.getCpuTemperature());
        // A 0xFF temperature byte at 100 is reported as -1, unlike the 0xFFFF frequency above.
        // Each getter therefore has its own treatment of an all-ones value.
        assertEquals(-1, ProtocolUtility.getGpuTemperature(0));
        assertEquals(40, ProtocolUtility.getSystemTemperature());
        assertEquals(2, ProtocolUtility.getFanControlStatus());
    }

    @Test
    public void tuningRepliesGiveFiveCurrentValuesAndOptionLists() {
        byte[] r = reply(3, 0);
        // Byte 48 = 75 reads back as lightness level 3, so the getter does not return the raw
        // byte.
        r[48] = 75;
        // Tuning strings are UTF-16LE and separated by NUL characters. On sub-page 0 they start at
        // byte 55 and fill fields 0 to 4 in order.
        byte[] text = "Default\0Fast\0Normal\0Wave\0Movie\0".getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(text, 0, r, 55, text.length);
        ProtocolUtility.parseInputData(Arrays.copyOf(r, 128), r);
        assertEquals(3, ProtocolUtility.getKeyboardLightnessLevel());
        assertEquals("Default", ProtocolUtility.getTuningField0());
        assertEquals("Fast", ProtocolUtility.getTuningField1());
        assertEquals("Normal", ProtocolUtility.getTuningField2());
        assertEquals("Wave", ProtocolUtility.getTuningField3());
        assertEquals("Movie", ProtocolUtility.getTuningField4());

        // fewer than five fields leave the rest empty
        r = reply(3, 0);
        text = "Custom\0Fast\0Normal\0".getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(text, 0, r, 55, text.length);
        ProtocolUtility.parseInputData(Arrays.copyOf(r, 128), r);
        assertEquals("Normal", ProtocolUtility.getTuningField2());
        assertEquals("", ProtocolUtility.getTuningField4());

        // Sub-page 5 strings start at byte 47 instead of 55. An empty string (two NULs in a row)
        // ends the list, so "Stale" is dropped. The repeated "Music" is kept, giving three
        // entries.
        r = reply(3, 5);
        text = "Music\0Movie\0Music\0\0Stale\0".getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(text, 0, r, 47, text.length);
        ProtocolUtility.parseInputData(Arrays.copyOf(r, 128), r);
        assertEquals(5, ProtocolUtility.getSubPage());
        assertArrayEquals(new String[]{"Music", "Movie", "Music"}, ProtocolUtility.getSubPage5List());
    }

    @Test
    public void macTextIsColonSeparatedHexAndANullPayloadThrows() {
        // macToBytes accepts lower-case colon-separated text, and getMacString prints it back as
        // upper-case hex pairs joined by colons.
        assertEquals("FA:59:71:F4:9A:7A", ProtocolUtility.getMacString(ProtocolUtility.macToBytes("fa:59:71:f4:9a:7a")));
        assertThrows(NullPointerException.class, () -> ProtocolUtility.getMacString(null));
    }
}
