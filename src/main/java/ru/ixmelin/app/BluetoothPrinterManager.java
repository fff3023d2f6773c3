/*
 * Keeps at most one Bluetooth printer link open, over either a classic RFCOMM serial socket or a
 * BLE GATT write characteristic, and lets it stay open only when the printer matches an allowlist
 * of MAC addresses and serial numbers. Public methods queue work on one background executor, which
 * connects through connectSync, reads the printer's identity with probeHardwareInfo, checks it
 * with isCurrentDeviceAllowed, and then keeps, saves or drops the link. Link state sits in
 * volatile fields that the executor writes and any thread reads, and results and status changes
 * are posted to the main thread. A broadcast receiver registered in the constructor closes the
 * link when that device drops its ACL link or the adapter turns off. shutdown() unregisters the
 * receiver and stops the executor.
 */
package ru.ixmelin.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothPrinterManager {

    /**
     * Standard Serial Port Profile service UUID, used by the first two socket attempts in
     * connectSppSync.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** CCC-дескриптор GATT (служебный, константа протокола Bluetooth). */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Префиксы UUID предпочтительных BLE-сервисов печати.
     * Если ни один сервис не подошёл — берём первую записываемую характеристику.
     */
    private static final List<String> PREFERRED_BLE_PREFIXES = Arrays.asList("", "",
            "", "", "", "");

    /**
     * Private preferences file holding the last printer that passed the allowlist check in
     * connectAsync; tryAutoReconnect and printAsync read it back.
     */
    private static final String PREFS = "ixmelin_printer_prefs";
    /**
     * Address passed to getRemoteDevice on reconnect; written only after a successful, authorized
     * connectAsync.
     */
    private static final String KEY_ADDR = "last_addr";
    private static final String KEY_NAME = "last_name";
    /**
     * Transport label of the saved link, handed back to connectSync as the preferred transport
     * when reconnecting.
     */
    private static final String KEY_TRANSPORT = "last_transport";

    /**
     * Application context, so the manager does not keep the caller's Context (for example an
     * Activity) alive.
     */
    private final Context appContext;
    private final SharedPreferences prefs;
    /**
     * Every callback and status notification goes through this handler, so listeners always run on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Все сокеты/gatt и транспорт создаём и чистим только в этом потоке. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // --- состояние подключения (пишут executor, читают UI через getStatusJson) ---
    private volatile boolean connected = false;
    /**
     * Identity of the current link. markConnected sets name and address and clears the rest,
     * probeHardwareInfo then fills the MACs, serial and model, and closeLinksOnly clears all of
     * them.
     */
    private volatile String connectedName = "";
    private volatile String connectedAddress = "";
    private volatile String connectedMacClassic = "";
    private volatile String connectedMacBle = "";
    private volatile String connectedSerial = "";
    private volatile String connectedModel = "";
    /**
     * Label of the open transport. writeAll and queryCommand use it to choose between the socket
     * streams and the GATT path.
     */
    private volatile String activeTransport = "";

    /**
     * Replaced as a whole by an unmodifiable list, so readers on other threads never see it half
     * built. Until allowlistLoaded is first set, isDeviceAllowed rejects every device unless
     * unrestricted is on.
     */
    private volatile List<AllowedPrinter> allowedPrinters = Collections.emptyList();
    private volatile boolean allowlistLoaded = false;

    // --- транспорты (только в executor) ---
    private BluetoothSocket sppSocket;
    /**
     * Streams of sppSocket. connectSppSync sets them together and closeLinksOnly clears them
     * together, and querySppCommand treats either being null as no serial link.
     */
    private InputStream sppIn;
    private OutputStream sppOut;
    /**
     * GATT client and the characteristics chosen after service discovery. A non-null bleGatt with
     * a non-null bleWriteChar is what writeAll needs for BLE output.
     */
    private BluetoothGatt bleGatt;
    private BluetoothGattCharacteristic bleWriteChar;
    private BluetoothGattCharacteristic bleNotifyChar;
    /**
     * Each latch is created just before the executor waits on it and is counted down from GATT
     * callbacks on another thread. A disconnect releases every latch that exists, so a wait ends
     * at once instead of running to its timeout.
     */
    private volatile CountDownLatch bleDiscoverLatch;
    private volatile CountDownLatch bleDescLatch;
    private volatile CountDownLatch bleNotifyLatch;
    private volatile CountDownLatch bleWriteLatch;
    /**
     * Starts at 23, the smallest ATT MTU. onMtuChanged raises it, and writeAll sizes BLE chunks
     * from it.
     */
    private volatile int bleMtu = 23;
    /**
     * Result of the most recent characteristic write callback. writeAll sets it to true before
     * each chunk, and a failure status or a disconnect sets it to false.
     */
    private volatile boolean bleLastWriteOk = true;
    /**
     * True between a successful GATT connect callback and a disconnect. connectBleSync checks it
     * after discovery to reject a link that dropped during the wait.
     */
    private volatile boolean bleConnectedFlag = false;

    /**
     * Notification bytes arrive on the GATT callback thread while queryBleCommand resets and reads
     * the buffer on the executor, so both sides take this lock.
     */
    private final Object bleNotifyLock = new Object();
    private final ByteArrayOutputStream bleNotifyBuf = new ByteArrayOutputStream();

    /**
     * Keeps the constructor's registration and shutdown's unregistration from running twice.
     */
    private boolean receiverRegistered = false;
    /**
     * Receiver calls arrive on the main thread, so handleBtBroadcast only decides what to do and
     * passes any link teardown to the executor.
     */
    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBtBroadcast(intent);
        }
    };

    /** Коллбеки дёргаются на main thread. */
    public interface ActionCallback {
        /**
         * On success the error string is empty; on failure it holds a user-facing message.
         */
        void onResult(boolean success, @NonNull String error);
    }

    public interface InspectCallback {
        /**
         * On success the string is a JSON object with the printer's identifiers; on failure it is
         * an error message.
         */
        void onResult(boolean success, @NonNull String json);
    }

    public interface StatusListener {
        /**
         * Fired on the main thread after the link may have changed. It carries no data, so the
         * listener calls getStatusJson for the new state.
         */
        void onStatusChanged();
    }

    /**
     * Volatile, so a listener set on the main thread is seen by notifyStatus running on the
     * executor.
     */
    @Nullable
    private volatile StatusListener statusListener;

    /**
     * Registers the state receiver at once, so each instance needs a matching shutdown() call to
     * release it.
     */
    public BluetoothPrinterManager(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        registerStateReceiver();
    }

    /**
     * An ACL disconnect closes the link only when the broadcast's device address equals
     * connectedAddress, ignoring case. Other devices dropping off are ignored. An adapter that is
     * off or turning off closes the link whatever device is connected. Closing runs on the
     * executor, because only that thread touches sockets and GATT.
     */
    private void handleBtBroadcast(@NonNull Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice device = getDeviceExtra(intent);
            if (device == null || device.getAddress() == null) {
                return;
            }
            if (!device.getAddress().equalsIgnoreCase(connectedAddress)) {
                return;
            }
            executor.execute(() -> {
                closeLinksOnly();
                notifyStatus();
            });
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // ERROR is the fallback when the extra is missing, and it matches neither off state,
            // so such an intent does nothing.
            int state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_OFF
                    || state == BluetoothAdapter.STATE_TURNING_OFF) {
                executor.execute(() -> {
                    closeLinksOnly();
                    notifyStatus();
                });
            }
        }
    }

    public void setStatusListener(@Nullable StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Prefers the system BluetoothManager and falls back to the older static default adapter.
     * Returns null when the device has no Bluetooth.
     */
    @Nullable
    public BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) appContext.getSystemService(
                Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * From Android 12 (API S) connecting needs the runtime BLUETOOTH_CONNECT permission; earlier
     * versions use the install-time BLUETOOTH permission.
     */
    public boolean hasConnectPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Before Android 12, discovery depends on a location permission, and either fine or coarse
     * location is accepted here.
     */
    public boolean hasScanPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return appContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || appContext.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Address of the last authorized printer, or an empty string if none has been saved.
     */
    @NonNull
    public String getSavedAddress() {
        return prefs.getString(KEY_ADDR, "");
    }

    /**
     * Each volatile field is read separately, so a snapshot taken during a connect or close can
     * mix values from before and after. authorized is true only while connected and either
     * unrestricted is on or a loaded allowlist matches the current device. If building the JSON
     * fails, a minimal disconnected object is returned.
     */
    @NonNull
    public String getStatusJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("connected", connected);
            o.put("name", connectedName);
            o.put("address", connectedAddress);
            o.put("macClassic", connectedMacClassic);
            o.put("", connectedMacBle);
            o.put("serial", connectedSerial);
            o.put("model", connectedModel);
            o.put("transport", activeTransport);
            boolean authorized = connected && (unrestricted
                || (allowlistLoaded && isCurrentDeviceAllowed()));
            o.put("authorized", authorized);
            return o.toString();
        } catch (Exception e) {
            return "{\"connected\":false}";
        }
    }

    /**
     * When true, every allowlist check passes and hasAllowedPrinters reports true even with an
     * empty list.
     */
    private volatile boolean unrestricted = false;

    /**
     * Turning the bypass off while connected to a printer the allowlist does not cover drops the
     * link. Turning it on while disconnected tries the saved printer. The allowlist check runs on
     * the caller's thread against the volatile state.
     */
    public void setUnrestricted(boolean on) {
        this.unrestricted = on;
        if (!on && connected && !isCurrentDeviceAllowed()) {
            executor.execute(() -> {
                closeLinksOnly();
                notifyStatus();
            });
        } else if (on && !connected) {
            tryAutoReconnect();
        }
    }

    /**
     * Gate checked before connecting, reconnecting or printing: true if unrestricted, or if a
     * loaded allowlist has at least one entry.
     */
    public boolean hasAllowedPrinters() {
        return unrestricted || (allowlistLoaded && !allowedPrinters.isEmpty());
    }

    /**
     * Null or blank input gives an empty list. Each object's MAC fields and serial are normalized,
     * and non-object array items are skipped. If the JSON breaks partway, the entries read so far
     * are kept. The list counts as loaded even when empty. Afterwards the current link is dropped
     * if it no longer matches, or a reconnect starts if nothing is connected and the new list or
     * the bypass allows one.
     */
    public void setAllowedPrintersJson(@Nullable String json) {
        List<AllowedPrinter> parsed = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json == null || json.trim().isEmpty() ? "[]" : json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String mac = normalizeMac(item.optString("mac_address", ""));
                String macBle = normalizeMac(item.optString("", ""));
                String serial = normalizeSerial(item.optString("serial_number", ""));
                String label = item.optString("label", "").trim();
                // An invalid MAC normalizes to empty, so an entry whose only identifier is a
                // malformed MAC is dropped here rather than stored as an entry that can never
                // match.
                if (!mac.isEmpty() || !macBle.isEmpty() || !serial.isEmpty()) {
                    parsed.add(new AllowedPrinter(mac, macBle, serial, label));
                }
            }
        } catch (Exception ignored) {
            // некорректный JSON — остаётся то, что успели разобрать
        }
        this.allowedPrinters = Collections.unmodifiableList(parsed);
        this.allowlistLoaded = true;

        if (connected && !isCurrentDeviceAllowed()) {
            executor.execute(() -> {
                closeLinksOnly();
                notifyStatus();
            });
        } else if (!connected && (!parsed.isEmpty() || unrestricted)) {
            tryAutoReconnect();
        }
    }

    /**
     * Checks the identity gathered for the current link, as filled in by markConnected and
     * probeHardwareInfo.
     */
    private boolean isCurrentDeviceAllowed() {
        if (unrestricted) return true;
        return isDeviceAllowed(connectedAddress, connectedMacClassic, connectedMacBle, connectedSerial);
    }

    /**
     * The connection address, the probed classic MAC and the probed BLE MAC are each compared with
     * both MACs of every entry, so a printer reached over one transport still matches an entry
     * that lists only its other MAC. An entry with both a MAC and a serial needs both to match,
     * while an entry with only one kind needs that kind. Empty values never match. For example, an
     * entry with MAC and serial rejects a printer whose serial probe came back empty, even if its
     * address matches.
     */
    private boolean isDeviceAllowed(
            @NonNull String address,
            @NonNull String macClassic,
            @NonNull String macBle,
            @NonNull String serial) {
        if (unrestricted) return true;
        List<AllowedPrinter> list = allowedPrinters;
        if (!allowlistLoaded || list == null || list.isEmpty()) {
            return false;
        }
        String addr = normalizeMac(address);
        String macC = normalizeMac(macClassic);
        String macL = normalizeMac(macBle);
        String ser = normalizeSerial(serial);

        for (AllowedPrinter allowed : list) {
            boolean hasMac = !allowed.mac.isEmpty() || !allowed.macBle.isEmpty();
            boolean hasSerial = !allowed.serial.isEmpty();
            boolean macMatch =
                    (!addr.isEmpty() && (addr.equals(allowed.mac) || addr.equals(allowed.macBle)))
                            || (!macC.isEmpty()
                            && (macC.equals(allowed.mac) || macC.equals(allowed.macBle)))
                            || (!macL.isEmpty()
                            && (macL.equals(allowed.mac) || macL.equals(allowed.macBle)));
            boolean serialMatch = !ser.isEmpty() && ser.equals(allowed.serial);

            if (hasMac && hasSerial) {
                if (macMatch && serialMatch) {
                    return true;
                }
            } else if (hasMac) {
                if (macMatch) {
                    return true;
                }
            } else if (hasSerial && serialMatch) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cheap checks run on the caller's thread: a permitted allowlist, a saved address, connect
     * permission and an enabled adapter. The connect runs on the executor with the saved transport
     * preference. A printer that fails the allowlist after probing is closed again. Failures are
     * swallowed and send no status notification.
     */
    public void tryAutoReconnect() {
        if (!hasAllowedPrinters()) {
            return;
        }
        String saved = prefs.getString(KEY_ADDR, "");
        if (saved == null || saved.isEmpty() || !hasConnectPermission()) {
            return;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        executor.execute(() -> {
            // Checked again on the executor, because a connect queued earlier may already have
            // opened a link by the time this task runs.
            if (connected) {
                return;
            }
            try {
                connectSync(adapter.getRemoteDevice(saved), prefs.getString(KEY_TRANSPORT, ""));
                probeHardwareInfo();
                if (!isCurrentDeviceAllowed()) {
                    closeLinksOnly();
                    return;
                }
                notifyStatus();
            } catch (Exception e) {
                closeLinksOnly();
            }
        });
    }

    /**
     * Connects to a device the user picked, with no transport preference, then probes it and
     * checks it against the allowlist. An unauthorized printer is disconnected and a fixed error
     * is posted. An authorized one is saved for later reconnects. For other failures the exception
     * message reaches the callback, with a generic text when the message is empty.
     */
    public void connectAsync(@NonNull BluetoothDevice device, @Nullable ActionCallback callback) {
        executor.execute(() -> {
            if (!hasAllowedPrinters()) {
                postResult(callback, false,
                        "Для вашего ресторана не привязан ни один принтер. "
                                + "Обратитесь к администратору KitchenDesk.");
                return;
            }
            try {
                connectSync(device, "");
                probeHardwareInfo();
                if (!isCurrentDeviceAllowed()) {
                    closeLinksOnly();
                    notifyStatus();
                    postResult(callback, false,
                            "Этот принтер не привязан к вашему ресторану. "
                                    + "Обратитесь к администратору KitchenDesk.");
                    return;
                }
                // Saved only after the allowlist check, so the stored printer is one that was
                // authorized when this ran.
                prefs.edit()
                        .putString(KEY_ADDR, connectedAddress)
                        .putString(KEY_NAME, connectedName)
                        .putString(KEY_TRANSPORT, activeTransport)
                        .apply();
                notifyStatus();
                postResult(callback, true, "");
            } catch (Exception e) {
                closeLinksOnly();
                notifyStatus();
                String msg = e.getMessage() != null && !e.getMessage().isEmpty()
                        ? e.getMessage()
                        : "Не удалось подключиться к принтеру";
                postResult(callback, false, msg);
            }
        });
    }

    /**
     * Connects, reads the printer's name, identifiers and model, then always disconnects, with no
     * allowlist check and nothing saved. A caller can use it to learn a printer's MACs and serial
     * whether or not it is listed. MACs and serial are normalized again before they go into the
     * JSON.
     */
    public void inspectAsync(@NonNull BluetoothDevice device,
                             @Nullable InspectCallback callback) {
        executor.execute(() -> {
            try {
                connectSync(device, "");
                probeHardwareInfo();
                JSONObject o = new JSONObject();
                o.put("name", connectedName);
                o.put("address", normalizeMac(connectedAddress));
                o.put("macClassic", normalizeMac(connectedMacClassic));
                o.put("", normalizeMac(connectedMacBle));
                o.put("serial", normalizeSerial(connectedSerial));
                o.put("model", connectedModel);
                closeLinksOnly();
                notifyStatus();
                if (callback != null) {
                    String json = o.toString();
                    mainHandler.post(() -> callback.onResult(true, json));
                }
            } catch (Exception e) {
                closeLinksOnly();
                notifyStatus();
                String msg = e.getMessage() != null && !e.getMessage().isEmpty()
                        ? e.getMessage()
                        : "Не удалось считать данные принтера";
                if (callback != null) {
                    mainHandler.post(() -> callback.onResult(false, msg));
                }
            }
        });
    }

    /**
     * Queued behind any pending connect or print, so a link opened by an earlier task is closed
     * too.
     */
    public void disconnectAsync() {
        executor.execute(() -> {
            closeLinksOnly();
            notifyStatus();
        });
    }

    /** Печатает, при необходимости поднимая последнее подключение. */
    public void printAsync(@NonNull byte[] data, @Nullable ActionCallback callback) {
        // Steps in order: refuse, and close any link, if no printer is permitted; if disconnected,
        // try the saved printer; check authorization again; then write. Any reason for still being
        // disconnected, including a failed reconnect, ends with the same not-linked error. A write
        // failure closes the link, so the next print starts with a fresh reconnect.
        executor.execute(() -> {
            if (!hasAllowedPrinters()) {
                closeLinksOnly();
                notifyStatus();
                postResult(callback, false,
                        "Для вашего ресторана не привязан ни один принтер. "
                                + "Обратитесь к администратору KitchenDesk.");
                return;
            }
            if (!connected) {
                String saved = prefs.getString(KEY_ADDR, "");
                BluetoothAdapter adapter = getAdapter();
                if (saved != null && !saved.isEmpty() && adapter != null && adapter.isEnabled()
                        && hasConnectPermission()) {
                    try {
                        connectSync(adapter.getRemoteDevice(saved),
                                prefs.getString(KEY_TRANSPORT, ""));
                        probeHardwareInfo();
                        if (!isCurrentDeviceAllowed()) {
                            closeLinksOnly();
                        }
                        notifyStatus();
                    } catch (Exception e) {
                        closeLinksOnly();
                        notifyStatus();
                    }
                }
            }
            // Catches both a reconnect that did not happen and a link that stayed open but no
            // longer passes a changed allowlist or bypass.
            if (!connected || !isCurrentDeviceAllowed()) {
                if (connected) {
                    closeLinksOnly();
                    notifyStatus();
                }
                postResult(callback, false,
                        "Этот принтер не привязан к вашему ресторану. "
                                + "Обратитесь к администратору KitchenDesk.");
                return;
            }
            try {
                writeAll(data);
                postResult(callback, true, "");
            } catch (Exception e) {
                closeLinksOnly();
                notifyStatus();
                String msg = e.getMessage() != null && !e.getMessage().isEmpty()
                        ? e.getMessage()
                        : "Ошибка передачи данных на принтер";
                postResult(callback, false, msg);
            }
        });
    }

    /**
     * The receiver is removed on the caller's thread. The close is queued behind any pending
     * tasks, and executor.shutdown() lets those tasks finish. Later public calls that submit work
     * are rejected by the executor with RejectedExecutionException.
     */
    public void shutdown() {
        if (receiverRegistered) {
            try {
                appContext.unregisterReceiver(btReceiver);
            } catch (Exception ignored) {
                // уже снят
            }
            receiverRegistered = false;
        }
        executor.execute(this::closeLinksOnly);
        executor.shutdown();
    }

    // ------------------------------------------------------------------
    // Подключение
    // ------------------------------------------------------------------

    private void connectSync(
            @Nullable BluetoothDevice device, @Nullable String preferredTransport) throws IOException {
        // Each failed precondition throws an IOException whose message the public methods pass to
        // the user.
        if (device == null) {
            throw new IOException("Устройство не выбрано");
        }
        if (!hasConnectPermission()) {
            throw new IOException("Нет разрешения на Bluetooth");
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("Включите Bluetooth на устройстве");
        }
        // An active device scan competes with a connection attempt, so it is cancelled first. This
        // happens only with scan permission, which cancelDiscovery needs.
        if (hasScanPermission()) {
            try {
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
            } catch (Exception ignored) {
                // не критично
            }
        }
        // Closes any earlier link and resets the state fields, so at most one transport is open
        // and no identity is left over from the last device.
        closeLinksOnly();

        String name = safeDeviceName(device);
        String address = device.getAddress();
        int type = device.getType();
        // BLE is tried first when the preference asks for it or the device supports only LE. An
        // LE-only device rethrows its BLE error without trying serial. Otherwise serial is tried
        // next, and if both fail the two messages are joined with " / ". On the serial-first path,
        // when both fail, only the serial error is reported.
        boolean bleFirst = "".equals(preferredTransport)
                || type == BluetoothDevice.DEVICE_TYPE_LE;

        if (bleFirst) {
            try {
                connectBleSync(device);
                markConnected(name, address, "");
                return;
            } catch (IOException bleErr) {
                if (type == BluetoothDevice.DEVICE_TYPE_LE) {
                    throw bleErr;
                }
                try {
                    connectSppSync(device);
                    markConnected(name, address, "");
                    return;
                } catch (IOException sppErr) {
                    throw new IOException(bleErr.getMessage() + " / " + sppErr.getMessage());
                }
            }
        }

        try {
            connectSppSync(device);
            markConnected(name, address, "");
            return;
        } catch (IOException sppErr) {
            try {
                connectBleSync(device);
                markConnected(name, address, "");
                return;
            } catch (IOException bleErr) {
                throw new IOException("Принтер не отвечает по Bluetooth ("
                        + sppErr.getMessage() + ")");
            }
        }
    }

    /**
     * Up to three ways to open the socket, each tried only after the one before fails: a secure
     * RFCOMM socket found through the SPP service record, an insecure one, then the hidden
     * createRfcommSocket(int) reached by reflection on channel 1. Any exception, including a
     * missing reflective method, moves to the next way. Each failed socket is closed, and only the
     * last error is thrown.
     */
    private void connectSppSync(@NonNull BluetoothDevice device) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            BluetoothSocket next = null;
            try {
                if (attempt == 0) {
                    next = device.createRfcommSocketToServiceRecord(SPP_UUID);
                } else if (attempt == 1) {
                    next = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    next = (BluetoothSocket) device.getClass()
                            .getMethod("createRfcommSocket", int.class)
                            .invoke(device, 1);
                }
                next.connect();
                // Fields are assigned only after connect() succeeds, so a failed attempt never
                // leaves a half-open socket in sppSocket.
                sppSocket = next;
                sppIn = next.getInputStream();
                sppOut = next.getOutputStream();
                return;
            } catch (Exception e) {
                // A null exception message becomes a fixed text, so the message joining in
                // connectSync never shows "null".
                last = new IOException(e.getMessage() != null ? e.getMessage() : "SPP error");
                if (next != null) {
                    try {
                        next.close();
                    } catch (Exception ignored) {
                        // мёртвый сокет
                    }
                }
            }
        }
        throw last != null ? last : new IOException("Не удалось открыть SPP-канал");
    }

    /**
     * Creates the discovery latch before connectGatt, so a fast callback always finds it. The
     * callback requests a larger MTU and starts service discovery once connected. The executor
     * waits up to 10 seconds for discovery, which a disconnect also ends early. Success needs
     * discovery within the time, a link still up and a writable characteristic. Otherwise the GATT
     * client is closed and the call throws.
     */
    private void connectBleSync(@NonNull BluetoothDevice device) throws IOException {
        bleDiscoverLatch = new CountDownLatch(1);
        bleConnectedFlag = false;
        bleWriteChar = null;
        bleNotifyChar = null;
        bleMtu = 23;

        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(
                    BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    bleConnectedFlag = true;
                    try {
                        // At MTU 247 a write can carry 244 bytes, but writeAll caps chunks at 180
                        // anyway. Discovery starts without waiting for the MTU reply, so bleMtu
                        // may rise later.
                        gatt.requestMtu(247);
                    } catch (Exception ignored) {
                        // MTU не критичен
                    }
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Worked out before the flag is cleared. A drop of a link the manager reports
                    // as open schedules a full close on the executor, so status and the GATT
                    // client get cleaned up. A pending write is marked failed before its latch is
                    // released.
                    boolean needDrop = connected
                            && "".equals(activeTransport);
                    bleConnectedFlag = false;
                    if (bleDiscoverLatch != null) {
                        bleDiscoverLatch.countDown();
                    }
                    if (bleDescLatch != null) {
                        bleDescLatch.countDown();
                    }
                    if (bleNotifyLatch != null) {
                        bleNotifyLatch.countDown();
                    }
                    if (bleWriteLatch != null) {
                        bleLastWriteOk = false;
                        bleWriteLatch.countDown();
                    }
                    if (needDrop) {
                        dropConnectionAsync();
                    }
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // Replies at or below the 23-byte minimum are ignored, so bleMtu never shrinks.
                if (status == BluetoothGatt.GATT_SUCCESS && mtu > 23) {
                    bleMtu = mtu;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // After a failed discovery both characteristics stay null. The latch is released
                // anyway, so connectBleSync fails at once on the null write characteristic.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    bleWriteChar = pickWritableCharacteristic(gatt);
                    bleNotifyChar = pickNotifyCharacteristic(gatt, bleWriteChar);
                }
                if (bleDiscoverLatch != null) {
                    bleDiscoverLatch.countDown();
                }
            }

            @Override
            public void onDescriptorWrite(
                    BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // The status is ignored. Notifications are optional, so this only ends the wait in
                // enableBleNotifySync.
                if (bleDescLatch != null) {
                    bleDescLatch.countDown();
                }
            }

            @Override
            public void onCharacteristicWrite(
                    BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Sets the write result before releasing the latch, so writeAll reads the result
                // for the chunk it just sent.
                bleLastWriteOk = status == BluetoothGatt.GATT_SUCCESS;
                if (bleWriteLatch != null) {
                    bleWriteLatch.countDown();
                }
            }

            // Android 13+ overload, which passes the value directly.
            @Override
            public void onCharacteristicChanged(
                    BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                onBleNotifyData(value);
            }

            @Override
            public void onCharacteristicChanged(
                    BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // The version check stops the older overload from adding the same packet again on
                // Android 13+, where the value-carrying overload already handles it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && characteristic != null) {
                    onBleNotifyData(characteristic.getValue());
                }
            }
        };

        // autoConnect false asks for a direct, immediate connection, and TRANSPORT_LE forces LE
        // even for dual-mode printers.
        bleGatt = device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE);
        if (bleGatt == null) {
            throw new IOException("");
        }

        boolean discovered;
        try {
            discovered = bleDiscoverLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Подключение прервано");
        }

        if (!discovered || !bleConnectedFlag || bleWriteChar == null) {
            closeBleOnly();
            throw new IOException("Не найден BLE-канал печати");
        }
    }

    /**
     * A service counts as preferred when its lower-cased UUID starts with any listed prefix. A
     * write-without-response characteristic in a preferred service is returned at once. Otherwise
     * the first write-with-response characteristic in a preferred service wins, then the first
     * writable characteristic anywhere. For example, a writable a1 in a plain service is kept
     * first, then replaced by a write-with-response b1 found later in a preferred service.
     */
    @Nullable
    private BluetoothGattCharacteristic pickWritableCharacteristic(@NonNull BluetoothGatt gatt) {
        BluetoothGattCharacteristic fallback = null;
        boolean fallbackPreferred = false;
        for (BluetoothGattService service : gatt.getServices()) {
            String serviceUuid = service.getUuid().toString().toLowerCase(Locale.ROOT);

            boolean preferred = false;
            for (String prefix : PREFERRED_BLE_PREFIXES) {
                if (serviceUuid.startsWith(prefix)) {
                    preferred = true;
                    break;
                }
            }
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int p = c.getProperties();
                boolean resp = (p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
                boolean noResp = (p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
                if (preferred && noResp) {
                    return c;
                }
                if (preferred && resp && !fallbackPreferred) {
                    fallback = c;
                    fallbackPreferred = true;
                }
                if (fallback == null && (resp || noResp)) {
                    fallback = c;
                }
            }
        }
        return fallback;
    }

    /**
     * Empty or null data returns before any link check. The serial path writes 512-byte chunks,
     * flushes each one and pauses 5 ms between them: 1200 bytes go out as 512, 512 and 176 with
     * two pauses. The BLE path writes one chunk at a time and waits for each acknowledgement. With
     * neither link open it throws.
     */
    private void writeAll(@Nullable byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return;
        }
        if ("".equals(activeTransport) && sppOut != null) {
            int chunk = 512;
            int offset = 0;
            while (offset < data.length) {
                int len = Math.min(chunk, data.length - offset);
                sppOut.write(data, offset, len);
                sppOut.flush();
                offset += len;
                if (offset < data.length) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ignored) {
                        // пауза
                    }
                }
            }
            return;
        }
        if ("".equals(activeTransport)
                && bleGatt != null
                && bleWriteChar != null) {
            int props = bleWriteChar.getProperties();
            boolean noResp = (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
            // Without-response writes are used whenever the characteristic allows them, so chunks
            // go out faster.
            int writeType = noResp
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            // The ATT header takes 3 bytes, and the payload is held between 20 and 180. MTU 23
            // gives 20, MTU 100 gives 97, and MTU 247 gives 244, which is capped to 180.
            int chunk = Math.max(20, Math.min(180, bleMtu - 3));
            int offset = 0;
            while (offset < data.length) {
                int len = Math.min(chunk, data.length - offset);
                byte[] part = Arrays.copyOfRange(data, offset, offset + len);
                // A new latch and a reset result before each chunk, so only this chunk's callback
                // can release the wait or report failure.
                bleWriteLatch = new CountDownLatch(1);
                bleLastWriteOk = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On Android 13+ the call returns a status code; older versions return a
                    // boolean and take the value and write type from the characteristic.
                    int code = bleGatt.writeCharacteristic(bleWriteChar, part, writeType);
                    if (code != BluetoothGatt.GATT_SUCCESS) {
                        throw new IOException("Ошибка BLE записи: " + code);
                    }
                } else {
                    bleWriteChar.setWriteType(writeType);
                    bleWriteChar.setValue(part);
                    if (!bleGatt.writeCharacteristic(bleWriteChar)) {
                        throw new IOException("Ошибка BLE записи");
                    }
                }
                try {
                    // A timeout alone does not fail the write. Only a failure status or a
                    // disconnect, through bleLastWriteOk, stops the print.
                    bleWriteLatch.await(1500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Печать прервана");
                }
                if (!bleLastWriteOk) {
                    throw new IOException("Принтер отклонил данные BLE");
                }
                offset += len;
                // A short pause after every chunk, longer for without-response writes, which have
                // no acknowledgement to pace them.
                long pause = noResp ? 6L : 2L;
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException ignored) {
                    // пауза
                }
            }
            return;
        }
        throw new IOException("Канал печати не открыт");
    }

    /**
     * Only notify or indicate characteristics are considered. Inside the write characteristic's
     * service, one whose UUID matches either listed prefix is returned at once. Otherwise the
     * first same-service characteristic that passes the other prefix test is kept, and failing
     * that the first notifier in any service. Returns null when none exists, and queryBleCommand
     * then returns nothing.
     */
    @Nullable
    private BluetoothGattCharacteristic pickNotifyCharacteristic(
            @NonNull BluetoothGatt gatt,
            @Nullable BluetoothGattCharacteristic writeChar) {
        BluetoothGattCharacteristic fallback = null;
        UUID writeService = (writeChar != null && writeChar.getService() != null)
                ? writeChar.getService().getUuid()
                : null;
        boolean fallbackSameService = false;
        for (BluetoothGattService service : gatt.getServices()) {
            boolean sameService = writeService != null && writeService.equals(service.getUuid());
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int p = c.getProperties();
                boolean notify =
                        (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                                || (p & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                if (!notify) {
                    continue;
                }
                String uuid = c.getUuid().toString().toLowerCase(Locale.ROOT);
                if (sameService
                        && (uuid.startsWith("")
                        || uuid.startsWith(""))) {
                    return c;
                }
                if (sameService && !uuid.startsWith("") && !fallbackSameService) {
                    fallback = c;
                    fallbackSameService = true;
                }
                if (fallback == null) {
                    fallback = c;
                }
            }
        }
        return fallback;
    }

    /**
     * Runs on the GATT callback thread. It adds the packet to the shared buffer and releases the
     * query latch, so queryBleCommand wakes on the first packet of a reply.
     */
    private void onBleNotifyData(@Nullable byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }
        synchronized (bleNotifyLock) {
            bleNotifyBuf.write(value, 0, value.length);
        }
        CountDownLatch latch = bleNotifyLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Turns on notifications locally and writes the CCCD enable value so the printer starts
     * sending them. It waits up to 400 ms for the descriptor write, then 60 ms more. All errors
     * are ignored: without notifications, BLE queries just return empty arrays.
     */
    private void enableBleNotifySync() {
        if (bleGatt == null || bleNotifyChar == null) {
            return;
        }
        try {
            bleGatt.setCharacteristicNotification(bleNotifyChar, true);
            BluetoothGattDescriptor cccd = bleNotifyChar.getDescriptor(CCCD_UUID);
            if (cccd != null) {
                bleDescLatch = new CountDownLatch(1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bleGatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bleGatt.writeDescriptor(cccd);
                }
                bleDescLatch.await(400, TimeUnit.MILLISECONDS);
            }
            Thread.sleep(60);
        } catch (Exception ignored) {
            // уведомления необязательны
        }
    }

    /**
     * Throws away unread bytes first, so an old reply cannot mix with this one. It then sends the
     * command and polls every 15 ms until the timeout, or until 90 ms pass with no new bytes after
     * some have arrived. For example, with a 600 ms timeout and bursts at 50 ms and 120 ms, the
     * loop ends near 210 ms. Reading only what available() reports keeps read() from blocking past
     * the deadline.
     */
    private byte[] querySppCommand(@NonNull byte[] command, int timeoutMs) {
        if (sppIn == null || sppOut == null) {
            return new byte[0];
        }
        try {
            while (sppIn.available() > 0) {
                if (sppIn.read() < 0) {
                    break;
                }
            }
            sppOut.write(command);
            sppOut.flush();
            ByteArrayOutputStream accum = new ByteArrayOutputStream();
            long deadline = System.currentTimeMillis() + timeoutMs;
            long lastDataAt = 0;
            byte[] buf = new byte[256];
            while (System.currentTimeMillis() < deadline) {
                int available = sppIn.available();
                if (available > 0) {
                    int read = sppIn.read(buf, 0, Math.min(buf.length, available));
                    if (read > 0) {
                        accum.write(buf, 0, read);
                        lastDataAt = System.currentTimeMillis();
                    }
                } else {
                    if (accum.size() > 0 && System.currentTimeMillis() - lastDataAt >= 90) {
                        break;
                    }
                    Thread.sleep(15);
                }
            }
            return accum.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Clears the notification buffer and arms the latch before writing, so no part of the reply is
     * lost. It waits up to the timeout for the first packet, then 90 ms more for any following
     * packets. Errors, or a missing notify characteristic, give an empty array.
     */
    private byte[] queryBleCommand(@NonNull byte[] command, int timeoutMs) {
        if (bleGatt == null || bleWriteChar == null || bleNotifyChar == null) {
            return new byte[0];
        }
        try {
            synchronized (bleNotifyLock) {
                bleNotifyBuf.reset();
            }
            bleNotifyLatch = new CountDownLatch(1);
            writeAll(command);
            bleNotifyLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
            Thread.sleep(90);
            synchronized (bleNotifyLock) {
                return bleNotifyBuf.toByteArray();
            }
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Picks the query method by the open transport; with neither transport open the reply is
     * empty.
     */
    private byte[] queryCommand(@NonNull byte[] command, int timeoutMs) {
        if ("".equals(activeTransport)) {
            return querySppCommand(command, timeoutMs);
        }
        if ("".equals(activeTransport)) {
            return queryBleCommand(command, timeoutMs);
        }
        return new byte[0];
    }

    /**
     * Keeps only printable ASCII, 0x20 to 0x7E, and trims the result. A reply "V1.0" followed by
     * CR LF and a NUL byte becomes "V1.0".
     */
    @NonNull
    private static String extractAsciiResponse(@Nullable byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            int c = b & 0xFF;
            if (c >= 0x20 && c <= 0x7E) {
                sb.append((char) c);
            }
        }
        return sb.toString().trim();
    }

    /**
     * Turns on BLE notifications first so replies can arrive. The first reply is split on '|':
     * index 1 is the classic MAC, index 2 the BLE MAC and index 4 the serial. Split with -1 keeps
     * empty fields, so in "a||c|d|e" the serial is still "e". A separate query runs only if no
     * serial was found, and empty model replies are ignored. Failures leave fields empty, which
     * can make the allowlist check reject the printer.
     */
    private void probeHardwareInfo() {
        try {
            if ("".equals(activeTransport)) {
                enableBleNotifySync();
            }
            byte[] versionBytes = queryCommand(new byte[]{}, 600);
            String version = extractAsciiResponse(versionBytes);
            if (version.contains("|")) {
                String[] parts = version.split("\\|", -1);
                if (parts.length >= 2) {
                    String macC = normalizeMac(parts[1]);
                    if (!macC.isEmpty()) {
                        connectedMacClassic = macC;
                    }
                }
                if (parts.length >= 3) {
                    String macL = normalizeMac(parts[2]);
                    if (!macL.isEmpty()) {
                        connectedMacBle = macL;
                    }
                }
                if (parts.length >= 5) {
                    String serial = normalizeSerial(parts[4]);
                    if (!serial.isEmpty()) {
                        connectedSerial = serial;
                    }
                }
            }

            if (connectedSerial.isEmpty()) {
                byte[] serialBytes = queryCommand(new byte[]{}, 400);
                String serial = normalizeSerial(extractAsciiResponse(serialBytes));
                if (!serial.isEmpty()) {
                    connectedSerial = serial;
                }
            }

            byte[] modelBytes = queryCommand(new byte[]{}, 400);
            String model = extractAsciiResponse(modelBytes);
            if (!model.isEmpty() && !"".equalsIgnoreCase(model)) {
                connectedModel = model;
            }
        } catch (Exception ignored) {
            // данные вторичны
        }
    }

    // ------------------------------------------------------------------
    // Утилиты
    // ------------------------------------------------------------------

    private void markConnected(
            @Nullable String name, @Nullable String address, @NonNull String transport) {
        // Clears all probed identity, so nothing from a previous printer carries over before
        // probeHardwareInfo runs.
        connected = true;
        connectedName = name != null ? name : "";
        connectedAddress = address != null ? address : "";
        connectedMacClassic = "";
        connectedMacBle = "";
        connectedSerial = "";
        connectedModel = "";
        activeTransport = transport;
    }

    /**
     * State is reset before the sockets close, so readers see the link as down at once. Safe to
     * call with nothing open, and every caller runs it on the executor. The streams close before
     * their socket.
     */
    private void closeLinksOnly() {
        connected = false;
        connectedName = "";
        connectedAddress = "";
        connectedMacClassic = "";
        connectedMacBle = "";
        connectedSerial = "";
        connectedModel = "";
        activeTransport = "";
        if (sppIn != null) {
            try {
                sppIn.close();
            } catch (Exception ignored) {
                // уже закрыт
            }
            sppIn = null;
        }
        if (sppOut != null) {
            try {
                sppOut.close();
            } catch (Exception ignored) {
                // уже закрыт
            }
            sppOut = null;
        }
        if (sppSocket != null) {
            try {
                sppSocket.close();
            } catch (Exception ignored) {
                // уже закрыт
            }
            sppSocket = null;
        }
        closeBleOnly();
    }

    /**
     * Clears only the GATT side, without touching connected or activeTransport, so connectBleSync
     * can use it after a failed BLE attempt. Disconnect runs before close, and clearing the
     * reference sends later writes down the not-open path.
     */
    private void closeBleOnly() {
        bleConnectedFlag = false;
        bleWriteChar = null;
        bleNotifyChar = null;
        if (bleGatt != null) {
            try {
                bleGatt.disconnect();
            } catch (Exception ignored) {
                // уже отключён
            }
            try {
                bleGatt.close();
            } catch (Exception ignored) {
                // уже закрыт
            }
            bleGatt = null;
        }
    }

    /**
     * Removes every non-hex character and requires exactly 12 hex digits, which become six
     * upper-case pairs joined by colons. Dashes, dots or no separators all give the same form,
     * while 11 or 13 digits give an empty string, which every check treats as no MAC.
     */
    @NonNull
    private static String normalizeMac(@Nullable String mac) {
        if (mac == null) {
            return "";
        }
        String hex = mac.trim().replaceAll("[^0-9A-Fa-f]", "");
        if (hex.length() != 12) {
            return "";
        }
        hex = hex.toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * Trims, cleans and upper-cases the serial, and cuts anything longer than 64 characters down
     * to its first 64.
     */
    @NonNull
    private static String normalizeSerial(@Nullable String serial) {
        if (serial == null) {
            return "";
        }
        String s = serial.trim().replaceAll("", "").toUpperCase(Locale.ROOT);
        if ("".equals(s)) {
            return "";
        }
        if (s.length() > 64) {
            return s.substring(0, 64);
        }
        return s;
    }

    /**
     * On Android 13+ the registration must give an export flag, and this receiver is registered as
     * exported. Earlier versions use the plain overload.
     */
    private void registerStateReceiver() {
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(btReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(btReceiver, filter);
        }
        receiverRegistered = true;
    }

    /**
     * Called from the GATT callback thread, so the close is sent to the executor, the only thread
     * that touches transport objects.
     */
    private void dropConnectionAsync() {
        executor.execute(() -> {
            closeLinksOnly();
            notifyStatus();
        });
    }

    /**
     * Reads the listener once, so a setStatusListener(null) between the check and the post cannot
     * cause a NullPointerException.
     */
    private void notifyStatus() {
        StatusListener listener = statusListener;
        if (listener != null) {
            mainHandler.post(listener::onStatusChanged);
        }
    }

    /**
     * A null callback means the caller wants no result, and nothing is posted.
     */
    private void postResult(
            @Nullable ActionCallback callback, boolean success, @NonNull String error) {
        if (callback != null) {
            mainHandler.post(() -> callback.onResult(success, error));
        }
    }

    /**
     * getName() can throw without BLUETOOTH_CONNECT on Android 12+. A blank or missing name falls
     * back to the address, then to a fixed label.
     */
    @NonNull
    public static String safeDeviceName(@NonNull BluetoothDevice device) {
        try {
            String name = device.getName();
            if (name != null && !name.trim().isEmpty()) {
                return name.trim();
            }
        } catch (Exception ignored) {
            // нет BLUETOOTH_CONNECT
        }
        String address = device.getAddress();
        return address != null ? address : "Bluetooth-принтер";
    }

    /**
     * Android 13+ uses the typed getParcelableExtra overload, and earlier versions use the untyped
     * one.
     */
    @Nullable
    private static BluetoothDevice getDeviceExtra(@NonNull Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(
                    BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
        }
        return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    }

    /**
     * One allowlist entry. Its fields are already normalized, so isDeviceAllowed compares them
     * with plain equals(). The label is kept but never used in matching.
     */
    private static class AllowedPrinter {
        final String mac;
        final String macBle;
        final String serial;
        final String label;

        AllowedPrinter(
                @NonNull String mac,
                @NonNull String macBle,
                @NonNull String serial,
                @NonNull String label) {
            this.mac = mac;
            this.macBle = macBle;
            this.serial = serial;
            this.label = label;
        }
    }
}
