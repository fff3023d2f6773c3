/*
 * Runs MainActivity under Robolectric, with shadows standing in for the phone's Bluetooth and the
 * WebView. setUp grants both Bluetooth permissions, enables the adapter, pairs two classic
 * printers and builds the activity; it then takes the WebView's shadow and the bridge object
 * registered as "ChefPrinter". Each test calls bridge methods as the page would, clicks a row in
 * the latest picker dialog, and then polls the last evaluated JavaScript until the expected
 * callback appears. Bytes sent to a printer are read back from the shadow RFCOMM socket's sink or
 * from the last GATT write.
 */
package ru.ixmelin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each job of the page through MainActivity and the "ChefPrinter" bridge. Robolectric's shadows are
 * the phone's Bluetooth, the printers and the page.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String MAC = "AA:BB:CC:DD:EE:01";
  private static final String OTHER_MAC = "AA:BB:CC:DD:EE:02";
  private static final String LE_MAC = "AA:BB:CC:DD:EE:03";
  /**
   * Lists MAC and LE_MAC but not OTHER_MAC, so the paired "Bar" printer is the one refused.
   */
  private static final String ALLOWED = "[{\"mac_address\":\"" + MAC + "\"},{\"mac_address\":\"" + LE_MAC + "\"}]";
  private static final String NOT_BOUND = "Для вашего ресторана не привязан ни один принтер";

  private Application app;
  private BluetoothAdapter adapter;
  private BluetoothDevice printer;
  private ActivityController<MainActivity> controller;
  private ShadowWebView web;
  private PrinterJsBridge page;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    printer = classicPrinter(MAC, "Kitchen 1");
    // LinkedHashSet keeps the order, so the picker shows Kitchen 1 and then Bar.
    shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(
        Arrays.asList(printer, classicPrinter(OTHER_MAC, "Bar"))));
    // setup() runs onCreate through onResume, so the WebView, the bridge and the start URL load
    // all exist before any test.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    ViewGroup content = controller.get().findViewById(android.R.id.content);
    // The WebView is the only child of the content view because onCreate passes it to
    // setContentView.
    web = shadowOf((WebView) content.getChildAt(0));
    page = (PrinterJsBridge) web.getJavascriptInterface("ChefPrinter");
  }

  @After
  public void tearDown() {
    // Runs onDestroy, which shuts down the manager and destroys the WebView so that no link
    // carries over into the next test.
    controller.destroy();
  }

  @Test
  public void startLoadsPageWithBridge() {
    assertEquals(app.getString(R.string.start_url), web.getLastLoadedUrl());
    assertTrue(page.status().contains("\"connected\":false"));
    assertTrue(page.appInfo().contains("\"platform\":\"android\""));
  }

  @Test
  public void connectAcceptsAllowedPrinterAndRefusesOthers() throws Exception {
    page.setAllowedPrinters(ALLOWED);
    page.connect("r0");
    // OTHER_MAC is paired but absent from ALLOWED, so the pick is refused and nothing stays
    // connected.
    pick(OTHER_MAC);
    await("_chefPrinterResolve(\"r0\", false, \"Этот принтер не привязан к вашему ресторану");
    assertTrue(page.status().contains("\"connected\":false"));

    connect("r1", MAC);
    assertTrue(web.getLastEvaluatedJavascript().contains("_chefPrinterResolve(\"r1\", true, \"\", false)"));
    assertTrue(page.status().contains("\"connected\":true"));
    assertTrue(page.status().contains("\"authorized\":true"));
  }

  @Test
  public void closingPickerCancels() {
    page.connect("c1");
    // Dismissing without a click leaves chosen false, so the dismiss listener resolves the request
    // with cancel true; the expected string also checks the guarded call the bridge emits.
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("if (window._chefPrinterResolve) window._chefPrinterResolve(\"c1\", false, \"\", true);",
        web.getLastEvaluatedJavascript());
  }

  @Test
  public void inspectReadsPrinterAndClosesLink() throws Exception {
    page.inspect("i1");
    pick(MAC);
    String js = await("_chefPrinterResolveJson(\"i1\"");
    assertTrue(js.contains("\"name\":\"Kitchen 1\""));
    assertTrue(js.contains("\"address\":\"" + MAC + "\""));
    // After inspection the link is not kept: status reports connected false.
    assertTrue(page.status().contains("\"connected\":false"));
  }

  @Test
  public void pickerRefusedWithoutBluetoothOrPermission() {
    // With the adapter off, showPicker fails the request at once and opens no dialog.
    shadowOf(adapter).setEnabled(false);
    page.connect("b1");
    assertTrue(web.getLastEvaluatedJavascript().contains(
        "(\"b1\", false, \"Включите Bluetooth на устройстве\", false)"));

    // With CONNECT denied, openPrinterPicker asks for permissions. The test delivers the answer
    // itself with code 1, and because CONNECT is still missing the request fails with the
    // permission message.
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    page.connect("b2");
    controller.get().onRequestPermissionsResult(1,
        new String[] {Manifest.permission.BLUETOOTH_CONNECT},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(web.getLastEvaluatedJavascript().contains(
        "(\"b2\", false, \"Нет разрешения на Bluetooth\", false)"));
  }

  @Test
  public void printSendsLabelOverSpp() throws Exception {
    page.setAllowedPrinters(ALLOWED);
    connect("r1", MAC);
    // 1300 bytes of the repeating A–Z pattern, so received() and the array compare check every
    // byte in order.
    byte[] label = label(1300);
    page.printBase64("p1", Base64.encodeToString(label, Base64.NO_WRAP));
    assertArrayEquals(label, received(currentSocketSink(), label.length));
    await("_chefPrinterResolve(\"p1\", true, \"\", false)");
  }

  @Test
  public void printSendsLabelOverBle() throws Exception {
    BluetoothDevice le = adapter.getRemoteDevice(LE_MAC);
    shadowOf(le).setName("Label LE");
    shadowOf(le).setType(BluetoothDevice.DEVICE_TYPE_LE);
    // A service with one write-without-response characteristic. The interceptor adds it and
    // connects, so this printer takes the BLE path instead of SPP.
    BluetoothGattService service = new BluetoothGattService(
        UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE));
    shadowOf(le).setGattConnectionInterceptor(gatt -> {
      shadowOf(gatt).addDiscoverableService(service);
      gatt.connect();
    });
    // Replaces the paired set so the picker lists only the LE printer.
    shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(le)));
    page.setAllowedPrinters(ALLOWED);
    connect("r1", LE_MAC);

    byte[] label = label(100);
    page.printBase64("p2", Base64.encodeToString(label, Base64.NO_WRAP));
    await("_chefPrinterResolve(\"p2\", true, \"\", false)");
    List<BluetoothGatt> gatts = shadowOf(le).getBluetoothGatts();
    // The last GATT opened for the device holds the write; comparing its latest write with the
    // whole 100-byte label requires that write to carry all of it.
    assertArrayEquals(label, shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes());
  }

  @Test
  public void printReconnectsSavedPrinter() throws Exception {
    page.setAllowedPrinters(ALLOWED);
    connect("r1", MAC);
    page.disconnect();
    await("\"connected\":false");

    // Fetched before printing because the print call itself reconnects the saved printer on a new
    // socket, and the test must read that socket's sink.
    InputStream sink = nextSocketSink();
    byte[] label = label(64);
    page.printBase64("p3", Base64.encodeToString(label, Base64.NO_WRAP));
    assertArrayEquals(label, received(sink, label.length));
    await("_chefPrinterResolve(\"p3\", true, \"\", false)");
  }

  @Test
  public void printRefusedWithoutAllowlistOrWithBadData() throws Exception {
    // Before any allowlist is set, printing is refused with the not-bound message.
    page.printBase64("p4", Base64.encodeToString(label(10), Base64.NO_WRAP));
    await("_chefPrinterResolve(\"p4\", false, \"" + NOT_BOUND);

    page.setAllowedPrinters(ALLOWED);
    connect("r1", MAC);
    page.printBase64("p5", "not base64!");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(web.getLastEvaluatedJavascript().contains(
        "(\"p5\", false, \"Некорректные данные этикетки\", false)"));
    // Gives a background write time to happen before checking that the bad data put no bytes on
    // the socket.
    Thread.sleep(100);
    assertEquals(0, currentSocketSink().available());
  }

  @Test
  public void allowlistRulesAuthorizeDropAndReconnect() throws Exception {
    // The same address in lower case with dashes still authorizes MAC.
    page.setAllowedPrinters("[{\"mac_address\":\"aa-bb-cc-dd-ee-01\"}]");
    connect("r1", MAC);
    assertTrue(page.status().contains("\"authorized\":true"));

    // An entry that names a serial too needs it: this printer reports none.
    page.setAllowedPrinters("[{\"mac_address\":\"" + MAC + "\",\"serial_number\":\"SN1\"}]");
    // The rule change is pushed to the page as a status event; the link drops because the printer
    // reports no serial.
    await("chefprinter:status");
    assertTrue(web.getLastEvaluatedJavascript().contains("\"connected\":false"));

    // setUnrestricted reconnects on a new socket, so the shadow is reset first.
    nextSocketSink();
    page.setUnrestricted(true);
    await("\"authorized\":true");

    // Turning unrestricted off makes the serial rule apply again, and the link drops once more.
    page.setUnrestricted(false);
    await("\"connected\":false");

    nextSocketSink();
    page.setAllowedPrinters(ALLOWED);
    await("\"authorized\":true");
  }

  @Test
  public void disconnectAndLinkLossCloseLink() throws Exception {
    page.setAllowedPrinters(ALLOWED);
    connect("r1", MAC);
    page.disconnect();
    await("chefprinter:status");
    assertTrue(web.getLastEvaluatedJavascript().contains("\"connected\":false"));

    nextSocketSink();
    connect("r2", MAC);
    // A link-loss broadcast for another device must be ignored. The sleep between two idles leaves
    // time for any wrong reaction before the test asserts the link is still up.
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(OTHER_MAC)));
    shadowOf(Looper.getMainLooper()).idle();
    Thread.sleep(100);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(page.status().contains("\"connected\":true"));
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
    await("\"connected\":false");

    nextSocketSink();
    connect("r3", MAC);
    // The adapter turning off also drops the link.
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    await("\"connected\":false");
  }

  /** A classic printer: it refuses the LE link at once, so the manager goes on to SPP. */
  private BluetoothDevice classicPrinter(String mac, String name) {
    BluetoothDevice device = adapter.getRemoteDevice(mac);
    ShadowBluetoothDevice shadow = shadowOf(device);
    shadow.setName(name);
    shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
    shadow.setGattConnectionInterceptor(gatt -> shadowOf(gatt).getGattCallback()
        .onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    return device;
  }

  private void connect(String requestId, String mac) throws InterruptedException {
    page.connect(requestId);
    pick(mac);
    // Waits only for the success prefix; a failed connect times out in await, which reports the
    // last script.
    await("_chefPrinterResolve(\"" + requestId + "\", true");
  }

  private void pick(String mac) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    Adapter rows = shadowOf(dialog).getAdapter();
    // Rows are matched by address, because rowText puts the address on the second line of each
    // row.
    for (int i = 0; i < rows.getCount(); i++) {
      if (rows.getItem(i).toString().contains(mac)) {
        shadowOf(dialog).clickOnItem(i);
        return;
      }
    }
    fail("no row for " + mac);
  }

  /** Waits until the page is told something that contains text, and returns that script. */
  private String await(String text) throws InterruptedException {
    // 500 rounds with 20 ms sleeps give about 10 s, plus looper time, before failing.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = web.getLastEvaluatedJavascript();
      if (js != null && js.contains(text)) {
        return js;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("the page was not told " + text + "; last: " + web.getLastEvaluatedJavascript());
  }

  /** What the printer receives over the SPP socket that the phone hands out now. */
  private InputStream currentSocketSink() throws Exception {
    // The UUID does not choose the socket. The sink returned is the one the manager writes to, as
    // the SPP print test's byte compare confirms.
    return shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
  }

  /** The phone hands out a new socket for the next SPP link; what the printer receives on it. */
  private InputStream nextSocketSink() throws Exception {
    // Clears the shadow's static state so the next socket handed out is fresh, and its sink is the
    // one the next link writes to.
    ShadowBluetoothDevice.reset();
    return currentSocketSink();
  }

  private static byte[] received(InputStream sink, int length) throws Exception {
    byte[] data = new byte[length];
    int read = 0;
    // Stops at length bytes or after 10 s. On timeout the array is only partly filled, and the
    // caller's array compare then fails.
    for (long end = System.currentTimeMillis() + 10000; read < length && System.currentTimeMillis() < end; ) {
      if (sink.available() > 0) {
        read += sink.read(data, read, length - read);
      } else {
        Thread.sleep(10);
      }
    }
    return data;
  }

  private static byte[] label(int size) {
    byte[] label = new byte[size];
    for (int i = 0; i < size; i++) {
      // For example, i = 27 gives 27 % 26 = 1, which is 'B'.
      label[i] = (byte) ('A' + i % 26);
    }
    return label;
  }
}
