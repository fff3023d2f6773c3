/*
 * The app's start: shows the restaurant's web page in a WebView and hands it PrinterJsBridge as
 * the "ChefPrinter" JavaScript interface. The bridge calls openPrinterPicker on the UI thread for
 * the page's connect() and inspect(); the picker lists paired and discovered printers and hands
 * the chosen one to the manager.
 */
package ru.ixmelin.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Code 1, which the test passes straight to onRequestPermissionsResult; answers carrying any other
 * code are ignored there.
 */
public class MainActivity extends Activity {
  private static final int REQUEST_BLUETOOTH = 1;

  private WebView webView;
  private BluetoothPrinterManager printerManager;
  private PrinterJsBridge bridge;
  // The picker request that waits for the permission answer.
  private String pendingRequestId;
  /**
   * Saved together with pendingRequestId so the picker reopens in the same mode after the
   * permission answer. Only one request waits at a time: a second call before the answer
   * overwrites both fields.
   */
  private boolean pendingInspect;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    printerManager = new BluetoothPrinterManager(this);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    // Without a client the page's own links would open in another app.
    webView.setWebViewClient(new WebViewClient());
    bridge = new PrinterJsBridge(this, webView, printerManager);
    webView.addJavascriptInterface(bridge, "ChefPrinter");
    setContentView(webView);
    webView.loadUrl(getString(R.string.start_url));
  }

  @Override
  protected void onDestroy() {
    printerManager.shutdown();
    webView.destroy();
    super.onDestroy();
  }

  public void openPrinterPicker(String requestId, boolean inspect) {
    List<String> missing = new ArrayList<>();
    // On Android 12 (S) and later the runtime permissions are BLUETOOTH_CONNECT and
    // BLUETOOTH_SCAN; before it, BLUETOOTH and ACCESS_FINE_LOCATION stand for the same two needs.
    boolean modern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    if (!printerManager.hasConnectPermission()) {
      missing.add(modern ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH);
    }
    if (!printerManager.hasScanPermission()) {
      missing.add(modern ? Manifest.permission.BLUETOOTH_SCAN
          : Manifest.permission.ACCESS_FINE_LOCATION);
    }
    if (missing.isEmpty()) {
      showPicker(requestId, inspect);
      return;
    }
    pendingRequestId = requestId;
    pendingInspect = inspect;
    requestPermissions(missing.toArray(new String[0]), REQUEST_BLUETOOTH);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    // The id is cleared before the picker opens, so a repeated answer cannot open a second picker
    // for the same request.
    if (requestCode != REQUEST_BLUETOOTH || pendingRequestId == null) return;
    String requestId = pendingRequestId;
    pendingRequestId = null;
    // Without the scan permission the picker still lists the paired printers.
    if (printerManager.hasConnectPermission()) {
      showPicker(requestId, pendingInspect);
    } else {
      // The last argument false marks this as an error rather than a user cancel, unlike the
      // dismiss path in showPicker.
      bridge.resolveRequest(requestId, false, "Нет разрешения на Bluetooth", false);
    }
  }

  private void showPicker(String requestId, boolean inspect) {
    BluetoothAdapter adapter = printerManager.getAdapter();
    // A null adapter means the device has no Bluetooth; both this case and a disabled adapter fail
    // the request at once, without a dialog.
    if (adapter == null || !adapter.isEnabled()) {
      bridge.resolveRequest(requestId, false, "Включите Bluetooth на устройстве", false);
      return;
    }
    // Mutable copy, because discovery appends to it. Its indexes must stay equal to the row
    // indexes in rows, since the click handler looks up devices.get(which).
    List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
    ArrayAdapter<String> rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    for (BluetoothDevice device : devices) {
      rows.add(rowText(device));
    }
    BroadcastReceiver discovery = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // The contains check drops a paired printer or a repeat broadcast that discovery reports
        // again, so each device has a single row.
        if (device != null && !devices.contains(device)) {
          devices.add(device);
          rows.add(rowText(device));
        }
      }
    };
    // Read once, so the dismiss listener unregisters the receiver only when it was actually
    // registered below.
    boolean scan = printerManager.hasScanPermission();
    // A one-element array lets both lambdas share a flag. A row click also dismisses the dialog,
    // so without this flag a real choice would also be reported as a cancel.
    boolean[] chosen = {false};
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(inspect ? "Проверка принтера" : "Выберите принтер")
        .setAdapter(rows, (d, which) -> {
          chosen[0] = true;
          choose(requestId, inspect, devices.get(which));
        })
        .setNegativeButton("Отмена", null)
        .setOnDismissListener(d -> {
          if (scan) {
            adapter.cancelDiscovery();
            unregisterReceiver(discovery);
          }
          // Empty message with cancel true tells the page the user closed the picker without
          // choosing.
          if (!chosen[0]) bridge.resolveRequest(requestId, false, "", true);
        })
        .create();
    if (scan) {
      IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // ACTION_FOUND comes from the system, outside the app, so the receiver is registered as
        // exported. The flagged overload exists from Android 13 (TIRAMISU).
        registerReceiver(discovery, filter, Context.RECEIVER_EXPORTED);
      } else {
        registerReceiver(discovery, filter);
      }
      // Discovery starts only after registration, so no found-device broadcast arrives before the
      // receiver is listening.
      adapter.startDiscovery();
    }
    dialog.show();
  }

  private String rowText(BluetoothDevice device) {
    // equalsIgnoreCase returns false for a null argument, so with no saved address no row gets the
    // star.
    String mark = device.getAddress().equalsIgnoreCase(printerManager.getSavedAddress()) ? "★ " : "";
    return mark + BluetoothPrinterManager.safeDeviceName(device) + "\n" + device.getAddress();
  }

  private void choose(String requestId, boolean inspect, BluetoothDevice device) {
    // Connect mode resolves with ok and an error text. In inspect mode, success sends the JSON
    // through resolveJson, and on failure the same string is treated as the error text.
    if (!inspect) {
      printerManager.connectAsync(device,
          (ok, error) -> bridge.resolveRequest(requestId, ok, error, false));
      return;
    }
    printerManager.inspectAsync(device, (ok, json) -> {
      if (ok) {
        bridge.resolveJson(requestId, json);
      } else {
        bridge.resolveRequest(requestId, false, json, false);
      }
    });
  }
}
