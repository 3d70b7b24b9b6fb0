/*
 * Stand-in for the device at the other end of the BLE link (a PV inverter, a storage inverter or a
 * PLC box; the device itself is not rebuilt), on Robolectric's Bluetooth shadows. It advertises
 * under a name, offers the UART service (write characteristic 0x0011, notify characteristic
 * 0x0022), and answers Modbus RTU reads (0x03 holding, 0x04 input registers) and writes (0x10) from
 * its register bank with a CRC-16/MODBUS, in the AES frame form when the request came in that form,
 * and with an exception reply where a register is set to refuse. It sends a served file over
 * YModem when asked with 'C', and takes a file over YModem when told to. Every reply comes from its
 * bank and files, which writes change and which a run or a test seeds; what a write or a read sets
 * off on a device is seeded as a hook.
 */
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DeviceStandIn {

    public static final UUID SERVICE = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("00000011-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("00000022-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18, C = 0x43;

    /** What a write of one register sets off on the device. */
    public interface WriteHook {
        void onWrite(DeviceStandIn device, int address, int value);
    }

    /** What a read that starts at a register sets off on the device once it has answered. */
    public interface ReadHook {
        void onRead(DeviceStandIn device, int address);
    }

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // keyed by the 1-based register address, as the app's data name them
    private final Map<Integer, Integer> holding = new HashMap<>();
    private final Map<Integer, Integer> input = new HashMap<>();
    private final Map<Integer, Integer> refusals = new HashMap<>();
    private final Map<Integer, WriteHook> hooks = new HashMap<>();
    private final Map<Integer, ReadHook> readHooks = new HashMap<>();
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private final String protocolPassword;
    private int commKeyAddress;
    private int mtu = 23;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private final List<byte[]> writes = new ArrayList<>();
    // YModem
    private String fileName;
    private String fileFields = "";
    private byte[] fileData;
    private int block = -1;
    private boolean endSent;
    private byte[] lastSent;
    // YModem receiver: the packet coming in (null when not receiving), the file and its header
    private ByteArrayOutputStream incoming;
    private ByteArrayOutputStream incomingFile;
    private String incomingName;
    private int incomingSize;
    private boolean incomingEnded;
    private final Map<String, byte[]> received = new HashMap<>();

    /**
     * A device that advertises as name at address. The protocol password is the one that the
     * comm key is XORed with (the native-lib stand-in's own value).
     */
    public DeviceStandIn(String name, String address, String protocolPassword) {
        this.protocolPassword = protocolPassword;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Tells every running LE scan that the device is near. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    // ---- register bank (1-based addresses) ----

    public DeviceStandIn holding(int address, int... words) {
        for (int i = 0; i < words.length; i++) {
            holding.put(address + i, words[i] & 0xFFFF);
        }
        return this;
    }

    public DeviceStandIn input(int address, int... words) {
        for (int i = 0; i < words.length; i++) {
            input.put(address + i, words[i] & 0xFFFF);
        }
        return this;
    }

    /** Text in UTF-8, zero-filled to the given number of registers. */
    public DeviceStandIn holdingText(int address, int registers, String text) {
        return holding(address, textWords(registers, text));
    }

    public DeviceStandIn inputText(int address, int registers, String text) {
        return input(address, textWords(registers, text));
    }

    public int holdingWord(int address) {
        return holding.getOrDefault(address, 0xFFFF);
    }

    public String holdingText(int address, int registers) {
        byte[] bytes = new byte[registers * 2];
        for (int i = 0; i < registers; i++) {
            int word = holdingWord(address + i);
            bytes[2 * i] = (byte) (word >> 8);
            bytes[2 * i + 1] = (byte) word;
        }
        return new String(bytes, StandardCharsets.UTF_8).replace("\0", "");
    }

    /** Reads and writes that touch the address get this Modbus exception code instead. */
    public DeviceStandIn refuse(int address, int exceptionCode) {
        refusals.put(address, exceptionCode);
        return this;
    }

    public DeviceStandIn whenWritten(int address, WriteHook hook) {
        hooks.put(address, hook);
        return this;
    }

    public DeviceStandIn whenRead(int address, ReadHook hook) {
        readHooks.put(address, hook);
        return this;
    }

    /**
     * The 16 raw bytes of the comm-key input registers at address: all 00 or all FF leave the
     * link plain; otherwise the app and the device encrypt with them XOR the protocol password.
     */
    public DeviceStandIn commKey(int address, byte[] raw) {
        commKeyAddress = address;
        int[] words = new int[8];
        for (int i = 0; i < 8; i++) {
            words[i] = (raw[2 * i] & 0xFF) << 8 | (raw[2 * i + 1] & 0xFF);
        }
        return input(address, words);
    }

    /** Every frame that the app wrote to the device, as written. */
    public List<byte[]> getWrites() {
        return writes;
    }

    // ---- YModem: the file that the next 'C' asks for ----

    public void serveFile(String name, byte[] data) {
        serveFile(name, data, "");
    }

    /** Serves the file with more header fields after its size, such as " 15435025672 100644". */
    public void serveFile(String name, byte[] data, String fieldsAfterSize) {
        fileName = name;
        fileData = data;
        fileFields = fieldsAfterSize;
        block = -1;
        endSent = false;
    }

    // ---- YModem: the file that the app sends ----

    /**
     * Takes the next file that the app sends: the device asks with 'C' a second later and each
     * second after (ten times at most) until block 0 comes, ACKs each good block and NAKs a bad
     * one, answers EOT with ACK and 'C', and keeps the file when the empty block 0 closes it.
     */
    public void receiveFile() {
        incoming = new ByteArrayOutputStream();
        incomingFile = null;
        incomingEnded = false;
        askForHeader(10);
    }

    /** The file that the device took under the name, as sent (without padding); null if none. */
    public byte[] receivedFile(String name) {
        return received.get(name);
    }

    private void askForHeader(int tries) {
        handler.postDelayed(() -> {
            if (incoming != null && incomingFile == null && tries > 0) {
                notifyApp(new byte[]{C});
                askForHeader(tries - 1);
            }
        }, 1000);
    }

    private void receivePacket(byte[] data) {
        incoming.write(data, 0, data.length);
        byte[] packet = incoming.toByteArray();
        int kind = packet[0] & 0xFF;
        if (kind == CAN) {
            incoming = null;
            return;
        }
        if (kind == EOT) {
            incoming.reset();
            incomingEnded = true;
            notifyApp(new byte[]{ACK, C});
            return;
        }
        int size = kind == STX ? 1024 : 128;
        if (packet.length < 3 + size + 2) {
            return;
        }
        incoming.reset();
        if (crcXmodem(packet, 3, size) != ((packet[3 + size] & 0xFF) << 8 | (packet[4 + size] & 0xFF))) {
            notifyApp(new byte[]{NAK});
            return;
        }
        byte[] payload = Arrays.copyOfRange(packet, 3, 3 + size);
        if (incomingFile != null && !incomingEnded) {
            incomingFile.write(payload, 0, size);
            notifyApp(new byte[]{ACK});
        } else if (incomingFile == null) {
            String[] header = new String(payload, StandardCharsets.US_ASCII).split("\0");
            incomingName = header[0];
            incomingSize = Integer.parseInt(header[1].trim());
            incomingFile = new ByteArrayOutputStream();
            notifyApp(new byte[]{ACK, C});
        } else {
            received.put(incomingName, Arrays.copyOf(incomingFile.toByteArray(), incomingSize));
            incoming = null;
            notifyApp(new byte[]{ACK});
        }
    }

    // ---- the link ----

    private void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
        shadow.addDiscoverableService(service);
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(link);
        // the radio answers later, as a phone's does
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Drops the link, as when the device is switched off or goes out of range. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sits between Robolectric's GATT and the app: hands every event on later, and takes the writes. */
    private final BluetoothGattCallback link = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> appCallback.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> appCallback.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = newMtu;
            handler.post(() -> appCallback.onMtuChanged(g, newMtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> appCallback.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue().clone();
            handler.post(() -> {
                appCallback.onCharacteristicWrite(g, characteristic, status);
                receive(data);
            });
        }
    };

    private void notifyApp(byte[] data) {
        for (int offset = 0; offset < data.length; offset += mtu - 3) {
            byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + mtu - 3));
            handler.post(() -> {
                notifyCharacteristic.setValue(chunk);
                appCallback.onCharacteristicChanged(gatt, notifyCharacteristic);
            });
        }
    }

    private void receive(byte[] data) {
        writes.add(data);
        if (incoming != null) {
            receivePacket(data);
            return;
        }
        if (data.length == 1 && fileData != null && request.size() == 0 && ymodem(data[0] & 0xFF)) {
            return;
        }
        request.write(data, 0, data.length);
        byte[] frame = request.toByteArray();
        boolean encrypted = frame.length >= 2 && frame[0] == 0x01 && frame[1] == 0x00;
        int length = encrypted ? encryptedLength(frame) : plainLength(frame);
        if (length < 0 || frame.length < length) {
            return;
        }
        request.reset();
        byte[] plain = encrypted ? crypt(Cipher.DECRYPT_MODE, Arrays.copyOfRange(frame, 4, length)) : Arrays.copyOf(frame, length);
        if (!crcHolds(plain, plainLength(plain))) {
            return; // a device drops a frame with a wrong CRC
        }
        byte[] reply = answer(plain);
        notifyApp(encrypted ? encryptReply(reply) : reply);
    }

    private static int encryptedLength(byte[] frame) {
        return frame.length < 4 ? -1 : 4 + ((frame[1] & 0xFF) << 8 | (frame[2] & 0xFF)) + (frame[3] & 0xFF);
    }

    private static int plainLength(byte[] frame) {
        if (frame.length < 2) {
            return -1;
        }
        int function = frame[1] & 0xFF;
        if (function == 0x10) {
            return frame.length < 7 ? -1 : 9 + (frame[6] & 0xFF);
        }
        return 8;
    }

    private byte[] answer(byte[] frame) {
        int slave = frame[0] & 0xFF;
        int function = frame[1] & 0xFF;
        int address = ((frame[2] & 0xFF) << 8 | (frame[3] & 0xFF)) + 1;
        int count = (frame[4] & 0xFF) << 8 | (frame[5] & 0xFF);
        if (function != 0x03 && function != 0x04 && function != 0x10) {
            return withCrc(slave, function | 0x80, 0x01);
        }
        for (int a = address; a < address + count; a++) {
            if (refusals.containsKey(a)) {
                return withCrc(slave, function | 0x80, refusals.get(a));
            }
        }
        if (function == 0x10 && (frame[6] & 0xFF) != 2 * count) {
            return withCrc(slave, 0x90, 0x03); // a byte count that does not fit the register count
        }
        if (function == 0x10) {
            for (int i = 0; i < count; i++) {
                holding.put(address + i, (frame[7 + 2 * i] & 0xFF) << 8 | (frame[8 + 2 * i] & 0xFF));
            }
            for (int i = 0; i < count; i++) {
                WriteHook hook = hooks.get(address + i);
                if (hook != null) {
                    hook.onWrite(this, address + i, holding.get(address + i));
                }
            }
            return withCrc(Arrays.copyOf(frame, 6));
        }
        Map<Integer, Integer> bank = function == 0x03 ? holding : input;
        byte[] reply = new byte[3 + 2 * count];
        reply[0] = (byte) slave;
        reply[1] = (byte) function;
        reply[2] = (byte) (2 * count);
        for (int i = 0; i < count; i++) {
            int word = bank.getOrDefault(address + i, 0xFFFF);
            reply[3 + 2 * i] = (byte) (word >> 8);
            reply[4 + 2 * i] = (byte) word;
        }
        ReadHook hook = readHooks.get(address);
        if (hook != null) {
            hook.onRead(this, address);
        }
        return withCrc(reply);
    }

    // ---- AES frame form: [0x01][plain length][padding length][AES-128-ECB of frame + 0xFF padding] ----

    private byte[] key() {
        byte[] password = protocolPassword.getBytes(StandardCharsets.UTF_8);
        byte[] key = new byte[16];
        for (int i = 0; i < 8; i++) {
            int word = input.getOrDefault(commKeyAddress + i, 0);
            key[2 * i] = (byte) (word >> 8);
            key[2 * i + 1] = (byte) word;
        }
        for (int i = 0; i < Math.min(16, password.length); i++) {
            key[i] ^= password[i];
        }
        return key;
    }

    private byte[] crypt(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key(), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] encryptReply(byte[] reply) {
        int padding = (16 - reply.length % 16) % 16;
        byte[] padded = Arrays.copyOf(reply, reply.length + padding);
        Arrays.fill(padded, reply.length, padded.length, (byte) 0xFF);
        byte[] cipher = crypt(Cipher.ENCRYPT_MODE, padded);
        byte[] framed = new byte[4 + cipher.length];
        framed[0] = 0x01;
        framed[1] = (byte) (reply.length >> 8);
        framed[2] = (byte) reply.length;
        framed[3] = (byte) padding;
        System.arraycopy(cipher, 0, framed, 4, cipher.length);
        return framed;
    }

    // ---- YModem sender ----

    private boolean ymodem(int control) {
        if (control == C && (block < 0 || endSent)) {
            sendBlock(endSent ? new byte[128] : header(), 0, SOH);
            block = endSent ? -2 : 0;
            return true;
        }
        if (control == C) {
            return true; // a receiver's 'C' after its ACK of block 0: the data follows that ACK
        }
        if (control == ACK && block >= 0) {
            if (endSent) {
                return true;
            }
            int offset = block * 1024;
            if (offset >= fileData.length) {
                lastSent = new byte[]{EOT};
                endSent = true;
                notifyApp(lastSent);
            } else {
                block++;
                sendBlock(Arrays.copyOfRange(fileData, offset, Math.min(fileData.length, offset + 1024)), block, STX);
            }
            return true;
        }
        if (control == ACK && block == -2) {
            fileData = null; // the closing empty header was taken: done
            return true;
        }
        if (control == NAK && lastSent != null) {
            notifyApp(lastSent);
            return true;
        }
        if (control == CAN) {
            fileData = null;
            return true;
        }
        return false;
    }

    private byte[] header() {
        return (fileName + "\0" + fileData.length + fileFields + "\0").getBytes(StandardCharsets.US_ASCII);
    }

    private void sendBlock(byte[] data, int number, int kind) {
        int size = kind == SOH ? 128 : 1024;
        byte[] packet = new byte[3 + size + 2];
        packet[0] = (byte) kind;
        packet[1] = (byte) number;
        packet[2] = (byte) ~number;
        Arrays.fill(packet, 3, 3 + size, kind == SOH ? 0 : (byte) 0x1A);
        System.arraycopy(data, 0, packet, 3, data.length);
        int crc = crcXmodem(packet, 3, size);
        packet[3 + size] = (byte) (crc >> 8);
        packet[4 + size] = (byte) crc;
        lastSent = packet;
        notifyApp(packet);
    }

    // ---- checks ----

    private static int crcModbus(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static boolean crcHolds(byte[] frame, int length) {
        int crc = crcModbus(frame, length - 2);
        return length <= frame.length && (frame[length - 2] & 0xFF) == (crc & 0xFF) && (frame[length - 1] & 0xFF) == crc >> 8;
    }

    private static byte[] withCrc(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        return withCrc(frame);
    }

    private static byte[] withCrc(byte[] frame) {
        int crc = crcModbus(frame, frame.length);
        byte[] out = Arrays.copyOf(frame, frame.length + 2);
        out[frame.length] = (byte) crc;
        out[frame.length + 1] = (byte) (crc >> 8);
        return out;
    }

    private static int crcXmodem(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static int[] textWords(int registers, String text) {
        byte[] bytes = Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), registers * 2);
        int[] words = new int[registers];
        for (int i = 0; i < registers; i++) {
            words[i] = (bytes[2 * i] & 0xFF) << 8 | (bytes[2 * i + 1] & 0xFF);
        }
        return words;
    }
}
